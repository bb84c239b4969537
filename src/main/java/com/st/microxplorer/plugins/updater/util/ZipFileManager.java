package com.st.microxplorer.plugins.updater.util;

import com.st.microxplorer.plugins.updater.engine.EngineConstants;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * \class Zipmanager
 * 
 * The Zipmanager class helps to deflate a Zip file.
 * It also helps to retrieve the file list present in the Zip file.
 * This is an interfce for the common Zip utilities
 * 
 */


public class ZipFileManager extends File implements EngineConstants , PropertyChangeListener {

	final static Logger log = LogManager.getLogger(ZipFileManager.class.getName());

	private static final int COMPRESSION_RATE = 	5;
	// Magic number used to identify ZIP entities
	private static final int ZIP_MAGIC_NUMBER = 				0x50 << 24 |
			0x4B << 16 |
			0x03 << 8 |
			0x04;

	private static final int EMPTY_ZIP_MAGIC_NUMBER = 			0x50 << 24 |
			0x4B << 16 |
			0x05 << 8 |
			0x06;

	private static final int SPANNEDZIP_MAGIC_NUMBER = 			0x50 << 24 |
			0x4B << 16 |
			0x07 << 8 |
			0x08;

	private boolean isValid = false;
	private boolean checkedValidity = false;

	private boolean trustedZip;
	/**
	 * Volatile so a cancel from another thread is seen by a running extraction loop.
	 */
	private volatile boolean cancelled=false;
	private String extractedPatternFilename = "";



	/**
	 * Zipmanager file constructor.
	 * @param zipFileName : the path/name of the Zip File.
	 */
	public ZipFileManager(String zipFileName) {
		this( zipFileName,false); 
	}


	/**
	 * trustedZip set to true disables the check that entries stay inside the destination folder.
	 */
	public ZipFileManager(String zipFileName,boolean trustedZip) {
		super(zipFileName);
		setTrusted(trustedZip);
	}

	public void setTrusted(boolean trustedZip) {
		this.trustedZip = trustedZip;
	}
	
/*
 * return true if this file is a zip file otherwise false 
 * check is done on the ZIP magic fixed code 0x50 << 24 | 0x4B << 16 | 0x03 << 8 | 0x04; 
 */
	
	/**
	 * This function checks if the medium file is a zip file.
	 * 
	 * @return boolean: true if the medium file is a zip file, false otherwise.
	 */
	public boolean isValid() { 
		// The result is cached on the first call, so later changes to the file on disk are never
		// re-checked.
		if (!checkedValidity) {
			isValid = isZipFile();
			checkedValidity = true;
		}
		return isValid;

	}

	/**
	 * This function returns the name of the file extracted by the last pattern deflate.
	 * 
	 * @return String with the extracted pattern filename, empty otherwise.
	 */
	public String getExtractedPatternFileName() { 
		return( extractedPatternFilename);
	}

	/**
	 * This function checks if the medium file is a zip file.
	 * 
	 * @return boolean: true if the medium file is a zip file, false otherwise.
	 */

	private boolean isZipFile() {
		boolean isZip = false;

		try {

			// The file must be longer than 4 bytes, so readInt always has a full header to read.
			if ( (this.exists()) && (this.isFile()) && 
					(this.canRead()) && 
					(this.length() > 4)) {
				isZip = checkZipMagigNumber();
			}
		}
		catch (Exception ex) {
			log.debug("Error while checking zip");

		}

		return isZip;

	}

	/**
	 * This function checks if the medium file has the zip magic number.
	 * 
	 * @return boolean: true if the medium file is a zip file (considering zip magic number), false otherwise.
	 */
	private boolean checkZipMagigNumber() {
		boolean zipMagicNumberFound = false;
		int magicBytes;
		try (
				FileInputStream fis = new FileInputStream(this);
				BufferedInputStream bis = new BufferedInputStream(fis);
				DataInputStream dis = new DataInputStream(bis);

				) {

			magicBytes = dis.readInt();
			// readInt reads big-endian, so this matches the four leading bytes of a ZIP local file
			// header in file order. An archive that starts with any other record, such as one with
			// no entries, is reported as not a ZIP.
			zipMagicNumberFound = ((magicBytes == ZIP_MAGIC_NUMBER));
		} catch (Exception  ex) {
			zipMagicNumberFound = false;
		}

		return zipMagicNumberFound;
	}


	/**
	 * This function deflates an entire Zip file.  
	 * 
	 * @param String containing the destination path. 
	 * @return int Return code. 0 when all deflate operations succeed, 
	 * non-zero otherwise.
	 */

	public int  deflateZip(String outputPathName, PropertyChangeSupport progressSignal) throws Exception {

		int  retValue = UNZIP_STATUS_OK;
		ZipEntry zipEntry;

		// Held as float so the percent division below is not truncated before multiplying.
		float totalSize = this.length();
		float readSize = 0;
		int percent = 0;
		int previousPercent = 0;
		
		// Both this root and each target are absolute and normalized, so a relative destination
		// matches its targets and ".." segments in an entry name are resolved before the startsWith
		// test. That test compares whole path components, not string prefixes.
		Path	rootPath = Paths.get(outputPathName);
		rootPath = rootPath.toAbsolutePath().normalize();
	
		log.debug("Deflating zip");

		if (this.isValid()) {

			try (FileInputStream fileInputStream = new FileInputStream(this);
					ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream))) {

				zipEntry = zipInputStream.getNextEntry();
				// Cancellation is checked before the first entry so that nothing is written.
				if (this.cancelled)
					retValue = UNZIP_STATUS_CANCEL; 

				while ((zipEntry != null) && (retValue == 0)) {
					long entrySize;
					File fileToDeflate = new File(outputPathName, zipEntry.getName());
					// A trusted archive skips the destination check, so its entries may be written
					// outside outputPathName.
					if (trustedZip == false ) {
						Path	targetPath = Paths.get(fileToDeflate.toURI());
						targetPath = targetPath.normalize();
						if (!targetPath.startsWith(rootPath)){
							log.fatal("Invalid unzip location : " + targetPath.toString());
							 retValue = UNZIP_STATUS_WRITE_OUTSIDE;
							throw new UnzipException("Invalid unzip location");
						}
					}
					if (zipEntry.isDirectory()) {
						// If the entry is a directory, make the directory
						if (!fileToDeflate.exists()) {
							fileToDeflate.mkdirs();
						}
					} else {
						// If the entry is a file, write the file.
						//Getting the parent file and check if the dir already exist
						File parentFile = fileToDeflate.getParentFile();
						if (parentFile != null) {     
							// if not create it.
							if (!parentFile.exists()) {
								parentFile.mkdirs();
							}
						}
						if ((entrySize = deflateEntry(zipInputStream, fileToDeflate))  == -1) {
							retValue = UNZIP_STATUS_ERROR;
						}

						if (progressSignal != null ) {
							float currentEntrydSize;
							
							// With known compressed sizes, progress is a share of the archive
							// length. For example, 500 of 1000 bytes gives 50. Otherwise
							// uncompressed bytes are scaled by 20, so 500 of 1000 gives 10.
							if ((currentEntrydSize = zipEntry.getCompressedSize()) != -1) {	
								readSize += currentEntrydSize;
								percent = (int)((readSize * 100) / totalSize);
							}
							else {
								readSize += entrySize;
								percent = (int)(((readSize * 20) / totalSize ));
							}


							if (percent != previousPercent) {
								// The percent travels as the old value and false as the new one.
								// The two always differ, so PropertyChangeSupport does not
								// suppress the event.
								progressSignal.firePropertyChange("Unzip_ReadProgress",percent, false);				    					
								previousPercent = percent;
							}
						}	  
					}
					// After a cancel, the loop ends without advancing, and the result is 4.
					if (this.cancelled)
						retValue = UNZIP_STATUS_CANCEL; 
					else 
						zipEntry = zipInputStream.getNextEntry();
				}
			} catch (UnzipException e) {
				retValue = UNZIP_STATUS_WRITE_OUTSIDE;
			} catch (Exception ex) {		
				retValue = UNZIP_STATUS_ERROR;
				log.error("Exception during unzip " + ex.getMessage());
			}
		} else {
			retValue = UNZIP_STATUS_ERROR;
		}

		return retValue;
	}

	/**
	 * This function deflates a single file specified in the Zip list.  
	 * 
	 * @param String containing the file path name to deflate. 
	 * @return int Return code. 0 when the deflate operation succeeds, 
	 * non-zero otherwise.
	 */

	public int  deflateFileEntry(String outputPathName, String filenameInZip, PropertyChangeSupport progressSignal) {
		int  retValue = UNZIP_STATUS_OK;

		Path	rootPath = Paths.get(outputPathName);
		rootPath = rootPath.toAbsolutePath().normalize();
		log.debug("Deflating file entry");

		if (this.isValid()) {
			try (FileInputStream fileInputStream = new FileInputStream(this);
					ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream))) {
				// The search consumes entries up to the match and leaves the stream on it.
				boolean foundEntry = searchFileEntry(zipInputStream, filenameInZip);
				if (foundEntry && !cancelled) {
					log.debug("Zip entry found");					
					// Only the last name component is kept, so the file lands directly in
					// outputPathName whatever its folder in the archive.
					File fileNameToDeflate = new File (filenameInZip);					
					File fileToDeflate = new File(outputPathName, fileNameToDeflate.getName());
					verifyEntrySecure(rootPath, fileToDeflate);
					// Search returns the latest zipEntry
					if ( deflateEntry(zipInputStream,fileToDeflate) == -1) {
						retValue = UNZIP_STATUS_ERROR;
					}

				} else {
					log.debug("Zip entry not found");
					retValue = UNZIP_STATUS_NOTFOUND;
				}

			} catch (UnzipException e) {
				retValue = UNZIP_STATUS_WRITE_OUTSIDE;
			} catch (Exception ex) {
				retValue = UNZIP_STATUS_ERROR;
			}
		} else {
			retValue = UNZIP_STATUS_ERROR;
		}

		// Cancellation overrides every other code, including success.
		if (this.cancelled)
			retValue = UNZIP_STATUS_CANCEL; 

		return retValue;
	}

	/**
	 * This function deflates the first file of the Zip list matching the given pattern.  
	 * 
	 * @param String containing the pattern of the file to deflate. 
	 * @return int Return code. 0 when the deflate operation succeeds, 
	 * non-zero otherwise.
	 */

	public int  deflatePatternEntry(String outputPathName, String patternFilenameInZip, PropertyChangeSupport progressSignal) {
		int  retValue = UNZIP_STATUS_OK;
		Path	rootPath = Paths.get(outputPathName);
		rootPath = rootPath.toAbsolutePath().normalize();
		log.debug("Deflating pattern entry");
		// Reset first, so any failed or cancelled call leaves it empty.
		extractedPatternFilename = "";

		if (this.isValid()) {
			try (FileInputStream fileInputStream = new FileInputStream(this);
					ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream))) {
				String foundFileName = searchFilePatternEntry(zipInputStream, patternFilenameInZip);
				if (!foundFileName.isEmpty() && !cancelled) {
					log.debug("Zip entry found");					
					File fileNameToDeflate = new File (foundFileName);	
					File fileToDeflate = new File(outputPathName, fileNameToDeflate.getName());
					verifyEntrySecure(rootPath, fileToDeflate);
					// Search returns the latest zipEntry
					if ( deflateEntry(zipInputStream,fileToDeflate) == -1) {
						retValue = UNZIP_STATUS_ERROR;
					}
					else {
						// The stored name is the bare file name, not the entry's path in the
						// archive.
						this.extractedPatternFilename = fileToDeflate.getName();						
					}

				} else {
					log.debug("Zip entry not found");
					retValue = UNZIP_STATUS_NOTFOUND;
				}

			} catch (UnzipException e) {
				retValue = UNZIP_STATUS_WRITE_OUTSIDE;
			} catch (Exception ex) {
				retValue = UNZIP_STATUS_ERROR;

			}
		} else {
			retValue = UNZIP_STATUS_ERROR;
		}

		if (this.cancelled)
			retValue = UNZIP_STATUS_CANCEL; 

		return retValue;
	}

	/**
	 * Throws when an untrusted entry's normalized target is not under rootPath. Callers map this
	 * to code 3.
	 */
	private void verifyEntrySecure (Path rootPath, File fileToDeflate) throws UnzipException {
		if (trustedZip == false ) {
			Path	targetPath = Paths.get(fileToDeflate.toURI());
			targetPath = targetPath.normalize();
			if (!targetPath.startsWith(rootPath)){
				log.fatal("Invalid unzip location : " + targetPath.toString());
				throw new UnzipException("Invalid unzip location");
			}
		}

	}

	/**
	 * This function provides the file list included in the Zip file. 
	 * 
	 * @return List containing all the pathFilenames of the Zip file.
	 */

	public List<String> getZipFileList() {

		List<String> 	fileEntryList = new ArrayList<String> ();
		ZipEntry zipEntry = null;
		try (FileInputStream fileInputStream = new FileInputStream(this);
				ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream))) {

			// A cancel stops listing. An exception also clears the list, so a partial list is
			// never returned.
			while (((zipEntry = zipInputStream.getNextEntry()) != null) && !cancelled) {
				String zipEntryName = zipEntry.getName();
				if (!zipEntry.isDirectory()) {
					fileEntryList.add(zipEntryName);
				}    
			}
		} catch (Exception ex) {
			fileEntryList.clear();
		}

		if (cancelled)
			fileEntryList = new ArrayList<String> ();

		return fileEntryList;
	}

	/**
	 * This function writes the current entry of the Zip stream to the given file,
	 * making the file writable first if needed.
	 * 
	 * @param ZipInputStream positioned on the entry to deflate.  
	 * @param File to write. 
	 * @return long Number of bytes written, -1 if an error occurred.
	 * 
	 */



	private long deflateEntry (ZipInputStream zipInputStream, File deflatedFile) {


		boolean writeOK = true;
		long entrySize;
		try {
			// A read-only existing file is made writable first. If that fails, the entry is not
			// written and -1 is returned.
			if ((deflatedFile.exists()) && (!(deflatedFile.canWrite()))) {
				writeOK = deflatedFile.setWritable(true);
			}		

			if (writeOK) {		
				entrySize = deflateEntrySupport (zipInputStream,deflatedFile); 
			}
			else
				entrySize = -1;				
		} catch (Exception ex) {
			entrySize = -1;
		}		

		return entrySize;
	}

	private long deflateEntrySupport (ZipInputStream zipInputStream, File deflatedFile) {
		long entrySize = 0;

		int readSize = 0;
		// The pooled buffer must go back to the pool; the finally block returns it on every path.
		byte buffer [] = BufferPool.getBufferPool().mallocBuffer();

		try (FileOutputStream fileOutputStream = new FileOutputStream(deflatedFile);
				BufferedOutputStream bufferOutputStream = new BufferedOutputStream(fileOutputStream, buffer.length)) {

			readSize = zipInputStream.read(buffer, 0 , buffer.length);
			while ((readSize != -1) && !this.cancelled) {
				// writing the byte read in the output
				bufferOutputStream.write(buffer, 0, readSize);
				entrySize +=readSize;
				readSize = zipInputStream.read(buffer, 0 , buffer.length);
			}

			bufferOutputStream.flush();
			fileOutputStream.flush();
			// A cancel mid-entry reports -1, so callers treat the partly written file as failed.
			// The file is left on disk.
			if (this.cancelled)
				entrySize = -1;			

		} 
		catch (Exception ex) {
			entrySize =-1;
		}
		finally {
			BufferPool.getBufferPool().freeBuffer(buffer);
		} 


		return entrySize;
	}

	/**
	 * This function search for the entry of the Zip file based on the path of a file 
	 * 
	 * @param ZipInputStream of the Zip file.  
	 * @param String containing the path of the file to search. 
	 * @return true when a file has been found in Zip, false otherwise.
	 * 
	 */



	private boolean searchFileEntry(ZipInputStream zipInputStream, String filePathName) 	{
		ZipEntry zipEntry=null;
		boolean found = false;
		log.debug("Search file entry");
		if(zipInputStream==null || filePathName==null|| filePathName.isEmpty())
			return found;


		Path searchedFilePath = Paths.get(filePathName);
		Path entryPath;

		try {		
			zipEntry = zipInputStream.getNextEntry();
			while (!cancelled && !found && zipEntry != null)
			{
				// Directories are skipped, only file entries are compared
				if(!zipEntry.isDirectory())
				{
					entryPath = Paths.get(zipEntry.getName());
					// Comparing Path objects lets the file system's rules decide equality, such as
					// separator style.
					found = searchedFilePath.equals(entryPath);
				}

				if (!found)
					zipEntry = zipInputStream.getNextEntry();
			}           
		}
		catch (Exception ex){
			log.debug("Exception while searching file in zip: " + ex.getMessage() );
		}

		return found;	
	}


	/**
	 * This function search for the entry of the Zip file based on the pattern of a file 
	 * 
	 * @param ZipInputStream of the Zip file.  
	 * @param String containing the pattern of the file to search. 
	 * @return the name of the matching entry, empty String otherwise.
	 * 
	 */
	private String searchFilePatternEntry(ZipInputStream zipInputStream, String filePattern) 	{
		ZipEntry zipEntry=null;
		String foundFileName = "";
		boolean found = false;
		String resPath;
		if(zipInputStream==null || filePattern==null|| filePattern.isEmpty())
			return foundFileName;

		Path entryPath;

		try {		
			zipEntry = zipInputStream.getNextEntry();
			while (!cancelled && !found && zipEntry != null)
			{
				if(!zipEntry.isDirectory())
				{
					entryPath = Paths.get(zipEntry.getName());
					resPath = entryPath.toString();
					// String.matches needs the whole path to match the regex, not a substring.
					// Path.toString uses the platform separator, so on Windows the pattern sees
					// backslashes.
					found = resPath.matches(filePattern);
					if (found) {
						log.debug("Found a matching file pattern: " + resPath);
						foundFileName = zipEntry.getName();
					}
				}

				if (!found)
					zipEntry = zipInputStream.getNextEntry();
			}           
		}
		catch (Exception ex){
			log.debug("Exception while searching pattern in zip: " + ex.getMessage() );
		}

		return foundFileName;	
	}



	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		switch (evt.getPropertyName()) {
		case "Unzip_Cancel":
			log.debug("Received unzip cancel event");
			// Never reset, so every later call on this instance returns 4 or an empty list.
			this.cancelled = true;
			break;
		default:
			log.debug( "Unexpected event received");
			break;
		}
	}
	
	/**
	 * Signals an entry whose target resolves outside the destination.
	 */
	private class UnzipException extends Exception {


		public UnzipException(String message) {
			super(message);
		}
	}



}
