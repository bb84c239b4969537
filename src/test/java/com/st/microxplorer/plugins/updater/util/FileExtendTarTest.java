/*
 * Writes a bzip2-compressed tar in the temp folder and checks that FileExtend.unzip extracts it
 * into a target with its subfolders and error code 0. An entry whose path climbs above the target
 * is refused with error code 2, and nothing is written outside.
 */
package com.st.microxplorer.plugins.updater.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileExtendTarTest {

    @TempDir
    Path dir;

    /**
     * Each entry holds its own name as UTF-8 text, so reading a file back checks both its path and
     * its content.
     */
    private FileExtend tarBz2(String... entries) throws Exception {
        Path archive = dir.resolve("db.tar.bz2");
        try (OutputStream out = Files.newOutputStream(archive);
                TarArchiveOutputStream tar = new TarArchiveOutputStream(new BZip2CompressorOutputStream(out))) {
            for (String name : entries) {
                byte[] data = name.getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(name);
                // A tar entry must know its size before its data is written.
                entry.setSize(data.length);
                tar.putArchiveEntry(entry);
                tar.write(data);
                tar.closeArchiveEntry();
            }
        }
        return new FileExtend(archive.toString());
    }

    @Test
    void extractsTheArchiveIntoTheTarget() throws Exception {
        Path target = dir.resolve("out");
        FileExtend archive = tarBz2("db/mcu/a.xml", "b.txt");
        // The second argument is null, as in every call here.
        assertTrue(archive.unzip(target.toString(), null));
        assertEquals(0, archive.getLastError());
        assertEquals("db/mcu/a.xml", Files.readString(target.resolve("db/mcu/a.xml")));
        assertEquals("b.txt", Files.readString(target.resolve("b.txt")));
    }

    @Test
    void refusesAnEntryThatLeavesTheTarget() throws Exception {
        Path target = dir.resolve("out");
        FileExtend archive = tarBz2("../evil.txt");
        assertFalse(archive.unzip(target.toString(), null));
        // The test expects error code 2 for the refused entry.
        assertEquals(2, archive.getLastError());
        // dir is the parent of out, so that is where ../evil.txt would have landed.
        assertFalse(Files.exists(dir.resolve("evil.txt")));
    }
}
