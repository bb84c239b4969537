/*
 * Downloads, verifies and installs the packages a user selected in the updater, on a worker thread
 * of its own. buildFileInfoList turns each selected firmware, database, software or pack object
 * into FileInformation entries, ordered so that every dependency comes before the entry that needs
 * it. loadAllFiles then walks that list and takes each entry through download, MD5 check, PDSC
 * schema check, license acceptance, unzip and, for firmware, a move from a temporary folder into
 * the repository, recording a status code on the entry. displayResults turns those codes into GUI
 * text, and run sends the outcome to the parent listener. Schema and license decisions come back
 * through propertyChange into volatile flags, while stopLoad, called from another thread, sets a
 * stop flag that each stage checks.
 */
package com.st.microxplorer.plugins.updater.engine;

import com.st.components.pdscmanager.xml.PdscXmlConstants;
import com.st.microxplorer.plugin.PluginViewConstants;
import com.st.microxplorer.plugins.updater.gui.GuiConstants;
import com.st.microxplorer.plugins.updater.util.CmsisPacksFileManager;
import com.st.microxplorer.plugins.updater.util.FileExtend;
import com.st.microxplorer.plugins.updater.util.FirmwarePacksFileManager;
import com.st.microxplorer.plugins.updater.util.PacksFileManager;
import com.st.microxplorer.plugins.updater.util.SwUpgPacksFileManager;
import com.st.microxplorer.plugins.updater.util.UpdaterResources;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.xml.ComputerFile;
import com.st.microxplorer.plugins.updater.xml.DataBase;
import com.st.microxplorer.plugins.updater.xml.FileInformation;
import com.st.microxplorer.plugins.updater.xml.Firmware;
import com.st.microxplorer.plugins.updater.xml.PackComponent;
import com.st.microxplorer.plugins.updater.xml.Software;
import com.st.microxplorer.plugins.updater.xml.UpdaterFile;
import com.st.microxplorer.plugins.updater.xml.UpdtXmlConstants;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs as its own thread and also listens for the PdscSchemaCheckResult and LicenseAgreementResult
 * events that the parent sends back after a check request.
 */
public class LoadServerPackagesThread extends Thread
  implements GuiConstants, EngineConstants, UpdtXmlConstants, PdscXmlConstants, PropertyChangeListener,
      PluginViewConstants {
  static final Logger log = LogManager.getLogger(LoadServerPackagesThread.class.getName());

  /**
   * Used twice between the plain rename attempts in moveFwPackFolderInRepository; one tenth of it
   * separates the Files.move retries on access denied.
   */
  private final static int DELAY_BETWEEN_RENAME_RETRY = 5000; // delay in ms between rename retry

  // Gui Signal
  private UserPreferencesManager userPreferencesMgr;
  /**
   * Performs the HTTP reads and keeps the last MD5 and error message, which
   * verifyDownloadedFileMD5 and displayResults read back.
   */
  private ServerAccessManage serverAccess;
  /**
   * May be null; every use is guarded, so the thread can run without a progress dialog.
   */
  private PropertyChangeSupport progressBarSignal;
  /**
   * Carries the schema, license and analytics requests, and the final result, to the parent
   * registered in the constructor.
   */
  private PropertyChangeSupport parentSignal;
  /**
   * Only FileExtend objects that are busy hashing or unzipping are registered here, so the
   * Unzip_Cancel event from a stop request reaches the work in progress.
   */
  private PropertyChangeSupport unzipSignal = null;

  // Gui Data
  private UpdaterFile serverUpdater;
  /**
   * Describes what is already installed; the builders use it to skip databases that are already
   * present.
   */
  private ComputerFile computerCheck;
  /**
   * Filled by buildFileInfoList and read by loadAllFiles, displayResults and the background
   * cleanup thread. Order matters because an entry's dependency must be processed before the entry
   * itself.
   */
  private List<Object> selectedObjectsList;
  List<FileInformation> fileInfoList;

  /**
   * Both flags are written from propertyChange and read by the worker right after a request is
   * fired, hence volatile.
   */
  private volatile boolean licenseUserAccepted = false;
  private volatile boolean pdscSchemaValid = false;
  // local Data
  private volatile boolean stopDownLoad = false;
  /**
   * Set when a software entry unzips; displayResults clears it again if an entry whose name
   * contains "MX" failed.
   */
  private Boolean softwareDownLoaded = false;

  /**
   * Compared with Updater_StandAloneCte to decide whether old embedded database archives may be
   * reused.
   */
  private int updaterType = 0;


  /**
   * Left null when the repository preference is empty.
   */
  private File repositoryFolder = null;
  /**
   * Gets a trailing slash in the constructor, so an empty preference becomes "/". Later folder and
   * file names are appended straight onto it.
   */
  private String repositoryPathName = "";
  /**
   * Database entries unzip into this path plus the release name and a slash.
   */
  private String userDbPath;
  /**
   * Folder scanned for reusable database archives; its value is joined directly with a file name,
   * so it must end with a separator.
   */
  private String oldDatabasePath = "";
  /**
   * Fixed folder under the user's home where the PDSC of each installed third-party pack is
   * archived.
   */
  private String archivePdscPathName;
  /**
   * Collects the folders of the third-party packs installed in this run. run inserts the overall
   * status at index 0 before sending the list, so a size above 1 means at least one pack was
   * installed.
   */
  private List<String> tpPdscFileNameList = new ArrayList<>();

  /**
   * Shown by moveWithRetries each time a batch of access-denied retries fails; answering Yes
   * starts another batch.
   */
  private final static String INSTALL_RENAME_MSG =
      "Error while moving the dowloaded package into repository.\n"
          + "The package could be temporary locked by a system application such as anti-virus.\n\n"
          + "You may retry the move operation.\n"
          + "Please note, you may have to retry several times until the application has released the lock \n\n"
          + "Would you like to retry ?\n";


  /**
   * The parent must implement PropertyChangeListener, because it is cast and registered as the
   * listener of parentSignal; any other object throws ClassCastException here.
   */
  public LoadServerPackagesThread(
      Object parent,
      UserPreferencesManager userPreferencesManager,
      ComputerFile computerCheck,
      UpdaterFile serverUpdater,
      String userDbPath,
      List<Object> selectedObjectsList,
      PropertyChangeSupport signal,
      String oldDatabasePath) {

    super("updater-load-server-packages");
    this.userPreferencesMgr = userPreferencesManager;
    this.computerCheck = computerCheck; // Files Present on Computer
    this.serverUpdater = serverUpdater; // Files to import from Server
    this.selectedObjectsList = selectedObjectsList;
    this.progressBarSignal = signal; // signal for GUI progressBar
    this.userDbPath = userDbPath; // Updater DB path
    this.oldDatabasePath = oldDatabasePath; // old embedded DB path

    // Created empty; FileExtend objects are added and removed around each hash or unzip.
    this.unzipSignal = new PropertyChangeSupport(this);

    this.serverAccess = new ServerAccessManage(this.userPreferencesMgr);
    this.updaterType = this.userPreferencesMgr.getSoftwareType();

    this.repositoryPathName = this.userPreferencesMgr.getRepositoryPath("");
    if (!this.repositoryPathName.isEmpty()) {
      this.repositoryFolder = new File(this.repositoryPathName);
    }
    // Backslashes are turned into forward slashes so the archive path uses a single separator
    // style.
    String homeDir = System.getProperty("user.home").replace("\\", "/");
    this.archivePdscPathName = homeDir + "/.stm32cubemx/thirdparties/pdsc/";
    File file = new File(this.archivePdscPathName);
    if (!file.exists()) {
      file.mkdirs();
    }
    // Appended after repositoryFolder is built, so repositoryFolder has no trailing slash while
    // the path string always has one.
    this.repositoryPathName += "/";

    this.parentSignal = new PropertyChangeSupport(this);
    this.parentSignal.addPropertyChangeListener((PropertyChangeListener) parent);

  }

  /**
   * method called to ask for Thread to Stop (return after last active operation)
   *
   */
  public void stopLoad() {
    // Each step unblocks a different stage: the flag for the loop, stopReadHttpFile for a running
    // download, Unzip_Cancel for a registered FileExtend, and the two cancel events for a pending
    // schema or license dialog in the parent. Old value false and new value true differ, so
    // PropertyChangeSupport delivers every one of these events.
    log.debug("stop download requested.");
    this.stopDownLoad = true;
    this.serverAccess.stopReadHttpFile();
    this.unzipSignal.firePropertyChange("Unzip_Cancel", false, true);
    this.parentSignal.firePropertyChange("PdscSchemaCheckCancel", false, true);
    this.parentSignal.firePropertyChange("LicenseAgreementCancel", false, true);

  }

  /**
   * call when Thread is started operation
   *
   */
  @Override
  public void run() {
    // Any exception escaping the download becomes a LoarServerPackagesResetState event instead of
    // a result event, so the parent hears back in both cases.
    try {
      log.debug("Start of LoadServerPackages Thread");
      long dateStart = new Date().getTime();
      if (progressBarSignal != null) {
        progressBarSignal.firePropertyChange("Dialog_WaitVisible", 0, 50);
      }

      boolean errStatus = downloadPackageFiles();
      // The list sent to the parent starts with "true" or "false", followed by the installed pack
      // folders; for example, one installed pack gives ["true", packFolder] and the
      // LoadNewThirdPatiesState event.
      tpPdscFileNameList.add(0, String.valueOf(errStatus));
      if (tpPdscFileNameList.size() > 1) {
        parentSignal.firePropertyChange("LoadNewThirdPatiesState", tpPdscFileNameList, this.softwareDownLoaded);
      } else {
        parentSignal.firePropertyChange("LoadFilesState", tpPdscFileNameList, this.softwareDownLoaded);
      }
      if (log.isDebugEnabled()) {
        long dateStop = new Date().getTime();
        log.debug("LoadServerPackages execution time : " + (dateStop - dateStart) + " ms.");
      }
      log.info("End of LoadServerPackages Thread");
    } catch (Exception ex) {
      log.error("Unexpected exception LoadServerPackages Thread: " + ex.getMessage());
      parentSignal.firePropertyChange("LoarServerPackagesResetState", false, true);
      if (log.isDebugEnabled()) {
        log.error("", ex);
      }
    }

  }

  /**
   * A Boolean new value is copied into the matching flag; any other value, including null, counts
   * as a refusal.
   */
  @Override
  public void propertyChange(PropertyChangeEvent event) {
    String propertyName = event.getPropertyName();
    switch (propertyName) {
    case "PdscSchemaCheckResult":
      if (event.getNewValue() instanceof Boolean) {
        log.debug("Pdsc schema check result : " + event.getNewValue());
        this.pdscSchemaValid = (Boolean) event.getNewValue();
      } else {
        this.pdscSchemaValid = false;
      }
      break;

    case "LicenseAgreementResult":
      if (event.getNewValue() instanceof Boolean) {
        log.debug("License agreement status : " + event.getNewValue());
        this.licenseUserAccepted = (Boolean) event.getNewValue();
      } else {
        this.licenseUserAccepted = false;
      }
      break;

    default:
      // error unknown signal
      log.trace("Unexpected event received " + propertyName);
      break;
    }

  }

  /**
   * download and unzip infoList files
   *
   */
  private boolean downloadPackageFiles() {
    // The list must be built before loadAllFiles reads it, and temp folders are cleaned only after
    // the results are shown. A stop request at any point skips the later stages and makes the
    // method return false.
    boolean retStatus = true;
    Integer finalResult = 0; // nb file downloaded and unziped

    this.softwareDownLoaded = false;
    // start read server files
    progressBarEnableCancel(true);

    buildFileInfoList();

    if (this.stopDownLoad == false) {
      finalResult = loadAllFiles();
    }

    if (this.stopDownLoad == false) {
      // READING DONE - check results and display
      retStatus = displayResults(finalResult);
    } else {
      retStatus = false;
      this.softwareDownLoaded = false;
    }
    // finish progress bar status
    progressBarEnableCancel(false);

    // Runs on a separate thread, so this method returns without waiting for the deletions.
    cleanupTmpDirectories();

    return retStatus;
  }

  /**
   * installCount counts only entries that reached status 1, so any other entry, including one
   * skipped for an empty file name, leads to the failure branch and a false result.
   */
  private boolean displayResults(int installCount) {
    boolean retStatus = true; // return true is all is ok (downloaded and unziped)
    boolean localFileSentence = false;
    StringBuilder sentence = new StringBuilder();

    if (installCount == fileInfoList.size()) {

      if (progressBarSignal != null) {

        progressBarSignal.firePropertyChange(
            "Dialog_SetText", BOTTOM_PROGRESS_BAR, "Download and Unzip selected Files OK");
      }
      retStatus = true;
    } else {

      // With nothing installed, status 5 on the first entry comes from an HTTP read error mapped
      // by checkHTTPStatus. The server's error message is kept only if the connection probe below
      // also fails.
      if ((installCount == 0) && (fileInfoList.get(0).getDownloadStatus() == 5)
          && (this.stopDownLoad == false)) {
        // check if first file is readable to check for CONNECTION as a whole
        // may have come here because of server acccess error
        if (progressBarSignal != null) {
          // The bar is reset to 0 before the probe and set to 100 after it, so the user sees the
          // extra request happen.
          progressBarSignal.firePropertyChange("Dialog_SetProgress", (int)BOTTOM_PROGRESS_BAR, 0);
        }
        sentence = new StringBuilder(serverAccess.getErrorMessage());
        // test again Main url
        String connectionCheckURL = UpdaterResources.getUrl(6);
        if (!connectionCheckURL.isEmpty()) {
          long size = serverAccess.getHttpFileSize(connectionCheckURL);
          // Any answer other than the connection-error size means the server is reachable, so the
          // per-file list is built instead.
          if (size != HTTP_GET_SIZE_ERROR) { // -2 : connection error
            sentence = new StringBuilder(); // means no main connection error
          }
        }
        if (progressBarSignal != null) {
          progressBarSignal.firePropertyChange("Dialog_SetProgress", (int)BOTTOM_PROGRESS_BAR, 100);
        }
      }
      // Only statuses above 1 are reported: 0 means the entry was never processed and 1 means it
      // was installed. Each code indexes DownLoadSentenceListCte, so a new status value needs a
      // matching message there.
      if (sentence.length() == 0) {// no sentence has been created with connection error
        for (FileInformation fileInfoLoop : fileInfoList) {
          // create a Sentence for each file
          Integer result = fileInfoLoop.getDownloadStatus();
          if (result > 1) {
            sentence.append(fileInfoLoop.getFileName());
            sentence.append(DownLoadSentenceListCte[result]);
            sentence.append("\n");
            if (this.softwareDownLoaded && fileInfoLoop.getName().contains("MX")) {
              this.softwareDownLoaded = false; // in case of software download but Firmware load crash;
            }
            // Status 5, the HTTP_READ_ERROR mapping, is the only code that adds the hint about
            // loading from a local file.
            if (result == 5) {
              localFileSentence = true;
            }
          }
        }
        sentence.insert(0, "Error downloading the following files: \n");
        if (localFileSentence) {
          sentence.append(
              "\nFor unavailable files, you can load them manually with the 'From Local' button.\n");
        }
      }

      if (progressBarSignal != null && this.stopDownLoad == false) {

        progressBarSignal.firePropertyChange(
            "Dialog_SetErrorText",
            BOTTOM_PROGRESS_BAR,
            "Problem during Download and/or Unzip of selected Files");
        // The error dialog appears only when the first entry's license accept mode is 2; otherwise
        // only the error text line is updated.
        if (!fileInfoList.isEmpty()
            && fileInfoList.get(0).getLicenseAcceptMode() == 2) {
          // Batch acceptance display only problem window at first file (first load)
          progressBarSignal.firePropertyChange(
              "Dialog_SetErrorDialog",
              "Problem during Download and/or Unzip of selected Files",
              sentence.toString());
        }
      }
      retStatus = false;

    }
    return retStatus;
  }


  /*
   * build the list of files to download from the selected objects
   */
  private void buildFileInfoList() {

    // Computed once per run and shared by the firmware and database builders.
    List<String> knownZippedDataBaseFileNameList = buildEmbeddedOldDatabaseList();

    File baseRepository = new File(this.repositoryPathName);
    if (baseRepository != null && !baseRepository.exists()) {
      baseRepository.mkdirs();
    }

    Path baseRepositoryPath = FileSystems.getDefault().getPath(this.repositoryPathName);

    this.fileInfoList = new ArrayList<>(); // to be resetted before any StartDownload
    // Each selected object is routed by its runtime type. A stop request ends the scan early, and
    // downloadPackageFiles then skips loadAllFiles because it checks the same flag.
    for (Object loopObj : selectedObjectsList) {
      if (this.stopDownLoad == true) {
        break;
      }
      if (loopObj instanceof Firmware) { // firmware case, use dependency
        Firmware firmware = (Firmware) loopObj;
        this.fileInfoList.addAll(
            buildFirmwareInfoList(firmware, knownZippedDataBaseFileNameList, baseRepositoryPath));

      }
      if (loopObj instanceof PackComponent) { // PackComponent case
        PackComponent packComponent = (PackComponent) loopObj;
        this.fileInfoList.addAll(buildPackComponentInfoList(packComponent));

      }

      if (loopObj instanceof Software) { // software case
        Software softConfig = (Software) loopObj;
        this.fileInfoList.addAll(buildSoftwareInfoList(softConfig));

      }
      if (loopObj instanceof DataBase) { // Db case
        DataBase dataBase = (DataBase) loopObj;
        this.fileInfoList.addAll(buildDatabaseInfoList(dataBase, knownZippedDataBaseFileNameList));

      }
    }

  }


  /**
   * Returns the names of the .tar.bz2 and .zip files in the old database folder. It returns an
   * empty list for the standalone updater, for an empty path, or for a folder that cannot be
   * listed, where listFiles gives null.
   */
  private List<String> buildEmbeddedOldDatabaseList() {
    List<String> knownZippedDataBaseFileNameList = new ArrayList<String>();
    File[] dataBaseFileList;

    if (this.updaterType != Updater_StandAloneCte) {
      // 1st retrieve all file of old database if exist

      if (this.oldDatabasePath.isEmpty()) {
        dataBaseFileList = null;
      } else {
        dataBaseFileList = new File(this.oldDatabasePath).listFiles(EMBEDDED_OLD_DB_FILTER);
      }
      if (dataBaseFileList != null) {
        for (File loopFile : dataBaseFileList) {
          knownZippedDataBaseFileNameList.add(loopFile.getName());
        }
      }
    }

    return knownZippedDataBaseFileNameList;
  }


  /**
   * Builds up to three chained entries: an optional database dependency, the firmware release and
   * the firmware patch. Each later entry records the earlier one as its dependency, and the
   * earlier one records it as its child. As a result, loadAllFiles proceeds with a link only when
   * the previous link ended with status 1, and only the last link moves the unzipped folder.
   */
  private List<FileInformation> buildFirmwareInfoList(
      Firmware firmware, List<String> knownZippedDataBaseFileNameList, Path baseRepositoryPath) {
    String dataBaseRelease;
    FileInformation fileInfo;
    FileInformation previousFileInfo = null;
    boolean oldDownloadMode = false;
    String tmpDirName;

    List<FileInformation> firmwareFileInfoList = new ArrayList<FileInformation>();

    int licenseAcceptMode = firmware.getLicenseAcceptMode();

    try {
      // One temporary folder per firmware, shared by its release and patch entries, so the patch
      // unzips over the release before the single move.
      Path tmpDir = Files.createTempDirectory(baseRepositoryPath, "TMPUPD_");
      tmpDirName = tmpDir.toString() + "/";
    } catch (IOException e) {
      // no temp folder: the firmware unzips straight into the repository, with no move
      tmpDirName = "";
      log.error("Fail to create temp directory");
    }

    // first add dependency fileInfo if needed
    if (computerCheck.sizeOfDataBaseList() != 0) {
      // Only check need for dataBase if computer has dataBases
      dataBaseRelease =
          computerCheck.getDefaultDataBaseRelease(); // default non checked dataBase Release
      // A database is added only when the firmware does not accept the installed default release
      // and its own release is not already on the computer.
      if (!firmware
          .isOnDataBaseList(dataBaseRelease)) { // not compatible fw dependencies on db defaultRelease
        // search for db of firmware
        dataBaseRelease = firmware.getDataBaseRelease();
        DataBase dataBase = this.computerCheck.getDataBase(dataBaseRelease);
        if (dataBase == null) { // missing database
          // search in old database if possible
          int index = -1;
          // The .tar.bz2 archive is preferred; the .zip is looked up only when no .tar.bz2 of the
          // same release exists.
          if (!knownZippedDataBaseFileNameList.isEmpty()) {
            index = knownZippedDataBaseFileNameList.indexOf(dataBaseRelease + ".tar.bz2");
            // check for ZIP if not found;
            if (index == -1) {
              index = knownZippedDataBaseFileNameList.indexOf(dataBaseRelease + ".zip");
            }
          }
          if (index != -1) {
            // Status 7 makes loadAllFiles skip the download and MD5 steps and open the archive
            // through getServerUrl, which here holds the full local path of the old archive.
            fileInfo = new FileInformation(dataBaseRelease);
            fileInfo.setServerUrl(
                this.oldDatabasePath
                    + knownZippedDataBaseFileNameList.get(index));
            fileInfo.setFileName(knownZippedDataBaseFileNameList.get(index));
            fileInfo.setComputerPath(this.userDbPath + dataBaseRelease + "/");

            fileInfo.setDownloadStatus(7);
            fileInfo.setDependencyFileInfo(null); // no dependency
            fileInfo.setFileInfoType(FILEINFOTYPE_DATABASE); // DB type
            fileInfo.setLicenseAcceptMode(licenseAcceptMode);
            fileInfo.setDisplayableName("");
            firmwareFileInfoList.add(fileInfo);
            previousFileInfo = fileInfo;
          } else {
            // When neither an installed release nor an old archive exists, the server copy is
            // used. If the server does not list it either, no database entry is added and the
            // firmware has no dependency.
            dataBase = serverUpdater.getDataBase(dataBaseRelease);
            if (dataBase != null) {
              fileInfo = dataBase.getReleaseFileInformation();
              fileInfo.setServerUrl(serverUpdater.getDataBasePath());
              fileInfo.setFileName(dataBase.getReleaseFileName());
              fileInfo.setComputerPath(this.userDbPath + dataBase.getReleaseName() + "/");

              fileInfo.setDownloadStatus(0); // per default not checked
              fileInfo.setDependencyFileInfo(null); // no dependency
              fileInfo.setFileInfoType(FILEINFOTYPE_DATABASE); // DB type
              fileInfo.setDisplayableName(dataBase.getDisplayableName());

              fileInfo.setLicenseAcceptMode(licenseAcceptMode);

              firmwareFileInfoList.add(fileInfo);
              previousFileInfo = fileInfo;
            }
          }
        } // end of missing db for firmware
      } // end of non comatible fw dependencies on db defaultRelease
    }

    // add first non dependent model
    if ((firmware.getDownLoadType() & DownLoadType_Release) == DownLoadType_Release) {
      // binary mode
      fileInfo = firmware.getReleaseFileInformation();
      fileInfo.setServerUrl(serverUpdater.getFirmwarePath());
      fileInfo.setFileName(firmware.getReleaseFileName());
      fileInfo.setComputerPath(this.repositoryPathName);

      fileInfo.setDownloadStatus(0); // per default not checked
      fileInfo.setDependencyFileInfo(previousFileInfo);
      fileInfo.setUnzipFolderName(tmpDirName);
      // When "DB.4.0.161" is supported, the release uses download mode 0, which loadAllFiles
      // unzips straight into the repository and never moves. Otherwise mode 1 unzips into the temp
      // folder and is then moved under the root folder name.
      oldDownloadMode = firmware.isOnSupportedDataBaseList("DB.4.0.161");
      fileInfo.setRootFolderName(firmware.getSubPathFolderName(oldDownloadMode)); // sub folder name
      if (oldDownloadMode) {
        fileInfo.setDownloadMode(0); // Full path download
      } else {
        fileInfo.setDownloadMode(1); // Short path download
      }

      fileInfo.setFileInfoType(FILEINFOTYPE_FIRMWARE); // FW type
      fileInfo.setFileInfoSubType(1);
      fileInfo.setDisplayableName(firmware.getDisplayableName());

      fileInfo.setLicenseAcceptMode(licenseAcceptMode);

      firmwareFileInfoList.add(fileInfo);
      if (previousFileInfo != null) {
        previousFileInfo.setChildFileInfo(fileInfo);
      }
      previousFileInfo = fileInfo;

    }

    // then checkUp if Patch needed
    if ((firmware.getDownLoadType() & DownLoadType_Patch) == DownLoadType_Patch) {
      // patch mode

      fileInfo = firmware.getPatchFileInformation();
      // When the patch flag is set but no patch information exists, the list ends with the release
      // entry, which then has no child and performs the move itself.
      if (fileInfo == null) { // no patch available
        return firmwareFileInfoList;
      }
      fileInfo.setServerUrl(serverUpdater.getFirmwarePath());
      fileInfo.setFileName(firmware.getPatchFileName());
      fileInfo.setComputerPath(this.repositoryPathName);

      fileInfo.setDownloadStatus(0); // per default not downloaded
      fileInfo.setDependencyFileInfo(previousFileInfo);

      fileInfo.setFileInfoType(FILEINFOTYPE_FIRMWARE);
      fileInfo.setFileInfoSubType(2);
      fileInfo.setDisplayableName(firmware.getDisplayableName());

      fileInfo.setLicenseAcceptMode(licenseAcceptMode);

      firmwareFileInfoList.add(fileInfo);
      fileInfo.setUnzipFolderName(tmpDirName);

      if (previousFileInfo != null) {
        previousFileInfo.setChildFileInfo(fileInfo);
        // The release's displayable name is cleared, so only the patch carries the firmware name
        // into the analytics event sent on success.
        if (previousFileInfo.getFileInfoType() == FILEINFOTYPE_FIRMWARE) {
          previousFileInfo.setDisplayableName("");
        }
      }
      oldDownloadMode = firmware.isOnSupportedDataBaseList("DB.4.0.161");
      fileInfo.setRootFolderName(firmware.getSubPathFolderName(oldDownloadMode));
      if (oldDownloadMode) {
        fileInfo.setDownloadMode(0); // Full path download
      } else {
        fileInfo.setDownloadMode(1); // Short path download
      }
    }
    return firmwareFileInfoList;
  }


  /**
   * Returns one entry for a database not yet on the computer, or an empty list when it is
   * installed or cannot be found locally or on the server. The search order matches the firmware
   * builder: old .tar.bz2, old .zip, then the server.
   */
  private List<FileInformation> buildDatabaseInfoList(
      DataBase dataBase, List<String> knownZippedDataBaseFileNameList) {
    String dataBaseRelease;
    FileInformation fileInfo;
    int index = -1;

    List<FileInformation> databaseFileInfoList = new ArrayList<FileInformation>();

    int licenseAcceptMode = dataBase.getLicenseAcceptMode();

    // check if new db release to load compared to computer-> add it to downloadList
    dataBaseRelease = dataBase.getReleaseName();

    if (computerCheck.getDataBase(dataBaseRelease) == null) { // if db is not present on computer
      fileInfo = dataBase.getReleaseFileInformation();
      // search in old database if possible
      if (!knownZippedDataBaseFileNameList.isEmpty()) {
        index = knownZippedDataBaseFileNameList.indexOf(dataBaseRelease + ".tar.bz2");
        // check for ZIP if not found;
        if (index == -1) {
          index = knownZippedDataBaseFileNameList.indexOf(dataBaseRelease + ".zip");
        }
      }
      if (index != -1) {
        fileInfo = new FileInformation(dataBaseRelease);
        fileInfo.setServerUrl(
            this.oldDatabasePath
                + knownZippedDataBaseFileNameList.get(index));
        fileInfo.setFileName(knownZippedDataBaseFileNameList.get(index));
        fileInfo.setComputerPath(this.userDbPath + dataBaseRelease + "/");
        fileInfo.setDownloadStatus(7);
        fileInfo.setDependencyFileInfo(null); // no dependency
        fileInfo.setFileInfoType(FILEINFOTYPE_DATABASE); // DB type
        fileInfo.setDisplayableName("");
        fileInfo.setLicenseAcceptMode(licenseAcceptMode);

        databaseFileInfoList.add(fileInfo);
      } else {
        // The server's own database object replaces the selected one here, so its file information
        // is what gets downloaded.
        dataBase = serverUpdater.getDataBase(dataBaseRelease);
        if (dataBase != null) {
          fileInfo = dataBase.getReleaseFileInformation();
          fileInfo.setServerUrl(serverUpdater.getDataBasePath());
          fileInfo.setFileName(dataBase.getReleaseFileName());
          fileInfo.setComputerPath(this.userDbPath + dataBase.getReleaseName() + "/");

          fileInfo.setDownloadStatus(0); // per default not checked
          fileInfo.setDependencyFileInfo(null); // no dependency
          fileInfo.setFileInfoType(FILEINFOTYPE_DATABASE); // DB type
          fileInfo.setDisplayableName(dataBase.getDisplayableName());
          fileInfo.setLicenseAcceptMode(licenseAcceptMode);

          databaseFileInfoList.add(fileInfo);
        }
      }
    }

    return databaseFileInfoList;
  }



  /**
   * Software archives go to loadedSoftware under the updater path. The release has no dependency,
   * and the patch depends on the release when both are requested.
   */
  private List<FileInformation> buildSoftwareInfoList(Software softConfig) {
    FileInformation fileInfo;
    FileInformation previousFileInfo = null;
    String updateSoftPathName = this.userPreferencesMgr.getUpdaterPath("") + "/loadedSoftware/";

    List<FileInformation> softwareFileInfoList = new ArrayList<FileInformation>();

    int licenseAcceptMode = softConfig.getLicenseAcceptMode();

    // first add non dependent model
    if ((softConfig.getDownLoadType() & DownLoadType_Release) == DownLoadType_Release) {
      // binary mode
      fileInfo = softConfig.getReleaseFileInformation();
      fileInfo.setServerUrl(serverUpdater.getSoftwarePath());
      fileInfo.setFileName(softConfig.getReleaseFileName());
      fileInfo.setComputerPath(updateSoftPathName);

      fileInfo.setDownloadStatus(0); // per default not downloaded
      fileInfo.setDependencyFileInfo(null);

      fileInfo.setSoftwareFile(true);
      fileInfo.setFileInfoType(FILEINFOTYPE_SOFTWARE);
      fileInfo.setDisplayableName(softConfig.getDisplayableName());

      fileInfo.setLicenseAcceptMode(licenseAcceptMode);

      softwareFileInfoList.add(fileInfo);

      previousFileInfo = fileInfo;
    }

    // then checkUp if Patch needed
    if ((softConfig.getDownLoadType() & DownLoadType_Patch) == DownLoadType_Patch) {
      // patch mode
      fileInfo = softConfig.getPatchFileInformation();
      // A missing patch returns just the release entry, or an empty list when only a patch was
      // requested.
      if (fileInfo == null) {
        return softwareFileInfoList;
      }
      fileInfo.setServerUrl(serverUpdater.getSoftwarePath());
      fileInfo.setFileName(softConfig.getPatchFileName());
      fileInfo.setComputerPath(updateSoftPathName);

      fileInfo.setDownloadStatus(0);
      fileInfo.setDependencyFileInfo(previousFileInfo);
      fileInfo.setSoftwareFile(true);
      fileInfo.setFileInfoType(FILEINFOTYPE_SOFTWARE);
      fileInfo.setDisplayableName(softConfig.getDisplayableName());

      fileInfo.setLicenseAcceptMode(licenseAcceptMode);

      softwareFileInfoList.add(fileInfo);
    }


    return softwareFileInfoList;
  }

  /**
   * Third-party packs (type "TP") install under Packs, then vendor, pack name and version folders,
   * and are typed as packs. Every other package type unzips into the repository root as a snippet.
   * The patch depends on the release entry when both are requested.
   */
  private List<FileInformation> buildPackComponentInfoList(PackComponent packComponent) {
    FileInformation fileInfo;
    String tempPath = "";
    FileInformation previousFileInfo = null;

    List<FileInformation> packComponentFileInfoList = new ArrayList<FileInformation>();

    int licenseAcceptMode = packComponent.getLicenseAcceptMode();

    String repositoryTpPathName = this.repositoryPathName + "Packs//";

    // tempPath stays empty for non-TP packages and is used only in the TP branches below.
    if (packComponent.getPackageType().equals("TP")) {
      tempPath =
          repositoryTpPathName + packComponent.getPackVendor() + "/" + packComponent.getPackName()
              + "/";
    }

    // first add non dependent model
    if ((packComponent.getDownLoadType() & DownLoadType_Release) == DownLoadType_Release) {
      // binary mode
      fileInfo = packComponent.getReleaseFileInformation();
      fileInfo.setServerUrl(serverUpdater.getSnippetPath());
      fileInfo.setFileName(packComponent.getReleaseFileName());

      if (!packComponent.getPackageType().equals("TP")) {
        fileInfo.setComputerPath(this.repositoryPathName);
        fileInfo.setFileInfoType(FILEINFOTYPE_SNIPPET);
      } else {
        fileInfo.setComputerPath(tempPath + packComponent.getReleaseVersion() + "/");
        fileInfo.setFileInfoType(FILEINFOTYPE_PACK);
      }
      fileInfo.setDisplayableName(packComponent.getDisplayableName());

      fileInfo.setDownloadStatus(0); // per default not downloaded
      fileInfo.setDependencyFileInfo(previousFileInfo);

      fileInfo.setLicenseAcceptMode(licenseAcceptMode);

      packComponentFileInfoList.add(fileInfo);

      previousFileInfo = fileInfo;
    }
    // then checkUp if Patch needed
    if ((packComponent.getDownLoadType() & DownLoadType_Patch) == DownLoadType_Patch) {
      // patch mode
      fileInfo = packComponent.getPatchFileInformation();
      if (fileInfo != null) { // means patch exist in downloaded Updaters
        fileInfo.setServerUrl(serverUpdater.getSnippetPath());
        fileInfo.setFileName(packComponent.getPatchFileName());
        if (!packComponent.getPackageType().equals("TP")) {
          fileInfo.setComputerPath(this.repositoryPathName);
          fileInfo.setFileInfoType(FILEINFOTYPE_SNIPPET);
        } else {
          fileInfo.setComputerPath(tempPath + packComponent.getPatchVersion() + "/");
          fileInfo.setFileInfoType(FILEINFOTYPE_PACK);
        }
        fileInfo.setDisplayableName(packComponent.getDisplayableName());

        fileInfo.setDownloadStatus(0);
        fileInfo.setDependencyFileInfo(previousFileInfo);

        fileInfo.setLicenseAcceptMode(licenseAcceptMode);

        packComponentFileInfoList.add(fileInfo);
      }
    }

    return packComponentFileInfoList;
  }


  /**
   * Returns true when there is no dependency or the dependency ended with status 1. Builders add a
   * dependency before its dependent, so the dependency's final status is already stored when the
   * dependent is reached.
   */
  private boolean isDependencyDownloaded(FileInformation fileInformation) {
    boolean dependencyOk = true;

    if (fileInformation.getDependencyFileInfo() != null
        && fileInformation.getDependencyFileInfo().getDownloadStatus() != 1) {
      dependencyOk = false;
    }

    return dependencyOk;
  }


  /**
   * Creates the entry's target folder, including missing parents, before anything is written
   * there.
   */
  private void createBaseDirectories(FileInformation fileInformation) {
    File computerPathTest = new File(fileInformation.getComputerPath());
    if (!computerPathTest.exists()) {
      computerPathTest.mkdirs();
    }
  }



  /**
   * Returns 8 when a file with the expected name is already on disk and its MD5 equals the
   * expected one, which lets loadAllFiles skip the download and the post-download MD5 check. It
   * returns 0 when the file is missing, no MD5 is expected, the hashes differ, or a stop was
   * requested.
   */
  private int checkExistingMD5(FileInformation fileInformation) {

    int status = 0;
    FileExtend fileToCheck = new FileExtend(fileInformation.getComputerPathFileName());

    if (fileToCheck.exists() && fileToCheck.isFile()) {
      String expectedMD5 = fileInformation.getMD5ForCheck();

      if (!expectedMD5.isEmpty()) {
        // Registered only while hashing, so a stop request can cancel the computation through
        // Unzip_Cancel.
        unzipSignal.addPropertyChangeListener(fileToCheck);
        if (this.stopDownLoad == false) {
          String computedMd5 = fileToCheck.getMD5();

          if (computedMd5.equals(expectedMD5)) {
            status = 8;
          }
        }
        unzipSignal.removePropertyChangeListener(fileToCheck);
      }
    }

    return status;
  }

  /**
   * Passes when no MD5 is expected or the server access cannot hash. Otherwise it compares with
   * the MD5 recorded by the last readHttpFile, so it must run right after that download.
   */
  private boolean verifyDownloadedFileMD5(
      FileInformation fileInformation, boolean deleteIfMd5Fail) {
    boolean isMD5Ok = true;

    if (!fileInformation.getMD5ForCheck().isEmpty() && this.serverAccess.getHashPossible()) {
      // check MD5 if MD5 exists for item
      isMD5Ok = fileInformation.getMD5ForCheck().equals(this.serverAccess.getLastMD5());
      if (!isMD5Ok) {
        log.error("Invalid MD5 verification.");
        if (deleteIfMd5Fail) {
          cleanupDowloadedFile(fileInformation);
        }
      }
    }

    return isMD5Ok;
  }


  /**
   * Deletes the local file only while the entry's stored status is still 0. loadAllFiles stores
   * the new status at the end of each iteration, so this covers fresh downloads and reused files
   * found by checkExistingMD5, but never old-database entries with status 7, whose archive lives
   * outside the repository.
   */
  private void cleanupDowloadedFile(FileInformation fileInformation) {

    if (fileInformation.getDownloadStatus() == 0) {
      // in case of download/unzip error remove downloaded file

      File filetoDelete = new File(fileInformation.getComputerPathFileName());
      if (filetoDelete.exists() && filetoDelete.isFile()) {
        filetoDelete.delete();
      }
    }
  }


  /**
   * Processes every entry in list order and returns how many reached status 1. Each stage sets
   * result to its own code before working, so a failure leaves that code behind: a failed MD5
   * check leaves 3, a refused license 20, and an entry whose dependency failed never runs a stage
   * and keeps 6.
   */
  private int loadAllFiles() {

    // local variable definition for download
    String filePath = "";
    boolean errstatus = true; // return status to modify
    int step = 50; // progressBar step

    int downloadStatus;
    Integer progress = 0;
    Integer progressBarNumber = 1;
    Integer finalResult = 0; // nb file downloaded and unziped
    FileExtend fileExtend;
    List<Object> packChecker = new ArrayList<>();


    if (!fileInfoList.isEmpty()) {
      // Each entry gets two progress increments. With 3 entries, step is 100/3 = 33, halved to 16,
      // so the bar ends at 96. With more than 100 entries the integer division gives 0 and the bar
      // does not move.
      step = (100 / (fileInfoList.size())) / 2;
    }
    if (progressBarSignal != null) {
      progressBarSignal.firePropertyChange("Dialog_SetProgressVisible", progressBarNumber, true);
      progressBarSignal.firePropertyChange("Dialog_SetProgress", progressBarNumber, progress);
      progressBarSignal.firePropertyChange(
          "Dialog_SetText", progressBarNumber, "Download and Unzip selected Files");
    }
    // start Loop for all files

    for (FileInformation fileInfoLoop : fileInfoList) {
      // An entry without a file name keeps its stored status and is never counted as installed.
      if (fileInfoLoop.getFileName().isEmpty()) { // no file to download
        continue;
      }
      boolean isTrusted = false;
      String tmpUnzipFolderName = "";
      File tmpUnzipFolder = null; // tmp unzip folder where zip will be
      errstatus = true;
      packChecker.clear();
      PacksFileManager packFileManager = null;

      Integer result = 6;
      int currentStatus = fileInfoLoop.getDownloadStatus();
      // A failed dependency leaves errstatus false, which bypasses every stage below.
      errstatus = isDependencyDownloaded(fileInfoLoop);

      if (errstatus) {
        if (currentStatus == 0) {
          createBaseDirectories(fileInfoLoop);
        }
      }


      // check for existing file and MD5 comparison
      if (progressBarSignal != null) {
        progressBarSignal.firePropertyChange(
            "Dialog_SetText", TOP_PROGRESS_BAR, "Checking package integrity");
        progressBarSignal.firePropertyChange("Dialog_SetInde", TOP_PROGRESS_BAR, true);
      }


      // Only entries starting at status 0 are checked; a result of 8 here means the file already
      // on disk is reused.
      if (errstatus && currentStatus == 0) {

        currentStatus = checkExistingMD5(fileInfoLoop);
      }
      // download step
      if ((!this.stopDownLoad) && errstatus && currentStatus == 0) {

        result = 5;

        downloadStatus =
            serverAccess.readHttpFile(
                fileInfoLoop.getServerUrlFileName(),
                fileInfoLoop.getComputerPathFileName(),
                fileInfoLoop.getComputedSizeBytes(),
                progressBarSignal);

        // The empty branch keeps errstatus true. Any other status, or a stop during the read, maps
        // to a result code through checkHTTPStatus.
        if (downloadStatus == HTTP_READ_SUCCESS && !this.stopDownLoad) {// binary file load OK

        } else {

          errstatus = false;
          result = checkHTTPStatus(downloadStatus);
        }
      }



      // progress status for previous operations
      progress = progress + step;
      if (progressBarSignal != null) {
        progressBarSignal.firePropertyChange("Dialog_SetProgress", progressBarNumber, progress);
      }

      // MD5 verification
      if ((!this.stopDownLoad) && errstatus && currentStatus == 0) {
        result = 3;

        // The file is deleted on a mismatch, so the next run downloads it again.
        errstatus = verifyDownloadedFileMD5(fileInfoLoop, true);

      } // end of MD5


      // start checking ZIP content
      if (!this.stopDownLoad && errstatus) {
        result = 22;
        if (progressBarSignal != null) {
          progressBarSignal.firePropertyChange(
              "Dialog_SetText", TOP_PROGRESS_BAR, "Checking data consistency");
          progressBarSignal.firePropertyChange("Dialog_SetInde", TOP_PROGRESS_BAR, true);
        }

        // Types other than database, software and firmware open their archive as untrusted in
        // FileExtend.
        isTrusted = isTrustedZipType(fileInfoLoop.getFileInfoType());
        filePath = fileInfoLoop.getComputerPath();
        int fileInfoType = fileInfoLoop.getFileInfoType();
        int licenseAcceptMode = fileInfoLoop.getLicenseAcceptMode();

        // Reset before the request, so the file is rejected unless a PdscSchemaCheckResult event
        // sets the flag to true before the check below.
        pdscSchemaValid = false;
        log.debug("PDSC validation phase");

        if (currentStatus != 1) {


          // Statuses 0 and 8 read the file in the computer path; other statuses, such as 7, read
          // the archive named by the server URL field.
          if (currentStatus == 0 || currentStatus == 8) {
            fileExtend = new FileExtend(fileInfoLoop.getComputerPathFileName(), isTrusted);
          } else {
            fileExtend = new FileExtend(fileInfoLoop.getServerUrl(), isTrusted);

          }
          switch (fileInfoType) {

          case FILEINFOTYPE_FIRMWARE:
            // Firmware patches (sub type 2) get no pack file manager, so they skip both the schema
            // check and the license request.
            if (fileInfoLoop.getFileInfoSubType() == 2) {
              log.debug("No acceptance for CubeFirmwares patches");
              packFileManager = null;
              break;
            }
            packFileManager =
                new FirmwarePacksFileManager(
                    this.userPreferencesMgr, fileExtend, fileInfoLoop.getName());

            packFileManager.disableForcedValidation(true);

            break;

          case FILEINFOTYPE_PACK:

            packFileManager = new CmsisPacksFileManager(this.userPreferencesMgr, fileExtend);
            break;

          case FILEINFOTYPE_SOFTWARE:
            packFileManager = new SwUpgPacksFileManager(this.userPreferencesMgr, fileExtend);
            packFileManager.disableForcedValidation(true);
            break;

          default:
            log.debug("Unsupported pack file type.");
            packFileManager = null;
            break;

          }
          if (packFileManager != null) {
            packFileManager.setLicenseAcceptMode(licenseAcceptMode);
            // Error display is turned off for firmware and for any license mode other than 2.
            boolean disablePdscErrorDisplay =
                ((licenseAcceptMode != 2)
                    || (fileInfoType == FILEINFOTYPE_FIRMWARE));
            packFileManager.disablePdscErrorDisplay(disablePdscErrorDisplay);

            // The request payload is the file type followed by the manager; the same list is
            // reused for the license request below.
            packChecker.add(fileInfoType);
            packChecker.add(packFileManager);
            this.parentSignal.firePropertyChange("PdscSchemaCheckRequest", packChecker, this);

          } else {
            this.pdscSchemaValid = true;
          }

          if (!this.pdscSchemaValid) {
            errstatus = false;
            cleanupDowloadedFile(fileInfoLoop);
          }

        }
      }// end PDSC validation phase


      // start acceptance
      if (!this.stopDownLoad && errstatus) {
        result = 20;

        isTrusted = isTrustedZipType(fileInfoLoop.getFileInfoType());
        filePath = fileInfoLoop.getComputerPath();

        // if no acceptance necessary proceed to unzip

        this.licenseUserAccepted = false;
        // The flag was reset just above, so the file is rejected unless a LicenseAgreementResult
        // event accepts it during the request. Entries without a pack file manager are accepted
        // without asking.
        log.debug("License acceptance phase");

        if (progressBarSignal != null) {
          progressBarSignal.firePropertyChange(
              "Dialog_SetText", TOP_PROGRESS_BAR, "Checking license");
          progressBarSignal.firePropertyChange("Dialog_SetInde", TOP_PROGRESS_BAR, true);
        }

        if (currentStatus != 1) {

          if (packFileManager != null) {
            this.parentSignal.firePropertyChange("LicenseAgreementRequest", packChecker, this);
          } else {
            this.licenseUserAccepted = true;
          }

          if (!this.licenseUserAccepted) {
            errstatus = false;
            cleanupDowloadedFile(fileInfoLoop);
          }
        }
      }// end acceptance

      // start unzip
      if (!this.stopDownLoad && errstatus) {
        result = 2;
        FileExtend fileToUnzip;

        isTrusted = isTrustedZipType(fileInfoLoop.getFileInfoType());
        filePath = fileInfoLoop.getComputerPath();

        // An entry starting at status 1 skips the unzip but still goes through the success
        // bookkeeping below.
        if (currentStatus != 1) {


          // Unzip
          // create a file with location
          if (currentStatus == 0 || currentStatus == 8) {
            fileToUnzip = new FileExtend(fileInfoLoop.getComputerPathFileName(), isTrusted);
          } else {
            fileToUnzip = new FileExtend(fileInfoLoop.getServerUrl(), isTrusted);

          }

          unzipSignal.addPropertyChangeListener(fileToUnzip);

          // An entry with download mode 0 ignores its temp folder and unzips straight into its
          // computer path, which also rules out the move below.
          tmpUnzipFolderName = fileInfoLoop.getUnzipFolderName();
          if (!tmpUnzipFolderName.isEmpty()) {
            tmpUnzipFolder = new File(tmpUnzipFolderName);
          }

          if (fileInfoLoop.getDownLoadMode() == 0) { // Full path download
            tmpUnzipFolderName = "";
          }

          if (tmpUnzipFolderName.isEmpty()) {
            errstatus = fileToUnzip.unzip(filePath, progressBarSignal);
          } else {
            errstatus = fileToUnzip.unzip(tmpUnzipFolderName, progressBarSignal);
          }
          unzipSignal.removePropertyChangeListener(fileToUnzip);

          if (!errstatus) {
            // The FileExtend failure code picks the status: writing outside the target gives 21, a
            // cancel gives 10, anything else gives 2.
            switch (fileToUnzip.getLastError()) {
            case UNZIP_STATUS_WRITE_OUTSIDE:
              result = 21;
              break;
            case UNZIP_STATUS_CANCEL:
              result = 10;
              break;
            default:
              result = 2;
              break;
            }
            // remove the final unzip folder after a failed unzip
            if (tmpUnzipFolderName.isEmpty()
                && fileInfoLoop.getFileInfoType() != FILEINFOTYPE_FIRMWARE
                && fileInfoLoop.getFileInfoType() != FILEINFOTYPE_SNIPPET) {
              log.debug("Remove final unzip folder after error during unzip.");
              // Firmware and non third-party packs unzipped directly have filePath equal to the
              // repository root, so types 2 and 5 are kept out of this delete.
              cleanupFolder(filePath);
            }
          }
        }

        if (errstatus) {
          // A successful software entry deletes its downloaded archive, since its stored status is
          // still 0 at this point.
          if (fileInfoLoop.getFileInfoType() == FILEINFOTYPE_SOFTWARE) {
            this.softwareDownLoaded = true;
            cleanupDowloadedFile(fileInfoLoop);
          }
          // Installed pack folders are recorded for the parent, and their PDSC is copied to the
          // archive folder.
          if (fileInfoLoop.getFileInfoType() == FILEINFOTYPE_PACK) {
            this.tpPdscFileNameList.add(filePath);
            Utils.archivePackPdsc(filePath, this.archivePdscPathName);
          }
        }

        // Only the last link of a chain moves, so a firmware release followed by its patch moves
        // once, after the patch has been unzipped over it.
        if (fileInfoLoop.getChildFileInfo() == null
            && errstatus
            && (!tmpUnzipFolderName.isEmpty())
            && (fileInfoLoop.getDownLoadMode() == 1)) {
          // zip has been unzipped in tmpUnzip folder: move its single subfolder into the repository
          // only when unzip step is done (not for patch)
          String nameInRepository = fileInfoLoop.getRootFolderName();

          // check for unique temp subFolder
          if (tmpUnzipFolder != null && tmpUnzipFolder.exists() && tmpUnzipFolder.isDirectory()) {
            File[] tmpUnzipFoldersList = tmpUnzipFolder.listFiles(Utils.FOLDER_FILTER);
            // With zero or several subfolders nothing is moved and errstatus stays true.
            if (tmpUnzipFoldersList != null && tmpUnzipFoldersList.length == 1) {
              // A move result of 23 keeps its own status so displayResults can tell a locked
              // folder from other move errors, which all become 9.
              switch (moveFwPackFolderInRepository(tmpUnzipFoldersList[0], nameInRepository)) {
              case 0:
                errstatus = true;
                break;
              case 23:
                result = 23;
                errstatus = false;
                break;
              default:
                result = 9;
                errstatus = false;
                break;
              }
            }
          }
        }

        if (errstatus) {
          result = 1;
          finalResult++;
          // Sends the type and displayable name of each installed entry to the parent.
          this.parentSignal.firePropertyChange(
              "AnalyticsDownloadPackRequest",
              fileInfoLoop.getFileInfoType(),
              fileInfoLoop.getDisplayableName());
        }

      } // end not cancel

      // update step
      progress = progress + step;
      if (progressBarSignal != null) {
        progressBarSignal.firePropertyChange("Dialog_SetProgress", progressBarNumber, progress);
      }

      // manage stop request
      if (this.stopDownLoad) {
        // A stop overrides any earlier result, so the entry is reported as cancelled.
        result = 10;
      }
      // update status
      fileInfoLoop.setDownloadStatus(result);

      // The manager's temporary directory is removed whether or not the entry succeeded.
      if (packFileManager != null) {
        packFileManager.removeTemporaryDirectory();
      }

      // manage stop request
      if (this.stopDownLoad) {
        break;
      }

    } // end loop for file

    return finalResult;
  }


  /**
   * Pack and PDSC files are removed synchronously; the folder itself is then deleted recursively
   * on a new thread, so the caller does not wait for a large tree.
   */
  private void cleanupFolder(String folderNameToBeDelete) {
    Runnable cleanupFolderThread = new Runnable() {

      private String folderNameToDelete = folderNameToBeDelete;

      @Override
      public void run() {
        if (!folderNameToDelete.isEmpty()) {
          File folderToDelete;

          folderToDelete = new File(folderNameToDelete);
          if (folderToDelete.exists() && folderToDelete.isDirectory()) {
            Utils.deleteRecursiveFolder(folderToDelete);
          }
        }
      }
    };

    // remove package file also
    removePackageAndPdscFiles(folderNameToBeDelete);

    // start thread
    new Thread(cleanupFolderThread).start();
  }


  private void removePackageAndPdscFiles(String removeFromFolder) {
    if (!removeFromFolder.isEmpty()) {

      File folderToDelete;
      folderToDelete = new File(removeFromFolder);
      if (folderToDelete.exists() && folderToDelete.isDirectory()) {

        removeFileFromFolder(folderToDelete, Utils.PDSC_FILTER);
        removeFileFromFolder(folderToDelete, Utils.PDSC_PACKAGE_FILTER);
        removeFileFromFolder(folderToDelete, Utils.PACKAGE_FILTER);

      }
    }
  }


  /**
   * Deletes only the first matching file; when several files match, the others stay.
   */
  private void removeFileFromFolder(File folderToDeleteFrom, FilenameFilter filenameFilter) {
    File[] fileList;
    fileList = folderToDeleteFrom.listFiles(filenameFilter);
    if ((fileList != null) && (fileList.length != 0)) {

      fileList[0].delete();
    }
  }

  /**
   * Deletes each entry's temp unzip folder on a new thread. It reads fileInfoList, which is not
   * replaced again during this run.
   */
  private void cleanupTmpDirectories() {
    Runnable cleanupTempoDirThread = new Runnable() {

      @Override
      public void run() {
        log.debug("Start cleanning tmp directories");
        for (FileInformation fileInfoLoop : fileInfoList) {
          String tmpUnzipFolderName = fileInfoLoop.getUnzipFolderName();
          if (!tmpUnzipFolderName.isEmpty()) {
            log.debug("Cleanup tmp directory: " + tmpUnzipFolderName);

            File tmpUnzipFolder = new File(tmpUnzipFolderName);
            if (tmpUnzipFolder.exists() && tmpUnzipFolder.isDirectory()) {
              Utils.deleteRecursiveFolder(tmpUnzipFolder);
              tmpUnzipFolder.delete();
            }
          }
        }
        log.debug("Done cleanning tmp directories");
      }

    };
    new Thread(cleanupTempoDirThread).start();
  }


  /**
   * generate subPath Name: the last version digit before any RC suffix is replaced by 0,
   * the RC suffix is kept.
   *
   * @param version to be transform into pack name
   *
   */
  private String generatetFirmwarePackageSubPath(String version) {
    String pathRC = "";

    String subPath = version; // default value;

    // first extract -RCX
    int patchIndex = version.indexOf("-RC");
    if (patchIndex == -1) {
      patchIndex = version.indexOf("RC");
    }
    if (patchIndex != -1) {
      pathRC = version.substring(patchIndex);
    } else {
      patchIndex = version.length();
    }
    // extract sub-version number and make it 0
    patchIndex = patchIndex - 1;
    if (version.charAt(patchIndex) != '0') {
      subPath = version.substring(0, patchIndex) + "0" + pathRC;
    }

    return subPath;
  }

  /**
   * Returns 0 on success, 23 when access is still denied after all retries, and 9 otherwise; an
   * existing destination is never overwritten. Two plain renames with 5 s pauses come first, then
   * Files.move retries with user prompts.
   */
  private int moveFwPackFolderInRepository(File sourceFolder, String nameInRepository) {
    int retValue = 9; // error default

    if (sourceFolder.exists() && sourceFolder.isDirectory()) {
      String destinationFolderName;

      destinationFolderName = this.repositoryPathName + nameInRepository;

      File destinationFolder = new File(destinationFolderName);
      if (!destinationFolder.exists()) {
        // Rename src folder into its repository name
        if (!sourceFolder.renameTo(destinationFolder)) {
          log.warn(
              "Error 1st try while moving folder into repository: "
                  + destinationFolder.getAbsolutePath());
          // wait and retry
          waitMilliSeconds(DELAY_BETWEEN_RENAME_RETRY);
          if (!sourceFolder.renameTo(destinationFolder)) {
            log.warn("Error 2nd try while moving folder into repository ");
            // wait and retry with user interaction
            waitMilliSeconds(DELAY_BETWEEN_RENAME_RETRY);
            retValue = moveWithRetries(sourceFolder, destinationFolder);
          } else {
            retValue = 0;
            log.debug("Move folder into repository successfull");
          }
        } else {
          retValue = 0;
          log.debug("Move folder into repository successfull");
        }
      } else {
        log.error("An existing file/foder with this name already exists in Repository.");
        retValue = 9;
      }
    }
    return retValue;
  }

 
  /**
   * Repeats batches of Files.move attempts while they end in access denied and the user answers
   * Yes; any other result, or No, ends the loop with that code.
   */
  private int moveWithRetries(File srcFolder, File targetFolder) {
    int retValue = 9; // error default
    boolean retry = true;

    while (retry) {
      // 0-> success; 9 -> error; 23-> fail access denied

      retValue = moveWithRetriesOnAccessDenied(srcFolder,targetFolder,10);

      // Only the access-denied code asks the user; success and other errors return at once.
      if (retValue == 23) {
        // Manage access denied by retrying with user interface
        int userChoice =
            JOptionPane.showConfirmDialog(
                null,
                INSTALL_RENAME_MSG,
                "Install Error",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        if (userChoice != JOptionPane.YES_OPTION) {
          retry = false;
        }
      } else {
        retry = false;
      }
    }
    return retValue;
  }


  /**
   * Makes at most retryCount + 1 attempts: with 10, the counter passes 10 after the eleventh
   * denied attempt, following ten 500 ms pauses. Any exception other than AccessDeniedException
   * stops at once with 9.
   */
  private int moveWithRetriesOnAccessDenied(
      File srcFolder, File targetFolder, int retryCount) {
    int retValue = 9; // error default
    boolean retry = true;
    int retryCounter = 0;

    while (retry) {
      // 0-> success; 9 -> error; 23-> fail access denied

      try {
        Files.move(srcFolder.toPath(), targetFolder.toPath());
        retValue = 0;
        log.debug("Move folder into repository successfull ");
        retry = false;
      } catch (AccessDeniedException ex) {
        retValue = 23;
        log.warn("Error while moving folder into repository " + ex.getMessage());
        log.debug("Details: " + ex.toString());
        retryCounter++;
        if (retryCounter > retryCount) {
          retry = false;
        } else {
          // wait and retry
          waitMilliSeconds(DELAY_BETWEEN_RENAME_RETRY / 10); // delay 500 ms
        }
      } catch (Exception ex) {
        retValue = 9;
        retry = false;
        log.error("Error  while moving folder into repository " + ex.getMessage());
        log.debug("Details: " + ex.toString());
      }

    }

    return retValue;
  }


  /**
   * Restores the interrupt flag after an interrupted sleep, so callers further up can still see
   * it.
   */
  private static void waitMilliSeconds(int milliSeconds) {
    try {
      Thread.sleep(milliSeconds);
    } catch (InterruptedException event) {
      log.error("Unexpectedly interrupted" + event.getMessage());
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Old and new values are always opposites, so PropertyChangeSupport never drops the event as
   * unchanged.
   */
  private void progressBarEnableCancel(boolean state) {
    if (this.progressBarSignal != null) {
      this.progressBarSignal.firePropertyChange("Dialog_SetCancelButton", !state, state);
    }
  }


  /**
   * Accepts regular files whose names end in .tar.bz2 or .zip; directories are excluded even when
   * their names have those endings.
   */
  private static final FileFilter EMBEDDED_OLD_DB_FILTER =
      new FileFilter() {

        @Override
        public boolean accept(File file) {
          return (file.isFile()
              && (file.getName().endsWith(".tar.bz2") || file.getName().endsWith(".zip")));
        }
      };



  /**
   * Database, software and firmware archives are trusted; packs, snippets and any other type are
   * not.
   */
  private static boolean isTrustedZipType(int fileInfoType) {
    boolean isTrusted = false;

    switch (fileInfoType) {
    case FILEINFOTYPE_DATABASE:
    case FILEINFOTYPE_SOFTWARE:
    case FILEINFOTYPE_FIRMWARE:
      isTrusted = true;
      break;
    default:
      isTrusted = false;
      break;
    }
    return isTrusted;
  }

  /**
   * Maps a readHttpFile failure to a status code that indexes DownLoadSentenceListCte. An unlisted
   * value gives 4, and HTTP_READ_ERROR gives 5, the code displayResults uses for its connection
   * probe and local-load hint.
   */
  private static int checkHTTPStatus(int httpStatus) {
    int result;
    switch (httpStatus) {
    case HTTP_CONNECT_NOT_FOUND:
      result = 12;
      break;
    case HTTP_CONNECT_PROXYAUTH:
      result = 13;
      break;
    case HTTP_CONNECT_INV_URL:
    case HTTP_CONNECT_INV_PROT:
    case HTTP_CONNECT_INV_SERVICE:
      result = 11;
      break;
    case HTTP_CONNECT_UNK_HOST:
      result = 19;
      break;
    case HTTP_CONNECT_TIMEOUT:
    case HTTP_CLIENT_TIMEOUT_ERROR:
    case HTTP_READ_TIMEOUT:
      result = 14;
      break;
    case HTTP_USER_CANCEL:
      result = 10;
      break;
    case HTTP_READ_ERROR:
      result = 5;
      break;
    case HTTP_FILE_WRITE_ERROR:
      result = 17;
      break;
    case HTTP_UNAVAILABLE_ERROR:
      result = 15;
      break;
    case HTTP_GATEWAY_ERROR:
      result = 16;
      break;
    case HTTP_CONNECT_FORBIDDEN:
      result = 18;
      break;
    default:
      result = 4;
      break;
    }
    return result;
  }


}
