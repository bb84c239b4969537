/*
 * Builds a small pack archive in a temp folder and checks what CmsisPacksFileManager reads from
 * it. The archive holds a pdsc under a caller-chosen entry name and a license file that the pdsc
 * names with a backslash path. The manager extracts into a temporary directory, which each test
 * removes with removeTemporaryDirectory.
 */
package com.st.microxplorer.plugins.updater.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CmsisPacksFileManagerTest {

    /**
     * Two releases, newest first; 1.2.0 matches the version in the archive's file name.
     */
    private static final String PDSC = "<?xml version=\"1.0\"?><package schemaVersion=\"1.4\">"
            + "<vendor>Vendor</vendor><name>Pack</name><description>A pack</description>"
            + "<license>Docs\\License.txt</license><releases><release version=\"1.2.0\">Second</release>"
            + "<release version=\"1.0.0\">First</release></releases></package>";

    @TempDir
    Path dir;

    /**
     * The archive name always follows vendor.name.version; only the pdsc entry name changes, so a
     * test can make it match that name or not.
     */
    private PacksFileManager manager(String pdscName) throws Exception {
        Path pack = dir.resolve("Vendor.Pack.1.2.0.pack");
        try (OutputStream out = Files.newOutputStream(pack); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(pdscName));
            zip.write(PDSC.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("Docs/License.txt"));
            zip.write("Terms".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // The manager gets default preferences built over an empty ParameterSetting.
        return new CmsisPacksFileManager(new UserPreferencesManager(new ParameterSetting(), null),
                new FileExtend(pack.toString()));
    }

    @Test
    void givesThePdscTheLicenseAndTheNames() throws Exception {
        PacksFileManager packs = manager("Vendor.Pack.pdsc");
        File pdsc = packs.getPdscFile();
        assertEquals("Vendor.Pack.pdsc", pdsc.getName());
        assertTrue(packs.isPdscSchemaValid());
        assertEquals("Pack", packs.getPdscPakage().getPackName());
        assertEquals("Vendor.Pack.1.2.0", packs.getFullQualifiedPackName());
        // The displayable name separates vendor, name and version with spaces instead of dots.
        assertEquals("Vendor Pack 1.2.0", packs.getDisplayablePackName());
        // The pdsc gives the license as Docs\License.txt, yet it is found under Docs/License.txt.
        assertEquals("Terms", Files.readString(packs.getLicenseFile().toPath()));
        // The test expects license accept mode 2.
        assertEquals(2, packs.getLicenseAcceptMode());

        // The parent is captured before removal so its absence can be checked afterwards.
        File tempDir = pdsc.getParentFile();
        packs.removeTemporaryDirectory();
        assertFalse(tempDir.exists());
    }

    @Test
    void aPdscNamedOtherwiseIsFoundByPatternWhenTheNameIsNotCompliant() throws Exception {
        PacksFileManager packs = manager("Other.pdsc");
        // With the name marked non-compliant, the pdsc is searched for by pattern instead of by
        // the pack's name.
        packs.setPackNameCompliant(false);
        assertEquals("Other.pdsc", packs.getPdscFile().getName());
        packs.removeTemporaryDirectory();
    }

    @Test
    void aCancelledPackGivesNoPdsc() throws Exception {
        PacksFileManager packs = manager("Vendor.Pack.pdsc");
        // A Cancel_Action change to true must leave the manager with neither a pdsc file nor its
        // parsed package.
        packs.propertyChange(new java.beans.PropertyChangeEvent(this, "Cancel_Action", false, true));
        assertNull(packs.getPdscFile());
        assertNull(packs.getPdscPakage());
        packs.removeTemporaryDirectory();
    }
}
