/*
 * Wraps a path as a File with update-package helpers: MD5 hashing, extraction of .zip/.pack
 * archives through ZipFileManager or .tar.bz2 through Untar, single-entry extraction, copying with
 * progress, and splitting dotted file names into vendor, pack and version parts. Long operations
 * take an optional PropertyChangeSupport, kept in progressBarSignal, to which they fire Dialog_*
 * events. ZipFileManager reports back through notifySignal into propertyChange, which relays
 * progress and forwards cancels to the manager through unzipSignal while it is registered there.
 * Extraction methods record an UNZIP_STATUS_* code in lastUnzipError, read via getLastError after
 * the call returns.
 */
package com.st.microxplorer.plugins.updater.util;

import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.gui.GuiConstants;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The progress target, last error code and cancel flag are instance fields shared by every
 * operation run on the same instance.
 */
public class FileExtend extends File implements GuiConstants, EngineConstants, PropertyChangeListener {
	static final Logger log = LogManager.getLogger(FileExtend.class.getName());

	private static final long serialVersionUID = 1L;

	private static final int COMPRESSION_RATE = 5; // 5%

	/**
	 * Sent as the old value of every Dialog_* event; the new value carries the text, percent or
	 * flag.
	 */
	private static final Integer PROGRESS_BAR_NUMBER = 0;

	/**
	 * md5Computed is set before hashing starts, so a failed or cancelled hash leaves "" cached and
	 * getMD5 does not try again.
	 */
	private String fileMD5 = "";
	private boolean md5Computed = false;

	/**
	 * Progress target of the latest computeMD5, unzip or copy call; propertyChange also relays
	 * ZipFileManager progress to it.
	 */
	PropertyChangeSupport progressBarSignal = null;

	private ZipFileManager zipFileManager = null;
	/**
	 * Handed to ZipFileManager.deflateZip; this object listens on it, so events fired on it arrive
	 * in propertyChange.
	 */
	private PropertyChangeSupport notifySignal;
	/**
	 * Given to every ZipFileManager this object creates; unzip and the deflate methods also push
	 * it into an existing manager.
	 */
	private boolean trustedZip;

	/**
	 * Outcome of the latest unzip, deflateEntry or deflatePatternEntry; each of them resets it to
	 * UNZIP_STATUS_OK first.
	 */
	private int lastUnzipError = UNZIP_STATUS_OK;

	/** Used to send signal to ZipFileManager */
	private PropertyChangeSupport unzipSignal = new PropertyChangeSupport(this);

	/**
	 * Set by an Unzip_Cancel event and checked after each block by computeMD5; volatile so a set
	 * made on another thread is seen by that loop.
	 */
	private volatile boolean cancelled = false;

	public FileExtend(String fileName) {
		this(fileName, false);
	}

	public FileExtend(String fileName, boolean trustedZip) {
		super(fileName);
		this.trustedZip = trustedZip;
		notifySignal = new PropertyChangeSupport(this);
		notifySignal.addPropertyChangeListener(this); // Add signal to catch events from ZipFileManager
	}
	
	public void setTrusted (boolean trustedZip) {
		this.trustedZip = trustedZip;
	}

	/**
	 * Hashes on first call without progress reporting; returns "" if the file is missing,
	 * unreadable or the hash was cancelled.
	 */
	public String getMD5() {
		if (!md5Computed) {
			computeMD5(null);
		}
		return fileMD5;
	}

	/**
	 * Reads the file in 512 KiB blocks into one MD5 digest and stores the hex text; returns true
	 * only when the whole file was read without a cancel. Progress goes out as 0, then on each
	 * change of whole percent, then 100 even on failure.
	 */
	private boolean computeMD5(PropertyChangeSupport progressBarToNotify) {
		byte[] byteBuffer = new byte[0x80000];
		boolean retStatus = false;
		int count = 0;

		int percent = 0;
		int previousPercent = 0;
		float totalCount = 0;

		this.progressBarSignal = progressBarToNotify;

		fileMD5 = "";
		md5Computed = true;

		// the digest is updated on each block read, the GUI only on each percent change
		if (progressBarSignal != null) {
			progressBarSignal.firePropertyChange("Dialog_SetProgress", PROGRESS_BAR_NUMBER, Integer.valueOf(percent));
		}
		// A missing file skips hashing, leaving fileMD5 empty and returning false.
		if (this.exists()) {
			try (BufferedInputStream bufferRead = new BufferedInputStream(new FileInputStream(this))) {

				MessageDigest messageMD5 = MessageDigest.getInstance("MD5");

				float totalSize = this.length();
				
				do {
					count = bufferRead.read(byteBuffer);
					if (count != -1) {
						messageMD5.update(byteBuffer, 0, count);

						if (progressBarSignal != null) {
							// Float Value used for even percentages
							totalCount += count;

							// Float Value used for even percentages
							percent = (int) (totalCount * 100 / totalSize);

							// Example: a 2 MiB file read in 512 KiB blocks yields 25, 50, 75 and
							// 100, one event each; a small file can jump several percents in one
							// block.
							if (percent != previousPercent) {
								progressBarSignal.firePropertyChange("Dialog_SetProgress", PROGRESS_BAR_NUMBER,
										Integer.valueOf(percent));
								previousPercent = percent;
							}
						}
					}

				} while (count != -1 && !cancelled);
				// A cancel ends the loop early and leaves fileMD5 empty.
				if (!cancelled) {
					retStatus = true;
					byte[] byteHashCode = messageMD5.digest();

					fileMD5 = md5ToString(byteHashCode);
				}
			} catch (NoSuchAlgorithmException ex) {
				log.error("MD5 Calculation is not possible.");
			} catch (Exception ex) {
				// Read errors are logged and swallowed; the method then returns false.
				log.error("Error during verification of File " + this.getAbsolutePath() + ".");
			}
		}

		if (this.progressBarSignal != null) {
			this.progressBarSignal.firePropertyChange("Dialog_SetProgress", PROGRESS_BAR_NUMBER, Integer.valueOf(100));
		}
		return retStatus;
	}

	/**
	 * Writes each byte as two lowercase hex digits. Integer.toHexString sign-extends negative
	 * bytes, so only the last two chars are kept: 0x0A gives "a", padded to "0a"; -1 gives
	 * "ffffffff", cut to "ff". A 16-byte digest yields 32 chars.
	 */
	private static String md5ToString(byte[] byteHashCode) {
		StringBuilder md5Code = new StringBuilder();

		for (int count = 0; count < byteHashCode.length; count++) {
			String hexaCode = Integer.toHexString(byteHashCode[count]);
			if (hexaCode.length() == 1) {
				md5Code.append("0");
				md5Code.append(hexaCode);
			} else {
				md5Code.append(hexaCode.substring(hexaCode.length() - 2));
			}
		}
		return md5Code.toString();
	}

	/**
	 * Creates the shared ZipFileManager on first use with the current trust flag and leaves the
	 * validity check to it.
	 */
	public boolean isValidZipFile() {
		boolean validZip = false;
		if (this.getAbsolutePath() != null) {
			if (zipFileManager == null) {
				zipFileManager = new ZipFileManager(this.getAbsolutePath(), trustedZip);
			}
			validZip = zipFileManager.isValid();
		}
		return validZip;
	}

	/**
	 * Extracts the whole archive into outputPathName, creating the folder if needed, and picks the
	 * extractor by file name suffix. Returns true only if the file exists, the suffix is supported
	 * and no error message was produced; the status code is left in lastUnzipError.
	 */
	public boolean unzip(String outputPathName, PropertyChangeSupport progressBarToNotify) {
		String errorSentence = "";
		// Used for the first progress event and again to reset progress when an error is reported.
		Integer percent = 1;
		boolean retStatus = false;

		// clear last error
		lastUnzipError = UNZIP_STATUS_OK;

		this.progressBarSignal = progressBarToNotify;

		long dateStart = new Date().getTime();

		retStatus = this.exists();
		if (retStatus) {
			String sentence = "Unzip File : " + this.getName();
			log.info(sentence);
			if (progressBarSignal != null) {
				progressBarSignal.firePropertyChange("Dialog_SetText", PROGRESS_BAR_NUMBER, sentence);
				progressBarSignal.firePropertyChange("Dialog_SetProgress", PROGRESS_BAR_NUMBER, percent);
			}

			File destFolder = new File(outputPathName);
			if (!destFolder.exists()) {
				destFolder.mkdirs();
			}
			// The suffix check is case-sensitive, so "A.ZIP" falls to the unsupported branch.
			if (this.getName().endsWith(".zip") || this.getName().endsWith(".pack")) {
				log.info("Standard Zip Deflate");
				if (zipFileManager == null) {
					zipFileManager = new ZipFileManager(this.getAbsolutePath(), trustedZip);
				} else {
					zipFileManager.setTrusted(trustedZip);
				}
				// The manager is registered on unzipSignal before the call so a cancel received
				// during extraction reaches it; the finally block removes it so later cancels do
				// not.
				try {
					// activate signal and call function
					unzipSignal.addPropertyChangeListener(zipFileManager);
					lastUnzipError = zipFileManager.deflateZip(outputPathName, notifySignal);
					// deflate retrun value
					switch (lastUnzipError) {
					// Every non-OK code clears retStatus and sets a message, which the shared
					// error block below reports.
					case UNZIP_STATUS_OK:
						// no error
						break;
					case UNZIP_STATUS_WRITE_OUTSIDE:
						retStatus = false;
						errorSentence = "Error Unzip attempted beyond top-level directory.";
						break;
					case UNZIP_STATUS_CANCEL:
						retStatus = false;
						errorSentence = "User cancelled unzip";
						break;
					default:
						retStatus = false;
						errorSentence = "Error during file unzip";
						break;
					}
				} catch (Exception exception) {
					retStatus = false;
					// Falls back to toString when the exception has no message, so errorSentence
					// is never empty and the failure gets reported.
					errorSentence = (exception.getMessage() != null) ? exception.getMessage() : exception.toString();
					lastUnzipError = UNZIP_STATUS_ERROR;
				} finally {
					// stop signal
					unzipSignal.removePropertyChangeListener(zipFileManager);
				}

				if (progressBarSignal != null) {
					// Full progress is shown only on success; on error the closing block shows the
					// message and resets progress to 1.
					if (errorSentence.isEmpty()) {
						progressBarSignal.firePropertyChange("Dialog_SetProgress", PROGRESS_BAR_NUMBER, Integer.valueOf(100));
					}
				}
			} else if (this.getName().endsWith(".tar.bz2")) {
				if (progressBarSignal != null) {
					// Tar extraction reports no progress, so the bar is switched to indeterminate
					// mode.
					progressBarSignal.firePropertyChange("Dialog_SetInde", PROGRESS_BAR_NUMBER, true);
				}
				log.info("Tar/BZip2 Deflate");
				Untar tarExtractor = new Untar(this.getAbsolutePath(), new File(outputPathName));
				try {
					// On failure only the message and code are set; retStatus is cleared by the
					// closing error check.
					tarExtractor.untar();
				} catch (Exception exception) {
					errorSentence = (exception.getMessage() != null) ? exception.getMessage() : exception.toString();
					lastUnzipError = UNZIP_STATUS_ERROR;
				}
				if (progressBarSignal != null) {
					progressBarSignal.firePropertyChange("Dialog_SetProgress", PROGRESS_BAR_NUMBER, Integer.valueOf(100));
				}
			} else {
				errorSentence = "File " + this.getAbsolutePath() + " is not a supported compressed file";
				lastUnzipError = UNZIP_STATUS_ERROR;
			}
		} else {
			errorSentence = "ZipFile " + this.getAbsolutePath() + " does not exist";
			lastUnzipError = UNZIP_STATUS_NOTFOUND;
		}
		// Single error exit for all branches: forces false, shows the message and logs it.
		if (!errorSentence.isEmpty()) {
			retStatus = false;
			if (progressBarSignal != null) {
				progressBarSignal.firePropertyChange("Dialog_SetErrorText", PROGRESS_BAR_NUMBER, errorSentence);
				progressBarSignal.firePropertyChange("Dialog_SetProgress", PROGRESS_BAR_NUMBER, percent);
			}
			log.error(errorSentence);
		}

		if (log.isDebugEnabled()) {
			long dateStop = new Date().getTime();

			log.debug("Unzip file exec time : " + (dateStop - dateStart) + " ms. Status: " + retStatus);
		}
		return retStatus;
	}

	/**
	 * Extracts one named entry into destinationDirName, or into this file's folder when that is
	 * null or empty, and returns the extracted file or null. The result is looked up by the
	 * entry's base name: entry "docs/readme.txt" into "/tmp/out" is checked as
	 * "/tmp/out/readme.txt".
	 */
	public File deflateEntry(String fileNameToExtract, String destinationDirName) {
		File destinationDir;
		File deflatedFile = null;

		// clear last error
		lastUnzipError = UNZIP_STATUS_OK;

		// if no destination dir is set, use the folder of the file itself
		if (destinationDirName != null && !destinationDirName.isEmpty()) {
			destinationDir = new File(destinationDirName);
		} else {
			destinationDir = this.getParentFile();
		}

		// A missing destination, or a path with no parent folder, gives null with
		// UNZIP_STATUS_NOTFOUND without opening the archive.
		if (destinationDir == null || !destinationDir.exists() || !destinationDir.isDirectory()) {
			lastUnzipError = UNZIP_STATUS_NOTFOUND;
			return deflatedFile;
		}

		// prepare unzip object
		if (zipFileManager == null) {
			zipFileManager = new ZipFileManager(this.getAbsolutePath(), trustedZip);
		} else {
			zipFileManager.setTrusted(trustedZip);
		}

		try {
			// activate signal and call function
			unzipSignal.addPropertyChangeListener(zipFileManager); // activate signal
			// Passes null as the notify channel, so no progress comes back for single-entry
			// extraction.
			lastUnzipError = zipFileManager.deflateFileEntry(destinationDir.getPath(), fileNameToExtract, null);
			switch (lastUnzipError) {
			case UNZIP_STATUS_OK:
				// no error
				File checkExtratedFile = new File(fileNameToExtract);
				checkExtratedFile = new File(destinationDir, checkExtratedFile.getName());
				// An OK status whose file is not at the expected path still returns null while
				// lastUnzipError stays OK.
				if (checkExtratedFile.exists() && checkExtratedFile.isFile()) {
					deflatedFile = checkExtratedFile;
				} else {
					log.error("File entry not found");
				}
				break;
			case UNZIP_STATUS_NOTFOUND:
				log.error("File entry not found");
				break;
			case UNZIP_STATUS_ERROR:
			case UNZIP_STATUS_WRITE_OUTSIDE:
				log.error("Error while unzip file entry");
				break;
			// A cancel falls through to default and is only logged.
			case UNZIP_STATUS_CANCEL:
				log.debug("User cancelled unzip");
			default:
				break;
			}
		} catch (Exception exception) {
			log.error("Error while unzip file entry :" + exception.getMessage());
			lastUnzipError = UNZIP_STATUS_ERROR;
		} finally {
			// stop signal
			unzipSignal.removePropertyChangeListener(zipFileManager);
		}

		return deflatedFile;
	}

/**
 * Same flow as deflateEntry, but the entry is chosen by a pattern and the name actually extracted
 * is read back from the manager after the call.
 */
public File deflatePatternEntry(String patternFileNameToExtract, String destinationDirName) {
	File destinationDir;
	File deflatedFile = null;

	// clear last error
	lastUnzipError = UNZIP_STATUS_OK;

	// if no destination dir is set, use the folder of the file itself
	if (destinationDirName != null && !destinationDirName.isEmpty()) {
		destinationDir = new File(destinationDirName);
	} else {
		destinationDir = this.getParentFile();
	}

	if (destinationDir == null || !destinationDir.exists() || !destinationDir.isDirectory()) {
		lastUnzipError = UNZIP_STATUS_NOTFOUND;
		return deflatedFile;
	}

	// prepare unzip object
	if (zipFileManager == null) {
		zipFileManager = new ZipFileManager(this.getAbsolutePath(), trustedZip);
	} else {
		zipFileManager.setTrusted(trustedZip);
	}

	try {
		// activate signal and call function
		unzipSignal.addPropertyChangeListener(zipFileManager); // activate signal
		lastUnzipError = zipFileManager.deflatePatternEntry(destinationDir.getPath(), patternFileNameToExtract, null);
		switch (lastUnzipError) {
		case UNZIP_STATUS_OK:
			// no error
			 String extractedFileName = zipFileManager.getExtractedPatternFileName();
			File checkExtratedFile = new File(extractedFileName);
			checkExtratedFile = new File(destinationDir, checkExtratedFile.getName());
			if (checkExtratedFile.exists() && checkExtratedFile.isFile()) {
				deflatedFile = checkExtratedFile;
			} else {
				log.error("File entry not found");
			}
			break;
		case UNZIP_STATUS_NOTFOUND:
			log.error("File entry not found");
			break;
		case UNZIP_STATUS_ERROR:
		case UNZIP_STATUS_WRITE_OUTSIDE:
			log.error("Error while unzip file entry");
			break;
		// As in deflateEntry, a cancel is only logged and null is returned.
		case UNZIP_STATUS_CANCEL:
			log.debug("User cancelled unzip");
		default:
			break;
		}
	} catch (Exception exception) {
		log.error("Error while unzip file entry :" + exception.getMessage());
		lastUnzipError = UNZIP_STATUS_ERROR;
	} finally {
		// stop signal
		unzipSignal.removePropertyChangeListener(zipFileManager);
	}

	return deflatedFile;
}

	/**
	 * Meaningful after unzip, deflateEntry or deflatePatternEntry; other methods leave it
	 * unchanged.
	 */
	public int getLastError() {
		return lastUnzipError;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {

		switch (event.getPropertyName()) {
		case "Unzip_Cancel":
			log.debug("Received unzip cancel event");
			// Also stops a running computeMD5 loop; the forwarded cancel reaches a ZipFileManager
			// only while an unzip or deflate call has it registered.
			cancelled = true;
			// To stop zipfile manager
			unzipSignal.firePropertyChange("Unzip_Cancel", false, true);
			break;
		case "Unzip_ReadProgress":
			// The percent travels in the old value; events whose old value is not an Integer are
			// ignored.
			if (event.getOldValue() instanceof Integer) {
				int number = (Integer) event.getOldValue();
				if (progressBarSignal != null) {
					progressBarSignal.firePropertyChange("Dialog_SetProgress", PROGRESS_BAR_NUMBER, Integer.valueOf(number));
				}
			}
			break;
		default:
			log.debug("Unexpected event received");
			break;
		}

	}

	/**
	 * Copies this file to copyFilePathName, replacing an existing file and creating missing parent
	 * folders. Returns true only after every byte was written; progress is sent per 512 KiB block
	 * and ends at 100 even on failure.
	 */
	public boolean copy(String copyFilePathName, PropertyChangeSupport progressBarToNotify) {
		FileInputStream sourceStream = null;
		FileOutputStream targetStream = null;
		Integer percent = 0;

		float totalCount = 0;
		float totalSize;
		int size = 0;

		this.progressBarSignal = progressBarToNotify;

		boolean retStatus = this.exists();
		if (retStatus) {
			File targetFile;

			totalSize = this.length();
			if (progressBarSignal != null) {
				progressBarSignal.firePropertyChange("Dialog_SetText", PROGRESS_BAR_NUMBER, "Copy " + this.getName());
				progressBarSignal.firePropertyChange("Dialog_SetProgress", PROGRESS_BAR_NUMBER, percent);
			}
			try {
				targetFile = new File(copyFilePathName);
				// Each preparation step gates the next through retStatus: a failed delete, mkdirs
				// or createNewFile skips copying and returns false.
				if (targetFile.exists()) {
					retStatus = targetFile.delete();
				} else {
					File targetFolder = targetFile.getParentFile();
					if (targetFolder != null && !targetFolder.exists()) {
						retStatus = targetFolder.mkdirs();
					}
				}
				if (retStatus) {
					retStatus = targetFile.createNewFile();
				}
				if (retStatus) {
					retStatus = false; // will be set to true when the file transfer is completed
					sourceStream = new FileInputStream(this);
					targetStream = new FileOutputStream(targetFile);

					byte[] buffer = new byte[0x80000];

					// Copy the bits from instream to outstream
					while ((size = sourceStream.read(buffer)) != -1) {
						targetStream.write(buffer, 0, size);

						if (progressBarSignal != null) {
							totalCount += size;

							// Example: a 1.5 MiB source gives 33, 66 and 100 over three blocks; an
							// empty source never enters the loop, so its zero size is never
							// divided by.
							percent = (int) (totalCount * 100 / totalSize);
							progressBarSignal.firePropertyChange("Dialog_SetProgress", PROGRESS_BAR_NUMBER, percent);
						}
					}
					retStatus = true;
					targetStream.flush();
				}
			} catch (FileNotFoundException excep) {
				retStatus = false;
			} catch (IOException excep) {
				retStatus = false;
			} finally {
				// Do not forget to close the stream to release files handles
				if (progressBarSignal != null) {
					percent = 100;
					progressBarSignal.firePropertyChange("Dialog_SetProgress", PROGRESS_BAR_NUMBER, percent);
				}
				// Close errors are ignored so they cannot change the result.
				try {
					if (sourceStream != null) {
						sourceStream.close();
					}
				} catch (Exception ignore) {
				}
				try {
					if (targetStream != null) {
						targetStream.close();
					}
				} catch (Exception ignore) {
				}

			}
		} else {
			// A missing source shows an error message and resets progress to 0.
			retStatus = false;
			if (progressBarSignal != null) {
				percent = 0;
				progressBarSignal.firePropertyChange("Dialog_SetErrorText", PROGRESS_BAR_NUMBER,
						"File " + this.getAbsolutePath() + " does not exist");
				progressBarSignal.firePropertyChange("Dialog_SetProgress", PROGRESS_BAR_NUMBER, percent);
			}
		}
		return retStatus;
	}

	/**
	 * Returns the text after the last dot, or "" when there is no dot, the dot is the first char,
	 * or nothing follows it: "a.zip" gives "zip", ".cfg" and "a." give "".
	 */
	public String getFileExtension() {
		String extension = "";
		String s = this.getAbsoluteFile().getName();
		int i = s.lastIndexOf('.');

		if (0 < i && i <= s.length() - 2) {
			extension = s.substring(i + 1);
		}
		return extension;
	}

	/**
	 * Drops everything from the last dot on, and returns "" rather than the name when there is no
	 * dot or only a leading one: "v.p.1.0.zip" gives "v.p.1.0", "readme" gives "".
	 */
	public String getFileNameWithoutExtension() {
		String filename = this.getAbsoluteFile().getName();
		if (filename.indexOf(".") > 0) {
			filename = filename.substring(0, filename.lastIndexOf("."));
			return filename;
		}
		return "";
	}

	/**
	 * Splits the extension-less name on dots and needs at least three parts; part 1 is the pack
	 * name, so "v.p.1.0.zip" gives "p".
	 */
	public String getPackName() {
		String packName = "";
		String filename = this.getFileNameWithoutExtension();
		String[] value = filename.split("\\.");
		if (value.length > 2) {
			packName = value[1];
		}
		return packName;
	}

	/**
	 * Part 0 of the same split under the same three-part rule: "v.p.1.0.zip" gives "v".
	 */
	public String getVendor() {
		String vendor = "";
		String filename = this.getFileNameWithoutExtension();
		String[] value = filename.split("\\.");
		if (value.length > 2) {
			vendor = value[0];
		}
		return vendor;
	}

	/**
	 * Rejoins parts 2 onward with dots: "v.p.1.0.zip" gives "1.0", while "v.p.1.0.tar.bz2" loses
	 * only ".bz2" and gives "1.0.tar"; fewer than three parts give "".
	 */
	public String getVersion() {
		String version = "";
		String s = "";
		String filename = this.getFileNameWithoutExtension();
		String[] value = filename.split("\\.");
		if (value.length > 2) {
			for (int i = 2; i < value.length; i++) {
				s = value[i];
				if (i + 1 == value.length) {
					version += s;
				} else {
					version += s + ".";
				}
			}
		}
		return version;
	}

}
