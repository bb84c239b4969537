// Stand-in for the outside pack-description library (CMSIS .pdsc reader): one <file> of a component.
package com.st.components.pdscmanager.xml.common;

/**
 * A file of a component: its name attribute, a path relative to the pack root.
 */
public class LibraryFile {

  private final String name;

  public LibraryFile(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
