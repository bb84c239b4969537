/*
 * Unpacks a bzip2-compressed tar archive by reading it once, entry by entry, and writing each
 * entry under a normalized destination root. Every entry's target path is checked against that
 * root before anything is written. Folders are created, and file bytes are copied straight from
 * the tar stream. Other entry kinds are only logged.
 */
package com.st.microxplorer.plugins.updater.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extracts a .tar.bz2 archive into a destination folder. Only folders and regular files are
 * written; an entry that resolves outside the destination stops the extraction.
 */
public class Untar {
	private static final Logger LOGGER = LogManager.getLogger(Untar.class.getName());

	private final String archivePathName;
	private final File destinationDir;

	public Untar(String archivePathName, File destinationDir) {
		this.archivePathName = archivePathName;
		this.destinationDir = destinationDir;
	}

	/**
	 * Entries already written stay when a later one fails. Every exception carries a message,
	 * which FileExtend reports.
	 */
	public void untar() throws IOException {
		// Made absolute and normalized once, so the startsWith test below compares paths in the
		// same form as each normalized target.
		Path rootPath = destinationDir.toPath().toAbsolutePath().normalize();
		try (InputStream fileStream = new BufferedInputStream(new FileInputStream(archivePathName));
				TarArchiveInputStream tarStream = new TarArchiveInputStream(new BZip2CompressorInputStream(fileStream))) {
			TarArchiveEntry entry;
			while ((entry = tarStream.getNextEntry()) != null) {
				// Normalizing collapses "..", so root /d with entry "../x" gives /x and fails the
				// test below. An absolute entry name replaces the root in Path.resolve, so it
				// fails too.
				Path target = rootPath.resolve(entry.getName()).normalize();
				if (!target.startsWith(rootPath)) {
					throw new IOException("Archive entry outside of the target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else if (entry.isFile()) {
					// Archives may list a file without a folder entry for its parent, so the
					// parent folders are made here.
					Files.createDirectories(target.getParent());
					// The tar stream only yields the current entry's bytes, so this copies exactly
					// one file. REPLACE_EXISTING lets a second extraction over the same folder
					// overwrite earlier files instead of failing.
					Files.copy(tarStream, target, StandardCopyOption.REPLACE_EXISTING);
				} else {
					// Links, devices and other special entries are not created on disk.
					LOGGER.debug("Skipped tar entry " + entry.getName());
				}
			}
		}
	}
}
