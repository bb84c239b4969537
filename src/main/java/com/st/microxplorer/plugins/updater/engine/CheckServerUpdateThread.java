package com.st.microxplorer.plugins.updater.engine;

import com.st.microxplorer.plugins.updater.gui.GuiConstants;
import com.st.microxplorer.plugins.updater.xml.CheckUpdatesFile;
import com.st.microxplorer.plugins.updater.xml.ComputerFile;
import com.st.microxplorer.plugins.updater.xml.UpdaterFile;
import com.st.microxplorer.plugins.updater.xml.packcontrol.PackControlFlags;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs one updater check off the caller's thread and reports each outcome only through property
 * change events, so listeners are called on this thread rather than the GUI thread.
 */
public class CheckServerUpdateThread extends Thread implements GuiConstants, EngineConstants {

    static final Logger log = LogManager.getLogger(CheckServerUpdateThread.class.getName());
    // Dedicated class to store information of Updater Definition File
    private UpdaterFile serverPackages;
    // Dedicated class to store Stm32 version and Packages information
    private ComputerFile computerCheck;
    // Dedicated class to store Stm32 User check information
    private CheckUpdatesFile checkUpdatesFile;
    // Dedicated class to store Stm32 vendor packControl file

    private PackControlFlags packControlFlags = null;

    private String updaterPath;
    // Tab name associated to vendor checks
    private String vendorTab;

    private int checkType;
    // Class used to trigger progress bar update
    private PropertyChangeSupport progressBarSignal;
    // Class to propagate checkResult to main dialog
    private PropertyChangeSupport parentSignal;

    /**
     * This thread performs all verification defined for a vendor change We support
     * currently Servers items check and User auto check items (which are automatically
     * checked on user demand)
     *
     * @param parent caller class which defines propertychangeListener eventListener
     * @param serverUpdate xml file download from server
     * @param computerCheck manager of computer files to check
     * @param checkUpdatesFile Item which keep status of all items with no more update
     * @param packcontrolFlags Vendor Flags set to override default licence settings
     * @param updaterPath path of updater definition files
     * @param checkType Check update type : Server, auto , etc
     * @param vendorTab used to propagate check result
     * @param signal class use to update progress bar
     */
    public CheckServerUpdateThread(Object parent, UpdaterFile serverUpdate,
            ComputerFile computerCheck, CheckUpdatesFile checkUpdatesFile,
            PackControlFlags packcontrolFlags, String updaterPath, int checkType,
            String vendorTab, PropertyChangeSupport signal
    ) {
        super("updater-check-server-update");
        serverPackages = serverUpdate;
        this.computerCheck = computerCheck;
        this.checkUpdatesFile = checkUpdatesFile;
        this.packControlFlags = packcontrolFlags;
        this.updaterPath = updaterPath;
        progressBarSignal = signal;
        this.checkType = checkType;
        this.vendorTab = vendorTab;

        // Events carry this thread as their source.
        parentSignal = new PropertyChangeSupport(this);
        // The parent must implement PropertyChangeListener, otherwise the cast throws and the
        // thread is never built.
        parentSignal.addPropertyChangeListener((PropertyChangeListener) parent);
    }

    /**
     * This method is called when the thread runs
     */
    @Override
    public void run() {
        // Stays -1 for check types that do not reload files.
        Integer resultValue = CheckUpdate_Error;
        // This is the program which is executed when the thread runs;
        log.debug("Start of CheckServer Thread: " + this.checkType);
        long dateStart = new Date().getTime();

        try {
            switch (this.checkType) {
                case CHECK_TYPE_REFRESH:
                    // PropertyChangeSupport drops an event whose old and new values are equal and
                    // non-null, so every signal here uses distinct values such as false and true.
                    parentSignal.firePropertyChange("NewLibManagerRefreshResult", false, true);
                    break;
                case CHECK_TYPE_RELOAD:
                case CHECK_TYPE_RELOAD_NOTIFY:
                    log.debug("Reload updater definitions files");
                    resultValue = reloadAndCheck();

                    // send Check result message to controller class
                    parentSignal.firePropertyChange("CheckResutState",
                            vendorTab, resultValue);
                    if (this.checkType == CHECK_TYPE_RELOAD_NOTIFY) {
                        log.debug("Notify pack control file updated.");
                        // send pack control file updated to controller class
                        parentSignal.firePropertyChange("NotifyPackControlUpdate", true, false);
                    }
                    break;
                default:
                    log.debug("Unsupport check update");
                    parentSignal.firePropertyChange("CheckServerResetState", false, true);
                    break;
            }

            if (log.isDebugEnabled()) {
                long dateStop = new Date().getTime();
                log.debug("CheckServer execution time : " + (dateStop - dateStart) + " ms.");
            }
            log.info("End of CheckServer Thread");

        } catch (Exception ex) {
            log.error("Unexpected exception CheckServer Thread" + ex.getMessage());
            parentSignal.firePropertyChange("CheckServerResetState", false, true);
            if (log.isDebugEnabled()) {
                log.error("", ex);
            }
        }
    }

    // This method reloads update definition files and then verified each new 
    // Fw packages to update if needed it
    private int reloadAndCheck() {
        // Returns -1 unless both the updater definitions and the computer file are read. Failures
        // of the pack control and check updates files only log a warning.
        int resultValue = CheckUpdate_Error;

        boolean errStatus = readUpdaterFiles();
        // Check the contain of Updater definitions
        if (errStatus) {
            // Progress goes 40, 50, 60, 70, 100. A step is skipped when its file fails to load.
            updateProgressBar("Open Updater definition File OK", 40);

            if (!readPackControlFlags()) {
                log.warn("Open Updater Control File Fail");
            } else {
                updateProgressBar("Open Updater Control File OK", 50);
            }

            if (!readCheckUpdatesFile()) {
                log.warn("Open CheckUpdateFile Fail");
            } else {
                updateProgressBar("Open CheckUpdatesFile OK", 60);
            }

            // A computer file passed to the constructor is reused as is. Otherwise errStatus now
            // reflects this read instead of the definitions read.
            if (computerCheck == null) {
                computerCheck = new ComputerFile();
                errStatus = computerCheck.readFile(this.updaterPath + "STMcheckcomputer.xml");
            }
            if (errStatus) {
                updateProgressBar("Open Computer definition File OK", 70);
                // Check the contain of Updater definitions
                resultValue = checkXmlFile();
                // At this stage items should have been either updated (visited) by checkXmlFile or present (visited updated or not)
                // Any items not visited are assumed to be entries detected in computer :
                if (this.checkUpdatesFile.isUnVisited()) {
                    log.debug("Found unvisited items");
                }
                // An empty message moves the bar to 100 without changing its text.
                updateProgressBar("", 100);
            } else {
                log.error("Open Computer File Fail");
            }
        } else {
            log.error("Open Updater Definition File Fail");
        }
        return resultValue;
    }

    private void updateProgressBar(String message, Integer percent) {
        // The old value is always 0, so a percent of 0 would fire no event. Only 40 to 100 are
        // sent.
        Integer progressBarNumber = 0;

        // Does nothing when no progress signal was given. The message must not be null.
        if (progressBarSignal != null) {
            progressBarSignal.firePropertyChange("Dialog_SetProgress", progressBarNumber, percent);

            if (!message.isEmpty()) {
                progressBarSignal.firePropertyChange("Dialog_SetText", progressBarNumber, message);
            }
        }
    }

    // read downloaded file
    private boolean readUpdaterFiles() {
        boolean errStatus;

        // Backslashes from a Windows home path become forward slashes so the path joins cleanly
        // with the "/" suffix.
        String thirdPartiesDbPathName = System.getProperty("user.home").replace("\\", "/")
                + "/.stm32cubemx/thirdparties/db/";

        errStatus = this.serverPackages.readFile(updaterPath + "STMUpdaterDefinitions.xml");

        if (errStatus) {
            // get updaterThirdParties 
            UpdaterFile thirdPartiesUpdater = new UpdaterFile();
            // A missing third-party file only logs a warning. The result depends on the main
            // definitions file alone.
            if (thirdPartiesUpdater.readFile(thirdPartiesDbPathName + "updaterThirdParties.xml")) {
                // Add third party refs. to current updater
                serverPackages.addThirdPartyList(thirdPartiesUpdater.getThirdPartyList());
            } else {
                log.warn("Error reading file: " + "updaterThirdParties.xml");
            }
        } else {
            log.warn("Error reading file: " + "STMUpdaterDefinitions.xml");
            // If update file is not read then clear it   
            this.serverPackages.clear();
        }
        return errStatus;
    }

    // read user check file    
    private boolean readCheckUpdatesFile() {
        return this.checkUpdatesFile.readFile(this.updaterPath + "STMCheckUpdates.xml");
    }

    // read pack control file
    private boolean readPackControlFlags() {
        // With no control file name there is nothing to read, and that counts as success.
        boolean errStatus = true;

        String packControlFileName = serverPackages.getThirdPartyControlFileName();
        if (!packControlFileName.isEmpty()) {
            // Flags given to the constructor are refilled, not replaced.
            if (packControlFlags == null) {
                packControlFlags = new PackControlFlags();
            }

            errStatus = packControlFlags.readFile(this.updaterPath + packControlFileName);
        }
        return errStatus;
    }

    // Now Check Xml files, first update computer with latest version
    private int checkXmlFile() {
        // Presence, pack control flags and dependencies are applied to serverPackages first, so
        // checkUpdate, run last, sees all three.
        serverPackages.checkPresence(computerCheck);
        String currSoftVersion = computerCheck.getCurrentSoftwareVersion();
        serverPackages.updatePackControlFlags(packControlFlags, currSoftVersion);
        serverPackages.updatePackDependencies(computerCheck);
        return computerCheck.checkUpdate(serverPackages, checkUpdatesFile);
    }
}
