/*
 * Models one third-party or snippet pack release on top of PackDescription and holds the state of
 * an update check. It is built from a pdsc release, whose relative URL is made absolute from
 * UpdaterFile, or from an XML element, and addNode writes it back. UpdaterFile supplies control
 * flags through setControlFlags and installed packs through updateMissingDependencies. The update
 * check calls checkUpdate with each candidate and clearCheckUpdate before a new round.
 */
package com.st.microxplorer.plugins.updater.xml;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.components.pdscmanager.xml.common.Release;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.xml.indexes.pindexes.Pdsc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A release of a third-party (CMSIS) pack or of a snippet pack, read from or written to a
 * ThirdParty or Snippet element: Vendor, Name and optional Deprecated (a date) and Replacement
 * attributes, a PackDescription child and an optional PackDependencies list of package elements.
 * It also holds the per-check state: update flags and candidates, pack control flags and missing
 * dependencies.
 */
public class PackComponent extends PackDescription implements Comparable, UpdtXmlConstants, EngineConstants {

	private boolean selectedForUpdate = false;
	/** 0x08 = a newer release was found, 0x40 = a newer patch; only clearCheckUpdate resets them. */
	private int checkUpdate = 0;
	private int downloadType = 0;
	private PackComponent releaseComponent = null;
	private PackComponent patchComponent = null;

	private String deprecated = "";
	private String replacement = "";
	private final List<PackageDependency> dependencyList = new ArrayList<>();
	private final List<PackageDependency> missingDependencyList = new ArrayList<>();

	/**
	 * Replaced by reference, not copied, in setControlFlags. It stays empty until then, so
	 * isFlagDefined is false for every flag.
	 */
	private Map<String, String> controlFlags = new HashMap<>();
	private String mxMinVersion = "";
	private String mxMaxVersion = "";
	/**
	 * Stays true until setControlFlags finds the running software version outside the MXVersion
	 * range.
	 */
	private boolean cubeMXCompatible = true;

	public PackComponent(PackDescription packDescription) {
		super(packDescription);
	}

	/**
	 * A release of a pdsc (its latest one when release is null); throws IllegalArgumentException
	 * when there is none. A pack URL that is not absolute is taken relative to the updater
	 * server's pack path, when an updaterFile is given.
	 */
	public PackComponent(PdscPackages pdscPack, Release release, UpdaterFile updaterFile) {
		super(pdscPack, release);
		String url = getReleaseFileUrl();
		// A URL containing "://" is kept. Otherwise, for example, "packs/V.N.1.0.0.pack" becomes
		// getSnippetPath() followed by that string.
		if ((updaterFile != null) && !url.contains("://")) {
			setReleaseFileUrl(updaterFile.getSnippetPath() + url);
		}
	}

	/**
	 * Without a PackDescription child the pack is not compliant.
	 */
	public PackComponent(Node node) {
		// super must be the first call, so the description child is located by a static helper
		// before any instance state exists.
		super(getPackDescriptionNode(node));
		// Any element name other than Snippet is treated as a third-party pack.
		setPackageType(node.getNodeName().equals(Element_SnippetCte) ? PackType_SnippetCte : PackType_ThirdPartyCte);
		Element element = (Element) node;
		setPackVendor(element.getAttribute(Attribute_VendorCte));
		setPackName(element.getAttribute(Attribute_NameCte));
		// DOM getAttribute returns "" for a missing attribute, so both fields are empty when
		// absent, and addNode then leaves them out.
		deprecated = element.getAttribute(Attribute_DeprecatedCte);
		replacement = element.getAttribute(Attribute_ReplacementCte);
		NodeList nodeList = node.getChildNodes();
		for (int index = 0; index < nodeList.getLength(); index++) {
			// Only package children become dependencies, and text nodes or other children are
			// skipped. Several PackDependencies elements all add to the same list.
			if (nodeList.item(index).getNodeName().equals(Element_PackDependenciesCte)) {
				NodeList packageList = nodeList.item(index).getChildNodes();
				for (int packageIndex = 0; packageIndex < packageList.getLength(); packageIndex++) {
					if (packageList.item(packageIndex).getNodeName().equals(Element_packageCte)) {
						dependencyList.add(new PackageDependency((Element) packageList.item(packageIndex)));
					}
				}
			}
		}
	}

	private static Node getPackDescriptionNode(Node node) {
		// Falls back to the pack element itself, so without a PackDescription child the
		// description is read from the ThirdParty or Snippet element. When there are several such
		// children, the last one wins.
		Node packDescriptionNode = node;
		NodeList nodeList = node.getChildNodes();
		for (int index = 0; index < nodeList.getLength(); index++) {
			if (nodeList.item(index).getNodeName().equals(Element_PackDescriptionCte)) {
				packDescriptionNode = nodeList.item(index);
			}
		}
		return packDescriptionNode;
	}

	/**
	 * "Vendor.Name.Release" for a third-party pack, the release name otherwise.
	 */
	@Override
	public String getDisplayableName() {
		String displayableName = getReleaseName();
		if (getPackageType().equals(PackType_ThirdPartyCte)) {
			displayableName = getPackVendor() + "." + getPackName() + "." + displayableName;
		}
		return displayableName;
	}

	/**
	 * Orders by vendor, name, then release version. Anything that is not a PackComponent gives -1.
	 */
	@Override
	public int compareTo(Object object) {
		int retValue = -1;
		// Versions go through Pdsc.compareVersions rather than String.compareTo. Vendor and name
		// use plain string order.
		if (object instanceof PackComponent pack) {
			retValue = getPackVendor().compareTo(pack.getPackVendor());
			if (retValue == 0) {
				retValue = getPackName().compareTo(pack.getPackName());
			}
			if (retValue == 0) {
				retValue = Pdsc.compareVersions(getReleaseName(), pack.getReleaseName());
			}
		}
		return retValue;
	}

	/**
	 * Records pack as update candidate when it is the same vendor and name: 0x40 for a newer patch
	 * of the same release, 0x08 for a newer release. Only the first candidate of each kind is kept
	 * until clearCheckUpdate.
	 */
	public int checkUpdate(PackComponent pack) {
		if ((pack != null) && getPackVendor().equals(pack.getPackVendor()) && getPackName().equals(pack.getPackName())) {
			// For the same release only the patch number decides. For example, with this pack at
			// patch 1, a candidate at patch 3 sets the patch flag and is kept, and a later
			// candidate at patch 4 is ignored until clearCheckUpdate.
			if (isSameRelease(pack)) {
				if ((patchComponent == null) && (pack.getPatchNumber() > getPatchNumber())) {
					checkUpdate |= CheckUpdate_TPPatch;
					patchComponent = pack;
				}
			} else if ((releaseComponent == null) && (Pdsc.compareVersions(pack.getReleaseName(), getReleaseName()) > 0)) {
				checkUpdate |= CheckUpdate_TPChange;
				releaseComponent = pack;
			}
		}
		return checkUpdate;
	}

	public int getCheckUpdate() {
		return checkUpdate;
	}

	public void clearCheckUpdate() {
		checkUpdate = 0;
		releaseComponent = null;
		patchComponent = null;
	}

	/** The release-update getters need a release candidate recorded by checkUpdate. */
	public String getReleaseUpdate() {
		return releaseComponent.getReleaseName();
	}

	public String getReleaseUpdateSize() {
		return releaseComponent.getReleaseSize();
	}

	public Note getReleaseUpdateNote() {
		return releaseComponent.getNote();
	}

	public PackComponent getReleaseUpdateComponent() {
		return releaseComponent;
	}

	public PackComponent getPatchUpdateComponent() {
		return patchComponent;
	}

	public void setDownloadType(int downloadType) {
		this.downloadType = downloadType;
	}

	public int getDownLoadType() {
		return downloadType;
	}

	public void setSelectedForUpdate(boolean selectedForUpdate) {
		this.selectedForUpdate = selectedForUpdate;
	}

	public boolean isSelectedForUpdate() {
		return selectedForUpdate;
	}

	public String getReleaseFileName() {
		return getFileName(getReleaseFileUrl(), getReleaseName());
	}

	public String getPatchFileName() {
		return getFileName(getPatchFileUrl(), getPatchName());
	}

	/**
	 * The last segment of the URL, or else "Vendor.Name.version.pack" for a third-party pack and
	 * "version.zip" for another one.
	 */
	private String getFileName(String url, String version) {
		String fileName = Utils.getFilenameFromUrl(url);
		if (fileName.isEmpty()) {
			if (getPackageType().equals(PackType_ThirdPartyCte)) {
				fileName = getPackVendor() + "." + getPackName() + "." + version + FileExtension_PackCte;
			} else {
				fileName = version + PackFile_ExtensionCte;
			}
		}
		return fileName;
	}

	/** The date since which the pack is deprecated, "" when it is not. */
	public String getPackDeprecated() {
		return deprecated;
	}

	public String getPackReplacement() {
		return replacement;
	}

	/**
	 * Takes the pack control flags of this release and checks softVersion (empty: not known)
	 * against the "min:max" range of the MXVersion flag, where either bound may be missing.
	 */
	void setControlFlags(Map<String, String> flags, String softVersion) {
		controlFlags = flags;
		String range = flags.getOrDefault(FLAG_CUBEMXVERSION, "");
		// The range is split at the first colon. "6.9.0:6.11.0" gives min "6.9.0" and max
		// "6.11.0", "6.9.0" gives an empty max, ":6.11.0" gives an empty min, and a missing flag
		// leaves both empty.
		int separator = range.indexOf(':');
		mxMinVersion = (separator == -1) ? range : range.substring(0, separator);
		mxMaxVersion = (separator == -1) ? "" : range.substring(separator + 1);
		// With an unknown software version, Pdsc is not consulted and the pack counts as
		// compatible.
		cubeMXCompatible = softVersion.isEmpty() || Pdsc.isInRange(softVersion, mxMinVersion, mxMaxVersion);
	}

	public boolean isFlagDefined(String flagName) {
		return controlFlags.containsKey(flagName);
	}

	/** The flag's value, "" when it has none or is not defined. */
	public String getFlagValue(String flagName) {
		return controlFlags.getOrDefault(flagName, "");
	}

	public boolean isCubeMXCompatible() {
		return cubeMXCompatible;
	}

	public String getMxCompatibelMinVersion() {
		return mxMinVersion;
	}

	public String getMxCompatibelMaxVersion() {
		return mxMaxVersion;
	}

	/**
	 * Lists the dependencies that no pack installed on the computer resolves.
	 */
	void updateMissingDependencies(ComputerFile computerFile) {
		// Cleared first, so a dependency that became resolved since the last call no longer shows
		// as missing.
		missingDependencyList.clear();
		for (PackageDependency dependency : dependencyList) {
			// Null from getSolvingPack means no installed pack satisfies this dependency.
			if (computerFile.getSolvingPack(dependency) == null) {
				missingDependencyList.add(dependency);
			}
		}
	}

	public boolean hasMissingDependencies() {
		return !missingDependencyList.isEmpty();
	}

	public List<PackageDependency> getMissingPackageDependencyList() {
		return missingDependencyList;
	}

	@Override
	public Node addNode(Document document) {
		// The element name follows the package type, so a pack read from a Snippet element is
		// written back as Snippet.
		Element nodeElement = document.createElement(getPackageType().equals(PackType_SnippetCte) ? Element_SnippetCte : Element_ThirdPartyCte);
		nodeElement.setAttribute(Attribute_VendorCte, getPackVendor());
		nodeElement.setAttribute(Attribute_NameCte, getPackName());
		if (!deprecated.isEmpty()) {
			nodeElement.setAttribute(Attribute_DeprecatedCte, deprecated);
		}
		if (!replacement.isEmpty()) {
			nodeElement.setAttribute(Attribute_ReplacementCte, replacement);
		}
		// super.addNode puts the PackDescription element on the document. Appending it here moves
		// it under the pack element, because DOM appendChild detaches a node from its previous
		// parent.
		nodeElement.appendChild(super.addNode(document));
		// PackDependencies is written only when there are dependencies, which the reader takes as
		// an empty list anyway.
		if (!dependencyList.isEmpty()) {
			Element dependenciesElement = document.createElement(Element_PackDependenciesCte);
			for (PackageDependency dependency : dependencyList) {
				dependenciesElement.appendChild(dependency.addNode(document));
			}
			nodeElement.appendChild(dependenciesElement);
		}
		return document.appendChild(nodeElement);
	}
}
