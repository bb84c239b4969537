/*
 * Shows a modal "Connection & Updates" dialog whose tabs edit updater settings and proxy
 * parameters, plus a myST tab for the standard updater type only. Two PropertyChangeSupport
 * channels are used: localSignal carries events from the proxy tab back into this dialog, and
 * callerSignal reports to the owner passed in as parent. Callers set the MCU state, then call
 * newSettings, which reloads preferences into the tabs and blocks on the modal window until OK,
 * Cancel or the close box hides it. OK and Cancel are reported to the owner as property change
 * events, never as return values.
 */
package com.st.microxplorer.plugins.updater.gui;

import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This dialog holds the updater connection and update settings.
 *
 */
@SuppressWarnings("nls")
public class UpdaterSettingDialog extends JDialog implements GuiConstants, EngineConstants,
        ActionListener, PropertyChangeListener {

    static final Logger log = LogManager.getLogger(UpdaterSettingDialog.class.getName());

    private static final long serialVersionUID = -1161200647580096077L;

    private static final String TITLE_WINDOWS = "Connection & Updates"; //$NON-NLS-1$

    /**
     * Kept only so the dialog can be centred on its owner frame.
     */
    private Frame parentFrame;

    private JTabbedPane tabPanel;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Tab components are created once in defineWindowsFields and reused for each later showing of
     * the dialog.
     */
    private SettingChoiceTab settingChoiceDisplay;
    private ProxyChoiceTab proxyChoiceDisplay;
    private MystTab MySTDisplay;

    /**
     * Listener is the caller object; localSignal is handed to the proxy tab so its events reach
     * propertyChange here.
     */
    private PropertyChangeSupport callerSignal;
    private PropertyChangeSupport localSignal;

    /**
     * Decides whether the myST tab is built; it is fixed for the life of the dialog.
     */
    private int updaterType;

    /**
     * Read only by newSettings, so setMcuLoadedState must be called before it to take effect.
     */
    private boolean mcuIsLoaded = false;

    public UpdaterSettingDialog(Object parent, Frame frame, Image windowsIcon, int uType) {
        super(frame, TITLE_WINDOWS, true);
        // set the icon for this window
        setIconImage(windowsIcon);

        this.parentFrame = frame;
        this.updaterType = uType;

        this.localSignal = new PropertyChangeSupport(this);
        this.localSignal.addPropertyChangeListener(this);

        this.callerSignal = new PropertyChangeSupport(this);
        // The parent must implement PropertyChangeListener, otherwise this cast throws
        // ClassCastException during construction.
        this.callerSignal.addPropertyChangeListener((PropertyChangeListener) parent);

        // Closing by the title bar is handled by the listener below, so the owner is told about a
        // cancel exactly as if Cancel was pressed.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                callerSignal.firePropertyChange("Updater_CancelButton", false, true);
                setVisible(false);
            }
        });

        this.setMinimumSize(new Dimension(UpdaterSettings_Width, UpdaterSettings_Height));

        this.setLocationRelativeTo(parentFrame);

        defineWindowsFields();

        this.pack();
    }

    /**
     * Update loaded user Properties before displaying the window.
     */
    public void newSettings(UserPreferencesManager aimPreferencesManager, int tabIndex) {

        // update user preferences
        try {
            // A failed reload is only logged; the tabs are then filled from whatever the manager
            // already holds.
            aimPreferencesManager.reload();
        } catch (Exception e1) {
            log.error(e1.getMessage());
        }

        settingChoiceDisplay.updateSettings(aimPreferencesManager, mcuIsLoaded);
        proxyChoiceDisplay.updateSettings(aimPreferencesManager);

        // display the correct tab
        if (tabIndex >= 0 && tabIndex < tabPanel.getComponentCount()) {
            tabPanel.setSelectedIndex(tabIndex);
        }

        // display the window
        this.setVisible(true);
    }

    public void setMcuLoadedState(boolean mcuLoaded){
        mcuIsLoaded = mcuLoaded;
    }


    /**
     * Same bounds check as newSettings, but it only switches tabs and does not show the dialog.
     */
    public void displayTab(int tabId) {
        // display the correct tab
        if (tabId >= 0 && tabId < tabPanel.getTabCount()) {
            tabPanel.setSelectedIndex(tabId);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();

        // A save status of 0 means the settings could not be saved, so the check is not forwarded
        // and the busy cursor is put back to default.
        if (propertyName.equals("Updater_CheckConnection")) {
            int saveStatus = settingChoiceDisplay.save();
            if(saveStatus != 0) {
                this.callerSignal.firePropertyChange("Updater_CheckConnection", false, true);
            }
            else {
                SwingUtilities.getRootPane(this).setCursor(Cursor.getDefaultCursor());
            }
        }

        //just forward the notification
        if (propertyName.equals("Updater_CheckConnectionNotify")) {
            this.callerSignal.firePropertyChange("Updater_CheckConnectionNotify", evt.getOldValue(), evt.getNewValue());
        }
        return;
    }

    /**
     * OK first saves the settings tab, then the proxy tab, and only when both succeed is the owner
     * notified and the dialog hidden; any failure leaves it open for correction.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();
        boolean needCheckRepository = false;

        if (cmd.equals("OK")) { //$NON-NLS-1$
            int saveStatus = settingChoiceDisplay.save();
            if (saveStatus != 0) {
                // Status 3 asks the owner to check the repository again after OK.
                if(saveStatus == 3) {
                    needCheckRepository = true;
                }

                boolean proxySaveStatus = proxyChoiceDisplay.save();
                if(proxySaveStatus) {
                    // Old value 0 boxes to an Integer and new value to a Boolean, so the two never
                    // compare equal and the event always fires, with the new value carrying the
                    // repository-check flag.
                    this.callerSignal.firePropertyChange("Updater_OkButton",0, needCheckRepository);
                    this.setVisible(false);
                }
            }
        } else if (cmd.equals("Cancel")) { //$NON-NLS-1$
            this.callerSignal.firePropertyChange("Updater_CancelButton", false, true);
            this.setVisible(false);
        }  else {
            log.debug("Unhandled actionEvent " + cmd);
        }
    }

    /**
     * Create windows fields and position them
     */
    private void defineWindowsFields() {

        this.setLayout(new BorderLayout());

        // definition of bottom button panel
        JPanel bottomButtonPanel = new JPanel();
        bottomButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        // definition of OK button
        okButton = new JButton("OK"); // $NON-NLS-1$
        okButton.setText("OK");
        okButton.setActionCommand("OK");
        okButton.addActionListener(this);
        bottomButtonPanel.add(okButton);

        // definition of Cancel button
        cancelButton = new JButton("Cancel"); // $NON-NLS-1$
        cancelButton.setText("Cancel");
        cancelButton.setActionCommand("Cancel");
        cancelButton.addActionListener(this);
        // Lets Cancel be clicked even when a focused field has an input verifier that would reject
        // the focus change.
        cancelButton.setVerifyInputWhenFocusTarget(false);
        bottomButtonPanel.add(cancelButton);

        // On change la taille des boutons pour qu'ils soient egaux.
        if ("Cancel".length() > "OK".length()) { //$NON-NLS-1$ //$NON-NLS-2$
            okButton.setPreferredSize(cancelButton.getPreferredSize());
        } else {
            cancelButton.setPreferredSize(okButton.getPreferredSize());
        }

        this.add(bottomButtonPanel, BorderLayout.SOUTH);

        // add the tab definitions
        tabPanel = new JTabbedPane();

        // the first tab to set the updater connections
        settingChoiceDisplay = new SettingChoiceTab(this.updaterType);
        tabPanel.addTab("Updater Settings", settingChoiceDisplay);

        // the tab to set connections proxy
        proxyChoiceDisplay = new ProxyChoiceTab(this.localSignal);
        tabPanel.addTab("Connection Parameters", proxyChoiceDisplay);


        // The myST tab exists only for the standard updater type, so the tab count and valid tab
        // indexes depend on uType.
        if( this.updaterType == Updater_StandardCte) {
            // the myST tab
            MySTDisplay = new MystTab();
            tabPanel.addTab("myST", MySTDisplay);
        }

        this.add(tabPanel, BorderLayout.CENTER);
    }
}
