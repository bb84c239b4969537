/*
 * Runs the updater's background job, which refreshes the local description of available software
 * and third-party packs from a server and reports the outcome to a parent listener through
 * property-change events. run dispatches on the update type given at construction. A full update
 * downloads and checks the updater definition archive, refreshes the pack control file, then walks
 * remote pack index files and their pdsc entries, downloading new or newer pdsc files and
 * recording their releases in the third-party definition file. The other types only check
 * connectivity, refresh the description, or register locally installed packs. The volatile stop
 * flag, set by stopLoad from another thread, is polled between steps so each stage can return
 * early.
 */
package com.st.microxplorer.plugins.updater.engine;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.components.pdscmanager.xml.PdscXmlConstants;
import com.st.components.pdscmanager.xml.common.Release;
import com.st.microxplorer.plugins.updater.gui.GuiConstants;
import com.st.microxplorer.plugins.updater.util.FileExtend;
import com.st.microxplorer.plugins.updater.util.UpdaterResources;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.xml.ComputerFile;
import com.st.microxplorer.plugins.updater.xml.FileInformation;
import com.st.microxplorer.plugins.updater.xml.PackComponent;
import com.st.microxplorer.plugins.updater.xml.Software;
import com.st.microxplorer.plugins.updater.xml.UpdaterFile;
import com.st.microxplorer.plugins.updater.xml.UpdtXmlConstants;
import com.st.microxplorer.plugins.updater.xml.indexes.CmsisPackIndexFile;
import com.st.microxplorer.plugins.updater.xml.indexes.pindexes.Pdsc;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LoadServerUpdatesThread class runs a thread job to load
 * all ST updates from server.
 *
 */
public class LoadServerUpdatesThread extends Thread implements GuiConstants, EngineConstants, UpdtXmlConstants, PdscXmlConstants
{
    static final Logger log = LogManager.getLogger(LoadServerUpdatesThread.class.getName());

    /**
     * Fixed once when the class loads; when true, a release build whose first description download
     * reports an older definition retries once from the alternate URL.
     */
    private static final boolean ALTERNATE_UPDATER_SERVER_URL_ENABLED;

    private UserPreferencesManager  userPreferencesMgr;
    private ServerAccessManage      serverAccess;
    private CheckConnectionManager  checkConnectionMgr;

    /**
     * May be null, so every dialog update below is guarded; most events on it carry a bar id (top
     * or bottom) as old value and the progress, text or flag as new value.
     */
    private PropertyChangeSupport   progressBarSignal;
    /**
     * Carries results to the parent object registered in the constructor; that object must
     * implement PropertyChangeListener or the constructor's cast throws.
     */
    private PropertyChangeSupport   parentSignal;
    /**
     * Fires Unzip_Cancel to the FileExtend archive that is attached only while one archive entry
     * is being inflated, so stopLoad can interrupt that step.
     */
    private PropertyChangeSupport   unzipSignal                     = null;

    List<FileInformation>           fileInfoList;

    private String                  updaterPathName;
    /**
     * Selects the job run performs; UPDATE_TYPE_FULL_UPDATE_FORCED also makes index and pdsc
     * downloads replace the local copies even when those are not older.
     */
    private int                     updateType              = UPDATE_TYPE_FULL_UPDATE_FORCED;
    /**
     * In debug mode the downloaded definition file is not version-checked for beta builds or for
     * the alternate URL.
     */
    private Boolean                 isDebugMode;

    /**
     * Collects the raw pdsc paths downloaded as new or newer during one run; for the server jobs
     * run then inserts the stop and control-flag states at slots 0 and 1, so the paths follow from
     * index 2.
     */
    private List<String>            tpPdscFileNameList      = new ArrayList<> ();
    private List<String>            newlyInstalledPdscFileNameList = null;  // List of locally available packs to append to installed list
    private UpdaterFile             thirdPartyDefinitionFile = null;        // List of installed packs as from file
    private ComputerFile            computerFile = null;                    // List of installed packs as from IDE communication

    /**
     * Written by stopLoad on a caller thread and read by the worker thread, hence volatile;
     * nothing in this class resets it, so once set every later step returns early.
     */
    private volatile boolean        stopLoad                = false;
    private boolean                 interactiveMode         = true;
    /**
     * Holds true when the last job or connection check succeeded, as assigned in run and
     * performConnectionCheckNoThread.
     */
    private boolean                 errStatus               = false;
    /**
     * Raised only when a full update has copied a new pack control file into the updater path;
     * sent to the parent as the second slot of the result list.
     */
    private boolean                 packControlFlagUpdated  = false;
    /**
     * Passed through unchanged as the new value of the LoadLocalFilesState and LoadFilesState
     * events.
     */
    private boolean                 notifySoftwareDownload  = false;

    /**
     * All four folder paths end with a slash, so file names taken from the server are appended to
     * them directly.
     */
    private String                  tempPathName;
    private String                  rawPdscPathName;
    private String                  indexDbPathName;
    private String                  thirdPartiesDbPathName;

    /**
     * Accepts any value starting with t or y in any case, for example True or yes; any other
     * value, or no setting at all, leaves the alternate URL disabled.
     */
    static
    {
        boolean     altUrlEnabled   = false;
        String      enableEnvResource = getEnvProperty("MX_UPDATER_ENABLE_ENV_URL_RESOURCE");

        if(enableEnvResource != null)
        {
            String      lower = enableEnvResource.toLowerCase();

            if(lower.startsWith("t") || lower.startsWith("y"))
            {
                altUrlEnabled = true;
            }
        }
        ALTERNATE_UPDATER_SERVER_URL_ENABLED = altUrlEnabled;
        log.trace("Alternate updater url " + ALTERNATE_UPDATER_SERVER_URL_ENABLED);
    }

    /**
     * Reads the environment or java property
     *
     * @return The property or null if not set.
     */
    private static final String getEnvProperty(String name)
    {
        String  envProperty = null;

        if(name != null)
        {
            // A Java system property takes precedence; the environment is read only when no
            // property of that name is set.
            envProperty = System.getProperty(name);
            if(envProperty == null)
            {
                envProperty = System.getenv(name);
            }
        }

        return envProperty;
    }

    /**
     * Checks that a file name resolved against a folder stays inside that folder.
     *
     * @return true if the resolved file is located below the folder.
     */
    private static boolean isInFolder(String folderName, String fileName)
    {
        try
        {
            // Both paths are made canonical so that dot-dot segments and links are resolved before
            // comparing. With folder /h/temp/, the name a/b.pdsc gives true, ../b.pdsc resolves
            // above the folder and gives false, and an empty name resolves to the folder itself,
            // which the equals test rejects.
            File    folder  = new File(folderName).getCanonicalFile();
            File    file    = new File(folderName, fileName).getCanonicalFile();
            return !file.equals(folder) && file.toPath().startsWith(folder.toPath());
        }
        catch(IOException ex)
        {
            // A path that cannot be made canonical counts as outside, so the caller skips that
            // file.
            return false;
        }
    }

    /**
     * Only stores the settings and prepares the folders; no download starts until the thread is
     * started. The pdsc, index and db folders under the user's home and a temp folder under the
     * updater path are created when missing.
     */
    public LoadServerUpdatesThread(Object parent,
            UserPreferencesManager userPreferencesManager,
            ComputerFile computerFile,
            int updateType,
            List<String> newlyInstalledPdscFileNameList,
            boolean isDebugMode,
            boolean interactiveMode,
            PropertyChangeSupport progressBarSignal)
    {
        super("updater-load-server-updates");
        this.userPreferencesMgr     = userPreferencesManager;
        this.computerFile           = computerFile;
        this.progressBarSignal      = progressBarSignal;
        this.isDebugMode            = isDebugMode;
        this.interactiveMode        = interactiveMode;
        this.newlyInstalledPdscFileNameList  = newlyInstalledPdscFileNameList;
        this.updateType             = updateType;


        // Two separate HTTP helpers: serverAccess serves downloads and size queries,
        // checkConnectionMgr only the connection check, whose timeouts can be overridden on their
        // own.
        serverAccess                = new ServerAccessManage(userPreferencesMgr);
        checkConnectionMgr          = new CheckConnectionManager(userPreferencesMgr);
        updaterPathName             = userPreferencesMgr.getUpdaterPath("");
        parentSignal                = new PropertyChangeSupport(this);
        parentSignal.addPropertyChangeListener((PropertyChangeListener)parent);

        // Backslashes become forward slashes so the concatenated paths below use a single
        // separator style.
        String          homeDir = System.getProperty("user.home").replace("\\", "/");
        File            file;

        //create the raw pdsc path if necessary
        rawPdscPathName             = homeDir + "/.stm32cubemx/thirdparties/pdsc/";
        file                        = new File(rawPdscPathName);
        if(!file.exists())
            file.mkdirs();

        unzipSignal                 = new PropertyChangeSupport(this);

        //create the index path if necessary
        indexDbPathName             = homeDir + "/.stm32cubemx/thirdparties/index/";
        file                        = new File(indexDbPathName);
        if(!file.exists())
            file.mkdirs();

        //create the database path if necessary
        thirdPartiesDbPathName      = homeDir + "/.stm32cubemx/thirdparties/db/";
        file                        = new File(thirdPartiesDbPathName);
        if(!file.exists())
            file.mkdirs();

        //create the temp path if necessary
        tempPathName         = updaterPathName + "temp/";
        file                        = new File(tempPathName);
        if(!file.exists())
            file.mkdirs();
    }

    /**
     * Callable from any thread: sets the flag polled by the worker, asks the server access manager
     * to stop its HTTP read, and tells any archive listening on unzipSignal to cancel inflating.
     */
    public void stopLoad()
    {
        log.debug("stop download requested.");
        stopLoad = true;
        serverAccess.stopReadHttpFile();
        unzipSignal.firePropertyChange("Unzip_Cancel", false, true);
    }

    /**
     * Meaningful only after run or performConnectionCheckNoThread has finished.
     */
    public boolean getErrorStatus()
    {
        return errStatus;
    }

    /**
     * Has an effect only when set before a local or new-pack job reaches its result event.
     */
    public void setNotifySoftwareDownload(boolean notifySoftwareDownload)
    {
        this.notifySoftwareDownload = notifySoftwareDownload;
    }

    /**
     * Runs the connection check on the caller's thread instead of through run, fires
     * ConnectionCheckResult to the parent and returns true when the check passed. A timeout of
     * zero keeps the manager's current timeouts; any other value is used for both timeout
     * arguments.
     */
    public boolean performConnectionCheckNoThread(int timeout)
    {
        errStatus = false;

        long dateStart = new Date().getTime();
        log.debug("Start of PerformConnectionCheckNoThread");

        if (timeout !=0)
        {
            log.debug("Override default http timeouts : " + timeout);
            checkConnectionMgr.setHttpTimeOut(timeout, timeout);
        }

        String softVersion = userPreferencesMgr.getSoftwareVersion () ;

        // The connection check can be skipped through an environment variable or a system property

        String skipConnectionTest = System.getenv("MX_UPDATER_CONNECTION_SKIP");
        if(skipConnectionTest == null)
        {
            skipConnectionTest = System.getProperty("MX_UPDATER_CONNECTION_SKIP");
        }

        if(skipConnectionTest != null)
        {
            log.debug("Skip connectionCheck is enabled with : " + skipConnectionTest);
            skipConnectionTest = skipConnectionTest.toLowerCase();
            if (skipConnectionTest.startsWith("t") || skipConnectionTest.startsWith("y"))
            {
                errStatus = true;
            }
            else
                errStatus = false;
        }
        else
        {
            log.debug("Skip connectionCheck is **NOT** enabled");
            errStatus = performUpdaterHttpAccessCheck(softVersion);
        }

        // The old value is always the opposite of the new one, so PropertyChangeSupport never
        // drops the event as unchanged.
        parentSignal.firePropertyChange("ConnectionCheckResult", Boolean.valueOf(!errStatus), Boolean.valueOf(errStatus));

        if(log.isDebugEnabled ())
        {
            long dateStop = new Date().getTime();
            log.debug("PerformConnectionCheckNoThread execution time : " + (dateStop - dateStart) + " ms.");
        }

        log.debug("End of PerformConnectionCheckNoThread");

        return errStatus;
    }

    /**
     * Resets the status flags, then performs the single job chosen by updateType. Any exception is
     * logged and reported as LoadUpdateResetState, so the parent still receives an event after a
     * failure.
     */
    @Override
    public void run ()
    {
        errStatus = false;
        packControlFlagUpdated = false;
        try
        {
            if(log.isDebugEnabled ())
                log.debug("Start of LoadServerUpdate Thread");
            long            dateStart   = new Date().getTime();

            // Old and new values differ so the event is always delivered.
            if(progressBarSignal != null)
                progressBarSignal.firePropertyChange("Dialog_WaitVisible", 0, 50);

            String softVersion = userPreferencesMgr.getSoftwareVersion () ;

            if (log.isDebugEnabled ())
                log.debug("UpdateType: " + updateType);

            // Cleared so entries from an earlier run are not reported again; the list object
            // itself is handed to the parent in LoadResutState.
            tpPdscFileNameList.clear();

            switch(updateType)
            {
            case UPDATE_TYPE_FULL_UPDATE:
            case UPDATE_TYPE_FULL_UPDATE_FORCED:
                // A stop request turns even a finished update into failure. The two state strings
                // are inserted after the work, ahead of the pdsc paths collected meanwhile; with
                // two downloaded files and a replaced control file the list reads false, true,
                // pathA, pathB.
                errStatus   = performFullUpdate(softVersion) && !stopLoad;
                tpPdscFileNameList.add(0, String.valueOf(stopLoad));
                tpPdscFileNameList.add(1, String.valueOf(packControlFlagUpdated));
                parentSignal.firePropertyChange("LoadResutState", tpPdscFileNameList, Boolean.valueOf(errStatus));
                break;

            case UPDATE_TYPE_CONNECTION_CHECK:
                // Only probes the server; packControlFlagUpdated was reset above, so slot 1 is
                // always false for this job.
                errStatus   = performUpdaterHttpAccessCheck(softVersion) && !stopLoad ;
                tpPdscFileNameList.add(0, String.valueOf(stopLoad));
                tpPdscFileNameList.add(1, String.valueOf(packControlFlagUpdated));
                parentSignal.firePropertyChange("LoadResutState", tpPdscFileNameList, Boolean.valueOf(errStatus));
                break;

            case UPDATE_TYPE_LOCAL_INTEGRITY:
                // The newly installed list keeps a marker at index 0 and paths from index 1, so a
                // size above 1 means at least one path to register; the list must be non-null for
                // the three local types.
                if (newlyInstalledPdscFileNameList.size() > 1)
                {
                    errStatus   = updateNewlyInstalledThirdPartyInformations(true);
                }
                // Reports completion only; the integrity result itself is kept in errStatus for
                // getErrorStatus.
                parentSignal.firePropertyChange("CheckIntegrityResultReset", Boolean.valueOf(true), Boolean.valueOf(false));
                break;

            case UPDATE_TYPE_LOCAL_UPDATE:
                if (newlyInstalledPdscFileNameList.size() > 1)
                {
                    errStatus   = updateNewlyInstalledThirdPartyInformations(true);
                }
                // The same list object is returned to the parent after its packs were recorded as
                // Manual.
                parentSignal.firePropertyChange("LoadLocalFilesState", newlyInstalledPdscFileNameList, Boolean.valueOf(notifySoftwareDownload));
                break;

            case UPDATE_TYPE_NEWTP_UPDATE:
                // Unlike the local update, releases are queried on the server and recorded without
                // the Manual status, and the result goes out as LoadFilesState.
                if (newlyInstalledPdscFileNameList.size() > 1)
                {
                    errStatus   = updateNewlyInstalledThirdPartyInformations(false);
                }
                parentSignal.firePropertyChange("LoadFilesState", newlyInstalledPdscFileNameList, Boolean.valueOf(notifySoftwareDownload));
                break;

            case UPDATE_TYPE_UPDATER_DESCRITION:
                // Refreshes only the updater description, without touching third-party data.
                errStatus   = performShortUpdate(softVersion) && !stopLoad;
                tpPdscFileNameList.add(0, String.valueOf(stopLoad));
                tpPdscFileNameList.add(1, String.valueOf(packControlFlagUpdated));
                parentSignal.firePropertyChange("LoadResutState", tpPdscFileNameList, Boolean.valueOf(errStatus));
                break;

            default:
                log.error("Unsupported CheckType action : " + updateType);
                parentSignal.firePropertyChange("LoadUpdateResetState", false, true);
                break;
            }

            if (log.isDebugEnabled ())
            {
                long dateStop = new Date().getTime();
                log.debug("LoadServerUpdate execution time : " + (dateStop - dateStart) + " ms.");
            }
            log.info("End of LoadServerUpdate Thread");
        }
        catch (Exception ex)
        {
            log.error("Unexpected exception LoadServerUpdate Thread" + ex.getMessage());
            parentSignal.firePropertyChange("LoadUpdateResetState", false, true);
            log.error("", ex);
        }
    }

    /**
     * Downloads the definition from the default URL; only a release version (no dash) that got
     * OLDER, while not stopped and with the alternate URL enabled, retries once from the alternate
     * URL, and that second result replaces the first. For example 6.3.0 getting OLDER retries,
     * 6.3.0-B1 does not.
     */
    private int performDescriptionUpdate(String softVersion)
    {
        int    errorCode  = downloadUpdaterFile(softVersion,  true);

        if(!stopLoad && errorCode == UPDATER_DEFINITION_OLDER && !softVersion.contains("-") && ALTERNATE_UPDATER_SERVER_URL_ENABLED)
        {
            errorCode = downloadUpdaterFile(softVersion, false);
        }

        return errorCode;
    }

    /**
     * Treats an older server definition as success because the local description is then kept;
     * download, unzip or read errors give failure.
     */
    private boolean performShortUpdate(String softVersion)
    {
        boolean                 retStatus   = false;
        int        errorCode;

        errorCode = performDescriptionUpdate(softVersion);

        switch(errorCode )
        {
        case UPDATER_DEFINITION_OK:
        case UPDATER_DEFINITION_OLDER:
            retStatus    = true;
            break;

        default:
            retStatus    = false;
            break;
        }

        return retStatus;
    }

    /**
     * Chains the third-party work only when the description update returned OK: the control file
     * refresh, the index and pdsc walk, then the scan for installed packs missing from the
     * definition file, each step guarded by the stop flag. The control file result does not affect
     * the returned status; an older definition counts as success without any third-party work.
     */
    private boolean performFullUpdate(String softVersion)
    {
        boolean                 retStatus   = false;
        int        errorCode;

        errorCode = performDescriptionUpdate(softVersion);

        // Re-enables the cancel button, which verifyUpdaterVersion disables while it extracts the
        // archive.
        progressBarEnableCancel(true);

        switch(errorCode )
        {
        case UPDATER_DEFINITION_OK:
            if(!stopLoad)
                updateThirdPartiesControlFile();

            if(!stopLoad)
                retStatus   = processThirdParties();

            if(!stopLoad && retStatus)
                retStatus   = processUnknownInstalledThirdParties();

            break;

        case UPDATER_DEFINITION_ERROR:
            log.warn("Updater definition download error.");
            retStatus   = false;
            break;

        case UPDATER_DEFINITION_OLDER:
            log.debug("Updater file too old, assume status ok");
            retStatus   = true;
            break;

        default:
            log.warn("Unexpected updater definition download error.");
            retStatus   = false;
            break;
        }

        return retStatus;
    }

    private boolean processUnknownInstalledThirdParties()
    {
        boolean         retStatus   = true;
        // Without installation data there is nothing to compare against, so the method reports
        // success.
        if(computerFile != null)
        {
            log.debug("Check for installed undefined ThirdParty packs ");
            if(thirdPartyDefinitionFile == null)
                readThirdPartyDefinitionFile();

            if(!stopLoad)
            {
                // Asks the installation data for install paths of packs the definition file does
                // not list; this replaces the list given to the constructor.
                newlyInstalledPdscFileNameList = computerFile.getUndefinedThirdPatiesInstallPathList(thirdPartyDefinitionFile);
                if(newlyInstalledPdscFileNameList != null && !newlyInstalledPdscFileNameList.isEmpty())
                {
                    log.debug("Adding Manually installed undefined ThirdParty packs ");
                    // Inserts the marker at index 0 that
                    // updateNewlyInstalledThirdPartyInformations skips, so its loop reaches every
                    // returned path.
                    newlyInstalledPdscFileNameList.add(0, "1");
                    retStatus = updateNewlyInstalledThirdPartyInformations(true);
                }
                else
                {
                    log.debug("No undefined ThirdParty packs detected.");
                }
            }
        }
        else
        {
            log.debug("No installation definiton found.");
        }
        return retStatus;
    }

    /**
     * Builds the archive URL from the server and root resources. For 6.99.0-B1 the .99. test gives
     * beta folder /Beta/6.99.0 and the dash sends it to the beta branch: server + /Beta/6.99.0 +
     * root + updaters.zip. For 6.3.0 the result is server + root + updaters.zip, with /Alt/
     * inserted before the file name when useDefaultUrl is false.
     */
    private String getUpdaterFileUrl(String softVersion, boolean useDefaultUrl)
    {
        String          servertUrl     = "";

        String          betaRootName   = "";
        String          rootName       = "";

        String          serverUrlResource   = UpdaterResources.getServerUrl();
        String          serverRootResource  = UpdaterResources.getRootUrl();

        if(softVersion.contains(".99."))
        {
            // The beta folder uses only the text before the first dash, so 6.99.0-B1 and 6.99.0-C2
            // share /Beta/6.99.0.
            int iIndex = softVersion.indexOf("-");
            if(iIndex != -1)
            {
                betaRootName =  "/Beta/" + softVersion.substring( 0, iIndex );
            }
            else
            {
                betaRootName =  "/Beta/" + softVersion ;
            }
        }

        // Each of the three branches under the dash test yields server + beta folder + root; a
        // version with .99. but no dash goes to the release branch and gets no beta folder.
        if (softVersion.contains( "-" ))        // check whether the SW is beta
        {
            if(softVersion.matches("(.*)(-[ACDEFGHIJKLMNOPQ])(.*)"))
            {
                rootName = serverUrlResource + betaRootName + serverRootResource ;
            }
            else
            {
                if (softVersion.contains("-B"))
                {
                    rootName = serverUrlResource + betaRootName  + serverRootResource;
                }
                else
                {
                    rootName = serverUrlResource + betaRootName + serverRootResource ;
                }
            }
        }
        else
        {
            rootName = serverUrlResource + serverRootResource ;

            if(!useDefaultUrl)
                rootName += "/Alt/";
        }

        servertUrl =  rootName + "updaters.zip";

        return servertUrl;
    }

    /**
     * Succeeds when the server returns anything other than HTTP_GET_SIZE_ERROR for the probe URL;
     * the probe is the URL configured in UpdaterResources or, when that is empty, the updater
     * archive URL for this version.
     */
    private boolean performUpdaterHttpAccessCheck(String softVersion)
    {
        boolean                 retStatus       = false;

        long        size                        = 0;

        String      errorMessage                = "";
        String      chekConnectionURL           = UpdaterResources.getUrl(6);

        if(chekConnectionURL.isEmpty())
        {
            chekConnectionURL = getUpdaterFileUrl(softVersion, true);
        }

        if(progressBarSignal != null)
        {
            progressBarSignal.firePropertyChange("Dialog_SetProgressVisible", TOP_PROGRESS_BAR, Boolean.valueOf(true));
            progressBarSignal.firePropertyChange("Dialog_SetProgress", TOP_PROGRESS_BAR, Integer.valueOf(0));
            progressBarSignal.firePropertyChange("Dialog_SetText", TOP_PROGRESS_BAR, "Connection Check on going ...");
        }

        size = checkConnectionMgr.getHttpFileSize(chekConnectionURL);
        if(size != HTTP_GET_SIZE_ERROR)
            retStatus   = true;

        if(!retStatus)
        {
            errorMessage = checkConnectionMgr.getErrorMessage();
        }

        if(progressBarSignal != null)
        {
            if(retStatus)
            {
                progressBarSignal.firePropertyChange("Dialog_SetProgress", TOP_PROGRESS_BAR, Integer.valueOf(100));
                progressBarSignal.firePropertyChange("Dialog_SetText", TOP_PROGRESS_BAR, "Connection Check Ok.");
            }
            else if(!errorMessage.isEmpty() && interactiveMode)
            {
                progressBarSignal.firePropertyChange("Dialog_SetErrorDialog", "Check Connection", errorMessage);
            }
        }

        return retStatus;
    }

    /**
     * Enable or disable the progress bar cancel button.
     *
     * @param state : boolean to enable or disable the cancel button.
     */
    private void progressBarEnableCancel(boolean state)
    {
        if(progressBarSignal != null)
            progressBarSignal.firePropertyChange("Dialog_SetCancelButton", !state, state);
    }

    /**
     * Downloads updaters.zip into the temp folder, inflates only the definition XML there and
     * passes it to verifyUpdaterVersion, which extracts the whole archive into the updater path
     * when it accepts it. Returns UPDATER_DEFINITION_OK, ERROR or OLDER.
     */
    private int downloadUpdaterFile(String softVersion, boolean useDefaultUrl)
    {
        String          errorMessage                = "";
        int             retValue                    = UPDATER_DEFINITION_OK;
        boolean         checkVersion                = true;

        String          serverFilePathName          = getUpdaterFileUrl(softVersion, useDefaultUrl);

        String          updaterFilePathName         = tempPathName + "updaters.zip";

        if(progressBarSignal != null)
        {
            progressBarSignal.firePropertyChange("Dialog_SetProgressVisible", TOP_PROGRESS_BAR, Boolean.valueOf(true));
            progressBarSignal.firePropertyChange("Dialog_SetProgress", TOP_PROGRESS_BAR, Integer.valueOf(0));
            progressBarSignal.firePropertyChange("Dialog_SetText", TOP_PROGRESS_BAR, "Check Server for updates on going ...");
        }

        progressBarEnableCancel(true);

        int         downloadStatus          = serverAccess.readHttpFile(serverFilePathName, updaterFilePathName, 0.0F, progressBarSignal);
        // Any status other than HTTP_READ_SUCCESS is mapped to ERROR, which skips the unzip and
        // version steps below.
        if(downloadStatus != HTTP_READ_SUCCESS)
            retValue = UPDATER_DEFINITION_ERROR;

        if(progressBarSignal != null)
            progressBarSignal.firePropertyChange("Dialog_SetProgress", TOP_PROGRESS_BAR, Integer.valueOf(50));

        log.trace("status after download  " + retValue);

        if( retValue == UPDATER_DEFINITION_OK)
        {
            FileExtend       zipFile         = new FileExtend(updaterFilePathName, true);

            // The archive listens on unzipSignal only for the duration of this inflate, so
            // Unzip_Cancel from stopLoad reaches it; removing it afterwards keeps later cancels
            // from reaching a finished archive.
            unzipSignal.addPropertyChangeListener(zipFile);
            if(zipFile.deflateEntry("STMUpdaterDefinitions.xml", tempPathName) == null)
                retValue = UPDATER_DEFINITION_ERROR;
            unzipSignal.removePropertyChangeListener(zipFile);
        }

        log.trace("status after unzip  " + retValue);

        if( retValue != UPDATER_DEFINITION_OK)
        {
            // The message comes from the server access manager even when the failure was in the
            // unzip step.
            errorMessage = serverAccess.getErrorMessage();
        }

        if( retValue == UPDATER_DEFINITION_OK)
        {
            // Version checking stays on for release builds from the default URL; for beta builds
            // or the alternate URL it is skipped only in debug mode.
            if(softVersion.contains( "-" ) || !useDefaultUrl)
                checkVersion = !isDebugMode;

            log.debug("verify updater version " + checkVersion);

            int updaterVersionStatus            = verifyUpdaterVersion(softVersion, tempPathName, checkVersion );

            log.trace("status after verify updater version  " + updaterVersionStatus);

            // Only a release build on the default URL adopts the verification result; for beta
            // builds or the alternate URL retValue stays OK whatever verification returned, though
            // the archive was extracted only when verification gave OK.
            if(!softVersion.contains( "-" ) && useDefaultUrl)
                retValue = updaterVersionStatus;
        }

        if(progressBarSignal != null)
        {
            if( retValue == UPDATER_DEFINITION_OK)
            {
                progressBarSignal.firePropertyChange("Dialog_SetProgress", TOP_PROGRESS_BAR, Integer.valueOf(100));
                progressBarSignal.firePropertyChange("Dialog_SetText", TOP_PROGRESS_BAR, "Download Updater Description File OK");
            }
            else if(!errorMessage.isEmpty() && interactiveMode && !stopLoad)
            {
                progressBarSignal.firePropertyChange("Dialog_SetErrorDialog", "Download Updater File", errorMessage);
            }
        }

        return retValue;
    }

    /**
     * Compares the running version's release number with that of the first software entry in the
     * inflated definition file: a current number lower than or equal to the server's gives OK, a
     * higher one gives OLDER, and an unreadable file or missing entry keeps ERROR. With
     * checkVersion false the file is accepted without reading it. Only OK leads on to extraction.
     */
    private int verifyUpdaterVersion( String softVersion, String updaterTempPathName, boolean checkVersion )
    {
        int                 retValue            = UPDATER_DEFINITION_ERROR;

        if(checkVersion )
         {
            log.trace("Check version software version : " + softVersion);
            long            currentVersion      = new Software(softVersion, "").getReleaseNumber();

            log.trace("Check version current version : " + currentVersion);
            UpdaterFile     updater             = new UpdaterFile();

            if(updater.readFile(updaterTempPathName + "STMUpdaterDefinitions.xml"))
            {
                Software        software        = updater.getSoftware(0);

                if(software != null)
                {
                    long            updaterVersion  = software.getReleaseNumber();
                    log.trace("Get latest software version from downloaded updater file : " + updaterVersion);

                    if(currentVersion <= updaterVersion )
                    {
                        log.trace("current version < latest software version ==> Replace updater file");
                        retValue = UPDATER_DEFINITION_OK;
                    }
                    else
                    {
                        log.trace("current version > latest software version ==> No Overwrite");
                        retValue = UPDATER_DEFINITION_OLDER;
                    }
                }
                else
                {
                    log.trace("No latest software version ");
                }
            }
            else
            {
                log.warn("Error reading file: " + "STMUpdaterDefinitions.xml");
            }
        }
        else
        {
            log.trace("Checkversion is off ");
            retValue = UPDATER_DEFINITION_OK;
        }

        if(retValue == UPDATER_DEFINITION_OK)
        {
            log.trace("extracting updaters.zip in target path");

            // Cancel is disabled while the archive is extracted into the updater path;
            // performFullUpdate turns it back on.
            progressBarEnableCancel(false);

            FileExtend      file        = new FileExtend(updaterTempPathName + "updaters.zip", true);

            // Extracts the full archive, not just the definition file, into the updater path; a
            // failed extraction downgrades OK to ERROR.
            if(!file.unzip(updaterPathName,  null))
            {
                retValue = UPDATER_DEFINITION_ERROR;
            }
        }

        return retValue;
    }


    private boolean readThirdPartyDefinitionFile()
    {
        boolean                 retStatus               = false;

        // A fresh object always replaces the cached one, so callers test for null first to avoid
        // discarding entries added earlier in the run.
        thirdPartyDefinitionFile = new UpdaterFile();
        File packDefinitionFile  = new File(thirdPartiesDbPathName + "updaterThirdParties.xml");

        if(packDefinitionFile.exists() && packDefinitionFile.isFile())
        {
            retStatus  = thirdPartyDefinitionFile.readFile(thirdPartiesDbPathName + "updaterThirdParties.xml");
            // A read failure clears what was read, so later steps start from a cleared list rather
            // than a partial one.
            if(!retStatus)
            {
                log.warn("Error reading file: " + "updaterThirdParties.xml");
                thirdPartyDefinitionFile.clear();
            }
        }
        else
        {
            log.warn("File does not exist: " + "updaterThirdParties.xml");
        }
        return retStatus;
    }

    private boolean writeThirdPartyDefinitionFile()
    {
        boolean                 retStatus           = false;

        // Sorts the third-party list before writing so the file order does not depend on the order
        // in which packs were processed; thirdPartyDefinitionFile must already be set by a read.
        thirdPartyDefinitionFile.sortThirdPartyList();
        retStatus = thirdPartyDefinitionFile.createFile(thirdPartiesDbPathName + "updaterThirdParties.xml");
        return retStatus;
    }

    /**
     * Registers the first pdsc found in each pack folder listed from index 1 on, since index 0
     * holds a marker. Entries that are not existing directories, or hold no pdsc, are skipped.
     * Only the first release of each pdsc is recorded; manualMode tags it Manual and skips the
     * server size query. The definition file is written unless stopped.
     */
    private boolean updateNewlyInstalledThirdPartyInformations(boolean manualMode)
    {
        boolean                 retStatus               = true;
        int                     size                    = newlyInstalledPdscFileNameList.size();

        if(log.isDebugEnabled ())
            log.debug("Updating locally loaded packs ");

        if(thirdPartyDefinitionFile == null)
            readThirdPartyDefinitionFile();

        int index = 1;
        while(index < size && !stopLoad)
        {
            String  pdscpathName = newlyInstalledPdscFileNameList.get(index++);

            File pdscDir = new File(pdscpathName);
            if(pdscDir != null && pdscDir.exists() && pdscDir.isDirectory())
            {
                // When a folder holds several pdsc files only the first returned is used; a null
                // result from listFiles is handled like an empty folder.
                File[]  pdscFileList= pdscDir.listFiles(Utils.PDSC_FILTER);
                if(pdscFileList != null && pdscFileList.length != 0)
                {
                    if(log.isDebugEnabled ())
                        log.debug("Updating locally loaded pdsc " + pdscFileList[0].getAbsolutePath());
                    addUpdaterFile(thirdPartyDefinitionFile, pdscFileList[0].getAbsolutePath(), false, manualMode);
                }
                else
                {
                    if(log.isDebugEnabled ())
                        log.debug("No pdsc in pack");
                }
            }
        }
        if(retStatus && !stopLoad)
            writeThirdPartyDefinitionFile();

        return retStatus;
    }

    /**
     * Walks the index URLs from the updater definition and then the user's own vidx file, adding
     * new or newer pdsc files and their releases to the definition file, which is written only
     * when neither stop nor a read failure intervened. The bottom bar is set to 100 in every case.
     */
    private boolean processThirdParties()
    {
        boolean                 retStatus               = true;

        if(!stopLoad && thirdPartyDefinitionFile == null)
            readThirdPartyDefinitionFile();

        if(!stopLoad)
        {
            UpdaterFile             updater             = new UpdaterFile();
            // Reads the definition set that verifyUpdaterVersion extracted into the updater path,
            // not the copy inflated into the temp folder.
            retStatus  = updater.readFile(updaterPathName + "STMUpdaterDefinitions.xml");
            if(!stopLoad && retStatus)
            {
                processThirdPartyUpdaterIndexUrls(updater);
                // User-defined index files are stored in the index folder, while those from the
                // updater definition go into the updater path.
                processThirdPartyUserDefinedUrls(thirdPartiesDbPathName + "userThirdParties.vidx");
            }
        }

        if(!stopLoad && retStatus)
            writeThirdPartyDefinitionFile();

        if(progressBarSignal != null)
        {
            progressBarSignal.firePropertyChange("Dialog_SetProgress", BOTTOM_PROGRESS_BAR, Integer.valueOf(100));
        }

        return retStatus;
    }

    /**
     * Downloads the pack control file named in the updater definition into the temp folder, copies
     * it into the updater path and raises packControlFlagUpdated. Returns the definition read
     * status when no valid control file name is given, otherwise the download status.
     */
    private boolean updateThirdPartiesControlFile()
    {
        boolean                 retStatus               = false;

        String                  fullControlFileName     = "";
        UpdaterFile             updater                 = new UpdaterFile();

        retStatus  = updater.readFile(updaterPathName + "STMUpdaterDefinitions.xml");
        if(retStatus)
        {
            String      controlFileUrl      = updater.getThirdPartyControlUrl();
            String      controlFileName     = updater.getThirdPartyControlFileName();

            // The server-supplied name must be non-empty and stay inside both the temp and the
            // updater folders, since it is appended to both paths below.
            if(!controlFileName.isEmpty() && isInFolder(tempPathName, controlFileName) && isInFolder(updaterPathName, controlFileName))
            {
                if(progressBarSignal != null)
                {
                    progressBarSignal.firePropertyChange("Dialog_SetProgressVisible", TOP_PROGRESS_BAR, Boolean.valueOf(true));
                    progressBarSignal.firePropertyChange("Dialog_SetProgress", TOP_PROGRESS_BAR, Integer.valueOf(0));
                    progressBarSignal.firePropertyChange("Dialog_SetText", TOP_PROGRESS_BAR, "Download Updater Control File");
                }

                String      tmpFileName             = tempPathName + controlFileName;
                int         downloadStatus          = serverAccess.readHttpFile(controlFileUrl, tmpFileName, 0.0F , progressBarSignal);

                // A stop request during the download counts as failure, so nothing is copied.
                retStatus = ((downloadStatus == HTTP_READ_SUCCESS) && !stopLoad);

                if(retStatus)
                {
                    FileExtend   tmpFile            = new FileExtend(tmpFileName);

                    fullControlFileName = updaterPathName + "/" + controlFileName;
                    File         actualFile         = new File(fullControlFileName);
                    if(actualFile.exists() && actualFile.isFile())
                    {
                        retStatus = true;
                    }

                    if(retStatus)
                    {
                        // The copy runs whether or not a previous control file existed, and the
                        // flag is raised without checking the copy result.
                        tmpFile.copy(fullControlFileName, null);
                        packControlFlagUpdated = true;
                        log.debug("Updated pack control file " + fullControlFileName);
                    }

                    try
                    {
                        // The temp file is deleted after copying; a failure there is only logged.
                        tmpFile.delete();
                    }
                    catch(Exception ex)
                    {
                        log.warn("Cannot cleanup tmp control file ");
                    }
                }

                if(progressBarSignal != null)
                    progressBarSignal.firePropertyChange("Dialog_SetProgress", TOP_PROGRESS_BAR, Integer.valueOf(100));
            }
        }

        return retStatus;
    }

    /**
     * Handles the user's own vidx file in two passes: first each pack index URL it lists is
     * downloaded into the index folder and its entries processed, then the pdsc entries listed
     * directly in the vidx are processed. When the vidx file cannot be read nothing happens. New
     * or newer pdsc files are appended to the result list and recorded with all their releases.
     */
    private void processThirdPartyUserDefinedUrls(String vidxFileName)
    {
        CmsisPackIndexFile         cmsisPackIndexFile    = new CmsisPackIndexFile();
        boolean                    retStatus               = false;
        boolean logDebug = log.isDebugEnabled();

        retStatus = cmsisPackIndexFile.readFile(vidxFileName, 0xFFFF);

        if(!stopLoad && retStatus)
        {
            // process all ids in the index file
            List<String>               indexUrlsList        = cmsisPackIndexFile.getPackIndexUrlList();

            for(String packIndexUrl : indexUrlsList)
            {
                if(stopLoad)
                {
                    // A stop here skips the second pass as well, because that pass checks the flag
                    // before each entry.
                    break;
                }

                if(logDebug)
                    log.debug("Processing ThirdParty index url " + packIndexUrl);

                String  targetFileName = updateThirdPartyPidxFile(packIndexUrl, indexDbPathName);
                if(!targetFileName.isEmpty())
                {
                    if(logDebug)
                        log.debug("ThirdParty index url requires update");

                    retStatus = processPackIndexEntries(targetFileName);
                }
                else
                {
                    if(logDebug)
                        log.debug("ThirdParty index url is not requiring update");
                }
            }

            // process all pdsc entries of the index file
            List<Pdsc>              pdscList    = cmsisPackIndexFile.getPdscIndexList(true);

            for(Pdsc pdsc : pdscList)
            {
                if( stopLoad)
                {
                    // Returning at once leaves the definition file unwritten, since
                    // processThirdParties checks the flag before writing.
                    return;
                }

                String      updatedPdscFileName = processPdscEntry(pdsc);
                if(!updatedPdscFileName.isEmpty())
                {
                    // This is a new or modified file
                    int index = tpPdscFileNameList.size();
                    tpPdscFileNameList.add(index, updatedPdscFileName);
                    addUpdaterFile(thirdPartyDefinitionFile, updatedPdscFileName, true, false);
                }
            }
        }

    }

    /**
     * Returns the path of the stored index file when it was replaced, or an empty string when it
     * was rejected, not downloaded, not replaced, or the load was stopped. The file name is taken
     * from the URL and must stay inside both the temp and the target folders.
     */
    private String updateThirdPartyPidxFile(String pidxFileUrl, String targetPath)
    {
        boolean             retStatus               = false;

        String              updatedFilename         = "";

        retStatus = Utils.chekAndCreateFolder(targetPath);
        String              indexFileName           = Utils.getFilenameFromUrl(pidxFileUrl);
        if(retStatus && !indexFileName.isEmpty() && isInFolder(tempPathName, indexFileName) && isInFolder(targetPath, indexFileName))
        {
            String tmpFileName = tempPathName + indexFileName;
            int downloadStatus = serverAccess.readHttpFile(pidxFileUrl, tmpFileName, 0.0F, progressBarSignal);

            retStatus = ((downloadStatus == HTTP_READ_SUCCESS) && !stopLoad);

            if(retStatus)
            {
                FileExtend tmpFile = new FileExtend(tmpFileName);
                updatedFilename = targetPath + "/" + indexFileName;

                // The download replaces the stored copy only when CmsisPackIndexFile.isOlderThan
                // reports true for the stored and downloaded files, or always on a forced full
                // update.
                retStatus =  CmsisPackIndexFile.isOlderThan(updatedFilename, tmpFileName);

                if(!stopLoad && (retStatus || updateType == UPDATE_TYPE_FULL_UPDATE_FORCED))
                {
                    retStatus = tmpFile.copy(updatedFilename, null);
                    log.debug("Updated index file " + updatedFilename);
                }
                try
                {
                    tmpFile.delete();
                }
                catch(Exception ex)
                {
                    log.warn("Cannot cleanup tmp index file ");
                }
            }
            else
            {
                log.debug("Error downloading index file");
            }
        }
        else
        {
            log.error("Invalid URL to download third party index file.");
        }

        // Any failure or stop collapses to an empty string, which callers read as nothing to
        // process.
        if(!retStatus || stopLoad)
            updatedFilename = "";

        return updatedFilename;
    }

    /**
     * Downloads each index file listed in the updater definition into the updater path and
     * processes the pdsc entries of every file that was replaced. The top bar shows how many URLs
     * are done.
     */
    private void processThirdPartyUpdaterIndexUrls(UpdaterFile updaterFile)
    {

        int         index               = 0;
        boolean     logDebug            = log.isDebugEnabled();

        if(progressBarSignal != null)
        {
            progressBarSignal.firePropertyChange("Dialog_SetProgressVisible", BOTTOM_PROGRESS_BAR, Boolean.valueOf(true));
            progressBarSignal.firePropertyChange("Dialog_SetProgress", TOP_PROGRESS_BAR, Integer.valueOf(1));
            progressBarSignal.firePropertyChange("Dialog_SetProgress", BOTTOM_PROGRESS_BAR, Integer.valueOf(0));
            progressBarSignal.firePropertyChange("Dialog_SetText", BOTTOM_PROGRESS_BAR, "Check Server for Packs updates on going ...");
        }

        List<String>        indexUrlList        = updaterFile.getThirdPartyIndexUrlList();

        int maxList = indexUrlList.size();

        for(String indexUrl : indexUrlList)
        {
            if(logDebug)
                log.debug("Processing ThirdParty index url " + indexUrl);

            String  targetFileName = updateThirdPartyPidxFile(indexUrl, updaterPathName);
            if(!targetFileName.isEmpty())
            {
                if(logDebug)
                    log.debug("ThirdParty index url requires update");
                processPackIndexEntries(targetFileName);
            }
            else
            {
                if(logDebug)
                    log.debug("ThirdParty index url is not requiring update");
            }

            if(progressBarSignal != null)
            {
                // The percentage is computed before index is incremented, so with four URLs the
                // bar reads 0, 25, 50 and 75; processThirdParties later shows 100 on the bottom
                // bar.
                progressBarSignal.firePropertyChange("Dialog_SetProgress", TOP_PROGRESS_BAR, Integer.valueOf(index * 100 / maxList));
                index++;
            }

            // The stop check comes after the current URL is fully processed, so one index file is
            // always finished before leaving.
            if(stopLoad)
                break;
        }
    }

    /**
     * Reads a stored index file and processes each of its pdsc entries, advancing the bottom bar
     * per entry. Returns the read status; a stop request returns early with it.
     */
    private boolean processPackIndexEntries(String packIndexFileName)
    {
        boolean                 retStatus           = true;
        boolean                 logDebug      = log.isDebugEnabled();

        if(logDebug)
            log.debug("Processing pidx index file: " + packIndexFileName);

        CmsisPackIndexFile      pidxFile            = new CmsisPackIndexFile();
        retStatus = pidxFile.readFile(packIndexFileName, 0xFFFF);
        if(retStatus)
        {
            if(progressBarSignal != null)
            {
                String baseName     = new File(packIndexFileName).getName();
                progressBarSignal.firePropertyChange("Dialog_SetText", BOTTOM_PROGRESS_BAR, "Check index file " + baseName);
            }
            List<Pdsc> notDeprecatedPdscList = pidxFile.getPdscIndexList(true);
            int pdscListSize = notDeprecatedPdscList.size();
            int currIndex = 0;

            for(Pdsc pdsc : notDeprecatedPdscList)
            {
                if(stopLoad)
                {
                    return retStatus;
                }

                String updatedPdscFileName = processPdscEntry(pdsc);
                if(!updatedPdscFileName.isEmpty())
                {
                    // This is a new or modified file
                    int index = tpPdscFileNameList.size();
                    tpPdscFileNameList.add(index, updatedPdscFileName);
                    addUpdaterFile(thirdPartyDefinitionFile, updatedPdscFileName, true, false);
                }

                if(progressBarSignal != null)
                {
                    currIndex++;
                    // With eight entries the bar reads 12, 25, 37, 50 and so on up to 100, by
                    // integer division; the loop only runs when the list is non-empty, so
                    // pdscListSize is never zero here.
                    progressBarSignal.firePropertyChange("Dialog_SetProgress", BOTTOM_PROGRESS_BAR, Integer.valueOf(currIndex * 100 / pdscListSize));
                }
            }
        }
        else
        {
            log.error("Error while reading indexfile : " + packIndexFileName);
        }

        return retStatus;
    }

    /**
     * Downloads a pdsc when it is missing locally, cannot be read, is older than the index entry,
     * or on a forced update. Returns the final raw pdsc path when the download and copy succeeded,
     * otherwise an empty string.
     */
    private String processPdscEntry(Pdsc pdscEntry)
    {
        String                  finalPdscFileName   = "";
        boolean                 logDebug            = log.isDebugEnabled();

        PdscPackages            pdscPackage         = new PdscPackages();
        PdscPackages            pdscPackageCopy     = new PdscPackages();

        boolean                 updateRequired      = true;

        String                  pdscFileName        = pdscEntry.getPdscFilename();

        if(logDebug)
            log.debug("Processing pdsc : " + pdscFileName);

        // A null name, or one that would resolve outside the raw pdsc or temp folder, is rejected
        // before any file access.
        if(pdscFileName == null || !isInFolder(rawPdscPathName, pdscFileName) || !isInFolder(tempPathName, pdscFileName))
        {
            log.warn("Invalid pdsc file name: " + pdscFileName);
            return finalPdscFileName;
        }

        FileExtend previousFile = new FileExtend(rawPdscPathName + pdscFileName);

        if(previousFile.exists() && previousFile.isFile())
        {
            // pdsc already exists, need to check its version
            if(pdscPackage.checkPdscSchema(rawPdscPathName + pdscFileName) && pdscPackage.readFile(rawPdscPathName + pdscFileName, 1))
            {
                String          pdscVersion         = pdscPackage.getLatestReleaseVersion();
                // Only when the index entry is not newer than the latest release in the local file
                // is the download skipped, except on a forced update.
                if(!pdscEntry.isNewerThan(pdscVersion))
                {
                    if(logDebug)
                        log.debug("Not a newer pdsc version.");
                    updateRequired = false;
                }
            }
            else
            {
                if(logDebug)
                    log.debug("Existing pdsc schema invalid or error during pdsc read.");
            }
        }
        else
        {
            // does not exist yet, download it
            if(logDebug)
                log.debug("Pdsc not yet present.");
        }

        if(!stopLoad && (updateRequired || updateType == UPDATE_TYPE_FULL_UPDATE_FORCED))
        {
            if(logDebug)
                log.debug("Pdsc new or modified " + pdscFileName);

            String  temporaryPdscFileName   = tempPathName + pdscFileName;
            finalPdscFileName               = rawPdscPathName + pdscFileName;

            int  downloadStatus    = serverAccess.readHttpFile(pdscEntry.getFullUrl(), temporaryPdscFileName, 0.0F, progressBarSignal);

            updateRequired = ((downloadStatus == HTTP_READ_SUCCESS) && !stopLoad);
            if(updateRequired)
            {
                FileExtend loadedFile = new FileExtend(temporaryPdscFileName);
                // The result of copying to the plain name decides the return value; the versioned
                // copy below does not affect it.
                updateRequired = loadedFile.copy(finalPdscFileName, null);

                if(pdscPackageCopy.readFile(temporaryPdscFileName, 1))
                {
                    // A second copy is stored under the versioned name read from the downloaded
                    // pdsc, after deleting any file already there, so the content is kept under
                    // both the plain and the versioned name.
                    String              versionedPdscName   = pdscPackageCopy.getPdscFileNameVersionned();
                    String              copiedPdscFileName  = rawPdscPathName + versionedPdscName;
                    if(!copiedPdscFileName.isEmpty() && isInFolder(rawPdscPathName, versionedPdscName))
                    {
                        File dest = new File(copiedPdscFileName);
                        if(dest.exists() && dest.isFile())
                        {
                            try
                            {
                                dest.delete();
                            }
                            catch(Exception ex)
                            {
                                log.warn("Cannot cleanup file " + copiedPdscFileName);
                            }
                        }
                        loadedFile.copy(copiedPdscFileName, null);
                    }
                }
                try
                {
                    // The temp file is deleted once both copies are made; a failure there is only
                    // logged.
                    loadedFile.delete();
                }
                catch(Exception ex)
                {
                    log.warn("Cannot cleanup file " + pdscFileName);
                }
            }
            else
            {
                if(logDebug)
                    log.debug("Error during pdsc index download: " + pdscFileName);

                // A failed or stopped download returns an empty string, so the entry is not
                // reported as updated.
                updateRequired = false;
            }

        }

        if(!updateRequired)
            finalPdscFileName = "";
        return finalPdscFileName;
    }

    /**
     * Builds one PackComponent per release of the given pdsc and adds it to updaterFile, with the
     * top bar tracking the releases processed. For server packs each release is added only if a
     * size query does not fail fatally; manual packs skip the query and keep any status already
     * recorded for the same pack. createAllReleaseVersion false limits the work to the first
     * release.
     */
    private void addUpdaterFile(UpdaterFile updaterFile,
                                String pdscFilePathName,
                                boolean createAllReleaseVersion,
                                boolean manuallyAdded)
    {
        Integer              progressCount       = 1;
        int                  counter             = 0;
        int                  index               = 0;
        boolean              logDebug            = log.isDebugEnabled();

        if(logDebug)
            log.debug("Add thirdpaty pack description in updater: " + pdscFilePathName);

        PdscPackages        pdscPackage         = new PdscPackages();
        pdscPackage.readFile(pdscFilePathName, 1);

        List<Release> releaseList = pdscPackage.getReleaseList();

        int releaseListSize = releaseList.size();

        if(progressBarSignal != null)
        {
            String packName = pdscPackage.getPackName();
            progressBarSignal.firePropertyChange("Dialog_SetText", TOP_PROGRESS_BAR, "Check Pack Releases for " + packName);
            progressBarSignal.firePropertyChange("Dialog_SetProgress", TOP_PROGRESS_BAR, progressCount);
        }

        for( ; !stopLoad && index < releaseListSize; index++)
        {
            Release release = releaseList.get(index);

            if(release != null)
            {
                try
                {
                    PackComponent   thirdPartyPack  = new PackComponent(pdscPackage, release, updaterFile);
                    if(manuallyAdded)
                    {
                        thirdPartyPack.setStatus("Manual");
                    }

                    if(logDebug)
                        log.debug("Add thirdpaty pack release " + release.getVersion());

                    String url = thirdPartyPack.getPatchFileUrl();
                    FileInformation fileInfo ;

                    // A patch URL is preferred; when the pack has none, the full release file and
                    // its information are used instead.
                    if(url.isEmpty())
                    {
                        url = thirdPartyPack.getReleaseFileUrl();
                        fileInfo = thirdPartyPack.getReleaseFileInformation();
                    }
                    else
                    {
                        fileInfo = thirdPartyPack.getPatchFileInformation();
                    }
                    // Manual packs keep HTTP_GET_SIZE_UNAVAILABLE, so they pass the add test below
                    // without any network access.
                    long            fileSize = HTTP_GET_SIZE_UNAVAILABLE;
                    if(!manuallyAdded)
                    {
                        fileSize = serverAccess.getHttpFileSize(url);
                        if(fileSize != HTTP_GET_SIZE_ERROR)
                        {
                            if(logDebug)
                                log.debug("Pack is available on web server ");
                            fileInfo.setSizeBytes(fileSize);
                        }
                        else if(!serverAccess.isFatalError())
                        {
                            if(logDebug)
                            {
                                log.debug("Pack maybe available on web server (size not available) ");
                            }
                            fileSize = HTTP_GET_SIZE_UNAVAILABLE;
                        }
                        else
                        {
                            if(logDebug)
                                log.debug("Pack is not available on web server ");
                        }
                    }

                    if(manuallyAdded || fileSize != HTTP_GET_SIZE_ERROR)
                    {
                        if(manuallyAdded)
                        {
                            // A manual entry that matches an existing one keeps the existing
                            // status instead of Manual.
                            PackComponent existingThirdPartyPack = updaterFile.getThirdParty(thirdPartyPack);

                            if(existingThirdPartyPack != null)
                            {
                                String existingStatus = existingThirdPartyPack.getStatus();
                                thirdPartyPack.setStatus(existingStatus);
                            }
                        }

                        if(!stopLoad)
                            updaterFile.addThirdParty(thirdPartyPack);
                    }
                }
                catch(IllegalArgumentException ex)
                {
                    // release rejected, not added
                }
            }

            if(progressBarSignal != null)
            {
                counter++;
                // With three releases the bar reads 33, 66 and 100; the loop only runs for a
                // non-empty list, so the division never uses zero.
                progressCount = counter * 100 / releaseListSize;
                progressBarSignal.firePropertyChange("Dialog_SetProgress", TOP_PROGRESS_BAR, progressCount);
            }

            if(!createAllReleaseVersion)
            {
                // Setting index to the list size ends the loop after the increment, so only the
                // first release is recorded.
                index = releaseListSize;
            }
        }

        if(progressBarSignal != null)
        {
            // The bar is set to 100 even when the loop stopped early or the list was empty.
            progressCount = 100;
            progressBarSignal.firePropertyChange("Dialog_SetProgress", TOP_PROGRESS_BAR, progressCount);
        }
    }

}
