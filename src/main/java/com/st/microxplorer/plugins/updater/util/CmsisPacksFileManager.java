package com.st.microxplorer.plugins.updater.util;

import com.st.components.pdscmanager.xml.PdscPackages;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * CMSIS packs file manager
 */
public class CmsisPacksFileManager extends PacksFileManager {

  /** Logger */
  private static final Logger LOGGER = LogManager.getLogger(CmsisPacksFileManager.class.getName());
  /** {@value} Pdsc File Name search pattern into Pack File Name */
  private static final String ROOT_PDSC_FILE_PATTERN = "^[^/\\\\]*\\.pdsc$";
 

  /**
   * <code>CmsisPacksFileManager</code> constructor.
   * 
   * @param userPreferencesManager
   *          Repository User Preference Manager that handles STM32CubeMX preferences and settings
   * @param zipPackFile
   *          Zip Pack File, an instance of a <code>FileExtend</code> class
   */
  public CmsisPacksFileManager(UserPreferencesManager userPreferencesManager, FileExtend zipPackFile) {
    super(userPreferencesManager, zipPackFile);
  }  

  @Override
  public File getPdscFile() {
    // The result is cached even when it is null, so a failed extraction is not retried on later
    // calls.
    if( pdscFileExtracted == false ) {
      pdscFile = extractPdscFileFromCmsisPack();
      pdscFileExtracted = true;
    } else { /*  already read */ }
    return pdscFile;
  }

  @Override
  public String getFullQualifiedPackName() {
    PdscPackages pdsc = getPdscPakage();
    String fullPackName;
    if (pdsc != null){
      // Vendor "Vendor", name "Pack" and release "1.2.0" give "Vendor.Pack.1.2.0". The result is
      // empty when no PDSC package is available.
      fullPackName = pdsc.getPackVendor() + "." + pdsc.getPackName() + "." + pdsc.getLatestReleaseVersion();
    }else{
      fullPackName = "";
    }
    return fullPackName;
  }

  @Override
  public String getDisplayablePackName() {
    PdscPackages pdsc = getPdscPakage();
    String fullPackName;
    if (pdsc != null){
      // Same parts separated by spaces, for example "Vendor Pack 1.2.0".
      fullPackName = pdsc.getPackVendor() + " " + pdsc.getPackName() + " " + pdsc.getLatestReleaseVersion();
    }else{
      fullPackName = "";
    }
    return fullPackName;
  }
  
  @Override
  public String getFullLicenseName() {
    PdscPackages pdsc = getPdscPakage();
    String fullLicenceName;
    if (pdsc != null){
      // Built exactly like the fully qualified pack name.
      fullLicenceName = pdsc.getPackVendor() + "." + pdsc.getPackName() + "." + pdsc.getLatestReleaseVersion();
    }else{
      fullLicenceName = "";
    }
    return fullLicenceName;
  }

  
  
  /**
   * This method decompresses a Pack file (a .pack or a .zip file), and 
   * extracts pdsc file form pack.
   * 
   * @return pdsc File, Null in case of error (missing file in cmsis Pack)
   */
  private File extractPdscFileFromCmsisPack() {
    // Only files whose name ends in ".pack" or ".zip" (case-sensitive) are extracted. Anything
    // else returns null with an error logged.
    File pdscFile = null;
    LOGGER.debug("Extracting PDSC file.");
    
    // Check the current Pack File
    if(( zipPackFile != null ) 
        && zipPackFile.exists() 
        && ( zipPackFile.getName().endsWith(".pack") ||zipPackFile.getName().endsWith(".zip") ) ) {
      
      // Compliant pack names look up the exact vendor.name.pdsc entry; otherwise any .pdsc entry
      // at the archive root is searched for.
      if(packNameCompliant) {
        pdscFile = extractPdscFileFromCmsisPackUsingPackFileName();
      }else {
        pdscFile = extractPdscFileFromCmsisPackUsingPattern();
      }
      
      // Check the PDSC File
      if(( pdscFile == null ) 
          || (pdscFile.exists() == false ) 
          || (pdscFile.isFile() == false ) 
          || (cancelAction == true)) {
        
        // Log the error
        if( cancelAction == false ) {
          // A cancelled extraction also yields null but is not reported as an error.
          LOGGER.error("Missing pdsc file within cmsis pack : Invalid pack file");
        }
        
        // Make sure the pdsc is null
        pdscFile = null;
      }else {
        LOGGER.debug("PDSC file extracted.");
      }
      
    }else {
      LOGGER.error("Cannot extract pdsc file from cmsis pack : Invalid pack file");
    }

    return pdscFile;
  }

  /**
   * This method decompresses a Pack file (a .pack or a .zip file), and 
   * extracts pdsc file form pack using pdsc file pattern.
   * 
   * @return pdsc File, Null in case of error (missing file in cmsis Pack)
   */
  private File extractPdscFileFromCmsisPackUsingPattern(){
    File pdscFile = null;
    LOGGER.debug("Extracting PDSC file using pdsc pattern.");

    // zipPackFile listens to unzipSignal only while this extraction runs.
    unzipSignal.addPropertyChangeListener(zipPackFile);
    // The pattern matches a name ending in ".pdsc" with no '/' or '\', so only root entries
    // qualify: "Pack.pdsc" matches, "sub/Pack.pdsc" does not.
    pdscFile = zipPackFile.deflatePatternEntry(ROOT_PDSC_FILE_PATTERN, tempDirPathName);
    unzipSignal.removePropertyChangeListener(zipPackFile);
    return pdscFile;
  }
  
  /**
   * This method decompresses a Pack file (a .pack or a .zip file), and 
   * extracts pdsc file form pack using pack name.
   * 
   * @return pdsc File, Null in case of error (missing file in cmsis Pack)
   */
  private File extractPdscFileFromCmsisPackUsingPackFileName(){
    
    File pdscFile = null;
    LOGGER.debug("Extracting PDSC file using pack file name.");

    String packVendor = zipPackFile.getVendor();
    String packName = zipPackFile.getPackName();
    // Both parts are required. Vendor "Vendor" and name "Pack" give the entry "Vendor.Pack.pdsc".
    if((packName.isEmpty() == false) && (packVendor.isEmpty() == false)) {
      String pdscFileName = packVendor + "." + packName + ".pdsc";
      unzipSignal.addPropertyChangeListener(zipPackFile);
      pdscFile = zipPackFile.deflateEntry(pdscFileName, tempDirPathName);
      unzipSignal.removePropertyChangeListener(zipPackFile);
    }else {
      LOGGER.error("Missing pack vendor or name");
    }

    return pdscFile;
  }


}
