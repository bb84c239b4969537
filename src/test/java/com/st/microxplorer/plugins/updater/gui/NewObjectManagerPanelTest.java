/*
 * Drives one NewObjectManagerPanel directly, feeding it an updater file and pack control flags
 * parsed from inline XML, plus a ComputerFile that is either empty or filled from a repository
 * folder made for the test. tab builds a fresh, fully expanded panel for each case, click
 * simulates a press on the check box of a named row, and lastEvent reads the newest property
 * change the panels reported. The single test walks three cases in turn: a patch with nothing
 * installed, the same patch over its installed release (with that release chosen for removal), and
 * a pack that the control file denies.
 */
package com.st.microxplorer.plugins.updater.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.st.microxplorer.plugins.updater.Gui;
import com.st.microxplorer.plugins.updater.xml.ComputerFile;
import com.st.microxplorer.plugins.updater.xml.Firmware;
import com.st.microxplorer.plugins.updater.xml.PackDescription;
import com.st.microxplorer.plugins.updater.xml.UpdaterFile;
import com.st.microxplorer.plugins.updater.xml.packcontrol.PackControlFlags;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What a tab of the packages manager offers for install and removal, fed as the dialog feeds it.
 */
class NewObjectManagerPanelTest {

    @TempDir
    Path dir;

    /**
     * Shared by every panel built in the test, since each one gets events::add as its parent
     * listener; lastEvent therefore sees the newest event of a name from any panel.
     */
    private final List<PropertyChangeEvent> events = new ArrayList<>();

    /** A tab of the tray program (every MCU package shown) with the manager's first filter, fully expanded. */
    private NewObjectManagerPanel tab(String objectType, String subFilter, ComputerFile computerFile,
            UpdaterFile updaterFile) {
        PropertyChangeListener parent = events::add;
        NewObjectManagerPanel panel = new NewObjectManagerPanel(parent, objectType, subFilter, 1, true);
        // The filter is the three flags combined with bitwise OR and handed over together with the
        // two files.
        panel.startCheckObjectLibrary(null, computerFile, updaterFile, GuiConstants.NEWOBJMGR_FILTER_DENIED
                | GuiConstants.NEWOBJMGR_FILTER_INCOMPATIBLE | GuiConstants.NEWOBJMGR_FILTER_DEPRECATED);
        // Expanding matters because click only finds version rows that are present in the table.
        panel.collapseExpandTable(false);
        return panel;
    }

    /** Clicks the check box of the version of that name. */
    private static void click(NewObjectManagerPanel panel, String name) {
        // The first table found in the panel; click assumes there is exactly one.
        JTable table = Gui.find(panel, JTable.class, t -> true).orElseThrow();
        for (int row = 0; row < table.getRowCount(); row++) {
            // Column 1 renders the version name in bold, so "<b>STM32Cube FW_F4 V1.25.2</b>"
            // matches only that version, not 1.25.0.
            if (((JLabel) table.prepareRenderer(table.getCellRenderer(row, 1), row, 1)).getText().contains("<b>" + name + "</b>")) {
                Rectangle cell = table.getCellRect(row, 0, true);
                // A single MOUSE_PRESSED, 2 pixels inside the column 0 cell, is enough to toggle
                // the check box; only the first matching row is clicked.
                table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 2, cell.y + 2, 1, false,
                        MouseEvent.BUTTON1));
                return;
            }
        }
        // Reached only when no row carries that bold name.
        fail("no version " + name);
    }

    private boolean lastEvent(String name) {
        for (int index = events.size() - 1; index >= 0; index--) {
            if (events.get(index).getPropertyName().equals(name)) {
                // The cast assumes these events carry a Boolean new value.
                return (Boolean) events.get(index).getNewValue();
            }
        }
        // No event of that name counts the same as a false one.
        return false;
    }

    @Test
    void aPatchOverItsInstalledReleaseIsDownloadedAloneAndADeniedPackCannotBeSelected() throws Exception {
        UpdaterFile updaterFile = new UpdaterFile();
        // readFile reports success as a boolean, and Files.writeString returns the written path,
        // so the XML is written and read in one step.
        assertTrue(updaterFile.readFile(Files.writeString(dir.resolve("definitions.xml"), """
                <Packages DBVersion="2.0"><Firmwares><Firmware><PackDescription Release="FW.F4.1.25.0"
                 Patch="FW.F4.1.25.2" Status="Active"/></Firmware></Firmwares>
                <ThirdParties><ThirdParty Vendor="Acme" Name="Widgets"><PackDescription Release="1.2.0"
                 Status="Active"/></ThirdParty></ThirdParties></Packages>""").toString()));
        PackControlFlags flags = new PackControlFlags();
        assertTrue(flags.readFile(Files.writeString(dir.resolve("flags.xml"), """
                <PacksControlFlags><Pack Vendor="Acme" Name="Widgets" Version="1.2.0"><Flag Name="Denied"/></Pack>
                </PacksControlFlags>""").toString()));
        // The flags are applied to the parsed packages, with the version string passed alongside,
        // before any panel is built.
        updaterFile.updatePackControlFlags(flags, "6.9.0");

        // nothing installed: the patch row brings the release and its patch
        NewObjectManagerPanel firmwares = tab("FW", "ST", new ComputerFile(), updaterFile);
        click(firmwares, "STM32Cube FW_F4 V1.25.2");
        assertTrue(lastEvent(GuiConstants.NewObjectManager_AtLeastOneSelected));
        // With nothing installed, the selected firmware gets download type 3 (release plus patch).
        assertEquals(3, ((Firmware) firmwares.getSelectedList().get(0)).getDownLoadType());

        // the release installed: the patch alone, and the release offered for removal
        Path release = Files.createDirectories(dir.resolve("repository/STM32Cube_FW_F4_V1.25.0"));
        Files.writeString(release.resolve("package.xml"), "<Package><vendor>STMicroelectronics</vendor>"
                + "<category>FirmPack</category><PackDescription Release=\"FW.F4.1.25.0\"/></Package>");
        ComputerFile computerFile = new ComputerFile();
        computerFile.checkFirmwareVersions(release.getParent().toString().replace('\\', '/') + "/");
        firmwares = tab("FW", "ST", computerFile, updaterFile);
        click(firmwares, "STM32Cube FW_F4 V1.25.2");
        click(firmwares, "STM32Cube FW_F4 V1.25.0");
        // With the release installed, the type drops to 2 (patch alone); the second click marked
        // the installed 1.25.0 for removal.
        assertEquals(2, ((Firmware) firmwares.getSelectedList().get(0)).getDownLoadType());
        // The install path is compared after one trailing slash is stripped, because it is
        // recorded with one.
        assertEquals(release.toString().replace('\\', '/'),
                ((PackDescription) firmwares.getRemoveSelectionList().get(0)).getInstallPath().replaceAll("/$", ""));
        assertTrue(lastEvent(GuiConstants.NewObjectManager_AtLeastOneRemoveSelected));

        // the control file denies Acme.Widgets 1.2.0: shown, not selectable
        NewObjectManagerPanel acme = tab("TP", "Acme", computerFile, updaterFile);
        // The row exists, and clicking it leaves both the update flag and the selection empty.
        click(acme, "Acme.Widgets.1.2.0");
        assertFalse(acme.isAtLeastOneSelectedForUpdate());
        assertTrue(acme.getSelectedList().isEmpty());
    }
}
