// Sample content of the update-server stand-in: the definitions archive and the archives it offers.
package com.st.microxplorer.updateserver;

import com.st.microxplorer.plugins.updater.util.UpdaterResources;
import com.st.microxplorer.plugins.updater.util.Utils;
import com.st.microxplorer.plugins.updater.xml.FileInformation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes what the server offers to a program of version 6.12.0, under folder + www_root_url
 * ("updater/"): updaters.zip (STMUpdaterDefinitions.xml and the release notes under html/), the
 * software release 6.13.0 of types UP and MX, the firmware FW.F4.1.27.0 with its patch
 * FW.F4.1.27.1 and the older FW.F4.1.26.0, the database DB.6.0.120 that lists them, the index
 * index/ExampleVendor.pidx of the pack ExampleVendor.DemoPack (packs/: its .pdsc, releases 1.0.0
 * and 1.1.0) and PacksControlFlags.xml. The definitions give each archive the MD5 and size of
 * the file written and use relative URLs; the index, read as it is, names the pdsc folder by the
 * server URL of infos.properties. A software archive holds the self-upgrade of this machine: a
 * JRE whose bin/java runs this Java, and jars of a manifest only, on the class path of this
 * process.
 */
public final class SampleContent {

  private static final String VERSION = "6.13.0";
  private static final String PACK = "ExampleVendor.DemoPack";
  private static final String TOP = "STM32Cube_FW_F4_V1.27.0/";

  private SampleContent() {
  }

  /**
   * @param folder the folder that {@link UpdateServer} serves
   * @throws IOException when a file cannot be written
   */
  public static void write(Path folder) throws IOException {
    String root = UpdaterResources.getRootUrl();
    Path site = folder.resolve(root.replaceAll("^/+|/+$", ""));
    String software = "";
    for (String type : new String[] {"UP", "MX"}) {
      String name = "stm32cube_" + type.toLowerCase() + "_v" + VERSION.replace(".", "") + "-"
          + Utils.getOSShortName(Utils.getOSType()) + ".zip";
      software += "  <Software><PackDescription Release=\"" + type + "." + VERSION + "\""
          + put(site, name, softwareArchive(type), "Release")
          + "><Note Release=\"software-" + VERSION + ".html\"/></PackDescription></Software>\n";
    }
    String firmware = put(site, "stm32cube_fw_f4_v1270.zip",
        firmwareArchive(TOP, "Release=\"FW.F4.1.27.0\"", "1.27.0"), "Release")
        + put(site, "stm32cube_fw_f4_v1271.zip",
        firmwareArchive(TOP, "Release=\"FW.F4.1.27.0\" Patch=\"FW.F4.1.27.1\"", "1.27.1 (patched)"), "Patch");
    String older = put(site, "stm32cube_fw_f4_v1260.zip",
        firmwareArchive("STM32Cube_FW_F4_V1.26.0/", "Release=\"FW.F4.1.26.0\"", "1.26.0"), "Release");
    String dataBase = put(site.resolve("databases"), "stm32cube_db_v60120.zip", zip(
        "db/package.xml", packageXml("DataBase", "Release=\"DB.6.0.120\""),
        "db/README.txt", "MCU database 6.0.120\n"), "Release");

    for (String version : new String[] {"1.0.0", "1.1.0"}) {
      String pdsc = pdsc("ExampleVendor", "DemoPack", "License.txt", "<url>packs/</url>\n ",
          (version.equals("1.1.0") ? "<release version=\"1.1.0\">Second release.</release>" : "")
              + "<release version=\"1.0.0\">First release.</release>",
          "<keywords><keyword>STM32F4</keyword></keywords>");
      put(site.resolve("packs"), PACK + "." + version + ".pack", zip(PACK + ".pdsc", pdsc,
          "License.txt", "Sample licence of " + PACK + ".\n",
          "Source/demo.c", "/* " + PACK + " " + version + " */\n"), "");
      // the served pdsc is that of the newest release, written last
      put(site.resolve("packs"), PACK + ".pdsc", pdsc.getBytes(StandardCharsets.UTF_8), "");
    }
    put(site.resolve("index"), "ExampleVendor.pidx", """
        <?xml version="1.0" encoding="UTF-8"?>
        <index schemaVersion="1.0.0">
         <vendor>ExampleVendor</vendor>
         <timestamp>2024-01-01T00:00:00</timestamp>
         <pindex><pdsc url="%s" vendor="ExampleVendor" name="DemoPack" version="1.1.0"/></pindex>
        </index>
        """.formatted(UpdaterResources.getServerUrl() + root + "packs/").getBytes(StandardCharsets.UTF_8), "");
    put(site, "PacksControlFlags.xml", """
        <?xml version="1.0" encoding="UTF-8"?>
        <PacksControlFlags>
         <Pack Vendor="ExampleVendor" Name="DemoPack">
          <Flag Name="Made4STM32" Value="1.0"/>
          <Flag Name="MXVersion" Value="6.0.0:"/>
         </Pack>
        </PacksControlFlags>
        """.getBytes(StandardCharsets.UTF_8), "");

    String definitions = """
        <?xml version="1.0" encoding="UTF-8"?>
        <Packages DBVersion="2.0">
         <SoftUpdates>
        %s </SoftUpdates>
         <DataBases>
          <DataBase><PackDescription Release="DB.6.0.120"%s/>\
        <FirmwareRelease Release="FW.F4.1.27.0"/><FirmwareRelease Release="FW.F4.1.26.0"/></DataBase>
         </DataBases>
         <Firmwares>
          <Firmware><PackDescription Release="FW.F4.1.27.0" Patch="FW.F4.1.27.1"%s Status="Active">\
        <Note Release="fw-f4-1.27.0.html" Patch="fw-f4-1.27.1.html"/></PackDescription></Firmware>
          <Firmware><PackDescription Release="FW.F4.1.26.0"%s Status="Active">\
        <Note Release="fw-f4-1.26.0.html"/></PackDescription></Firmware>
         </Firmwares>
         <ThirdPartyIndexes><ThirdPartyIndex Url="index/ExampleVendor.pidx"/></ThirdPartyIndexes>
         <ThirdPartyControl Url="PacksControlFlags.xml"/>
        </Packages>
        """.formatted(software, dataBase, firmware, older);
    put(site, "updaters.zip", zip("STMUpdaterDefinitions.xml", definitions,
        "html/software-" + VERSION + ".html",
        "<html><body>Software " + VERSION + ": sample release.</body></html>\n",
        "html/fw-f4-1.27.0.html", "<html><body>F4 firmware 1.27.0: sample release.</body></html>\n",
        "html/fw-f4-1.27.1.html", "<html><body>F4 firmware patch 1.27.1: sample fix.</body></html>\n",
        "html/fw-f4-1.26.0.html", "<html><body>F4 firmware 1.26.0: sample release.</body></html>\n"), "");
  }

  /**
   * Unzipped into loadedSoftware/: the application and the upgrade utility under TYPE/, JavaJre.zip
   * (jre/bin/java) and the installer pdsc with its licence under intInstall/.
   */
  private static byte[] softwareArchive(String type) throws IOException {
    String app = type.equals("UP") ? "STM32CubeUpdater" : "STM32CubeMX";
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    return zip(type + "/" + app + ".jar", launcher(type.equals("UP") ? "StandAloneUpdater" : "Updater"),
        type + "/plugins/updater.jar", launcher("StandAloneUpdater"),
        "JavaJre.zip", zip("jre/bin/java", "#!/bin/sh\nexec \"" + java + "\" \"$@\"\n"),
        "intInstall/STMicroelectronics." + app + ".pdsc", pdsc("STMicroelectronics", app, "intInstall/license.txt",
            "", "<release version=\"" + VERSION + "\">Sample release.</release>", """
            <components>
              <component Cclass="Utility" Cgroup="Installer" Csub="%s">\
            <files><file name="%s/plugins/updater.jar"/></files></component>
              <component Cclass="Utility" Cgroup="JREZIP"><files><file name="JavaJre.zip"/></files></component>
             </components>""".formatted(type, type)),
        "intInstall/license.txt", "Sample licence of " + app + " " + VERSION + ".\n");
  }

  /**
   * One top folder (the same in a release and its patch archive, unzipped into one temporary
   * folder): package.xml, the licence and a driver file.
   */
  private static byte[] firmwareArchive(String top, String attributes, String drivers) throws IOException {
    return zip(top + "package.xml", packageXml("FirmPack", attributes),
        top + "Package_license.html", "<html><body>Sample licence of the F4 firmware package.</body></html>\n",
        top + "Drivers/README.txt", "F4 drivers " + drivers + "\n");
  }

  /** Writes dir/name; returns its attributes prefix + "Size" and prefix + "MD5" ("" without prefix). */
  private static String put(Path dir, String name, byte[] data, String prefix) throws IOException {
    Files.createDirectories(dir);
    Files.write(dir.resolve(name), data);
    if (prefix.isEmpty()) {
      return "";
    }
    FileInformation size = new FileInformation();
    size.setSizeBytes(data.length);
    try {
      return " " + prefix + "Size=\"" + size.getSize() + "\" " + prefix + "MD5=\""
          + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
    } catch (NoSuchAlgorithmException ex) {
      throw new IOException(ex);
    }
  }

  /** A zip of pairs of entry name and content (String or byte[]), every entry dated 2024-01-01. */
  private static byte[] zip(Object... entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int index = 0; index < entries.length; index += 2) {
        ZipEntry entry = new ZipEntry((String) entries[index]);
        entry.setTime(1704067200000L);
        zip.putNextEntry(entry);
        Object content = entries[index + 1];
        zip.write((content instanceof String text) ? text.getBytes(StandardCharsets.UTF_8)
            : (byte[]) content);
      }
    }
    return bytes.toByteArray();
  }

  /** A jar of a manifest only: the updater's mainClass, on the class path of this process. */
  private static byte[] launcher(String mainClass) throws IOException {
    Manifest manifest = new Manifest();
    Attributes attributes = manifest.getMainAttributes();
    attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
    attributes.put(Attributes.Name.MAIN_CLASS, "com.st.microxplorer.plugins.updater." + mainClass);
    attributes.put(Attributes.Name.CLASS_PATH, Stream.of(System.getProperty("java.class.path")
        .split(File.pathSeparator)).map(entry -> Paths.get(entry).toAbsolutePath().toUri().toString())
        .collect(Collectors.joining(" ")));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    manifest.write(bytes);
    return zip("META-INF/MANIFEST.MF", bytes.toByteArray());
  }

  private static String pdsc(String vendor, String name, String license, String url, String releases, String more) {
    return """
        <?xml version="1.0" encoding="UTF-8"?>
        <package schemaVersion="1.7.7">
         <vendor>%s</vendor>
         <name>%s</name>
         <description>Sample pack %s</description>
         %s<license>%s</license>
         <releases>%s</releases>
         %s
        </package>
        """.formatted(vendor, name, name, url, license, releases, more);
  }

  /** A package.xml, as xml.PackageFile reads it. */
  private static String packageXml(String category, String attributes) {
    return """
        <?xml version="1.0" encoding="UTF-8"?>
        <Package>
         <vendor>STMicroelectronics</vendor>
         <category>%s</category>
         <PackDescription %s/>
        </Package>
        """.formatted(category, attributes);
  }
}
