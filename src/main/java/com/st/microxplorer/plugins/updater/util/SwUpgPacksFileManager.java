/*
 * Specialises the pack file manager for a software upgrade installer zip. The PDSC description is
 * extracted from a fixed path inside the archive, named after the application software of the
 * user's software type, and cached after the first request. The name getters join the vendor, pack
 * name and latest release version from the parsed PDSC, and give empty strings when it can't be
 * obtained.
 */
package com.st.microxplorer.plugins.updater.util;

import com.st.components.pdscmanager.xml.PdscPackages;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Class which manage the access to the zip files which includes the PDSC information file.
 *  Plug-ins use and frequently ask for those information. 
 *  This class afford code which manage the software upgrade installer files.
 */
public class SwUpgPacksFileManager extends PacksFileManager {
	
	
	private static final Logger LOGGER = LogManager.getLogger(SwUpgPacksFileManager.class.getName());
	
	/** Type of the current software */
	private int updaterType;

	/**
	 *  Create the manager for the given zip package file and the software type of the user preferences.
	 */
	public SwUpgPacksFileManager(UserPreferencesManager userPreferencesManager, FileExtend zipPackFile) {
		super(userPreferencesManager, zipPackFile);
		// Read once here, so a preference change after construction does not change which PDSC
		// name is searched.
		this.updaterType = userPreferencesManager.getSoftwareType();
	}


	/**
	 *  Getter for the pdsc file after extracting it from the zip on request. 
	 *  The getter return the cached version if the pdsc file was already exported.
	 */
	@Override
	public File getPdscFile() {
		// Extraction is tried only once: a failure caches null as well, so later calls return null
		// without trying again.
		if (!pdscFileExtracted) {
			this.pdscFile = extractPdscPackageFromSoftwareUpgInstaller();
			pdscFileExtracted = true;
		}
		return this.pdscFile;
	}
	
	
	/**
	 *  Build the Full Package name from the pdsc file information.
	 */
	@Override
	public String getFullQualifiedPackName() {
		PdscPackages pdsc;
		String fullPackName;
		pdsc = this.getPdscPakage();
		if (pdsc != null) {
			// With vendor V, name P and version 1.2.0 this gives "V.P.1.2.0", the displayable form
			// "V P 1.2.0" and the license name "P.1.2.0".
			fullPackName = pdsc.getPackVendor()+"."+pdsc.getPackName()+"."+pdsc.getLatestReleaseVersion();
		} else {
			// return an empty string for not exist
			fullPackName = "";
		}
		return fullPackName;
	}
	
	
	/**
	 *  Build the displayable Package name from the pdsc file information.
	 */
	@Override
	public String getDisplayablePackName() {
		PdscPackages pdsc;
		String fullPackName;
		pdsc = this.getPdscPakage();
		if (pdsc != null) {
			fullPackName = pdsc.getPackVendor()+" "+pdsc.getPackName()+" "+pdsc.getLatestReleaseVersion();
		} else {
			// return an empty string for not exist
			fullPackName = "";
		}
		return fullPackName;
	}
	
	
	/** 
	 *  Getter for the full name of the license including name and version.
	 */
	@Override
	public String getFullLicenseName()
	{
		PdscPackages pdsc;
		String fullLicenceName;
		pdsc = this.getPdscPakage();
		if (pdsc != null) {
			fullLicenceName = pdsc.getPackName()+"."+pdsc.getLatestReleaseVersion();
		} else {
			// return an empty string for not exist
			fullLicenceName = "";
		}
		return fullLicenceName;	
	}
	
	
	/**
	 *  Extract the PDSC file from the archive package containing the softwareUPg installer. 
	 */
	private File extractPdscPackageFromSoftwareUpgInstaller()
	{
		File pdscFile = null;
		// The pdsc file name is built from the name of the application software.
		if (this.zipPackFile != null && this.zipPackFile.exists() && this.zipPackFile.getName().endsWith(".zip"))
		{
			// Only an existing file with a ".zip" name is searched, and the entry path inside it
			// is fixed under intInstall.
			String swPackName = Utils.getApplicationSoftwareName(this.updaterType);
			String pdscFileName = "intInstall/STMicroelectronics."+swPackName+".pdsc";
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Searching PDSC name : "+pdscFileName);
			}
			pdscFile = this.zipPackFile.deflateEntry(pdscFileName, this.tempDirPathName);
			// The extracted entry is accepted only if it exists as a regular file under
			// tempDirPathName; anything else yields null.
			if (pdscFile != null && pdscFile.exists() && pdscFile.isFile() == true)
			{
				LOGGER.debug("PDSC file extracted.");
			}
			else
			{
				LOGGER.error("Missing pdsc file within SW upgrade installer");
				pdscFile = null;
			}
		} else {
			LOGGER.error("Cannot extract pdsc file from sw installer");
		}
		return pdscFile;
	}
}
