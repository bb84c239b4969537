/*
 * Static helpers that add execute permission for owner, group and others to one file or to the
 * filtered entries directly inside a folder.
 */
package com.st.microxplorer.plugins.updater.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FilePermissions {
	static final Logger LOGGER = LogManager.getLogger(FilePermissions.class.getName());

	private FilePermissions() {
	}

	/**
	 * Returns true once the folder was listed, even if single files failed, since per-file errors
	 * are swallowed; a missing path, a non-folder or a failed listing gives false. Subfolders are
	 * not entered.
	 */
	public static final boolean setExecutablePermissionOnFilesInFolder(final String targetFolderName) {
		boolean retStatus = false;
		try {
			File targetFolder = new File(targetFolderName);
			if (targetFolder.exists() && targetFolder.isDirectory()) {
				File[] filesList = targetFolder.listFiles(Utils.FILE_FILTER);

				if (filesList != null) {
					for (File targetFile : filesList) {
						setExecutablePermissionOnFile(targetFile);
					}
					retStatus = true;
				}
			}
		} catch (Exception ex) {
			LOGGER.error("unexpected exception while set execute permission. " + ex.getMessage());
			retStatus = false;
		}
		return retStatus;
	}

	/**
	 * Adds the three execute bits to the current set, keeping all other bits; where the file
	 * system has no POSIX permissions the call throws and is only logged at debug.
	 */
	public static final void setExecutablePermissionOnFile(File targetFile) {
		try {
			Set<PosixFilePermission> filePerms = Files.getPosixFilePermissions(targetFile.toPath());

			filePerms.add(PosixFilePermission.OWNER_EXECUTE);
			filePerms.add(PosixFilePermission.GROUP_EXECUTE);
			filePerms.add(PosixFilePermission.OTHERS_EXECUTE);

			Files.setPosixFilePermissions(targetFile.toPath(), filePerms);
		} catch (Exception ex) {
			LOGGER.debug("Cannot set execute permission. " + ex.getMessage());
		}
	}
}
