/*
 * Records, for one update category, a release string and a visited flag, and writes them as an
 * element whose name the caller picks from four check-update names. The instance becomes
 * non-compliant as soon as an empty release is set, whichever constructor or setter does it.
 */
package com.st.microxplorer.plugins.updater.xml;

import com.st.microxplorer.plugins.updater.engine.EngineConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UpdateType implements UpdtXmlConstants, EngineConstants {

	/*-----------------------------------------------------------------------------------*/
	/* Private instance variables definitions */
	/*-----------------------------------------------------------------------------------*/
	private boolean visited = false;
	private String release = "";
	private boolean compliant = true;

	/*-----------------------------------------------------------------------------------*/
	/* Public class API */
	/*-----------------------------------------------------------------------------------*/
	public UpdateType(String release, boolean visited) {
		setVisited(visited);
		setRelease(release);
	}

	public UpdateType(String release) {
		this(release, false);
	}

	public UpdateType(UpdateType updateType) {
		// Copies release and visited; compliant is not copied but recomputed from the copied
		// release.
		this(updateType.getRelease(), updateType.getVisited());
	}

	public UpdateType(Node node) {
		NamedNodeMap nodeMap = node.getAttributes();

		// A missing Visited attribute means false. A missing Release attribute stores an empty
		// release and so makes the instance non-compliant.
		if (nodeMap.getNamedItem(Attribute_VisitedCte) != null) {
			setVisited(nodeMap.getNamedItem(Attribute_VisitedCte).getNodeValue());
		} else {
			setVisited(false);
		}

		if (nodeMap.getNamedItem(Attribute_CheckUpdReleaseCte) != null) {
			setRelease(nodeMap.getNamedItem(Attribute_CheckUpdReleaseCte).getNodeValue());
		} else {
			setRelease("");
		}
	}

	public Node addNode(Document document, String nodeType) {
		Node node = null;

		// Any other node type matches no case, so the document is untouched and null is returned.
		switch (nodeType) {
		case Element_updtSoftwareCte:
		case Element_updtDatabaseCte:
		case Element_updtFirmwareCte:
		case Element_updtThirdPartyCte:
			Element nodeElement = document.createElement(nodeType);
			nodeElement.setAttribute(Attribute_VisitedCte, getVisited() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
			nodeElement.setAttribute(Attribute_CheckUpdReleaseCte, getRelease());
			node = document.appendChild(nodeElement);
			break;
		}

		return node;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

	public void setVisited(String visited) {
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other text, or
		// null, gives false.
		setVisited(Boolean.parseBoolean(visited));
	}

	public boolean getVisited() {
		return visited;
	}

	public String getRelease() {
		return release;
	}

	public void setRelease(String release) {
		this.release = release;
		// Never sets compliant back to true, so after an empty release has been set it stays
		// false. A null release throws NullPointerException at isEmpty.
		if (release.isEmpty())
			this.compliant = false;
	}

	public boolean isCompliant() {
		return compliant;
	}

}
