/*
 * Gathers the updater plugin's GUI constants in one interface: pixel sizes of windows, controls,
 * gaps and icons; the texts of titles, labels, tooltips, buttons and messages; string identifiers
 * for dialog and manager actions; and integer codes for filters and mouse buttons. Every field is
 * implicitly public, static and final, so an implementing class can use the names unqualified. The
 * pixel sizes come from resizeInt or resizeIntMin calls, run once when the interface is first
 * initialized. The string and int literals are compile-time constants that the compiler copies
 * into each using class, so changing one means recompiling those classes.
 */
package com.st.microxplorer.plugins.updater.gui;

import static com.st.microxplorer.customgui.STGuiConst.resizeInt;
import static com.st.microxplorer.customgui.STGuiConst.resizeIntMin;

/** Define all the GUI strings used by the various objects that defined the user interface. */
public interface GuiConstants {
   /** The width (in pixels) of the 'Settings' window. */
   public static final int UpdaterSettings_Width = resizeInt(620.0);
   /** The height (in pixels) of the 'Settings' window. */
   public static final int UpdaterSettings_Height = resizeInt(500.0);
   /** The width (in pixels) of the 'License Agreement' dialog. */
   public static final int LICENSEAGREEMENT_WIDTH = resizeInt(600.0);
   /** The height (in pixels) of the 'License Agreement' dialog. */
   public static final int LICENSEAGREEMENT_HEIGHT = resizeInt(420.0);
   /** The width (in pixels) of the 'Invalid pdsc scheme' dialog. */
   public static final int PDSC_ERROR_WIDTH = resizeInt(600.0);
   /** The height (in pixels) of the 'Invalid pdsc scheme' dialog. */
   public static final int PDSC_ERROR_HEIGHT = resizeInt(420.0);

   /** The windows border width. */
   public static final int Border_WindowsWidthCte = resizeIntMin(4.0);
   /** Windows border top size. */
   public static final int Border_WindowsTopCte = resizeInt(30.0);
   /** Windows horizontal margin. */
   public static final int Border_HMarginCte = resizeIntMin(10.0);
   /** Windows vertical margin. */
   public static final int Border_VMarginCte = resizeIntMin(10.0);

   /** Button width. */
   public static final int Button_WidthCte = resizeInt(100.0);
   /** Button height. */
   public static final int Button_HeightCte = resizeInt(25.0);
   /** Button separator. */
   public static final int Button_SeparatorCte = resizeInt(20.0);

   /** Radio button height. */
   public static final int RadioButton_HeightCte = resizeInt(25.0);

   /** Additionnal text field very small length. */
   public static final int Field_VerySmallWidthCte = resizeInt(30.0);
   /** Additionnal text field small length. */
   public static final int Field_SmallWidthCte = resizeInt(60.0);
   /** Additionnal text field medium length. */
   public static final int Field_MiddleWidthCte = resizeInt(90.0);
   /** Additionnal text field large length. */
   public static final int Field_LargeWidthCte = resizeInt(150.0);
   /** Additionnal text field height. */
   public static final int Field_HeightCte = resizeInt(28.0);
   /** Additionnal text field separator. */
   public static final int Field_SeparatorCte = resizeIntMin(5.0);
   /** Additionnal small gap. */
   public static final int Field_SmallGapCte = resizeIntMin(5.0);
   /** Additionnal medium gap. */
   public static final int Field_MediumGapCte = resizeIntMin(10.0);
   /** Additionnal big gap. */
   public static final int Field_BigGapCte = resizeInt(20.0);

   /** Additionnal combo length. */
   public static final int Combo_WidthCte = resizeInt(300.0);
   /** Additionnal combo height. */
   public static final int Combo_HeightCte = resizeInt(40.0);

   /** Additionnal Check box length. */
   public static final int CheckBox_WidthCte = resizeInt(250.0);
   /** Additionnal Check box height. */
   public static final int CheckBox_HeightCte = resizeInt(25.0);

   /** Additionnal icons width. */
   public static final int Icon_WidthCte = resizeInt(14.0);
   /** Additionnal icons heigth. */
   public static final int Icon_HeigthCte = resizeInt(14.0);
   /** Additionnal icons separator. */
   public static final int Icon_SeparatorCte = resizeIntMin(10.0);
   /** Additionnal icons offfset to center properly. */
   public static final int Icon_OffsetCte = resizeIntMin(3.0);

   /** Additionnal value for the first progress bar. */
   public static final Integer TOP_PROGRESS_BAR = Integer.valueOf(0);
   /** Additionnal value for the second progress bar. */
   public static final Integer BOTTOM_PROGRESS_BAR = Integer.valueOf(1);

   /** Action title. */
   public static final String Title_CheckForUpdateCte = "Check Firmware & Software";
   /**
    * Same wording as Title_CheckForUpdateCte with the firmware part left out, so a wording change
    * to one title should be carried over to the other.
    */
   public static final String Title_CheckForUpdateNoFWCte = "Check Software";
   public static final String Title_DownloadUpdateCte = "Downloading selected software packages";
   public static final String Title_RemoveUpdateCte = "Remove selected Firmware";
   public static final String Title_LoadLocalFileCte = "Load selected File";
   /**
    * This title and the next three each name a single application followed by " Update";
    * Title_DbInstallCte after them is a first-launch file check instead.
    */
   public static final String Title_MxInstallCte = "STM32CubeMX Update";
   public static final String Title_UpInstallCte = "STM32CubeUpdater Update";
   public static final String Title_MbInstallCte = "mcuFinder Update";
   public static final String Title_ScInstallCte = "STM8CubeMX Update";
   public static final String Title_DbInstallCte = "STM32CubeMX First Launch : Checking Files";
   public static final String Title_SelectLocalFileCte = "Select a STM32Cube Package File";
   public static final String Title_UrlFileDownloadCte = "Download selected Files";

   /** Action sub title. */
   public static final String Label_StartCheckingUpdateCte = "Checking for Update ...";
   /**
    * Like Label_StartCheckingUpdateCte, these sub titles end in " ..." to describe a step still
    * running.
    */
   public static final String Label_StartFileUpdateCte = "Checking for Updated Files ...";
   public static final String Label_StartRemoveUpdateCte = "Removing Files ...";
   public static final String Label_StartLocalLoadCte = "Load selected File ...";
   public static final String Label_StartFileCopyCte = "Copy Files for Update ...";
   /**
    * Unlike the labels around it this one has no trailing " ...", as it is not phrased as a
    * running step.
    */
   public static final String Label_TechnicalDescriptionCte = "Details";
   public static final String Label_StartFilesCountCte = "Checking Files for upgrade ...";
   public static final String Label_StartFilesDeleteCte = "Deleting old Files ...";
   public static final String Label_StartFilesTempDeleteCte = "Deleting temporary installation files ...";
   public static final String Label_StartFilesCopyCte = "Copying Application Files ...";
   public static final String Label_StartJreCopyCte = "Copying Jre Files ...";
   public static final String Label_StartBckCopyCte = "Copying bck Files ...";
   public static final String Label_StartBckApplicationCte = "Backup application folder ...";
   public static final String Label_StartRestartAppCte = "Restarting application ...";

   /** Tabs names.*/
   public static final String TabName_UpdaterSettingCte = "Updater Settings";
   /**
    * Tab names sit with the settings labels that follow; "myST" keeps its mixed case exactly as
    * written.
    */
   public static final String TabName_ConnectionParametersCte = "Connection Parameters";
   public static final String TabName_MySTCte = "myST";

   public static final String Label_SettingRepositoryCte = "Firmware Repository";
   public static final String Label_SettingRepoFolderCte = "Repository Folder";

   /** Panel name.*/
   public static final String Label_CheckUpdateCte = "Check and Update Settings";

   /** Check settings panel.*/
   public static final String Label_ManualCheckCte = "Manual Check";
   public static final String Label_AutomaticCheckCte = "Automatic Check";
   /**
    * Both interval labels state the unit "(days)" in their own text, so a field placed next to
    * them must hold a number of days, and a change of unit has to change this text too.
    */
   public static final String Label_IntervalCheckCte = "Interval between two Checks (days)";
   public static final String Label_DataRefreshCheckCte = "Interval between two data-refreshs (days)";
   public static final String Label_PatchUpdateCte = "Automaticaly Update for a Patch";

   /** Startup panel.*/
   public static final String Label_StartupPanelCte = "Startup Settings";
   public static final String Label_StartupCheckCte = "Automatically start STM32CubeUpdater at session logon.";
   /**
    * Repeats the text of Label_StartupCheckCte and adds the exit-if-no-update clause, so the two
    * startup options read as variants of one sentence and their shared start should stay
    * identical.
    */
   public static final String Label_KeepAliveCte = 
         "Automatically start STM32CubeUpdater at session logon, and exit if no update available.";   
   public static final String Label_DataRefreshTypeCte = "Data Auto-Refresh";
   /**
    * Three data refresh choices: none, data only, and data with documentation.
    */
   public static final String Label_NoDataRefreshCte = "No Auto-Refresh at Application start";
   public static final String Label_DataOnlyDataRefreshCte = "Auto-Refresh Data-only at Application start";
   public static final String Label_DataDocDataRefreshCte = "Auto-Refresh Data and Docs at Application start";

   /**
    * Tooltips for the three refresh labels above, in the same order; each pair should describe the
    * same choice.
    */
   public static final String ToolTip_NoDataRefreshCte = "No refresh data at application start";
   public static final String ToolTip_DataOnlyDataRefreshCte = "Automatically refresh data at application start";
   public static final String ToolTip_DataDocDataRefreshCte = 
         "Automatically refresh data and technical documentation at application start";

   /** Proxy server panel.*/
   public static final String Label_ProxyServerTypeCte = "Proxy Server Type";
   /**
    * Three proxy choices: none, the system parameters, or a manual server configuration described
    * by the fields below.
    */
   public static final String Label_NoProxyCte = "No Proxy";
   public static final String Label_SystemProxyCte = "Use System Proxy Parameters";
   public static final String Label_ManualConfigProxyCte = "Manual Configuration of Proxy Server";

   public static final String Label_RecommendationCte = "Recommendation";

   public static final String Label_ProxyHttpCte = "Proxy HTTP";
   /**
    * The option to reuse the HTTP proxy for every protocol sits between the HTTP and FTP proxy
    * labels.
    */
   public static final String Label_OneProxySelectCte = "Use this Proxy Server for all Protocols";
   public static final String Label_ProxyFtpCte = "Proxy FTP";
   public static final String Label_ProxyPortCte = "Port";
   public static final String Label_ProxyAuthCte = "Authentication";
   public static final String Label_AuthRequiredCte = "Require Authentication";
   public static final String Label_RememberAuthCte = "Remember my Credentials";
   public static final String Label_AuthLogginCte = "User Login";
   public static final String Label_AuthPasswordCte = "Password";
   /**
    * A second password label, so a confirmation field can sit beside the one labelled by
    * Label_AuthPasswordCte.
    */
   public static final String Label_ConfirmPasswordCte = "Confirm Password";

   /** Recommendation text area text.*/
   public static final String Label_RecommendationTextCte = 
         "<html><i>" + "Click Refresh" + "<br>"
         + "from Help &gt; Manage Embedded Software Packages" + "<br>"
         + "and from Help &gt; Refresh Data" + "<br>"
         + "to benefit from latest updates." + "</i></html>";

   /** New Library dialog & info page.*/
   public static final String Title_LibManagerCte = "Embedded Software Packages Manager";
   /**
    * A default description plus one description per application type; Comment_PackTypeDefaultCte
    * is the generic "Software".
    */
   public static final String Comment_PackTypeDefaultCte = "Software";
   public static final String Comment_PackTypeMicroXplorerCte = "Software to configure and manage STM32 MCUs";
   public static final String Comment_PackTypeMicroBrowsergCte = "Software to browse ST MCUs";
   public static final String Comment_PackTypeSTM8ConfigCte = "Software to configure and manage STM8 MCUs";
   public static final String Comment_PackTypeUpdaterCte = "Software to load and update Firmware Packages";

   public static final String Comment_PackTypeFwPackageCte = "Firmware Package for Family STM32";
   /**
    * The leading text ends without a space and the trailing text starts with one, so a family code
    * placed between them reads as one word; with "F4" the joined text is "STM32Cube MCU Package
    * for STM32F4 Series".
    */
   public static final String Comment_PackTypeFwPackageLeadingCte = "STM32Cube MCU Package for STM32";
   public static final String Comment_PackTypeFwPackageTrailingCte = " Series";
   public static final String Comment_PackTypeSnippetPackCte = "Snippets Package for Family STM32";

   /** Button.*/
   public static final String Button_AddThirdpPartyCte = "Add a Third Party";
   /**
    * Plural counterpart of Button_AddThirdpPartyCte, acting on the current selection.
    */
   public static final String Button_RemoveThirdpPartyCte = "Remove selected Third Parties";

   /** Message used when another instance of Updater is already running.*/
   public static final String UpdaterAlreadyUsingCte = 
         "The Updater is already in use.\n" 
         + "Check if an Updater window is already open and close it.\n"
         + "Then, please retry launching the Updater after a few seconds.";
   /**
    * Variant of UpdaterAlreadyUsingCte for an instance busy with a server check; it gives that
    * reason in place of the advice to close a window.
    */
   public static final String UpdaterAlreadyCheckCte = 
         "The Updater is already in use and checking the server.\n" 
         + "Please retry launching the Updater after a few seconds.";
   /**
    * Same first two lines as UpdaterAlreadyUsingCte without the retry sentence; it ends with a
    * newline, so text added after it starts on a new line.
    */
   public static final String UpdaterAlreadyUsing2Cte = 
         "The Updater is already in use.\n" 
         + "Check if an Updater window is already open and close it.\n";
   /**
    * Both subjects lack an ending and UpdaterAndMx_UsingCte starts with a space, so either one
    * followed by it reads as a sentence: "A 'STM32CubeMX' software is downloading to the
    * Repository folder." and then the wait advice.
    */
   public static final String UpdaterAndMx_MxSoftCte = "A 'STM32CubeMX'";
   public static final String UpdaterAndMx_UpSoftCte = "A 'STM32Cube Updater' (or another 'STM32CubeMX')";
   public static final String UpdaterAndMx_UsingCte = 
         " software is downloading to the Repository folder.\n" 
         + "Please wait for the download to complete and retry\n";
   /**
    * Names the file updaters.xml inside its text, so renaming that file means editing this message
    * as well.
    */
   public static final String UpdaterInstallCorrupted = "Cannot load database file: updaters.xml.\nCubeMX database is corrupted. Please re-install CubeMX.\n";

   /** Updater Busy messages.*/
   public static final String UpdaterBusy_NewLibCte = "'New Library Manager' window is open.\n";
   /**
    * Each busy reason ends with a newline, so a request can follow on its own line; for example
    * this one followed by UpdaterBusy_CloseCancelCte and UpdaterBusy_BeforeExitCte reads "'New
    * Library Manager' window is open.", then "Please close it (or cancel current operation) before
    * exiting STM32CubeMX.".
    */
   public static final String UpdaterBusy_CheckLibCte = "'Check Update Manager' window is open.\n";
   public static final String UpdaterBusy_SettingCte = "'Updater Setting' window is open.\n";
   public static final String UpdaterBusy_DirectLoadCte = "STM32Cube Firmware package download is ongoing.\n";
   public static final String UpdaterBusy_LoadUrlFilesCte = "STM32Cube Files download is ongoing.\n";
   public static final String UpdaterBusy_UnexpectedCte = "Unexpected busy status.\n";

   /**
    * The requests have no final period or newline, and UpdaterBusy_BeforeExitCte starts with a
    * space, so either request can end the sentence on its own or be followed by the exit clause.
    */
   public static final String UpdaterBusy_CloseCancelCte = "Please close it (or cancel current operation)";
   public static final String UpdaterBusy_CancelCte = "Please cancel download";
   public static final String UpdaterBusy_BeforeExitCte = " before exiting STM32CubeMX.\n";
   /**
    * No final period, like the two requests above, so further text can complete the sentence.
    */
   public static final String UpdaterBusy_WaitCte = "Please wait a few moment";

   /** Button.*/
   public static final String Button_BrowseCte = "Browse";
   /**
    * Plain button captions; the ToolTips_ fields below each follow the caption they describe.
    */
   public static final String Button_CancelCte = "Cancel";
   public static final String Button_ExitCte = "Exit";
   public static final String Button_CloseCte = "Close";
   public static final String Button_OkCte = "OK";
   public static final String Button_InstallCte = "Install";
   public static final String Button_RemoveCte = "Remove";
   /**
    * Tooltip for Button_InstallCte; like the other tooltips it explains the action, while the
    * caption stays a single word.
    */
   public static final String ToolTips_InstallCte = "Download and Install Firmware Package from ST Server";
   public static final String ToolTips_RemoveCte = "Remove pack from local repository";
   public static final String Button_CheckCte = "Check";
   public static final String Button_RefreshCte = "Refresh";
   public static final String ToolTips_RefreshCte = "Refresh list with latest available versions";
   public static final String Button_CheckConnectionCte = "Check Connection";
   /**
    * Info_FilesCanLocalLoadCte refers to this button as 'From Local', so a new caption should be
    * matched in that message.
    */
   public static final String Button_LocalFileCte = "From Local ...";
   public static final String ToolTips_LocalFileCte = "Install software package from local folder";
   /**
    * Not the same as Button_AddThirdpPartyCte despite the similar name: this is the "From Url ..."
    * caption, and its tooltip follows.
    */
   public static final String Button_AddThirdParty = "From Url ...";
   public static final String ToolTips_AddThirdParty = "Manage user defined software package urls";
   public static final String USERTP_DLG_TITLE = "User Defined Packs Manager";

   /**
    * Heading for the filter controls whose identifiers and captions follow.
    */
   public static final String LABEL_NEWLIB_FILTERS = "Filters";

   /** License agreement dialog.*/
   public static final String LIC_AGREE_DLG_TITLE = "Licensing Agreement";

   /** Filter checkbox.*/
   public static final String CHECKBOX_FILTER_MADE4STM32 = "FilterMade4STM32";
   /**
    * Identifiers rather than display text, so they contain no spaces; each matches a
    * NEWOBJMGR_FILTER_ bit below, with COMPATIBLE here against INCOMPATIBLE there.
    */
   public static final String CHECKBOX_FILTER_DENIED = "FilterDenied";
   public static final String CHECKBOX_FILTER_COMPATIBLE = "FilterCompatible";
   public static final String CHECKBOX_FILTER_DEPRECATED = "FilterDeprecated";

   /** Check box.*/
   public static final String CheckBox_TPShowMade4STM32 = "Show Only Packs with Label";

   /**
    * Button caption for the same labelled-pack filter whose checkbox caption is
    * CheckBox_TPShowMade4STM32; the button drops the word "Only".
    */
   public static final String Button_TPShowMade4STM32 = "Show Packs with Label";
   public static final String ToolTips_FilterThirdParty = "Enable/Disable Labelled Packs filtering";

   public static final String CheckBox_TPShowDenied = "Show unsupported packs";
   /**
    * Each filter checkbox caption is followed by a tooltip phrased Show/Hide, since ticking the
    * box shows the packs and unticking hides them.
    */
   public static final String ToolTips_FilterDenied = "Show/Hide unsupported packs.";

   public static final String CheckBox_TPShowIncompatible = "Show incompatible packs";
   public static final String ToolTips_FilterIncompatible = "Show/Hide incompatible packs.";

   public static final String CheckBox_TPShowdeprecated = "Show deprecated packs";
   public static final String ToolTips_FilterDeprecated = "Show/Hide deprecated packs.";

   /**
    * Same caption as Button_RemoveCte; only the tooltip tells the two apart for the user.
    */
   public static final String Button_RemoveSelected = "Remove";
   public static final String ToolTips_RemoveSelected = "Remove selected ThirdParties definitions";

   /**
    * Caption and tooltip for creating a new ThirdParties definition, the counterpart of the
    * removal pair above.
    */
   public static final String Button_AddTPIndexes = "New";
   public static final String ToolTips_AddTPIndexes = "Create a new ThirdParties definition";

   /** String ID & Tooltips on package item.*/
   public static final String PACK_NOT_SUPPORTED = "This pack is not supported.";
   /**
    * Tooltips come in opposite pairs: unselect/select for deletion, collapse/expand, and
    * select/unselect for install, so each pair should keep matching wording.
    */
   public static final String CLICK_TO_UNSELECT_DEL = "Unselect this item from deletion list.";
   public static final String CLICK_TO_SELECT_DEL = "Select this item for deletion.";
   public static final String CLICK_TO_COLLAPSE = "Collapse this item.";
   public static final String CLICK_TO_EXPAND = "Expand this item.";
   public static final String CLICK_TO_SELECT_INSTALL = "Select this item for install.";
   public static final String CLICK_TO_UNSELECT_INSTALL = "Unselect this item from install list.";
   /**
    * Short caption for the entry that adds a user URL, matching the "From Url ..." button theme.
    */
   public static final String ADD_USER_THIRDPARTY = "Add new Url";

   /** String ID for ProgressDialog.*/
   public static final String ProgressDialog_setText = "Dialog_SetText";
   /**
    * Identifiers, not display text: what identifies an action is the value, so no two IDs in these
    * groups should share a value.
    */
   public static final String ProgressDialog_setErrorText = "Dialog_SetErrorText";
   public static final String ProgressDialog_setInfoDialog = "Dialog_SetInfoDialog";
   public static final String ProgressDialog_setErrorDialog = "Dialog_SetErrorDialog";
   /**
    * The value is shortened to "Dialog_SetInde", so code must refer to the field and never spell
    * the value from the field name.
    */
   public static final String ProgressDialog_setIndeterminate = "Dialog_SetInde";
   public static final String ProgressDialog_setProgress = "Dialog_SetProgress";
   public static final String ProgressDialog_setProgressText = "Dialog_SetProgressText";
   public static final String ProgressDialog_setProgressVisible = "Dialog_SetProgressVisible";
   public static final String ProgressDialog_setOkButton = "Dialog_SetOkButton";
   /**
    * Three distinct IDs concern the OK button: showing it (setOkButton), pressing it
    * (pressOkButton) and the button itself (OkButton).
    */
   public static final String ProgressDialog_pressOkButton = "Dialog_PressOkButton";
   public static final String ProgressDialog_setCancelButton = "Dialog_SetCancelButton";
   public static final String ProgressDialog_OkButton = "Dialog_OkButton";
   public static final String ProgressDialog_CancelButton = "Dialog_CancelButton";
   public static final String ProgressDialog_setVisible = "Dialog_SetVisible";
   /**
    * Upper-case names in the same "Dialog_" value family; the licence and pdsc dialogs below use
    * the prefixes "Lic_Dialog_" and "PDSC_Dialog_".
    */
   public static final String PROGRESSDIALOG_SETFOCUS = "Dialog_SetFocus";
   public static final String PROGRESSDIALOG_WAIT_VISIBLE = "Dialog_WaitVisible";
   public static final String LICENSEDIALOG_SETFOCUS = "Lic_Dialog_SetFocus";
   public static final String PDSCDIALOG_SETFOCUS = "PDSC_Dialog_SetFocus";

   /** String ID for Updater.*/
   public static final String UpdaterDialog_CheckUpdateForced = "Updater_CheckUpdateForced";
   /**
    * Values in this group start with "Updater_", which keeps them apart from the "Dialog_" IDs
    * above.
    */
   public static final String UpdaterDialog_CheckUpdateFull = "Updater_CheckUpdateFull";
   public static final String UpdaterDialog_CheckUpdateDesc = "Updater_CheckUpdateDesc";
   public static final String UpdaterDialog_CheckConnection = "Updater_CheckConnection";
   public static final String UpdaterDialog_CheckConnectionNotify = "Updater_CheckConnectionNotify";

   public static final String UpdaterDialog_InstallButton = "Updater_InstallButton";
   public static final String UpdaterDialog_RemoveButton = "Updater_RemoveButton";
   public static final String UpdaterDialog_CloseButton = "Updater_CloseButton";
   public static final String UpdaterDialog_OkButton = "Updater_OkButton";
   public static final String UpdaterDialog_CancelButton = "Updater_CancelButton";
   public static final String UpdaterDialog_LocalFileButton = "Updater_LocalFileButton";

   /**
    * Field name and value differ ("Activated" against "Updater_GetFocus"), so a search by value
    * finds this ID only under its value text.
    */
   public static final String UpdaterDialog_Activated = "Updater_GetFocus";

   /**
    * Although the field belongs to the UserTpDialog group, its value uses the "Updater_" prefix,
    * while UserTpDialog_CloseButton's uses "UserTpDialog_".
    */
   public static final String UserTpDialog_CheckThirdPartyUrl = "Updater_CheckThirdPartyUrl";
   public static final String UserTpDialog_CloseButton = "UserTpDialog_CloseButton";

   /** String ID for NewObjectManager.*/
   public static final String NewObjectManager_AtLeastOneSelected = "NewObject_AtLeastOneSelected";
   /**
    * Value prefix "NewObject_" rather than the field's "NewObjectManager_".
    */
   public static final String NewObjectManager_AtLeastOneRemoveSelected = "NewObject_AtLeastOneRemoveSelected";

   /** String ID for UpdateManager.*/
   public static final String UpdateManager_AtLeastOneSelected = "Update_AtLeastOneSelected";

   /** String ID for UserDefinedThirdParty manager.*/
   public static final String UserTp_AtLeastOneRemoveSelected = "UserTp_AtLeastOneRemoveSelected";
   /**
    * The UserTp ID values share the "UserTp_" prefix with USERTP_CHECK_ENTRY and its neighbours
    * further down.
    */
   public static final String UserTp_AtLeastOneModification = "UserTp_AtLeastOneModification";

   /** Information messages.*/
   public static final String Info_UpdaterLoadOnGoingCte = "Download Updater File";
   /**
    * Same text as Button_CheckConnectionCte, but a separate field, so one can change without the
    * other.
    */
   public static final String Info_CheckConnectionCte = "Check Connection";
   public static final String Info_CheckOnGoingCte = "Check Server for updates on going ...";
   public static final String Info_CheckPacksOnGoingCte = "Check Server for Packs updates on going ...";
   public static final String Info_ConnectionCheckOnGoingCte = "Connection Check on going ...";
   public static final String Info_DownLoadPackCtrlCte = "Download Updater Control File";
   public static final String Info_UpdaterLoadOkCte = "Download Updater Description File OK";
   public static final String Info_ConnectionCheckOkCte = "Connection Check Ok.";
   public static final String Info_FilesLoadServerConnectionCte = "Connection to HTTP Server ...";
   public static final String Info_CheckSelectedFilesCte = "Checking selected Files for update...";
   public static final String Info_PrepareSelectedDeleteCte = "Preparing to delete selected Files...";
   public static final String Info_PrepareSelectedFWPackDeleteCte = "Preparing to delete selected Firmware Packs...";
   public static final String Info_FilesLoadOnGoingCte = "Download and Unzip selected Files";
   /**
    * Ends with a space so a file name can be appended, as in "Download File " followed by the
    * name.
    */
   public static final String Info_FileLoadOnGoing2Cte = "Download File ";
   /**
    * A count fits between the two parts: with 3 the text reads "Deleting 3 items..".
    */
   public static final String Info_FileDeleteOnGoingCte1 = "Deleting ";
   public static final String Info_FileDeleteOnGoingCte2 = " items..";
   public static final String Info_FileDeletePacksOnGoingCte = "Deleting Firmware Packs.. ";
   /**
    * Ends with a space so a firmware name can follow it.
    */
   public static final String Info_FileDeletePackOnGoingCte = "Deleting Firmware ";
   public static final String Info_FilesLoadOkCte = "Download and Unzip selected Files OK";
   /**
    * Ends with ": " and a newline, so a list of files can follow on the next lines;
    * Error_FilesLoadFail2Cte is the one-line summary.
    */
   public static final String Error_FilesLoadFail1Cte = "Error downloading the following files: \n";
   public static final String Error_FilesLoadFail2Cte = "Problem during Download and/or Unzip of selected Files";

   /**
    * Upper-case step messages for integrity, data consistency and licence checks.
    */
   public static final String INFO_CHECK_FILE_INTEGRITY = "Checking package integrity";
   public static final String INFO_CHECK_DATA_CONSISTENCY = "Checking data consistency";
   public static final String INFO_CHECK_PACKAGE_LICENSE = "Checking license";

   public static final String Error_FilesdeleteFail2Cte = "Problem during Delete selected Files";
   /**
    * Ends with a newline, like Error_FilesLoadFail1Cte, so a list of package names can follow.
    */
   public static final String Error_FilesDeleteFail1Cte = "These packages have problem during Delete : \n";

   public static final String Error_FilesLoadDownloadFailCte = "Problem during Download of File";
   public static final String Error_FilesLoadSaveFailCte = "Cannot save downloaded File";
   public static final String Error_FilesLoadUserCancelCte = "User Cancel Download";
   /**
    * Ends with ": " so the connection detail can be appended; Warning_FilesLoadServerConnexionCte
    * below has the same ending, and Error_HttpProxyAuthenticationCte ends with a space for the
    * same purpose.
    */
   public static final String Error_FilesLoadServerConnexionCte = "Problem during Server Connection : ";
   public static final String Error_FileHttpNotFoundCte = "Problem, file not found on Server";
   public static final String Error_FileHttpTimeOutCte = "Problem, Http timeout";
   public static final String Error_FileHttpForbiddenCte = "Problem, Http access forbiden";
   public static final String Error_HttpProxyAuthenticationCte = "Proxy authentication required ";
   public static final String Warning_FilesLoadServerConnexionCte = "Warning during Server Connection : ";
   /**
    * Its second line gives the menu path by visible names, ending in the tab named by
    * TabName_ConnectionParametersCte, so renaming that tab means changing this message too.
    */
   public static final String Error_FilesLoadServerAccessCte = 
         "Error during Access to HTTP Server.\n" 
         + "Please check Proxy settings under 'Help > Updater Settings > Connection Parameters'.";
   public static final String Error_HttpConnectionCte = "Error during Access to HTTP Server.";
   public static final String Error_HttpServiceUnavailableCte = "Error HTTP Service temporary unavailable.";
   public static final String Info_LocalLoadOnGoingCte = "Load selected Files";
   public static final String Info_LocalLoadVerifyRepositoryOkCte = "Verify Repository";
   public static final String Info_LocalLoadVerifyFileTypeCte = "Check File type";
   /**
    * Step messages for loading a local file each end with a period and name which kind of package
    * they concern, CMSIS Pack or Cube Firmware.
    */
   public static final String Info_LocalLoadVerifyPackEnabledCte = "Verify CMSIS Pack is enabled.";
   public static final String Info_LocalLoadVerifyCMSISPackCte = "Verify CMSIS Pack content.";
   public static final String Info_LocalLoadVerifyPDSCPackCte = "Verify CMSIS Pack pdsc content.";
   public static final String Info_LocalLoadSearchPDSCPackCte = "Search pdsc within CMSIS Pack.";
   public static final String Info_LocalLoadVerifyPackLicenseCte = "Verify CMSIS Pack license.";
   public static final String Info_LocalLoadVerifyCubeFWLicenseCte = "Verify Cube Firmware Pack license.";
   public static final String Info_LocalLoadVerifyPdscSchemaCte = "Verify CMSIS Pack Pdsc integrity.";
   public static final String Info_LocalLoadVerifyPackNameCte = "Verify CMSIS Pack Name integrity.";
   public static final String Info_LocalLoadVerifyPackPresenceCte = "Verify CMSIS Pack presence in repository.";
   public static final String Info_LocalLoadVerifyFirmwarePresenceCte = "Verify Cube Firmware presence in repository.";
   public static final String Info_LocalLoadVerifyFirmwarePrereqCte = "Verify Cube Firmware prerequisite presence in repository.";
   public static final String Info_LocalLoadVerifyPackIntegrityCte = "Verify Pack integrity.";
   public static final String Info_LocalLoadUnzipPackCte = "Unzip CMSIS Pack.";
   public static final String Info_LocalLoadUnzipFirmwareCte = "Unzip Cube Firmware.";
   public static final String Info_LocalLoadUnzipFirmwarePatchCte = "Unzip Cube Firmware patch.";
   public static final String Info_LocalLoadInstallPackCte = "Install CMSIS Pack in repository.";
   public static final String Info_LocalArchivePackPdscCte = "Archiving pdsc file.";
   public static final String Info_LocalLoadInstallFirmwareCte = "Install Cube Firmware in repository.";
   public static final String Info_LocalLoadOkCte = "Load selected File OK";
   /**
    * Starts and ends with a newline so it can sit inside a longer message; it names the button by
    * the caption of Button_LocalFileCte without its " ...".
    */
   public static final String Info_FilesCanLocalLoadCte = "\nFor unavailable files, you can load them manually with the 'From Local' button.\n";

   /**
    * The two accepted forms given here, a .zip MCU package and a .pack CMSIS Pack, match the
    * extensions listed in Error_LocalInvalidExtension.
    */
   public static final String Error_LocalLoadNotManagedOrInvalidCte = 
         "The given file is not recognized as beeing valid.\n" 
         + " It must eitheir be:\n"
         + "- A supported MCU package (ex: stm32cube_fw_f0_v110.zip).\n"
         + "- A CMSIS Pack file which follow naming rules. (pack_vendor.pack_name.pack_version.pack).";
   /**
    * Same text as Error_LocalDirectoryAlreadyAvailableCte, so the message shown does not tell the
    * user which of the two fields was used.
    */
   public static final String Error_LocalLoadAlreadyAvailableCte = "This Package version is already available on Current STM32CubeMX Repository.";
   public static final String Error_LocalLoadLicenseDeniedCte = "License agreement not accepted.";
   public static final String Error_LocalPdscSchemaInvalidCte = "Pack pdsc schema check failed.";
   /**
    * Repeats the naming pattern given in Error_LocalLoadNotManagedOrInvalidCte; both texts should
    * keep the same pattern.
    */
   public static final String Error_LocalPackNameInvalidCte = 
         "Pack name is invalid or not matching the PDSC defined values.\n"
         + "Pack name must follow naming rules. (pack_vendor.pack_name.pack_version.pack).";
   public static final String Error_LocalInvalidNameCte = "Invalid Package Name.";
   public static final String Error_LocalPackDeniedCte = "This Package is not supported by STM32CubeMX.";
   public static final String Error_LocalLoadUnzipFailCte = "Problem during Unzip of File.";
   /**
    * Message for an archive entry whose path would unpack outside the target directory.
    */
   public static final String Error_LocalUnzipWriteOutCte = "Unzip attempted beyond top-level directory.";

   public static final String Error_LocalLoadFailCte = "Problem during load of selected File";
   public static final String Error_LocalLoadMissingDepCte = "Missing dependency for this package.";
   /**
    * Both "main release" openers end with ": " so a name can follow, and one of the two "Must be
    * ..." sentences below can then complete the message.
    */
   public static final String Error_LocalLoadMainReleaseCubeFWPackageCte = "The main release package zip file : ";
   public static final String Error_LocalLoadMainReleaseCubeFWCte = "The main release package : ";
   public static final String Error_LocalLoadLocatedInRepoCte = "Must be present in your STM32CubeMX repository.";
   public static final String Error_LocalLoadInstallededInRepoCte = 
         "Must be installed in your STM32CubeMX repository before you could install this Cube firmware patch.";
   public static final String Error_LocalDirectoryAlreadyAvailableCte = "This Package version is already available on Current STM32CubeMX Repository.";
   public static final String Error_LocalInvalidPackContainsCte = "Pack consistency checks failed.";
   public static final String Error_LocalRenamePackCte = "Pack installation failed. The installation directory may be write locked.";
   /**
    * Two lines: the failure, then the reason in brackets on its own line.
    */
   public static final String Error_LocalRenameCubeFirmwareCte = 
         "Cube Firmware cannot be installed into repository.\n"
         + "( A file or directory with same name already exist)";
   public static final String Error_LocalLoadTmpDirFailCte = "Failed to create temporary directory.";
   public static final String Error_LocalLoadMainDirMissingCte = "Missing Cube Firmware main release directory";
   public static final String Error_LocalLoadInstallInternalErrorCte = "Internal error during CubeFW installation";
   /**
    * Lists three supported package kinds, one per indented line, each in escaped double quotes.
    */
   public static final String Error_PdscFileMissingCte = 
         "This file is either corrupted or not a recognized package.\n" + "Only the following packages are supported:\n"
               + " -   \"STM32Cube MCU packages\"\n"
               + " -   \"STM32Cube Expansion Packages enhanced for ST Toolset\"\n"
               + " -   \"CMSIS-Pack\" compliant packages";

   public static final String Error_PdscFileInvalidNameCte = "Invalid PDSC file name within pack.\n";
   /**
    * The second line names the only two extensions, .zip and .pack, that the local load text
    * accepts.
    */
   public static final String Error_LocalInvalidExtension = 
         "Invalid file extension.\n"
         + " Extension must be of type .zip or .pack";
   public static final String Error_LocalInvalidArchive = 
         "Invalid file.\n"
         + " This is not a valid archive ";
   public static final String Error_LocalInternalError = "Internal error.";

   /**
    * Messages for URL, host, service and protocol problems.
    */
   public static final String Error_HttpInvalidURLCte = "HTTP Problem, invalid URL.";
   public static final String Error_HttpUnknownHostCte = "Unknown host server name.";
   public static final String Error_HttpUnknownServiceCte = "Unknown or unsuppoorted service.";
   public static final String Error_HttpUnknownProtocolCte = "Unknown or unsuppoorted protocol.";

   /**
    * Captions and texts for the dialog that handles a folder access error while copying files,
    * with Retry or Cancel Update.
    */
   public static final String COPYFILES_RETRY_OPTION_BUTTON = "Retry";
   public static final String COPYFILES_CANCEL_OPTION_BUTTON = "Cancel Update";
   public static final String COPYFILES_ERROR_FOLDER_ACCESS = "Software Folder Access Error";
   public static final String COPYFILES_TEXT_PROGRESS = "Progress";

   /** Displayed MCU packs filter.*/
   public static final int Updater_DisplayAllFwPacks = 0;
   /**
    * Consecutive codes, not bits like the NEWOBJMGR_FILTER_ flags, so a combination such as 1 | 2
    * = 3 matches none of them; a value holds exactly one choice.
    */
   public static final int Updater_DisplayMxSupportedFwPacks = 1;
   public static final int Updater_DisplayMxCurrentFwPacks = 2;

   /**
    * Defined through Updater_DisplayMxSupportedFwPacks, value 1, so the default follows that
    * constant if it is renumbered.
    */
   public static final int Updater_DisplayMxFwPacksDefault = Updater_DisplayMxSupportedFwPacks;

   /** Default vendor name for CubeMX supported MCU Packages.*/
   public static final String Vendor_STCubeCte = "STM32Cube MCU Packages";
   /**
    * Short vendor name, next to the longer display name Vendor_STCubeCte.
    */
   public static final String Vendor_STShortCte = "ST";
   /**
    * A key whose value, not the field name, identifies the property, so changing the text detaches
    * it from any entry stored under the old key.
    */
   public static final String PropertyName_FilePathNameCte = "Updater.LocalFilePathName";

   /** User Defined ThirdParty Parameters.*/
   public static final String USERTP_INVALID_PDSC_SCHEMA = "The specified Pdsc has an unsupported schema.";
   /**
    * Messages for a user-defined ThirdParty entry whose pdsc schema or URL is rejected.
    */
   public static final String USERTP_INVALID_URL_ENTRY = "The specified URL is invalid.";

   /**
    * Captions for copy and paste actions in the user-defined packs manager.
    */
   public static final String USERTP_COPY = "Copy";
   public static final String USERTP_PASTE = "Paste";

   /** NewObjectParameters.*/
   public static final int NEWOBJMGR_FILTER_NONE = 0x00;
   /**
    * Each flag is one bit, so filters combine with OR and are tested with AND; for example
    * MADE4STM32 | DEPRECATED = 0x09, and 0x09 & NEWOBJMGR_FILTER_DENIED = 0 shows that filter is
    * off, while NEWOBJMGR_FILTER_NONE, 0, has every filter off.
    */
   public static final int NEWOBJMGR_FILTER_MADE4STM32 = 0x01;
   public static final int NEWOBJMGR_FILTER_DENIED  = 0x02;
   public static final int NEWOBJMGR_FILTER_INCOMPATIBLE  = 0x04;
   public static final int NEWOBJMGR_FILTER_DEPRECATED  = 0x08;

   /** UserTpParameters.*/
   public static final String USERTP_CHECK_ENTRY = "UserTp_Check";
   /**
    * ID values share the "UserTp_" prefix of the UserTp manager IDs above.
    */
   public static final String USERTP_CHECK_RESULT = "UserTp_Result";

   public static final String USERTP_MODIFIED = "UserTp_Modified";

   /** File extensions.*/
   public static final String FILE_EXT_TXT = ".txt";
   /**
    * Extensions include the leading dot, so a file name can be checked by its ending as it is, for
    * example "notes.txt" ends with ".txt".
    */
   public static final String FILE_EXT_RTF = ".rtf";

   /** Mouse value.*/
   public static final int Mouse_LeftButtonCte = 1;
   public static final int Mouse_MiddleButtonCte = 2;
   /**
    * Mouse button codes 1, 2 and 3 for left, middle and right.
    */
   public static final int Mouse_RightButtonCte = 3;
}
