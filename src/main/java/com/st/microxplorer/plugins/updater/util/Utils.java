/*
 * Static helpers for the updater: detecting the host OS, parsing URLs and pack or firmware names,
 * mapping one tool version string to another, deleting and probing folders, archiving a pack's
 * pdsc descriptor, and formatting sizes. The class has no state except two lookup tables filled
 * once in the static initializer. Folder helpers build on each other: deleteFolder calls
 * deleteRecursiveFolder, which uses FOLDER_FILTER and FILE_FILTER. The pdsc helpers all locate the
 * descriptor through findPdscFileName.
 */
package com.st.microxplorer.plugins.updater.util;

import com.st.components.pdscmanager.xml.PdscPackages;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugins.updater.engine.EngineConstants;

import java.awt.Desktop;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Utils  implements EngineConstants {
    static final Logger log = LogManager.getLogger(Utils.class.getName());

    /**
     * Keyed by the exact version string, with no normalisation, so "6.1" does not match the
     * "6.1.0" entry. It is filled only in the static block and read only by
     * getCubeIdeVersionFromCubeMXversion.
     */
    private static Map<String, String> cubemxToCubeIdeVersion = new HashMap<>();

    private static final List<String> EXCEPTION_PACK_LIST;

    static {
        cubemxToCubeIdeVersion.put("5.2.0", "1.0.0");
        cubemxToCubeIdeVersion.put("5.2.1", "1.0.1");
        cubemxToCubeIdeVersion.put("5.3.0", "1.0.2");
        cubemxToCubeIdeVersion.put("5.4.0", "1.1.0");
        cubemxToCubeIdeVersion.put("5.5.0", "1.2.0");
        cubemxToCubeIdeVersion.put("5.6.0", "1.3.0");
        cubemxToCubeIdeVersion.put("5.6.1", "1.3.1");

        cubemxToCubeIdeVersion.put("6.0.0", "1.4.0");
        cubemxToCubeIdeVersion.put("6.0.1", "1.4.2");
        cubemxToCubeIdeVersion.put("6.1.0", "1.5.0");
        cubemxToCubeIdeVersion.put("6.1.1", "1.5.1");
        cubemxToCubeIdeVersion.put("6.2.0", "1.6.0");
        cubemxToCubeIdeVersion.put("6.2.1", "1.6.1");
        cubemxToCubeIdeVersion.put("6.3.0", "1.7.0");
        cubemxToCubeIdeVersion.put("6.4.0", "1.8.0");
        cubemxToCubeIdeVersion.put("6.5.0", "1.9.0");
        cubemxToCubeIdeVersion.put("6.6.0", "1.10.0");
        cubemxToCubeIdeVersion.put("6.6.1", "1.10.1");
        cubemxToCubeIdeVersion.put("6.7.0", "1.11.0");
        cubemxToCubeIdeVersion.put("6.8.0", "1.12.0");
        cubemxToCubeIdeVersion.put("6.8.1", "1.12.1");
        cubemxToCubeIdeVersion.put("6.9.0", "1.13.0");
        cubemxToCubeIdeVersion.put("6.9.1", "1.13.1");
        cubemxToCubeIdeVersion.put("6.9.2", "1.13.2");
        cubemxToCubeIdeVersion.put("6.10.0", "1.14.0");
        cubemxToCubeIdeVersion.put("6.11.0", "1.15.0");
        cubemxToCubeIdeVersion.put("6.11.1", "1.15.1");
        cubemxToCubeIdeVersion.put("6.12.0", "1.16.0");
        cubemxToCubeIdeVersion.put("6.13.0", "1.17.0");
        
        // Each entry is a full vendor.name.version pack id. isPackInExceptionList matches it
        // exactly and with case, so another version of the same pack is not in the list.
        String[] stringsSfwPack = {
            "STMicroelectronics.BlueNRG-MS.1.1.0",
            "STMicroelectronics.X-CUBE-AI.3.4.0",
            "STMicroelectronics.X-CUBE-AI.3.3.0",
            "STMicroelectronics.X-CUBE-BLE1.4.4.0",
            "STMicroelectronics.X-CUBE-BLE1.4.3.0",
            "STMicroelectronics.X-CUBE-BLE1.4.2.0",
            "STMicroelectronics.X-CUBE-BLE1.1.1.0",
            "STMicroelectronics.X-CUBE-MEMS1.6.2.0",
            "STMicroelectronics.X-CUBE-MEMS1.6.1.0",
            "STMicroelectronics.X-CUBE-MEMS1.6.0.1",
            "STMicroelectronics.X-CUBE-MEMS1.6.0.0",
            "STMicroelectronics.X-CUBE-MEMS1.5.2.1",
            "STMicroelectronics.X-CUBE-MEMS1.5.2.0",
            "STMicroelectronics.X-CUBE-MEMS1.5.1.0",
            "STMicroelectronics.X-CUBE-NFC4.1.4.0",
            "STMicroelectronics.X-CUBE-NFC4.1.3.0",
            "STMicroelectronics.X-CUBE-GNSS1.3.0.0"
        };
        // Arrays.asList gives a fixed-size list backed by the array, so entries can be read but
        // not added or removed.
        EXCEPTION_PACK_LIST = Arrays.asList(stringsSfwPack);
    }

    //Prevents instantiation
    private Utils() {
        throw new AssertionError();
    }

    private static final String UPDATER_OS_STRING_LINUX =  "linux";
    private static final String UPDATER_OS_STRING_WINDOWS = "win";
    private static final String UPDATER_OS_STRING_MACOS = "mac.*os.*";

    // 1: windows, 2: linux, 3: macOS, 0: unknown
    public static int getOSType() {
        int osType;
        // The name is lower-cased before matching, so the checks below need only lower-case
        // patterns.
        String osName = System.getProperty("os.name").toLowerCase();

        // The order matters: Linux is tested first by substring. macOS uses matches(), which needs
        // the whole name to fit "mac.*os.*", so "mac os x" matches. Windows is found by the
        // substring "win". Anything else gives the unknown code.
        if (osName.contains(UPDATER_OS_STRING_LINUX)) {
            osType =  Updater_OsTypeLinuxCte;
        } else
            if (osName.matches(UPDATER_OS_STRING_MACOS)) {
                osType =  Updater_OsTypeMacOSCte;
            } else if (osName.contains(UPDATER_OS_STRING_WINDOWS)) {
                osType = Updater_OsTypeWindowsCte;
            } else {
                osType = Updater_OsTypeUnknownCte;
            }
        log.debug("Detected Os type : " + osType);
        return osType;
    }

    /**
     * Gives the short tag for a code from getOSType. Windows reuses the "win" detection string.
     * Any other value, including the unknown code, gives an empty string.
     */
    public static String getOSShortName(int OsType) {
        String shortOsName;

        switch (OsType) {
        case Updater_OsTypeWindowsCte :
            shortOsName = UPDATER_OS_STRING_WINDOWS;
            break;
        case Updater_OsTypeLinuxCte :
            shortOsName = "lin";
            break;
        case Updater_OsTypeMacOSCte :
            shortOsName = "mac";
            break;
        default:
            shortOsName = "";
            break;
        }
        return shortOsName;
    }

    /**
     * Keeps only the last path segment of the URL, so a path of "/dir/pack.zip" gives "pack.zip"
     * and the query is ignored. A malformed or null URL is caught and gives an empty string.
     */
    public static String getFilenameFromUrl(String urlToParse) {
        String filename;
        try {
            URL url = new URL(urlToParse);
            filename = FilenameUtils.getName(url.getPath());
        } catch (Exception ex) {
            filename  = "";
        }
        return filename;
    }

    public static boolean isPackInExceptionList(String packName) {
        return EXCEPTION_PACK_LIST.contains(packName);
    }

    /**
     * Builds protocol + "://" + authority + the path's directory part, with its trailing slash,
     * and drops the file name and query. Paired with getFilenameFromUrl, it splits a download URL
     * into its folder and file. Any parse failure gives an empty string.
     */
    public static String getFullPathFromUrl(String urlToParse) {
        StringBuilder fullPath = new StringBuilder();
        try {
            URL url = new URL(urlToParse);
            fullPath.append(url.getProtocol());
            fullPath.append("://");
            fullPath.append(url.getAuthority());
            fullPath.append(FilenameUtils.getFullPath(url.getPath()));
        } catch (Exception ex) {
            fullPath = new StringBuilder("");
        }
        return fullPath.toString();
    }

    /**
     * An unknown version gives an empty string rather than null, so callers can test with
     * isEmpty().
     */
    public static String getCubeIdeVersionFromCubeMXversion(String cubeMxVersion) {
        String cubeIdeVersion = cubemxToCubeIdeVersion.get(cubeMxVersion);

        if (cubeIdeVersion == null) {
            cubeIdeVersion = "";
        }
        return cubeIdeVersion;
    }

    public static String getFileExtension(String filename) {
        return FilenameUtils.getExtension(filename);
    }

    public static String getBaseName(String filename) {
        return FilenameUtils.getBaseName(filename);
    }

    /**
     * Splits on the first two dots only, so "Vendor.Pack.1.2.0" gives ["Vendor", "Pack", "1.2.0"]
     * and the version keeps its own dots. It returns null when there are fewer than two dots or
     * any of the three parts is empty, as in "Vendor..1.0". A null packName throws
     * NullPointerException.
     */
    public static String [] decodeThirdPartyName(String packName) {
        String [] packNameTab = null;
        int start = 0;
        int stop = packName.indexOf('.');
        if (stop != -1) {
            String vendor = packName.substring(start, stop);
            start = stop + 1;
            stop = packName.indexOf('.', start);
            if (stop != -1) {
                String name = packName.substring(start, stop);
                start = stop + 1;
                String version = packName.substring(start);

                if (!vendor.isEmpty() && !name.isEmpty() && !version.isEmpty()) {
                    packNameTab = new String[3];
                    packNameTab[0] = vendor;
                    packNameTab[1] = name;
                    packNameTab[2] = version;
                }
            }
        }
        return packNameTab;
    }

    /**
     * Same split as decodeThirdPartyName but on underscores, with the first part also required to
     * equal the fixed header literal. For header_f4_v1_2 the result is [header, "f4", "v1_2"].
     * Anything else gives null.
     */
    public static String [] decodeCubeFirmwareName(String cubeFirmwareName) {
        String [] packNameTab = null;
        int start = 0;
        int stop = cubeFirmwareName.indexOf('_');
        if (stop != -1) {
            String stm32header = cubeFirmwareName.substring(start, stop);
            start = stop + 1;
            stop = cubeFirmwareName.indexOf('_', start);
            if (stop != -1) {
                String series = cubeFirmwareName.substring(start, stop);
                start = stop + 1;
                String version = cubeFirmwareName.substring(start);

                if (!stm32header.isEmpty() && stm32header.equals("stm32cube") && !series.isEmpty() && !version.isEmpty()) {
                    packNameTab = new String[3];
                    packNameTab[0] = stm32header;
                    packNameTab[1] = series;
                    packNameTab[2] = version;
                }
            }
        }
        return packNameTab;
    }

    /**
     * Null is treated as empty. The loop walks back to the last non-whitespace char. "ab  " stops
     * at index 1, ++index gives 2, and 2 < 4 gives "ab". For "   " index ends at -1, becomes 0,
     * and the result is "". For "" the test 0 < 0 fails and "" comes back unchanged.
     */
    public static String removeTrailingSpaces(String stringToTrim) {
        if (stringToTrim == null) {
            stringToTrim = "";
        }
        int strLen = stringToTrim.length();
        int index = strLen-1;
        String trimmedString = stringToTrim;
        for (; index >= 0; index--)
            if (!Character.isWhitespace(stringToTrim.charAt(index))) {
                break;
            }

        // we found characters to be trimmed
        if (++index < strLen) {
            trimmedString = stringToTrim.substring(0, index);
        }
        return trimmedString;
    }

    public static List<String> getCallerClassesList() {
        List<String> callerList = new ArrayList<>();
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();

        //ignore the first three traces
        if (sts.length > 3) {
            for (int index = 3; index < sts.length;index++) {
                //Caller class start after caller of this function
                StackTraceElement st = sts[index];
                String name = st.getClassName();
                if (!name.isEmpty()) {
                    // Cuts the package so "a.b.Foo" becomes "Foo". A name with no dot, or ending
                    // in a dot, is kept whole. Nested classes keep their "$" suffix.
                    int pos = name.lastIndexOf('.');
                    if (pos > 0 && pos < name.length() - 1) {
                        name = name.substring(pos + 1);
                    }
                    callerList.add(name);
                }
            }
        }
        return callerList;
    }

    /**
     * Maps an updater type code to the application name shown to users. The three standard-style
     * types and any unknown code give the same name.
     */
    public static String getApplicationSoftwareName(int updType) {
        String softwareName = "";

        switch (updType) {
        case Updater_StandardCte:
        case Updater_EclipsePluginCte:
        case Updater_CubeIdePluginCte:
            softwareName = "STM32CubeMX";
            break;
        case Updater_StandAloneCte:
            softwareName = "STM32CubeUpdater";
            break;
        case Updater_MicroBrowserCte:
            softwareName = "STMCUFinder";
            break;
        case Updater_STM8ConfiguratorCte:
            softwareName = "STM8CubeMX";
            break;
        default:
            softwareName = "STM32CubeMX";
            break;
        }
        return softwareName;
    }

    /**
     * Converts a two-letter pack type code to its updater constant, with unknown codes giving
     * Updater_undefinedCte. A switch on a null String throws NullPointerException.
     */
    public static int getPackTypeFromString(String strPackType) {
        int packType;

        switch (strPackType) {
        case "MX":
            packType = Updater_StandardCte;
            break;
        case "MF":
            packType = Updater_MicroBrowserCte;
            break;
        case "UP":
            packType = Updater_StandAloneCte;
            break;
        case "SX":
            packType = Updater_STM8ConfiguratorCte;
            break;
        default:
            packType = Updater_undefinedCte;
            break;
        }

        return packType;
    }

    /**
     * Empties a folder depth-first but leaves the folder itself. Each subfolder is emptied by the
     * recursive call before its own delete, because File.delete fails on a non-empty directory.
     * Delete results are ignored, so files that cannot be removed stay silently. listFiles returns
     * null when the path is not a readable directory, and the null checks make that a no-op.
     */
    public static void deleteRecursiveFolder(File folderToDelete) {
        File[] subForlderList;

        subForlderList = folderToDelete.listFiles(FOLDER_FILTER);

        if (subForlderList != null) {
            for (File subFolder : subForlderList) {
                deleteRecursiveFolder(subFolder);
                subFolder.delete();
            }
        }

        File[] filesList = folderToDelete.listFiles(FILE_FILTER);
        if (filesList != null) {
            for (File sourceFile : filesList) {
                sourceFile.delete();
            }
        }
    }

    /**
     * Returns true only if the path ends up as a directory. An empty path gives false, an existing
     * regular file gives false, and a missing path is created along with any missing parents by
     * mkdirs.
     */
    public static boolean chekAndCreateFolder(String targetPath) {
        boolean isOk = false;

        if (!targetPath.isEmpty()) {

            File tmpPath = new File(targetPath);
            if (tmpPath.exists()) {
                isOk = tmpPath.isDirectory();
            } else {
                isOk =  tmpPath.mkdirs();
            }
        }
        return isOk;
    }

    /**
     * Returns the absolute path only when the folder holds exactly one ".pdsc" file directly, with
     * no recursion. None or several give an empty string. Exceptions are logged and also give an
     * empty string.
     */
    public static String findPdscFileName(String folderPath) {
        String pdscFileName = "";
        try {
            File folderRoot = new File(folderPath);
            File[] pdscFileList = folderRoot.listFiles(PDSC_FILTER);
            if (pdscFileList !=null && pdscFileList.length == 1) {
                pdscFileName = pdscFileList[0].getAbsolutePath();
            }
        } catch (Exception ex) {
            log.error("Error while searching pdsc file name : " + ex.getMessage());
        }
        return pdscFileName;
    }

    /**
     * Runs deleteFolder on a new thread and returns at once. The caller gets no signal when the
     * deletion finishes or fails.
     */
    public static void deleteFolderThreaded(String folderNameToBeDelete) {
        Runnable cleanupFolderThread = new Runnable() {

            private String folderNameToDelete = folderNameToBeDelete;

            @Override
            public void run() {
                deleteFolder(folderNameToDelete);
            }
        };
        new Thread(cleanupFolderThread).start();
    }

    /**
     * An empty name or a path that is not an existing directory is ignored. A null name throws
     * NullPointerException. The folder is emptied first, then removed, since File.delete only
     * removes empty directories.
     */
    public static void deleteFolder(String folderNameToDelete) {

        if (!folderNameToDelete.isEmpty()) {
            File folderToDelete = new File(folderNameToDelete);
            if (folderToDelete.exists() && folderToDelete.isDirectory()) {
                deleteRecursiveFolder(folderToDelete);
                folderToDelete.delete();
                log.debug("folder deleted : " + folderNameToDelete);
            }
        }
    }

    /**
     * Valid when the base name before the last dot holds at least one more dot: "Vendor.Pack.pdsc"
     * gives base "Vendor.Pack", which splits in two, so it is valid. "Pack.pdsc" is not.
     */
    private static boolean isValidPdscName(String filename) {
        boolean valid = false;
        File tmpFile = new File(filename);
        String pdscName = tmpFile.getName();

        int lastDot = pdscName.lastIndexOf('.');
        if (lastDot > -1) {
            String basename = pdscName.substring(0, lastDot);
            String [] parsedBasename = basename.split("\\.", 2);
            valid = parsedBasename.length == 2;
        }
        return valid;
    }

    /**
     * Uses the same parsing as isValidPdscName and returns the part before the first dot.
     * "A.B.C.pdsc" has base "A.B.C", split with limit 2 into ["A", "B.C"], so the vendor is "A".
     * It gives an empty string when there is no single pdsc file or the name has too few dots.
     */
    public static final String getPackVendorNameFromPdscDir(String pdscFolder) {
        String vendorName = "";

        String pdscFileName = findPdscFileName(pdscFolder);
        if (!pdscFileName.isEmpty()) {
            File tmpFile = new File(pdscFileName);
            String pdscName = tmpFile.getName();
            int lastDot = pdscName.lastIndexOf('.');

            if (lastDot > -1) {
                String basename = pdscName.substring(0, lastDot);
                String [] parsedBasename = basename.split("\\.", 2);

                if (parsedBasename.length == 2) {
                    vendorName = parsedBasename[0];
                }
            }
        }
        return vendorName;
    }

    /**
     * Copies the pack's single pdsc file into the archive folder under a versioned name read from
     * the file's contents. The target path is plain string concatenation, so archivePdscPathName
     * must already end with a separator. An existing archived copy is deleted first so the copy
     * lands on a free name. Each missing input only logs and returns.
     */
    public static final void archivePackPdsc(String pdscFolder, String archivePdscPathName) {

        PdscPackages pdscPackageCopy = new PdscPackages();

        if (!pdscFolder.isEmpty()) {
            String pdscSourceFileName = findPdscFileName(pdscFolder);

            if (!pdscSourceFileName.isEmpty()) {

                FileExtend sourceFile = new FileExtend(pdscSourceFileName);
                if (sourceFile.exists() && sourceFile.isFile()) {

                    if (pdscPackageCopy.readFile(pdscSourceFileName, 1)) {
                        String targetPdscFileName = archivePdscPathName + pdscPackageCopy.getPdscFileNameVersionned();
                        if (!targetPdscFileName.isEmpty()) {

                            File targetPdscFile = new File(targetPdscFileName);
                            if (targetPdscFile.exists() && targetPdscFile.isFile()) {
                                try {
                                    log.debug("Removing existing archived pdsc");
                                    targetPdscFile.delete();
                                } catch (Exception ex) {
                                    log.warn("Cannot cleanup file "+targetPdscFileName);
                                }
                            }
                            log.debug("copying pdsc in archive directory");
                            sourceFile.copy(targetPdscFileName, null);
                        } else {
                            log.debug("Target pdsc archive name not available");
                        }
                    }
                } else {
                    log.debug("Missing pdsc file in pack root directory");
                }
            } else {
                log.warn("Missing pdsc filename in pack root directory");
            }
        }  else {
            log.debug("Missing pdsc folder.");
        }
    }

    /**
     * The temp file is used only to get a unique free name in the folder. It is deleted right away
     * and testFileCreation then creates and deletes it again. The returned status is the result of
     * that second create-and-delete, and any exception gives false.
     */
    public static boolean isFolderWriteable(File writeableFolder) {
        boolean retStatus  = false;

        try {
            if (writeableFolder.exists() && writeableFolder.isDirectory()  ) {

                File testFile = File.createTempFile("tmp_", ".txt", writeableFolder);
                log.trace("Testing folder writable: " + writeableFolder.getAbsolutePath());
                if (testFile.exists()) {
                    retStatus = testFile.delete();
                }
                retStatus = testFileCreation(testFile);
            } else {
                log.error("Invalid destinaton folder");
            }
        } catch (Exception ex) {
            log.error("Error creating a temporary file");
        }
        return retStatus;
    }

    //====================================================================================================
    //Helpers to silence the java.util.prefs logger while probing system preferences
    private static java.util.logging.Logger getPrefsLogger() {
        java.util.logging.Logger prefsLogger = null;
        try {
            prefsLogger = java.util.logging.Logger.getLogger("java.util.prefs");
        } catch (Exception ex) {
            prefsLogger = null;
        }
        return prefsLogger;
    }

    /**
     * Returns the logger's previous level, which may be null when the level is inherited, and sets
     * the new one. A null new level sets WARNING instead. With a null logger, or if setting fails,
     * it returns null and changes nothing.
     */
    private static Level setPrefsLoggerLevel(java.util.logging.Logger prefsLogger, Level prefsLevel) {
        Level oldPrefslevel = null;
        if (prefsLogger != null) {
            try {
                oldPrefslevel =  prefsLogger.getLevel();
                if (prefsLevel != null) {
                    prefsLogger.setLevel(prefsLevel);
                }  else {
                    prefsLogger.setLevel(Level.WARNING);
                }
            } catch (Exception ex) {
                oldPrefslevel = null;
            }
        }
        return oldPrefslevel;
    }

    @SuppressWarnings("finally")
    public static boolean isRegistryAdmin(){

        if (System.getProperty("os.name").toLowerCase().contains( UPDATER_OS_STRING_WINDOWS )) {
            java.util.logging.Logger prefsLogger = getPrefsLogger();
            Level prefLevel = setPrefsLoggerLevel(prefsLogger,Level.OFF);
            Preferences prefs = Preferences.systemRoot();
            try {
                prefs.put("foo", "bar");
                prefs.remove("foo");
                prefs.flush();
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                setPrefsLoggerLevel(prefsLogger,prefLevel);
            }
        }
        return true;
    }

    //====================================================================================================

    private static boolean testFileCreation(File fileCreationTest) {
        boolean retStatus  = false;

        if (!fileCreationTest.exists()) {
            try {
                retStatus = fileCreationTest.createNewFile();
            } catch (Exception e ) {
                log.error("Destinaton folder not writable");
                retStatus = false;
            }
            if (retStatus) {
                retStatus = fileCreationTest.delete();
            }
        } else {
            log.error("File already exist");
        }
        return retStatus;
    }

    /**
     * Uses decimal units (1000, not 1024) and rounds to two decimals. 1536000 gives
     * 1536000*100/1000000 = 153.6, rounded to 154, then 1.54, so "1.54 MB". 2048 gives "2.05 KB".
     * 512 gives "512.0 B", since a float always prints a fraction.
     */
    public static String humanReadableSize(float value) {
        String finalText = "";
        String unit = "B";
        final long MEGABIN = 1000000;
        final long KILOBIN = 1000;
        int oneHundred = 100;

        if (value >= MEGABIN) {
            value = Math.round(value * oneHundred / MEGABIN) / (float) oneHundred;
            finalText = value + " M" + unit;
        } else if (value >= KILOBIN) {
            value = Math.round(value * oneHundred / KILOBIN) / (float) oneHundred;
            finalText = value + " K" + unit;
        } else {
            value = (float) Math.round(value * oneHundred) / oneHundred;
            finalText = value + " " + unit;
        }
        return finalText;
    }

    /**
     * The plugin is looked up by name only for the standard and IDE-plugin updater types. Every
     * other type gets null, so callers must check for null.
     */
    public static PluginView getAnalyticsPlugin(int updaterType) {
        PluginView plugin = null;
        if ((updaterType == Updater_StandardCte) || (updaterType == Updater_CubeIdePluginCte)){
            plugin = PluginManage.getPlugin("AnalyticsPlugin");
        }
        return plugin;
    }

    public static PluginView getAuthPlugin(int updaterType) {
        PluginView plugin = null;
        if ((updaterType == Updater_StandardCte) || (updaterType == Updater_CubeIdePluginCte)) {
            plugin = PluginManage.getPlugin("UserAuth");
        }
        return plugin;
    }

    /**
     * The relative path resolves against the process working directory. The result is true when
     * that uninstaller marker file is absent.
     */
    public static boolean isCurrentUserMXInstallation() {
        return !(new File("Uninstaller/admin_uninstall.bat").exists());
    }

    public static void displayFileInExternalTool(File fileToDisplay) {
        try {
            // On Linux, "which xdg-open" is run and any byte on its output means the command
            // exists. Only then is the file opened with it. Elsewhere Desktop.browse opens the
            // file's URI, and nothing happens when Desktop is unsupported.
            if (getOSType() == Updater_OsTypeLinuxCte) {

                if(Runtime.getRuntime().exec(new String[]{"which", "xdg-open"}).getInputStream().read() != -1) {
                    Runtime.getRuntime().exec(new String[]{"xdg-open", fileToDisplay.toString()});
                } else {
                    log.error("[linux] xdg-open command not supported");
                }
            } else {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().browse(fileToDisplay.toURI());
                }
            }
        } catch (IOException e) {
            log.error("Error while trying to display file:", e);
        }
    }

    /**
     * Used by deleteRecursiveFolder to visit subdirectories before plain files, which FILE_FILTER
     * selects.
     */
    public static final FileFilter FOLDER_FILTER = new FileFilter() {
        public boolean accept(File dir) {
            return dir.isDirectory();
        }
    };

    public static final FileFilter FILE_FILTER = new FileFilter() {
        public boolean accept(File file) {
            return file.isFile();
        }
    };

    /**
     * Matches the ".pdsc" suffix with case. The library filters below work the same way for each
     * OS's native library extension.
     */
    public static final FilenameFilter PDSC_FILTER    = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(".pdsc");
        }
    };

    public static final FilenameFilter LIN_LIB_FILTER  = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(".so");
        }
    };

    public static final FilenameFilter MAC_LIB_FILTER  = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(".dylib");
        }
    };

    public static final FilenameFilter WIN_LIB_FILTER  = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(".dll");
        }
    };


    /**
     * These two filters match one exact file name each, not a suffix.
     */
    public static final FilenameFilter PDSC_PACKAGE_FILTER  = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.equals("pdscpackage.xml");
        }
    };

    public static final FilenameFilter PACKAGE_FILTER  = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.equals("package.xml");
        }
    };
}
