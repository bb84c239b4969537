/*
 * Runs the updater's jobs: refreshing the server definitions, checking for updates, installing,
 * removing and scanning packs and databases, and downloading plain URL files. Each public entry
 * point claims the single job slot in mainStatus through startJob, then starts a worker thread, or
 * opens a dialog that starts workers. Workers and dialogs report back through propertyChange,
 * whose handlers loadEnded, installEnded and checkEnded either chain the next worker or release
 * the slot with endJob. Callers that must block wait in waitIdle on an AWT SecondaryLoop, so the
 * event queue keeps running, and endJob exits that loop. Four PropertyChangeSupport channels fan
 * events out to the progress, licence and pdsc dialogs, their managers, the packages manager and
 * external connection listeners.
 */
package com.st.microxplorer.plugins.updater.engine;

import com.st.microxplorer.plugin.IPluginApplicationInformation;
import com.st.microxplorer.plugin.IPluginUserPreferences;
import com.st.microxplorer.plugin.IWindowMngrFactory;
import com.st.microxplorer.plugins.updater.engine.selfupg.PostInstallTasks;
import com.st.microxplorer.plugins.updater.engine.selfupg.UpgradeLauncher;
import com.st.microxplorer.plugins.updater.gui.GuiConstants;
import com.st.microxplorer.plugins.updater.gui.LicenseAgreementDialog;
import com.st.microxplorer.plugins.updater.gui.NewLibManagerDialog;
import com.st.microxplorer.plugins.updater.gui.PdscErrorDialog;
import com.st.microxplorer.plugins.updater.gui.ProgressBarDialog;
import com.st.microxplorer.plugins.updater.gui.UpdateManagerDialog;
import com.st.microxplorer.plugins.updater.gui.UpdaterSettingDialog;
import com.st.microxplorer.plugins.updater.util.FolderDelete;
import com.st.microxplorer.plugins.updater.util.PacksFileManager;
import com.st.microxplorer.plugins.updater.util.ParameterSetting;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.xml.CheckUpdatesFile;
import com.st.microxplorer.plugins.updater.xml.ComputerFile;
import com.st.microxplorer.plugins.updater.xml.DataBase;
import com.st.microxplorer.plugins.updater.xml.FileInformation;
import com.st.microxplorer.plugins.updater.xml.Firmware;
import com.st.microxplorer.plugins.updater.xml.PackComponent;
import com.st.microxplorer.plugins.updater.xml.PackDescription;
import com.st.microxplorer.plugins.updater.xml.Software;
import com.st.microxplorer.plugins.updater.xml.UpdaterFile;
import com.st.microxplorer.plugins.updater.xml.UpdtXmlConstants;
import com.st.microxplorer.plugins.updater.xml.packcontrol.PackControlFlags;

import java.awt.Frame;
import java.awt.Image;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Core of the updater, shared by the tray program, the m2m wrapper, the plug-in and its console
 * commands. It keeps the settings (updater.ini of the updater folder of its type, or the host's
 * preferences), builds the engine threads and the dialogs, and handles the events they send back.
 * Status codes follow UpdaterConstants: 10 success, 9 bad parameter, 2 busy.
 */
public class MainUpdater implements PropertyChangeListener, EngineConstants, GuiConstants, UpdaterConstants {

    static final Logger LOG = LogManager.getLogger(MainUpdater.class.getName());

    /** Pack type of each updater type (0 to 5). */
    private static final String[] PACK_TYPES = {UpdtXmlConstants.PackType_MicroXplorerCte,
        UpdtXmlConstants.PackType_UpdaterCte, UpdtXmlConstants.PackType_MicroXplorerCte,
        UpdtXmlConstants.PackType_MicroBrowserCte, UpdtXmlConstants.PackType_STM8ConfiguratorCte,
        UpdtXmlConstants.PackType_MicroXplorerCte};
    /** Updater data folder of each updater type, below the user home. */
    private static final String[] UPDATER_DIRS = {UpdaterUserDirCte, StandAloneUserDirCte, UpdaterUserDirCte,
        MBUpdaterUserDirCte, STM8UpdaterUserDirCte, UpdaterUserDirCte};
    /** User root folder of each updater type, below the user home. */
    private static final String[] USER_DIRS = {Stm32UserDirCte, StandAloneUserDirCte, Stm32UserDirCte,
        MicroBrowserUserDirCte, STM8ConfiguratorUserDirCte, Stm32UserDirCte};
    /**
     * Pack control flags copied into each installed pack's status map by getThirdPartiesStatus,
     * each as "true" or "false".
     */
    private static final String[] STATUS_FLAGS = {FLAG_IS_CONTEXT_EXCLUSIVE, FLAG_DOES_NOT_SUPPORT_SECURE,
        FLAG_DNS_BUSIO_X_CONTEXT_SHARING};

    /**
     * Index into PACK_TYPES, UPDATER_DIRS and USER_DIRS, so it must be 0 to 5; any other value
     * makes the constructor throw at its first array access.
     */
    private final int updaterType;
    /**
     * Always carries the pack type prefix, which the constructor adds when it is missing.
     */
    private final String softVersion;
    private final String applicationPath;
    private final String dataBasePath;
    private final String oldDataBasePath;
    /**
     * Backslashes become forward slashes, so joining it with the folder constants always gives
     * paths that use "/".
     */
    private final String homePath = System.getProperty("user.home").replace("\\", "/");
    /**
     * Per-type data folder that holds updater.ini and the check-updates file, with a separate
     * subfolder for test versions.
     */
    private final String updaterPath;
    /**
     * Folder of the databases installed by the user; setSelectedDataBase builds project paths
     * under it.
     */
    private final String userDbPath;
    private final boolean debugMode;
    /**
     * Taken from the ini state after the load attempt in the constructor, so it also stays true
     * when the file could not be read.
     */
    private final boolean iniFileCreated;
    private final Image windowsIcon;
    private final UserPreferencesManager userPreferencesMgr;

    /**
     * Snapshot of what is installed; the rescans in installEnded rebuild it and the worker threads
     * read it.
     */
    private final ComputerFile computerFile = new ComputerFile();
    /**
     * Server lists of firmware, databases and third-party packs; the lookup methods below search
     * it for "on the server" answers.
     */
    private final UpdaterFile updaterFile = new UpdaterFile();
    private final CheckUpdatesFile checkUpdatesFile = new CheckUpdatesFile();
    /**
     * Per-pack flags (denied, label, context flags) that packFlags reads for the third-party
     * status queries.
     */
    private final PackControlFlags packControlFlags = new PackControlFlags();

    /** Progress dialog, licence and pdsc dialogs. */
    private final PropertyChangeSupport progressSignal = new PropertyChangeSupport(this);
    /** Cancel events to the licence and pdsc managers. */
    private final PropertyChangeSupport checkSignal = new PropertyChangeSupport(this);
    /** Third-party URL check results to the packages manager. */
    private final PropertyChangeSupport userTpSignal = new PropertyChangeSupport(this);
    /** Connection status to the registered listeners. */
    private final PropertyChangeSupport connectionSignal = new PropertyChangeSupport(this);
    /**
     * SecondaryLoops of the callers blocked in waitIdle. It is guarded by this, and endJob exits
     * and clears all of them at once.
     */
    private final List<SecondaryLoop> waitLoops = new ArrayList<>();

    /**
     * Single job slot. isWorking reads it without a lock; startJob and endJob change it under the
     * lock on this.
     */
    private volatile int mainStatus = MainStatus_NoneCte;
    /**
     * Current worker, recorded by startWorker so that a progress-dialog cancel reaches it through
     * stopWorker.
     */
    private volatile Thread worker;
    /**
     * startJob resets it to false and loadEnded or installEnded sets it. Blocking callers read it
     * once waitIdle returns.
     */
    private volatile boolean jobOk;
    /**
     * Written by checkEnded; isUpdateAvailable reports it as positive or not.
     */
    private volatile int checkUpdateResult = CheckUpdate_NoChange;
    /**
     * Filled by the LoadUrlFilesResult event before endJob, so the caller of loadUrlFiles finds it
     * once its wait ends.
     */
    private volatile List<Integer> urlFilesResult;
    private Frame mainFrame;
    private IWindowMngrFactory winMgrFactory;
    private boolean mcuLoaded;
    /**
     * Set by the settings dialog's OK event while settingDisplay is blocked in the modal dialog,
     * and read when the dialog returns.
     */
    private boolean repositoryChanged;
    /**
     * Licence mode that the install and local-file buttons of the open dialog use; the dialog
     * entry points set it.
     */
    private int licenseMode = LICENSE_MODE_ASK;
    /**
     * Tab that the packages manager selects, passed on to every check thread.
     */
    private String vendorTab = "";

    private ProgressBarDialog progressBarDialog;
    private UpdaterSettingDialog settingDialog;
    private UpdateManagerDialog updateManagerDialog;
    private NewLibManagerDialog newLibManagerDialog;
    private LicenseAgreementDialog licenseDialog;
    private PdscErrorDialog pdscErrorDialog;
    private LicenseAgreementManager licenseAgreementManager;
    private PdscErrorManager pdscErrorManager;
    private ThirdPartiesManager thirdPartiesManager;

    /**
     * Updater of the tray program (type 1) and of the m2m wrapper (type 0).
     */
    public MainUpdater(Frame frame, int updaterType, String softVersion, String applicationPath,
            String dataBasePath, boolean debugMode, Image windowsIcon) {
        // An empty old database path and no host preferences leave updater.ini as the only
        // settings store.
        this(frame, updaterType, softVersion, applicationPath, dataBasePath, debugMode, windowsIcon, "", null, null);
    }

    /**
     * Updater of the plug-in.
     *
     * @param softVersion version, with or without its pack type prefix ("MX.6.12.0" or "6.12.0")
     * @param externalPreferences the host's preferences, null to use updater.ini alone
     * @param applicationInformation the host's information (not used: its frame comes as frame)
     */
    public MainUpdater(Frame frame, int updaterType, String softVersion, String applicationPath,
            String dataBasePath, boolean debugMode, Image windowsIcon, String oldDataBasePath,
            IPluginUserPreferences externalPreferences, IPluginApplicationInformation applicationInformation) {
        this.mainFrame = frame;
        this.updaterType = updaterType;
        // For example, if the type's pack type is "MX", "6.12.0" becomes "MX.6.12.0" and
        // "MX.6.12.0" stays as it is.
        this.softVersion = softVersion.startsWith(PACK_TYPES[updaterType]) ? softVersion
                : PACK_TYPES[updaterType] + "." + softVersion;
        this.applicationPath = applicationPath;
        this.dataBasePath = dataBasePath;
        // Null becomes "", so the package threads never receive a null old database path.
        this.oldDataBasePath = (oldDataBasePath == null) ? "" : oldDataBasePath;
        this.debugMode = debugMode;
        this.windowsIcon = windowsIcon;
        // a test version ("-") keeps its data apart, where the SoftUpdate step of mode "Dbg" looks
        updaterPath = homePath + UPDATER_DIRS[updaterType]
                + (this.softVersion.contains(TestServer_AnyVersionExtension) ? "testserver/" : "");
        // User databases live in a db subfolder of the data folder, kept apart from the install's
        // own database folder.
        userDbPath = updaterPath + "db/";
        LOG.info("Updater " + this.softVersion + " data folder " + updaterPath);

        ParameterSetting parameterSetting = new ParameterSetting();
        // A missing or unreadable updater.ini is only logged; the settings then start from the
        // defaults of the preferences manager.
        try {
            parameterSetting.load(updaterPath + IniFileNameCte);
        } catch (Exception ex) {
            LOG.error("Cannot read " + IniFileNameCte + ": " + ex.getMessage());
        }
        iniFileCreated = !parameterSetting.isFileExist();
        // The running program's folder, type, version and path are written into the preferences,
        // where getApplicationInstallPath of another program type can read them.
        userPreferencesMgr = new UserPreferencesManager(parameterSetting, externalPreferences);
        userPreferencesMgr.setUpdaterPath(updaterPath);
        userPreferencesMgr.setSoftwareType(updaterType);
        userPreferencesMgr.setSoftwareVersion(this.softVersion);
        userPreferencesMgr.setSoftwarePath(applicationPath);
        // With "" as the default, an empty result means no repository is stored, so the default
        // folder below the home is put in its place.
        if (userPreferencesMgr.getRepositoryPath("").isEmpty()) {
            userPreferencesMgr.setRepositoryPath(homePath + DefaultRepositoryDirCte);
        }
        // The post-install tasks run once: the state goes back to no-copy, and the save below
        // records that, so later starts skip them.
        if (userPreferencesMgr.getSoftCopyState() == SoftCopy_PostCopyCte) {
            LOG.info("First start after a software upgrade: post install tasks");
            PostInstallTasks.postInstall(applicationPath, updaterPath, this.softVersion, updaterType);
            userPreferencesMgr.setSoftCopyState(SoftCopy_NoCopyCte);
        }
        // One save stores everything set above, including the reset copy state.
        userPreferencesMgr.save();

        // Marks the running software as installed, then records the databases found in the install
        // folder and in the user db folder.
        computerFile.setSoftware(new Software(this.softVersion, ""));
        computerFile.checkDataBaseVersions(dataBasePath, userDbPath);
        // the tray program checks the connection at its start: its checkProxyConnection calls read the result
        if (updaterType == Updater_StandAloneCte) {
            // A blocking check with a 5000 ms timeout, run before any job starts.
            performConnectionCheck(false, 5000);
        }
        // start-up work: read the definitions, then scan the repository (integrity check)
        startJob(MainStatus_checkFWCte);
        // The check ends in checkEnded, which sees the checkFW status and starts the integrity
        // scan. The job ends only on CheckIntegrityResetState, so isWorking stays true after the
        // constructor returns and dialog calls get the busy warning until then.
        startCheck(CHECK_TYPE_RELOAD);
    }

    // ============================== state and host ==============================

    /** @return true while a job, a dialog of this updater or the start-up work is running */
    public boolean isWorking() {
        return mainStatus != MainStatus_NoneCte;
    }

    /** @return the reason why the updater is busy, "" when it is not */
    public String getWorkingText() {
        // startDialogJob shows this text in its busy warning. Dialog jobs tell the user to close
        // or cancel; URL loads and the silent jobs (start-up scan, refresh, deletion, request
        // status) only ask the user to wait.
        switch (mainStatus) {
        case MainStatus_NoneCte:
            return "";
        case MainStatus_NewLibraryCte:
            return UpdaterBusy_NewLibCte + UpdaterBusy_CloseCancelCte + UpdaterBusy_BeforeExitCte;
        case MainStatus_UpdateCte:
            return UpdaterBusy_CheckLibCte + UpdaterBusy_CloseCancelCte + UpdaterBusy_BeforeExitCte;
        case MainStatus_SettingCte:
            return UpdaterBusy_SettingCte + UpdaterBusy_CloseCancelCte + UpdaterBusy_BeforeExitCte;
        case MainStatus_DirectLoadCte:
        case MainStatus_DirectLocalLoadCte:
            return UpdaterBusy_DirectLoadCte + UpdaterBusy_CancelCte + UpdaterBusy_BeforeExitCte;
        case MainStatus_LoadUrlFilesCte:
            return UpdaterBusy_LoadUrlFilesCte + UpdaterBusy_WaitCte;
        default:
            return UpdaterBusy_UnexpectedCte + UpdaterBusy_WaitCte;
        }
    }

    /** @return true when updater.ini did not exist before this start */
    public boolean isIniFileCreated() {
        return iniFileCreated;
    }

    /** @return the tray program's "keep alive" start-up option */
    public boolean isStartupKeepAlive() {
        // false is the value when the option was never stored.
        return userPreferencesMgr.getKeepAlive(false);
    }

    public void setMainWindowFrame(Frame frame) {
        mainFrame = frame;
    }

    /** A loaded MCU forbids a repository change. */
    public void setMcuLoadedState(boolean mcuLoaded) {
        // settingDisplay passes it to the settings dialog, and updateRepositoryPath(String)
        // refuses with 2 while it is true.
        this.mcuLoaded = mcuLoaded;
    }

    /** Keeps the host's window manager factory (it offers no window actions yet). */
    public void setExternalWinMgrFactory(IWindowMngrFactory factory) {
        // Only whether a factory is set is used: it decides a flag of the licence dialog.
        winMgrFactory = factory;
    }

    /** @return the progress dialog of the updater */
    public ProgressBarDialog getProgressBar() {
        // Created once, with the owner frame of that moment, and subscribed once to
        // progressSignal; later calls reuse it.
        if (progressBarDialog == null) {
            progressBarDialog = new ProgressBarDialog(this, ownerFrame(), windowsIcon);
            progressSignal.addPropertyChangeListener(progressBarDialog);
        }
        return progressBarDialog;
    }

    // ============================== connection and proxy ==============================

    /** @return true when the last connection check succeeded */
    public static boolean checkProxyConnection(UserPreferencesManager userPreferencesManager) {
        // Reads only the stored result of the last check and opens no connection.
        return userPreferencesManager.getProxyConnectionStatus() == ProxyTest_ValidCte;
    }

    /** @return true when the last connection check succeeded */
    public boolean checkProxyConnection() {
        return checkProxyConnection(userPreferencesMgr);
    }

    /** @see #performConnectionCheck(boolean, int) */
    public int performConnectionCheck(boolean quickCheck) {
        return performConnectionCheck(quickCheck, 0);
    }

    /**
     * Checks the connection to the server with the proxy settings in force.
     *
     * @param quickCheck true to answer with a successful check of the last hour
     * @param timeout connection and read timeout in ms, 0 for the default
     * @return 10 when the server answers, 22 otherwise
     */
    public int performConnectionCheck(boolean quickCheck, int timeout) {
        // The quick path answers without the network. For example, a valid check 30 minutes ago
        // gives true, while one 2 hours ago or a failed one gives a real check.
        boolean connected = quickCheck && checkProxyConnection()
                && (new Date().getTime() - userPreferencesMgr.getLastCheckConnectionDate() < Time_HourMillisecondsCte);
        if (!connected) {
            // The thread object is never started: its check runs synchronously on the caller's
            // thread.
            connected = new LoadServerUpdatesThread(this, userPreferencesMgr, computerFile, UPDATE_TYPE_CONNECTION_CHECK,
                    null, debugMode, false, null).performConnectionCheckNoThread(timeout);
        }
        return connected ? Updater_ReturnSuccessCte : Updater_ReturnErrorConnectionCte;
    }

    /** The host's connection status. */
    public void eventCheckConnectionNotify(boolean connected) {
        // Stores the status with the current time and notifies the registered listeners, as a
        // check of this updater does.
        setConnectionStatus(connected);
    }

    public void registerCheckConnectionNotification(PropertyChangeListener listener) {
        connectionSignal.addPropertyChangeListener(listener);
    }

    public void unRegisterCheckConnectionNotification(PropertyChangeListener listener) {
        connectionSignal.removePropertyChangeListener(listener);
    }

    /** Applies the proxy settings and credentials to the JVM. @return 10 */
    public int applyProxySettings() {
        // A new ServerAccessManage each time, so it applies the preferences as they stand at the
        // call.
        new ServerAccessManage(userPreferencesMgr).applyProxySettingsAndAuthentication();
        return Updater_ReturnSuccessCte;
    }

    /** Enables the https protocols. @return 10 */
    public int setSSLContext() {
        new ServerAccessManage(userPreferencesMgr).setSSLContext();
        return Updater_ReturnSuccessCte;
    }

    /** @return proxy type, host, port, user and password in force */
    public Map<String, String> getProxyInfos() {
        return new ServerAccessManage(userPreferencesMgr).getProxyInfos();
    }

    /** @param authentication 1 with, 0 without authentication @return 10, 9 bad value, 20 not saved */
    public int updateProxyAuthentication(int authentication) {
        // Only the two authentication values are accepted; saveSetting then runs the setter and
        // saves, and its result becomes 10 or 20.
        return (authentication != ProxyAuth_NoAuthCte && authentication != ProxyAuth_UserAuthCte)
                ? Updater_ReturnErrorOnOrderCte : saveSetting(() -> userPreferencesMgr.setProxyAuthentication(authentication));
    }

    /** @return 10, 9 bad value, 20 not saved */
    public int updateProxyLogin(String login) {
        return (login == null) ? Updater_ReturnErrorOnOrderCte : saveSetting(() -> userPreferencesMgr.setUserLogin(login));
    }

    /** The password is stored encrypted. @return 10, 9 bad value, 20 not saved */
    public int updateProxyPassword(String password) {
        return (password == null) ? Updater_ReturnErrorOnOrderCte
                : saveSetting(() -> userPreferencesMgr.setUserPassword(password));
    }

    /** @return 10, 9 bad value, 20 not saved */
    public int updateProxyHostName(String hostName) {
        return (hostName == null) ? Updater_ReturnErrorOnOrderCte
                : saveSetting(() -> userPreferencesMgr.setProxyHostName(hostName));
    }

    /** @param port a port number (0 to 65535) @return 10, 9 bad value, 20 not saved */
    public int updateProxyPortNumber(String port) {
        // At most five digits, so parseInt cannot overflow. "8080" is saved, "70000" and "-1" give
        // 9, and "" fails the pattern.
        return (port == null || !port.matches("\\d{1,5}") || Integer.parseInt(port) > 65535)
                ? Updater_ReturnErrorOnOrderCte : saveSetting(() -> userPreferencesMgr.setProxyPort(port));
    }

    /** @param proxyType 0 none, 1 system, 2 manual @return 10, 9 bad value, 20 not saved */
    public int updateProxyType(int proxyType) {
        // The accepted range runs from the no-proxy constant to the manual-proxy constant, both
        // included.
        return (proxyType < ProxyType_NoProxyCte || proxyType > ProxyType_ManualProxyCte)
                ? Updater_ReturnErrorOnOrderCte : saveSetting(() -> userPreferencesMgr.setProxyType(proxyType));
    }

    // ============================== dialogs ==============================

    /**
     * Opens the modal "Connection & Updates" dialog.
     *
     * @param tabNumber tab to show, -1 for the current one
     */
    public void settingDisplay(Frame frame, int tabNumber) {
        // When another job runs, the user gets the busy warning and nothing opens.
        if (!startDialogJob(MainStatus_SettingCte, frame)) {
            return;
        }
        // Cleared before the dialog opens, so only an OK with a changed repository in this session
        // triggers the rescan.
        repositoryChanged = false;
        settingDialog = new UpdaterSettingDialog(this, ownerFrame(), windowsIcon, updaterType);
        settingDialog.setMcuLoadedState(mcuLoaded);
        // The dialog is modal, so this call returns only once it has closed; dispose then frees
        // it.
        settingDialog.newSettings(userPreferencesMgr, tabNumber);
        settingDialog.dispose();
        // The job must end first: the no-argument updateRepositoryPath needs a free job slot and
        // would otherwise return 2 without rescanning.
        endJob();
        if (repositoryChanged) {
            updateRepositoryPath();
        }
    }

    /**
     * Checks the server for updates and opens the "Check Update Manager" dialog.
     *
     * @param flag not used, the callers pass false
     * @param licenseAcceptMode licence mode of the installs from the dialog (0 accept, 1 deny, 2 ask)
     */
    public void checkForUpdate(Frame frame, boolean flag, int licenseAcceptMode) {
        if (!startDialogJob(MainStatus_UpdateCte, frame)) {
            return;
        }
        licenseMode = licenseAcceptMode;
        // The dialog is kept across calls and refreshed by showDialog.
        if (updateManagerDialog == null) {
            updateManagerDialog = new UpdateManagerDialog(this, ownerFrame(), windowsIcon, updaterType, null);
        }
        // The MicroBrowser and STM8 types fetch only the updater description. The chain runs
        // startLoad, then loadEnded, then startCheck, then checkEnded, which shows the dialog; the
        // job ends on the dialog's close event.
        startLoad((updaterType == Updater_MicroBrowserCte || updaterType == Updater_STM8ConfiguratorCte)
                ? UPDATE_TYPE_UPDATER_DESCRITION : UPDATE_TYPE_FULL_UPDATE);
    }

    /**
     * Opens the "Embedded Software Packages Manager", after a download of the lists when the
     * connection is known to work.
     *
     * @param vendorTab tab to select, "" for the first one
     * @param licenseAcceptMode licence mode of the installs from the dialog (0 accept, 1 deny, 2 ask)
     */
    public void installNewLibraries(Frame frame, String vendorTab, int licenseAcceptMode) {
        if (!startDialogJob(MainStatus_NewLibraryCte, frame)) {
            return;
        }
        licenseMode = licenseAcceptMode;
        this.vendorTab = vendorTab;
        if (newLibManagerDialog == null) {
            newLibManagerDialog = new NewLibManagerDialog(this, ownerFrame(), windowsIcon, updaterType, updaterFile, null);
            // Subscribed once, when the dialog is created, so it gets the URL check results of the
            // third-party manager.
            userTpSignal.addPropertyChangeListener(newLibManagerDialog);
        }
        // With no known-good connection, only the local definitions are reloaded, and checkEnded
        // opens the manager on the data already present.
        if (checkProxyConnection()) {
            startLoad(UPDATE_TYPE_FULL_UPDATE);
        } else {
            showProgress(Title_CheckForUpdateCte, Info_CheckOnGoingCte);
            startCheck(CHECK_TYPE_RELOAD);
        }
    }

    /**
     * Runs an automatic check when it is due (automatic mode, interval elapsed).
     *
     * @return true when an update was found
     */
    public boolean isUpdateAvailable() {
        // For example, with a 7-day interval, a last check 8 days ago makes it due and one 6 days
        // ago does not. A manual check type is never due.
        boolean due = userPreferencesMgr.getCheckUpdateType() == CheckType_AutomaticCte
                && new Date().getTime() - userPreferencesMgr.getLastCheckDate()
                        >= userPreferencesMgr.getIntervalDayCheck() * Time_DayMillisecondsCte;
        // It also answers false when the updater is busy, without checking.
        if (!due || !startJob(MainStatus_RequestStatusCte)) {
            return false;
        }
        // No progress signal is given, so the check runs without any dialog.
        startWorker(new LoadServerUpdatesThread(this, userPreferencesMgr, computerFile, UPDATE_TYPE_FULL_UPDATE, null,
                debugMode, false, null));
        waitIdle();
        // The result is what the last checkEnded stored; an error (-1) counts as no update.
        return checkUpdateResult > 0;
    }

    /** @return the CheckUpdate_* bits of the last check (-1 error) */
    public int getCheckUpdateStatus() {
        return checkUpdateResult;
    }

    // ============================== folders ==============================

    public String getRepositoryFolder() {
        // The default below the home folder is used when no repository is stored.
        return userPreferencesMgr.getRepositoryPath(homePath + DefaultRepositoryDirCte);
    }

    /** @return the user folder of this program type (for example ~/.stm32cubemx/) */
    public String getUserRootFolder() {
        return homePath + USER_DIRS[updaterType];
    }

    /**
     * @param appType an updater type
     * @return the install folder of that program, as its updater.ini records it ("" if unknown)
     */
    public String getApplicationInstallPath(int appType) {
        // The own type answers from the constructor's path, without reading any file.
        if (appType == updaterType) {
            return applicationPath;
        }
        ParameterSetting parameterSetting = new ParameterSetting();
        // An out-of-range type gives an empty file name; isFile is then false, nothing loads and
        // the result is "".
        String iniFileName = (appType >= 0 && appType < UPDATER_DIRS.length) ? homePath + UPDATER_DIRS[appType] + IniFileNameCte : "";
        try {
            if (new File(iniFileName).isFile()) {
                parameterSetting.load(iniFileName);
            }
        } catch (Exception ex) {
            LOG.error("Cannot read " + iniFileName + ": " + ex.getMessage());
        }
        return parameterSetting.getProperty(Section_PathCte, Key_SoftwarePathCte, "");
    }

    /** Takes the repository path from the preferences again and rescans it. @return 10 or 2 */
    public int updateRepositoryPath() {
        // Needs a free slot. settingDisplay calls it only after its own endJob.
        if (!startJob(MainStatus_checkFWCte)) {
            return Updater_ReturnBusyCte;
        }
        // Reload picks up the repository that the settings dialog or the other overload saved.
        userPreferencesMgr.reload();
        Utils.chekAndCreateFolder(getRepositoryFolder());
        // The checkFW status makes checkEnded go on with the integrity scan, and this call waits
        // until that ends.
        startCheck(CHECK_TYPE_RELOAD);
        waitIdle();
        return Updater_ReturnSuccessCte;
    }

    /**
     * Changes the repository folder (created when missing).
     *
     * @return 10, 2 while busy or an MCU is loaded, 9 for a folder that cannot be written
     */
    public int updateRepositoryPath(String repositoryPath) {
        // Checked before touching the folder, so a busy updater or a loaded MCU leaves the stored
        // path unchanged.
        if (mcuLoaded || isWorking()) {
            return Updater_ReturnBusyCte;
        }
        if (repositoryPath == null || !Utils.chekAndCreateFolder(repositoryPath)
                || !Utils.isFolderWriteable(new File(repositoryPath))) {
            return Updater_ReturnErrorOnOrderCte;
        }
        // Normalised before saving, for example "C:\Repo" becomes "C:/Repo/", so the repository
        // always ends with "/".
        String path = repositoryPath.replace("\\", "/");
        userPreferencesMgr.setRepositoryPath(path.endsWith("/") ? path : path + "/");
        userPreferencesMgr.save();
        // Usually 10. The slot was free a moment ago, but another job may take it in between, and
        // the result is then 2.
        return updateRepositoryPath();
    }

    // ============================== data refresh ==============================

    public int getDataRefreshType() {
        return userPreferencesMgr.getDataRefreshType();
    }

    /** @param dataRefreshType 0 none, 1 data, 2 data and docs @return 10, 9 bad value, 20 not saved */
    public int setDataRefreshType(int dataRefreshType) {
        // The range runs from the none type to the data-and-docs type, both included.
        return (dataRefreshType < Updater_DataRefreshType_None || dataRefreshType > Updater_DataRefreshType_DataDocs)
                ? Updater_ReturnErrorOnOrderCte : saveSetting(() -> userPreferencesMgr.setDataRefreshType(dataRefreshType));
    }

    /** @return true when a data refresh is on and its interval has elapsed */
    public boolean isDataRefreshRequired() {
        // For example, with data refresh on and a 7-day interval, a refresh 8 days ago means one
        // is required.
        return userPreferencesMgr.getDataRefreshType() != Updater_DataRefreshType_None
                && new Date().getTime() - userPreferencesMgr.getDataRefreshLastCheckDate()
                        >= userPreferencesMgr.getDataRefreshInterval() * Time_DayMillisecondsCte;
    }

    public void setDataRefreshDate(Date refreshDate) {
        userPreferencesMgr.setDataRefreshLastCheckDate(refreshDate.getTime());
        userPreferencesMgr.save();
    }

    /**
     * Downloads the definitions and the pack lists again, without dialog, and waits for the end.
     *
     * @param forced true to download every index and pdsc again
     * @return 10, 2 when busy, 11 when the download failed
     */
    public int performRefresh(boolean forced) {
        // The job goes through loadEnded and possibly a check, and jobOk comes from the download
        // result of loadEnded.
        if (!startJob(MainStatus_DirectRefreshCte)) {
            return Updater_ReturnBusyCte;
        }
        startWorker(new LoadServerUpdatesThread(this, userPreferencesMgr, computerFile,
                forced ? UPDATE_TYPE_FULL_UPDATE_FORCED : UPDATE_TYPE_FULL_UPDATE, null, debugMode, false, null));
        waitIdle();
        return jobOk ? Updater_ReturnSuccessCte : Updater_ReturnErrorDownloadCte;
    }

    // ============================== firmware packages ==============================

    /**
     * @param family firmware family ("F4"), "" for all
     * @param html true to mark the installed ones in bold (HTML)
     * @return the names ("STM32Cube FW_F4 V1.27.0") of the known and installed firmware packages
     */
    public List<String> getFirmwareNameList(String family, boolean html) {
        // An insertion-ordered set lists the server firmware first, then the firmware installed
        // only locally, with each name once.
        Set<String> names = new LinkedHashSet<>();
        List<Firmware> firmwareList = new ArrayList<>(updaterFile.getFirmwareList());
        firmwareList.addAll(computerFile.getFirmwareList());
        for (Firmware firmware : firmwareList) {
            // A null or empty family selects all, and the family comparison ignores case.
            if (family == null || family.isEmpty() || firmware.getFamily().equalsIgnoreCase(family)) {
                names.add(firmware.getReleaseFwName());
                // The patch name follows its release name, when the firmware has a patch.
                if (!firmware.getPatchName().isEmpty()) {
                    names.add(firmware.getPatchFwName());
                }
            }
        }
        List<String> nameList = new ArrayList<>();
        for (String name : names) {
            // A result of 1 from checkFirmwareRelease is what counts as installed, as in
            // checkFirmware.
            boolean installed = computerFile.checkFirmwareRelease(Firmware.getFirmwareName(name), false) == 1;
            nameList.add(!html ? name : installed ? "<html><b>" + name + "</b></html>" : "<html>" + name + "</html>");
        }
        return nameList;
    }

    /**
     * @return 1 on the server, 6 on the server and installed, 8 installed only, 0 unknown, 3 bad name
     */
    public int checkFirmwareName(String firmwareName) {
        return checkFirmware(firmwareName, false);
    }

    /** As {@link #checkFirmwareName}, and 12 when the current database does not support it. */
    public int checkFirmwareNameExtended(String firmwareName) {
        return checkFirmware(firmwareName, true);
    }

    /**
     * Downloads and installs a firmware package of the server, waiting for the end.
     *
     * @param oldDownloadMode true to take a later patch of the same release as installed
     * @return true when installed (or already there)
     */
    public boolean loadFirmwareName(String firmwareName, boolean oldDownloadMode, int licenseAcceptMode) {
        String release = releaseOf(firmwareName);
        Firmware firmware = release.isEmpty() ? null : updaterFile.getFirmware(release);
        if (firmware == null) {
            LOG.error("Unknown firmware package " + firmwareName);
            return false;
        }
        // Any nonzero result means the release, or with oldDownloadMode a later patch, is present
        // already, so nothing is downloaded.
        if (computerFile.checkFirmwareRelease(release, oldDownloadMode) != 0) {
            return true;
        }
        int downloadType = DownLoadType_Release;
        // A patch needs its base release. When the prerequisite is installed, only the patch is
        // downloaded; otherwise the two download bits are combined to get both.
        if (release.equals(firmware.getPatchName())) {
            downloadType = computerFile.checkFirmwarePrereqRelease(release) ? DownLoadType_Patch
                    : DownLoadType_Release | DownLoadType_Patch;
        }
        firmware.setDownloadType(downloadType);
        return installPacks(firmware, licenseAcceptMode) == Updater_ReturnSuccessCte;
    }

    /** @return the folder name of the firmware package in the repository, "" if unknown */
    public String getFirmwareSubPath(String firmwareName) {
        String release = releaseOf(firmwareName);
        // An installed package answers with its real folder name, which wins over the computed
        // server name.
        Firmware installed = computerFile.getFirmware(release);
        if (installed != null) {
            return new File(installed.getInstallPath()).getName();
        }
        Firmware firmware = release.isEmpty() ? null : updaterFile.getFirmware(release);
        // Whether the firmware is supported by the database version MinDBVersionForNewDirMode
        // decides which folder-name form the server package gets.
        return (firmware == null) ? ""
                : firmware.getSubPathFolderName(firmware.isOnSupportedDataBaseList(MinDBVersionForNewDirMode));
    }

    /** @return [10, size in bytes], [0] when unknown */
    public List<Object> getFirmwareSize(String firmwareName) {
        String release = releaseOf(firmwareName);
        Firmware firmware = release.isEmpty() ? null : updaterFile.getFirmware(release);
        if (firmware == null) {
            return Arrays.asList(Updater_ReturnNotFoundCte);
        }
        // A patch name reports the patch size and any other name the release size; the cast to
        // long drops the fractional part of the float size.
        float size = release.equals(firmware.getPatchName()) ? firmware.getPatchSizeBytes() : firmware.getReleaseSizeBytes();
        return Arrays.asList(Updater_ReturnSuccessCte, (long) size);
    }

    /**
     * @param family firmware family ("F4")
     * @param fullName true for the release ("FW.F4.1.27.0"), false for its version ("1.27.0")
     * @return the firmware release of the family in the manifest of the selected database
     */
    public String getManifestVersion(String family, boolean fullName) {
        // The selected database is the one setSelectedDataBase or setDefaultDataBase chose last.
        String release = getManifestVersion(family, computerFile.getCurrentDataBaseName());
        return fullName ? release : FileInformation.extractVersion(release);
    }

    /** @return the firmware release of the family in the manifest of the given database */
    public String getManifestVersion(String family, String dataBase) {
        DataBase serverDataBase = updaterFile.getDataBase(dataBase);
        return (serverDataBase == null) ? "" : serverDataBase.getManifestRelease(family);
    }

    /** @return the name ("STM32Cube FW_F4 V1.27.0") of the manifest firmware of the family */
    public String getManifestDescription(String family) {
        String release = getManifestVersion(family, true);
        // A throwaway Firmware turns the release into its display name.
        return release.isEmpty() ? "" : new Firmware(release, "").getReleaseFwName();
    }

    /** @return [10, version], [0] when unknown */
    public List<Object> getCubeIdeVersionFromCubeMXVersion(String version) {
        String ideVersion = Utils.getCubeIdeVersionFromCubeMXversion(version);
        return ideVersion.isEmpty() ? Arrays.asList(Updater_ReturnNotFoundCte) : Arrays.asList(Updater_ReturnSuccessCte, ideVersion);
    }

    /** Removes an installed firmware package, waiting for the end. @return true when removed */
    public boolean deleteFirmware(String series, String version) {
        // The first installed firmware of that family, compared without case, whose version from
        // its display name matches exactly is removed.
        for (Firmware firmware : computerFile.getFirmwareList()) {
            if (firmware.getFamily().equalsIgnoreCase(series)
                    && FileInformation.extractVersion(firmware.getDisplayableName()).equals(version)) {
                return deletePack(firmware);
            }
        }
        LOG.error("Firmware package not installed: " + series + " " + version);
        return false;
    }

    // ============================== databases ==============================

    /**
     * Selects the database of a project: the given one when installed, else the default one
     * when it supports the firmware.
     *
     * @param software unused
     * @return [status (1 selected, 4 default selected, 0 none), installation path ("" for the
     *         default), selected version]
     */
    public List<String> setSelectedDataBase(String firmware, String dataBase, String software) {
        String defaultDataBase = computerFile.getDefaultDataBaseName();
        // Display names are turned into release names, and any other text is taken as a release.
        String release = firmware.startsWith(FWPACK_DISPLAYNAME_HEADER) ? Firmware.getFirmwareName(firmware) : firmware;
        Firmware serverFirmware = updaterFile.getFirmware(release);
        String selected = "";
        int status = Updater_ReturnNotFoundCte;
        // An installed requested database wins. Otherwise the default is used only when the server
        // firmware lists it as supported; a firmware unknown to the server gets no fallback.
        if (!dataBase.isEmpty() && computerFile.getDataBase(dataBase) != null) {
            selected = dataBase;
            status = Updater_ReturnFoundCte;
        } else if (!defaultDataBase.isEmpty() && serverFirmware != null
                && serverFirmware.isOnSupportedDataBaseList(defaultDataBase)) {
            selected = defaultDataBase;
            status = Updater_ReturnFoundOldCte;
        }
        // When nothing was selected, the current database stays as it was.
        if (!selected.isEmpty()) {
            computerFile.setCurrentDataBaseName(selected);
        }
        // The default database gets "" as path; any other gets its folder below the user db
        // folder, for example userDbPath + "DB.x/".
        String path = (selected.isEmpty() || selected.equals(defaultDataBase)) ? "" : userDbPath + selected + "/";
        return Arrays.asList(String.valueOf(status), path, selected);
    }

    public String getSelectedDataBase() {
        return computerFile.getCurrentDataBaseName();
    }

    public void setDefaultDataBase() {
        computerFile.setCurrentDataBaseName(computerFile.getDefaultDataBaseName());
    }

    public boolean isDefaultDataBase() {
        return computerFile.getCurrentDataBaseName().equals(computerFile.getDefaultDataBaseName());
    }

    /** Downloads and installs a database of the server, waiting for the end. @return true when installed */
    public boolean loadDatabaseName(String dataBaseName) {
        DataBase dataBase = (dataBaseName == null) ? null : updaterFile.getDataBase(dataBaseName);
        // Installed already gives true without a download; a name missing from the server list
        // gives false, even when it is installed locally.
        if (dataBase == null || computerFile.getDataBase(dataBaseName) != null) {
            return dataBase != null;
        }
        dataBase.setDownloadType(DownLoadType_Release);
        return installPacks(dataBase, LICENSE_MODE_ASK) == Updater_ReturnSuccessCte;
    }

    // ============================== third-party packs ==============================

    /**
     * @param packName "Vendor.Name.Version"
     * @return 1 on the server, 6 on the server and installed, 8 installed only, 0 unknown, 9 bad name
     */
    public int verifyThirdPartyPack(String packName) {
        // The name must decode into vendor, name and version parts, otherwise the result is 9.
        if (packName == null || Utils.decodeThirdPartyName(packName) == null) {
            return Updater_ReturnErrorOnOrderCte;
        }
        boolean installed = findPack(computerFile.getThirdPartyPackList(""), packName) != null;
        if (findPack(updaterFile.getThirdPartyList(), packName) == null) {
            return installed ? Updater_ReturnNotFoundButLocalCte : Updater_ReturnNotFoundCte;
        }
        return installed ? Updater_ReturnFoundSameReleaseCte : Updater_ReturnFoundCte;
    }

    /**
     * Downloads and installs a pack of the lists, waiting for the end.
     *
     * @param packName "Vendor.Name.Version"
     * @return 10 (also when installed already), 9 bad name, 0 unknown, 2 busy, 11 failure
     */
    public int downloadThirdPartyPack(String packName, int licenseAcceptMode) {
        if (packName == null || Utils.decodeThirdPartyName(packName) == null) {
            return Updater_ReturnErrorOnOrderCte;
        }
        // Installed packs answer 10 at once, without a job and without looking at the server list.
        if (findPack(computerFile.getThirdPartyPackList(""), packName) != null) {
            return Updater_ReturnSuccessCte;
        }
        PackComponent pack = findPack(updaterFile.getThirdPartyList(), packName);
        if (pack == null) {
            LOG.error("Unknown pack " + packName);
            return Updater_ReturnNotFoundCte;
        }
        pack.setDownloadType(DownLoadType_Release);
        // The status of installPacks comes back as it is: 10, 2 or 11.
        return installPacks(pack, licenseAcceptMode);
    }

    /** Removes an installed pack, waiting for the end. @return true when removed */
    public boolean deleteCmsisPack(String vendor, String name, String version) {
        // Only the packs of the given vendor are searched, by the exact "Vendor.Name.Version"
        // name.
        PackComponent pack = findPack(computerFile.getThirdPartyPackList(vendor), vendor + "." + name + "." + version);
        if (pack == null) {
            LOG.error("Pack not installed: " + vendor + "." + name + "." + version);
            return false;
        }
        return deletePack(pack);
    }

    /**
     * @param installedOnly true for the installed packs, false for those of the lists
     * @param activeOnly true to leave out the packs no longer active
     * @return the "Vendor.Name.Version" names
     */
    public List<String> getThirdPartyNameList(Boolean installedOnly, boolean activeOnly) {
        List<String> names = new ArrayList<>();
        for (PackComponent pack : installedOnly ? computerFile.getThirdPartyPackList("") : updaterFile.getThirdPartyList()) {
            // A name appears once even when several entries share it; the first entry decides
            // whether it counts as active.
            if ((!activeOnly || pack.isStatusActive()) && !names.contains(pack.getDisplayableName())) {
                names.add(pack.getDisplayableName());
            }
        }
        return names;
    }

    public String getThirdPartiesRepositoryFolder() {
        String repository = getRepositoryFolder();
        // A "/" is added only when the repository lacks one, so the sub-folder always follows a
        // single separator.
        return repository + (repository.endsWith("/") ? "" : "/") + ThirdPartiesRepositorySubDirCte;
    }

    /** @return the folder of a pack ("Vendor.Name.Version") in the repository, "" for a bad name */
    public String getThirdPartyRepositoryFolder(String packName) {
        String[] decoded = (packName == null) ? null : Utils.decodeThirdPartyName(packName);
        // The three decoded parts are joined with "/" under the third-party folder, and a trailing
        // "/" is added.
        return (decoded == null) ? "" : getThirdPartiesRepositoryFolder() + String.join("/", decoded) + "/";
    }

    /** @return the names ("Vendor.Name.Version") of the list that the pack control file denies */
    public List<String> getThirdPartyDeniedPacksFromList(List<?> packNames) {
        List<String> deniedList = new ArrayList<>();
        for (Object packName : packNames) {
            // Non-String entries and undecodable names give an empty flag map, so they are never
            // listed as denied.
            if (packFlags(packName).containsKey(FLAG_DENIED)) {
                deniedList.add((String) packName);
            }
        }
        return deniedList;
    }

    /** @return for each name ("Vendor.Name.Version") of the list, its label value ("" if none) */
    public Map<String, String> getThirdPartyLabelValueFromList(List<?> packNames) {
        Map<String, String> labelMap = new LinkedHashMap<>();
        for (Object packName : packNames) {
            // Keys go through String.valueOf, so a null entry becomes the key "null" with label
            // "".
            labelMap.put(String.valueOf(packName), packFlags(packName).getOrDefault(FLAG_MADE4STM32, ""));
        }
        return labelMap;
    }

    /** @return 10 compatible, 24 incompatible, 23 unknown pack, 9 bad name */
    public int getThirdPartyPackCompatibility(String packName) {
        if (Utils.decodeThirdPartyName(packName) == null) {
            return Updater_ReturnErrorOnOrderCte;
        }
        PackComponent pack = findPack(updaterFile.getThirdPartyList(), packName);
        if (pack == null) {
            return Updater_ReturnErrorPackUnknownCte;
        }
        return pack.isCubeMXCompatible() ? Updater_ReturnSuccessCte : Updater_ReturnErrorPackIncompatibleCte;
    }

    /** @return [10, size in bytes], [0] unknown, [9] bad name */
    public List<Object> getThirdPartyPackSize(String packName) {
        if (Utils.decodeThirdPartyName(packName) == null) {
            return Arrays.asList(Updater_ReturnErrorOnOrderCte);
        }
        PackComponent pack = findPack(updaterFile.getThirdPartyList(), packName);
        return (pack == null) ? Arrays.asList(Updater_ReturnNotFoundCte)
                : Arrays.asList(Updater_ReturnSuccessCte, (long) pack.getReleaseSizeBytes());
    }

    /** @return for each installed pack ("Vendor.Name.Version"), its STATUS_* values */
    public Map<String, Map<String, String>> getThirdPartiesStatus() {
        // An insertion-ordered map keeps the order of the installed list.
        Map<String, Map<String, String>> statusMap = new LinkedHashMap<>();
        for (PackComponent pack : computerFile.getThirdPartyPackList("")) {
            Map<String, String> flags = packFlags(pack.getDisplayableName());
            Map<String, String> status = new HashMap<>();
            status.put(STATUS_INSTALLED, "true");
            status.put(STATUS_PDSC_PATH, Utils.findPdscFileName(pack.getInstallPath()));
            // The status values are strings: flags become "true" or "false", and the label is ""
            // when the pack has none.
            status.put(STATUS_DENIED, String.valueOf(flags.containsKey(FLAG_DENIED)));
            status.put(STATUS_LABEL, flags.getOrDefault(FLAG_MADE4STM32, ""));
            for (String flag : STATUS_FLAGS) {
                status.put(flag, String.valueOf(flags.containsKey(flag)));
            }
            statusMap.put(pack.getDisplayableName(), status);
        }
        return statusMap;
    }

    // ============================== local and URL files ==============================

    /** Installs a local pack or firmware archive, waiting for the end. @return true when installed */
    public boolean directLoadLocalFile(String filePath, int licenseAcceptMode) {
        // The path is checked before startJob, so an empty path never claims the job slot.
        if (filePath == null || filePath.isEmpty() || !startJob(MainStatus_DirectLocalLoadCte)) {
            return false;
        }
        // A list result longer than one element in LoadLocalFilesResult starts a local install
        // thread; any other result ends at installEnded. Either way the rescan and check end the
        // job and set jobOk.
        loadLocalFile(filePath, licenseAcceptMode);
        waitIdle();
        return jobOk;
    }

    /**
     * Downloads files into a folder, waiting for the end.
     *
     * @param filesList for each file [url] or [url, new name]
     * @param overwriteMode 0 always, 1 when newer, 2 when missing
     * @return [status (1 all done, 0 some failed, 9 bad parameter, 2 busy), result of each file
     *         when some failed]
     */
    public List<Integer> loadUrlFiles(List<List<String>> filesList, String commonPath, boolean unzip, boolean display,
            int overwriteMode) {
        List<Integer> result = new ArrayList<>();
        // Bad parameters are reported without claiming the job slot.
        if (filesList == null || filesList.isEmpty() || commonPath == null) {
            result.add(Updater_ReturnErrorOnOrderCte);
        } else if (!startJob(MainStatus_LoadUrlFilesCte)) {
            result.add(Updater_ReturnBusyCte);
        } else if (display) {
            showProgress(Title_DownloadUpdateCte, Info_FilesLoadOnGoingCte);
            // The displayed form waits on the event thread, and its result list is the one that
            // the LoadUrlFilesResult event built.
            startWorker(new LoadUrlFilesThread(this, userPreferencesMgr, updaterFile, filesList, commonPath, unzip,
                    overwriteMode, progressSignal));
            waitIdle();
            result = urlFilesResult;
        } else {
            // The silent form runs on the caller's thread and frees the slot itself. Its result is
            // the status followed by each file's result.
            LoadUrlFilesThread loadThread = new LoadUrlFilesThread(this, userPreferencesMgr, updaterFile, filesList,
                    commonPath, unzip, overwriteMode, null);
            result.add(loadThread.runNoThread());
            result.addAll(loadThread.getResultList());
            endJob();
        }
        return result;
    }

    // ============================== events ==============================

    /**
     * Events of the dialogs and threads of the updater.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void propertyChange(PropertyChangeEvent event) {
        // Events come from worker threads and from the dialogs, and each handler runs on the
        // thread that fired it.
        Object oldValue = event.getOldValue();
        Object newValue = event.getNewValue();
        switch (event.getPropertyName()) {
        // -------- requests of the download threads, answered before they return
        case PdscSchemaCheckRequest: {
            // The request holds a type code and a PacksFileManager; newValue is the listener that
            // receives the answer.
            List<Object> request = (List<Object>) oldValue;
            pdscErrorManager.pdscErrorCheck((Integer) request.get(0), (PacksFileManager) request.get(1),
                    (PropertyChangeListener) newValue);
            break;
        }
        case LicenseAgreementRequest: {
            // a licence dialog shows once only: one per request, over the visible progress dialog
            List<Object> request = (List<Object>) oldValue;
            // The previous dialog and manager are unsubscribed before the new ones subscribe, so
            // cancels and focus requests reach only the current pair. Removing a null listener
            // from a PropertyChangeSupport does nothing.
            progressSignal.removePropertyChangeListener(licenseDialog);
            checkSignal.removePropertyChangeListener(licenseAgreementManager);
            // The progress dialog owns the licence dialog, so the licence dialog stays over it.
            licenseDialog = new LicenseAgreementDialog(getProgressBar(), windowsIcon, winMgrFactory != null);
            licenseAgreementManager = new LicenseAgreementManager(this, licenseDialog);
            progressSignal.addPropertyChangeListener(licenseDialog);
            checkSignal.addPropertyChangeListener(licenseAgreementManager);
            licenseAgreementManager.licenceAcceptanceCheck((Integer) request.get(0), (PacksFileManager) request.get(1),
                    (PropertyChangeListener) newValue);
            break;
        }
        case PdscSchemaCheckCancel:
            // The cancel reaches the pdsc manager of the current job, which newPdscErrorManager
            // subscribed.
            checkSignal.firePropertyChange(PDSC_CHECK_CANCEL, false, true);
            break;
        case LicenseAgreementCancel:
            checkSignal.firePropertyChange(LICENSE_CHECK_CANCEL, false, true);
            break;
        case ConnectionCheckResult:
            setConnectionStatus(Boolean.TRUE.equals(newValue));
            break;
        // -------- ends of the threads
        case LoadServerUpdateResult:
            // The old value carries the thread's result strings; a new value of TRUE means the
            // download succeeded.
            loadEnded((List<String>) oldValue, Boolean.TRUE.equals(newValue));
            break;
        case LoadServerUpdateResetState:
            // A reset counts as a failed load with no result, so a silent job ends and an open
            // dialog gets a reload.
            loadEnded(null, false);
            break;
        case LoadNewThirdPartiesResult: {
            // The list of new third-party packs starts a NEWTP update thread with the progress
            // dialog, and the software-download flag from the event is passed on.
            LoadServerUpdatesThread updateThread = new LoadServerUpdatesThread(this, userPreferencesMgr, computerFile,
                    UPDATE_TYPE_NEWTP_UPDATE, (List<String>) oldValue, debugMode, true, progressSignal);
            updateThread.setNotifySoftwareDownload(Boolean.TRUE.equals(newValue));
            startWorker(updateThread);
            break;
        }
        case LoadLocalFilesResult:
            // A result of more than one element still has files to install; otherwise the install
            // ends without a software upgrade.
            if (((List<String>) oldValue).size() > 1) {
                startWorker(new LoadServerUpdatesThread(this, userPreferencesMgr, computerFile, UPDATE_TYPE_LOCAL_UPDATE,
                        (List<String>) oldValue, debugMode, true, progressSignal));
            } else {
                installEnded((List<String>) oldValue, false);
            }
            break;
        case LoadFilesResult_SetState:
        case LoadLocalFilesResult_SetState:
            // A new value of TRUE means a software package was downloaded, which makes
            // installEnded launch the upgrade.
            installEnded((List<String>) oldValue, Boolean.TRUE.equals(newValue));
            break;
        case loarServerPackagesResetState:
            installEnded(null, false);
            break;
        case DeleteFilesResult:
            // The error dialog appears only in the packages manager; direct removals report only
            // through jobOk.
            if (!Boolean.TRUE.equals(newValue) && mainStatus == MainStatus_NewLibraryCte) {
                progressSignal.firePropertyChange("Dialog_SetErrorDialog", Error_FilesdeleteFail2Cte,
                        Error_FilesDeleteFail1Cte + oldValue);
            }
            // The success flag becomes the one-element result list, which sets jobOk through
            // installEnded.
            installEnded(Arrays.asList(String.valueOf(newValue)), false);
            break;
        case CheckServerUpdateResult:
            checkEnded((Integer) newValue);
            break;
        case CheckServerUpdateResetState:
            checkEnded(CheckUpdate_Error);
            break;
        case NewLibManagerRefreshResult:
            // A refresh of the packages manager reopens it with the reloaded lists.
            showDialog();
            break;
        case CheckIntegrityUnknownTP:
            // Third-party packs unknown to the integrity scan get a local integrity update without
            // the progress dialog; the start-up job goes on meanwhile.
            startWorker(new LoadServerUpdatesThread(this, userPreferencesMgr, computerFile, UPDATE_TYPE_LOCAL_INTEGRITY,
                    (List<String>) oldValue, debugMode, false, null));
            break;
        case CheckIntegrityResetState:
            // The integrity scan is the last step of the start-up and repository-change jobs.
            endJob();
            break;
        case LoadUrlFilesResult: {
            List<Integer> result = new ArrayList<>();
            result.add((Integer) oldValue);
            result.addAll((List<Integer>) newValue);
            // Set before endJob, and volatile, so the caller that waitIdle releases reads the full
            // list.
            urlFilesResult = result;
            endJob();
            break;
        }
        case loarUrlFilesResetState:
            // A reset leaves the status 9 as the only element.
            urlFilesResult = new ArrayList<>(Arrays.asList(Updater_ReturnErrorOnOrderCte));
            endJob();
            break;
        case ProgressDialog_CancelButton:
            // The cancel reaches only the worker types that stopWorker knows.
            stopWorker();
            break;
        // -------- buttons of the dialogs
        case UpdaterDialog_CheckUpdateFull:
            startLoad(UPDATE_TYPE_FULL_UPDATE);
            break;
        case UpdaterDialog_CheckUpdateDesc:
            startLoad(UPDATE_TYPE_UPDATER_DESCRITION);
            break;
        case UpdaterDialog_CheckUpdateForced:
            startLoad(UPDATE_TYPE_FULL_UPDATE_FORCED);
            break;
        case NewLibManagerRefresh:
            startCheck(CHECK_TYPE_REFRESH);
            break;
        case UpdaterDialog_InstallButton:
            // newValue holds the PackDescription objects of the selected rows. The install runs
            // inside the dialog's job, so no new job starts.
            install((List<Object>) newValue, licenseMode);
            break;
        case UpdaterDialog_RemoveButton:
            deletePacks((List<Object>) newValue);
            break;
        case UpdaterDialog_LocalFileButton:
            loadLocalFile((String) newValue, licenseMode);
            break;
        case UserTpDialog_CheckThirdPartyUrl:
            if (thirdPartiesManager == null) {
                // Created on the first URL check and reused afterwards.
                thirdPartiesManager = new ThirdPartiesManager(this, userPreferencesMgr, null);
            }
            thirdPartiesManager.checkUserThirdPartyUrl((String) newValue, userTpSignal, true);
            break;
        case UpdaterDialog_CloseButton:
            // Closing a manager dialog frees the slot that its entry point claimed.
            endJob();
            break;
        case UpdaterDialog_Activated:
            // Each child dialog gets a focus request so that it comes to the front over the
            // activated dialog.
            progressSignal.firePropertyChange(PROGRESSDIALOG_SETFOCUS, false, true);
            progressSignal.firePropertyChange(LICENSEDIALOG_SETFOCUS, false, true);
            progressSignal.firePropertyChange(PDSCDIALOG_SETFOCUS, false, true);
            break;
        case UpdaterDialog_OkButton:
            // The settings dialog sends TRUE when the repository changed; settingDisplay rescans
            // after the dialog closes.
            repositoryChanged = Boolean.TRUE.equals(newValue);
            break;
        case UpdaterDialog_CancelButton:
            // Unsaved edits are dropped by reading the stored preferences again.
            userPreferencesMgr.reload();
            break;
        case UpdaterDialog_CheckConnection: {
            // The dialog is captured before the thread starts. The check runs off the event thread
            // so that the modal dialog stays responsive, and the refresh, with -1 to keep the tab,
            // is posted back only while the dialog is still open.
            UpdaterSettingDialog dialog = settingDialog;
            new Thread(() -> {
                performConnectionCheck(false, 0);
                SwingUtilities.invokeLater(() -> {
                    if (dialog.isVisible()) {
                        dialog.newSettings(userPreferencesMgr, -1);
                    }
                });
            }, "updater-connection-check").start();
            break;
        }
        default:
            // Events without a handler are only logged.
            LOG.debug("Event " + event.getPropertyName() + " (" + oldValue + ", " + newValue + ")");
            break;
        }
    }

    /** The definitions download ended: reload the files (and show the dialog). */
    private void loadEnded(List<String> result, boolean ok) {
        jobOk = ok;
        // The last-check date moves only on a successful download.
        if (ok) {
            userPreferencesMgr.setLastCheckDate(new Date().getTime());
            userPreferencesMgr.save();
        }
        // A null result, or a first element "true", ends the job when no manager dialog is open.
        // Otherwise a check runs, with notification when the second element is "true". For
        // example, ["false", "true"] gives CHECK_TYPE_RELOAD_NOTIFY.
        if ((result == null || Boolean.parseBoolean(result.get(0))) && !isDialogShowing()) {
            endJob();
        } else {
            startCheck((result != null && result.size() > 1 && Boolean.parseBoolean(result.get(1)))
                    ? CHECK_TYPE_RELOAD_NOTIFY : CHECK_TYPE_RELOAD);
        }
    }

    /** An install or removal ended: upgrade when the software was downloaded, rescan, reload. */
    private void installEnded(List<String> result, boolean softwareDownloaded) {
        // A null result, or a first element other than "true", counts as failure.
        jobOk = result != null && Boolean.parseBoolean(result.get(0));
        if (softwareDownloaded) {
            // The copy state is saved before the launch, so the next start after the upgrade sees
            // it.
            userPreferencesMgr.setSoftCopyState(SoftCopy_CopyCte);
            userPreferencesMgr.save();
            // on success the upgrade step is started and this program ends
            if (!UpgradeLauncher.getUpgradeLauncher(userPreferencesMgr, PACK_TYPES[updaterType], updaterPath,
                    softVersion.contains(TestServer_AnyVersionExtension) ? "Dbg" : "Rel").launchUpgradeUtility()) {
                LOG.error("Cannot start the software upgrade");
            }
        }
        // Every installed kind is scanned again, so the snapshot matches the disk before the
        // definitions reload.
        String repository = getRepositoryFolder();
        computerFile.checkDataBaseVersions(dataBasePath, userDbPath);
        computerFile.checkFirmwareVersions(repository);
        computerFile.checkSnippetVersions(repository);
        computerFile.checkThirdPartyVersions(getThirdPartiesRepositoryFolder());
        // The check's end in checkEnded either ends this job or refreshes the open dialog.
        startCheck(CHECK_TYPE_RELOAD);
    }

    /** The definitions were reloaded and the updates checked. */
    private void checkEnded(int result) {
        // Stored even on error. Only a successful check writes the check-updates file under the
        // data folder.
        checkUpdateResult = result;
        if (result != CheckUpdate_Error) {
            checkUpdatesFile.createFile(updaterPath + CheckUpdatesFileNameCte);
        }
        // The start-up and repository jobs go on with the integrity scan, the dialog jobs show
        // their dialog, and any other job ends here.
        if (mainStatus == MainStatus_checkFWCte) {
            startWorker(new CheckIntegrityThread(this, userPreferencesMgr, computerFile, updaterFile, updaterType));
        } else if (mainStatus == MainStatus_UpdateCte || mainStatus == MainStatus_NewLibraryCte) {
            showDialog();
        } else {
            endJob();
        }
    }

    // ============================== jobs ==============================

    private synchronized boolean startJob(int status) {
        // The check and the claim happen under one lock, so of two concurrent callers only one
        // gets the slot.
        if (mainStatus != MainStatus_NoneCte) {
            return false;
        }
        mainStatus = status;
        jobOk = false;
        return true;
    }

    /** Starts a dialog job, or tells why the updater is busy. */
    private boolean startDialogJob(int status, Frame frame) {
        if (frame != null) {
            // A given frame is kept as the owner of this job's dialogs and later ones; null keeps
            // the previous owner.
            mainFrame = frame;
        }
        if (startJob(status)) {
            return true;
        }
        JOptionPane.showMessageDialog(ownerFrame(), getWorkingText(), UPDATER_MSG_DIALOG_TITLE, JOptionPane.WARNING_MESSAGE);
        return false;
    }

    private void endJob() {
        // The progress dialog is hidden outside the lock; then the slot is freed and every waiter
        // is released in one locked step.
        hideProgress();
        synchronized (this) {
            mainStatus = MainStatus_NoneCte;
            worker = null;
            for (SecondaryLoop loop : waitLoops) {
                loop.exit();
            }
            waitLoops.clear();
        }
    }

    /** Waits for the end of the job, the event queue still running. */
    private void waitIdle() {
        // The loop is created before taking the lock. Its registration happens under the same lock
        // as endJob, so an end that came first is caught by the status test and returns at once.
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        synchronized (this) {
            if (mainStatus == MainStatus_NoneCte) {
                return;
            }
            waitLoops.add(loop);
        }
        loop.enter();
    }

    /**
     * The tray program lives until its menu's Exit: its start waits here, holding the
     * single-instance lock, while the tray menu goes on.
     */
    public void waitTrayExit() {
        try {
            // Sleeps until the thread is interrupted, and then restores the interrupt flag for the
            // caller.
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private void startWorker(Thread thread) {
        // The worker is recorded before it starts, so a cancel that arrives at once still finds
        // it.
        worker = thread;
        thread.start();
    }

    private void stopWorker() {
        Thread thread = worker;
        // A deletion thread from deletePacks is a plain Thread, so a cancel does nothing to it.
        if (thread instanceof LoadServerUpdatesThread loadThread) {
            loadThread.stopLoad();
        } else if (thread instanceof LoadServerPackagesThread loadThread) {
            loadThread.stopLoad();
        } else if (thread instanceof LoadLocalFilesThread loadThread) {
            loadThread.stopLoad();
        } else if (thread instanceof LoadUrlFilesThread loadThread) {
            loadThread.stopLoad();
        } else if (thread instanceof CheckIntegrityThread checkThread) {
            checkThread.stopCheck();
        }
    }

    /** Downloads the definitions and the pack lists (with the progress dialog). */
    private void startLoad(int updateType) {
        // The progress dialog appears before the thread starts, so no early progress event can be
        // missed.
        showProgress(Title_CheckForUpdateCte, Info_CheckOnGoingCte);
        startWorker(new LoadServerUpdatesThread(this, userPreferencesMgr, computerFile, updateType, null, debugMode,
                true, progressSignal));
    }

    /** Reloads the definitions and checks for updates, or refreshes the packages manager. */
    private void startCheck(int checkType) {
        // Every check thread gets the current vendorTab and the progress channel, whichever job
        // started it.
        startWorker(new CheckServerUpdateThread(this, updaterFile, computerFile, checkUpdatesFile, packControlFlags,
                updaterPath, checkType, vendorTab, progressSignal));
    }

    /** Installs packs of the lists; a direct call waits for the end. @return 10, 2 or 11 */
    private int installPacks(PackDescription pack, int licenseAcceptMode) {
        // Only direct calls claim the slot; the dialog install button calls install inside the
        // dialog's job.
        if (!startJob(MainStatus_DirectLoadCte)) {
            return Updater_ReturnBusyCte;
        }
        install(new ArrayList<>(Arrays.asList(pack)), licenseAcceptMode);
        waitIdle();
        return jobOk ? Updater_ReturnSuccessCte : Updater_ReturnErrorDownloadCte;
    }

    private void install(List<Object> packs, int licenseAcceptMode) {
        // Each pack carries the licence mode that the licence manager applies during the download.
        for (Object pack : packs) {
            ((PackDescription) pack).setLicenseAcceptMode(licenseAcceptMode);
        }
        // A fresh pdsc manager per job, so a cancel in an earlier job does not carry over.
        newPdscErrorManager();
        showProgress(Title_DownloadUpdateCte, Info_FilesLoadOnGoingCte);
        startWorker(new LoadServerPackagesThread(this, userPreferencesMgr, computerFile, updaterFile, userDbPath, packs,
                progressSignal, oldDataBasePath));
    }

    private void loadLocalFile(String filePath, int licenseAcceptMode) {
        newPdscErrorManager();
        // The local file thread gets the pack control flags with the path and the licence mode.
        showProgress(Title_DownloadUpdateCte, Info_CheckSelectedFilesCte);
        startWorker(new LoadLocalFilesThread(this, userPreferencesMgr, computerFile, updaterFile, packControlFlags,
                filePath, licenseAcceptMode, progressSignal));
    }

    /** A pdsc check manager per job: a cancel stays in force in the one cancelled. */
    private void newPdscErrorManager() {
        // The dialog is created once and subscribed once; only its manager is replaced.
        if (pdscErrorDialog == null) {
            pdscErrorDialog = new PdscErrorDialog(ownerFrame(), windowsIcon);
            progressSignal.addPropertyChangeListener(pdscErrorDialog);
        }
        checkSignal.removePropertyChangeListener(pdscErrorManager);
        pdscErrorManager = new PdscErrorManager(this, pdscErrorDialog);
        checkSignal.addPropertyChangeListener(pdscErrorManager);
    }

    /** Removes an installed package, waiting for the end. */
    private boolean deletePack(PackDescription pack) {
        if (!startJob(MainStatus_DirectDeleteCte)) {
            return false;
        }
        // jobOk comes from installEnded, which the DeleteFilesResult event reaches.
        deletePacks(Arrays.asList(pack));
        waitIdle();
        return jobOk;
    }

    /** Deletes the folders of installed packages; the end comes as DeleteFilesResult. */
    private void deletePacks(List<Object> packs) {
        showProgress(Title_RemoveUpdateCte, Info_PrepareSelectedDeleteCte);
        startWorker(new Thread(() -> {
            // Collects one line per pack whose folder could not be deleted. An empty text at the
            // end means that every pack was removed.
            StringBuilder failed = new StringBuilder();
            progressSignal.firePropertyChange("Dialog_SetText", TOP_PROGRESS_BAR,
                    Info_FileDeleteOnGoingCte1 + packs.size() + Info_FileDeleteOnGoingCte2);
            for (Object object : packs) {
                PackDescription pack = (PackDescription) object;
                LOG.info("Removing " + pack.getDisplayableName() + " from " + pack.getInstallPath());
                progressSignal.firePropertyChange("Dialog_SetText", TOP_PROGRESS_BAR, Info_FileDeletePackOnGoingCte
                        + pack.getDisplayableName());
                // A failed folder deletion does not stop the loop; the remaining packs are still
                // tried.
                if (!FolderDelete.deleteFolder(pack.getInstallPath(), progressSignal)) {
                    failed.append(pack.getDisplayableName()).append(DeleteSentenceListCte[2]).append("\n");
                }
            }
            // The thread sends its result straight to propertyChange: the failure text as old
            // value and TRUE when nothing failed.
            propertyChange(new PropertyChangeEvent(this, DeleteFilesResult, failed.toString(), failed.length() == 0));
        }, "updater-delete-files"));
    }

    // ============================== helpers ==============================

    /** @return the release ("FW.F4.1.27.0") of a firmware name ("STM32Cube FW_F4 V1.27.0"), "" if invalid */
    private static String releaseOf(String firmwareName) {
        // Null gives "", which the callers treat as an unknown firmware.
        return (firmwareName == null) ? "" : Firmware.getFirmwareName(firmwareName);
    }

    private int checkFirmware(String firmwareName, boolean extended) {
        String release = releaseOf(firmwareName);
        // Codes are checked in order: a bad name, then the server list, then database support,
        // then whether the release is installed.
        if (release.isEmpty()) {
            return Updater_ReturnNotExistCte;
        }
        Firmware firmware = updaterFile.getFirmware(release);
        boolean installed = computerFile.checkFirmwareRelease(release, false) == 1;
        if (firmware == null) {
            return installed ? Updater_ReturnNotFoundButLocalCte : Updater_ReturnNotFoundCte;
        }
        String dataBase = computerFile.getCurrentDataBaseName();
        // The database test applies only to the extended query and only when a database is
        // selected.
        if (extended && !dataBase.isEmpty() && !firmware.isOnSupportedDataBaseList(dataBase)) {
            return Updater_ReturnErrorPackUnsupportedCte;
        }
        return installed ? Updater_ReturnFoundSameReleaseCte : Updater_ReturnFoundCte;
    }

    private static PackComponent findPack(List<PackComponent> packs, String packName) {
        for (PackComponent pack : packs) {
            // The comparison is exact and case-sensitive, and the first match wins.
            if (pack.getDisplayableName().equals(packName)) {
                return pack;
            }
        }
        return null;
    }

    /** @return the pack control flags of a "Vendor.Name.Version" name (none for a bad name) */
    private Map<String, String> packFlags(Object packName) {
        String[] decoded = (packName instanceof String) ? Utils.decodeThirdPartyName((String) packName) : null;
        // Non-String or undecodable names get a new empty map, so the callers never see null.
        return (decoded == null) ? new HashMap<>() : packControlFlags.getFlags(decoded[0], decoded[1], decoded[2]);
    }

    private void setConnectionStatus(boolean connected) {
        userPreferencesMgr.setProxyConnectionStatus(connected ? ProxyTest_ValidCte : ProxyTest_FailCte);
        userPreferencesMgr.setLastCheckConnectionDate(new Date().getTime());
        userPreferencesMgr.save();
        // An old value of !connected always differs from the new one, so PropertyChangeSupport
        // always delivers the event.
        connectionSignal.firePropertyChange(ConnectionCheckResult, !connected, connected);
    }

    private int saveSetting(Runnable setter) {
        setter.run();
        // The setter runs first, so a failed save (20) still leaves the new value in memory.
        return userPreferencesMgr.save() ? Updater_ReturnSuccessCte : Updater_ReturnErrorFileWriteCte;
    }

    /** @return the frame to own the dialogs: the host's, or a hidden one (they centre on screen) */
    private Frame ownerFrame() {
        // Without a host frame, the dialogs use the shared hidden root frame of JOptionPane.
        return (mainFrame != null) ? mainFrame : JOptionPane.getRootFrame();
    }

    private boolean isDialogShowing() {
        // Only the two dialog jobs have a dialog to test; any other status counts as no dialog.
        Window dialog = (mainStatus == MainStatus_UpdateCte) ? updateManagerDialog
                : (mainStatus == MainStatus_NewLibraryCte) ? newLibManagerDialog : null;
        return dialog != null && dialog.isVisible();
    }

    /** Shows (or refreshes) the dialog of the job; called off the event thread. */
    private void showDialog() {
        // The progress dialog is hidden first, so it does not stay over the manager dialog.
        hideProgress();
        if (mainStatus == MainStatus_UpdateCte) {
            updateManagerDialog.startCheckUpdate(userPreferencesMgr, computerFile, updaterFile, ownerFrame());
        } else if (mainStatus == MainStatus_NewLibraryCte) {
            newLibManagerDialog.startCheckNewLibrary(userPreferencesMgr, computerFile, updaterFile, vendorTab, ownerFrame());
        }
    }

    private void showProgress(String title, String text) {
        getProgressBar().startProgressBar(ownerFrame(), title, text);
    }

    private void hideProgress() {
        // Does nothing when no progress dialog was ever created or it is already hidden.
        if (progressBarDialog != null && progressBarDialog.isVisible()) {
            progressBarDialog.setVisible(false);
        }
    }
}
