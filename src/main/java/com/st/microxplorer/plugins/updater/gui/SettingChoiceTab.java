/*
 * Edits the updater preferences in four titled sections stacked top to bottom; the start-up
 * section exists for the stand-alone updater only. updateSettings must run first: it stores the
 * preferences manager and fills the fields from it, and save writes the fields back only after
 * checking the day intervals and any new repository folder. Radio button actions re-enable the
 * interval fields that belong to the chosen option, and the browse button fills the repository
 * field from a folder chooser.
 */
package com.st.microxplorer.plugins.updater.gui;

import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.st.microxplorer.plugins.updater.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GUI display of the updater settings: repository, update checks, data refresh and start-up.
 */
public class SettingChoiceTab extends JPanel implements GuiConstants, EngineConstants, ActionListener {

  static final Logger log = LogManager.getLogger(SettingChoiceTab.class.getName());
  /** Serial Version ID */
  private static final long serialVersionUID = 2741906650284133529L;

  private static final String MCU_LOADED_TOOLTIP = "The repository cannot be changed while an MCU is loaded";
  private static final String INVALID_INTERVAL_MSG = "The interval must be a positive number of days.";
  private static final String INVALID_REPOSITORY_MSG = "The repository folder cannot be written:\n";

  /** Repository folder */
  private JTextField repositoryText;
  private JButton browseButton;

  /** Check for update */
  private JRadioButton manualCheckRadioButton;
  private JRadioButton automaticCheckRadioButton;
  private JLabel intervalCheckLabel;
  private JTextField intervalCheckText;
  private JCheckBox patchUpdateCheckBox;

  /** Data auto-refresh, indexed by the data refresh type 0, 1, 2 */
  private JRadioButton[] dataRefreshRadioButtons = new JRadioButton[3];
  private JLabel intervalDataLabel;
  private JTextField intervalDataText;

  /** Start-up (stand-alone updater only) */
  private JRadioButton keepAliveRadioButton;
  private JRadioButton exitIfNoUpdateRadioButton;

  private int updaterType;
  /** Set by updateSettings and null before that. */
  private UserPreferencesManager userPreferenceMgr;
  /** The repository folder when the settings were loaded, to tell whether it changed. */
  private String loadedRepositoryPath = "";
  /**
   * Set by updateSettings; when true, the repository field is disabled and save leaves the
   * repository alone.
   */
  private boolean mcuIsLoaded = false;

  /**
   * Keeps the focus in an interval field until it holds a positive number of days.
   */
  private InputVerifier dayVerifier = new InputVerifier() {
    @Override
    public boolean verify(JComponent input) {
      // Disabled fields always pass; a non-numeric field gives -1 from getDays and fails, as does
      // 0.
      return !input.isEnabled() || getDays((JTextField) input) > 0;
    }
  };

  /**
   * @param updaterType the updater type; the start-up settings exist for type 1 (stand-alone) only
   */
  public SettingChoiceTab(int updaterType) {
    this.updaterType = updaterType;
    defineWindowsFields();
  }

  /**
   * Push back data to GUI
   *
   * @param userPreferencesManager
   * @param mcuLoaded true when an MCU is loaded: the repository cannot be changed then
   */
  public void updateSettings(UserPreferencesManager userPreferencesManager, boolean mcuLoaded) {
    // save and updateFieldsEnable rely on this manager and the buttons set here.
    userPreferenceMgr = userPreferencesManager;
    mcuIsLoaded = mcuLoaded;

    // Falls back to the repository folder under the user's home directory when none is stored.
    loadedRepositoryPath = userPreferenceMgr.getRepositoryPath(System.getProperty("user.home") + DefaultRepositoryDirCte);
    repositoryText.setText(loadedRepositoryPath);
    repositoryText.setEnabled(!mcuLoaded);
    browseButton.setEnabled(!mcuLoaded);
    repositoryText.setToolTipText(mcuLoaded ? MCU_LOADED_TOOLTIP : null);
    browseButton.setToolTipText(mcuLoaded ? MCU_LOADED_TOOLTIP : null);

    boolean automatic = userPreferenceMgr.getCheckUpdateType() == CheckType_AutomaticCte;
    automaticCheckRadioButton.setSelected(automatic);
    manualCheckRadioButton.setSelected(!automatic);
    intervalCheckText.setText(String.valueOf(userPreferenceMgr.getIntervalDayCheck()));
    patchUpdateCheckBox.setSelected(userPreferenceMgr.getPathUpdateType() == 1);

    int dataRefreshType = userPreferenceMgr.getDataRefreshType();
    // A stored type outside 0..2 leaves the earlier selection in place, or none on the first call.
    if (dataRefreshType >= 0 && dataRefreshType < dataRefreshRadioButtons.length) {
      dataRefreshRadioButtons[dataRefreshType].setSelected(true);
    }
    intervalDataText.setText(String.valueOf(userPreferenceMgr.getDataRefreshInterval()));

    if (updaterType == Updater_StandAloneCte) {
      boolean keepAlive = userPreferenceMgr.getKeepAlive(false);
      keepAliveRadioButton.setSelected(keepAlive);
      exitIfNoUpdateRadioButton.setSelected(!keepAlive);
    }
    // Runs after the radio buttons are set so the interval fields match them.
    updateFieldsEnable();
  }

  /**
   * Save settings through the preferences manager
   *
   * @return 0 when an entry is invalid (nothing saved), 3 when saved with a new repository folder,
   *         1 when saved
   */
  public int save() {
    // Both fields are parsed even when disabled; only the enabled ones are validated below.
    int intervalCheck = getDays(intervalCheckText);
    int intervalData = getDays(intervalDataText);
    // Example: automatic checks with "abc" in the interval gives -1, the error box is shown and 0
    // is returned with nothing saved; with manual checks the same text passes.
    if ((automaticCheckRadioButton.isSelected() && intervalCheck <= 0)
        || (!dataRefreshRadioButtons[0].isSelected() && intervalData <= 0)) {
      JOptionPane.showMessageDialog(this, INVALID_INTERVAL_MSG, TabName_UpdaterSettingCte, JOptionPane.ERROR_MESSAGE);
      return 0;
    }

    int saveStatus = 1;
    // Separators are turned to forward slashes before comparing and storing.
    String repositoryPath = repositoryText.getText().trim().replace("\\", "/");
    if (!mcuIsLoaded && !isSamePath(repositoryPath, loadedRepositoryPath)) {
      // The folder is created if needed and must be writable; on failure 0 is returned before any
      // preference is changed.
      if (!Utils.chekAndCreateFolder(repositoryPath) || !Utils.isFolderWriteable(new File(repositoryPath))) {
        log.error("Invalid repository folder: " + repositoryPath);
        JOptionPane.showMessageDialog(this, INVALID_REPOSITORY_MSG + repositoryPath, TabName_UpdaterSettingCte,
            JOptionPane.ERROR_MESSAGE);
        return 0;
      }
      userPreferenceMgr.setRepositoryPath(repositoryPath);
      saveStatus = 3;
    }

    userPreferenceMgr.setCheckUpdateType(automaticCheckRadioButton.isSelected() ? CheckType_AutomaticCte : CheckType_ManualCte);
    // Intervals are stored only when positive, so a disabled field holding invalid text keeps the
    // stored value.
    if (intervalCheck > 0) {
      userPreferenceMgr.setIntervalDayCheck(intervalCheck);
    }
    userPreferenceMgr.setPatchUpdateType(patchUpdateCheckBox.isSelected() ? 1 : 0);
    for (int type = 0; type < dataRefreshRadioButtons.length; type++) {
      if (dataRefreshRadioButtons[type].isSelected()) {
        userPreferenceMgr.setDataRefreshType(type);
      }
    }
    if (intervalData > 0) {
      userPreferenceMgr.setDataRefreshInterval(intervalData);
    }
    if (updaterType == Updater_StandAloneCte) {
      userPreferenceMgr.setKeepAlive(keepAliveRadioButton.isSelected());
    }
    // Setters above only change the manager; this call persists them.
    userPreferenceMgr.save();
    return saveStatus;
  }

  /**
   * Define action on radio button and button events
   *
   * @param actionEvent
   */
  @Override
  public void actionPerformed(ActionEvent actionEvent) {
    // Radio buttons use their label as action command, so every action except browse lands in the
    // else branch.
    if (actionEvent.getActionCommand().equals(Button_BrowseCte)) {
      // The chooser opens at whatever path the field holds.
      JFileChooser fileChooser = new JFileChooser(repositoryText.getText());
      fileChooser.setDialogTitle(Label_SettingRepoFolderCte);
      fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
        repositoryText.setText(fileChooser.getSelectedFile().getPath().replace("\\", "/"));
      }
    } else {
      updateFieldsEnable();
    }
  }

  /** The interval fields follow their choice. */
  private void updateFieldsEnable() {
    boolean automatic = automaticCheckRadioButton.isSelected();
    intervalCheckLabel.setEnabled(automatic);
    intervalCheckText.setEnabled(automatic);
    boolean dataRefresh = !dataRefreshRadioButtons[0].isSelected();
    intervalDataLabel.setEnabled(dataRefresh);
    intervalDataText.setEnabled(dataRefresh);
  }

  /** @return the number of days of the field, or -1 when it is not a number */
  private static int getDays(JTextField field) {
    try {
      // Zero and negative numbers are returned as they are; callers treat anything below 1 as
      // invalid.
      return Integer.parseInt(field.getText().trim());
    } catch (NumberFormatException ex) {
      return -1;
    }
  }

  private static boolean isSamePath(String path1, String path2) {
    // Both paths are resolved to absolute files, so a relative path is compared against the
    // working directory.
    return new File(path1).getAbsoluteFile().equals(new File(path2.replace("\\", "/")).getAbsoluteFile());
  }

  /**
   * Sub-panels are stacked top to bottom with small rigid gaps, as in ProxyChoiceTab.
   */
  private void defineWindowsFields() {
    JPanel northPanel = new JPanel();
    northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));

    northPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
    northPanel.add(createRepositorySubPanel());
    northPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
    northPanel.add(createCheckUpdateSubPanel());
    northPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
    northPanel.add(createDataRefreshSubPanel());
    northPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
    // Start-up choices exist only for the stand-alone updater, matching the checks in
    // updateSettings and save.
    if (updaterType == Updater_StandAloneCte) {
      northPanel.add(createStartupSubPanel());
      northPanel.add(Box.createRigidArea(new Dimension(0, Field_SmallGapCte)));
    }
    this.setLayout(new BorderLayout());
    this.add(northPanel, BorderLayout.NORTH);
  }

  private JPanel createRepositorySubPanel() {
    JPanel panel = createSubPanel(Label_SettingRepositoryCte);
    JPanel tmpPanel = new JPanel(new GridBagLayout());
    tmpPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    GridBagConstraints gridConstraints = new GridBagConstraints();
    gridConstraints.insets = new Insets(5, 5, 5, 5);
    gridConstraints.gridy = 0;

    gridConstraints.gridx = 0;
    tmpPanel.add(new JLabel(Label_SettingRepoFolderCte), gridConstraints);

    gridConstraints.gridx = 1;
    // Only the text field stretches when the panel widens.
    gridConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridConstraints.weightx = 1.0;
    repositoryText = new JTextField();
    tmpPanel.add(repositoryText, gridConstraints);

    gridConstraints.gridx = 2;
    gridConstraints.fill = GridBagConstraints.NONE;
    gridConstraints.weightx = 0;
    browseButton = new JButton(Button_BrowseCte);
    browseButton.setActionCommand(Button_BrowseCte);
    browseButton.addActionListener(this);
    tmpPanel.add(browseButton, gridConstraints);

    panel.add(tmpPanel);
    return panel;
  }

  private JPanel createCheckUpdateSubPanel() {
    JPanel panel = createSubPanel(Label_CheckUpdateCte);
    ButtonGroup buttonGroup = new ButtonGroup();
    manualCheckRadioButton = createRadioButton(Label_ManualCheckCte, null, buttonGroup, panel);
    automaticCheckRadioButton = createRadioButton(Label_AutomaticCheckCte, null, buttonGroup, panel);
    intervalCheckLabel = new JLabel(Label_IntervalCheckCte);
    intervalCheckText = createDayField(intervalCheckLabel, panel);

    JPanel tmpPanel = createLinePanel(panel);
    patchUpdateCheckBox = new JCheckBox(Label_PatchUpdateCte);
    tmpPanel.add(patchUpdateCheckBox);
    return panel;
  }

  private JPanel createDataRefreshSubPanel() {
    JPanel panel = createSubPanel(Label_DataRefreshTypeCte);
    ButtonGroup buttonGroup = new ButtonGroup();
    dataRefreshRadioButtons[0] = createRadioButton(Label_NoDataRefreshCte, ToolTip_NoDataRefreshCte, buttonGroup, panel);
    dataRefreshRadioButtons[1] = createRadioButton(Label_DataOnlyDataRefreshCte, ToolTip_DataOnlyDataRefreshCte, buttonGroup,
        panel);
    dataRefreshRadioButtons[2] = createRadioButton(Label_DataDocDataRefreshCte, ToolTip_DataDocDataRefreshCte, buttonGroup,
        panel);
    intervalDataLabel = new JLabel(Label_DataRefreshCheckCte);
    intervalDataText = createDayField(intervalDataLabel, panel);
    return panel;
  }

  private JPanel createStartupSubPanel() {
    JPanel panel = createSubPanel(Label_StartupPanelCte);
    ButtonGroup buttonGroup = new ButtonGroup();
    keepAliveRadioButton = createRadioButton(Label_StartupCheckCte, null, buttonGroup, panel);
    exitIfNoUpdateRadioButton = createRadioButton(Label_KeepAliveCte, null, buttonGroup, panel);
    return panel;
  }

  private static JPanel createSubPanel(String title) {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setBorder(BorderFactory.createTitledBorder(title));
    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
    return panel;
  }

  /** Adds to the panel a left-aligned line without vertical gap and returns it. */
  private static JPanel createLinePanel(JPanel panel) {
    FlowLayout fl = new FlowLayout(FlowLayout.LEFT);
    // No vertical gap, so stacked lines sit close together.
    fl.setVgap(0);
    JPanel tmpPanel = new JPanel(fl);
    tmpPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    panel.add(tmpPanel);
    return tmpPanel;
  }

  private JRadioButton createRadioButton(String text, String toolTip, ButtonGroup buttonGroup, JPanel panel) {
    JRadioButton radioButton = new JRadioButton(text);
    // The label doubles as action command, which actionPerformed compares with the browse command.
    radioButton.setActionCommand(text);
    radioButton.setToolTipText(toolTip);
    radioButton.addActionListener(this);
    buttonGroup.add(radioButton);
    createLinePanel(panel).add(radioButton);
    return radioButton;
  }

  private JTextField createDayField(JLabel label, JPanel panel) {
    JPanel tmpPanel = createLinePanel(panel);
    // Four columns wide, enough for a day count.
    JTextField field = new JTextField("", 4);
    field.setInputVerifier(dayVerifier);
    tmpPanel.add(label);
    tmpPanel.add(field);
    return field;
  }
}
