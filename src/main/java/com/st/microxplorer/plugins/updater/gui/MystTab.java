/*
 * Builds a panel with wrapping explanatory text and one button. The button's label and click
 * action follow results from the plugin looked up as UserAuth. A click asks that plugin's task 1
 * for a Boolean and invokes task 3 when it is true, otherwise task 10 with true. The label is
 * refreshed at build time, each time the panel is shown, and on EventAuthLogin and EventAuthLogout
 * property changes. When the plugin lookup returns null, clicks do nothing and labels are chosen
 * as if isRememberMeChecked were false.
 */
package com.st.microxplorer.plugins.updater.gui;

import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Hosts the myST tab UpdaterPanel.
 * 
 */
@SuppressWarnings("serial")
public class MystTab extends JPanel implements GuiConstants, PropertyChangeListener {

	/** LOGGER */
	static final Logger log = LogManager.getLogger(MystTab.class.getName());

	/**
	 * Text block, so the common leading indentation is stripped and the text ends with a newline.
	 */
	private static final String MSG = """
			Downloading software components from st.com requires myST login information.
			This information can be stored for use in future STM32CubeMX sessions.
			""";
	private static final String ENTER_BUTTON_MSG = "Enter myST account information";
	private static final String CLEAR_BUTTON_WITHRM_MSG = "Clear myST account information from this computer";
	private static final String CLEAR_BUTTON_WITHOUTRM_MSG = "Clear myST account information for this session";

	private JButton myStButton;
	private JButton clearButton;
	
	/**
	 * Constructor
	 */
	public MystTab() {

		defineWindowsFields();
	}

	/**
	 * Define the myST login & authentication windows
	 */
	private void defineWindowsFields() {

	    final JPanel northPanel = new JPanel();
	    northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));
	        
	    //Add small vertical gap between elements or inter panel
		northPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
	    
		// Add the sub panel
		northPanel.add(createSubPanel());
		
		//Add small vertical gap between elements or inter panel
		northPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
				
		// Final assembly
		this.setLayout(new BorderLayout());
		this.add(northPanel, BorderLayout.NORTH);
	}

	private JPanel createSubPanel() {
		final JPanel subPanel = new JPanel();
		subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.Y_AXIS));
		subPanel.setBorder(BorderFactory.createTitledBorder(""));
			
		//Add small vertical gap between elements or inter panel
		subPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
			
		JPanel tmpPanel;

		tmpPanel = new JPanel();
		tmpPanel.setLayout(new BoxLayout(tmpPanel, BoxLayout.Y_AXIS));
		tmpPanel.setAlignmentX(LEFT_ALIGNMENT);
		tmpPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
		// A read-only, borderless text area with word wrap serves as a multi-line label that wraps
		// to the panel width.
		JTextArea myStLabel = new JTextArea(MSG);
		myStLabel.setWrapStyleWord(true);
		myStLabel.setLineWrap(true);
		myStLabel.setEditable(false);
		myStLabel.setBorder(BorderFactory.createEmptyBorder());
		myStLabel.setAlignmentX(LEFT_ALIGNMENT);
		tmpPanel.add(myStLabel);

		//Add small vertical gap between elements or inter panel
			tmpPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
			
		myStButton = new JButton(ENTER_BUTTON_MSG);
		myStButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		myStButton.addActionListener(myStListener);

		clearButton = new JButton(CLEAR_BUTTON_WITHOUTRM_MSG);
		clearButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		clearButton.addActionListener(myStListener);
				
		// Must run after myStButton exists, since alternateButtons sets its text.
		updateButtonsStatus();

		tmpPanel.add(myStButton);

		//Add small vertical gap between elements or inter panel
		tmpPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
		
		//Final assembly		
		subPanel.add(tmpPanel);

		//Add small vertical gap 
		subPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
			
		return subPanel;
	}

	/**
	 * ActionListener for the myST login button.
	 */
	private final ActionListener loginListener = event -> {

		final PluginView authPlugin = PluginManage.getPlugin("UserAuth");
		if (authPlugin != null) {
			authPlugin.getSpecificTask(10, true);
		}
	};

	/**
	 * ActionListener for the myST login/logout button.
	 */
	private final ActionListener myStListener = event -> {

		// The Boolean from task 1 picks the action: true invokes task 3, false invokes task 10
		// with true. Task 1 must return a non-null Boolean because the result is unboxed.
		final PluginView authPlugin = PluginManage.getPlugin("UserAuth");
		if (authPlugin != null) {
			if ((Boolean) authPlugin.getSpecificTask(1, false)) {
				authPlugin.getSpecificTask(3, false);
			} else {
				authPlugin.getSpecificTask(10, true);
			}
		}
	};

	/**
	 * Passes this panel to the plugin as task 5 before showing and as task 9 before hiding, and
	 * refreshes the label from task 1 when shown; all plugin calls come before super.setVisible.
	 */
	@Override
	public void setVisible(final boolean visible) {

		final PluginView authPlugin = PluginManage.getPlugin("UserAuth");
		if (authPlugin != null) {
			if (visible) {
				authPlugin.getSpecificTask(5, this);
				// Set the myst button display
				alternateButtons((Boolean) authPlugin.getSpecificTask(1, false));
			} else {
				authPlugin.getSpecificTask(9, this);
			}
		}
		super.setVisible(visible);
	}
	
	/**
	 * Sets the label from the event name alone without asking task 1 again; other property names
	 * are ignored.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent evt) {

		switch (evt.getPropertyName()) {
		case "EventAuthLogin":
			alternateButtons(true);
			break;

		case "EventAuthLogout":
			alternateButtons(false);
			break;

		default:
			break;
		}
	}

	private void updateButtonsStatus() {
		
		final PluginView authPlugin = PluginManage.getPlugin("UserAuth");
		if (authPlugin != null) {
			alternateButtons((Boolean) authPlugin.getSpecificTask(1, false));
		}
	}
	
	/**
	 * When not authenticated the label reads the enter text. When authenticated, it reads the
	 * clear-from-this-computer text if task 16 returns true, else the clear-for-this-session text.
	 * Example: authenticated true with no plugin found leaves isRememberMeChecked false, so the
	 * session text is shown.
	 */
	private void alternateButtons(final boolean authenticated) {
		
		String buttonText;
		
		final PluginView authPlugin = PluginManage.getPlugin("UserAuth");
		boolean isRememberMeChecked = false;
		if (authPlugin != null) {
			isRememberMeChecked = (boolean) authPlugin.getSpecificTask(16, null);
		}
		
		if(authenticated) {
			if(isRememberMeChecked) {
				buttonText = CLEAR_BUTTON_WITHRM_MSG;
			}else {
				buttonText = CLEAR_BUTTON_WITHOUTRM_MSG;
			}
		}else {
			buttonText = ENTER_BUTTON_MSG;
		}
		
		myStButton.setText(buttonText);
	}
}
