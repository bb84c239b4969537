/*
 * Registers a set of console commands that start with "swmgr" through CommandLineManager, and
 * turns each typed command into a call on the MainUpdater engine. Each anonymous listener checks
 * its string arguments, maps license modes, proxy types and true/false flags to integer codes,
 * then hands off to a private helper. That helper wraps a single engine call, turns the engine's
 * integer result into a boolean and logs failures. The PluginView is asked for the MCU state
 * before a repository change, and a plugin looked up by name gates installs. Both references are
 * kept in fields and read only when a command runs.
 */
package com.st.microxplorer.plugins.updater.cli;

import com.st.components.util.CommandLineListener;
import com.st.components.util.CommandLineManager;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.engine.MainUpdater;
import com.st.microxplorer.plugins.updater.engine.UpdaterConstants;
import com.st.microxplorer.plugins.updater.util.Utils;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no state beyond the two engine and plugin references; all command behavior comes from the
 * listeners registered during construction.
 */
public final class UpdaterCli {

    private static final Logger LOG = LogManager.getLogger(UpdaterCli.class.getName());

    /**
     * Shared by every catch block below; the exception's own message is logged only at trace
     * level, so at higher levels just this fixed text appears.
     */
    private static final String UNEXPECTED_ERROR = "Unexpected error";
    /**
     * The license mode strings are matched case-sensitively by the install listener's switch, so
     * "Ask" or "DENY" fall to the default branch and are rejected as an invalid mode.
     */
    private static final String LICENSE_MODE_ASK = "ask";
    private static final String LICENSE_MODE_ACCEPT = "accept";
    private static final String LICENSE_MODE_DENY = "deny";
    /**
     * Matched exactly by the "set proxy type" switch; any other spelling maps to
     * ProxyType_InvalidCte and is logged as an error.
     */
    private static final String PROXY_TYPE_NONE = "none";
    private static final String PROXY_TYPE_SYSTEM = "system";
    private static final String PROXY_TYPE_MANUAL = "manual";
    /**
     * Only these two exact lowercase strings are accepted by "set proxy authentication"; "TRUE" or
     * "yes" map to ProxyAuth_InvalidCte.
     */
    private static final String PROXY_AUTHENTICATION_TRUE = "true";
    private static final String PROXY_AUTHENTICATION_FALSE = "false";

    /**
     * Plugin reference - used for cli to plugin access
     */
    private MainUpdater mainUpdater = null;

    /**
     * PluginView reference - used to query the plugin state
     */
    private PluginView updaterPlugin = null;

    /**
     * Registers the commands before the fields are assigned; the listeners read mainUpdater and
     * updaterPlugin only when a command is entered, so this order works as long as no command
     * fires during construction.
     */
    public UpdaterCli(PluginView updaterPlugin, MainUpdater mainUpdater) {
        defineUpdaterCommands();
        this.updaterPlugin = updaterPlugin;
        this.mainUpdater = mainUpdater;
    }

    /**
     * Each addCommand call pairs a command prefix, a help line, the number of parameters that
     * command's listener reads (0, 1 or 2), and the listener that handles the remaining words as
     * args.
     */
    private void defineUpdaterCommands() {
        // register all necessary listener
        CommandLineManager.addCommand("swmgr hello", "swmgr hello : say hello", 0, new CommandLineListener() {
            @Override
            public boolean onCommandEntered(String[] args) {
                // Always reports success; it only logs the user.name system property and touches
                // neither the engine nor the plugin.
                boolean retStatus = true;
                LOG.info("Hello " + System.getProperty("user.name"));
                return retStatus;
            }
        });

        CommandLineManager.addCommand("swmgr getSelectedDB ", "swmgr getSelectedDB", 0, new CommandLineListener() {
            @Override
            public boolean onCommandEntered(String args[]) {
                // The boolean result is true only when the engine returns a non-empty database
                // name.
                return getSelectedDBCommand();
            }
        });

        CommandLineManager.addCommand("swmgr refresh", "swmgr refresh : Launch a refresh", 0, new CommandLineListener() {
            @Override
            public boolean onCommandEntered(String args[]) {
                return performRefreshCommand();
            }
        });

        CommandLineManager.addCommand("swmgr set repository",
                "swmgr set repository <full_repository_path> : Change repository path", 1, new CommandLineListener() {
                    @Override
                    public boolean onCommandEntered(String args[]) {
                        // Only args[0] is used; a null or empty argument array returns false
                        // without logging anything.
                        boolean retStatus = false;
                        if (args != null && args.length > 0) {
                            retStatus = setRepositoryCommand(args[0]);
                        }
                        return retStatus;
                    }
                });

        CommandLineManager.addCommand("swmgr connection check",
                "swmgr connection check : Launch an active network connection check", 0, new CommandLineListener() {
                    @Override
                    public boolean onCommandEntered(String args[]) {
                        return connectionCheckCommand();
                    }
                });

        CommandLineManager.addCommand("swmgr connection status",
                "swmgr connection status : Get the current network connection status", 0, new CommandLineListener() {
                    @Override
                    public boolean onCommandEntered(String args[]) {
                        return connectionStatusCommand();
                    }
                });

        CommandLineManager.addCommand("swmgr install",
                "swmgr install <full_cmsispack_name | full_firmware_name | full_filepath> <licence_mode (deny|ask)>: install specified Cmsis packname or Cube Firmware with selected license accept mode.",
                2, new CommandLineListener() {
                    @Override
                    public boolean onCommandEntered(String args[]) {
                        boolean retStatus = false;
                        // When a plugin registered as "UserAuth" exists and its task 1 answers
                        // false, the login instructions are printed to standard output and the
                        // install is skipped with a false result; if no such plugin is found, the
                        // install goes ahead.
                        PluginView authPlugin = PluginManage.getPlugin("UserAuth");
                        if (authPlugin != null && !(boolean) authPlugin.getSpecificTask(1, false)) {
                            System.out.println(
                                    "This download action requires prior login. To proceed, please use the 'login' command with your portal.vendor.example account email and password.\n" +
                                            "Run 'login <email> <password> <remember_me>' for example 'login jane.doe@mail.example mypassword y'.\n" +
                                            "If you do not have a portal.vendor.example account, please visit https://vendor.example website to create one.\n");
                        }else{
                            // Unless the MX_LIC_ACCEPT environment variable equals "true" in any
                            // letter case, the "accept" mode counts as invalid, so licenses cannot
                            // be auto-accepted from the command line by default.
                            boolean licenseAcceptEnabled = false;
                            String enableAccept = System.getenv("MX_LIC_ACCEPT");
                            if (enableAccept != null){
                                licenseAcceptEnabled = "true".equalsIgnoreCase(enableAccept);
                            }
                            // Any argument count other than exactly two leaves retStatus false and
                            // logs nothing.
                            if (args.length == 2){
                                String softwareName = args[0];

                                int licenseMode;
                                // Maps the mode word to the integer the engine expects: "ask"
                                // gives 2, "deny" gives 1, and "accept" gives 0 only when the
                                // variable is enabled. For example, "accept" with MX_LIC_ACCEPT
                                // unset gives -1, which logs "Invalid license mode." and returns
                                // false.
                                switch (args[1]){
                                    case LICENSE_MODE_ASK:
                                        licenseMode = 2;
                                        break;
                                    case LICENSE_MODE_ACCEPT:
                                        if (licenseAcceptEnabled) licenseMode = 0;
                                        else licenseMode = -1; //invalid
                                        break;
                                    case LICENSE_MODE_DENY:
                                        licenseMode = 1;
                                        break;
                                    default:
                                        licenseMode = -1; //invalid
                                        break;
                                }
                                // -1 is the local sentinel for an unusable mode; only the three
                                // valid codes reach the install helper.
                                if (licenseMode != -1){
                                    retStatus = installEmbeddedSoftwareCommand(softwareName, licenseMode);
                                }else{
                                    LOG.error("Invalid license mode.");
                                }
                            }
                        }
                        return retStatus;
                    }
                });

        CommandLineManager.addCommand("swmgr remove ",
                "swmgr remove <full_pack_name | full_firmware_name>: remove specified cmsis packname or Cube Firmware", 1,
                new CommandLineListener() {
                    @Override
                    public boolean onCommandEntered(String args[]) {
                        boolean retStatus = false;
                        // Extra or missing words make the command fail silently with false; the
                        // name's format is checked later by removeEmbeddedSoftwareCommand.
                        if (args.length == 1) {
                            String softwareName = args[0];
                            retStatus = removeEmbeddedSoftwareCommand(softwareName);
                        }
                        return retStatus;
                    }
                });

        CommandLineManager.addCommand("swmgr set proxy authentication",
                "swmgr set proxy authentication <true | false> : define if proxy requires authentication", 1,
                new CommandLineListener() {
                    @Override
                    public boolean onCommandEntered(String args[]) {
                        boolean retStatus = false;
                        // Starting from the invalid code means a null or empty args array also
                        // falls through to the error log below, rather than calling the engine.
                        int proxyAuthentication = EngineConstants.ProxyAuth_InvalidCte;
                        if (args != null && args.length > 0) {
                            switch (args[0]) {
                                case PROXY_AUTHENTICATION_TRUE:
                                    proxyAuthentication = EngineConstants.ProxyAuth_UserAuthCte;
                                    break;

                                case PROXY_AUTHENTICATION_FALSE:
                                    proxyAuthentication = EngineConstants.ProxyAuth_NoAuthCte;
                                    break;

                                default:
                                    proxyAuthentication = EngineConstants.ProxyAuth_InvalidCte;
                                    break;
                            }
                        }
                        // The engine is called only for one of the two valid authentication codes.
                        if (proxyAuthentication != EngineConstants.ProxyAuth_InvalidCte) {
                            retStatus = setProxyAuthenticationCommand(proxyAuthentication);
                        } 
                        else {
                            LOG.error("Invalid proxy authentication parameter. Should be one of (true | false).");
                        }
                        return retStatus;
                    }
                });

        CommandLineManager.addCommand("swmgr set proxy login",
                "swmgr set proxy login <login-name> : Change proxy authentication login", 1, new CommandLineListener() {
                    @Override
                    public boolean onCommandEntered(String args[]) {
                        boolean retStatus = false;
                        if (args != null && args.length > 0) {
                            // The login string is passed to the engine unchanged; any checking of
                            // it happens inside updateProxyLogin.
                            retStatus = setProxyLoginCommand(args[0]);
                        }
                        return retStatus;
                    }
                });

        CommandLineManager.addCommand("swmgr set proxy password",
                "swmgr set proxy password <password> : Change proxy authentication password", 1, new CommandLineListener() {
                    @Override
                    public boolean onCommandEntered(String args[]) {
                        boolean retStatus = false;
                        if (args != null && args.length > 0) {
                            // The password is handed over as typed and is never written to the log
                            // here.
                            retStatus = setProxyPasswordCommand(args[0]);
                        }
                        return retStatus;
                    }
                });

        CommandLineManager.addCommand("swmgr set proxy host", "swmgr set proxy host <hostname> : Change proxy hostname", 1,
                new CommandLineListener() {
                    @Override
                    public boolean onCommandEntered(String args[]) {
                        boolean retStatus = false;
                        if (args != null && args.length > 0) {
                            // The host name is forwarded as typed; whether it is well formed is
                            // decided by the engine's return code.
                            retStatus = setProxyHostCommand(args[0]);
                        }
                        return retStatus;
                    }
                });

        CommandLineManager.addCommand("swmgr set proxy port", "swmgr set proxy port <port-number> : Change proxy port", 1,
                new CommandLineListener() {
                    @Override
                    public boolean onCommandEntered(String args[]) {
                        boolean retStatus = false;
                        if (args != null && args.length > 0) {
                            // The port stays a string here, so parsing and range checking happen
                            // inside updateProxyPortNumber.
                            retStatus = setProxyPortCommand(args[0]);
                        }
                        return retStatus;
                    }
                });

        CommandLineManager.addCommand("swmgr set proxy type", "swmgr set proxy type <none | manual | system > : Change proxy type", 1,
                new CommandLineListener() {
                    @Override
                    public boolean onCommandEntered(String args[]) {
                        boolean retStatus = false;
                        // Requires exactly one argument; unlike the other proxy setters, extra
                        // words make the command return false without logging.
                        if (args != null && args.length == 1) {
                            int proxyType;
                            switch (args[0]) {
                                case PROXY_TYPE_NONE:
                                    proxyType = EngineConstants.ProxyType_NoProxyCte;
                                    break;

                                case PROXY_TYPE_MANUAL:
                                    proxyType = EngineConstants.ProxyType_ManualProxyCte;
                                    break;

                                case PROXY_TYPE_SYSTEM:
                                    proxyType = EngineConstants.ProxyType_SystemProxyCte;
                                    break;

                                default:
                                    proxyType = EngineConstants.ProxyType_InvalidCte;
                                    break;
                            }
                            // Only the three recognized types reach the engine; anything else is
                            // logged and reported as failure.
                            if (proxyType != EngineConstants.ProxyType_InvalidCte) {
                                retStatus = setProxyTypeCommand(proxyType);
                            } else {
                                LOG.error("Invalid proxy type. Should be one of (none,system,manual).");
                            }
                        }
                        return retStatus;
                    }
                });
    }

    /**
     * Remove embedded software with the given name
     * @return True if succeeded otherwise False
     */
    private boolean removeEmbeddedSoftwareCommand(String softwareToRemove) {
        // Stays false when mainUpdater is null, and then nothing is logged.
        boolean retStatus = false;
        if (mainUpdater != null) {
            // Tries the firmware name format first; only when decodeCubeFirmwareName returns null
            // is the name tried as a third-party pack.
            String[] decodedFW = Utils.decodeCubeFirmwareName(softwareToRemove);
            if (decodedFW != null) {
                // Elements 1 and 2 of the decoded firmware name are upper-cased before deletion,
                // so the removal works whatever letter case the user typed.
                retStatus = mainUpdater.deleteFirmware(decodedFW[1].toUpperCase(), decodedFW[2].toUpperCase());
            } else {
                String[] decodedPack = Utils.decodeThirdPartyName(softwareToRemove);
                if (decodedPack != null) {
                    // Pack elements 0 to 2 are passed with their case unchanged, unlike the
                    // firmware branch.
                    retStatus = mainUpdater.deleteCmsisPack(decodedPack[0], decodedPack[1], decodedPack[2]);
                } else {
                    LOG.error("Invalid name parameter ");
                }
            }
        }
        return retStatus;
    }

    /**
     * Launches a refresh
     * @return True if succeeded otherwise False
     */
    private boolean performRefreshCommand() {
        // performRefresh is called with true, and the result is true only when the engine returns
        // Updater_ReturnSuccessCte; a null engine gives false.
        boolean retStatus = false;
        if (mainUpdater != null) {
            retStatus = (mainUpdater.performRefresh(true) == UpdaterConstants.Updater_ReturnSuccessCte);
        }
        return retStatus;
    }

    /**
     * Install software from a local file, by firmware name or as a third party pack
     * @return True if succeeded otherwise False
     */
    private boolean installEmbeddedSoftwareCommand(String softwareToInstall, int acceptMode) {
        // The order of checks sets the priority: a path to an existing regular file wins, then the
        // firmware name format, then the third-party pack format. A string that is both an
        // existing file and a valid name is therefore installed from the file.
        boolean retStatus = false;
        if (mainUpdater != null) {
            if (isValidFilename(softwareToInstall)) {
                retStatus = mainUpdater.directLoadLocalFile(softwareToInstall, acceptMode);
            } else {
                String[] decodedFW = Utils.decodeCubeFirmwareName(softwareToInstall);
                if (decodedFW != null) {
                    // Rebuilds the engine's display name from the decoded parts: elements "f4" and
                    // "1.2.3" give the prefix followed by "F4 V1.2.3", which loadFirmwareName then
                    // looks up.
                    StringBuilder fwDisplayName = new StringBuilder("STM32Cube FW_");
                    fwDisplayName.append(decodedFW[1].toUpperCase());
                    fwDisplayName.append(" V");
                    fwDisplayName.append(decodedFW[2].toUpperCase());
                    retStatus = mainUpdater.loadFirmwareName(fwDisplayName.toString(), false, acceptMode);
                } else {
                    String[] decodedPack = Utils.decodeThirdPartyName(softwareToInstall);
                    if (decodedPack != null) {
                        // The decode here only checks the format; the full original string, not
                        // the decoded parts, is what goes to downloadThirdPartyPack.
                        retStatus = (mainUpdater.downloadThirdPartyPack(softwareToInstall, acceptMode) == UpdaterConstants.Updater_ReturnSuccessCte);
                    } else {
                        LOG.error("Invalid name parameter ");
                    }
                }
            }
        }
        return retStatus;
    }

    /**
     * Gets the current connection status
     * @return True if succeeded otherwise False
     */
    private boolean connectionStatusCommand() {
        // Returns the engine's boolean directly, with no comparison against a success code; any
        // exception is logged and yields false.
        boolean retStatus = false;
        try {
            retStatus = mainUpdater.checkProxyConnection();
        } catch (Exception ex) {
            LOG.error(UNEXPECTED_ERROR);
            LOG.trace(ex.getMessage());        }

        return retStatus;
    }

    /**
     * Launches an active connection check
     * @return True if succeeded otherwise False
     */
    private boolean connectionCheckCommand() {
        // performConnectionCheck is called with false, and only the success code counts as a
        // passed check; every other status and every exception give false.
        boolean retStatus = false;
        try {
            int connectionStatus = mainUpdater.performConnectionCheck(false);
            if (connectionStatus == UpdaterConstants.Updater_ReturnSuccessCte) {
                retStatus = true;
            }
        } catch (Exception ex) {
            LOG.error(UNEXPECTED_ERROR);
            LOG.trace(ex.getMessage());
        }
        return retStatus;
    }

    /**
     * Logs the currently selected database
     * @return True if succeeded otherwise False
     */
    private boolean getSelectedDBCommand() {
        // A null or empty database name counts as failure and is not logged, so true means
        // something was actually printed.
        boolean retStatus = false;
        try {
            String selectedDB = mainUpdater.getSelectedDataBase();
            if (selectedDB != null && !selectedDB.isEmpty()) {
                LOG.info(selectedDB);
                retStatus = true;
            }
        } catch (Exception ex) {
            LOG.error(UNEXPECTED_ERROR);
            LOG.trace(ex.getMessage());
        }
        return retStatus;
    }

    /**
     * Sets the repository path
     * @return True if succeeded otherwise False
     */
    private boolean setRepositoryCommand(String newRepositoryPath) {
        // The MCU loaded state is pushed into the engine just for the time of the path update, and
        // then cleared.
        boolean retStatus = false;
        try {
            // ask for MCU status
            boolean mcuActive = (boolean) updaterPlugin.getSpecificTask(40, null);
            mainUpdater.setMcuLoadedState(mcuActive);
            // update repository state
            int repoStatus = mainUpdater.updateRepositoryPath(newRepositoryPath);
            // Clears the flag right after the update, so later engine calls do not see an MCU
            // state that belonged to this command.
            mainUpdater.setMcuLoadedState(false); // reset MCU loaded state
            if (repoStatus == UpdaterConstants.Updater_ReturnSuccessCte) {
                retStatus = true;
            }
        } catch (Exception ex) {
            LOG.error(UNEXPECTED_ERROR);
            LOG.trace(ex.getMessage());
        }
        return retStatus;
    }


    /**
     * Sets proxy authentication
     * @return True if succeeded otherwise False
     */
    private boolean setProxyAuthenticationCommand(int newProxyAuthentication) {
        // The same pattern is used by each of the proxy setters below: one engine update call,
        // success only on Updater_ReturnSuccessCte, and any exception logged and mapped to false.
        boolean retStatus = false;
        try {
            int proxyStatus = mainUpdater.updateProxyAuthentication(newProxyAuthentication);
            if (proxyStatus == UpdaterConstants.Updater_ReturnSuccessCte) {
                retStatus = true;
            }
        } catch (Exception ex) {
            LOG.error(UNEXPECTED_ERROR);
            LOG.trace(ex.getMessage());
        }
        return retStatus;
    }

    /**
     * Sets proxy login
     * @return True if succeeded otherwise False
     */
    private boolean setProxyLoginCommand(String newProxyLogin) {
        boolean retStatus = false;
        try {
            // Any non-success status from updateProxyLogin is reported as false without further
            // logging here.
            int proxyStatus = mainUpdater.updateProxyLogin(newProxyLogin);
            if (proxyStatus == UpdaterConstants.Updater_ReturnSuccessCte) {
                retStatus = true;
            }
        } catch (Exception ex) {
            LOG.error(UNEXPECTED_ERROR);
            LOG.trace(ex.getMessage());
        }
        return retStatus;
    }

    /**
     * Sets proxy password
     * @return True if succeeded otherwise False
     */
    private boolean setProxyPasswordCommand(String newProxyPassword) {
        boolean retStatus = false;
        try {
            int proxyStatus = mainUpdater.updateProxyPassword(newProxyPassword);
            if (proxyStatus == UpdaterConstants.Updater_ReturnSuccessCte) {
                retStatus = true;
            }
        } catch (Exception ex) {
            LOG.error(UNEXPECTED_ERROR);
            LOG.trace(ex.getMessage());
        }
        return retStatus;
    }

    /**
     * Sets proxy host
     * @return True if succeeded otherwise False
     */
    private boolean setProxyHostCommand(String newProxyHostName) {
        boolean retStatus = false;
        try {
            int proxyStatus = mainUpdater.updateProxyHostName(newProxyHostName);
            if (proxyStatus == UpdaterConstants.Updater_ReturnSuccessCte) {
                retStatus = true;
            }
        } catch (Exception ex) {
            LOG.error(UNEXPECTED_ERROR);
            LOG.trace(ex.getMessage());
        }
        return retStatus;
    }

    /**
     * Sets the proxy port number
     * @return True if succeeded otherwise False
     */
    private boolean setProxyPortCommand(String newProxyPortNumber) {
        boolean retStatus = false;
        try {
            // The raw port text goes to the engine; a non-numeric value is expected to come back
            // as a non-success status or an exception, and both yield false.
            int proxyStatus = mainUpdater.updateProxyPortNumber(newProxyPortNumber);
            if (proxyStatus == UpdaterConstants.Updater_ReturnSuccessCte) {
                retStatus = true;
            }
        } catch (Exception ex) {
            LOG.error(UNEXPECTED_ERROR);
            LOG.trace(ex.getMessage());
        }
        return retStatus;
    }

    /**
     * Sets the proxy type
     * @return True if succeeded otherwise False
     */
    private boolean setProxyTypeCommand(int newProxyType) {
        boolean retStatus = false;
        try {
            // Receives only codes already checked by the listener, so ProxyType_InvalidCte never
            // reaches updateProxyType from this class.
            int proxyStatus = mainUpdater.updateProxyType(newProxyType);
            if (proxyStatus == UpdaterConstants.Updater_ReturnSuccessCte) {
                retStatus = true;
            }
        } catch (Exception ex) {
            LOG.error(UNEXPECTED_ERROR);
            LOG.trace(ex.getMessage());
        }
        return retStatus;
    }

    /**
     * Check the file exists on disk and is a regular file
     * @param filePath path to the file to test
     * @return True if file exists and is a regular file otherwise False
     */
    private boolean isValidFilename(String filePath) {
        // Decides whether install treats its argument as a local file; false sends the string on
        // to the name decoders instead.
        boolean retStatus = false;
        try {
            // A string that is not a legal path on the default file system throws here; the
            // exception is logged at trace level only and the result stays false, so names such as
            // pack identifiers fall through quietly.
            Path dummyPath = FileSystems.getDefault().getPath(filePath);
            File dummyFile = dummyPath.toFile();
            // Both checks are needed: a directory exists but is not a file, so passing a folder
            // path is treated as a software name rather than a local file.
            if (dummyFile.exists() && dummyFile.isFile()) {
                retStatus = true;
            }
        } catch (Exception ex) {
            LOG.trace("Invalid file path " + ex.getMessage());
        }
        return retStatus;
    }
}
