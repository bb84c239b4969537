/*
 * Builds one MainUpdater before all tests, over a repository holding an installed firmware and a
 * database unzipped from the sample content, and waits for its startup check to finish. The tests
 * then install a newer firmware and a third-party pack from the served folder, damage served
 * archives and check that the updater refuses them. Both tests share the updater, the repository
 * and the served files, which they modify. The updater's ini is written under the user's home
 * folder before the updater is built and is deleted afterwards.
 */
package com.st.microxplorer.plugins.updater.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.st.microxplorer.plugins.updater.Gui;
import com.st.microxplorer.plugins.updater.TestServer;
import com.st.microxplorer.plugins.updater.util.CmsisPacksFileManager;
import com.st.microxplorer.plugins.updater.util.FileExtend;
import com.st.microxplorer.plugins.updater.util.FileUnzip;
import com.st.microxplorer.plugins.updater.util.FolderDelete;
import com.st.microxplorer.plugins.updater.util.ParameterSetting;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.st.microxplorer.updateserver.SampleContent;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MainUpdater of the plug-in type (0) against the server stand-in and its sample content, with
 * F4 firmware 1.26.0 and database 6.0.120 installed.
 */
class MainUpdaterInstallTest implements EngineConstants, UpdaterConstants {

    @TempDir
    static Path dir;

    static HttpServer server;
    static MainUpdater updater;
    static Path site;
    static Path repository;

    @BeforeAll
    static void start() throws Exception {
        // The sample content is written first, because the installed firmware and the database are
        // unzipped from its archives.
        SampleContent.write(dir.resolve("served"));
        site = dir.resolve("served/updater");
        server = TestServer.start(dir.resolve("served"));
        repository = dir.resolve("repo");
        // The firmware goes into the repository and the database into the temporary folder itself;
        // both unzips must succeed before the updater is built.
        assertTrue(FileUnzip.unzip(site.resolve("stm32cube_fw_f4_v1260.zip").toString(), repository.toString()));
        assertTrue(FileUnzip.unzip(site.resolve("databases/stm32cube_db_v60120.zip").toString(), dir.toString()));
        // the automatic check is always due
        Path ini = Files.createDirectories(updaterFolder()).resolve("updater.ini");
        Files.writeString(ini, "[Path]\nRepositoryPath=" + repository.toString().replace('\\', '/')
                + "/\n[TimeDate]\nIntervalDayCheck=0\n");
        updater = new MainUpdater(null, 0, "6.12.0", dir.resolve("app").toString(), dir.resolve("db").toString(),
                false, null);
        // The startup check runs in the background; waiting up to 20 seconds makes its results
        // readable by the tests.
        assertTrue(Gui.waitFor(() -> !updater.isWorking(), 20000));
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        // Only the settings folder is deleted here, while the temporary folder is left to JUnit.
        FolderDelete.deleteFolder(Paths.get(System.getProperty("user.home"), ".stm32cubemx").toString(), null);
    }

    static Path updaterFolder() {
        return Paths.get(System.getProperty("user.home"), ".stm32cubemx/plugins/updater");
    }

    @Test
    void findsTheNewerFirmwareInstallsItInLicenceModeAcceptThenRefusesAnArchiveWhoseMd5Changed() throws Exception {
        assertTrue(updater.isUpdateAvailable());
        // The status is a set of bits: masking with the firmware-change flag keeps just that bit,
        // so the test holds whatever other flags are set.
        assertEquals(CheckUpdate_FWChange, updater.getCheckUpdateStatus() & CheckUpdate_FWChange);
        assertEquals(Updater_ReturnFoundCte, updater.checkFirmwareName("STM32Cube FW_F4 V1.27.0"));

        // Accept mode installs without asking about the licence, so nothing blocks on a dialog.
        assertTrue(updater.loadFirmwareName("STM32Cube FW_F4 V1.27.0", false, LICENSE_MODE_ACCEPT));
        // the folder of a release is named by its latest patch (Firmware.getSubPathFolderName)
        Path readme = repository.resolve("STM32Cube_FW_F4_V1.27.1/Drivers/README.txt");
        assertEquals("F4 drivers 1.27.0\n", Files.readString(readme));
        // Once installed, the same name is reported as the same release instead of found.
        assertEquals(Updater_ReturnFoundSameReleaseCte, updater.checkFirmwareName("STM32Cube FW_F4 V1.27.0"));

        Path patch = site.resolve("stm32cube_fw_f4_v1271.zip");
        byte[] bytes = Files.readAllBytes(patch);
        // Flipping the lowest bit of the middle byte changes the archive's content while keeping
        // its size; for a 1000-byte file that is byte 500. The load must then fail, and the
        // unchanged README shows nothing from the damaged archive was unpacked over the release.
        bytes[bytes.length / 2] ^= 1;
        Files.write(patch, bytes);
        assertFalse(updater.loadFirmwareName("STM32Cube FW_F4 V1.27.1", false, LICENSE_MODE_ACCEPT));
        assertEquals("F4 drivers 1.27.0\n", Files.readString(readme));
    }

    @Test
    void aDeniedLicenceInstallsNothingAndACancelledPdscCheckRefusesThePacksOfItsJobOnly() throws Exception {
        // The refresh must succeed before the pack calls below.
        assertEquals(Updater_ReturnSuccessCte, updater.performRefresh(false));
        String pack = "ExampleVendor.DemoPack.1.0.0";
        Path installed = repository.resolve("Packs/ExampleVendor/DemoPack/1.0.0");

        // With a denied licence the download reports an error and no source file is unpacked; the
        // pack still counts as found, not installed, until the accepted download below.
        assertEquals(Updater_ReturnErrorDownloadCte, updater.downloadThirdPartyPack(pack, LICENSE_MODE_DENY));
        // (an empty folder stays behind)
        assertFalse(Files.exists(installed.resolve("Source/demo.c")));
        assertEquals(Updater_ReturnFoundCte, updater.verifyThirdPartyPack(pack));
        assertEquals(Updater_ReturnSuccessCte, updater.downloadThirdPartyPack(pack, LICENSE_MODE_ACCEPT));
        assertTrue(Files.isRegularFile(installed.resolve("Source/demo.c")));
        assertEquals(Updater_ReturnFoundSameReleaseCte, updater.verifyThirdPartyPack(pack));

        // the download thread's cancel reaches the pdsc check manager of its job
        Path archive = installed.resolve(pack + ".pack");
        // The check of the installed archive passes before the cancel and fails after it, showing
        // the cancel event reaches the check of that job.
        assertTrue(pdscCheck(archive));
        updater.propertyChange(new PropertyChangeEvent(this, PdscSchemaCheckCancel, false, true));
        assertFalse(pdscCheck(archive));
        // the next job checks again: the errors of an invalid pdsc are shown and the pack refused
        try (ZipOutputStream zip = new ZipOutputStream(
                Files.newOutputStream(site.resolve("packs/ExampleVendor.DemoPack.1.1.0.pack")))) {
            zip.putNextEntry(new ZipEntry("ExampleVendor.DemoPack.pdsc"));
            zip.write("<package><vendor>ExampleVendor</vendor><name>DemoPack</name></package>".getBytes());
        }
        // Runs on a pool thread because the download opens modal dialogs that this thread has to
        // click.
        CompletableFuture<Integer> next = CompletableFuture.supplyAsync(
                () -> updater.downloadThirdPartyPack("ExampleVendor.DemoPack.1.1.0", LICENSE_MODE_ASK));
        // Each dialog is waited for up to 20 seconds; the errors dialog comes first, then the
        // download problem.
        Window errors = Gui.window("Invalid Pack Description", 20000);
        assertTrue(Gui.find(errors, JTextArea.class,
                text -> text.getText().contains("Missing element package/releases/release with a version")).isPresent());
        Gui.click(errors, "OK");
        Gui.click(Gui.window("Problem during Download and/or Unzip of selected Files", 20000), "OK");
        assertEquals(Updater_ReturnErrorDownloadCte, next.get(20, TimeUnit.SECONDS));
        // The installed archive passes again, so the earlier cancel did not carry over into later
        // checks.
        assertTrue(pdscCheck(archive));
    }

    /** Asks the updater for a pdsc check the way the download threads do. */
    private boolean pdscCheck(Path archive) {
        // The listener stands in the download thread's place and collects each answer's new value.
        List<Object> results = new ArrayList<>();
        PropertyChangeListener thread = event -> results.add(event.getNewValue());
        CmsisPacksFileManager packFile = new CmsisPacksFileManager(
                new UserPreferencesManager(new ParameterSetting(), null), new FileExtend(archive.toString()));
        // The old value is a mutable list of 4 and the pack file, and the new value is the
        // listener that gets the answer. The answer must arrive before propertyChange returns, as
        // the size check right after shows.
        updater.propertyChange(new PropertyChangeEvent(this, PdscSchemaCheckRequest,
                new ArrayList<>(Arrays.asList(4, packFile)), thread));
        // The pack file's temporary directory is removed before the asserts, so a failed assertion
        // leaves no unpacked files behind.
        packFile.removeTemporaryDirectory();
        assertEquals(1, results.size());
        return (Boolean) results.get(0);
    }
}
