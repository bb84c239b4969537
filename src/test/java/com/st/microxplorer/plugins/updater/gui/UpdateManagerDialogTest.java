/*
 * Drives the update manager dialog end to end against a local HTTP server that serves sample
 * content. A firmware package, a pack and a database are first unpacked into temporary folders,
 * and an updater ini pointing at that repository is written before the core is built, so the
 * core's scan sees them as installed. The test then opens the dialog and reads the table's third
 * column as plain text. It checks which releases are offered, which rows can be ticked, and how a
 * refresh drops a pack once the served control flags mark it. The server, the temp folder and any
 * open windows are shared by the whole class and torn down once, after all tests.
 */
package com.st.microxplorer.plugins.updater.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.st.microxplorer.plugins.updater.Gui;
import com.st.microxplorer.plugins.updater.TestServer;
import com.st.microxplorer.plugins.updater.engine.MainUpdater;
import com.st.microxplorer.plugins.updater.util.FileUnzip;
import com.st.microxplorer.plugins.updater.util.FolderDelete;
import com.st.microxplorer.updateserver.SampleContent;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the "Check Update Manager" offers against what is installed: F4 firmware 1.27.0, pack
 * ExampleVendor.DemoPack 1.0.0, database 6.0.120, and a software download waiting for its upgrade.
 */
class UpdateManagerDialogTest {

    @TempDir
    static Path dir;

    static HttpServer server;

    @BeforeAll
    static void start() throws Exception {
        // The content is written before the server starts, so the first request already finds
        // every file.
        SampleContent.write(dir.resolve("served"));
        server = TestServer.start(dir.resolve("served"));
    }

    @AfterAll
    static void stop() {
        // Disposes every window still open, including the dialog when an assertion failed before
        // Close, so later tests that look windows up by title find no stale ones.
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
        server.stop(0);
        // The ini written by the test lives under the real home directory, not the temp folder, so
        // it is removed here; otherwise later runs would read this test's repository path.
        FolderDelete.deleteFolder(Paths.get(System.getProperty("user.home"), ".stm32cubemx").toString(), null);
    }

    /**
     * Column 2 holds a JLabel whose text may be HTML; each tag becomes a space and the result is
     * trimmed, so "<b>X</b> y" gives "X  y".
     */
    private static List<String> rows(JTable table) {
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            rows.add(((JLabel) table.getValueAt(row, 2)).getText().replaceAll("<[^>]*>", " ").trim());
        }
        return rows;
    }

    /**
     * Returns the index of the first row starting with the prefix, or -1; the test compares
     * indices to check that each entry row sits right under its header row.
     */
    private static int row(JTable table, String start) {
        List<String> rows = rows(table);
        for (int row = 0; row < rows.size(); row++) {
            if (rows.get(row).startsWith(start)) {
                return row;
            }
        }
        return -1;
    }

    @Test
    void offersThePatchTickedThePackUpdateAndNoTickableSoftwareWhileItsUpgradeWaitsButNoDeniedPack() throws Exception {
        Path site = dir.resolve("served/updater");
        Path repository = dir.resolve("repo");
        // The firmware goes straight into the repository so the core's scan counts it as
        // installed.
        assertTrue(FileUnzip.unzip(site.resolve("stm32cube_fw_f4_v1270.zip").toString(), repository.toString()));
        // The pack is unpacked into a vendor/name/version folder under Packs, created first
        // because unzip is given an existing target.
        assertTrue(FileUnzip.unzip(site.resolve("packs/ExampleVendor.DemoPack.1.0.0.pack").toString(),
                Files.createDirectories(repository.resolve("Packs/ExampleVendor/DemoPack/1.0.0")).toString()));
        // The database goes into the temp root, where the core is later pointed at the db folder.
        assertTrue(FileUnzip.unzip(site.resolve("databases/stm32cube_db_v60120.zip").toString(), dir.toString()));
        Path updaterFolder = Paths.get(System.getProperty("user.home"), ".stm32cubemx/plugins/updater");
        // Backslashes become slashes so the same ini text works on every platform; the file must
        // exist before the core is built, because the core reads it during construction.
        Files.writeString(Files.createDirectories(updaterFolder).resolve("updater.ini"), "[Path]\nRepositoryPath="
                + repository.toString().replace('\\', '/') + "/\n[ReStart]\nSoftCopy=1\n");
        // The core reports version 6.12.0, so the served 6.13.0 software release counts as newer.
        MainUpdater updater = new MainUpdater(null, 0, "6.12.0", dir.resolve("app").toString(),
                dir.resolve("db").toString(), false, null);
        // Construction starts background work, so the test waits up to 20 s for it to end before
        // asking for updates.
        assertTrue(Gui.waitFor(() -> !updater.isWorking(), 20000));

        // the server cannot tell the new pack's size for now: the pack is offered all the same
        server.createContext("/updater/packs/ExampleVendor.DemoPack.1.1.0.pack", exchange -> {
            // A 503 with length -1 sends no body, so the size request for the 1.1.0 pack fails.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        // The dialog opens asynchronously, so it is found by its title with a timeout.
        updater.checkForUpdate(null, false, 2);
        Window dialog = Gui.window("Check Update Manager", 20000);
        JTable table = Gui.find(dialog, JTable.class, t -> true).orElseThrow();
        AbstractButton install = Gui.find(dialog, AbstractButton.class, b -> "Install".equals(b.getText())).orElseThrow();
        // the patch comes ticked
        assertTrue(Gui.waitFor(() -> row(table, "new Releases for ExampleVendor") > 0 && install.isEnabled(), 5000),
                rows(table).toString());
        List<String> rows = rows(table);
        // Six rows: three headers, each followed by one entry.
        assertEquals(6, rows.size(), rows.toString());
        assertEquals(row(table, "new STM32CubeMX Release") + 1, row(table, "MX.6.13.0"), rows.toString());
        assertEquals(row(table, "new STM32Cube MCU Package patches") + 1, row(table, "FW.F4.1.27.1"), rows.toString());
        assertEquals(row(table, "new Releases for ExampleVendor") + 1, row(table, "DemoPack 1.1.0"), rows.toString());
        assertTrue(Gui.find(dialog, JLabel.class, label -> String.valueOf(label.getText()).contains(
                "Updates are available for STM32CubeMX, STM32Cube MCU Packages, embedded software packs.")).isPresent());
        // the software waits for its upgrade
        assertFalse(table.getModel().isCellEditable(row(table, "MX.6.13.0"), 0));
        assertTrue(table.getModel().isCellEditable(row(table, "DemoPack 1.1.0"), 0));

        // A Denied flag is inserted in front of the first Made4STM32 flag of the served file,
        // which the refresh reads again.
        Path flags = site.resolve("PacksControlFlags.xml");
        Files.writeString(flags, Files.readString(flags).replace("<Flag Name=\"Made4STM32\"",
                "<Flag Name=\"Denied\" Value=\"\"/><Flag Name=\"Made4STM32\""));
        Gui.click(dialog, "Refresh");
        // Waits until the refresh has finished (Install enabled again) and the pack row is gone.
        assertTrue(Gui.waitFor(() -> install.isEnabled() && row(table, "DemoPack 1.1.0") < 0, 20000),
                rows(table).toString());
        // The pack row and its header both leave, so 6 - 2 = 4.
        assertEquals(4, rows(table).size(), rows(table).toString());
        Gui.click(dialog, "Close");
    }
}
