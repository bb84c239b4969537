/*
 * Runs the m2m Wrapper program in a separate JVM with its own home folder against a local server.
 * The test reads the program's output for the version and repository lines, checks that the
 * repository folder was created, and expects exit code 0. A second test builds the core in-process
 * as Wrapper.main does and, with no server running, checks that the connection check fails and
 * that the settings dialog opens on the connection tab. The settings and repository folders under
 * the home directory are removed after each test.
 */
package com.st.microxplorer.plugins.updater.m2m;

import static org.junit.jupiter.api.Assertions.*;

import com.st.microxplorer.plugins.updater.Child;
import com.st.microxplorer.plugins.updater.Gui;
import com.st.microxplorer.plugins.updater.StandAloneUpdater;
import com.st.microxplorer.plugins.updater.TestServer;
import com.st.microxplorer.plugins.updater.engine.MainUpdater;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javax.swing.JTabbedPane;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The m2m program: connection check and repository folder.
 */
class WrapperTest {

    @TempDir
    Path dir;

    @AfterEach
    void clean() {
        FileUtils.deleteQuietly(Paths.get(System.getProperty("user.home"), ".stm32cubemx").toFile());
        FileUtils.deleteQuietly(Paths.get(System.getProperty("user.home"), "STM32Cube").toFile());
    }

    @Test
    void wrapperLogsTheVersionChecksCreatesTheRepositoryAndEndsWith0() throws Exception {
        Files.createDirectories(dir.resolve("served/updater"));
        Files.writeString(dir.resolve("served/updater/updaters.zip"), "definitions");
        HttpServer server = TestServer.start(dir.resolve("served"));
        Path output = dir.resolve("output.txt");
        // The child is given dir/home as its home, so its repository is created there and not in
        // the real home directory.
        Process wrapper = Child.start(dir.resolve("home"), output, Wrapper.class);
        try {
            // The child gets up to 60 s; in finally it is killed and the server stopped, whether
            // it finished or not.
            assertTrue(wrapper.waitFor(60, TimeUnit.SECONDS));
        } finally {
            wrapper.destroyForcibly();
            server.stop(0);
        }
        String log = Files.readString(output);
        // The whole log is the failure message, so a nonzero exit shows what the child printed.
        assertEquals(0, wrapper.exitValue(), log);
        Path repository = dir.resolve("home/STM32Cube/Repository");
        assertTrue(log.contains("[STM32CubeMX version] " + StandAloneUpdater.getVersion()), log);
        // The path is logged with forward slashes and a trailing slash.
        assertTrue(log.contains("[Repository] " + repository.toString().replace('\\', '/') + "/"), log);
        assertTrue(Files.isDirectory(repository));
    }

    @Test
    void withTheServerDownTheCheckFailsAndTheConnectionTabOpens() throws Exception {
        // the core as Wrapper.main builds it, and the calls it makes
        String setupFolder = Paths.get(StandAloneUpdater.getApplicationPath()).getParent().toString();
        MainUpdater mainUpdater = new MainUpdater(null, 0, StandAloneUpdater.getVersion(), setupFolder,
                Paths.get(setupFolder, "db").toString(), false, null);
        assertTrue(Gui.waitFor(() -> !mainUpdater.isWorking(), 10000));
        // No server runs in this test; the check with a 5000 ms limit is expected to return 22.
        assertEquals(22, mainUpdater.performConnectionCheck(false, 5000));
        assertFalse(mainUpdater.checkProxyConnection());

        // settingDisplay blocks until the dialog closes, so it runs on its own thread; tab 1 is
        // expected to select the connection tab.
        Thread settings = new Thread(() -> mainUpdater.settingDisplay(null, 1));
        settings.start();
        Window dialog = Gui.window("Connection & Updates", 10000);
        JTabbedPane tabs = Gui.find(dialog, JTabbedPane.class, t -> true).orElseThrow();
        assertEquals("Connection Parameters", tabs.getTitleAt(tabs.getSelectedIndex()));
        Gui.click(dialog, "Cancel");
        settings.join(10000);
        // After Cancel the core must not be left working.
        assertFalse(mainUpdater.isWorking());
    }
}
