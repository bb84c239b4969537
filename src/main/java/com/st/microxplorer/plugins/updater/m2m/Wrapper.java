package com.st.microxplorer.plugins.updater.m2m;

import com.st.microxplorer.plugins.updater.StandAloneUpdater;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.engine.MainUpdater;
import com.st.microxplorer.plugins.updater.engine.UpdaterConstants;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;

import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/** 
 * <p>This class launches the updater connection check and creates the repository folder. </p>
 */
public class Wrapper {

  /**
   * Main
   * @param args Not used
   */
  public static void main(String[] args) {
    //Return code when application ends
    int retCode = -1;//If an exception occurs

    // Enables every proxy authentication scheme for HTTPS tunneling, including Basic, which the
    // JDK disables by default. It is set first so it is in place before any connection is opened.
    System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

    // Configure log4j
    setupLog4j();

    // Used Loggers into this task
    Logger logger = LogManager.getLogger("m2m.wrapper");

    // Only InterruptedException is caught here. Any other exception leaves main before
    // System.exit, so retCode is never used in that case.
    try {
      // Get STM32CubeMX version
      String cubeMxVersion = StandAloneUpdater.getVersion();

      logger.info(String.format("[STM32CubeMX version] %s", cubeMxVersion));

      //Set the user look and feel
      setupUiManager();

      // Set application folder
      String updaterJarFolder = StandAloneUpdater.getApplicationPath();
      // The setup folder is the parent of the updater jar folder. For a jar folder
      // /opt/cube/plugins, the setup folder is /opt/cube and the database path is /opt/cube/db.
      File cubeMxSetupFolder = Paths.get(updaterJarFolder).toFile().getParentFile();
      String cubeMxSetupFolderAbsolutePath = cubeMxSetupFolder.getAbsolutePath();

      MainUpdater mainUpdater = new MainUpdater(
          null,
          EngineConstants.Updater_StandardCte,
          cubeMxVersion,
          cubeMxSetupFolderAbsolutePath,
          Paths.get(cubeMxSetupFolderAbsolutePath, "db").toString(),
          false,
          null);

      // Polls once per second until the updater reports it is no longer working. There is no
      // timeout.
      while (mainUpdater.isWorking()) {
        Thread.sleep(1000);
      }

      // Try to connect and start checking
      // Proxy setting could be updated during this method
      int connectionCheck = mainUpdater.performConnectionCheck(false, 5000);
      // Any connection check result other than 10 opens the settings display.
      if (connectionCheck != UpdaterConstants.Updater_ReturnSuccessCte) {
        mainUpdater.settingDisplay(null, 1);
      }

      /// Deduce the repository folder
      logger.info(String.format("[Repository] %s", mainUpdater.getRepositoryFolder()));

      // mkdirs also creates missing parents. Its result is not checked, so an existing folder and
      // a failed creation both end with retCode 0.
      File repository = Paths.get(mainUpdater.getRepositoryFolder()).toFile();
      repository.mkdirs();

      // Everything is fine
      retCode = 0;

    } catch (InterruptedException e) {
      // retCode stays -1, which becomes the process exit status.
      logger.error("Updater interrupted");
    }

    // Exit the application
    System.exit(retCode);
  }// End of the main()


  /**
   * Setup Log4J
   */
  private static void setupLog4j() {

    // Configuration sources are tried in order, each only while log4j.configurationFile is still
    // unset: a value already defined, then ~/.stm32cubeup/log4j2.xml, then the bundled properties
    // resource. Progress is printed to System.out because log4j is not configured yet.
    String config = "log4j.configurationFile";

    if (System.getProperty(config) == null) {
      /** Try to retrieve the user specific log4j2.xml */
      String configFileName = System.getProperty("user.home") + "/.stm32cubeup/log4j2.xml";
      File configFile = new File(configFileName);
      if (configFile.exists()) {
        System.out.println("Configure log4j with user file: " + configFileName);
        System.setProperty(config, "file:" + configFileName);
        // Besides setting the property, the current logger context is pointed at the same file so
        // it is reconfigured at once.
        final LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        loggerContext.setConfigLocation(configFile.toURI());
      } else {
        System.out.println("log4j user configuration file not found: " + configFileName);
      }
    } else {
      System.out.println("Configure log4j with defined file: " + System.getProperty(config));
    }

    if (System.getProperty(config) == null) {
      /** Try to retrieve the default log4j configuration */
      URL configFile = ClassLoader.getSystemResource("log4j/log4j.stm32cubeup.properties");
      if (configFile != null) {
        System.out.println("Configure log4j with default settings from " + configFile);
        // The URL string already carries its scheme, so no "file:" prefix is added as it is for
        // the user file.
        System.setProperty(config, configFile.toString());
        final LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        try {
          loggerContext.setConfigLocation(configFile.toURI());
        } catch (URISyntaxException e) {
          System.out.println("log4j default configuration file not found");
        }
      } else {
        System.out.println("log4j default configuration file not found");
      }
    }

    if (System.getProperty(config) == null) {
      System.out.println("log4j is not configured!");
    }

  } // setupLog4j


  /**
   * Define the user look and feel.
   */
  private static void setupUiManager() {
    // The custom look and feel is tried first. On any failure Nimbus is applied if installed;
    // otherwise the default stays.
    String systemLAF = "com.st.microxplorer.customgui.STLookAndFeel";
    try {
      UIManager.setLookAndFeel(systemLAF);
    } catch (Exception e) {
      for (UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels()) {
        if (laf.getName().equals("Nimbus")) {
          try {
            UIManager.setLookAndFeel(laf.getClassName());
          } catch (Exception e1) {
            LogManager.getLogger("m2m.wrapper").error("Cannot set look and feel");
          }
        }
      }
    }

    // Set unconditionally, whichever look and feel ended up applied.
    System.setProperty("awt.useSystemAAFontSettings", "on");
    System.setProperty("swing.aatext", "true");

  } // setupUiManager
} // Wrapper()
