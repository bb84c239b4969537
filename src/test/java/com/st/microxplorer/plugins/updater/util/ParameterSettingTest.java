/*
 * Saves an ini through ParameterSetting and reads it back. Loading a file that does not exist
 * still allows setting values and saving. A password stored with setCryptedProperty never appears
 * as plain text but reads back through getCryptedProperty. A key placed before any section header
 * makes load throw.
 */
package com.st.microxplorer.plugins.updater.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParameterSettingTest {

    @TempDir
    Path dir;

    @Test
    void proxySectionIsSavedWithItsPasswordEncryptedAndReadBack() throws Exception {
        // Backslashes become slashes so the path is the same on every platform.
        String ini = dir.resolve("updater.ini").toString().replace('\\', '/');
        ParameterSetting setting = new ParameterSetting();
        setting.load(ini);
        // Loading a missing file raises nothing; it only leaves isFileExist false.
        assertFalse(setting.isFileExist());
        setting.setProperty("Proxy", "HttpName", "proxy.local");
        // A value that itself holds '=' must read back whole.
        setting.setProperty("Proxy", "User", "CN=jo");
        setting.setCryptedProperty("Proxy", "Password", "s3cret");
        assertTrue(setting.save());

        String text = Files.readString(Path.of(ini), StandardCharsets.UTF_8);
        assertTrue(text.contains("[Proxy]"));
        assertTrue(text.contains("HttpName=proxy.local"));
        assertFalse(text.contains("s3cret"), "the password is not written in plain text");

        ParameterSetting reread = new ParameterSetting();
        reread.load(ini);
        assertTrue(reread.isFileExist());
        assertEquals("proxy.local", reread.getProperty("Proxy", "HttpName"));
        assertEquals("CN=jo", reread.getProperty("Proxy", "User"));
        assertEquals("s3cret", reread.getCryptedProperty("Proxy", "Password"));
    }

    @Test
    void dataOutsideASectionIsRefused() throws Exception {
        Path ini = dir.resolve("bad.ini");
        Files.writeString(ini, "Key=value\n[Proxy]\n");
        // Any exception type passes, as long as load refuses the file.
        assertThrows(Exception.class, () -> new ParameterSetting().load(ini.toString().replace('\\', '/')));
    }
}
