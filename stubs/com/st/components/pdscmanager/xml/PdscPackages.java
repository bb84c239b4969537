// Stand-in for the outside pack-description library: a reader of CMSIS pack description files
// (.pdsc XML), parsed with the JDK's DOM.
package com.st.components.pdscmanager.xml;

import com.st.components.pdscmanager.xml.common.LibraryFile;
import com.st.components.pdscmanager.xml.common.Release;
import com.st.components.pdscmanager.xml.components.Component;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Content of one pdsc file: pack vendor, name, description, url, license, releases, keywords and
 * components (those of the bundles included).
 */
public class PdscPackages {

  private static final Logger log = LogManager.getLogger(PdscPackages.class.getName());

  /** A keyword naming a device family, e.g. "STM32F4" (family "F4", as firmware families are named). */
  private static final Pattern FAMILY_KEYWORD = Pattern.compile("(?:STM32|STM8)([A-Z0-9]{1,4})");

  private String packVendor = "";
  private String packName = "";
  private String packDescription = "";
  private String packUrl = "";
  private String packLicense = "";
  private final List<Release> releaseList = new ArrayList<>();
  private final List<String> keywordList = new ArrayList<>();
  private final List<Component> componentList = new ArrayList<>();
  private PdscSchemaCheckerResult schemaCheckerResult = null;

  /**
   * Reads a pdsc file. Every section is read whatever the mask.
   *
   * @param pdscFileName path of the file
   * @param sectionMask sections wanted (not used: all are read)
   * @return false when the file cannot be read or its root element is not "package"
   */
  public boolean readFile(String pdscFileName, int sectionMask) {
    packVendor = "";
    packName = "";
    packDescription = "";
    packUrl = "";
    packLicense = "";
    releaseList.clear();
    keywordList.clear();
    componentList.clear();

    Element root = parse(pdscFileName);
    if ((root == null) || !root.getTagName().equals("package")) {
      log.error("Not a pdsc file : " + pdscFileName);
      return false;
    }
    packVendor = childText(root, "vendor");
    packName = childText(root, "name");
    packDescription = childText(root, "description");
    packUrl = childText(root, "url");
    packLicense = childText(root, "license");
    for (Element release : children(child(root, "releases"), "release")) {
      releaseList.add(new Release(release.getAttribute("version"), release.getAttribute("url"),
          release.getTextContent().trim()));
    }
    for (Element keyword : children(child(root, "keywords"), "keyword")) {
      keywordList.add(keyword.getTextContent().trim());
    }
    for (Element element : children(child(root, "components"), null)) {
      if (element.getTagName().equals("component")) {
        addComponent(element, null);
      } else if (element.getTagName().equals("bundle")) {
        for (Element component : children(element, "component")) {
          addComponent(component, element);
        }
      }
    }
    return true;
  }

  /**
   * Checks what the project relies on: a "package" root with vendor, name and at least one
   * release with a version. The details are kept in {@link #getSchemaCheckerResult()}.
   *
   * @param pdscFileName path of the file
   * @return true when nothing is missing
   */
  public boolean checkPdscSchema(String pdscFileName) {
    schemaCheckerResult = new PdscSchemaCheckerResult();
    Element root = parse(pdscFileName);
    if (root == null) {
      schemaCheckerResult.addError("File is not readable XML: " + pdscFileName);
    } else if (!root.getTagName().equals("package")) {
      schemaCheckerResult.addError("Missing root element package (found " + root.getTagName() + ")");
    } else {
      if (childText(root, "vendor").isEmpty()) {
        schemaCheckerResult.addError("Missing element package/vendor");
      }
      if (childText(root, "name").isEmpty()) {
        schemaCheckerResult.addError("Missing element package/name");
      }
      if (children(child(root, "releases"), "release").stream().allMatch(r -> r.getAttribute("version").isEmpty())) {
        schemaCheckerResult.addError("Missing element package/releases/release with a version");
      }
    }
    return schemaCheckerResult.isValid();
  }

  /** @return the result of the last {@link #checkPdscSchema(String)}, null before any */
  public PdscSchemaCheckerResult getSchemaCheckerResult() {
    return schemaCheckerResult;
  }

  public String getPackVendor() {
    return packVendor;
  }

  public String getPackName() {
    return packName;
  }

  public String getPackDescription() {
    return packDescription;
  }

  public String getPackUrl() {
    return packUrl;
  }

  /** @return the license file path (from the pack root) of package/license, "" if none */
  public String getPackLicense() {
    return packLicense;
  }

  /** @return the releases in file order (newest first in CMSIS), never null */
  public List<Release> getReleaseList() {
    return Collections.unmodifiableList(releaseList);
  }

  /** @return the release with the highest version, null if there is none */
  public Release getLatestRelease() {
    Release latest = null;
    for (Release release : releaseList) {
      if ((latest == null) || (compareVersions(release.getVersion(), latest.getVersion()) > 0)) {
        latest = release;
      }
    }
    return latest;
  }

  /** @return the version of the latest release, "" if there is none */
  public String getLatestReleaseVersion() {
    Release latest = getLatestRelease();
    return (latest == null) ? "" : latest.getVersion();
  }

  /** @return "vendor.name.latestVersion.pdsc", "" when one of them is unknown */
  public String getPdscFileNameVersionned() {
    String version = getLatestReleaseVersion();
    if (packVendor.isEmpty() || packName.isEmpty() || version.isEmpty()) {
      return "";
    }
    return packVendor + "." + packName + "." + version + ".pdsc";
  }

  /** @return the family of the first keyword naming one ("F4" for "stm32f4"), "" if none */
  public String searchKeywordFamily() {
    for (String keyword : keywordList) {
      Matcher matcher = FAMILY_KEYWORD.matcher(keyword.toUpperCase(Locale.ROOT));
      if (matcher.matches()) {
        return matcher.group(1);
      }
    }
    return "";
  }

  /**
   * @param flag not used: every component is returned
   * @return the components, those of the bundles included, never null
   */
  public List<Component> getComponentList(boolean flag) {
    return Collections.unmodifiableList(componentList);
  }

  /** A component's attribute, else its bundle's (Cvendor: else the pack vendor). */
  private void addComponent(Element component, Element bundle) {
    String[] values = new String[4];
    String[] names = {"Cvendor", "Cclass", "Cgroup", "Csub"};
    for (int i = 0; i < names.length; i++) {
      values[i] = component.getAttribute(names[i]);
      if (values[i].isEmpty() && (bundle != null)) {
        values[i] = bundle.getAttribute(names[i]);
      }
    }
    if (values[0].isEmpty()) {
      values[0] = packVendor;
    }
    List<LibraryFile> files = new ArrayList<>();
    for (Element file : children(child(component, "files"), "file")) {
      files.add(new LibraryFile(file.getAttribute("name")));
    }
    componentList.add(new Component(values[0], values[1], values[2], values[3], files));
  }

  /**
   * Compares versions "major.minor.patch[-prerelease][+build]": numbers numerically, a
   * pre-release below its release, build metadata ignored.
   */
  static int compareVersions(String v1, String v2) {
    String[] a = v1.split("\\+", 2)[0].split("-", 2);
    String[] b = v2.split("\\+", 2)[0].split("-", 2);
    int result = compareParts(a[0], b[0]);
    if (result == 0) {
      if (a.length != b.length) {
        result = (a.length == 1) ? 1 : -1;
      } else if (a.length == 2) {
        result = compareParts(a[1], b[1]);
      }
    }
    return result;
  }

  private static int compareParts(String s1, String s2) {
    String[] p1 = s1.split("\\.");
    String[] p2 = s2.split("\\.");
    for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
      String x = (i < p1.length) ? p1[i] : "0";
      String y = (i < p2.length) ? p2[i] : "0";
      int result;
      if (x.matches("\\d+") && y.matches("\\d+")) {
        result = new BigInteger(x).compareTo(new BigInteger(y));
      } else {
        result = x.compareTo(y);
      }
      if (result != 0) {
        return result;
      }
    }
    return 0;
  }

  /** @return the root element, null when the file is missing or not well-formed XML */
  private static Element parse(String fileName) {
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      builder.setErrorHandler(new DefaultHandler());
      return builder.parse(new File(fileName)).getDocumentElement();
    } catch (Exception ex) {
      log.debug("Cannot parse " + fileName + " : " + ex.getMessage());
      return null;
    }
  }

  private static Element child(Element parent, String tag) {
    List<Element> list = children(parent, tag);
    return list.isEmpty() ? null : list.get(0);
  }

  private static String childText(Element parent, String tag) {
    Element element = child(parent, tag);
    return (element == null) ? "" : element.getTextContent().trim();
  }

  /** @return the child elements named tag (all when tag is null); empty for a null parent */
  private static List<Element> children(Element parent, String tag) {
    List<Element> list = new ArrayList<>();
    if (parent != null) {
      for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
        if ((node instanceof Element) && ((tag == null) || ((Element) node).getTagName().equals(tag))) {
          list.add((Element) node);
        }
      }
    }
    return list;
  }
}
