/*
 * Builds one tab of the package manager as a two-level table: group header rows (a family or a
 * pack name), each followed by that group's version rows when the group is expanded.
 * startCheckObjectLibrary must run first: it matches server objects with installed ones into
 * groupMap, sorts each group newest first and rebuilds visibleRowList, which the table model, the
 * renderer and the mouse handler all index by table row. Clicks toggle groups or version
 * selections, and each selection change fires both selection flags to the parent. The getters read
 * the selections over all groups, collapsed ones included.
 */
package com.st.microxplorer.plugins.updater.gui;

import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGraphicChart;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.st.microxplorer.plugins.updater.xml.ComputerFile;
import com.st.microxplorer.plugins.updater.xml.Firmware;
import com.st.microxplorer.plugins.updater.xml.PackComponent;
import com.st.microxplorer.plugins.updater.xml.PackDescription;
import com.st.microxplorer.plugins.updater.xml.UpdaterFile;
import com.st.microxplorer.plugins.updater.xml.UpdtXmlConstants;
import com.st.microxplorer.stobjects.STScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One tab of the packages manager: the MCU packages ("FW") or the packs of one vendor ("TP"), grouped by
 * family or pack name, each version with its state and a check box that selects it for install (not
 * installed) or for removal (installed). Selection changes are sent to the parent as
 * "NewObject_AtLeastOneSelected" and "NewObject_AtLeastOneRemoveSelected".
 */
public class NewObjectManagerPanel extends JPanel implements GuiConstants, EngineConstants, UpdtXmlConstants {

    private static final long serialVersionUID = -2965943559496940495L;
    static final Logger log = LogManager.getLogger(NewObjectManagerPanel.class.getName());

    private static final int TAB_COLUMN_CHECKBOX = 0;
    private static final int TAB_COLUMN_VALUE = 1;
    private static final int TAB_COLUMN_STATUS = 2;
    private static final int TAB_COLUMN_STATE = 3;

    private static final String STATE_INSTALLED = "Installed";
    private static final String STATE_NOT_INSTALLED = "Not Installed";

    /**
     * Carries the selection flags to the single listener given to the constructor.
     */
    private final PropertyChangeSupport callerSignal;
    private final String objectType;
    private final String subFilter;
    private final int updaterType;
    private final boolean enableRemoveFeature;

    /** Version rows by group (family or pack name) and the rows shown (headers and expanded groups) */
    private final Map<String, List<ObjectRow>> groupMap = new TreeMap<>();
    /**
     * Rebuilt by updateTableView; its index is the table row index, so the model, the renderer,
     * getRowColor and clickRow all read it and must see the same list.
     */
    private final List<ObjectRow> visibleRowList = new ArrayList<>();
    /**
     * Holds group keys, not rows, and startCheckObjectLibrary does not clear it, so a group with
     * the same key stays expanded after a reload.
     */
    private final Set<String> expandedGroupSet = new HashSet<>();
    private final ObjectTabModel tableModel = new ObjectTabModel();
    private JTable objectTable;
    /**
     * Index in visibleRowList of the last clicked row, or -1; it only drives the highlight colour,
     * because the table's own row selection is turned off.
     */
    private int selectedRow = -1;

    private ImageIcon expandIcon;
    private ImageIcon collapseIcon;
    private ImageIcon made4Stm32Icon;
    private ImageIcon emptyStatusIcon;
    private ImageIcon unsupportedIcon;
    private ImageIcon deprecatedIcon;
    private ImageIcon dependenciesIcon;

    /** **********************************************************************
     * @brief   constructor
     * @param parent     = Object caller of the panel (PropertyChangeListener)
     * @param objectType = "FW" for the MCU packages, "TP" for the packs of a vendor
     * @param subFilter  = "ST" or the vendor name of the packs
     * @param updaterType = type of updater
     * @param enableRemoveFeature = true when installed objects may be selected for removal
     ************************************************************************/
    public NewObjectManagerPanel(Object parent, String objectType, String subFilter, int updaterType, boolean enableRemoveFeature) {
        super(new BorderLayout());
        this.objectType = objectType;
        this.subFilter = subFilter;
        this.updaterType = updaterType;
        this.enableRemoveFeature = enableRemoveFeature;
        callerSignal = new PropertyChangeSupport(this);
        // The parent must implement PropertyChangeListener, otherwise this cast throws
        // ClassCastException and the panel is never built.
        callerSignal.addPropertyChangeListener((PropertyChangeListener) parent);
        defineWindowsFields();
    }

    /** **********************************************************************
     * @brief fill the table with the server objects and the installed ones
     * @param userPreferencesManager : user preferences
     * @param computerFile : installed objects
     * @param updaterFile : objects available on the server
     * @param filterMask : NEWOBJMGR_FILTER_* bits
     ************************************************************************/
    public void startCheckObjectLibrary(UserPreferencesManager userPreferencesManager, ComputerFile computerFile,
                                        UpdaterFile updaterFile, int filterMask) {
        // Only the rows are dropped here; expandedGroupSet is kept, as noted on its field.
        groupMap.clear();
        if (objectType.equals("FW")) {
            // Updater type 1 shows every firmware pack, the others follow the displayed-pack preference.
            int displayFwPacks = (updaterType == Updater_StandAloneCte) ? Updater_DisplayAllFwPacks : userPreferencesManager.getDisplayFWpack();
            filterFirmwares(computerFile, updaterFile, displayFwPacks);
        } else {
            filterThirdParties(computerFile, updaterFile, filterMask);
        }
        // Reversed below, this puts the newest version first, e.g. versions (1,1), (2,0), (1,3) as
        // (release, patch) end up as (2,0), (1,3), (1,1); the group header of a vendor pack takes
        // its detail from this first row.
        Comparator<ObjectRow> byVersion = Comparator.comparingLong((ObjectRow r) -> r.getPack().getReleaseNumber())
                .thenComparingLong(r -> r.getPack().getPatchNumber());
        for (List<ObjectRow> rowList : groupMap.values()) {
            rowList.sort(byVersion.reversed());
        }
        // Row indices change on reload, so the old highlight is dropped; the events then tell the
        // parent that the new rows start with nothing selected.
        selectedRow = -1;
        updateTableView();
        fireSelectionEvents();
    }

    /** @return the objects selected for install (server objects, with their download type) */
    public List<Object> getSelectedList() {
        List<Object> selectedList = new ArrayList<>();
        // Selections in collapsed groups count too, since getVersionRows reads groupMap and not
        // the visible rows.
        for (ObjectRow row : getVersionRows()) {
            if (row.selected && row.installedObject == null) {
                // The download type chosen in filterFirmwares is written onto the server object
                // itself before it is returned; any server object that is not a Firmware is taken
                // to be a PackComponent.
                if (row.serverObject instanceof Firmware) {
                    ((Firmware) row.serverObject).setDownloadType(row.downloadType);
                } else {
                    ((PackComponent) row.serverObject).setDownloadType(row.downloadType);
                }
                selectedList.add(row.serverObject);
            }
        }
        return selectedList;
    }

    /** @return the installed objects selected for removal */
    public List<Object> getRemoveSelectionList() {
        List<Object> removeList = new ArrayList<>();
        for (ObjectRow row : getVersionRows()) {
            // An installed row can only have been selected when enableRemoveFeature is true,
            // because isSelectable blocks it otherwise.
            if (row.selected && row.installedObject != null) {
                removeList.add(row.installedObject);
            }
        }
        return removeList;
    }

    /** @return for each object selected for removal, its name and its install path */
    public List<List<String>> getRemoveSelectionPathNameList() {
        List<List<String>> namePathList = new ArrayList<>();
        for (ObjectRow row : getVersionRows()) {
            if (row.selected && row.installedObject != null) {
                // Each entry is a two-element list: the row's display name, then the install path.
                namePathList.add(Arrays.asList(row.name, row.installedObject.getInstallPath()));
            }
        }
        return namePathList;
    }

    /** @return the sub filter ("ST" or the vendor name) */
    public String getSubFilter() {
        return subFilter;
    }

    /** @return true when the panel shows at least one object */
    public boolean isAtLeastOneActive() {
        // Header rows are not stored in groupMap, so this is true as soon as any version row
        // exists.
        return !groupMap.isEmpty();
    }

    /** @return true when at least one object is selected for install */
    public boolean isAtLeastOneSelectedForUpdate() {
        return getVersionRows().stream().anyMatch(row -> row.selected && row.installedObject == null);
    }

    /** @return true when at least one object is selected for removal */
    public boolean isAtLeastOneSelectedForRemove() {
        return getVersionRows().stream().anyMatch(row -> row.selected && row.installedObject != null);
    }

    /** **********************************************************************
     * @brief collapse or expand every group of the table
     * @param collapse true to collapse, false to expand
     ************************************************************************/
    public void collapseExpandTable(boolean collapse) {
        // Collapsing empties the set; expanding puts every current group key into it.
        expandedGroupSet.clear();
        if (!collapse) {
            expandedGroupSet.addAll(groupMap.keySet());
        }
        selectedRow = -1;
        updateTableView();
    }

    // ----------------------------------------------------------------------------------
    // PRIVATE METHODS
    // ----------------------------------------------------------------------------------
    private void defineWindowsFields() {
        expandIcon = new ImageIcon(NewObjectManagerPanel.class.getResource("expand.png"));
        collapseIcon = new ImageIcon(NewObjectManagerPanel.class.getResource("collapse.png"));
        made4Stm32Icon = new ImageIcon(IconsList.Made4STM32.getImage(STGuiConst.resizeInt(40.0)));
        emptyStatusIcon = new ImageIcon(IconsList.EmptyPlace.getImage(STGuiConst.resizeInt(30.0)));
        unsupportedIcon = new ImageIcon(IconsList.ConfigIssue.getImage(STGuiConst.resizeInt(30.0)));
        deprecatedIcon = new ImageIcon(IconsList.OctagonWarning.getImage(STGuiConst.resizeInt(30.0)));
        dependenciesIcon = new ImageIcon(IconsList.PeriphWarning.getImage(STGuiConst.resizeInt(30.0)));

        objectTable = new JTable(tableModel);
        objectTable.setShowGrid(false);
        // No header row is shown; row height is doubled so the two-line HTML label of the value
        // column fits.
        objectTable.setTableHeader(null);
        objectTable.setIntercellSpacing(new java.awt.Dimension(0, 0));
        objectTable.setRowSelectionAllowed(false);
        objectTable.setRowHeight(Field_HeightCte * 2);
        ObjectCellRenderer renderer = new ObjectCellRenderer();
        // One renderer serves all columns and chooses what to draw from the column index.
        for (int column = 0; column < tableModel.getColumnCount(); column++) {
            objectTable.getColumnModel().getColumn(column).setCellRenderer(renderer);
        }
        int statusWidth = Icon_WidthCte * 5 * 2 + Icon_SeparatorCte;
        int tableWidth = (int) objectTable.getPreferredScrollableViewportSize().getWidth();
        objectTable.getColumnModel().getColumn(TAB_COLUMN_CHECKBOX).setPreferredWidth(Field_VerySmallWidthCte);
        objectTable.getColumnModel().getColumn(TAB_COLUMN_CHECKBOX).setMaxWidth(Field_VerySmallWidthCte);
        // The value column gets a preferred width far larger than the others, so it takes most of
        // the table width.
        objectTable.getColumnModel().getColumn(TAB_COLUMN_VALUE).setPreferredWidth(tableWidth * 4);
        objectTable.getColumnModel().getColumn(TAB_COLUMN_STATUS).setPreferredWidth(statusWidth);
        objectTable.getColumnModel().getColumn(TAB_COLUMN_STATUS).setMinWidth(statusWidth);
        objectTable.getColumnModel().getColumn(TAB_COLUMN_STATE).setPreferredWidth(Field_LargeWidthCte);
        objectTable.getColumnModel().getColumn(TAB_COLUMN_STATE).setMinWidth(Field_LargeWidthCte);
        objectTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                int row = objectTable.rowAtPoint(event.getPoint());
                // rowAtPoint returns -1 below the last row, so the index is checked before
                // visibleRowList is read.
                if (row >= 0 && row < visibleRowList.size()) {
                    clickRow(row, objectTable.columnAtPoint(event.getPoint()), event.getClickCount());
                }
            }
        });

        STScrollPane tableView = new STScrollPane(objectTable);
        tableView.setBorder(new EtchedBorder());
        add(tableView, BorderLayout.CENTER);
    }

    /** A click on a group toggles it (check box column or double click), a click on a version's check box selects it. */
    private void clickRow(int row, int column, int clickCount) {
        // The highlight index is set first; for a group the early return is enough, because
        // fireTableDataChanged already repaints, and the header keeps the same index since only
        // rows after it change.
        ObjectRow objectRow = visibleRowList.get(row);
        selectedRow = row;
        if (objectRow.isGroup()) {
            if (column == TAB_COLUMN_CHECKBOX || clickCount == 2) {
                // Set.remove returns false when the group was collapsed, so the same test both
                // collapses an expanded group and expands a collapsed one.
                if (!expandedGroupSet.remove(objectRow.group)) {
                    expandedGroupSet.add(objectRow.group);
                }
                updateTableView();
                return;
            }
        } else if (column == TAB_COLUMN_CHECKBOX && objectRow.isSelectable()) {
            // Clicks on a version outside the check box column, or on a disabled check box, only
            // move the highlight.
            objectRow.selected = !objectRow.selected;
            fireSelectionEvents();
        }
        objectTable.repaint();
    }

    /**
     * The old value is always the opposite of the new one, so PropertyChangeSupport never drops
     * the event as unchanged and the parent gets both flags on every call.
     */
    private void fireSelectionEvents() {
        boolean selected = isAtLeastOneSelectedForUpdate();
        callerSignal.firePropertyChange(NewObjectManager_AtLeastOneSelected, !selected, selected);
        selected = isAtLeastOneSelectedForRemove();
        callerSignal.firePropertyChange(NewObjectManager_AtLeastOneRemoveSelected, !selected, selected);
    }

    private void updateTableView() {
        // A fresh header row is made per group and shares that group's list from groupMap; groups
        // come in TreeMap key order, each followed by its versions when expanded.
        visibleRowList.clear();
        for (Map.Entry<String, List<ObjectRow>> entry : groupMap.entrySet()) {
            visibleRowList.add(new ObjectRow(entry.getKey(), entry.getValue()));
            if (expandedGroupSet.contains(entry.getKey())) {
                visibleRowList.addAll(entry.getValue());
            }
        }
        tableModel.fireTableDataChanged();
    }

    private List<ObjectRow> getVersionRows() {
        List<ObjectRow> rowList = new ArrayList<>();
        groupMap.values().forEach(rowList::addAll);
        return rowList;
    }

    private void addRow(ObjectRow row) {
        // Groups are created on their first version, so every list in groupMap has at least one
        // row, which the group-row constructor relies on.
        groupMap.computeIfAbsent(row.group, key -> new ArrayList<>()).add(row);
    }

    /** MCU packages of the server (active and matching the displayed-pack option) and the installed ones */
    private void filterFirmwares(ComputerFile computerFile, UpdaterFile updaterFile, int displayFwPacks) {
        String defaultDataBase = computerFile.getDefaultDataBaseRelease();
        // A copy of the installed firmwares; each one matched to a server firmware is removed, so
        // what is left at the end is installed only.
        List<Firmware> installedList = new ArrayList<>(computerFile.getFirmwareList());
        for (Firmware firmware : updaterFile.getFirmwareList()) {
            Firmware installed = computerFile.getFirmware(firmware);
            installedList.remove(installed);
            // The status and display-mode filters apply only to firmware that is not installed;
            // installed versions are always shown.
            if (installed == null && (!firmware.isStatusActive()
                    || (displayFwPacks == Updater_DisplayMxSupportedFwPacks && !firmware.isOnSupportedDataBaseList(defaultDataBase))
                    || (displayFwPacks == Updater_DisplayMxCurrentFwPacks && !firmware.isOnDataBaseList(defaultDataBase)))) {
                continue;
            }
            ObjectRow row = new ObjectRow(firmware, installed);
            // release alone, patch over its installed release, or release and patch
            if (!firmware.getPatchName().isEmpty()) {
                // Example: a server firmware with a patch whose release name matches an installed
                // firmware gets DownLoadType_Patch; with no such release installed it gets both
                // flags ORed, and getDetail then shows the release size, since it tests for
                // DownLoadType_Patch alone.
                row.downloadType = computerFile.getFirmwareList().stream()
                        .anyMatch(fw -> fw.getReleaseName().equals(firmware.getReleaseName())) ? DownLoadType_Patch
                        : DownLoadType_Release | DownLoadType_Patch;
            }
            addRow(row);
        }
        // Installed firmware with no server entry becomes a row with no server object.
        for (Firmware installed : installedList) {
            addRow(new ObjectRow(null, installed));
        }
    }

    /** Packs of the vendor on the server (active and not filtered out) and the installed ones */
    private void filterThirdParties(ComputerFile computerFile, UpdaterFile updaterFile, int filterMask) {
        // Installed packs of this vendor; matched ones are removed below so that the rest become
        // installed-only rows.
        List<PackComponent> installedList = computerFile.getThirdPartyPackList(subFilter);
        for (PackComponent pack : updaterFile.getThirdPartyList()) {
            if (!subFilter.equals(pack.getPackVendor())) {
                continue;
            }
            // An installed pack matches when both pack name and release name are equal; only the
            // first match is used.
            PackComponent installed = installedList.stream().filter(p -> p.getPackName().equals(pack.getPackName())
                    && p.getReleaseName().equals(pack.getReleaseName())).findFirst().orElse(null);
            installedList.remove(installed);
            // The row is built before filtering because the denied, unsupported, deprecated and
            // made4Stm32 flags are set by its constructor.
            ObjectRow row = new ObjectRow(pack, installed);
            // With the MADE4STM32 bit set only labelled packs remain; each of the other bits, when
            // clear, hides packs with that flag; installed packs bypass all of this.
            if (installed == null && (!pack.isStatusActive()
                    || ((filterMask & NEWOBJMGR_FILTER_MADE4STM32) != 0 && !row.made4Stm32)
                    || ((filterMask & NEWOBJMGR_FILTER_DENIED) == 0 && row.denied)
                    || ((filterMask & NEWOBJMGR_FILTER_INCOMPATIBLE) == 0 && row.unsupported)
                    || ((filterMask & NEWOBJMGR_FILTER_DEPRECATED) == 0 && row.deprecated))) {
                continue;
            }
            addRow(row);
        }
        for (PackComponent installed : installedList) {
            addRow(new ObjectRow(null, installed));
        }
    }

    private Color getRowColor(int row) {
        // Header rows are always grey whatever the highlight; the size check guards against a
        // repaint between a rebuild and the table's own update.
        if (row < visibleRowList.size() && visibleRowList.get(row).isGroup()) {
            return STGraphicChart.VeryLightGray.getColor();
        }
        return (row == selectedRow) ? STGraphicChart.LightBlueForGenericBoxes.getColor() : objectTable.getBackground();
    }

    // ----------------------------------------------------------------------------------
    // INTERNAL CLASSES USED FOR THE TABLE MANAGEMENT
    // ----------------------------------------------------------------------------------
    /**
     * Row of the table: a group (family or pack name) or one version of it, from the server and/or installed
     */
    private class ObjectRow {
        private final String group;
        /**
         * Non-null only for header rows, which is what isGroup tests.
         */
        private List<ObjectRow> versionList = null;
        /**
         * Null for rows that are only installed.
         */
        private PackDescription serverObject = null;
        private PackDescription installedObject = null;
        private String name = "";
        private String detail = "";
        /**
         * Only filterFirmwares changes this; vendor packs keep the release type.
         */
        private int downloadType = DownLoadType_Release;
        private boolean selected = false;
        /**
         * The flags below are set only from a server PackComponent, so firmware and installed-only
         * rows keep them all false.
         */
        private boolean denied = false;
        private boolean unsupported = false;
        private boolean deprecated = false;
        private boolean made4Stm32 = false;
        private boolean missingDependencies = false;

        /** Group row */
        private ObjectRow(String group, List<ObjectRow> versionList) {
            this.group = group;
            this.versionList = versionList;
            // Firmware headers build their name and detail from the family key; vendor headers use
            // the key as name and take the label of the first, newest version.
            if (objectType.equals("FW")) {
                name = "STM32" + group;
                detail = Comment_PackTypeFwPackageLeadingCte + group + Comment_PackTypeFwPackageTrailingCte;
            } else {
                name = group;
                detail = versionList.get(0).getPack().getPackLabel();
            }
        }

        /** Version row */
        private ObjectRow(PackDescription serverObject, PackDescription installedObject) {
            this.serverObject = serverObject;
            this.installedObject = installedObject;
            PackDescription pack = getPack();
            // Firmware groups by family and is named by its patch when it has one; other packs
            // group by pack name and are named vendor.name.release.
            if (pack instanceof Firmware firmware) {
                group = pack.getFamily();
                name = pack.getPatchName().isEmpty() ? firmware.getReleaseFwName() : firmware.getPatchFwName();
            } else {
                group = pack.getPackName();
                name = pack.getPackVendor() + "." + pack.getPackName() + "." + pack.getReleaseName();
            }
            if (serverObject instanceof PackComponent) {
                PackComponent packComponent = (PackComponent) serverObject;
                denied = packComponent.isFlagDefined(FLAG_DENIED);
                unsupported = !packComponent.isCubeMXCompatible();
                deprecated = !packComponent.getPackDeprecated().isEmpty();
                made4Stm32 = packComponent.isFlagDefined(FLAG_MADE4STM32);
                missingDependencies = packComponent.hasMissingDependencies();
            }
        }

        private PackDescription getPack() {
            // The server description wins when both exist, so version data shown for an installed
            // row with a server match comes from the server.
            return (serverObject != null) ? serverObject : installedObject;
        }

        private String getDetail() {
            if (isGroup()) {
                return detail;
            }
            // Installed rows show their install path; others show the download size for their
            // download type, or nothing when the size string is empty.
            if (installedObject != null) {
                return installedObject.getInstallPath();
            }
            String size = (downloadType == DownLoadType_Patch) ? serverObject.getPatchSize() : serverObject.getReleaseSize();
            return size.isEmpty() ? "" : "Size : " + size;
        }

        private boolean isGroup() {
            return versionList != null;
        }

        private boolean isSelectable() {
            // Installed rows can be picked only when removal is enabled; others only when not
            // denied.
            return (installedObject != null) ? enableRemoveFeature : !denied;
        }

        private String getToolTip() {
            if (!isSelectable()) {
                // Installed rows that cannot be removed get no tooltip.
                return (installedObject == null) ? PACK_NOT_SUPPORTED : null;
            }
            if (installedObject != null) {
                return selected ? CLICK_TO_UNSELECT_DEL : CLICK_TO_SELECT_DEL;
            }
            return selected ? CLICK_TO_UNSELECT_INSTALL : CLICK_TO_SELECT_INSTALL;
        }

        private String getState() {
            // A header counts as installed when any of its versions is.
            boolean installed = isGroup() ? versionList.stream().anyMatch(row -> row.installedObject != null) : (installedObject != null);
            return installed ? STATE_INSTALLED : STATE_NOT_INSTALLED;
        }

        private String getStatusToolTip() {
            StringBuilder toolTip = new StringBuilder();
            if (denied) {
                toolTip.append(PACK_NOT_SUPPORTED).append("<br>");
            }
            if (unsupported) {
                toolTip.append("This version of the pack is not compatible with the current version of the tool.<br>");
            }
            if (missingDependencies) {
                toolTip.append("This pack is missing some required packs.<br>");
            }
            if (deprecated) {
                toolTip.append("This pack is deprecated since:").append(((PackComponent) serverObject).getPackDeprecated()).append(".<br>");
            }
            if (made4Stm32) {
                toolTip.append("This pack is granted with Label <b>MadeForSTM32</b>.<br>");
            }
            // Returns null when no flag is set, so no empty status tooltip appears.
            return (toolTip.length() == 0) ? null : "<html><b>Pack Status</b><br><br>" + toolTip + "</html>";
        }
    }

    /**
     * Table model: every cell value is the row itself, shown by ObjectCellRenderer
     */
    private class ObjectTabModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        @Override
        public int getRowCount() {
            return visibleRowList.size();
        }

        @Override
        public int getColumnCount() {
            // Matches the four TAB_COLUMN_* indices.
            return 4;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Every cell holds the whole row; the renderer chooses what to draw per column.
            return visibleRowList.get(rowIndex);
        }
    }

    /**
     * Renderer of the table cells: expand icon or check box, name, status icons and state
     */
    private class ObjectCellRenderer implements TableCellRenderer {
        /**
         * The same check box and label are reused for every cell, which is why every label
         * property is reset at the start of each call.
         */
        private final JCheckBox checkBox = new JCheckBox();
        private final JLabel label = new JLabel();

        private ObjectCellRenderer() {
            checkBox.setHorizontalAlignment(SwingConstants.CENTER);
            checkBox.setBorder(BorderFactory.createEmptyBorder());
            checkBox.setOpaque(true);
            label.setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            ObjectRow objectRow = (ObjectRow) value;
            JComponent component = label;
            label.setIcon(null);
            label.setText("");
            label.setToolTipText(null);
            label.setEnabled(true);
            label.setHorizontalAlignment(SwingConstants.LEADING);
            label.setBorder(BorderFactory.createEmptyBorder(0, Field_SmallGapCte, 0, 0));
            switch (column) {
            case TAB_COLUMN_CHECKBOX:
                if (objectRow.isGroup()) {
                    // Headers show an expand or collapse icon instead of a check box.
                    boolean expanded = expandedGroupSet.contains(objectRow.group);
                    label.setIcon(expanded ? collapseIcon : expandIcon);
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                    label.setToolTipText(expanded ? CLICK_TO_COLLAPSE : CLICK_TO_EXPAND);
                } else {
                    checkBox.setSelected(objectRow.selected);
                    checkBox.setEnabled(objectRow.isSelectable());
                    checkBox.setToolTipText(objectRow.getToolTip());
                    component = checkBox;
                }
                break;
            case TAB_COLUMN_VALUE:
                if (!objectRow.isGroup()) {
                    // Version rows are indented more than their header.
                    label.setBorder(BorderFactory.createEmptyBorder(0, Field_BigGapCte, 0, 0));
                }
                label.setText("<html><b>" + objectRow.name + "</b><br>" + objectRow.getDetail() + "</html>");
                // Denied packs are drawn greyed out.
                label.setEnabled(!objectRow.denied);
                break;
            case TAB_COLUMN_STATUS:
                // A new panel is built per call; each of the four slots falls back to the empty
                // icon, so the icons line up across rows.
                component = new JPanel();
                component.setLayout(new BoxLayout(component, BoxLayout.LINE_AXIS));
                component.add(new JLabel(objectRow.unsupported ? unsupportedIcon : emptyStatusIcon));
                component.add(new JLabel(objectRow.missingDependencies ? dependenciesIcon : emptyStatusIcon));
                component.add(new JLabel(objectRow.deprecated ? deprecatedIcon : emptyStatusIcon));
                component.add(new JLabel(objectRow.made4Stm32 ? made4Stm32Icon : emptyStatusIcon));
                component.setToolTipText(objectRow.getStatusToolTip());
                component.setOpaque(true);
                break;
            default:
                // The default branch is the state column.
                label.setText(objectRow.getState());
                break;
            }
            // The background comes from getRowColor, which replaces the table's selection
            // colouring.
            component.setBackground(getRowColor(row));
            return component;
        }
    }
}
