/*
 * Holds one required pack as three strings, read once from a package element and never changed.
 * PackComponent collects these from PackDependencies, ComputerFile resolves them through
 * isResolvedBy, and addNode writes them back. An attribute missing from the element reads as "",
 * so an absent version means any version.
 */
package com.st.microxplorer.plugins.updater.xml;

import com.st.microxplorer.plugins.updater.xml.indexes.pindexes.Pdsc;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One pack that a pack requires, read from or written to a package element (vendor, name and
 * version attributes, as in a CMSIS pdsc requirements list) under PackDependencies. The version is
 * "min" (that version or a later one), "min:max", ":max" or empty (any version).
 */
public class PackageDependency implements UpdtXmlConstants {

	private static final String VENDOR = "vendor";

	private final String vendor;
	private final String name;
	private final String version;

	public PackageDependency(Element element) {
		vendor = element.getAttribute(VENDOR);
		name = element.getAttribute(Attribute_nameCte);
		version = element.getAttribute(Attribute_versionCte);
	}

	/**
	 * True when the pack has this vendor and name, and its version is inside the required range.
	 */
	public boolean isResolvedBy(String packVendor, String packName, String packVersion) {
		boolean resolved = vendor.equals(packVendor) && name.equals(packName);
		// An empty version accepts every version once vendor and name match exactly. Otherwise the
		// version is split at the first colon: "1.2.0:2.0.0" gives min "1.2.0" and max "2.0.0",
		// "1.2.0" gives an empty max, and Pdsc.isInRange decides.
		if (resolved && !version.isEmpty()) {
			int separator = version.indexOf(':');
			String minVersion = (separator == -1) ? version : version.substring(0, separator);
			String maxVersion = (separator == -1) ? "" : version.substring(separator + 1);
			resolved = Pdsc.isInRange(packVersion, minVersion, maxVersion);
		}
		return resolved;
	}

	/**
	 * An HTML list item naming the required pack, e.g. "<li>Vendor.Name 1.0.0</li>".
	 */
	public String buildDependencyNameListEntry() {
		// The version is shown as written, including its colon when it is a range, for example
		// "<li>V.N 1.2.0:2.0.0</li>".
		return "<li>" + vendor + "." + name + (version.isEmpty() ? "" : " " + version) + "</li>";
	}

	/**
	 * The element is returned detached; the caller appends it under PackDependencies.
	 */
	public Element addNode(Document document) {
		Element nodeElement = document.createElement(Element_packageCte);
		nodeElement.setAttribute(VENDOR, vendor);
		nodeElement.setAttribute(Attribute_nameCte, name);
		// Left out when empty, so an any-version dependency reads back the same way.
		if (!version.isEmpty()) {
			nodeElement.setAttribute(Attribute_versionCte, version);
		}
		return nodeElement;
	}
}
