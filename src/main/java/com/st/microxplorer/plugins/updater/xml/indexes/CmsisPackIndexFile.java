/*
 * Reads and writes CMSIS pack index XML. readFile fills the vendor, the timestamp and two entry
 * lists from a file, addUrl appends entries built from URLs, and createFile writes both lists back
 * as vindex and pindex. Pidx entries become vendor index URLs through getPackIndexUrlList, and
 * Pdsc entries are handed out through getPdscIndexList, optionally without the deprecated ones.
 * The lists are shared state, so entries that are read and then added are written together, and
 * each readFile call empties them first. isOlderThan uses two temporary instances that read only
 * headers to decide whether a downloaded index should replace the stored one.
 */
package com.st.microxplorer.plugins.updater.xml.indexes;

import com.st.microxplorer.plugins.updater.util.XmlFileManage;
import com.st.microxplorer.plugins.updater.xml.indexes.pindexes.Pdsc;
import com.st.microxplorer.plugins.updater.xml.indexes.vindexes.Pidx;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A CMSIS pack index file, vendor index (.pidx) or index of indexes (.vidx):
 * {@code <index><vendor/><url/><timestamp/><vindex><pidx/>...</vindex><pindex><pdsc/>...</pindex></index>}.
 * It also writes the user's index of pack URLs.
 */
public class CmsisPackIndexFile {

	static final Logger log = LogManager.getLogger(CmsisPackIndexFile.class.getName());

	/** readFile section bits: header (vendor, timestamp), vindex, pindex. */
	private static final int SECTION_HEADER = 1;
	private static final int SECTION_VINDEX = 2;
	private static final int SECTION_PINDEX = 4;

	private String vendor = "";
	private String timestamp = "";
	private final List<Pidx> pidxList = new ArrayList<>();
	private final List<Pdsc> pdscList = new ArrayList<>();

	/**
	 * Reads the sections selected by sectionMask (1 header, 2 vindex, 4 pindex; 0xFFFF all).
	 * Returns false when the file cannot be parsed or its root is not an index.
	 */
	public boolean readFile(String filePathName, int sectionMask) {
		// All fields are reset before the file is opened, so a failed or rejected read leaves an
		// empty index rather than the previous file's content.
		boolean retStatus = false;
		vendor = "";
		timestamp = "";
		pidxList.clear();
		pdscList.clear();

		XmlFileManage xmlFileManage = new XmlFileManage();
		if (xmlFileManage.openXml(filePathName)) {
			Element root = xmlFileManage.getRoot();
			if (root.getNodeName().equals("index")) {
				retStatus = true;
				NodeList nodeList = root.getChildNodes();
				// Only direct children of the root are examined, so a header element nested deeper
				// is ignored. With mask 1 (header only) the vindex and pindex sections are
				// skipped, which is how isOlderThan reads just the timestamp.
				for (int index = 0; index < nodeList.getLength(); index++) {
					Node node = nodeList.item(index);
					String nodeName = node.getNodeName();
					if ((sectionMask & SECTION_HEADER) != 0) {
						if (nodeName.equals("vendor")) {
							// The text is trimmed so that indentation around the value does not
							// take part in the timestamp comparison of isOlderThan.
							vendor = node.getTextContent().trim();
						} else if (nodeName.equals("timestamp")) {
							timestamp = node.getTextContent().trim();
						}
					}
					if (((sectionMask & SECTION_VINDEX) != 0) && nodeName.equals("vindex")) {
						for (Element element : getChildElements(node, "pidx")) {
							pidxList.add(new Pidx(element));
						}
					}
					if (((sectionMask & SECTION_PINDEX) != 0) && nodeName.equals("pindex")) {
						for (Element element : getChildElements(node, "pdsc")) {
							pdscList.add(new Pdsc(element));
						}
					}
				}
			} else {
				log.warn("Not a pack index file: " + filePathName);
			}
			// closeXml runs whether or not the root was an index, but only after a successful
			// open.
			xmlFileManage.closeXml();
		}
		return retStatus;
	}

	public String getVendor() {
		return vendor;
	}

	/**
	 * Full URLs of the vendor index files listed in vindex.
	 */
	public List<String> getPackIndexUrlList() {
		List<String> urlList = new ArrayList<>();
		for (Pidx pidx : pidxList) {
			urlList.add(pidx.getFullUrl());
		}
		return urlList;
	}

	/**
	 * The pdsc entries of pindex, leaving out the deprecated ones when notDeprecatedOnly is set.
	 */
	public List<Pdsc> getPdscIndexList(boolean notDeprecatedOnly) {
		List<Pdsc> list = new ArrayList<>();
		for (Pdsc pdsc : pdscList) {
			if (!notDeprecatedOnly || !pdsc.isDeprecated()) {
				list.add(pdsc);
			}
		}
		return list;
	}

	/**
	 * Adds the full URL of a .pidx file (to vindex) or of a .pdsc file (to pindex). Returns false,
	 * adding nothing, for any other URL.
	 */
	public boolean addUrl(String url) {
		// The two checks need different endings, so at most one list ever receives a given URL.
		boolean added = true;
		if (Pidx.isValidPidxUrl(url)) {
			pidxList.add(new Pidx(url));
		} else if (Pdsc.isValidPdscUrl(url)) {
			pdscList.add(new Pdsc(url));
		} else {
			added = false;
		}
		return added;
	}

	/**
	 * Writes the vindex and pindex entries held (read or added) as an index file.
	 */
	public boolean createFile(String filePathName) {
		boolean retStatus = false;
		XmlFileManage xmlFileManage = new XmlFileManage();
		// Each call builds a new document, so the file holds exactly the entries in the lists,
		// with empty vindex or pindex elements when a list is empty.
		if (xmlFileManage.createXml(filePathName, "1.0")) {
			xmlFileManage.setRoot("index", "");
			Element root = xmlFileManage.getRoot();
			root.setAttribute("schemaVersion", "1.0.0");
			Element vindex = xmlFileManage.getDocument().createElement("vindex");
			for (Pidx pidx : pidxList) {
				vindex.appendChild(pidx.addNode(xmlFileManage.getDocument()));
			}
			root.appendChild(vindex);
			Element pindex = xmlFileManage.getDocument().createElement("pindex");
			for (Pdsc pdsc : pdscList) {
				pindex.appendChild(pdsc.addNode(xmlFileManage.getDocument()));
			}
			root.appendChild(pindex);
			xmlFileManage.saveRoot();
			retStatus = xmlFileManage.closeXml();
		}
		return retStatus;
	}

	/**
	 * True when the new index should replace the existing one: the existing file is missing or
	 * unreadable, either timestamp is unknown, or the existing timestamp is older. False when the
	 * new file cannot be read. Timestamps are ISO date-times, so they order as text.
	 */
	public static boolean isOlderThan(String existingFilePathName, String newFilePathName) {
		boolean older = false;
		CmsisPackIndexFile newFile = new CmsisPackIndexFile();
		if (newFile.readFile(newFilePathName, SECTION_HEADER)) {
			CmsisPackIndexFile existingFile = new CmsisPackIndexFile();
			// The short-circuit order matters: the existing file is read only when it exists, and
			// the text comparison runs only when both timestamps are present. Equal timestamps
			// give false, so an identical index downloaded again does not replace the stored one.
			older = !new File(existingFilePathName).isFile()
					|| !existingFile.readFile(existingFilePathName, SECTION_HEADER)
					|| existingFile.timestamp.isEmpty() || newFile.timestamp.isEmpty()
					|| (existingFile.timestamp.compareTo(newFile.timestamp) < 0);
		}
		return older;
	}

	/**
	 * Collects the direct children of node that carry the given name. Text and comment nodes are
	 * named #text and #comment, so they never match, and the cast only meets named elements.
	 */
	private static List<Element> getChildElements(Node node, String name) {
		List<Element> elementList = new ArrayList<>();
		NodeList nodeList = node.getChildNodes();
		for (int index = 0; index < nodeList.getLength(); index++) {
			if (nodeList.item(index).getNodeName().equals(name)) {
				elementList.add((Element) nodeList.item(index));
			}
		}
		return elementList;
	}
}
