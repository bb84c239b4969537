package com.st.microxplorer.plugins.updater.gui;

import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.customgui.STGuiConst;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is used as progress bar.
 * This is a model-less dialog (therefore is not locked when displaying)
 */
public class ProgressBarDialog extends JDialog implements GuiConstants, ActionListener, PropertyChangeListener {

	static final Logger log = LogManager.getLogger(ProgressBarDialog.class.getName());
	
	/** Generated serial version UID */
	private static final long serialVersionUID = -3955943559496940495L;

	/** Progress Bar Dialog width*/
	private static final int PROGRESS_BAR_DIALOG_WIDTH = STGuiConst.resizeInt(400);
	/** Progress Bar Dialog height*/
	private static final int PROGRESS_BAR_DIALOG_HEIGHT = STGuiConst.resizeInt(220);
    /** Progress Bar height*/
    private static final int PROGRESS_BAR_PREF_HEIGHT = 14;
	
	/** Top offset */
	private static final int TOP=6;
	/** Left offset */
	private static final int LEFT=10;
	/** Bottom offset */
	private static final int BOTTOM=10;
	/** Right offset */
	private static final int RIGHT=10;

	/** Parent frame */
	private Frame parentFrame;
	/** List of all labels */
	private ArrayList<JLabel> checkingLabelList;
	/** List of all Progress Bars */
	private ArrayList<JProgressBar> checkingProgressBarList;
	
	/** Cancel button */
	private JButton cancelButton;
	/** OK button */
	private JButton okButton;

	/** Caller signal used to notify properties changes (button pressed)*/
	private PropertyChangeSupport callerSignal;

	/** Constraints used to resize dialog and widgets */
	private GridBagConstraints constraints;
	/** Row Id used to resize dialog and widgets */
	private int rowId;
	
	/**
	 * Constructor. Nothing is displayed since this is a model-less window.
	 * It should be displayed using the method startProgressBar() 
	 */
	public ProgressBarDialog(Object parent, Frame parentFrame, Image windowsIcon) {
		super(parentFrame, "", false);
		setIconImage(windowsIcon);
		this.parentFrame = parentFrame;

		checkingLabelList = new ArrayList<>();
		checkingProgressBarList = new ArrayList<>();

		callerSignal = new PropertyChangeSupport(this);

		// The parent must implement PropertyChangeListener, or this cast throws. It receives
		// Dialog_OkButton and Dialog_CancelButton.
		callerSignal.addPropertyChangeListener((PropertyChangeListener) parent);
		// With this setting, closeWindow alone decides whether the window may close.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// closeWindow is already set here, because field initializers run right after the super
		// call and before the rest of the constructor.
		addWindowListener(closeWindow);

		// The widgets must exist before resize, which reads both label rows.
		defineWindowsFields();
		resize();
	}

	/**
	 * This method is used to reset option dialog
	 */
    public void initProgressBar(String title, String progressTitle) {
    	setTitle(title);
    	setBackground(STGraphicChart.getWhiteBackgroundColor());
		// This relies on the two rows built in defineWindowsFields.
		checkingLabelList.get(0).setText(progressTitle );
		checkingProgressBarList.get(0).setIndeterminate(true);
		checkingLabelList.get(1).setVisible(false);
		checkingProgressBarList.get(1).setVisible(false);
		okButton.setEnabled(false);
		cancelButton.setEnabled(false);
    }

	/**
	 * Initialize and display the progress bar dialog
	 * @param parent component used for location, null otherwise
     * @param title of the window
     * @param progressTitle text up the progress bar
	 */
    public void startProgressBar(Component parent, String title, String progressTitle) {
    	// Resets row 0 to indeterminate, hides row 1 and disables both buttons before showing.
    	initProgressBar(title, progressTitle);
    	if (parent!=null)
    		setLocationRelativeTo(parent);
		setVisible(true);
    	toFront();
	}
    /**
     * Unlike the version with 3 parameters, this does not disable the button, nor set the text
     * @param parent
     * @param setModal
     */
    public void startProgressBar(Component parent, boolean setModal) {
    	if (parent!=null)
    		setLocationRelativeTo(parent);
		setModal(setModal);
    	// When setModal is true, this call blocks until the dialog is hidden.
    	show();
	}


	@Override
	public void setVisible(boolean visible) {
		if( !visible ){
			try {
				// Hiding waits 100 ms on the calling thread. An interrupt is ignored and the
				// dialog is hidden anyway.
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		if (log.isTraceEnabled())
			log.trace("Set visible " + visible );
		// Modal and always-on-top are cleared on hide, so the next show starts modeless unless
		// startProgressBar(Component, boolean) sets modal again.
		if (!visible && isModal())
			setModal(false);
		if (!visible && isAlwaysOnTop())
			setAlwaysOnTop(false);
		super.setVisible(visible);
	}
    

	/**
	 * Resize the main dialog and all the widgets
	 */
	public void resize(){
		setPreferredSize(new Dimension(PROGRESS_BAR_DIALOG_WIDTH, PROGRESS_BAR_DIALOG_HEIGHT));
		setSize(PROGRESS_BAR_DIALOG_WIDTH,PROGRESS_BAR_DIALOG_HEIGHT);
		setLocationRelativeTo(parentFrame);
		setResizable(false);

		// Resize all the label heights
		Dimension prefSize = new Dimension(PROGRESS_BAR_DIALOG_WIDTH, STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT));
		// The bound of 2 matches the number of rows built in defineWindowsFields.
		for(int counter=0; counter < 2; ++counter){
			checkingLabelList.get(counter).setMinimumSize(prefSize);
			checkingLabelList.get(counter).setMaximumSize(prefSize);
			checkingLabelList.get(counter).setPreferredSize(prefSize);
		}
	}

	/**
	 * Called when receiving properties events (e.g. Set Property)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent prop) {

		int number = 0;
		String title, sentence;

		title = "";
		sentence = "";
		// The integer old value picks the row (0 or 1); any other type leaves row 0.
		if( prop.getOldValue() instanceof Integer ){
			number = (int)prop.getOldValue();
		}

		if (log.isTraceEnabled())
			log.trace("Property change event: " + prop.getPropertyName());
		// Rows of 2 or more are ignored. A negative row is not filtered and makes get() throw.
		if(number >= checkingLabelList.size()){
			// Not handled property
			return;
		}

		switch (prop.getPropertyName()) {

		case "Dialog_SetText":
			if( prop.getNewValue() instanceof String ){
				JLabel checkLabel = checkingLabelList.get(number);
				checkLabel.setForeground(STGraphicChart.BlackFG.getColor());
				checkLabel.setText((String)prop.getNewValue());
				checkLabel.setToolTipText((String)prop.getNewValue());
			}
			break;

		case "Dialog_SetErrorText":
			if( prop.getNewValue() instanceof String ){
				JLabel checkLabel = checkingLabelList.get(number);
				checkLabel.setForeground(STGraphicChart.Fuchsia.getColor());
				checkLabel.setText((String)prop.getNewValue());
				checkLabel.setToolTipText((String)prop.getNewValue());
			}
			break;

		case "Dialog_SetErrorDialog":
			// For the message dialogs the old value carries the title, so number stays 0 and the
			// row check above passes.
			if( prop.getOldValue() instanceof String ){
				title = (String)prop.getOldValue();
			}
			if( prop.getNewValue() instanceof String ){
				sentence = (String)prop.getNewValue();
			}
			// The message dialog blocks this handler until the user closes it.
			JOptionPane.showMessageDialog(this, sentence, title, JOptionPane.ERROR_MESSAGE);
			break;


		case "Dialog_SetInfoDialog":
			if( prop.getOldValue() instanceof String ){
				title = (String)prop.getOldValue();
			}
			if( prop.getNewValue() instanceof String ){
				sentence = (String)prop.getNewValue();
			}

			JOptionPane.showMessageDialog(this, sentence, title, JOptionPane.INFORMATION_MESSAGE);
			break;

		case "Dialog_SetInde":
			if( prop.getNewValue() instanceof Boolean ){
				JProgressBar progressBar = checkingProgressBarList.get(number);
				progressBar.setIndeterminate((boolean) prop.getNewValue());
			}
			break;

		case "Dialog_SetProgress":
			if( prop.getNewValue() instanceof Integer ){
				JProgressBar progressBar = checkingProgressBarList.get(number);
				progressBar.setMinimumSize( new Dimension(PROGRESS_BAR_DIALOG_WIDTH, STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT)) );
				progressBar.setMaximumSize( new Dimension(PROGRESS_BAR_DIALOG_WIDTH, STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT)) );
				progressBar.setPreferredSize( new Dimension(PROGRESS_BAR_DIALOG_WIDTH, STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT)) );

				// Indeterminate mode is turned off first, or the value would not be drawn.
				if (progressBar.isIndeterminate())
					progressBar.setIndeterminate(false);
				// The range is 0 to 100 (set when the bar is built), and the bar's model clamps
				// the value. For example, 150 shows as 100.
				progressBar.setValue( (int)prop.getNewValue() );
			}
			break;

		case "Dialog_SetProgressText":
			if( prop.getNewValue() instanceof String ){
				JProgressBar progressBar = checkingProgressBarList.get(number);
				progressBar.setMinimumSize( new Dimension(PROGRESS_BAR_DIALOG_WIDTH, STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT)) );
				progressBar.setMaximumSize( new Dimension(PROGRESS_BAR_DIALOG_WIDTH, STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT)) );
				progressBar.setPreferredSize( new Dimension(PROGRESS_BAR_DIALOG_WIDTH, STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT)) );


				sentence = (String)prop.getNewValue();
				// An empty text turns string painting off. Any other text replaces the painted
				// string.
				if( !sentence.isEmpty() ){
					if(!progressBar.isStringPainted()){
						progressBar.setStringPainted( true );
					}
					progressBar.setString(sentence);
				} else {
					progressBar.setStringPainted(false);
				}
			}
			break;

		case "Dialog_SetProgressVisible":
			if( prop.getNewValue() instanceof Boolean ){
				checkingLabelList.get(number).setVisible((Boolean)prop.getNewValue());
				checkingProgressBarList.get(number).setVisible((Boolean)prop.getNewValue());
			}
			break;

		case "Dialog_SetOkButton":
			if( prop.getNewValue() instanceof Boolean ){
				boolean setting = (boolean) prop.getNewValue();
				okButton.setEnabled(setting);
				// Enabling OK also disables Cancel and raises the dialog. Disabling OK leaves
				// Cancel as it was.
				if (setting) {
					cancelButton.setEnabled(false);
					toFront();
				}
			}
			break;

		case "Dialog_PressOkButton":
			if( prop.getNewValue() instanceof Boolean ){
				// Do the same action as the click on the button
				if (Boolean.TRUE.equals(prop.getNewValue())) {
					// Old false and new true always differ, so PropertyChangeSupport always
					// delivers the event. The caller is notified before the dialog is hidden, the
					// same order as a click on OK.
					callerSignal.firePropertyChange("Dialog_OkButton", false, true);
					setVisible(false);
				}
			}
			break;

		case "Dialog_SetCancelButton":
			if( prop.getNewValue() instanceof Boolean ){
				cancelButton.setEnabled((Boolean)prop.getNewValue());
			}
			break;

			// Used to Show/Hide the main dialog
		case "Dialog_SetVisible":
			if( prop.getNewValue() instanceof Boolean ){
				setVisible((Boolean)prop.getNewValue());
			}
			break;

		case "Dialog_SetFocus":
			if ( isVisible())
				toFront();
			break;
			
		case "Dialog_WaitVisible": // Wait the dialog to be visible
		{
			// The wait polls every 100 ms. The default of 10 loops waits up to 1 s, and a value of
			// 25 waits up to 2.5 s.
			int maxLoop = 10;
			int currLoop = 0;
			if(prop.getNewValue() instanceof Integer ){
				maxLoop = (int)prop.getNewValue();
			}
			while(!isVisible() && currLoop<maxLoop) {
				try {
					if (log.isDebugEnabled())
						log.debug("Waiting progress bar");
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// After this the increment below pushes currLoop past maxLoop, so the loop
					// ends.
					currLoop = maxLoop;
					log.debug("Interrupted.");
				}
				currLoop++;
			}
			break;
		}

		default:
			// Unknown
			break;
		}
	}



	/**
	 * Handle what can happen when closing the window throw the
	 * close button
	 */
	private WindowAdapter closeWindow = new WindowAdapter() {

		@Override
		public void windowClosing(WindowEvent event) {
 
			log.debug("Window Closing event received");

			// Closing through the title bar only works while Cancel is enabled, and it then acts
			// like a click on Cancel.
			if(cancelButton!=null && cancelButton.isEnabled()){
				callerSignal.firePropertyChange("Dialog_CancelButton", false, true);
				setVisible(false);
			}
		}

	};


	/** Button action listener used to handle the changes/property events */
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		String actionName;

		actionName = actionEvent.getActionCommand();
		log.debug("Action performed : " + actionName);

		switch (actionName) {
		case "Cancel":
			callerSignal.firePropertyChange("Dialog_CancelButton", false, true);
			setVisible(false);
			break;

		case "OK":
			callerSignal.firePropertyChange("Dialog_OkButton", false, true);
			setVisible(false);
			break;

		default:
			break;

		}

	}

	/**
	 * This method is used to define the Status Window
	 */
	private void defineWindowsFields(){

		// Create Grid Bag Layout
		GridBagLayout gridLayout = new GridBagLayout();
		// One constraints object is shared and changed for every component; setConstraint sets
		// gridy from rowId and moves to the next row. The two label and bar pairs therefore take
		// rows 0 to 3.
		constraints = new GridBagConstraints();
		rowId=0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridx = 0;

		JPanel topPanel = new JPanel(gridLayout);
		JPanel mainManel = new JPanel(new BorderLayout());
		mainManel.add(topPanel, BorderLayout.PAGE_START);

		for(int counter=0; counter < 2; ++counter){
			JLabel label = new JLabel();
			setConstraint(label);
			topPanel.add(label, constraints);
			checkingLabelList.add(label);

			constraints.weighty = 0.0;
			// Insets set after an add apply to the next component. This gives a 1 pixel gap above
			// each bar, and the insets set after each bar give an 8 pixel gap above the second
			// label. The first label keeps the default zero insets.
			constraints.insets = new Insets(STGuiConst.resizeInt(1),0 ,0 ,0);

			JProgressBar progressBar = new JProgressBar();
			progressBar.setMinimum(0);
			progressBar.setMaximum(100);
			setConstraint(progressBar);
			topPanel.add(progressBar, constraints);
			constraints.weighty = 0.0;
			constraints.insets = new Insets(STGuiConst.resizeInt(8),0 ,0 ,0);
			checkingProgressBarList.add(progressBar);
		}

		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		bottomPanel.setBorder(BorderFactory.createEmptyBorder());

		okButton = new JButton();
		okButton.setText("OK");
		okButton.setSize(new Dimension( Button_WidthCte, Button_HeightCte));
		okButton.setPreferredSize(new Dimension( Button_WidthCte, Button_HeightCte));
		okButton.setActionCommand("OK");
		okButton.addActionListener(this);
		okButton.setEnabled(false);
		bottomPanel.add(okButton);
		bottomPanel.add(Box.createRigidArea(new Dimension( STGuiConst.resizeInt(20), 0)));

		cancelButton = new JButton();
		cancelButton.setText("Cancel");
		cancelButton.setSize(new Dimension( Button_WidthCte, Button_HeightCte));
		cancelButton.setPreferredSize(new Dimension( Button_WidthCte, Button_HeightCte));
		cancelButton.setActionCommand("Cancel");
		cancelButton.addActionListener(this);
		cancelButton.setEnabled(false);
		bottomPanel.add(cancelButton);

		// Add border and the button panel at the bottom of the main panel
		mainManel.setBorder(BorderFactory.createEmptyBorder(TOP,LEFT,BOTTOM,RIGHT));
		mainManel.add(bottomPanel, BorderLayout.PAGE_END);

		// Add Main PANEL in middle position
		add(mainManel,BorderLayout.CENTER);

		// Row 1 stays hidden until Dialog_SetProgressVisible arrives with row 1 and true.
		checkingLabelList.get(1).setVisible(false);
		checkingProgressBarList.get(1).setVisible(false);
	}


	/**
	 * This method sets the grid bag constraints according to the
	 * component type and moves to the next row in the GUI
	 * @param componentType Component used to choose the constraints
	 */
	public void setConstraint( Component componentType ) {
		if(componentType instanceof JTextArea){
			constraints.gridy = rowId;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.weightx = 0.0;
			constraints.ipady = 0;
		}

		if( componentType instanceof JLabel ){
			constraints.gridy = rowId;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.weightx= 0.0;
			// ipady adds internal height to the label, on top of the sizes set in resize.
			constraints.ipady = STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT);
		}

		if(componentType instanceof JProgressBar){
			constraints.gridy = rowId;
			// fill is never reset, so the second label is also stretched horizontally.
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1.0;
			constraints.ipady = STGuiConst.resizeInt(PROGRESS_BAR_PREF_HEIGHT);
		}

		rowId++;
	}
}
