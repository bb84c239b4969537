/*
 * Builds and shows a modal About window with the updater's name, the given version and its icon,
 * which OK, Enter or the close box dismisses. Because the dialog is modal and shown as the
 * constructor's last step, constructing it blocks the caller until the window is disposed.
 */
package com.st.microxplorer.plugins.updater.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * The "About" window of the stand-alone updater: its name and version. The constructor shows it
 * and returns once it is closed.
 */
public class AboutDialog extends JDialog implements GuiConstants {

  private static final long serialVersionUID = 5029874126618823717L;

  private static final String SOFT_NAME = "Updater for STM32Cube";

  /**
   * @param parent the caller (not used as a listener)
   * @param parentFrame the frame to centre on, or null to centre on screen
   * @param version the version of the program
   */
  public AboutDialog(Object parent, Frame parentFrame, String version) {
    super(parentFrame, "About", true);
    // The same image serves as the window icon and the label's icon.
    Image iconImage = Toolkit.getDefaultToolkit().getImage(AboutDialog.class.getResource("update_manager.png"));
    setIconImage(iconImage);
    // Makes the close box end the dialog exactly as OK does.
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

    JLabel textLabel = new JLabel("<html><b>" + SOFT_NAME + "</b><br><br>Version " + version + "</html>",
        new ImageIcon(iconImage), JLabel.LEFT);
    textLabel.setIconTextGap(Field_BigGapCte);
    textLabel.setBorder(BorderFactory.createEmptyBorder(Border_VMarginCte, Border_HMarginCte, Border_VMarginCte,
        Border_HMarginCte));

    JButton okButton = new JButton(Button_OkCte);
    okButton.addActionListener(event -> dispose());
    JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    southPanel.add(okButton);

    add(textLabel, BorderLayout.CENTER);
    add(southPanel, BorderLayout.SOUTH);
    // Lets Enter press OK.
    getRootPane().setDefaultButton(okButton);
    // Sizing must come before centring, so the centring uses the final size.
    pack();
    setResizable(false);
    setLocationRelativeTo(parentFrame);
    // Like the tray's messages, so the window is not hidden behind others.
    setAlwaysOnTop(true);
    // Kept last, because this modal call blocks until the dialog is disposed.
    setVisible(true);
  }
}
