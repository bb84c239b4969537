/*
 * Drives the updater's Check for Updates dialog end to end through Swing. A local HTTP server
 * serves sample content, and the F4 firmware and a database are unpacked before the updater
 * starts. The tests then click through menus, rows and buttons, polling with Gui.waitFor. Both
 * tests share one Updater, one server and the files under the user's home folder, and each waits
 * until the updater is idle before it starts. The second test depends on the order of its own
 * steps: an install while signed out, a cancelled one, a checksum failure, then a good install.
 */
package com.st.microxplorer.plugins.updater;

import static org.junit.jupiter.api.Assertions.*;

import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.UserAuthStandIn;
import com.st.microxplorer.plugins.updater.util.FileUnzip;
import com.st.microxplorer.plugins.updater.util.FolderDelete;
import com.st.microxplorer.plugins.updater.util.ParameterSetting;
import com.st.microxplorer.updateserver.SampleContent;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Check for Updates" of the plug-in, hosted by the host stand-in as Updater.main does, against
 * the server stand-in, with F4 firmware 1.26.0 and database 6.0.120 installed.
 */
class CheckForUpdatesTest {

    private static final String DIALOG = "Check Update Manager";

    @TempDir
    static Path dir;

    static HttpServer server;
    static Updater updater;
    static UserAuthStandIn auth;
    static Path site;
    static Path repository;
    /**
     * This path resolves under the real user home, so the tests write into that user's STM32CubeMX
     * folder, and stop deletes its parent ~/.stm32cubemx as a whole.
     */
    static Path updaterFolder = Paths.get(System.getProperty("user.home"), ".stm32cubemx/plugins/updater");

    @BeforeAll
    static void start() throws Exception {
        SampleContent.write(dir.resolve("served"));
        site = dir.resolve("served/updater");
        server = TestServer.start(dir.resolve("served"));
        repository = dir.resolve("repo");
        assertTrue(FileUnzip.unzip(site.resolve("stm32cube_fw_f4_v1260.zip").toString(), repository.toString()));
        // the host's database folder is ~/.stm32cubemx/db
        assertTrue(FileUnzip.unzip(site.resolve("databases/stm32cube_db_v60120.zip").toString(),
                updaterFolder.resolve("../..").normalize().toString()));
        // Written before the Updater is built. The repository path uses forward slashes and ends
        // with a slash, so a Windows path such as C:\x\repo becomes C:/x/repo/.
        Files.writeString(Files.createDirectories(updaterFolder).resolve("updater.ini"),
                "[Path]\nRepositoryPath=" + repository.toString().replace('\\', '/') + "/\n");
        InputStream in = System.in;
        // The Updater is built while System.in is an empty stream, and the finally block restores
        // the previous stream even when construction throws.
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            updater = new Updater();
            PluginManage.addDebugPluginView(updater);
        } finally {
            System.setIn(in);
        }
        auth = (UserAuthStandIn) PluginManage.getPlugin("UserAuth");
        // The tests begin only after isBusy reports false, waiting for up to 20 seconds.
        assertTrue(Gui.waitFor(() -> !updater.isBusy(), 20000));
    }

    @AfterAll
    static void stop() {
        // Signing out and disposing of every window leaves no dialog or sign-in state behind, and
        // the folder delete removes the unpacked database and updater.ini.
        auth.setSignedIn(false);
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
        server.stop(0);
        FolderDelete.deleteFolder(updaterFolder.resolve("../..").normalize().toString(), null);
    }

    /** The text of each row of the dialog's table. */
    private static List<String> rows(JTable table) {
        List<String> rows = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            // Column 2 of each row holds a JLabel whose text names the item, such as MX.6.13.0.
            rows.add(((JLabel) table.getValueAt(row, 2)).getText());
        }
        return rows;
    }

    /**
     * Returns the first row whose text contains the given text, or -1. Callers test for an index
     * above 0, so a match in row 0 does not satisfy them.
     */
    private static int row(JTable table, String text) {
        List<String> rows = rows(table);
        for (int row = 0; row < rows.size(); row++) {
            if (rows.get(row).contains(text)) {
                return row;
            }
        }
        return -1;
    }

    private static AbstractButton button(Window window, String text) {
        return Gui.find(window, AbstractButton.class, b -> text.equals(b.getText())).orElseThrow();
    }

    private static void acceptLicence() throws Exception {
        Window licence = Gui.window("Licensing Agreement", 20000);
        Gui.click(licence, "I have read, and I agree to the terms of this license agreement");
        Gui.click(licence, "Finish");
    }

    @Test
    void theMenuListsWhatTheServerOffersARowShowsItsNotesRefreshChecksAgainAndCloseKeepsTheSize() throws Exception {
        assertTrue(Gui.waitFor(() -> !updater.isBusy(), 5000));
        JFrame host = (JFrame) Gui.window("Updater", 5000);
        JMenuItem menu = null;
        // Searches menu 3 of the host frame's menu bar for the item by its text; if several items
        // match, the last one is kept.
        for (Component item : ((JMenu) host.getJMenuBar().getMenu(3)).getMenuComponents()) {
            if (item instanceof JMenuItem && "Check for Updates".equals(((JMenuItem) item).getText())) {
                menu = (JMenuItem) item;
            }
        }
        SwingUtilities.invokeAndWait(menu::doClick);
        Window dialog = Gui.window(DIALOG, 20000);
        JTable table = Gui.find(dialog, JTable.class, t -> true).orElseThrow();
        assertTrue(Gui.waitFor(() -> row(table, "MX.6.13.0") > 0, 5000));
        assertTrue(Gui.find(dialog, JLabel.class, label -> String.valueOf(label.getText())
                .contains("Updates are available for STM32CubeMX")).isPresent());

        // Editing column 2 of the row is what opens its release notes in an editor pane.
        SwingUtilities.invokeAndWait(() -> table.editCellAt(row(table, "MX.6.13.0"), 2));
        assertTrue(Gui.waitFor(() -> Gui.find(dialog, JEditorPane.class,
                pane -> pane.getText().contains("Software 6.13.0: sample release.")).isPresent(), 5000));

        Path definitions = updaterFolder.resolve("STMUpdaterDefinitions.xml");
        // Deleting the definitions file makes Refresh show that it downloads them again. Close
        // becomes enabled only when the check is over.
        Files.delete(definitions);
        Gui.click(dialog, "Refresh");
        assertTrue(Gui.waitFor(() -> button(dialog, "Close").isEnabled(), 20000));
        assertTrue(Files.exists(definitions));
        assertTrue(row(table, "MX.6.13.0") > 0);

        // The size is set on the event thread and must be saved to updater.ini on Close, as the
        // WindowSize keys read below confirm.
        SwingUtilities.invokeAndWait(() -> dialog.setSize(1111, 777));
        Gui.click(dialog, "Close");
        assertFalse(dialog.isShowing());
        assertTrue(Gui.waitFor(() -> !updater.isBusy(), 5000));
        ParameterSetting ini = new ParameterSetting();
        ini.load(updaterFolder.resolve("updater.ini").toString());
        assertEquals(1111, ini.getProperty("WindowSize", "CheckLibWidth", 0));
        assertEquals(777, ini.getProperty("WindowSize", "CheckLibHeight", 0));
    }

    /** Ticks the firmware row (a tick does not outlive a check) and presses Install. */
    private static void install(Window dialog, JTable table) throws Exception {
        assertTrue(Gui.waitFor(() -> button(dialog, "Close").isEnabled() && row(table, "FW.F4.1.27.1") > 0, 20000));
        SwingUtilities.invokeAndWait(() -> {
            table.editCellAt(row(table, "FW.F4.1.27.1"), 0);
            JCheckBox tick = (JCheckBox) table.getEditorComponent();
            // doClick toggles the box, so it is clicked only when the row is unticked; a second
            // click would untick it.
            if (!tick.isSelected()) {
                tick.doClick();
            }
        });
        Gui.click(dialog, "Install");
    }

    @Test
    void theTickedRowInstallsOnceSignedInAfterTheLicenceAndTheMd5Check() throws Exception {
        assertTrue(Gui.waitFor(() -> !updater.isBusy(), 5000));
        // Opens the same dialog directly through the updater instead of through the menu.
        updater.getSpecificTask(18, null);
        Window dialog = Gui.window(DIALOG, 20000);
        JTable table = Gui.find(dialog, JTable.class, t -> true).orElseThrow();

        // not signed in: the stand-in refuses the sign-in, nothing starts
        install(dialog, table);
        // Refresh is still enabled, which shows that no download began while signed out.
        assertTrue(button(dialog, "Refresh").isEnabled());
        auth.setSignedIn(true);

        // Cancel in the progress dialog, while the licence is asked, stops the install
        install(dialog, table);
        Gui.window("Licensing Agreement", 20000);
        Gui.click(Gui.window("Downloading selected software packages", 5000), "Cancel");
        // then an archive whose MD5 differs is refused
        Path patch = site.resolve("stm32cube_fw_f4_v1271.zip");
        byte[] bytes = Files.readAllBytes(patch);
        // Flipping one bit in the middle changes the file's MD5 while keeping its size, and the
        // same XOR below restores it exactly.
        bytes[bytes.length / 2] ^= 1;
        Files.write(patch, bytes);
        install(dialog, table);
        Path installed = repository.resolve("STM32Cube_FW_F4_V1.27.1");
        // The installed folder is checked both before the licence is accepted and after the error,
        // so neither step creates it.
        assertFalse(Files.exists(installed));
        acceptLicence();
        Window error = Gui.window("Problem during Download and/or Unzip of selected Files", 20000);
        assertTrue(String.valueOf(Gui.find(error, JOptionPane.class, pane -> true).orElseThrow().getMessage())
                .contains("stm32cube_fw_f4_v1271.zip (MD5 file checksum is not good)"));
        Gui.click(error, "OK");
        assertFalse(Files.exists(installed));

        bytes[bytes.length / 2] ^= 1;
        Files.write(patch, bytes);
        install(dialog, table);
        acceptLicence();
        // Success shows as the firmware row leaving the table once Close is enabled again, and the
        // README content confirms that the restored archive was unpacked.
        assertTrue(Gui.waitFor(() -> button(dialog, "Close").isEnabled() && row(table, "FW.F4.1.27.1") < 0, 20000));
        assertEquals("F4 drivers 1.27.1 (patched)\n", Files.readString(installed.resolve("Drivers/README.txt")));
        Gui.click(dialog, "Close");
    }
}
