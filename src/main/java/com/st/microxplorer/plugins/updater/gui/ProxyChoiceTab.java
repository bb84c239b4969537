package com.st.microxplorer.plugins.updater.gui;

import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeSupport;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GUI display to chose proxy
 */
public class ProxyChoiceTab extends JPanel implements GuiConstants, EngineConstants, ActionListener {

  static final Logger log = LogManager.getLogger(ProxyChoiceTab.class.getName());
  /** Use for color debug */
  private static final boolean COLOR_DEBUG = false;
  /** Serial Version ID */
  private static final long serialVersionUID = 4487261399895758673L;
  /** Proxy test INIT state */
  private static final int PROXY_TEST_NOT_INIT = -1;

  /**
   * Main panel: Manual proxy setting sub panel
   */
  private JPanel manualSettingPanel;
  /**
   * Main panel: Authentication sub panel
   */
  private JPanel proxyAuthPanel;
  private JPanel recommendationPanel;

  /** Proxy Type Selection JRadio Button: No Proxy mode */
  private JRadioButton noProxyRadioButton;

  /** Proxy Type Selection JRadio Button: Use System Proxy Parameters */
  private JRadioButton systemProxyRadioButton;

  /** Proxy Type Selection JRadio Button: Manual Configuration of Proxy Server */
  private JRadioButton manualProxyRadioButton;

  /** Manual Proxy configuration: The 'Check Connection' button. */
  private JButton checkServerButton;

  private JCheckBox authSelectCheckBox;
  private JCheckBox rememberAuthSettingsCheckBox;

  /** Manual Proxy configuration: The labels and panels **/
  private JLabel httpProxyNameLabel;
  private JLabel httpProxyPortLabel;
  private JLabel authLogginLabel;
  private JLabel authPasswordLabel;
  /** Manual Proxy configuration: The proxy setting fields **/
  private JTextField httpProxyNameText;
  private JTextField httpProxyPortText;
  private JTextField authLogginText;
  private JPasswordField authPasswordField;

  private ImageIcon checkOkIcon;
  private ImageIcon checkFailIcon;
  /**
   * Signal the tabbed page parent it has changed
   */
  private PropertyChangeSupport callerSignal;
  /**
   * Set by updateSettings and null before that.
   */
  private UserPreferencesManager userPreferenceMgr;

  /**
   * remember in memory whether authentication settings have been modified
   */
  private String authLogin = "";
  private String authPassword = "";
  /**
   * Baselines for change detection: the key listener compares the text fields against these and
   * against the login and password values.
   */
  private String proxyName = "";
  private String proxyPort = "";

  /** result of last check connection */
  private int proxyTest = PROXY_TEST_NOT_INIT;
  /** preference value of the last connection check status */
  private int startProxyCheck = 0;
  /**
   * Set when a check is started and cleared by the next updateCheckButtonStatus call.
   */
  private volatile boolean checkConnectionOngoing = false;

  /**
   * The caller receives "Updater_CheckConnection" when a check is requested and
   * "Updater_CheckConnectionNotify" with its outcome.
   */
  public ProxyChoiceTab(PropertyChangeSupport caller) {
    this.callerSignal = caller;
    // Preload test results icon
    checkOkIcon = new ImageIcon(IconsList.ConfigOK.getImage(STGuiConst.resizeInt(16.0)));
    checkFailIcon = new ImageIcon(IconsList.ConfigIssue.getImage(STGuiConst.resizeInt(16.0)));
    // Load win parameters
    defineWindowsFields();
    // recommendationPanel only exists after defineWindowsFields, so hiding it must come after that
    // call.
    recommendationPanel.setVisible(false);
  }

  /**
   * Push back data to GUI
   * 
   * @param userPreferencesManager
   */
  public void updateSettings(UserPreferencesManager userPreferencesManager) {
    userPreferenceMgr = userPreferencesManager;

    // Update radio button for proxy type at startup
    Integer value = userPreferenceMgr.getProxyType();
    // Values other than 0, 1 and 2 leave the radio buttons and panels in their previous state.
    switch (value.intValue()) {
    case ProxyType_NoProxyCte:
      noProxyRadioButton.setSelected(true);
      manualSettingPanelEnable(false);
      authSettingPanelEnable(false);
      break;
    case ProxyType_SystemProxyCte:
      systemProxyRadioButton.setSelected(true);
      manualSettingPanelEnable(false);
      authSettingPanelEnable(true);
      break;
    case ProxyType_ManualProxyCte:
      manualProxyRadioButton.setSelected(true);
      manualSettingPanelEnable(true);
      authSettingPanelEnable(true);
      break;
    default:
      break;
    }

    // Update Http proxy settings
    recommendationPanel.setVisible(false);
    proxyName = userPreferenceMgr.getProxyHostname(); // Read from the last save
    proxyPort = userPreferenceMgr.getProxyPort();
    this.httpProxyNameText.setText(proxyName);
    this.httpProxyPortText.setText(proxyPort);

    // Update authentication panel
    // Update check button for authentication
    value = userPreferencesManager.getProxyAuthentication();
    switch (value.intValue()) {
    case ProxyAuth_NoAuthCte:
      authSelectCheckBox.setSelected(false);
      authSettingFieldEnable(false);
      break;
    case ProxyAuth_UserAuthCte:
      authSelectCheckBox.setSelected(true);
      // Relies on the proxy type switch above having set the auth panel's enabled state. With type
      // 0 the fields stay disabled even though the checkbox is ticked.
      this.authSettingFieldEnable(this.authSelectCheckBox.isSelected() && proxyAuthPanel.isEnabled());
      break;
    default:
      break;
    }

    value = userPreferencesManager.getRememberCredentials();
    switch (value.intValue()) {
    case RememberAuth_NoCte:
      this.rememberAuthSettingsCheckBox.setSelected(false);
      break;
    case RememberAuth_YesCte:
      this.rememberAuthSettingsCheckBox.setSelected(true);
      break;
    default:
      break;
    }
    authLogin = userPreferencesManager.getUserLogin();
    authPassword = userPreferencesManager.getUserPassword();

    // Update 'Check' button for acceptability of settings.
    startProxyCheck = userPreferencesManager.getProxyConnectionStatus();
    this.authLogginText.setText(authLogin);
    this.authPasswordField.setText(authPassword);
    // While a check is ongoing, this call reports startProxyCheck as the check result and may show
    // the recommendation.
    updateCheckButtonStatus(startProxyCheck);
    checkServerButton.setEnabled(true);
    // The tab must already sit inside a root pane here, because getRootPane returns null
    // otherwise.
    SwingUtilities.getRootPane(this).setCursor(Cursor.getDefaultCursor());
  }

  /**
   * Save settings through the preferences manager
   * 
   * @return true
   */
  public boolean save() {
    // updateSettings must have run first, as it sets userPreferenceMgr. The radio buttons share
    // one ButtonGroup, so at most one of these three branches writes the type. With none selected,
    // the stored type is left as it was.
    if (noProxyRadioButton.isSelected()) {
      userPreferenceMgr.setProxyType(ProxyType_NoProxyCte);
    }
    if (systemProxyRadioButton.isSelected()) {
      userPreferenceMgr.setProxyType(ProxyType_SystemProxyCte);
    }
    if (manualProxyRadioButton.isSelected()) {
      userPreferenceMgr.setProxyType(ProxyType_ManualProxyCte);
    }
    userPreferenceMgr.setProxyHostName(httpProxyNameText.getText());
    userPreferenceMgr.setProxyPort(httpProxyPortText.getText());
    // Setting: use a proxy server to connect to a server.
    userPreferenceMgr.setProxyUse(1);

    if (authSelectCheckBox.isSelected()) // If the authentication checkbox is selected,
    {// then Set use an authentication to this proxy server to YES.
      userPreferenceMgr.setProxyAuthentication(ProxyAuth_UserAuthCte); // Activated
    } else {// Else, Set use an authentication to this proxy server to
            // NO.
      userPreferenceMgr.setProxyAuthentication(ProxyAuth_NoAuthCte); // Not Activated
    }
    if (this.rememberAuthSettingsCheckBox.isSelected()) {
      userPreferenceMgr.setRememberCredentials(RememberAuth_YesCte);
    } else {
      userPreferenceMgr.setRememberCredentials(RememberAuth_NoCte);
    }
    String pwd;
    try {
      // On any failure the password is stored as an empty string.
      pwd = new String(authPasswordField.getPassword());
    } catch (Exception ex) {
      pwd = "";
    }
    userPreferenceMgr.setUserLogin(authLogginText.getText());
    userPreferenceMgr.setUserPassword(pwd);
    // proxyTest is stored as it stands, so PROXY_TEST_NOT_INIT is saved if no status has been
    // shown yet.
    userPreferenceMgr.setProxyConnectionStatus(proxyTest);
    userPreferenceMgr.save();
    // Always true, so the caller never blocks the page change.
    return true; // OK to change current page
  }

  /**
   * Define action on radio button, checkbox and button events
   * 
   * @param actionEvent
   */
  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    // The strings compared here must stay equal to the action commands set on the buttons and
    // checkboxes. "Remember my Credentials" has no branch and only logs.
    String actionName = actionEvent.getActionCommand();
    // Proxy TYPE selection: enable corresponding panels
    if (actionName.equals("No Proxy")) {
      manualSettingPanelEnable(false);
      authSettingPanelEnable(false);
      // Force update of the Check button accordingly since parameters
      // may no longer valid
      updateCheckButtonStatus(ProxyTest_FailCte);
    } else if (actionName.equals("Use System Proxy Parameters")) {
      manualSettingPanelEnable(false);
      authSettingPanelEnable(true);
      // Force update of the Check button accordingly since parameters
      // may no longer valid
      updateCheckButtonStatus(ProxyTest_FailCte);
    } else if (actionName.equals("Manual Configuration of Proxy Server")) {
      manualSettingPanelEnable(true);
      authSettingPanelEnable(true);
      // Force update of the Check button accordingly since parameters
      // may no longer valid
      updateCheckButtonStatus(ProxyTest_FailCte);
    } else if (actionName.equals("Require Authentication")) {
      // Re-applies the panel state so the credential fields follow the checkbox's new selection.
      authSettingPanelEnable(true);
      // Force update of the Check button accordingly since parameters
      // may no longer valid
      updateCheckButtonStatus(ProxyTest_FailCte);
      // Proxy internal parameters
    } else if (actionName.equals("Check Connection")) {
      // The button and the default cursor are restored only in updateSettings, so the parent must
      // call it back once the check ends.
      checkServerButton.setEnabled(false);
      // The current field values are written to the preferences first, with the current proxyTest
      // as the connection status.
      save(); // make sur all parameters are known
      SwingUtilities.getRootPane(this).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      // Save to preferences manager , issue check connection
      checkConnectionOngoing = true;
      this.recommendationPanel.setVisible(false);
      // false to true always differs, so this event is always delivered.
      callerSignal.firePropertyChange("Updater_CheckConnection", false, true);
    } else {
      log.debug("Unhandled actionEvent " + actionName);
    }
  }

  /**
   * Sub-panels are stacked top to bottom with small rigid gaps. The stack sits in NORTH, so it
   * keeps its preferred height.
   */
  private void defineWindowsFields() {
    // ********************************
    // Define the main panel
    // ********************************
    JPanel northPanel = new JPanel();
    northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));

    // [Sub-panel ProxyTypeSubPanel]
    northPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
    northPanel.add(createProxyTypeSubPanel());
    northPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
    // [Sub-panel ProxySettingsSubPanel]
    this.manualSettingPanel = createProxySettingsSubPanel();
    northPanel.add(this.manualSettingPanel);
    northPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
    // [Sub-panel ProxyAuthSubPanel]
    this.proxyAuthPanel = createProxyAuthSubPanel();
    northPanel.add(this.proxyAuthPanel);
    northPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
    // [Sub-panel CheckConnectionSubPanel]
    northPanel.add(createCheckConnectionSubPanel());

    northPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
    // Set the main panel and sub panels layout to BorderLayout.
    this.setLayout(new BorderLayout());
    // Add main panel to updater panel
    this.add(northPanel, BorderLayout.NORTH);

  }

  private void manualSettingPanelEnable(boolean enable) {
    manualSettingPanel.setEnabled(enable);
    httpProxyNameLabel.setEnabled(enable);
    httpProxyNameText.setEnabled(enable);
    httpProxyPortLabel.setEnabled(enable);
    httpProxyPortText.setEnabled(enable);

  }

  /**
   * Credential fields are enabled only when the panel is enabled and the checkbox is selected.
   * Disabling the panel leaves the checkbox selection untouched.
   */
  private void authSettingPanelEnable(boolean panelEnable) {
    boolean enabled = false;
    proxyAuthPanel.setEnabled(panelEnable);
    authSelectCheckBox.setEnabled(panelEnable);
    if (panelEnable) {
      enabled = authSelectCheckBox.isSelected();
    }
    authSettingFieldEnable(enabled);
  }

  /**
   * Enable/disable field value according to the status of the enables checkbox
   * 
   * @param enabled
   */
  private void authSettingFieldEnable(boolean enabled) {
    authLogginLabel.setEnabled(enabled);
    authLogginText.setEnabled(enabled);
    authPasswordLabel.setEnabled(enabled);
    authPasswordField.setEnabled(enabled);
    rememberAuthSettingsCheckBox.setEnabled(enabled);
  }

  /**
   * Update Button 'OK' / 'Bad' visibility
   * 
   * @param testProxy (un)successful/unstarted
   */
  private void updateCheckButtonStatus(int testProxy) {
    // The icon is touched only when the status changes. Status 2 shows the OK icon and every other
    // value, including 0 and 1, shows the fail icon. Because proxyTest starts at
    // PROXY_TEST_NOT_INIT, the first call always sets an icon.
    if (testProxy != proxyTest) {
      if (testProxy == ProxyTest_ValidCte) {
        checkServerButton.setIcon(checkOkIcon);
        // The recommendation appears only on a change to status 2 while a check is ongoing. It
        // never appears on the first status load, when proxyTest still holds PROXY_TEST_NOT_INIT.
        if ((proxyTest != PROXY_TEST_NOT_INIT) && checkConnectionOngoing) {
          this.recommendationPanel.setVisible(true);
        }
      } else {
        checkServerButton.setIcon(checkFailIcon);
      }
      proxyTest = testProxy;

    }
    // signal callback (whatever test result is to notify success)
    if (checkConnectionOngoing) {
      boolean connectSuccess = testProxy == ProxyTest_ValidCte;
      // The old value is always the negation of the new one, so PropertyChangeSupport never drops
      // this event as unchanged. The new value is true only for status 2.
      callerSignal.firePropertyChange("Updater_CheckConnectionNotify", !connectSuccess, connectSuccess);
    }
    // Cleared on every call, so only the first status update after a check is started fires the
    // notify event, even when that update comes from a key release in a field.
    checkConnectionOngoing = false;
  }

  /** Create panel to host 'Check' button. */
  private JPanel createCheckConnectionSubPanel() {
    // Declare a panel
    JPanel panel = new JPanel();
    // Define its layout (line display)
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setAlignmentX(LEFT_ALIGNMENT);

    // Declare a panel
    JPanel tmpPanel = new JPanel();
    // Define its layout
    tmpPanel.setLayout(new BorderLayout());

    recommendationPanel = createRecommandationSubPanel();
    tmpPanel.add(recommendationPanel, BorderLayout.CENTER);
    tmpPanel.add(Box.createRigidArea(new Dimension(Field_SmallGapCte, 0)), BorderLayout.WEST);

    JPanel buttonPanel = new JPanel();
    // Define its FlowLayout (right aligned)
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    buttonPanel.setAlignmentX(LEFT_ALIGNMENT);

    // [Inner button] Create a new button
    checkServerButton = new JButton("Check Connection");
    // Define its action
    checkServerButton.setActionCommand("Check Connection");
    checkServerButton.addActionListener(this);
    checkServerButton.setAlignmentX(RIGHT_ALIGNMENT);

    buttonPanel.add(checkServerButton);
    tmpPanel.add(buttonPanel, BorderLayout.EAST);
    panel.add(tmpPanel);
    return panel;
  }

  private JPanel createRecommandationSubPanel() {
    // Declare a panel
    JPanel panel = new JPanel();
    // Define its layout (line display)
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    // Decorate panel
    panel.setBorder(BorderFactory.createTitledBorder("Recommendation"));
    panel.setAlignmentX(LEFT_ALIGNMENT);

    panel.add(new JLabel(
        "<html><i>Click Refresh<br>from Help &gt; Manage Embedded Software Packages<br>and from Help &gt; Refresh Data" + "<br>to benefit from latest updates.</i></html>"));
    return panel;
  }

  /** Create panel for manual proxy configuration */
  private JPanel createProxySettingsSubPanel() {
    // Declare a panel
    JPanel panel = new JPanel();
    // Define its layout
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    // Decorate panel
    panel.setBorder(BorderFactory.createTitledBorder("Manual Configuration of Proxy Server"));
    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Declare a panel
    JPanel tmpPanel = new JPanel();
    // Define its layout
    tmpPanel.setLayout(new GridBagLayout());
    tmpPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    GridBagConstraints gridConstraints = new GridBagConstraints();
    gridConstraints.insets = new java.awt.Insets(5, 5, 5, 5);

    // first row: Text Label / text box / Text Label / text box
    gridConstraints.gridy = 0;
    gridConstraints.gridx = 0;

    gridConstraints.fill = GridBagConstraints.NONE;
    gridConstraints.weightx = 0;

    httpProxyNameLabel = new JLabel("Proxy HTTP");
    tmpPanel.add(httpProxyNameLabel, gridConstraints);

    gridConstraints.gridx = 1;

    gridConstraints.fill = GridBagConstraints.HORIZONTAL;
    // Only the host field has weight, so it takes all the extra width of the row.
    gridConstraints.weightx = 0.5;

    // [Inner textfield 1] Create a new textfield
    httpProxyNameText = new JTextField();
    // Field initializers run before the constructor body, so proxyChangeListener is already set
    // when this is reached from the constructor.
    httpProxyNameText.addKeyListener(proxyChangeListener);
    tmpPanel.add(httpProxyNameText, gridConstraints);

    gridConstraints.gridx = 2;

    gridConstraints.fill = GridBagConstraints.NONE;
    gridConstraints.weightx = 0;

    // [Inner label 2] Create a new label 2
    httpProxyPortLabel = new JLabel("Port");
    tmpPanel.add(httpProxyPortLabel, gridConstraints);

    gridConstraints.gridx = 3;

    gridConstraints.fill = GridBagConstraints.NONE;
    gridConstraints.weightx = 0;

    // [Inner textfield 2] Create a new textfield.
    httpProxyPortText = new JTextField("", 4);
    // GridBagLayout falls back to minimum sizes when space is short. Pinning the minimum to the
    // 4-column preferred size keeps the port field from collapsing.
    httpProxyPortText.setMinimumSize(httpProxyPortText.getPreferredSize());
    httpProxyPortText.addKeyListener(proxyChangeListener);
    tmpPanel.add(httpProxyPortText, gridConstraints);

    // Add the sub panel tmpPanel to the panel.
    panel.add(tmpPanel);
    return panel;
  }

  /** Create panel to handle proxy login/password */
  private JPanel createProxyAuthSubPanel() {
    // Declare a panel
    JPanel panel = new JPanel();
    // Define its layout
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    // Decorate panel
    panel.setBorder(BorderFactory.createTitledBorder("Authentication"));
    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Declare a panel
    JPanel tmpPanel = new JPanel();
    // Define its layout
    tmpPanel.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT));
    tmpPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    // [Inner checkbox] Create a new checkbox
    authSelectCheckBox = new JCheckBox();
    authSelectCheckBox.setText("Require Authentication");
    authSelectCheckBox.setActionCommand("Require Authentication");
    authSelectCheckBox.addActionListener(this);
    authSelectCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    tmpPanel.add(authSelectCheckBox);

    rememberAuthSettingsCheckBox = new JCheckBox();
    rememberAuthSettingsCheckBox.setText("Remember my Credentials");
    rememberAuthSettingsCheckBox.setActionCommand("Remember my Credentials");
    rememberAuthSettingsCheckBox.addActionListener(this);
    rememberAuthSettingsCheckBox.setAlignmentX(Component.LEFT_ALIGNMENT);
    tmpPanel.add(rememberAuthSettingsCheckBox);
    // Add the sub panel tmpPanel to the panel.
    panel.add(tmpPanel);
    tmpPanel = new JPanel();
    // Define its layout
    tmpPanel.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT));
    tmpPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    // Declare a panel.
    JPanel intAuthPanel = new JPanel();
    // Define its layout.
    intAuthPanel.setLayout(new GridBagLayout());
    intAuthPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    GridBagConstraints gridConstraints = new GridBagConstraints();
    gridConstraints.anchor = GridBagConstraints.LINE_START;
    gridConstraints.insets = new java.awt.Insets(5, 5, 0, 5);

    // [Inner Label] Create a new label 1
    gridConstraints.gridwidth = GridBagConstraints.RELATIVE;
    gridConstraints.fill = GridBagConstraints.NONE;
    gridConstraints.weightx = 0;

    authLogginLabel = new JLabel("User Login");
    intAuthPanel.add(authLogginLabel, gridConstraints);

    gridConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridConstraints.weightx = 1.0;

    // [Inner Textfield] Create a new textfied 1
    authLogginText = new JTextField();
    authLogginText.addKeyListener(proxyChangeListener);
    intAuthPanel.add(authLogginText, gridConstraints);

    gridConstraints.gridwidth = GridBagConstraints.RELATIVE;
    gridConstraints.fill = GridBagConstraints.NONE;
    gridConstraints.weightx = 0;

    // [Inner label] Create a new label 2
    authPasswordLabel = new JLabel("Password");
    intAuthPanel.add(authPasswordLabel, gridConstraints);

    gridConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridConstraints.weightx = 1.0;

    // [Inner textfield] Create a new textfield 2
    authPasswordField = new JPasswordField();
    authPasswordField.addKeyListener(proxyChangeListener);
    intAuthPanel.add(authPasswordField, gridConstraints);
    panel.add(intAuthPanel);
    return panel;
  }

  private JPanel createProxyTypeSubPanel() {
    // Declare a panel
    JPanel panel = new JPanel();
    // Define its layout
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    // Decorate panel
    panel.setBorder(BorderFactory.createTitledBorder("Proxy Server Type"));
    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Declare a group button.
    ButtonGroup buttonGroup = new ButtonGroup();

    // First a panel to set cell vertical size ratio.
    // Declare a panel.
    JPanel tmpPanel = new JPanel();
    // Define its layout.
    FlowLayout fl = new java.awt.FlowLayout(FlowLayout.LEFT);
    // A zero vertical gap keeps the three radio rows close together.
    fl.setVgap(0);
    tmpPanel.setLayout(fl);
    tmpPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Create a new Radiobutton 0.
    noProxyRadioButton = new JRadioButton("No Proxy");
    noProxyRadioButton.setActionCommand("No Proxy");
    noProxyRadioButton.addActionListener(this);
    noProxyRadioButton.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Add radiobutton 0 to tmpPanel and add it to buttongroup.
    tmpPanel.add(noProxyRadioButton);
    buttonGroup.add(noProxyRadioButton);
    panel.add(tmpPanel);

    // Second a panel to set cell vertical size ratio.
    // Declare a panel.
    tmpPanel = new JPanel();
    // Define its layout.
    fl = new java.awt.FlowLayout(FlowLayout.LEFT);
    fl.setVgap(0);
    tmpPanel.setLayout(fl);
    tmpPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Create a new Radiobutton 1.
    systemProxyRadioButton = new JRadioButton("Use System Proxy Parameters");
    systemProxyRadioButton.setActionCommand("Use System Proxy Parameters");
    systemProxyRadioButton.addActionListener(this);
    systemProxyRadioButton.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Add radiobutton 1 to the panel tmpPanel and add it to buttongroup.
    tmpPanel.add(systemProxyRadioButton);
    buttonGroup.add(systemProxyRadioButton);
    panel.add(tmpPanel);

    // Third a panel to set cell vertical size ratio.
    // Declare a panel.
    tmpPanel = new JPanel();
    // Define its layout.
    fl = new java.awt.FlowLayout(FlowLayout.LEFT);
    fl.setVgap(0);
    tmpPanel.setLayout(fl);
    tmpPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Create a new Radiobutton 2.
    manualProxyRadioButton = new JRadioButton("Manual Configuration of Proxy Server");
    manualProxyRadioButton.setActionCommand("Manual Configuration of Proxy Server");
    manualProxyRadioButton.addActionListener(this);
    manualProxyRadioButton.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Add radiobutton 2 to the panel tmpPanel and add it to the buttongroup
    tmpPanel.add(manualProxyRadioButton);
    buttonGroup.add(manualProxyRadioButton);
    panel.add(tmpPanel);
    return panel;
  }

  /**
   * Listener to be copied across all fields to detect any editing.
   */
  private java.awt.event.KeyListener proxyChangeListener = new java.awt.event.KeyListener() {
    // Compares the four fields with the values last loaded by updateSettings. Any difference marks
    // the settings as unchecked with status 1, and undoing the edits restores the stored status
    // startProxyCheck. Before updateSettings runs, the baselines are empty strings and
    // startProxyCheck is 0.
    @Override
    public void keyReleased(KeyEvent keyEvent) {
      String sAuthPassword = new String(authPasswordField.getPassword());
      // If Login or password has been altered
      if (!(authLogin.equals(authLogginText.getText()) && authPassword.equals(sAuthPassword) && proxyName.equals(httpProxyNameText.getText())
          && proxyPort.equals(httpProxyPortText.getText()))) {
        updateCheckButtonStatus(ProxyTest_FailCte);
      } else {
        updateCheckButtonStatus(startProxyCheck);
      }

    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }
  };

}
