/*
 * Shows the user's saved pack URLs (vendor index or pdsc) in an editable table and sends them one
 * at a time for checking. startCheckUserTp reads the URL file into entryList, which backs both the
 * table model and the status renderer. checkNextEntry sends the first unchecked URL to the parent
 * and holds it in checkedEntry. The parent's reply comes back through propertyChange, and
 * setCheckResult stores it and sends the next URL. Edits through setValueAt mark an entry
 * unchecked and queue it, and save writes the valid URLs back to the file.
 */
package com.st.microxplorer.plugins.updater.gui;

import com.st.microxplorer.customgui.IconsList;
import com.st.microxplorer.customgui.STGuiConst;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.xml.indexes.CmsisPackIndexFile;
import com.st.microxplorer.plugins.updater.xml.indexes.pindexes.Pdsc;
import com.st.microxplorer.stobjects.STScrollPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Table of the user defined pack urls (vendor index .pidx or .pdsc) kept in the user third parties vidx file.
 * Each url is checked through the parent ("UserTp_Check" sent, "UserTp_Result" received), one at a time.
 */
public class UserTpManagerPanel extends JPanel implements GuiConstants, EngineConstants, PropertyChangeListener {

    private static final long serialVersionUID = 1L;
    static final Logger log = LogManager.getLogger(UserTpManagerPanel.class.getName());

    private static final int TAB_COLUMN_REMOVE = 0;
    private static final int TAB_COLUMN_URL = 1;
    private static final int TAB_COLUMN_STATUS = 2;
    /**
     * State of an entry that has no usable result yet; both the renderer and save treat it apart
     * from the THIRD_PARTY_URL_* values.
     */
    private static final int URL_NOT_CHECKED = -1;
    /** Status texts indexed by THIRD_PARTY_URL_* */
    private static final String[] STATUS_TEXTS = {USERTP_INVALID_URL_ENTRY, "Valid vendor index", "Valid pdsc file", USERTP_INVALID_PDSC_SCHEMA};

    /**
     * Carries the check requests and the button-state events to the parent, which is the only
     * listener registered on it.
     */
    private final PropertyChangeSupport callerSignal;
    private final String userTpFileName;
    private final List<UserTpEntry> entryList = new ArrayList<>();
    private final UserTpTabModel tableModel = new UserTpTabModel();
    /**
     * URLs as last read or written, used by save to keep unchecked entries that were already saved
     * and to skip writing an unchanged list.
     */
    private List<String> savedUrlList = new ArrayList<>();
    private JTable userTpTable;
    /**
     * The entry whose check is in progress; null means no check is pending, which lets
     * checkNextEntry send the next URL.
     */
    private UserTpEntry checkedEntry = null;
    /**
     * URL as it was sent, kept apart from checkedEntry.url so that setCheckResult can see whether
     * the entry was edited while its check ran.
     */
    private String checkedUrl = "";
    private boolean modified = false;

    /** **********************************************************************
     * @brief   constructor
     * @param parent = Object caller of the panel (PropertyChangeListener)
     ************************************************************************/
    public UserTpManagerPanel(Object parent) {
        super(new BorderLayout());
        callerSignal = new PropertyChangeSupport(this);
        // The cast throws ClassCastException unless the parent implements PropertyChangeListener.
        callerSignal.addPropertyChangeListener((PropertyChangeListener) parent);
        // Builds the file path under the user home with forward slashes, so a Windows path joins
        // cleanly with the constant parts.
        userTpFileName = System.getProperty("user.home").replace("\\", "/") + UpdaterUserThirdPartiesDbCte + UpdaterThirdPartyUserFileNameCte;
        defineWindowsFields();
    }

    /** **********************************************************************
     * @brief load the saved urls and start their check
     ************************************************************************/
    public void startCheckUserTp() {
        // Drops any edit in progress so that it is not committed into a row of the list about to
        // be replaced.
        cancelEdition();
        entryList.clear();
        // Clears the pending check so that checkNextEntry, at the end of this method, starts from
        // the first reloaded URL.
        checkedEntry = null;
        savedUrlList = readUserTpFile();
        savedUrlList.forEach(url -> entryList.add(new UserTpEntry(url)));
        modified = false;
        tableModel.fireTableDataChanged();
        fireStateEvents();
        checkNextEntry();
    }

    /** **********************************************************************
     * @brief add an empty url line and start its edition
     ************************************************************************/
    public void addNewTpEntry() {
        cancelEdition();
        // An empty URL is never sent for checking; the renderer shows the add hint for it until
        // the user types a URL.
        entryList.add(new UserTpEntry(""));
        int row = entryList.size() - 1;
        tableModel.fireTableRowsInserted(row, row);
        // editCellAt returns false when the cell cannot be edited, so focus is moved to the editor
        // only when an editor is actually open.
        if (userTpTable.editCellAt(row, TAB_COLUMN_URL)) {
            userTpTable.getEditorComponent().requestFocusInWindow();
        }
    }

    /** **********************************************************************
     * @brief remove the urls selected for removal
     ************************************************************************/
    public void removeSelectedItems() {
        cancelEdition();
        // Only a real removal marks the list modified; clicking with nothing ticked just refreshes
        // the table and the button states.
        if (entryList.removeIf(entry -> entry.removeSelected)) {
            modified = true;
        }
        tableModel.fireTableDataChanged();
        fireStateEvents();
    }

    /** @return true when the url list was changed since the load or the last save */
    public boolean isModified() {
        return modified;
    }

    /** **********************************************************************
     * @brief write the valid urls (checked valid, or saved before and not checked yet) into the vidx file
     * @return true when a changed list was written
     ************************************************************************/
    public boolean save() {
        if (userTpTable.getCellEditor() != null) {
            // Commits a URL still being typed so that it counts below; the commit runs setValueAt
            // and can set modified.
            userTpTable.getCellEditor().stopCellEditing();
        }
        // Keeps checked-valid entries, plus unchecked ones that were already saved, so a save
        // during a slow check does not lose them. Example: saved [A,B], A valid, B unchecked, new
        // C invalid gives [A,B]. distinct drops duplicate URLs.
        List<String> urlList = entryList.stream().filter(entry -> entry.state == THIRD_PARTY_URL_INDEX
                || entry.state == THIRD_PARTY_URL_PDSC || (entry.state == URL_NOT_CHECKED && savedUrlList.contains(entry.url)))
                .map(entry -> entry.url).distinct().collect(Collectors.toList());
        // Returns false when nothing changed, when the valid list equals the saved one, or when
        // the write fails; in those cases modified stays as it was.
        if (!modified || urlList.equals(savedUrlList) || !writeUserTpFile(urlList)) {
            return false;
        }
        savedUrlList = urlList;
        modified = false;
        return true;
    }

    /** **********************************************************************
     * @brief "UserTp_Result" (Integer THIRD_PARTY_URL_*) : result of the url under check
     * @param event information about the event
     ************************************************************************/
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (USERTP_CHECK_RESULT.equals(event.getPropertyName()) && event.getNewValue() instanceof Integer) {
            int result = (Integer) event.getNewValue();
            // The result is applied on the Swing event thread, because setCheckResult changes the
            // table model.
            SwingUtilities.invokeLater(() -> setCheckResult(result));
        }
    }

    // ----------------------------------------------------------------------------------
    // PRIVATE METHODS
    // ----------------------------------------------------------------------------------
    private void defineWindowsFields() {
        userTpTable = new JTable(tableModel);
        userTpTable.setRowHeight(Field_HeightCte);
        userTpTable.getTableHeader().setReorderingAllowed(false);
        // Makes the table commit the edit in progress when focus leaves it, so a typed URL is not
        // lost on a button click.
        userTpTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        userTpTable.getColumnModel().getColumn(TAB_COLUMN_REMOVE).setMaxWidth(Field_SmallWidthCte);
        userTpTable.getColumnModel().getColumn(TAB_COLUMN_URL).setPreferredWidth(Combo_WidthCte);
        userTpTable.getColumnModel().getColumn(TAB_COLUMN_STATUS).setPreferredWidth(Field_LargeWidthCte);

        JTextField urlField = new JTextField();
        JPopupMenu popupMenu = new JPopupMenu();
        // The copy and paste menu acts on the shared editor field, so it works on the cell being
        // edited.
        popupMenu.add(USERTP_COPY).addActionListener(event -> urlField.copy());
        popupMenu.add(USERTP_PASTE).addActionListener(event -> urlField.paste());
        urlField.setComponentPopupMenu(popupMenu);
        userTpTable.getColumnModel().getColumn(TAB_COLUMN_URL).setCellEditor(new DefaultCellEditor(urlField));

        ImageIcon validIcon = new ImageIcon(IconsList.ConfigOK.getImage(STGuiConst.resizeInt(16.0)));
        ImageIcon invalidIcon = new ImageIcon(IconsList.ConfigIssue.getImage(STGuiConst.resizeInt(16.0)));
        ImageIcon waitIcon = new ImageIcon(UserTpManagerPanel.class.getResource("checkwaitnewversion.png"));
        userTpTable.getColumnModel().getColumn(TAB_COLUMN_STATUS).setCellRenderer(new DefaultTableCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // The status column holds only URL_NOT_CHECKED or a result that setCheckResult
                // accepted inside STATUS_TEXTS, so the index below stays in bounds.
                int state = (Integer) value;
                boolean valid = (state == THIRD_PARTY_URL_INDEX || state == THIRD_PARTY_URL_PDSC);
                boolean empty = entryList.get(row).url.isEmpty();
                // Checked entries show the valid or invalid icon; unchecked entries show the wait
                // icon, or no icon when the URL is empty.
                setIcon((state != URL_NOT_CHECKED) ? (valid ? validIcon : invalidIcon) : (empty ? null : waitIcon));
                // An empty unchecked row shows the add hint, a non-empty unchecked row shows no
                // text, and a checked row shows its status text.
                setText((state != URL_NOT_CHECKED) ? STATUS_TEXTS[state] : (empty ? ADD_USER_THIRDPARTY : ""));
                setToolTipText(getText());
                return this;
            }
        });

        STScrollPane tableView = new STScrollPane(userTpTable);
        tableView.setBorder(new EtchedBorder());
        add(tableView, BorderLayout.CENTER);
    }

    /**
     * Cancels rather than commits, so the typed text is thrown away and setValueAt is not called.
     */
    private void cancelEdition() {
        if (userTpTable.getCellEditor() != null) {
            userTpTable.getCellEditor().cancelCellEditing();
        }
    }

    private void fireStateEvents() {
        boolean removeSelected = entryList.stream().anyMatch(entry -> entry.removeSelected);
        // Each event's old value is the opposite of its new value, so PropertyChangeSupport always
        // delivers it and the parent gets the current state every time.
        callerSignal.firePropertyChange("UserTp_AtLeastOneRemoveSelected", !removeSelected, removeSelected);
        callerSignal.firePropertyChange("UserTp_AtLeastOneModification", !modified, modified);
    }

    /** Send the first url not checked yet, unless a check is ongoing */
    private void checkNextEntry() {
        // Only one check is outstanding at a time; a URL edited during a check is sent once that
        // check's result arrives.
        if (checkedEntry == null) {
            for (UserTpEntry entry : entryList) {
                if (entry.state == URL_NOT_CHECKED && !entry.url.isEmpty()) {
                    checkedEntry = entry;
                    checkedUrl = entry.url;
                    // The old value is "" and the URL is not empty, so the event is always
                    // delivered.
                    callerSignal.firePropertyChange(USERTP_CHECK_ENTRY, "", entry.url);
                    break;
                }
            }
        }
    }

    /**
     * An out-of-range result, or one for a URL edited meanwhile, leaves the entry unchecked, so
     * checkNextEntry sends that entry again.
     */
    private void setCheckResult(int result) {
        if (checkedEntry != null) {
            // a url edited during its check is checked again
            if (checkedEntry.url.equals(checkedUrl) && result >= 0 && result < STATUS_TEXTS.length) {
                checkedEntry.state = result;
            }
            // Clearing the pending entry before checkNextEntry is what allows the next unchecked
            // URL to be sent.
            checkedEntry = null;
            tableModel.fireTableDataChanged();
            checkNextEntry();
        }
    }

    private List<String> readUserTpFile() {
        List<String> urlList = new ArrayList<>();
        CmsisPackIndexFile indexFile = new CmsisPackIndexFile();
        // A missing file or a read failure gives an empty list. Pack index URLs come first,
        // followed by the full URLs of the pdsc entries.
        if (new File(userTpFileName).isFile() && indexFile.readFile(userTpFileName, 0xFFFF)) {
            urlList.addAll(indexFile.getPackIndexUrlList());
            for (Pdsc pdsc : indexFile.getPdscIndexList(false)) {
                urlList.add(pdsc.getFullUrl());
            }
        }
        return urlList;
    }

    private boolean writeUserTpFile(List<String> urlList) {
        CmsisPackIndexFile indexFile = new CmsisPackIndexFile();
        // Every URL is handed to addUrl, and the file is then created; the boolean from createFile
        // becomes the result of save.
        urlList.forEach(indexFile::addUrl);
        return indexFile.createFile(userTpFileName);
    }

    // ----------------------------------------------------------------------------------
    // INTERNAL CLASSES USED FOR THE TABLE MANAGEMENT
    // ----------------------------------------------------------------------------------
    /** One user url, its check state (THIRD_PARTY_URL_* or URL_NOT_CHECKED) and its removal selection */
    private static class UserTpEntry {
        /**
         * Trimmed when edited, and empty for a new row until the user types one.
         */
        private String url;
        private int state = URL_NOT_CHECKED;
        private boolean removeSelected = false;

        private UserTpEntry(String url) {
            this.url = url;
        }
    }

    /**
     * Maps entryList to the three columns. The Boolean class of the remove column makes the table
     * show a check box there, and the status column is read-only.
     */
    private class UserTpTabModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private final String[] columnNames = {Button_RemoveCte, "Url", "Status"};

        @Override
        public int getRowCount() {
            return entryList.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return (column == TAB_COLUMN_REMOVE) ? Boolean.class : ((column == TAB_COLUMN_URL) ? String.class : Integer.class);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex != TAB_COLUMN_STATUS;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            UserTpEntry entry = entryList.get(rowIndex);
            switch (columnIndex) {
            case TAB_COLUMN_REMOVE:
                return entry.removeSelected;
            case TAB_COLUMN_URL:
                return entry.url;
            default:
                return entry.state;
            }
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            // Ignores a row index beyond the list, for an edit committed after its row is gone.
            if (rowIndex >= entryList.size()) {
                return;
            }
            UserTpEntry entry = entryList.get(rowIndex);
            if (columnIndex == TAB_COLUMN_REMOVE) {
                // Ticking the remove box does not mark the list modified; only the
                // remove-selection event changes.
                entry.removeSelected = (Boolean) value;
            } else if (columnIndex == TAB_COLUMN_URL && !entry.url.equals(((String) value).trim())) {
                entry.url = ((String) value).trim();
                // A changed URL loses its previous result, marks the list modified and is queued
                // for checking.
                entry.state = URL_NOT_CHECKED;
                modified = true;
                checkNextEntry();
            }
            fireTableRowsUpdated(rowIndex, rowIndex);
            fireStateEvents();
        }
    }
}
