/*
 * Builds an old installation in a temporary folder and a new download under the real user home's
 * updater folder, runs the self-upgrade step in a child process, and then checks the files and the
 * SoftCopy value in updater.ini. installAndDownload writes both trees and an ini that points at
 * the temporary installation before each test. clean deletes the two home folders afterwards, so
 * no state carries from one test to the next. softUpdate must see the child end within 60 seconds
 * with exit code 0, and softCopy reads the counter back, giving -1 when it is missing.
 */
package com.st.microxplorer.plugins.updater.engine.selfupg;

import static org.junit.jupiter.api.Assertions.*;

import com.st.microxplorer.plugins.updater.Child;
import com.st.microxplorer.plugins.updater.Gui;
import com.st.microxplorer.plugins.updater.StandAloneUpdater;
import com.st.microxplorer.plugins.updater.engine.MainUpdater;
import com.st.microxplorer.plugins.updater.util.FolderDelete;
import com.st.microxplorer.plugins.updater.util.ParameterSetting;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The self-upgrade step "SoftUpdate MX Rel" of the tray program, run as a child process on an
 * installation and a download of this test's own, then the next start of the updater.
 */
class SelfUpgradeTest {

    /**
     * Read once when the class loads; the child process is started with this home, so the download
     * and ini are written to, and removed from, the real user home rather than the temporary
     * folder.
     */
    static final Path HOME = Paths.get(System.getProperty("user.home"));
    static final Path UPDATER = HOME.resolve(".stm32cubemx/plugins/updater");
    /**
     * The download the upgrade copies from: a successful upgrade removes its MX folder, a failed
     * one leaves it in place.
     */
    static final Path LOADED = UPDATER.resolve("loadedSoftware");

    @TempDir
    Path dir;

    Path app;

    @BeforeEach
    void installAndDownload() throws Exception {
        // The installation to be replaced lives in the per-test temporary folder, so its backup
        // app_bck_1 would appear beside it in dir.
        app = dir.resolve("app");
        write(app.resolve("STM32CubeMX.jar"), "old");
        write(app.resolve("old.txt"), "old");
        // kept from the installed version
        write(app.resolve("olddb/keep.txt"), "keep");
        write(app.resolve("db/extra_templates/template.txt"), "keep");
        write(app.resolve("help/help.txt"), "keep");
        write(app.resolve("Uninstaller/startuninstall.exe"), "keep");
        write(app.resolve(".installationinformation"), "keep");

        write(LOADED.resolve("MX/STM32CubeMX.jar"), "new");
        write(LOADED.resolve("MX/intInstall/installer.pdsc"), "new");
        // the restart of the new version: here a program that ends at once
        write(LOADED.resolve("jre/bin/java"), "#!/bin/sh\nexit 0\n");
        // Backslashes are turned into forward slashes so a Windows path is written the same way,
        // and SoftCopy starts at 1; the tests expect 2 after a successful upgrade, 0 after the
        // next start and still 1 after a failure.
        write(UPDATER.resolve("updater.ini"), "[Path]\nSoftwarePath=" + app.toString().replace('\\', '/')
                + "\n[ReStart]\nSoftCopy=1\n");
    }

    @AfterEach
    void clean() {
        FolderDelete.deleteFolder(HOME.resolve(".stm32cubemx").toString(), null);
        FolderDelete.deleteFolder(HOME.resolve(".stm32cubeup").toString(), null);
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Runs the upgrade step as UpgradeLauncher starts it, with this home. */
    private void softUpdate() throws Exception {
        Process process = Child.start(HOME, dir.resolve("softupdate.log"), StandAloneUpdater.class, "SoftUpdate", "MX", "Rel");
        // waitFor returns false on timeout, so the test fails here instead of calling exitValue on
        // a running process, which would throw.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    private static int softCopy() throws Exception {
        ParameterSetting ini = new ParameterSetting();
        ini.load(UPDATER.resolve("updater.ini").toString());
        // The default -1 tells a missing key apart from the values 0, 1 and 2 the tests expect.
        return ini.getProperty("ReStart", "SoftCopy", -1);
    }

    @Test
    void softUpdateReplacesTheInstallationAndTheNextStartRunsThePostInstallTasks() throws Exception {
        softUpdate();
        assertEquals("new", Files.readString(app.resolve("STM32CubeMX.jar")));
        assertFalse(Files.exists(app.resolve("old.txt")));
        assertEquals("keep", Files.readString(app.resolve("olddb/keep.txt")));
        assertTrue(Files.exists(app.resolve("jre/bin/java")));
        // The backup of the old installation must be gone once the copy succeeded.
        assertFalse(Files.exists(dir.resolve("app_bck_1")));
        assertFalse(Files.exists(LOADED.resolve("MX")));
        assertEquals(2, softCopy());

        // Stands for the next start of the updater on the upgraded installation; it is this run
        // that finishes the post-install tasks.
        MainUpdater next = new MainUpdater(null, 0, "6.13.0", app.toString(), dir.resolve("db").toString(), false, null);
        assertTrue(Gui.waitFor(() -> !next.isWorking(), 20000));
        // The next start resets the counter from 2 to 0.
        assertEquals(0, softCopy());
        assertFalse(Files.exists(app.resolve("Uninstaller/startuninstall.exe")));
        // Polled for up to 10 seconds rather than asserted at once, so this cleanup may still be
        // finishing after isWorking turns false.
        assertTrue(Gui.waitFor(() -> !Files.exists(app.resolve("intInstall")) && !Files.exists(LOADED), 10000));
    }

    @Test
    void aFailedCopyPutsTheBackupBack() throws Exception {
        // a kept folder that cannot be copied back fails the upgrade
        FolderDelete.deleteFolder(app.resolve("help").toString(), null);
        softUpdate();
        // The child's output goes to softupdate.log, and the restore shows up there by this
        // message.
        assertTrue(Files.readString(dir.resolve("softupdate.log")).contains("Restore application folder after install failure."));
        assertEquals("old", Files.readString(app.resolve("STM32CubeMX.jar")));
        assertEquals("old", Files.readString(app.resolve("old.txt")));
        assertFalse(Files.exists(dir.resolve("app_bck_1")));
        assertEquals("new", Files.readString(LOADED.resolve("MX/STM32CubeMX.jar")));
        assertEquals(1, softCopy());
    }
}
