// Stand-in for the outside pack-description library (CMSIS .pdsc reader): one <release> of a pack.
package com.st.components.pdscmanager.xml.common;

/**
 * A release of a pack: version and url attributes and the description text, "" when absent.
 */
public class Release {

  private final String version;
  private final String url;
  private final String description;

  public Release(String version, String url, String description) {
    this.version = version;
    this.url = url;
    this.description = description;
  }

  public String getVersion() {
    return version;
  }

  public String getUrl() {
    return url;
  }

  public String getDescription() {
    return description;
  }
}
