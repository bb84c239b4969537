/*
 * Exercises the settings dialog as the core opens it. settingDisplay blocks until the dialog
 * closes, so each opening runs it on its own thread; the test drives the window from outside and
 * joins that thread after pressing a closing button. Every test starts and ends with no settings
 * or repository folders under the home directory and builds the core from the application's own
 * path and version. Results are checked by reading the updater ini again through ParameterSetting.
 * Fields are located by their label text, and edits are made on the event thread.
 */
package com.st.microxplorer.plugins.updater.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.st.microxplorer.plugins.updater.Gui;
import com.st.microxplorer.plugins.updater.StandAloneUpdater;
import com.st.microxplorer.plugins.updater.TestServer;
import com.st.microxplorer.plugins.updater.engine.MainUpdater;
import com.st.microxplorer.plugins.updater.util.ParameterSetting;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Connection & Updates", opened by the core as the programs open it.
 */
class UpdaterSettingDialogTest implements GuiConstants {

    static final String HOME = System.getProperty("user.home");

    @TempDir
    Path dir;

    MainUpdater mainUpdater;
    Thread caller;

    @BeforeEach
    void buildTheCore() throws Exception {
        // Cleaning before each test as well as after means a run that died earlier leaves nothing
        // for the core to read at construction.
        clean();
        // The setup folder is the parent of the application path, with the database folder under
        // it, as the programs build it.
        String setupFolder = Paths.get(StandAloneUpdater.getApplicationPath()).getParent().toString();
        mainUpdater = new MainUpdater(null, 0, StandAloneUpdater.getVersion(), setupFolder,
                Paths.get(setupFolder, "db").toString(), false, null);
        // The core works in the background after construction; no dialog is opened until that work
        // ends.
        assertTrue(Gui.waitFor(() -> !mainUpdater.isWorking(), 10000));
    }

    @AfterEach
    void clean() {
        FileUtils.deleteQuietly(Paths.get(HOME, ".stm32cubemx").toFile());
        FileUtils.deleteQuietly(Paths.get(HOME, "STM32Cube").toFile());
    }

    /**
     * The tab index goes straight to settingDisplay; the tests use -1, 0 and 1.
     */
    Window open(int tab) throws Exception {
        caller = new Thread(() -> mainUpdater.settingDisplay(null, tab));
        caller.start();
        // The window is looked up by title for up to 10 s while the other thread is still inside
        // settingDisplay.
        return Gui.window("Connection & Updates", 10000);
    }

    void close(Window dialog, String button) throws Exception {
        Gui.click(dialog, button);
        // The join proves that settingDisplay returned once the button closed the dialog.
        caller.join(10000);
        assertFalse(caller.isAlive());
    }

    /**
     * The field is the first JTextField in the label's parent, so each label must share a
     * container with its field.
     */
    static JTextField field(Window dialog, String label) {
        JLabel found = Gui.find(dialog, JLabel.class, l -> label.equals(l.getText())).orElseThrow();
        return Gui.find(found.getParent(), JTextField.class, f -> true).orElseThrow();
    }

    static void type(Window dialog, String label, String text) throws Exception {
        // invokeAndWait puts the text in on the event thread and makes sure it is there before the
        // next click reads it.
        SwingUtilities.invokeAndWait(() -> field(dialog, label).setText(text));
    }

    static String ini(String section, String key) throws Exception {
        ParameterSetting setting = new ParameterSetting();
        setting.load(Paths.get(HOME, ".stm32cubemx/plugins/updater/updater.ini").toString());
        // A key that is missing reads as "".
        return setting.getProperty(section, key, "");
    }

    @Test
    void bothTabsSaveOnOkAndLeaveTheIniOnCancel() throws Exception {
        Window dialog = open(-1);
        type(dialog, Label_IntervalCheckCte, "7");
        Gui.click(dialog, "Manual Configuration of Proxy Server");
        // OK saves both tabs at once: interval 7, and the manual proxy choice stored as Type 2.
        close(dialog, "OK");
        assertEquals("7", ini("TimeDate", "IntervalDayCheck"));
        assertEquals("2", ini("Proxy", "Type"));

        dialog = open(-1);
        // The reopened dialog shows the value that was saved.
        assertEquals("7", field(dialog, Label_IntervalCheckCte).getText());
        type(dialog, Label_IntervalCheckCte, "9");
        Gui.click(dialog, "No Proxy");
        // Cancel discards both the interval 9 and the No Proxy choice, so the ini still holds 7
        // and 2.
        close(dialog, "Cancel");
        assertEquals("7", ini("TimeDate", "IntervalDayCheck"));
        assertEquals("2", ini("Proxy", "Type"));
    }

    @Test
    void settingsTabRefusesABadIntervalOrFolderAndTakesANewRepository() throws Exception {
        // A regular file, so a repository path beneath it can never become a folder.
        Files.writeString(dir.resolve("file"), "not a folder");
        Window dialog = open(0);
        // Two refused pairs: interval 0 with the current repository, then interval 5 with a path
        // under the regular file.
        for (String[] bad : new String[][] {{"0", mainUpdater.getRepositoryFolder()}, {"5", dir.resolve("file/repo").toString()}}) {
            type(dialog, Label_IntervalCheckCte, bad[0]);
            type(dialog, Label_SettingRepoFolderCte, bad[1]);
            // OK is clicked later because a refusal brings up a modal message titled with the tab
            // name, which would block a direct click; that message is then dismissed and the
            // dialog must still be showing.
            Gui.clickLater(dialog, "OK");
            Gui.click(Gui.window(TabName_UpdaterSettingCte, 5000), "OK");
            assertTrue(dialog.isShowing());
        }
        // a new repository (answer 3) is scanned: its firmware package is then known as installed
        Path firmware = Files.createDirectories(dir.resolve("repo/STM32Cube_FW_F4_V1.27.0"));
        Files.writeString(firmware.resolve("package.xml"), "<Package><vendor>STMicroelectronics</vendor>"
                + "<category>FirmPack</category><PackDescription Release=\"FW.F4.1.27.0\"/></Package>");
        // The core returns 0 for this name before the repository changes; the test expects 8 after
        // the new one is scanned.
        assertEquals(0, mainUpdater.checkFirmwareName("STM32Cube FW_F4 V1.27.0"));
        String repository = dir.resolve("repo").toString().replace('\\', '/');
        type(dialog, Label_SettingRepoFolderCte, repository);
        close(dialog, "OK");
        assertEquals(repository, mainUpdater.getRepositoryFolder());
        // The 5 typed during the second refused attempt stayed in the field and is saved by the
        // final OK.
        assertEquals("5", ini("TimeDate", "IntervalDayCheck"));
        assertEquals(8, mainUpdater.checkFirmwareName("STM32Cube FW_F4 V1.27.0"));
    }

    @Test
    void checkConnectionTellsWhetherTheServerAnswers() throws Exception {
        Files.createDirectories(dir.resolve("served/updater"));
        // Any content under that name is enough for the check to succeed.
        Files.writeString(dir.resolve("served/updater/updaters.zip"), "definitions");
        HttpServer server = TestServer.start(dir.resolve("served"));
        Window dialog = open(1);
        AbstractButton check = Gui.find(dialog, AbstractButton.class, b -> "Check Connection".equals(b.getText())).orElseThrow();
        try {
            Gui.click(dialog, "Check Connection");
            // Waits until the button is enabled again, which ends the check, and the core reports
            // a working connection.
            assertTrue(Gui.waitFor(() -> check.isEnabled() && mainUpdater.checkProxyConnection(), 10000));
            assertTrue(Gui.find(dialog, JLabel.class, l -> l.isShowing() && l.getText() != null
                    && l.getText().contains("Refresh")).isPresent());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running; from
            // here on the check must fail.
            server.stop(0);
        }
        Gui.click(dialog, "Check Connection");
        assertTrue(Gui.waitFor(() -> check.isEnabled() && !mainUpdater.checkProxyConnection(), 10000));
        // The ini's Proxy Test key is expected to read 1 after these checks.
        assertEquals("1", ini("Proxy", "Test"));
        close(dialog, "Cancel");
    }
}
