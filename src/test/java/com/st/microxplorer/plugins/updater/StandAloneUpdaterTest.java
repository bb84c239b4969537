/*
 * Runs StandAloneUpdater with a real system tray, shown by a trayer process started before the
 * tests. Most tests build the tray program in this JVM on a thread of their own and treat that
 * thread being alive as the tray still running; the StartWindows test runs it through Child in a
 * separate JVM with its own home. In this JVM the program uses the real user.home, so the tests
 * delete .stm32cubeup to get a first run, and the after-all step removes the folders it leaves.
 * end interrupts the tray thread and removes all tray icons, so the next test finds exactly one.
 */
package com.st.microxplorer.plugins.updater;

import static org.junit.jupiter.api.Assertions.*;

import com.st.microxplorer.plugins.updater.util.ParameterSetting;
import com.st.microxplorer.updateserver.SampleContent;
import com.sun.net.httpserver.HttpServer;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tray program, with a tray host (trayer) on the test's display.
 */
class StandAloneUpdaterTest {

    /**
     * The real user.home of the test JVM, which the tray program run in this JVM also uses.
     */
    static final String HOME = System.getProperty("user.home");

    static Process trayer;

    @TempDir
    Path dir;

    @BeforeAll
    static void startATrayHost() throws Exception {
        try {
            trayer = new ProcessBuilder("trayer").redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
        } catch (IOException ex) {
            // Without trayer every test of the class is aborted rather than failed, and the
            // after-all step still runs with trayer null.
            Assumptions.abort("no tray host (trayer) installed");
        }
        // Polled because the tray host needs some time after its start before a tray is supported.
        assertTrue(Gui.waitFor(SystemTray::isSupported, 10000), "no system tray");
    }

    @AfterAll
    static void stopTheTrayHost() throws Exception {
        if (trayer != null) {
            trayer.destroy();
            trayer.waitFor(10, TimeUnit.SECONDS);
        }
        for (String folder : new String[] {".stm32cubeup", ".stm32cubemx", "STM32Cube"}) {
            FileUtils.deleteQuietly(Paths.get(HOME, folder).toFile());
        }
    }

    /** Builds the tray program as main does, on a thread of its own. */
    static Thread start() {
        // The test later calls interrupt on this thread to stop the tray; dispose runs only if the
        // constructor returns normally.
        Thread tray = new Thread(() -> new StandAloneUpdater(new String[0]).dispose());
        tray.start();
        return tray;
    }

    /**
     * AWT MenuItem has no doClick, so every listener of each item with this label is called
     * directly with a new ActionEvent; invokeLater keeps a modal dialog opened by a listener from
     * blocking the test thread.
     */
    static void choose(PopupMenu menu, String label) {
        for (int i = 0; i < menu.getItemCount(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getLabel().equals(label)) {
                SwingUtilities.invokeLater(() -> {
                    for (ActionListener listener : item.getActionListeners()) {
                        listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
                    }
                });
            }
        }
    }

    /** Cancel closes the settings and the tray stays until its Exit; the test then ends it. */
    static void cancelAndStay(Window settings, Thread tray) throws Exception {
        Gui.click(settings, "Cancel");
        // Leaves the thread a second to end, in case Cancel were to end it, before asserting it is
        // still alive.
        Thread.sleep(1000);
        assertTrue(tray.isAlive());
        end(tray);
    }

    static void end(Thread tray) throws Exception {
        tray.interrupt();
        // join returns after 10 s even if the thread still runs; the icons are removed anyway, so
        // the next test counts only its own.
        tray.join(10000);
        for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) {
            SystemTray.getSystemTray().remove(icon);
        }
    }

    @Test
    void firstRunOpensTheSettingsThenAFailedCheckOpensTheConnectionTab() throws Exception {
        // Without this folder the start is a first run, which opens the settings.
        FileUtils.deleteQuietly(Paths.get(HOME, ".stm32cubeup").toFile());
        Thread tray = start();
        Window settings = Gui.window("Connection & Updates", 10000);
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
        PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            labels.add(menu.getItem(i).getLabel());
        }
        // "-" is the separator's label.
        assertEquals(Arrays.asList("Check for Updates", "Install New Libraries...", "Updater Settings", "-", "About", "Exit"),
                labels);

        // Exit is refused while the updater works: its settings dialog is open
        choose(menu, "Exit");
        Window warning = Gui.window("STM32Cube Updater", 5000);
        assertTrue(Gui.find(warning, JLabel.class, l -> "The Updater is already in use.".equals(l.getText())).isPresent());
        Gui.click(warning, "OK");
        choose(menu, "About");
        Window about = Gui.window("About", 5000);
        assertTrue(Gui.find(about, JLabel.class, l -> l.getText().contains("Version " + StandAloneUpdater.getVersion()))
                .isPresent());
        Gui.click(about, "OK");
        cancelAndStay(settings, tray);
        // the failed check of the start styles the menu: Updater Settings in bold
        assertTrue(menu.getItem(2).getFont().isBold());

        // next start: the connection worked last time, the server is down now
        ParameterSetting ini = new ParameterSetting();
        // Edits the ini written by the first run; save writes back to the loaded path.
        ini.load(Paths.get(HOME, ".stm32cubeup/updater.ini").toString());
        ini.setProperty("Proxy", "Test", "2");
        ini.save();
        tray = start();
        settings = Gui.window("Connection & Updates", 10000);
        // The first JTabbedPane in depth-first order, whatever its content.
        JTabbedPane tabs = Gui.find(settings, JTabbedPane.class, t -> true).orElseThrow();
        assertEquals("Connection Parameters", tabs.getTitleAt(tabs.getSelectedIndex()));
        cancelAndStay(settings, tray);
    }

    @Test
    void aProxyPortThatIsNoNumberFailsTheCheckSoTheStartAndCheckConnectionShowTheConnectionTab() throws Exception {
        FileUtils.deleteQuietly(Paths.get(HOME, ".stm32cubeup").toFile());
        ParameterSetting ini = new ParameterSetting();
        ini.load(Paths.get(HOME, ".stm32cubeup/updater.ini").toString());
        // A proxy whose port "abc" is no number.
        ini.setProperty("Proxy", "Type", "2");
        ini.setProperty("Proxy", "HttpName", "localhost");
        ini.setProperty("Proxy", "HttpPort", "abc");
        ini.setProperty("Proxy", "Test", "2");
        ini.save();
        Thread tray = start();
        Window settings = Gui.window("Connection & Updates", 10000);
        JTabbedPane tabs = Gui.find(settings, JTabbedPane.class, t -> true).orElseThrow();
        assertEquals("Connection Parameters", tabs.getTitleAt(tabs.getSelectedIndex()));
        JButton check = Gui.find(settings, JButton.class, b -> "Check Connection".equals(b.getText())).orElseThrow();
        Gui.click(settings, "Check Connection");
        // Waits for Check Connection to be enabled again after the click, before Cancel.
        assertTrue(Gui.waitFor(check::isEnabled, 10000));
        cancelAndStay(settings, tray);
    }

    @Test
    void startWindowsChecksTheConnectionAndEndsWhenNoCheckIsDueUnlessKeptAlive() throws Exception {
        Files.createDirectories(dir.resolve("served/updater"));
        Files.writeString(dir.resolve("served/updater/updaters.zip"), "definitions");
        Path ini = Files.createDirectories(dir.resolve("home/.stm32cubeup")).resolve("updater.ini");
        // The separate JVM gets dir/home as user.home, so this ini is the one it reads.
        Files.writeString(ini, "[TimeDate]\nCheckType=0\n");
        HttpServer server = TestServer.start(dir.resolve("served"));
        Path output = dir.resolve("output.txt");
        Process tray = Child.start(dir.resolve("home"), output, StandAloneUpdater.class, "StartWindows");
        try {
            assertTrue(tray.waitFor(60, TimeUnit.SECONDS));
            // On failure the child's output is shown as the assertion message.
            assertEquals(0, tray.exitValue(), Files.readString(output));
            ParameterSetting setting = new ParameterSetting();
            setting.load(ini.toString());
            assertEquals("2", setting.getProperty("Proxy", "Test", ""));

            // with "keep alive" the tray stays until its Exit
            Files.writeString(ini, "[TimeDate]\nCheckType=0\nKeepAlive=true\n");
            tray = Child.start(dir.resolve("home"), output, StandAloneUpdater.class, "StartWindows");
            // Still running after 15 s counts as kept alive; the same output file is overwritten
            // by this second start.
            assertFalse(tray.waitFor(15, TimeUnit.SECONDS), Files.readString(output));
        } finally {
            // Applies to the latest process started; the first has already exited unless one of
            // its asserts failed.
            tray.destroyForcibly();
            server.stop(0);
        }
    }

    @Test
    void theTrayLivesUntilItsExitAndItsMenuOpensTheDialogsOnceTheFirstIsClosed() throws Exception {
        SampleContent.write(dir.resolve("served"));
        HttpServer server = TestServer.start(dir.resolve("served"));
        FileUtils.deleteQuietly(Paths.get(HOME, ".stm32cubeup").toFile());
        ParameterSetting ini = new ParameterSetting();
        ini.load(Paths.get(HOME, ".stm32cubeup/updater.ini").toString());
        // The repository path uses forward slashes and a trailing slash.
        ini.setProperty("Path", "RepositoryPath", dir.resolve("repository").toString().replace('\\', '/') + "/");
        ini.save();
        Thread tray = start();
        try {
            // a start with a working connection opens the packages manager
            Window manager = Gui.window("Embedded Software Packages Manager", 30000);
            PopupMenu menu = SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
            // The result of waitFor is not checked; if Close never gets enabled the click does
            // nothing and the next assertion fails.
            Gui.waitFor(() -> Gui.find(manager, JButton.class, b -> "Close".equals(b.getText()))
                    .map(JButton::isEnabled).orElse(false), 30000);
            Gui.click(manager, "Close");
            assertTrue(Gui.waitFor(() -> !manager.isShowing(), 5000));
            // the tray lives on, and its menu checks for updates
            Thread.sleep(500);
            assertTrue(tray.isAlive());
            choose(menu, "Check for Updates");
            Window updates = Gui.window("Check Update Manager", 30000);
            Gui.waitFor(() -> Gui.find(updates, JButton.class, b -> "Close".equals(b.getText()))
                    .map(JButton::isEnabled).orElse(false), 30000);
            Gui.click(updates, "Close");
            assertTrue(tray.isAlive());
        } finally {
            // end runs even after a failed assertion, so the tray thread and icons do not reach
            // the next test.
            end(tray);
            server.stop(0);
        }
    }
}
