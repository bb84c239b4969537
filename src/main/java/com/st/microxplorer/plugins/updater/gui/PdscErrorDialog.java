/*
 * Shows pdsc check failures in one modal dialog that is reused for every call. Both display
 * methods format a header and an error body, then display logs them, fills the label and text area
 * and shows the dialog on the event dispatch thread. Because the dialog is modal, setVisible(true)
 * returns only once OK or the close button hides it, so each call blocks its caller until then.
 * propertyChange raises the dialog when a focus request arrives while it is shown.
 */
package com.st.microxplorer.plugins.updater.gui;

import com.st.components.pdscmanager.xml.PdscSchemaCheckerResult;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modal dialog listing the pdsc errors of a pack. Each display blocks its caller until the user
 * closes the dialog.
 */
public class PdscErrorDialog extends JDialog implements GuiConstants, IPdscErrorDisplay, PropertyChangeListener {

  private static final long serialVersionUID = -3268815594026435110L;

  /** LOGGER */
  private static final Logger LOGGER = LogManager.getLogger(PdscErrorDialog.class.getName());

  private static final String PDSC_DIALOG_TITLE = "Invalid Pack Description";

  private JLabel titleLabel = new JLabel();
  private JTextArea errorText = new JTextArea();
  private Frame parentFrame;

  /**
   * @param parentFrame the frame to centre on, or null to centre on screen
   * @param windowsIcon the window icon, or null
   */
  public PdscErrorDialog(Frame parentFrame, Image windowsIcon) {
    // The third argument makes the dialog modal, which is what makes display block.
    super(parentFrame, PDSC_DIALOG_TITLE, true);
    this.parentFrame = parentFrame;
    if (windowsIcon != null) {
      setIconImage(windowsIcon);
    }
    setMinimumSize(new Dimension(PDSC_ERROR_WIDTH, PDSC_ERROR_HEIGHT));
    // Closing only hides the dialog, so the same instance can be shown again.
    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);

    errorText.setEditable(false);
    errorText.setLineWrap(true);
    errorText.setWrapStyleWord(true);
    JScrollPane scrolledText = new JScrollPane(errorText);
    scrolledText.setBorder(BorderFactory.createEtchedBorder());

    JButton okButton = new JButton(Button_OkCte);
    okButton.addActionListener(event -> setVisible(false));
    JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    southPanel.add(okButton);

    JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
    mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    mainPanel.add(titleLabel, BorderLayout.NORTH);
    mainPanel.add(scrolledText, BorderLayout.CENTER);
    mainPanel.add(southPanel, BorderLayout.SOUTH);
    setContentPane(mainPanel);
    // Enter presses OK, which hides the dialog and ends the wait.
    getRootPane().setDefaultButton(okButton);
    pack();
  }

  @Override
  public void displayPdscErrors(PdscSchemaCheckerResult pdscSchemaCheckerResult, String packName) {
    String errors = "";
    if (pdscSchemaCheckerResult != null) {
      // One error per line; a null result leaves the body empty.
      errors = String.join("\n", pdscSchemaCheckerResult.getErrors());
    }
    display(Error_LocalPdscSchemaInvalidCte, errors, packName);
  }

  @Override
  public void displayPdscErrors(String errorMessage, String packName) {
    // A plain message has no header line under the pack name.
    display("", errorMessage, packName);
  }

  /**
   * Shows the dialog on the event dispatch thread and returns when it is closed.
   */
  private void display(String header, String errors, String packName) {
    LOGGER.error("Pdsc errors of " + packName + ": " + errors);
    Runnable show = () -> {
      titleLabel.setText("<html><b>" + packName + "</b><br><br>" + header + "</html>");
      errorText.setText(errors);
      // Moves the view back to the first error after setText.
      errorText.setCaretPosition(0);
      setLocationRelativeTo(parentFrame);
      setVisible(true);
    };
    try {
      // invokeAndWait throws when called on the event dispatch thread, so the dialog is shown
      // directly there.
      if (SwingUtilities.isEventDispatchThread()) {
        show.run();
      } else {
        SwingUtilities.invokeAndWait(show);
      }
    } catch (Exception ex) {
      // Exceptions from invokeAndWait, such as an interrupted wait, are only logged and the call
      // returns.
      LOGGER.debug("Unexpected exception in setVisible" + ex.getMessage());
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    // Ignored unless the dialog is on screen.
    if (PDSCDIALOG_SETFOCUS.equals(event.getPropertyName()) && isVisible()) {
      toFront();
    }
  }
}
