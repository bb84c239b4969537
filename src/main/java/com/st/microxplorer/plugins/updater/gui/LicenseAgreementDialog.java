/*
 * Shows a modal dialog that asks the user to accept a license file and returns the answer as a
 * boolean. isLicenseAgreementAccepted first resets the choice to deny. It then loads a .txt or
 * .rtf file into the embedded editor pane. For other file types, or when the read fails, it
 * switches the card panel to a clickable label that opens the file in an external tool.
 * performLicenseAcceptance turns the accept mode into a result; in dialog mode it shows the window
 * on the event dispatch thread, blocks until the window is hidden and reads the accept radio
 * button. The radio buttons enable or disable Finish, while Cancel and the close box select deny
 * before hiding.
 */
package com.st.microxplorer.plugins.updater.gui;

import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.stobjects.STScrollPane;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manage the license agreement dialog window
 */
public class LicenseAgreementDialog extends JDialog implements ActionListener, GuiConstants,
		ILicenseAgreementAcceptance, PropertyChangeListener, EngineConstants {

  private static final long serialVersionUID = 7687357116674705009L;

  /** LOGGER */
  private static final Logger LOGGER = LogManager.getLogger(LicenseAgreementDialog.class.getName());
  
  private static final boolean COLOR_DEBUG=false;

  private static final String BUTTON_CANCEL = "Cancel";
  private static final String BUTTON_FINISH = "Finish";

  private static final String RADIO_ACCEPT_LABEL = "I have read, and I agree to the terms of this license agreement";
  private static final String RADIO_DENY_LABEL = "I do not accept the terms of this license agreement";
  /**
   * Action commands matched in actionPerformed to enable or disable the Finish button.
   */
  private static final String RADIO_ACCEPT_CMD = "I_ACCEPT";
  private static final String RADIO_DENY_CMD = "I_DENY";

  private static final String LICENSE_DIALOG_TITLE_LABEL = "License Agreement";
  private static final String LICENSE_READ_CAREFULLY_LABEL = "Please read and accept the following agreement carefully to finish the installation:";
  private static final String LICENSE_CLICK_HERE_LABEL = "Click here to open the license agreement";

  /**
   * Card keys for the cards panel: the in-dialog text view and the external link view.
   */
  private static final String LICENSE_VIEW_INTERNAL = "INT";
  private static final String LICENSE_VIEW_EXTERNAL = "EXT";

  private JRadioButton iAcceptRadioButton;
  private JRadioButton iDontAcceptRadioButton;
  private JLabel titleLabel;
  private JLabel externalLinkLabel = new JLabel(" ");
  private RTFEditorKit rtfEditor = new RTFEditorKit();
  private StyledEditorKit styledEditor = new StyledEditorKit();
  private EditorKit defaultEditor;
  
  /**
   * Number of componentShown events since the last makeDialogVisible call; it is reset there and
   * incremented by the listener below.
   */
  private volatile int showcount = 0;

  private JButton finishButton;
  private JEditorPane editorPane;
  private JPanel cardsPanel;
  /**
   * File from the latest isLicenseAgreementAccepted call, also read by the external link's click
   * handler.
   */
  private File licenseFile = null;
  private Component parentComponent = null;

  /**
   * Only when true can the MX_LIC_ACCEPT environment variable turn dialog mode into automatic
   * acceptance.
   */
  private boolean popupWrapperEnabled = false;

  /**
   * Constructor using JDialog
   *
   * @param parentDialog
   * @param windowsIcon
   * @param popupWrapperEnabled
   */
  public LicenseAgreementDialog(final JDialog parentDialog, final Image windowsIcon,
      final boolean popupWrapperEnabled) {
    // Modal, so setVisible(true) in makeDialogVisible blocks the caller until makeDialogNotVisible
    // hides the dialog.
    super(parentDialog, "Licensing Agreement", true);

    this.popupWrapperEnabled = popupWrapperEnabled;
    LOGGER.debug("popupWrapper is " + this.popupWrapperEnabled);

    initDialog(parentDialog, windowsIcon);
  }

  /**
   * Constructor using Frame
   *
   * @param parentFrame
   * @param windowsIcon
   * @param popupWrapperEnabled
   */
  public LicenseAgreementDialog(final Frame parentFrame, final Image windowsIcon,
      final boolean popupWrapperEnabled) {
    super(parentFrame, "Licensing Agreement", true);

    this.popupWrapperEnabled = popupWrapperEnabled;
    LOGGER.debug("popupWrapper is " + this.popupWrapperEnabled);

    initDialog(parentFrame, windowsIcon);
  }

  /**
   * Shared by both constructors; keeps the owner for centering and for the visibility check in
   * makeDialogVisible, builds the content, then packs so the size is at least the minimum set
   * here.
   */
  private void initDialog(final Component parentComponent, final Image windowsIcon) {

    if (windowsIcon != null) {
      setIconImage(windowsIcon);
    }

    this.parentComponent = parentComponent;

    // Set the minimum sizes
    setMinimumSize(new Dimension(LICENSEAGREEMENT_WIDTH, LICENSEAGREEMENT_HEIGHT));

    // Define the Windows content
    defineWindowsFields();

    pack();

    // The close box does nothing by itself, so every close goes through the listener below, which
    // records a refusal before hiding.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(final WindowEvent event) {
        LOGGER.debug("Windows Closed");
        iDontAcceptRadioButton.setSelected(true);
        makeDialogNotVisible();
      }
    });
  }

  /**
   * Returns true without showing anything when the file is null, missing or not a regular file;
   * otherwise the result comes from performLicenseAcceptance. The deny choice, the disabled Finish
   * button and the tooltip are reset first, so each call starts as a refusal whatever the previous
   * call left.
   */
  @Override
  public boolean isLicenseAgreementAccepted(final File licenseFileToDisplay,
      final String licensedProductName, int acceptMode) {

    boolean licenseDisplayableInDialog = false;
    boolean licenseAvailable = false;
    boolean isAccepted = false;

    // Initially deny license
    iDontAcceptRadioButton.setSelected(true);

    finishButton.setEnabled(false);

    // Define the title
    titleLabel.setText(getHeaderTitleText(licensedProductName));

    // Update license filename
    licenseFile = licenseFileToDisplay;

    // Cleared so a tooltip left by an earlier unsupported file does not stay on the link label.
    externalLinkLabel.setToolTipText(null);

    if ((licenseFile != null) && licenseFile.exists() && licenseFile.isFile()) {

      licenseAvailable = true;

      // Analyze the license file type
      licenseDisplayableInDialog = isLicenseDiplayableInDialog();

    } else {
      LOGGER.error("Invalid license file");
    }

    if (licenseAvailable) {
      isAccepted = performLicenseAcceptance(acceptMode, licenseDisplayableInDialog);
    } else {
      isAccepted = true;
    }

    return isAccepted;
  }

  /**
   * Decides by lowercase file extension, and only .txt and .rtf files load into the pane. Example:
   * LICENSE.RTF becomes license.rtf and is read with the RTF kit; license.pdf is not read, and its
   * absolute path becomes the link tooltip. Any exception while opening or reading is logged and
   * gives false, so the external view is used.
   */
  private boolean isLicenseDiplayableInDialog() {

    boolean licenseDisplayable = false;

    String licenseFilename = licenseFile.getName().toLowerCase();

    if (!licenseFilename.endsWith(".txt") && !licenseFilename.endsWith(".rtf")) {
      LOGGER.debug("Unsupported license file type. Using external viewver tool");
      licenseDisplayable = false;
      // Show the file path as tooltip
      externalLinkLabel.setToolTipText(licenseFile.getAbsolutePath());
    } else {
      // Load the file to the text area
      try (FileInputStream fis = new FileInputStream(licenseFile)) {
        try (InputStreamReader isr = new InputStreamReader(fis);) {
          try (BufferedReader br = new BufferedReader(isr);) {

            // The kit is set before read because setting a kit gives the pane a fresh document of
            // that kit's type for read to fill.
            if (licenseFilename.endsWith(".txt")) {
              editorPane.setEditorKit(styledEditor);
            } else {
              editorPane.setEditorKit(rtfEditor);
            }
            editorPane.read(br, "License file reader");

            licenseDisplayable = true;
          }
        }
      } catch (Exception ex) {
        LOGGER.error("Error while loading license file");
        LOGGER.debug(ex.getMessage());
      }
    }
    return licenseDisplayable;
  }

  /**
   * Mode 0 gives true, mode 1 and any unknown value give false, and mode 2 shows the dialog. Mode
   * 2 becomes 0 only when the popup wrapper flag was passed as true and MX_LIC_ACCEPT parses as
   * true.
   */
  private boolean performLicenseAcceptance(int acceptMode, boolean licenseLoaded) {

    boolean isAccepted;

    // Check override: open dialog mode bypassed to accept mode
    if ((2 == acceptMode) && popupWrapperEnabled
        && isLicenseAcceptBypassEnabled()) {
      LOGGER.debug("License acceptance bypassed to LICENSE_MODE_ACCEPT");
      acceptMode = 0;
    }

    switch (acceptMode) {
      case 0: // accept
        isAccepted = true;
        break;
      case 1: // cancel
        isAccepted = false;
        break;
      case 2: // open dialog
      {
        // Open the license dialog
        CardLayout cl = (CardLayout) cardsPanel.getLayout();
        // licenseLoaded picks the card: the text view when the file was read into the pane,
        // otherwise the link that opens it externally.
        if (licenseLoaded) {
          cl.show(cardsPanel, LICENSE_VIEW_INTERNAL);
        } else {
          cl.show(cardsPanel, LICENSE_VIEW_EXTERNAL);
        }

        if (null != parentComponent) {
          setLocationRelativeTo(parentComponent);
        }

        toFront();

        LOGGER.debug("License acceptance setVisible");
        // The dialog is shown on the event dispatch thread; from another thread invokeAndWait
        // waits, and because the dialog is modal the wait lasts until it is hidden.
        try {
          if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeAndWait(new Runnable() {
              @Override
              public void run() {
                makeDialogVisible();
              }
            });
          } else {
            makeDialogVisible();
          }
         } catch (Exception ex) {
          // An exception here is only logged; the result is still read from the radio buttons
          // below.
          LOGGER.debug("Unexpected exception in setVisible" + ex.getMessage());
        }

        // Finish can only be pressed while accept is selected, and it leaves accept selected.
        // Cancel and the close box select deny, and when the parent is not visible the deny choice
        // from the start of the call stays.
        isAccepted = iAcceptRadioButton.isSelected();
        LOGGER.debug("License dialog returns: " + isAccepted);
        break;
      }
      default:
        isAccepted = false;
        break;
    }

    return isAccepted;
  }

  /**
   * Brings the dialog to the front on a Lic_Dialog_SetFocus event, and only while it is showing;
   * other property names are ignored.
   */
  @Override
  public void propertyChange(final PropertyChangeEvent event) {

    switch (event.getPropertyName()) {

      case "Lic_Dialog_SetFocus":
        LOGGER.debug("License getfocus event");
        if (this.isVisible()) {
          this.toFront();
        }
        break;

      default:
        break;
    }
  }

  /**
   * Define the main Windows fields
   */
  private void defineWindowsFields() {
    // Title on top, the license cards with the accept choice in the center, the buttons at the
    // bottom.
    final JLayeredPane layerPanel = new JLayeredPane();
    layerPanel.setLayout(new BorderLayout());

    layerPanel.add(defineNorthPanel(), BorderLayout.NORTH);
    layerPanel.add(defineLicensePanel(), BorderLayout.CENTER);
    layerPanel.add(defineSouthPanel(), BorderLayout.SOUTH);

    validate();
    setContentPane(layerPanel);
  }

  /**
   * Both radio buttons share one ButtonGroup, so selecting one clears the other, and both report
   * to actionPerformed. Each sits in its own left-aligned FlowLayout with no vertical gap, so the
   * two rows stay flush left and close together in the vertical box.
   */
  private JPanel createAgreementSelectionSubPanel() {

    final JPanel panel = new JPanel();
    FlowLayout fl;

    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    panel.setBorder(BorderFactory.createEmptyBorder());
    panel.setAlignmentX(Component.LEFT_ALIGNMENT);

    final ButtonGroup buttonGroup = new ButtonGroup();
    JPanel tmpPanel;

    tmpPanel = new JPanel();
    fl = new FlowLayout(FlowLayout.LEFT);
    fl.setVgap(0);
    tmpPanel.setLayout(fl);
    tmpPanel.setAlignmentX(LEFT_ALIGNMENT);
    iAcceptRadioButton = new JRadioButton(RADIO_ACCEPT_LABEL);
    iAcceptRadioButton.setActionCommand(RADIO_ACCEPT_CMD);
    iAcceptRadioButton.addActionListener(this);
    iAcceptRadioButton.setAlignmentX(LEFT_ALIGNMENT);
    tmpPanel.add(iAcceptRadioButton);
    buttonGroup.add(iAcceptRadioButton);
    panel.add(tmpPanel);

    tmpPanel = new JPanel();
    fl = new FlowLayout(FlowLayout.LEFT);
    fl.setVgap(0);
    tmpPanel.setLayout(fl);
    tmpPanel.setAlignmentX(LEFT_ALIGNMENT);
    iDontAcceptRadioButton = new JRadioButton(RADIO_DENY_LABEL);
    iDontAcceptRadioButton.setActionCommand(RADIO_DENY_CMD);
    iDontAcceptRadioButton.addActionListener(this);
    iDontAcceptRadioButton.setAlignmentX(LEFT_ALIGNMENT);
    tmpPanel.add(iDontAcceptRadioButton);
    buttonGroup.add(iDontAcceptRadioButton);
    panel.add(tmpPanel);

    return (panel);
  }

  /**
   * Builds HTML for the title label and inserts productName as is. For example, product X gives a
   * bold line reading X License Agreement, a blank line, then the read-carefully sentence.
   */
  private String getHeaderTitleText(final String productName) {
    final String headerTitle = "<html><b>" + productName + " " + LICENSE_DIALOG_TITLE_LABEL + "</b><br><br>"
        + LICENSE_READ_CAREFULLY_LABEL + "</html>";
    return headerTitle;
  }

  /**
   * Define the North Panel
   */
  private JPanel defineNorthPanel() {

    int xPos = 0;
    final JPanel northPanel = new JPanel();
    northPanel.setLayout(new GridBagLayout());
    final GridBagConstraints gridBagConstraints = new GridBagConstraints();

    // Column 0 stays empty; the title goes in column 1, and a glue cell with weight 1 in column 2
    // takes all spare width, which keeps the title at the left.
    gridBagConstraints.gridy = 0;
    gridBagConstraints.gridx = xPos;
    gridBagConstraints.insets = new Insets(5, 5, 5, 5);
    gridBagConstraints.fill = GridBagConstraints.NONE;
    gridBagConstraints.weightx = 0.0f;
    gridBagConstraints.anchor = GridBagConstraints.CENTER;

    xPos++;

    // Title label
    gridBagConstraints.gridx = xPos;
    titleLabel = new JLabel();
    // A blank product name gives the label its two-line height before the first real title is set.
    titleLabel.setText(getHeaderTitleText(" "));
    northPanel.add(titleLabel, gridBagConstraints);

    // Horizontal Glue
    xPos++;
    gridBagConstraints.gridx = xPos;
    gridBagConstraints.weightx = 1.0f;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    northPanel.add(Box.createHorizontalGlue(), gridBagConstraints);

    return northPanel;
  }

  // External license panel

  private JPanel defineExternalLicensePanel() {
    JPanel externalLicensePanel = new JPanel();
    externalLicensePanel.setLayout(new BoxLayout(externalLicensePanel, BoxLayout.Y_AXIS));
    externalLicensePanel.add(Box.createVerticalGlue());
    final JLabel lbl = getExternalLicenseLinkLabel();
    lbl.setAlignmentX(0.5f);
    externalLicensePanel.add(lbl);
    externalLicensePanel.add(Box.createVerticalGlue());
    return externalLicensePanel;
  }

  /**
   * Called once while building, so the label gets one mouse listener. That listener reads
   * licenseFile at click time, so it opens the file passed to the latest
   * isLicenseAgreementAccepted call.
   */
  private JLabel getExternalLicenseLinkLabel() {
    externalLinkLabel.setText(LICENSE_CLICK_HERE_LABEL);

    externalLinkLabel.setForeground(STGraphicChart.LightBlue.getColor());
    externalLinkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    externalLinkLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        LOGGER.debug("Display license in external tool thru desktop ");
        Utils.displayFileInExternalTool(licenseFile);
      }
    });

    return externalLinkLabel;
  }

  /**
   * Define the license panel
   */
  private JPanel defineLicensePanel() {

    final JPanel licensePanel = new JPanel();
    licensePanel.setLayout(new GridBagLayout());
    final GridBagConstraints gridConstraints = new GridBagConstraints();

    gridConstraints.insets = new Insets(5, 5, 5, 5);

    final JPanel licenseTextPanel = new JPanel();
    licenseTextPanel.setLayout(new BoxLayout(licenseTextPanel, BoxLayout.Y_AXIS));

    editorPane = new JEditorPane();
    // Captured before the RTF kit replaces the pane's initial kit.
    defaultEditor = editorPane.getEditorKit();
    
    // Use the dialog font
    editorPane.setFont(getFont());
    // Default display in RTF editor
    editorPane.setEditorKit(rtfEditor);

    // The pane starts holding a single space with the caret at the start and is read-only; with no
    // highlighter, selections are not painted.
    editorPane.setHighlighter(null);
    editorPane.selectAll();
    editorPane.replaceSelection(" ");
    editorPane.setCaretPosition(0);
    editorPane.setEditable(false);

    final STScrollPane scrolledText = new STScrollPane(editorPane);
    scrolledText.setBorder(BorderFactory.createEtchedBorder());
    scrolledText.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    scrolledText.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    scrolledText.setPreferredSize(new Dimension(100, 80));
    scrolledText.setAlignmentX(Component.LEFT_ALIGNMENT);

    licenseTextPanel.add(scrolledText);

    // Card layout
    CardLayout cl = new CardLayout();
    // Two cards keyed INT and EXT; performLicenseAcceptance switches between them before each
    // show, and INT is shown until then.
    cardsPanel = new JPanel(cl);
    cardsPanel.add(licenseTextPanel, LICENSE_VIEW_INTERNAL);
    cardsPanel.add(defineExternalLicensePanel(), LICENSE_VIEW_EXTERNAL);
    cl.show(cardsPanel, LICENSE_VIEW_INTERNAL);

    // Common part
    gridConstraints.gridx = 0;
    gridConstraints.gridy = 0;
    gridConstraints.fill = GridBagConstraints.BOTH;
    gridConstraints.weightx = 0.5f;
    gridConstraints.weighty = 0.5f;

    licensePanel.add(cardsPanel, gridConstraints);

    // Accept/deny part
    gridConstraints.gridy = 1;
    gridConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridConstraints.weightx = 0.5f;
    gridConstraints.weighty = 0.0f;

    licensePanel.add(createAgreementSelectionSubPanel(), gridConstraints);

    return (licensePanel);
  }

  /**
   * Define the South Panel
   */
  private JPanel defineSouthPanel() {

    // Glue in column 0 with weight 1 pushes the button pair to the right; GridLayout(1, 2) gives
    // Finish and Cancel equal widths, with Finish first.
    final JPanel southPanel = new JPanel();
    southPanel.setLayout(new GridBagLayout());

    final JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridLayout(1, 2, 5, 5));

    int index = 0;
    final GridBagConstraints gridConstraints = new GridBagConstraints();

    gridConstraints.gridy = 0;
    gridConstraints.gridx = index;
    gridConstraints.insets = new Insets(5, 5, 5, 5);
    gridConstraints.anchor = GridBagConstraints.CENTER;
    gridConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridConstraints.weightx = 1.0f;

    southPanel.add(Box.createHorizontalGlue(), gridConstraints);

    finishButton = new JButton();
    finishButton.setText(BUTTON_FINISH);
    finishButton.setActionCommand(BUTTON_FINISH);
    finishButton.addActionListener(this);
    // Stays disabled until the accept radio button fires; isLicenseAgreementAccepted disables it
    // again on each call.
    finishButton.setEnabled(false);
    buttonPanel.add(finishButton);

    JButton button;

    button = new JButton();
    button.setText(BUTTON_CANCEL);
    button.setActionCommand(BUTTON_CANCEL);
    button.addActionListener(this);
    buttonPanel.add(button);

    index++;

    gridConstraints.gridx = index;
    gridConstraints.fill = GridBagConstraints.NONE;
    gridConstraints.weightx = 0.0f;

    southPanel.add(buttonPanel, gridConstraints);

    return (southPanel);
  }

  /**
   * Handles the commands set on the two radio buttons and the two buttons; any other command is
   * only logged.
   */
  @Override
  public void actionPerformed(final ActionEvent event) {

    final String eventAction = event.getActionCommand();

    switch (eventAction) {
      case RADIO_ACCEPT_CMD:
        finishButton.setEnabled(true);
        break;

      case RADIO_DENY_CMD:
        finishButton.setEnabled(false);
        break;

      case BUTTON_FINISH:
        makeDialogNotVisible();
        break;

      case BUTTON_CANCEL:
		// Deny is selected before hiding so the blocked caller reads false.
		iDontAcceptRadioButton.setSelected(true);
        makeDialogNotVisible();
        break;

      default:
        LOGGER.debug("Unhandled actionEvent " + eventAction);
        break;
    }
  }

  /**
   * Counts the shows of one makeDialogVisible call. Any show after the first is hidden and disposed
   * at once.
   */
  private ComponentAdapter componentAdapter = new ComponentAdapter() {
    @Override
    public void componentShown(ComponentEvent e) {
      showcount++;
      if (showcount > 1) {
        LOGGER.debug("Close unexpected dialog");
        makeDialogNotVisible();
      }
    }
  };

  /**
   * Does nothing when the owner is not visible; the blocked caller then returns at once and reads
   * the deny choice set at the start of isLicenseAgreementAccepted.
   */
  private void makeDialogVisible() {

    if (parentComponent.isVisible()) {
      LOGGER.debug("Parent is visible");
      // Attached just before showing, so only shows made through here are counted, from zero.
      showcount = 0;
      addComponentListener(componentAdapter);
      setVisible(true);
    }
  }

  /**
   * Removes the show counter first, then hides, which returns control to the caller blocked in
   * setVisible(true), then disposes the native window resources. A disposed dialog can still be
   * shown again on a later call.
   */
  private void makeDialogNotVisible() {
    removeComponentListener(componentAdapter);
    setVisible(false);
    dispose();
  }
  
  /**
   * Boolean.valueOf gives true only for the word true in any letter case, so an unset variable or
   * a value such as yes or 1 gives false.
   */
  private boolean isLicenseAcceptBypassEnabled() {

		boolean licenseAcceptBypassEnabled = false;
		
		String enableAccept = System.getenv("MX_LIC_ACCEPT");
		if (null != enableAccept) {
			licenseAcceptBypassEnabled = Boolean.valueOf(enableAccept);
		}

		LOGGER.debug("License bypass mode is " + licenseAcceptBypassEnabled);

		return licenseAcceptBypassEnabled;
	}
}
