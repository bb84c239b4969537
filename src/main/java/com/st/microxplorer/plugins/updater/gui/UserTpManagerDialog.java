/*
 * Shows a modal dialog for managing the URLs of user-defined embedded software packs, built around
 * a UserTpManagerPanel that holds the list. Events are routed in both directions: callerSignal
 * passes check requests, focus, save and close notices to the owner, and userTpManagerPanelSignal
 * passes check results from the owner down to the panel. The panel reports selection and
 * modification state back through propertyChange, which turns the Remove and OK buttons on or off.
 * OK saves through the panel before hiding, and Cancel, including the close box, asks for
 * confirmation whenever the panel reports unsaved changes.
 */
package com.st.microxplorer.plugins.updater.gui;

import com.st.microxplorer.plugins.updater.xml.UpdaterFile;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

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

public class UserTpManagerDialog extends JDialog implements GuiConstants, PropertyChangeListener {

	static final Logger log = LogManager.getLogger(UserTpManagerDialog.class.getName());

	private static final long serialVersionUID = 1L;

	private static final boolean COLOR_DEBUG = false;

	private static final int USERTP_DIALOG_WIDTH = 640;
	private static final int USERTP_DIALOG_HEIGHT = 400;

	/**
	 * Final minimum size of the dialog, 640 by 400 pixels.
	 */
	private static Dimension MINIMUM_SIZE = new Dimension(USERTP_DIALOG_WIDTH, USERTP_DIALOG_HEIGHT);

	//Dialog
	private static final String DLG_CONFIRM_MSG = "You are about to cancel, all your changes will be lost.\n\rAre you sure you want to cancel ?";

	//==== members ===================================================================
	private Frame parentFrame;
	private JLayeredPane layerPanel;
	private JButton addButton;
	private JButton removeButton;
	private JButton okButton;
	private JButton cancelButton;
	private Dimension defaultSize;

	//==== signaling ===========================================
	private PropertyChangeSupport callerSignal = null;

	private UserTpManagerPanel userTpManagerPanel = null;
	private PropertyChangeSupport userTpManagerPanelSignal = null;

	/**
	 * Not read or written anywhere in this class; modification state is taken from the panel
	 * instead.
	 */
	private boolean modified=false;


	//==================================================================================
	// constructor
	//==================================================================================
	public UserTpManagerDialog(Object parent, Frame parentFrame, Image windowsIcon, int uType,
			UpdaterFile updaterFile) {
		super(parentFrame, "User Defined Packs Manager", true);
		// set the icon for this window
		setIconImage(windowsIcon);

		this.parentFrame = parentFrame;

		callerSignal = new PropertyChangeSupport(this);
		// The parent must implement PropertyChangeListener, or this cast throws
		// ClassCastException.
		callerSignal.addPropertyChangeListener((PropertyChangeListener) parent);

		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// The adapter field is already set here, because instance field initializers run before
		// the constructor body even though the field is declared further down.
		this.addWindowListener(windowAdapter);

		// Taken before defineWindowsFields, which reads it.
		this.defaultSize = parentFrame.getSize();

		defineWindowsFields();
		this.pack();

		//just hide(make it invisible), it is shown when needed
		this.setVisible(false);

		//---------------------------------------------------------
		//just build the hierarchy
		//---------------------------------------------------------

		// the management panel is created when the window is built
		if( this.userTpManagerPanel != null) {
			userTpManagerPanelSignal = new PropertyChangeSupport(this);
			userTpManagerPanelSignal.addPropertyChangeListener(userTpManagerPanel);
		}
	}

	//==================================================================================
	// management of events
	//==================================================================================
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		// Each known event name is routed to one target; anything else is only logged at debug
		// level.
		switch( evt.getPropertyName() ) {

		case "UserTp_Check":
			// The same event object is passed on, so the owner sees the original source, name and
			// values.
			callerSignal.firePropertyChange(evt);
			break;

		case "UserTp_Result":
			if( userTpManagerPanelSignal != null)
				userTpManagerPanelSignal.firePropertyChange(evt);
			break;

		case "UserTp_AtLeastOneRemoveSelected":
			// A non-Boolean new value is ignored and leaves the button state as it was.
			if( evt.getNewValue() instanceof Boolean) {
				boolean value = ((Boolean)evt.getNewValue()).booleanValue();
				removeButton.setEnabled( value);
			}
			break;

		case "UserTp_AtLeastOneModification":
			if( evt.getNewValue() instanceof Boolean) {
				boolean value = ((Boolean)evt.getNewValue()).booleanValue();
				okButton.setEnabled( value);
			}
			break;

		default:
			log.debug("Unsupported property : " + propertyName);
			break;
		}
	}

	//==================================================================================
	// start user tp check
	//==================================================================================
	public void startCheckUserTp() {
		// The check is started before the dialog is shown, because the modal setVisible call below
		// blocks until the dialog is hidden.
		if( userTpManagerPanel != null)
			userTpManagerPanel.startCheckUserTp();

		//just show the dialog
		this.setVisible(true);
	}

	//==================================================================================
	// close windows  (X)
	//==================================================================================
	private WindowAdapter windowAdapter = new WindowAdapter() {
		@Override
		public void windowClosing(WindowEvent e) {
			// Closing reuses the Cancel button's logic through doClick, so the confirmation and
			// the close notice behave exactly as for a click.
			log.debug( "Trying to close windows");
			//can close windows only if close button is enabled
			if( cancelButton != null && cancelButton.isEnabled()) {
				cancelButton.doClick();
			}
			else {
				log.debug( "close windows not authorized while close button not enabled.");
			}
		}

		@Override
		public void windowActivated(WindowEvent e) {
			// Fires on every activation; old and new values differ, so the event is never
			// suppressed.
			callerSignal.firePropertyChange("Updater_GetFocus", false, true);
		}
	};

	//==================================================================================
	// definition of Windows fields
	//==================================================================================
	private void defineWindowsFields() {

		//build default layered pane
		this.layerPanel = new JLayeredPane();
		layerPanel.setLayout(new BorderLayout());

		this.layerPanel.add( defineTopPanel(), BorderLayout.NORTH);
		// The panel is created and stored here, which is why the constructor can only wire
		// userTpManagerPanelSignal after this method returns.
		this.layerPanel.add( userTpManagerPanel = new UserTpManagerPanel(this), BorderLayout.CENTER);
		this.layerPanel.add( defineBottomPanel(), BorderLayout.SOUTH);


		//---------------------------------------------------------
		//set min size and location
		//---------------------------------------------------------
		this.setMinimumSize( this.defaultSize);

		this.setLocationRelativeTo(parentFrame);

		// Replaces the minimum set from the parent's size above, so 640 by 400 is the minimum that
		// remains.
		this.setMinimumSize( MINIMUM_SIZE);

		this.validate();

		//just replace Main panel
		this.setContentPane(layerPanel);

	}

	//==================================================================================
	// Create top Panel
	//==================================================================================
	private JPanel defineTopPanel() {
		JPanel topPanel = new JPanel();
		topPanel.setLayout(new GridBagLayout());
		GridBagConstraints gridConstraint = new GridBagConstraints();

		gridConstraint.gridy = 0;
		gridConstraint.gridx=0;
		gridConstraint.insets = new Insets(5, 5, 5, 5);
		gridConstraint.fill = GridBagConstraints.NONE;
		gridConstraint.weightx = 0;
		gridConstraint.anchor = GridBagConstraints.CENTER;
		// The icon is looked up relative to NewLibManagerDialog's class, not this one.
		JLabel iconLabel = new JLabel( new ImageIcon( NewLibManagerDialog.class.getResource("update_newlib.png")));
		topPanel.add(iconLabel, gridConstraint);

		gridConstraint.gridx++;
		gridConstraint.weightx = 0;
		//setup rigid area
		topPanel.add(Box.createRigidArea(new Dimension(Field_SmallGapCte,0)), gridConstraint);

		gridConstraint.gridx++;
		JLabel  presentationLabel = new JLabel();
		presentationLabel.setText("<html><b>Manage Urls for user defined embedded software packs</b>" +
				"<br></html>");
		topPanel.add(presentationLabel, gridConstraint);

		gridConstraint.gridx++;
		// Only the trailing glue gets extra width, so the icon and title stay packed on the left.
		gridConstraint.weightx = 1;
		gridConstraint.fill = GridBagConstraints.HORIZONTAL;
		topPanel.add( Box.createHorizontalGlue(), gridConstraint);

		return topPanel;
	}

	//==================================================================================
	// Create bottom Panel
	//==================================================================================
	private JPanel defineBottomPanel() {
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new GridBagLayout());

		JPanel buttonPanel = new JPanel();
		// One row of four equal cells with 5 pixel gaps, so all four buttons share the width of
		// the widest.
		buttonPanel.setLayout(new GridLayout(1,4,5,5));

		//---------------------------------------------------------
		//plance gbl constraint
		GridBagConstraints gbc = new GridBagConstraints();
		int xBtn=0;

		//and place it
		gbc.gridy = 0;
		gbc.gridx = xBtn;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		// Glue in column 0 with weight 1 takes all extra width and pushes the buttons to the
		// right.
		bottomPanel.add(Box.createHorizontalGlue(), gbc);
		//---------------------------------------------------------

		//add Button
		addButton = new JButton();
		addButton.setText("New");
		addButton.setToolTipText("Create a new ThirdParties definition");
		addButton.addActionListener(addButtonListener);
		buttonPanel.add(addButton);

		//remove Button
		removeButton = new JButton();
		removeButton.setText("Remove");
		removeButton.setToolTipText("Remove selected ThirdParties definitions");
		removeButton.addActionListener(removeButtonListener);
		buttonPanel.add(removeButton);

		//ok Button
		okButton = new JButton();
		okButton.setText("OK");
		okButton.addActionListener(okButtonListener);
		buttonPanel.add(okButton);

		//cancel button
		cancelButton = new JButton();
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(cancelButtonListener);
		buttonPanel.add(cancelButton);

		//---------------------------------------------------------
		//plance gbl constraint
		xBtn++;
		gbc.gridx = xBtn;
		// The same constraints object is reused; the button group gets no extra width and keeps
		// its preferred size.
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;

		//and place it
		bottomPanel.add(buttonPanel, gbc);

		return bottomPanel;
	}

	//add appropriate listener
	private ActionListener removeButtonListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent event) {
			log.debug("Remove button");
			if( userTpManagerPanel != null)
				userTpManagerPanel.removeSelectedItems();
		}
	};

	private ActionListener addButtonListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent event) {
			log.debug("Add button");
			if( userTpManagerPanel != null)
				userTpManagerPanel.addNewTpEntry();
		}
	};

	private ActionListener okButtonListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent event) {
			log.debug("Ok button");

			//try to save modification before leaving window
			if( userTpManagerPanel != null) {
				// The panel's result decides only whether the owner is told about a change; the
				// dialog is hidden either way.
				if( userTpManagerPanel.save()) {
					//case modification are valid, we need to validate them
					callerSignal.firePropertyChange("UserTp_Modified", false, true);
				}
			}

			setVisible(false);
		}
	};


	private ActionListener cancelButtonListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent event) {

			boolean cancelConfirmed = true;

			// check if some modification has been made
			if( userTpManagerPanel != null && userTpManagerPanel.isModified()) {
				// Asked only when the panel reports changes; an unmodified list closes at once.
				int selection = JOptionPane.showConfirmDialog( getParent(), DLG_CONFIRM_MSG,
						"User Defined Packs Manager", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				// Choosing No or closing the confirmation box keeps the dialog open.
				if( selection == JOptionPane.YES_OPTION) {
					cancelConfirmed = true;
				}
				else {
					cancelConfirmed = false;
				}
			}

			// always report modification event
			callerSignal.firePropertyChange("UserTpDialog_CloseButton", null, userTpManagerPanel != null && userTpManagerPanel.isModified());

			//if confirmed we can close
			if (cancelConfirmed) {
				setVisible(false);
			}
		}
	};
}
