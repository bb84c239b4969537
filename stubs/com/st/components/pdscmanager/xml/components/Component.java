// Stand-in for the outside pack-description library (CMSIS .pdsc reader): one <component> of a pack.
package com.st.components.pdscmanager.xml.components;

import com.st.components.pdscmanager.xml.common.LibraryFile;

import java.util.List;

/**
 * A component of a pack: its Cvendor, Cclass, Cgroup and Csub attributes ("" when absent) and
 * its files.
 */
public class Component {

  private final String cVendor;
  private final String cClass;
  private final String cGroup;
  private final String cSub;
  private final List<LibraryFile> filesList;

  public Component(String cVendor, String cClass, String cGroup, String cSub, List<LibraryFile> filesList) {
    this.cVendor = cVendor;
    this.cClass = cClass;
    this.cGroup = cGroup;
    this.cSub = cSub;
    this.filesList = filesList;
  }

  public String getCVendor() {
    return cVendor;
  }

  public String getCClass() {
    return cClass;
  }

  public String getCGroup() {
    return cGroup;
  }

  public String getCSub() {
    return cSub;
  }

  public List<LibraryFile> getFilesList() {
    return filesList;
  }
}
