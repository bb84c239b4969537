/*
 * Hosts the updater engine inside a host application as a plugin view and exposes it through menus
 * and a numeric task interface. The constructor builds the menu items and icons and maps the
 * host's application type to an updater type. The heavier second phase, which creates MainUpdater,
 * runs from setApplicationInformation and setUserPreferencesHandler and only completes once the
 * application information is present and, for CubeIDE, the user preferences handler too. Until
 * then mainUpdater is null, and every entry point checks for that and either does nothing or
 * returns a default or error code. After that, getSpecificTask routes numbered requests from other
 * components to MainUpdater, and the menu listeners open its dialogs with the host main frame as
 * parent.
 */
package com.st.microxplorer.plugins.updater;

import com.lowagie.text.Document;
import com.st.microxplorer.maingui.MainPanel;
import com.st.microxplorer.maingui.MicroXplorer;
import com.st.microxplorer.mcufinder.gui.RefreshDataAndDocsAction;
import com.st.microxplorer.plugin.IPluginApplicationInformation;
import com.st.microxplorer.plugin.IPluginDBAccessor;
import com.st.microxplorer.plugin.IPluginMenuBar;
import com.st.microxplorer.plugin.IPluginRibbonBar;
import com.st.microxplorer.plugin.IPluginToolBar;
import com.st.microxplorer.plugin.IPluginUserPreferences;
import com.st.microxplorer.plugin.IPluginUserPreferencesChange;
import com.st.microxplorer.plugin.IWindowMngrFactory;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugins.updater.cli.UpdaterCli;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.engine.MainUpdater;
import com.st.microxplorer.plugins.updater.engine.UpdaterConstants;
import com.st.microxplorer.plugins.updater.util.UpdaterResources;
import com.st.microxplorer.plugins.updater.xml.UpdtXmlConstants;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MicroXplorer plugin entry point
 */
public class Updater extends PluginView implements EngineConstants, UpdaterConstants, UpdtXmlConstants, IPluginUserPreferencesChange {

    // Logger
    static final Logger log = LogManager.getLogger(Updater.class.getName());

    private final static boolean DEBUG_ACTION_ENABLED = false;

    // Plugin name
    private static final String PLUGIN_NAME = "Updater";

    // Menu strings
    private static final String  MENU_CHEKCUPDATE = "Check for Updates";
    private static final String  MENU_INSTALLNEWLIB = "Manage embedded software packages ";
    private static final String  MENU_SETTINGS = "Connection & Updates";
    private static final String  MENU_DEBUG_ACTION = "Updater Debug Action ...";
    private static final String  MENU_CONNECTION = "Configure network ";

    /**
     * Labels for the items added to the update and data refresh menus; checkforupdateMenu uses
     * UPDATE_MENU while the Help entry checkUpdatesMenu uses MENU_CHEKCUPDATE, yet both run the
     * same listener.
     */
    private static final String  UPDATE_MENU = "Check for update ";
    private static final String  DB_MENU = "Refresh Data";
    private static final String  TOOLTIPS_CHECKFORDB = "Data update is available";

    // Tool tips strings
    private static final String  TOOLTIPS_CHECKUPDATE = "Check if updates are available for STM32CubeMX & embedded software packages.";
    private static final String  TOOLTIPS_INSTALLNEW = "Install, Remove, check for new embedded software package releases.";
    private static final String  TOOLTIPS_SETTINGS = "Settings for the Updater";
    private static final String  TOOLTIPS_UPDATER = "Updates are available";
    private static final String  TOOLTIPS_CONNECTIONFAILURE = "Connection failure";
    private static final String  TOOLTIPS_CHECKFORUPDATE = "New packages are available";

    // ArrayList typeName
    private static final String ARRAY_LIST_TYPE = "ArrayList";

    // Default product Icon to be used when none have been associated with the current application
    private static final String DEFAULT_PRODUCT_ICON = "gui/FallbackLogo.png";
    /**
     * Database Accessor
     */
    private IPluginDBAccessor dbAccessor = null;

    /**
     * Main Updater object
     */
    private MainUpdater mainUpdater = null;

    /**
     * MainFrame for display
     */
    private Frame mainFrame = null;

    /**
     * Updater command line interface
     */
    private UpdaterCli updaterCli = null;

    /**
     * Updater Toolbar
     */
    private JToolBar updaterToolBar;

    /**
     * Tool bar Button
     */
    private JButton updaterButton;

    /**
     * ICON
     */
    private ImageIcon connectionIcon;
    /**
     * Icons are loaded once in initMenuToolBar from resources next to this class.
     */
    private ImageIcon updateIcon;
    private ImageIcon checkLibIcon;
    private ImageIcon newLibIcon;
    private ImageIcon needUpdateIcon;
    private ImageIcon settingsIcon;
    private ImageIcon dbIcon;

    /**
     * Menu items
     */
    private JMenuItem checkDBMenu;
    /**
     * Each item is created in initMenuToolBar and placed into the host menus by addToMenuBar, so
     * it must exist before the host calls addToMenuBar.
     */
    private JMenuItem checkUpdatesMenu;
    private JMenuItem installNewLibMenu;
    private JMenuItem settingsMenu;
    private JMenuItem connectionMenu;
    private JMenuItem checkforupdateMenu;

    private JMenuItem debugActionMenu = null;

    /**
     * Type of Updater(SMT32CubeMX, SMT8CubeMX, MCUFinder, Eclipse, CubeIde)
     */
    private int updaterType = Updater_undefinedCte;

    // Product Icon(s)
    private Image productIcon = null;

    //Initialization control
    private boolean applicationInfoInitialized = false;
    /**
     * Each flag makes its setter's body run at most once. The application-information and
     * user-preferences setters set their flag before trying initPhase2, so a deferred phase 2 is
     * completed by whichever of the two setters arrives second, not by a repeat call.
     */
    private boolean userPreferencesInitialized = false;
    private boolean externalWinMgrInitialized = false;

    /**
     * Main panel of the host frame, captured in addToMenuBar.
     */
    private MainPanel m_mainPanel;

    /**
     * Updater Constructor
     */
    public Updater() {

        // Phase 1 only needs local resources and applicationType; everything that depends on host
        // callbacks is deferred to initPhase2.
        log.debug("Start updater initialization phase1");

        // Stays false until initPhase2 finishes every step, including creating the command line
        // interface.
        isInitialized = false;

        // Initialize the Menu, ToolBar items
        initMenuToolBar();

        log.debug("Server in use : " + UpdaterResources.getServerUrl());

        // The boolean result is ignored here, but an unmatched application type leaves updaterType
        // at Updater_undefinedCte, which makes initPhase2 throw instead of building MainUpdater.
        discoverUpdaterType();

        /*
         * Phase2 initialization is performed by initPhase2(), called from the
         * Application Information callback and the UserPreferences Handler callback.
         */

        log.debug("End updater initialization phase1");

    }
    /**
     * Contributes no component and returns null; its work is caching the host main frame the first
     * time one is available and handing it to mainUpdater if the engine already exists.
     */
    @Override
    public Component getUI() {

        if (mainFrame == null) {
            mainFrame = getMainFrame();
            // When mainUpdater is still null, nothing is lost: initPhase2 fetches the frame itself
            // and passes it to the MainUpdater constructor.
            if (mainFrame != null  && mainUpdater != null) {
                mainUpdater.setMainWindowFrame(mainFrame);
            }

        }

        return null;
    }
    @Override
    public void addToRibbonBar(IPluginRibbonBar ribbon) {
        //not used
    }

    @Override
    public void UpdateRibbonBar(String newCurrentRibbonLocation,
            String newMcuButtonLbl, String newProjectButtonLbl,
            String newConfigurationButtonLbl) {
        //not used
    }

    @Override
    public String getPathName() {
        return "";
    }

    @Override
    public String getViewName() {
        return "Updater";
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * Refuses with Updater_ReturnBusyCte while isBusy() reports engine work in progress; otherwise
     * the status from updateRepositoryPath is passed back unchanged.
     */
    @Override
    public int changeRepositoryNotification() {

        int retStatus = Updater_ReturnSuccessCte;
        if (mainUpdater != null) {
            log.debug("Change repository callback received");
            if (!isBusy()) {
                retStatus = mainUpdater.updateRepositoryPath();
            } else {
                retStatus = Updater_ReturnBusyCte;
            }
        } else {
            // Phase 2 has not built mainUpdater yet.
            retStatus = Updater_ReturnErrorNotInitializedCte;
        }
        return retStatus;
    }

    /**
     * Connection status events that arrive before phase 2 are dropped, not queued.
     */
    @Override
    public void connectionStatusNotification(boolean connectionStatus) {
        if (mainUpdater != null) {
            mainUpdater.eventCheckConnectionNotify(connectionStatus);
        }
    }

    /**
     * Reports not busy before phase 2, since there is no engine to be working yet.
     */
    @Override
    public boolean isBusy() {

        boolean busy = false;

        if (mainUpdater != null) {
            busy = mainUpdater.isWorking();
        }

        return busy;
    }


    /**
     * Empty text before phase 2, consistent with isBusy returning false then.
     */
    @Override
    public String getBusyText() {

        String busyText = "";

        if (mainUpdater != null) {
            busyText =  mainUpdater.getWorkingText();
        }

        return busyText;
    }

    @Override
    public void resize() {
        //not used
    }

    /**
     * Adds no chapter and leaves the document untouched, so the next plugin continues from the
     * same chapter number.
     */
    @Override
    public int generatePdfReport(Document document, int chapitreNb) {
        return chapitreNb;
    }

    /**
     * Writes nothing and reports success.
     */
    @Override
    public boolean generateTextReport(PrintWriter out) {
        return true;
    }

    @Override
    public void skipToError(String error) {
        //not used
    }

    @Override
    public void addToToolBar(IPluginToolBar toolbar) {
        //not used
    }

    /**
     * Spreads the prebuilt items over the host's standard menus: network configuration into the
     * connection menu, data refresh into the database menu, update check into the update menu, and
     * check, install and settings into Help.
     */
    @Override
    public void addToMenuBar(IPluginMenuBar mainMenu) {
        // add Updater menu
        JMenu helpMenu = mainMenu.getStandardMenu(IPluginMenuBar.standardMenu.HELP_MENU);
        // The separator goes in before the Help items, which are appended at the end of this
        // method.
        helpMenu.add(new JSeparator());

        // add Connection menu
        JMenu networkConnectionMenu = mainMenu.getStandardMenu(IPluginMenuBar.standardMenu.CONNECTION_MENU);
        networkConnectionMenu.add(new JSeparator());
        networkConnectionMenu.add(connectionMenu);

        // add Data refresh menu
        m_mainPanel = MicroXplorer.getIMainFrame().getMainPanel();
        JMenu dbMenu = mainMenu.getStandardMenu(IPluginMenuBar.standardMenu.DB_MENU);
        dbMenu.add(checkDBMenu);

        // add Check for Update menu
        m_mainPanel = MicroXplorer.getIMainFrame().getMainPanel();
        // checkforupdateMenu here and checkUpdatesMenu in Help share checkForUpdateListener, so
        // both start the same update check.
        JMenu checkForUpdateMenu = mainMenu.getStandardMenu(IPluginMenuBar.standardMenu.UPDATE_MENU);
        checkForUpdateMenu.add(new JSeparator());
        checkForUpdateMenu.add(checkforupdateMenu);
        helpMenu.add(checkUpdatesMenu);
        // updaterType was already set in the constructor, so this test sees the final type even
        // though phase 2 may not have run.
        if (updaterType != Updater_STM8ConfiguratorCte) {   // install new lib does not apply for STM8CubeMX
            helpMenu.add(installNewLibMenu);
        }
        helpMenu.add(settingsMenu);
    }

    @Override
    public void addToOutputTab(JTabbedPane outputTab) {
        //not used
    }

    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    /**
     * Numeric dispatcher for other components: typeTask selects the operation, taskParameter
     * carries its argument, and the type of the returned Object depends on the task. Malformed or
     * unsupported requests fall back to result, an Integer holding Updater_ReturnErrorOnOrderCte,
     * except where a task returns a list or an empty string instead, as noted per case.
     */
    @Override
    public Object getSpecificTask(int typeTask, Object taskParameter) {

        String firmwareName = "";
        String databaseName="";
        String softwareName="";
        String tmpStr;
        List<String> stringList;
        boolean busy = false;
        // Answer used by tasks 41 to 43 when the parameter is not a String: a one-element list
        // holding the same error code that result starts with.
        List<Object> returnInvalidParameterList = new ArrayList<>();
        returnInvalidParameterList.add(Integer.valueOf(Updater_ReturnErrorOnOrderCte));
        int result = Updater_ReturnErrorOnOrderCte;
        log.debug("Updater getSpecificTask: " + typeTask);

        // Checked before the switch, so before phase 2 every task is refused with
        // Updater_ReturnErrorNotInitializedCte, even those such as 40 or 49 that do not use
        // mainUpdater.
        if (mainUpdater == null) {
            log.fatal("Updater called before beeing initialized");
            return Updater_ReturnErrorNotInitializedCte;
        }

        switch (typeTask) {
        case 1: // firmware list
            // Tasks 1, 2, 4, 5, 10, 13 and 24 cast taskParameter to String without a type check,
            // so callers must pass a String or null; any other type throws ClassCastException.
            return mainUpdater.getFirmwareNameList((String)taskParameter, false);

        case 2: // firmware list (HTML)
            return mainUpdater.getFirmwareNameList((String)taskParameter, true);

        case 3: // database path
            return mainUpdater.getRepositoryFolder();

        case 4: // check firmware name
            return mainUpdater.checkFirmwareName((String)taskParameter);

        case 5: // MCU data
            return mainUpdater.loadFirmwareName((String)taskParameter, false, 2);

        case 6: // show settings panel
            // Opens settings on tab 1 with no parent frame and answers true even when
            // settingDisplay skips the dialog for CubeIDE.
            settingDisplay(null, 1);

            return true;

        case 7: // set database installation folder
            String selectedDbVersion = "";
            List<Object> returnList = new ArrayList<>();
            if (taskParameter != null) {
                // Class.toString() gives text such as "class java.util.ArrayList", which becomes
                // "ArrayList" after the last dot. Only that exact class passes; a LinkedList gives
                // "LinkedList" and a java.util.Arrays$ArrayList gives "Arrays$ArrayList", and both
                // are rejected, leaving the error defaults.
                String fullClassName = taskParameter.getClass().toString();
                int lastDot = fullClassName.lastIndexOf('.');
                String className = fullClassName.substring(lastDot + 1);

                if (className.equals(ARRAY_LIST_TYPE)) {
                    @SuppressWarnings("unchecked")
                    List<Object> parameterList = (List<Object>) taskParameter;
                    // Expects exactly [firmwareName, databaseName, softwareName], all Strings; any
                    // other shape keeps result at the error code and the version empty.
                    if (parameterList.size() == 3) {
                        if ((parameterList.get(0) instanceof String)
                                && (parameterList.get(1) instanceof String)
                                && (parameterList.get(2) instanceof String)) {
                            firmwareName = (String)parameterList.get(0);
                            databaseName = (String)parameterList.get(1);
                            softwareName = (String)parameterList.get(2);
                            // An empty firmware name selects the default database instead of a
                            // named one.
                            if (!firmwareName.isEmpty()) {
                                stringList = mainUpdater.setSelectedDataBase(firmwareName, databaseName, softwareName);
                                // Element 0 of the engine's answer is the status as text; only 1
                                // or 4 makes the accessor adopt element 1 as installation path and
                                // the engine's selected database as version, and an optional
                                // element 2 is reported back as the selected version.
                                result = Integer.parseInt(stringList.get(0));
                                if (result == 1 || result == 4) {
                                    tmpStr = stringList.get(1);
                                    dbAccessor.setDataBaseInstallationPath(tmpStr, true);
                                    dbAccessor.setDataBaseVersion( mainUpdater.getSelectedDataBase(), true);
                                }
                                if (stringList.size() > 2) {
                                    selectedDbVersion = stringList.get(2);
                                }
                            } else {
                                //Restore default DB mode
                                mainUpdater.setDefaultDataBase();
                                // Clears the installation path to an empty string and forces
                                // result to 1, the same value the branch above accepts.
                                dbAccessor.setDataBaseInstallationPath("", true);
                                dbAccessor.setDataBaseVersion( mainUpdater.getSelectedDataBase(), true);
                                result = 1;
                                selectedDbVersion = mainUpdater.getSelectedDataBase();
                            }
                        }
                    }
                }
            }
            // Always answers with a two-element list [Integer status, String version]; for
            // malformed input that is [Updater_ReturnErrorOnOrderCte, ""].
            returnList.add(Integer.valueOf(result));
            returnList.add(selectedDbVersion);
            return returnList;

        case 8: // connection test
            return mainUpdater.checkProxyConnection();

        case 9: // selected database
            return mainUpdater.getSelectedDataBase();

        case 10: // load database name
            return mainUpdater.loadDatabaseName((String)taskParameter);

        case 11: // is default database
            return mainUpdater.isDefaultDataBase();

        case 12: // load files
            @SuppressWarnings("unchecked")
            List<Object> parameterList = (List<Object>) taskParameter;
            // taskParameter must be a non-null List: null fails at size() and other types fail the
            // cast. Expected layout is [Boolean display, Boolean doUnzip, Integer overwriteMode,
            // String target, list of string lists]; element 4 is cast unchecked, so the caller
            // must supply lists of strings.
            if (parameterList.size() == 5) {
                if ((parameterList.get(0) instanceof Boolean)
                        && (parameterList.get(1) instanceof Boolean)
                        && (parameterList.get(2) instanceof Integer)
                        && (parameterList.get(3) instanceof String)) {
                    boolean display = (Boolean)(parameterList.get(0));
                    boolean doUnzip = (Boolean)(parameterList.get(1));
                    int overwriteMode = (Integer)(parameterList.get(2));
                    tmpStr = (String)(parameterList.get(3));
                    @SuppressWarnings("unchecked")
                    List<List<String>> listStringList = (List<List<String>>) parameterList.get(4);
                    // The call order differs from the list order: doUnzip is passed before
                    // display.
                    return mainUpdater.loadUrlFiles(listStringList, tmpStr, doUnzip, display, overwriteMode);
                }
            }

            // Malformed input is answered with the one-element list
            // [Updater_ReturnErrorOnOrderCte].
            returnList = new ArrayList<>();
            returnList.add(result);
            return returnList;

        case 13: // firmware sub path
            return mainUpdater.getFirmwareSubPath((String)taskParameter);

        case 14: // show repository panel
            // Unlike task 6, the dialog gets the main frame as parent and tab -1, the same as the
            // Help settings item.
            settingDisplay(getMainFrame(), -1);
            return true;

        case 15: // user root folder
            return mainUpdater.getUserRootFolder();

        case 16: // database refresh type

            return mainUpdater.getDataRefreshType();

        case 17: // application install path
            String appPath = "";
            // A non-Integer parameter answers an empty path without calling the engine.
            if (taskParameter instanceof Integer) {
                int appType = (Integer)taskParameter;
                appPath = mainUpdater.getApplicationInstallPath(appType);
            }
            return appPath;

        case 18: // check for update

            // Starts the check and answers true regardless of its outcome.
            mainUpdater.checkForUpdate(getMainFrame(), false , 2);
            return true;

        case 19: // database refresh status
            return mainUpdater.isDataRefreshRequired();

        case 20: // set database refresh date
            // A non-Date parameter, including null, is rejected with false and leaves the refresh
            // date unchanged.
            if ( taskParameter  instanceof Date newDate) {
                mainUpdater.setDataRefreshDate(newDate);
                return true;
            }
            return false;

        case 21: // verify third party software
            // Answers the engine's status for a String name, else the error code.
            if (taskParameter instanceof String) {
                tmpStr = (String)taskParameter;
                result = mainUpdater.verifyThirdPartyPack(tmpStr);
            }
            return result;

        case 22: // third party software list
            // The Boolean is passed as the first argument; any other parameter answers the error
            // code.
            if (taskParameter instanceof Boolean)
                return mainUpdater.getThirdPartyNameList((Boolean)taskParameter, true);
            else
                return result;

        case 23: // third parties folder
            return mainUpdater.getThirdPartiesRepositoryFolder();

        case 24: // third party software folder
            return mainUpdater.getThirdPartyRepositoryFolder((String)taskParameter);

        case 25: // download third party software
            if (taskParameter instanceof String) {
                tmpStr = (String)taskParameter;
                // Same pattern as task 21: the engine's status for a String name, otherwise the
                // error code.
                result = mainUpdater.downloadThirdPartyPack(tmpStr, 2);
            }
            return result;

        case 26: // third party software denied list
            // Uses the same exact-ArrayList class-name test as task 7, so other List
            // implementations answer the error code.
            if (taskParameter  != null) {
                String fullClassName = taskParameter.getClass().toString();
                int lastDot = fullClassName.lastIndexOf('.');
                String className = fullClassName.substring(lastDot + 1);

                if (className.equals(ARRAY_LIST_TYPE)) {
                    return mainUpdater.getThirdPartyDeniedPacksFromList((List)taskParameter);
                }
            }
            return result;


        case 27: // third party software label/value list
            // Same ArrayList test as task 26; the list is passed raw to the engine.
            if (taskParameter  != null) {
                String fullClassName = taskParameter.getClass().toString();
                int lastDot = fullClassName.lastIndexOf('.');
                String className = fullClassName.substring(lastDot + 1);

                if (className.equals(ARRAY_LIST_TYPE)) {
                    return mainUpdater.getThirdPartyLabelValueFromList((List)taskParameter);
                }
            }
            return result;

        case 28: // apply internet settings
            return mainUpdater.applyProxySettings();

        case 29: // show manage packs panel
            // Opens the manage-packs dialog with the main frame as parent and no preselected pack,
            // then answers true.
            mainUpdater.installNewLibraries(getMainFrame(), "", 2);
            return true;

        case 30: // set SSL context
            return mainUpdater.setSSLContext();


        case 31: // connection check
            boolean quickCheck = true;
            // The defaults are kept when taskParameter is null or neither a Boolean nor a two-element
            // [Boolean, Integer] ArrayList: a quick check with a timeout of 5 * 1000 = 5000.
            int timeout = 5 * 1000;
            // Examples: Boolean.FALSE gives a full check with 5000; [true, 20000] gives a quick
            // check with 20000; [true, 20000L] is rejected because a Long is not an Integer, so
            // the defaults hold.
            if (taskParameter instanceof Boolean) {
                quickCheck = (Boolean)taskParameter;
            } else {
                if (taskParameter  != null) {
                    String fullClassName = taskParameter.getClass().toString();
                    int lastDot = fullClassName.lastIndexOf('.');
                    String className = fullClassName.substring(lastDot + 1);

                    if (className.equals(ARRAY_LIST_TYPE)) {
                        @SuppressWarnings("unchecked")
                        List<Object> parameterPair = (List<Object>) taskParameter;
                        if (parameterPair.size() == 2) {
                            if ((parameterPair.get(0) instanceof Boolean) && (parameterPair.get(1) instanceof Integer)) {
                                quickCheck = (Boolean)(parameterPair.get(0));
                                timeout = (Integer)parameterPair.get(1);
                            }
                        }
                    }
                }
            }
            return mainUpdater.performConnectionCheck(quickCheck, timeout);

        case 32: // set database refresh type
            // A non-Integer parameter leaves the refresh type unchanged and answers the error
            // code.
            if (taskParameter  instanceof Integer) {
                result = mainUpdater.setDataRefreshType((Integer)taskParameter);
            }
            return result;

        case 33: // firmware string
            // Tasks 33 and 34 differ only in the boolean passed to getManifestVersion.
            if (taskParameter  != null && taskParameter  instanceof String) {
                return mainUpdater.getManifestVersion((String)taskParameter, true);
            }
            return result;

        case 34: // firmware version
            if (taskParameter  != null && taskParameter  instanceof String) {
                return mainUpdater.getManifestVersion((String)taskParameter, false);
            }
            return result;

        case 35: // firmware description
            if (taskParameter  != null && taskParameter  instanceof String) {
                return mainUpdater.getManifestDescription((String)taskParameter);
            }
            return result;

        case 36: // firmware string from name
            // Expects an ArrayList of exactly two Strings, passed in order to the two-String
            // overload of getManifestVersion.
            if (taskParameter  != null) {
                String fullClassName = taskParameter.getClass().toString();
                int lastDot = fullClassName.lastIndexOf('.');
                String className = fullClassName.substring(lastDot + 1);

                if (className.equals(ARRAY_LIST_TYPE)) {
                    @SuppressWarnings("unchecked")
                    List<Object> parameterPair = (List<Object>) taskParameter;
                    if (parameterPair.size() == 2) {
                        if ((parameterPair.get(0) instanceof String) && (parameterPair.get(1) instanceof String)) {
                            return mainUpdater.getManifestVersion((String)parameterPair.get(0), (String)parameterPair.get(1));
                        }
                    }
                }
            }
            return result;

        case 37: // progress bar
            return mainUpdater.getProgressBar();

        case 38: // third party software compatibility
            if (taskParameter  instanceof String) {
                return mainUpdater.getThirdPartyPackCompatibility((String)taskParameter);
            }
            return result;

        case 39: // update path variable
            if (taskParameter != null && taskParameter instanceof String) {
                tmpStr = (String) taskParameter;
                // Brackets the path update with the MCU loaded state, as settingDisplay does, and
                // resets the state to false afterwards whatever the result.
                busy = isMcuActive();
                mainUpdater.setMcuLoadedState(busy);
                result = mainUpdater.updateRepositoryPath(tmpStr);
                mainUpdater.setMcuLoadedState(false);
            }
            return result;

        case 40: // is busy
            // Reports whether the host panel has an MCU loaded, not whether the engine is working;
            // isBusy answers that.
            return isMcuActive();

        case 41: // firmware size
            if (taskParameter instanceof String) {
                return mainUpdater.getFirmwareSize((String)taskParameter);
            }
            // A non-String parameter gets the list form of the error code rather than the bare
            // Integer.
            return returnInvalidParameterList;

        case 42: // third party software size
            if (taskParameter instanceof String) {
                return mainUpdater.getThirdPartyPackSize((String)taskParameter);
            }
            return returnInvalidParameterList;

        case 43: // CubeIDE version from CubeMX version
            if (taskParameter != null && taskParameter instanceof String) {
                return mainUpdater.getCubeIdeVersionFromCubeMXVersion((String) taskParameter);
            }
            return returnInvalidParameterList;

        case 44: // perform refresh
            // A non-Boolean parameter answers the error code without starting a refresh.
            if (taskParameter instanceof Boolean) {
                return mainUpdater.performRefresh((Boolean)taskParameter);
            }
            return result;
        case 45: // check firmware name extended
            if ( taskParameter  instanceof String) {

                return mainUpdater.checkFirmwareNameExtended((String)taskParameter);
            }
            return result;

        case 46: // third parties status
            return mainUpdater.getThirdPartiesStatus();
        case 47: // check update status
            return mainUpdater.getCheckUpdateStatus();
        case 48: // server URL name constant
            // Only logs and breaks, so the caller receives the bare Integer
            // Updater_ReturnErrorOnOrderCte.
            log.debug("Updater_getServerUrlNameCte no more supported");
            break;
        case 49: // Return the Url associated to an URL CTE provided
            if (taskParameter instanceof Integer) {
                // Resolves through UpdaterResources, not the engine; a non-Integer parameter
                // answers an empty string.
                return UpdaterResources.getUrl((Integer)taskParameter);
            }
            return "";
        case 50: // Return proxy information
            return mainUpdater.getProxyInfos();
        case 51: // Allow caller to register for connection status notification
            // we pass a property change listener to this call
            if (taskParameter instanceof List<?> objList) {
                if ( objList.size()==2 &&
                        objList.get(0) instanceof Boolean &&
                        objList.get(1) instanceof PropertyChangeListener) {
                    PropertyChangeListener pcl = (PropertyChangeListener) objList.get(1);
                    Boolean register = (Boolean)objList.get(0);
                    if ( register ) {
                        mainUpdater.registerCheckConnectionNotification(pcl);
                    } else {
                        mainUpdater.unRegisterCheckConnectionNotification(pcl);
                    }
                    result = Updater_ReturnSuccessCte;
                }
            }
            break;
        default:
            // Unknown task numbers are logged and answered with the error code.
            log.warn("Unsupported task request: " + typeTask);
            break;


        }



        return result;
    }

    /**
     * Called from the constructor, so the items exist before the host can call addToMenuBar. The
     * listeners assigned here are instance field initializers, which Java runs before the
     * constructor body, so they are already non-null even though they are declared further down.
     */
    private void initMenuToolBar() {

        // Initialize the Menu items
        checkUpdatesMenu = null;
        installNewLibMenu = null;
        settingsMenu = null;
        debugActionMenu = null;
        connectionMenu = null;
        checkforupdateMenu = null;

        // ICONS
        dbIcon = new ImageIcon(Updater.class.getResource("gui/db.png"));
        checkLibIcon = new ImageIcon(Updater.class.getResource("gui/updater_check_16x16.png"));
        newLibIcon = new ImageIcon(Updater.class.getResource("gui/updater_newlib_16x16.png"));
        needUpdateIcon = new ImageIcon(Updater.class.getResource("gui/updater_greenarrow_16x16.png"));
        settingsIcon = new ImageIcon(Updater.class.getResource("gui/updater_settings_16x16.png"));
        connectionIcon = new ImageIcon(Updater.class.getResource("gui/connection_failure.png"));
        updateIcon = new ImageIcon(Updater.class.getResource("gui/bell.png"));

        // MENUS
        checkUpdatesMenu = new JMenuItem(MENU_CHEKCUPDATE);
        // Every item gets an Alt-based accelerator: C, U, S, M, R and N.
        checkUpdatesMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK));
        checkUpdatesMenu.setToolTipText(TOOLTIPS_CHECKUPDATE);
        checkUpdatesMenu.addActionListener(checkForUpdateListener);

        installNewLibMenu = new JMenuItem(MENU_INSTALLNEWLIB);
        installNewLibMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.ALT_DOWN_MASK));
        installNewLibMenu.setToolTipText(TOOLTIPS_INSTALLNEW);
        installNewLibMenu.addActionListener(newLibrariesListener);

        settingsMenu = new JMenuItem(MENU_SETTINGS);
        settingsMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.ALT_DOWN_MASK));
        settingsMenu.setToolTipText(TOOLTIPS_SETTINGS);
        settingsMenu.addActionListener(updaterSettingListener);

        connectionMenu = new JMenuItem(MENU_CONNECTION);
        connectionMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.ALT_DOWN_MASK));
        connectionMenu.setToolTipText(TOOLTIPS_CONNECTIONFAILURE);
        // Opens settings on tab 1 with no parent frame, as task 6 does.
        connectionMenu.addActionListener((ActionEvent ae) -> {
            settingDisplay(null, 1);
        });

        checkDBMenu = new JMenuItem(DB_MENU);
        checkDBMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK));
        checkDBMenu.setToolTipText(TOOLTIPS_CHECKFORDB);
        checkDBMenu.addActionListener(installNewDBListener);

        checkforupdateMenu = new JMenuItem(UPDATE_MENU);
        checkforupdateMenu.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.ALT_DOWN_MASK));
        checkforupdateMenu.setToolTipText(TOOLTIPS_CHECKFORUPDATE);
        checkforupdateMenu.addActionListener(checkForUpdateListener);
    }

    /**
     * Builds a fresh RefreshDataAndDocsAction on each click and fires it directly with an event
     * whose source is the main frame, which is null until application information arrives. Unlike
     * the other listeners it does not wait for mainUpdater.
     */
    public ActionListener installNewDBListener = new ActionListener() {
        public void actionPerformed(ActionEvent clActionEvent) {
            log.info("Install new DB");
            RefreshDataAndDocsAction refreshDataAction = new RefreshDataAndDocsAction("Data Refresh");
            ActionEvent event = new ActionEvent(getMainFrame(),1,"REFRESH");
            refreshDataAction.actionPerformed(event);
        }  
    };

    /**
     * Maps updaterType to the two-letter prefix that initPhase2 puts in front of the application
     * version; the Eclipse, CubeIDE and undefined types fall into the default "MX".
     */
    private String getPackType() {
        String packType;

        switch (updaterType) {

        case Updater_StandardCte:
            packType = "MX";
            break;
        case Updater_STM8ConfiguratorCte:
            packType = "SX";
            break;
        case Updater_MicroBrowserCte:
            packType = "MF";
            break;
        case Updater_StandAloneCte:
            packType = "UP";
            break;
        default:
            packType = "MX";
            break;
        }

        return packType;
    }

    /**
     * Discover updater parent application type.
     *
     * @return true if application type discovered else false
     */
    private boolean discoverUpdaterType() {

        boolean found = false;

        log.debug("applicationType: " + applicationType);

        // Eclipse and CubeIDE hosts map to their plugin types; any other value leaves updaterType
        // at its undefined initial value.
        switch (applicationType) {

        case ECLIPSEPLUGIN:
            updaterType = Updater_EclipsePluginCte;
            found = true;
            break;
        case STM32CUBEMX:
            updaterType = Updater_StandardCte;
            found = true;
            break;
        case CUBEIDEPLUGIN:
            updaterType = Updater_CubeIdePluginCte;
            found = true;
            break;
        case STM8CUBEMX:
            updaterType = Updater_STM8ConfiguratorCte;
            found = true;
            break;
        case STANDALONEMCUFINDER:
            updaterType = Updater_MicroBrowserCte;
            found = true;
            break;
        case STANDALONEUPDATER:
            updaterType = Updater_StandAloneCte;
            found = true;
            break;
        default:
            log.error("Unexpected application type discovered.");
            break;

        }

        if (!found) {
            log.fatal("Unable to discover updater type.");
        }

        return found;
    }

    // Check for update listener
    private ActionListener checkForUpdateListener = new ActionListener () {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            // Clicks before phase 2 are ignored silently.
            if (mainUpdater != null) {
                mainUpdater.checkForUpdate(getMainFrame(), false, 2);
            }
        }
    };

    // Install New libraries listener
    private ActionListener newLibrariesListener = new ActionListener () {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            // Opens the manage-packs dialog with no preselected pack, the same call as task 29.
            if (mainUpdater != null) {
                mainUpdater.installNewLibraries(getMainFrame(), "", 2);
            }
        }
    };

    // Setting listener
    private ActionListener updaterSettingListener = new ActionListener () {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            // Main frame as parent and tab -1, matching task 14.
            if (mainUpdater != null) {
                settingDisplay(getMainFrame(), -1);
            }
        }
    };

    /**
     * Null until the application information has been received.
     */
    private Frame getMainFrame() {

        Frame frame;

        if (applicationInformation != null) {
            frame = applicationInformation.getApplicationMainFrame();
        } else {
            frame = null;
        }
        return frame;
    }


    /**
     * Display the settings panel.
     *
     * @param frame Frame that must be the parent of the settings dialog
     * @param tabNumber tab to be displayed
     */
    private void settingDisplay(Frame frame, int tabNumber) {
        // We don't display the settings panel for CubeIDE
        if (mainUpdater != null && updaterType != Updater_CubeIdePluginCte) {
            // The MCU loaded state is sampled just before the dialog opens and reset to false when
            // the call returns, so MainUpdater holds it only for the dialog's duration.
            boolean busy = isMcuActive();
            mainUpdater.setMcuLoadedState(busy);
            mainUpdater.settingDisplay(frame, tabNumber);
            mainUpdater.setMcuLoadedState(false);
        }
    }

    /**
     * A null parentPanel yields false, and any Throwable from the panel, Errors included, is
     * logged and also treated as not loaded.
     */
    private boolean isMcuActive() {

        boolean mcuActive = false;
        try {
            if (parentPanel != null) {
                mcuActive = parentPanel.isMcuLoaded();

            }
        } catch (Throwable ex) {
            log.error("Unable to get mcu loaded state.");
            mcuActive = false;
        }
        return mcuActive;
    }

    private ActionListener updaterDebugActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
            log.debug("Invoked Updater debugAction");

            List<Object> parameterList = new ArrayList<Object>();

            // Debug only section
            String p1 = "Keil.MDK-Middleware.6.5.0";
            String p2 = "Keil.MDK-Middleware.7.2.0";
            String p3 = "Keil.MDK-Middleware.7.3.0";
            String p4 = "lwIP.lwIP.1.4.1";
            String p5 = "STMicroelectronics.X-CUBE-MEMS1.6.0.0";
            Object proxyInfos;
            proxyInfos = getSpecificTask(50, null);
            String fw1 = "1234567";

        }
    };

    /**
     * Builds the engine once both prerequisites exist; it returns quietly while they are missing,
     * so whichever setter arrives last completes it. For non-CubeIDE types it can complete on
     * application information alone, after which a later setUserPreferencesHandler call hits the
     * already-done check, and its exception is logged as fatal.
     */
    private void initPhase2() throws Exception{
        String applicationFolderName;
        String softVersion = "";
        String dbVersion = "";
        boolean debugMode = false;
        String packType;

        if (mainUpdater != null) {
            log.debug("Initialization phase2 already done");
            throw new Exception("Initialization failure: init already done.");
        }
        // An undefined type means discoverUpdaterType found no match in the constructor; the
        // engine is then never built and every task answers not initialized.
        if (updaterType == Updater_undefinedCte) {
            log.error("fail to discover updaterType");
            throw new Exception("Initialization failure: Cannot discover updater type.");
        }

        log.debug("Start updater initialization phase2");

        // Wait for the application information and, for CubeIDE, for the user preferences handler
        if ( applicationInformation == null || 
                (updaterType == Updater_CubeIdePluginCte && externalUserInterface == null)) {
            log.debug("waiting prerequisites to perform initialization phase2");
            return;
        }

        dbAccessor = applicationInformation.getPluginDBAccessor();
        if (dbAccessor == null ) {
            log.error("fail to obtain a DB Accessor");
            throw new Exception("Initialization failure: Missing DBAccessor Interface.");
        }

        // Get Framework Path
        applicationFolderName = dbAccessor.getApplicationInstallationPath();

        debugMode = applicationInformation.isDebugMode();
        log.debug("Debug mode is: " + debugMode);

        // Determine pack type
        packType = getPackType();

        // Get Version
        softVersion = applicationInformation.getApplicationVersion();
        log.info("Updater Version found : " + softVersion);
        log.debug("Updater Type found : " + updaterType);
        log.debug("Updater PackType found : " + packType);
        // If the application version has no hyphen and the standalone updater is in test-server
        // debug mode, its version replaces the application's.
        if (!softVersion.contains("-")) {
            if (StandAloneUpdater.isTestServerDebug()) {
                softVersion = StandAloneUpdater.getVersion();
            }
        }

        // Ensures the pack prefix: with packType SX, the text n.n becomes SX.n.n, while text
        // already starting with SX is left as is.
        if (!softVersion.startsWith(packType)) {
            softVersion = packType + "." + softVersion;
        }

        // Get mainFrame
        mainFrame = getMainFrame();

        // Get Product Icon
        productIcon = applicationInformation.getApplicationIcon();
        // A missing application icon is replaced with the bundled fallback image.
        if (productIcon == null) {
            log.error("Application Icon not available use fallback icon.");
            productIcon = Toolkit.getDefaultToolkit().getImage(Updater.class.getResource(DEFAULT_PRODUCT_ICON));
        }

        // Main Updater object initialization
        mainUpdater = new MainUpdater(mainFrame, updaterType, softVersion, applicationFolderName, dbAccessor.getDataBaseInstallationPath(), debugMode, productIcon,dbAccessor.getOldDataBaseInstallationPath(), externalUserInterface,applicationInformation);

        // get database
        dbVersion = mainUpdater.getSelectedDataBase();

        //setInformation variables
        dbAccessor.setDefaultDataBaseVersion(dbVersion);
        // Together with the line above, the engine's selected database becomes both the default
        // and the current version in the accessor.
        dbAccessor.setDataBaseVersion(dbVersion,false);
        // Registers this plugin for preference change notifications only when a preferences
        // handler is present, which may not hold for non-CubeIDE types.
        if (externalUserInterface!=null) {
            externalUserInterface.setUserPreferenceChangeNotification(this);
        }

        // Command Line Interface
        updaterCli = new UpdaterCli(this,mainUpdater);

        // Not reached if any earlier step throws, so isInitialized then stays false.
        isInitialized = true;

        log.debug("End updater initialization phase2");

    }

    @Override
    /**
     * Register external win mgr handler factory to the plugin interface
     * 
     * This callback is expectedly called only once.
     * 
     * This callback handles only display related initialization, workload initialization
     * is performed in the initPhase2() routine
     * 
     * @param externalWindowManagerFactory IWindowMngrFactory to be used for dialog launching
     */
    public void setExternalWinMgrHandlerFactory(IWindowMngrFactory externalWindowManagerFactory) {
        // If the call arrives before phase 2, the factory is stored in the superclass but not
        // forwarded and the flag stays false, so a later call can still forward it.
        if (!externalWinMgrInitialized) {
            super.setExternalWinMgrHandlerFactory(externalWindowManagerFactory);
            // The factory can only be forwarded once the MainUpdater object has been built
            if ( mainUpdater != null ) {                                                                            
                mainUpdater.setExternalWinMgrFactory(externalWindowManagerFactory);
                externalWinMgrInitialized=true;
                log.debug("External WinMgr initialized.");                
            } else {
                log.error("MainUpdater not yet initialized. External WinMGr cannot be set.");
            }
        } else {
            log.error("Updater application setExternalWinMgrHandler initialization already performed. Should not be called again");
        }
    }
    @Override
    /**
     * Register external userpreferences handler to the plugin interface
     * 
     * Do so and try to initialize the updater workload (initPhase2).
     * 
     * This callback is expectedly called only once.
     *
     * @param externalUserInterface IPluginUserPreferences to be used for User preferences handling
     */
    public void setUserPreferencesHandler(IPluginUserPreferences externalUserInterface) {
        //Specific initialization
        if (!userPreferencesInitialized) {
            // Stored through the superclass before initPhase2 so that phase 2 sees
            // externalUserInterface.
            super.setUserPreferencesHandler(externalUserInterface);
            // Set before phase 2 is attempted, so a repeat call is rejected even when phase 2 was
            // deferred or failed.
            userPreferencesInitialized=true;
            try {
                initPhase2();
            } catch (Exception ex) {
                log.fatal(ex.getMessage());			
            }
        } else {
            log.error("Updater application setUserPreferencesHandler initialization already performed. Should not be called again");
        }
    }
    /**
     * Counterpart of setUserPreferencesHandler for application information, which phase 2 needs
     * for every updater type. It stores the information through the superclass, marks it received
     * and attempts phase 2, logging a failure as fatal.
     */
    public void setApplicationInformation(IPluginApplicationInformation applicationInformation) {
        //Specific initialization
        if (!applicationInfoInitialized) {
            super.setApplicationInformation(applicationInformation);
            applicationInfoInitialized=true;
            try {
                initPhase2();
            } catch (Exception ex) {
                log.fatal(ex.getMessage());			
            }
        } else {
            log.error("Updater application information initialization already performed should not be called again");
        }
    }

    /**
     * Creates the plugin reflectively through its no-argument constructor and registers it with
     * PluginManage as a debug view; a reflection failure is logged and nothing is registered.
     */
    public static void main(String[] args) {
        PluginView pluginW = null;
        Class plugin = Updater.class;
        try {
            // Get instance of the plugin class.
            pluginW = (PluginView) plugin.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            log.fatal("Exception caught", ex);
        }

        // Run Plugin alone for test
        if (pluginW != null) {
            PluginManage.addDebugPluginView(pluginW);
        }
    }
}
