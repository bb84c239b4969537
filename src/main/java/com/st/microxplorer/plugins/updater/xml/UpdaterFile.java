/*
 * Holds the update server's catalogue in memory: the software, database, firmware and third-party
 * lists, the index and control URLs, and the folder parts used to build download URLs. readFile
 * clears everything, hands each top-level section to readSection and each entry to readEntry, and
 * then links firmware to databases once all lists are complete. Third-party packs can also be
 * merged in with addThirdParty and sorted. Later passes give them control flags and missing
 * dependencies through updatePackControlFlags and updatePackDependencies. createFile writes the
 * four lists back out.
 */
package com.st.microxplorer.plugins.updater.xml;

import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.util.UpdaterResources;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.util.XmlFileManage;
import com.st.microxplorer.plugins.updater.xml.packcontrol.PackControlFlags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What the update server offers, read from its definitions file (STMUpdaterDefinitions.xml), or
 * the third-party packs alone (updaterThirdParties.xml, pdscpackage.xml). Layout, every part
 * optional, lists newest first:
 * <pre>
 * &lt;Packages DBVersion="2.0"&gt;
 *   &lt;SiteAccess SiteRoot="/updater/" SiteSubPath="" Software="" DataBase="databases/" Firmware=""/&gt;
 *   &lt;SoftUpdates&gt;&lt;Software&gt;&lt;PackDescription Release="MX.6.9.0"/&gt;&lt;DataBaseRelease ReleaseMax="DB.6.0.90"/&gt;&lt;/Software&gt;&lt;/SoftUpdates&gt;
 *   &lt;DataBases&gt;&lt;DataBase&gt;&lt;PackDescription Release="DB.6.0.90"/&gt;&lt;FirmwareRelease Release="FW.F4.1.25.0"/&gt;&lt;/DataBase&gt;&lt;/DataBases&gt;
 *   &lt;Firmwares&gt;&lt;Firmware&gt;&lt;PackDescription Release="FW.F4.1.25.0" ReleaseMD5="..." Patch="FW.F4.1.25.2"/&gt;&lt;/Firmware&gt;&lt;/Firmwares&gt;
 *   &lt;ThirdParties&gt;&lt;ThirdParty Vendor="V" Name="N"&gt;&lt;PackDescription Release="1.0.0" ReleaseUrl="..."/&gt;&lt;/ThirdParty&gt;&lt;/ThirdParties&gt;
 *   &lt;ThirdPartyIndexes&gt;&lt;ThirdPartyIndex Url="index/V.pidx"/&gt;&lt;/ThirdPartyIndexes&gt;
 *   &lt;ThirdPartyControl Url="PacksControlFlags.xml"/&gt;
 * &lt;/Packages&gt;
 * </pre>
 * Server folders are www_server + (SiteRoot, or www_root_url when empty) + SiteSubPath + the
 * category folder (Software, DataBase, Firmware; defaults "", "databases/", ""), joined as they
 * are. Index and control URLs without a scheme are taken relative to www_server + root +
 * SiteSubPath.
 */
public class UpdaterFile implements UpdtXmlConstants, EngineConstants {

	final static Logger log = LogManager.getLogger(UpdaterFile.class.getName());

	private final List<Software> softwareList = new ArrayList<>();
	private final List<DataBase> dataBaseList = new ArrayList<>();
	private final List<Firmware> firmwareList = new ArrayList<>();
	private final List<PackComponent> thirdPartyList = new ArrayList<>();
	private final List<String> thirdPartyIndexUrlList = new ArrayList<>();
	private String thirdPartyControlUrl = "";

	private String siteRoot = "";
	private String siteSubPath = "";
	private String softwareSubPath = "";
	/**
	 * The database folder is the only one with a non-empty default. clear restores it, and a
	 * SiteAccess without a DataBase attribute keeps it.
	 */
	private String dataBaseSubPath = UpdaterDataBasePathCte;
	private String firmwareSubPath = "";

	public UpdaterFile() {
	}

	public void clear() {
		softwareList.clear();
		dataBaseList.clear();
		firmwareList.clear();
		thirdPartyList.clear();
		thirdPartyIndexUrlList.clear();
		thirdPartyControlUrl = "";
		siteRoot = "";
		siteSubPath = "";
		softwareSubPath = "";
		dataBaseSubPath = UpdaterDataBasePathCte;
		firmwareSubPath = "";
	}

	/**
	 * Replaces the content with that of the file. Returns false, leaving it empty, when the file
	 * cannot be parsed or its root is not Packages. Entries that are not compliant are dropped.
	 */
	public boolean readFile(String filePathName) {
		boolean retStatus = false;
		// Cleared first, so a failed read leaves nothing from a previous file.
		clear();
		XmlFileManage xmlFileManage = new XmlFileManage();
		if (xmlFileManage.openXml(filePathName)) {
			Element root = xmlFileManage.getRoot();
			if (root.getNodeName().equals(Element_AllPackagesRootCte)) {
				retStatus = true;
				NodeList nodeList = root.getChildNodes();
				for (int index = 0; index < nodeList.getLength(); index++) {
					readSection(nodeList.item(index));
				}
				// Runs after every section is read, so DataBases may come after Firmwares in the
				// file.
				linkFirmwareDataBases();
			} else {
				log.warn("Not an updater definitions file: " + filePathName);
			}
			xmlFileManage.closeXml();
		}
		return retStatus;
	}

	private void readSection(Node section) {
		NodeList nodeList = section.getChildNodes();
		switch (section.getNodeName()) {
		case Element_SiteAccessCte:
			Element siteAccess = (Element) section;
			// DOM getAttribute returns "" for a missing attribute. A SiteAccess without SiteRoot
			// therefore falls back to the root URL in getSiteUrl, and missing Software or Firmware
			// folders become empty. Only DataBase is guarded with hasAttribute, so its default
			// survives.
			siteRoot = siteAccess.getAttribute(Attribute_SiteRootCte);
			siteSubPath = siteAccess.getAttribute(Attribute_SiteSubPathCte);
			softwareSubPath = siteAccess.getAttribute(Attribute_SoftwareCte);
			if (siteAccess.hasAttribute(Attribute_DatabaseCte)) {
				dataBaseSubPath = siteAccess.getAttribute(Attribute_DatabaseCte);
			}
			firmwareSubPath = siteAccess.getAttribute(Attribute_FirmwareCte);
			break;
		case Element_ThirdPartyControlCte:
			thirdPartyControlUrl = ((Element) section).getAttribute(Attribute_UrlCte);
			// A ThirdPartyControl element with no Url still enables the control file, under
			// DefaultFlagFileNameCte.
			if (thirdPartyControlUrl.isEmpty()) {
				thirdPartyControlUrl = DefaultFlagFileNameCte;
			}
			break;
		case Element_AllSoftUpdatesCte:
		case Element_AllDataBaseCte:
		case Element_AllFirmwareCte:
		case Element_AllThirdPartyCte:
		case Element_ThirdPartyIndexesCte:
			// All list sections share readEntry, which goes by the entry's own element name. An
			// entry is therefore filed by its type, whichever of these sections holds it.
			for (int index = 0; index < nodeList.getLength(); index++) {
				readEntry(nodeList.item(index));
			}
			break;
		default:
			break;
		}
	}

	private void readEntry(Node node) {
		switch (node.getNodeName()) {
		case Element_SoftwareCte:
			Software software = new Software(node);
			// Entries that fail their own compliance check are dropped without a log message.
			if (software.isCompliant()) {
				softwareList.add(software);
			}
			break;
		case Element_DataBaseCte:
			DataBase dataBase = new DataBase(node);
			if (dataBase.isCompliant()) {
				dataBaseList.add(dataBase);
			}
			break;
		case Element_FirmwareCte:
			Firmware firmware = new Firmware(node);
			if (firmware.isCompliant()) {
				firmwareList.add(firmware);
			}
			break;
		case Element_ThirdPartyCte:
			PackComponent packComponent = new PackComponent(node);
			if (packComponent.isCompliant()) {
				thirdPartyList.add(packComponent);
			}
			break;
		case Element_ThirdPartyIndexCte:
			ThirdPartyIndex thirdPartyIndex = new ThirdPartyIndex(node);
			if (thirdPartyIndex.isCompliant()) {
				// Only the raw Url is stored. getThirdPartyIndexUrlList makes it absolute on each
				// call, so a later server change applies.
				thirdPartyIndexUrlList.add(thirdPartyIndex.getIndexUrl());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Gives each firmware the databases that list its release, the first (newest) one as its
	 * database release.
	 */
	private void linkFirmwareDataBases() {
		for (Firmware firmware : firmwareList) {
			for (DataBase dataBase : dataBaseList) {
				// Every database listing this firmware is recorded. Because dataBaseList keeps
				// file order, the first match becomes the database release unless the firmware
				// already has one, and later matches only join its list.
				if (dataBase.checkFirmware(firmware)) {
					firmware.addToDataBaseList(dataBase.getReleaseName());
					if (firmware.getDataBaseRelease().isEmpty()) {
						firmware.setDabaBaseRelease(dataBase.getReleaseName());
					}
				}
			}
		}
	}

	/**
	 * Writes the software, database, firmware and third-party lists, each in its section.
	 */
	public boolean createFile(String filePathName) {
		boolean retStatus = false;
		XmlFileManage xmlFileManage = new XmlFileManage();
		if (xmlFileManage.createXml(filePathName, "1.0")) {
			xmlFileManage.setRoot(Element_AllPackagesRootCte, "");
			xmlFileManage.setRootAttributes("", "", PackageDbVersion_Cte);
			// A list that is empty produces no section. SiteAccess, index and control entries are
			// not written, so a file made here reads back with default server folders.
			addSection(xmlFileManage, Element_AllSoftUpdatesCte, softwareList);
			addSection(xmlFileManage, Element_AllDataBaseCte, dataBaseList);
			addSection(xmlFileManage, Element_AllFirmwareCte, firmwareList);
			addSection(xmlFileManage, Element_AllThirdPartyCte, thirdPartyList);
			xmlFileManage.saveRoot();
			retStatus = xmlFileManage.closeXml();
		}
		return retStatus;
	}

	/**
	 * Each pack's addNode puts its element on the document, and appending it to the section moves
	 * it there. The section is attached to the root only after it is filled.
	 */
	private void addSection(XmlFileManage xmlFileManage, String sectionName, List<? extends PackDescription> list) {
		if (!list.isEmpty()) {
			Document document = xmlFileManage.getDocument();
			Element section = document.createElement(sectionName);
			for (PackDescription pack : list) {
				section.appendChild(pack.addNode(document));
			}
			xmlFileManage.getRoot().appendChild(section);
		}
	}

	// ================================ software, databases, firmware

	public Software getSoftware(int index) {
		// An index out of range, including a negative one, gives null rather than an exception.
		return ((index >= 0) && (index < softwareList.size())) ? softwareList.get(index) : null;
	}

	public List<Software> getSoftwareList() {
		return softwareList;
	}

	public DataBase getDataBase(String release) {
		DataBase foundDataBase = null;
		for (DataBase dataBase : dataBaseList) {
			// Exact release name match, first in list order; null when there is none.
			if (dataBase.getReleaseName().equals(release)) {
				foundDataBase = dataBase;
				break;
			}
		}
		return foundDataBase;
	}

	public Firmware getFirmware(int index) {
		return ((index >= 0) && (index < firmwareList.size())) ? firmwareList.get(index) : null;
	}

	/**
	 * The first firmware whose release name or patch name is the given one.
	 */
	public Firmware getFirmware(String release) {
		Firmware foundFirmware = null;
		for (Firmware firmware : firmwareList) {
			if (firmware.getReleaseName().equals(release) || firmware.getPatchName().equals(release)) {
				foundFirmware = firmware;
				break;
			}
		}
		return foundFirmware;
	}

	/**
	 * The live list.
	 */
	public List<Firmware> getFirmwareList() {
		return firmwareList;
	}

	/**
	 * Marks each software, database and firmware of the server that is installed on the computer.
	 */
	public void checkPresence(ComputerFile computerFile) {
		for (Software software : softwareList) {
			// Each reset clears marks from an earlier check, so presence reflects only this
			// computer file. Software is compared with the single installed software, while
			// databases and firmware are compared with every installed one.
			software.resetCheckPresence();
			software.checkPresence(computerFile.getSoftware());
		}
		for (DataBase dataBase : dataBaseList) {
			dataBase.resetCheckPresence();
			for (int index = 0; index < computerFile.sizeOfDataBaseList(); index++) {
				dataBase.checkPresence(computerFile.getDataBase(index));
			}
		}
		for (Firmware firmware : firmwareList) {
			firmware.resetCheckPresence();
			for (Firmware installedFirmware : computerFile.getFirmwareList()) {
				firmware.checkPresence(installedFirmware);
			}
		}
	}

	// ================================ server paths

	private String getSiteUrl() {
		// The parts are concatenated without adding separators. For example, server S with
		// SiteRoot "/updater/", SiteSubPath "" and DataBase "databases/" gives S +
		// "/updater/databases/".
		return UpdaterResources.getServerUrl() + (siteRoot.isEmpty() ? UpdaterResources.getRootUrl() : siteRoot) + siteSubPath;
	}

	public String getSoftwarePath() {
		return getSiteUrl() + softwareSubPath;
	}

	public String getDataBasePath() {
		return getSiteUrl() + dataBaseSubPath;
	}

	public String getFirmwarePath() {
		return getSiteUrl() + firmwareSubPath;
	}

	public String getSnippetPath() {
		// Snippet downloads use the site URL with no category folder.
		return getSiteUrl();
	}

	private String getFullUrl(String url) {
		// Any URL containing "://" is left alone. Otherwise, for example, "index/V.pidx" becomes
		// getSiteUrl() + "index/V.pidx".
		return url.contains("://") ? url : getSiteUrl() + url;
	}

	// ================================ third parties

	public List<PackComponent> getThirdPartyList() {
		return thirdPartyList;
	}

	/**
	 * Adds the pack, replacing any pack of the same vendor, name and release.
	 */
	public void addThirdParty(PackComponent packComponent) {
		// The new pack takes the old pack's place, so list order is kept. Identity is vendor, name
		// and release, so a pack with the same release but a different patch replaces the stored
		// one.
		PackComponent existingPack = getThirdParty(packComponent);
		if (existingPack != null) {
			thirdPartyList.set(thirdPartyList.indexOf(existingPack), packComponent);
		} else {
			thirdPartyList.add(packComponent);
		}
	}

	public void addThirdPartyList(List<PackComponent> packList) {
		for (PackComponent packComponent : packList) {
			addThirdParty(packComponent);
		}
	}

	/**
	 * The pack of the same vendor, name and release, or null.
	 */
	public PackComponent getThirdParty(PackComponent packComponent) {
		PackComponent foundPack = null;
		if (packComponent != null) {
			for (PackComponent pack : thirdPartyList) {
				if (pack.getPackVendor().equals(packComponent.getPackVendor()) && pack.getPackName().equals(packComponent.getPackName())
						&& pack.getReleaseName().equals(packComponent.getReleaseName())) {
					foundPack = pack;
					break;
				}
			}
		}
		return foundPack;
	}

	public boolean isThirdPartyPackExist(PackComponent packComponent) {
		return getThirdParty(packComponent) != null;
	}

	public void sortThirdPartyList() {
		// This is the reverse of compareTo: vendors and names come in descending order, and each
		// pack's newest release comes first.
		Collections.sort(thirdPartyList, Collections.reverseOrder());
	}

	/**
	 * The vendors of the third-party packs, each once, in alphabetical order.
	 */
	public List<String> getThirdPartyVendorList() {
		List<String> vendorList = new ArrayList<>();
		for (PackComponent pack : thirdPartyList) {
			// The contains check keeps each vendor once before sorting.
			if (!vendorList.contains(pack.getPackVendor())) {
				vendorList.add(pack.getPackVendor());
			}
		}
		Collections.sort(vendorList);
		return vendorList;
	}

	public List<String> getThirdPartyIndexUrlList() {
		List<String> urlList = new ArrayList<>();
		for (String url : thirdPartyIndexUrlList) {
			urlList.add(getFullUrl(url));
		}
		return urlList;
	}

	/** The pack control file's URL, "" when the file names none. */
	public String getThirdPartyControlUrl() {
		return thirdPartyControlUrl.isEmpty() ? "" : getFullUrl(thirdPartyControlUrl);
	}

	/** The pack control file's name (last URL segment), "" when the file names none. */
	public String getThirdPartyControlFileName() {
		// Built from the full URL, so a control URL given relative to the site still yields its
		// last segment.
		return thirdPartyControlUrl.isEmpty() ? "" : Utils.getFilenameFromUrl(getThirdPartyControlUrl());
	}

	/**
	 * Gives each third-party pack its control flags (none when flags is null) and its
	 * compatibility with the running software version.
	 */
	public void updatePackControlFlags(PackControlFlags flags, String softVersion) {
		for (PackComponent pack : thirdPartyList) {
			// When flags is null, each pack gets its own empty map, so no flag is defined. An
			// empty softVersion marks every pack compatible.
			pack.setControlFlags((flags != null) ? flags.getFlags(pack.getPackVendor(), pack.getPackName(), pack.getReleaseName())
					: new HashMap<>(), softVersion);
		}
	}

	/**
	 * Finds, for each third-party pack, the required packs that the computer lacks.
	 */
	public void updatePackDependencies(ComputerFile computerFile) {
		for (PackComponent pack : thirdPartyList) {
			// Uses the packs the computer file lists at call time, so this must be called again
			// after packs are installed or removed.
			pack.updateMissingDependencies(computerFile);
		}
	}
}
