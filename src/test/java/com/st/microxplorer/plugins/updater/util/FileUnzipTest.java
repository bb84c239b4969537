/*
 * Builds zip archives whose entries hold their own names and checks both FileUnzip.unzip and
 * FileExtend extraction. It covers nested folders, refusing an entry that climbs out of the
 * target, a relative target resolved against the working directory, single entries extracted
 * beside the archive when no folder is given, and false for a missing archive.
 */
package com.st.microxplorer.plugins.updater.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUnzipTest {

    @TempDir
    Path dir;

    /**
     * The archive is always archive.zip, replaced on each call; entry names are ASCII, so the
     * default charset makes no difference.
     */
    private Path zip(String... entries) throws Exception {
        Path zip = dir.resolve("archive.zip");
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zout = new ZipOutputStream(out)) {
            for (String entry : entries) {
                zout.putNextEntry(new ZipEntry(entry));
                zout.write(entry.getBytes());
                zout.closeEntry();
            }
        }
        return zip;
    }

    @Test
    void unzipsFoldersAndFilesIntoTheTarget() throws Exception {
        Path target = dir.resolve("out");
        assertTrue(FileUnzip.unzip(zip("a/b.txt", "c.txt").toString(), target.toString()));
        assertEquals("a/b.txt", Files.readString(target.resolve("a/b.txt")));
        assertEquals("c.txt", Files.readString(target.resolve("c.txt")));
    }

    @Test
    void refusesAnEntryThatLeavesTheTarget() throws Exception {
        Path target = dir.resolve("out");
        assertFalse(FileUnzip.unzip(zip("../evil.txt").toString(), target.toString()));
        assertFalse(Files.exists(dir.resolve("evil.txt")));
    }

    @Test
    void anUntrustedArchiveUnzipsIntoARelativeFolder() throws Exception {
        Path target = dir.resolve("out");
        // The target's path relative to the current working directory.
        String relative = Path.of("").toAbsolutePath().relativize(target).toString();
        assertTrue(new FileExtend(zip("a/b.txt").toString()).unzip(relative, null));
        assertEquals("a/b.txt", Files.readString(target.resolve("a/b.txt")));
    }

    @Test
    void anEntryWithNoFolderGivenIsExtractedBesideTheArchive() throws Exception {
        FileExtend archive = new FileExtend(zip("sub/a.txt", "b.txt").toString());
        // With a null folder, sub/a.txt is written as a.txt in the archive's own folder, without
        // its subfolder.
        assertEquals(dir.resolve("a.txt").toFile(), archive.deflateEntry("sub/a.txt", null));
        // The pattern is a regular expression, hence the escaped dot; an empty folder also means
        // beside the archive.
        assertEquals(dir.resolve("b.txt").toFile(), archive.deflatePatternEntry("b\\.txt", ""));
    }

    @Test
    void aMissingArchiveFails() {
        // A missing archive gives false rather than an exception.
        assertFalse(FileUnzip.unzip(dir.resolve("none.zip").toString(), dir.resolve("out").toString()));
    }
}
