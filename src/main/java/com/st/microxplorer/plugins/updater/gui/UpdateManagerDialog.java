package com.st.microxplorer.plugins.updater.gui;

import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.plugin.IPluginWinMgrActions;
import com.st.microxplorer.plugin.IPluginWinMgrCallbacks;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.xml.ComputerFile;
import com.st.microxplorer.plugins.updater.xml.UpdaterFile;
import com.st.microxplorer.plugins.updater.xml.UpdtXmlConstants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateManagerDialog extends JDialog 
implements GuiConstants, EngineConstants, UpdtXmlConstants, PropertyChangeListener, IPluginWinMgrCallbacks {
	
	static final Logger log = LogManager.getLogger(UpdateManagerDialog.class.getName());
	private static final boolean COLOR_DEBUG = false;

	private static final long serialVersionUID = -3955943559496940495L;
	/**
	 * The width is 860 when Utils.getOSType() returns 1 and 1000 otherwise, then scaled by
	 * STGuiConst.resizeInt.
	 */
	private static final int CHECK_UPDATE_DIALOG_WIDTH =
			STGuiConst.resizeInt((Utils.getOSType()!=Updater_OsTypeWindowsCte)?1000.0:860.0);
	private static final int CHECK_UPDATE_DIALOG_SMALL_HEIGHT = 480;
	private static final int CHECK_UPDATE_DIALOG_DEFAULT_HEIGHT = 580;
	private static final int PERCENT_WINDOWS_HEIGHT = 90;

	// Objects handled by the dialog
	private Frame parentFrame;
	private JLayeredPane layerPanel;
	private JLabel iconUpdaterLabel;
	private JLabel presentationLabel;
	private JButton verifyButton;
	private JButton installButton;
	private JButton closeButton;
	private UpdateManagerPanel updateManagerPanel;
	private List<UpdateManagerPanel> updatePanelList;
	private UserPreferencesManager userPreferencesMgr = null;
	private PropertyChangeSupport callerSignal;
	// Windows size 
	private Dimension minimumSize;
	private Dimension userDimension;

	private String updaterPathName = "" ;
	private boolean firstStartCheck;

	/**
	 * True when a check or an install is ongoing
	 */
	private boolean installOngoing = false;
	/**
	 * Specify the content of the manager, used to select the title to display and the updates shown
	 */
	private int updaterType = Updater_undefinedCte;
	// Third party window manager mechanism
	private IPluginWinMgrActions iPluginWinMgrActions = null ;
	private boolean isWinMgrActionsEnabled = false;
	
	// Warning icon to use in case of authentication issue
	private ImageIcon warningIcon = "BIG".equals(Preferences.userRoot().node("stm_microxplorer").get("MX_DISPLAY_SIZE",""))?
			new ImageIcon(IconsList.Auth_Warning.getImage()):
				("MEDIUM".equals(Preferences.userRoot().node("stm_microxplorer").get("MX_DISPLAY_SIZE",""))?
						new ImageIcon(IconsList.Auth_Warning.getImage(STGuiConst.resizeInt(20.0))):
							new ImageIcon(IconsList.Auth_Warning.getImage(STGuiConst.resizeInt(16.0)))); 

	/**
	 * It is appended to the class name to form the requestor key used to replay the install
	 * action.
	 */
	static final private String ACTION_LISTENER_IDENTIFIER = "installButtonListener";
	private String errorMSG = "Error with Auth plugin, please restart";


	/**
	 * Display the Update manager window.
	 * @param parent Listener notified of the dialog signals
	 * @param callerFrame Application frame
	 * @param windowsIcon Icon used for this window
	 * @param updaterType How this instance will be used, defines the title to display and the updates shown
	 * @param iPluginWinMgrActions External window manager, may be null
	 */
	public UpdateManagerDialog(Object parent, Frame callerFrame,
		Image windowsIcon, int updaterType, IPluginWinMgrActions iPluginWinMgrActions ) {

		// The dialog is modeless, so the application frame stays usable while it is open.
		super(callerFrame, "Check Update Manager",false);
		
		// Only types 0 and 5 get a product name appended. Every other type clears the message that
		// is shown when the UserAuth plugin is missing.
		switch(updaterType){
			case Updater_StandardCte:
				this.errorMSG += " STM32CubeMX";
				break;
			case Updater_CubeIdePluginCte:
				this.errorMSG += " STM32CubeIDE";
				break;
			default:
				this.errorMSG = "";
		}

		setIconImage(windowsIcon);
		this.parentFrame = callerFrame;
		this.updatePanelList = new ArrayList<UpdateManagerPanel>();
		this.updaterPathName = System.getProperty("user.home") + "/.stm32cubemx/plugins/updater/";
		this.updaterType = updaterType;
		
		/* get the size of the current screen */
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		/* get the maximum height allowed for the window */
		double maxScreenHeight = Math.round((screenSize.getHeight() * PERCENT_WINDOWS_HEIGHT) / 100);

		// The limit is 90% of the screen height. A 600 px screen gives 540, which is below 580, so
		// the minimum height drops to 480. A 1080 px screen gives 972 and keeps 580.
		if ( maxScreenHeight < CHECK_UPDATE_DIALOG_DEFAULT_HEIGHT) {
			this.minimumSize = new Dimension(CHECK_UPDATE_DIALOG_WIDTH, CHECK_UPDATE_DIALOG_SMALL_HEIGHT);
		} else {
			this.minimumSize = new Dimension(CHECK_UPDATE_DIALOG_WIDTH, CHECK_UPDATE_DIALOG_DEFAULT_HEIGHT);
		}

		log.debug("CHECK_UPDATE_DIALOG_WIDTH: " + CHECK_UPDATE_DIALOG_WIDTH);

		this.userDimension = new Dimension(0,0);
		this.firstStartCheck = true;

		this.callerSignal = new PropertyChangeSupport(this);
		// parent must implement PropertyChangeListener, or this cast throws ClassCastException.
		this.callerSignal.addPropertyChangeListener((PropertyChangeListener)parent);
		// Closing from the title bar does nothing by itself. windowAdapter routes it to
		// closeWindow, which refuses while the Close button is disabled.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(windowAdapter);
		
		//Define windows subObjects
		this.defineWindowsFields();
		//Keep the dialog hidden until the first check
		this.setVisible(false);

		if ( iPluginWinMgrActions != null ){
			this.initExternalWinMgr(iPluginWinMgrActions);
		} else {
			log.debug("SWT winmgr **not** Initialized");
		}
	}

	/**
	 * Start or refresh the decomposition of the window according to the STxml file
	 * @param userPreferencesManager User Interface preferences
	 */
	public void startCheckUpdate(UserPreferencesManager userPreferencesManager,
			ComputerFile computerFile, UpdaterFile updaterFile, java.awt.Frame parentWindowFrame) {
		int width;
		int height;
		int upd = 0;
		boolean invalidSize = false;

		this.userPreferencesMgr = userPreferencesManager;
		// userPreferencesManager must not be null. It is dereferenced here and kept for
		// saveWindowSize and readCheckDate.
		this.updaterPathName = this.userPreferencesMgr.getUpdaterPath(this.updaterPathName);

		if ( this.firstStartCheck ) {
			width = this.userPreferencesMgr.getCheckLibWidth();
			height = this.userPreferencesMgr.getCheckLibHeight();

			/* get the size of the current screen */
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			/* get the maximum height allowed for the window */
			double maxScreenHeight = Math.round((screenSize.getHeight() * PERCENT_WINDOWS_HEIGHT) / 100);

			// On the first call only, a saved size is replaced by the minimum if it is taller than
			// 90% of the screen or smaller than the minimum in either direction. Later calls keep
			// the user's current size.
			if ( maxScreenHeight < height ) {
				invalidSize = true;

			}
			if ( height < this.minimumSize.getHeight() ) {
				invalidSize = true;
			}
			if ( width < this.minimumSize.getWidth() ) {
				invalidSize = true;
			}
			if ( invalidSize ) {
				this.userDimension.setSize(this.minimumSize);
			} else {
				this.userDimension.setSize(width,height);
			}
			this.setPreferredSize(this.userDimension);
			this.revalidate();

			this.pack();
			if ( parentWindowFrame != null ) {
				this.setLocationRelativeTo(parentWindowFrame);
			}

			this.firstStartCheck = false;
		}

		// changeButtonsState(true) also enables Install, so it must run before the next line.
		// Install then stays disabled until an "Update_AtLeastOneSelected" event with true
		// arrives, which installOngoing=false now lets through.
		this.changeButtonsState(true);
		this.installButton.setEnabled(false);
		this.installOngoing = false;

		for (UpdateManagerPanel clUpdatePanel : this.updatePanelList) {
			clUpdatePanel.startCheckUpdate(userPreferencesMgr, computerFile, updaterFile);
			// Each panel status is a bit field. OR-ing them gives one bit per kind of update found
			// in any panel.
			upd |= clUpdatePanel.getUpdateStatus();
		}

		// Update the title when we don't show all information type
		switch(this.updaterType){
			// Keep only STM32Cube MCU packages and embedded software packs updates
			case Updater_EclipsePluginCte:
			case Updater_CubeIdePluginCte:
				// 0x6c keeps bits 0x04, 0x08, 0x20 and 0x40, which getUpdateTitle maps to MCU
				// packages and software packs. For example, upd 0x15 becomes 0x04.
				upd &= 0x6c;
				break;
			// Keep only the updates of the tool itself
			case Updater_MicroBrowserCte:
			case Updater_STM8ConfiguratorCte:
				// 0x11 keeps bits 0x01 and 0x10, which getUpdateTitle maps to the tool name. For
				// example, upd 0x15 becomes 0x11, and type 3 then shows "Updates are available for
				// STMCUFinder."
				upd &= 0x11;
				break;
			default:
		}
		this.presentationLabel.setText("<html><b>" + getUpdateTitle(upd) + "</b>"+
				"<br>" + "<br>" + getLastIntervalString() + "</html>");
		this.setVisible(true);
	}

	private void enableExternalWinMgr(){
		// The switch to the external manager happens only while the dialog is hidden, so a window
		// that Swing is showing is also hidden by Swing. Once set, the flag never goes back to
		// false.
		if (!this.isVisible() && this.iPluginWinMgrActions != null) {
			this.isWinMgrActionsEnabled = true;
		}
	}

	
	public void initExternalWinMgr(IPluginWinMgrActions iPluginWinMgrActions) {
		// Only the first manager is kept and created. Later calls with another manager are
		// ignored.
		if (this.iPluginWinMgrActions == null ) {
			log.debug("initialising SWT winmgr");
			this.iPluginWinMgrActions = iPluginWinMgrActions;
			this.iPluginWinMgrActions.create(this);
		}
	}
	

// ******* Window management ******* 
	
	/**
	 * Visibility change.
	 * @param visible true = visible, false = invisible.
	 */
	@Override
	public void setVisible(boolean visible) {
		PluginView authPlugin = PluginManage.getPlugin("UserAuth");
		if (authPlugin != null) {
			// When loaded, the UserAuth plugin gets task 5 on every show and task 9 on every hide,
			// whichever window manager performs it.
			if (visible) {
				authPlugin.getSpecificTask(5, this);
			} else {
				authPlugin.getSpecificTask(9, this);
			}
		}
		
		this.enableExternalWinMgr();
		
		if (this.isWinMgrActionsEnabled) {
			log.trace("Using external SWT winmgr");
			this.iPluginWinMgrActions.setVisible(this, visible);
		} else {
			log.trace("Using swing");
			super.setVisible(visible);
		}
	}

	/**
	 * Bring window in the front
	 */
	@Override
	public void activateWindow() {
		log.debug("Received activateWindows.");
		this.callerSignal.firePropertyChange("Updater_GetFocus", false, true);
	}

	/**
	 * Close the instance
	 * @return true if close is authorized
	 */
	@Override
	public boolean closeWindow() {
		boolean closeOk = true;
		log.debug("Trying to close windows");
		// The Close button is disabled during a check or an install, so closing is refused until
		// startCheckUpdate enables the buttons again. The null test covers a closing event that
		// arrives before defineWindowsFields has created the button.
		if ((this.closeButton!=null) && (this.closeButton.isEnabled())) {
			this.saveWindowSize();
			this.callerSignal.firePropertyChange("Updater_CloseButton",false,true);
			this.setVisible(false);
		} else {
			log.debug("close windows not authorized while close button not enabled.");
			closeOk = false;
		}
		return closeOk;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		switch(event.getPropertyName()){
			// The new value is cast to boolean, so the sender must pass a Boolean.
			case "Update_AtLeastOneSelected" :
				// Activate the install button only if 
				// an installation is not ongoing
				if(!this.installOngoing) this.installButton.setEnabled((boolean)event.getNewValue());
				// Without the UserAuth plugin no warning icon is shown. With it, the icon stays
				// until task 1 returns true. That cast needs a Boolean result; null or another
				// type throws.
				PluginView authPlugin = PluginManage.getPlugin("UserAuth");
				if(authPlugin == null || 
						(boolean)authPlugin.getSpecificTask(1,false)) {
					this.installButton.setIcon(null);
				} else {
					this.installButton.setIcon(warningIcon);
				}
				break;
			case "EventAuthLogin":
				this.installButton.setIcon(null);
				break;
			case "EventAuthLogout":
				this.installButton.setIcon(warningIcon);
				break;
			case "EventAuthRetigerAction":
				if (event.getNewValue() instanceof String){
					String requestorName = (String)event.getNewValue();
					// This string must equal the one handed to the plugin with task 7 in
					// installButtonListener. Only then is the install replayed here after a
					// successful login.
					if (requestorName.equals(UpdateManagerDialog.class.getName() + ACTION_LISTENER_IDENTIFIER)){
						this.installButtonListener.actionPerformed(new ActionEvent(this,ActionEvent.ACTION_PERFORMED, null));
					}
				}
				break;
			default:
				//Nothing to do.
		}
	}
	
	// ********** GUI Objects actions **********************************************
	
	/**
	 * Define objects to display Text, Buttons and list in the window
	 */
	private void defineWindowsFields() {
		// Create the layered panel of the windows
		this.layerPanel = new JLayeredPane();
		this.layerPanel.setLayout(new BorderLayout());
		
		// Set North Panel : Icon + text labels
		JPanel northPanel = new JPanel();
		northPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		// The image is resolved relative to this class's package.
		this.iconUpdaterLabel = new JLabel(new ImageIcon(UpdateManagerDialog.class.getResource("update_manager.png")));
		northPanel.add(this.iconUpdaterLabel);
		// Add a little space between Updater logo and text
		northPanel.add(Box.createRigidArea(new Dimension(Field_SmallGapCte, 0)));
		this.presentationLabel = new JLabel();
		northPanel.add(this.presentationLabel);
		this.layerPanel.add(northPanel, BorderLayout.NORTH);
		
		// Set center component = Updater Panel wrapping list of files or packages that can be updated.
		this.updateManagerPanel = new UpdateManagerPanel(this, "",this.updaterType);
		// The list holds only this panel. startCheckUpdate and the install listener iterate over
		// it.
		this.updatePanelList.add(this.updateManagerPanel);
		this.layerPanel.add(this.updateManagerPanel, BorderLayout.CENTER);
		
		
		// Set South panel list of buttons
		JPanel southPanel = new JPanel();
		southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		southPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(1,3,5,5));
		this.verifyButton = new JButton ();
		this.verifyButton.setText("Refresh");
		this.verifyButton.setActionCommand("Refresh");
		this.verifyButton.setToolTipText("Refresh list with latest available versions");
		this.verifyButton.addActionListener(this.checkButtonListener);
		buttonPanel.add(this.verifyButton);
		this.installButton = new JButton ();
		this.installButton.setText("Install");
		this.installButton.setActionCommand("Install");
		this.installButton.addActionListener(this.installButtonListener);
		buttonPanel.add(this.installButton);
		this.closeButton = new JButton ();
		this.closeButton.setText("Close");
		this.closeButton.setActionCommand("Close");
		this.closeButton.addActionListener(this.cancelButtonListener);
		buttonPanel.add(this.closeButton);
		southPanel.add(buttonPanel);
		this.layerPanel.add(southPanel, BorderLayout.SOUTH);
		
		// Set the content of the window
		this.setContentPane(this.layerPanel);
		// This keeps the user from resizing below the size chosen in the constructor.
		this.setMinimumSize(this.minimumSize);
		this.setLocationRelativeTo(this.parentFrame);
		this.validate();
	}
	
	/**
	 * Create the title based on the available updates.
	 * @param upd Bit field of the available updates
	 * @return title summarizing the available updates.
	 */
	private String getUpdateTitle(int upd){
		String title="";
		
		/* First case : Everything is UP_TO_DATE
		 * => Return a title mentioning all elements are up-to-date */
		if(upd == 0){
			//All elements are up-to-date
			switch (this.updaterType) {
				// default comes first, but Java still matches cases 3 and 4 below. default applies
				// only to every other type.
				default:
					title = "STM32CubeMX ,STM32Cube MCU packages and embedded software packs are up-to-date.";
					break;
				case Updater_MicroBrowserCte:
					title = "STMCUFinder is up-to-date.";
					break;
				case Updater_STM8ConfiguratorCte:
					title = "STM8CubeMX is up-to-date.";
					break;
			}
		} else {
			//One element at least need to be updated
			/* Second case : One element to update at least
			 * => List the kinds of elements having updates */
			
			title = "Updates are available for ";
			boolean addComma = false;
			// Each kind has two bits, and either one lists it. For example, upd 0x0D with the
			// default type gives "Updates are available for STM32CubeMX, STM32Cube MCU Packages,
			// embedded software packs."
			if (((upd & 1) == 1) ||
					((upd & 0x10) == 0x10)) {
				switch (this.updaterType) {
					default:
						title += "STM32CubeMX";
						break;
					case Updater_MicroBrowserCte:
						title += "STMCUFinder";
						break;
					case Updater_STM8ConfiguratorCte:
						title += "STM8CubeMX";
						break;
				}
				addComma = true;
			}
			if (((upd & 4) == 4) ||
				((upd & 0x20) == 0x20)) {
				if ( addComma ) { title += ","; }
				title += " STM32Cube MCU Packages";
				addComma = true;
			}
			if (((upd & 8) == 8) ||
					((upd & 0x40) == 0x40)) {
				if ( addComma ) { title += ","; }
				title += " embedded software packs";
			}
			title += ".";	
		}
		return title;
	}
	
	/**
	 * Create a display of the interval since last check update action
	 * @return String of the interval since last check update in a human-readable format.
	 */
	private String getLastIntervalString(){
		String retInterval="";
		// Read the actual Date
		Date actualDate = new Date();
		// Read last check date
		Date lastCheckDate = readCheckDate();
		// Determinate interval between the two dates
		Date intervalDate = new Date(actualDate.getTime()-lastCheckDate.getTime());
		// The interval is in milliseconds: 3600000 is one hour and 86400000 is one day. Integer
		// division truncates, so 5400000 ms shows "1 hours" and 172000000 ms shows "1 days". A
		// last check dated in the future gives a negative interval, which falls into the first
		// branch and reads "less than one hour".
		long interval = intervalDate.getTime(); 
		// Create different representation for the interval between the two dates
		// if interval is one day or more, it is shown in days
		// if interval is less than one day, it is shown in hours
		// or as less than one hour
		if(interval<3600000L){
			// Interval is less than one hour
			retInterval = "less than one hour";
		}else if(interval<86400000L){
			// Interval is more than one hours. 
			retInterval = (interval/3600000L) + " hours";
		}else{
			// more one or several days since last check
			retInterval = (interval/86400000L) + " days";
		}
		retInterval = "Update Information was last refreshed " + retInterval + " ago.";
		return retInterval;
	}
	
	/**
	 * Read the date of last check.
	 * @return the date of last check even if not set
	 **/
	private Date readCheckDate() {
		Long checkDate;
		Date lastCheckDate = new Date(0);
		
		try {
			// Read the last check date from the user preferences
			checkDate = this.userPreferencesMgr.getLastCheckDate();
		} catch (Exception ex) {
			// We had some kind of problem...
			log.error(ex.getMessage());
			// Fall back to an invalid value
			checkDate=0L;
		}
		
		// Convert the long value to a date. An invalid value is replaced by 1st January 1970.
		try{
			// The getter returns a Long. If it returns null, unboxing it here throws
			// NullPointerException, and the catch turns that into the epoch. The interval shown
			// then counts days since 1 January 1970.
			lastCheckDate.setTime(checkDate);
		}catch(Exception ex){
			// invalid value has been found
			// Set the Date to 0 in order to have last date set to 1st January 1970
			lastCheckDate.setTime(0);
		}
		
		return lastCheckDate;
	}
	
	/**
	 * change the state of the button 
	 * @param enable activate all buttons at true, unable all buttons at false
	 */
	private void changeButtonsState(boolean enable){
		this.verifyButton.setEnabled(enable);
		this.installButton.setEnabled(enable);
		this.closeButton.setEnabled(enable);
		PluginView authPlugin = PluginManage.getPlugin("UserAuth");
		if(authPlugin == null || 
				(boolean)authPlugin.getSpecificTask(1,false)) {
			this.installButton.setIcon(null);
		} else {
			this.installButton.setIcon(warningIcon);
		}
	}

	/**
	 * Save the window size in the user preferences when it changed.
	 */
	private void saveWindowSize() {
		int width;
		int height;

		if (this.userPreferencesMgr != null ) {
			width = this.getWidth();
			height = this.getHeight();
			// Preferences are written only when the size differs from the one last applied or saved,
			// and nothing is saved before any startCheckUpdate.
			if (((int)this.userDimension.getWidth()!= width) || ((int)this.userDimension.getHeight()!= height)) {
				this.userPreferencesMgr.setCheckLibWidth(width);
				this.userPreferencesMgr.setCheckLibHeight(height);
				this.userPreferencesMgr.save();
				this.userDimension.setSize(width, height);
			}
		}
	}

	//**********************
	// BUTTON ACTION LISTENER
	//********************
	/**
	 * Action listener of the Check button
	 */
	private ActionListener checkButtonListener = new ActionListener() {
		/**
		 * Request a new check of the available updates
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			// Call the composer interface to check update of all elements.
			String updateProperty;
			UpdateManagerDialog.this.saveWindowSize();

			// Types 3 and 4 send "Updater_CheckUpdateDesc". Every other value, including unknown
			// ones, sends "Updater_CheckUpdateFull".
			switch(UpdateManagerDialog.this.updaterType){
				case Updater_StandardCte:
				case Updater_StandAloneCte:
				case Updater_EclipsePluginCte:
				case Updater_CubeIdePluginCte:
					updateProperty = "Updater_CheckUpdateFull";
					break;
				case Updater_MicroBrowserCte:
				case Updater_STM8ConfiguratorCte:
					updateProperty = "Updater_CheckUpdateDesc";
					break;
				default:
					updateProperty = "Updater_CheckUpdateFull";
					break;
			}
			// The old value false differs from every new value sent, so PropertyChangeSupport
			// never drops these events as unchanged. Listeners run synchronously, before the
			// buttons below are disabled.
			UpdateManagerDialog.this.callerSignal.firePropertyChange(updateProperty,false,true);
			// Forbid several actions to be done in parallel (checking and install).
			// Keep the install button disabled until the end of the check
			UpdateManagerDialog.this.installOngoing = true;
			// Disable all buttons until the end of the check
			UpdateManagerDialog.this.changeButtonsState(false);

			UpdateManagerDialog.this.callerSignal.firePropertyChange("AnalyticsEventRequest",Boolean.valueOf(false),5);
		}
	};

	/**
	 * Install the new files and missing file for each element selected
	 */
	private ActionListener installButtonListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent event) {			
			// Get the authentication plugin interface
			PluginView authPlugin = PluginManage.getPlugin("UserAuth");
			boolean ok = false;
			// If there is no authentication, authenticated considered as false
			if (authPlugin!=null) {
				ok = (boolean)authPlugin.getSpecificTask(1,false);
			}
			// Type 3 installs without authentication. Every other type needs the UserAuth plugin
			// to return true for task 1.
			if (ok || (UpdateManagerDialog.this.updaterType == 3)) {
				// Search in each panel if at least one element is Selected
				List<Object> selectedObjectList = new ArrayList<Object>();

				for (UpdateManagerPanel updatePanel : UpdateManagerDialog.this.updatePanelList) {
					selectedObjectList.addAll(updatePanel.getSelectedList());
				}
				
				// If there is at least one element selected, send the list to the engine
				// Then disable all buttons to avoid any conflict
				if (!selectedObjectList.isEmpty()) {
					UpdateManagerDialog.this.saveWindowSize();

					UpdateManagerDialog.this.callerSignal.firePropertyChange("Updater_InstallButton",false,selectedObjectList);
					// installOngoing stays true, which keeps Install disabled on selection
					// changes, until startCheckUpdate resets it.
					UpdateManagerDialog.this.installOngoing = true;
					UpdateManagerDialog.this.changeButtonsState(false);
					UpdateManagerDialog.this.callerSignal.firePropertyChange("AnalyticsEventRequest",Boolean.valueOf(false),6);
				}else {
					// If no element is selected warn user that at least one element should be selected in order to install something
					JOptionPane.showMessageDialog(getParent(), "No update are selected.", "Update Manager", JOptionPane.ERROR_MESSAGE);
				}
			} else if (authPlugin != null){			
				// Error, trying to use authenticated functionality while not being authenticated 
				int retValue = (int)authPlugin.getSpecificTask(15,UpdateManagerDialog.this.getParent());
				// If everything OK (successfully logged)
				if (retValue == 0){
					// Request the plugin to give the action back to this window:
					// on success, propertyChange() is called with the trigger action event
					authPlugin.getSpecificTask(7, UpdateManagerDialog.class.getName() + ACTION_LISTENER_IDENTIFIER);
				}
			} else { 
				// This is reached only when no UserAuth plugin is loaded and the type is not 3.
				JOptionPane.showMessageDialog(getParent(), errorMSG, "User Authentication Manager", JOptionPane.ERROR_MESSAGE);
			}
		}
	};

	/**
	 * Cancelling of the dialog
	 */
	private ActionListener cancelButtonListener = new ActionListener() {
		/**
		 * Save the window size, notify the close and hide the dialog
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			UpdateManagerDialog.this.saveWindowSize();
			UpdateManagerDialog.this.callerSignal.firePropertyChange("Updater_CloseButton",false,true);
			UpdateManagerDialog.this.setVisible(false);
		}
	};

	/**
	 * Listener of the windows. Implement window action such as closing and focus management
	 */
	private WindowAdapter windowAdapter = new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent event) {
			closeWindow();
		}

		@Override
		public void windowActivated(WindowEvent event) {
			activateWindow();
		}
	};


}
