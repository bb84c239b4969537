/*
 * Models one updatable software pack that is read from and written to XML. The Node constructor
 * hands the PackDescription child to the parent class and keeps an optional DataBaseRelease child,
 * and addNode writes those same two children under a Software element. To find updates, this
 * installed pack is compared against candidate packs. checkPresence records how a candidate
 * matches, and repeated checkUpdate calls collect flag bits and remember the chosen release and
 * patch candidates. The update getters read those remembered candidates, so checkUpdate must run
 * first, and clearCheckUpdate resets the state before a new pass.
 */
package com.st.microxplorer.plugins.updater.xml;

import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Software extends PackDescription implements UpdtXmlConstants, EngineConstants {
	/*-----------------------------------------------------------------------------------*/
	/* External Class definitions */
	/*-----------------------------------------------------------------------------------*/
	public class DataBaseRelease implements UpdtXmlConstants {

		/*-----------------------------------------------------------------------------------*/
		/* Private instance variables definitions */
		/*-----------------------------------------------------------------------------------*/
		private String maxVersion = "";
		private String minVersion = "";
		/**
		 * Stays true after the string constructor; only the Node constructor clears it, when
		 * ReleaseMax is missing or empty.
		 */
		private boolean compliant = true;

		/*-----------------------------------------------------------------------------------*/
		/* Public class API */
		/*-----------------------------------------------------------------------------------*/
		public DataBaseRelease(String maxVersion, String minVersion) {
			this.maxVersion = maxVersion;
			this.minVersion = minVersion;
		}

		public DataBaseRelease(Node node) {
			NamedNodeMap nodeMap = node.getAttributes();

			if (nodeMap.getNamedItem(Attribute_ReleaseMaxCte) != null) {
				maxVersion = nodeMap.getNamedItem(Attribute_ReleaseMaxCte).getNodeValue();
			}

			// ReleaseMin is read only when ReleaseMax is non-empty, so a node carrying only
			// ReleaseMin leaves both fields empty and compliant false.
			if (!maxVersion.isEmpty()) {
				if (nodeMap.getNamedItem(Attribute_ReleaseMinCte) != null) {
					minVersion = nodeMap.getNamedItem(Attribute_ReleaseMinCte).getNodeValue();
				}
			} else {
				compliant = false;
			}
		}

		public boolean isCompliant() {
			return compliant;
		}

		public String getMaxVersion() {
			return maxVersion;
		}

		public void setMaxVersion(String maxVersion) {
			this.maxVersion = maxVersion;
		}

		public String getMinVersion() {
			return minVersion;
		}

		public void setMinVersion(String minVersion) {
			this.minVersion = minVersion;
		}

		public Node addNode(Document document) {
			Element nodeElement = document.createElement(Element_DataBaseReleaseCte);
			nodeElement.setAttribute(Attribute_ReleaseMaxCte, maxVersion);
			// ReleaseMax is always written, even when empty, so an instance built with an empty
			// maximum reads back as non-compliant.
			if (!minVersion.isEmpty())
				nodeElement.setAttribute(Attribute_ReleaseMinCte, minVersion);
			return document.appendChild(nodeElement);
		}

	}

	/*-----------------------------------------------------------------------------------*/
	/* Static instance variables definitions */
	/*-----------------------------------------------------------------------------------*/
	private static final String RUNNING_OS = Utils.getOSShortName(Utils.getOSType());

	/*-----------------------------------------------------------------------------------*/
	/* Private instance variables definitions */
	/*-----------------------------------------------------------------------------------*/
	private boolean selectedForUpdate = false;
	/**
	 * Stays 0 until checkPresence finds a same-release candidate, then becomes 1 for a different
	 * patch or 2 for the same patch; a non-matching call leaves the previous value.
	 */
	private int checkPresence = 0;
	/**
	 * Bit set built with OR from CheckUpdate_SWChange and CheckUpdate_SWPatch; only
	 * clearCheckUpdate zeroes it, so it accumulates across every checkUpdate call in between.
	 */
	private int checkUpdate = 0;
	private int downloadType = 0;

	private DataBaseRelease dataBaseRelease = null;

	/**
	 * Candidates remembered by checkUpdate; both stay null until it records one and are nulled
	 * again by clearCheckUpdate.
	 */
	private Software releaseSoftware = null;
	private Software patchSoftware = null;

	/*-----------------------------------------------------------------------------------*/
	/* Public class API */
	/*-----------------------------------------------------------------------------------*/
	public Software(String release, String patch) {
		super(release, patch);
	}

	public Software(PackDescription packDescription) {
		super(packDescription);
	}

	public Software(Node node) {
		NodeList subNodeList = node.getChildNodes();

		// The parent part is filled by getNode on each PackDescription child; among several
		// DataBaseRelease children the last compliant one wins, and if none is compliant
		// dataBaseRelease stays null.
		for (int counter = 0; counter < subNodeList.getLength(); counter++) {
			Node subNode = subNodeList.item(counter);
			String subNodeName = subNode.getNodeName();

			if (subNodeName.equals(Element_PackDescriptionCte)) {
				super.getNode(subNode);
			}
			if (subNodeName.equals(Element_DataBaseReleaseCte)) {
				DataBaseRelease dataBaseRel = new DataBaseRelease(subNode);
				if (dataBaseRel.isCompliant()) {
					dataBaseRelease = dataBaseRel;
				}
			}
		}
	}

	// ----------------------------------------------------------------------
	public boolean equals(Software software) {
		// Overloads rather than overrides Object.equals, so collections and Objects.equals never
		// reach it; a null argument gives false.
		boolean retStatus = false;

		if ((software != null) && (isSameReleasePatch(software))) {
			retStatus = true;
		}

		return retStatus;
	}

	// ----------------------------------------------------------------------
	public boolean checkPresence(Software software) {
		boolean retStatus = false;

		// Example: a candidate with the same release but another patch stores 1 and returns true;
		// same release and patch stores 2; another release, or null, returns false and leaves the
		// field unchanged.
		if ((software != null) && (isSameRelease(software))) {
			if (isSameReleasePatch(software)) {
				checkPresence = 2;
			} else {
				checkPresence = 1;
			}

			retStatus = true;
		}

		return retStatus;
	}

	// ----------------------------------------------------------------------
	public int getCheckPresence() {
		return checkPresence;
	}

	// ----------------------------------------------------------------------
	public void resetCheckPresence() {
		checkPresence = 0;
	}

	// ----------------------------------------------------------------------
	public int compareTo(Object object) {
		// A null or non-Software argument yields -1, since instanceof is false for both.
		int retValue = -1;

		if (object instanceof Software) {
			Software software = (Software) object;
			retValue = this.compareTo(software);
		}

		return retValue;
	}

	// ----------------------------------------------------------------------
	public int checkUpdate(Software software) {
		// Only candidates of the same package type count. Same release: the patch bit is set only
		// while this pack has no patch name and the candidate's patch number is higher; each such
		// candidate replaces patchSoftware. Different release: only the first higher release is
		// kept. Example: installed release 2 checked against 3, then 4, keeps 3. The return value
		// is the accumulated bit set, not just this call's result.
		if ((software != null) && (this.getPackageType().equals(software.getPackageType()))) {
			if (this.isSameRelease(software)) {
				if (this.getPatchName().isEmpty() && (software.getPatchNumber() > this.getPatchNumber())) {
					checkUpdate |= CheckUpdate_SWPatch;
					patchSoftware = software;
				}
			} else {
				if ((releaseSoftware == null) && (software.getReleaseNumber() > this.getReleaseNumber())) {
					checkUpdate |= CheckUpdate_SWChange;
					releaseSoftware = software;
				}
			}
		}

		return checkUpdate;
	}

	// ----------------------------------------------------------------------
	public int getCheckUpdate() {
		return checkUpdate;
	}

	// ----------------------------------------------------------------------
	public void clearCheckUpdate() {
		checkUpdate = 0;
		releaseSoftware = null;
		patchSoftware = null;
	}

	// ----------------------------------------------------------------------
	public void setDownloadType(int downloadType) {
		this.downloadType = downloadType;
	}

	// ----------------------------------------------------------------------
	public int getDownLoadType() {
		return downloadType;
	}

	// ----------------------------------------------------------------------
	public String getSoftwareName() {
		return super.getPackageType();
	}

	// ----------------------------------------------------------------------
	public String getReleaseFileName() {
		// An OS-specific name from the pack description wins. Otherwise the name is header,
		// release version without dots, a dash, the running OS short name and the zip extension.
		// Example: an MX pack at version 6.1.0 gives PackFile_SoftwareCte + "mx_v610-" + OS name +
		// ".zip".
		String releaseFileName = this.getOsSpecificReleaseFileName();
		if (releaseFileName.isEmpty()) {
			StringBuilder sb = new StringBuilder(getFileNameHeader());
			sb.append(this.getReleaseVersion().replace(".", ""));
			sb.append("-");
			sb.append(RUNNING_OS);
			sb.append(PackFile_ExtensionCte);
			releaseFileName = sb.toString();
		}

		return releaseFileName;
	}

	// ----------------------------------------------------------------------
	public String getReleaseUpdate() {
		// Needs a release candidate stored by checkUpdate, as do the size, file-information and
		// note getters below; while releaseSoftware is null these dereferences throw
		// NullPointerException.
		return releaseSoftware.getReleaseName();
	}

	// ----------------------------------------------------------------------
	public String getReleaseUpdateSize() {
		// Prefers the candidate's OS-specific size and falls back to its generic release size when
		// that is empty.
		String releaseSize = releaseSoftware.getOsSpecificReleaseSize();
		if (releaseSize.isEmpty())
			releaseSize = releaseSoftware.getReleaseSize();
		return releaseSize;
	}

	// ----------------------------------------------------------------------
	public Software getReleaseUpdateSoftware() {
		return releaseSoftware;
	}

	// ----------------------------------------------------------------------
	public FileInformation getReleaseUpdateFileInformation() {
		return releaseSoftware.getReleaseFileInformation();
	}

	// ----------------------------------------------------------------------
	public Note getReleaseUpdateNote() {
		return releaseSoftware.getNote();
	}

	// ----------------------------------------------------------------------
	public String getPatchFileName() {
		// Unlike the release name, this has no OS-specific override or OS suffix. Example: patch
		// version 6.1.1 gives the header followed by "611.zip".
		String patchFileName = this.getFileNameHeader();
		patchFileName += this.getPatchVersion().replace(".", "") + PackFile_ExtensionCte;

		return patchFileName;
	}

	// ----------------------------------------------------------------------
	public String getPatchUpdate() {
		// Returns an empty string while no patch candidate is stored; the size getter does the
		// same and the note getter returns null.
		String retValue = "";

		if (patchSoftware != null) {
			retValue = patchSoftware.getPatchName();
		}

		return retValue;
	}

	// ----------------------------------------------------------------------
	public String getPatchUpdateSize() {
		String retValue = "";

		if (patchSoftware != null) {
			retValue = patchSoftware.getPatchSize();
		}

		return retValue;
	}

	// ----------------------------------------------------------------------
	public Software getPatchUpdateSoftware() {
		return patchSoftware;
	}

	// ----------------------------------------------------------------------
	public Note getPatchUpdateNote() {
		Note note = null;

		if (patchSoftware != null) {
			note = patchSoftware.getNote();
		}

		return note;
	}

	// ----------------------------------------------------------------------
	public FileInformation getPatchUpdateFileInformation() {
		// Needs a patch candidate stored by checkUpdate; while patchSoftware is null the call
		// throws NullPointerException.
		return patchSoftware.getPatchFileInformation();
	}

	// ----------------------------------------------------------------------
	public void setSelectedForUpdate(boolean selectedForUpdate) {
		this.selectedForUpdate = selectedForUpdate;
	}

	// ----------------------------------------------------------------------
	public boolean isSelectedForUpdate() {
		return selectedForUpdate;
	}

	// ----------------------------------------------------------------------
	public void setDataBase(DataBaseRelease dataBaseRelease) {
		this.dataBaseRelease = dataBaseRelease;
	}

	// ----------------------------------------------------------------------
	public DataBaseRelease getDataBase() {
		return dataBaseRelease;
	}

	// ----------------------------------------------------------------------
	public String getDataBaseMaxVersion() {

		if (dataBaseRelease != null)
			return dataBaseRelease.getMaxVersion();
		return "";
	}

	// ----------------------------------------------------------------------
	@Override
	public Node addNode(Document document) {
		// Child order mirrors what the Node constructor reads: the PackDescription node from the
		// parent, then the DataBaseRelease node only when one is attached.
		Element nodeElement = document.createElement(Element_SoftwareCte);
		Node subNode = super.addNode(document);
		nodeElement.appendChild(subNode);

		if (dataBaseRelease != null) {
			subNode = dataBaseRelease.addNode(document);
			nodeElement.appendChild(subNode);
		}

		return document.appendChild(nodeElement);
	}

	/*-----------------------------------------------------------------------------------*/
	/* Private class API */
	/*-----------------------------------------------------------------------------------*/
	// ----------------------------------------------------------------------
	private String getFileNameHeader() {
		String fileNameHeader = "";

		// Compute the generic portion basing on type
		String packType = getSoftwareName();
		// A null or empty type falls back to the MX prefix. UP and unknown types share that
		// default, while MF and SX pick their own prefixes.
		if ((packType == null) || (packType.isEmpty()))
			packType = PackType_MicroXplorerCte;

		switch (packType) {
		case PackType_MicroXplorerCte:
		case PackType_UpdaterCte:
			fileNameHeader = PackFile_SoftwareCte;
			break;
		case PackType_MicroBrowserCte:
			fileNameHeader = PackFile_SoftwareMCUFinderCte;
			break;
		case PackType_STM8ConfiguratorCte:
			fileNameHeader = PackFile_SoftwareSTM8Cte;
			break;
		default:
			fileNameHeader = PackFile_SoftwareCte;
			break;
		}
		// Example: type SX gives PackFile_SoftwareSTM8Cte + "sx" + "_v".
		fileNameHeader += (packType.toLowerCase() + PackFile_VersionCte);

		return fileNameHeader;
	}
}
