/*
 * Writes a check-updates file holding firmware, software and third-party entries and reads it
 * back. It checks the entry counts and each entry's visited flag. A file that is not XML is
 * refused, and the lists stay empty.
 */
package com.st.microxplorer.plugins.updater.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckUpdatesFileTest {

    @TempDir
    Path dir;

    @Test
    void writtenEntriesAreReadBack() {
        // The sub folder does not exist yet, so createFile must create it.
        String file = dir.resolve("sub/checkUpdates.xml").toString();
        CheckUpdatesFile written = new CheckUpdatesFile();
        // Added by name, the entry is not visited; the UpdateType below is passed true and reads
        // back as visited.
        written.addFirmware("FW.F4.1.27.0");
        written.addFirmware(new UpdateType("FW.L4.1.18.0", true));
        written.addSoftware("MX.6.12.0");
        written.addThirdParty("Vendor.Pack.1.0.0");
        assertTrue(written.createFile(file));

        CheckUpdatesFile read = new CheckUpdatesFile();
        assertTrue(read.readFile(file));
        assertEquals(2, read.sizeOfFirmwareList());
        assertFalse(read.getFirmware("FW.F4.1.27.0").getVisited());
        assertTrue(read.getFirmware("FW.L4.1.18.0").getVisited());
        assertNotNull(read.getSoftware("MX.6.12.0"));
        assertNotNull(read.getThirdParty("Vendor.Pack.1.0.0"));
        // True because the F4 firmware entry is still unvisited.
        assertTrue(read.isUnVisited());
    }

    @Test
    void aFileThatIsNotXmlIsNotRead() throws Exception {
        Path file = Files.writeString(dir.resolve("bad.xml"), "not xml");
        CheckUpdatesFile read = new CheckUpdatesFile();
        assertFalse(read.readFile(file.toString()));
        assertEquals(0, read.sizeOfFirmwareList());
    }
}
