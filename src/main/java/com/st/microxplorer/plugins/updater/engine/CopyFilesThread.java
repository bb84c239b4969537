/*
 * Runs an install step on a background thread, in one of two modes chosen by the constructor:
 * replacing an installed application folder with a downloaded one, or replacing a database folder
 * with a new copy. In application mode, run reads the install path from an updater.ini parameter
 * file under the user's home. It then checks that the folder is writable and its executable is not
 * in use, renames the folder to a backup, copies preserved items back from that backup, copies in
 * the new application and its JRE, sets permissions and restarts the new executable. Any failure
 * after the backup deletes the partial copy and renames the backup back. Database mode counts,
 * deletes and copies files recursively. Both modes report through PropertyChangeSupport events
 * whose old value selects the dialog gauge, and both end by firing Dialog_PressOkButton.
 */
package com.st.microxplorer.plugins.updater.engine;

import com.st.microxplorer.plugins.updater.engine.selfupg.UpgradeLauncher;
import com.st.microxplorer.plugins.updater.gui.GuiConstants;
import com.st.microxplorer.plugins.updater.util.FileExtend;
import com.st.microxplorer.plugins.updater.util.FilePermissions;
import com.st.microxplorer.plugins.updater.util.FolderCopy;
import com.st.microxplorer.plugins.updater.util.FolderDelete;
import com.st.microxplorer.plugins.updater.util.ParameterSetting;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.xml.UpdtXmlConstants;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements the constant interfaces so their OS, pack-type and restart-mode constants can be used
 * unqualified. One instance serves one run, since a Thread can be started only once; the file
 * counters are never reset.
 */
public class CopyFilesThread extends Thread implements EngineConstants, GuiConstants, UpdtXmlConstants, PropertyChangeListener {

	static final Logger log = LogManager.getLogger(CopyFilesThread.class.getName());

	FileWriter writer = null;

	/**
	 * Gauge indices are sent as the old value of each event. PropertyChangeSupport drops an event
	 * whose old and new values are equal and non-null, so setting the bottom gauge (index 1) to
	 * exactly 1 percent is never delivered.
	 */
	private static final Integer TOP_PROGRESS_BAR = 0; // Top SubDialog gauge..
	private static final Integer BOTTOM_PROGRESS_BAR = 1; // Bottom SubDialog gauge..

	// Property change of progress bar when copy files
	private PropertyChangeSupport progressBarSignal;

	/**
	 * Set by the database constructor. In application mode it is read from the ini file's
	 * Path/SoftwarePath entry, then used as the root for restores, copies, permissions and the
	 * restart.
	 */
	private String targetPath;			// copy file destination path
	/**
	 * In application mode this becomes the loadedSoftware folder under the updater folder. It must
	 * hold a subfolder named after typeSoft and a jre folder beside it.
	 */
	private String sourcePath;			// copy file source path
	private String userHomePath;		// Current User Home Path

	/**
	 * Also used as the name of the source subfolder that holds the application, and matched
	 * against "MX" and "MF" to choose preserved files and dock options.
	 */
	private String typeSoft;				// Software type to upgrade;
	private String versionSoft;				// Software version to upgrade;
	/**
	 * Tested for "Unk", "Dbg" and "Rel"; copyMxSofware replaces "Unk" with one of the other two.
	 */
	private String upgradeMode; 						// Type of update
	
	// true=SOFTWARE COPY   false=DATABASE COPY
	private boolean softCopy;

	/**
	 * Filled once by countRecursiveFolder before copyRecursiveFolder increments countFiles, so the
	 * copy can report countFiles * 100 / totalFiles as its percent.
	 */
	private int totalFiles = 0;
	private int countFiles = 0;

	/**
	 * Set in each constructor. The filters below read it on every accept call, so they see this
	 * value even though they are initialised before the constructor body runs.
	 */
	private int osType = Updater_OsTypeUnknownCte;

	/**
	 * Created by initParameterFile in application mode only. setRestartMode writes only when it is
	 * non-null, so database mode never writes a restart mode.
	 */
	private ParameterSetting iniFile = null;
	
	//.................................................................
	// 						CONSTRUCTORS
	//.................................................................
	public CopyFilesThread(PropertyChangeSupport progressBarSignal, String softwareType, String softwareVersion, String upgradeMode) {

		// Name the background thread
		super("updater-copy-files");

		// Source and target are unknown here; copyMxSofware derives both from the pack type and
		// the ini file.
		userHomePath = System.getProperty ( "user.home" );

		this.progressBarSignal 	= progressBarSignal;
		this.softCopy			= true;

		this.typeSoft			= softwareType;
		this.versionSoft 		= softwareVersion;
		this.upgradeMode 	    = upgradeMode;

		osType = Utils.getOSType();
		
	} // end constructor;

	/**
	 * Database mode: the caller fixes both folders and typeSoft is blank. No thread name is
	 * passed, so the platform default name applies, and upgradeMode stays null because the
	 * database path never reads it.
	 */
	public CopyFilesThread(String sourcePath, String targetPath, PropertyChangeSupport progressBarSignal) {
		
		// Update source and target folder for copy..
		this.userHomePath 		= System.getProperty ( "user.home" );
		this.sourcePath 		= sourcePath;
		this.targetPath	 		= targetPath;

		this.progressBarSignal 	= progressBarSignal;
		this.softCopy 			= false;
		this.typeSoft			= "";

		osType = Utils.getOSType();
		
	} // end constructor;

	@Override
	public void run() {
		
		// Only the flag set by the chosen constructor selects the mode.
		if ( this.softCopy == true ) {
			this.copyMxSofware();				// Source folder and destination folder not defined in constructor..

		} else {
			this.copyMxDataBase();				// source folder and destination folder defined in constructor..

		}

	} // end Thread run;

	/**
	 * Each step runs only while installStatus stays true, so the first failure skips all later
	 * steps and falls into the restore branch. The results of the two exec-permission steps are
	 * not checked, so those steps never stop the install.
	 */
	private void copyMxSofware() {
		boolean installStatus = false;
		int packType = Utils.getPackTypeFromString(typeSoft);
		String applicationFileName = getApplicationName(packType);
		String userUpdaterFolder = getUpdaterFolder(packType);
		FilenameFilter softwareFilter = getSoftwareFilter(packType);


		// All four lookups use the same switch over pack type, so an empty name means an unknown
		// type, and in that case the null filter is never used. Before the ini is read, "Unk"
		// becomes "Dbg" when the version contains a dash (for example "1.2.0-rc"), otherwise
		// "Rel". In "Dbg" mode the ini and the downloads are looked up under a testserver
		// subfolder of the updater folder.
		if (!applicationFileName.isEmpty()) {

			// Detect which UpgradeMode is using
			if(upgradeMode.equals("Unk"))									// if CLI in Unknow Mode -> Auto select..
				if (versionSoft.contains("-")) upgradeMode = "Dbg";			// Debug Mode
				else 						   upgradeMode = "Rel";			// Release Mode

			// XML File upgrade path..
			if(upgradeMode.equals("Dbg")) userUpdaterFolder = userUpdaterFolder + "/testserver/" ;

			// Pauses one second before any file is touched; an interrupt only shortens the wait
			// and restores the interrupt flag.
			waitMainToolsCompletion();

			// Loads home + folder + "updater.ini". A load exception is only logged, so the
			// isFileExist check below decides whether to go on.
			initParameterFile(userUpdaterFolder);

			if (iniFile != null && iniFile.isFileExist() == true) {
				// Downloads are expected next to the ini file, under loadedSoftware.
				sourcePath = userHomePath + userUpdaterFolder+"/loadedSoftware/";
				log.debug("SourcePath : " + sourcePath);
				File sourceFolder = new File(sourcePath);
				targetPath = iniFile.getProperty("Path", "SoftwarePath");
				log.debug("TargetPath : " + targetPath);
				File destinationFolder = new File(targetPath);


				// Check if correct source directory content software..
				if (checkSourceFolder(sourceFolder,softwareFilter)) {
					startProgressBar();
					// Start copying files..
					if (checkTargetFolder(destinationFolder, softwareFilter)) {
						// The target passed both the write test and the in-use test, so the
						// existing install is moved aside rather than deleted. The backup path
						// returned here is needed later for both cleanup and rollback.
						updateProgressBar("Backup application folder ...", 5);
						String tmpMovedFolderName = renameToTmpFolder(destinationFolder);
						if (!tmpMovedFolderName.isEmpty()) {
							log.info("Application folder backup OK");
							updateProgressBar("Copying bck Files ...", 10);
							// Preserved items are copied from the backup to the now-vacant target
							// path before the new application is copied in. A failed restore skips
							// every later step and triggers the rollback.
							installStatus = restoreApplicationFiles(tmpMovedFolderName);
							if (installStatus) {
								log.info("Copy files to be preserved OK");
								updateProgressBar("Copying Application Files ...", 30);
								installStatus = copyApplication(sourceFolder);
								updateProgressBar("Copying Application Files ...", 60);
							}

							if (installStatus) {
								log.info("Application files copy OK");
								// The return value is ignored, so a missing executable or
								// uninstaller is only logged.
								setExecPermissions(destinationFolder, softwareFilter);
							}

							if (installStatus) {
								log.info("Application files exec permission OK");
								// The result is ignored, so a missing TPC folder or file does not
								// stop the install.
								setUtilitiesExecPermissions(destinationFolder);
							}

							if (installStatus) {
								log.info("Utilities files exec permission OK");
								updateProgressBar("Copying Jre Files ...", 60);
								// The JRE is copied separately from the application, from
								// source/jre to target/jre.
								installStatus = copyJre(sourceFolder);
								updateProgressBar("Copying Jre Files ...", 80);
							}

							if (installStatus) {
								// Ensure permission is OK on both copy.
								UpgradeLauncher.setJreExecPermission(new File(sourceFolder, "jre/bin/java"));
								log.trace("Permission set for copy source");
								UpgradeLauncher.setJreExecPermission(new File(targetPath, "jre/bin/java"));
								log.trace("Permission set for copy destination");
							}

							if (installStatus) {
								log.info("JRE files copy OK");
								// Only macOS has post-copy work; on other systems this returns
								// true.
								installStatus = postCopyTasks(sourceFolder, destinationFolder);
							}
							if (installStatus) {
								log.info("Post copy tasks OK");
								// Deletes the backup and the unpacked application subfolder of the
								// source; the source jre folder is left in place.
								performCleanup(tmpMovedFolderName, sourceFolder);
								// mode 2 = post install mode
								log.info("Set post-install mode");
								setRestartMode(SoftCopy_PostCopyCte);
								updateProgressBar("Restarting application ...", 100);
								// The post-copy mode is saved to the ini file before the new
								// process is started. After this, installStatus reflects only
								// whether the launch appeared to start.
								installStatus = reStartApplication(softwareFilter);
							} else {
								log.info("Restore application folder after install failure.");
								progressBarErrorMessage("Self upgrade failed. Trying to restore.");
								// The partial target is deleted first so the backup can be renamed
								// back onto the original path. If that rename fails, the
								// application folder is left missing and only an error is logged.
								FolderDelete.deleteFolder(targetPath, progressBarSignal);
								File tmpRenamedFile = new File(tmpMovedFolderName);
								installStatus = tmpRenamedFile.renameTo(destinationFolder);
								if (!installStatus) {
									log.error("failed to restore application folder");
								}
							}
						} else {
							// Failed to rename the application folder into bck
							log.error("Failed to rename the application folder into bck folder.");
							// Nothing has been moved yet, so no rollback is needed; the user only
							// chooses whether to drop the pending copy.
							askForCancelOtherProcess();
						}

					} else {
						// Invalid destinaton folder or destination folder not writable
						log.debug("Invalid destinaton folder or destination folder not writable or current software is still running");
						askForCancelLocked();
					}

				} else {
					// Missing download Folder or application..
					log.error("Missing download Folder or application.");
					// Writes the no-copy mode without asking the user.
					setRestartMode(SoftCopy_NoCopyCte);	// Go back in normal mode

				}

			} else {
				log.error("File Information Missing");
			}

		} else {
			log.error("Unsupported upgrade type: "+ packType);
		}

		// Done !!!
		if (progressBarSignal != null)
			progressBarSignal.firePropertyChange("Dialog_PressOkButton", false, true);

		// Reached on every path, including failures, after the dialog has been told to press OK.
		log.info("Software Update Finished");
	}

	/**
	 * Launches fileToExecute with the JRE copied into targetPath, not the one running this thread,
	 * from the folder that holds the file. It returns false if exec throws or the process is no
	 * longer alive right after the call. Example on Linux: target/jre/bin/java -jar
	 * target/app.jar, run in target. The existence and permission checks below only log.
	 */
	private boolean startWithJavaWrapper(String fileToExecute) {
		boolean errStatus = true;
		Runtime runtime = Runtime.getRuntime();
		// Only logged; the path under targetPath replaces it before the launch.
		String javaPath = System.getProperty("java.home") + "/bin/java";
		log.debug("Current Java path is " + javaPath);

		log.debug("File to launch " + fileToExecute);

		File defaultWorkingDir = new File(fileToExecute).getParentFile();
		log.debug("Found working directory = " + defaultWorkingDir.getAbsolutePath());
		if (defaultWorkingDir.exists()) {
			if (!defaultWorkingDir.isDirectory()) {
				log.debug("Working directory is not a valid directory.");
			}
		} else {
			log.debug("default working dir does not existing");
			// A missing working directory is created. A path that exists but is not a directory is
			// only logged, and exec may then fail.
			defaultWorkingDir.mkdirs();
		}
		log.debug("Working directory:" + defaultWorkingDir.getAbsolutePath());
		if (!( defaultWorkingDir.exists() && defaultWorkingDir.isDirectory())) {
			log.warn("Invalid default working directory");
		}

		String javaExecutable;
		// macOS uses the bundle layout jre/Contents/Home. Any OS other than Linux or macOS,
		// including an unknown one, gets the .exe name.
		switch (osType) {
			case Updater_OsTypeLinuxCte:
				javaExecutable = "jre/bin/java";
				break;
			case Updater_OsTypeMacOSCte:
				javaExecutable = "jre/Contents/Home/bin/java";
				break;
			default:
				javaExecutable = "jre/bin/java.exe";
				break;
		}

		javaPath = new File(targetPath, javaExecutable).getAbsolutePath();
		log.debug("Java path for restart is " + javaPath);

		File javacmd = new File(javaPath);
		if (javacmd.exists()) {
			if (javacmd.isFile()){
				if (javacmd.canExecute()) {
					log.trace("Java cmd can execute");
				} else {
					log.debug("Java cmd cannot execute");
				}
			} else {
				log.debug("Javacmd is not file");
			}
		} else {
			log.debug("javacmd file does not exists");
		}
		File ftoexec = new File(fileToExecute);
		if (ftoexec.exists()) {
			if (ftoexec.isFile()) {
				if (ftoexec.canExecute()) {
					log.debug("ftoexec can execute : " + ftoexec.getAbsolutePath());
				} else {
					log.debug("ftoexec cannot execute : " + ftoexec.getAbsolutePath());
				}
			} else {
				log.debug("ftoexec is not file : " + ftoexec.getAbsolutePath());
			}
		} else {
			log.debug("ftoexec does not exists : " + ftoexec.getAbsolutePath());
		}
		try {
			List<String> launchCommand = new ArrayList<>();
			launchCommand.add(javaPath);
			// JVM options must come before -jar, because arguments after the jar path are passed
			// to the application.
			launchCommand.addAll(getAdditionalJavaPropertiesList());
			launchCommand.add("-jar");
			launchCommand.add(fileToExecute);
			if (log.isDebugEnabled()) {
				log.debug("RestartCommand line");
				for (String str : launchCommand) {
					log.debug("=== "+ str);
				}

			}

			// A null environment makes the child inherit this process's environment.
			Process process = runtime.exec(launchCommand.toArray(new String[0]), null, defaultWorkingDir);
			// Checked immediately, so a process that starts and exits at once is also reported as
			// a failure.
			if (!process.isAlive()) {
				errStatus = false;
				log.debug("Process is not started.");
			}
		} catch (Exception ex) {
			String errMsg = ex.getMessage();
			if (errMsg == null || errMsg.isEmpty()) {
				// just to avoid NPE error
				errMsg = "**unknown cause**";
			}
			log.error(" Error while restarting in java wrapped mode. " + errMsg);
			if (log.isTraceEnabled()) {
				log.error("", ex);
			}
			errStatus = false;
		}
		return errStatus;
	}

	/**
	 * Returns a new list on each call; only macOS adds entries.
	 */
	private List<String> getAdditionalJavaPropertiesList() {
		List<String> additionalPropertiesList;
		switch (osType) {
			case Updater_OsTypeMacOSCte:
				additionalPropertiesList = getMacOsAdditionalJavaPropertiesList();
				break;
			default:
				additionalPropertiesList = new ArrayList<>();
				break;
		}
		return additionalPropertiesList;
	}

	/**
	 * -Xdock:icon is added only when the icon file exists in targetPath. -Xdock:name is always
	 * added, with no name appended when typeSoft is neither "MX" nor "MF". Any exception, such as
	 * a null typeSoft in the switch, empties the list so the launch goes on without dock options.
	 */
	private List<String> getMacOsAdditionalJavaPropertiesList() {
		File iconFile = null;
		List<String> macOsAdditionalPropertiesList = new ArrayList<>();
		try {
			StringBuilder xDockIcon = new StringBuilder("-Xdock:icon=");
			StringBuilder xDockName = new StringBuilder("-Xdock:name=");
			switch (typeSoft) {
				case "MX":
					iconFile = new File(targetPath, "stm32cubemx.icns");
					xDockName.append("STM32CubeMX");
					break;
				case "MF":
					iconFile = new File(targetPath, "stmcufinder.icns");
					xDockName.append("STMCUFinder");
					break;
				default:
					break;
			}

			if (iconFile != null && iconFile.exists()) {
				xDockIcon.append(iconFile.getAbsolutePath());
				macOsAdditionalPropertiesList.add(xDockIcon.toString());
			}
			macOsAdditionalPropertiesList.add(xDockName.toString());
		} catch (Exception ex) {
			macOsAdditionalPropertiesList.clear();
		}
		return macOsAdditionalPropertiesList;
	}

	/**
	 * Replaces the contents of targetPath with those of sourcePath in three steps: count, delete,
	 * copy. The bottom gauge is set to 33 and then 66 between steps, and copyRecursiveFolder
	 * drives it after that. A failed delete or copy of a single file stops nothing; only a missing
	 * source or a target that cannot be created skips the work.
	 */
	private void copyMxDataBase() {
		// Same indices as TOP_PROGRESS_BAR and BOTTOM_PROGRESS_BAR.
		Integer progressBar = 0;  		// Top status bar. (Check, copy, delete etc..)
		Integer stateBar = 1;     		// Progressbar. Status data amound

		File dataBaseFolder;


		// Start counting files..
		File sourceFolder = new File(sourcePath);
		if (sourceFolder.exists()) {
			// Source Folder download exist, Now Start copying files..
			dataBaseFolder = new File(targetPath);
			// A failed mkdirs is caught by the exists check below, not by its return value.
			if (!dataBaseFolder.exists()) dataBaseFolder.mkdirs();

			if (dataBaseFolder.exists()) {
				// Now we can copy Data_Base files
				// But first, count files number..
				// Set Progress bar with undefined state
				if (progressBarSignal != null) {
					progressBarSignal.firePropertyChange("Dialog_SetInde", progressBar, true);
					progressBarSignal.firePropertyChange("Dialog_SetText", progressBar, "Checking Files for upgrade ...");
					progressBarSignal.firePropertyChange("Dialog_SetInde", stateBar, true);
					progressBarSignal.firePropertyChange("Dialog_SetText", stateBar, "Progress");
					progressBarSignal.firePropertyChange("Dialog_SetProgressVisible", stateBar, true);
				}

				// Must run before the copy, which divides by totalFiles.
				countRecursiveFolder(sourceFolder, allFolderFilter, allFileFilter);
				log.debug("Count Files OK : " + totalFiles + " files.");

				//Set Progress bar with defined state
				if (progressBarSignal != null) {
					progressBarSignal.firePropertyChange("Dialog_SetProgress", stateBar, Integer.valueOf(33));
					progressBarSignal.firePropertyChange("Dialog_SetText", progressBar, "Deleting old Files ...");
				}

				// Empties the target but keeps the folder itself.
				deleteRecursiveFolder(dataBaseFolder, allFolderFilter, allFileFilter);
				log.info("Delete Files OK");

				//Set Progress bar with defined state
				if (progressBarSignal != null) {
					progressBarSignal.firePropertyChange("Dialog_SetProgress", stateBar, Integer.valueOf(66));
					progressBarSignal.firePropertyChange("Dialog_SetText", progressBar, "Copying Application Files ...");
				}

				// An empty pathName marks the root; each level appends "/" and the folder name.
				copyRecursiveFolder(sourceFolder, "", allFolderFilter, allFileFilter);
				log.info("Copy Files OK");

			} else {
				// new DataBase does not exist
				log.error("New DataBase Folder Missing");
			}

		} else {
			// Missing Software DataB Folder
			log.error("Software DataBase Folder Missing");
		}

		// Done !!!
		if (progressBarSignal != null)
			progressBarSignal.firePropertyChange("Dialog_PressOkButton", false, true);

		log.info("MX DB update Finish");

	}

	/**
	 * True only when the source is a non-empty directory whose typeSoft subfolder holds at least
	 * one file the filter accepts. For example, with typeSoft "MX" the file must sit in source/MX.
	 */
	private boolean checkSourceFolder(File sourceFolder, FilenameFilter softwareFilter) {
		boolean retStatus = false;
		if ((sourceFolder != null) && sourceFolder.exists() && sourceFolder.isDirectory() ) {
			File[] filesList = sourceFolder.listFiles();
			if ((filesList != null) && (filesList.length != 0)) { // at least something to copy..
				// check with soft file
				File applicationFolder = new File(sourceFolder, typeSoft);
				if (applicationFolder.exists() && applicationFolder.isDirectory()) {
					filesList = applicationFolder.listFiles(softwareFilter);
					if ((filesList != null) && (filesList.length != 0)) {
						// soft file exists
						retStatus = true;
					}
				}
			}
		}
		return retStatus;
	}

	/**
	 * Sets the exec bit only on the first file the filter accepts. listFiles gives no defined
	 * order, so when several names match, such as a bare executable and a name.ext file, either
	 * one may be chosen.
	 */
	private boolean setApplicationExecPermission(File targetFolder, FilenameFilter softwareFilter) {
		boolean retStatus = false;
		log.debug("Setting exec permission on application ");

		File[] targetFilesList = targetFolder.listFiles(softwareFilter);
		if ((targetFilesList != null) && (targetFilesList.length != 0)) {
			FilePermissions.setExecutablePermissionOnFile(targetFilesList[0]);
		} else {
			log.debug("No application file available.");
		}
		return retStatus;
	}

	/**
	 * Only Uninstaller/uninstall.sh is handled; a missing file is just logged.
	 */
	private boolean setUninstallerExecPermission(File targetFolder) {
		boolean retStatus = false;
		log.debug("Setting exec permission uninstaller ");
		File uninstallerFile = new File(targetFolder, "Uninstaller/uninstall.sh");
		if (uninstallerFile.exists() && uninstallerFile.isFile()) {

			FilePermissions.setExecutablePermissionOnFile(uninstallerFile);
		} else {
			log.debug("No uninstaller file available." + uninstallerFile.getAbsolutePath());

		}
		return retStatus;
	}

	/**
	 * Combines both results with OR; copyMxSofware does not use the combined value.
	 */
	private boolean setExecPermissions(File targetFolder, FilenameFilter softwareFilter) {
		log.debug("Setting exec permissions on executables ");
		boolean retStatus = setApplicationExecPermission(targetFolder, softwareFilter);
		retStatus |= setUninstallerExecPermission(targetFolder);
		return retStatus;
	}

	/**
	 * All three files are tried even after one is missing, and the result is false if any of them
	 * is absent.
	 */
	private boolean setTPCWinExecPermission(File tpcFolder) {
		boolean retStatus = true;
		log.debug("Setting exec permissions on TPC Windows executables ");

		File tpcFile = new File(tpcFolder, "STM32TrustedPackageCreator.exe");
		if (tpcFile.exists() && tpcFile.isFile()) {
			FilePermissions.setExecutablePermissionOnFile(tpcFile);
		} else {
			log.debug("No TPC file available {}.", tpcFile.getAbsolutePath());
			retStatus = false;
		}

		tpcFile = new File(tpcFolder, "STM32TrustedPackageCreator_CLI.exe");
		if (tpcFile.exists() && tpcFile.isFile()) {
			FilePermissions.setExecutablePermissionOnFile(tpcFile);
		} else {
			log.debug("No TPC file available {}.", tpcFile.getAbsolutePath());
			retStatus = false;
		}

		tpcFile = new File(tpcFolder, "Utilities/Windows/imgtool.exe");
		if (tpcFile.exists() && tpcFile.isFile()) {
			FilePermissions.setExecutablePermissionOnFile(tpcFile);
		} else {
			log.debug("No TPC file available {}.", tpcFile.getAbsolutePath());
			retStatus = false;
		}


		return retStatus;
	}

	/**
	 * Same pattern as the Windows version, with names that have no extension and imgtool taken
	 * from Utilities/Linux.
	 */
	private boolean setTPCLinExecPermission(File tpcFolder) {
		boolean retStatus = true;
		log.debug("Setting exec permissions on TPC Linux executables ");

		File tpcFile = new File(tpcFolder, "STM32TrustedPackageCreator");
		if (tpcFile.exists() && tpcFile.isFile()) {
			FilePermissions.setExecutablePermissionOnFile(tpcFile);
		} else {
			log.debug("No TPC file available {}.", tpcFile.getAbsolutePath());
			retStatus = false;
		}

		tpcFile = new File(tpcFolder, "STM32TrustedPackageCreator_CLI");
		if (tpcFile.exists() && tpcFile.isFile()) {
			FilePermissions.setExecutablePermissionOnFile(tpcFile);
		} else {
			log.debug("No TPC file available {}.", tpcFile.getAbsolutePath());
			retStatus = false;
		}

		tpcFile = new File(tpcFolder, "Utilities/Linux/imgtool");
		if (tpcFile.exists() && tpcFile.isFile()) {
			FilePermissions.setExecutablePermissionOnFile(tpcFile);
		} else {
			log.debug("No TPC file available {}.", tpcFile.getAbsolutePath());
			retStatus = false;
		}


		return retStatus;
	}

	/**
	 * Same files as on Linux, except that imgtool comes from Utilities/Mac.
	 */
	private boolean setTPCMacExecPermission(File tpcFolder) {
		boolean retStatus = true;
		log.debug("Setting exec permissions on TPC MacOs executables ");

		File tpcFile = new File(tpcFolder, "STM32TrustedPackageCreator");
		if (tpcFile.exists() && tpcFile.isFile()) {
			FilePermissions.setExecutablePermissionOnFile(tpcFile);
		} else {
			log.debug("No TPC file available {}.", tpcFile.getAbsolutePath());
			retStatus = false;
		}

		tpcFile = new File(tpcFolder, "STM32TrustedPackageCreator_CLI");
		if (tpcFile.exists() && tpcFile.isFile()) {
			FilePermissions.setExecutablePermissionOnFile(tpcFile);
		} else {
			log.debug("No TPC file available {}.", tpcFile.getAbsolutePath());
			retStatus = false;
		}

		tpcFile = new File(tpcFolder, "Utilities/Mac/imgtool");
		if (tpcFile.exists() && tpcFile.isFile()) {
			FilePermissions.setExecutablePermissionOnFile(tpcFile);
		} else {
			log.debug("No TPC file available {}.", tpcFile.getAbsolutePath());
			retStatus = false;
		}


		return retStatus;
	}

	/**
	 * Looks for the TPC bin folder under utilities in the target and applies the set for the
	 * current OS. An unknown OS or a missing folder gives false without touching any file.
	 */
	private boolean setTPCExecPermission(File targetFolder) {
		boolean retStatus = true;

		log.debug("Setting exec permission on TPC ");
		File tpcFolder = new File(targetFolder, "utilities/STM32TrustedPackageCreator/bin");
		if (tpcFolder.exists() && tpcFolder.isDirectory()) {
			switch (osType) {
				case Updater_OsTypeLinuxCte:
					retStatus = setTPCLinExecPermission(tpcFolder);
					break;
				case Updater_OsTypeMacOSCte:
					retStatus = setTPCMacExecPermission(tpcFolder);
					break;
				case Updater_OsTypeWindowsCte:
					retStatus = setTPCWinExecPermission(tpcFolder);
					break;
				default:
					log.warn("Unexpected OS while setting TPC persmissions");
					retStatus = false;
					break;
			}

		} else {
			log.debug("No TPC install folder available {}.", targetFolder.getAbsolutePath());
			retStatus = false;
		}

		return retStatus;
	}

	private boolean setUtilitiesExecPermissions(File targetFolder) {
		log.debug("Setting exec permissions on utilities executables ");
		return setTPCExecPermission(targetFolder);
	}

	/**
	 * The write test runs first, then only the first matched executable is tested for use. A
	 * target with no matched executable also fails, so a wrong SoftwarePath stops the install
	 * before anything is moved.
	 */
	private boolean checkTargetFolder(File targetFolder, FilenameFilter softwareFilter) {
		boolean retStatus = testWrite(targetFolder);
		if (retStatus) {
			File[] targetFilesList = targetFolder.listFiles(softwareFilter);
			if ((targetFilesList != null) && (targetFilesList.length != 0)) {
				// soft file exists
				retStatus = testNotRunning(targetFilesList[0]);
				if (!retStatus) {
					log.error("Current software is still running");
				}

			} else {
				retStatus = false;
				log.error("Current software not found");
			}
		}
		return retStatus;
	}

	/**
	 * Both gauges start indeterminate, and the bottom one is also made visible.
	 */
	private void startProgressBar() {
		if (progressBarSignal != null) {
			progressBarSignal.firePropertyChange("Dialog_SetText", TOP_PROGRESS_BAR, "Checking Files for upgrade ...");
			progressBarSignal.firePropertyChange("Dialog_SetInde", TOP_PROGRESS_BAR, true);
			progressBarSignal.firePropertyChange("Dialog_SetText", BOTTOM_PROGRESS_BAR, "Progress");
			progressBarSignal.firePropertyChange("Dialog_SetInde", BOTTOM_PROGRESS_BAR, true);
			progressBarSignal.firePropertyChange("Dialog_SetProgressVisible", BOTTOM_PROGRESS_BAR, true);
		}
	}

	/**
	 * The top gauge always gets 1 and the bottom gauge gets the given percent. Callers pass rising
	 * values such as 5, 10, 30, 60, 80 and 100.
	 */
	private void updateProgressBar(String topText, int bottonPercent) {
		if (progressBarSignal != null) {
			progressBarSignal.firePropertyChange("Dialog_SetProgress", TOP_PROGRESS_BAR, Integer.valueOf(1));
			progressBarSignal.firePropertyChange("Dialog_SetProgress", BOTTOM_PROGRESS_BAR, Integer.valueOf(bottonPercent));
			progressBarSignal.firePropertyChange("Dialog_SetText", TOP_PROGRESS_BAR, topText);

		}
	}

	/**
	 * Resets the bottom gauge to 0 and clears the top text before the error text is shown.
	 */
	private void progressBarErrorMessage(String errorMessage) {
		if (progressBarSignal != null) {
			progressBarSignal.firePropertyChange("Dialog_SetProgress", BOTTOM_PROGRESS_BAR,  Integer.valueOf(0));
			progressBarSignal.firePropertyChange("Dialog_SetText", TOP_PROGRESS_BAR, "");
			progressBarSignal.firePropertyChange("Dialog_SetErrorText", BOTTOM_PROGRESS_BAR, errorMessage);
		}
	}

	/**
	 * Tries the names folder_bck_1 to folder_bck_40 in turn, skips any that already exist, and
	 * stops at the first rename that succeeds. Example: /opt/app with /opt/app_bck_1 present is
	 * moved to /opt/app_bck_2. Returns the new absolute path, or an empty string if the folder is
	 * missing or all forty attempts fail.
	 */
	private String renameToTmpFolder(File folderToMove) {
		String movedFolderName = "";
		boolean retStatus = false;
		int i=0;
		log.debug("Renaming folder into bck: " + folderToMove.getAbsolutePath());
		if (folderToMove.exists() && folderToMove.isDirectory()) {
			while ((i<40) && (!retStatus)){
				i++;
				StringBuilder tmpFolderName = new StringBuilder();
				tmpFolderName.append(folderToMove.getAbsolutePath());
				tmpFolderName.append("_bck_");
				tmpFolderName.append(i);
				File tmpFile = new File(tmpFolderName.toString());
				log.trace("Trying rename into :" + tmpFile.getAbsolutePath());
				if (!tmpFile.exists()) {
					retStatus = FolderCopy.renameFile(folderToMove.getAbsolutePath(), tmpFile.getAbsolutePath());
					if (retStatus) {
						log.trace("Rename successfull");
						movedFolderName = tmpFile.getAbsolutePath();
					} else {
						log.trace("Rename failed");
					}

				} else {
					log.trace("Target folder already exists.");
				}
			}

		}
		if (movedFolderName.isEmpty()){
			log.debug("Failed to rename folder");
		}
		return movedFolderName;
	}

	/**
	 * Blocks this thread until the user answers. Returns true only for the second button, "Cancel
	 * Update" (index 1). "Retry", or closing the dialog (which gives -1), returns false.
	 */
	private boolean askForCancel(String errorMessage, String errorTitle) {
		Object[] updateOptions = { "Retry", "Cancel Update" };
		String errorMessageTrailer = "Click on '" + updateOptions[0]+  "' button to exit. You need to relaunch software with Administrator privilege to update it.\n" +
				"Or click on '" + updateOptions[1]+ "' button to abort update and software run normally after relaunch.\n";
		String err = errorMessage + errorMessageTrailer;
		int userChoice = JOptionPane.showOptionDialog(null, err, errorTitle,
				JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
				null,updateOptions, updateOptions[0]);

		return userChoice == 1;
	}

	/**
	 * On cancel, the no-copy mode is written to the ini file; otherwise the ini is left unchanged.
	 */
	private void askForCancelOtherProcess() {
		String errMsg = "Updater cannot rename Software folder.\" + It's pobably due to another process locking the software folder\n";
		if (askForCancel(errMsg, "Software Folder Access Error")) {
			setRestartMode(SoftCopy_NoCopyCte);
		}
	}

	/**
	 * Used when the write or in-use test fails; on cancel, the no-copy mode is written to the ini
	 * file.
	 */
	private void askForCancelLocked() {
		String errMsg = "Updater cannot write on Software Folder. It's pobably due to a bad Acces Privilege.\n" +
				"Or another instance of software is currently running.\n" +
				"or another process is locking the software directory\n";
		if (askForCancel(errMsg, "Software Folder Access Error")) {
			setRestartMode(SoftCopy_NoCopyCte);
		}
	}

	/**
	 * Copies the Uninstaller folder and the .installationinformation file from the backup back
	 * into targetPath. Every item is tried even after a failure, and the result is false if any
	 * copy fails, which makes copyMxSofware roll back.
	 */
	private boolean restoreSTMCUFinderFiles(String backupDir){

		List<String> foldersToRestoreList = Arrays.asList( "Uninstaller");
		List<String> filesToRestoreList = Arrays.asList(".installationinformation");

		String srcPath;
		String dstPath;
		boolean retStatus = true;
		File sourceFolder = new File(backupDir);

		for (String curFolder: foldersToRestoreList) {
			srcPath = new File(sourceFolder, curFolder).getAbsolutePath();
			dstPath = new File(targetPath, curFolder).getAbsolutePath();
			if (log.isTraceEnabled()) {
				log.trace("Copy back file from: " + srcPath);
				log.trace("Copy back file to: " + dstPath);
			}
			if (!FolderCopy.copyFolder(srcPath, dstPath, progressBarSignal)){
				log.warn("Folder copy failed " + srcPath);
				retStatus = false;
			} else {
				log.debug("Folder copy OK " + srcPath);
			}
		}

		for (String curFile: filesToRestoreList) {
			srcPath = new File(sourceFolder, curFile).getAbsolutePath();
			dstPath = new File(targetPath, curFile).getAbsolutePath();
			if (!FolderCopy.copyFile(srcPath, dstPath)){
				log.warn("File copy failed " + srcPath);
				retStatus = false;
			} else {
				log.debug("File copy OK " + srcPath);
			}
		}

		return retStatus;
	}

	/**
	 * Like the other restore, but also brings back olddb, db/extra_templates and help. Paths are
	 * relative on both sides, so backup/db/extra_templates goes to target/db/extra_templates.
	 */
	private boolean restoreCubeMxFiles(String backupDir){
		List<String> foldersToRestoreList = Arrays.asList("olddb",
				"db/extra_templates",
				"help",
				"Uninstaller");
		List<String> filesToRestoreList = Arrays.asList(".installationinformation");

		String srcPath;
		String dstPath;
		boolean retStatus = true;
		File sourceFolder = new File(backupDir);

		for (String curFolder: foldersToRestoreList) {
			srcPath = new File(sourceFolder, curFolder).getAbsolutePath();
			dstPath = new File(targetPath, curFolder).getAbsolutePath();
			if (log.isTraceEnabled()) {
				log.trace("Copy back file from: " + srcPath);
				log.trace("Copy back file to: " + dstPath);
			}
			if (!FolderCopy.copyFolder(srcPath, dstPath, progressBarSignal)){
				log.warn("Folder copy failed " + srcPath);
				retStatus = false;
			} else {
				log.debug("Folder copy OK " + srcPath);
			}
		}

		for (String curFile: filesToRestoreList) {
			srcPath = new File(sourceFolder, curFile).getAbsolutePath();
			dstPath = new File(targetPath, curFile).getAbsolutePath();
			if (!FolderCopy.copyFile(srcPath, dstPath)){
				log.warn("File copy failed " + srcPath);
				retStatus = false;
			} else {
				log.debug("File copy OK " + srcPath);
			}
		}

		return retStatus;
	}

	/**
	 * An unknown type restores nothing and returns true, so the install continues.
	 */
	private boolean restoreApplicationFiles(String backupDir) {
		boolean retStatus = false;
		switch (typeSoft) {
			case "MX":
				retStatus = restoreCubeMxFiles(backupDir);
				break;
			case "MF":
				retStatus = restoreSTMCUFinderFiles(backupDir);
				break;
			default:
				log.warn("Unsupported restore file type: " + typeSoft);
				retStatus = true;
				break;
		}
		return retStatus;
	}

	/**
	 * Copies source/jre to target/jre as one folder copy.
	 */
	private boolean copyJre(File sourceFolder) {
		boolean retStatus = false;

		String jreSrcPath = new File(sourceFolder, "jre").getAbsolutePath();
		String jreDstPath = new File(targetPath, "jre").getAbsolutePath();
		retStatus = FolderCopy.copyFolder(jreSrcPath, jreDstPath, progressBarSignal);
		if (retStatus) {
			log.info("JRE copy OK");
		} else {
			log.error("JRE copy failed/");

		}
		return retStatus;
	}

	/**
	 * Returns the macOS result on macOS and true everywhere else.
	 */
	private boolean postCopyTasks(File sourceFolder, File targetRootFolder) {
		boolean retStatus = false;

		switch (osType) {
			case Updater_OsTypeMacOSCte:
				retStatus = postCopyTasksMacOs(sourceFolder, targetRootFolder);
				break;
			default:
				log.debug("No post copy tasks defined");
				retStatus = true;		// we consider as success;
				break;
		}

		return retStatus;
	}

	/**
	 * Only a target ending in /Contents/Resources is accepted. Example: X.app/Contents/Resources
	 * gets X.app/Contents/MacOs/jre as a symlink to X.app/Contents/Resources/jre. File.exists
	 * follows links, so a dangling old link is not deleted; createSymbolicLink then throws
	 * FileAlreadyExistsException, which is counted as success.
	 */
	private boolean postCopyTasksMacOs(File sourceFolder, File targetRootFolder) {
		boolean retStatus = false;
		log.debug("Start PostCopy tasks for MacOs");

		try {
			if (targetRootFolder.getAbsolutePath().endsWith("/Contents/Resources")) {
				// create MacOs directory
				File rootMacOsFolder = new File(targetRootFolder.getParentFile(), "MacOs");
				if (!rootMacOsFolder.exists()) {
					log.debug("Create MacOs directory");
					rootMacOsFolder.mkdirs();
				}
				File linkFile = new File(rootMacOsFolder, "jre");
				if (linkFile.exists()) {
					log.debug("Remove existing Symlink.");
					if (linkFile.delete()) {
						log.debug("Removing existing Symlink success.");
					} else {
						log.debug("Failed to Remove existing Symlink success.");
					}
				}
				log.debug("Creating symlink to jre");
				Files.createSymbolicLink(linkFile.toPath(), new File(targetRootFolder, "jre").toPath());
				retStatus = true;
			} else {
				log.error("Target folder is invalid");
			}

		} catch (FileAlreadyExistsException e) {
			log.error("SymLink already exists " + e.getMessage());
			retStatus = true; // this is not an error, we consider we are OK.
		} catch (Exception e) {
			log.error("Exception during MacOs post copy tasks " + e.getMessage());
			if (log.isTraceEnabled()) {
				log.error("", e);
			}
		}
		return retStatus;
	}

	/**
	 * Copies the typeSoft subfolder of the source into targetPath itself, so its contents land at
	 * the target root rather than in a subfolder.
	 */
	private boolean copyApplication(File sourceFolder) {
		boolean retStatus = false;

		String applicationSrcPath = new File(sourceFolder, typeSoft).getAbsolutePath();
		String applicationDstPath = new File(targetPath).getAbsolutePath();
		retStatus = FolderCopy.copyFolder(applicationSrcPath, applicationDstPath, progressBarSignal);
		if (retStatus) {
			log.info("Application files copy successfull");
		} else {
			log.error("Application files copy failed");
		}
		return retStatus;
	}

	/**
	 * The bottom gauge moves through 80, 90 and 100 across the two deletions.
	 */
	private void performCleanup(String tempFolder, File sourceFolder) {
		// cleanup application folder .
		log.debug("Remove temporary folder.");
		updateProgressBar("Deleting old Files ...", 80);
		FolderDelete.deleteFolder(tempFolder, progressBarSignal);
		log.debug("Remove unzip application folder.");
		String applicationSrcPath = new File(sourceFolder, typeSoft).getAbsolutePath();
		updateProgressBar("Deleting temporary installation files ...", 90);
		FolderDelete.deleteFolder(applicationSrcPath, progressBarSignal);
		updateProgressBar("Deleting temporary installation files ...", 100);
	}

	/**
	 * Writes the mode to ReStart/SoftCopy and saves the file at once.
	 */
	private void setRestartMode(int restartMode) {
		if (iniFile != null) {
			iniFile.setProperty("ReStart", "SoftCopy", String.valueOf(restartMode));
			iniFile.save();
		}
	}

	/**
	 * Restarts the first executable the filter accepts in targetPath. An empty target path, a
	 * missing folder or no matching file returns false without launching anything.
	 */
	private boolean reStartApplication(FilenameFilter softwareFilter) {
		boolean retStatus = false;

		if (!targetPath.isEmpty()) {
			File destinationFolder = new File(targetPath);
			if (destinationFolder.exists() && destinationFolder.isDirectory()) {
				File[] filesList = destinationFolder.listFiles(softwareFilter);
				if ((filesList != null) && (filesList.length != 0)) {
					retStatus = startWithJavaWrapper(filesList[0].getAbsolutePath());
				}
			}
		}
		return retStatus;
	}

	// A file that cannot be deleted after copying it aside is considered in use
	private boolean testNotRunning(File file){
		boolean notRunning = false;
		boolean missingPrivs = false;
		Path oldPath = file.toPath();
		// Copies the file to name_tmp, deletes the original and moves the copy back. A failed
		// copy, for example from missing rights, is also treated as in use. If the delete fails,
		// the copy is removed and the original stays.
		File newFile = new File(file.getAbsolutePath()+"_tmp");
		Path newpath = newFile.toPath();

		try {
			Files.copy(oldPath, newpath, StandardCopyOption.REPLACE_EXISTING);
		}catch (Exception e) {
			missingPrivs = true;
		}
		if(!missingPrivs)
		{
			try{
				//delete the original file
				if(file.delete()) {
					//rename the new file to old file
					Files.move(newpath, oldPath, StandardCopyOption.REPLACE_EXISTING);
					notRunning = true;
				} else{
					//file is in use.  remove the new file
					newFile.delete();
				}
			} catch (Exception e) {
				// Nothing to do...
			}
		}
		return notRunning;
	}

	/**
	 * Creates and then deletes TestWrite.txt, returning true only when both succeed. A leftover
	 * TestWrite.txt is deleted first; if it cannot be removed, the folder counts as not writable.
	 */
	private boolean testWrite(File softwareFolder) {
		boolean retStatus = false;
		if (softwareFolder.exists() && softwareFolder.isDirectory()) {
			//try to write file
			File testFile = new File(softwareFolder.getAbsolutePath() + "/TestWrite.txt");
			log.trace("Testing folder writable: " + softwareFolder.getAbsolutePath());
			if (testFile.exists()) {
				// try to delete it if exists..
				retStatus = testFile.delete();
			}
			if (!testFile.exists()) {
				try {
					retStatus = testFile.createNewFile();
				} catch (IOException e) {
					log.error("Destinaton folder not writable");
					retStatus = false;
				}
				if (retStatus) {
					retStatus = testFile.delete();
				}
			} else {
				log.error("Destinaton folder not writable");
			}
		} else {
			log.error("Invalid destinaton folder");
		}
		return retStatus;
	}

	/**
	 * Counts accepted files in all subfolders, depth first; folders themselves are not counted. A
	 * null listing, such as from an unreadable folder, adds nothing.
	 */
	private void countRecursiveFolder(File folder, FileFilter folderFilter, FileFilter fileFilter) {

		File[] subForlderList = folder.listFiles(folderFilter);
		if (subForlderList != null) {
			for (File subFolder : subForlderList) {
				countRecursiveFolder(subFolder, folderFilter, fileFilter);
			}
		}

		File[] filesList = folder.listFiles(fileFilter);
		if (filesList != null)
			totalFiles += filesList.length;
	}

	/**
	 * Deletes the children of each subfolder before the subfolder itself, since File.delete cannot
	 * remove a non-empty directory. Failures are ignored.
	 */
	private static void deleteRecursiveFolder(File folder, FileFilter folderFilter, FileFilter fileFilter) {

		File[] subForlderList = folder.listFiles(folderFilter);
		if (subForlderList != null) {
			for (File subFolder : subForlderList) {

				deleteRecursiveFolder(subFolder, folderFilter, fileFilter);
				subFolder.delete();
			}
		}

		File[] filesList = folder.listFiles(fileFilter);
		if (filesList != null) {
			for (File sourceFile : filesList) {

				sourceFile.delete();
			}
		}
	}

	/**
	 * pathName is the folder's path relative to sourcePath, empty at the top, for example "/a/b".
	 * Subfolders are created one level at a time and walked only if they exist or mkdir succeeds,
	 * so files below a folder that cannot be created are neither copied nor counted.
	 */
	private void copyRecursiveFolder(File folder, String pathName, FileFilter folderFilter, FileFilter fileFilter) {
		// copy sub Folders:
		File[] subForlderList = folder.listFiles(folderFilter);
		if (subForlderList != null)
			for (File subFolder: subForlderList) {
				String subFolderPathName = pathName + "/"+subFolder.getName();
				File targetFolder = new File (targetPath+subFolderPathName);
				boolean errStatus = targetFolder.exists();
				if (!errStatus) errStatus = targetFolder.mkdir();
				if (errStatus) {
					copyRecursiveFolder(subFolder, subFolderPathName, folderFilter, fileFilter);
				}
			}

		File[] filesList = folder.listFiles(fileFilter);
		if (filesList != null) {
			for (File sourceFile : filesList) {
				FileExtend sourceExtendFile = new FileExtend(sourceFile.getAbsolutePath());
				sourceExtendFile.copy(targetPath + "/" + pathName + "/" + sourceFile.getName(), null);
				countFiles++;
				if (progressBarSignal != null) {
					// totalFiles counts the same tree, so it is at least one here. Example: file
					// 37 of 150 gives 3700 / 150 = 24 percent after integer division.
					Integer percent = (countFiles * 100) / totalFiles;
					progressBarSignal.firePropertyChange("Dialog_SetProgress", BOTTOM_PROGRESS_BAR, percent);
				}
			}
		}
	}

	/**
	 * Only used to tell a known pack type from an unknown one, which yields an empty name.
	 */
	private String getApplicationName(int packType) {
		String appName;

		switch (packType) {
			case Updater_StandardCte:
				appName = "STM32CubeMX";
				break;
			case Updater_StandAloneCte:
				appName = "STM32CubeUpdater";
				break;
			case Updater_MicroBrowserCte:
				appName = "STMCUFinder";
				break;
			case Updater_STM8ConfiguratorCte:
				appName = "STM8CubeMX";
				break;
			default:
				appName = "";
				break;

		}
		return appName;
	}

	/**
	 * Each path starts with "/" because it is appended directly to the user home path.
	 */
	private String getUpdaterFolder(int packType) {
		String updaterFolder;

		switch (packType) {
			case Updater_StandardCte:
				updaterFolder = "/.stm32cubemx/plugins/updater/";
				break;
			case Updater_StandAloneCte:
				updaterFolder = "/.stm32cubeup/";
				break;
			case Updater_MicroBrowserCte:
				updaterFolder = "/.stmcufinder/plugins/updater/";
				break;
			case Updater_STM8ConfiguratorCte:
				updaterFolder = "/.stm8cubemx/plugins/updater/";
				break;
			default:
				updaterFolder = "";
				break;

		}
		return updaterFolder;
	}

	/**
	 * Null only for an unknown pack type, which copyMxSofware rejects before using the filter.
	 */
	private FilenameFilter getSoftwareFilter(int packType) {
		FilenameFilter softwareFilter;

		switch (packType) {
			case Updater_StandardCte:
				softwareFilter = mxSoftwareFilter;
				break;
			case Updater_StandAloneCte:
				softwareFilter = upSoftwareFilter;
				break;
			case Updater_MicroBrowserCte:
				softwareFilter = mbSoftwareFilter;
				break;
			case Updater_STM8ConfiguratorCte:
				softwareFilter = scSoftwareFilter;
				break;
			default:
				softwareFilter = null;
				break;

		}
		return softwareFilter;
	}

	private void waitMainToolsCompletion() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException event){
			log.error("Unexpectedly interrupted" + event.getMessage());
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Each call replaces any earlier ParameterSetting.
	 */
	private void initParameterFile(String userUpdaterFolder) {
		iniFile = new ParameterSetting();
		try {
			iniFile.load(userHomePath + userUpdaterFolder +"updater.ini");
		} catch (Exception exception) {
			log.error("Unexpected exception: " + exception.getMessage());
		}
	}

	//.................................................................
	// 						BASE FILTERS
	//.................................................................

	private FilenameFilter scSoftwareFilter = new FilenameFilter() {
				// On Windows only names of the form base.ext match. On Linux and macOS the bare
				// base name also matches. On any other OS nothing matches, so every lookup finds
				// no executable.
				@Override
				public boolean accept(File file, String fileName) {
					boolean ret = false;

					switch (osType) {
						case Updater_OsTypeWindowsCte:
							ret = fileName.startsWith("STM8CubeMX.");
							break;
						case Updater_OsTypeLinuxCte: ret = fileName.equals("STM8CubeMX") || fileName.startsWith("STM8CubeMX.");
							break;
						case Updater_OsTypeMacOSCte: ret = fileName.equals("STM8CubeMX") || fileName.startsWith("STM8CubeMX.");
							break;
						default: break;
					}

					return ret;
				}
			};

	/**
	 * Same rule as the filter above, with a different base name.
	 */
	private FilenameFilter mbSoftwareFilter = new FilenameFilter() {
		@Override
		public boolean accept(File file, String fileName) {
			boolean ret = false;

			switch (osType) {
				case Updater_OsTypeWindowsCte:
					ret = fileName.startsWith("STMCUFinder.");
					break;
				case Updater_OsTypeLinuxCte: ret = fileName.equals("STMCUFinder") || fileName.startsWith("STMCUFinder.");
					break;
				case Updater_OsTypeMacOSCte: ret = fileName.equals("STMCUFinder") || fileName.startsWith("STMCUFinder.");
					break;
				default: break;
			}

			return ret;
		}
	};

	/**
	 * Same rule again, for the pack type that getSoftwareFilter maps to its standard case.
	 */
	private FilenameFilter mxSoftwareFilter = new FilenameFilter() {
		@Override
		public boolean accept(File file, String fileName) {
			boolean ret = false;

			switch (osType) {
				case Updater_OsTypeWindowsCte:
					ret = fileName.startsWith("STM32CubeMX.");
					break;
				case Updater_OsTypeLinuxCte: ret = fileName.equals("STM32CubeMX") || fileName.startsWith("STM32CubeMX.");
					break;
				case Updater_OsTypeMacOSCte: ret = fileName.equals("STM32CubeMX") || fileName.startsWith("STM32CubeMX.");
					break;
				default: break;
			}

			return ret;
		}
	};

	/**
	 * Same rule again, for the stand-alone pack type.
	 */
	private FilenameFilter upSoftwareFilter = new FilenameFilter() {
		@Override
		public boolean accept(File file, String fileName) {
			boolean ret = false;

			switch (osType) {
				case Updater_OsTypeWindowsCte:
					ret = fileName.startsWith("STM32CubeUpdater.");
					break;
				case Updater_OsTypeLinuxCte: ret = fileName.equals("STM32CubeUpdater") || fileName.startsWith("STM32CubeUpdater.");
					break;
				case Updater_OsTypeMacOSCte: ret = fileName.equals("STM32CubeUpdater") || fileName.startsWith("STM32CubeUpdater.");
					break;
				default: break;
			}

			return ret;
		}
	};

	/**
	 * Used only by the database copy. Entries that are neither directories nor regular files, such
	 * as broken links, are skipped by both filters.
	 */
	private FileFilter allFolderFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	private FileFilter allFileFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isFile();
		}
	};


	/**
	 * Implements the listener interface but does nothing with any event.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		
	}  
	
} // end Thread Class;
