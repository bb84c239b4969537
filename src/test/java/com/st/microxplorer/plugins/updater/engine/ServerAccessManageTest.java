/*
 * Exercises ServerAccessManage and CheckConnectionManager against the local HTTP server and a
 * proxy read from an ini file. One test downloads a served file by the URL the plug-in builds for
 * a release and checks that a missing file fails and leaves nothing behind. The other shows that a
 * non-numeric proxy port fails both the HTTP size query and an FTP connection, and that the manual
 * HTTP proxy is also set as the JVM's FTP proxy. Each test uses its own temporary folder.
 */
package com.st.microxplorer.plugins.updater.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.st.microxplorer.plugins.updater.TestServer;
import com.st.microxplorer.plugins.updater.util.ParameterSetting;
import com.st.microxplorer.plugins.updater.util.UpdaterResources;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.sun.net.httpserver.HttpServer;

import java.beans.PropertyChangeSupport;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerAccessManageTest {

    @TempDir
    Path dir;

    @Test
    void downloadsTheDefinitionsFromTheServerAndFailsOnAMissingFile() throws Exception {
        Path served = Files.createDirectories(dir.resolve("served/updater"));
        Files.writeString(served.resolve("updaters.zip"), "definitions");
        // the URL as LoadServerUpdatesThread builds it for a release version
        String url = UpdaterResources.getServerUrl() + UpdaterResources.getRootUrl() + "updaters.zip";
        HttpServer server = TestServer.start(dir.resolve("served"));
        try {
            ServerAccessManage access = new ServerAccessManage(new UserPreferencesManager(new ParameterSetting(), null));
            Path target = dir.resolve("updaters.zip");
            PropertyChangeSupport signal = new PropertyChangeSupport(this);

            // The size is 11 because "definitions" is 11 ASCII bytes.
            assertEquals(11L, access.getHttpFileSize(url));
            // 10 is the value the test takes as a completed download.
            assertEquals(10, access.readHttpFile(url, target.toString(), 0.0F, signal));
            assertEquals("definitions", Files.readString(target));

            Path missing = dir.resolve("missing.zip");
            // A missing file returns something other than 10 and leaves no target file behind.
            assertNotEquals(10, access.readHttpFile(url.replace("updaters.zip", "missing.zip"), missing.toString(), 0.0F, signal));
            assertFalse(Files.exists(missing));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aManualProxyIsAlsoTheFtpProxyAndAProxyPortThatIsNoNumberFailsTheConnections() throws Exception {
        Path ini = dir.resolve("updater.ini");
        // A manual proxy with the port "abc", which cannot be parsed.
        Files.writeString(ini, "[Proxy]\nType=2\nHttpName=proxy.localhost\nHttpPort=abc\nOneProxy=1\nUser=me\n");
        ParameterSetting settings = new ParameterSetting();
        settings.load(ini.toString());
        UserPreferencesManager preferences = new UserPreferencesManager(settings, null);
        // The non-numeric port makes the size query return -2 instead of reaching the server.
        assertEquals(-2L, new CheckConnectionManager(preferences).getHttpFileSize(TestServer.url("updater/updaters.zip")));
        ServerAccessManage access = new ServerAccessManage(preferences);
        PropertyChangeSupport signal = new PropertyChangeSupport(this);
        assertFalse(access.openFtpConnexion("127.0.0.1", signal));

        // The file is rewritten after the settings were loaded; the 3128 read back below shows the
        // new content is used when the connection opens. With OneProxy at 0 the FTP connection
        // still fails, but the JVM's FTP proxy properties are set from the HTTP proxy.
        Files.writeString(ini, Files.readString(ini).replace("abc", "3128").replace("OneProxy=1", "OneProxy=0"));
        assertFalse(access.openFtpConnexion("127.0.0.1", signal));
        assertEquals("proxy.localhost", System.getProperty("ftp.proxyHost"));
        assertEquals("3128", System.getProperty("ftp.proxyPort"));
    }
}
