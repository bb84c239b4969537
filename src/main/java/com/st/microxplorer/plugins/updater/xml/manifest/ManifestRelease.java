/*
 * Reads the family and release attributes of one manifest element and can write them back as a new
 * element of a document.
 */
package com.st.microxplorer.plugins.updater.xml.manifest;

import com.st.microxplorer.plugins.updater.xml.UpdtXmlConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The firmware manifest release that a database carries for one MCU family: the Family and
 * Release attributes of a Manifest child of a DataBase element.
 */
public class ManifestRelease implements UpdtXmlConstants {

	private String family = "";
	private String release = "";

	public ManifestRelease(Node node) {
		// An absent attribute leaves its field empty, which makes isValid return false, so callers
		// can tell an incomplete manifest from a complete one.
		NamedNodeMap nodeMap = node.getAttributes();
		if (nodeMap.getNamedItem(Attribute_ManifestFamilyCte) != null) {
			family = nodeMap.getNamedItem(Attribute_ManifestFamilyCte).getNodeValue();
		}
		if (nodeMap.getNamedItem(Attribute_ManifestReleaseCte) != null) {
			release = nodeMap.getNamedItem(Attribute_ManifestReleaseCte).getNodeValue();
		}
	}

	/**
	 * Valid when both the family and the release are non-empty.
	 */
	public boolean isValid() {
		return !family.isEmpty() && !release.isEmpty();
	}

	public String getFamily() {
		return family;
	}

	public String getRelease() {
		return release;
	}

	/**
	 * The new element is appended directly to the document itself, not under an existing element,
	 * and the node returned by appendChild is handed back to the caller.
	 */
	public Node addNode(Document document) {
		Element nodeElement = document.createElement(Element_ManifestCte);
		nodeElement.setAttribute(Attribute_ManifestFamilyCte, family);
		nodeElement.setAttribute(Attribute_ManifestReleaseCte, release);
		return document.appendChild(nodeElement);
	}
}
