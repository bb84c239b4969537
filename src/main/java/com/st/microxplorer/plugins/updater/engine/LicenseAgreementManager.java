/*
 * Runs the license acceptance step for one pack and reports the outcome through property change
 * events. It reads the license file, displayable pack name, full license name and accept mode from
 * a PacksFileManager, then asks the ILicenseAgreementAcceptance to show the agreement. The
 * caller's listener gets "LicenseAgreementResult" before licenceAcceptanceCheck returns, and the
 * optional parent gets "LicenseAccepted" only when the user accepts. While pack data is being
 * read, the PacksFileManager is registered on an internal signal, so a "LicenseCheck_Cancel"
 * received by propertyChange is forwarded to it as "Cancel_Action".
 */
package com.st.microxplorer.plugins.updater.engine;

import com.st.microxplorer.plugins.updater.gui.ILicenseAgreementAcceptance;
import com.st.microxplorer.plugins.updater.util.PacksFileManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks the acceptance of a pack license agreement
 *
 */
public class LicenseAgreementManager implements EngineConstants, PropertyChangeListener {

  /** logger */
  private static final Logger LOGGER = LogManager.getLogger(LicenseAgreementManager.class.getName());

  /** this thread owner callers listener */
  private PropertyChangeSupport mParentSignal = null;
  /** This thread caller listener */
  private PropertyChangeSupport mSignalCaller = new PropertyChangeSupport(this);

  /** For Signal exchange with Packs file manager */
  private PropertyChangeSupport mPackManagerSignal = new PropertyChangeSupport(this);

  /** graphical part of License agreement */
  private ILicenseAgreementAcceptance mLicenseAgreementAcceptance;

  /** Flag to know when the cancel button is pressed (set by an other thread) */
  private volatile boolean mCancelLicenseCheck = false;

  /**
   * LicenseAgreementManager constructor
   *
   * @param parent             Owner listener.
   * @param licenseAgreementAcceptance Class for dealing with the display
   */
  public LicenseAgreementManager(final Object parent, final ILicenseAgreementAcceptance licenseAgreementAcceptance) {
    // save graphical part of License agreement
    mLicenseAgreementAcceptance = licenseAgreementAcceptance;

    // Save parent listener support
    if (parent != null) {
      // The parent must implement PropertyChangeListener or this cast throws ClassCastException;
      // with a null parent no parent signal exists and "LicenseAccepted" is never sent.
      mParentSignal = new PropertyChangeSupport(this);
      mParentSignal.addPropertyChangeListener((PropertyChangeListener) parent);
    }
  }

  /**
   * Check the Acceptance of the license agreement
   *
   * @param FileInfoType  Server File info type
   * @param zipPackFile   Pack zip files, Pdsc file, or absent.
   * @param listener      this thread caller listener
   */
  public void licenceAcceptanceCheck(final int FileInfoType, final PacksFileManager zipPackFile,
                                     final PropertyChangeListener listener) {

    boolean userAcceptedLicense = false;
    String fullPackName = "";
    String licenseName = "";
    File licenseFile = null;
    // Default accept mode, replaced whenever license details are read from the pack.
    int acceptMode = 2;

    LOGGER.debug("licenceAcceptanceCheck started");
    // The caller listener is attached only for this call and removed at its end, so each call
    // reports to its own listener; the result event is delivered synchronously before the method
    // returns.
    mSignalCaller.addPropertyChangeListener(listener);

    // Every failure path below (null pack, missing pdsc, invalid schema, missing package, no
    // license) leaves licenseFile null, which the final step reports to the caller as accepted.
    if (zipPackFile != null) {
      // Registered only while pack data is read, so a cancel arriving through propertyChange in
      // this window reaches the pack manager as "Cancel_Action"; outside it the forwarded cancel
      // has no listener.
      mPackManagerSignal.addPropertyChangeListener(zipPackFile);
      LOGGER.debug("Added listener on pack manager");

      // For type 2 the license data is taken from the pack directly; every other type requires a
      // pdsc file that passes schema validation (or has forced validation disabled) and holds a
      // package.
      if (FileInfoType == 2) {
        licenseFile = zipPackFile.getLicenseFile();
        licenseName = zipPackFile.getFullLicenseName();
        fullPackName = zipPackFile.getDisplayablePackName();
        acceptMode = zipPackFile.getLicenseAcceptMode();

      } else {
        // get the license file
        if (zipPackFile.getPdscFile() != null) {
          if ((zipPackFile.isPdscSchemaValid()) || zipPackFile.isForcedValidationDisabled()) {

            // package may be missing
            if (zipPackFile.getPdscPakage() != null) {
              // if no license, the file value stays null
              licenseFile = zipPackFile.getLicenseFile();
              licenseName = zipPackFile.getFullLicenseName();
              fullPackName = zipPackFile.getDisplayablePackName();
              acceptMode = zipPackFile.getLicenseAcceptMode();
            }
          } else {
            LOGGER.error("Pdsc schema invalid");
          }
        } else {
          // no pdsc: quit with no license
          LOGGER.error("No pdsc found");
        }
      }

      // Removed before the dialog is shown, so a cancel received while the dialog is open is not
      // forwarded to the pack manager.
      mPackManagerSignal.removePropertyChangeListener(zipPackFile);
      LOGGER.debug("removed listener on pack manager");
    } else {
      // invalid pack
      LOGGER.error("Invalid pack or pdsc");
    }

    // if no license or no user interface: no acceptance pending
    if ((licenseFile != null) && (mLicenseAgreementAcceptance != null)) {

      // launch license acceptance dialog box
      userAcceptedLicense = mLicenseAgreementAcceptance.isLicenseAgreementAccepted(licenseFile, fullPackName,
          acceptMode);

      // The parent hears only acceptances, with the file info type as old value and the full
      // license name as new value; a refusal reaches only the caller's listener.
      if ((userAcceptedLicense) && (mParentSignal != null)) {
        mParentSignal.firePropertyChange("LicenseAccepted",
            Integer.valueOf(FileInfoType), licenseName);
      }
    } else {
      // no license check
      userAcceptedLicense = true;
    }

    // send back the final value to the caller
    mSignalCaller.firePropertyChange("LicenseAgreementResult", "",
        Boolean.valueOf(userAcceptedLicense));

    mSignalCaller.removePropertyChangeListener(listener);
  }

  /**
   * Called when a signal is received by the listener
   *
   * @param evt The signal (contains signal name and in some cases a value)
   */
  @Override
  public void propertyChange(final PropertyChangeEvent evt) {
    // Only "LicenseCheck_Cancel" is handled; it sets the volatile flag, which may be written from
    // another thread, and forwards the cancel to whatever pack manager is registered at that
    // moment.
    switch (evt.getPropertyName()) {
      case "LicenseCheck_Cancel":
        LOGGER.debug("Received cancel event");
        mCancelLicenseCheck = true;
        // And broadcast the cancel to the pack manager
        mPackManagerSignal.firePropertyChange("Cancel_Action", false, true);
        break;

      default:
        LOGGER.debug("Unexpected event received");
        break;
    }
  }
}
