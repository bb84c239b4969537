/*
 * Holds the two note strings of a pack, both empty by default. Notes come from code through the
 * two-string constructor or from a Note element through the Node constructor. addNode writes a
 * Note element that carries only the non-empty values. isCompliant lets readers drop a Note
 * element that had neither attribute.
 */
package com.st.microxplorer.plugins.updater.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Release and patch notes of a pack, read from or written to the Release and Patch attributes of
 * a Note element. Each value is an HTML file name under the updater's html folder or plain text.
 */
public class Note implements UpdtXmlConstants {

	private String release = "";
	private String patch = "";
	/** Only the Node constructor can clear this: a Note element without Release or Patch. */
	private boolean compliant = true;

	public Note(String release, String patch) {
		this.release = release;
		this.patch = patch;
	}

	public Note(Node node) {
		NamedNodeMap nodeMap = node.getAttributes();
		// Starts as not compliant, and either attribute being present is enough to make the note
		// compliant again.
		compliant = false;
		if (nodeMap.getNamedItem(Attribute_ReleaseCte) != null) {
			release = nodeMap.getNamedItem(Attribute_ReleaseCte).getNodeValue();
			compliant = true;
		}
		if (nodeMap.getNamedItem(Attribute_PatchCte) != null) {
			patch = nodeMap.getNamedItem(Attribute_PatchCte).getNodeValue();
			compliant = true;
		}
	}

	public boolean isCompliant() {
		return compliant;
	}

	public String getRelease() {
		return release;
	}

	public String getPatch() {
		return patch;
	}

	/**
	 * Empty values are not written. The element is appended to the document, as the other models
	 * do, and the caller moves it under its parent.
	 */
	public Node addNode(Document document) {
		Element nodeElement = document.createElement(Element_NoteCte);
		// The string constructor passes values through unchanged, so both must be non-null here
		// for isEmpty to work.
		if (!release.isEmpty()) {
			nodeElement.setAttribute(Attribute_ReleaseCte, release);
		}
		if (!patch.isEmpty()) {
			nodeElement.setAttribute(Attribute_PatchCte, patch);
		}
		return document.appendChild(nodeElement);
	}
}
