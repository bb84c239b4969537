/*
 * Reads a package.xml into a single PackDescription that callers then query. readFile walks the
 * Package root's children and gathers the vendor and category texts and the PackDescription
 * element. It builds the description from all three only after the walk, so the order of the
 * elements does not matter. getPackageType and getPackDescription report on the most recent read,
 * or on nothing if that read failed.
 */
package com.st.microxplorer.plugins.updater.xml;

import com.st.microxplorer.plugins.updater.util.XmlFileManage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The package.xml of a firmware, database or snippet folder or archive: a Package root holding
 * vendor and category elements and a PackDescription element.
 */
public class PackageFile implements UpdtXmlConstants {

	private PackDescription packDescription = null;

	/**
	 * Each call forgets what an earlier one read, so one instance can be reused. Returns false
	 * when the file cannot be parsed, is not a Package or holds no compliant PackDescription.
	 */
	public boolean readFile(String filePathName) {
		packDescription = null;
		XmlFileManage xmlFileManage = new XmlFileManage();
		if (xmlFileManage.openXml(filePathName)) {
			Element root = xmlFileManage.getRoot();
			if (root.getNodeName().equals(Element_PackageRootCte)) {
				String vendor = "";
				String category = "";
				Node packNode = null;
				NodeList nodeList = root.getChildNodes();
				for (int index = 0; index < nodeList.getLength(); index++) {
					Node node = nodeList.item(index);
					// When an element appears more than once, the last one wins. Unknown children
					// are ignored.
					switch (node.getNodeName()) {
					case Element_vendorCte:
						vendor = node.getTextContent().trim();
						break;
					case Element_categoryCte:
						category = node.getTextContent().trim();
						break;
					case Element_PackDescriptionCte:
						packNode = node;
						break;
					default:
						break;
					}
				}
				// Without a PackDescription element the read fails, even when vendor and category
				// were found.
				if (packNode != null) {
					PackDescription readDescription = new PackDescription(packNode, vendor, category);
					if (readDescription.isCompliant()) {
						packDescription = readDescription;
					}
				}
			}
			// Closed only after a successful open. A file that cannot be opened skips straight to
			// the false result.
			xmlFileManage.closeXml();
		}
		return packDescription != null;
	}

	/**
	 * "FW", "DB", "SP", ... from the release name, or "" when nothing was read.
	 */
	public String getPackageType() {
		return (packDescription != null) ? packDescription.getPackageType() : "";
	}

	public PackDescription getPackDescription() {
		return packDescription;
	}
}
