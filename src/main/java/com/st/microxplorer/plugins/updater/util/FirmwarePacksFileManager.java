/*
 * Supplies name, license and package information for a firmware pack held in a zip file. Names
 * come either from a firmware name given at construction or from the pack's package.xml. When that
 * name is empty, getDisplayablePackName and getFullLicenseName fall back to getPackageFile. That
 * method has getPackageXmlFile extract package.xml into the temporary directory on first use, then
 * parses it, caching both the extracted file and the parsed result. The zip file is registered as
 * a listener on unzipSignal only while package.xml or the license is being extracted. Results that
 * cannot be found come back as empty strings, and getPdscFile returns null in all cases.
 */
package com.st.microxplorer.plugins.updater.util;

import com.st.microxplorer.plugins.updater.xml.PackDescription;
import com.st.microxplorer.plugins.updater.xml.PackageFile;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Package file manager for firmware.
 */
public class FirmwarePacksFileManager extends PacksFileManager {

  // Logger
  private static final Logger LOGGER = LogManager.getLogger(FirmwarePacksFileManager.class.getName());

  private static final String LICENSE_FILENAME = "Package_License.html";
  /**
   * Matches an entry one folder below the zip root named Package_license.html, with either slash
   * as separator: "Pack/Package_license.html" matches, while a root-level or deeper entry does
   * not.
   */
  private static final String LICENSE_FILE_PATTERN = "^[^/\\\\]+[/\\\\]Package_license\\.html$";

  private static final String PACKAGE_FILENAME = "package.xml";
  /**
   * Same one-folder-deep rule as the license pattern, so "Pack/package.xml" matches and
   * "package.xml" or "a/b/package.xml" do not.
   */
  private static final String PACKAGE_FILE_PATTERN = "^[^/\\\\]+[/\\\\]package\\.xml$";

  /**
   * An empty value means names are read from package.xml instead of being derived from this
   * string.
   */
  private String cubeFirmwareName = "";
  /**
   * Set after the first extraction attempt whether or not it found the entry, so a missing
   * package.xml is not searched for again.
   */
  private boolean packageFileExtracted = false;
  private File packageXmlFile = null;
  private PackageFile packageFile = null;

  /**
   * @param userPreferencesManager user preferences manager
   * @param zipPackFile            the zip packFile
   */
  public FirmwarePacksFileManager(UserPreferencesManager userPreferencesManager, FileExtend zipPackFile) {
    this(userPreferencesManager, zipPackFile, "");
  }

  /**
   * @param userPreferencesManager user preferences manager
   * @param zipPackFile            the zip packFile
   * @param cubeFirmwareName       name of the CubeMx firmware
   */
  public FirmwarePacksFileManager(UserPreferencesManager userPreferencesManager, FileExtend zipPackFile, String cubeFirmwareName) {
    // call the base class constructor
    super(userPreferencesManager, zipPackFile);
    this.cubeFirmwareName = cubeFirmwareName;
  }

  @Override
  public File getPdscFile() {

    return null;
  }

  private PackageFile getPackageFile() {
    // load package.xml file, extracting it if needed
    if (packageFile == null && !cancelAction) {
      getPackageXmlFile();
      if (packageXmlFile != null) {
        packageFile = new PackageFile();
        if (packageFile.readFile(packageXmlFile.getAbsolutePath())) {
          LOGGER.debug("package.xml file successully loaded.");
        } else {
          LOGGER.error("Error reading package.xml file");
          // Clearing the result means a later call parses the already extracted file again rather
          // than reusing a failed read.
          packageFile = null;
        }
      }
    }
    return packageFile;
  }

  private File getPackageXmlFile() {
    // unzip package.xml file once
    if (!packageFileExtracted) {
      LOGGER.debug("Extracting package file using pattern.");
      // The zip file listens on unzipSignal only while this extraction runs and is removed right
      // after it.
      unzipSignal.addPropertyChangeListener(zipPackFile);
      packageXmlFile = zipPackFile.deflatePatternEntry(PACKAGE_FILE_PATTERN, tempDirPathName);
      unzipSignal.removePropertyChangeListener(zipPackFile);
      packageFileExtracted = true;
    }
    return packageXmlFile;
  }

  @Override
  public String getFullQualifiedPackName() {

    return "";
  }

  @Override
  public String getDisplayablePackName() {
    String displayableName = "";
    if (cubeFirmwareName.isEmpty()) {
      displayableName = getDisplayablePackNameFromPackage();
    } else {
      // Parses the given firmware name; only a name whose package type is FW yields "CubeFw
      // <series> <version>", and any other type leaves the empty string.
      PackDescription packDescription = new PackDescription(cubeFirmwareName, "");
      if (packDescription.getPackageType().equals("FW")) {
        displayableName = "CubeFw " + packDescription.getReleaseSeries() + " "
            + packDescription.getReleaseVersion();
      }
    }
    return displayableName;
  }

  @Override
  public String getFullLicenseName() {
    // get licence name
    String fullLicenceName = "";
    if (cubeFirmwareName.isEmpty()) {
      fullLicenceName = getFullLicenseNameFromPackage();
    } else {
      fullLicenceName = cubeFirmwareName;
    }
    return fullLicenceName;
  }

  @Override
  public File getLicenseFile() {
    // Unlike package.xml, the license is extracted again on every call, and the result is also
    // stored in the inherited licenseFile field.
    LOGGER.debug("Extracting license file using pattern.");
    unzipSignal.addPropertyChangeListener(zipPackFile);
    licenseFile = zipPackFile.deflatePatternEntry(LICENSE_FILE_PATTERN, tempDirPathName);
    unzipSignal.removePropertyChangeListener(zipPackFile);
    return licenseFile;
  }

  private String getFullLicenseNameFromPackage() {
    String fullLicenceName = "";
    // get license name from package.xml
    try {
      PackageFile tmpPackageFile = getPackageFile();
      if (tmpPackageFile != null) {
        // Only FW packages supply a license name; any other type, and any exception while reading,
        // leave the empty string.
        if (tmpPackageFile.getPackageType().equals("FW")) {
          PackDescription packDescription = packageFile.getPackDescription();
          fullLicenceName = packDescription.getReleaseName();
        }
      } else {
        // package.xml file not found => set empty string
        fullLicenceName = "";
      }
    } catch (Exception ex) {
      LOGGER.error("Error retrieving package version from package.xml file");
    }
    return fullLicenceName;
  }

  private String getDisplayablePackNameFromPackage() {
    String displayableName = "";
    // get packName from package.xml
    try {
      PackageFile tmpPackageFile = getPackageFile();
      if (tmpPackageFile != null) {
        if (tmpPackageFile.getPackageType().equals("FW")) {
          PackDescription packDescription = packageFile.getPackDescription();
          displayableName = "CubeFw " + packDescription.getReleaseSeries() + " "
              + packDescription.getReleaseVersion();
        }
      } else {
        // package.xml file not found => set empty string
        displayableName = "";
      }
    } catch (Exception ex) {
      LOGGER.error("Error retrieving package name from package.xml file");
    }
    return displayableName;
  }

}
