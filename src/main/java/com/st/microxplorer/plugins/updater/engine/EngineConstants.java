/*
 * Gathers the string and integer constants shared by the updater engine and its callers: file
 * names, directory and URL fragments, section and key names for the configuration file,
 * notification names, and numeric codes for status, results and modes. Every field of an interface
 * is implicitly public, static and final, so classes reach them by implementing it or by qualified
 * name. The compiler inlines the String and primitive constant values into callers, so a change
 * here takes effect only once every reader is recompiled. Several paths are built by joining
 * earlier fragments, so changing a base fragment also moves the paths derived from it. Two string
 * arrays give suffix texts for download and delete outcomes, with each position paired in its
 * trailing comment with a result name. Most integer groups are plain enumerations, but the
 * check-update results are bit flags.
 */
package com.st.microxplorer.plugins.updater.engine;

/**
 * Provides global constants used by the engine and outside the engine
 */

public interface EngineConstants {

  /**
   * Threshold kept as a dotted string, so any comparison against it must parse the numeric parts,
   * because plain string order puts "DB.4.0.99" after "DB.4.0.161" (at the differing character '9'
   * sorts after '1').
   */
  public final static String MinDBVersionForNewDirMode  = "DB.4.0.161";
  public final static String UpdaterZipFileNameCte       = "updaters.zip";

  /**
   * Each per-tool user directory fragment starts and ends with a slash. It is meant to follow a
   * home path that has no trailing slash, and the relative fragments further down are appended to
   * it with no separator.
   */
  public final static String Stm32UserDirCte       = "/.stm32cubemx/";
  public final static String StandAloneUserDirCte  = "/.stm32cubeup/";
  public final static String MicroBrowserUserDirCte= "/.stmcufinder/";
  public final static String STM8ConfiguratorUserDirCte= "/.stm8cubemx/";


  // ==============  CONFIGURATION FILE NAME  =====================
  public final static String IniFileNameCte              = "updater.ini";        // configuration file for the Update Application
  /**
   * These names are used exactly as written, so on case-sensitive file systems a lookup must match
   * their case.
   */
  public final static String UpdaterFileNameCte          = "STMUpdaterDefinitions.xml"; // definitions of software and databases
  public final static String UpdaterUserSiteFileNameCte  = "updaterUserSites.xml";      // user defined sites for software and databases
  public final static String UpdaterThirdPartyFileNameCte="updaterThirdParties.xml";    // temporary Third Parties file
  public final static String UpdaterThirdPartyUserFileNameCte = "userThirdParties.vidx";// user sources for Third Parties
  public final static String CheckFileNameCte            = "STMcheckcomputer.xml";       // for standalone updater
  public final static String CheckUpdatesFileNameCte     = "STMCheckUpdates.xml";        // for MxChrono
  /**
   * The two lock files have different names, so a software-update lock and a download lock are
   * separate files and one being present says nothing about the other.
   */
  public final static String LockSoftFileNameCte         = "lockupdater.txt";    // lock file for the software update
  public final static String LockDownloadFileNameCte     = "lockdownload.txt";    // lock file for downloads
  /**
   * PackageFileNameCte and SiteFileNameCte carry the same trailing description but are different
   * file names and cannot stand in for each other.
   */
  public final static String PackageFileNameCte          = "package.xml";              // description of a download
  public final static String PdscPackagesFileNameCte     = "pdscpackage.xml";              // description of a pdsc download
  public final static String SiteFileNameCte             = "site.xml";             // description of a download
  public final static String DefaultFlagFileNameCte      = "PacksControlFlags.xml";        // user preferences file
  public final static String DefaultTPindexFileNameCte   = "cubemx.pidx";

  /**
   * Each extension includes its leading dot, so it appends straight to a base name ("pack" +
   * ".zip" gives "pack.zip"). The two-part ".tar.bz2" is one constant of eight characters, so
   * stripping it removes eight characters, not four.
   */
  public final static String FileExtension_ZipCte        = ".zip";
  public final static String FileExtension_TarBz2Cte     = ".tar.bz2";
  public final static String FileExtension_PackCte       = ".pack";
  public final static String FileExtension_PdscCte       = ".pdsc";
  public final static String FileExtension_ExeCte        = ".exe";
  public final static String FileExtension_JarCte        = ".jar";
  /**
   * There is one native library extension per operating system, matching the three OS type codes
   * further down.
   */
  public final static String FileExtension_linLibCte     = ".so";
  public final static String FileExtension_MacLibCte     = ".dylib";
  public final static String FileExtension_WinLibCte     = ".dll";

  /**
   * The separator is a single dot. Passed to String.split it acts as a regex wildcard that matches
   * every character, so it needs quoting there, for example with Pattern.quote.
   */
  public final static String PACK_NAME_SEPARATOR = ".";
  public final static String LICENSE_BYPASS_VAR = "MX_LIC_ACCEPT";

  // =========== Software Info ===============
  public   final static String ST_VENDOR_NAME                 = "STMicroelectronics";
  /**
   * The JRE and JREZIP group labels are distinct strings. They line up with
   * ST_SOFTWARE_UPGRADE_JRE, a launcher path, and ST_SOFTWARE_UPGRADE_JRE_ZIP, an archive name.
   */
  public   final static String ST_CLASS_UTILITY               = "Utility";
  public   final static String ST_GROUP_INSTALLER             = "Installer";
  public   final static String ST_GROUP_JRE                   = "JRE";
  public   final static String ST_GROUP_JREZIP                = "JREZIP";

  /**
   * The install path is relative and ends in a slash, while the utility and JRE paths begin with
   * one. Joining "intInstall/" directly with "/plugins/updater.jar" would therefore give a double
   * slash.
   */
  public final static String ST_SOFTWARE_UPGRADE_INSTALL_PATH  = "intInstall/";
  public final static String ST_SOFTWARE_UPGRADE_UTILITY       = "/plugins/updater.jar";
  /**
   * The launcher path has no ".exe" suffix. The per-OS executable paths at the end of this
   * interface add it for Windows.
   */
  public final static String ST_SOFTWARE_UPGRADE_JRE           = "/jre/bin/java";
  public final static String ST_SOFTWARE_UPGRADE_JRE_ZIP       = "JavaJre.zip";

  //==================== Url ============================
  public final static String Url_HttpsStartCte             = "https://";
  public final static String Url_HttpStartCte              = "http://";
  public final static String Url_FtpStartCte               = "ftp://";

  //==================== Directories ============================
  public final static String UserUpdaterPluginDirCte      = "plugins/updater/"; // dir name for Plugin updater update

  /**
   * Each derived directory joins a tool fragment with the plugin fragment: "/.stm8cubemx/" +
   * "plugins/updater/" gives "/.stm8cubemx/plugins/updater/". These are constant expressions,
   * evaluated at compile time.
   */
  public final static String STM8UpdaterUserDirCte        = STM8ConfiguratorUserDirCte + UserUpdaterPluginDirCte;
  public final static String MBUpdaterUserDirCte          = MicroBrowserUserDirCte + UserUpdaterPluginDirCte;
  /**
   * This resolves to "/.stm32cubemx/plugins/updater/". StandAloneUserDirCte has no derived updater
   * directory in this interface.
   */
  public final static String UpdaterUserDirCte            = Stm32UserDirCte + UserUpdaterPluginDirCte;  // dir name for local updater files
  /**
   * Unlike the local fragments, the remote database folder has no leading slash. It is relative to
   * a base URL that already ends in one.
   */
  public final static String UpdaterDataBasePathCte       = "databases/";                               // dir name for remote db files (http)

  // -- location for Third Parties databases/index/content --
  public final static String UpdaterUserThirdPartiesCte         = Stm32UserDirCte + "thirdparties/";
  /**
   * All third-party locations sit under the main tool's user directory. The db, pdsc and index
   * folders resolve to "/.stm32cubemx/thirdparties/db/", ".../pdsc/" and ".../index/", each inside
   * UpdaterUserThirdPartiesCte.
   */
  public final static String UpdaterUserThirdPartiesDbCte       = Stm32UserDirCte + "thirdparties/db/";
  public final static String UpdaterUserThirdPartiesPdscCte     = Stm32UserDirCte + "thirdparties/pdsc/";
  public final static String UpdaterUserThirdPartiesIndexCte    = Stm32UserDirCte + "thirdparties/index/";

  /**
   * The repository fragment starts with a slash so it can follow a home path. The Packs fragment
   * is relative and ends in a slash, so the repository root plus Packs gives
   * "/STM32Cube/Repository/Packs/".
   */
  public final static String DefaultRepositoryDirCte       = "/STM32Cube/Repository/";
  public final static String ThirdPartiesRepositorySubDirCte = "Packs/";             // see to avoid accidental delete directory(Packs/.LocalPack)
  /**
   * Appended to the Packs fragment this gives "Packs/.LocalPack". A leading dot hides it only by
   * Unix convention, and java.io.File listings still return it, so code that walks or clears Packs
   * meets this folder too.
   */
  public final static String ThirdPartiesTempLocalSubDirCte  = ".LocalPack";         // see to avoid accidental use directory(Packs/.LocalPack)
  /**
   * The prefix ends in an underscore, so a unique suffix can be appended directly to form a
   * temporary directory name.
   */
  public final static String TEMPDIR_PREFIX                  = "TMPUPD_";

  /**
   * UpdaterDbDirCte has the same text as "/" + UserUpdaterPluginDirCte but is written out
   * literally, so editing one does not change the other.
   */
  public final static String GenericDbDirCte               = "/db/";                     // dir name for local db files
  public final static String UpdaterDbDirCte               = "/plugins/updater/";                     // dir name for local db files

  /**
   * Both restart folders are wrapped in slashes. They are separate fragments, so clearing one
   * leaves the other in place.
   */
  public final static String UpdaterLoadedSoftDirCte       = "/loadedSoftware/";           // path used to restart application after an update
  public final static String UpdaterUnzippedJreDirCte     = "/unzipjre/";           // path used to restart application after an update

  /**
   * Software names and class names come in per-tool pairs. For two tools the two strings are
   * identical and for the other two they differ, so a software name cannot stand in for a class
   * name.
   */
  public final static String UpdaterMxSoftNameCte           = "STM32CubeMX";         // name used to restart application after an update
  public final static String UpdaterMxClassNameCte          = "STM32CubeMX";        // name used to restart application after an update
  public final static String UpdaterUpSoftNameCte           = "STM32CubeUpdater";        // name used to restart application after an update
  public final static String UpdaterUpClassNameCte          = "StandAloneUpdater";        // name used to restart application after an update

  public final static String UpdaterMbSoftNameCte           = "STMCUFinder";        // name used to restart application after an update
  public final static String UpdaterMbClassNameCte          = "StandaloneMcuFinder";        // name used to restart application after an update

  public final static String UpdaterSTM8SoftNameCte           = "STM8CubeMX";          // name used to restart application after an update
  public final static String UpdaterSTM8ClassNameCte          = "STM8CubeMX";          // name used to restart application after an update

  /**
   * These two class names have no software name paired with them. "AppletMainFrameCubeIde" starts
   * with "AppletMainFrame", so a startsWith test on the first also matches the second, and equals
   * must be used to tell them apart.
   */
  public final static String UpdaterEclipseClassNameCte     = "AppletMainFrame";        // name used to restart application after an update
  public final static String  UpdaterCubeIDEClassNameCte     = "AppletMainFrameCubeIde"; // name used to restart application after an update
  public final static String UpdaterHtmlNoteDirCte         = "/html/";                     // path of the html note

  /**
   * The test-server fragment is wrapped in slashes. The temp suffix has only a trailing slash, so
   * it is appended to a path that already ends in one.
   */
  public final static String UpdaterServerTestDirCte        = "/testserver/";         // path of urlList for testing
  public final static String UpdaterTempDirSuffixCte        = "temp/";                // path suffix for temp files

  public final static String ZipOldDbDirCte                = "/olddb/";

  /**
   * PackConfiguratorUtilityDir begins with the text of ApplicationUtilitiesDir but is written
   * literally. The name prefix equals its last folder name without the slashes.
   */
  public final static String ApplicationUtilitiesDir         = "/utilities/";
  public final static String PackConfiguratorUtilityDir      = "/utilities/STM32PackCreator/";
  public final static String PackConfiguratorNamePrefix      = "STM32PackCreator";

  // location for Third Parties
  public final static String THIRD_PARTIES_PLUGINS_DIR       = "/third_parties_plugins/";


  /**
   * The prefix is in reverse-domain form, the shape of a Java package or plug-in identifier. It
   * matches full identifiers through startsWith.
   */
  public final static String THIRD_PARTY_CUBEIDE_NAME_PREFIX = "com.st.stm32cube.ide.common.services.mx";
  /**
   * The uninstaller folder is a slash-wrapped fragment, while STARTUNINSTALL is a bare name with
   * no extension.
   */
  public final static String UNINSTALLER_DIR                 = "/Uninstaller/";
  public final static String STARTUNINSTALL                  = "startuninstall";

  // Update arguments
  public final static String Arg_SoftUpdateCte      = "SoftUpdate";         // restart after update
  /**
   * The argument tokens are plain words with no leading dash, and matching them with equals is
   * case-sensitive.
   */
  public final static String Arg_StartWindowsCte    = "StartWindows";        // restart after standalone

  //============================ Ftp ===============================================
  public final static String Server_UtilityFolderName      = "utility/";          // it must contain slash "/" at the end
  public final static String Server_FtpServerName          = "files.example";         // default server
  public final static String TestServer_BetaRootName       = "/Beta/";           // folder for test

  public final static String UPDATER_SERVER_ALT_ROOT_URL   = "/Alt/";
  /**
   * UPDATER_RESOURCES names a properties file. The *_RESOURCE constants that follow are keys
   * inside it, not addresses, so each URL comes from looking its key up in the loaded properties.
   */
  public final static String UPDATER_RESOURCES             = "infos.properties";       // infos resource for Updater (in template)
  public final static String SERVER_URL_RESOURCE           = "www_server";          // url key in properties resource
  public final static String SERVER_ROOT_URL_RESOURCE      = "www_root_url";
  public final static String ANALYTICS_URL_RESOURCE        = "analytics_url";          // url for analytics infos
  public final static String CAD_URL_RESOURCE              = "cad_url";          // url for ads infos
  public final static String MD5_URL_RESOURCE              = "md5_url";          // url for MD5 computed after download
  public final static String ADS_IMG_URL_RESOURCE          = "ads_img_url";          // url for ads image server (generate ads image)
  public final static String VIDEODB_URL_RESOURCE          = "videodb_url";          // url for video file download
  public final static String MCUFINDERDB_URL_RESOURCE      = "mcufinderdb_url";          // url for MCUFinder DB download
  public final static String CHECKCONNECTION_URL_RESOURCE  = "checkconnection_url";          // url for connection check
  /**
   * A single dash. Outside a character class it is not a regex metacharacter, so String.split can
   * use it unquoted.
   */
  public final static String TestServer_AnyVersionExtension  = "-";

  // =================== Messages ===================================
  //                                              (success)
  public final static String[] DownLoadSentenceListCte =
   { "None",                    //                                       0 // processing none done yet
     "Ok",                      // CheckFile_Ok,                          1
     " (Cannot unzipped)",      // CheckFile_ZipError,                    2
     " (MD5 file checksum is not good)",//                                 3
     " (Problem during download)",// COULD_NOT_CHANGE_URLCONNECTION_Err,  4
     " (Not available)",            // FILE_NOT_FOUND_Err,                                    5
     " (Dependency, no loaded)",    // IOEXCEPTION_CUSTOMDEPENDENCE_Err,                      6
     "",                  // CANCEL_IS_DETECTED,                    7
     "",                      // DOWN_FTP_CANCEL_IS_DETECTED,           8,
     " (Target directory already exists)",        //  DOWN_FTP_DIR_EXISTS_Err,  9, // FTP directory already exists
     " (Download cancelled) ",                    //  DOWNLOAD_CANCEL_Err,  10, // Download cancelled by the user
     " (Invalid Url)",                            //  INVALID_URL_Ok,  11,
     " (Not available)",                         //   HTTP_CONNECT_NOT_FOUND_Err,
     " (Proxy authentication required)",         //  HTTP_CONNECT_PROXYAUTH_Err,
     " (Timeout during download)",               //  HTTP_READ_TIMEOUT_Err,
     " (HTTP Service Unavailable)",              //  HTTP_UNAVAILABLE_ERROR_Err,
     " (HTTP Service Unavailable)",              //  HTTP_GATEWAY_ERROR_Err,
     " (Cannot write on disk)",                  //  HTTP_FILE_WRITE_ERROR_Err,
     " (HTTP Access Forbidden)",                 //  HTTP_CONNECT_FORBIDDEN_Err,
     " (HTTP or Proxy host unknown)",            //  HTTP_UNKNOWN_HOST_Err,
     " (License agreement not accepted)",        //  LICENSE_NOT_ACCEPTED_Err,
     " (Unzip attempted beyond top-level directory.)",  // UNZIP_WRITE_OUTSIDE_Err,
     " (PDSC schema validation error.)",                 //                       UNZIPSCHEMA_Err,
     " (Temp directory locked, cannot be renamed. )"               //                       TEMP_DIR_LOCKED_Err

   };


    //                                                   (fail)
    public final static String[]  DeleteSentenceListCte =
        { " None",
          " Is in use in current project",
          " Some file(s) may be locked by another process"
        } ;


  // ===================== Updater type using the configuration file

  public final static int Updater_undefinedCte            = -1;
  /**
   * Updater kinds run densely from 0 to 5, with -1 on the line above for unset. A switch over a
   * value read from a file needs a branch for -1 and for any number outside 0 to 5.
   */
  public final static int Updater_StandardCte             = 0;
  public final static int Updater_StandAloneCte           = 1;
  public final static int Updater_EclipsePluginCte        = 2;
  public final static int Updater_MicroBrowserCte         = 3;
  public final static int Updater_STM8ConfiguratorCte     = 4;
  public final static int Updater_CubeIdePluginCte        = 5;

  // ===================== Chek update result values

  public final static int CheckUpdate_Error         = -1;
  /**
   * Check results are bit flags meant to be ORed together: a software plus database change is 0x01
   * | 0x02 = 0x03, and (r & CheckUpdate_DBChange) != 0 picks one out. CheckUpdate_Error is -1,
   * which has every bit set in two's complement, so test for it first or an error reads as every
   * change at once.
   */
  public final static int CheckUpdate_NoChange      = 0x00;
  public final static int CheckUpdate_SWChange      = 0x01;
  public final static int CheckUpdate_DBChange      = 0x02;
  public final static int CheckUpdate_FWChange      = 0x04;
  /**
   * Release flags occupy 0x01 to 0x08 and patch flags 0x10 to 0x40. There is no database patch
   * flag, so all seven flags together give 0x7F and bit 0x80 is never set.
   */
  public final static int CheckUpdate_TPChange      = 0x08;
  public final static int CheckUpdate_SWPatch       = 0x10;
  public final static int CheckUpdate_FWPatch       = 0x20;
  public final static int CheckUpdate_TPPatch       = 0x40;


  // ===================== Result action

  public final static String  LoadServerUpdateResult           = "LoadResutState";
  /**
   * Receivers must compare against these constants rather than retyped literals, because several
   * values differ from their constant names. For example, LoadLocalFilesResult holds
   * "ManualLoadFilesState".
   */
  public final static String  LoadServerUpdateResetState       = "LoadUpdateResetState";
  public final static String  LoadFilesResult_SetState         = "LoadFilesState";
  public final static String  LoadLocalFilesResult_SetState    = "LoadLocalFilesState";
  public final static String  LoadLocalFilesResult             = "ManualLoadFilesState";
  public final static String  LoadNewThirdPartiesResult        = "LoadNewThirdPatiesState";
  public final static String  DeleteFilesResult                = "DeleteFilesState";
  public final static String  CheckServerUpdateResult          = "CheckResutState";
  public final static String  CheckServerUpdateResetState      = "CheckServerResetState";
  public final static String  LoadUrlFilesResult               = "LoadUrlFilesState";
  public final static String  loarUrlFilesResetState           = "LoadUrlFilesResetState";
  public final static String  loarServerPackagesResetState     = "LoarServerPackagesResetState";
  public final static String  CheckIntegrityResetState         = "CheckIntegrityResultReset";
  /**
   * From here down to SetProgress each value is the same text as its constant name. The entries
   * above do not all follow that rule: CheckIntegrityResetState holds "CheckIntegrityResultReset".
   */
  public final static String  CheckIntegrityUnknownTP          = "CheckIntegrityUnknownTP";
  public final static String  NewLibManagerRefresh             = "NewLibManagerRefresh";
  public final static String  NewLibManagerRefreshResult       = "NewLibManagerRefreshResult";
  public final static String  LicenseAgreementRequest          = "LicenseAgreementRequest";
  public final static String  LicenseAgreementResult           = "LicenseAgreementResult";
  public final static String  LicenseAgreementCancel           = "LicenseAgreementCancel";
  public final static String  LicenseAccepted                  = "LicenseAccepted";
  public final static String  ConnectionCheckResult            = "ConnectionCheckResult";
  public final static String  PdscSchemaCheckResult            = "PdscSchemaCheckResult";
  public final static String  PdscSchemaCheckRequest           = "PdscSchemaCheckRequest";
  public final static String  PdscSchemaCheckCancel            = "PdscSchemaCheckCancel";

  public final static String  NotifyPackControlUpdate          = "NotifyPackControlUpdate";
  public final static String  AnalyticsDownloadPackRequest     = "AnalyticsDownloadPackRequest";
  public final static String  AnalyticsEventRequest            = "AnalyticsEventRequest";
  public final static String  SetProgress                      = "SetProgress";

  // ==================== Download Types

  public final static int CheckPresence_None = 0;
  /**
   * Presence codes (0 to 4) and download types (0 to 2) share None, Release and Patch at the same
   * numbers but are separate sets. NoDep and Error exist only as presence codes.
   */
  public final static int CheckPresence_Release = 1;
  public final static int CheckPresence_Patch = 2;
  public final static int CheckPresence_NoDep = 3;
  public final static int CheckPresence_Error = 4;

  public final static int DownLoadType_None = 0;
  public final static int DownLoadType_Release = 1;
  public final static int DownLoadType_Patch = 2;

  // ==================== Main status

  public final static int MainStatus_NoneCte = 0;
  /**
   * Main status values run without gaps from 0, on the line above, to 17. A new value that keeps
   * the set unique takes 18.
   */
  public final static int MainStatus_UpdateCte = 1;
  public final static int MainStatus_NewLibraryCte = 2;
  public final static int MainStatus_SettingCte = 3;
  public final static int MainStatus_DirectLoadCte = 4;
  public final static int MainStatus_LoadUrlFilesCte = 5;
  public final static int MainStatus_ApplyProyxSettingsCte = 6;
  public final static int MainStatus_setSSLContextCte = 7;
  public final static int MainStatus_checkFWCte = 8;
  public final static int MainStatus_getManifestCte = 9;
  public final static int MainStatus_getThirdPartiesCte = 10;
  public final static int MainStatus_checkConnectionCte = 11;
  public final static int MainStatus_DirectDeleteCte = 12;
  public final static int MainStatus_DirectLocalLoadCte = 13;
  public final static int MainStatus_DirectRefreshCte = 14;
  public final static int MainStatus_RequestInformationCte = 15;
  public final static int MainStatus_RequestStatusCte = 16;
  public final static int MainStatus_GetProxyInfosCte = 17;

  // ====================  keys and values default in configuration file

  public final static String Section_TimeDateCte         = "TimeDate";

  /**
   * Each key is read together with the section name before it, so the same key text could appear
   * under another section without clashing.
   */
  public final static String Key_CheckTypeCte            = "CheckType";
  public final static String Key_IntervalDayCheckCte     = "IntervalDayCheck";
  public final static String Key_LastCheckCte            = "LastCheckStamp";
  public final static String Key_LastConnectionTestCte   = "LastCheckConnectionStamp";
  public final static String Key_PatchUpdateCte          = "PatchUpdate";
  public final static String Key_KeepAliveCte            = "KeepAlive";

  public final static String Section_ProxyCte            = "Proxy";

  public final static String Key_ProxyTypeCte            = "Type";
  public final static String Key_HttpProxyNameCte        = "HttpName";
  public final static String Key_HttpProxyPortCte        = "HttpPort";
  public final static String Key_ProxyUseCte             = "OneProxy";
  public final static String Key_FtpProxyNameCte         = "FtpName";
  public final static String Key_FtpProxyPortCte         = "FtpPort";
  public final static String Key_ProxyAuthCte            = "Authentification";
  public final static String Key_RememberAuthCte         = "RememberAuth";
  public final static String Key_UserLogginCte           = "User";
  public final static String Key_UserPasswordCte         = "Password";
  public final static String Key_ProxyTestCte            = "Test";

  public final static String Section_VersionCte                  = "Version";
  public final static String Key_DataBaseVersionCte              = "DbVersion";
  public final static String Key_SoftwareTypeCte                 = "SoftType";
  public final static String Key_SoftwareVersionCte              = "SoftVersion";

  public final static String Section_PathCte                     = "Path";
  public final static String Key_RepositoryPathCte               = "RepositoryPath";
  public final static String Key_UpdaterPathCte                  = "UpdaterPath";
  public final static String Key_SoftwarePathCte                 = "SoftwarePath";
  public final static String Key_LocalFilePathCte                = "LocalFilePath";

  /**
   * SoftCopy in this section holds one of the SoftCopy_ codes below (0, 1 or 2), which the comment
   * there marks as stored in the file.
   */
  public final static String Section_ReStartCte                  = "ReStart";
  public final static String Key_SoftCopyCte                     = "SoftCopy";
  public final static String Key_StartResultCte                  = "StartResult";

  public final static String Section_WindowSizeCte               = "WindowSize";
  public final static String Key_NewLibWidthCte                  = "NewLibWidth";
  public final static String Key_NewLibHeightCte                 = "NewLibHeight";
  public final static String Key_CheckLibWidthCte                = "CheckLibWidth";
  public final static String Key_CheckLibHeightCte               = "CheckLibHeight";

  public final static String Section_OptionsCte                  = "Options";
  public final static String Key_DisplayFwPacksCte               = "DisplayFwPacks";

  public final static String Section_DataCte                     = "Data";
  public final static String  Key_DataRefresh                    = "DataRefresh";
  public final static String Key_DataIntervalDayCte              = "DataIntervalDay";
  public final static String Key_DataLastCheckCte                = "DataLastStamp";


  // ====================  values default in configuration file
  //                       for check type
  // Manual, Automatic
  public final static int CheckType_ManualCte                  = 0;
  /**
   * For check type, 0 is manual and 1 automatic. The default further down is automatic.
   */
  public final static int CheckType_AutomaticCte               = 1;

  //                       for Patch
  public final static int PatchUpdate_ManualCte                = 0;
  /**
   * Patch mode uses the same 0/1 split but defaults to manual.
   */
  public final static int PatchUpdate_AutomaticCte             = 1;

  //                       for proxy settings
  //
  public final static int ProxyType_InvalidCte                 = -1;
  /**
   * A proxy type of -1 marks an invalid value, and 0 to 2 are the real choices. ProxyUse is a
   * separate two-value code.
   */
  public final static int ProxyType_NoProxyCte                 = 0;
  public final static int ProxyType_SystemProxyCte             = 1;
  public final static int ProxyType_ManualProxyCte             = 2;

  public final static int ProxyUse_AllUseCte                   = 0;
  public final static int ProxyUse_OnlyHttpCte                 = 1;

  /**
   * Only authentication has an invalid value (-1). RememberAuth has just 0 and 1 and defaults to
   * 1.
   */
  public final static int ProxyAuth_InvalidCte                 = -1;
  public final static int ProxyAuth_NoAuthCte                  = 0;
  public final static int ProxyAuth_UserAuthCte                = 1;

  public final static int RememberAuth_NoCte                   = 0;
  public final static int RememberAuth_YesCte                  = 1;

  /**
   * Test outcomes are 0 for not yet tested, 1 for fail and 2 for valid, so a nonzero value alone
   * does not mean success.
   */
  public final static int ProxyTest_NoneCte                    = 0;
  public final static int ProxyTest_FailCte                    = 1;
  public final static int ProxyTest_ValidCte                   = 2;

  // internal    (don't stored in file)

  public static final String FtpServer_Login         = "";
  public static final  String FtpServer_Password      = "";

  // internal  (cte value stored in file)
  public final static int SoftCopy_NoCopyCte                = 0;
  /**
   * These numbers are written to the configuration file, so renumbering them would misread files
   * already on disk.
   */
  public final static int SoftCopy_CopyCte                  = 1;
  public final static int SoftCopy_PostCopyCte              = 2;

  // internal (not stored in files)
  public final static int Updater_OsTypeUnknownCte              = 0;
  /**
   * The OS type codes are held in memory only. 0 marks an unrecognised OS, and 1 to 3 correspond
   * to the short names below, which are listed in a different order.
   */
  public final static int Updater_OsTypeWindowsCte              = 1;
  public final static int Updater_OsTypeLinuxCte                = 2;
  public final static int Updater_OsTypeMacOSCte                = 3;

  /**
   * The short names are all lowercase, so a case-sensitive comparison needs input that is
   * lowercase as well.
   */
  public final static String Updater_OsShortNameLinuxCte      = "lin";
  public final static String Updater_OsShortNameWindowsCte    = "win";
  public final static String Updater_OsShortNameMacOsCte      = "mac";



  // ========================  Default configuration
  // default value for the configuration file

  public final static  int Default_CheckTypeCte                = CheckType_AutomaticCte;
  /**
   * The default interval is 5 days, which with Time_DayMillisecondsCte comes to 5 * 86,400,000 =
   * 432,000,000 milliseconds.
   */
  public final static  int Default_IntervalDayCheckCte         = 5;
  public final static  int Default_PatchUpdateCte              = PatchUpdate_ManualCte;
  /**
   * Data refresh defaults to every 3 days with type 1. Since 0 means never, a 0 read for the type
   * turns the refresh off whatever the interval.
   */
  public final static  int Default_DataRefreshIntervalCte      = 3;
  public final static  int Default_DataRefreshTypeCte          = 1;      // always (0-> never)
  /**
   * The proxy defaults are no proxy, an empty host, port "8080" held as a String (so it must be
   * parsed before numeric use), HTTP-only, no authentication, not tested, and credentials
   * remembered.
   */
  public final static  int Default_ProxyTypeCte               = ProxyType_NoProxyCte;
  public final static  String Default_ProxyNameCte             = "";
  public final static  String Default_ProxyPortCte             = "8080";
  public final static  int Default_ProxyUseCte                 = ProxyUse_OnlyHttpCte;
  public final static  int Default_ProxyAuthCte                = ProxyAuth_NoAuthCte;
  public final static  int Default_ProxyTestCte                = ProxyTest_NoneCte;
  public final static  int Default_RememberAuthCte             = RememberAuth_YesCte;
  public final static  int Default_SoftCopyCte                 = SoftCopy_NoCopyCte;
  public final static  int Default_SoftTypeCte                 = 0;

  // ===================  Time reference
  public final static long   Time_HourMillisecondsCte            = 60 * 60 * 1000;   // Time in milliseconds for one hour
  /**
   * The hour is computed in int arithmetic as 3,600,000, which fits. Times 24 as a long it gives
   * 86,400,000. Further multiplication by days must stay in long: 30 days is 2,592,000,000, which
   * would overflow an int.
   */
  public final static long   Time_DayMillisecondsCte             = Time_HourMillisecondsCte * 24;   // Time in milliseconds for one day


  // ================= Third Parties
  public final static int THIRD_PARTY_URL_INVALID  = 0;
  /**
   * Code 0 marks an unrecognised URL, so an int field left at its default value reads as invalid.
   */
  public final static int THIRD_PARTY_URL_INDEX = 1;
  public final static int THIRD_PARTY_URL_PDSC = 2;
  public final static int THIRD_PARTY_URL_PDSC_SCHEMA = 3;
  // ================= Http Connection Status
  public final static int HTTP_CONNECT_NONE          = -1;
  /**
   * Connection status codes run from -1 (on the line above) to 17 and form their own numbering.
   * HTTP_CONNECT_NOT_FOUND is 1, while position 1 of DownLoadSentenceListCte is "Ok", so these
   * codes cannot index that array directly.
   */
  public final static int HTTP_CONNECT_SUCCESS       = 0;
  public final static int HTTP_CONNECT_NOT_FOUND     = 1;
  public final static int HTTP_CONNECT_PROXYAUTH     = 2;
  public final static int HTTP_CONNECT_ERROR         = 3;
  public final static int HTTP_CONNECT_INV_URL       = 4;
  public final static int HTTP_CONNECT_INV_PROT      = 5;
  public final static int HTTP_CONNECT_UNK_HOST      = 6;
  public final static int HTTP_CONNECT_INV_SERVICE   = 7;
  public final static int HTTP_CONNECT_TIMEOUT       = 8;
  /**
   * User cancel sits between the connect codes and the read codes. The read outcomes start at 10,
   * with HTTP_READ_SUCCESS separate from HTTP_CONNECT_SUCCESS (0).
   */
  public final static int HTTP_USER_CANCEL           = 9;
  public final static int HTTP_READ_SUCCESS          = 10;
  public final static int HTTP_READ_ERROR            = 11;
  public final static int HTTP_FILE_WRITE_ERROR      = 12;
  public final static int HTTP_UNAVAILABLE_ERROR     = 13;
  public final static int HTTP_GATEWAY_ERROR         = 14;
  public final static int HTTP_CLIENT_TIMEOUT_ERROR  = 15;
  /**
   * Three codes are timeouts: 8 in the connect phase, 15 on the client side and 16 while reading.
   * A test for any timeout has to cover all three.
   */
  public final static int HTTP_READ_TIMEOUT          = 16;
  public final static int HTTP_CONNECT_FORBIDDEN     = 17;
  // ================= Http Get Size Status
  public final static int HTTP_GET_SIZE_ERROR        = -2;
  /**
   * Both size results are negative, so they cannot be confused with a real size, which is 0 or
   * more. -2 means an error and -1 means no size was given.
   */
  public final static int HTTP_GET_SIZE_UNAVAILABLE  = -1;


  // ================= thread type update
  public final static int UPDATE_TYPE_FULL_UPDATE          = 1;
  /**
   * Update types start at 1, so a zero value matches none of them.
   */
  public final static int UPDATE_TYPE_CONNECTION_CHECK     = 2;
  public final static int UPDATE_TYPE_LOCAL_INTEGRITY      = 3;
  public final static int UPDATE_TYPE_LOCAL_UPDATE         = 4;
  public final static int UPDATE_TYPE_NEWTP_UPDATE         = 5;
  public final static int UPDATE_TYPE_FULL_UPDATE_FORCED   = 6;
  public final static int UPDATE_TYPE_UPDATER_DESCRITION   = 7;

  // ================  check afetr thread type update
  public final static int CHECK_TYPE_REFRESH             = 1;
  /**
   * Check types also start at 1, leaving 0 outside the set.
   */
  public final static int CHECK_TYPE_RELOAD              = 2;
  public final static int CHECK_TYPE_RELOAD_NOTIFY       = 3;

  /**
   * These booleans name the two values of two separate flags: true picks the production server and
   * false the test server, and true picks a complete check and false a connection-only one.
   * Because all four are booleans, passing a constant from the wrong pair still compiles.
   */
  public final static boolean CHECK_TESTWEB_SERVER       = false;
  public final static boolean CHECK_PRODWEB_SERVER       = true;
  public final static boolean COMPLETE_CHECK             = true;
  public final static boolean CONNECTION_CHECK            = false;

  // =================  flags
  public final static String   FLAG_MADE4STM32                     = "Made4STM32";
  /**
   * FLAG_DENIED ("Denied") differs only in case from STATUS_DENIED ("denied"). The last three
   * flags have exactly the same text as their STATUS_ counterparts.
   */
  public final static String   FLAG_DENIED                         = "Denied";
  public final static String   FLAG_CUBEMXVERSION                  = "MXVersion";
  public final static String FLAG_IS_CONTEXT_EXCLUSIVE                    = "IS_CONTEXT_EXCLUSIVE";
  public final static String FLAG_DOES_NOT_SUPPORT_SECURE                 = "DOES_NOT_SUPPORT_SECURE";
  public final static String FLAG_DNS_BUSIO_X_CONTEXT_SHARING             = "DNS_BUSIO_X_CONTEXT_SHARING";


  // =================  status
  public final static String   STATUS_PDSC_PATH                     = "pdscpath";
  /**
   * The first four status keys are lowercase words. The last three share their text with the
   * matching FLAG_ constants, so either constant finds the same entry in a map keyed by string.
   */
  public final static String   STATUS_DENIED                        = "denied";
  public final static String   STATUS_LABEL                         = "label";
  public final static String   STATUS_INSTALLED                     = "installed";
  public static final String STATUS_IS_CONTEXT_EXCLUSIVE            = "IS_CONTEXT_EXCLUSIVE";
  public static final String STATUS_DOES_NOT_SUPPORT_SECURE         = "DOES_NOT_SUPPORT_SECURE";
  public static final String STATUS_DNS_BUSIO_X_CONTEXT_SHARING     = "DNS_BUSIO_X_CONTEXT_SHARING";



  // ================= Unzip action
  public final static String   UNZIP_READPROGRESS                   = "Unzip_ReadProgress";
  /**
   * Three action names cancel specific steps: the unzip, the license check and the PDSC check.
   * CANCEL_ACTION is a separate, general name that equals none of them.
   */
  public final static String   UNZIP_CANCELUNZIP                    = "Unzip_Cancel";
  public final static String   LICENSE_CHECK_CANCEL                 = "LicenseCheck_Cancel";
  public final static String   PDSC_CHECK_CANCEL                    = "PdscCheck_Cancel";

  public final static String   CANCEL_ACTION                        = "Cancel_Action";



  /**
   * UNEXPECTED_EXCEPTION ends in ": ", so exception text can be appended directly.
   */
  public final static String   UNEXPECTED_EXCEPTION                  = "Unexpected exception : ";
  public final static String   THIRDPARTY_PLUGIN_UNAVAILABLE         = "ThirdParty plugin not available";
  public final static String   THIRDPARTY_PLUGIN_NOT_MX_MODE         = "ThirdParty called when not in MX mode";

  /**
   * Unzip results run from 0 to 4. Because NOTFOUND (1) may count as OK, a success test of status
   * == UNZIP_STATUS_OK alone would treat it as a failure.
   */
  public final static  int UNZIP_STATUS_OK                          = 0;
  public final static  int UNZIP_STATUS_NOTFOUND                    = 1;    // can be considered as 'OK'
  public final static  int UNZIP_STATUS_ERROR                       = 2;
  public final static  int UNZIP_STATUS_WRITE_OUTSIDE               = 3;
  public final static  int UNZIP_STATUS_CANCEL                      = 4;

  /**
   * File info types run from 0 to 5, with 0 undefined, so an int field left at its default reads
   * as undefined.
   */
  public final static int FILEINFOTYPE_UNDEF = 0;
  public final static int FILEINFOTYPE_SOFTWARE = 1;
  public final static int FILEINFOTYPE_FIRMWARE = 2;
  public final static int FILEINFOTYPE_DATABASE = 3;
  public final static int FILEINFOTYPE_PACK = 4;
  public final static int FILEINFOTYPE_SNIPPET  = 5;

  /**
   * The first five modes share the ESM_ prefix and the last two the CFU_ prefix. Both groups have
   * a refresh and an install-from-web mode, under different numbers (2 and 5, 0 and 6).
   */
  public static final int UPDATER_ESM_INSTALL_FROM_WEB = 0;
  public static final int UPDATER_ESM_INSTALL_FROM_LOCAL = 1;
  public static final int UPDATER_ESM_REFRESH = 2;
  public static final int UPDATER_ESM_SELECT_FROM_URL = 3;
  public static final int UPDATER_ESM_REMOVE = 4;
  public static final int UPDATER_CFU_REFRESH = 5;
  public static final int UPDATER_CFU_INSTALL_FROM_WEB = 6;


  /**
   * License mode -1 is invalid, 0 accept, 1 deny and 2 ask. Unlike the groups where 0 is
   * undefined, 0 here is a real choice, so an int field left at its default means accept.
   */
  public static final int LICENSE_MODE_INVALID       = -1;
  public static final int LICENSE_MODE_ACCEPT        = 0;
  public static final int LICENSE_MODE_DENY          = 1;
  public static final int LICENSE_MODE_ASK          = 2;


  /**
   * Definition results are 0 for fine, 1 for error and 2 for older, and only 0 is the good case.
   */
  public static final int UPDATER_DEFINITION_OK       = 0;
  public static final int UPDATER_DEFINITION_ERROR    = 1;
  public static final int UPDATER_DEFINITION_OLDER    = 2;

  /**
   * The header is lowercase, so a case-sensitive search will not find it inside a mixed-case name
   * such as one built with FWPACK_DISPLAYNAME_HEADER.
   */
  public static final  String STM32CUBE_FW_HEADER     = "stm32cube";

  public static final String INVALID_PARAMETER        = "Invalid parameter";
  public static final String UPDATER_MSG_DIALOG_TITLE = "Updater";

  /**
   * The display header ends in an underscore with no space, so a suffix is appended directly after
   * it.
   */
  public static final String FWPACK_DISPLAYNAME_HEADER = "STM32Cube FW_";

  //--------------------- jre strings
  public final static String JRE_FOLDER                    = "jre";
  /**
   * The executable paths are relative and joined from the parts above: Windows gives
   * "jre/bin/java.exe", macOS "jre/Contents/Home/bin/java" and Linux "jre/bin/java". JRE_FOLDER
   * has no leading slash, unlike ST_SOFTWARE_UPGRADE_JRE, so a separator is needed after the root.
   */
  public final static String JRE_FOLDER_EXTRA_MACOS        = "/Contents/Home";
  public final static String JRE_BIN_FOLDER                = "/bin/";
  public final static String JAVA_EXECUTABLE_WIN           = JRE_FOLDER + JRE_BIN_FOLDER + "java.exe";
  public final static String JAVA_EXECUTABLE_MAC           = JRE_FOLDER + JRE_FOLDER_EXTRA_MACOS + JRE_BIN_FOLDER + "java";
  public final static String JAVA_EXECUTABLE_LIN           = JRE_FOLDER + JRE_BIN_FOLDER + "java";
  /**
   * The default has the same text as JAVA_EXECUTABLE_LIN, but the two are separate constants, so
   * changing one leaves the other as it is.
   */
  public final static String JAVA_EXECUTABLE_DEFAULT       = JRE_FOLDER + JRE_BIN_FOLDER + "java";

}
