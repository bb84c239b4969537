package com.st.microxplorer.plugins.updater.gui;

import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.xml.ComputerFile;
import com.st.microxplorer.plugins.updater.xml.Firmware;
import com.st.microxplorer.plugins.updater.xml.Note;
import com.st.microxplorer.plugins.updater.xml.PackComponent;
import com.st.microxplorer.plugins.updater.xml.PackageDependency;
import com.st.microxplorer.plugins.updater.xml.Software;
import com.st.microxplorer.plugins.updater.xml.UpdaterFile;
import com.st.microxplorer.plugins.updater.xml.UpdtXmlConstants;
import com.st.microxplorer.stobjects.STScrollPane;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Row indexes are shared by updaterTableRowList and the model's own list, because updateTableView
 * copies the first into the second. Model, renderers and getRowColor all address a row by that
 * index.
 */
public class UpdateManagerPanel extends JPanel implements GuiConstants,EngineConstants, UpdtXmlConstants, PropertyChangeListener {

    // ********************************************************************************
    // DESCRIPTION
    // The update Manager Panel lists the available updates.
    // 
    // The UpdateManagerPanel entry point method "startCheckUpdate()" fills the table.
    // The result is then provided by dedicated methods "getSelectedList()" and "getUpdateStatus()".
    // ********************************************************************************

    // ---------------------------------------------------------------------------------
    // INTERNAL CONSTANTS
    // ----------------------------------------------------------------------------------
    private static final long serialVersionUID = -3965943559496940495L;    // for UID
    static final Logger log = LogManager.getLogger(UpdateManagerPanel.class.getName());
    private static final boolean COLOR_DEBUG = false;        // debug for table
    private static final boolean ENABLE_MADE4STM32_STATUS = true; // enables the MadeForSTM32 status

    // Description and columns of the table in the update manager panel :
    //      Col 1 : Checkbox for selection of update
    //      Col 2 : pack status icons (if applicable)
    //      Col 3 : Type of update, Name, version and size of the update
    private static final int TAB_COLUMN_CHECKBOX = 0;
    private static final int TAB_COLUMN_STATUS = 1;
    private static final int TAB_COLUMN_VALUE = 2;
    private static final int TAB_COLUMN_WIDTH = 3;

    private static final String TAB_SW_DEF_RELEASE = "new STM32CubeMX Release";
    private static final String TAB_SW_UPD_RELEASE = "new STM32CubeUpdater Release";
    private static final String TAB_SW_STM8_RELEASE = "new STM8CubeMX Release";
    private static final String TAB_SW_FINDER_RELEASE = "new STMCUFinder Release";
    private static final String TAB_FW_RELEASE = "new STM32Cube MCU Package releases";
    private static final String TAB_FW_PATCHES = "new STM32Cube MCU Package patches";
    private static final String TAB_TP_RELEASE = "new Releases for ";

    private static final String NOTA_BENE_SW_MX_UPGRADE = "<b>Administrator rights</b> are required to download the update package and at next launch to complete the update process";

    private static final String TEXTAREA_VIEWTEXT = "TEXT";      // View containing a textarea
    private static final String TEXTAREA_VIEWHTML = "HTML";      // View containing a htmlarea
    private static final String TEXTAREA_VIEWTABS = "TABS";      // View containing a tabbedpane

    private static final int FONTSIZE = STGuiConst.resizeInt(10.0);
    private static final Dimension VIEWSIZE = new Dimension(STGuiConst.resizeInt(100), STGuiConst.resizeInt(60));

    // Used Windows Fields
    private JLabel descriptionLabel;
    private STScrollPane updateTreeView;
    private STScrollPane updateTextView;
    private STScrollPane updateHtmlView;
    private JTextArea updateTextArea;
    private JEditorPane updateHtmlEditor;
    private JTabbedPane updateTabPanel;
    private STScrollPane updateTabReleaseView;
    private STScrollPane updateTabPatchView;
    private JEditorPane updateTabReleaseEditor;
    private JEditorPane updateTabPatchEditor;
    private JTable updateTable;
    private UpdateTabModel updateTableModel;
    private Color selectedColor;
    private JPanel cards;
    private List<UpdaterTableRow> updaterTableRowList;

    private ComputerFile computerFile = null;
    private UpdaterFile updaterFile = null;
    private UserPreferencesManager userPreferencesMgr = null;
    private int updaterType = Updater_undefinedCte;
    private PropertyChangeSupport callerSignal;
    private String updaterPathName = "";
    private int selectedRow;
    private int updateStatus;
    // 0: all packs, 1: packs on the supported database list, 2: packs on the database list
    private int displayFwPacks = Updater_DisplayMxSupportedFwPacks;
    
    //icons used to notify the pack status  
    private ImageIcon smallMade4Stm32Icon;
    private ImageIcon emptyStatusIcon;
    private ImageIcon cubeMXUnsupportedIcon;
    private ImageIcon packDeprecatedIcon;
    private ImageIcon packDependenciesIcon;

    //static field
    private static final boolean IS_ADMIN =  Utils.isRegistryAdmin();


    /** **********************************************************************
     * @brief   constructor
     * @param parent    = Object caller of the panel
     * @param familyFilter = STM32 family filter (unused)
     * @param updaterType = type of updater (STM32CubeMx, stm8CubeMX, CubeUpdater, finder ,older vers=other )
     ************************************************************************/
    public UpdateManagerPanel(Object parent, String familyFilter, int updaterType) {
        super();
        updaterTableRowList = new ArrayList<>();
        updateTableModel = new UpdateTabModel();

        updaterPathName = System.getProperty("user.home") + "/.stm32cubemx/plugins/updater/";   // used as a default value if not specified by the user

        selectedColor = STGraphicChart.LightBlueForGenericBoxes.getColor();
        selectedRow = -1;

        this.updateStatus = 0;

        this.updaterType = updaterType;
        callerSignal = new PropertyChangeSupport(this);
        // parent must implement PropertyChangeListener, or this cast throws ClassCastException. It
        // receives "Update_AtLeastOneSelected" after each fill and each checkbox click.
        callerSignal.addPropertyChangeListener((PropertyChangeListener) parent);

        defineWindowsFields();
    }


    /** **********************************************************************
     * @brief filter the list and add the selectable object (displayed in the panel)
     * @param userPreferencesManager : user preferences
     * @param compFile : file used to scan and find the update
     * @param updFile : updater file holding the available releases
     ************************************************************************/
    public void startCheckUpdate(UserPreferencesManager userPreferencesManager, ComputerFile compFile, UpdaterFile updFile) {
        computerFile = compFile;
        updaterFile = updFile;
        userPreferencesMgr = userPreferencesManager;
        updateStatus = 0;

        // The stored updater path falls back to the default built in the constructor.
        updaterPathName = userPreferencesMgr.getUpdaterPath(updaterPathName);
        switch (updaterType) {
        // Updater type 1 shows every firmware pack whatever the user preference. The other types
        // read the displayed-pack preference.
        case Updater_StandAloneCte:
            displayFwPacks = Updater_DisplayAllFwPacks;
            break;
        default:
            displayFwPacks = userPreferencesMgr.getDisplayFWpack();
            break;
        }

        updateTableView();
    }


    /** **********************************************************************
     * @brief return the selected list by the dialog
     * @return the selected list
     ************************************************************************/
    public List<Object> getSelectedList() {
        return updateTableModel.getSelectedList();
    }


    /** **********************************************************************
     * @brief indicates if one of the line is selected (used to enable disbale the dialog OK button)
     * @return "true" if one of the line is selected
     ************************************************************************/
    public boolean isAtLeastOneSelected() {
        return updateTableModel.isAtLeastOneSelected();
    }


    /** **********************************************************************
     * @brief Call back to get the status of the update manager, a combination of
     *            - CORE_UPDATE_TYPE_CUBEMX_RELEASE                  (1<<0)
     *            - CORE_UPDATE_TYPE_STCUBEFW_RELEASE                (1<<2)
     *            - CORE_UPDATE_TYPE_STCUBEFW_PATCH                  (1<<5)
     *            - UPDATETYPE_THIRDPARTYFW_RELEASE                  (1<<3)
     * @return the update status
     ************************************************************************/
    public int getUpdateStatus() {
        return updateStatus;
    }


    /** **********************************************************************
     * @brief Property change callback (no action)
     * @param event information about the event
     ************************************************************************/
    @Override
    public void propertyChange(PropertyChangeEvent event) {
    }

    // ----------------------------------------------------------------------------------
    // PRIVATE METHODS : buiding panel and callback methods
    // ----------------------------------------------------------------------------------
    /** **********************************************************************
     * @brief define the local window fields
     ************************************************************************/
    private void defineWindowsFields() {
        GridBagConstraints gridConstraints;
        JPanel panel;

        setLayout(new GridBagLayout());

        smallMade4Stm32Icon = new ImageIcon(IconsList.Made4STM32.getImage(STGuiConst.resizeInt(40.0)));    
        emptyStatusIcon = new ImageIcon(IconsList.EmptyPlace.getImage(STGuiConst.resizeInt(30.0)));
        cubeMXUnsupportedIcon = new ImageIcon(IconsList.ConfigIssue.getImage(STGuiConst.resizeInt(30.0)));
        packDeprecatedIcon = new ImageIcon(IconsList.OctagonWarning.getImage(STGuiConst.resizeInt(30.0)));
        packDependenciesIcon = new ImageIcon(IconsList.PeriphWarning.getImage(STGuiConst.resizeInt(30.0)));
        
        descriptionLabel = new JLabel("Details");

        updateTable = new JTable(updateTableModel);
        updateTable.setShowGrid(false);
        updateTable.setTableHeader(null);
        updateTable.setIntercellSpacing(new Dimension(0, 0));
        updateTable.setShowVerticalLines(false);
        updateTable.setRowSelectionAllowed(true);
        // Double height fits the two HTML lines of each entry: name in bold, details below.
        updateTable.setRowHeight(Field_HeightCte * 2);

        // Put a customized cell render to display the table model views
        // this defines the table model and a variable height cell render for
        // the column Name and Comment
        for (int iCount = 0; iCount < TAB_COLUMN_WIDTH; iCount++) {
            // TAB_COLUMN_WIDTH is the column count (3). The HTML renderer goes on every column,
            // and the checkbox column is then given its own renderer and editor just below.
            updateTable.getColumnModel().getColumn(iCount).setCellRenderer(new UpdaterCellRenderer());
        }

        // put a custom CellRenderer and Editor used for the checkbox edition -but not for the row type definition-
        updateTable.getColumnModel().getColumn(TAB_COLUMN_CHECKBOX).setCellRenderer(new CheckBoxCellRenderer());
        updateTable.getColumnModel().getColumn(TAB_COLUMN_CHECKBOX).setCellEditor(new CheckBoxCellEditor());
        
        //set column size
        int statusSize = 4;
        // statusSize ends at 5, so the status column is Icon_WidthCte*5*2 + Icon_SeparatorCte
        // wide. The same value is its minimum, so the four icon slots are not squeezed.
        statusSize++;
        int tableSize = (int)updateTable.getPreferredScrollableViewportSize().getWidth();
        int col1Width = descriptionLabel.getFontMetrics(descriptionLabel.getFont()).stringWidth("WWWWWW");
        updateTable.getColumnModel().getColumn(TAB_COLUMN_CHECKBOX).setPreferredWidth(col1Width);        
        updateTable.getColumnModel().getColumn(TAB_COLUMN_STATUS).setPreferredWidth(Icon_WidthCte*statusSize*2 + Icon_SeparatorCte);
        updateTable.getColumnModel().getColumn(TAB_COLUMN_STATUS).setMinWidth(Icon_WidthCte*statusSize*2 + Icon_SeparatorCte);
        // Four times the viewport width makes the value column take nearly all the width left by
        // the other two.
        updateTable.getColumnModel().getColumn(TAB_COLUMN_VALUE).setPreferredWidth(tableSize*4);
        
        // define the table view
        updateTreeView = new STScrollPane(updateTable);
        updateTreeView.setBorder(new EtchedBorder());

        // add the table view (first line)
        gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 0;
        gridConstraints.gridy = 0;
        gridConstraints.insets = new Insets(0, 5, 0, 5);  // top, left, bottom, right margins
        gridConstraints.fill = GridBagConstraints.BOTH;
        gridConstraints.weightx = 1.0;
        // Extra height is shared 70:25 between the table and the detail card view. The description
        // label row gets none.
        gridConstraints.weighty = 70.0;
        gridConstraints.anchor = GridBagConstraints.NORTH;


        panel = new JPanel(new BorderLayout());
        panel.add(updateTreeView, BorderLayout.CENTER);
        add(panel, gridConstraints);

        // add the description field (second line)
        gridConstraints.gridy = 1;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.weightx = 1.0;
        gridConstraints.weighty = 0.0;

        panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        panel.add(descriptionLabel);
        add(panel, gridConstraints);

        // define the textarea View (if no specific html file for the object)
        updateTextArea = new JTextArea();
        updateTextArea.setFont(this.getFont());
        updateTextArea.setLineWrap(true);
        updateTextArea.setWrapStyleWord(true);
        updateTextArea.setEditable(false);
        // A single space is placed in the text area at creation, and updateTableView clears it
        // after each fill.
        updateTextArea.selectAll();
        updateTextArea.replaceSelection(" ");            

        updateTextView = new STScrollPane(updateTextArea);
        updateTextView.setBorder(new EtchedBorder());
        updateTextView.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        updateTextView.setPreferredSize(VIEWSIZE);

        // define the htmleditor View (used for display html content)
        updateHtmlEditor = new JEditorPane();
        updateHtmlEditor.setEditable(false);

        updateHtmlView = new STScrollPane(updateHtmlEditor);
        updateHtmlView.setBorder(new EtchedBorder());
        updateHtmlView.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        updateHtmlView.setPreferredSize(VIEWSIZE);

        // create htmleditor for release technical information
        updateTabReleaseEditor = new JEditorPane();
        updateTabReleaseEditor.setEditable(false);

        updateTabReleaseView = new STScrollPane(updateTabReleaseEditor);
        updateTabReleaseView.setBorder(new EtchedBorder());
        updateTabReleaseView.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        updateTabReleaseView.setPreferredSize(VIEWSIZE);

        // create htmleditor for update patch information
        updateTabPatchEditor = new JEditorPane();
        updateTabPatchEditor.setEditable(false);

        updateTabPatchView = new STScrollPane(updateTabPatchEditor);
        updateTabPatchView.setBorder(new EtchedBorder());
        updateTabPatchView.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        updateTabPatchView.setPreferredSize(VIEWSIZE);

        // create tab viewer for release patch information
        updateTabPanel = new JTabbedPane();
        updateTabPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

        updateTabPanel.add("Patch", updateTabPatchView);
        updateTabPanel.add("Release", updateTabReleaseView);

        // Create the "cards".
        CardLayout cl = new CardLayout();
        cards = new JPanel(cl);
        cards.add(updateTextView, TEXTAREA_VIEWTEXT);
        cards.add(updateHtmlView, TEXTAREA_VIEWHTML);
        cards.add(updateTabPanel, TEXTAREA_VIEWTABS);
        cl.show(cards, TEXTAREA_VIEWTEXT);

        //add a view display in the third line
        gridConstraints.gridy = 2;
        gridConstraints.weightx = 1.0;
        gridConstraints.fill = GridBagConstraints.BOTH;
        gridConstraints.weighty = 25.0;
        add(cards, gridConstraints);

        validate();
    }


    /** **********************************************************************
     * @brief Update the table information about the available update
     ************************************************************************/
    private void updateTableView() {
        String notaBene = "";
        String typeLine;

        updaterTableRowList.clear();

        // ensure that a ongoing cell edition is cancel before to clear the table
        if (updateTable.getCellEditor() != null) {
            // Any pending edit is cancelled before the rows are replaced, so it is not written
            // back to the replaced rows.
            updateTable.getCellEditor().cancelCellEditing();
        }

        switch (updaterType) {
        case Updater_StandardCte:
            typeLine = TAB_SW_DEF_RELEASE;
            // Only the CubeMX title carries the administrator note, and only when the installation
            // is not a current-user one. This is the case in which CubeMX software rows are not
            // selectable.
            if (!Utils.isCurrentUserMXInstallation()) {
                notaBene = NOTA_BENE_SW_MX_UPGRADE;
            }
            break;
        case Updater_StandAloneCte:
            typeLine = TAB_SW_UPD_RELEASE;
            break;
        case Updater_MicroBrowserCte:
            typeLine = TAB_SW_FINDER_RELEASE;
            break;
        case Updater_STM8ConfiguratorCte:
            typeLine = TAB_SW_STM8_RELEASE;
            break;
        default:
            typeLine = TAB_SW_DEF_RELEASE;
            break;
        }

        updaterTableRowList.add(new UpdaterTableRow(typeLine, notaBene));

        // Add information about available new software release (or patch)
        filterSoftware();
        // The title row is added before filterSoftware so that any entry it adds follows the
        // title. If bit 0 is still clear, nothing was added and the last element is the title
        // itself, so it is dropped. This relies on startCheckUpdate resetting updateStatus to 0
        // first.
        if ((updateStatus & 1) == 0) {
            // we remove the added release description
            updaterTableRowList.remove(updaterTableRowList.size() - 1);
        }

        // Add information about available new stcube firmware releases
        updaterTableRowList.add(new UpdaterTableRow(TAB_FW_RELEASE));
        // Keep this before filterStFirmwarePatches. It calls setDabaBaseRelease and
        // setDataBaseList on entries of computerFile.getFirmwareList(). filterStFirmwarePatches
        // then iterates that list again and tests isOnSupportedDataBaseList on its entries.
        filterStFirmwareReleases();
        // Same rule as above, keyed on bit 2 (value 4) for firmware releases.
        if ((updateStatus & 4) == 0) {
            // we remove the added release description
            updaterTableRowList.remove(updaterTableRowList.size() - 1);
        }

        // Add information about available new stcube firmware patches
        updaterTableRowList.add(new UpdaterTableRow(TAB_FW_PATCHES));
        filterStFirmwarePatches();
        // Same rule as above, keyed on bit 5 (0x20) for firmware patches.
        if ((updateStatus & 0x20) == 0) {
            // we remove the added release description
            updaterTableRowList.remove(updaterTableRowList.size() - 1);
        }
        
        // Add information about the third parties releases
        filterThirdPartiesReleases();

        // Add the new selectable object in the updateTable view
        updateTableModel.addAll(updaterTableRowList);

        selectedRow = -1;
        // Update the text and html viewer
        updateTextArea.selectAll();
        updateTextArea.replaceSelection("");

        CardLayout cl = (CardLayout) cards.getLayout();
        cl.show(cards, TEXTAREA_VIEWTEXT);

        // Patch rows start selected, so this may already be true right after the table is filled.
        callerSignal.firePropertyChange("Update_AtLeastOneSelected", "", updateTableModel.isAtLeastOneSelected());
    }


    /** **********************************************************************
     * @brief Track any new software release available in the computer file
     ************************************************************************/
    private void filterSoftware() {
        boolean softDownLoadWait = false;

        // no software update for the updater types 2 and 5 (STM32CubeIDE)
        if (updaterType == Updater_EclipsePluginCte || updaterType == Updater_CubeIdePluginCte) {
            return;
        }

        // get the Software section from the computer file
        Software softConfig = computerFile.getSoftware();
        
        // check if a software update is available
        if (softConfig != null && (softConfig.getCheckUpdate() & 1) == 1) {
            // A software copy state of 1 marks the row as waiting for its download. The row then
            // shows the wait icon instead of a checkbox, and isCellEditable refuses the checkbox.
            if (userPreferencesMgr.getSoftCopyState() == 1) {
                softDownLoadWait = true;
            }
            // Add information in the table view for updateSoft
            UpdaterTableRow updaterTableRow = new UpdaterTableRow(softConfig, false, softDownLoadWait);
            updaterTableRowList.add(updaterTableRow);

            // Add notification of available update
            updateStatus |= 1;
        } 
    }

    
    /** **********************************************************************
     * @brief Track any new firmware release available in the computer file (the most recent release is "found" in the updater file)
     ************************************************************************/
    private void filterStFirmwareReleases() {
        String defaultDatabaseRelease = computerFile.getDefaultDataBaseRelease();

        // no firmware update in the case of the STMCUFinder or STM8CubeMX
        if (updaterType == Updater_MicroBrowserCte || updaterType == Updater_STM8ConfiguratorCte) {
            return;
        }

        //initialize list
        List<String> familyList = new ArrayList<>();
        Firmware tmpFirmware;
        List<Firmware> firmwareList = computerFile.getFirmwareList();
        
        //for each firmware pack
        for (Firmware loopFirmware: firmwareList) {
            String family = loopFirmware.getFamily();
            // Only the first Firmware entry of each family in the computer file is examined. Later
            // entries of the same family are skipped, even when they carry the release update
            // flag.
            if (!familyList.contains(family)) {
                familyList.add(family);

                // check if a pack update is available
                if ((loopFirmware.getCheckUpdate() & 4) == 4) {
                    
                    //get the update from the update file (latest available release)                
                    String releaseToFind = loopFirmware.getPatchName();
                    if (releaseToFind.isEmpty()) {
                        releaseToFind = loopFirmware.getReleaseName();
                    }
                    tmpFirmware = updaterFile.getFirmware(releaseToFind);
                    if (tmpFirmware!=null) {
                        loopFirmware.setDabaBaseRelease(tmpFirmware.getDataBaseRelease());
                        loopFirmware.setDataBaseList(tmpFirmware.getDataBaseList());
                    }

                    // based on latest pack update information, store the corresponding firmware package (it handles pack status)
                    Firmware fwPackUpdate = loopFirmware.getReleaseUpdateFirmware();
                    if (fwPackUpdate!=null){
                        if (fwPackUpdate.isStatusActive()) {
                            // Add information in the table view for Update Firmware
                            if ((displayFwPacks == Updater_DisplayAllFwPacks) ||
                                    (displayFwPacks == Updater_DisplayMxSupportedFwPacks 
                                            && fwPackUpdate.isOnSupportedDataBaseList(defaultDatabaseRelease)) ||
                                            (displayFwPacks == Updater_DisplayMxCurrentFwPacks 
                                                    && fwPackUpdate.isOnDataBaseList(defaultDatabaseRelease))) {
                                // for the latest available release, install the latest patch if available
                                UpdaterTableRow updaterTableRow = new UpdaterTableRow(loopFirmware, false, false);
                                updaterTableRowList.add(updaterTableRow);
                                updateStatus |= 4;
                            }
                        }
                    
                    }
                    
                }
            }
        }
    }


    /** **********************************************************************
     * @brief Track any new firmware patch available in the computer file
     ************************************************************************/
    private void filterStFirmwarePatches() {
        // no firmware update in the case of the STMCUFinder or STM8CubeMX
        if (updaterType == Updater_MicroBrowserCte || updaterType == Updater_STM8ConfiguratorCte) {
            return;
        }

        //initialize list
        List<String> releaseList = new ArrayList<>();
        
        //for each firmware in the computer file
        for (Firmware loopFirmware: computerFile.getFirmwareList()) {
            // check if a firmware patch is available
            if ((loopFirmware.getCheckUpdate() & 0x20) == 0x20) {
                String releaseName = loopFirmware.getReleaseName();
                // Rows are deduplicated by release name, so several firmware entries sharing a
                // release yield at most one patch row.
                if (!releaseList.contains(releaseName)) {
                    releaseList.add(releaseName);
                    String patchToFind = loopFirmware.getPatchUpdate();
                    if (!patchToFind.isEmpty()) {
                        Firmware searchFirmware = computerFile.getFirmware(patchToFind);
                        // A patch that already appears in the computer file's firmware list is not
                        // offered. Only a patch found in the updater file with an active status is
                        // listed.
                        if (searchFirmware == null) {
                            
                            // firmware not found -> find the corresponding update in the update file 
                            Firmware tmpFirmware = updaterFile.getFirmware(patchToFind);                    
                            if (tmpFirmware != null && tmpFirmware.isStatusActive()) {
                                
                                //the release is installed with the patch when the firmware is not on the supported list of this database
                                boolean installReleaseWithPatch = !loopFirmware.isOnSupportedDataBaseList("DB.4.0.161");

                                // Add information in the table view for updatePatch
                                UpdaterTableRow updaterTableRow = new UpdaterTableRow(new Firmware(loopFirmware), true, installReleaseWithPatch);
                                updaterTableRowList.add(updaterTableRow);

                                // Add notification of available update
                                updateStatus |= 0x20;
                            }
                        }
                    }                    
                }
            }
        }
    }


    /** **********************************************************************
     * @brief Track any new third party release available
     ************************************************************************/
    private void filterThirdPartiesReleases() {
        boolean valPrint;

        // no third party update in the case of the STMCUFinder or STM8CubeMX
        if (updaterType == Updater_MicroBrowserCte || updaterType == Updater_STM8ConfiguratorCte) {
            return;
        }
        
        List<String> vendorList = updaterFile.getThirdPartyVendorList();
        
        for (String vendorName: vendorList) {
            // Add the vendor title line in the table view
            updaterTableRowList.add(new UpdaterTableRow(TAB_TP_RELEASE + vendorName));
           
            // check if update are available for a given vendor and add each availbale update 
            valPrint = filterThirdPartyVendorReleases(vendorName);
            // Each vendor gets its own title row. The return value decides removal instead of bit
            // 3 of updateStatus, because that bit stays set once any earlier vendor had an update.
            if (!valPrint) {
                // we remove the added release description
                updaterTableRowList.remove(updaterTableRowList.size()-1);            
            }
        }

    }
    
    
    /** **********************************************************************
     * @brief Track any new third party pack release available in the computer file
     * @param vendorName vendor to search for in the file to display updates
     * @return true if the third parties update are not empty
     ************************************************************************/
    private boolean filterThirdPartyVendorReleases(String vendorName) {
        boolean found = false;
        List<String> packNameList = new ArrayList<>();

        // for each third party pack
        List<PackComponent> packCompList = computerFile.getThirdPartyPackList(vendorName);
        for (PackComponent packLoop : packCompList) {
            // Rows are deduplicated by pack name, so only the first component of each pack name is
            // considered.
            if (!packNameList.contains(packLoop.getPackName())) {
                // add pack in the list to avoid duplications
                packNameList.add(packLoop.getPackName());

                // check if the pack needs to be updates
                if ((packLoop.getCheckUpdate() == 8)) {
                    PackComponent packToUpdate = packLoop.getReleaseUpdateComponent();
                    // The release update must be non-null because UpdaterTableRow(PackComponent,
                    // boolean) reads releasePack without a null check. Packs flagged "Denied" are
                    // never offered.
                    if (packToUpdate!=null && (!packToUpdate.isFlagDefined("Denied"))) {
                        // Add information in the table view for Third Party file 
                        UpdaterTableRow updaterTableRow = new UpdaterTableRow(packLoop, false);
                        updaterTableRowList.add(updaterTableRow);

                        // Add notification of available update
                        updateStatus |= 8;
                        found = true;
                    }
                }
            }
        }

        return found;
    }

    
    /** **********************************************************************
     * @brief compute Row color value
     * @param row Row for which we need to evaluate the operation to be done
     * @return color used for this lin
     ************************************************************************/
    private Color getRowColor(int row) {
        Color color = STGraphicChart.VeryLightGray.getColor();

        // Title rows and indexes past the list are drawn gray. Only software, firmware and pack
        // rows use the panel background, or selectedColor when selected.
        if (row < updaterTableRowList.size()) {
            UpdaterTableRow updaterTableRow = updaterTableRowList.get(row);
            if (updaterTableRow.isSoftConfig()  || updaterTableRow.isFirmware() || updaterTableRow.isPackComponent()) {
                if (selectedRow != -1 && row == selectedRow) {
                    color = selectedColor;
                } else {
                    color = getBackground();
                }
            }
        }
        return color;
    }


    // ----------------------------------------------------------------------------------
    // INTERNAL CLASS USED FOR THE TABLE MANAGEMENT
    // ----------------------------------------------------------------------------------
    /**
     * Row of the updater table
     */    
    private class UpdaterTableRow {
        //  each parameter can represent the object displayed in the updater Table
        private Software newSoftware = null;
        private Firmware newFirmware = null;
        private PackComponent newPackCompoment = null;
        private String comment = "";
        private String notaBene = "";
        private boolean patch = false;
        private boolean softDownloadWait = false;
        private boolean isMade4STM32 = false;
        private boolean isCubeMXUnsupported = false;
        private boolean isMissingDependencies = false;
        private boolean isDeprecated = false;
        private PackComponent releasePack = null;
        private String labelVersion= "";
        private List<String> noteList = new ArrayList<>();


        /** **********************************************************************
         * @brief Constructor
         * @param packComponent = updater Table PackComponent
         * @param isPatch       = true if it concerns a patch
         ************************************************************************/
        private UpdaterTableRow(PackComponent packComponent, boolean isPatch) {
            newPackCompoment = packComponent;
            // The initial selection equals isPatch, so patch rows start checked and release rows
            // unchecked.
            newPackCompoment.setSelectedForUpdate(isPatch);

            // get update description
            releasePack = newPackCompoment.getReleaseUpdateComponent();
            
            // initialize action based on the update type
            patch = isPatch;
            // Download types used by the row constructors are 1 for a release, 2 for a patch, and
            // 3 for a release plus patch.
            if (patch) {
                newPackCompoment.setDownloadType(DownLoadType_Patch);
            } else {
                newPackCompoment.setDownloadType(DownLoadType_Release);
            }
         
            // update pack status icon
            if (!releasePack.isCubeMXCompatible()) {
                isCubeMXUnsupported = true;
            }   
            
            if (releasePack.isFlagDefined("Made4STM32")) {
                isMade4STM32 = true;
                labelVersion = releasePack.getFlagValue("Made4STM32");
            }
                        
            isDeprecated = !releasePack.getPackDeprecated().isEmpty();
        
            isMissingDependencies = releasePack.hasMissingDependencies();
        }


        /** **********************************************************************
         * @brief Constructor with the following parameters :
         *                    @param firmware          : firmware entity of the cubfeFirmware Array
         *                    @param isPatch          : true if it concerns a patch
         *                    @param installPatchWithRelease : true to download the release together with the patch
         ************************************************************************/
        private UpdaterTableRow(Firmware firmware, boolean isPatch, boolean installPatchWithRelease) {
            newFirmware = firmware;
            // As for packs, a patch row starts selected and a release row does not.
            newFirmware.setSelectedForUpdate(isPatch);

            // set firmware mode based on patch or release
            patch = isPatch;

            if (patch) {
                if (installPatchWithRelease) {
                    newFirmware.setDownloadType(3);
                } else {
                    newFirmware.setDownloadType(DownLoadType_Patch);
                }            
            } else {
                newFirmware.setDownloadType(DownLoadType_Release);
                //if the release has a patch, download release and patch 
                if (!newFirmware.getReleaseUpdateFirmware().getPatchName().isEmpty()) {
                    newFirmware.setDownloadType(3);
                }
            }
        }


        /** **********************************************************************
         * @brief Constructor
         * @param newSoftConfig  = Software entity of the computerFile
         * @param isPatch        = true if it concerns a software patch
         * @param isDownloadWait = true if a software download in wait state
         ************************************************************************/
        private UpdaterTableRow(Software newSoftConfig, boolean isPatch, boolean isDownloadWait) {
            newSoftware = newSoftConfig;
            // A software row also starts selected only when it is a patch; filterSoftware always
            // passes false.
            newSoftware.setSelectedForUpdate(isPatch);

            patch = isPatch;
            softDownloadWait = isDownloadWait;

            if (patch) {
                newSoftware.setDownloadType(DownLoadType_Patch);
            } else {
                newSoftware.setDownloadType(DownLoadType_Release);
            }
        }


        /** **********************************************************************
         * @brief Constructor
         * @param comment = text to be displayed
         ************************************************************************/
        private UpdaterTableRow(String comment) {
            this(comment, "");
        }


        /** **********************************************************************
         * @brief Constructor
         * @param comment  = text to be displayed
         * @param notaBene = text complementary part to be displayed
         ************************************************************************/
        private UpdaterTableRow(final String comment, final String notaBene) {
            this.comment = comment;
            this.notaBene = notaBene;
        }


        /** **********************************************************************
         * @brief indicates if the object represent the Software entity
         ************************************************************************/
        public boolean isSoftConfig() {
            return (newSoftware != null);
        }
        
        /**
         * @brief indicates if the object represent a PackComponent entity
         */
        public boolean isPackComponent() {
            return (newPackCompoment != null);
        }


        /** **********************************************************************
         * @brief indicates if the object represent the Firmware or a Patch entity
         ************************************************************************/
        public boolean isFirmware() {
            return (newFirmware != null);
        }


        /** **********************************************************************
         * @brief indicates if the object represent the String entity
         ************************************************************************/
        public boolean isString() {
            return ((newSoftware == null) &&
                    (newFirmware == null) && (newPackCompoment == null));
        }


        /** **********************************************************************
         * @brief indicates if the object represent Download of Software in wait state
         ************************************************************************/
        public boolean isNewDownloadWait() {
            return softDownloadWait;
        }


        /** **********************************************************************
         * @brief indicates if the object represent an object selected for update
         ************************************************************************/
        public boolean isSelectedForUpdate() {
            if (isSoftConfig()) {
                return newSoftware.isSelectedForUpdate();
            }
            if (isFirmware()) {
                return newFirmware.isSelectedForUpdate();
            }
            if (isPackComponent()) {
                return newPackCompoment.isSelectedForUpdate();
            }
            return false;
        }


        /** **********************************************************************
         * @brief Set update selected flag for the object
         ************************************************************************/
        public void setSelectedForUpdate(boolean selected) {
            if (isSoftConfig()) {
                newSoftware.setSelectedForUpdate(selected);
            }
            if (isFirmware()) {
                newFirmware.setSelectedForUpdate(selected);
            }
            if (isPackComponent()) {
                newPackCompoment.setSelectedForUpdate(selected);
            }
        }


        /** **********************************************************************
         * @brief Return the selected object linked with the line
         * @return the selected object
         ************************************************************************/
        public Object getSelectedObject() {
            Object selectedObject = null;
            Software softCube;
            Firmware firmwareCube;

            if (isSoftConfig()) {
                if (patch) {
                    softCube = newSoftware.getPatchUpdateSoftware();
                } else {
                    softCube = newSoftware.getReleaseUpdateSoftware();
                }
                // The object returned is the release or patch update, not the row's own entity. It
                // carries the download type chosen for the row, so the caller downloads release,
                // patch or both as set by the constructors.
                softCube.setDownloadType(newSoftware.getDownLoadType());
                selectedObject = softCube;
            } else if (isFirmware()) {
                if (patch) {
                    firmwareCube = newFirmware.getPatchUpdateFirmware();
                } else {
                    firmwareCube = newFirmware.getReleaseUpdateFirmware();
                }
                // Same rule for firmware: the update object returned carries the row's download
                // type, including type 3.
                firmwareCube.setDownloadType(newFirmware.getDownLoadType());
                selectedObject = firmwareCube;
            } else if (isPackComponent()) {
                PackComponent pack;
                if (patch) {
                    pack = newPackCompoment.getPatchUpdateComponent();
                } else {
                    pack = newPackCompoment.getReleaseUpdateComponent();
                }
                // Same rule for packs.
                pack.setDownloadType(newPackCompoment.getDownLoadType());
                selectedObject = pack;
            }

            return selectedObject;
        }


        /** **********************************************************************
         * @brief Return the value of the seleced object to be displayed
         * @param rowIndex      = row index
         * @param columnIndex   = column index
         * @return the selected object
         ************************************************************************/
        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
            case TAB_COLUMN_CHECKBOX:
                if (!isString()) {
                    return this;
                }
                break;
            case TAB_COLUMN_STATUS:
                // A new status panel and new labels are built on each call, which is on every
                // repaint of the cell.
                return buildIconStatusPanel();     
            case TAB_COLUMN_VALUE:
                return commentVersion(rowIndex, columnIndex);
            default:
            }
            return "";
        }  

        
        /**
         * Provide a panel containing the pack status logos : 
         *     made4STM32, deprecation, missing dependencies packs , CubeMX status
         * @return a JPanel containing the different logos
         */
        private JPanel buildIconStatusPanel() {
            JPanel statusPanel = new JPanel();
            statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.LINE_AXIS));
            statusPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
            statusPanel.setAlignmentY(Component.CENTER_ALIGNMENT);


            // check if the firmware is unsupported by CubeMX
            statusPanel.add(createUnsupportedStatusIcon());
            
            // check if any dependencies are missing
            statusPanel.add(createIconDependenciesStatus());

            // check if the pack has been deprecated
            statusPanel.add(createDeprecatedStatusIcon());

            // add the MadeforPStm32 logo if applicable
            statusPanel.add(createMade4SSTM32StatusIcon());
                        
            statusPanel.setToolTipText(buildStatusTooltip());
            
            return statusPanel;
        }

        /**
         * Build tooltip for deprecated pack status 
         * @return tooltip text
         */
        private String buildDeprecatedStatusTooltip() {
            StringBuilder toolTip = new StringBuilder();
            if (isPackComponent() && isDeprecated) {
                toolTip.append("This pack is deprecated since:");
                toolTip.append(releasePack.getPackDeprecated());
                toolTip.append(".<br>");

                String replacement = releasePack.getPackReplacement();
                if (!replacement.isEmpty()) {
                    toolTip.append("It is replaced with the pack : ");
                    toolTip.append(replacement);
                    toolTip.append(".<br>");
                }
                toolTip.append("<br>");
            }

            return toolTip.toString();
        }

        /**
         * Build tooltip for Made4STM32 logo
         * @return tooltip text
         */
        private String buildMade4Stm32StatusTooltip() {
            StringBuilder toolTip = new StringBuilder();

            if (isPackComponent() && isMade4STM32) {
                String made4STM32Version = releasePack.getFlagValue("Made4STM32"); 
                if (made4STM32Version.isEmpty()) {
                    toolTip.append("This pack is granted with Label <b>MadeForSTM32</b>.<br><br>");
                } else {
                    toolTip.append("This pack is granted with Label <b>MadeForSTM32</b> version <b>");
                    toolTip.append(made4STM32Version);
                    toolTip.append(".</b><br><br>");
                }
            }

            return toolTip.toString();
        }
        
        /**
         * Build full tooltip containing pack status description 
         * @return tooltip text
         */
        private String buildStatusTooltip() {
            StringBuilder toolTipString = new StringBuilder();

            // pack is not compatible with CubeMx
            toolTipString.append(buildUnsupportedStatusTooltip());

            // check if any dependencies are missing
            toolTipString.append(buildDependenciesStatusTooltip());                

            // check if the pack has been deprecated
            toolTipString.append(buildDeprecatedStatusTooltip());                

            // add the MadeforPStm32 logo if applicable
            if (ENABLE_MADE4STM32_STATUS) {
                toolTipString.append(buildMade4Stm32StatusTooltip());
            }

            // The header and the html wrapper are added only when some status text exists. A row
            // with no status gets an empty tooltip string.
            if (toolTipString.length() > 0) {                
                toolTipString.insert(0, "<html><b>Pack Status</b><br><br>");
                toolTipString.append("</html>");                
            }

            return toolTipString.toString();
        }
              
        /**
         * Build tooltip for missing dependencies status 
         * @return tooltip text
         */
        private String buildDependenciesStatusTooltip() {
            StringBuilder toolTipString = new StringBuilder();
                                    
            if (isPackComponent() && isMissingDependencies) {
                toolTipString.append ("This pack is missing the following required packs:<ul>");
                for(PackageDependency packDependency : releasePack.getMissingPackageDependencyList()) {
                    toolTipString.append(packDependency.buildDependencyNameListEntry());
                }
                toolTipString.append("</ul><br>");
            }
            
            return toolTipString.toString();
        }
        
        /**
         * Build tootlip for MXCompatible status
         * @return tooltip text
         */
        private String buildUnsupportedStatusTooltip() {
            StringBuilder toolTip = new StringBuilder();
            
            if (isPackComponent() && isCubeMXUnsupported) {
                String toolName;
                String minCompatibleVersion = releasePack.getMxCompatibelMinVersion();
                String maxCompatibleVersion = releasePack.getMxCompatibelMaxVersion();
                
                // For updater type 5 the bounds are converted with
                // getCubeIdeVersionFromCubeMXversion before being shown under the STM32CubeIDE
                // name.
                if ( Updater_CubeIdePluginCte == UpdateManagerPanel.this.updaterType ) {
                    toolName = "STM32CubeIDE";                                         
                    maxCompatibleVersion = Utils.getCubeIdeVersionFromCubeMXversion(maxCompatibleVersion);
                    minCompatibleVersion = Utils.getCubeIdeVersionFromCubeMXversion(minCompatibleVersion);
                }
                else {
                    toolName = "STM32CubeMX";
                }
                
                toolTip.append("This version of the pack is not compatible with the current version of ");
                toolTip.append(toolName);
                
                // The range sentence is written only when at least one bound is known. Equal
                // bounds give one version; otherwise each non-empty bound is added. For example,
                // min "1.0" and max "2.0" give " from 1.0 up to 2.0".
                if (!minCompatibleVersion.isEmpty() || !maxCompatibleVersion.isEmpty()) {
                    toolTip.append(".<br>It is compatible with ");
                    toolTip.append(toolName);
                    if (minCompatibleVersion.equals(maxCompatibleVersion)) {
                        toolTip.append(" "+minCompatibleVersion);
                    }
                    else { 
                        if (!minCompatibleVersion.isEmpty()) {
                            toolTip.append(" from ");
                            toolTip.append(minCompatibleVersion);
                        }
                        if (!maxCompatibleVersion.isEmpty()) {
                            toolTip.append(" up to ");
                            toolTip.append(maxCompatibleVersion);
                        }
                    }
                }            
                toolTip.append(".<br><br>");
            }        
            return toolTip.toString();
        }
        
        /**
         * @return unsupported pack status icon
         */
        private JLabel createUnsupportedStatusIcon() {
            JLabel lbl;
            if (isPackComponent() && isCubeMXUnsupported) {
                lbl = new JLabel(cubeMXUnsupportedIcon);
            }
            else {
                lbl = new JLabel(emptyStatusIcon);
            }        
            return lbl;
        }
        

        /**
         * @return missing pack or dependency status icon 
         */
        private JLabel createIconDependenciesStatus() {
            JLabel lbl;
            if (isPackComponent() && isMissingDependencies) {
                lbl = new JLabel(packDependenciesIcon);
            }
            else {
                lbl = new JLabel(emptyStatusIcon);
            }        
            return lbl;
        }
        

        /**
         * @return deprecated pack status icon 
         */
        private JLabel createDeprecatedStatusIcon() {
            JLabel lbl;
            if (isPackComponent() && isDeprecated) {
                lbl = new JLabel(packDeprecatedIcon);
            }
            else {
                lbl = new JLabel(emptyStatusIcon);
            }        
            return lbl;
        }
        

        /**
         * @return MadeForSTM32 status icon
         */
        private JLabel createMade4SSTM32StatusIcon() {
            JLabel lbl;                       
            if (ENABLE_MADE4STM32_STATUS && isPackComponent() && isMade4STM32) {
                lbl = new JLabel(smallMade4Stm32Icon);
            }
            else {
                lbl = new JLabel(emptyStatusIcon);
            }        
            return lbl;
        }

        
        /**
         * Returns Technical Informaion notification description
         * @return the List of notification Objects
         */
        public List<String> getNotes() {
            Note note = null;
            String noteText = "";
            String finalNote = "";
            boolean previousHtml = true;
            File file;
            
            // if the note list is not initialized, initialise it
            if (noteList.isEmpty()) {
                if (isSoftConfig()) {
                    if (((newSoftware.getCheckUpdate() & 0x10) == 0x10) && patch) {
                        // In the case of a patch software update
                        note = newSoftware.getPatchUpdateNote();
                        if (note != null) {
                            noteList.add(note.getRelease());
                        }
                    }
                    if (((newSoftware.getCheckUpdate() & 1) == 1) && !patch) {
                        // In the case of a software update                        
                        note = newSoftware.getReleaseUpdateNote();
                        if (note != null) {
                            noteList.add(note.getRelease());
                        }
                    }                    
                } else if (isFirmware()) {
                    if (((newFirmware.getCheckUpdate() & 4) == 4) && !patch) {
                        // In the case of a Firmware update (as latest release + patch if available
                        note = newFirmware.getReleaseUpdateNote();
                        if (note != null) {
                            noteList.add(note.getRelease());
                            // check if the download is on release and patch
                            if (newFirmware.getDownLoadType() == 3)
                                noteList.add(note.getPatch());
                            }
                    }
                    if (((newFirmware.getCheckUpdate() & 0x20) == 0x20) && patch) {
                        // In the case of a Firmware update
                        note = newFirmware.getPatchUpdateNote();
                        if (note != null) {
                            noteList.add(note.getPatch());
                        }
                    }
                } else if (isPackComponent()) {
                    if(((newPackCompoment.getCheckUpdate() & 8) == 8) && !patch) {
                        // In the case of a pack update (using most recent release)
                        note = newPackCompoment.getReleaseUpdateNote();
                        if (note != null) {
                            noteList.add(note.getRelease());
                        }
                    }
                }

                if (noteList.isEmpty()) {
                    // The placeholder keeps the list non-empty. The list is then not rebuilt on
                    // the next call, and entry 0 always exists for the caller.
                    noteList.add("No Technical Informations available");
                } else {
                    // check the first file name
                    noteText = noteList.get(0);
                    // Note names resolve against updaterPathName + "/html/". A leading "/" is
                    // added when missing, so a Windows path such as C:/x/html/n.html becomes
                    // file:/C:/x/html/n.html. That form matches the startsWith("file:/") test in
                    // isCellEditable. The list entry is rewritten only when the file exists.
                    finalNote = updaterPathName + "/html/" + noteText;
                    file = new File(finalNote);
                    if (file.exists()) {
                        if (!finalNote.startsWith("/")) {
                            finalNote = "/" + finalNote;                            
                        }
                        finalNote = "file:" + finalNote;
                        noteList.set(0, finalNote);
                    }
                    else {
                        // When the first note is not a local file, the notes are treated as plain
                        // text. With two notes, both names are merged into one entry, e.g. "R1"
                        // and "P1" become "R1.\nP1.". The caller then shows a single text pane
                        // instead of tabs.
                        previousHtml = false;
                        finalNote = noteText + ".\n";
                    }
                    
                    if (noteList.size() == 2) {
                        // check the second file name
                        noteText = noteList.get(1);
                        // The second name is resolved to a file only when the first one was.
                        // Otherwise it is folded into the text entry.
                        if (previousHtml) {
                            finalNote = updaterPathName + "/html/" + noteText;
                            file = new File(finalNote);
                            if (file.exists()) {
                                if (!finalNote.startsWith("/")) {
                                    finalNote = "/" + finalNote;                            
                                }                     
                                finalNote = "file:" + finalNote;
                                noteList.set(1, finalNote);
                            }
                        }
                        else {
                            finalNote = finalNote + noteText + ".";
                            noteList.clear();
                            noteList.add(finalNote);                    
                        }
                    }
                }
            }
            return noteList;
        }


        /**
         * REturn a JLabel with the updaterTableRow element in parameter
         * @param rowIndex      = row index
         * @param columnIndex   = column index
         * @return a JLabel with the updaterTableRow element in parameter
         */
        private JLabel commentVersion (int rowIndex, int columnIndex) {
            String release = "";
            String retComment = "";
            String detail = "";
            String size = "";

            if (isSoftConfig()) {
                // Create the description for the software 
                Software softConfig = newSoftware;
                // Short software names map to product names, and an unknown name is shown as
                // STM32CubeMX.
                switch (softConfig.getSoftwareName()) {
                case "MX":
                    detail = "STM32CubeMX";
                    break;
                case "SX":
                    detail = "STM8CubeMX";
                    break;
                case "UP":
                    detail = "STM32CubeUpdater";
                    break;
                case "MF":
                    detail = "STMCUFinder";
                    break;
                default:
                    detail = "STM32CubeMX";
                    break;      
                }

                // A release row needs bit 0 of the check flags, and a patch row needs bit 4
                // (0x10). If neither matches, release and size stay empty.
                if (((softConfig.getCheckUpdate() & 1) == 1) && !patch) {
                    release = softConfig.getReleaseUpdate();
                    detail = "New version of " + detail + " Software";
                    size  = softConfig.getReleaseUpdateSize();
                }

                if (((softConfig.getCheckUpdate() & 0x10) == 0x10) && patch) {
                    release = softConfig.getPatchUpdate();
                    detail = "Patch for the " + detail + " Software version " + softConfig.getReleaseVersion() + ".";
                    size  = softConfig.getPatchUpdateSize();
                }

                if (size.isEmpty()) {
                    retComment = "<html><b>" + release + "</b><br>" + detail + "</html>";
                } else {
                    retComment = "<html><b>" + release + "</b><br>" + detail + " (Size : " + size + ").</html>";
                }
            } else if (isFirmware()) {
                // Create the description for the firmware packe release or patch
                Firmware firmware = newFirmware;
                if (((firmware.getCheckUpdate() & 4) == 4) && !patch) {
                    // A release-plus-patch download shows the patch name of the latest release in
                    // place of the release name.
                    if (firmware.getDownLoadType() == 3) {
                        release = firmware.getReleaseUpdateFirmware().getPatchName();
                        detail = "STM32Cube MCU Package (with latest Patch)";
                    }
                    else {
                        release = firmware.getReleaseUpdate();
                        detail = "STM32Cube MCU Package";
                    }
                    size = firmware.getReleaseUpdateSize();
                }

                if (((firmware.getCheckUpdate() & 0x20) == 0x20) && patch) {
                    release = firmware.getPatchUpdate();
                    detail = "STM32Cube MCU Patch Package version " + firmware.getReleaseVersion();
                    size  = firmware.getPatchUpdateSize();
                }

                // Family "F4" gives "... for STM32F4xx Series.".
                detail += " for STM32" + firmware.getFamily() + "xx Series.";

                if (size.isEmpty()) {
                    retComment = "<html><b>" + release + "</b><br>" + detail + ".</html>";
                } else {
                    retComment = "<html><b>" + release + "</b><br>" + detail + " (Size : " + size + ").</html>";
                }
            } else if (isPackComponent()) {
                // Create the description for the Third Party Release
                PackComponent packComponent = newPackCompoment;
                if (((packComponent.getCheckUpdate() & 8) == 8) && !patch) {
                    release = packComponent.getPackName();
                    release = release + " " + packComponent.getReleaseUpdate();
                    detail = "New release version ";
                    size = packComponent.getReleaseUpdateSize();
                }

                if (size.isEmpty()) {
                    retComment = "<html><b>" + release + "</b><br>" + detail + ".</html>";
                } else {
                    retComment = "<html><b>" + release + "</b><br>" + detail + " (Size : " + size + ").</html>";
                }
            } else if (isString()) {
                // Create the description for an simple Comment Text
                if (notaBene.isEmpty()) {
                    retComment = "<html><b><font size=+1><font color=gray>" + comment + "</color></font></b><br></html>";
                } else {
                    retComment = "<html><b><font size=+1><font color=gray>" + comment + "</color></font></b><br>" + notaBene + "<br></html>";
                }
            } else {
                log.error("unsupported table entry");
            }

            return new JLabel(retComment, JLabel.LEFT);
        }

    }

    
    // ----------------------------------------------------------------------------------
    // INTERNAL CLASS USED TO MANAGE THE UPDATE TABLE
    // ----------------------------------------------------------------------------------    
    /**
     *  UpdateTabModel class used to generate the update table Model for the JTable
     */
    protected class UpdateTabModel extends AbstractTableModel {
        private static final long serialVersionUID = 3617551654209020559L;

        private List<UpdaterTableRow> updaterModelRowList;

        /**
         * Constructor
         */
        public UpdateTabModel() {
            updaterModelRowList = new ArrayList<>();
        }


        /**
         * Return the number of Rows in the table
         * @return the number of Rows in the table
         */
        @Override
        public int getRowCount() {
            return updaterModelRowList.size();
        }


        /**
         * Return the number of Columns in the table
         * @return the number of Columns in the table
         */
        @Override
        public int getColumnCount() {
            return TAB_COLUMN_WIDTH;
        }


        /**
         * Return the column header name
         * @param columnIndex = column index
         * @return column header name
         */
        @Override
        public String getColumnName(int columnIndex) {
            return "";
        }


        /**
         * Return the value at column and Row index position
         * @param rowIndex    = row index
         * @param columnIndex = column index
         * @return the value at column and Row index position
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Rows past the end yield null, which every renderer treats as a title-row value.
            if (rowIndex < updaterModelRowList.size()) {
                return updaterModelRowList.get(rowIndex).getValueAt(rowIndex, columnIndex);
            }
            return null;
        }


        /**
         * Add a table raw line list in the model
         * @param updaterTableRowList = table raw line list
         */
        public void addAll(List<UpdaterTableRow> updaterTableRowList) {
            // The model's rows are replaced as a whole, not appended.
            updaterModelRowList.clear();
            updaterModelRowList.addAll(updaterTableRowList);
            fireTableDataChanged();
        }


        /**
         * Return the selected list to do the firmware update
         * @return the List<Object> of selected list to do the firmware update
         */
        public List<Object> getSelectedList() {
            List<Object> selectedList = new ArrayList<>();

            for (UpdaterTableRow loopUpdaterTableRow : updaterModelRowList) {
                if (loopUpdaterTableRow.isSelectedForUpdate()) {
                    selectedList.add(loopUpdaterTableRow.getSelectedObject());
                }
            }
            return selectedList;
        }


        /**
         * Return the status of selected list to indicate if there is any available update
         * @return the status of selected list to indicate if there is any available update
         */
        public boolean isAtLeastOneSelected() {
            boolean found = false;
            int index = 0;

            // The scan stops at the first selected row.
            while (found == false && index < updaterModelRowList.size()) {
                found = updaterModelRowList.get(index++).isSelectedForUpdate();
            }
            return found;
        }


        /**
         * Redefine the way the cell is allowed to be edited or not, return true when the cell should be editable.
         * @param rowIndex    = row index
         * @param columnIndex = column index
         * @return the status true if the cell is editable
         */
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            boolean retStatus = false;
            CardLayout cl = (CardLayout) (cards.getLayout());

            if (rowIndex < updaterModelRowList.size()) {
                // if this is not a simple text row we activate the note edition and viewing
                if (!updaterModelRowList.get(rowIndex).isString()) {
                    // JTable asks isCellEditable on every click in a cell, so this method also
                    // acts as the row selection hook. It shows the row's notes in the lower card
                    // view as a side effect, even when it returns false. getNotes builds its list
                    // on the first call only and caches it. One entry is shown in a single pane,
                    // as HTML when it is a file: URL and as plain text otherwise. Two entries are
                    // shown as the Patch and Release tabs.
                    List<String> sNoteList = updaterTableRowList.get(rowIndex).getNotes();
                    if (sNoteList.size() == 1) {
                        if (sNoteList.get(0).startsWith("file:/")) {
                            try {
                                URL sNoteUrl = new URL(sNoteList.get(0));
                                HTMLEditorKit kit = new HTMLEditorKit();
                                updateHtmlEditor.setEditorKit(kit);
                                StyleSheet styleSheet = kit.getStyleSheet();
                                styleSheet.addRule("body {color:" + STGraphicChart.BlackTypo.getHexaColor() +
                                        "; font-family:dialog; font:" + FONTSIZE + "px}");
                                updateHtmlEditor.setPage(sNoteUrl);
                            } catch (IOException clException) {
                                log.error("Technical Note display Error : " + clException.getMessage());
                            }
                            cl.show(cards, TEXTAREA_VIEWHTML);
                        } else {
                            updateTextArea.selectAll();
                            updateTextArea.replaceSelection(sNoteList.get(0));
                            updateTextArea.setCaretPosition(0);
                            cl.show(cards, TEXTAREA_VIEWTEXT);
                        }
                    } else {
                        try {
                            URL sReleaseNoteUrl = new URL(sNoteList.get(0));
                            HTMLEditorKit kit = new HTMLEditorKit();
                            updateTabReleaseEditor.setEditorKit(kit);
                            StyleSheet styleSheet = kit.getStyleSheet();
                            styleSheet.addRule("body {color:" + STGraphicChart.BlackTypo.getHexaColor() +
                                    "; font-family:dialog; font:" + FONTSIZE + "px}");
                            updateTabReleaseEditor.setPage(sReleaseNoteUrl);

                            URL sPatchNoteUrl = new URL(sNoteList.get(1));
                            HTMLEditorKit kitPatch = new HTMLEditorKit();
                            updateTabPatchEditor.setEditorKit(kitPatch);
                            StyleSheet styleSheetPatch = kitPatch.getStyleSheet();
                            styleSheetPatch.addRule("body {color:" + STGraphicChart.BlackTypo.getHexaColor() +
                                    "; font-family:dialog; font:" + FONTSIZE + "px}");
                            updateTabPatchEditor.setPage(sPatchNoteUrl);
                        } catch (IOException exception) {
                            log.error("Technical Note display Error : " + exception.getMessage());
                        }
                        // Index 1 is the Release tab, because the Patch tab is added first in
                        // defineWindowsFields.
                        updateTabPanel.setSelectedIndex(1);
                        cl.show(cards, TEXTAREA_VIEWTABS);
                    }
                }

                // the checkbox may be edited; a software release only by the admin user or for a current user installation
                if ((columnIndex == TAB_COLUMN_CHECKBOX) &&                                                        // column to which checkbox are located
                        (!updaterModelRowList.get(rowIndex).isString()) &&                                        // element not related with the string
                        (!updaterModelRowList.get(rowIndex).isNewDownloadWait()) &&                                // element is not a file in download wait (ie not available)
                        ( (!updaterModelRowList.get(rowIndex).isSoftConfig() ||  //cube mx release installation is only allowed as a administrator 
                                IS_ADMIN || Utils.isCurrentUserMXInstallation())) )  {                                  
                    retStatus = true;
                }
                // selectedRow is set for any row in range, title rows included, and whatever is
                // returned. getRowColor only highlights software, firmware and pack rows, so a
                // clicked title row stays gray.
                selectedRow = rowIndex;
            }
            return retStatus;
        }


        /**
         * Set the value at cell intersection
         * @param value         = object
         * @param rowIndex      = row index
         * @param columnIndex   = column index
         */
        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            if (value != null && rowIndex < updaterModelRowList.size() && columnIndex == TAB_COLUMN_CHECKBOX) {
                // The value must be a Boolean, because it is unboxed by the cast. Both the cell
                // editor and actionPerformed pass one.
                updaterModelRowList.get(rowIndex).setSelectedForUpdate((boolean) value);
            }
        }
    }

    
    // ----------------------------------------------------------------------------------
    // CLASS USE TO DISPLAY THE PANEL & NOTES IN THE SPECIFIC TABLE 
    // ----------------------------------------------------------------------------------
    /**
     * Class used to edit the check box in table cell
     */
    private class CheckBoxCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
        private static final long serialVersionUID = 1L;

        private JCheckBox checkBox;
        private int row = 0;

        public CheckBoxCellEditor() {
            checkBox = new JCheckBox();
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            checkBox.setBorder(BorderFactory.createEmptyBorder());
            checkBox.setOpaque(true);
            checkBox.setActionCommand("CheckBoxUpdateCell");
            checkBox.addActionListener(this);
        }


        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int rowIndex, int columnIndex) {
            row = rowIndex;
            // Display the checkbox (shall be technically a specific component not part of the table)
            // as a function of the column
            checkBox.setBackground(getRowColor(row));

            // Only software, firmware and pack rows pass themselves as the checkbox column value.
            // Other values leave the checkbox as last set.
            if (value instanceof UpdaterTableRow) {
                checkBox.setSelected(((UpdaterTableRow) value).isSelectedForUpdate());
            }
            return checkBox;
        }


        @Override
        public Object getCellEditorValue() {
            return checkBox.isSelected();
        }


        @Override
        public void actionPerformed(ActionEvent actionEvent) {
            if (actionEvent.getActionCommand().equals("CheckBoxUpdateCell")) {
                // The model is written on every click, not when editing stops. The caller's
                // "Update_AtLeastOneSelected" signal, and so the OK button state, follows each
                // toggle at once.
                updateTableModel.setValueAt(checkBox.isSelected(), row, TAB_COLUMN_CHECKBOX);
                callerSignal.firePropertyChange("Update_AtLeastOneSelected",
                        "",
                        updateTableModel.isAtLeastOneSelected());
            }
        }
    }


    /**
     * Class used to display check box in table cell
     */    
    private class CheckBoxCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 3026494949217224423L;

        private JCheckBox checkBox;
        private JLabel labelForDownLoad;
        private JLabel noCheckBox;


        public CheckBoxCellRenderer() {
            checkBox = new JCheckBox();
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            checkBox.setBorder(BorderFactory.createEmptyBorder());
            checkBox.setOpaque(true);
            checkBox.setSelected(false);

            noCheckBox = new JLabel();
            noCheckBox.setOpaque(true);

            // The wait icon is loaded as a resource relative to NewLibManagerDialog's class.
            labelForDownLoad = new JLabel(new ImageIcon(NewLibManagerDialog.class.
                                                        getResource("checkwaitnewversion.png")));
            labelForDownLoad.setHorizontalAlignment(SwingConstants.CENTER);
            labelForDownLoad.setOpaque(true);
        }


        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {
            if (value instanceof UpdaterTableRow) {
                UpdaterTableRow clUpdaterTabRow = (UpdaterTableRow) value;
                if (!clUpdaterTabRow.isNewDownloadWait()) {
                    checkBox.setBackground(getRowColor(rowIndex));
                    checkBox.setSelected(clUpdaterTabRow.isSelectedForUpdate());
                    // One checkbox instance renders every row. Enabled state and tooltip must
                    // therefore be set on both branches, or one row's state would carry over to
                    // the next.
                    if (clUpdaterTabRow.isSoftConfig() && (!IS_ADMIN) &&
                        !Utils.isCurrentUserMXInstallation()) {
                        checkBox.setEnabled(false);
                        checkBox.setToolTipText(buildAdminToolTip());
                    } else {
                        checkBox.setEnabled(true);
                        checkBox.setToolTipText(null);
                    }
                    return checkBox;    
                } else {
                    labelForDownLoad.setBackground(getRowColor(rowIndex));
                    return labelForDownLoad;
                }
            }
            // Title rows return "" for the checkbox column, so they get an empty opaque label in
            // the row's color instead of a checkbox.
            noCheckBox.setBackground(getRowColor(rowIndex));
            return noCheckBox;
        }


        private String buildAdminToolTip() {
            StringBuilder toolTip = new StringBuilder("<html><b>Administrator rights are required to download the update, <br>");
            toolTip.append("and at next launch to complete the update process</b><br> ");
            toolTip.append("<i>Restart the application with Administrator rights to perform software upgrade</i><br></html>");
            return toolTip.toString();
        }
    }
    

    /**
     * Class used to display a html like object in a cell
     */      
    @SuppressWarnings("unused")
    private class UpdaterCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 1L;
        public UpdaterCellRenderer() {
        }


        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {
            Color lineColor = getRowColor(rowIndex);
            setBackground(lineColor);

            if (value instanceof String) {
                setText((String) value);
            } else {                
                // UpdaterTableRow.getValueAt builds a new JLabel or JPanel on each call. The
                // renderer returns that component itself and only sets its opacity and background.
                if (value instanceof JLabel) {
                    JLabel label = (JLabel) value;
                    label.setOpaque(true);
                    label.setBackground(lineColor);
                    return label;
                }

                if (value instanceof JPanel) {
                    JPanel panel = (JPanel) value;
                    panel.setOpaque(true);
                    panel.setBackground(lineColor);
                    return panel;
                }
            }
            
            return this;
        }
    }
}
