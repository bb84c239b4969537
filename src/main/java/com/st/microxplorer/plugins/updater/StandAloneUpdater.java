package com.st.microxplorer.plugins.updater;

import com.st.microxplorer.plugins.updater.engine.CopyFilesThread;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.engine.MainUpdater;
import com.st.microxplorer.plugins.updater.gui.AboutDialog;
import com.st.microxplorer.plugins.updater.gui.GuiConstants;
import com.st.microxplorer.plugins.updater.gui.ProgressBarDialog;
import com.st.microxplorer.plugins.updater.xml.UpdtXmlConstants;

import java.awt.AWTException;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * MAIN Interface with 4 menus in system tray.
 * Handle stand alone updater use or softupdate
 */
public class StandAloneUpdater extends JFrame implements EngineConstants, GuiConstants, UpdtXmlConstants, PropertyChangeListener
{
  /**
   * log4j2 logger
   */
  static final Logger log = LogManager.getLogger(StandAloneUpdater.class.getName());

  /**
   * Required for a Serializable class. Prevents a compiler warning.
   */
  private static final long serialVersionUID = 996283535826721346L;
  
  /** Software name */
  private static final String SOFT_NAME = "Updater for STM32Cube";

  /** Menu at startup - Check for Updates */
  private static final String MENU_CHEKCUPDATE = "Check for Updates";
  /** Menu at startup - Install New Libraries */
  private static final String MENU_NEWINSTALL = "Install New Libraries...";
  /** Menu at startup - Updater Settings */
  private static final String MENU_SETTINGS = "Updater Settings";

  /** Menu About */
  private static final String MENU_ABOUT = "About";
  /** Menu Exit */
  private static final String MENU_EXIT = "Exit";
  
  private static final String UPDATER_TESTSERVER = "TESTSERVER";
  
  private static final String SNAPSHOT_VERSION_EXTENSION = "-SNAPSHOT";

  /** Updater title */
  private static final String STM32CUBE_UPDATER ="STM32Cube Updater";

  /** System Tray icon */
  private TrayIcon trayIcon;

  /** OS tray */
  private SystemTray systemTray;
  

  /** Menu "Check for Updates" */
  private MenuItem checkUpdateMenu;

  /** Menu "Install New Libraries" */
  private MenuItem newLibMenu;
  /** Menu "Updater Settings" */
  private MenuItem settingMenu;

  /** Font used to display the first menu */
  private Font normalFont;

  /** Bold Font used to display the menu */
  private Font boldFont;

  /** Main Updater core */
  private MainUpdater mainUpdater = null;
  
  /** thread used to perform the files copy */
  private CopyFilesThread mxCopyFiles = null;
  
  /** ProgressBar Dialog */
  private ProgressBarDialog progressBarDialog = null;
  
  /** PropertyChange for progressBar */
  private PropertyChangeSupport progressBarSignal;

  /** Updater icon read only */
  private Image iconImage;

  /**
   * Construct the Stand alone Updater
   * @param argumentsList list of argument when main called
   */
  public StandAloneUpdater(String[] argumentsList)
  {
    super(SOFT_NAME);

    boolean invalidParam = false;
    String argumentName = "";
    if ( argumentsList.length != 0)
    {
      argumentName = argumentsList[0];
    }
    
    // With no argument argumentName is "", which selects tray mode. Only the exact string
    // "SoftUpdate" selects the self-update path.
    if ( argumentName.equals("SoftUpdate") == false )
    {
      if ( SystemTray.isSupported() )
      {
        // create all mata_data structures
        iconImage = Toolkit.getDefaultToolkit().getImage(StandAloneUpdater.class.getResource("gui/update_manager.png"));

        if ( mainUpdater == null )
        {
          mainUpdater = new MainUpdater(this, Updater_StandAloneCte, "UP." + StandAloneUpdater.getVersion(),
            getApplicationPath(), "", false, iconImage);
        }
        
        systemTray = SystemTray.getSystemTray();
        PopupMenu popupMenu = new PopupMenu();
        updatePopupMenu(popupMenu);

        trayIcon = new TrayIcon(iconImage, SOFT_NAME, popupMenu);
        trayIcon.setImageAutoSize(true);
        trayIcon.addMouseListener(trayIconListener);

        try
        {
          systemTray.add(trayIcon);
          // The frame itself is never shown; the user only sees the tray icon and its menu.
          setVisible(false);
        } catch (AWTException ex)
        {
          log.error("unable to add to tray");
        }
                
        // disable the menu while the updater is working
        popupMenu.setEnabled(false);

        // Polls every 100 ms until MainUpdater finishes its startup work, with the tray menu
        // disabled meanwhile. An interrupt is logged in debug only, and the loop keeps waiting.
        while(mainUpdater.isWorking())
        {
          try
          {
            Thread.sleep(100);
          }
          catch ( InterruptedException ex )
          {
            if (log.isDebugEnabled())
              log.error("", ex);
          }
        }

        popupMenu.setEnabled(true);

        // First run: show the settings dialog with -1 so the STM32Cube folder can be initialised.
        if ( mainUpdater.isIniFileCreated() )
        {
          // Show the settings tab to initialize the STM32Cube folder
          mainUpdater.settingDisplay(null, -1);
          checkFont();

        } else if ( argumentName.equals("StartWindows") )
        {
          // Only check if we have something to do 
          if ((mainUpdater.checkProxyConnection() == true) && (mainUpdater.isUpdateAvailable() == true) )
          {
            mainUpdater.checkForUpdate(null, false, 2);
            checkFont();
          }
          else
          {
            // exit unless the updater has to stay alive at startup
            if ( mainUpdater.isStartupKeepAlive() == false )
            {
              System.exit(0);
            }
          }
        } else
        {
          // Start as Manual Mode : always check network or display Proxy dialog
          if ( mainUpdater.checkProxyConnection() == false )
          {
            mainUpdater.settingDisplay(null, 1);
          }

          // start installNewLibraries Dialog box if network connexion OK
          // back from setting via the Close button ?
          if ( mainUpdater.checkProxyConnection() == true )
          {
            mainUpdater.installNewLibraries(null, "", 2);

            checkFont();
          }

        }
        // the tray lives until its menu's Exit
        mainUpdater.waitTrayExit();
      } else
      {
        log.error("System tray not supported");
        // The dialog is modal, so the exit only happens after the user dismisses it.
        showMessageDialog("STM32Cube Updater is not supported on your System", STM32CUBE_UPDATER, JOptionPane.ERROR_MESSAGE);  // add dialog
        System.exit(0);
      }
    }
    else  // autoinstall
    {
      if ( argumentName.equals("SoftUpdate") == true )
      {
        // The type defaults to MX when absent. An unknown type sets invalidParam and skips the
        // copy thread. Example: SoftUpdate UP Rel gives type UP and mode Rel.
        String argumentType = "MX";
        // second parameter is MX, UP, MF or SX
        if ( argumentsList.length > 1 )
          argumentType = argumentsList[1];
        
        String argumentUpgradeMode = "Unk";
        // third parameter is DBG mode or REL mode
        if ( argumentsList.length > 2 )
        {
          // Case-sensitive match. Any other third argument leaves the mode as "Unk".
          if ( ( argumentsList[2].equals("Dbg") )
              || ( argumentsList[2].equals("Rel") ) )
          {
            argumentUpgradeMode = argumentsList[2];
          }
        }

        log.info("Start Software Updater type (" + argumentType + ")  mode (" + argumentUpgradeMode + ")");

        // +++ Create Dialog ProgressBar first
        progressBarDialog = new ProgressBarDialog(this, this, iconImage);
        progressBarSignal = new PropertyChangeSupport(this);
        // The dialog is registered before the copy thread starts at the next step, so no progress
        // event sent by the thread can be missed.
        progressBarSignal.addPropertyChangeListener(progressBarDialog);
        
        // different cases
        if (argumentType.equals("MX"))
        {
          progressBarDialog.initProgressBar("STM32CubeMX Update", "Checking Files for upgrade ...");
        }
        else if (argumentType.equals("UP"))
        {
          progressBarDialog.initProgressBar("STM32CubeUpdater Update", "Checking Files for upgrade ...");
        }
        else if (argumentType.equals("MF"))
        {
          progressBarDialog.initProgressBar("mcuFinder Update", "Checking Files for upgrade ...");
        }
        else if (argumentType.equals("SX"))
        {
          progressBarDialog.initProgressBar("STM8CubeMX Update", "Checking Files for upgrade ...");
        }

        else
        {
          invalidParam= true;
        }
        // --- end progressBar

        if ( invalidParam == false )
        {
          // +++ Start Thread to checkFiles without blocking the MX window
          mxCopyFiles = new CopyFilesThread(progressBarSignal, argumentType, getVersion(), argumentUpgradeMode);
          mxCopyFiles.start();

          // --- end Thread

          // +++ wait insde progresBarDialog
          try
          {
            // This call waits inside the progress bar dialog while CopyFilesThread works. Any
            // exception is only logged, and the dialog is still disposed below.
            progressBarDialog.startProgressBar(this, true);
          }
          catch ( Exception ex )
          {
            log.error("Unexpected exception in progressBar " + ex.getMessage());
            if (log.isDebugEnabled())
              log.error("", ex);

          }
          log.debug("Software update : ProgressBar Return now");

          // --- end wait

        }  // if param ok
        else
        {
          // invalid parameter
          log.error("Invalid upgrade parameter");
        }

        // Runs whether or not the parameters were valid.
        progressBarSignal.removePropertyChangeListener(progressBarDialog);
        progressBarDialog.dispose();
      }  // end processing arguments
    }  // end autoinstall

    // Closing the frame ends the JVM.
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }

  /**
   * The progress bar dialog, not this frame, is the listener on progressBarSignal, so nothing
   * needs to happen here.
   */
  @Override
  /**
   * This method is called whenever the observed progressBar  changes.
   */
  public void propertyChange(PropertyChangeEvent evt)
  {
    // do nothing
  }

  /**
   * Compute the application install 'path' where the updater is located.
   */
  public static String getApplicationPath()
  {
    /**
     * start with order :
     * 1) What is the class root for .class files out of a .jar ?
     * 2) if not in a directory, then it is a .jar file, get to parent directory
     * 3) if not, use user current directory
     */
    
    String path = "";
    URI uri = null;
    File file = null;

    // A classes directory is used as it stands; for a jar, its parent directory is used. Example:
    // /opt/cube/updater.jar gives "/opt/cube/".
    URL url = StandAloneUpdater.class.getProtectionDomain().getCodeSource().getLocation();
    try
    {
      try
      {
        uri = url.toURI();
        file = new File(uri);
      }
      catch (Exception e)
      {
        // toURI fails on locations that are not valid URIs, for example ones with unencoded
        // spaces, so the raw URL path is used instead.
        file = new File(url.getPath());
      }
      if (file.isDirectory())
      {
        path = file.getPath();
      }
      else
      {
        path = file.getParentFile().getPath();
      }
    }
    catch (IllegalArgumentException ex)
    {
      log.error(uri.getPath() + " URI could not be loaded (Network path,...) ?: " + ex.getMessage());

      // Fallback to the working directory, with backslashes turned into forward slashes.
      path = System.getProperty("user.dir").replace("\\", "/");
    }
    finally 
    {
      log.info("Using Application install path:" + path);
    }
   

    // append the '/'
    return path + "/";
  }

  /**
   * Debug mode when TESTSERVER is set
   * 
   * @return true when debug mode is activated
   */
  protected static boolean isTestServerDebug()
  {
    boolean debugOn = false;
    // The environment variable takes precedence over the system property. Only "true", in any
    // case, enables the mode; any other value means false.
    String value = System.getenv(UPDATER_TESTSERVER);
    if (value == null)
      value = System.getProperty(UPDATER_TESTSERVER);

    if (value != null)
      debugOn = Boolean.parseBoolean(value);

    return debugOn;
  }

  /**
   * return the version (updated by maven)
   * 
   * @return the version
   */
  public static String getVersion()
  {
    String versionNumber;
    // Lookup order: pom.properties inside the jar, then target/maven-archiver relative to the
    // working directory, then a fixed default. A missing resource makes load() throw, which
    // falls through to the next source.
    try (InputStream inputStream 
                = StandAloneUpdater.class.getClassLoader().getResourceAsStream("META-INF/maven/com.st.microxplorer/updater/pom.properties"))
    {
      Properties prop = new Properties();
      prop.load(inputStream);
      versionNumber = prop.getProperty("version");
    } catch (Exception ex)
    {
      try (InputStream fileInputStream = new FileInputStream("target/maven-archiver/pom.properties"))
      {
        Properties prop = new Properties();
        prop.load(fileInputStream);
        versionNumber = prop.getProperty("version");        
      } catch (Exception excep)
      {
        // default value when no pom.properties can be read
        versionNumber = "4.6.0-RC1"; //NOSONAR
      }
    }
    // remove the SNAPSHOT keys (i.e. remove extension)
    int index = versionNumber.lastIndexOf(SNAPSHOT_VERSION_EXTENSION);
    if (index != -1)
    {
      versionNumber = versionNumber.substring(0, index);
    }
    // remove the RC keys (i.e. remove extension) but in TESTSERVER mode
    index = versionNumber.lastIndexOf("-RC");
    if (index != -1 && (StandAloneUpdater.isTestServerDebug() == false))
    {
      versionNumber = versionNumber.substring(0, index);
    }

    // in TESTSERVER mode, add the RC1 extension when there is none
    if (versionNumber.contains("-") == false && (StandAloneUpdater.isTestServerDebug() == true))
    {
      versionNumber = versionNumber + "-RC1";
    }
    
    return versionNumber;
  }

  /**
   * Construct the popupMenu
   * @param popupMenu object to update
   */
  private void updatePopupMenu(PopupMenu popupMenu)
  {
    MenuItem menuItem;

    // Update of the Main Menu
    // 1) check for Updates
    checkUpdateMenu = new MenuItem(MENU_CHEKCUPDATE);
    checkUpdateMenu.addActionListener(checkForUpdateListener);
    popupMenu.add(checkUpdateMenu);

    // 2) newLibMenu
    newLibMenu = new MenuItem(MENU_NEWINSTALL);
    newLibMenu.addActionListener(newLibrariesListener);
    popupMenu.add(newLibMenu);

    // 3) Setting s
    settingMenu = new MenuItem(MENU_SETTINGS);
    settingMenu.addActionListener(updaterSettingListener);
    popupMenu.add(settingMenu);

    // 4) ----
    popupMenu.addSeparator();

    // 5) About
    menuItem = new MenuItem(MENU_ABOUT);
    menuItem.addActionListener(aboutDialogListener);
    popupMenu.add(menuItem);

    // 6) exit
    menuItem = new MenuItem(MENU_EXIT);
    menuItem.addActionListener(exitListener);
    popupMenu.add(menuItem);
  }

  /**
   * Check and update the font in the menus.<br>
   * The Font which are init by the OS can change between the use (disconnection etc ...
   */
  private void checkFont()
  {
    // getFont on the hidden frame may return null; then menus are left unstyled and the next call
    // tries again.
    if ( normalFont == null )
    {
      normalFont = getFont();
      if ( normalFont != null )
        boldFont = normalFont.deriveFont(Font.BOLD);
    }

    // Now update values
    if ( normalFont != null )
    {
      // Bold marks the next useful action: Settings while there is no connection, Install New
      // Libraries once there is one.
      if ( mainUpdater.checkProxyConnection() == false )
      {
        newLibMenu.setFont(normalFont);
        settingMenu.setFont(boldFont);
      } else
      {
        newLibMenu.setFont(boldFont);
        settingMenu.setFont(normalFont);
      }
    }
  }

  /**
   * Display a message dialog on the top of all windows.
   * @param message
   *          The message we wanted to display
   * @param title
   *          Small dialog's title
   * @param option
   *          Kind of message displayed (error,warning,question,information)
   */
  private static void showMessageDialog(String message, String title, int option)
  {
    JOptionPane optionpane = new JOptionPane(message, option);
    // A null parent centres the dialog on screen. It stays on top so it is not hidden behind other
    // windows, and it blocks until closed.
    JDialog dialog = optionpane.createDialog(null, title);

    // To bring the dialog inside the OS task bar
    dialog.setAlwaysOnTop(true);
    dialog.setVisible(true);
  }


  /* Menu actionListener */

  /**
   * Listener used when the user click on the 'Check for Updates' menu.
   */
  private ActionListener checkForUpdateListener = new ActionListener()
  {
    @Override
    public void actionPerformed(ActionEvent event)
    {
      if ( mainUpdater.checkProxyConnection() == false )
      {
        showMessageDialog("You need to set 'Connection Parameters' before using Check for Updates", STM32CUBE_UPDATER, JOptionPane.WARNING_MESSAGE);

        mainUpdater.settingDisplay(null, 1);
        checkFont();
      }
      // Re-evaluated after the settings dialog, so the update check only runs once the connection
      // really works.
      if ( mainUpdater.checkProxyConnection() == true )
      {
        // modal action
        mainUpdater.checkForUpdate(null, false, 2);

        
      }
    }
  };

  /**
   * Listener used when the user click on the 'Install New Libraries' menu.
   */
  private ActionListener newLibrariesListener = new ActionListener()
  {
    @Override
    public void actionPerformed(ActionEvent event)
    {
      if ( mainUpdater.checkProxyConnection() == false )
      {
        showMessageDialog("You need to set 'Connection Parameters' before Install New Libraries", STM32CUBE_UPDATER, JOptionPane.WARNING_MESSAGE);

        mainUpdater.settingDisplay(null, 1);
        checkFont();
      }
      // Same re-check as in the update listener: install only after a working connection.
      if ( mainUpdater.checkProxyConnection() == true )
      {
        mainUpdater.installNewLibraries(null, "", 2);
      }

    }
  };

  /**
   * Listener used when the user click on the 'Updater Settings' menu.
   */
  private ActionListener updaterSettingListener = new ActionListener()
  {
    @Override
    public void actionPerformed(ActionEvent event)
    {
      mainUpdater.settingDisplay(null, -1);
      checkFont();
    }
  };

  /**
   * Listener used when the user click on the 'about' menu. It creates a
   * dedicated Frame.
   */
  private ActionListener aboutDialogListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      // Inside this anonymous class "this" is the ActionListener, not the frame, so AboutDialog
      // gets the listener as its first argument.
      new AboutDialog(this, null, getVersion());
    } 
  };
  
  /**
   * Listener used when the user click on the Exit menu. It close the JVM.
   */
  private ActionListener exitListener = new ActionListener()
  {
    @Override
    public void actionPerformed(ActionEvent event)
    {
      // Exit is refused while MainUpdater is busy, so a running update is not cut off by the JVM
      // shutting down.
      if ( mainUpdater.isWorking() == false )
      {
        System.exit(0);
      } else
      {
        showMessageDialog("The Updater is already in use.\n" 
                          + "Check if an Updater window is already open and close it.\n",
                          STM32CUBE_UPDATER, JOptionPane.WARNING_MESSAGE);
      }
    }
  };

  /**
   * Listener used when the user click on the TrayIcon. It activate the dialog
   * settings.
   */
  private MouseListener trayIconListener = new MouseAdapter()
  {
    @Override
    public void mouseClicked(MouseEvent ev)
    {
      // Left click opens settings or the library installer. Other buttons, such as the one that
      // opens the popup, only refresh the menu fonts.
      if ( ev.getButton() == MouseEvent.BUTTON1 )
      {
        if ( mainUpdater.checkProxyConnection() == false )
        {
          mainUpdater.settingDisplay(null, 1);
          checkFont();
        } else
        {
          mainUpdater.installNewLibraries(null, "", 2);
        }
      } else
      {
        checkFont();
      }
    }
  };

  private static void setup_log4j()
  {
    // Config source priority: a -D property given at launch, then the user's
    // ~/.stm32cubeup/log4j2.xml, then the bundled default. Each later step runs only while the
    // property is still null, so an earlier source always wins. System.out is used because log4j
    // may not be configured yet.
    final String LOG4J_CFG = "log4j.configurationFile";

    //
    // Init. logger set up
    //
    // check if logger is defined at execution, otherwise load defaults
    // check for a user log4j configurationFile in the user's .stm32cubeup folder
    if (System.getProperty(LOG4J_CFG) == null)
    {
      String configFileName = System.getProperty("user.home") + "/.stm32cubeup/log4j2.xml";
      File configFile = new File(configFileName);
      if (configFile.exists())
      {
        System.out.println("Configure log4j with user file: " + configFileName);
        System.setProperty(LOG4J_CFG, "file:" + configFileName);
        // The static logger field is created when the class loads, before main runs. Setting the
        // property alone is not enough; setConfigLocation reconfigures the context that already
        // exists.
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        loggerContext.setConfigLocation(configFile.toURI());
      }
      else
      {
        System.out.println("log4j user configuration file not found: " + configFileName);
      }
    }
    else
    {
      System.out.println("Configure log4j with defined file: " + System.getProperty(LOG4J_CFG));
    }
    // load default logger configuration
    if (System.getProperty(LOG4J_CFG) == null)
    {
      URL configFile = ClassLoader.getSystemResource("log4j/log4j.stm32cubeup.properties");
      if (configFile != null)
      {
        System.out.println("Configure log4j with default settings from " + configFile);
        System.setProperty(LOG4J_CFG, configFile.toString());
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        try
        {
          loggerContext.setConfigLocation(configFile.toURI());
        } catch (URISyntaxException e)
        {
         System.out.println("log4j default configuration file not found");
        }
      }
      else
      {
        System.out.println("log4j default configuration file not found");
      }
    }
    // check if we find a log4j configuration file
    if (System.getProperty(LOG4J_CFG) == null)
    {
      System.out.println("log4j is not configured!");
    }

  }

  /**
   * Sets the system look and feel, falling back to Nimbus
   */
  private static void setupUiManager()
  {
    String systemLAF = UIManager.getSystemLookAndFeelClassName();
    // GTK is replaced with the cross-platform look and feel. Nimbus is only tried when setting the
    // chosen look and feel throws.
    if (systemLAF.equals("com.sun.java.swing.plaf.gtk.GTKLookAndFeel"))
      systemLAF = UIManager.getCrossPlatformLookAndFeelClassName();

    try
    {
      UIManager.setLookAndFeel(systemLAF);
    }
    catch (Exception e)
    {
      // try Nimbus Look and Feel
      for (final UIManager.LookAndFeelInfo laf : UIManager.getInstalledLookAndFeels())
      {
        if (laf.getName().equals("Nimbus"))
        {
          try
          {
            UIManager.setLookAndFeel(laf.getClassName());
          }
          catch (Exception e1)
          {
            LogManager.getLogger(StandAloneUpdater.class.getName()).error("", e1);
          }
        }
      }
    }

  }
  /**
   * Sets up user folder for updater
   */
  
  private static String createUpdaterUserFolder()
  {
    // The trailing "/" lets callers append a file name directly, as main does for lockupdater.txt.
    // The result of mkdirs is not checked.
    String updaterUserDir = System.getProperty("user.home") + "/.stm32cubeup/";
    // create directory if needed
    File fileDir = new File(updaterUserDir);
    if (!fileDir.exists())
      fileDir.mkdirs();
    return updaterUserDir;
  }

  public static void main(String[] args)
  {

    FileChannel fileChannel = null;
    FileLock fileLock = null;
    //
    // Init. logger set up
    //
    setup_log4j();

    setupUiManager();

    final String updaterUserDir = createUpdaterUserFolder();

    try (RandomAccessFile randomFile = new RandomAccessFile(updaterUserDir + "lockupdater.txt",
          "rw"))
    {
      // Get a lock on the randomFile file (exclusive)
      fileChannel = randomFile.getChannel();
      // tryLock returns null when another process already holds the lock on lockupdater.txt, so
      // only one updater runs per user. The lock is held while the constructor below runs.
      fileLock = fileChannel.tryLock();

      if (fileLock == null)
      {
        // Already an instance of myself running.
        showMessageDialog(
            STM32CUBE_UPDATER + " is already running and is on Tray.", STM32CUBE_UPDATER,
            JOptionPane.ERROR_MESSAGE);
      }
      else
      {
        // fileLock not null: No Instance is running yet!
        new StandAloneUpdater(args);
      }
    }
    catch (Exception ex)
    {
      log.error("Unexpected exception " + ex.getMessage());
    }
    finally
    {
      try
      {
        if (fileLock != null)
        {
          fileLock.release();
          if (fileChannel != null)
            fileChannel.close();
        }
      }
      catch (Exception e)
      {
      }
    }

    // Every path out of main ends the JVM with status 0.
    System.exit(0);
  }
}
