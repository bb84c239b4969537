package com.st.microxplorer.plugins.updater.gui;

import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.plugin.IPluginWinMgrActions;
import com.st.microxplorer.plugin.IPluginWinMgrCallbacks;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.engine.MainUpdater;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.xml.ComputerFile;
import com.st.microxplorer.plugins.updater.xml.UpdaterFile;
import com.st.microxplorer.plugins.updater.xml.UpdtXmlConstants;
import com.st.microxplorer.stobjects.STFileView;
import com.st.microxplorer.stobjects.STScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Embedded Software Packages Manager dialog, lists the STM32Cube MCU Packages and the third party packs per vendor.<br>
 * Implements PropertyChangeListener for event notification<br>
 * Implements GuiConstants, EngineConstants, UpdtXmlConstants for constant values shared across Updater Java files
 */

public class NewLibManagerDialog extends JDialog
    implements GuiConstants, EngineConstants, UpdtXmlConstants,PropertyChangeListener,IPluginWinMgrCallbacks {
  
  final static Logger log = LogManager.getLogger( NewLibManagerDialog.class.getName() );
  
  private static final boolean COLOR_DEBUG = false;
  private static final boolean ENABLE_COLLAPSE_EXPAND = true;
  private static final boolean ENABLE_LABEL_FILTER = false;
  private static final boolean ENABLE_DENIED_FILTER = false;
  private static final boolean ENABLE_COMPATIBLE_FILTER = false;
  private static final boolean ENABLE_DEPRECATED_FILTER = false;
  private static final boolean LABEL_FILTER_START_CHECKED = false;
  private static final boolean DENIED_FILTER_START_CHECKED = true;
  private static final boolean INCOMPATIBLE_FILTER_START_CHECKED = true;
  private static final boolean DEPRECATED_FILTER_START_CHECKED = true;
  
  
  /**
   * Serial ID (Eclipse local variable)
   */
  private static final long serialVersionUID = -3955943559496940495L;
  
  private static final int LIBMGR_DIALOG_WIDTH = STGuiConst.resizeInt(800.0); 
  private static final int LIBMGR_DIALOG_SMALL_HEIGHT = 480;
  private static final int LIBMGR_DIALOG_DEFAULT_HEIGHT = 580;
  private static final int PERCENT_WINDOW_HEIGHT  = 90;
  
  private static final String NEWLIB_DIALOG_LABEL = "STM32Cube MCU Packages and embedded software packs releases"; 
  
  // Set to false to fall back to a simple view of software packages.
  private static final boolean MULTIPLE_PANEL_VIEW = true;
  
  private static final String STMICRO_PACK_VENDOR = "STMicroelectronics";
  
  private static final String DLG_CONFIRM_TITLE = "Packages Manager";
  private static final String DLG_CONFIRM_HEADER = "You are about to remove the following package(s) : ";
  private static final String DLG_CONFIRM_NEWLINE = "\n\r";
  private static final String DLG_CONFIRM_DASH = " - ";
  private static final String DLG_CONFIRM_WARNING = "Please note: Once package will be removed, You will not anymore be able to generate projects that were based on this package.";
  private static final String DLG_CONFIRM_FOOTER = "Please confirm package(s) deletion"; 
  
  private final static String ACTION_LISTENER_IDENTIFIER = "installButtonListener";

  private String errorMSG = "Error with Auth plugin, please restart";
  private boolean enableRemoveFeature=true;

  /** Parent Swing frame of this panel*/
  private Frame parentFrame;
  /** Main layered panel */
  private JLayeredPane layerPanel;
  /** Displays custom icon*/
  private JLabel iconUpdaterLabel;
  /** Presentation label with last refresh information*/
  private JLabel presentationLabel;

  
  /** Refresh Button that requests the latest available versions list*/
  private JButton verifyButton;
  /** Install Button that force Firmware Package download & install*/
  private JButton installButton;
  /** Cancel Button that hide Firmware Package Manager*/
  private JButton closeButton;
  /** Local File Button calls JFileChooser to select a package file on the local PC*/
  private JButton localFileButton;
  /** Remove button to manage removal of content */
  private JButton removeButton;
  /** Expand all package tables*/
  private JButton expandAllButton;
  /** Collapse all package tables*/
  private JButton collapseAllButton;
  /** Button to manage user defined software package urls*/
  private JButton manageUserThirdPartyButton;
  

  /** Show only Thirdparty Firmware Package Made for STM32 Chek Box filter*/
  private JCheckBox filterMade4STM32TPCheckBox;
  private JCheckBox filterDeniedTPCheckBox;
  private JCheckBox filterCompatibleTPCheckBox;
  private JCheckBox filterDeprecatedTPCheckBox;
  List<NewObjectManagerPanel> newObjectPanelList;

  /** User preferences (window size, paths, last check date) */
  private UserPreferencesManager userPreferencesMgr = null;
  
  /** Signal itself to MainUpdate when Refresh/Install Event Occurs.*/
  
  private PropertyChangeSupport callerSignal;
  
  /** Minimum Size of The dialogue in pixels*/
  private Dimension minimumSize;
  /** User defined Size of The dialogue in pixels*/
  private Dimension userDimension;
  /** Path Folder name where object is stored*/
  private String updaterPathName = "";
  /** First Check of library feature*/
  private boolean firstStartCheck; 
  /** Set while an install, remove or refresh is ongoing*/
  private boolean installOngoing = false;
  /** Icon shown on the STMicroelectronics tabs*/
  private ImageIcon starredIcon;
  /** Icon shown on the install button when authentication is required*/
  private ImageIcon warningIcon;
  /** Tabbed panel holding one panel per vendor*/
  private JTabbedPane tabPanel;
  /** Flag to present STM Software Package and Third parties in a tabbed format or not*/
  private boolean multiplePanelView;
  /** Filter mask used in NewObjectPanel to filter the list of objects to be displayed*/
  private int filterMask=NEWOBJMGR_FILTER_NONE;

  
  private UserTpManagerDialog userTpMgr=null;
  private PropertyChangeSupport userTpMgrSignal=null;
  private Image windowsIcon;
  
  private int updaterType=Updater_undefinedCte;

  /** Plugin management: use winmgr ? */
  private boolean isWinMgrActionsEnabled = false;

  /** Plugin management: external window manager actions */
  private IPluginWinMgrActions iPluginWinMgrActions = null;
  
  
  /**
   * Constructor of NewLib Manager
   */
  public NewLibManagerDialog( Object parent, Frame parentFrame,Image windowsIcon, int updaterType, UpdaterFile updaterFile, IPluginWinMgrActions iPluginWinMgrActions) {
    // The dialog is non-modal.
    super(parentFrame,"Embedded Software Packages Manager",false);
    switch(updaterType)
    {
    // Other updater types get an empty error message.
    case Updater_StandardCte:
    	errorMSG=errorMSG+" STM32CubeMX";
    	break;
	case Updater_CubeIdePluginCte:
    	errorMSG=errorMSG+" STM32CubeIDE";
    	break;
	default:
		errorMSG="";
		break;
    }
    this.windowsIcon=windowsIcon;
    setIconImage(windowsIcon);
    this.parentFrame=parentFrame;
    this.updaterType=updaterType;
    // This default is passed to the preferences lookup in startCheckNewLibrary.
    updaterPathName = System.getProperty("user.home")+"/.stm32cubemx/plugins/updater/";
    
    // Get screen size to set dialogue window optimal size.
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // This is 90% of the screen height. The small height is used only when the result is below
    // 580, that is for screens of 643 px or less (643 * 0.9 rounds to 579).
    double maxScreenHeight = Math.round(screenSize.getHeight()*PERCENT_WINDOW_HEIGHT/100.0);
    // Reduce window height if screenSize smaller than DEFAULT
    if(maxScreenHeight < LIBMGR_DIALOG_DEFAULT_HEIGHT)
    	this.minimumSize = new Dimension(LIBMGR_DIALOG_WIDTH,LIBMGR_DIALOG_SMALL_HEIGHT);
    else
    	this.minimumSize = new Dimension(LIBMGR_DIALOG_WIDTH,LIBMGR_DIALOG_DEFAULT_HEIGHT);
    
    // Stays 0x0 until the first startCheckNewLibrary applies a size.
    userDimension = new Dimension(0,0);
    newObjectPanelList = new ArrayList<NewObjectManagerPanel>();
    
    firstStartCheck=true;
    multiplePanelView = MULTIPLE_PANEL_VIEW;
    
    // Filter bits: 1 = label, 2 = denied, 4 = not compatible, 8 = deprecated
    if (!ENABLE_LABEL_FILTER || !LABEL_FILTER_START_CHECKED)
    	filterMask = (~NEWOBJMGR_FILTER_MADE4STM32) & filterMask;
    else
    	filterMask = NEWOBJMGR_FILTER_MADE4STM32 | filterMask;

    // With the current constants, bit 1 stays clear and bits 2, 4 and 8 are set, so filterMask
    // starts at 14 (binary 1110).
    if (!ENABLE_DENIED_FILTER || DENIED_FILTER_START_CHECKED) 
    	filterMask = NEWOBJMGR_FILTER_DENIED | filterMask;
    if (ENABLE_COMPATIBLE_FILTER || INCOMPATIBLE_FILTER_START_CHECKED)
    	filterMask = NEWOBJMGR_FILTER_INCOMPATIBLE | filterMask;
    if ((ENABLE_DEPRECATED_FILTER || DEPRECATED_FILTER_START_CHECKED) )
        filterMask = NEWOBJMGR_FILTER_DEPRECATED | filterMask;
    
    callerSignal = new PropertyChangeSupport(this);
    // parent must implement PropertyChangeListener, or this cast throws ClassCastException.
    callerSignal.addPropertyChangeListener( (PropertyChangeListener)parent );
    
    // Allow SignalCancel to be called in order to stop service before hiding panel 
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    // Closing goes through windowAdapter to closeWindow, which refuses while the close button is
    // disabled.
    addWindowListener(windowAdapter);

    userTpMgr = new UserTpManagerDialog(this,parentFrame,windowsIcon,updaterType,updaterFile);
    userTpMgrSignal = new PropertyChangeSupport(this);
    userTpMgrSignal.addPropertyChangeListener( userTpMgr );
    
    // defineWindowsFields must run before pack so the content pane exists. The setVisible(false)
    // call goes through the override below, which also notifies the UserAuth plugin.
    defineWindowsFields(updaterFile);
    pack();
    setVisible(false);
    
	// This runs after the first setVisible(false), so that call always uses Swing. The external
	// manager is only switched on by a later setVisible made while the dialog is hidden.
	if(iPluginWinMgrActions != null ) {
		// external winmgr specified
		initExternalWinMgr(iPluginWinMgrActions);
	}
	else {
		log.debug("SWT winmgr **not** Initialized");
	}
  }

  
 
  /**
   * Reuses one panel per vendor across calls, matched by exact subFilter. The "ST" panel is always
   * kept. userPreferencesManager must be non-null because it is dereferenced below.
   */
  public synchronized void startCheckNewLibrary(UserPreferencesManager userPreferencesManager, ComputerFile computerFile, UpdaterFile updaterFile, String vendorTab,
		  										Frame parentWindowFrame){
	  NewObjectManagerPanel newObjectPanel,loopObjectPanel;
	  
	  boolean logDebug = log.isDebugEnabled();
	  
	  
	  if (logDebug)
		  log.debug("Start CheckNewLib ");
	  
	  
	  userPreferencesMgr = userPreferencesManager;
	  
	  updaterPathName = userPreferencesMgr.getUpdaterPath(updaterPathName);

	  // The stored size is applied only on the first call. Later calls keep whatever size the user
	  // has set.
	  if (firstStartCheck)
	  {
		// Get datas from Preferences
		int width =  userPreferencesMgr.getNewLibWidth();
		int heigth = userPreferencesMgr.getNewLibHeight();

		// Recompute dialogue windows proper size with latest screen size available (from shared preferences)
		boolean invalidSize=false;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		double maxScreenHeight = Math.round(screenSize.getHeight()*PERCENT_WINDOW_HEIGHT/100.0);

		// A stored size is rejected if it is taller than 90% of the screen or smaller than
		// minimumSize. For example, on a 1080 px screen the limit is 972, so a stored 800x1000
		// falls back to the minimum.
		if(maxScreenHeight < heigth || heigth < minimumSize.getHeight())
			invalidSize = true;
		if(width < minimumSize.getWidth())
			invalidSize = true;
		if(invalidSize)
			userDimension.setSize(minimumSize);
		else
			userDimension.setSize(width,heigth);
		
		setPreferredSize(userDimension); 
		revalidate();
		pack();
		
		// Center this dialog on the parent frame
		if(parentWindowFrame!=null)
			setLocationRelativeTo(parentWindowFrame);
		
		firstStartCheck = false;
		
	  }
	  presentationLabel.setText("<html><b>"+NEWLIB_DIALOG_LABEL+"</b><br><br>"+getLastIntervalString()+"</html>");	
	  
	  
	  // Start Verification Process
	  changeButtonsState(true);
	  // changeButtonsState(true) enabled these too. Install and Remove are disabled again until a
	  // selection event turns them back on. Clearing installOngoing lets those events be
	  // processed.
	  installButton.setEnabled(false);
	  removeButton.setEnabled(false);
	  installOngoing = false;
	 
	  
	  newObjectPanel = getNewObjectPanel("ST");
	  if(newObjectPanel!=null)
	  	newObjectPanel.startCheckObjectLibrary(userPreferencesMgr, computerFile, updaterFile,filterMask);
		
	  // For each vendor available from thirdparty check.
	  // If not found in kept panels then create a new one (keep list of created).
	  List<String> vendorList = updaterFile.getThirdPartyVendorList();
	  if (logDebug) 
		  log.debug("Create new Panels for new thirdparty vendors ");
	  for( String loopVendorName : vendorList)
	  {
		  newObjectPanel = getNewObjectPanel(loopVendorName);
		  if(newObjectPanel == null)
		  {
			  if (logDebug) 
				  log.debug("Add Panel : "+loopVendorName);
			  newObjectPanel = new NewObjectManagerPanel(this, "TP", loopVendorName,updaterType,enableRemoveFeature);
			  newObjectPanelList.add(newObjectPanel);			  
		  }
		   newObjectPanel.startCheckObjectLibrary(userPreferencesMgr, computerFile, updaterFile,filterMask);
	  }
	  
	  // Remove Panels that are not in use anymore ...
	  if (logDebug) 
		  log.debug("Remove unused panels.");
	  // Invalid panels are collected first and removed afterwards, so newObjectPanelList is not
	  // modified while it is being iterated.
	  List<NewObjectManagerPanel> removedObjectPanelList = new ArrayList<NewObjectManagerPanel>();
	  for (Iterator<NewObjectManagerPanel> iterator = newObjectPanelList.iterator(); iterator.hasNext();)
	  {
		  boolean panelValid = true;
		  loopObjectPanel = iterator.next();
		  String panelVendorName = loopObjectPanel.getSubFilter();
		  
		  // Avoid checking the STM32 FwPackage Panel 
		  if(!panelVendorName.equals("ST"))
		  {
		   // A listed vendor keeps its panel only while at least one of its objects is active. An
		   // unlisted vendor always loses it.
		   if(vendorList.indexOf(panelVendorName)!=-1)
			  panelValid = loopObjectPanel.isAtLeastOneActive();
		  else
			  panelValid = false;
		   if(!panelValid)
		   {
			  // Checking panel empty (all removed)
			  if (logDebug) 
				  log.debug("Remove Panel : "+panelVendorName);
		  	  removedObjectPanelList.add(loopObjectPanel);
		   }
		  }
	  }
	  // Remove all panels invalidated during above parsing.
	  for(Iterator<NewObjectManagerPanel> iterator = removedObjectPanelList.iterator(); iterator.hasNext();)
	  {
		  loopObjectPanel = iterator.next();
		  if (logDebug) 
			  log.debug("Removing Panel from panel list ("+loopObjectPanel.getSubFilter()+")");
		  newObjectPanelList.remove(loopObjectPanel);
	  }
	  
	  // Update Panels in the TAB list.
	  updateTabPanel(vendorList, newObjectPanelList);

	  // Put the starred icon on the STMicroelectronics tab.
	  int tabIndex = getNewObjectPanelTabIndex(STMICRO_PACK_VENDOR);
	  if(tabIndex != -1)
	  {
	  	  // Move the STMicroelectronics tab to index 1 when it is further in the list.
		  if(tabIndex > 1)
		  {
			  Component cmp = tabPanel.getComponentAt(tabIndex);
			  tabPanel.removeTabAt(tabIndex);
			  tabPanel.insertTab(STMICRO_PACK_VENDOR, starredIcon, cmp, "", 1);
		  }
		  else
			  tabPanel.setIconAt(tabIndex, starredIcon);
	  }
	  
	  // Set current tab to the last one used
	  if(!vendorTab.isEmpty())
	  {
		  tabIndex = getNewObjectPanelTabIndex(vendorTab);
		  if(tabIndex != -1)
			  tabPanel.setSelectedIndex(tabIndex);
	  }
	  
	  
	 //First Tab always enabled with at least ST Fw available.
	  tabPanel.setIconAt(0, starredIcon);
	  tabPanel.setEnabled(true);
	  tabPanel.repaint();
	    
	  setVisible(true);
	  
	  if(logDebug)
		  log.debug("End CheckNewLib ");
  }
  
  // External winmgr can only be enabled while the dialog is hidden
  private void enableExternalWinMgr() {
		if(!isVisible() && iPluginWinMgrActions != null ) {
			isWinMgrActionsEnabled = true;
		}
	}
  

	/**
	 * Only the first non-null manager is kept; later calls are ignored.
	 */
	public void initExternalWinMgr(IPluginWinMgrActions iPluginWinMgrActions) {
		if(this.iPluginWinMgrActions == null ) {
			log.debug("initialising SWT winmgr");
			this.iPluginWinMgrActions = iPluginWinMgrActions;
			this.iPluginWinMgrActions.create(this);
		}
	}
  
  
   /* 
    * Use external SWT winmgr if exist, else use swing
    */
  @Override
  public void setVisible( boolean isVisible ) {
	
PluginView authPlugin = PluginManage.getPlugin("UserAuth");
		
		if (authPlugin!= null)
		{
			if(isVisible)authPlugin.getSpecificTask(5, this);
			else authPlugin.getSpecificTask(9, this);
		}

	enableExternalWinMgr();
	 
  	if(isWinMgrActionsEnabled) {
  		log.trace("Using external SWT winmgr");
  		this.iPluginWinMgrActions.setVisible(this, isVisible);
  	}
  	else {
  		// use swing 
  		log.trace("Using swing");
  		super.setVisible(isVisible); 
  	}
  }

 /**
  * Update tab panel list based on current vendor list
  * 
  * @param vendorList
  * @param tabList
  */
  private void updateTabPanel(List<String> vendorList,List<NewObjectManagerPanel> tabList)
  {
	  final List<NewObjectManagerPanel> toBeRemovedTablList = new ArrayList<NewObjectManagerPanel>();

	  // Check for TAB to be removed
	  int tabCount = tabPanel.getTabCount();
	  for( int i=0 ; i < tabCount; i++)
	  {
		  String tabName=tabPanel.getTitleAt(i);
		  // The cast assumes every tab holds a NewObjectManagerPanel.
		  NewObjectManagerPanel objectPanel = (NewObjectManagerPanel) tabPanel.getComponentAt(i);
		  // The MCU packages tab is recognised by this title, which must match the one used in
		  // defineWindowsFields. It is never removed.
		  if(!tabName.equals("STM32Cube MCU Packages"))		  
		  {
			  // Avoid FW pack ....
			  boolean panelValid = true;
			  // Test  TAB or other element, empty or not ?
			  if(vendorList.indexOf(tabName)!=-1)
				  panelValid = objectPanel.isAtLeastOneActive();
			  else
				  // vendor not listed anymore, then invalidated
				  panelValid = false;
			  
			  if(!panelValid)
			  {
				  // Panel empty (all objects removed) or vendor not listed anymore
		  	  	  toBeRemovedTablList.add(objectPanel);
			  }
		  }
	  }	  
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
					// Let's remove TAB 
					for (Iterator<NewObjectManagerPanel> iterator = toBeRemovedTablList.iterator(); iterator.hasNext();)
					{
						NewObjectManagerPanel loopObjectPanel = iterator.next();
						  
						int index = tabPanel.indexOfComponent(loopObjectPanel);
						if(index != -1)
						{
							log.debug("Removing TAB from TAB list "+ tabPanel.getTitleAt(index));
							tabPanel.remove(index);
						}
					}
	
					// Add new TAB whenever missing in tab list.
					for (Iterator<NewObjectManagerPanel> iterator = tabList.iterator(); iterator.hasNext();) 
					{
						NewObjectManagerPanel loopObjectPanel = iterator.next();
	
						int index = tabPanel.indexOfComponent(loopObjectPanel);
						// Missing panels are appended at the end. startCheckNewLibrary then moves
						// the STMicroelectronics tab to index 1.
						if (index == -1) 
						{
							// Let's add the TAB (not present)
							log.debug("Adding TAB into TAB list " + loopObjectPanel.getSubFilter());
							tabPanel.addTab(loopObjectPanel.getSubFilter(), loopObjectPanel);
						}
					}		  
				}

			});
		} catch (Exception ex) {
			log.error("Unexpected exception in TABs update" +ex.getMessage());
		}
  }
  
  
 
  
  /**
   * Event must have 1 of following format :<br> 
   *  <li> "NewObject_AtLeastOneSelected"	:	Enable or disable Install button depending on selected objects list.<br>
   *  <li> "NewObject_AtLeastOneRemoveSelected"	:	Enable or disable Remove button depending on selected objects list.<br>
   *  <li> "EventAuthLogin" : Clear the authentication warning icon of the Install button.<br>
   *  <li> "EventAuthLogout" : Update the authentication warning icon of the Install button.<br>
   *  <li> "EventAuthRetigerAction" : Retrigger the install action after authentication.<br>
   *  <li> "UserTp_Check" : Forward message from UserTpManagerDialog window to MainUpdater event management.<br>
   *  <li> "UserTp_Result" : Forward message from MainUpdater to userTpMgrSignal from UserTpManagerDialog event management.<br>
   *  <li> "UserTp_Modified" : Request a refresh to MainUpdater and change Button state (installOngoing & changeButtonsState(false)).<br>
   * <br>
   */ 
  @Override
  public void propertyChange(PropertyChangeEvent event) {
    switch(event.getPropertyName()){
      case "NewObject_AtLeastOneSelected":
      {
          if( installOngoing==false)
          {
        	  // One event will hide or show install or remove Buttons
              if((event.getNewValue() instanceof Boolean))
              {
            	  boolean selected = ((Boolean)event.getNewValue()).booleanValue();
            	  int listSize = newObjectPanelList.size(); 
            	  
            	  // With one panel the event value is taken as is. Otherwise a false value is
            	  // rechecked against every panel, stopping at the first one that still has a
            	  // selection.
            	  if(selected==false && listSize != 1)
            	  {
            		  for( int index=0; selected==false && index < listSize; index++)
            			  selected|=newObjectPanelList.get(index).isAtLeastOneSelectedForUpdate();
            	  }
            	  
            	  PluginView authPlugin = PluginManage.getPlugin("UserAuth");
            	  boolean needAuth = false;
            	  for(NewObjectManagerPanel newObjectPanel: newObjectPanelList) {
            		  if(!newObjectPanel.getSelectedList().isEmpty()) {
            			  // Only selections in panels whose subFilter is "st" or
            			  // "stmicroelectronics" (any case) require authentication.
            			  if(newObjectPanel.getSubFilter().equalsIgnoreCase("st") || newObjectPanel.getSubFilter().equalsIgnoreCase("stmicroelectronics") ) {
            			  needAuth = true;
            			  }
            		  }
            	  }
            	  // This runs before installButton.setEnabled(selected) below, so it tests the
            	  // previous enabled state. When the button is enabled, the warning icon needs
            	  // both "not logged in" and a selection in an ST panel. When it is disabled, the
            	  // icon depends only on the selected tab title containing "STM".
            	  if(installButton.isEnabled())
            	  {
            		  // The plugin result is unboxed to boolean, so it must be a non-null Boolean.
            		  if(authPlugin!=null && (boolean) authPlugin.getSpecificTask(1, false) == false && needAuth) {
            			  installButton.setIcon(warningIcon);
            		  } else {
            			  installButton.setIcon(null);
            		  }
            	  } else {
            		  // This assumes a tab is selected, since getTitleAt(-1) throws.
            		  if(tabPanel.getTitleAt(tabPanel.getSelectedIndex()).contains("STM")) {
            			  if(authPlugin!=null && (boolean) authPlugin.getSpecificTask(1, false) == false) {
            				  installButton.setIcon(warningIcon);
            			  } else {
            				  installButton.setIcon(null);
            			  }
            		  } else {
      					  installButton.setIcon(null);
      				  }
            	  }
            	  
            	  // if at least one selected, enable install button
            	  installButton.setEnabled(selected);
              }
          }
          break;
       }

      // Handle new Authentication
      case "EventAuthLogin":
    	  installButton.setIcon(null);
    	  break;
      
      // Handle logout
      case "EventAuthLogout":
    	  PluginView authPlugin = PluginManage.getPlugin("UserAuth");
    	  boolean needAuth = false;
    	  for(NewObjectManagerPanel newObjectPanel: newObjectPanelList) {
    		  if(!newObjectPanel.getSelectedList().isEmpty()) {
    			  if(newObjectPanel.getSubFilter().equalsIgnoreCase("st") || newObjectPanel.getSubFilter().equalsIgnoreCase("stmicroelectronics") ) {
    			  needAuth = true;
    			  }
    		  }
    	  }
    	  if(installButton.isEnabled()) {
    		  if((authPlugin!=null && (boolean) authPlugin.getSpecificTask(1, false) == false) && needAuth) {
    			  installButton.setIcon(warningIcon);
    		  } else {
    			  installButton.setIcon(null);
    		  }
    	  } else {
    		  if(tabPanel.getTitleAt(tabPanel.getSelectedIndex()).contains("STM")) {
    			  if(authPlugin!=null && (boolean) authPlugin.getSpecificTask(1, false) == false) {
    				  installButton.setIcon(warningIcon);
    			  } else {
    				  installButton.setIcon(null);
    			  }
    		  } else {
  				installButton.setIcon(null);
  			}
    	  }
    	  break;
    	  
      case "EventAuthRetigerAction":

    	  if((event.getNewValue() instanceof String)) {
    		  // Only the tag passed to the plugin when login was requested (class name +
    		  // ACTION_LISTENER_IDENTIFIER) replays the install click. Other retrigger values are
    		  // ignored.
    		  if(((String)event.getNewValue()).equals(NewLibManagerDialog.class.getName() + ACTION_LISTENER_IDENTIFIER)) {
    			  installButtonListener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, null));
    		  }
    	  }
    	  break;
      case "NewObject_AtLeastOneRemoveSelected":

          if( installOngoing==false)
          {
        	  // One event will hide or show install or remove Buttons
              if((event.getNewValue() instanceof Boolean) )
              {
            	  boolean selected = ((Boolean)event.getNewValue()).booleanValue();
            	  int listSize = newObjectPanelList.size(); 
            	  
            	  if(selected==false && listSize != 1)
            	  {
            		  for( int index=0; selected==false && index < listSize; index++)
            			  selected|=newObjectPanelList.get(index).isAtLeastOneSelectedForRemove();
            	  }
            	  // if at least one selected, enable Remove button
            	  removeButton.setEnabled(selected);
              }
          }
          break;
          
      case "UserTp_Check":
    	  // Received from UserTpManager.
    	  // Forward to MainUpdater
    	  if(callerSignal!=null)
    		  callerSignal.firePropertyChange("Updater_CheckThirdPartyUrl","",event.getNewValue());
    	  break;
      case "UserTp_Result":
    	  // Received from MainUpdater      
    	  // Forward to UserTpManager
    	  if(userTpMgrSignal!=null)
    		  userTpMgrSignal.firePropertyChange(event);
    	  break;
      // Same sequence as the Refresh button: save the size, request a forced check, lock the
      // controls.
      case "UserTp_Modified":
    	  // Received from UserTpManager.
    	  // Send hint to MainUpdater to refresh list
    	  saveWindowSize();
    	  callerSignal.firePropertyChange("Updater_CheckUpdateForced",false,true);
    	  installOngoing = true;
    	  changeButtonsState(false);
    	  tabPanel.setEnabled(false);
    	  break;
      case "Updater_GetFocus":
      case "UserTpDialog_CloseButton":
    	  // Received from UserTpManager. Forward to MainUpdater
    	  callerSignal.firePropertyChange(event);
    	  break;
      default:
    	  break;
    }
   
  }
  
  /**
   * Action to perform to Activate this Dialog (typically focus)
   */
  @Override
  public void activateWindow(){
	    callerSignal.firePropertyChange("Updater_GetFocus",false,true);
	    callerSignal.firePropertyChange("EventMcuUpdateCubeExpansion", false,true);
  }
  /**
   * Action to perform to Close Window 
   */
  @Override
  public boolean closeWindow(){
	    // Returns false without hiding while closeButton is disabled, which is the case during
	    // install, remove or refresh. The close events are fired before the size is saved and the
	    // dialog hidden.
	    boolean closeOk = true;
	    log.debug("Trying to close windows");
	    if ((closeButton!=null) && (closeButton.isEnabled()) )
	    {
		    callerSignal.firePropertyChange("Updater_CloseButton", false, true);
		    callerSignal.firePropertyChange("EventMcuUpdateCubeExpansion", false,true);
	    	saveWindowSize();
	    	setVisible(false);
	    }
	    else
	    {
	    	log.debug("close windows not authorized while close button not enabled.");
	    	closeOk= false;
	    }
	    
	    return closeOk;
	  }
  
 /**
  * Search for NewObject where name is identical to vendorName.
  * 
  * @param vendorName String with vendor name to be searched
  * @return NewObjectManagerPanel instance or null
  */
  private NewObjectManagerPanel getNewObjectPanel(String vendorName)
  {
	  // Returns the first exact, case-sensitive subFilter match, or null.
	  int index = 0; 
	  NewObjectManagerPanel objectManagerPanel = null;
	  int listSize = newObjectPanelList.size(); 
	    
	  while(index < listSize && objectManagerPanel == null)
	  {
		 NewObjectManagerPanel loopObjPanel = newObjectPanelList.get(index) ;
		 
		 if (loopObjPanel.getSubFilter().equals(vendorName))
			 objectManagerPanel = loopObjPanel;
		 index++;
	  }
	  
	  return objectManagerPanel;
  }
  
  /**
   * Search for TAB NewObject of name vendorName.
   * 
   * @param vendorName String with vendor name to be searched
   * @return -1 if TAB if out of bounds or valid index. 
   */
   private int getNewObjectPanelTabIndex(String vendorName)
   {
	  int index = 0; 	    
	  int maxIndex = tabPanel.getTabCount();
	    
	  while(index < maxIndex)
	  {
		 // Assume that all TABs contain NewObject
		 NewObjectManagerPanel loopObjPanel = (NewObjectManagerPanel) tabPanel.getComponentAt(index);
		 
		 if (loopObjPanel.getSubFilter().equals(vendorName))
			 return index;
		 index++;
	  }	   
	  return -1;
   }
  
   /**
   * Set all fields displayed on dialogue windows visible to user
   */
   private void defineWindowsFields(UpdaterFile updaterFile){

    GridBagConstraints gridConstraints = new GridBagConstraints();
    JPanel northPanel,southPanel;
    boolean logDebug = log.isDebugEnabled();
    
    starredIcon = new ImageIcon(IconsList.STWhite.getImage(STGuiConst.resizeInt(16.0)));


	// Warning icon size follows MX_DISPLAY_SIZE: "BIG" uses the image's own size, "MEDIUM" a
	// scaled 20, anything else a scaled 16.
	if("BIG".equals(Preferences.userRoot().node("stm_microxplorer").get("MX_DISPLAY_SIZE","") )) {
		warningIcon = new ImageIcon(IconsList.Auth_Warning.getImage());
	} else if("MEDIUM".equals(Preferences.userRoot().node("stm_microxplorer").get("MX_DISPLAY_SIZE","") )){
		warningIcon = new ImageIcon(IconsList.Auth_Warning.getImage(STGuiConst.resizeInt(20.0)));
	} else {
		warningIcon = new ImageIcon(IconsList.Auth_Warning.getImage(STGuiConst.resizeInt(16.0)));
	}

    layerPanel = new JLayeredPane();
    layerPanel.setLayout(new BorderLayout());
    
    
    //Create North Panel With Logo / Text / Tools
    northPanel = new JPanel();
    northPanel.setLayout( new GridBagLayout() );
    
    // <**> Col : 0, Row:0
    gridConstraints.gridy=0;
    gridConstraints.gridx=0;
    gridConstraints.insets = new Insets(5, 5, 5, 5);
    gridConstraints.fill = GridBagConstraints.NONE;
    gridConstraints.weightx = 0.0;
    gridConstraints.anchor = GridBagConstraints.CENTER;

    iconUpdaterLabel = new JLabel(new ImageIcon(NewLibManagerDialog.class.getResource("update_newlib.png")));
    northPanel.add(iconUpdaterLabel,gridConstraints);
    
    // <**> Col : 1, Row:0
    gridConstraints.gridx=1;
    
    northPanel.add(Box.createRigidArea( new Dimension(Field_SmallGapCte,0)),gridConstraints);
    
    // <**> Col : 2, Row:0
    gridConstraints.gridx=2;
    
    presentationLabel = new JLabel();
    northPanel.add(presentationLabel,gridConstraints);
 
    // <**> Col : 3, Row:0
    gridConstraints.gridx=3;
    gridConstraints.weightx = 1.0;
    gridConstraints.fill = GridBagConstraints.HORIZONTAL;
    northPanel.add(Box.createHorizontalGlue(),gridConstraints);

    // <**> Col : 4, Row:0
    gridConstraints.gridx=4;
    gridConstraints.weightx = 0.0;
    gridConstraints.fill = GridBagConstraints.NONE;
    northPanel.add(createToolsSubPanel(),gridConstraints);
    
    layerPanel.add(northPanel,BorderLayout.NORTH);
 
    // ************************************
    // Create middle panel with packs lists
    // 	using tabs or single panel
    // *************************************
    if (multiplePanelView)
    {
        if(logDebug) log.debug("Using tabbed vendor list for thirdparties");
        tabPanel = new JTabbedPane();
        layerPanel.add(tabPanel,BorderLayout.CENTER);
        // The guard on installButton is needed because this listener is registered before
        // createSouthButtonPanel creates the button. The first addTab below already selects tab 0
        // and fires a change event.
        tabPanel.addChangeListener(l -> {
        	if(installButton!=null) {
        	
			PluginView authPlugin = PluginManage.getPlugin("UserAuth");
				
				boolean needAuth = false;
				for(NewObjectManagerPanel newObjectPanel: newObjectPanelList) {
					if(!newObjectPanel.getSelectedList().isEmpty()) {
						if(newObjectPanel.getSubFilter().equalsIgnoreCase("st") || newObjectPanel.getSubFilter().equalsIgnoreCase("stmicroelectronics") ) {
						needAuth = true;
						}
					}
				}
				if(installButton.isEnabled())
				{
					if(authPlugin!=null && (boolean) authPlugin.getSpecificTask(1, false) == false && needAuth) {
						installButton.setIcon(warningIcon);
					} else {
						installButton.setIcon(null);
					}
				} else {
					if(tabPanel.getTitleAt(tabPanel.getSelectedIndex()).contains("STM")) {
						if(authPlugin!=null && (boolean) authPlugin.getSpecificTask(1, false) == false) {
							installButton.setIcon(warningIcon);
						} else {
							installButton.setIcon(null);
						}
					} else {
						installButton.setIcon(null);
					}
				}    
        	}
        });
        
        // This panel uses subFilter "ST" and the title checked in updateTabPanel; both must stay
        // in step.
        NewObjectManagerPanel newObjectPanel = new NewObjectManagerPanel(this, "FW", "ST",updaterType,enableRemoveFeature); 
        newObjectPanelList.add(newObjectPanel);
        if (logDebug) log.debug("Add panel (STM32Cube MCU Packages)");
        tabPanel.addTab("STM32Cube MCU Packages", newObjectPanel);
        

        // Create a panel for each vendor, 
        // Create An Arraylist to keep all valid panels
        List<String> vendorList = updaterFile.getThirdPartyVendorList();
        for( String vendorName : vendorList)
        {
      	  if (logDebug) log.debug("Add panel "+"("+vendorName+")");
    	  newObjectPanel = new NewObjectManagerPanel(this, "TP", vendorName,updaterType,enableRemoveFeature); 
    	  newObjectPanelList.add(newObjectPanel);
    	  tabPanel.addTab(vendorName, newObjectPanel);
        }     
      }  
      else
      {
        if(logDebug) log.debug("Using Non Tabbed software list");
        NewObjectManagerPanel newObjectPanel = new NewObjectManagerPanel(this, "FW", "ST",updaterType,enableRemoveFeature); 
        newObjectPanelList.add(newObjectPanel);
        layerPanel.add(newObjectPanel,BorderLayout.CENTER);
      } 
    
    //Create South Panel With From Local / From Url and Refresh / Install / Remove / Close Buttons
    southPanel = createSouthButtonPanel();
    layerPanel.add(southPanel,BorderLayout.SOUTH);

    // Only the first dropped file is used. Any exception, including data that is not a file list,
    // is only logged at debug level.
    this.setDropTarget(new DropTarget() {
		private static final long serialVersionUID = 1L;
        @Override
        @SuppressWarnings("unchecked")
        public synchronized void drop(DropTargetDropEvent evt) {
            try {
            	
            	if(localFileButton.isEnabled()==true)
            		evt.acceptDrop(DnDConstants.ACTION_COPY);
            	else
            	{
					JOptionPane.showMessageDialog(NewLibManagerDialog.this.getParent(), "Updater currently busy.",
							"Select a STM32Cube Package File",JOptionPane.ERROR_MESSAGE);
					evt.acceptDrop(DnDConstants.ACTION_NONE);
            	}
                List<File> droppedFiles = (List<File>)
                    evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
               if(droppedFiles!= null)
                  if(droppedFiles.size()>0)
                  { 
                    File droppedfile = droppedFiles.get(0);
                    log.debug( "Process dropped file name = "+droppedfile.getCanonicalPath() );
					performLoadLocal(droppedfile.getCanonicalPath());
                  }
            } catch (Exception ex) {
            	log.debug( "Unsupported Drag/Drop "+ex.getMessage() );
            }
        }
    });
    this.setMinimumSize(minimumSize);
    this.setLocationRelativeTo(parentFrame);
    validate();

    setContentPane(layerPanel);
  }



   private JPanel createSouthButtonPanel(){
	    JPanel         southPanel;
	    JPanel         westButtonPanel,eastButtonPanel;
	    GridBagConstraints gridConstraints;
		int hPos = 0;
		
		// <**> Construct a sub-panel with Bottom buttons (From Local, From Url, Refresh, Install, Remove, Close)
	    southPanel = new JPanel();
	    westButtonPanel = new JPanel();
	    eastButtonPanel = new JPanel();
	      
	    southPanel.setLayout( new GridBagLayout() );
	    westButtonPanel.setLayout( new GridLayout( 1, 2, 5, 5 ) );
	    // The column count must match the buttons added: 4 with Remove, 3 without.
	    if(enableRemoveFeature)
	    	eastButtonPanel.setLayout( new GridLayout( 1, 4, 5, 5 ) );
	    else
	    	eastButtonPanel.setLayout( new GridLayout( 1, 3, 5, 5 ) );
        
        // <**> Create and Set Button written footnotes
        localFileButton = new JButton();
        localFileButton.setText( "From Local ..." );
        localFileButton.setToolTipText("Install software package from local folder");
        localFileButton.addActionListener(localFileButtonListener);
	    westButtonPanel.add(localFileButton);
	      
	    manageUserThirdPartyButton = new JButton();
	    manageUserThirdPartyButton.setText( "From Url ..." );
	    manageUserThirdPartyButton.setToolTipText("Manage user defined software package urls");
	    manageUserThirdPartyButton.addActionListener(manageTpButtonListener);
      	westButtonPanel.add(manageUserThirdPartyButton);
            	
        // <**> Col : 0, Row:0
        gridConstraints = new GridBagConstraints();
        
        gridConstraints.gridy=0;
        gridConstraints.gridx=hPos;
        gridConstraints.insets = new Insets(5, 5, 5, 5);
        gridConstraints.fill = GridBagConstraints.NONE;
        gridConstraints.weightx = 0.0;
        gridConstraints.anchor = GridBagConstraints.CENTER;
        southPanel.add(westButtonPanel, gridConstraints);
	      
        hPos++;
        gridConstraints.gridx=hPos;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.weightx = 1.0;
        southPanel.add(Box.createHorizontalGlue(), gridConstraints);
	      
	      // <**> Update Button
        verifyButton = new JButton();
        verifyButton.setText( "Refresh");
        verifyButton.setToolTipText("Refresh list with latest available versions");
        verifyButton.addActionListener(checkButtonListener);
	    eastButtonPanel.add( verifyButton);
	      
	      // <**> Install Button
      	installButton = new JButton();
      	installButton.setText( "Install" );
      	installButton.setToolTipText("Download and Install Firmware Package from ST Server");
      	installButton.addActionListener( installButtonListener );
      	eastButtonPanel.add(installButton);
      	
	      // <**> Remove Button
      	removeButton = new JButton();
      	removeButton.setText( "Remove" );
      	removeButton.setToolTipText("Remove pack from local repository");
      	removeButton.addActionListener( removeButtonListener );
      	// The remove button is created even when the feature is off, because changeButtonsState
      	// always uses it.
      	if(enableRemoveFeature)
      	eastButtonPanel.add(removeButton);
      	
      	closeButton = new JButton();
      	closeButton.setText( "Close" );
      	closeButton.addActionListener( cancelButtonListener );
	    eastButtonPanel.add(closeButton);
	      
      	
        
        // <**> Col : 2, Row:0
        hPos++;
        gridConstraints.gridx=hPos;
        gridConstraints.fill = GridBagConstraints.NONE;
        gridConstraints.weightx = 0.0;
        southPanel.add(eastButtonPanel, gridConstraints);
           
    	return southPanel;
  }
   
   private JPanel createToolsSubPanel(){
	   JPanel toolsSubPanel;
	   JPanel toolbarPanel;
	   JToolBar toolbar;
	   
	   toolsSubPanel = new JPanel();
	   toolsSubPanel.setLayout(new BoxLayout(toolsSubPanel, BoxLayout.Y_AXIS) );
	   toolsSubPanel.add(createFiltersSubPanel());
	   
	   toolbar = new JToolBar();
	   // The toolbar contains the buttons to Expand / Collapse all lists of this window.
	    ImageIcon expandAllIcon = new ImageIcon(ProxyChoiceTab.class.getResource("expand.png"));
	    expandAllButton = new JButton(expandAllIcon);
	    expandAllButton.addActionListener(collapseExpandButtonListener);
	    expandAllButton.setToolTipText("Expand All");
	    toolbar.add(expandAllButton);
	    
		// Next take the the collapse icon.
	    ImageIcon collapseAllIcon = new ImageIcon(ProxyChoiceTab.class.getResource("collapse.png"));
	    collapseAllButton = new JButton(collapseAllIcon);
	    collapseAllButton.addActionListener(collapseExpandButtonListener);
	    collapseAllButton.setToolTipText("Collapse All");
	    toolbar.add(collapseAllButton);
	    
	    toolbarPanel = new JPanel();
	    toolbarPanel.setLayout( new FlowLayout(FlowLayout.RIGHT,0,0) );
	    toolbarPanel.add(toolbar,0);
	    
	    toolsSubPanel.add(toolbarPanel);
	   
	   return toolsSubPanel;
   }
   
   private JPanel createFiltersSubPanel(){
	// <**> Construct a sub-panel with filters Check Box (Denied Objects + Made4STM32 Filter check box)
	    JPanel         filtersSubPanel;
	    
	    filtersSubPanel = new JPanel();
	    filtersSubPanel.setLayout(new BoxLayout(filtersSubPanel, BoxLayout.Y_AXIS) );
	    filtersSubPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
	    filterMade4STM32TPCheckBox = new JCheckBox();
	    filterMade4STM32TPCheckBox.setText("Show Only Packs with Label");
	    filterMade4STM32TPCheckBox.setToolTipText("Enable/Disable Labelled Packs filtering");
	    filterMade4STM32TPCheckBox.setActionCommand("FilterMade4STM32");
	    filterMade4STM32TPCheckBox.addActionListener(made4STM32Listener);
	    filterMade4STM32TPCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
	    
	    filterDeniedTPCheckBox = new JCheckBox();
	    filterDeniedTPCheckBox.setText("Show unsupported packs");
	    filterDeniedTPCheckBox.setToolTipText("Show/Hide unsupported packs.");
	    filterDeniedTPCheckBox.setActionCommand("FilterDenied");
	    filterDeniedTPCheckBox.addActionListener(deniedFilterListener);
	    filterDeniedTPCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
	    
	    
	    filterCompatibleTPCheckBox = new JCheckBox();
	    filterCompatibleTPCheckBox.setText("Show incompatible packs");
	    filterCompatibleTPCheckBox.setToolTipText("Show/Hide incompatible packs.");
	    filterCompatibleTPCheckBox.setActionCommand("FilterCompatible");
	    filterCompatibleTPCheckBox.addActionListener(compatibleFilterListener);
	    filterCompatibleTPCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
	    
	    filterDeprecatedTPCheckBox = new JCheckBox();
	    filterDeprecatedTPCheckBox.setText("Show deprecated packs");
	    filterDeprecatedTPCheckBox.setToolTipText("Show/Hide deprecated packs.");
	    filterDeprecatedTPCheckBox.setActionCommand("FilterDeprecated");
	    filterDeprecatedTPCheckBox.addActionListener(deprecatedFilterListener);
	    filterDeprecatedTPCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);

	    // All checkboxes are created, since changeButtonsState uses them, but only enabled filters
	    // are shown. With the current constants none appear.
	    if (ENABLE_LABEL_FILTER)
	    		filtersSubPanel.add(filterMade4STM32TPCheckBox);
	    if (ENABLE_DENIED_FILTER)
	    		filtersSubPanel.add(filterDeniedTPCheckBox);
	    if (ENABLE_COMPATIBLE_FILTER)
	    		filtersSubPanel.add(filterCompatibleTPCheckBox);
	    if (ENABLE_DEPRECATED_FILTER)
	    		filtersSubPanel.add(filterDeprecatedTPCheckBox);

	    
	    return filtersSubPanel;
   }
   
  /**
   * Returns true only when "Updater_LocalFileButton" was sent. An empty file name, or no
   * repository path in the preferences, returns false without showing any message.
   */
  private boolean performLoadLocal(String filename)
  {
	  boolean retStatus = false;
	  if (!filename.isEmpty()){
		  File selectedFile = new File(filename);
		  String currentPathName = selectedFile.getParent().replace("\\", "/");
		  String repositoryPathName = "";
		  if (userPreferencesMgr!=null)
			  repositoryPathName = userPreferencesMgr.getRepositoryPath("");    // value already correctly set by Preferences
		  
	  	if (!repositoryPathName.isEmpty()) {
	  		repositoryPathName=repositoryPathName.replace("\\", "/");
		       // A trailing slash is added to the parent folder when the repository path ends with
		       // one. A file directly in "C:/Repo" then gives "C:/Repo/" and still matches a
		       // repository of "C:/Repo/".
		       if (repositoryPathName.endsWith("/"))
			       currentPathName=currentPathName+"/";
		       
		      if (currentPathName.startsWith(repositoryPathName)) {
			       JOptionPane.showMessageDialog(NewLibManagerDialog.this.getParent(),
			    		   							 "You cannot select a file in STM32CubeMx Repository",
			    		   							 "Select a STM32Cube Package File",JOptionPane.ERROR_MESSAGE);
		       } else {
		    	   callerSignal.firePropertyChange("Updater_LocalFileButton",false,filename);
		    	   installOngoing = true;
		    	   changeButtonsState(false);
		    	   tabPanel.setEnabled(false);
		    	   retStatus = true;
		       }
	  	  }	  
	  }
	  return retStatus;
  }
  
  private void changeButtonsState(boolean enabled)
  {
	  	verifyButton.setEnabled(enabled);
	    PluginView authPlugin = PluginManage.getPlugin("UserAuth");
		
		// The icon is the warning only when the plugin reports not logged in and the selected tab
		// title contains "STM".
		if(authPlugin!=null && (boolean) authPlugin.getSpecificTask(1, false) == false && tabPanel.getTitleAt(tabPanel.getSelectedIndex()).contains("STM"))
			installButton.setIcon(warningIcon);
		else installButton.setIcon(null);
	   	installButton.setEnabled(enabled);
	    removeButton.setEnabled(enabled);
	    closeButton.setEnabled(enabled);
	    
	    expandAllButton.setEnabled(enabled);
	    collapseAllButton.setEnabled(enabled);
	    
	    localFileButton.setEnabled(enabled);
	    manageUserThirdPartyButton.setEnabled(enabled);
	    
	    filterMade4STM32TPCheckBox.setEnabled(enabled);
	    filterDeniedTPCheckBox.setEnabled(enabled);
	    filterCompatibleTPCheckBox.setEnabled(enabled);
	    filterDeprecatedTPCheckBox.setEnabled(enabled);
	    
  }
  /**
   * 3600000 ms is one hour and 86400000 ms is one day. Integer division truncates, so 47 hours
   * reads "1 days". A negative interval reads "less than one hour".
   */
  private String getLastIntervalString()
  { 
	  String lastInterval ="";
	  Date actualDate = new Date();
      Date lastCheckDate = readCheckDate();
      Date intervalDate = new Date(actualDate.getTime() - lastCheckDate.getTime());
      long interval = intervalDate.getTime();
      
      if (interval < 3600000)
    	  lastInterval = "less than one hour";
      else if (interval < 86400000)
    	  lastInterval = ((interval/3600000)) + " hours";
      else
    	  lastInterval = ((interval/86400000)) + " days"; 
      	
	  	lastInterval="Releases Information was last refreshed "+lastInterval+" ago.";
      return lastInterval;
  }
  
  /**
   * readCheckDate get last Check date from the user preferences
   * @return last Check date
   */
  private Date readCheckDate()
  {
    // Falls back to epoch 0 when preferences throw or hold no date. Unboxing a null Long throws
    // inside the second try, so the text then shows the days since 1970.
    Date  lastCheckDate = new Date(0);   /* Date when last check occured */  
    Long checkDate;
    	
    
    try {
      checkDate = userPreferencesMgr.getLastCheckDate();
    } catch (Exception ex) {
      log.error(ex.getMessage());
      checkDate = 0L;
    }

    try {
      // Convert from Long to Date
      lastCheckDate.setTime(checkDate);
    } catch(Exception ex) {
      // Date not available
      lastCheckDate.setTime(0);
    }
    
    return lastCheckDate;

  }
  

  /**
   * Writes only when the size differs from userDimension. userDimension holds the size applied at
   * first start and is not updated here.
   */
  private void saveWindowSize()
  {
    if( userPreferencesMgr != null )
    {
      int width=  getWidth();
      int height = getHeight();
      
      if( (int)userDimension.getWidth() != width || (int)userDimension.getHeight() != height )
      {
    	  userPreferencesMgr.setNewLibWidth(width);
    	  userPreferencesMgr.setNewLibHeight(height);
    	  userPreferencesMgr.save();
      }
    }
  }
  
  //*******************************************************************************************************************************
  //********************************************  Events Listener Definition  ****************************************************
  //*******************************************************************************************************************************
  
/** Event listener for Manage User Thirdparty List push button.<br>
   * Opens the user defined software package urls manager when a connection is available */
  private ActionListener manageTpButtonListener = new ActionListener()
  {
	  @Override
	  public void actionPerformed( ActionEvent event ){
		  log.debug("Manage user defined Thirdparty");
		  
		  // Use local method to push event to global ACR
		  callerSignal.firePropertyChange("AnalyticsEventRequest", false, 3);

		  // The user URL manager opens only after a proxy connection check succeeds.
		  if(MainUpdater.checkProxyConnection(userPreferencesMgr))
		  {	// Valid connection found
 
			  if( userTpMgr != null )
			  {
				  userTpMgr.setLocationRelativeTo(NewLibManagerDialog.this);
				  userTpMgr.startCheckUserTp();
			  }
		  }
		  else
		  {
  	      	  log.debug("No connection to Manage user defined Thirdparty");
      		  JOptionPane.showMessageDialog(NewLibManagerDialog.this,
      				  						"Please perform a connection check before defining new embedded software packs.",
      				  						"Embedded Software Packages Manager",JOptionPane.ERROR_MESSAGE);
		  }
		 
	    }
  };
  
/**
 * Event listener for Expand/Collapse All buttons</br>
 * Perform a collapseExpandTable on all active panels
 */
private ActionListener collapseExpandButtonListener = new ActionListener()
{
	  @Override
	  public void actionPerformed(ActionEvent event )
	  {

          // Any source other than expandAllButton collapses.
          boolean collapse = true;
		  Object srcEvt = event.getSource();
		  
		  if(srcEvt == expandAllButton)
			  collapse = false;		  
	    
	    	if( newObjectPanelList!=null )
	    	{
				for(NewObjectManagerPanel loopObjectPanel : newObjectPanelList)
					loopObjectPanel.collapseExpandTable(collapse);
	    	}
	  }
};


  /** Event listener for check push button.<br>
   * Request a forced refresh of the available packages list.
   * Set flag "installOngoing" to true and disable Close & install buttons.<br>
   * Send a "Updater_CheckUpdateForced" event
   * */
  private ActionListener checkButtonListener = new ActionListener()
  {
	  @Override
	  public void actionPerformed( ActionEvent event ){

			// Use local method to push event to global ACR
			callerSignal.firePropertyChange("AnalyticsEventRequest", false, 2);

		  	saveWindowSize();
		  	callerSignal.firePropertyChange("Updater_CheckUpdateForced",false,true);
	    	installOngoing = true;
	    	changeButtonsState(false);
	    	tabPanel.setEnabled(false);
	  }
  };
  
  
  /** Event listener for install push button.<br>
   * Send the selected objects with a "Updater_InstallButton" event.
   * Set flag "installOngoing" to true and disable Close & install buttons.<br>
   *<br>
   * When authentication is required and missing, ask for it; this listener is then called again
   * through the "EventAuthRetigerAction" event.
   * */
  private ActionListener installButtonListener = new ActionListener()
  {
	  @Override
	  public void actionPerformed( ActionEvent event ){
	      boolean needAuth = false;
	      
    	  PluginView authPlugin = PluginManage.getPlugin("UserAuth");
    		      
    	  List<Object> selectedObjectList = new ArrayList<Object>();
    	  
    	  for(NewObjectManagerPanel newObjectPanel: newObjectPanelList) {
    		  if(!newObjectPanel.getSelectedList().isEmpty()) {
    			  if(newObjectPanel.getSubFilter().equalsIgnoreCase("st") || newObjectPanel.getSubFilter().equalsIgnoreCase("stmicroelectronics") ) {
    			  needAuth = true;
    			  }
    		  }
    		  // Selections from all panels are merged, so one "Updater_InstallButton" event covers
    		  // every vendor.
    		  selectedObjectList.addAll(newObjectPanel.getSelectedList());
    	  }
    	  

    	  
    	  if(!selectedObjectList.isEmpty()) {
    		  
    		  // && binds tighter than ||, so this reads (authPlugin!=null && logged in) ||
    		  // updaterType == 3 || !needAuth. The install is therefore sent without the auth
    		  // plugin when no ST panel has a selection, or when updaterType is 3.
    		  if(authPlugin!=null && (boolean) authPlugin.getSpecificTask(1, false) == true || updaterType == 3 || !needAuth) {
    			    			  
		    	  saveWindowSize();
		    	  callerSignal.firePropertyChange("Updater_InstallButton",false,selectedObjectList);
		    	  installOngoing = true;
		    	  changeButtonsState(false);
		    	  tabPanel.setEnabled(false);
		    	  
				  // Use local method to push event to global ACR
				  callerSignal.firePropertyChange("AnalyticsEventRequest", false, 0);
    		  } else if(authPlugin!=null) {
    			  //not authenticated.
    			  //Ask for authentication
    			  int retValue = (int) authPlugin.getSpecificTask(15, NewLibManagerDialog.this.getParent());
    			  // Login on going
    			  if(retValue == 0)
    			  {
    				  // This registers the same tag checked in propertyChange
    				  // "EventAuthRetigerAction", so the install runs again once login completes.
    				  authPlugin.getSpecificTask(7,NewLibManagerDialog.class.getName() + ACTION_LISTENER_IDENTIFIER);
    				  // We will be retriggered when logged in, through "propertyChange(PropertyChangeEvent event)" "EventAuthRetigerAction"
    			  }
    			  
    		  } else {
    			  // Unable to contact plugin
    			  JOptionPane.showMessageDialog(NewLibManagerDialog.this.getParent(), errorMSG, "User Authentication Manager", JOptionPane.ERROR_MESSAGE);
    		  }    		  
    	  }
    	  else {
      		  JOptionPane.showMessageDialog(NewLibManagerDialog.this.getParent(), "No library are selected.",
      				  						"New Library Manager",JOptionPane.ERROR_MESSAGE);

    	  }
	  }
  };
  
  /** Event listener for remove push button.<br>
   * After confirmation, send the selected objects with a "Updater_RemoveButton" event
   * */
  private ActionListener removeButtonListener = new ActionListener()
  {
	  @Override
	  public void actionPerformed( ActionEvent event ){
		  int retValue=-1;
		  List<Object> removeSelectiondObjectList = new ArrayList<Object>();
	      List<List<String>> removeSelectionNamePathList = new ArrayList<List<String>>(); 
					
	      for(NewObjectManagerPanel newObjectPanel: newObjectPanelList) 
	      {
    		  removeSelectiondObjectList.addAll(newObjectPanel.getRemoveSelectionList());
    		  removeSelectionNamePathList.addAll(newObjectPanel.getRemoveSelectionPathNameList());
	      }

	    if(!removeSelectiondObjectList.isEmpty())
	    {
	    	// On this branch a temporary visible frame owns the confirmation dialog and is
	    	// disposed once the user answers.
	    	boolean macos=(Utils.getOSType() == Updater_OsTypeMacOSCte);
	    	  
		    if(macos)
		    { 
		    	JFrame tmpFrame = new JFrame();
		    	tmpFrame.setVisible(true);
		    	tmpFrame.setLocationRelativeTo(NewLibManagerDialog.this);
		    	tmpFrame.setIconImage(windowsIcon);
				tmpFrame.toFront();
				
				retValue = JOptionPane.showConfirmDialog(tmpFrame, 
						buildDeleteConfirmationPanel(removeSelectionNamePathList), 
						DLG_CONFIRM_TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);	

				tmpFrame.dispose();
		    }
		    else
		    	retValue = JOptionPane.showConfirmDialog(NewLibManagerDialog.this.getParent(), 
														 buildDeleteConfirmationPanel(removeSelectionNamePathList), 
														 DLG_CONFIRM_TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		    if(retValue==JOptionPane.YES_OPTION)
		    {  	
		    	saveWindowSize();
			  	callerSignal.firePropertyChange("Updater_RemoveButton",false,removeSelectiondObjectList);
			  	installOngoing = true;
			  	changeButtonsState(false);
			  	tabPanel.setEnabled(false);
			  	
		    }
	    }
	    else
	    {
    		  JOptionPane.showMessageDialog(NewLibManagerDialog.this.getParent(), "No library are selected.",
    				  						"New Library Manager",JOptionPane.ERROR_MESSAGE);
    		  
	    }
		// Use local method to push event to global ACR
		callerSignal.firePropertyChange("AnalyticsEventRequest", false, 4);
	  }
  };
	  
  /**
   * Each entry gives " - first (second) " followed by DLG_CONFIRM_NEWLINE. For example ["A", "B"]
   * gives " - A (B) \n\r". An empty entry still adds a line break.
   */
  private JPanel buildDeleteConfirmationPanel(List<List<String>> removeSelectionNamePathList)
  {
	  JPanel deleteConfirmationPanel = new JPanel();
	  StringBuilder packDeleteList = new StringBuilder();
	  
	  deleteConfirmationPanel.setLayout(new BoxLayout(deleteConfirmationPanel, BoxLayout.Y_AXIS));
	  deleteConfirmationPanel.add(new JLabel(DLG_CONFIRM_HEADER));
	  deleteConfirmationPanel.add(new JLabel(DLG_CONFIRM_WARNING));
	  deleteConfirmationPanel.add(new JLabel(" "));
	  

	  JTextArea listTextArea = new JTextArea();
	  listTextArea.setFont(getFont());
	  listTextArea.setLineWrap(false);
	  listTextArea.setWrapStyleWord(false);
	  listTextArea.setEditable(false);
	  // The transparent background and setOpaque(false) let the text area blend into the dialog.
	  listTextArea.setBackground(new Color(0, 0, 0, 0));
	  listTextArea.setOpaque(false);
	  listTextArea.setHighlighter(null);
	  
	  if((removeSelectionNamePathList!=null) && (removeSelectionNamePathList.size()!=0))
	  {
		  for(List<String> lstr : removeSelectionNamePathList)
		  {
			  if(!lstr.isEmpty())
			  {
				  packDeleteList.append(DLG_CONFIRM_DASH);
				  packDeleteList.append(lstr.get(0));
				  if(lstr.size() > 1)
				  {
					  packDeleteList.append(" (");
					  packDeleteList.append(lstr.get(1));
					  packDeleteList.append(") ");
				  }
			  }
			  packDeleteList.append(DLG_CONFIRM_NEWLINE);
		  }	  
	  }

	  // selectAll plus replaceSelection replaces the whole text. Caret position 0 keeps the list
	  // scrolled to the top.
	  listTextArea.selectAll();
	  listTextArea.replaceSelection(packDeleteList.toString());
	  listTextArea.setCaretPosition(0);		  
	  
	  // Scrolled text for the text area
	  STScrollPane scrolledText = new STScrollPane(listTextArea);
	  scrolledText.setBorder(new EmptyBorder(0,0,0,0));
	  scrolledText.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
	  scrolledText.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	  scrolledText.setPreferredSize(new Dimension(100, 80));
	  scrolledText.setAlignmentX(Component.LEFT_ALIGNMENT);
	  deleteConfirmationPanel.add(scrolledText);
	  	    
	  deleteConfirmationPanel.add(new JLabel(" "));
	  deleteConfirmationPanel.add(new JLabel(DLG_CONFIRM_FOOTER));
	  
	  return deleteConfirmationPanel;
  }
  
  	
  /** File Chooser filter for pack or zip files  */	    
  private FileFilter packOrZipFileFilter = new FileFilter()
  {
    @Override
    public boolean accept( File file )
    {
      boolean retStatus = false;
      
      // Directories are always accepted so the user can navigate. Extensions are matched in any
      // case.
      if( file.isFile() )
      {
        String fileName = file.getName().toLowerCase();
        retStatus = fileName.endsWith( ".zip" ) || fileName.endsWith( ".pack" );
      }
      
      return file.isDirectory() || retStatus;
    }
    @Override
    public String getDescription()
    {
      return "STM32Cube Packages File (*.zip, *.pack)";
    }		   
  };

  
  private ActionListener localFileButtonListener = new ActionListener()
  {
   @Override
   public void actionPerformed( ActionEvent event ){
	    String currentPathFileName = "";

        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileView(new STFileView());
        fileChooser.setDialogTitle( "Select a STM32Cube Package File");
        fileChooser.setFileFilter(packOrZipFileFilter);
        if (userPreferencesMgr!=null)
        	currentPathFileName = userPreferencesMgr.getLocalPath("");
        
        File selectedFile = new File(currentPathFileName);
	    fileChooser.setSelectedFile(selectedFile);

	    int retValue = fileChooser.showOpenDialog(NewLibManagerDialog.this.getParent());
	    
	    if( retValue == JFileChooser.APPROVE_OPTION )
	    {
	      selectedFile = fileChooser.getSelectedFile();
	      currentPathFileName = selectedFile.getPath();
			// Use local method to push event to global ACR
			callerSignal.firePropertyChange("AnalyticsEventRequest", false, 1);
		  	// The local folder is remembered only when the load was accepted.
		  	if(performLoadLocal(currentPathFileName)) {
		      if (userPreferencesMgr!=null){
		        String currentPathName = selectedFile.getParent().replace("\\", "/");
		    	userPreferencesMgr.setLocalPath(currentPathName);
		      }
		      saveWindowSize();
		    }
	    } 
    }
  };
    
  /** Event listener for cancel push button.<br>
   * Hide the window */

  private ActionListener cancelButtonListener = new ActionListener()
  {
	  @Override
	  public void actionPerformed( ActionEvent event )
	  {
		  callerSignal.firePropertyChange( "Updater_CloseButton",false,true);
		  callerSignal.firePropertyChange("EventMcuUpdateCubeExpansion", false,true);
		  saveWindowSize();
		  setVisible(false);
	  }
  };
  
  
  
  /** Event listener for ShowMade4STM32Filter Check Box.</br>
   *  Toggle the label filter and request a list refresh
   */
  private ActionListener made4STM32Listener = new ActionListener()
  {
	  @Override
	  public void actionPerformed( ActionEvent event ){
		  log.debug( "made4STM32Filter checkbox event.");
		  changeButtonsState(false);
		  tabPanel.setEnabled(false);
		  // XOR toggles only bit 1, for example 14 ^ 1 = 15. Buttons stay disabled until
		  // changeButtonsState(true) in startCheckNewLibrary.
		  filterMask = NEWOBJMGR_FILTER_MADE4STM32 ^ filterMask;
		  callerSignal.firePropertyChange("NewLibManagerRefresh",false,true);
	  }
  };
  
  /** Event listener for ShowCompatibleFilter Check Box.</br>
   *  This feature can be disabled through a constant modification
   */
  private ActionListener compatibleFilterListener = new ActionListener()
  {
	  @Override
	  public void actionPerformed( ActionEvent event ){
		  log.debug( "compatibleFilter checkbox event.");
		  changeButtonsState(false);
		  tabPanel.setEnabled(false);
		  // Toggles bit 4, for example 14 ^ 4 = 10.
		  filterMask = NEWOBJMGR_FILTER_INCOMPATIBLE ^ filterMask;
		  callerSignal.firePropertyChange("NewLibManagerRefresh",false,true);
	  }
  };
  
  private ActionListener deprecatedFilterListener = new ActionListener()
  {
	  @Override
	  public void actionPerformed( ActionEvent event ){
		  log.debug( "deprecated checkbox event.");
		  changeButtonsState(false);
		  tabPanel.setEnabled(false);
		  // Toggles bit 8, for example 14 ^ 8 = 6.
		  filterMask = NEWOBJMGR_FILTER_DEPRECATED ^ filterMask;
		  callerSignal.firePropertyChange("NewLibManagerRefresh",false,true);
	  }
  };

  
  /** Event listener for ShowDeniedFilter Check Box.</br>
   *  This feature can be disabled through a constant modification
   */
  private ActionListener deniedFilterListener = new ActionListener()
  {
	  @Override
	  public void actionPerformed( ActionEvent event ){
		  log.debug( "deniedFilter checkbox event.");
		  changeButtonsState(false);
		  tabPanel.setEnabled(false);
		  // Toggles bit 2, for example 14 ^ 2 = 12.
		  filterMask = NEWOBJMGR_FILTER_DENIED ^ filterMask;
		  callerSignal.firePropertyChange("NewLibManagerRefresh",false,true);
	  }
  };
  
  /**
   * Handling close event, forward it to closeWindow (refused while the close button is disabled)
   */
  private WindowAdapter windowAdapter = new WindowAdapter()
  {
	  @Override
	  public void windowClosing(WindowEvent event)
	  {
		  // The result is ignored. With DO_NOTHING_ON_CLOSE, a refusal simply leaves the window
		  // open.
		  closeWindow();
	  }
	  @Override
	  public void windowActivated(WindowEvent event)
	  {
		  // Every activation fires the focus and expansion events to the caller.
		  NewLibManagerDialog.this.activateWindow();
	  }
  };
  
}
