/*
 * Holds one pack archive and the files extracted from it into a private temporary directory.
 * Subclasses supply the pdsc extraction and the pack names. This base class reads the pdsc's
 * license name, extracts that license, and checks and reads the pdsc, each result kept so that the
 * work is done once. The forced-validation flag decides whether a pdsc that fails its check can
 * still be read. A cancel event sets cancelAction and is passed on to zipPackFile while it is
 * registered on unzipSignal.
 */
package com.st.microxplorer.plugins.updater.util;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.components.pdscmanager.xml.PdscSchemaCheckerResult;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A pack archive with the files extracted from it: its pdsc, read and checked on request, and its
 * license. The extracted files go to a temporary directory of its own, removed by
 * removeTemporaryDirectory. A "Cancel_Action" event is handed on to the archive as
 * "Unzip_Cancel" while the archive listens to unzipSignal.
 */
public abstract class PacksFileManager implements EngineConstants, PropertyChangeListener {

  private static final Logger LOGGER = LogManager.getLogger(PacksFileManager.class.getName());

  protected FileExtend zipPackFile;
  /** The subclasses register zipPackFile on it around each extraction. */
  protected PropertyChangeSupport unzipSignal = new PropertyChangeSupport(this);
  /** Ends with a separator; empty when the directory could not be created. */
  protected String tempDirPathName = "";
  protected boolean pdscFileExtracted = false;
  protected File pdscFile = null;
  protected File licenseFile = null;
  /**
   * Volatile because the cancel event can arrive from a thread other than the one extracting;
   * nothing in this class clears it.
   */
  protected volatile boolean cancelAction = false;
  protected boolean packNameCompliant = true;

  private PdscPackages pdscPackage = null;
  private boolean pdscSchemaChecked = false;
  private boolean pdscSchemaValid = false;
  private PdscSchemaCheckerResult pdscCheckResult = null;
  private boolean forcedValidationDisabled = false;
  private boolean pdscErrorDisplayDisabled = false;
  private int licenseAcceptMode = LICENSE_MODE_ASK;

  protected PacksFileManager(UserPreferencesManager userPreferencesManager, FileExtend zipPackFile) {
    this.zipPackFile = zipPackFile;
    try {
      // On failure the path stays empty, so removeTemporaryDirectory does nothing and extractions
      // get an empty target directory.
      tempDirPathName = Files.createTempDirectory(TEMPDIR_PREFIX).toString() + File.separator;
    } catch (Exception ex) {
      LOGGER.error("Fail to create temp directory : " + ex.getMessage());
    }
  }

  /** @return the pdsc extracted from the archive, null when there is none */
  public abstract File getPdscFile();

  public abstract String getFullQualifiedPackName();

  public abstract String getDisplayablePackName();

  public abstract String getFullLicenseName();

  /**
   * Extracts the license that the pdsc names in package/license (a path from the archive root),
   * once.
   *
   * @return the extracted license, null when the pack has none or it cannot be extracted
   */
  public File getLicenseFile() {
    // Extraction runs only once, while nothing is cached; a null result is tried again on the next
    // call unless a cancel has arrived.
    if ((licenseFile == null) && !cancelAction && (getPdscFile() != null)) {
      PdscPackages pdsc = new PdscPackages();
      String licenseName = pdsc.readFile(pdscFile.getAbsolutePath(), 1) ? pdsc.getPackLicense().replace('\\', '/') : "";
      if (!licenseName.isEmpty()) {
        // zipPackFile listens only while it extracts, so a cancel during the extraction reaches it
        // as Unzip_Cancel, and later cancels do not.
        unzipSignal.addPropertyChangeListener(zipPackFile);
        licenseFile = zipPackFile.deflateEntry(licenseName, tempDirPathName);
        unzipSignal.removePropertyChangeListener(zipPackFile);
      }
    }
    return licenseFile;
  }

  /**
   * Reads the pdsc once. While forced validation is on, a pdsc whose check fails gives null.
   */
  public PdscPackages getPdscPakage() {
    PdscPackages pdsc = null;
    // With forced validation disabled the check is skipped entirely; otherwise a pdsc that fails
    // the check gives null without being read.
    if ((getPdscFile() != null) && (forcedValidationDisabled || isPdscSchemaValid())) {
      if (pdscPackage == null) {
        PdscPackages readPackage = new PdscPackages();
        if (readPackage.readFile(pdscFile.getAbsolutePath(), 1)) {
          // Only a successful read is kept, so a failed read is tried again on the next call.
          pdscPackage = readPackage;
        } else {
          LOGGER.error("Cannot read pdsc file " + pdscFile.getName());
        }
      }
      pdsc = pdscPackage;
    }
    return pdsc;
  }

  /** Checks the pdsc once; false when there is no pdsc. */
  public boolean isPdscSchemaValid() {
    // While there is no pdsc, pdscSchemaChecked stays false, so the check runs as soon as a pdsc
    // is present.
    if (!pdscSchemaChecked && (getPdscFile() != null)) {
      PdscPackages checker = new PdscPackages();
      pdscSchemaValid = checker.checkPdscSchema(pdscFile.getAbsolutePath());
      pdscCheckResult = checker.getSchemaCheckerResult();
      pdscSchemaChecked = true;
    }
    return pdscSchemaValid;
  }

  /** @return the details of the last pdsc check, null before it */
  public PdscSchemaCheckerResult getPschCheckResult() {
    return pdscCheckResult;
  }

  /** @return the previous setting, for the caller to put back */
  public boolean disableForcedValidation(boolean disable) {
    // Meant for save and restore, for example disableForcedValidation(true) before a read and then
    // disableForcedValidation(previous) afterwards.
    boolean previous = forcedValidationDisabled;
    forcedValidationDisabled = disable;
    return previous;
  }

  public boolean isForcedValidationDisabled() {
    return forcedValidationDisabled;
  }

  public void disablePdscErrorDisplay(boolean disable) {
    pdscErrorDisplayDisabled = disable;
  }

  public boolean isPdscErrorDisplayDisabled() {
    return pdscErrorDisplayDisabled;
  }

  /** @param licenseAcceptMode LICENSE_MODE_ACCEPT, LICENSE_MODE_DENY or LICENSE_MODE_ASK */
  public void setLicenseAcceptMode(int licenseAcceptMode) {
    this.licenseAcceptMode = licenseAcceptMode;
  }

  public int getLicenseAcceptMode() {
    return licenseAcceptMode;
  }

  /** @param packNameCompliant true when the archive is named vendor.name.version.pack */
  public void setPackNameCompliant(boolean packNameCompliant) {
    this.packNameCompliant = packNameCompliant;
  }

  public String getZipFileName() {
    return (zipPackFile == null) ? "" : zipPackFile.getName();
  }

  public void removeTemporaryDirectory() {
    if (!tempDirPathName.isEmpty() && new File(tempDirPathName).isDirectory()) {
      // Passes null as the second argument to FolderDelete.deleteFolder.
      FolderDelete.deleteFolder(tempDirPathName, null);
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    if (CANCEL_ACTION.equals(event.getPropertyName())) {
      LOGGER.debug("Received cancel event");
      cancelAction = true;
      // The Unzip_Cancel event goes only to the listeners registered at that moment, which is
      // zipPackFile during an extraction.
      unzipSignal.firePropertyChange("Unzip_Cancel", false, true);
    } else {
      LOGGER.debug("Unexpected event received");
    }
  }
}
