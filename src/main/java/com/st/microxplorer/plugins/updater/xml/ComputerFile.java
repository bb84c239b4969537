/*
 * Keeps an in-memory record of what is installed on one computer: an optional software entry,
 * databases, firmware, snippets and third-party packs. The lists are filled either by readFile,
 * which parses the children of each "Computer" element in an XML file, or by the check…Versions
 * methods, which scan repository folders on disk. After each scan the list is cleared, refilled
 * and sorted in reverse natural order. createFile writes the current state back as a "Computer"
 * document. checkUpdate compares each entry against an UpdaterFile and records update candidates
 * in a CheckUpdatesFile.
 */
package com.st.microxplorer.plugins.updater.xml;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.components.pdscmanager.xml.PdscXmlConstants;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.util.XmlFileManage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements the three constant interfaces so that constants such as CheckUpdate_FWChange and
 * CheckUpdate_TPChange can be used without qualification.
 */
public class ComputerFile implements UpdtXmlConstants, EngineConstants, PdscXmlConstants {

	/** log manager */
	final static Logger log = LogManager.getLogger(ComputerFile.class.getName());
	
	/**
	 * Deepest recursion level for the third-party scan. The root folder is level 0, so folders
	 * down to three levels below the root are searched.
	 */
	private final static int MAX_SCAN_DEPTH = 3;

	/**
	 * Stays null until a compliant Software node is read or setSoftware is called. While it is
	 * null, createFile writes no software node and checkUpdate skips the software check.
	 */
	private Software software;

	/**
	 * Set only by checkDataBaseVersions, from DB packages found directly in the default path.
	 * readFile and a scan's list clearing do not reset it.
	 */
	private DataBase defaultDataBase;	
	/**
	 * Holds the default database, when one was found, together with user databases. After a scan
	 * it is sorted in reverse natural order.
	 */
	private List<DataBase> dataBaseList;

	/**
	 * The firmware, snippet and third-party lists are created once in the constructor and only
	 * cleared afterwards, so they are never null.
	 */
	private List<Firmware> firmwareList;		
	private List<PackComponent> snippetList;	
	private List<PackComponent> thirdPartyList;
	/**
	 * Starts empty. checkDataBaseVersions fills it with the default database's release only while
	 * it is still empty, so a value set earlier through setCurrentDataBaseName is kept.
	 */
	private String currentDataBaseName;
	
	
	/**
	 * Starts with empty lists, no software and no default database, so every getter works before
	 * any read or scan.
	 */
	public ComputerFile() {
		dataBaseList = new ArrayList<DataBase>();
		firmwareList = new ArrayList<Firmware>();
		snippetList = new ArrayList<PackComponent>();
		thirdPartyList = new ArrayList<PackComponent>();
		software = null;
		defaultDataBase = null;
		currentDataBaseName = "";
	} // end of costructor()

	
	/**
	 * Returns false when the path is null or empty or the XML cannot be opened. Otherwise it
	 * returns the result of readFileInformations, which is always true.
	 */
	public boolean readFile(String filePathName) {
		boolean retStatus = false;
		
		if ((filePathName != null) && !filePathName.isEmpty()) {
			// Clears the previous contents so entries from an earlier file or scan do not mix with
			// the new ones. defaultDataBase and currentDataBaseName are left untouched.
			this.software=null;
			this.dataBaseList.clear();
			this.firmwareList.clear();
			this.snippetList.clear();
			this.thirdPartyList.clear();
			
			XmlFileManage xmlFileManage = new XmlFileManage();
			if(xmlFileManage.openXml(filePathName)) {
				retStatus = readFileInformations(xmlFileManage.getDocument());
				// Closed only after the document has been fully walked, because the parsed nodes
				// come from this manager's document.
				xmlFileManage.closeXml();
			} // end of if
		} // end of if
		return retStatus;
	} // end of readFile()

	
	/**
	 * Builds a new XML file from the current state. It returns false for a null or empty path or
	 * when creation fails; otherwise it returns what closeXml reports.
	 */
	public boolean createFile(String filePathName) {
		boolean retStatus = false;

		if ((filePathName != null) && !filePathName.isEmpty()) {
			XmlFileManage xmlFileManage = new XmlFileManage();
			
			retStatus = xmlFileManage.createXml(filePathName, "1.0");
			if(retStatus) {
				// The root name "Computer" is the tag that readFileInformations searches for, so a
				// file written here can be read back.
				xmlFileManage.setRoot("Computer", "");
				xmlFileManage.setRootAttributes("", "", "2.0");
				if(this.software != null) {
					Node node = this.software.addNode(xmlFileManage.getDocument());
					xmlFileManage.getRoot().appendChild(node);
				} // end of if
				// Children are appended in a fixed order: software first, then databases,
				// firmware, snippets and third parties, each in current list order.
				this.addDatabaseNodes(xmlFileManage);
				this.addFirmwareNodes(xmlFileManage);
				this.addSnippetNodes(xmlFileManage);
				this.addThirdPartyNodes(xmlFileManage);

				
				xmlFileManage.saveRoot();
				retStatus = xmlFileManage.closeXml();
			}
		}
		return retStatus;
	}
	
	
	public Software getSoftware() {
		return software;
	} // end of getSoftware()
	

	public void setSoftware(Software software) {
		this.software=software;
	} // end of setSoftware()
	

	/**
	 * Returns an empty string rather than null when no software is recorded.
	 */
	public String getCurrentSoftwareVersion() {
		String softVersion;
		if(software!= null) {
			softVersion = software.getReleaseVersion();
		}
		else {
			 softVersion = "";
		}
		return softVersion;
	} // end of getCurrentSoftwareVersion()


	/**
	 * Returns the default database's release name, or "" when no scan has found a default
	 * database. The same value is returned by getDefaultDataBaseName.
	 */
	public String getDefaultDataBaseRelease() {
		String defRelease = "";
		if(defaultDataBase != null) {
			defRelease = defaultDataBase.getReleaseName();
		}
		return defRelease;
	} // end of getDefaultDataBaseRelease()


	/**
	 * Returns 0 when there is no default database, so callers cannot tell that case apart from a
	 * database whose release number is 0.
	 */
	public long getDefaultDataBaseReleaseNumber() {
		long defReleaseNumber = 0;
		if(defaultDataBase != null) {
			defReleaseNumber = defaultDataBase.getReleaseNumber();
		}
		return defReleaseNumber;
	} // end of getDefaultDataBaseReleaseNumber()

	
	public void setCurrentDataBaseName(String currentReleaseName) {
		currentDataBaseName = currentReleaseName;
	} // end of setCurrentDataBaseName()

	
	public String getCurrentDataBaseName() {
		return currentDataBaseName;
	} // end of getCurrentDataBaseName()


	public String getDefaultDataBaseName() {
		String defDbName = "";
		if(defaultDataBase != null) {
			defDbName = defaultDataBase.getReleaseName();
		}
		return defDbName;
	} // end of getDefaultDataBaseName()


	public int sizeOfFirmwareList() {
		return this.firmwareList.size();
	} // end of sizeOfFirmwareList()
	
	
	/**
	 * Sorts in descending order of Firmware's natural ordering. Each scan calls this, so index 0
	 * is the greatest entry.
	 */
	public void sortFirmwareList() {
		Collections.sort(this.firmwareList, Collections.reverseOrder());
	} // end of sortFirmwareList()
	
	
	public void addFirmware(Firmware clFirmware) {
		this.firmwareList.add(clFirmware);
	} // end of addFirmware()

	
	/**
	 * Returns null instead of throwing when the index is outside 0..size-1.
	 */
	public Firmware getFirmware(int index) {
		if((index >= 0) && (index < this.firmwareList.size())) {
			return this.firmwareList.get(index);
		}
		return null;
	} // end of getFirmware()


	/**
	 * Returns the first entry whose release name or patch name equals the argument. Unlike
	 * getFirmware(String), it does not check whether the patch name is empty.
	 */
	public Firmware getFirmwareLegacy(String release) {
		Firmware firmware = null;
		String foundRelease;
		String foundPatch;
		
		for(int index = 0 ; (index < this.firmwareList.size()) && (firmware == null) ; index++) {
			foundRelease = firmwareList.get(index).getReleaseName();
			foundPatch = firmwareList.get(index).getPatchName();
			if(foundRelease.equals(release) || foundPatch.equals(release)) {
				firmware = firmwareList.get(index);				
			}
		}
		return firmware;
	} // end of getFirmwareLegacy()

	
	/**
	 * Matches either an unpatched entry whose release equals the argument, or an entry on the base
	 * release whose patch equals the argument. A null release throws, and an empty one returns
	 * null.
	 */
	public Firmware getFirmware(String release) {
		Firmware retFirmware = null;
		Firmware loopFirmware;
		String foundRelease;
		String foundPatch;
		int index = 0;
		int fwListSize = this.firmwareList.size();
		int stringPos;
		String releaseOnly;
		
		if(!release.isEmpty()) {
			stringPos = release.lastIndexOf('.');
			try {
				// Derives the base release by replacing the last dotted field with 0 and carrying
				// over any RC suffix. "4.2.1" gives "4.2.0"; "4.2.1RC2" gives ".1RC2" as the
				// suffix, and "RC" at index 2 adds "RC2", giving "4.2.0RC2".
				releaseOnly = release.substring(0, stringPos)+".0";
				String rcSuffix = release.substring(stringPos);
				stringPos = rcSuffix.lastIndexOf("RC");
				if(stringPos != -1)	releaseOnly += rcSuffix.substring(stringPos);
			}
			catch(Exception e) {
				releaseOnly = "";
			}				
			while((index < fwListSize) && (retFirmware == null)) {
				loopFirmware = this.firmwareList.get(index);
				foundRelease = loopFirmware.getReleaseName();
				foundPatch = loopFirmware.getPatchName();
				// With release "4.2.1", an entry with release "4.2.1" and no patch matches, and so
				// does an entry with release "4.2.0" and patch "4.2.1". The first matching entry
				// in list order is returned.
				if((foundRelease.equals(release) && foundPatch.isEmpty()) ||
						(foundRelease.equals(releaseOnly) && foundPatch.equals(release))) {
					retFirmware = loopFirmware;				
				}
				index++;
			} // end of loop
		}
		return retFirmware;
	} // end of getFirmware()

	

	/**
	 * Looks for an entry whose release and patch names both equal those of the argument. A null
	 * argument returns null.
	 */
	public Firmware getFirmware(Firmware firmware) {
		Firmware foundFirmware= null;
		String releaseName;
		String patchName;
		int index = 0;
		
		if(firmware != null) {
			releaseName = firmware.getReleaseName();
			patchName = firmware.getPatchName();

			while((index < this.firmwareList.size()) && (foundFirmware == null)) {
				if(firmwareList.get(index).getReleaseName().equals(releaseName) 
						&& firmwareList.get(index).getPatchName().equals(patchName)) {
					foundFirmware = firmwareList.get(index);
				}
				index++;
			}
		}		
		return foundFirmware;
	} // end of getFirmware()
	

	/**
	 * Returns 1 when searchRelease is installed, either as an unpatched release or as a patch.
	 * Returns 2 when oldDownloadMode is set and the same base release carries a patch that sorts
	 * above searchRelease. Returns 0 otherwise. The first entry giving a non-zero value decides.
	 */
	public int checkFirmwareRelease(String searchRelease, boolean oldDownloadMode) {
		Firmware loopFirmware;
		String releaseName;
		String patchName;
		int index = 0;
		int retValue = 0;
		int stringPos; 
		String rcSuffix;
		
		// searchRelease must contain a '.'; otherwise substring(0, -1) throws. The base release is
		// derived the same way as in getFirmware(String).
		stringPos= searchRelease.lastIndexOf('.');
		String releaseOnly = searchRelease.substring(0, stringPos)+".0";
		rcSuffix = searchRelease.substring(stringPos);
		stringPos = rcSuffix.lastIndexOf("RC");
		if(stringPos != -1) {
			releaseOnly += rcSuffix.substring(stringPos);
		}
		int listSize = this.firmwareList.size();
		
		while((index < listSize) && (retValue == 0)) {
			loopFirmware = this.firmwareList.get(index);
			releaseName = loopFirmware.getReleaseName();
			patchName = loopFirmware.getPatchName();
			if(((patchName.isEmpty()) && releaseName.equals(searchRelease)) || 
					(patchName.equals(searchRelease))) {
				retValue = 1; 
			}
			else if(oldDownloadMode && releaseName.equals(releaseOnly) &&
					(patchName.compareTo(searchRelease)>0)) {				
				// Patch names are compared as strings, not numbers. For a search of "4.2.1", an
				// entry with release "4.2.0" and patch "4.2.3" yields 2.
				retValue =  2;
			}
			index++;
		} // end of loop
		
		return retValue;
	} // end of checkFirmwareRelease()


	/**
	 * Tells whether the firmware needed as a prerequisite for searchRelease is present. Like
	 * checkFirmwareRelease, it requires at least one '.' in searchRelease.
	 */
	public boolean checkFirmwarePrereqRelease(String searchRelease) {
		Firmware loopFirmware;
		String releaseName;
		String patchName;
		int index = 0;
		boolean prerequisiteOk = false;		
		int stringPos; 
		String rcSuffix;
		
		stringPos= searchRelease.lastIndexOf('.');
		String releaseOnly = searchRelease.substring(0, stringPos)+".0";
		rcSuffix = searchRelease.substring(stringPos);
		stringPos = rcSuffix.lastIndexOf("RC");
		if(stringPos != -1) {
			releaseOnly += rcSuffix.substring(stringPos);
		}
		
		// A base release such as "4.2.0" is accepted without looking at the list. Only patches
		// need their base release to be installed.
		if(searchRelease.equals(releaseOnly)) {
			prerequisiteOk = true;
		}
		else {
			int listSize = this.firmwareList.size();
			
			while((index < listSize) && !prerequisiteOk) {
				loopFirmware = this.firmwareList.get(index);
				releaseName = loopFirmware.getReleaseName();
				patchName = loopFirmware.getPatchName();
				// Entries on another base release are ignored. For a search of "4.2.3", an entry
				// with release "4.2.0" and patch "4.2.1" passes because "4.2.1" sorts before
				// "4.2.3". An entry with patch "4.2.5" does not pass.
				if(releaseName.equals(releaseOnly)) {
					// search for present release without patch or patch < prequisite patch
					if(patchName.isEmpty() || (patchName.compareTo(searchRelease)<0)) {
						prerequisiteOk = true;
					}										
				}
				index++;
			} // end of loop			
		}
				
		return prerequisiteOk;
	} // end of checkFirmwarePrereqRelease()


	/**
	 * Returns the internal list itself, so changes made by the caller change this object.
	 */
	public List<Firmware> getFirmwareList() {
		return this.firmwareList;
	} // end of getFirmwareList()
	
	
	/**
	 * Starts from "" so any non-empty release of the family beats it. Returns null when no entry
	 * has that family. "Latest" means greatest by string comparison.
	 */
	public Firmware latestReleaseFirmware(String familly) {
		Firmware firmware = null;
		String release = "";
		
		for(Firmware firmwareLoop : firmwareList) {
			if(firmwareLoop.getFamily().equals(familly)) {
				if(firmwareLoop.getReleaseName().compareTo(release)> 0) {
					firmware = firmwareLoop;
					release = firmware.getReleaseName();
				}
			} // end of if familly
		} // end of loop
		return firmware;
	} // end of latestReleaseFirmware()


	/**
	 * Rebuilds the firmware list from the package files found one folder level below
	 * repositoryPathName. If the root is missing, the list ends up empty.
	 */
	public void checkFirmwareVersions(String repositoryPathName) {

		if(log.isDebugEnabled()) log.debug("checkFirmwareVersions ");
		if(log.isTraceEnabled()) log.trace("Repository : "+repositoryPathName);

		String fwInstallPath;
		long fwReleaseVersion;
		long fwpatchVersion;

		// A single PackageFile is reused. Each readFile call loads the next file before its type
		// is checked.
		PackageFile currPackage = new PackageFile();
		File[] folderList;
		File[] packageList;
		
		this.firmwareList.clear();
		File folderRoot = new File(repositoryPathName);
		if(folderRoot.exists() && folderRoot.isDirectory()) {
			// search sub-folder list 
			folderList = folderRoot.listFiles(Utils.FOLDER_FILTER);
			if(folderList != null) {
				for(File subFolder: folderList) {
					// The subfolder, not the package file, becomes the install path of every
					// firmware found in it.
					fwInstallPath = subFolder.getAbsolutePath();
					
					packageList = subFolder.listFiles(Utils.PACKAGE_FILTER);
					if(packageList != null) {
						for(File clFile: packageList) {
							currPackage.readFile(clFile.getAbsolutePath());
							if(currPackage.getPackageType().equals("FW")) {
								Firmware fw;
								PackDescription packDescription = currPackage.getPackDescription();
									fwReleaseVersion = packDescription.getReleaseNumber();
									fwpatchVersion = packDescription.getPatchNumber();
									
									// A release or patch number of -1 rejects the package. Such
									// packages are logged and left out of the list.
									if((fwReleaseVersion != -1)  && (fwpatchVersion != -1)) {
									fw = new Firmware(packDescription, fwInstallPath);
										addFirmware(fw);
									} // end of if
									else log.debug("Invalid Firmware version.");
								} // end of if firmware package
							} // end of for package file
						} // end of if
					} // end of for subfolder
				} // end if
		} // end of if
		// Sorts even when nothing was found, so the list is always in reverse natural order after
		// a scan.
		this.sortFirmwareList();
	}	// end of checkFirmwareVersions()


// ===================================================================================================
// snippet service/getters
// ===================================================================================================
	public int sizeOfSnippetList() {
		return this.snippetList.size();
	} // end of sizeOfSnippetList()
	
	
	/**
	 * Sorts in descending order of PackComponent's natural ordering, the same ordering used for
	 * third parties.
	 */
	public void sortSnippetList() {
		Collections.sort(this.snippetList, Collections.reverseOrder());
	} // end of sortSnippetList()
	
	
	public void addSnippet(PackComponent snippet) {
		this.snippetList.add(snippet);
	} // end of addSnippet()

	
	public PackComponent getSnippet(int index) {
		if((index >= 0) && (index < this.snippetList.size())) {
			return this.snippetList.get(index);
		}
		return null;
	} // end of getSnippet()


	/**
	 * Returns the first snippet whose release name or patch name equals the argument, or null when
	 * none does.
	 */
	public PackComponent getSnippet(String release) {
		PackComponent snippet = null;
		String foundRelease;
		String foundPatch;
		
		for(int index = 0 ; (index < this.snippetList.size()) && (snippet == null) ; index++) {
			foundRelease = snippetList.get(index).getReleaseName();
			foundPatch = snippetList.get(index).getPatchName();
			if(foundRelease.equals(release) || foundPatch.equals(release)) {
				snippet = snippetList.get(index);				
			}
		}
		return snippet;
	}// end of getSnippet()
	
	
	/**
	 * Returns 1 when searchRelease equals a snippet's release or patch. Returns 2 when a snippet
	 * on the same base release has a patch that sorts above it. Returns 0 otherwise. The first
	 * non-zero result stops the loop.
	 */
	public int checkSnippetRelease(String searchRelease) {
		PackComponent loopSnippet;
		String releaseName;
		String patchName;
		int index = 0;
		int retValue = 0;
		// Unlike the firmware checks, no RC suffix is carried over: "4.2.1RC2" becomes "4.2.0". A
		// release without a '.' makes substring throw.
		String releaseOnly= searchRelease.substring(0, searchRelease.lastIndexOf('.'))+".0";
		

		while((index < this.snippetList.size()) && (retValue == 0)) {
			loopSnippet = this.snippetList.get(index);
			releaseName = loopSnippet.getReleaseName();
			patchName = loopSnippet.getPatchName();
			if(releaseName.equals(searchRelease) || patchName.equals(searchRelease)) {
				retValue = 1;
			}
			else if(releaseName.equals(releaseOnly) && (patchName.compareTo(searchRelease)> 0)) {
				retValue = 2;
			}
			index++;
		} // end of loop			
		return retValue;
	}// end of checkSnippetRelease()


	public List<PackComponent> getSnippetList() {
		return this.snippetList;
	} // end of getSnippetList()
	
	
	/**
	 * Works the same way as latestReleaseFirmware: string comparison, and null when the family is
	 * absent.
	 */
	public PackComponent latestReleaseSnippet(String familly) {
		PackComponent snippet = null;
		String release = "";
		
		for(PackComponent snippetLoop : snippetList) {
			if(snippetLoop.getFamily().equals(familly)) {
				if(snippetLoop.getReleaseName().compareTo(release)> 0) {
					snippet = snippetLoop;
					release = snippet.getReleaseName();
				}
			} // end of if familly
		} // end of loop
		return snippet;
	} // end of latestReleaseSnippet()


	/**
	 * Rebuilds the snippet list from "SP" packages one folder level below the root. No install
	 * path is recorded, and no version check is made.
	 */
	public void checkSnippetVersions(String repositoryPathName) {
		PackageFile currPackage = new PackageFile();
		File[] folderList;
		File[] packageList;
		
		this.snippetList.clear();
		File folderRoot = new File(repositoryPathName);
		if(folderRoot.exists() && folderRoot.isDirectory()) {
			// search sub-folder list 
			folderList = folderRoot.listFiles(Utils.FOLDER_FILTER);
			if(folderList != null) {
				for(File subFolder: folderList) {
					packageList = subFolder.listFiles(Utils.PACKAGE_FILTER);
					if(packageList != null) {
						for(File clFile: packageList) {
							currPackage.readFile(clFile.getAbsolutePath());
							if(currPackage.getPackageType().equals("SP")) {
								addSnippet(new PackComponent(currPackage.getPackDescription()));
							} // end of if snippet package
						} // end of for package file
					} // end of if
				} // end for subfolder
			} // end if
		} // end of if
		this.sortSnippetList();
	}	// end of checkSnippetVersions()


// ===================================================================================================
// thirdParty service/getters
// ===================================================================================================
	public int sizeOfThirdPartyList() {
		return this.thirdPartyList.size();
	} // end of sizeOfThirdPartyList()
	
	
	public void sortThirdPartyList() {
		Collections.sort(this.thirdPartyList, Collections.reverseOrder());
	} // end of sortThirdPartyList()
	
	
	public void addThirdParty(PackComponent thirdParty) {
		this.thirdPartyList.add(thirdParty);
	} // end of addThirdParty()

	
	public PackComponent getThirdParty(int index) {
		if((index >= 0) && (index < this.thirdPartyList.size())) {
			return this.thirdPartyList.get(index);
		}
		return null;
	} // end of getThirdParty()


	/**
	 * Returns the first third party, in current list order, that the dependency accepts by vendor,
	 * name and release version. Returns null when none does.
	 */
	public PackComponent getSolvingPack(PackageDependency packageDependency) {
		PackComponent solvingPack = null;
		
		for(PackComponent loopPack: this.thirdPartyList) {
			if(packageDependency.isResolvedBy(loopPack.getPackVendor(),
					loopPack.getPackName(),
					loopPack.getReleaseVersion())) {
				solvingPack = loopPack;
				break;
			} // end if
		} // end of loop
		return solvingPack;
	} // end of getSolvingPack()


	/**
	 * Matches an installed pack whose release or patch name equals the candidate's release name.
	 * An empty name or vendor on either side acts as a wildcard, so a candidate with both fields
	 * empty matches on release alone.
	 */
	public PackComponent getThirdParty(PackComponent packComponent) {
		PackComponent thirdParty = null;
		PackComponent packLoop;		
		String name;
		String vendor;
		String release;
		String packName;
		String packVendor;
		int index = 0;
		
		if(packComponent != null) {
			name = packComponent.getPackName();
			vendor= packComponent.getPackVendor();
			release = packComponent.getReleaseName();

			while((index < this.thirdPartyList.size()) && (thirdParty == null)) {
				packLoop = thirdPartyList.get(index);
				if(packLoop.getReleaseName().equals(release) ||
						packLoop.getPatchName().equals(release)) {

					packName = packLoop.getPackName();
					packVendor = packLoop.getPackVendor();
					if((packName.isEmpty() || name.isEmpty() || packName.equals(name))&&
							(packVendor.isEmpty() || vendor.isEmpty()|| packVendor.equals(vendor))) {
						thirdParty = packLoop;
					}
				}
				index++;
			}
		} // end of if
		return thirdParty;
	} // end of getThirdParty()

	
	/**
	 * Returns only 1 or 0. Vendor and name must match exactly. The pack's patch name is compared
	 * when it has one; otherwise its release name is compared.
	 */
	public int checkThirdPartyRelease(String searchVendor, String searchName, String searchRelease) {
		PackComponent loopPack;
		String release;
		int index = 0;
		int retValue = 0;
		int listSize = this.thirdPartyList.size();

		while((index < listSize) && (retValue == 0)) {
			loopPack = this.thirdPartyList.get(index);
			if(searchVendor.equals(loopPack.getPackVendor()) && 
					searchName.equals(loopPack.getPackName())) {
				release = loopPack.getPatchName();
				if(release.isEmpty()) release = loopPack.getReleaseName();
				if(searchRelease.equals(release)) {
					retValue = 1; 
				}
			} // end of if
			index++;
		} // end of loop
		return retValue;
	} // end of checkThirdPartyRelease()


	/**
	 * An empty vendor returns every third party. A new list is built on each call, so changing it
	 * does not touch this object.
	 */
	public List<PackComponent> getThirdPartyPackList(String vendor) {
		List<PackComponent> packList = new ArrayList<PackComponent>();
		String packVendor;
		
		for(PackComponent pack: this.thirdPartyList) {
			packVendor = pack.getPackVendor();
			if(vendor.isEmpty() || vendor.equals(packVendor)) {
				packList.add(pack);
			}				
		}
		return packList;
	}
	

	/**
	 * Returns one displayable name per third party, in list order, including any duplicates.
	 */
	public List<String> getThirdPartyNameList() {
		List<String> thirdPartyNameList =new ArrayList<String>();
		
		for(PackComponent pack: this.thirdPartyList) {
			thirdPartyNameList.add(pack.getDisplayableName());
		}
		return thirdPartyNameList;
	}
	

	/**
	 * Clears the list before the recursive scan and sorts it afterwards. The private overload only
	 * appends.
	 */
	public void checkThirdPartyVersions(String thirdPartiesRepositoryPathName) {
		this.thirdPartyList.clear();
		this.checkThirdPartyVersions(thirdPartiesRepositoryPathName, 0);
		this.sortThirdPartyList();
	}	// end of checkThirdPartyVersions()


	/**
	 * Treats a folder as a pack when it holds a pdscpackage file, or otherwise a .pdsc file.
	 * Descends into subfolders only when no pack was taken at this level and depth is below
	 * MAX_SCAN_DEPTH.
	 */
	private void checkThirdPartyVersions(String repositoryPathName, int depth) {
		boolean found = false;
		String tpInstallPath;
		UpdaterFile updaterFile;
		PdscPackages pdscPack;
		PackComponent packComponent;
		File folderRoot;
		File[] fileList;
		
		
		folderRoot = new File(repositoryPathName);
		if(folderRoot.exists() && folderRoot.isDirectory()) {
			// search pdscpackage.xml file 
			fileList = folderRoot.listFiles(Utils.PDSC_PACKAGE_FILTER);
			// Only the first file returned by listFiles is used, and listFiles gives no order
			// guarantee.
			if((fileList != null) && (fileList.length != 0)) {
				tpInstallPath = folderRoot.getAbsolutePath();

				updaterFile = new UpdaterFile();
				if(updaterFile.readFile(fileList[0].getAbsolutePath())) {
					// found becomes true as soon as the file lists at least one third party, even
					// if the directory check below rejects it. Either way, the scan does not
					// descend further from this folder.
					found = !updaterFile.getThirdPartyList().isEmpty();
					if(found) {
						packComponent = updaterFile.getThirdPartyList().get(0);
						// For a pack to be accepted, its install folder must be laid out as
						// vendor/name/version.
						if(checkPackInstallationDirectory(tpInstallPath, packComponent)) {
							packComponent.setPackageType("TP");
							packComponent.setInstallPath(tpInstallPath);
							addThirdParty(packComponent);
						}
						else {
							log.warn("Pack skipped since not installed in expected folder : " + tpInstallPath);
						}
					}
				} // end of if readFile pdscpackage.xml
			} // end of if
			else {
				// search .pdsc file 
				fileList = folderRoot.listFiles(Utils.PDSC_FILTER);
				// This fallback runs only when no pdscpackage file exists at this level.
				if((fileList != null) && (fileList.length != 0)) {
					tpInstallPath = folderRoot.getAbsolutePath();
	
					pdscPack = new PdscPackages();
					pdscPack.readFile(fileList[0].getAbsolutePath(), 2);
					// A .pdsc file that PackComponent rejects with IllegalArgumentException is
					// skipped. The scan may then continue into the subfolders.
					try {
						packComponent = new PackComponent(pdscPack, null, null);
					}
					catch(IllegalArgumentException ex) {
						packComponent = null;
					}
					if(packComponent != null) {
						if(checkPackInstallationDirectory(tpInstallPath, packComponent)) {
							packComponent.setPackageType("TP");
							packComponent.setInstallPath(tpInstallPath);
							addThirdParty(packComponent);
							found = true;
							
							// Writes a pdscpackage.xml beside the .pdsc file, so the next scan of
							// this folder takes the first branch.
							updaterFile = new UpdaterFile();
							updaterFile.addThirdParty(packComponent);
							updaterFile.createFile(fileList[0].getParent()+"/pdscpackage.xml");
						}
						else {
							log.warn("Pack skipped since not installed in expected folder : " + tpInstallPath);
						}
					}
				}
			}
			
			// With a layout of root/VendorA/PackB/1.2.0, the version folder is reached at depth 3.
			// That is the last level scanned, because depth 3 is not below MAX_SCAN_DEPTH.
			if(!found && (depth<MAX_SCAN_DEPTH)) {
				// search sub-folder list 
				fileList = folderRoot.listFiles(Utils.FOLDER_FILTER);
				if(fileList != null) {
					for(File clSubFolder: fileList) {
						checkThirdPartyVersions(clSubFolder.getAbsolutePath(), depth+1);
					}
				}
			}
		}
	} // end of checkThirdPartyVersions()
	


// ===================================================================================================
// Database service/getters
// ===================================================================================================
	public int sizeOfDataBaseList() {
		return this.dataBaseList.size();
	} // end of sizeOfDataBaseList()
	
	
	public void sortDataBaseList() {
		Collections.sort(this.dataBaseList, Collections.reverseOrder());
	} // end of sortDataBaseList()
	
	
	public void addDataBase(DataBase dataBase) {
		this.dataBaseList.add(dataBase);
	} // end of addDataBase()

	
	public DataBase getDataBase(int index) {
		if((index >= 0) && (index < this.dataBaseList.size())) {
			return this.dataBaseList.get(index);
		}
		return null;
	} // end of getDataBase()


	/**
	 * Compares release names only. Returns the first match, or null.
	 */
	public DataBase getDataBase(String release) {
		DataBase dataBase = null;
		String foundRelease;
		
		for(int index = 0 ; (index < this.dataBaseList.size()) && (dataBase == null) ; index++) {
			foundRelease = dataBaseList.get(index).getReleaseName();
			if(foundRelease.equals(release)) {
				dataBase = dataBaseList.get(index);				
			}
		}
		return dataBase;
	} // end of getDataBase()
	
	
	/**
	 * Rebuilds the database list from two sources. The first is package files placed directly in
	 * defaultPath. The second is package files two folder levels below userDbRootPath, in a
	 * version folder and then a subfolder.
	 */
	public void checkDataBaseVersions(String defaultPath, String userDbRootPath) {
		PackageFile currPackage = new PackageFile();
		File folderRoot;
		File[] folderList;
		File[] subFolderList;
		File[] packageList;
		
		this.dataBaseList.clear();
		folderRoot = new File(defaultPath);
		if(folderRoot.exists() && folderRoot.isDirectory()) {
			packageList = folderRoot.listFiles(Utils.PACKAGE_FILTER);
			if(packageList != null) {
				for(File clFile: packageList) {
					currPackage.readFile(clFile.getAbsolutePath());
					if(currPackage.getPackageType().equals("DB")) {
						// Each DB package in the default path overwrites defaultDataBase and is
						// added to the list. With several such packages, the last one listed is
						// kept as default.
						this.defaultDataBase = new DataBase(currPackage.getPackDescription());
						this.dataBaseList.add(defaultDataBase);
						// The current name is filled only when it is empty, so a name chosen
						// earlier survives a rescan.
						if(currentDataBaseName.isEmpty()) currentDataBaseName = defaultDataBase.getReleaseName();
					} // end of if database package
				} // end of for package file
			} // end of if
		} // end of if
		
		
		folderRoot = new File(userDbRootPath);
		if(folderRoot.exists() && folderRoot.isDirectory()) {
			// search version folder list 
			folderList = folderRoot.listFiles(Utils.FOLDER_FILTER);
			if(folderList != null) {
				for(File versionFolder: folderList) {
					subFolderList = versionFolder.listFiles(Utils.FOLDER_FILTER);
					if(subFolderList != null) {
						for(File subFolder: subFolderList) {
							packageList = subFolder.listFiles(Utils.PACKAGE_FILTER);
							if(packageList != null) {
								for(File currFile: packageList) {
									currPackage.readFile(currFile.getAbsolutePath());
									if(currPackage.getPackageType().equals("DB")) {
										this.dataBaseList.add(new DataBase(currPackage.getPackDescription()));
									} // end of if database package
								} // end of for package file
							} // end of if
						} // end for subfolder
					} // end if
				} // end for version folder
			} // end of if
		} // end if
		// After sorting, the default database can be at any index, because it is ordered together
		// with the user databases.
		this.sortDataBaseList();
	}	// end of checkDataBaseVersions()


	/**
	 * Returns the bitwise OR of all software, firmware and third-party update flags found. Each
	 * installed item's old candidate is removed from checkUpdateFile before it is checked again,
	 * so only current candidates remain.
	 */
	public int checkUpdate(UpdaterFile packages, CheckUpdatesFile checkUpdateFile) {
		int retSoft = 0;
		int tmpRetSoft;
		int retFirmware = 0;
		int retThirdParties = 0;

		if(this.software != null) {
			if(log.isTraceEnabled()) log.trace("Removing SW from checkUpdates : "+ this.software.getReleaseName());
			checkUpdateFile.removeSoftware(this.software.getReleaseName());
			
			if(log.isTraceEnabled()) log.trace("Checking update for Software: "+ this.software.getReleaseName());
			// Clears the software's check state before comparing, because the results are
			// accumulated across every software entry in packages.
			this.software.clearCheckUpdate();
			
			for(Software softwareLoop : packages.getSoftwareList()) {
				tmpRetSoft = this.software.checkUpdate(softwareLoop);
				switch (tmpRetSoft) {
				case CheckUpdate_SWChange :
					if(log.isTraceEnabled()) log.trace("Found Software release candidate for update : "+ this.software.getReleaseUpdate());
					checkUpdateFile.addSoftware(this.software.getReleaseUpdate());
					break;
					
				case CheckUpdate_SWPatch :
					if(log.isTraceEnabled()) log.trace("Found Software patch candidate for update : "+ this.software.getPatchUpdate());
					checkUpdateFile.addSoftware(this.software.getPatchUpdate());
					break;
					
				default:
					if(log.isTraceEnabled()) log.trace("No Software candidate for update ");
					break;
				}
				// The flags from every software entry are ORed, so one call can report both a
				// release change and a patch.
				retSoft |= tmpRetSoft;
			} // end of loop
		}
		
		for(Firmware firmware : this.firmwareList) {
			if(log.isTraceEnabled()) log.trace("Checking update for firmware: "+ firmware.getReleaseName());			
			// Firmware entries are keyed by release name in checkUpdateFile. The removal drops a
			// candidate left over from an earlier check.
			checkUpdateFile.removeFirmware(firmware.getReleaseName());
			firmware.clearCheckUpdate();
			int checkValue = 0;
			
			
			// Firmware.checkUpdate ORs each result into the firmware's own value and returns it,
			// so after the loop checkValue holds the flags of every entry. Bit 4 marks a release
			// update and bit 0x20 a patch update.
			for(Firmware firmwareLoop : packages.getFirmwareList()) {
				checkValue  = firmware.checkUpdate(firmwareLoop);
			}
			
			// A release candidate is reported only when that release is not already installed, so
			// installed firmware is never offered again.
			if(((checkValue&CheckUpdate_FWChange) == CheckUpdate_FWChange) && !searchReleaseFirmware(firmware.getReleaseUpdate())) {
				retFirmware |= CheckUpdate_FWChange;
				if(log.isTraceEnabled()) log.trace("Found firmware release candidate for update : "+ firmware.getReleaseUpdate());
				checkUpdateFile.addFirmware(firmware.getReleaseUpdate());
			}
			if(((checkValue&CheckUpdate_FWPatch) == CheckUpdate_FWPatch) && !searchPatchFirmware(firmware.getPatchUpdate())) {
				retFirmware |= CheckUpdate_FWPatch;
				if(log.isTraceEnabled()) log.debug("Found firmware patch candidate for update : "+ firmware.getPatchUpdate());
				checkUpdateFile.addFirmware(firmware.getPatchUpdate());
			}
		} // end of loop
		
		
		PackComponent packLoop;
		PackComponent tpPack;
		PackComponent updPack;
		List<PackComponent> updaterTPList = packages.getThirdPartyList();
		int updaterTPListSize = updaterTPList.size();

		for(int tpListId=0; tpListId<this.thirdPartyList.size(); tpListId++) {
			tpPack = this.thirdPartyList.get(tpListId);

			if(log.isTraceEnabled()) log.trace("Checking update for thirdparty: "+ tpPack.getDisplayableName());			
			checkUpdateFile.removeThirdParty(tpPack.getDisplayableName());
			tpPack.clearCheckUpdate();
			
			int checkValue = 0;
			int index = 0;
			// Unlike the firmware loop, this loop stops at the first updater pack that gives a
			// non-zero result.
			while ((index<updaterTPListSize) && (checkValue == 0)) {
				packLoop=updaterTPList.get(index++);
				checkValue |= tpPack.checkUpdate(packLoop);				
			}
			// The update is reported only when getThirdParty finds no installed pack matching the
			// update component's release, name and vendor.
			if(((checkValue&CheckUpdate_TPChange) == CheckUpdate_TPChange) &&
					(this.getThirdParty(tpPack.getReleaseUpdateComponent()) == null)) {
				retThirdParties |= CheckUpdate_TPChange;
				updPack = tpPack.getReleaseUpdateComponent();
				if(log.isTraceEnabled()) log.trace("Found thirdparty release candidate for update : "+ updPack.getDisplayableName());
				checkUpdateFile.addThirdParty(updPack.getDisplayableName());
			}
			
		} // end of loop
		
		return retSoft | retFirmware | retThirdParties;
	} // end of checkUpdate()



	/**
	 * Lists the install paths of third parties on disk that packages does not reference, in
	 * third-party list order.
	 */
	public List<String> getUndefinedThirdPatiesInstallPathList(UpdaterFile packages) {
		List<String> undefinedThirdPartiesPathList = new ArrayList<String>();
		
		for(PackComponent tpPack : this.thirdPartyList) {
			if(!packages.isThirdPartyPackExist(tpPack)) {
				undefinedThirdPartiesPathList.add(tpPack.getInstallPath());
				log.debug("Third party pack is installed but not referenced: "+ tpPack.getDisplayableName());
			}			
		}
		return undefinedThirdPartiesPathList;
	}
	
	/**
	 * Accepts the pack only when the last three path parts of installedDir are non-empty and equal
	 * its vendor, name and release name. For example, ".../VendorA/PackB/1.2.0" matches vendor
	 * "VendorA", name "PackB" and release "1.2.0".
	 */
	private static boolean checkPackInstallationDirectory(String installedDir, PackComponent packComponent) {
		boolean installOk = false;
		 
		try {
			File toCheck = new File(installedDir);
			String packVersion = toCheck.getName();
			toCheck = toCheck.getParentFile();
			// A path with fewer than three parts has no grandparent, so the method returns false.
			if(toCheck != null) {
				String packName = toCheck.getName();
				toCheck = toCheck.getParentFile();
				if(toCheck != null) {
					String packVendor = toCheck.getName();
					if((!packVendor.isEmpty()) && (!packName.isEmpty()) && (!packVersion.isEmpty()) && 
							packVendor.equals(packComponent.getPackVendor()) &&
							packName.equals(packComponent.getPackName()) &&
							packVersion.equals(packComponent.getReleaseName())) {
						installOk = true;
					}
				}
			}
		}
		catch(Exception ex) {
			// Any exception is logged and the method returns false.
			log.error("error while parsing pack installation directory "+ ex.getMessage());
			if(log.isTraceEnabled()) log.error("", ex);
		}
		log.debug("Pack is matching installation directory : "+ installOk);
		return installOk;
	} // end of checkPackInstallationDirectory()
	
	
	/**
	 * Exact match against installed release names. checkUpdate uses it to suppress release
	 * candidates that are already present.
	 */
	private boolean searchReleaseFirmware(String release) {
		boolean retStatus = false;
		int index = 0;
		
		while(!retStatus && (index<this.firmwareList.size())) {
			if(release.equals(this.firmwareList.get(index++).getReleaseName())) {
				retStatus = true;
			}
		}
		return retStatus;
	} // end of searchReleaseFirmware()

	/**
	 * Same as searchReleaseFirmware, but against patch names.
	 */
	private boolean searchPatchFirmware(String patch) {
		boolean retStatus = false;
		int index = 0;
		
		while(!retStatus && (index<this.firmwareList.size())) {
			if(patch.equals(this.firmwareList.get(index++).getPatchName())) {
				retStatus = true;
			}
		}
		return retStatus;
	} // end of searchPatchFirmware()


// ****************************************************************************
// private service
// ****************************************************************************

	/**
	 * add DataBase nodes in DOM document.
	 * @param xmlFileManage
	 */
	private void addDatabaseNodes(XmlFileManage xmlFileManage) {
		// Appended in list order, after the software node that createFile adds first.
		for(DataBase dataBase:this.dataBaseList) {
			Node node = dataBase.addNode(xmlFileManage.getDocument());
			xmlFileManage.getRoot().appendChild(node);
		} // end of loop
	} // end of addDatabaseNodes()


	/**
	 * add Firmware nodes in DOM document.
	 * @param xmlFileManage
	 */
	private void addFirmwareNodes(XmlFileManage xmlFileManage) {
		for(Firmware firmware:this.firmwareList) {
			Node node = firmware.addNode(xmlFileManage.getDocument());
			xmlFileManage.getRoot().appendChild(node);
		} // end of loop
	} // end of addFirmwareNodes()


	/**
	 * add Snippet nodes in DOM document.
	 * @param xmlFileManage
	 */
	private void addSnippetNodes(XmlFileManage xmlFileManage) {
		for(PackComponent snippet:this.snippetList) {
			Node node = snippet.addNode(xmlFileManage.getDocument());
			xmlFileManage.getRoot().appendChild(node);
		} // end of loop
	} // end of addSnippetNodes()


	/**
	 * add ThirdParty nodes in DOM document.
	 * @param xmlFileManage
	 */
	private void addThirdPartyNodes(XmlFileManage xmlFileManage) {
		for (PackComponent thirdParty: this.thirdPartyList) {
			Node clNode = thirdParty.addNode(xmlFileManage.getDocument());
			xmlFileManage.getRoot().appendChild(clNode);
		}
	}


	/**
	 * Reads only the direct children of each "Computer" element. Entries that are not compliant
	 * are dropped, and the method always returns true.
	 */
	private boolean readFileInformations(Document document)  {
		NodeList rootNodeList = document.getElementsByTagName("Computer");
		NodeList nodeList;
		
		for(int index=0 ; index<rootNodeList.getLength() ; index++ ) {
			Node node = rootNodeList.item(index);
			nodeList = node.getChildNodes();
			for (int counter = 0; counter < nodeList.getLength(); counter++) {
				Node subNode = nodeList.item(counter);
				String nodeName = subNode.getNodeName();
				// Text and comment nodes between elements have names that match no case, so the
				// default branch ignores them.
				switch (nodeName) {
				case "Software":
					Software currSoftware = new Software(subNode);
					if(currSoftware.isCompliant()) {
						// When several compliant Software nodes appear, the last one wins.
						this.software = currSoftware;
					} // end of if
					break;

				case "DataBase":
					DataBase dataBase = new DataBase(subNode);
					if(dataBase.isCompliant()) {
						this.dataBaseList.add(dataBase);
					} // end of if
					break;

				case "Firmware":
					Firmware firmware =  new Firmware(subNode);
					if(firmware.isCompliant()) {
						this.firmwareList.add(firmware);
					} // end of if
					break;
					
				case "Snippet":
					PackComponent packComponent = new PackComponent(subNode);
					if(packComponent.isCompliant()) {
						this.snippetList.add(packComponent);
					} // end of if snippet
					break;
					
				case "ThirdParty":
					packComponent = new PackComponent(subNode);
					if(packComponent.isCompliant()) {
						this.thirdPartyList.add(packComponent);
					} // end of if third party
					break;
					
				default:
					break;
				} // end of switch
			} // end of loop
		} // end of loop

		return true;
	} // end of readFileInformations()
	
} // end of class
