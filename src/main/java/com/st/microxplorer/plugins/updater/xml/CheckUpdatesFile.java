package com.st.microxplorer.plugins.updater.xml;

import com.st.microxplorer.plugins.updater.engine.EngineConstants;
import com.st.microxplorer.plugins.updater.util.XmlFileManage;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Updater XML file
 *
 */
public class CheckUpdatesFile implements UpdtXmlConstants, EngineConstants {

    /**
     * The cached unvisited flag is recomputed only while updateRequired is true. Every method that
     * changes a list must therefore set updateRequired, or isUnVisited returns a stale answer.
     * Changing the visited flag directly on an UpdateType does not set it.
     */
    static final Logger LOGGER = LogManager.getLogger(CheckUpdatesFile.class.getName());

    /**
     * Each list holds one entry kind. The add methods keep releases unique within a list, but
     * entries read from a file are not checked for duplicates.
     */
    private List<UpdateType> 	databaseList;
    private List<UpdateType>	firmwareList;
    private List<UpdateType>	softwareList;
    private List<UpdateType>	thirdPartyList;

    private volatile boolean unvisited = false;
    private volatile boolean updateRequired = false;

    /**
     * Checkupdates constructor
     */
    public CheckUpdatesFile() {
        databaseList = new ArrayList<>();
        firmwareList = new ArrayList<>();
        softwareList = new ArrayList<>();
        thirdPartyList = new ArrayList<>();

        // Forces the first computation; with all lists empty the cached value becomes false.
        setUpdateRequired(true);
        computeUnVisited();
    }

    /**
     * Reads the updater file
     *
     * @param filePathName Contains the file path and filename
     * @return             true if file read was OK, false otherwise
     */
    public synchronized boolean readFile(String filePathName) {

        boolean retStatus = false;

        // A null or empty path leaves the lists and flags untouched and returns false.
        if ((filePathName != null) && (!filePathName.isEmpty())) {
            // The lists are emptied before the open attempt, so a file that cannot be opened
            // leaves the object empty rather than holding the previous content.
            databaseList.clear();
            firmwareList.clear();
            softwareList.clear();
            thirdPartyList.clear();

            final XmlFileManage xmlFileManage = new XmlFileManage();

            if (xmlFileManage.openXml(filePathName)) {
                // readFileInformations always returns true, so the result here only tells whether
                // the file opened.
                retStatus = readFileInformations(xmlFileManage.getDocument());
                xmlFileManage.closeXml();
            }

            // The entries were replaced, so the cached unvisited state is recomputed right away.
            setUpdateRequired(true);
            computeUnVisited();
        }

        return retStatus;
    }

    private boolean readFileInformations(Document document) {

        // getElementsByTagName searches the whole document, so entries under every CheckUpdates
        // element are merged into the same lists.
        final NodeList rootNodeList = document.getElementsByTagName("CheckUpdates");

        int listsize = rootNodeList.getLength();

        for (int index = 0; index < listsize; index++) {
            final Node node = rootNodeList.item(index);

            readSubNodeList(node.getChildNodes());
        }
        return true;
    }

    /**
     * Only direct children named exactly Software, Database, Firmware or ThirdParty are kept;
     * other elements, text and whitespace nodes fall to default.
     */
    private void readSubNodeList(NodeList nodeList) {

        final int nodeListSize = nodeList.getLength();

        for (int counter = 0; counter < nodeListSize; counter++) {

            final Node subNode = nodeList.item(counter);
            final String nodeName = subNode.getNodeName();

            UpdateType updateType;


            switch (nodeName) {
                case "Software" -> {
                    updateType = new UpdateType(subNode);
                    // Entries that fail isCompliant are dropped without notice.
                    if (updateType.isCompliant()) {
                        softwareList.add(updateType);
                    }
                }
                case "Database" -> {
                    updateType = new UpdateType(subNode);
                    if (updateType.isCompliant()) {
                        databaseList.add(updateType);
                    }
                }
                case "Firmware" -> {
                    updateType = new UpdateType(subNode);
                    if (updateType.isCompliant()) {
                        firmwareList.add(updateType);
                    }
                }
                case "ThirdParty" -> {
                    updateType = new UpdateType(subNode);
                    if (updateType.isCompliant()) {
                        thirdPartyList.add(updateType);
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Create a new checkupdates.xml file
     *
     * @param filePathName Contains the file path and filename
     *
     * @return             True if file was created with no error
     */
    public synchronized boolean createFile(String filePathName) {

        boolean retStatus = false;

        // A null or empty path writes nothing and returns false.
        if ((filePathName != null) && !filePathName.isEmpty()) {

            XmlFileManage xmlFileManage = new XmlFileManage();

            retStatus = xmlFileManage.createXml(filePathName, "1.0");

            if (retStatus) {

                // Entries are written grouped by kind: software, database, firmware, then third
                // party. readSubNodeList accepts any order, so reading back does not depend on
                // this order.
                xmlFileManage.setRoot("CheckUpdates", "");

                addSoftwareNodes(xmlFileManage);
                addDatabaseNodes(xmlFileManage);
                addFirmwareNodes(xmlFileManage);
                addThirdPartyNodes(xmlFileManage);

                xmlFileManage.saveRoot();
                // The returned status is the result of closeXml.
                retStatus = xmlFileManage.closeXml();
            }
        }

        return retStatus;
    }


    /**
     * Add a firmware type to the check updates list
     *
     * @param updateType Contains the firmware infos
     */
    public synchronized void addFirmware(UpdateType updateType) {

        // A null updateType throws NullPointerException here. An entry whose release is null or
        // empty is never matched by the lookup, so it is always appended.
        if (getFirmware(updateType.getRelease()) == null) {
            firmwareList.add(updateType);

            // Marks the unvisited cache stale; it is recomputed on the next isUnVisited call.
            setUpdateRequired(true);
        }
    }

    /**
     * Add a firmware to the check updates list
     *
     * @param release Contains the firmware release
     */
    public synchronized void addFirmware(String release) {

        // Null or empty releases are ignored, and a release already in the list is not added
        // twice.
        if ((release != null) && (!release.isEmpty())) {
            if (getFirmware(release) == null) {
                firmwareList.add(new UpdateType(release));

                setUpdateRequired(true);
            }
        }
    }

    public synchronized void removeFirmware(String release) {

        if ((release != null) && (!release.isEmpty())) {
            // Only the first entry with this release is removed; an unknown release changes
            // nothing.
            final int index = getFirmwareIndex(release);

            if (index != -1) {
                firmwareList.remove(index);

                setUpdateRequired(true);
            }
        }
    }

    /**
     * Get a firmware at the requested position
     *
     * @param index Contains the list position
     *
     * @return Returns the firmware in the requested position
     */
    public synchronized UpdateType getFirmware(int index) {
        // An out-of-range index returns null instead of throwing.
        if ((index >= 0) && (index < firmwareList.size())) {
            return firmwareList.get(index);
        }
        return null;
    }

    /**
     * Get the requested firware
     *
     * @param release Contains the firmware release to find
     *
     * @return If the firmware is present, returns the matching firmware, null otherwise
     */
    public synchronized UpdateType getFirmware(String release) {
        return getUpdateType(firmwareList, release);
    }

    public synchronized int getFirmwareIndex(String release) {
        return getUpdateTypeIndex(firmwareList, release);
    }

    /**
     * Add a software to the check updates list
     *
     * @param updateType Contains the software to add
     */
    public synchronized void addSoftware(UpdateType updateType) {
        if (getSoftware(updateType.getRelease()) == null) {
            softwareList.add(updateType);

            setUpdateRequired(true);
        }
    }

    /**
     * Add a software to the check updates list
     *
     * @param release Contains the software to add
     */
    public synchronized void addSoftware(String release) {

        if ((release != null) && (!release.isEmpty())) {
            if (getSoftware(release) == null) {
                softwareList.add(new UpdateType(release));

                setUpdateRequired(true);
            }
        }
    }

    public synchronized void removeSoftware(String release) {

        if ((release != null) && (!release.isEmpty())) {
            final int index = getSoftwareIndex(release);

            if (index != -1) {
                softwareList.remove(index);

                setUpdateRequired(true);
            }
        }
    }

    /**
     * Add a Database to the check updates list
     *
     * @param updateType Contains the database info to add
     */
    public synchronized void addDatabase(UpdateType updateType) {

        if (getDatabase(updateType.getRelease()) == null) {
            databaseList.add(updateType);

            setUpdateRequired(true);
        }
    }

    /**
     * Add a Database to the check updates list
     *
     * @param release Contains the database to add
     */
    public synchronized void addDatabase(String release) {

        if ((release != null) && (!release.isEmpty())) {
            if (getDatabase(release) == null) {
                databaseList.add(new UpdateType(release));

                setUpdateRequired(true);
            }
        }
    }

    public synchronized void removeDatabase(String release) {

        if ((release != null) && (!release.isEmpty())) {
            final int index = getDatabaseIndex(release);

            if (index != -1) {
                databaseList.remove(index);

                setUpdateRequired(true);
            }
        }
    }

    /**
     * Add a third party file to the check updates list
     *
     * @param updateType Contains the third party file to add
     */
    public synchronized void addThirdParty(UpdateType updateType) {
        if (getThirdParty(updateType.getRelease()) == null) {
            thirdPartyList.add(updateType);

            setUpdateRequired(true);
        }
    }

    /**
     * Add a third party file to the check updates list
     *
     * @param release Contains the third files to add
     */
    public synchronized void addThirdParty(String release) {

        if ((release != null) && (!release.isEmpty())) {
            if (getThirdParty(release) == null) {
                thirdPartyList.add(new UpdateType(release));

                setUpdateRequired(true);
            }
        }
    }

    public synchronized void removeThirdParty(String release) {

        if ((release != null) && (!release.isEmpty())) {
            final int index = getThirdPartyIndex(release);

            if (index != -1) {
                thirdPartyList.remove(index);

                setUpdateRequired(true);
            }
        }
    }

    /**
     * Get the requested software
     *
     * @param release Contains the software release to find
     *
     * @return If the software is present, returns the matching software, null otherwise
     */
    public synchronized UpdateType getSoftware(String release) {
        return getUpdateType(softwareList, release);
    }

    public synchronized int getSoftwareIndex(String release) {
        return getUpdateTypeIndex(softwareList, release);
    }

    /**
     * Get the requested third party file
     *
     * @param release Contains the third party file release to find
     *
     * @return If the file is present, returns the matching file, null otherwise
     */
    public synchronized UpdateType getThirdParty(String release) {
        return getUpdateType(thirdPartyList, release);
    }

    public synchronized int getThirdPartyIndex(String release) {
        return getUpdateTypeIndex(thirdPartyList, release);
    }

    /**
     * Get the requested database
     *
     * @param release Contains the database release to find
     *
     * @return If the database is present, returns the matching database, null otherwise
     */
    public synchronized UpdateType getDatabase(String release) {
        return getUpdateType(databaseList, release);
    }

    public synchronized int getDatabaseIndex(String release) {
        return getUpdateTypeIndex(databaseList, release);
    }

    /**
     * Linear scan that returns the first entry whose release equals the given one exactly, case
     * included. A null or empty release, or no match, gives null.
     */
    private UpdateType getUpdateType(List<UpdateType> updateTypeList, String release) {
        UpdateType retUpdateType = null;
        int index = 0;
        final int listSize = updateTypeList.size();

        if ((release != null) && (!release.isEmpty())) {
            while ((index < listSize) && (retUpdateType == null)) {
                final UpdateType loopUpdateType = updateTypeList.get(index);

                if (release.equals(loopUpdateType.getRelease())) {
                    retUpdateType = loopUpdateType;
                }

                ++index;
            }
        }
        return retUpdateType;
    }

    /**
     * Same scan as getUpdateType, but returns the position, or -1 when absent or when the release
     * is null or empty.
     */
    private int getUpdateTypeIndex(List<UpdateType> updateTypeList, String release) {
        int foundPos = -1;
        int index = 0;
        final int listSize = updateTypeList.size();

        if ((release != null) && (!release.isEmpty())) {
            while ((index < listSize) && (foundPos == -1)) {
                final UpdateType loopUpdateType = updateTypeList.get(index);

                if (release.equals(loopUpdateType.getRelease())) {
                    foundPos = index;
                }

                ++index;
            }
        }
        return foundPos;
    }


    /**
     * Check if at least one entry is not visited yet
     *
     * @return True if at least one item is not visited yet
     */
    public synchronized boolean isUnVisited() {
        // The recompute does nothing unless a change has marked the cache stale.
        computeUnVisited();

        return getUnVisited();
    }

    private synchronized boolean getUnVisited() {
        return unvisited;
    }

    private synchronized void setUnVisited(boolean unvisited) {
        this.unvisited = unvisited;
    }

    /**
     * Marks every entry in every list visited, then forces a recompute, which leaves the cached
     * value false.
     */
    public synchronized void setAllVisited() {
        setVisited(softwareList);
        setVisited(firmwareList);
        setVisited(databaseList);
        setVisited(thirdPartyList);
        setUpdateRequired(true);
        computeUnVisited();
    }

    private void setVisited(List<UpdateType> updateTypeList) {
        for (UpdateType updateType : updateTypeList) {
            updateType.setVisited(true);
        }
    }

    /**
     * Has no lock of its own. Callers are synchronized methods or the constructor.
     */
    private void computeUnVisited() {
        boolean unvisit = false;

        if (isUpdateRequired()) {
            // The || chain stops at the first list that has an unvisited entry.
            unvisit = isUnVisited(softwareList);
            unvisit = unvisit || isUnVisited(databaseList);
            unvisit = unvisit || isUnVisited(firmwareList);
            unvisit = unvisit || isUnVisited(thirdPartyList);
            setUpdateRequired(false);
            setUnVisited(unvisit);
        }
    }

    /**
     * Stops at the first unvisited entry; an empty list counts as fully visited.
     */
    private static boolean isUnVisited(List<UpdateType> updateTypeList) {
        boolean unvisited = false;
        final int listSize = updateTypeList.size();
        int index = 0;

        while ((index < listSize) && (!unvisited)) {
            if (!updateTypeList.get(index).getVisited()) {
                unvisited = true;
            }

            ++index;
        }
        return unvisited;
    }

    /**
     * This method returns the number of firmwares stored in list
     *
     * @return returns the firmware list size
     */
    public synchronized int sizeOfFirmwareList() {
        return firmwareList.size();
    }

    /**
     * Add the database nodes
     *
     * @param xmlFileManage The Xml File manager
     */
    private void addDatabaseNodes(XmlFileManage xmlFileManage) {
        // Entries whose addNode returns null are left out of the file.
        for (UpdateType updateType : databaseList) {

            Node node = updateType.addNode(xmlFileManage.getDocument(), "Database");

            if (node != null) {
                xmlFileManage.getRoot().appendChild(node);
            }
        }
    }

    /**
     * Add the firmware nodes
     *
     * @param xmlFileManage The Xml File manager
     */
    private void addFirmwareNodes(XmlFileManage xmlFileManage) {
        for (UpdateType updateType : firmwareList) {

            Node node = updateType.addNode(xmlFileManage.getDocument(), "Firmware");

            if (node != null) {
                xmlFileManage.getRoot().appendChild(node);
            }
        }
    }

    /**
     * Add the software nodes
     *
     * @param xmlFileManage The Xml File manager
     */
    private void addSoftwareNodes(XmlFileManage xmlFileManage) {
        for (UpdateType updateType : softwareList) {

            Node node = updateType.addNode(xmlFileManage.getDocument(), "Software");

            if (node != null) {
                xmlFileManage.getRoot().appendChild(node);
            }
        }
    }

    /**
     * Add the third party nodes
     *
     * @param xmlFileManage The Xml File manager
     */
    private void addThirdPartyNodes(XmlFileManage xmlFileManage) {
        for (UpdateType updateType : thirdPartyList) {

            Node node = updateType.addNode(xmlFileManage.getDocument(), "ThirdParty");

            if (node != null) {
                xmlFileManage.getRoot().appendChild(node);
            }
        }
    }

    private void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }

    private boolean isUpdateRequired() {
        return updateRequired;
    }
}
