/*
 * Copies a single file, renames a file, or copies a folder tree recursively using java.nio
 * file-tree walking. copyFolder builds a FolderCopy and walks the source with it:
 * preVisitDirectory recreates each directory under the target before the walk reaches its files,
 * and visitFile copies each file to the matching relative path. When a progress signal is given,
 * the constructor first walks the tree with CountFiles to get totalFiles. visitFile then fires a
 * percentage after every copied file. The static helpers report errors by logging and returning
 * false, not by throwing.
 */
package com.st.microxplorer.plugins.updater.util;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.nio.file.CopyOption;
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

/**
 * FolderCopy implementation based on java.nio
 */
public class FolderCopy extends SimpleFileVisitor<Path> {

  // Logger
  final static Logger LOGGER = LogManager.getLogger(FolderCopy.class.getName());

  /**
   * Overwrites existing targets, keeps file attributes, and copies symbolic links as links instead
   * of the files they point to.
   */
  private static final CopyOption[] COPY_ATTRIBUTES_AND_NOFOLLOW = new CopyOption[]{
      StandardCopyOption.REPLACE_EXISTING,
      StandardCopyOption.COPY_ATTRIBUTES,
      LinkOption.NOFOLLOW_LINKS
  };

  private Path sourcePath;
  private Path targetPath;
  /**
   * Counts entries passed to visitFile only; directories are counted neither here nor in
   * CountFiles, so the percentage tracks files alone.
   */
  private int copiedFilesCounter = 0;
  private int totalFiles = 0;
  private PropertyChangeSupport progressBarSignal = null;

  /**
   * Private constructor of class Folder copy
   *
   * @param sourcePath        source path
   * @param targetPath        target path
   * @param progressBarSignal progress signal
   */
  private FolderCopy(Path sourcePath, Path targetPath, PropertyChangeSupport progressBarSignal) {
    this.sourcePath = sourcePath;
    this.targetPath = targetPath;
    this.progressBarSignal = progressBarSignal;
    if (this.progressBarSignal != null) {
      try {
        // A separate counting walk is needed because the percentage needs the total up front; any
        // failure while counting sets the total to zero.
        Files.walkFileTree(sourcePath, new CountFiles());
      } catch (Exception ex) {
        totalFiles = 0;
      }
      // With no files counted, progress reporting is turned off, which also keeps visitFile from
      // dividing by zero.
      if (totalFiles == 0) {
        this.progressBarSignal = null;
      }
    }
  }

  @Override
  public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
    try {
      // Relativizing against the source root and resolving against the target maps, for example,
      // source/a/b.txt to target/a/b.txt.
      Path targetFile = targetPath.resolve(sourcePath.relativize(file));
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Copying file : " + targetFile.getFileName());
      }
      Files.copy(file, targetFile, COPY_ATTRIBUTES_AND_NOFOLLOW);
      if (progressBarSignal != null) {
        // Integer percent of files copied so far: the third of eight files gives 3 * 100 / 8 = 37.
        Integer percent = ++copiedFilesCounter * 100 / totalFiles;
        progressBarSignal.firePropertyChange("Dialog_SetProgress", false, percent);
      }
    } catch (IOException ex) {
      LOGGER.error("File copy failed " + ex.getMessage());
      // Rethrowing ends the walk, so copyFolder returns false and files already copied stay in
      // place.
      throw ex;
    }
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes)
      throws IOException {
    try {
      // The source root itself relativizes to an empty path, so the first call creates the target
      // folder itself along with any missing parents.
      Path newDir = targetPath.resolve(sourcePath.relativize(dir));
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Creating folder : " + newDir.getFileName());
      }
      Files.createDirectories(newDir);
    } catch (Exception ex) {
      LOGGER.error("Create directory failed " + ex.getMessage());
      if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Create directory failed cause: " + ex.getCause());
      LOGGER.trace("Create directory failed class" + ex.getClass());
      }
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
   * Copy the complete folder and subfolders
   *
   * @param sourceFolder      source folder
   * @param destinatinFolder  destination folder
   * @param progressBarSignal progress signal
   * @return false in case of errors, true otherwise
   */
  public static boolean copyFolder(String sourceFolder, String destinatinFolder,
      PropertyChangeSupport progressBarSignal) {
    boolean retStatus = false;

    Path source = Paths.get(sourceFolder);
    Path target = Paths.get(destinatinFolder);

    try {
      // Any IOException from the walk or from a visitor method is caught here and turned into a
      // false result.
      Files.walkFileTree(source, new FolderCopy(source, target, progressBarSignal));
      retStatus = true;
    } catch (IOException ex) {
      retStatus = false;
      LOGGER.error("Error = " + ex.getMessage());
    }
    return retStatus;
  }

  /**
   * Copy a file
   *
   * @param sourceFile     source file to copy
   * @param destinatinFile destination file
   * @return false in case of errors, true otherwise
   */
  public static boolean copyFile(String sourceFile, String destinatinFile) {
    boolean retStatus = false;

    Path source = Paths.get(sourceFile);
    Path target = Paths.get(destinatinFile);

    try {
      Files.copy(source, target, COPY_ATTRIBUTES_AND_NOFOLLOW);
      retStatus = true;
    } catch (IOException ex) {
      retStatus = false;
      LOGGER.error("Error = " + ex.getMessage());
    }
    return retStatus;
  }

  /**
   * Rename a file
   *
   * @param sourceFile     source file to rename
   * @param destinatinFile destination file
   * @return false in case of errors, true otherwise
   */
  public static boolean renameFile(String sourceFile, String destinatinFile) {
    boolean retStatus = false;

    Path source = Paths.get(sourceFile);
    Path target = Paths.get(destinatinFile);

    try {
      // Without options the move fails, for example, when the destination already exists, and that
      // failure is reported as false.
      Files.move(source, target);
      retStatus = true;
      LOGGER.debug( "Rename successfull ");
    } catch (IOException ex) {
      retStatus = false;
      LOGGER.error("RenameFile Error = " + ex.getMessage());
      if(LOGGER.isDebugEnabled())
      {
        LOGGER.debug("Details: " + ex.toString());
      }
    }
    return retStatus;
  }
}
