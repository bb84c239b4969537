package com.st.microxplorer.plugins.updater.xml;

import com.st.microxplorer.plugins.updater.engine.EngineConstants;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Firmware extends PackDescription implements Comparable, UpdtXmlConstants, EngineConstants
{
  private static final String FWPACK_FILENAME_HEADER = "STM32Cube_FW_";
  private static final String FWPACK_VERSION_TAG = "_V";

  private boolean selectedForUpdate = false;

  private int checkPresence = 0;

  private int checkUpdate = 0;

  private int downloadType = 0;

  /** Data Base used in FW release */
  private String dataBaseRelease = "";

  /** Supported list of Data Base versions */
  private List<String> dataBaseList = new ArrayList<>();

  private Firmware releaseFirmware = null;
  private Firmware patchFirmware = null;

  /**
   * Firmware constructor
   *
   * @param release
   *          Firmware release name
   * @param patch
   *          Firmware patch name
   */
  public Firmware(String release, String patch)
  {
    super(release, patch);
  }

  /**
   * Firmware constructor
   *
   * @param release
   *          Firmware release name
   * @param patch
   *          Firmware patch name
   * @param note
   *          Release Note
   */
  public Firmware(String release, String patch, Note note)
  {
    super(release, patch, note);
  }

  /**
   * Firmware constructor
   *
   * @param packDescription
   *          The PackDescription to copy
   */
  public Firmware(PackDescription packDescription)
  {
    super(packDescription);
  }

  /**
   * Firmware constructor
   *
   * @param packDescription
   *          The PackDescription to copy
   * @param installPath
   *          The Install path of the FW
   */
  public Firmware(PackDescription packDescription, String installPath)
  {
    super(packDescription);
    this.setInstallPath(installPath);
  }

  /**
   * Firmware constructor
   *
   * @param firmware
   *          The Firmware to copy
   */
  public Firmware(Firmware firmware)
  {
    super(firmware);
    this.selectedForUpdate = firmware.selectedForUpdate;
    this.checkPresence = firmware.checkPresence;
    this.checkUpdate = firmware.checkUpdate;
    this.downloadType = firmware.downloadType;
    this.dataBaseRelease = firmware.dataBaseRelease;
    this.setDataBaseList(firmware.dataBaseList);
    // Update candidates are deep-copied recursively, so the copy shares no Firmware with the
    // source. The database list goes into this object's own list.
    if (firmware.releaseFirmware != null)
    {
      this.releaseFirmware = new Firmware(firmware.releaseFirmware);
    }
    if (firmware.patchFirmware != null)
    {
      this.patchFirmware = new Firmware(firmware.patchFirmware);
    }
  }

  /**
   * This constructor consists in parsing the corresponding XML Node and creating the different underlying objects.
   *
   * @param node
   *          the Firmware XML node
   */
  public Firmware(Node node)
  {
    // Only PackDescription children are read, each in document order. Other children are skipped,
    // and the Firmware-specific fields keep their defaults.
    Node subNode;
    int counter;

    NodeList subNodeList = node.getChildNodes();
    for (counter = 0; counter < subNodeList.getLength(); counter++)
    {
      subNode = subNodeList.item(counter);
      if (subNode.getNodeName().equals("PackDescription"))
      {
        super.getNode(subNode);
      }
    }
  }

  /**
   * Check if the given Firmware is the current one.
   *
   * @param firmware
   *          The Firmware to check
   * @return true if present false if not
   */
  public boolean checkPresence(Firmware firmware)
  {
    boolean retStatus = false;

    // checkPresence is written only when family and release both match. Otherwise the earlier
    // value stays until resetCheckPresence. True is returned only in the case marked as a direct
    // update; an identical firmware records 2 but returns false.
    if (firmware != null)
    {
      // Check if same family
      if (isSameFamily(firmware))
      {
        // Check if same Release
        if (isSameRelease(firmware))
        {
          // Check if same Patch
          if (isSameReleasePatch(firmware))
          {
            // Same Firmware
            checkPresence = 2;
          }
          else if (getPatchName().isEmpty() && firmware.getPatchName().isEmpty())
          {
            // Direct update is possible
            checkPresence = 1;
            retStatus = true;
          }
        }
      }
    }
    return retStatus;
  }

  /**
   * Get the FW displayable name by default.
   *
   * @return the FW displayable name (Release Name by default, Patch Name if exists)
   */
  @Override
  public String getDisplayableName()
  {
    // Get pack patch name if exists
    String displayableName = getPatchName();

    // A patch name takes precedence as the display name; the release name is used only when no
    // patch is set.
    if (displayableName.isEmpty())
    {
      // Get pack Release name
      displayableName = getReleaseName();
    }

    return displayableName;
  }

  /**
   * Get the check presence value.
   *
   * @return the check presence value
   */
  public int getCheckPresence()
  {
    return checkPresence;
  }

  /**
   * Reste the check presence value.
   *
   */
  public void resetCheckPresence()
  {
    checkPresence = 0;
  }

  /**
   * Method to be used when sorting Packs in a list.
   *
   * @param object
   *          the object to compare with
   * @return an integer value allowing to compare two Pack Descriptions of two Firmwares.
   */
  @Override
  public int compareTo(Object object)
  {
    int retvalue = -1;

    if (object instanceof Firmware)
    {
      Firmware firmware = (Firmware)object;
      // Different families sort by family string. The same family defers to the compareTo overload
      // resolved for a Firmware argument. A non-Firmware object always gives -1.
      if (getFamily().equals(firmware.getFamily()) == true)
      {
        retvalue = compareTo(firmware);
      }
      else
      {
        retvalue = getFamily().compareTo(firmware.getFamily());
      }
    }

    return retvalue;
  }

  /**
   * Check if the given Firmware is newer than the current one.
   *
   * @param firmware
   *          The Firmware to check
   * @return the check update value
   */
  public int checkUpdate(Firmware firmware)
  {
    if (firmware != null)
    {
      // Check if same family
      if (getFamily().equals(firmware.getFamily()) == true)
      {
        // Check if same release
        if (isSameRelease(firmware))
        {
          // Check if older patch
          if (patchFirmware == null)
          {
            // Only the first newer patch is recorded. Once patchFirmware is set, later candidates
            // are ignored until clearCheckUpdate, even if newer. The argument is kept by
            // reference, not copied.
            if (firmware.getPatchNumber() > getPatchNumber())
            {
              checkUpdate |= CheckUpdate_FWPatch;
              patchFirmware = firmware;
            }
          }
        }
        else if (releaseFirmware == null)
        {
          // Check if the new Release has a bigger number
          if (firmware.getReleaseNumber() > getReleaseNumber())
          {
            // Flags are OR-ed into checkUpdate, so a release and a patch candidate can both show
            // (0x20 | 4 = 0x24). The first newer release is kept in the same way as the patch.
            checkUpdate |= CheckUpdate_FWChange;
            releaseFirmware = firmware;
          }
        }
      }
    }
    return checkUpdate;
  }

  /**
   * get the check update value
   *
   */
  public int getCheckUpdate()
  {
    return checkUpdate;
  }

  /**
   * Clear the current check update.
   *
   */
  public void clearCheckUpdate()
  {
    checkUpdate = 0;
    releaseFirmware = null;
    patchFirmware = null;
  }

  /**
   * Set the Download type.
   *
   * @param downloadType
   *          Firmware to download
   */
  public void setDownloadType(int downloadType)
  {
    this.downloadType = downloadType;
  }

  /**
   * Get the download type.
   *
   * @return the download type
   */
  public int getDownLoadType()
  {
    return downloadType;
  }

  /**
   * Get the firmware family.
   *
   * @return the Family as a string
   */
  @Override
  public String getFamily()
  {
    // Remove any substring before Family field
    String family = "";

    // Remove family from release
    String release = getReleaseName();

    int indexStart = release.indexOf('.');
    if (indexStart != -1)
    {
      indexStart++;
      int indexStop = release.indexOf('.', indexStart);
      if (indexStop != -1)
      {
        family = release.substring(indexStart, indexStop);
      }
    }
    return family;
  }

  /**
   * Test if the given Firmware is of the same familly.
   *
   * @param firmware
   *          The Firmware to test
   * @return true if same family, false oherwise
   */
  public boolean isSameFamily(Firmware firmware)
  {
    boolean retStatus = false;

    if (firmware != null)
    {
      // Check if same family
      String family = firmware.getFamily();
      // An empty family on the argument never matches, even when this firmware's family is also
      // empty.
      if (!family.isEmpty())
      {
        if (getFamily().equals(family) == true)
        {
          retStatus = true;
        }
      }
    }
    return retStatus;
  }

  /**
   * Get the Release File Name of the current FW.
   *
   * @return the File Name
   */
  public String getReleaseFileName()
  {
    if (!getReleaseName().isEmpty())
    {
      // Family F4 with release version 1.25.0 gives "stm32cube_fw_f4_v1250.zip". The name is
      // lower-cased with dots removed, unlike the folder name from getSubPathFolderName.
      return FWPACK_FILENAME_HEADER.toLowerCase() + getFamily().toLowerCase() + FWPACK_VERSION_TAG.toLowerCase()
             + getReleaseVersion().replace(".", "") + ".zip";
    }
    return "";
  }

  /**
   * Get the Firmware Name for display
   *
   */
  public String getReleaseFwName()
  {
    if (!getReleaseName().isEmpty())
    {
      return "STM32Cube FW_" + getFamily() + " V" + getReleaseVersion();
    }

    return "";
  }

  /**
   * Get the Firmware Name long
   *
   */
  public static String getFirmwareName(String releaseFwName)
  {
    String name = "";
    int index = releaseFwName.indexOf("STM32Cube FW_");
    if (index == 0)
    {
      // Accepted
      index = releaseFwName.indexOf("FW");
      if (index != -1)
      {
        releaseFwName = releaseFwName.substring(index);
        releaseFwName = releaseFwName.replace(" V", ".");
        releaseFwName = releaseFwName.replace("_", ".");
        name = releaseFwName;
      }
    }

    return name;
  }

  /**
   * Get the Release Update version if exists.
   *
   * @return The update version if exists
   */
  public String getReleaseUpdate()
  {
    // The release-update getters require a candidate recorded by checkUpdate. releaseFirmware is
    // null before that and after clearCheckUpdate.
    return releaseFirmware.getReleaseName();
  }

  /**
   * Get the Release Update Size.
   *
   * @return the Release Update Size
   */
  public String getReleaseUpdateSize()
  {
    return releaseFirmware.getReleaseSize();
  }

  /**
   * Get the the Release Update Firmware.
   *
   * @return the release Update firmware
   */
  public Firmware getReleaseUpdateFirmware()
  {
    return releaseFirmware;
  }

  /**
   * Get the Release Update File information
   *
   * @return the Release Update File Information
   */
  public FileInformation getReleaseUpdateFileInformation()
  {
    return releaseFirmware.getReleaseFileInformation();
  }

  /**
   * Get the Release Update Note if exists.
   *
   * @return the Release Update Note if exists
   */
  public Note getReleaseUpdateNote()
  {
    return releaseFirmware.getNote();
  }

  /**
   * Get the Patch File Name of the current FW.
   *
   * @return the File Name
   */
  public String getPatchFileName()
  {
    if (!getPatchName().isEmpty())
    {
      return FWPACK_FILENAME_HEADER.toLowerCase() + getFamily().toLowerCase() + FWPACK_VERSION_TAG.toLowerCase()
             + getPatchVersion().replace(".", "") + ".zip";

    }
    return "";
  }

  /**
   * Get the Firmware Name for display
   *
   */
  public String getPatchFwName()
  {
    if (!getPatchName().isEmpty())
    {
      return "STM32Cube FW_" + getFamily() + " V" + getPatchVersion();
    }

    return "";
  }

  /**
   * Get the Firmware patch Update version if exists.
   *
   * @return The patch update version if exists
   */
  public String getPatchUpdate()
  {
    String sValue = "";

    // Unlike the release getters, the patch getters return an empty string or null when no patch
    // candidate is recorded.
    if (patchFirmware != null)
    {
      sValue = patchFirmware.getPatchName();
    }
    return sValue;
  }

  /**
   * Get the folder name to be created to unzip the FW archive.
   *
   * @param oldNamingMode
   *          true if old naming are used
   */
  public String getSubPathFolderName(boolean oldNamingMode)
  {
    String version = "";
    // In old naming mode the patch is ignored and the release version is always used. Otherwise
    // the patch version wins when a patch name exists. Family F4 with release 1.25.0 gives
    // "STM32Cube_FW_F4_V1.25.0", keeping case and dots.
    if (!oldNamingMode)
    {
      version = getPatchName();
    }
    if (version.isEmpty())
    {
      version = getReleaseVersion();
    }
    else
    {
      version = getPatchVersion();
    }
    return FWPACK_FILENAME_HEADER + getFamily() + FWPACK_VERSION_TAG + version;
  }

  /**
   * Get the Firmware patch Update size if exists.
   *
   * @return The patch update size if exists
   */
  public String getPatchUpdateSize()
  {
    String retValue = "";

    if (patchFirmware != null)
    {
      retValue = patchFirmware.getPatchSize();
    }
    return retValue;
  }

  /**
   * Get the Patch Update Firmware.
   *
   * @return the patch Update firmware
   */
  public Firmware getPatchUpdateFirmware()
  {
    return patchFirmware;
  }

  /**
   * Get the Patch Update Note if exists.
   *
   * @return the Patch Update Note if exists
   */
  public Note getPatchUpdateNote()
  {
    Note note = null;

    if (patchFirmware != null)
    {
      note = patchFirmware.getNote();
    }
    return note;
  }

  /**
   * Get the Patch Update File information
   *
   * @return the Patch Update File Information
   */
  public FileInformation getPatchUpdateFileInformation()
  {
    if (patchFirmware != null)
    {
      return patchFirmware.getPatchFileInformation();
    }

    return null;
  }

  /**
   * Set if the current FW is selected for update.
   *
   * @param selectedForUpdate
   *          true for update, false if not
   */
  public void setSelectedForUpdate(boolean selectedForUpdate)
  {
    this.selectedForUpdate = selectedForUpdate;
  }

  /**
   * Check if the current FW is selected for update.
   *
   * @return true for update, false if not
   */
  public boolean isSelectedForUpdate()
  {
    return selectedForUpdate;
  }

  /**
   * Set the Data base release.
   *
   * @param dataBaseRelease
   *          the data base Release (used in this Firmware)
   */
  public void setDabaBaseRelease(String dataBaseRelease)
  {
    this.dataBaseRelease = dataBaseRelease;
  }

  /**
   * Get the DataBase release (used in this Firmware)
   *
   * @return The data base Release
   */
  public String getDataBaseRelease()
  {
    return dataBaseRelease;
  }

  /**
   * Add a DataBase version to the supported list
   *
   * @param dataBaseReleaseVersion
   *          the DB version to add
   */
  public void addToDataBaseList(String dataBaseReleaseVersion)
  {
    dataBaseList.add(dataBaseReleaseVersion);
  }

  /**
   * Get the supported Data Bases versions
   *
   * @return the list of DB versions
   */
  public List<String> getDataBaseList()
  {
    // Returns a copy, so callers cannot change the supported list through it.
    List<String> retDataBaseList = new ArrayList<>();
    if (!dataBaseList.isEmpty())
    {
      retDataBaseList.addAll(dataBaseList);
    }
    return retDataBaseList;
  }

  /**
   * Set the supported Data Bases versions
   *
   * @param dbList
   *          the list of DB versions
   */
  public void setDataBaseList(List<String> dbList)
  {
    // The list is cleared before copying, so passing this object's own list would leave it empty.
    // A list from getDataBaseList is a copy and can be passed.
    dataBaseList.clear();
    dataBaseList.addAll(dbList);
  }

  /**
   * True if the data base is present in the supported list
   *
   * @return true if present else false
   */
  public boolean isOnDataBaseList(String dataBaseReleaseVersion)
  {
    return dataBaseList.contains(dataBaseReleaseVersion);
  }

  /**
   * Return true if the given data Base version is supported by the current one
   *
   * @param dataBaseReleaseVersion
   *          the DB version to check
   * @return true if supported else false
   */
  public boolean isOnSupportedDataBaseList(String dataBaseReleaseVersion)
  {
    boolean isSupported = false;
    // Check if in the supported list
    isSupported = isOnDataBaseList(dataBaseReleaseVersion);
    // Without an exact match, a version is accepted when its release number is at least that of
    // any listed version, that is, of the smallest one. An empty list accepts nothing.
    if (!isSupported && !dataBaseList.isEmpty())
    {
      // If not check if the DB version is compatible (version check is enough)
      DataBase dbToCheck = new DataBase(dataBaseReleaseVersion, "");
      long dbToCheckVer = dbToCheck.getReleaseNumber();
      for (String currDB : dataBaseList)
      {
        DataBase dbLoop = new DataBase(currDB, "");
        long dbLoopVer = dbLoop.getReleaseNumber();
        if (dbToCheckVer >= dbLoopVer)
        {
          isSupported = true;
          break;
        }
      }
    }

    return isSupported;
  }

  /**
   * Add the current node (and inherited ones) to the given XML Document.
   *
   * @param document
   *          to which the current Node will be added
   * @return the added node.
   */
  @Override
  public Node addNode(Document document)
  {
    Node node = null;
    Element nodeElement;

    nodeElement = document.createElement("Firmware");
    node = super.addNode(document);
    nodeElement.appendChild(node);
    // The Firmware element is appended directly to the document, so the document must not already
    // have a root element.
    return document.appendChild(nodeElement);
  }
}
