/*
 * Serves a valid pack description, a file that is no pack description and a vendor index, then
 * asks ThirdPartiesManager to classify each URL as a user might enter it. Each check builds new
 * preferences rooted in the temporary folder and listens for the single result event the manager
 * fires before returning. The tests compare that result with the EngineConstants codes, including
 * the one for a file the server does not have.
 */
package com.st.microxplorer.plugins.updater.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeSupport;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.st.microxplorer.plugins.updater.TestServer;
import com.st.microxplorer.plugins.updater.util.ParameterSetting;
import com.st.microxplorer.plugins.updater.util.UserPreferencesManager;
import com.sun.net.httpserver.HttpServer;

class ThirdPartiesManagerTest {

    @TempDir
    static Path dir;

    static HttpServer server;

    @BeforeAll
    static void serve() throws Exception {
        Path served = Files.createDirectories(dir.resolve("served"));
        // A minimal well-formed description with vendor, name, description, URL and one release,
        // which must be classed as a pdsc.
        Files.writeString(served.resolve("Acme.Widgets.pdsc"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <package schemaVersion="1.4">
                  <vendor>Acme</vendor><name>Widgets</name><description>Widgets</description>
                  <url>http://127.0.0.1/packs/</url>
                  <releases><release version="1.0.0">First release</release></releases>
                </package>
                """);
        // Plain text under a pdsc name, so only its content can make it be rejected.
        Files.writeString(served.resolve("Acme.Broken.pdsc"), "this is not a pack description");
        // A vendor index with an empty pack list is enough to be recognised as an index.
        Files.writeString(served.resolve("Acme.pidx"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <index schemaVersion="1.0.0"><vendor>Acme</vendor><url>http://127.0.0.1/</url>
                <timestamp>2026-01-01T00:00:00</timestamp><pindex/></index>
                """);
        server = TestServer.start(served);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Every call builds new settings and a new manager, so no result or cache carries over between
     * checks.
     */
    private int check(String file) throws Exception {
        ParameterSetting setting = new ParameterSetting();
        setting.load(dir.resolve("updater/updater.ini").toString().replace('\\', '/'));
        UserPreferencesManager upm = new UserPreferencesManager(setting, null);
        // The updater path gets forward slashes and a trailing slash.
        upm.setUpdaterPath(dir.resolve("updater").toString().replace('\\', '/') + "/");
        ThirdPartiesManager manager = new ThirdPartiesManager(null, upm, new PropertyChangeSupport(this));
        PropertyChangeSupport client = new PropertyChangeSupport(this);
        List<Object> results = new ArrayList<>();
        // Only UserTp_Result events are collected, and exactly one must arrive before
        // checkUserThirdPartyUrl returns; its value is taken as an Integer.
        client.addPropertyChangeListener("UserTp_Result", e -> results.add(e.getNewValue()));
        manager.checkUserThirdPartyUrl(TestServer.url(file), client, false);
        assertEquals(1, results.size());
        return (Integer) results.get(0);
    }

    @Test
    void aPdscOnTheServerIsReadThroughTheReaderAndAFileThatIsNotOneIsRejected() throws Exception {
        assertEquals(EngineConstants.THIRD_PARTY_URL_PDSC, check("Acme.Widgets.pdsc"));
        assertEquals(EngineConstants.THIRD_PARTY_URL_PDSC_SCHEMA, check("Acme.Broken.pdsc"));
    }

    @Test
    void aVendorIndexIsRecognisedAndAMissingFileIsInvalid() throws Exception {
        assertEquals(EngineConstants.THIRD_PARTY_URL_INDEX, check("Acme.pidx"));
        // A file the server does not have is reported as invalid rather than as a schema error.
        assertEquals(EngineConstants.THIRD_PARTY_URL_INVALID, check("Missing.Pack.pdsc"));
    }
}
