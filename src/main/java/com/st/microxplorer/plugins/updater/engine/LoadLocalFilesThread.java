/*
 * Installs a user-selected local archive into a package repository on its own thread. The archive
 * is handled either as a known firmware package, found by matching its MD5 against the updater's
 * firmware list, or otherwise as a CMSIS pack. run checks the extension and archive validity,
 * hashes the file, then drives one of two looping state machines; every step reports to a two-bar
 * progress dialog through property-change events. License and PDSC schema checks are handed to the
 * parent listener as request events, and the parent's answer arrives through propertyChange, which
 * sets volatile flags that are read right after firing. stopLoad sets a volatile flag that both
 * state machines poll, and the final outcome goes to the parent as a list.
 */
package com.st.microxplorer.plugins.updater.engine;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.components.pdscmanager.xml.PdscXmlConstants;
import com.st.components.pdscmanager.xml.common.Release;
import com.st.microxplorer.plugins.updater.gui.GuiConstants;
import com.st.microxplorer.plugins.updater.util.CmsisPacksFileManager;
import com.st.microxplorer.plugins.updater.util.FileExtend;
import com.st.microxplorer.plugins.updater.util.FirmwarePacksFileManager;
import com.st.microxplorer.plugins.updater.util.MD5Handler;
import com.st.microxplorer.plugins.updater.util.PacksFileManager;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.xml.ComputerFile;
import com.st.microxplorer.plugins.updater.xml.Firmware;
import com.st.microxplorer.plugins.updater.xml.UpdaterFile;
import com.st.microxplorer.plugins.updater.xml.UpdtXmlConstants;
import com.st.microxplorer.plugins.updater.xml.packcontrol.PackControlFlags;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible of performing installation of local files
 * 
 *
 */
public class LoadLocalFilesThread extends Thread implements GuiConstants, EngineConstants, UpdtXmlConstants, PdscXmlConstants, PropertyChangeListener {

	static final Logger	log = LogManager.getLogger(LoadLocalFilesThread.class.getName());

	/**
	 * Line separator used by buildMissingDependencyErrorMessage, both between its lines and before
	 * each dash entry.
	 */
	private static final String DLG_CONFIRM_NEW_LINE = "\n\r";
	private static final String DLG_CONFIRM_DASH = " - ";

	//Manage user preferences
	private UserPreferencesManager	userPreferencesMgr;
	// SignalBar object (thread-safe) - can be null
	private PropertyChangeSupport progressBarSignal;
	//Signal parent
	private PropertyChangeSupport parentSignal;
	// SignalZip object (thread-safe) 
	private PropertyChangeSupport unzipSignal = null;
	// SignalPack Manager object (thread-safe)
	private PropertyChangeSupport packFileManagerSignal = null;
	// SignalMD5Handler object (thread-safe)
	private PropertyChangeSupport md5HandlerSignal = null;

	//local Installer
	private UpdaterFile 	serverUpdater;
	/**
	 * Asked whether a firmware or third-party release is already in the repository, and whether a
	 * firmware's prerequisite release is present.
	 */
	private ComputerFile 	computerCheck;
	/**
	 * May be null, and then isCmsisPackDenied treats no pack as denied.
	 */
	private PackControlFlags packControlFlags;
	/**
	 * Set only by searchMD5, so the firmware path, which dereferences it freely, must only run
	 * after isKnownCubeFirmware returned true.
	 */
	private Firmware 		selectedFirmware = null;
	/**
	 * True when the archive's MD5 matched a firmware's patch MD5 rather than its main release MD5;
	 * this changes which names are checked, which zip is license-checked and whether a second
	 * unzip happens.
	 */
	private boolean 		patchSelected = false;

	/**
	 * Always ends with "/", so a bare folder name can be appended directly; for example a
	 * preference of "/repo" gives "/repo/".
	 */
	private String  		repositoryPathName = "";
	/**
	 * Root for third-party packs; with the example above it is "/repo/Packs/". Installed packs go
	 * under vendor/name/version below it.
	 */
	private String			repositoryTpPathName = "";
	/**
	 * Fixed per-user folder under the home directory that receives archived pdsc files after a
	 * successful pack install.
	 */
	private final String	archivePdscPathName;
	
	/**
	 * Volatile because stopLoad is called from another thread while run polls this flag between
	 * steps.
	 */
	private volatile boolean stopLocalInstall = false;

	
	/**
	 * An empty path makes run skip all work, so no result event is sent to the parent.
	 */
	private String selectedFilePath;
	/**
	 * Hex digest of the selected archive, compared by searchMD5 against each firmware's patch and
	 * release digests.
	 */
	private String selectedMD5;
	private FileExtend selectedZipFile = null;
	/**
	 * Main release zip already in the repository, used for the license check and first unzip when
	 * a patch is installed in the non-old mode.
	 */
	private FileExtend dependencyZipFile = null;
	/**
	 * packVendor, packName and packVersion are filled by parseRootPdsc and then drive the denied
	 * check, the repository check, the name check, the install path and the analytics id.
	 */
	private String packVendor;
	private String packName;
	private String packVersion;
	/**
	 * Value 2 is the interactive mode: only then is the error dialog shown and PDSC error display
	 * left enabled; any other value is treated as silent.
	 */
	private int licenseAcceptMode = 2;
	/**
	 * licenseUserAccepted and pdscSchemaValid are written by propertyChange while the parent
	 * handles a request, and read right after the request is fired.
	 */
	private volatile boolean licenseUserAccepted = false;
	private volatile boolean pdscSchemaValid = false;
	/**
	 * Overall result, where true means success. Steps set it as they go, and getErrorStatus
	 * exposes it.
	 */
	private volatile boolean errStatus = false;
	/**
	 * True when the selected firmware is on the supported database list for the tag checked in
	 * installCubeFirmware. In that mode a patch unzips straight into the repository and the
	 * prerequisite check is delegated to computerCheck.
	 */
	private volatile boolean isOldDownloadMode = false;
	/**
	 * Install paths of packs placed in the repository. run later inserts the success flag at index
	 * 0 before sending the list to the parent.
	 */
	private List<String>	tpPdscFileNameList = new ArrayList<>();

	/*==========================================================================
	 * Specific Class constants
	 *=========================================================================
	 */
	private static final int GET_ROOT_PDSC					= 0;
	/**
	 * CMSIS pack states; their numbers don't give the run order, which is: root pdsc, parse,
	 * denied check, repository check, schema check (5), name check (8), license (4), unzip (6),
	 * move (7), archive (9), analytics (10), ended (11).
	 */
	private static final int PARSE_ROOT_PDSC				= 1;
	private static final int VERIFY_CMSISPACK_DENIED		= 2;
	private static final int VERIFY_CMSISPACK_REPOSITORY_STATE	= 3;
	private static final int PERFORM_LICENSE_ACCEPTANCE		= 4;
	private static final int PERFORM_PDSC_SCHEMA_CHECK		= 5;
	private static final int UNZIP_CMSISPACK				= 6;
	private static final int MOVE_CMSISPACK_REPOSITORY		= 7;
	private static final int PERFORM_PACK_NAME_CHECK		= 8;
	private static final int ARCHIVE_PACK_PDSC				= 9;

	private static final int NOTIFY_ANALYTICS_CMSISPACK_INSTALL = 10;
	private static final int INSTALL_CMSISPACK_ENDED		= 11;

	/**
	 * Firmware states; values 2 and 6 are not used. The usual path is verify repo, create tmp dir,
	 * license, unzip main release, optional patch unzip, move, analytics, cleanup, ended; any
	 * failure jumps to cleanup.
	 */
	private static final int CUBEFW_VERIFY_REPO				= 0;
	private static final int CUBEFW_CREATE_TMP_DIR			= 1;
	private static final int CUBEFW_CHECK_LICENSE			= 3;
	private static final int CUBEFW_UNZIP_MAINRELEASE		= 4;
	private static final int CUBEFW_UNZIP_PATCH				= 5;
	private static final int CUBEFW_MOVE_TO_REPOSITORY		= 7;
	private static final int CUBEFW_NOTIFY_ANALYTICS		= 8;
	private static final int CUBEFW_ERROR					= 9;
	private static final int CUBEFW_CLEANUP					= 10;
	private static final int CUBEFW_INSTALL_ENDED			= 11;
	
	/*==========================================================================
	 * Class constructor
	 *=========================================================================
	 */
	public LoadLocalFilesThread(Object		parent,
			UserPreferencesManager	userPreferencesManager,
			ComputerFile	computerCheck,
			UpdaterFile		serverUpdater,
			PackControlFlags packControlFlag,
			String			selectedFilePath,
			int				licenseAcceptMode,
			PropertyChangeSupport	progressBarSignal) {

		// Names the thread so it can be told apart in thread dumps and logs.
		super("updater-load-local-files");
		this.userPreferencesMgr =  userPreferencesManager;
		this.computerCheck = computerCheck;
		this.packControlFlags = packControlFlag;
		this.serverUpdater = serverUpdater;
		this.selectedFilePath = selectedFilePath;
		this.progressBarSignal	 = progressBarSignal;
		this.licenseAcceptMode = licenseAcceptMode;

		// These three supports belong to this thread and have no listeners until a helper is
		// briefly registered around a long call; stopLoad fires cancel events through them to
		// whichever helper is registered at that moment.
		this.unzipSignal = new PropertyChangeSupport(this);
		this.packFileManagerSignal = new PropertyChangeSupport(this);
		this.md5HandlerSignal = new PropertyChangeSupport(this);
		this.repositoryPathName = userPreferencesMgr.getRepositoryPath("")+"/";
		this.repositoryTpPathName = this.repositoryPathName+"Packs/";
		// Backslashes are turned into forward slashes so the path built below uses one separator
		// style on every platform.
		final String homeDir = System.getProperty("user.home").replace("\\","/");
		this.archivePdscPathName = homeDir+"/"+".stm32cubemx/thirdparties/pdsc/";
		
		// The archive folder is created up front, so later archiving of a pdsc finds it in place.
		File file = new File(archivePdscPathName);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		this.selectedZipFile = null;
		this.dependencyZipFile = null;
		this.packVendor = "";
		this.packName = "";
		this.packVersion = "";

		this.parentSignal = new PropertyChangeSupport(this);
		// The parent must implement PropertyChangeListener; otherwise this cast throws
		// ClassCastException and the thread is never built. The parent receives all requests,
		// analytics and the final result.
		this.parentSignal.addPropertyChangeListener((PropertyChangeListener)parent);
	}

	/*==========================================================================
	 * 	stopLoad
	 *=========================================================================
	 */
	public void stopLoad(){
		// Old value false and new value true differ, so each cancel event is always delivered.
		// Unzip, pack manager and MD5 helpers get it only if registered at that moment; the parent
		// gets the two dialog cancels.
		log.debug("stop local install requested.");
		this.stopLocalInstall = true;
		this.unzipSignal.firePropertyChange("Unzip_Cancel", false, true);
		this.parentSignal.firePropertyChange("PdscSchemaCheckCancel", false, true);
		this.parentSignal.firePropertyChange("LicenseAgreementCancel", false, true);
		this.packFileManagerSignal.firePropertyChange("Cancel_Action",false,true);
		this.md5HandlerSignal.firePropertyChange("Cancel_Action",false,true);
	}
	
	/*==========================================================================
	 * Property Change Listener 
	 *=========================================================================
	 *{@link PropertyChangeListener} */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// Handles answers from the parent to license and schema requests, plus progress events
		// from the MD5 handler registered in isKnownCubeFirmware and
		// checkFirmwarePrereqReleasePack.
		String propertyName = event.getPropertyName();

		///<editor-fold defaultstate="collapsed" desc="UI Event Handlers">
		switch (propertyName) {
			case "LicenseAgreementResult":
				// Any non-Boolean value, including null, counts as a refusal.
				if (event.getNewValue() instanceof Boolean) {
					log.debug("License agreement status : "+event.getNewValue());
					licenseUserAccepted  = (boolean) event.getNewValue();
				} else {
					licenseUserAccepted = false;
				}
				break;

			case "PdscSchemaCheckResult":
				// Same rule as the license answer: only a Boolean true marks the schema as valid.
				if (event.getNewValue() instanceof Boolean) {
					log.debug("Pdsc schema check result : "+event.getNewValue());
					pdscSchemaValid  = (boolean) event.getNewValue();
				} else {
					pdscSchemaValid = false;
				}
				break;

			case "SetProgress":
				// The percentage travels in the old value of this event; it is forwarded to the
				// top bar only when a dialog signal exists.
				if (event.getOldValue() instanceof Integer) {
					if (progressBarSignal != null) {
						int percent = (int) event.getOldValue();
						progressBarSetTopProgress(percent);
					}
				}
				break;
			default:
				log.trace("Unexpected event received "+propertyName);
				break;
		}
		///</editor-fold>
	}

	/*==========================================================================
	 *
	 * 	run
	 *
	 *=========================================================================
	 * {@inheritDoc} */  
	@Override
	public void run() {
		// Holds the last error text from the chosen installer. It stays empty on success and on
		// cancel.
		String errorMessage = "";

		if (progressBarSignal != null) {
			// The wait dialog is raised even when the path is empty; then the later dialog calls
			// never happen.
			progressBarSignal.firePropertyChange("Dialog_WaitVisible", 0, 50);
		}

		// Starts at false, so an empty path reports failure through getErrorStatus.
		errStatus = false;		/*Check if there is something to do*/
		if (!this.selectedFilePath.isEmpty()) {

			if (progressBarSignal != null) {
				progressBarSignal.firePropertyChange("Dialog_SetProgressVisible", BOTTOM_PROGRESS_BAR, true);
				progressBarSignal.firePropertyChange("Dialog_SetText", BOTTOM_PROGRESS_BAR, "Load selected Files");
				progressBarSignal.firePropertyChange("Dialog_SetVisible", false, true);
				progressBarSignal.firePropertyChange("Dialog_SetText", TOP_PROGRESS_BAR, "Check File type");
				progressBarSetBottomProgress(0);
				progressBarEnableCancel(true);
			}
			// Set optimistically; performCommonChecks and later steps only ever clear it on
			// failure.
			errStatus = true;

			selectedZipFile =  new FileExtend(selectedFilePath);
			// The error text from this check is kept only if the MD5 branch below is skipped
			// because errStatus turned false.
			errorMessage = performCommonChecks();
			if (errStatus) {
				// Any valid archive whose MD5 matches no known firmware is tried as a CMSIS pack.
				// A cancel during hashing makes isKnownCubeFirmware false, but the stop flag then
				// skips the pack path as well.
				if (isKnownCubeFirmware()) {
					if (!stopLocalInstall) {
						log.debug("File is a Cube Firmware");
						errorMessage = installCubeFirmware();
					}
				} else if (!stopLocalInstall) {
					log.debug("File is a potential cmsis pack");
					errorMessage = installCmsisPack();
				}
			}
			// Cancel is disabled before the final report, so a late click can't fire cancel events
			// after the outcome is fixed.
			progressBarEnableCancel(false);

			// A cancelled install is reported as not successful, with no error text or dialog.
			if (stopLocalInstall) {
				errStatus = false;
			} else {
				if (progressBarSignal != null) {
					progressBarSetTopProgress(100);
					progressBarSetBottomProgress(100);
					if (errStatus) {
						progressBarSignal.firePropertyChange("Dialog_SetText", BOTTOM_PROGRESS_BAR, "Load selected File OK");
					} else {
						// A failure with an empty message leaves the dialog text unchanged.
						if (!errorMessage.isEmpty()) {
							progressBarSignal.firePropertyChange("Dialog_SetErrorText", BOTTOM_PROGRESS_BAR ,"Problem during load of selected File");

							/*If Silent MODE do not display error message*/
							if (licenseAcceptMode == 2) {
								progressBarSignal.firePropertyChange("Dialog_SetErrorDialog","Problem during load of selected File", errorMessage);
							}
						}
					}
				}
			}
			
			// The success flag is inserted as a string at index 0, which shifts install paths to
			// index 1 onward; for example one installed pack gives ["true", its install path].
			tpPdscFileNameList.add(0,String.valueOf(errStatus));
			// The list is the old value and false the new value, so the two differ and the event
			// is always delivered.
			parentSignal.firePropertyChange("ManualLoadFilesState", tpPdscFileNameList, false);
		}
		log.info("End of Local Load Thread");
	}

	/*==========================================================================
	 * 	installCubeFirmware
	 *=========================================================================
	 */
	private String installCubeFirmware() {
		FileExtend currentZipFile = null;	/*[in]Current Zip file selected*/
		String errorMessage = "";		/*[out] Error message to return*/
		String tempUnzipDir = "";
		// Bottom-bar progress; it starts at 15 and then rises by 10, 10, 50 and 10 as the firmware
		// steps succeed.
		int percentProgress = 15;
		int state = CUBEFW_VERIFY_REPO;


		progressBarSetTopText("Verify Cube Firmware presence in repository.");
		progressBarSetTopProgress(0);
		progressBarSetBottomProgress(percentProgress);

		// Fixed for the whole install; decides where a patch is unzipped, how the prerequisite is
		// checked and whether the move and cleanup steps touch the repository.
		isOldDownloadMode = selectedFirmware.isOnSupportedDataBaseList("DB.4.0.161");

		while (state != CUBEFW_INSTALL_ENDED) {

			// Cancel is only seen between steps, so a running unzip or hash finishes first, or
			// stops on its own cancel event, before cleanup runs.
			if (stopLocalInstall) {
				state = CUBEFW_CLEANUP;
			}

			switch(state) {
			case CUBEFW_VERIFY_REPO:
				log.debug("CubeFW verify repo.");

				// Codes: 0 absent and installable, 1 or 2 already present, 3 prerequisite missing,
				// 4 stopped; 4 and anything else fall to the default branch.
				int retStatus = verifyCubeFwRepository();

				switch(retStatus) {
				case 0: /*cube FW is not present in repository*/
					log.debug("Cube Firmware not present in repository");
					state = CUBEFW_CREATE_TMP_DIR; 
					// Progress rises from 15 to 25 for the license step.
					percentProgress += 10;
					break;

				case 1:		/*CubeFW is already installed*/
				case 2:
					log.debug("CubeFW is already installed in repository");
					errStatus = false;
					errorMessage = "This Package version is already available on Current STM32CubeMX Repository.";
					state = CUBEFW_CLEANUP; 
					break;

				case 3:		/*Main release is missing*/
					log.debug("Cube Firmware missing dependency.");
					errStatus = false;
					errorMessage = buildMissingDependencyErrorMessage();
					state = CUBEFW_CLEANUP; 
					break;

				default:
					log.error("CubeFW: error while checking repository status");
					errStatus = false;
					errorMessage = "Problem during load of selected File";
					state = CUBEFW_CLEANUP; 
					break;
				}
				break;

			case CUBEFW_CREATE_TMP_DIR:
				log.debug("CubeFW create tmp dir");
				// An old-mode patch skips the temporary folder, the license and the main release
				// unzip, and is extracted straight into the parent of the installed main release
				// folder.
				if (patchSelected && isOldDownloadMode) {
					//If old download mode, no tmp dir -> use main release dir
					String packFinalDirName = selectedFirmware.getSubPathFolderName(isOldDownloadMode);
					File unzipDestFile = new File(repositoryPathName,packFinalDirName);


					if (unzipDestFile.exists() && unzipDestFile.isDirectory()) {
						log.debug("CubeFW tmp dir using main release directory");	
						// With a single-segment folder name, the parent is the repository folder
						// itself, which is why cleanup later skips this case.
						unzipDestFile = unzipDestFile.getParentFile();
						if (unzipDestFile != null) {
							tempUnzipDir = unzipDestFile.getAbsolutePath();
							state = CUBEFW_UNZIP_PATCH;	//Ignore main release, use main release directory
						} else {
							log.debug("CubeFW missing main release directory for old pack type");	
							errorMessage = "Missing Cube Firmware main release directory";
							errStatus = false;
							state = CUBEFW_CLEANUP; 
						}
					} else {
						log.debug("CubeFW missing main release directory for old pack type");	
						errorMessage = "Missing Cube Firmware main release directory";
						errStatus = false;
						state = CUBEFW_CLEANUP; 
					}

				} else {
					// Creates a unique "TMPUPD_" folder under the repository, so a half-finished
					// unzip never sits at the final location.
					tempUnzipDir = createTemporaryDirectory(repositoryPathName);
					if (!tempUnzipDir.isEmpty()) {
						// For a patch in the non-old mode, the main release zip from the
						// repository is license-checked and unzipped first; the patch is then
						// unzipped over it in the same folder.
						if (patchSelected) {
							/*Patch was selected , we need an Zip object for main release*/
							File fileToCheck = new File(repositoryPathName, selectedFirmware.getReleaseFileName());
							dependencyZipFile = new FileExtend(fileToCheck.getAbsolutePath());
							currentZipFile = dependencyZipFile;
						} else {
							currentZipFile = selectedZipFile;
						}
						state = CUBEFW_CHECK_LICENSE;
					} else {
						log.debug("CubeFW failed to create tmp dir");	
						errorMessage = "Failed to create temporary directory.";
						errStatus = false;
						state = CUBEFW_CLEANUP; 
					}
				}
				break;

			case CUBEFW_CHECK_LICENSE:
				log.debug("CubeFW check license.");
				progressBarSetTopText("Verify Cube Firmware Pack license.");
				progressBarSetTopProgressIndeterminate();
				progressBarSetBottomProgress(percentProgress);

				// The bar shows 25 for this step; 35 is used for the main unzip.
				percentProgress += 10;
				if (currentZipFile != null) {
					/*A License is maybe required to unzip main release*/
					String cubeFirmwareName = selectedFirmware.getReleaseName();
					// A throwaway pack manager used only for the license check; its own temporary
					// folder is removed right after.
					PacksFileManager packFileManager = new FirmwarePacksFileManager(userPreferencesMgr, 
							currentZipFile,
							cubeFirmwareName);

					packFileManager.setLicenseAcceptMode(licenseAcceptMode);
					// Firmware archives are not held to pack naming rules, and forced validation
					// is turned off for this check.
					packFileManager.setPackNameCompliant(false);

					//  When call is Silent , disable PDSC errors
					packFileManager.disablePdscErrorDisplay(licenseAcceptMode != 2);

					packFileManager.disableForcedValidation(true);
					// Pack type 2 marks a firmware license request; installCmsisPack sends 4 for
					// packs.
					errStatus = performLicenseApproval(packFileManager, 2);
					progressBarSetTopProgress(100);
					packFileManager.removeTemporaryDirectory();

					if (errStatus) {
						state = CUBEFW_UNZIP_MAINRELEASE;
					} else {
						log.info("Cmsis pack license not accepted");
						state = CUBEFW_CLEANUP;
						errorMessage = "License agreement not accepted.";
					}
				} else {
					// Reached when no zip was chosen in the previous step; the error state then
					// supplies a generic message.
					state = CUBEFW_ERROR;
				}
				break;

			case CUBEFW_UNZIP_MAINRELEASE:
				log.debug("CubeFW unzip main release");
				progressBarSetTopText("Unzip Cube Firmware.");
				progressBarSetBottomProgress(percentProgress);

				if (currentZipFile != null) {
					// Registered only for the length of the unzip, so a stopLoad during extraction
					// sends Unzip_Cancel to this archive.
					unzipSignal.addPropertyChangeListener(currentZipFile);
					
					currentZipFile.setTrusted(true);

					errStatus = currentZipFile.unzip(tempUnzipDir,progressBarSignal);
					unzipSignal.removePropertyChangeListener(currentZipFile);
					if (errStatus) {
						// 35 plus 50 gives 85 after the main release is extracted.
						percentProgress += 50;
						if (patchSelected)  {
							state = CUBEFW_UNZIP_PATCH;
						} else {
							state = CUBEFW_MOVE_TO_REPOSITORY; 
						}
					} else {
						// An entry that would extract outside the target folder gets its own
						// message; any other unzip failure gets a generic one.
						if (currentZipFile.getLastError() == UNZIP_STATUS_WRITE_OUTSIDE) {
							errorMessage = "Unzip attempted beyond top-level directory.";
						}else {
							errorMessage = "Problem during Unzip of File.";
						}
						state = CUBEFW_CLEANUP; 
					}
				} else {
					state = CUBEFW_ERROR;
				}
				break;

			case CUBEFW_UNZIP_PATCH:
				log.debug("CubeFW unzip patch"); 
				progressBarSetTopText("Unzip Cube Firmware patch.");			
				progressBarSetBottomProgress(percentProgress);
				// The patch is extracted into the same folder as the main release, so its files
				// land on top of the main release content.
				unzipSignal.addPropertyChangeListener(selectedZipFile);

				selectedZipFile.setTrusted(true);
				
				// In old mode the patch goes straight into the repository, which cleanup does not
				// remove, so cancel is disabled for this unzip.
				if (isOldDownloadMode) {
					progressBarEnableCancel(false);
				}

				errStatus = selectedZipFile.unzip(tempUnzipDir,progressBarSignal);
				unzipSignal.removePropertyChangeListener(selectedZipFile);
				if (errStatus) {
					// 85 plus 10 gives 95 before the move.
					percentProgress += 10;
					state = CUBEFW_MOVE_TO_REPOSITORY;
				} else	{
					log.debug("CubeFW unzip patch error"); 
					if (selectedZipFile.getLastError() == UNZIP_STATUS_WRITE_OUTSIDE) {
						errorMessage = "Unzip attempted beyond top-level directory.";
					}else {
						errorMessage = "Problem during Unzip of File.";
					}

					state = CUBEFW_CLEANUP; 
				}					
				break;

			case CUBEFW_MOVE_TO_REPOSITORY:
				log.debug("CubeFW move to repository"); 
				progressBarSetTopText("Install Cube Firmware in repository.");			
				progressBarSetBottomProgress(percentProgress);

				// An old-mode patch is already in place, so no move is done and errStatus from the
				// patch unzip decides the outcome.
				if (!isOldDownloadMode || !patchSelected) {
					String packFinalDirName = selectedFirmware.getSubPathFolderName(isOldDownloadMode);
					// Sets errStatus as a side effect; the check below reads that flag, not the
					// returned message.
					errorMessage = moveTempUnzipedFirmwareIntoRepository(tempUnzipDir, packFinalDirName);
				}

				if (errStatus) {
					state = CUBEFW_NOTIFY_ANALYTICS; 

				} else {
					log.debug("CubeFW error while moving unzipped pack in repository"); 
					/*internal error while moving : Clean up*/
					state = CUBEFW_CLEANUP;
				}

				break;

			case CUBEFW_NOTIFY_ANALYTICS:
			{
				// Reports the installed firmware to analytics. For a non-old-mode patch, the main
				// release is also reported, looked up on the server list by release name, and
				// skipped if not found.
				log.debug("CubeFW notify analytics"); 
				/*Notify analytics */
				parentSignal.firePropertyChange("AnalyticsDownloadPackRequest", Integer.valueOf(FILEINFOTYPE_FIRMWARE), selectedFirmware.getDisplayableName());

				if (patchSelected && !isOldDownloadMode) {
					/*Patch was installed : Also notify mainRelease*/
					String firmwareReleaseName = selectedFirmware.getReleaseName();
					Firmware mainReleaseFW = serverUpdater.getFirmware(firmwareReleaseName);
					if (mainReleaseFW != null) { 
						String mainReleaseName = mainReleaseFW.getDisplayableName();
						parentSignal.firePropertyChange("AnalyticsDownloadPackRequest", Integer.valueOf(FILEINFOTYPE_FIRMWARE), mainReleaseName);
					}
				}
				state = CUBEFW_CLEANUP;
				break;
			}

			case CUBEFW_ERROR:
				// Keeps any message already set and adds a generic one only when none exists, so
				// the user always sees some error text.
				log.debug("CubeFW unexpected install error"); 
				state = CUBEFW_CLEANUP;
				errStatus = false;
				//If no error message : display internal error
				if (errorMessage.isEmpty()) {
					errorMessage = "Internal error during CubeFW installation";
				}
				break;

			case CUBEFW_CLEANUP:
				log.debug("CubeFW Cleanup"); 
				if (!tempUnzipDir.isEmpty()) {
					// Old-mode patches are unzipped straight into the parent of the installed main
					// release directory, so tempUnzipDir then points inside the repository itself.
					// Deleting it here would remove installed content, so it is only deleted
					// outside an old-mode patch.
					if (!isOldDownloadMode || !patchSelected) {
						// Deletion runs on a separate thread, so this method can return before the
						// temporary folder is gone.
						cleanupFolder(tempUnzipDir);
					}
				}
				state = CUBEFW_INSTALL_ENDED;
				break;

			default:
				log.error("Unexpected install phase: "+state);
				errStatus = false;
				state = CUBEFW_CLEANUP; 
				errorMessage = "Internal error.";
				break;

			}
		}	/*End of while*/
		// Only the message is returned; success or failure is carried by errStatus.
		return errorMessage;
	}

	/*==========================================================================
	 * 	installCmsisPack
	 *=========================================================================
	 */
	private String installCmsisPack() {
		String	errorMessage = "";
		String	tmpPath = "";
		String	installPath = "";
		File	pdscFile = null;			/*Pdsc file from Pack */
		int		percentProgress = 0;
		// Reset to true so that each step's result overwrites it; a cancel exits the loop without
		// changing it, and run treats cancel separately.
		errStatus = true;
		int		state = GET_ROOT_PDSC;
		// One pack manager is shared by every step, so the pdsc located in the first step is the
		// one that is parsed, schema-checked and name-checked; its temporary folder is removed
		// after the loop whatever the outcome.
		PacksFileManager packFileManager = new CmsisPacksFileManager(userPreferencesMgr, selectedZipFile);
		packFileManager.setLicenseAcceptMode(licenseAcceptMode);
		packFileManager.setPackNameCompliant(false);
		// Silent modes turn off PDSC error display, matching the rule run uses for the error
		// dialog.
		packFileManager.disablePdscErrorDisplay(this.licenseAcceptMode != 2);

		// Cancel is checked before each step, and the loop also ends on the ended state, which
		// every failure path sets.
		while ((state != INSTALL_CMSISPACK_ENDED) && !stopLocalInstall) {

			switch(state) {
			case GET_ROOT_PDSC:
				progressBarSetTopText("Search pdsc within CMSIS Pack.");
				progressBarSetBottomProgress(percentProgress);

				// Bottom bar steps through 0, 10, 15, 20, 25, 35, 40 and 55 as the checks pass;
				// the unzip then adds 40.
				pdscFile = getRootPdsc(packFileManager);
				if (pdscFile != null) { 
					state = PARSE_ROOT_PDSC; 
					log.debug("Cmsis pack pdsc name ok");
					percentProgress += 10;
				} else {
					errStatus = false;
					errorMessage = "This file is either corrupted or not a recognized package."
							+"\nOnly the following packages are supported:"
							+"\n -   \"STM32Cube MCU packages\""
							+"\n -   \"STM32Cube Expansion Packages enhanced for ST Toolset\""
							+"\n -   \"CMSIS-Pack\" compliant packages";
					state = INSTALL_CMSISPACK_ENDED; 
					log.error("Cmsis pack invalid or pdsc file is missing.");
				}
				break;

			case PARSE_ROOT_PDSC:
				progressBarSetTopText("Verify CMSIS Pack content.");
				progressBarSetBottomProgress(percentProgress);

				// Fills packVendor, packName and packVersion, which every later step relies on.
				errStatus = parseRootPdsc(packFileManager);
				if (errStatus) {
					state = VERIFY_CMSISPACK_DENIED; 
					log.debug("Cmsis pack name is OK.");
					percentProgress += 5;
				} else {
					errorMessage = "Invalid PDSC file name within pack.\n";
					state = INSTALL_CMSISPACK_ENDED; 
					log.error("Invalid pdsc file name.");
				}				
				break;

			case VERIFY_CMSISPACK_DENIED:
				progressBarSetTopText("Verify CMSIS Pack is enabled.");
				progressBarSetBottomProgress(percentProgress);

				// Inverted, because success here means the pack is not denied.
				errStatus = !isCmsisPackDenied();
				if (errStatus) {
					state = VERIFY_CMSISPACK_REPOSITORY_STATE; 
					log.debug("Cmsis pack is not in denied list");
					percentProgress += 5;
				} else {
					errorMessage = "This Package is not supported by STM32CubeMX.";
					state = INSTALL_CMSISPACK_ENDED; 
					log.error("Cmsis pack is denied.");
				}
				break;

			case VERIFY_CMSISPACK_REPOSITORY_STATE:
				progressBarSetTopText("Verify CMSIS Pack presence in repository.");
				progressBarSetBottomProgress(percentProgress);

				// True means the vendor, name and version are not yet in the repository.
				errStatus = verifyCmsisPackRepository();
				if (errStatus) { //No Already in repository so continue
					state = PERFORM_PDSC_SCHEMA_CHECK; 
					log.debug("Cmsis pack is not in repository");
					percentProgress += 5;
				} else {
					errorMessage = "This Package version is already available on Current STM32CubeMX Repository.";
					state = INSTALL_CMSISPACK_ENDED; 
					log.error("Cmsis pack is already in repository");
				}
				break;

			case PERFORM_LICENSE_ACCEPTANCE:
				progressBarSetTopText("Verify CMSIS Pack license.");
				progressBarSetBottomProgress(percentProgress);

				// Pack type 4 marks a CMSIS pack license request to the parent.
				errStatus = performLicenseApproval(packFileManager, 4);
				if (errStatus) {
					/*User tackle the license*/
					state = UNZIP_CMSISPACK;
					log.debug("Cmsis pack license accepted");
					percentProgress += 15;
				} else {
					errorMessage = "License agreement not accepted.";
					state = INSTALL_CMSISPACK_ENDED;
					log.info("Cmsis pack license not accepted");
				}				
				break;

			case PERFORM_PDSC_SCHEMA_CHECK:
				// The schema check runs before the name check and the license, so a pack with a
				// bad pdsc never shows its license.
				progressBarSetTopText("Verify CMSIS Pack Pdsc integrity.");
				progressBarSetBottomProgress(percentProgress);

				/*Call parent Function before NEXT STEP*/
				errStatus = performPdscSchemaCheck(packFileManager);
				if (errStatus) {
					state = PERFORM_PACK_NAME_CHECK;
					log.debug("Pdsc schema checked successfully");
					percentProgress += 10;
				} else {
					errorMessage = "Pack pdsc schema check failed.";
					state = INSTALL_CMSISPACK_ENDED;
					log.error("Pdsc schema check failed");
				}
				break;

			case PERFORM_PACK_NAME_CHECK:
				progressBarSetTopText("Verify CMSIS Pack Name integrity.");
				progressBarSetBottomProgress(percentProgress);

				// Checks the version as well as vendor and name against the latest release in the
				// parsed pdsc.
				errStatus = verifyCmsisPackNameIntegrity(packFileManager);
				if (errStatus) {
					state = PERFORM_LICENSE_ACCEPTANCE;
					log.debug("Cmsis pack name is valid.");
					percentProgress += 5;
				} else {
					errorMessage = "Pack name is invalid or not matching the PDSC defined values.\n"
							+"Pack name must follow naming rules. ("
							+"pack_vendor.pack_name.pack_version.pack).";
					state = INSTALL_CMSISPACK_ENDED;
					log.info("Cmsis pack name is invalid or not matching naming PDSC definitions");
				}
				break;

			case UNZIP_CMSISPACK:
				progressBarSetTopText("Unzip CMSIS Pack.");
				progressBarSetBottomProgress(percentProgress);

				// Returns the temporary folder with a trailing "/" on success, or an empty string
				// when the unzip failed and its folder was already scheduled for deletion.
				tmpPath = unzipCmsisPack();
				if (tmpPath.isEmpty()) {
					if (selectedZipFile.getLastError() == UNZIP_STATUS_WRITE_OUTSIDE) {
						errorMessage = "Unzip attempted beyond top-level directory.";
					}else {
						errorMessage = "Problem during Unzip of File.";
					}
					errStatus = false;
					state = INSTALL_CMSISPACK_ENDED;
					log.error("Failure while unzip CMSIS pack.");
				} else {
					state = MOVE_CMSISPACK_REPOSITORY;
					log.debug("Cmsis pack unzip successfull");
					percentProgress += 40;
				}
				break;

			case MOVE_CMSISPACK_REPOSITORY:
				progressBarSetTopText("Install CMSIS Pack in repository.");
				progressBarSetBottomProgress(percentProgress);

				// Empty means the move failed; on success the path is vendor/name/version under
				// the packs root.
				installPath = moveCmsisPackRepository(tmpPath);

				if (!installPath.isEmpty()) {
					// Kept so run can hand the installed pdsc locations to the parent.
					tpPdscFileNameList.add(installPath);
					state = ARCHIVE_PACK_PDSC; 
					log.debug("Cmsis pack successfully installed into "+installPath);
					percentProgress += 10;
				} else {
					errStatus = false;
					state = INSTALL_CMSISPACK_ENDED;
					errorMessage = "Pack installation failed. The installation directory may be write locked.";
					log.error("Cmsis pack install failed (cannot move installdir)");
				}

				break;
				
			case ARCHIVE_PACK_PDSC:
				progressBarSetTopText("Archiving pdsc file.");
				progressBarSetBottomProgress(percentProgress);

				// Progress is forced to 100 here instead of being incremented.
				percentProgress = 100;
				// The result is not checked, so the install goes on to analytics whatever this
				// archiving step does.
				Utils.archivePackPdsc(installPath, this.archivePdscPathName);
				
				state = NOTIFY_ANALYTICS_CMSISPACK_INSTALL;

				break;

			case NOTIFY_ANALYTICS_CMSISPACK_INSTALL:
				// The analytics id joins vendor, name and version with dots, for example
				// "Vendor.Lib.1.0.0".
				parentSignal.firePropertyChange("AnalyticsDownloadPackRequest", Integer.valueOf(FILEINFOTYPE_PACK), (packVendor+"."+packName+"."+packVersion));
				state = INSTALL_CMSISPACK_ENDED;
				break;

			default:
				log.error("Unexpected install phase: "+state);
				errStatus = false;
				state = INSTALL_CMSISPACK_ENDED;
				errorMessage = "Internal error."; 
				break;
			}
		}
		/*Clean up */
		packFileManager.removeTemporaryDirectory();
		// After a successful move the temporary folder no longer exists under this path, so the
		// background delete finds nothing and does nothing.
		if (!tmpPath.isEmpty()) {
			deleteTemporaryUnzipPackPath(tmpPath);
		}
		return errorMessage;
	}


	/*==========================================================================
	 * AssembleErrorMessage for missing prereq
	 *=========================================================================
	 */
	private String buildMissingDependencyErrorMessage() {
		// Without a patch, only the first line is produced. With a patch, it adds either the
		// missing main release name in old mode or the missing main release zip name otherwise.
		StringBuilder msg = new StringBuilder("Missing dependency for this package.");
		msg.append(DLG_CONFIRM_NEW_LINE);
		if (patchSelected) {
			if (isOldDownloadMode) {
				/*Tell user main release is missing*/
				msg.append(DLG_CONFIRM_NEW_LINE);
				msg.append(DLG_CONFIRM_DASH);
				msg.append("The main release package : ");
				msg.append(selectedFirmware.getReleaseFwName());
				msg.append("\n\rMust be installed in your STM32CubeMX repository before you could install this Cube firmware patch.");
			} else {
				/*Tell user main release zip file is missing*/
				msg.append(DLG_CONFIRM_NEW_LINE);
				msg.append(DLG_CONFIRM_DASH);
				msg.append("The main release package zip file : ");
				msg.append(selectedFirmware.getReleaseFileName());
				msg.append("\n\rMust be present in your STM32CubeMX repository.");
			}
		}
		return msg.toString();
	}

	/* ========================================================================
	 * 		cleanupFolder
	 * ========================================================================
	 */
	private void cleanupFolder(String folderNameToBeDelete) {
		// Deletes the folder and everything in it on a new thread; the caller does not wait, and
		// failures are not reported.
		Runnable cleanupFolderThread = new Runnable() {

			private String folderNameToDelete = folderNameToBeDelete;
			
			@Override
			public void run() {
				if (!folderNameToDelete.isEmpty()) {
					File folderToDelete = new File(folderNameToDelete);
					if (folderToDelete.exists() &&
							folderToDelete.isDirectory()) {
						Utils.deleteRecursiveFolder(folderToDelete);
						// The folder itself is removed after its contents are deleted.
						folderToDelete.delete();
					}
				}
			}
		};

		new Thread(cleanupFolderThread).start();
	}

	/*==========================================================================
	 * 	isKnownCubeFirmware
	 *=========================================================================
	 */
	private boolean isKnownCubeFirmware() {
		// Hashes the whole selected file, then looks the digest up with searchMD5; a failed hash
		// or a cancel returns false without searching.
		boolean isFirmware = false;
		boolean isMD5Generated = false;

		MD5Handler targetMD5Handler = new MD5Handler(selectedFilePath);
		targetMD5Handler.registerProgressListener(this);
		// Registered for the length of the hash only, so stopLoad's Cancel_Action reaches this
		// handler while it runs.
		this.md5HandlerSignal.addPropertyChangeListener(targetMD5Handler);

		isMD5Generated = targetMD5Handler.computeMD5();

		this.md5HandlerSignal.removePropertyChangeListener(targetMD5Handler);
		targetMD5Handler.unRegisterProgressListener(this);

		if (isMD5Generated && !stopLocalInstall) {
			this.selectedMD5 = targetMD5Handler.getMD5();
			/*search in list */
			isFirmware = searchMD5();
		}
		return isFirmware;
	}

	/*==========================================================================
	 * 	moveTempUnzipedFirmwareIntoRepository
	 *=========================================================================
	 */
	private String moveTempUnzipedFirmwareIntoRepository(String temporaryFirmwareDirectory, String packFinalDirName) {
		// Only when the temporary folder holds exactly one top-level folder is the move tried;
		// that folder becomes the firmware folder in the repository.
		String errorMessage = "";
		File tmpFolder = new File(temporaryFirmwareDirectory);

		if (tmpFolder.exists()) {
			if (tmpFolder.isDirectory()) {
				File[] tmpUnzipFoldersList = tmpFolder.listFiles(Utils.FOLDER_FILTER);

				if (tmpUnzipFoldersList != null) {
					if (tmpUnzipFoldersList.length == 1) {

						// Sets errStatus to the outcome of the rename; a failed rename gives the
						// message below.
						errStatus = moveFwPackFolderInRepository(tmpUnzipFoldersList[0],packFinalDirName);
						if (!errStatus) {
							errorMessage = "Cube Firmware cannot be installed into repository.\n( A file or directory with same name already exist)";
						}
					}
				}
			}
		}
		return errorMessage;
	}

	/*==========================================================================
	 * 	moveFwPackFolderInRepository
	 *=========================================================================
	 */
	private boolean moveFwPackFolderInRepository(File folder, String packFinalDirName) {
		// Never overwrites: if the target already exists the method returns false. Otherwise the
		// result of File.renameTo is returned, which is false when the rename can't be done, for
		// example across file systems.
		boolean retStatus = false;

		if (folder.exists() && folder.isDirectory()) {
			/*Forge repository dest dir*/
			String destFolderName = repositoryPathName +packFinalDirName;
			File destFile = new File(destFolderName);
			/*Check if such a dir already exist */
			if (!destFile.exists()) {
				retStatus = folder.renameTo(destFile);
			} else {
				log.info("An existing file/folder with this name already exists in Repository.");
			}
		}
		return retStatus;
	}

	/*=============================================================================
	 * 			searchMD5 :  True if found
	 *=============================================================================
	 */
	private boolean searchMD5() {
		// Walks the server firmware list in order and stops at the first match. A patch MD5 match
		// wins for each entry; a release MD5 match is accepted only in old mode or when that
		// firmware has no patch MD5.
		boolean found = false;
		int index = 0;

		// Cleared first so a release match never keeps the patch flag from an earlier search.
		patchSelected = false;
		int maxSize = serverUpdater.getFirmwareList().size();

		//Could occur to set stopLocal Install before
		while (!stopLocalInstall && !found && index < maxSize) {

			Firmware firmware = serverUpdater.getFirmware(index++);
			String patchMD5 = firmware.getPatchMD5();

			if (selectedMD5.equals(patchMD5)) {
				this.patchSelected = true;
				this.selectedFirmware = firmware;
				found = true;
			} else {
				String releaseMD5 = firmware.getReleaseMD5();
				if (selectedMD5.equals(releaseMD5)) {
					boolean oldDownloadMode = firmware.isOnSupportedDataBaseList("DB.4.0.161");
					if (oldDownloadMode ||patchMD5.isEmpty()) {
						/*Get MainRelease*/
						this.selectedFirmware = firmware;
						found = true;
					}
				}
			}
		}
		return found;
	}


	/*==========================================================================
	 * 	getPdscFile
	 *=========================================================================
	 */
	private File getRootPdsc(PacksFileManager packFileManager) {
		File pdscFile = null;

		// Registered only around getPdscFile, so a cancel during this call reaches the pack
		// manager.
		this.packFileManagerSignal.addPropertyChangeListener(packFileManager);
		pdscFile = packFileManager.getPdscFile();
		this.packFileManagerSignal.removePropertyChangeListener(packFileManager);

		return pdscFile;
	}


	/*====================================================================================
	 * 	parseRootPdsc :  Parse root Pdsc to initialize internal attributes from file
	 *===================================================================================
	 */
	private boolean parseRootPdsc(PacksFileManager packFileManager) {
		// The pdsc file name must have the form vendor.name.pdsc and match the vendor and name
		// inside the file; for example "Vendor.Lib.pdsc" gives vendor "Vendor" and name "Lib". The
		// version comes from the latest release.
		boolean parseOk = false;
		File pdscFile = packFileManager.getPdscFile();

		if (pdscFile != null) {
			String pdscPackName = getPackNameFromFilename(pdscFile);
			String pdscPackVendor = getPackVendorFromFilename(pdscFile);
			if (!pdscPackName.isEmpty() && !pdscPackVendor.isEmpty()) {
				try {

					// Forced validation is turned off only for this read, and the earlier state,
					// returned by the call, is restored afterward.
					boolean currentPdscValidationState = packFileManager.disableForcedValidation(true);
					PdscPackages pkg = packFileManager.getPdscPakage();

					if (pkg != null) {
						if (pdscPackVendor.contentEquals(pkg.getPackVendor()) &&
								pdscPackName.contentEquals(pkg.getPackName())) {
							this.packName = pdscPackName;
							this.packVendor = pdscPackVendor;
					
							Release currRelease = pkg.getLatestRelease();
							this.packVersion = currRelease.getVersion();
							parseOk = true;
						} else {
							log.error("Pdsc file name is not matching pdsc content.");
						}
					}
					packFileManager.disableForcedValidation(currentPdscValidationState);
					
				} catch (Exception ex) {
						log.error("Unexpected error : "+ex.getMessage());
				}
			}
		}
		return parseOk;
	}


	/*==========================================================================
	 * 	getPackVendorFromFilename
	 *=========================================================================
	 */
	private static String getPackVendorFromFilename(File pdscFile) {
		String vendor = "";

		String pdscFileName = pdscFile.getName();

		// Splits on a literal dot, and exactly three parts are required; "Vendor.Lib.pdsc" passes,
		// while "Vendor.Lib.v2.pdsc" gives four parts and an empty vendor.
		String[] value = pdscFileName.split("\\.");
		if (value.length == 3) { /*Pdsc file format*/	
			vendor = value[0];
		}
		return vendor;
	}

	/*==========================================================================
	 * 	getPackNameFromFilename
	 *=========================================================================
	 */
	private static String getPackNameFromFilename(File pdscFile) {
		String name = "";
		String pdscFileName = pdscFile.getName();

		// Same three-part rule as the vendor lookup; the middle part is the name.
		String[] value = pdscFileName.split("\\.");
		if (value.length == 3) { /*Pdsc file format*/
			name = value[1];
		}
		return name;
	}

	/*=========================================================================================
	 * 			isCmsisPackDenied : 
	 *=========================================================================================
	 */
	private boolean isCmsisPackDenied() {
		boolean status = false;

		if (this.packControlFlags != null) {
			// A pack is denied only when the control flags mark this exact vendor, name and
			// version as "Denied".
			status = packControlFlags.isFlagDefined(packVendor, packName, packVersion, "Denied");
		}
		return status;
	}

	/*=========================================================================
	 * 			verifyCmsisPackRepository :
	 *=========================================================================
	 */
	private boolean verifyCmsisPackRepository() {
		boolean notFound = true;

		// Any nonzero status means the release is already known, so the pack is not installed.
		if (computerCheck.checkThirdPartyRelease(packVendor,  packName, packVersion) != 0) {	
			notFound = false;	/*Pack already exist*/
		} 
		return notFound;
	}


	/*=========================================================================
	 * 			performCommonChecks :
	 *=========================================================================
	 */
	private String performCommonChecks() {
		// Leaves errStatus alone when the archive passes, so run's optimistic true stands; the
		// first failing check sets the message.
		String errorMessage = "";

		if (selectedZipFile != null) {
			// The dot is added before comparing, and the check ignores case, so "Kit.ZIP" and
			// "Kit.pack" pass while "Kit.rar" fails.
			String fileExtension = ("."+selectedZipFile.getFileExtension());

			if (!fileExtension.equalsIgnoreCase(".pack") && !fileExtension.equalsIgnoreCase(".zip") ) {
				errStatus = false;
				errorMessage = "Invalid file extension.\n Extension must be of type .zip or .pack";
			}			
			else if (!selectedZipFile.isValidZipFile()) {
				errStatus = false;
				errorMessage = "Invalid file.\n This is not a valid archive ";
			}
		} else {
			errStatus = false;
			errorMessage = "Invalid file.\n This is not a valid archive ";
		}
		return errorMessage;
	}



	/*==========================================================================
	 * 	performPdscSchemaCheck
	 *=========================================================================
	 */
	private boolean performPdscSchemaCheck(PacksFileManager packFileManager) {
		// Reset first so that a parent that never answers counts as a failed check.
		pdscSchemaValid = false;

		List<Object> pdscToCheck = new ArrayList<>();
		// The request carries the pack type and the manager in a list as the old value, with this
		// thread as the new value so the parent can send its answer back.
		pdscToCheck.add(Integer.valueOf(FILEINFOTYPE_PACK));
		pdscToCheck.add(packFileManager);

		//									Event            SignaledId
		parentSignal.firePropertyChange("PdscSchemaCheckRequest", pdscToCheck, this);
		return pdscSchemaValid;
	}

	/*==========================================================================
	 * 	performLicenseApproval
	 *=========================================================================
	 */
	private boolean performLicenseApproval(PacksFileManager packFileManager, int packType) {
		// Only an explicit Boolean true from the parent during the request approves the license;
		// no answer keeps it refused.
		boolean licenseApproved = true;
		licenseUserAccepted = false;

		List<Object> licenseToCheck = new ArrayList<>();
		licenseToCheck.add(Integer.valueOf(packType));
		licenseToCheck.add(packFileManager);

		//										Event            SignaledId
		parentSignal.firePropertyChange("LicenseAgreementRequest", licenseToCheck, this);	

		if (!licenseUserAccepted) {	/*user declined or only show License DISMISAL will return false*/
			licenseApproved = false;		
		}
		return licenseApproved;
	}


	/*=========================================================================
	 * 			unzipCmsisPack : 
	 *=========================================================================
	 */
	private String unzipCmsisPack() {

		String tmpDirName = "";
		// Extracts into a fresh "TMPUPD_" folder under the packs root's ".LocalPack" folder, so
		// deleteTemporaryUnzipPackPath will later accept it for deletion.
		String tempRootTpPathName = getTemporaryTPRoot();

		boolean success = !tempRootTpPathName.isEmpty();

		if (success) {
			Path baseRepositoryPath = FileSystems.getDefault().getPath(tempRootTpPathName);

			try {
				Path tmpDir = Files.createTempDirectory(baseRepositoryPath,"TMPUPD_");
				tmpDirName = tmpDir.toString()+"/";

			} catch (IOException e) {
				log.error("Fail to create temp directory : "+ e.getMessage());
				if (log.isTraceEnabled()) {
					log.error("",e);
				}
				success = false;
			}
		}

		if (success) {
			// Registered only for the unzip, so stopLoad's Unzip_Cancel reaches the archive while
			// it extracts.
			unzipSignal.addPropertyChangeListener(selectedZipFile);
			if (selectedZipFile.unzip(tmpDirName,progressBarSignal)) {
				log.debug("Successfull unzip");
			} else {
				log.error("Fail to unzip pack file");
				success = false;

				// A failed unzip is cleaned up here, and the empty return keeps installCmsisPack
				// from scheduling a second delete.
				deleteTemporaryUnzipPackPath(tmpDirName);
			}
			unzipSignal.removePropertyChangeListener(selectedZipFile);
		}

		if (!success) {
			tmpDirName = "";
		}
		return tmpDirName;
	}

	/*=========================================================================
	 * 			verifyCmsisPackNameIntegrity
	 *=========================================================================
	 */
	private boolean verifyCmsisPackNameIntegrity(PacksFileManager packFileManager) {
		// Runs after the schema check and requires the parsed vendor, name and version to equal
		// those in the latest release of the pdsc; a null manager or package gives false.
		boolean pdscOK = false;

		if (packFileManager != null) {
			PdscPackages pkg = packFileManager.getPdscPakage();
			if (pkg != null) {
				if (packVendor.contentEquals(pkg.getPackVendor()) &&
						packName.contentEquals(pkg.getPackName())) {

					Release currRelease = pkg.getLatestRelease();
					pdscOK = packVersion.contentEquals(currRelease.getVersion());
				}
			}
		}
		return pdscOK;
	}


	/*=========================================================================
	 * 			moveCmsisPackRepository :
	 *=========================================================================
	 */
	private String moveCmsisPackRepository(String tmpPath) {
		boolean success = true;
		boolean dirExisted = false;

		// The target is the vendor and name folders under the packs root; the version folder is
		// appended below.
		String targetPath = repositoryTpPathName + "/" + packVendor + "/" + packName;
		try {
			File targetDir = new File (targetPath);
			dirExisted = targetDir.exists();

			if (!dirExisted) {
				if (!targetDir.mkdirs()) {
					log.error("Unable to create pack directory.");
					success = false;
				}
			}

			/*Test if the pack  exist */
			targetPath = targetPath+"/"+packVersion;
			targetDir = new File (targetPath);
			// A version folder already in place is first renamed to a ".tmpN" name so the new pack
			// can take its place; if no free name is found, the install fails.
			if (targetDir.exists()) {
				log.warn("Unexpected pack directory found in repository "+targetPath);
				// Rename this pack with a .tmp suffix
				String renamedPath = renameFileToTemp(targetDir);
				if (renamedPath.isEmpty()) {
					success = false;
				} else {
					log.warn("renamed into : "+renamedPath);
				}
			}
			if (success) {
				File tmpDir = new File(tmpPath);	
				if (tmpDir.exists() && tmpDir.isDirectory()) {
					// The temporary folder is renamed onto the version folder, so the pack appears
					// complete or not at all.
					success = tmpDir.renameTo(targetDir);
					if (!success) {
						log.error("Failed to rename temporaty pack directory");
					}
				} else {
					success = false;
					log.error("Temporary pack directory does not exist : "+tmpPath);
				}
			}
		} catch (Exception ex) {
			log.error("Unable to rename pack directory."+ex.getMessage());
			success = false;
			if (log.isTraceEnabled()) {
				log.error("",ex);
			}
		}
		// An empty return tells installCmsisPack the move failed.
		if (!success) {
			targetPath = "";
		}
		return targetPath;
	}


	/*=========================================================================
	 * 		verifyCubeFwRepository : Verify the repository to check
	 * 									If cube FW can be installed : 
	 * 									0-> Not in repository, can be installed
	 * 									1,2-> Already installed
	 * 									3-> Missing mainRelease
	 * 									4-> Process termination
	 *=========================================================================
	 */
	private int verifyCubeFwRepository() {

		// The check uses the patch name for a patch and the release name otherwise. Return codes
		// follow the header above; 3 replaces 0 when the prerequisite is missing.
		int retStatus;
		String versionName = "";

		if (patchSelected) {
			versionName = selectedFirmware.getPatchName();
		} else {
			versionName = selectedFirmware.getReleaseName();
		}

		if (!stopLocalInstall) {
			retStatus = computerCheck.checkFirmwareRelease(versionName, isOldDownloadMode);

			if (!stopLocalInstall) {

				if (retStatus == 0) {
					/*CMX Repository does not contains this new pack:Check if things are Ok to Install*/
					/*if this is a patch to be installed , check first if mainRelease is present*/

					if (patchSelected && !isOldDownloadMode) {
						if (!this.checkFirmwarePrereqReleasePack()) {
							retStatus = 3;
						}
					} else {
						if (!computerCheck.checkFirmwarePrereqRelease(versionName)) {
							retStatus = 3;
						}
					}
				}
			}

		} else {//Installation has been interrupted
			// Set when stopped before the repository check; installCubeFirmware treats it like any
			// other error code.
			retStatus = 4;
		}
		return retStatus;
	}

	/* ================================================================================
	 *					deleteTemporaryUnzipPackPath : Delete temporary unzip directory
	 * ================================================================================ 
	 */
	private void deleteTemporaryUnzipPackPath(String atmpCmsisPackPath) {

		// Runs on a new thread and deletes only paths under the ".LocalPack" root. Path.startsWith
		// compares whole name components, so a sibling folder that merely shares the same leading
		// text is left alone.
		Runnable deleteTemporaryDirThread = new Runnable() {

			private String tmpFolderToDelete = atmpCmsisPackPath;
			
			@Override
			public void run() {
				try {
					log.debug("Deleting temporary directory : "+tmpFolderToDelete);

					// This call may itself create the root folder; an empty result skips the
					// delete.
					String tmpRootPathName = getTemporaryTPRoot();
					Path tmpRootPath = Paths.get(tmpRootPathName);

					Path tmpCmsisPath = Paths.get(tmpFolderToDelete);

					if (!tmpRootPathName.isEmpty() && !tmpFolderToDelete.isEmpty()) {
						if (tmpCmsisPath.startsWith(tmpRootPath)) {
							File tempThirdPartyPack = new File(tmpFolderToDelete);
							if (tempThirdPartyPack.exists() && tempThirdPartyPack.isDirectory()) {
								Utils.deleteRecursiveFolder(tempThirdPartyPack);
								tempThirdPartyPack.delete();
							}
						}
					}
				} catch (Exception ex) {
					log.error("Failed to cleanup temporary files from repository "+ex.getMessage());
					if (log.isTraceEnabled()) {
						log.error("",ex);
					}

				}
			}
		};

		new Thread(deleteTemporaryDirThread).start();
	}


	/* ================================================================================
	 * 		getTemporaryTPRoot		Get temporary download root directory
	 * ================================================================================ 
	 */
	private String getTemporaryTPRoot() {
		// Returns the packs root plus ".LocalPack", creating it if needed; empty means it could
		// not be created or exists as a file.
		boolean success = true;
		String tempRootTpPathName = this.repositoryTpPathName+".LocalPack";
		try {
			File tmpRootPackDir = new File(tempRootTpPathName);
			if (!tmpRootPackDir.exists()) {
				if (!tmpRootPackDir.mkdirs()) {
					log.error("Fail to create temp directory ");
					success = false;
				}
			} else {
				if (!tmpRootPackDir.isDirectory()) {
					log.error("Temporary directory is not a directory. ");
					success = false;
				}
			}
		} catch (Exception ex) {
			log.error("Fail to create temp directory : "+ex.getMessage());
			if (log.isTraceEnabled()) {
				log.error("",ex);
			}
			success = false;
		}

		if (!success) {
			tempRootTpPathName = "";
		}
		return tempRootTpPathName;
	}

	/*=========================================================================
	 * 			renameFileToTemp
	 *=========================================================================
	 */
	private String renameFileToTemp(File fileToRename) {

		// Tries suffixes ".tmp1" to ".tmp20" in turn and skips names already taken; for example
		// "1.0.0" becomes "1.0.0.tmp1", or "1.0.0.tmp2" if the first is taken. An empty return
		// means all twenty failed.
		String tmpFileName = "";
		boolean statusOK = false;
		int i=0;

		try {
			if (fileToRename != null &&  fileToRename.exists()) {
				while (i < 20 && !statusOK) {
					++i;
					StringBuilder buildFilename = new StringBuilder(fileToRename.getAbsolutePath());
					buildFilename.append(".tmp");
					buildFilename.append(i);
					tmpFileName = buildFilename.toString();
					/*OK check if tmpTest exists*/
					File tmpFile = new File(tmpFileName);
					if (!tmpFile.exists()) {
						statusOK = fileToRename.renameTo(tmpFile);
					}
				}
			}
		} catch (Exception ex) {
			log.error("Rename exception : "+ex.getMessage());
			if (log.isTraceEnabled()) {
				log.error("",ex);
			}
		}

		if (!statusOK) {
			log.error("Cannot rename : "+fileToRename);
			tmpFileName = "";
		}
		return tmpFileName;
	}


	/*=========================================================================
	 * 			createTemporaryDirectory
	 *=========================================================================
	 */
	private String createTemporaryDirectory(String rootPathName) {
		// Creates a unique "TMPUPD_" folder under the given root, creating the root first if
		// needed, and returns its path with a trailing "/"; an IOException gives an empty string.
		String tmpDirName;
		File rootDirectory =new File(rootPathName);
		if (!rootDirectory.exists()) {
			rootDirectory.mkdirs();
		}

		try {
			Path baseRepositoryPath = FileSystems.getDefault().getPath(rootPathName);
			Path tmpDir = Files.createTempDirectory(baseRepositoryPath,"TMPUPD_");

			tmpDirName = tmpDir.toString()+"/";

		} catch (IOException e) {
			tmpDirName = "";
			log.error("Fail to create temp directory : "+ e.getMessage());
			if (log.isTraceEnabled()) {
				log.error("",e);
			}
		}
		return tmpDirName;
	}


	/*=========================================================================
	 * 					progressBarEnableCancel : Enable progress bar cancel
	 *=========================================================================
	 */

	private void progressBarEnableCancel(boolean state) {
		if (progressBarSignal != null) {
			// Old value !state and new value state always differ, so the event is never dropped as
			// a no-change.
			progressBarSignal.firePropertyChange("Dialog_SetCancelButton", !state, state);
		}
	}	

	/*=========================================================================
	 * progressBarSetTopProgressIndeterminate
	 *=========================================================================
	 */

	private void progressBarSetTopProgressIndeterminate() {
		if (progressBarSignal != null) {
			// Switches the top bar to an indeterminate display during the license check, where no
			// percentage is available.
			progressBarSignal.firePropertyChange("Dialog_SetInde", TOP_PROGRESS_BAR, true);
		}
	}

	/*=========================================================================
	 * 			progressBarSetTopProgress :  
	 *=========================================================================
	 * 
	 */
	private void progressBarSetTopProgress(int percentProgress) {
		progressBarSetProgress(TOP_PROGRESS_BAR,percentProgress);
	}

	/*=========================================================================
	 * 			progressBarSetBottomProgress :  
	 *=========================================================================
	 * 
	 */
	private void progressBarSetBottomProgress(int percentProgress) {
		progressBarSetProgress(BOTTOM_PROGRESS_BAR,percentProgress);
	}

	/*=========================================================================
	 * progressBarSetProgress()
	 *=========================================================================
	 */
	private void progressBarSetProgress(Integer progressBar, int percentProgress) {
		// The bar id goes in the old value and the percentage in the new value, matching how the
		// dialog events are built elsewhere in this class.
		if (progressBarSignal != null) {
			progressBarSignal.firePropertyChange("Dialog_SetProgress", progressBar, Integer.valueOf(percentProgress));
		}
	}

	/*=========================================================================
	 * 			progressBarSetTopText
	 *=========================================================================
	 * 
	 */
	private void progressBarSetTopText(String topLabel) {
		if (progressBarSignal != null) {
			progressBarSignal.firePropertyChange("Dialog_SetText", TOP_PROGRESS_BAR,topLabel);
		}
	}


	/*=============================================================================
	 * 		checkFirmwarePrereqReleasePack : Check if mainRelease has been downloaded
	 *=============================================================================
	 */
	private boolean checkFirmwarePrereqReleasePack() {
		// Confirms the main release zip is a regular file in the repository and that its MD5
		// equals the release MD5 from the server list; a missing file or a hash mismatch gives
		// false.
		boolean packAvailable = false;

		if ((selectedFirmware != null) && 
				(selectedFirmware.getPatchFwName() != null) && 
				(repositoryPathName != null)) {

			progressBarSetTopText("Verify Cube Firmware prerequisite presence in repository.");
			progressBarSetTopProgress(0);

			String firmwareReleaseName = selectedFirmware.getReleaseFileName();

			File fileToCheck = new File(repositoryPathName, firmwareReleaseName);
			if (fileToCheck.exists() && fileToCheck.isFile()) {
				String releaseMD5 = selectedFirmware.getReleaseMD5();

				MD5Handler targetMD5Handler = new MD5Handler(fileToCheck.getAbsolutePath());
				targetMD5Handler.registerProgressListener(this);
				// Registered for the length of the hash only, so stopLoad can cancel this hash
				// too.
				this.md5HandlerSignal.addPropertyChangeListener(targetMD5Handler);

				if (targetMD5Handler.computeMD5()) {
					if (releaseMD5.equals(targetMD5Handler.getMD5())) {
						packAvailable = true;
					}
				}
				targetMD5Handler.unRegisterProgressListener(this);
				this.md5HandlerSignal.removePropertyChangeListener(targetMD5Handler);
			}
		}
		return packAvailable;
	}


	/**
	 * @return the errStatus
	 */
	public boolean getErrorStatus() {
		// Despite the name, true means the last run succeeded and false means it failed, was
		// cancelled or had no file.
		return errStatus;
	}

}
