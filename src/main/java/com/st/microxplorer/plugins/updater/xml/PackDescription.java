/*
 * Models one pack entry of an updater XML: a release FileInformation, an optional patch, a note
 * and string metadata such as status, family, vendor and install path. Instances come from plain
 * names, from a PdscPackages release, as a copy of another instance, or by parsing a
 * "PackDescription" element in getNode. addNode writes them back with one nested "OS" element per
 * OS-specific release variant plus the note. Release and patch comparisons use names with
 * "-SNAPSHOT" removed and the numbers from FileInformation. The compliant flag is false when the
 * element has the wrong name or when no release name was found.
 */
package com.st.microxplorer.plugins.updater.xml;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.components.pdscmanager.xml.common.Release;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PackDescription implements UpdtXmlConstants {
    /**
     * Most release getters and addNode dereference this without a null check, so it must be set by
     * a constructor or getNode before they are used; the no-argument constructor leaves it null.
     */
    private FileInformation release	 = null;
    /**
     * Null means there is no patch; the patch getters then return "" or 0 instead of failing.
     */
    private FileInformation patch	     = null;
    private String          status       = "";

    private Note            note         = null;
    private String          installationPath = "";

	private boolean compliant = true;
	
	/**
	 * Changed only through its setter; the copy constructor does not copy it, and it is neither
	 * read from nor written to XML.
	 */
	private int licenseAcceptMode = 2;
	
	private String category = "";
	private String packName = "";
	private String packVendor = "";
	private String packLabel = "";
    private String packType = "";
    private String packFamily = "";
    
	// Constructor
	public PackDescription() { }
	
	/**
	 * An empty patch name leaves patch null, so the entry is treated as release-only.
	 */
	public PackDescription(String releaseName, String patchName) {
		this.release = new FileInformation(releaseName);
		if (!patchName.isEmpty()) {
			this.patch = new FileInformation(patchName);
		}
	}
	
	public PackDescription(String releaseName, String patchName, Note note) {
		this.release = new FileInformation(releaseName);
		if (!patchName.isEmpty()) {
			this.patch = new FileInformation(patchName);
		}
		this.note = note;
	}
	
	/**
	 * Uses packRelease, or the latest release of pdscpack when packRelease is null; if both are
	 * null it throws IllegalArgumentException. The release FileInformation is named by the version
	 * string, and a Note is always created, with "" text when the release has no description.
	 */
	public PackDescription(PdscPackages pdscpack, Release packRelease) {
        String url = "";
        String note = "";
        Release currRelease = packRelease;
        if (currRelease == null) {
            // Get latest release
            currRelease = pdscpack.getLatestRelease();
        }
        if (currRelease != null) {
            this.packName = pdscpack.getPackName();
            this.packVendor = pdscpack.getPackVendor();
            this.packLabel = pdscpack.getPackDescription();
            this.status = "New";
            this.packType = "TP";
            url = currRelease.getUrl();
            if (url.isEmpty()) {
                url = pdscpack.getPackUrl();
                url = url + this.packVendor + "." + this.packName + "." + currRelease.getVersion() + ".pack";
            }
            this.release = new FileInformation(currRelease.getVersion());
            this.release.setFileUrl(url);
            
            packFamily = pdscpack.searchKeywordFamily();
            
            if (!currRelease.getDescription().isEmpty()) {
                note = currRelease.getDescription();
            }
            this.note = new Note(note,"");
        } else {
            throw new IllegalArgumentException("Null release value");
        }
	}
	
	/**
	 * Release, patch and note references are shared with the source, so later changes through one
	 * object show in the other. A source without a release yields a non-compliant copy whose
	 * release stays null.
	 */
	public PackDescription(PackDescription packSpec) {
		if (packSpec.release != null) {
			this.release = packSpec.release;
			this.patch = packSpec.patch;
			this.packName = packSpec.packName;
			this.packVendor = packSpec.packVendor;
			this.category = packSpec.category;
			this.packLabel = packSpec.packLabel;
			this.status = packSpec.status;
            this.packType = packSpec.packType;
            this.packFamily = packSpec.packFamily;
			this.note = packSpec.note;
			this.compliant = packSpec.compliant;
			this.installationPath = packSpec.installationPath;
		} else {
			compliant = false;
		}
	}
	
	/**
	 * Only an element named "PackDescription" is parsed; any other element leaves release null and
	 * marks the object non-compliant.
	 */
	public PackDescription(Node node) {
		if (node.getNodeName().equals("PackDescription")) {
			getNode(node);
		} else {
			compliant = false;
		}
	}
	
	/**
	 * Vendor and category are set after parsing, because getNode reads neither attribute from the
	 * element.
	 */
	public PackDescription(Node node, String vendor, String category) {
		if (node.getNodeName().equals("PackDescription")) {
			getNode(node);
			this.packVendor = vendor;
			this.category = category;
		} else {
			compliant = false;
		}
	}
	
	// **************************************************************
	// Accessory functions
	// **************************************************************
	public boolean isCompliant() {
		return compliant;
	}
	
	public void setInstallPath(String path) {
		this.installationPath = path;
	}
	public String getInstallPath() {
		return this.installationPath;
	}
	
	// Release fields
	public void setReleaseName (String name) {
		this.release.setName(name);
	}
	
	public String getReleaseName () {
		return release.getName();
	}
	
	public String getDisplayableName () {
		return getReleaseName();
	}
	
	public String getReleaseFileUrl() {
		return release.getFileUrl();
	}
	
	public void setReleaseFileUrl(String url) {
		this.release.setFileUrl(url);
	}

	public String getReleaseSize() {
		return release.getSize();
	}
	
	public String getOsSpecificReleaseSize() {
		return release.getOsSpecificSize();
	}
	
	public float getReleaseSizeBytes() {
		return release.getSizeBytes();
	}	
	
	public float getOsSpecificReleaseSizeBytes() {
		return release.getOsSpecificSizeBytes();
	}
	
	public String getReleaseMD5() {
		return release.getMD5();
	}
	
	public String getOsSpecificReleaseMD5() {
		return release.getOsSpecificMD5();
	}
	
	public String getReleaseVersion() {
		return release.getVersion();
	}
	
	public String getReleaseSeries() {
		return release.getSeries();
	}
	
	public long getReleaseNumber() {
		return release.getNumber();
	}
	
	public FileInformation getReleaseFileInformation() {
		return release;
	}
	
	/**
	 * Every "-SNAPSHOT" occurrence is removed from both names before comparing, so
	 * "1.2.0-SNAPSHOT" equals "1.2.0". A null argument gives false.
	 */
	public boolean isSameRelease(PackDescription cfr) {
		boolean retStatus = false;
		if (cfr != null) {
			String name = this.release.getName();
			name = name.replace("-SNAPSHOT", "");
			String currPackName = cfr.getReleaseName();
			currPackName = currPackName.replace("-SNAPSHOT", "");
			retStatus = name.equals(currPackName);			
		}
		return retStatus;
	}
	
	/**
	 * The releases must match first. If this object has no patch, it matches only an object whose
	 * patch name is ""; otherwise both patch names are compared with "-SNAPSHOT" removed.
	 */
	public boolean isSameReleasePatch(PackDescription cfr) {
		boolean retStatus = false;
		if (cfr != null) {
			if (isSameRelease(cfr)) {
				if (this.patch == null) {
					retStatus = cfr.getPatchName().isEmpty();
				} else {
					String name = this.patch.getName();
					name = name.replace("-SNAPSHOT", "");
					String currPackName = cfr.getPatchName();
					currPackName = currPackName.replace("-SNAPSHOT", "");
					retStatus = name.equals(currPackName);		
				}
			}
		}
		return retStatus;
	}

	/**
	 * Returns 0 for the same release and patch, 1 when this object's patch number (same release)
	 * or release number (different release) is greater, and -1 otherwise. For example, with the
	 * same release and patch numbers 3 and 2 it returns 1, while different releases with equal
	 * numbers give -1.
	 */
	public int compareTo(PackDescription cfr) {
		int retValue = -1;
		if (isSameRelease(cfr)) {
			if (isSameReleasePatch(cfr)) {
				retValue = 0;
			} else {
				if (getPatchNumber() > cfr.getPatchNumber()) {
					retValue = 1;
				}
			}
		} else {
			if (getReleaseNumber() > cfr.getReleaseNumber()) {
				retValue = 1;
			}
		}
		return retValue;
	}
	
	// Patch fields
	public void setPatchName (String name) {
		// The first call creates the patch, so an entry without a patch can gain one here.
		if (this.patch == null) {
			this.patch = new FileInformation(name);
		} else {
			this.patch.setName(name);
		}
	}
	
	public String getPatchName () {
		if (patch != null) {
			return patch.getName();
		} else {
			return "";
		}
	}
	
	public String getPatchFileUrl() {
		if (patch != null) {
			return patch.getFileUrl();
		} else {
			return "";
		}
	}

	public String getPatchSize() {
		if (patch != null) {
			return patch.getSize();
		} else {
			return "";
		}
	}
	
	public float getPatchSizeBytes() {
		if (patch != null) {
			return patch.getSizeBytes();
		} else {
			return 0;
		}
	}
	
	public String getPatchMD5() {
		if (patch != null) {
			return patch.getMD5();
		} else {
			return "";
		}
	}
	
	public String getPatchVersion() {
		if (patch != null) {
			return patch.getVersion();
		} else {
			return "";
		}
	}
	
	public String getOsSpecificReleaseFileName() {
		return release.getOsSpecificFileName();
	}
	
	public long getPatchNumber() {
		if (patch != null) {
			return patch.getNumber();
		} else {
			return 0;
		}
	}
	
	public FileInformation getPatchFileInformation() {
		return patch;
	}
		
	/**
	 * Propagated to the patch as well so both files resolve against the same server.
	 */
	public void setServerUrl(String url) {
		this.release.setServerUrl(url);
		if (this.patch != null) {
			this.patch.setServerUrl(url);
		}
	}
	
	public String getPackName() {
		return packName;
	}
	
	public void setPackName(String newName) {
		this.packName = newName;
	}

	public String getPackVendor() {
		return packVendor;
	}
	
	public void setPackVendor(String newVendor) {
		this.packVendor = newVendor;
	}

	public String getPackCategory() {
		return category;
	}
	
	public void setPackCategory(String newCategory) {
		this.category = newCategory;
	}

	public String getPackLabel() {
		return packLabel;
	}
	
	public void setPackLabel(String newLabel) {
		this.packLabel = newLabel;
	}
	
    public String getStatus() {
        return this.status;
    }
    
    public void setStatus(String newStatus) {
    	this.status = newStatus;
    }
    
    /**
     * Only these three statuses count as active; any other value, including "", is inactive.
     */
    public boolean isStatusActive() {
        return (status.equals("New") || status.equals("Active") || status.equals("Manual"));
    }
    
    public void setPackageType(String newType) {
    	this.packType = newType;
    }
    
    /**
     * The prefix of the release name before the first '.' is used only if it is non-empty and made
     * only of uppercase A–Z; otherwise packType is returned. For example, "FP.1.0" gives "FP",
     * while "1.2.0" gives prefix "1", so packType is used.
     */
    public String getPackageType() {
        String typeName = "";
        String releaseName = release.getName();
        int idx = releaseName.indexOf('.');
        if (idx != -1) {
            typeName = releaseName.substring(0, idx);
        }
        if (typeName.matches(".*[^A-Z].*") || typeName.isEmpty()) {
            typeName = this.packType;
        }
        return  typeName;
    }
    
	public void setLicenseAcceptMode(int newAcceptMode) {
		this.licenseAcceptMode = newAcceptMode;
	}
	
	public int getLicenseAcceptMode() {
		return licenseAcceptMode;
	}
	
	public void setFamily(String newFamily) {
		this.packFamily = newFamily;
	}
	
	public String getFamily() {
		return packFamily;
	}
    
    public Note getNote() {
        return note;
    }
    
    public void setNote(Note newNote) {
    	this.note = newNote;
    }
	
	/**
	 * The release is created only when the Release attribute exists, and the remaining attributes
	 * and children are parsed only when its value is non-empty. With an empty Release value,
	 * release is set but the object is marked non-compliant.
	 */
	public void getNode(Node packDescNode) {
        String strRelease = "";
        String strPatch = "";
            
        NamedNodeMap nodemap = packDescNode.getAttributes();
        
        if (nodemap.getNamedItem("Release") != null) {
            	strRelease = nodemap.getNamedItem("Release").getNodeValue();
            	this.release = new FileInformation(strRelease);
        }
            
            // release remains null if no release is specified
        if (!strRelease.isEmpty()) {
            if (nodemap.getNamedItem("InstallPath") != null) {
                this.installationPath = nodemap.getNamedItem("InstallPath").getNodeValue();
            }
            if (nodemap.getNamedItem("ReleaseSize") != null) {
                this.release.setSize(nodemap.getNamedItem("ReleaseSize").getNodeValue());
            }
            if (nodemap.getNamedItem("ReleaseMD5") != null) {
                this.release.setMD5(nodemap.getNamedItem("ReleaseMD5").getNodeValue());
            }
            if (nodemap.getNamedItem("ReleaseUrl") != null) {
                this.release.setFileUrl(nodemap.getNamedItem("ReleaseUrl").getNodeValue());
            }
            if (nodemap.getNamedItem("Patch") != null) {
                strPatch = nodemap.getNamedItem("Patch").getNodeValue();
            }
            // PatchSize, PatchMD5 and PatchUrl are read only when Patch is non-empty; otherwise
            // they are ignored and patch keeps its previous value.
            if (!strPatch.isEmpty()) {
                this.patch = new FileInformation(strPatch);
                if (nodemap.getNamedItem("PatchSize") != null) {
                    this.patch.setSize(nodemap.getNamedItem("PatchSize").getNodeValue());
                }
                if (nodemap.getNamedItem("PatchMD5") != null) {
                    this.patch.setMD5(nodemap.getNamedItem("PatchMD5").getNodeValue());
                }
                if (nodemap.getNamedItem("PatchUrl") != null) {
                    this.patch.setFileUrl(nodemap.getNamedItem("PatchUrl").getNodeValue());
                }
            }
            if (nodemap.getNamedItem("Family") != null) {
                packFamily = nodemap.getNamedItem("Family").getNodeValue();
            }
            if (nodemap.getNamedItem("Status") != null) {
                status = nodemap.getNamedItem("Status").getNodeValue();
            }
            NodeList subnodeList = packDescNode.getChildNodes();
            // If several compliant Note children exist, the last one is kept. Each OS child is
            // converted with isPack true, and the variant is dropped unless it has a type and at
            // least one of MD5, size or file name.
            for (int counter = 0; counter < subnodeList.getLength(); counter++) {
                Node currSubNode = subnodeList.item(counter);
                String nameSubNode = currSubNode.getNodeName();
                if (nameSubNode.equals("Note")) {
                    Note currNote = new Note(currSubNode);
                    if (currNote.isCompliant()) {
                        this.note = currNote;
                    }
                }
                if (nameSubNode.equals("OS")) {
                    OS newOs = new OS(currSubNode);
                    if (this.release != null) {
                        OsSpecific newOsSpecific = new OsSpecific(newOs, true);
                        if (newOsSpecific.isCompliant()) {
                            this.release.addOsSpecific(newOsSpecific);
                        }
                    }
                }
            }
            // Set explicitly so that re-parsing into an object previously marked non-compliant
            // clears that state.
            this.compliant = true;
        } else {
            this.compliant = false;
        }
	}
	
	/**
	 * Mirrors getNode: Release is always written, which requires a non-null release, and every
	 * other attribute only when non-empty, so parsing the output gives the same values. Patch
	 * attributes are written only for a patch with a non-empty name. Name, vendor, label,
	 * category, package type and license mode are not written.
	 */
	public Node addNode(Document doc) {
		Element packDescElement = doc.createElement("PackDescription");
		packDescElement.setAttribute("Release", this.release.getName());
		if (!installationPath.isEmpty()) {
			packDescElement.setAttribute("InstallPath", installationPath);
		}
		if (!release.getSize().isEmpty()) {
			packDescElement.setAttribute("ReleaseSize", release.getSize());
		}
		if (!release.getMD5().isEmpty()) {
			packDescElement.setAttribute("ReleaseMD5", release.getMD5());
		}
		if (!release.getFileUrl().isEmpty()) {
			packDescElement.setAttribute("ReleaseUrl", release.getFileUrl());
		}
		
		if (patch != null) {
			if (!patch.getName().isEmpty()) {
				packDescElement.setAttribute("Patch", patch.getName());
				if (!patch.getSize().isEmpty()) {
					packDescElement.setAttribute("PatchSize", patch.getSize());
				}
				if (!patch.getMD5().isEmpty()) {
					packDescElement.setAttribute("PatchMD5", patch.getMD5());
				}
				if (!patch.getFileUrl().isEmpty()) {
					packDescElement.setAttribute("PatchUrl", patch.getFileUrl());
				}
			}
		}
		
		if (!this.packFamily.isEmpty()) {
		    packDescElement.setAttribute("Family", this.packFamily);
		}
		
		if (!this.status.isEmpty()) {
		    packDescElement.setAttribute("Status", this.status);
		}
		
		// Each stored OsSpecific is converted back to an OS entry and appended as a child "OS"
		// element, the inverse of the child loop in getNode.
		List<OsSpecific> osSpecificlist = release.getOsSpecificList();
		for (OsSpecific os : osSpecificlist) {
			OS osXml = new OS(os);
			Node osSubNode = osXml.addNode(doc);
			packDescElement.appendChild(osSubNode);
		}
		
		if (note != null) {
		    Node noteSubNode = note.addNode(doc);
		    packDescElement.appendChild(noteSubNode);
		}
		return doc.appendChild(packDescElement);
	}
}
