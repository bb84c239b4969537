/*
 * Deletes a folder and everything under it with a java.nio file-tree walk, optionally reporting
 * progress. deleteFolder checks that the path is an existing directory, then walks it with a
 * FolderDelete. Its visitFile removes each file, and its postVisitDirectory removes each directory
 * once its contents are gone. If a progress signal is given, the constructor counts files first
 * with CountFiles, so visitFile can fire a percentage after each deletion. Errors end the walk and
 * come back as false.
 */
package com.st.microxplorer.plugins.updater.util;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * FolderDelete implementation based on java.nio
 */
public class FolderDelete extends SimpleFileVisitor<Path> {

  // Logger
  final static Logger LOGGER = LogManager.getLogger(FolderDelete.class.getName());

  private int deletedFilesCounter = 0;
  private int totalFiles = 0;
  private PropertyChangeSupport progressBarSignal = null;

  /**
   * Private constructor of class FolderDelete
   *
   * @param fileToDelete      folder to delete
   * @param progressBarSignal progress signal
   */
  private FolderDelete(Path fileToDelete, PropertyChangeSupport progressBarSignal) {
    this.progressBarSignal = progressBarSignal;
    // The counting walk gives the total the percentage needs; if it fails or finds no files,
    // progress reporting is switched off, which also avoids a division by zero in visitFile.
    if (this.progressBarSignal != null) {
      try {
        Files.walkFileTree(fileToDelete, new CountFiles());
      } catch (Exception ex) {
        totalFiles = 0;
      }
      if (totalFiles == 0) {
        this.progressBarSignal = null;
      }
    }
  }

  @Override
  public FileVisitResult visitFile(Path fileToDelete, BasicFileAttributes attributes)
      throws IOException {
    try {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Deleting file : " + fileToDelete.getFileName());
      }
      Files.delete(fileToDelete);
      if (progressBarSignal != null) {
        // For example, the fifth of twenty files gives 5 * 100 / 20 = 25.
        Integer percent = ++deletedFilesCounter * 100 / totalFiles;
        progressBarSignal.firePropertyChange("Dialog_SetProgress", false, percent);
      }
    } catch (IOException ex) {
      LOGGER.error("File delete failed " + ex.getMessage());
      // Rethrowing stops the walk, leaving the remaining files and folders in place, and
      // deleteFolder then returns false.
      throw ex;
    }
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult postVisitDirectory(Path folderTodelete, IOException exc)
      throws IOException {
    try {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Deleting folder : " + folderTodelete.getFileName());
      }
      // Runs after every entry of the folder has been visited, so the folder is already empty
      // here; the root folder is deleted last.
      Files.delete(folderTodelete);
    } catch (IOException ex) {
      LOGGER.error("Folder delete failed " + ex.getMessage());
      // As for a file, rethrowing ends the walk, so deleteFolder returns false.
      throw ex;
    }
    return FileVisitResult.CONTINUE;
  }

  /**
   * Class necessary to count files
   */
  private final class CountFiles extends SimpleFileVisitor<Path> {

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
      totalFiles++;
      return FileVisitResult.CONTINUE;
    }
  }

  /**
   * Static method to delete a folder
   *
   * @param folderToDelete    folder to delete
   * @param progressBarSignal progress signal
   * @return false in case of errors, true otherwise
   */
  public static boolean deleteFolder(String folderToDelete, PropertyChangeSupport progressBarSignal) {
    boolean retStatus = false;
    try {
      Path folderPathToDelete = Paths.get(folderToDelete);
      File checkFolder = folderPathToDelete.toFile();
      // A missing path or a plain file is rejected without walking, returning false.
      if (checkFolder.exists() && checkFolder.isDirectory()) {
        Files.walkFileTree(folderPathToDelete, new FolderDelete(folderPathToDelete, progressBarSignal));
        retStatus = true;
      } else {
        retStatus = false;
        LOGGER.error("Error invalid or non existing folder: ");
      }
    } catch (Exception ex) {
      retStatus = false;
      LOGGER.error("Error = " + ex.getMessage());
    }
    return retStatus;
  }
}
