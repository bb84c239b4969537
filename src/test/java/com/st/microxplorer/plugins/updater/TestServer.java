/*
 * Serves a folder over HTTP on the port of the configured update-server URL and builds URLs into
 * it, so tests fetch files through the same base URL the plug-in reads.
 */
package com.st.microxplorer.plugins.updater;

import java.net.URI;
import java.nio.file.Path;

import com.st.microxplorer.plugins.updater.util.UpdaterResources;
import com.st.microxplorer.updateserver.UpdateServer;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts the update-server stand-in on the address that infos.properties names (127.0.0.1).
 */
public final class TestServer {

    private TestServer() {
    }

    /** Serves the given folder; stop it with {@code stop(0)}. */
    public static HttpServer start(Path folder) throws Exception {
        // The port is parsed from the configured URL, so server and plug-in always agree.
        return UpdateServer.start(folder, URI.create(UpdaterResources.getServerUrl()).getPort());
    }

    /** The URL of a file of the served folder. */
    public static String url(String relativePath) {
        return UpdaterResources.getServerUrl() + "/" + relativePath;
    }
}
