/*
 * Shared constants that the XML classes implement so they can use the names unqualified. They
 * cover format versions, pack type codes, file-name parts, version-suffix rules and weights,
 * element and attribute names, status strings, and numeric download, delete and fill-mode codes.
 * Interface fields are implicitly public, static and final, so each is a compile-time constant
 * that can serve as a String switch case label, as in Software and UpdateType.
 */
package com.st.microxplorer.plugins.updater.xml;

public interface UpdtXmlConstants {

	String PackageDbVersion_Cte = "2.0";
	String ComputerDbVersion_Cte = "2.0";

	/**
	 * Two-letter type codes that Software.getFileNameHeader switches on and lower-cases into file
	 * names, so these four must stay distinct for that switch to compile.
	 */
	String PackType_MicroXplorerCte="MX";
	String PackType_MicroBrowserCte = "MF";
	String PackType_UpdaterCte = "UP";
	String PackType_STM8ConfiguratorCte = "SX";

	/**
	 * Prefixes chosen per type in Software.getFileNameHeader; PackFile_BaseCte below holds the
	 * same value as PackFile_SoftwareCte.
	 */
	String PackFile_SoftwareCte = "stm32cube_";
	String PackFile_SoftwareSTM8Cte = "stm8cube_";
	String PackFile_SoftwareMCUFinderCte = "stmcufinder_";

	String PackType_DataBaseCte = "DB";
	String PackFile_DataBaseCte = "stm32cube_db_v";
	String PackType_FirmwareCte = "FW";
	String PackFile_FirmwareCte = "stm32cube_fw_";
	String PackType_SnippetCte = "SP";

	String PackType_ThirdPartyCte = "TP";
	String PackType_SoftwareCte = "SW";

	String PackFile_BaseCte = "stm32cube_";
	/**
	 * In Software's file names, PackFile_VersionCte follows the lower-cased type and
	 * PackFile_ExtensionCte ends the name.
	 */
	String PackFile_VersionCte = "_v";
	String PackFile_ExtensionCte = ".zip";

	String SoftwareUpgradeModeDebug = "Dbg";
	String SoftwareUpgradeModeRelease= "Rel";
	String SoftwareUpgradeModeUnknown = "Unk";

	String SoftwareVersion_SnapshotCte = "-SNAPSHOT";
	String PackFile_ReleaseExtensionCte = "RC";

	String FileVersion_AlphaExtensionCte 				= "-A";
	String FileVersion_BetaExtensionCte 				= "-B";
	String FileVersion_ReleaseExtensionCte 			= "-RC";
	/**
	 * The pattern matches a hyphen followed by a single letter A or C to Q, so "-A" suffixes match
	 * while "-B" and "-RC" do not. Example: in "1.0-C2" group 1 is "1.0", group 2 is "-C" and
	 * group 3 is "2".
	 */
	String FileVersion_AlphaVersionExtensionsPattern	= "(.*)(-[ACDEFGHIJKLMNOPQ])(.*)";
	/**
	 * Negative offsets ordered alpha below beta below release candidate.
	 */
	int FileVersion_AlphaShiftCte = -100;
	int FileVersion_BetaShiftCte 	= -60;
	int FileVersion_ReleaseShiftCte = -30;
	/**
	 * Successive weights differ by a factor of 1000 from patch to minor and by 100 from minor to
	 * major.
	 */
	long FileVersion_PatchShiftCte 		 				= (long) 100; 		// 3 Digits
	long FileVersion_MinorShiftCte 		 				= (long) 100000;
	long FileVersion_MajorShiftCte 		 				= (long) 10000000; // 8 Digits

	String Vendor_STCte = "STMicroelectronics";
	String Category_SoftwareCte		 = "SoftUpdate";
	String Category_DataBaseCte		 = "DataBase";
	String Category_FirmwarePackCte = "FirmPack";
	String Category_SnippetPackCte = "Snippets";

	String Element_ComputerRootCte 			= "Computer";
	String Element_AllPackagesRootCte 		= "Packages";
	String Element_PackageRootCte 			= "Package";
	String Element_SiteAccessCte 			= "SiteAccess";
	String Element_AllSoftUpdatesCte 		= "SoftUpdates";
	String Element_AllDataBaseCte 			= "DataBases";
	String Element_AllFirmwareCte			= "Firmwares";
	String Element_AllSnippetCte			= "Snippets";
	String Element_AllThirdPartyCte			= "ThirdParties";
	String Element_AllManifestCte			= "Manifests";
	String Element_ThirdPartyIndexesCte		= "ThirdPartyIndexes";
	String Element_ThirdPartyControlCte		= "ThirdPartyControl";

	/**
	 * Several element names repeat others' values: Element_updtSoftwareCte equals
	 * Element_SoftwareCte, Element_ManifestFirmwareCte equals Element_FirmwareCte, and
	 * Element_ManifestCte equals Element_ManifestReleaseCte. Code comparing node names therefore
	 * cannot tell such pairs apart by name alone.
	 */
	String Element_SoftwareCte 				= "Software";
	String Element_DataBaseCte 				= "DataBase";
	String Element_FirmwareCte				= "Firmware";
	String Element_SnippetCte				= "Snippet";

	String Element_ThirdPartyCte			= "ThirdParty";
	String Element_ThirdPartyIndexCte		= "ThirdPartyIndex";

	String Element_DataBaseReleaseCte 		= "DataBaseRelease";
	String Element_FirmwareReleaseCte 		= "FirmwareRelease";
	String Element_PackDescriptionCte 		= "PackDescription";
	String Element_PackDependenciesCte 		= "PackDependencies";
	String Element_ShortDescription 		= "ShortDescription";
	String Element_SCM 						= "SCM";
	String Element_NoteCte                  = "Note";
	String Element_OSCte                    = "OS";
	
	String Element_ManifestFirmwareCte		= "Firmware";
	String Element_ManifestCte				= "Manifest";
	String Element_ManifestReleaseCte		= "Manifest";

	String Element_vendorCte				= "vendor";
	String Element_defaultUrlCte			= "defaultUrl";
	String Element_categoryCte				= "category";
	String Element_descriptionCte			= "description";
	String Element_packageCte				= "package";

	String Element_updtCheckCte					= "CheckUpdates";
	/**
	 * These four are the only names UpdateType.addNode accepts, and they must stay distinct from
	 * one another for its switch to compile.
	 */
	String Element_updtSoftwareCte				= "Software";
	String Element_updtDatabaseCte				= "Database";
	String Element_updtFirmwareCte				= "Firmware";
	String Element_updtThirdPartyCte			= "ThirdParty";


	String Attribute_UrlCte 				= "Url";

	String Attribute_SiteRootCte 			= "SiteRoot";
	String Attribute_SiteSubPathCte 		= "SiteSubPath";
	String Attribute_NameCte 				= "Name";
	String Attribute_ReleaseCte 			= "Release";
	String Attribute_ReleaseSizeCte 		= "ReleaseSize";
	/**
	 * The OS-specific size and MD5 names share their values with the generic ReleaseSize and
	 * ReleaseMD5 names, so one attribute name serves both meanings.
	 */
	String Attribute_OsReleaseSizeCte       = "ReleaseSize";
	String Attribute_ReleaseMD5Cte 			= "ReleaseMD5";
	String Attribute_OsReleaseMD5Cte		= "ReleaseMD5";
	String Attribute_OsReleaseNameCte		= "ReleaseName";
	String Attribute_OsTypeCte				= "Type";
	String Attribute_ReleaseUrlCte 			= "ReleaseUrl";
	String Attribute_PatchCte 				= "Patch";
	String Attribute_PatchSizeCte 			= "PatchSize";
	String Attribute_PatchMD5Cte 			= "PatchMD5";
	String Attribute_PatchUrlCte 			= "PatchUrl";
	String Attribute_FamilyCte 				= "Family";
	String Attribute_StatusCte 				= "Status";
	String Attribute_InstallPath 			= "InstallPath";

	String Attribute_RootCte = "Root";
	String Attribute_SoftwareCte = "Software";
	String Attribute_DatabaseCte = "DataBase";
	String Attribute_FirmwareCte = "Firmware";
	/**
	 * Read and written by Software.DataBaseRelease, where only ReleaseMax decides compliance and
	 * ReleaseMin is written only when non-empty.
	 */
	String Attribute_ReleaseMaxCte = "ReleaseMax";
	String Attribute_ReleaseMinCte = "ReleaseMin";
	String Attribute_VendorCte = "Vendor";

	String Attribute_DeprecatedCte = "Deprecated";
	String Attribute_ReplacementCte = "Replacement";
	String Attribute_ReleaseDateCte = "ReleaseDate";

	String Attribute_nameCte				= "name";
	String Attribute_labelCte				= "label";
	String Attribute_versionCte			= "version";
	String Attribute_deviceFamilyCte		= "deviceFamily";
	String Attribute_urlCte					= "url";
	String Attribute_md5Cte					= "md5";
	String Attribute_sizeCte				= "size";
	
	String Attribute_ManifestFWNameCte		= "Name";
	String Attribute_ManifestFWVerisonCte	= "Version";
	String Attribute_ManifestVersionCte		= "Version";
	String Attribute_ManifestReleaseCte		= "Release";
	String Attribute_ManifestFamilyCte		= "Family";

	String Attribute_SCM_Type 				= "type";
	String Attribute_SCM_Tag 				= "tag";

	/**
	 * Attributes written by UpdateType.addNode; Visited holds "true" or "false", and its Release
	 * name equals Attribute_ReleaseCte.
	 */
	String Attribute_VisitedCte				= "Visited";
	String Attribute_CheckUpdReleaseCte		= "Release";

	String Status_NewCte 					= "New";
	String Status_ActiveCte					= "Active";
	String Status_DeprecatedCte				= "Deprecated";
	String Status_ObsoleteCte				= "Obsolete";
	String Status_ManualCte					= "Manual";

	/**
	 * Consecutive codes from 0 to 23, with no gaps or repeats.
	 */
	int DownloadStatus_NoneCte = 0;
	int DownloadStatus_FinishCte = 1;
	int DownloadStatus_BadUnZipCte = 2;
	int DownloadStatus_BadMD5Cte = 3;
	int DownloadStatus_BadLoadCte = 4;
	int DownloadStatus_CannotAccessCte = 5;
	int DownloadStatus_NoDependencyCte = 6;
	int DownloadStatus_UnZipOnlyCte = 7;
	int DownloadStatus_DownLoadDoneCte = 8;
	int DownloadStatus_BadRenameCte = 9;
	int DownloadStatus_UserCancelCte = 10;
	int DownloadStatus_InvalidUrlCte = 11;
	int DownloadStatus_UrlNotFoundCte = 12;
	int DownloadStatus_ProxyAuthCte = 13;
	int DownloadStatus_TimeoutCte = 14;
	int DownloadStatus_UnavailableCte = 15;
	int DownloadStatus_GatewayErrorCte = 16;
	int DownloadStatus_WriteErrorCte = 17;
	int DownloadStatus_AccessForbiddenCte = 18;
	int DownloadStatus_UnknownHostCte = 19;
	int DownloadStatus_LicenseAgreementDeniedCte = 20;
	int DownloadStatus_UnzipWriteOutCte = 21;
	int DownloadStatus_PdscCkeckFailed = 22;
	int DownloadStatus_FileLockedCte = 23;
	
	/**
	 * The delete codes (0 to 2) and the fill modes below (0 and 1) reuse the same small numbers,
	 * so a value means something only together with its constant group.
	 */
	int DELETE_STATUS_OK = 0;
	int DELETE_STATUS_IN_USE = 1;
	int DELETE_STATUS_LOCKED = 2;

	// DownLoad Filling mode
	int DownLoadMode_NoDir = 0;
	int DownLoadMode_NewDir = 1;
}
