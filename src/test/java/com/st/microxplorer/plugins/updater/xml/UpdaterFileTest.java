/*
 * Parses the definitions resource with UpdaterFile and checks its firmware, software and database
 * lookups and the server paths built from UpdaterResources. It also checks how FileInformation
 * formats a size, and that reading a file with another root element fails and empties what an
 * earlier read had loaded. resource is shared with PackControlFlagsTest.
 */
package com.st.microxplorer.plugins.updater.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.st.microxplorer.plugins.updater.util.UpdaterResources;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterFileTest {

    @TempDir
    Path dir;

    /**
     * The resource is found next to this class and turned into a file system path through its URI.
     */
    static String resource(String name) throws Exception {
        return Paths.get(UpdaterFileTest.class.getResource(name).toURI()).toString();
    }

    @Test
    void definitionsGiveFirmwareListAndServerPaths() throws Exception {
        UpdaterFile updaterFile = new UpdaterFile();
        assertTrue(updaterFile.readFile(resource("STMUpdaterDefinitions.xml")));

        // the entry without a release is dropped
        assertEquals(2, updaterFile.getFirmwareList().size());
        Firmware firmware = updaterFile.getFirmware("FW.F4.1.25.2");
        // Lookup by name and by index give the same object.
        assertSame(firmware, updaterFile.getFirmware(0));
        assertEquals("4567", firmware.getPatchMD5());
        assertEquals("DB.6.0.90", firmware.getDataBaseRelease());
        assertTrue(firmware.isOnSupportedDataBaseList("DB.4.0.161"));
        assertNull(updaterFile.getFirmware("FW.F7.1.0.0"));
        assertEquals("MX.6.9.0", updaterFile.getSoftware(0).getReleaseName());
        assertNotNull(updaterFile.getDataBase("DB.4.0.100"));

        // All server paths start at the server URL plus the root URL plus v1/.
        String site = UpdaterResources.getServerUrl() + UpdaterResources.getRootUrl() + "v1/";
        assertEquals(site + "firmware/", updaterFile.getFirmwarePath());
        assertEquals(site + "databases/", updaterFile.getDataBasePath());
        assertEquals(site, updaterFile.getSoftwarePath());
        assertEquals(site + "control/PacksControlFlags.xml", updaterFile.getThirdPartyControlUrl());
        assertEquals("PacksControlFlags.xml", updaterFile.getThirdPartyControlFileName());
        // The first index URL is built from the site; the second is an absolute URL and is kept as
        // it stands.
        assertEquals(java.util.List.of(site + "index/cubemx.pidx", "http://packs.example/Acme.pidx"),
                updaterFile.getThirdPartyIndexUrlList());
        assertEquals(java.util.List.of("Acme"), updaterFile.getThirdPartyVendorList());
        assertEquals("Acme.Widgets.1.2.0", updaterFile.getThirdPartyList().get(0).getDisplayableName());
    }

    @Test
    void aSizeFractionBelowTenKeepsItsLeadingZero() {
        FileInformation size = new FileInformation();
        // 12,040,000 bytes divided by 1,000,000 gives 12.04; the fraction 4 prints as "04", so the
        // result is not shortened to 12.4.
        size.setSizeBytes(12_040_000);
        assertEquals("12.04 MB", size.getSize());
        assertEquals(12_040_000f, size.getSizeBytes());
    }

    @Test
    void aFileThatIsNotADefinitionsFileIsNotRead() throws Exception {
        // The root element is Computer, so this is not a definitions file.
        Path file = Files.writeString(dir.resolve("other.xml"), "<Computer DBVersion=\"2.0\"><Firmware/></Computer>");
        UpdaterFile updaterFile = new UpdaterFile();
        assertTrue(updaterFile.readFile(resource("STMUpdaterDefinitions.xml")));
        assertFalse(updaterFile.readFile(file.toString()));
        // The failed read also clears the firmware list and the control file name left by the
        // earlier read.
        assertTrue(updaterFile.getFirmwareList().isEmpty());
        assertEquals("", updaterFile.getThirdPartyControlFileName());
    }
}
