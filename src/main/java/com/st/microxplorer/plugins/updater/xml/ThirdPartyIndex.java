/*
 * Holds the URL of a third-party index and maps it to and from the Url attribute of a
 * ThirdPartyIndex element. Compliance is judged only when the instance is read from XML.
 */
package com.st.microxplorer.plugins.updater.xml;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ThirdPartyIndex implements UpdtXmlConstants{
	/*-----------------------------------------------------------------------------------*/
	/* Static instance variables definitions */
	/*-----------------------------------------------------------------------------------*/
	final static Logger log = LogManager.getLogger(ThirdPartyIndex.class.getName());

	/*-----------------------------------------------------------------------------------*/
	/* Private instance variables definitions */
	/*-----------------------------------------------------------------------------------*/
	private String indexUrl = "";
	/**
	 * Stays true after the string constructor whatever the URL. The Node constructor sets it false
	 * when Url is missing or empty, and setIndexUrl never recomputes it.
	 */
	private boolean compliant = true;

	/*-----------------------------------------------------------------------------------*/
	/* Public class API */
	/*-----------------------------------------------------------------------------------*/
	public ThirdPartyIndex(String indexUrl) {
		this.indexUrl = indexUrl;
	}

	// ----------------------------------------------------------------------
	public ThirdPartyIndex(Node node) {
		NamedNodeMap nodeMap = node.getAttributes();
		if (nodeMap.getNamedItem(Attribute_UrlCte) != null) {
			indexUrl = nodeMap.getNamedItem(Attribute_UrlCte).getNodeValue();
		}

		compliant = (!indexUrl.isEmpty());
	}

	// ----------------------------------------------------------------------
	public String getIndexUrl() {
		return indexUrl;
	}

	// ----------------------------------------------------------------------
	public void setIndexUrl(String indexUrl) {
		this.indexUrl = indexUrl;
	}

	// ----------------------------------------------------------------------
	public boolean isCompliant() {
		return compliant;
	}

	// ----------------------------------------------------------------------
	public Node addNode(Document document) {
		Element nodeElement = document.createElement(Element_ThirdPartyIndexCte);
		// Url is written even when empty, so such an element reads back as non-compliant.
		nodeElement.setAttribute(Attribute_UrlCte, indexUrl);
		return document.appendChild(nodeElement);
	}
}
