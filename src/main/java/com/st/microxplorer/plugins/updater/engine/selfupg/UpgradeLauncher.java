/*
 * Finds an external upgrade utility and a Java runtime, starts the utility as a separate process
 * and then ends the current application. The utility jar is looked up first through a component
 * described in a CMSIS pack PDSC file under the download folder, then in the download folder, then
 * in the installation folder. The runtime is looked up first inside a JRE zip, which is unzipped
 * into the download folder, then through a PDSC JRE component. The PDSC file is parsed once and
 * cached. Before launch, the runtime gets execute permissions on its binaries and on OS-specific
 * libraries.
 */
package com.st.microxplorer.plugins.updater.engine.selfupg;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.components.pdscmanager.xml.common.LibraryFile;
import com.st.components.pdscmanager.xml.components.Component;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.util.FileExtend;
import com.st.microxplorer.plugins.updater.util.FilePermissions;
import com.st.microxplorer.plugins.updater.util.FileUnzip;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.st.microxplorer.plugins.updater.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one shared instance per process; all paths are derived from the updater data path given on
 * first creation.
 */
public class UpgradeLauncher implements EngineConstants {

  private static final Logger LOGGER         = LogManager.getLogger(UpgradeLauncher.class.getName());

  /**
   * Set by the first call to getUpgradeLauncher and reused after that.
   */
  private static UpgradeLauncher  upgradeLauncher = null;

  /**
   * Serves three roles: the command-line argument passed to the utility, the PDSC Csub value that
   * selects the installer component, and the subfolder name searched under loadedSoftware.
   */
  private final String            upgradeType;

  private final String            upgradeMode;

  private final String            updaterDataPath;

  /**
   * Read from user preferences at construction; used only for the last-resort updater.jar lookup.
   */
  private final String            installationPath;

  private final String            upgradeRootFolder; // folder where software zip is downloaded and unpacked

  /**
   * Lazily parsed PDSC content; stays null while no PDSC file is found or while reading fails, so
   * each lookup tries again.
   */
  private PdscPackages pdscPackage = null;

  /**
   * Resolves to <updaterDataPath>/temp/; it becomes the working directory of the launched utility
   * and is created if absent.
   */
  private File             defaultWorkingDir;

  public static UpgradeLauncher getUpgradeLauncher (
      UserPreferencesManager userPreferenceManager,
      String upgradeType,
      String updaterDataPath,
      String upgradeMode) {
    // Only the first call builds the instance; later calls return it and ignore their arguments,
    // so a different type or mode passed later has no effect.
    if (upgradeLauncher == null) {
      upgradeLauncher = new UpgradeLauncher(userPreferenceManager,
                  upgradeMode,
                  upgradeType,
                  updaterDataPath);
    }
    return upgradeLauncher;
  }

  public boolean launchUpgradeUtility () {
    // Stays false unless the process starts. On success the JVM exits, so a normal return to the
    // caller means the launch did not happen.
    boolean errStatus = false;
    // Get the upgrade utility file
    File upgToolFile = getUpgradeUtilityFile();
    if (upgToolFile != null) {
      // Looked up only after the utility jar is found, so no JRE is unzipped when there is nothing
      // to launch.
      File jreFile = getUpgradeJre();
      if (jreFile != null) {
        // create local copy for upgrade utility
        File targetUpgradeUtilityFile = new File(getUpgradeUtilityTemporaryDirectory(),
                        upgToolFile.getName());
        // The jar is copied into <updaterDataPath>/plugins/ and the process runs from that copy
        // rather than from the located file.
        FileExtend fileToExtend = new FileExtend(upgToolFile.getAbsolutePath());
        // A failed copy skips the launch and leaves the result false.
        if (fileToExtend.copy(targetUpgradeUtilityFile.getAbsolutePath(), null)) {
          Runtime runtime = Runtime.getRuntime();
          try {
            LOGGER.info("Launching upgrade utility for software upgrade type: (" + upgradeType + ") upgradeMode ( " + upgradeMode
                            + ")");
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Jre = " + jreFile.getAbsolutePath());
              LOGGER.debug("upgrade tool = " + targetUpgradeUtilityFile.getAbsolutePath());
              LOGGER.debug("working directory = " + defaultWorkingDir);
            }

            // Equivalent to running: <jre> -jar <copied jar> SoftUpdate <upgradeType>
            // <upgradeMode>. No environment is passed (null), so the child inherits this process's
            // environment.
            String[] launchCommand = new String[] { jreFile.getAbsolutePath(), "-jar",
                targetUpgradeUtilityFile.getAbsolutePath(),
                "SoftUpdate",
                upgradeType,
                upgradeMode
            };
            // The returned Process is not kept or waited for; the child runs on its own after this
            // JVM exits.
            runtime.exec(launchCommand, null, defaultWorkingDir);

            LOGGER.info("Upgrade utility launched for software upgrade");
            errStatus = true;

          } catch (Exception ex) {
            // Some exceptions carry no message, so a placeholder keeps the log line readable; the
            // full stack trace is logged only at trace level.
            String errMsg = ex.getMessage();
            if ((errMsg == null) || errMsg.isEmpty()) {
              errMsg = "**unknown cause**";
            }
            LOGGER.error(" Exception during upgrade utility startup startup. " + errMsg);
            if (LOGGER.isTraceEnabled()) {
              LOGGER.error("", ex);
            }
            errStatus = false;
          }
          // Stop the current process once the upgrade utility is launched
          if (errStatus) {
            // Exits only after exec returned without error, so a failed start leaves the
            // application running.
            LOGGER.debug("Stopping current application to run upgrade process");
            System.exit(0);
          }

        } else {
          LOGGER.error("Error while copying ugrade utility in temporary folder");
        }
      }
    }
    return errStatus;
  }

  private UpgradeLauncher (
      UserPreferencesManager userPreferenceManager,
      String upgradeMode,
      String upgradeType,
      String updaterDataPath) {

    this.upgradeType = upgradeType;
    this.updaterDataPath = updaterDataPath;
    this.upgradeMode = upgradeMode;

    // The argument passed is an empty string.
    this.installationPath = userPreferenceManager.getSoftwarePath("");

    // Resolves to <updaterDataPath>/loadedSoftware/; PDSC-listed file names are resolved against
    // this folder.
    this.upgradeRootFolder = (updaterDataPath + "/loadedSoftware/");
    // Creating the folder here makes sure exec gets an existing working directory.
    this.defaultWorkingDir = new File(updaterDataPath, "temp/");
    if (!defaultWorkingDir.exists()) {
      defaultWorkingDir.mkdirs();
    }
  }

  /**
   * Returns the java executable to launch with, or null when neither source has one; permissions
   * are applied only to a found file.
   */
  private File getUpgradeJre () {
    File upgradeJREFile = null;

    // The zip path is tried first; it unzips the JRE when a JRE zip is found.
    upgradeJREFile = getUpgradeJreFromZip();

    if (upgradeJREFile == null) {
      // Falls back to a JRE component listed in the PDSC when no zip is found or unzipping fails.
      upgradeJREFile = getUpgradeJREFileFromPdsc();
    }
    if (upgradeJREFile != null) {
      setJreExecPermission(upgradeJREFile);
    }
    return upgradeJREFile;
  }

  /**
   * Destination folder for the copied utility jar.
   */
  private String getUpgradeUtilityTemporaryDirectory () {
    return updaterDataPath + "/plugins/";
  }

  /**
   * The same folder as upgradeRootFolder, so the unzipped JRE lands where
   * getUpgradeJREFromDefaultFolder looks (loadedSoftware/jre/bin/java).
   */
  private String getUpgradeJreUnzipTemporaryDirectory () {
    return updaterDataPath + "/loadedSoftware/";
  }

  /**
   * Returns null when no zip is found, when unzipping fails or when the unzipped content lacks
   * jre/bin/java.
   */
  private File getUpgradeJreFromZip () {
    File upgradeJREFile = null;

    File zippedJre = getZippedJreFile();
    if (zippedJre != null) {
      LOGGER.debug("Found zipped JRE. " + zippedJre.getAbsolutePath());

      String unzipJreFoldername = getUpgradeJreUnzipTemporaryDirectory();
      File unzipJreFolder  = new File (unzipJreFoldername);
      LOGGER.debug("Unzipping jre ");
      // Unzipping writes into the shared loadedSoftware folder, next to other downloaded content.
      if (FileUnzip.unzip(zippedJre.getAbsolutePath(), unzipJreFolder.getAbsolutePath())) {
        upgradeJREFile = getUpgradeJREFromDefaultFolder();
        if (upgradeJREFile == null) {
          LOGGER.debug("Missing upgrade JRE within unzipped upgrade package");
        } else {
          LOGGER.debug("Found upgrade JRE within unzipped folder.");
        }
      } else {
        LOGGER.debug("Failed to unzip jre.");
      }
    }
    return upgradeJREFile;
  }

  /**
   * Set execution permission on the JRE binaries and on the OS specific JRE libraries
   *
   * @param jreFile the java executable of the JRE
   * @return true if permissions were set on the binaries folder
   */
  public static boolean setJreExecPermission (File jreFile) {
    boolean retStatus = false;

    LOGGER.debug("Adding exec permissions on binaries");
    // The java executable's parent is the bin folder, so every file in bin gets execute
    // permission, not just java.
    retStatus = FilePermissions.setExecutablePermissionOnFilesInFolder(jreFile.getParent());
    if (!retStatus) {
      LOGGER.debug("Failed to add execution permissions.");
    }
    // Two levels up from bin/java is the JRE root; for example loadedSoftware/jre/bin/java gives
    // loadedSoftware/jre. The result of this step does not change the return value.
    setJreExecPermissionsOnOses(jreFile.getParentFile().getParentFile());

    return retStatus;
  }

  private static boolean setJreExecPermissionsOnOses (File jreRootFolder) {
    boolean retStatus = true;
    // Any OS type other than the three listed leaves library permissions untouched.
    switch (Utils.getOSType()) {
      case Updater_OsTypeWindowsCte:
        retStatus = setJreExecPermissionsOnWindows(jreRootFolder);
        break;
      case Updater_OsTypeLinuxCte:
        retStatus = setJreExecPermissionsOnLinux(jreRootFolder);
        break;
      case Updater_OsTypeMacOSCte:
        retStatus = setJreExecPermissionsOnMacOs(jreRootFolder);
        break;
      default:
        break;
    }
    return retStatus;
  }

  private static boolean setJreExecPermissionsOnMacOs (File jreRootFolder) {
    // jspawnhelper is set on its own, then every file in lib/ and lib/server/ that passes the
    // macOS library filter is set.
    List<String> foldersList = Arrays.asList(new String[] { "lib/", "lib/server/" });
    List<String> filesList = Arrays.asList(new String[] { "lib/jspawnhelper" });
    boolean retStatus = true;

    for (String file : filesList) {
      setJreExecutablePermissionsOnFile(new File(jreRootFolder, file));
    }
    for (String folder : foldersList) {
      setJreExecutablePermissionsOnFolder(new File (jreRootFolder, folder), Utils.MAC_LIB_FILTER);
    }
    return retStatus;
  }

  private static boolean setJreExecPermissionsOnLinux (File jreRootFolder) {
    boolean retStatus = true;
    List<String> foldersList = Arrays.asList(new String[] { "lib/", "lib/server/" });
    // Linux adds jexec to the single files; libraries in lib/ and lib/server/ are picked by the
    // Linux filter.
    List<String> filesList = Arrays.asList(new String[] { "lib/jexec", "lib/jspawnhelper" });

    for (String file : filesList) {
      setJreExecutablePermissionsOnFile(new File(jreRootFolder, file));
    }
    for (String folder : foldersList) {
      setJreExecutablePermissionsOnFolder(new File (jreRootFolder, folder), Utils.LIN_LIB_FILTER);
    }
    return retStatus;
  }

  private static boolean setJreExecPermissionsOnWindows (File jreRootFolder) {
    boolean retStatus = true;
    // Both lists are empty, so on Windows no file is changed.
    List<String> foldersList = Arrays.asList(new String[] {});
    List<String> filesList = Arrays.asList(new String[] {});

    for (String file : filesList) {
      setJreExecutablePermissionsOnFile(new File(jreRootFolder, file));
    }
    for (String folder : foldersList) {
      setJreExecutablePermissionsOnFolder(new File (jreRootFolder, folder), Utils.WIN_LIB_FILTER);
    }
    return retStatus;
  }

  private static boolean setJreExecutablePermissionsOnFolder (File folderToSetPermission, FilenameFilter filenameFilter) {
    boolean retStatus = true;

    // A missing folder is only traced, so a JRE layout without lib/server does not stop the
    // others.
    if (folderToSetPermission.exists() && folderToSetPermission.isDirectory()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Setting permissions on folder: " + folderToSetPermission);
      }

      // listFiles returns null on an I/O error, which is treated like an empty folder.
      File[] listFile = folderToSetPermission.listFiles(filenameFilter);
      if (listFile != null) {
        for (File file : listFile) {
          setJreExecutablePermissionsOnFile(file);
        }
      }
    } else {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Set permission on folder not available: " + folderToSetPermission);
      }
    }
    return retStatus;
  }

  private static boolean setJreExecutablePermissionsOnFile (File fileToSetPermission) {
    boolean retStatus = true;
    // Directories and missing paths are skipped; only the result of the existence check, not of
    // the permission change, is logged.
    if (fileToSetPermission.exists() && fileToSetPermission.isFile()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Setting permissions on file: " + fileToSetPermission);
      }
      FilePermissions.setExecutablePermissionOnFile(fileToSetPermission);
    } else {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Set permission file not available: " + fileToSetPermission);
      }
    }

    return retStatus;
  }

  /**
   * The search order is PDSC component, then loadedSoftware/<upgradeType>/plugins/updater.jar,
   * then <installationPath>/plugins/updater.jar; the first existing regular file wins.
   */
  private File getUpgradeUtilityFile () {
    LOGGER.debug("Search upgrade utility in pdsc");
    File upgradeUtilityFile = getUpgradeUtilityFromPdsc();
    if (upgradeUtilityFile == null) {
      LOGGER.debug("Search upgrade utility in default download folder.");
      upgradeUtilityFile = getUpgradeUtilityFromDownloadFolder();
    }
    if (upgradeUtilityFile == null) {
      LOGGER.debug("Search upgrade utility in default installation folder.");
      upgradeUtilityFile = getUpgradeUtilityFromInstallFolder();
    }
    if (upgradeUtilityFile == null) {
      LOGGER.debug("Search upgrade utility not found.");
    }
    return upgradeUtilityFile;
  }

  private File getUpgradeUtilityFromInstallFolder () {
    // Used only when neither the PDSC nor the download folder provides the jar.
    String upgradeUtilityFileName = (installationPath + "/plugins/updater.jar");
    File upgradeUtilityFile =  new File (upgradeUtilityFileName );
    if (( upgradeUtilityFile.exists())&& (upgradeUtilityFile.isFile())) {
      return upgradeUtilityFile;
    }
    return null;
  }

  private File getUpgradeUtilityFromDownloadFolder () {
    // For example, type "X" gives <updaterDataPath>/loadedSoftware/X/plugins/updater.jar.
    String upgradeUtilityFileName = (updaterDataPath + "/loadedSoftware/" + upgradeType + "/plugins/updater.jar");
    File upgradeUtilityFile =  new File (upgradeUtilityFileName );
    if (( upgradeUtilityFile.exists())&& (upgradeUtilityFile.isFile())) {
      return upgradeUtilityFile;
    }
    return null;
  }

  private File getUpgradeUtilityFromPdsc () {
    File upgradeUtilityFile = null;
    Component upgradeComponent  = getUpgradeComponentFromPdsc();

    if (upgradeComponent  != null) {
      List<LibraryFile> compFileList = upgradeComponent.getFilesList();
      // The component must list exactly one file; zero or several files are treated as a missing
      // description and return null.
      if ((compFileList != null) && (compFileList.size() == 1)) {
        String upgradeUtilityFileName =  compFileList.get(0).getName();
        if (!upgradeUtilityFileName.isEmpty()) {
          // The listed name is relative to loadedSoftware/, so a name such as sub/tool.jar
          // resolves to loadedSoftware/sub/tool.jar.
          upgradeUtilityFile = new File (upgradeRootFolder, upgradeUtilityFileName );
          if ((!upgradeUtilityFile.exists())|| (!upgradeUtilityFile.isFile())) {
            upgradeUtilityFile = null;
            LOGGER.debug("Missing upgrade file within upgrade package");
          }
        } else {
          LOGGER.debug("Missing upgrade file name with upgrade component");
        }
      } else {
        LOGGER.debug("Missing file description with upgrade component");
      }
    } else {
      LOGGER.debug("Missing upgrade component within pdsc.");
    }
    return upgradeUtilityFile;
  }

  /**
   * Returns the JRE zip named in the PDSC, otherwise loadedSoftware/JavaJre.zip, otherwise null.
   */
  private File getZippedJreFile () {
    LOGGER.debug("Search Zipped JRE in pdsc");
    File upgradeJreZipFile = getUpgradeJreZipFileFromPdsc();
    if (upgradeJreZipFile == null) {
      LOGGER.debug("Search Zipped JRE in default download folder.");
      upgradeJreZipFile = getUpgradeJreZipFromDownloadFolder();
    }
    return upgradeJreZipFile;
  }

  private File getUpgradeJreZipFromDownloadFolder () {
    String upgradeJreZipFileName = (updaterDataPath + "/loadedSoftware/");
    // The fixed name JavaJre.zip is used when the PDSC has no JREZIP component or its file is
    // missing.
    File upgradeJreZipFile =  new File (upgradeJreZipFileName, "JavaJre.zip" );
    if (( upgradeJreZipFile.exists())&& (upgradeJreZipFile.isFile())) {
      return upgradeJreZipFile;
    }
    return null;
  }

  /**
   * Searches three places in order: the PDSC JRE component, loadedSoftware/jre/bin/java, then the
   * JVM running this code.
   */
  private File getUpgradeJreFromFile () {
    LOGGER.debug("Search JRE in pdsc");
    File upgradeJREFile = getUpgradeJREFileFromPdsc();

    if (upgradeJREFile == null) {
      LOGGER.debug("Search JRE in default download folder.");
      upgradeJREFile = getUpgradeJREFromDefaultFolder();
    }
    if (upgradeJREFile == null) {
      LOGGER.debug("Search upgrade JRE from current running proccess. ");
      // Last resort; it reuses the current runtime instead of a downloaded one.
      upgradeJREFile = getUpgradeJREFromCurrentProcess();
    }
    return upgradeJREFile;
  }

  private File getUpgradeJREFromCurrentProcess () {
    File upgradeJREFile = null;

    // java.home points at the running runtime's root; adding /bin/java, plus .exe on Windows,
    // gives its launcher.
    String javaPath = System.getProperty("java.home");
    if (javaPath != null) {
      javaPath += "/bin/java";
      if (Utils.getOSType() == Updater_OsTypeWindowsCte) {
        javaPath += ".exe";
      }
      upgradeJREFile =  new File (javaPath );
      if (( upgradeJREFile.exists())&&( upgradeJREFile.isFile())) {
        return upgradeJREFile;
      }
    }
    return upgradeJREFile;
  }

  private File getUpgradeJREFromDefaultFolder () {
    // Matches the layout produced by unzipping the JRE zip into loadedSoftware; on Windows the
    // name becomes java.exe.
    String upgradeJREFileName = (updaterDataPath + "/loadedSoftware//jre/bin/java");
    if (Utils.getOSType() == Updater_OsTypeWindowsCte) {
      upgradeJREFileName += ".exe";
    }
    File upgradeJREFile =  new File (upgradeJREFileName );
    if (( upgradeJREFile.exists())&& (upgradeJREFile.isFile())) {
      return upgradeJREFile;
    }
    return null;
  }

  /**
   * Same lookup rules as the utility jar: one listed file with a non-empty name that exists as a
   * regular file under loadedSoftware/.
   */
  private File getUpgradeJreZipFileFromPdsc () {
    File upgradeJreZipFile = null;
    Component jreZipComponent = getUpgradeJreZipComponentFromPdsc();
    if (jreZipComponent != null) {
      List<LibraryFile> compFileList = jreZipComponent.getFilesList();
      if ((compFileList != null) && (compFileList.size() == 1)) {
        String upgradeJreZipFileName =  compFileList.get(0).getName();
        if (!upgradeJreZipFileName.isEmpty()) {
          upgradeJreZipFile = new File (upgradeRootFolder, upgradeJreZipFileName );
          if ((!upgradeJreZipFile.exists())|| (!upgradeJreZipFile.isFile())) {
            LOGGER.debug("Missing upgrade JRE Zip within upgrade package");
            upgradeJreZipFile =  null;
          }
        } else {
          LOGGER.debug("Missing upgrade JRE name with JREZIP component");
        }
      } else {
        LOGGER.debug("Missing file description with JREZIP component");
      }
    }
    return upgradeJreZipFile;
  }

  /**
   * Returns the first component whose vendor matches exactly and whose class and group match
   * Utility and JREZIP ignoring case; null when there is no PDSC or no match.
   */
  private Component getUpgradeJreZipComponentFromPdsc () {
    Component upgradeJreZip = null;

    if (getPdscPackages() != null) {
      List<Component> compList = pdscPackage.getComponentList(false);
      for (Component comp : compList) {
        if (comp.getCVendor().equals("STMicroelectronics")) {
          if (comp.getCClass().equalsIgnoreCase("Utility")) {
            if (comp.getCGroup().equalsIgnoreCase("JREZIP") ) {
              // Found the upgrade JRE zip
              upgradeJreZip = comp;
              LOGGER.debug("Found upgrade JRE Zip in pdsc..");
              break;
            }
          }
        }
      }
    }
    return upgradeJreZip;
  }

  /**
   * Returns null when the component is absent, lists other than one file, has an empty name or
   * points at no regular file.
   */
  private File getUpgradeJREFileFromPdsc () {
    File upgradeJREFile = null;

    Component jreComponent = getUpgradeJreComponentFromPdsc();
    if (jreComponent != null) {
      List<LibraryFile> compFileList = jreComponent.getFilesList();
      if ((compFileList != null) && (compFileList.size() == 1)) {
        String upgradeJREFileName =  compFileList.get(0).getName();
        if (!upgradeJREFileName.isEmpty()) {
          // On Windows, .exe is appended unless the listed name already ends with it, so both
          // "bin/java" and "bin/java.exe" resolve to bin/java.exe.
          if (Utils.getOSType() == Updater_OsTypeWindowsCte) {
            if (!upgradeJREFileName.endsWith(".exe")) {
              upgradeJREFileName += ".exe";
            }
          }
          upgradeJREFile = new File (upgradeRootFolder, upgradeJREFileName );
          if ((!upgradeJREFile.exists())|| (!upgradeJREFile.isFile())) {
            LOGGER.debug("Missing upgrade JRE within upgrade package");
            upgradeJREFile =  null;
          }
        } else {
          LOGGER.debug("Missing upgrade JRE name with JRE component");
        }
      } else {
        LOGGER.debug("Missing file description with JRE component");
      }
    } else {
      LOGGER.debug("Missing JRE component within pdsc.");
    }
    return upgradeJREFile;
  }

  /**
   * Same matching as the JREZIP lookup but with group JRE; the first match is used.
   */
  private Component getUpgradeJreComponentFromPdsc () {
    Component upgradeJre = null;

    if (getPdscPackages() != null) {
      List<Component> compList = pdscPackage.getComponentList(false);
      for (Component comp : compList) {
        if (comp.getCVendor().equals("STMicroelectronics")) {
          if (comp.getCClass().equalsIgnoreCase("Utility")) {
            if (comp.getCGroup().equalsIgnoreCase("JRE") ) {
              // Found the upgrade JRE
              upgradeJre = comp;
              LOGGER.debug("Found upgrade JRE in pdsc..");
              break;
            }
          }
        }
      }
    }
    return upgradeJre;
  }

  /**
   * The installer component must also have a Csub equal, ignoring case, to upgradeType, so one
   * PDSC can describe utilities for several upgrade types.
   */
  private Component getUpgradeComponentFromPdsc () {
    Component upgradeComponent  = null;

    if (getPdscPackages() != null) {
      List<Component> compList = pdscPackage.getComponentList(false);
      for (Component comp : compList) {
        if (comp.getCVendor().equals("STMicroelectronics")) {
          if (comp.getCClass().equalsIgnoreCase("Utility")) {
            if (comp.getCGroup().equalsIgnoreCase("Installer") ) {
              if (comp.getCSub().equalsIgnoreCase(upgradeType)) {
                // Found the upgrade component
                upgradeComponent = comp;
                LOGGER.debug("Found upgrade component in pdsc..");
                break;
              }
            }
          }
        }
      }
    }
    return upgradeComponent;
  }

  /**
   * Parses the PDSC on first successful use and returns the cached object afterwards; the
   * component lookups reach pdscPackage through this call.
   */
  private PdscPackages getPdscPackages () {
    if (pdscPackage ==  null) {
      String pdscFileName = getPdscFileName ();
      if (!pdscFileName.isEmpty()) {
        File pdscFile = new File (pdscFileName);
        if ( (pdscFile.exists()) && (pdscFile.isFile()) ) {
          pdscPackage = new PdscPackages();
          // readFile's boolean result decides whether the parsed object is kept.
          if (pdscPackage.readFile(pdscFile.getAbsolutePath(), 65535)) {
            LOGGER.debug("pdsc file successully loaded.");
          } else {
            LOGGER.error("Error reading CMSIS pack PDSC file");
            // Resetting to null makes the next lookup try to read the file again instead of using
            // a half-read package.
            pdscPackage = null;
          }
        }
      }
    }
    return pdscPackage;
  }

  private String getPdscFileName () {
    // The PDSC is searched in <updaterDataPath>/loadedSoftware/intInstall/; an empty returned name
    // skips loading.
    String pdscDowloadFolder = upgradeRootFolder + "intInstall/";
    return Utils.findPdscFileName(pdscDowloadFolder);
  }
}
