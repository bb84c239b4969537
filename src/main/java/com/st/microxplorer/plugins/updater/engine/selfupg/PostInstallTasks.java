package com.st.microxplorer.plugins.updater.engine.selfupg;

import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.util.WinRegistry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements cleanup and updates for the registry to handle
 * post installation tasks after the update of the application
 * and the return to normal operation from the update.jar
 */
public class PostInstallTasks {

  static final Logger LOGGER = LogManager.getLogger(PostInstallTasks.class.getName());
  
  /**
   * Read once at class load. The checks below use 1 for Windows, 2 for Linux and 3 for macOS.
   */
  private static final int OS_TYPE = Utils.getOSType();

  /**
   * Static utilities class => do not instantiate
   */
  private PostInstallTasks() {
    // static utilities class
    throw new AssertionError("Static Utilities class");
  }


  /**
   * Both javaw.exe and java.exe get the property. A failure on the first skips the second and is
   * only logged.
   */
  private static final void updateJavaScalingPropertiesInRegistry(String installationPath) {

    // 1: Windows
    if (OS_TYPE == EngineConstants.Updater_OsTypeWindowsCte) {
      try {
        LOGGER.info("Updater Post install step update scaling compatibility registry: javaw.exe");
        // The leading slash still resolves under installationPath, since File(parent, child)
        // treats the child as relative to the parent.
        String javawPath = new File(installationPath, "/jre/bin/javaw.exe").getAbsolutePath(); //$NON-NLS-1$
        WinRegistry.setCompatibilityScallingProperty(javawPath);

        LOGGER.info("Updater Post install step update scaling compatibility registry: java.exe");
        String javaPath = new File(installationPath, "/jre/bin/java.exe").getAbsolutePath(); //$NON-NLS-1$
        WinRegistry.setCompatibilityScallingProperty(javaPath);
      } catch (Exception ex) {
        LOGGER.error("Updater Post install error while javaw.exe compatibility scaling.");
        LOGGER.debug(ex.getMessage());
      }
    } else {
      LOGGER.debug("No scaling file properties on non windows OSes");
    }
  }

  private static final void updateJspawnhelperPermissions(String installationPath) {

    // 2: Linux
    if (OS_TYPE == EngineConstants.Updater_OsTypeLinuxCte) {
      try {
        Path jspawnhelperPath = new File(installationPath, "/jre/lib/jspawnhelper").toPath(); //$NON-NLS-1$

        // On a file system without POSIX attributes the view is null, and the resulting exception
        // is caught and logged.
        PosixFileAttributeView attributeView = Files.getFileAttributeView(jspawnhelperPath, PosixFileAttributeView.class);
        // The returned set is a modifiable copy, so the execute bits are added to the existing
        // permissions and written back by setPosixFilePermissions.
        Set<PosixFilePermission> permissions = attributeView.readAttributes().permissions();
        permissions.add(PosixFilePermission.OWNER_EXECUTE);
        permissions.add(PosixFilePermission.GROUP_EXECUTE);
        permissions.add(PosixFilePermission.OTHERS_EXECUTE);
        Files.setPosixFilePermissions(jspawnhelperPath, permissions);

        LOGGER.info("jspawnhelper execute permissions updated successfully.");
      } catch (Exception ex) {
        LOGGER.error("Updater Post install error while updating jspawnhelper execute permissions.");
        LOGGER.debug(ex.getMessage());
      }
    } else {
      LOGGER.debug("No change of permissions for jspawnhelper needed on non linux OSes");
    }
  }

  /**
   * Updates the version of the software in the registry, which is used to inform the uninstaller of application current version.
   * @param version The version of the software in the form of a string. This method adapts the string before copying.
   * @param updType The type of the update
   */
  private static final void updateVersionInRegistry(String version, int updType) {
    if (!version.isEmpty()) {
      String localVersion = version;

      // remove everything after - included
      int ind = localVersion.indexOf("-"); //$NON-NLS-1$
      // Cut at the first "-" only when it is not the first character, e.g. "v6.1.0-RC2" becomes
      // "v6.1.0". A leading "-" is stripped by the loop below instead.
      if (ind > 0) {
        localVersion = version.substring(0, ind);
      }

      // remove leading characters until a number is detected
      while (localVersion.length() > 1 && !localVersion.matches("^\\d.*")) { //$NON-NLS-1$
        // Stops at one character so the string never becomes empty, e.g. "v6.1.0" becomes "6.1.0",
        // while "abc" ends as "c" and is rejected below.
        localVersion = localVersion.substring(1);
      }

      if (localVersion.matches("^\\d.*")) { //$NON-NLS-1$
        LOGGER.info("Updater Post install step update uninstall version in registry.");
        try {
          // Only update types 0 and 3 write a version; any other type is logged and nothing is
          // written.
          switch (updType) {
          case EngineConstants.Updater_StandardCte: // CubeMX self upgrade
            WinRegistry.setMXVersion(localVersion);
            break;
          case EngineConstants.Updater_MicroBrowserCte: // MCUFinder self upgrade
            WinRegistry.setMFVersion(localVersion);
            break;
          default:
            LOGGER.error("Updater Post install step update uninstall version in registry, unsupported update type");
            break;
          }
        } catch (Exception e) {
          LOGGER.error("Updater Post install error while modifying the new installed version.");
          LOGGER.debug(e.getMessage());
        }
      } else {
        LOGGER.debug("Version String is invalid.");
      }
    } else {
      LOGGER.debug("Version string is empty");
    }
  }

  /**
   * To remove JRE patch (link) on MacOS only
   * @param rootInstallationDirectory The installation path
   */
  private static final void cleanupJREPatch(String rootInstallationDirectory) {

    LOGGER.info("Updater Post install try to remove JRE patch.");

    // 3: MacOS
    if (OS_TYPE == EngineConstants.Updater_OsTypeMacOSCte) {
      LOGGER.debug("Updater Post install try to remove JRE patch macos."); //$NON-NLS-1$
      String symbolicLink = rootInstallationDirectory + "/jre/bin"; //$NON-NLS-1$
      try {
        Path path = Paths.get(symbolicLink);
        LOGGER.debug("Search existing symlink: " + symbolicLink); //$NON-NLS-1$
        // NOFOLLOW_LINKS makes a link count as present even when its target is missing.
        // Files.delete then removes the link itself, not its target. A real jre/bin directory is
        // left in place.
        if (Files.exists(path, new LinkOption[] { LinkOption.NOFOLLOW_LINKS })) {
          if (Files.isSymbolicLink(path)) {
            Files.delete(path);
            LOGGER.debug("deleted symlink"); //$NON-NLS-1$
          } else {
            LOGGER.debug("File not a symlink"); //$NON-NLS-1$
          }
        } else {
          LOGGER.debug("Symlink not found"); //$NON-NLS-1$
        }
      } catch (Exception ex) {
        LOGGER.error("Updater Post install failed to remove JRE patch." + " " + ex.getMessage()); //$NON-NLS-1$
      }
    }
  }

  /**
   * Remove the intInstall directory
   */
  private static final void cleanupInstallationDirectoryFolders(String rootInstallationDirectory) {

    // Remove if it exists the intInstall folder
    File folderToDelete = new File(rootInstallationDirectory, "intInstall/"); //$NON-NLS-1$
    // Only a directory is removed; a plain file named intInstall is left.
    if (folderToDelete.exists() && folderToDelete.isDirectory()) {
      LOGGER.info("Updater Post install remove Installation helper directory.");
      try {
        LOGGER.debug("Updater Post install remove Installation helper directory: " + folderToDelete.getName());
        Utils.deleteFolderThreaded(folderToDelete.getAbsolutePath());
      } catch (Exception e) {
        LOGGER.error("Updater Post install del install dirs unexpected exception catched.");
      }
    }
  }

  /**
   * Cleanup files in the installation directory depending on the update type
   * @param updType The type of the update
   */
  private static final void cleanupInstallationDirectoryFiles(String rootInstallationDirectory, int updType) {
    
    // Same update types as the registry step, 0 and 3; any other type removes no files.
    switch (updType) {
      case EngineConstants.Updater_StandardCte: // CubeMX self upgrade
        cleanupCubeMXInstallationDirectoryFiles(rootInstallationDirectory);
        break;
      case EngineConstants.Updater_MicroBrowserCte: // MCUFinder self upgrade
        cleanupMCUFinderInstallationDirectoryFiles(rootInstallationDirectory);
        break;
      default:
        LOGGER.error("Updater Post install step cleanupInstallFile, unsupported update type");
        break;
    }
    
  }  

  /**
   * Cleanup some files
   */
  private static final void cleanupMCUFinderInstallationDirectoryFiles(String rootInstallationDirectory) {

    // Remove non necessary files in installation directory
    List<String> nonMacOsfilesToRemoveList = Arrays.asList("stmcufinder.icns"); //$NON-NLS-1$

    LOGGER.info("Updater Post install try to remove un-necessary files.");

    // The .icns icon file is kept only on macOS.
    if (OS_TYPE != EngineConstants.Updater_OsTypeMacOSCte) {
      LOGGER.debug("Updater Post install try to remove MacOS specific."); //$NON-NLS-1$
      for (String fileToRemove : nonMacOsfilesToRemoveList) {
        LOGGER.debug("Removing " + fileToRemove);
        File fileToDelete = new File(rootInstallationDirectory, fileToRemove);
        if (fileToDelete.exists() && fileToDelete.isFile()) {
          try {
            if (!fileToDelete.delete()) {
              LOGGER.error("Cannot delete file: " + fileToDelete.getName());
            }
          } catch (Exception e) {
            LOGGER.error("Updater Post install delete un-necessary files unexpected exception catched: " + e.getMessage());
          }
        }
      }
    }
  }

  /**
   * Cleanup some files
   */
  private static final void cleanupCubeMXInstallationDirectoryFiles(String rootInstallationDirectory) {

    // Remove non necessary files in installation directory
    List<String> nonMacOsfilesToRemoveList = Arrays.asList("stm32cubemx.icns"); //$NON-NLS-1$

    LOGGER.info("Updater Post install try to remove un-necessary files.");

    if (OS_TYPE != EngineConstants.Updater_OsTypeMacOSCte) {
      LOGGER.debug("Updater Post install try to remove MacOS specific."); //$NON-NLS-1$
      for (String fileToRemove : nonMacOsfilesToRemoveList) {
        LOGGER.debug("Removing " + fileToRemove);
        File fileToDelete = new File(rootInstallationDirectory, fileToRemove);
        if (fileToDelete.exists() && fileToDelete.isFile()) {
          try {
            if (!fileToDelete.delete()) {
              LOGGER.error("Cannot delete file: " + fileToDelete.getName());
            }
          } catch (Exception e) {
            LOGGER.error("Updater Post install delete un-necessary files unexpected exception catched: " + e.getMessage());
          }
        }
      }
    }

    // Non-Windows installs drop the Windows executable. Only the first file returned by listFiles
    // is deleted, and listFiles guarantees no order.
    if (OS_TYPE != EngineConstants.Updater_OsTypeWindowsCte) {
      LOGGER.debug("Updater Post install try to remove Windows specific.");
      File packConfiguratorFolder = new File(rootInstallationDirectory, "/utilities/STM32PackCreator/"); //$NON-NLS-1$
      if (packConfiguratorFolder.exists() && packConfiguratorFolder.isDirectory()) {
        File[] fileList = packConfiguratorFolder.listFiles((dir, name) -> name.endsWith(".exe") && name.startsWith("STM32PackCreator")); //$NON-NLS-1$ //$NON-NLS-2$

        if (fileList != null && fileList.length > 0) {
          try {
            if (!fileList[0].delete()) {
              LOGGER.error("Cannot delete file: " + fileList[0].getName());
            }
          } catch (Exception e) {
            LOGGER.error("Updater Post install delete STM32PackCreator catched exception: " + e.getMessage());
          }
          LOGGER.debug("Updater Post install removed file " + fileList[0].getName());
        }
      }
    }

    // This removal runs on every OS, not only Windows.
    LOGGER.debug("Updater Post install try to remove Windows obsolete files."); //$NON-NLS-1$
    File obsoleteFileFolder = new File(rootInstallationDirectory, "/Uninstaller/"); //$NON-NLS-1$
    if (obsoleteFileFolder.exists() && obsoleteFileFolder.isDirectory()) {
      File[] obsoleteFileList = obsoleteFileFolder.listFiles((dir, name) -> name.endsWith(".exe") && name.startsWith("startuninstall")); //$NON-NLS-1$ //$NON-NLS-2$

      if (obsoleteFileList != null && obsoleteFileList.length > 0) {

        try {
          if (!obsoleteFileList[0].delete()) {
            LOGGER.error("Cannot delete file: " + obsoleteFileList[0].getName());
          }
        } catch (Exception e) {
          LOGGER.error("Updater Post install delete STM32PackCreator catched exception: " + e.getMessage());
        }
        LOGGER.debug("Updater Post install removed file " + obsoleteFileList[0].getName());
      }
    }
  }

  /**
   * Expand CubeIDE patch update plugin
   * @param updType The type of the update
   */
  private static final void expandCubeIdePlugin(String rootInstallationDirectory, int updType) {

    // 0: CubeMX self upgrade
    if (updType == EngineConstants.Updater_StandardCte) {

      LOGGER.info("Updater Post install try to expand CubeIDE project generator plugin.");

      File cubeIDEPluginFolder = new File(rootInstallationDirectory, "/third_parties_plugins/"); //$NON-NLS-1$
      if (cubeIDEPluginFolder.exists() && cubeIDEPluginFolder.isDirectory()) {
        // Only the first matching jar is launched.
        File[] fileList = cubeIDEPluginFolder.listFiles((dir, name) -> name.endsWith(".jar") && name.startsWith("com.st.stm32cube.ide.common.services.mx")); //$NON-NLS-1$ //$NON-NLS-2$

        if (fileList != null && fileList.length > 0) {
          try {
            Runtime runtime = Runtime.getRuntime();

            // Uses the java binary of the JVM running this code.
            String javaPath = System.getProperty("java.home") + "/bin/java"; //$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.debug("Java path for restart is " + javaPath); //$NON-NLS-1$
            LOGGER.debug("File to launch " + fileList[0].getAbsolutePath()); //$NON-NLS-1$

            // The process is started and not awaited, so the later steps run while it may still be
            // running; isAlive only logs an early exit.
            Process process = runtime.exec(new String[] { javaPath, "-jar", fileList[0].getAbsolutePath() });  //$NON-NLS-1$

            if (!process.isAlive()) {
              LOGGER.debug("CubeIDE expansion process is not alive"); //$NON-NLS-1$
            }
          } catch (Exception ex) {
            LOGGER.error("Updater Post install expand CubeIDE project generator catched exception: " + ex.getMessage());
            if (LOGGER.isDebugEnabled()) {
              LOGGER.error("", ex);
            }
          }
        } else {
          LOGGER.warn("No CubeIDE plugin found to be expanded");
        }
      } else {
        LOGGER.warn("CubeIDE plugin folder not found.");
      }
    }
  }
  
  /**
   * Removes the folder used by the Updater's Java application to 
   * download software package to a hard drive
   * 
   */
  private static final void cleanupUpgradePackageDownloadFolder(String updaterRootFolder) {
    LOGGER.info("Removing upgrade package download folder.");
    // The leading slash resolves under updaterRootFolder, as for the other File(parent, child)
    // paths.
    File downloadedPackageFolder = new File(updaterRootFolder, "/loadedSoftware/"); //$NON-NLS-1$
    
    if (downloadedPackageFolder.exists() && downloadedPackageFolder.isDirectory()) {
      Utils.deleteFolderThreaded(downloadedPackageFolder.getAbsolutePath());
    }
  }

  /**
   * Main entry
   * Do the following cleanup and updates for the registry after the process returns from the update.jar:
   * - Updating the app version in the registry, using the provided version
   * - Updating the JVM compatibility properties in the registry for Windows (no impact under Unix)
   * - Updating the jspawnhelper execute permissions for Linux
   * - Remove install folders
   * - Remove install files
   * - Expand CubeIDE patch update plugin if any
   * - Remove the upgrade package download folder
   * - Remove JRE patch for MacOS
   * @param rootInstallationDirectory The root installation folder (the folder to be deleted from)
   * @param newApplicationVersion The new version of the application installed by the Updater engine
   */
  public static final void postInstall(String rootInstallationDirectory, String updaterDataRootDirectory, String newApplicationVersion, int updType) {
    // The version is written to the registry first. The download folder is taken from
    // updaterDataRootDirectory, every other step from the installation root.
    updateVersionInRegistry(newApplicationVersion, updType);

    updateJavaScalingPropertiesInRegistry(rootInstallationDirectory);

    updateJspawnhelperPermissions(rootInstallationDirectory);

    cleanupInstallationDirectoryFolders(rootInstallationDirectory);

    cleanupInstallationDirectoryFiles(rootInstallationDirectory, updType);

    expandCubeIdePlugin(rootInstallationDirectory, updType);

    cleanupUpgradePackageDownloadFolder(updaterDataRootDirectory);

    // Runs last, after expandCubeIdePlugin has already launched its java process from java.home.
    cleanupJREPatch(rootInstallationDirectory);
  }
}
