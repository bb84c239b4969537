/*
 * Downloads a list of URLs into one local directory, either on its own thread (run) or on the
 * caller's thread (runNoThread), and can extract .zip and .tar.bz2 archives afterwards.
 * downloadUrlFiles drives three steps in order: buildFileInfoList turns each URL entry into a
 * FileInformation with an initial status and marks files already present according to the
 * overwrite mode. loadAllFiles then downloads, hash-checks and unzips the entries left at status
 * 0, and displayResult reports success or builds an error message. Progress, text, cancel-button
 * and error dialogs go to the optional progress bar signal, while the final status and per-file
 * results go to the parent listener. stopLoad may be called from another thread and is seen
 * through the volatile stop flag.
 */
package com.st.microxplorer.plugins.updater.engine;

import com.st.microxplorer.plugin.PluginViewConstants;
import com.st.microxplorer.plugins.updater.gui.GuiConstants;
import com.st.microxplorer.plugins.updater.util.FileExtend;
import com.st.microxplorer.plugins.updater.util.UpdaterResources;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.st.microxplorer.plugins.updater.xml.FileInformation;
import com.st.microxplorer.plugins.updater.xml.UpdaterFile;
import com.st.microxplorer.plugins.updater.xml.UpdtXmlConstants;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadUrlFilesThread extends Thread implements GuiConstants, EngineConstants, UpdtXmlConstants, PluginViewConstants {

  /** Logger */
  static final Logger log = LogManager.getLogger(LoadUrlFilesThread.class.getName());

  /** Local reference on the user preferences manager */
  private UserPreferencesManager userPreferencesMgr;

  /** Object for http access */
  private ServerAccessManage serverAccessMgr;

  /** Server updater file */
  private UpdaterFile serverUpdater;

  /** Progress bar signal */
  private PropertyChangeSupport progressBarSignal;

  /** Parent signal */
  private PropertyChangeSupport parentSignal;

  /**
   * Carries "Unzip_Cancel" from stopLoad to the archive being extracted; an archive is registered
   * on it only while its own unzip runs.
   */
  private PropertyChangeSupport unzipSignal = null;

  /** Corresponding fileinfo */
  private List<FileInformation> fileInfoList;

  /** Selected files during user selection */
  private List<List<String>> selectedFilesList;

  /** Computed download result */
  private List<Integer> resultsList;

  /**
   * Destination directory, always ending with '/' after construction, and used as the computer
   * path of every entry.
   */
  private String commonPathName;


  /** flag set when download must be stopped */
  private volatile boolean stopDownLoad = false;

  /** flag if the downloaded files must be extracted */
  private boolean doUnzipFile;

  /** Flag for file overwrite */
  private int overWriteMode;

  /**
   * LoadUrlFilesThread constructor
   *
   * @param parent              Caller listener for Thread end
   * @param userPreferencesMgr  UserPreferences manager reference.
   * @param serverUpdater       Server updater file reference.
   * @param selectedFilesList   List of url files to perform (download + unzip)
   * @param commonPathName      Destination to store files and file unzipping
   * @param unzipFile           Flag to check if unzipping is required
   * @param overwriteMode       Flag to select the overwtrite mode
   * @param progressBarSignal   Link to the progress bar signal
   */
  public LoadUrlFilesThread(Object parent, UserPreferencesManager userPreferencesMgr,
                            UpdaterFile serverUpdater, List<List<String>> selectedFilesList,
                            String commonPathName, boolean unzipFile, int overwriteMode,
                            PropertyChangeSupport progressBarSignal) {
    super("updater-load-url-files");

    // Copy parameters
    this.userPreferencesMgr = userPreferencesMgr;
    this.serverUpdater = serverUpdater;
    this.selectedFilesList = selectedFilesList;
    this.commonPathName = commonPathName;
    this.doUnzipFile = unzipFile;
    this.progressBarSignal = progressBarSignal;

    // Created once here and cleared at each download run, so getResultList returns the results of
    // the latest run.
    resultsList = new ArrayList<Integer>();

    // 0: always overwrite, 1: overwrite if newer, 2: never overwrite
    switch (overwriteMode) {
    // Any value other than the three known modes falls back to forced download, so
    // buildFileInfoList never sees an unknown mode.
    case UpdaterConstants.Updater_LoadUrlFilesForceDownLoadCte:
    case UpdaterConstants.Updater_LoadUrlFilesDownLoadIfNewerCte:
    case UpdaterConstants.Updater_LoadUrlFilesDownLoadIfNotExistsCte:
      this.overWriteMode = overwriteMode;
      break;

    default:
      this.overWriteMode = UpdaterConstants.Updater_LoadUrlFilesForceDownLoadCte;
      break;
    }

    // Create server access object
    serverAccessMgr = new ServerAccessManage(userPreferencesMgr);

    // check common path name not empty
    if (this.commonPathName.isEmpty()) {
      // commonPathName must not be null; an empty one is replaced by the repository path from user
      // preferences.
      this.commonPathName = userPreferencesMgr.getRepositoryPath("");
    }

    // Example: "C:/repo" becomes "C:/repo/", so file names can be appended directly.
    if (!this.commonPathName.endsWith("/")) {
      this.commonPathName = this.commonPathName + "/";
    }

    // For exchange with unzip action
    unzipSignal = new PropertyChangeSupport(this);

    // Copy parent action
    parentSignal = new PropertyChangeSupport(this);
    // parent must implement PropertyChangeListener or this cast throws ClassCastException; it
    // receives the end-of-thread events sent by run.
    parentSignal.addPropertyChangeListener((PropertyChangeListener) parent);
  }

  /**
   * Stop the download (called by an other thread)
   */
  public void stopLoad() {
    // Disables cancel first, then raises the volatile flag that the build and load loops poll
    // between files, aborts a running HTTP read and cancels a running extraction through
    // unzipSignal. If this is called before downloadUrlFiles starts, that method clears the flag
    // again.
    log.debug("stop download requested.");

    // disable the cancel button
    progressBarEnableCancel(false);

    // Activate the stop flag
    stopDownLoad = true;

    // stop the http access if in progress
    serverAccessMgr.stopReadHttpFile();

    // stop the unzip if in progress
    unzipSignal.firePropertyChange("Unzip_Cancel", false, true);
  }

  /**
   * The thread run action()
   */
  @Override
  public void run() {
    log.debug("Start of LoadUrlFiles Thread");
    long dateStart = new Date().getTime();
    try {

      // Without a progress bar signal the run is silent apart from the parent events.
      if (progressBarSignal != null) {
        progressBarSignal.firePropertyChange("Dialog_WaitVisible", 0, 50);
      }

      // read url files
      int errStatus = downloadUrlFiles();
      // The error status (1 on success, 0 on failure) travels as the old value and the per-file
      // result list as the new value; the list is empty on success.
      parentSignal.firePropertyChange("LoadUrlFilesState", errStatus, resultsList);

      if (log.isDebugEnabled()) {
        long dateStop = new Date().getTime();
        log.debug("LoadUrlFiles Threadexecution time : " + (dateStop - dateStart) + " ms.");
      }
      log.info("End of LoadUrlFiles Thread");
    } catch (Exception ex) {

      // Any exception sends "LoadUrlFilesResetState" instead of "LoadUrlFilesState", so the parent
      // can release its dialog without receiving results.
      log.error("Unexpected exception LoadUrlFiles Thread" + ex.getMessage());
      // force release of the dialog box in any case
      parentSignal.firePropertyChange("LoadUrlFilesResetState", false, true);
      if (log.isDebugEnabled()) {
        log.error("", ex);
      }
    }
  }

  /**
   * Launch LoadUrlFiles() method without Thread object creation
   *
   * @return result as error code.
   */
  public int runNoThread() {

    log.debug("Start of LoadUrlFiles NoThread");
    // Runs the same steps on the caller's thread without firing any parent event; results are read
    // through getResultList, and an exception returns Updater_ReturnErrorOnOrderCte instead.
    int errStatus;
    long dateStart = new Date().getTime();
    try {
      // read url files
      errStatus = downloadUrlFiles();

      if (log.isDebugEnabled()) {
        long dateStop = new Date().getTime();
        log.debug("LoadUrlFiles NoThread execution time : " + (dateStop - dateStart) + " ms.");
      }
      log.info("End of LoadServerUrlFiles without Thread");

    } catch (Exception ex) {

      log.error("Unexpected exception LoadUrlFiles NoThread" + ex.getMessage());
      log.error("", ex);
      errStatus = UpdaterConstants.Updater_ReturnErrorOnOrderCte;
    }
    return errStatus;
  }

  /**
   * Return result list after ThreadStop
   *
   * @return resultsList
   */
  public List<Integer> getResultList() {
    // Returns the live list, which a running download clears and refills.
    return resultsList;
  }

  /**
   * Download a file list from a Url list.
   * Preliminary step: create the complete file list and build FileInformation list
   * Final Step:Unzip the downloaded files (if any).
   *
   * @return 1 on success, else 0.
   */
  private int downloadUrlFiles() {
    int errStatus = 1;
    // OK counter to know if any new file has been downloaded or not
    int successCounter = 0;
    boolean errstatus = true;
    // Cleared at the start, so a stop requested before this point is discarded.
    stopDownLoad = false;

    // clear result array
    resultsList.clear();

    // Step 1: build file info list (take into account local files already present)
    buildFileInfoList();

    // Step 2: Download and Unzip files
    if (!stopDownLoad) {
      // Downloading is skipped entirely when a stop arrived while the list was being built;
      // displayResult then returns false without showing anything.
      successCounter = loadAllFiles();
    }

    // Display result
    errstatus = displayResult(successCounter);

    // update result list
    if (!errstatus) {
      // Results are translated only on failure, one per FileInformation in list order, so the list
      // stays empty when every file succeeded.
      errStatus = 0;
      for (FileInformation fileInfo : fileInfoList) {
        // add result in the global list
        resultsList.add(translateDownloadStatus(fileInfo.getDownloadStatus()));
      }
    }

    return errStatus;
  }


  /**
   * Translate an internal download status into a results list value.
   *
   * @param internalDownloadStatus internal download status
   * @return corresponding results list value
   */
  private static int translateDownloadStatus(int internalDownloadStatus) {
    int result;

    // Maps internal statuses to result values: 1, 10, 13 and 14 are kept, 3 becomes 19, 11 and 19
    // become 15, 12 becomes 0, 15 and 16 become 18, 17 becomes 20 and 18 becomes 17. Any other
    // value, including 0, 2, 4, 5 and 21, becomes 11.
    switch (internalDownloadStatus) {
    case 1:
      result = 1;
      break;

    case 3:
      result = 19;
      break;

    case 10:
      result = 10;
      break;

    case 11:
      //intentionnal fall through
    case 19:
      result = 15;
      break;

    case 12:
      result = 0;
      break;

    case 13:
      result = 13;
      break;

    case 14:
      result = 14;
      break;

    case 15:
      //intentionnal fall through
    case 16:
      result = 18;
      break;

    case 17:
      result = 20;
      break;

    case 18:
      result = 17;
      break;

    default:
      // all remaining cases
      result = 11;
      break;
    }


    return result;
  }


  /**
   * Build FileInformation List according to intersection between request and local files
   */
  private void buildFileInfoList() {
    int progress = 0;
    int currProgress = 0;
    int current = 0;
    int size = 0;
    int next;
    int progressBarNumber = 1;
    boolean debugmode = log.isDebugEnabled();

    // With size 0 the loop below never runs, so the percentage division by size is never reached.
    size = selectedFilesList.size();

    if (debugmode) {
      log.debug("Build download list (size=" + size + ")");
    }

    // The checking text and the cancel button are shown only for more than one entry, though the
    // progress updates below are sent for any size.
    if (size > 1) {
      if (progressBarSignal != null) {
        progressBarSignal.firePropertyChange("Dialog_SetText", progressBarNumber, "Checking selected Files for update...");
        progressBarSignal.firePropertyChange("Dialog_SetProgressVisible", progressBarNumber, true);
        progressBarSignal.firePropertyChange("Dialog_SetProgress", progressBarNumber, progress);
        progressBarEnableCancel(true);
      }
    }

    // Init FileInfo List
    fileInfoList = new ArrayList<FileInformation>();

    for (List<String> selectedFileEntry : selectedFilesList) {

      String urlFile = "";
      String renameFile = "";
      // entry: url, then optional rename file name
      if (!selectedFileEntry.isEmpty()) {
        // An entry holds the URL first and an optional rename name second; an empty entry yields
        // an empty URL, which is rejected with status 11.
        urlFile = selectedFileEntry.get(0);
      }
      if (selectedFileEntry.size() > 1) {
        renameFile = selectedFileEntry.get(1);
      }
      // create the updater file information for the download of Url file
      FileInformation fileInfo = new FileInformation("");
      fileInfo.setMD5("");
      fileInfo.setDependencyFileInfo(null);

      if (urlFile.startsWith("http://") || urlFile.startsWith("https://")) {

        // get the last part as filename
        // UrlFile pattern: <ServerUrl>/<FileName>
        int index = urlFile.lastIndexOf('/');
        if (index == -1) {
          index = urlFile.lastIndexOf('\\');
        }

        if (index != -1) {
          fileInfo.setServerUrl(urlFile.substring(0, index));
          fileInfo.setFileName(urlFile.substring(index + 1));
          fileInfo.setComputerPath(commonPathName);
          // Status 0 marks the entry as still to be downloaded by loadAllFiles.
          fileInfo.setDownloadStatus(0);
          fileInfo.setRenameFileName(renameFile);
        } else {
          fileInfo.setDownloadStatus(11);
          if (debugmode) {
            log.debug("Unsupported url : " + urlFile);
          }
        }
      } else {
        // unsupported url scheme
        fileInfo.setDownloadStatus(11);
        if (debugmode) {
          log.debug("Unsupported url : " + urlFile);
        }
      }

      // Once a stop is seen, this entry and every later one get status 10, even those already
      // rejected with status 11.
      if (!stopDownLoad) {

        // Local files are checked only in the two non-forced modes, and only for entries still at
        // status 0.
        if ((overWriteMode != UpdaterConstants.Updater_LoadUrlFilesForceDownLoadCte) &&
            (fileInfo.getDownloadStatus() == 0)) {
          // normal download, check if same file is already present in local
          File file = new File(fileInfo.getComputerPathFileName());

          if ((file.exists()) && (file.isFile())) {
            // Same filename, perform check for already downloaded
            if (overWriteMode == UpdaterConstants.Updater_LoadUrlFilesDownLoadIfNewerCte) {
              // Newer is judged by size only: equal local and server sizes mark the file as
              // already downloaded (status 1), while a different size leaves status 0 so the file
              // is downloaded again.
              long fileSize = file.length();

              long urlSize = serverAccessMgr.getHttpFileSize(fileInfo.getServerUrlFileName());
              if (fileSize == urlSize) {
                if (debugmode) {
                  log.debug("File already downloaded no newer version detected ");
                }
                fileInfo.setDownloadStatus(1);
              } else if (urlSize == HTTP_GET_SIZE_ERROR) {
                // size check failed, keep the local file if missing on server
                if (debugmode) {
                  log.debug("File already downloaded but check size got server error ");
                }
                // When the size request failed, the local copy is kept only if the server reported
                // the file missing; any other error leaves status 0 and the download is attempted.
                String errmsg = serverAccessMgr.getErrorMessage();
                if (errmsg.equals("Problem, file not found on Server")) {
                  // update the status the do not download again
                  fileInfo.setDownloadStatus(1);
                }

              } else {
                if (debugmode) {
                  log.debug("File already downloaded but a newer version is available ");
                }
              }
            } else if (overWriteMode == UpdaterConstants.Updater_LoadUrlFilesDownLoadIfNotExistsCte) {
              // never overwrite
              if (debugmode) {
                log.debug("File already downloaded (no check for newer version) ");
              }
              // update the status the do not download again
              fileInfo.setDownloadStatus(1);
            }
          } else {
            // File not present keep download not tried
            if (debugmode) {
              log.debug("File is not present. ");
            }
          }
        } else {
          if (debugmode) {
            log.debug(" Overwrite existing file if any...");
          }
        }
      } else {
        fileInfo.setDownloadStatus(10);
      }

      // update main progress bar if required
      if (progressBarSignal != null) {
        // Percentage of entries processed, sent only when it changes; for 3 entries it goes 33,
        // 66, 100.
        current++;
        next = current * 100 / size;
        if (next != currProgress) {
          currProgress = next;
          progressBarSignal.firePropertyChange("Dialog_SetProgress", progressBarNumber, currProgress);
        }
      }

      fileInfoList.add(fileInfo);
    }
  }

  /**
   * Load all files in local repository according to fileInfo list.
   * If zip files are found for download and the option unzip files after download is checked, these files are unzipped.
   * @return number of downloaded files.
   */
  private int loadAllFiles() {
    String filePath = "";
    boolean errstatus = true;
    int status;
    int step = 50;
    Integer result;
    Integer progress = 0;
    Integer progressBarNumber = 1;
    Integer finalResult = 0;

    int currProgress = 0;
    int next;
    int current = 0;
    int size = 0;
    boolean debugmode = log.isDebugEnabled();

    // Each entry counts twice in the percentage, once after the download and once after its
    // checks, so size is doubled below; for 2 entries the bar moves 25, 50, 75, 100.
    size = fileInfoList.size();
    if (debugmode) {
      log.debug("Perform download list (size=" + size + ").");
    }

    // Double value for download and unzip actions
    size = size << 1;

    if (!fileInfoList.isEmpty()) {
      // Integer division per half entry, e.g. 3 entries give 100 / 3 / 2 = 16.
      step = 100 / fileInfoList.size() / 2;
    }

    if (progressBarSignal != null) {
      progressBarSignal.firePropertyChange("Dialog_SetProgressVisible", progressBarNumber, true);
      progressBarSignal.firePropertyChange("Dialog_SetProgress", progressBarNumber, progress);
      progressBarSignal.firePropertyChange("Dialog_SetText", progressBarNumber, "Download and Unzip selected Files");
    }

    for (FileInformation fileInfoLoop : fileInfoList) {
      // skip entries without file name
      if (fileInfoLoop.getFileName().isEmpty()) {
        // Entries with an empty file name keep their status and are skipped without advancing
        // progress or the success count, so any such entry prevents displayResult from reporting
        // full success.
        continue;
      }

      errstatus = true;
      // result starts at 5 and is overwritten step by step: 17 if the directory cannot be created,
      // an HTTP-mapped code if the read fails, 3 once the hash check starts, 2 once extraction
      // starts and 1 only when all steps pass; a stop forces 10. A hash mismatch therefore ends at
      // 3, and a failed unzip ends at 2, or 21 when the archive tried to write outside its target.
      result = 5;

      int currentStatus = fileInfoLoop.getDownloadStatus();

      if (currentStatus == 0) {

        if (errstatus) {
          progressBarEnableCancel(true);

          // check if computer destination path exists
          File computerPathTest = new File(fileInfoLoop.getComputerPath());
          if (computerPathTest != null) {
            if (!computerPathTest.exists()) {

              // A missing destination directory is created with its parents; failure ends this
              // entry with status 17.
              errstatus = computerPathTest.mkdirs();

              if (!errstatus) {
                result = 17;
                log.error("Error while trying to create target download path");
              }
            }
          }
        }

        if (errstatus) {
          // Load file from serveur to disk
          status = serverAccessMgr
              .readHttpFile(fileInfoLoop.getServerUrlFileName(), fileInfoLoop.getComputerPathFileName(),
                  fileInfoLoop.getComputedSizeBytes(), progressBarSignal);

          if (status != HTTP_READ_SUCCESS) {

            // Check error code
            errstatus = false;
            serverAccessMgr.getErrorMessage();

            result = checkHTTPStatus(status);
          }
        }

        // update download progress bar if required
        progress += step;
        current++;
        if (progressBarSignal != null) {
          next = current * 100 / size;
          if (next != currProgress) {
            currProgress = next;
            progressBarSignal.firePropertyChange("Dialog_SetProgress", 1, currProgress);

          }
          // The cancel button is disabled between the download and the checks, and is enabled
          // again before the next entry's download.
          progressBarEnableCancel(false);
        }

        // Check Hashed content on succedded download
        if (!stopDownLoad && errstatus) {
          result = 3;

          // MD5 expected for this file
          if (!fileInfoLoop.getMD5ForCheck().isEmpty()) {
            // The hash is compared only when an expected MD5 is set and the server access computed
            // one; otherwise the download passes unchecked. On a mismatch the downloaded file is
            // deleted and result stays 3.
            if (serverAccessMgr.getHashPossible()) {
              // an MD5 hash has been computed on this download,
              // check if it matches the expected value
              errstatus = fileInfoLoop.getMD5ForCheck().equals(serverAccessMgr.getLastMD5());

              if (!errstatus) {
                // delete the file if present
                File file = new File(fileInfoLoop.getComputerPathFileName());

                if ((file.exists()) && (file.isFile())) {
                  // Remove present file
                  file.delete();
                }
              }
            }
          }
        }

        // Check for unzip on succedded download
        if (!stopDownLoad && errstatus) {
          result = 2;

          String fileName = fileInfoLoop.getFileName();
          filePath = fileInfoLoop.getComputerPath();

          // unzip required and zipped file ?
          if (doUnzipFile && (fileName.endsWith(".zip") ||
              fileName.endsWith(".tar.bz2"))) {

            // The archive listens on unzipSignal only during its own extraction, so "Unzip_Cancel"
            // from stopLoad reaches only the archive being extracted at that moment.
            FileExtend zipFile = new FileExtend(fileInfoLoop.getComputerPathFileName());
            // Add the listener on the zipFile object
            unzipSignal.addPropertyChangeListener(zipFile);
            errstatus = zipFile.unzip(filePath, progressBarSignal);
            unzipSignal.removePropertyChangeListener(zipFile);

            if (!errstatus) {
              if (zipFile.getLastError() == UNZIP_STATUS_WRITE_OUTSIDE) {
                result = 21;
              }
            }
          }

          if (errstatus) {
            // Files that are not archives, or any file when extraction is off, reach 1 directly
            // after the hash check.
            result = 1;
          }
        }

        if (stopDownLoad) {
          result = 10;
        }

        fileInfoLoop.setDownloadStatus(result);
      } else {
        // download not performed according to previous analysis step
        if (debugmode) {
          log.debug("Download not required for : " + fileInfoLoop.getServerUrlFileName());
        }
        // Keep the status from the analysis step
        result = currentStatus;

        // update download progress bar if required
        current++;
      }

      // Fileinfo status modified, increment final result
      if (result == 1) {
        // finalResult counts entries ending at 1, whether downloaded now or marked already present
        // by buildFileInfoList, and displayResult compares it with the list size.
        finalResult++;
      }

      // update download progress bar if required
      progress += step;
      current++;
      if (progressBarSignal != null) {
        next = current * 100 / size;
        if (next != currProgress) {
          currProgress = next;
          progressBarSignal.firePropertyChange("Dialog_SetProgress", 1, currProgress);
        }
      }

      // Stop download activated, terminate the loop
      // (remaining file will be only listed as user stopped download)
      if (stopDownLoad) {
        // On stop, every entry still at status 0, including later ones not yet reached, becomes 10
        // before the loop ends.
        for (FileInformation remaining : fileInfoList) {
          if (remaining.getDownloadStatus() == 0) {
            remaining.setDownloadStatus(10);
          }
        }
        break;
      }
    }

    return finalResult;
  }

  /**
   * Display the download result (OK if all files are downloaded, else display error message list)
   *
   * @param finalResult Download result computed (used to check if all files have been downloaded)
   * @return status true if download is OK else false
   */
  private boolean displayResult(int finalResult) {
    String globalErrorMessage = "";
    boolean retStatus = true;
    Integer progressBarNumber = 1;

    // After a stop nothing is displayed and false is returned.
    if (!stopDownLoad) {
      // Success requires every entry, including skipped ones, to end at status 1.
      if (finalResult == fileInfoList.size()) {
        // All files has been OK
        if (progressBarSignal != null) {
          progressBarSignal.firePropertyChange("Dialog_SetText", progressBarNumber, "Download and Unzip selected Files OK");
        }
        retStatus = true;
      } else {
        // When nothing succeeded and the first entry ended at 5 (the initial result or an HTTP
        // read error), the last server error becomes the global message. If the connectivity URL
        // from UpdaterResources answers a size request, the message is cleared and the per-file
        // list is built instead.
        if ((finalResult == 0) && (fileInfoList.get(0).getDownloadStatus() == 5)) {
          if (progressBarSignal != null) {
            progressBarSignal.firePropertyChange("Dialog_SetProgress", progressBarNumber, Integer.valueOf(0));
          }

          // No file download OK, check first error message
          globalErrorMessage = serverAccessMgr.getErrorMessage();

          // check if connection is Ok (test url can be accessed):
          String connectionCheckURL = UpdaterResources.getUrl(6);

          if (!connectionCheckURL.isEmpty()) {

            final long httpFileSize = serverAccessMgr.getHttpFileSize(connectionCheckURL);

            // Check url reachable
            if (httpFileSize != HTTP_GET_SIZE_ERROR) {

              // reset error message to default value (no error)
              globalErrorMessage = "";
            }
          }
          if (progressBarSignal != null) {
            progressBarSignal.firePropertyChange("Dialog_SetProgress", progressBarNumber, Integer.valueOf(100));
          }

        }

        // Files error but no global error, build one from error detected
        StringBuilder errorMessage;
        if (globalErrorMessage.isEmpty()) {

          errorMessage = new StringBuilder("Error downloading the following files: \n");

          // Check fileinfo download_status
          for (FileInformation fileInfoLoop : fileInfoList) {
            // Statuses 0 and 1 are not listed; each listed status is used as an index into
            // DownLoadSentenceListCte, so every status set above needs an entry there.
            Integer result = fileInfoLoop.getDownloadStatus();

            // consider as error all non OK responses
            if (result > 1) {
              // The rename name, when set, names the file in the message instead of the downloaded
              // file name.
              if (fileInfoLoop.getRenameFileName() != null && !fileInfoLoop.getRenameFileName().isEmpty()) {
                errorMessage.append(fileInfoLoop.getRenameFileName());

              } else {
                // build error message from fileInformationInfo
                errorMessage.append(fileInfoLoop.getFileName());
              }

              errorMessage.append(DownLoadSentenceListCte[result]);
              errorMessage.append("\n");
            }
          }

        } else {
          // display global error detected
          errorMessage = new StringBuilder(globalErrorMessage);
        }

        // display the new dialog on progress bar thread
        if (progressBarSignal != null) {
          // The error text and the dialog both go through the progress bar signal, so without it
          // the failure shows only in the return value and the parent event.
          progressBarSignal.firePropertyChange("Dialog_SetErrorText", progressBarNumber,
              "Problem during Download and/or Unzip of selected Files");
          progressBarSignal.firePropertyChange("Dialog_SetErrorDialog",
              "Problem during Download and/or Unzip of selected Files", errorMessage.toString());
        }

        retStatus = false;
      }
    } else {
      // Stop requested, do not display anything.
      retStatus = false;
    }

    return retStatus;
  }

  /**
   * Enable or disable the cancel button for progress bar
   *
   * @param state : true for enable the cancel button
   */
  private void progressBarEnableCancel(boolean state) {
    if (progressBarSignal != null) {
      // Old and new values always differ, so PropertyChangeSupport always delivers this event.
      progressBarSignal.firePropertyChange("Dialog_SetCancelButton", !state, state);
    }
  }

  /**
   * Return an updt downloader status from an http status
   *
   * @param httpStatus Http download status
   * @return Corresponding update downloader status
   */
  private static int checkHTTPStatus(int httpStatus) {

    int result;
    // Maps HTTP access results to internal statuses; any unlisted code becomes 4, and a user
    // cancel becomes 10, the same status a stop produces.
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
