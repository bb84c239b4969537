/*
 * Holds one operating-system-specific release entry (type, file name, size and MD5, all kept as
 * strings) and converts it between a DOM "OS" element and an OsSpecific value. The node
 * constructor reads attributes into the fields, the OsSpecific constructor copies that object's
 * four fields, and addNode writes them back out as an element. Any field that is never supplied
 * keeps its "" default.
 */
package com.st.microxplorer.plugins.updater.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class OS implements UpdtXmlConstants {

	private String releaseName = "";
	private String releaseSize = ""; 
	private String releaseMD5 = "";

	private String type = "";
	
	/**
	 * Starts true; both the node and the OsSpecific constructors clear it when no type was
	 * obtained.
	 */
	private boolean compliant = true;
	
	public OS(String osType) {
		setType(osType);
	}
	
	/**
	 * Each attribute is read only when present, so a missing one keeps its "" default; an element
	 * without a Type attribute leaves type "" and is marked non-compliant.
	 */
	public OS(Node node) {
		NamedNodeMap nodemap = node.getAttributes();
			
			if (nodemap.getNamedItem("Type") != null) {
				setType(nodemap.getNamedItem("Type").getNodeValue());
			}
			if (nodemap.getNamedItem("ReleaseMD5") != null) {
				setReleaseMD5(nodemap.getNamedItem("ReleaseMD5").getNodeValue());
			}
			if (nodemap.getNamedItem("ReleaseSize") != null) {
				setReleaseSize(nodemap.getNamedItem("ReleaseSize").getNodeValue());
			}
			if (nodemap.getNamedItem("ReleaseName") != null) {
				setReleaseName(nodemap.getNamedItem("ReleaseName").getNodeValue());
			}
			if (getType().isEmpty()) {
				this.compliant = false;
			}
	}
	
	/**
	 * All four fields are copied unchanged, so an OsSpecific built without pack data gives "" for
	 * MD5, size and name here too.
	 */
	public OS(OsSpecific os) {
		this.setType(os.getOsType());
		this.setReleaseSize(os.getOsSize());
		this.setReleaseMD5(os.getOsMd5());
		this.setReleaseName(os.getOsFilename());
		
		if (this.getType().isEmpty()) {
			this.compliant = false;
		}
	}
	
	/**
	 * Type is always written, even when ""; the other three attributes are written only when
	 * non-empty, so reading the element back through the node constructor restores the same ""
	 * defaults.
	 */
	public Node addNode(Document doc) {
		Element osElement = doc.createElement("OS");
		osElement.setAttribute("Type", this.getType());
		if (!this.getReleaseMD5().isEmpty()) {
			osElement.setAttribute("ReleaseMD5", this.getReleaseMD5());
		}
		if (!this.getReleaseSize().isEmpty()) {
			osElement.setAttribute("ReleaseSize", this.getReleaseSize());
		}
		if (!this.getReleaseName().isEmpty()) {
			osElement.setAttribute("ReleaseName", this.getReleaseName());
		}
		return doc.appendChild(osElement);
	}
	
	// **************************************************************
	// Accessory functions
	// **************************************************************
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return type;
	}

	public void setReleaseMD5(String md5) {
		this.releaseMD5 = md5;
	}
	
	public String getReleaseMD5() {
		return releaseMD5;
	}
	
	public void setReleaseSize(String size) {
		this.releaseSize = size;
	}
	
	public String getReleaseSize() {
		return releaseSize;
	}
	
	public void setReleaseName(String name) {
		this.releaseName = name;
	}
	
	public String getReleaseName() {
		return releaseName;
	}
}
