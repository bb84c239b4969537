/*
 * Loads the pack control file into a map keyed by vendor, name and version, and answers flag
 * queries by merging the entry for all versions with the entry for the requested version. readFile
 * must run first; until then, or after a failed read, every query returns no flags.
 */
package com.st.microxplorer.plugins.updater.xml.packcontrol;

import com.st.microxplorer.plugins.updater.util.XmlFileManage;
import com.st.microxplorer.plugins.updater.xml.UpdtXmlConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The pack control file downloaded beside the updater definitions: flags given to third-party
 * packs, for one version or, without a Version attribute, for all of them.
 * <pre>
 * &lt;PacksControlFlags&gt;
 *   &lt;Pack Vendor="V" Name="N" Version="1.0.0"&gt;
 *     &lt;Flag Name="Made4STM32" Value="1.0"/&gt; &lt;Flag Name="Denied"/&gt; &lt;Flag Name="MXVersion" Value="6.0.0:6.9.2"/&gt;
 *   &lt;/Pack&gt;
 * &lt;/PacksControlFlags&gt;
 * </pre>
 */
public class PackControlFlags implements UpdtXmlConstants {

	private static final String ROOT_ELEMENT = "PacksControlFlags";
	private static final String PACK_ELEMENT = "Pack";
	private static final String FLAG_ELEMENT = "Flag";
	private static final String VERSION_ATTRIBUTE = "Version";
	private static final String VALUE_ATTRIBUTE = "Value";

	/** Flags (name to value) by vendor, name and version; version "" stands for every version. */
	private final Map<List<String>, Map<String, String>> packFlags = new HashMap<>();

	/**
	 * Replaces the flags held with those of the file. Returns false when the file cannot be
	 * parsed or is not a pack control file.
	 */
	public boolean readFile(String filePathName) {
		boolean retStatus = false;
		packFlags.clear();
		XmlFileManage xmlFileManage = new XmlFileManage();
		if (xmlFileManage.openXml(filePathName)) {
			Element root = xmlFileManage.getRoot();
			if (root.getNodeName().equals(ROOT_ELEMENT)) {
				retStatus = true;
				// getElementsByTagName finds Pack elements at any depth, not only those directly
				// under the root.
				NodeList packList = root.getElementsByTagName(PACK_ELEMENT);
				for (int index = 0; index < packList.getLength(); index++) {
					Element pack = (Element) packList.item(index);
					// getAttribute gives an empty string for a missing Version, which is what
					// makes such an entry apply to all versions. Repeated Pack elements with the
					// same key merge into one map, and later flags win.
					Map<String, String> flags = packFlags.computeIfAbsent(List.of(pack.getAttribute(Attribute_VendorCte),
							pack.getAttribute(Attribute_NameCte), pack.getAttribute(VERSION_ATTRIBUTE)), key -> new HashMap<>());
					NodeList flagList = pack.getChildNodes();
					for (int flagIndex = 0; flagIndex < flagList.getLength(); flagIndex++) {
						Node flag = flagList.item(flagIndex);
						if (flag.getNodeName().equals(FLAG_ELEMENT)) {
							// A Flag without a Value is stored with an empty value, so it still
							// counts for isFlagDefined, as Denied does.
							flags.put(((Element) flag).getAttribute(Attribute_NameCte), ((Element) flag).getAttribute(VALUE_ATTRIBUTE));
						}
					}
				}
			}
			xmlFileManage.closeXml();
		}
		return retStatus;
	}

	/**
	 * The flags of one pack version: those given for all its versions, overridden by those given
	 * for this version.
	 */
	public Map<String, String> getFlags(String vendor, String name, String version) {
		// For example, if all versions have Made4STM32=1.0 and version 1.0.0 has Made4STM32=2.0,
		// getFlags gives 2.0 for 1.0.0 and 1.0 for 1.1.0. Each call returns a new map, so changing
		// it leaves the stored flags untouched.
		Map<String, String> flags = new HashMap<>(packFlags.getOrDefault(List.of(vendor, name, ""), Map.of()));
		flags.putAll(packFlags.getOrDefault(List.of(vendor, name, version), Map.of()));
		return flags;
	}

	public boolean isFlagDefined(String vendor, String name, String version, String flagName) {
		return getFlags(vendor, name, version).containsKey(flagName);
	}
}
