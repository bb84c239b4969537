/*
 * Extracts a zip archive by opening it as a zip file system and walking its tree, recreating each
 * folder under the target before copying the files it holds. resolveInTarget maps every entry path
 * into the target folder and rejects any that would land outside it. An IOException from a visit
 * aborts the walk and makes unzip return false.
 */
package com.st.microxplorer.plugins.updater.util;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FileUnzip extends SimpleFileVisitor<Path> {
	static final Logger LOGGER = LogManager.getLogger(FileUnzip.class.getName());

    /**
     * Overwrites existing files, keeps entry attributes such as modification time, and copies
     * links as links rather than their targets.
     */
    private static final CopyOption[] COPY_ATTRIBUTES_AND_NOFOLLOW = {StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS };

    private Path zipPath;
    private Path targetPath;

    private FileUnzip(Path zipPath, Path targetPath) {
        this.zipPath = zipPath;
        this.targetPath = targetPath;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        try {
            Path destFile = resolveInTarget(file);
            if(LOGGER.isTraceEnabled()) {
            	LOGGER.trace("Copying file : " + destFile.getFileName());
            }
            Files.copy(file, destFile, COPY_ATTRIBUTES_AND_NOFOLLOW);
        } catch (IOException ex) {
        	LOGGER.error("File copy failed " + ex.getMessage());
            throw ex;
        }
        return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        try {
            Path dirPath = resolveInTarget(dir);
            if(LOGGER.isTraceEnabled()) {
            	LOGGER.trace("Creating folder : " + dirPath.getFileName());
            }
            // createDirectory makes one level only; this works because the walk visits a folder
            // before its contents, and the archive root maps to the target folder itself, whose
            // parent must already exist.
            if(!Files.exists( dirPath))
            {
                Files.createDirectory(dirPath);
            }
        } catch (IOException ex) {
        	LOGGER.error("Create directory failed " + ex.getMessage());
            throw ex;
        }
        return FileVisitResult.CONTINUE;
    }

    /**
     * Joins the entry's path text under the absolute, normalized target and normalizes again, so
     * ".." segments are resolved before the prefix check. Example: target "/out" and entry
     * "/a/../../x" give "/x", which fails startsWith and throws.
     */
    private Path resolveInTarget(Path entry) throws IOException {
        Path base = targetPath.toAbsolutePath().normalize();
        Path resolved = Paths.get(base.toString(), entry.toString()).normalize();
        if (!resolved.startsWith(base)) {
            throw new IOException("Entry is outside of the target folder: " + entry);
        }
        return resolved;
    }

    /**
     * Returns false on any failure, including a rejected entry; files copied before the failure
     * stay in place.
     */
    public static boolean unzip (final String zipFilename, final String targetFolder ) { 
      
    	boolean retStatus = true;

    	Path zipPath = Paths.get(zipFilename);
        Path targetPath = Paths.get(targetFolder);

        // The ClassLoader cast selects that two-argument overload of newFileSystem, and the try
        // closes the zip file system after the walk; its single root "/" is where the walk starts.
        try ( FileSystem zipFileSystem = FileSystems.newFileSystem(zipPath, (ClassLoader) null) ) {
            Path fileSystemRoot = zipFileSystem.getRootDirectories().iterator().next();
            
            Files.walkFileTree(fileSystemRoot, new FileUnzip (fileSystemRoot, targetPath));

        } catch (Exception ex) {
        	LOGGER.error("Error = " + ex.getMessage());
        	retStatus = false;
        }
        
        return retStatus;
    }
}
