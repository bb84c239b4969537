/*
 * Describes one database release on top of PackDescription, adding the firmware release names it
 * supports and a release per device family taken from Manifest entries. An instance is built from
 * release and patch strings, from another PackDescription, or from a parsed XML node, and addNode
 * writes the same child layout back. The check methods keep per-round state: checkPresence raises
 * a flag when a release matches, and checkUpdate records a newer database and sets a change bit.
 * resetCheckPresence and clearCheckUpdate must run before a new round, or earlier results carry
 * over.
 */
package com.st.microxplorer.plugins.updater.xml;

import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.xml.manifest.ManifestRelease;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The database class
 *
 */
public class DataBase extends PackDescription implements Comparable, UpdtXmlConstants, EngineConstants {

    static final Logger log = LogManager.getLogger(DataBase.class.getName());

    private boolean selectedForUpdate = false;	

    /**
     * Stays 0 until checkPresence finds the same release, then 1 until resetCheckPresence.
     */
    private int checkPresence = 0;
    /**
     * Bit mask built by checkUpdate; only CheckUpdate_DBChange is ever set here.
     */
    private int checkUpdate   = 0;
    private int downloadType = 0;

    private List<String>            	firmwareReleaseList;
    private List<ManifestRelease>     	manifestReleaseList;
    /**
     * The newer database found by checkUpdate; null before any is found and after
     * clearCheckUpdate.
     */
    private DataBase releaseDataBase = null;

    public DataBase(String release, String patch) {
        super(release, patch);
        this.firmwareReleaseList = new ArrayList<>();
        this.manifestReleaseList = new ArrayList<>();
    }

    public DataBase(PackDescription packDescription) {
        super(packDescription);
        this.firmwareReleaseList = new ArrayList<>();
        this.manifestReleaseList = new ArrayList<>();
    }

    /**
     * Scans the direct children: PackDescription fills the inherited fields, FirmwareRelease adds
     * its Release attribute, and Manifest adds a ManifestRelease. Other child names are ignored.
     */
    public DataBase(Node node) {

        this.firmwareReleaseList = new ArrayList<>();
        this.manifestReleaseList = new ArrayList<>();

        NodeList subNodeList = node.getChildNodes();
        for (int counter=0; counter<subNodeList.getLength(); counter++){

            Node subNode = subNodeList.item(counter);
            String subNodeName = subNode.getNodeName();

            if(subNodeName.equals("PackDescription")){
                super.getNode(subNode);
            }

            if(subNodeName.equals("FirmwareRelease")) {

                NamedNodeMap subNodeMap = subNode.getAttributes();

                if(subNodeMap.getNamedItem("Release") != null){
                    String releaseName = subNodeMap.getNamedItem("Release").getNodeValue();

                    // A missing or empty Release attribute is skipped, so names read from XML are
                    // never empty.
                    if(!releaseName.isEmpty()) {
                        this.firmwareReleaseList.add(releaseName);
                    }
                }
            }

            if(subNodeName.equals("Manifest")) {
                ManifestRelease manifestRelease = new ManifestRelease(subNode);
                
                // Invalid manifest entries are dropped, so getManifestRelease never sees them.
                if (manifestRelease.isValid()) {
                    
                    this.manifestReleaseList.add(manifestRelease);
                } else {
                    log.debug("Database manifest entry rejected as invalid");                    
                }
            }
        }
    }

    /**
     * Check if the database is present, and flag the release
     *
     * @param database Contains the database to check
     *
     * @return True if the database is present while flaguing
     */
    public boolean checkPresence(DataBase database) {

        boolean retStatus = false;

        if ((database != null) && isSameRelease(database)) {
            checkPresence = 1;

            retStatus = true;
        }
        return retStatus;
    }

    public int getCheckPresence() {
        return checkPresence;
    }

    public void resetCheckPresence() {
        checkPresence = 0;
    }

    /**
     * Anything that is not a DataBase, null included, compares as -1.
     */
    @Override
    public int compareTo(Object object) {
        int retValue = -1;

        if (object instanceof DataBase dataBase) {
            retValue = compareTo(dataBase);
        }

        return retValue;
    }

    /**
     * Only the first newer database since the last clearCheckUpdate is kept. Example: with this
     * release number at 5, a call with 7 sets the bit and keeps 7, and a later call with 9 is
     * ignored. Same or older releases change nothing. The return value is the accumulated mask.
     */
    public int checkUpdate(DataBase dataBase) {

        if ((dataBase != null) && (!isSameRelease(dataBase))) {
            if ((releaseDataBase == null) && (dataBase.getReleaseNumber() > getReleaseNumber())) {
                checkUpdate |= CheckUpdate_DBChange;

                releaseDataBase = dataBase;
            }
        }
        return checkUpdate;
    }

    public int getCheckUpdate() {
        return checkUpdate;
    }

    public void clearCheckUpdate() {
        checkUpdate = 0;
        releaseDataBase = null;
    }

    public void setSelectedForUpdate(boolean selectedForUpdate) {
        this.selectedForUpdate = selectedForUpdate;
    }

    public boolean isSelectedForUpdate() {
        return selectedForUpdate;
    }

    /**
     * Matches the firmware's release name exactly against the names read from FirmwareRelease
     * entries.
     */
    public boolean checkFirmware(Firmware firmware) {

        return firmwareReleaseList.contains(firmware.getReleaseName());
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    public int getDownLoadType() {
        return downloadType;
    }

    /**
     * Example: a version of "6.0.10" gives "stm32cube_db_v6010.zip". An empty release name gives
     * "".
     */
    public String getReleaseFileName() {

        String fileName = "";
        if (getReleaseName().isEmpty() == false) {
            fileName = "stm32cube_db_v" + getReleaseVersion().replace(".", "") + ".zip";
        }
        return fileName;
    }

    public int sizeOfFirmwareList() {
        return firmwareReleaseList.size();
    }

    public String getFirmwareName(int index) {
        String retName = "";

        if ((index >= 0) && (index < firmwareReleaseList.size())) {
            retName = firmwareReleaseList.get(index);
        }

        return retName;
    }
    
    /**
     * Returns the internal list itself, so a caller's changes alter this object and what addNode
     * writes.
     */
    public List<String> getFirmwareNameList() {
        return firmwareReleaseList;
    }

    public boolean addFirmwareName(String firmwareName) {
        return firmwareReleaseList.add(firmwareName);
    }

    public int indexOfFirmwareName(String release) {
        return firmwareReleaseList.indexOf(release);
    }
    
    /**
     * Returns the release of the first entry whose family equals the argument, or "" if none
     * matches. A matching entry with an empty release does not end the search.
     */
    public String getManifestRelease(String family) {
        
        String manifestRelease = "";
        int size = manifestReleaseList.size();
        int index = 0;
        
        while ((index < size) && (manifestRelease.isEmpty()) ) {
            if (manifestReleaseList.get(index).getFamily().equals(family)) {
                manifestRelease = manifestReleaseList.get(index).getRelease();
            }
            index++;
        }
        
        log.debug("Searched manifest release: " + manifestRelease);
        return manifestRelease;
    }

    /**
     * Writes the PackDescription node first, then one FirmwareRelease per name, then the
     * manifests, matching the layout the Node constructor reads.
     */
    @Override
    public Node addNode(Document document) {
        Element nodeElement = document.createElement("DataBase");

        Node subNode = super.addNode(document);

        nodeElement.appendChild(subNode);

        for (String sName : firmwareReleaseList) {
            Element subNodeElement = document.createElement("FirmwareRelease");
            subNodeElement.setAttribute("Release", sName);
            nodeElement.appendChild(subNodeElement);
        }
        
        for (ManifestRelease manifestRelease : manifestReleaseList) {
            nodeElement.appendChild(manifestRelease.addNode(document));
        }

        return document.appendChild(nodeElement);
    }
}
