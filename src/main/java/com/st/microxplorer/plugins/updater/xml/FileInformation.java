package com.st.microxplorer.plugins.updater.xml;

import com.st.microxplorer.plugins.updater.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Describes one downloadable file from the updater XML. It holds a global name, size and MD5,
 * which entries in osMap can override per OS. String fields start empty and the helpers call
 * isEmpty and indexOf on them, so setters should not receive null.
 */
public class FileInformation implements UpdtXmlConstants
{
  /** Log system */
  static final Logger log = LogManager.getLogger(FileInformation.class.getName());

  /** Character dot used for File Size */
  private final static char CHAR_DOT = '.';

  /** The OS used to download the archive by default */
  private final static String RUNNING_OS = Utils.getOSShortName(Utils.getOSType());

  /** File Name */
  private String name = "";
  /** File Size */
  private String size = "";
  /** MD5 Value */
  private String md5Value = "";

  /** File name for download */
  private String fileName = "";

  /** Computer path */
  private String computerPath = "";
  /** Server Url */
  private String serverUrl = "";
  /** Rename the downloaded file */
  private String renameFileName = "";
  /** File name displayed on UI (not on disk) */
  private String displayableName = "";
  /** Folder name used to unzip the current archive */
  private String unzipFolderName = "";
  /** Folder name where the archive is unzip */
  private String rootFolderName = "";

  /** To know if this file is a software file or not */
  private boolean softwareFile = false;

  /** File information type defined in constants */
  private int fileInfoType = 0;
  /** File information sub type defined in constants */
  private int fileInfoSubType = 0;

  /** In case of License file, this mode define if it's automatically accepted or not */
  private int licenseAcceptMode = 2;

  /** Download status to know when the file is already downloaded */
  private int downloadStatus = 0;

  /** A File can have a dependency on another one in order to update */
  private FileInformation dependencyFileInfo = null;
  /** File can have childs ! */
  private FileInformation childFileInfo = null;

  /** A file can have a preference for a download mode associated */
  private int downloadMode = 0;
  /** The file URL used instead of the Server + FileName */
  private String fileUrl = "";

  /** Map where the OS specific are associated to the different OS type */
  private Map<String, OsSpecific> osMap = new HashMap<>();

  /**
   * Default Constructor.
   *
   */
  public FileInformation()
  {
  }

  /**
   * This constructor defined FileInformation from a File name.
   * 
   * @param fName the File name
   */
  public FileInformation(String fName)
  {
    name = fName;
  }

  /**
   * This contructor initialize the File name, the File size and the MD5 value.
   * 
   * @param fName the file name
   * @param fSize the file size
   * @param fMD5 the MD5 value
   */
  public FileInformation(String fName, String fSize, String fMD5)
  {
    name = fName;
    size = fSize;
    md5Value = fMD5;
  }

  /**
   * Set the file Name.
   * 
   * @param fName the file name
   */
  public void setName(String fName)
  {
    name = fName;
  }

  /**
   * Get the File name.
   * 
   * @return the File name
   */
  public String getName()
  {
    return name;
  }

  /**
   * Get the File Series.
   * 
   * @return the File series
   */
  public String getSeries()
  {
    return extractSeries(name);
  }

  /**
   * Get the File Version.
   * 
   * @return the File version
   */
  public String getVersion()
  {
    return extractVersion(name);
  }

  /**
   * Get the Version Number.
   * 
   * @return the version number
   */
  public long getNumber()
  {
    // Series, version and number are all parsed from name, not from the server fileName.
    return extractNumber(name);
  }

  /**
   * Set the File Size.
   * 
   * @param fileSize the file size
   */
  public void setSize(String fileSize)
  {
    size = fileSize;
  }

  /**
   * Set the file size from a long integer.
   * 
   * @param fileSize the file size
   */
  public void setSizeBytes(long fileSize)
  {
    // Stores formatted text such as "12.34 MB", so getSizeBytes later returns the truncated value.
    size = extractFileSize(fileSize);
  }

  /**
   * Get the File Size.
   * 
   * @return the File size
   */
  public String getSize()
  {
    return size;
  }

  /**
   * Get a File size from the XML Node Specific based on the OS type.
   * 
   * @return the File size for the OS executing the software
   */
  public String getOsSpecificSize()
  {
    String retSize = "";
    // RUNNING_OS is computed once at class load, so every OS-specific getter looks up only the
    // running machine's entry. An OS with no entry yields an empty string.
    OsSpecific osSpecific = osMap.get(RUNNING_OS);
    if (osSpecific != null)
    {
      retSize = osSpecific.getOsSize();
    }
    return retSize;
  }

  /**
   * Get the file size in bytes.
   * 
   * @return the file size in bytes
   */
  public float getSizeBytes()
  {
    return extractFileSize(getSize());
  }

  /**
   * Get the file size in bytes extracted from the OS specific node in the XML.
   * 
   * @return the OS specific file size in bytes
   */
  public float getOsSpecificSizeBytes()
  {
    // Extract the File Size from the Os Specific
    return extractFileSize(getOsSpecificSize());
  }

  /**
   * Get the File size in Bytes taking into account the Os Specific.
   * 
   * @return the computed file size in bytes.
   */
  public float getComputedSizeBytes()
  {
    String sz;
    sz = getOsSpecificSize();
    // The running OS's size overrides the global one. The global size is used only when that
    // lookup is empty.
    if (sz.isEmpty())
    {
      // Get the global node size
      sz = getSize();
    }

    // Extract the File Size from Os Specific or File Information by default
    return extractFileSize(sz);
  }

  /**
   * Set the MD5 Value.
   * 
   * @param fMD5Value the MD5 Value
   */
  public void setMD5(String fMD5Value)
  {
    md5Value = fMD5Value;
  }

  /**
   * Get the Global MD5 value.
   * 
   * @return the MD5
   */
  public String getMD5()
  {
    return md5Value;
  }

  /**
   * Get the MD5 value defined in the OS specific node based on the running OS.
   * 
   * @return the OS specific MD5 value.
   */
  public String getOsSpecificMD5()
  {
    // Get Os Specific Md5 value
    String md5Sum = "";
    OsSpecific osSpecific = osMap.get(RUNNING_OS);
    if (osSpecific != null)
    {
      md5Sum = osSpecific.getOsMd5();
    }
    return md5Sum;
  }

  /**
   * Get the MD5 Value taking into account the Os specific.
   * 
   * @return the File MD5 value for checking
   */
  public String getMD5ForCheck()
  {
    // Get Os Specific MD5 value for checking the file
    String md5Sum = getOsSpecificMD5();
    // Same precedence as getComputedSizeBytes: a non-empty MD5 for the running OS wins over the
    // global one.
    if (md5Sum.isEmpty())
    {
      // Use the global File MD5
      md5Sum = getMD5();
    }

    return md5Sum;
  }

  /**
   * Set the File Url.
   * 
   * @param fileUrl the File URL
   */
  public void setFileUrl(String fileUrl)
  {
    this.fileUrl = fileUrl;
  }

  /**
   * Get the File URL.
   * 
   * @return the File URL
   */
  public String getFileUrl()
  {
    return this.fileUrl;
  }

  /**
   * Set if this file is a software file or not.
   * 
   * @param softFile true if this file is a software file
   */
  public void setSoftwareFile(boolean softFile)
  {
    this.softwareFile = softFile;
  }

  /**
   * Get if this file is a software file or not.
   * 
   * @return true if this file is a software file
   */
  public boolean isSoftwareFile()
  {
    return this.softwareFile;
  }

  /**
   * Set the License acceptance mode.
   * 
   * @param licenseAcceptMode the license acceptance mode
   */
  public void setLicenseAcceptMode(int licenseAcceptMode)
  {
    this.licenseAcceptMode = licenseAcceptMode;
  }

  /**
   * Get the License acceptance mode (manual or automatic).
   * 
   * @return the License acceptance mode
   */
  public int getLicenseAcceptMode()
  {
    return this.licenseAcceptMode;
  }

  /**
   * Get the File Info SubType.
   * 
   * @return the SubType defined in constants
   */
  public int getFileInfoSubType()
  {
    return this.fileInfoSubType;
  }

  /**
   * Set the File Info SubType.
   * 
   * @param fileInfoSubType The SubType defined in constants
   */
  public void setFileInfoSubType(int fileInfoSubType)
  {
    this.fileInfoSubType = fileInfoSubType;
  }

  /**
   * Get the File Info Type.
   * 
   * @return the information type defined in constants
   */
  public int getFileInfoType()
  {
    return this.fileInfoType;
  }

  /**
   * Set the File Info Type.
   * 
   * @param fileInfoType the information type defined in constants
   */
  public void setFileInfoType(int fileInfoType)
  {
    this.fileInfoType = fileInfoType;
  }

  /**
   * Set the File Name used on the Server (see below for other Name usage).
   * 
   * @param fName the File Name on the Server
   */
  public void setFileName(String fName)
  {
    this.fileName = fName;
  }

  /**
   * Get the File Name on the Server.
   * 
   * @return the File Name
   */
  public String getFileName()
  {
    return fileName;
  }

  /**
   * Get the File name on the Server based on the running OS.
   * 
   * @return The File Name on the Server (based on the running OS)
   */
  public String getOsSpecificFileName()
  {
    // Get Os Specific file name
    String retFilename = "";
    OsSpecific osSpecific = osMap.get(RUNNING_OS);
    if (osSpecific == null)
    {
      // No OS specific entry, keep the empty name
    }
    else
    {
      retFilename = osSpecific.getOsFilename();
    }
    return retFilename;
  }

  /**
   * Set the File Name (used for downloading).
   * 
   * @param rnfName the File name used on disk
   */
  public void setRenameFileName(String rnfName)
  {
    renameFileName = rnfName;
  }

  /**
   * Get the File name used on disk (used for downloading).
   * 
   * @return the file name on disk
   */
  public String getRenameFileName()
  {
    return renameFileName;
  }

  /**
   * Set the folder name used for unzipping the current file/archive in case this one is a zip file.
   * 
   * @param uzFileName the name to unzip on disk
   */
  public void setUnzipFolderName(String uzFileName)
  {
    unzipFolderName = uzFileName;
  }

  /**
   * Get the folder name used to unzip the current archive.
   * 
   * @return the folder used to unzip the archive
   */
  public String getUnzipFolderName()
  {
    return unzipFolderName;
  }

  /**
   * Get the folder where the archive is unzipped (This is also used as the display name).
   * 
   * @return the folder name where the archive is unzipped
   */
  public String getRootFolderName()
  {
    return rootFolderName;
  }

  /**
   * Set the Root folder where the archive is unzipped (Display Name).
   * 
   * @param rootFolderName the root folder name used for unzipping
   */
  public void setRootFolderName(String rootFolderName)
  {
    this.rootFolderName = rootFolderName;
  }

  /**
   * set the Computer path where the file will be downloaded.
   * 
   * @param cpPath The Computer Path
   */
  public void setComputerPath(String cpPath)
  {
    computerPath = cpPath;
  }

  /**
   * get the Computer path where the file will be downloaded.
   * 
   * @return The Computer Path
   */
  public String getComputerPath()
  {
    return computerPath;
  }

  /**
   * Get the File used on disk (can be the renamed file).
   * 
   * @return the the File used on disk
   */
  public String getComputerPathFileName()
  {
    // A slash is always inserted, even when computerPath is empty or already ends with one. A
    // rename name, when set, replaces the server file name on disk.
    String sPathFileName = computerPath + "/";
    if (!renameFileName.isEmpty())
    {
      sPathFileName += renameFileName;
    }
    else
    {
      sPathFileName += fileName;
    }

    return sPathFileName;
  }

  /**
   * Set the server URL where the file is located.
   * 
   * @param svUrl the Server URL
   */
  public void setServerUrl(String svUrl)
  {
    serverUrl = svUrl;
  }

  /**
   * Get the server URL where the file will be downloaded.
   * 
   * @return the Server URL
   */
  public String getServerUrl()
  {
    return serverUrl;
  }

  /**
   * The file name associated to the server URL (URL will be concatenate with the File name on the server).
   * 
   * @return the File Name on the Server (can be used on the URL)
   */
  public String getServerUrlFileName()
  {
    String urlFileName = "";
    // Check the File URL first
    if (!fileUrl.isEmpty())
    {
      urlFileName = fileUrl;
    }
    else
    {
      String separator = "";
      // A non-empty fileUrl bypasses serverUrl. Otherwise exactly one slash joins them: "dir" or
      // "dir/" with "a.zip" both give "dir/a.zip".
      if (!serverUrl.endsWith("/"))
      {
        separator = "/";
      }
      urlFileName = serverUrl + separator + fileName;
    }

    return urlFileName;
  }

  /**
   * Add an Os Specific map for this file.
   * 
   * @param osSpecific the OS specific to add.
   */
  public void addOsSpecific(OsSpecific osSpecific)
  {
    // Only the first entry per OS type is kept. Later duplicates are logged at debug level and
    // dropped.
    if (!osMap.containsKey(osSpecific.getOsType()))
    {
      osMap.put(osSpecific.getOsType(), osSpecific);
    }
    else
    {
      log.debug("Duplicated OS entry " + osSpecific.getOsType());
    }

  }

  /**
   * Return the list of OS specific.
   * 
   * @return a list of OS specific for this File
   */
  public List<OsSpecific> getOsSpecificList()
  {
    if (osMap.isEmpty())
    {
      return new ArrayList<OsSpecific>();
    }
    else
    {
      // A new list is built on each call, so changing it leaves the map untouched. Its order
      // follows the HashMap and is unspecified.
      return new ArrayList<OsSpecific>(osMap.values());
    }
  }

  /**
   * Get the OS specific Node for the given OS Type.
   * 
   * @param osType the OS type (Windows, MacOs or Linux)
   * @return the OS specific node associated to the given OS type, null if not existing
   */
  public OsSpecific getOsSpecific(String osType)
  {
    OsSpecific retOsSpecific = null;
    if (osMap.containsKey(osType))
    {
      retOsSpecific = osMap.get(osType);
    }

    return retOsSpecific;
  }

  /**
   * Set the Download Status.
   * 
   * @param downLoadStatus the Download status
   */
  public void setDownloadStatus(int downLoadStatus)
  {
    this.downloadStatus = downLoadStatus;
  }

  /**
   * Get the Download status.
   * 
   * @return The download status
   */
  public int getDownloadStatus()
  {
    return this.downloadStatus;
  }

  /**
   * Set the Dependency information.
   * 
   * @param dependencyFileInfo the dependency information
   */
  public void setDependencyFileInfo(FileInformation dependencyFileInfo)
  {
    this.dependencyFileInfo = dependencyFileInfo;
  }

  /**
   * Get the Dependency File Information.
   * 
   * @return The dependency information
   */
  public FileInformation getDependencyFileInfo()
  {
    return this.dependencyFileInfo;
  }

  /**
   * Set the displayable name (UI display)
   * 
   * @param displayableName the display name
   */
  public void setDisplayableName(String displayableName)
  {
    // Null is ignored and the previous value kept, so the getter never returns null.
    if (displayableName != null)
    {
      this.displayableName = displayableName;
    }
  }

  /**
   * Get the Displayable name (UI display).
   * 
   * @return the display name
   */
  public String getDisplayableName()
  {
    return this.displayableName;
  }

  /**
   * Set the child File Information
   * 
   * @param childFileInfo the child File Information
   */
  public void setChildFileInfo(FileInformation childFileInfo)
  {
    this.childFileInfo = childFileInfo;
  }

  /**
   * Get the child File Information
   * 
   * @return the child File Information else null
   */
  public FileInformation getChildFileInfo()
  {
    return this.childFileInfo;
  }

  /**
   * Extract the Series part of the version number (Only for FW) given as a string.
   * 
   * @param stringVersion the Full version string
   * @return the Series extracted from the version string
   */
  private static String extractSeries(String stringVersion)
  {
    String series = "";
    int indexStart = stringVersion.indexOf(CHAR_DOT);
    if (indexStart != -1)
    {
      String type = stringVersion.substring(0, indexStart);
      if (type.equalsIgnoreCase("FW"))
      {
        // Extract Series
        int indexStop = stringVersion.indexOf(CHAR_DOT, indexStart + 1);
        if (indexStop != -1)
        {
          series = stringVersion.substring(indexStart + 1, indexStop);
        }
      }
    }

    return series;
  }

  /**
   * Get the version number (Release only)
   * 
   * @param stringVersion the stringVersion the full file name (File version)
   * @return a string which is the Version number (like x.y.z)
   */
  public static String extractVersion(String stringVersion)
  {
    String numericVersion = "";
    int index = stringVersion.lastIndexOf(CHAR_DOT);
    if (index != -1)
    {
      index = stringVersion.lastIndexOf(CHAR_DOT, index - 1);
    }
    if (index != -1)
    {
      index = stringVersion.lastIndexOf(CHAR_DOT, index - 1);
    }
    if (index != -1)
    {
      numericVersion = stringVersion.substring(index + 1);
    }
    else
    {
      numericVersion = stringVersion;
    }

    return numericVersion;
  }

  /**
   * Set the Download mode preference.
   * 
   * @param downloadMode the Download mode
   */
  public void setDownloadMode(int downloadMode)
  {
    this.downloadMode = downloadMode;
  }

  /**
   * Get the Download mode (preference).
   * 
   * @return the Download mode
   */
  public int getDownLoadMode()
  {
    return this.downloadMode;
  }

  /**
   * Get the revision number.
   * 
   * @param stringVersion the stringVersion the full file name (File version)
   * @return a integer which is the Revision number
   */
  public static long extractNumber(String stringVersion)
  {
    long version = 0;
    String extension = "";
    try
    {
      int startIndex = stringVersion.lastIndexOf(CHAR_DOT);
      if (startIndex != -1)
      {
        String patchName = stringVersion.substring(startIndex + 1);
        int stopIndex = startIndex;

        // Add the priority Offset
        // Searching for the following regex -[ACDEFGHIJKLMNOPQ] patch Letter combination
        Pattern pattern = Pattern.compile("(.*)(-[ACDEFGHIJKLMNOPQ])(.*)");
        // B and R are left out of the class, so "-B" and "-RC" fall through to their own, higher
        // offsets below.
        Matcher matcher = pattern.matcher(patchName);
        if (matcher.find())
        {
          // Got A,C-Q for patch
          extension = matcher.group(2);
          version = FileVersion_AlphaShiftCte;
        }
        else if (patchName.contains("-B"))
        {
          // Got B for patch
          extension = "-B";
          version = FileVersion_BetaShiftCte;
        }
        else if (patchName.contains("-RC"))
        {
          // Got RC for patch
          extension = "-RC";
          version = FileVersion_ReleaseShiftCte;
        }
        else if (patchName.contains("RC"))
        {
          // Got RC for patch
          extension = "RC";
          version = FileVersion_ReleaseShiftCte;
        }
        if (!extension.isEmpty())
        {
          // Add the priority Offset
          startIndex = patchName.indexOf(extension);
          // "-SNAPSHOT" is cut only when a pre-release tag was found. Without a tag the suffix
          // stays in the patch text, parseLong throws, and the result is -1.
          int tempIndex = patchName.indexOf("-SNAPSHOT", startIndex);
          if (tempIndex != -1)
          {
            // Remove the Snapshot
            patchName = patchName.substring(0, tempIndex);
          }
          version += Long.parseLong(patchName.substring(startIndex + extension.length()));

          // remove the "-patch" from patchName
          patchName = patchName.substring(0, startIndex);
        }
        // Patch numbers of 1000 and up spill into the minor weight (1000 * 100 = 100000). Minors
        // of 100 and up spill into the major weight in the same way.
        version += FileVersion_PatchShiftCte * Long.parseLong(patchName);

        // A field is counted only when a dot precedes it, so a bare "1.25.0" yields 2500000 and
        // its major is left out.
        startIndex = stringVersion.lastIndexOf(CHAR_DOT, stopIndex - 1);
        if (startIndex != -1)
        {
          String name = stringVersion.substring(startIndex + 1, stopIndex);
          version += FileVersion_MinorShiftCte * Long.parseLong(name);
          stopIndex = startIndex;
          startIndex = stringVersion.lastIndexOf(CHAR_DOT, stopIndex - 1);
          if (startIndex != -1)
          {
            name = stringVersion.substring(startIndex + 1, stopIndex);
            version += FileVersion_MajorShiftCte * Long.parseLong(name);
          }
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure, including a null name or a non-numeric field, makes the whole result -1.
      version = -1;
      log.error("Error extracting version from : " + stringVersion + " " + ex.getMessage());
      if (log.isTraceEnabled())
      {
        log.error("", ex);
      }
    }
    return version;
  }

  /**
   * Extract the file size in bytes based on the size given as a string.
   * 
   * @param stringSize the file size as a string which can be "B", "K" or "M"
   * @return the file size in bytes
   */
  private static float extractFileSize(String stringSize)
  {
    int unit = 1;
    float size = 0;

    if (!stringSize.isEmpty())
    {
      // The character before 'B' picks the unit. "12.5 MB" gives 12500000 and "800 KB" gives
      // 800000. Any other character, such as a space in "800 B", means bytes. Units are decimal,
      // as in the long variant below.
      int index = stringSize.indexOf('B');
      // A 'B' at index 0 or 1 takes the no-unit branch, so "5B" is parsed whole, fails and yields
      // 0.
      if (index > 1)
      {
        String stringUnit = stringSize.substring(index - 1, index);
        if (stringUnit.equals("K"))
        {
          unit = 1000;
          index--;
        }
        else if (stringUnit.equals("M"))
        {
          unit = 1000000;
          index--;
        }
      }
      else
      {
        // No unit found: the size is taken as megabytes
        unit = 1000000;
        index = stringSize.length();
      }

      try
      {
        // Float.valueOf ignores the space left before the unit. Unparsable text is logged and the
        // size stays 0.
        size = (Float.valueOf(stringSize.substring(0, index))) * unit;
      }
      catch (NumberFormatException clException)
      {
        log.error("Bad File Size : " + stringSize);
      }
    }
    // Else must be zero

    return size;
  }

  /**
   * Set the string file size from a long value
   * 
   * @param lSize the file size in bytes
   * @return the file size as a string (with its unit)
   */
  private String extractFileSize(long lSize)
  {
    String sSize = "";
    // Zero or negative sizes give an empty string, which the string parser reads back as 0.
    if (lSize > 0)
    {
      int iUnit = 1000000;
      String sUnit;
      // Thresholds are strict, so exactly 1000000 bytes is shown in KB. 12345678 gives "12.34 MB":
      // the decimals are truncated, not rounded, and parsing that text back yields 12340000.
      if (lSize > iUnit)
      {
        sUnit = "MB";
      }
      else
      {
        iUnit = 1000;
        if (lSize > iUnit)
        {
          sUnit = "KB";
        }
        else
        {
          iUnit = 1;
          sUnit = "B";
        }
      }
      sSize = String.valueOf((int)(lSize / iUnit));
      if (iUnit != 1)
      {
        // Truncating to 2 digits, with a leading zero below ten (12.04, not 12.4)
        int fraction = (int)((lSize % iUnit) / (iUnit / 100));
        sSize += (fraction < 10 ? ".0" : ".") + fraction;
      }
      sSize += " " + sUnit;
    }

    return sSize;
  }
}
