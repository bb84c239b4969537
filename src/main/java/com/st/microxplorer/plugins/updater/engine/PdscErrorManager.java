package com.st.microxplorer.plugins.updater.engine;

import com.st.components.pdscmanager.xml.PdscSchemaCheckerResult;
import com.st.microxplorer.plugins.updater.gui.GuiConstants;
import com.st.microxplorer.plugins.updater.gui.IPdscErrorDisplay;
import com.st.microxplorer.plugins.updater.util.PacksFileManager;
import com.st.microxplorer.plugins.updater.util.Utils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Pdsc error manager class.
 *
 */
public class PdscErrorManager implements EngineConstants, GuiConstants, PropertyChangeListener {

  private static final Logger LOGGER = LogManager.getLogger(PdscErrorManager.class.getName());

  /* Sychronization class members                                                            */
  private PropertyChangeSupport parentSignal = null;
  private PropertyChangeSupport signalCaller = new PropertyChangeSupport(this);
  private PropertyChangeSupport packManagerSignal = new PropertyChangeSupport(this);


  private IPdscErrorDisplay pdscErrorDisplay;


  /**
   * Volatile so a cancel set through propertyChange is seen by a check running on another thread.
   * Only the constructor clears it, so once cancelled, every later check on this instance skips
   * validation and reports false.
   */
  private volatile boolean cancelPdscCheck = false;

  // PUBLIC METHODS
  // ======================================================================================

  /**
   * Constructor
   */
  public PdscErrorManager(Object parent, IPdscErrorDisplay pdscErrorDisplay) {
    // A non-null parent must implement PropertyChangeListener or the cast throws. A null parent
    // leaves parentSignal null.
    if (parent != null) {
      parentSignal = new PropertyChangeSupport(this);
      parentSignal.addPropertyChangeListener((PropertyChangeListener) parent);
    }
    this.pdscErrorDisplay = pdscErrorDisplay;
    this.cancelPdscCheck = false;
  }

  /**
   * Execute the pdsc check.
   * The result is notified to the caller using the listener interface with name of variable= PdscSchemaCheckResult
   * @param fileInfoType The file type information
   * @param packFile The package under test.
   * @param listener Listener interface of the caller through which the result of this test will be communicated.
   */
  public void pdscErrorCheck(int fileInfoType, PacksFileManager packFile, PropertyChangeListener listener) {

    boolean pdscSchemaValid = false;

    LOGGER.debug("pdscErrorCheck started"); //$NON-NLS-1$

    // The listener is registered only for this call and removed after the single result event, so
    // it never hears later checks.
    signalCaller.addPropertyChangeListener(listener);

    if (null != packFile) {
      // While the check runs, the pack receives the forwarded "Cancel_Action" events. It is
      // unregistered before the result is sent.
      packManagerSignal.addPropertyChangeListener(packFile);

      if (null != packFile.getPdscFile()) {
        if (!cancelPdscCheck) {
          pdscSchemaValid = packFile.isPdscSchemaValid();
          if (!pdscSchemaValid) {
            LOGGER.debug("pdsc schema validation failed."); //$NON-NLS-1$

            // The exception check is done, if the XSD validation is not disabled.
            // Not disabled: we want to report the XSD error, but only if the pack is not part of the exception list.
            // Disabled: we want to do the exception check as we don't want to report the XSD error.
            boolean savedDisabledForcedValidation = packFile.disableForcedValidation(true);

            String packName = packFile.getFullQualifiedPackName();
            // Either condition makes the pack count as valid and suppresses the error display.
            if (Utils.isPackInExceptionList(packName) || savedDisabledForcedValidation) {
              pdscSchemaValid = true;
              LOGGER.debug("pdsc schema validation skipped. Pack is in exception list" + packName);
            } else {
              // PDSC errors may be displayed, check if it's allowed.
              if (!packFile.isPdscErrorDisplayDisabled() && !cancelPdscCheck) {
                PdscSchemaCheckerResult pscr = packFile.getPschCheckResult();
                pdscErrorDisplay.displayPdscErrors(pscr,packName);
              }
            }
            // Set the pack file the value of forced validation as at the entering of the method
            packFile.disableForcedValidation(savedDisabledForcedValidation);
          } else {
            LOGGER.debug("pdsc schema validation successful."); //$NON-NLS-1$
          }

        } else {
          LOGGER.info("Pdsc check cancelled"); //$NON-NLS-1$
        }
      } else {
        // Without a pdsc the pack is accepted only when forced validation is disabled; otherwise
        // the result stays false.
        if (packFile.isForcedValidationDisabled()) {
          LOGGER.debug("No pdsc, Pdsc forced check disabled"); //$NON-NLS-1$
          pdscSchemaValid = true;

        } else {
          LOGGER.error("No pdsc found"); //$NON-NLS-1$
          if (!packFile.isPdscErrorDisplayDisabled() && !cancelPdscCheck) {
            pdscErrorDisplay.displayPdscErrors("This file is either corrupted or not a recognized package.\nOnly the following packages are supported:\n -   \"STM32Cube MCU packages\"\n -   \"STM32Cube Expansion Packages enhanced for ST Toolset\"\n -   \"CMSIS-Pack\" compliant packages",
                packFile.getZipFileName());
          }
        }
      }

      packManagerSignal.removePropertyChangeListener(packFile);

    } else {
      LOGGER.error("Invalid pack"); //$NON-NLS-1$
    }

    // Send back the information of the end of the processing
    signalCaller.firePropertyChange("PdscSchemaCheckResult", "", pdscSchemaValid); //$NON-NLS-1$ //$NON-NLS-2$

    signalCaller.removePropertyChangeListener(listener);
  }

  // Property change listener implementation
  // ================================================
  @Override
  public void propertyChange(PropertyChangeEvent event) {

    // Only "PdscCheck_Cancel" is acted on; any other property name is just logged.
    switch (event.getPropertyName()) {
      case "PdscCheck_Cancel": //$NON-NLS-1$
        LOGGER.debug("Received cancel event"); //$NON-NLS-1$
        // The forwarded event goes from false to true, so PropertyChangeSupport always delivers it
        // to a registered pack.
        cancelPdscCheck = true;
        // Forward the cancel signal
        packManagerSignal.firePropertyChange("Cancel_Action", false, true); //$NON-NLS-1$
        break;

      default:
        LOGGER.debug("Unexpected event received"); //$NON-NLS-1$
        break;
    }
  }
}
