/*
 * Starts the plug-in through its own main method with standard input and output redirected, then
 * drives it as the host would: console commands typed into a pipe, answer lines collected from the
 * output, notifications and numbered tasks called directly. Setup serves a folder holding an
 * updater archive on the local HTTP server. All tests share one plug-in, frame and answer queue.
 * They also share the ini file under the user's home folder, which setup and teardown delete along
 * with the repository folder.
 */
package com.st.microxplorer.plugins.updater;

import static org.junit.jupiter.api.Assertions.*;

import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugins.updater.util.ParameterSetting;
import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in run alone ({@code Updater.main} through the host stand-in), its console commands
 * typed into the host's command loop, and its tasks on connection, proxy and paths.
 */
class UpdaterPluginTest {

    /**
     * Both the plug-in's settings folder and its ini path hang off the real home folder, not the
     * temporary one.
     */
    static final String HOME = System.getProperty("user.home");
    static final Path INI = Paths.get(HOME, ".stm32cubemx/plugins/updater/updater.ini");

    @TempDir
    static Path dir;

    /**
     * These are set once in setup and shared by every test, so tests see each other's settings
     * changes.
     */
    static HttpServer server;
    /**
     * Writing to this pipe is the only way commands reach the command loop.
     */
    static PipedOutputStream keyboard;
    /**
     * Filled by the capturing output stream and drained by type, one answer per command.
     */
    static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    static Updater plugin;
    static JFrame frame;

    /**
     * Order matters: old settings are deleted first, the served folder and server exist before
     * main runs, and the plug-in is looked up only after main returns.
     */
    @BeforeAll
    static void runThePluginAlone() throws Exception {
        clean();
        Files.createDirectories(dir.resolve("served/updater"));
        Files.writeString(dir.resolve("served/updater/updaters.zip"), "definitions");
        server = TestServer.start(dir.resolve("served"));

        // the host stand-in reads the commands on System.in and answers on System.out
        PipedInputStream in = new PipedInputStream();
        // Connecting the output end to the input end now means every byte type writes becomes
        // readable on the new System.in.
        keyboard = new PipedOutputStream(in);
        PrintStream stdout = System.out;
        InputStream stdin = System.in;
        System.setIn(in);
        // The PrintStream flushes automatically, so each println lands here. The buffer is split
        // into lines, answer lines are queued, the text is echoed to the real console and the
        // buffer is reset, so no line is queued twice.
        System.setOut(new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                for (String line : toString(StandardCharsets.UTF_8).split("\n")) {
                    // Only lines starting with one of these words count as answers; any other
                    // output is echoed but not queued.
                    if (line.matches("(OK|FAILED|Wrong|Unknown).*")) {
                        answers.add(line);
                    }
                }
                stdout.print(toString(StandardCharsets.UTF_8));
                reset();
            }
        }, true));
        // The originals are restored in finally, so a failing main cannot leave the JVM's streams
        // redirected. Commands sent later still reach the loop only because it keeps the piped
        // input and capturing output it took while main ran.
        try {
            Updater.main(new String[0]);
        } finally {
            System.setOut(stdout);
            System.setIn(stdin);
        }
        // The plug-in registered itself under this name during main; the cast fails if another
        // type is registered.
        plugin = (Updater) PluginManage.getPlugin("Updater");
        // The frame is picked by its visible title; orElseThrow fails setup if none is showing.
        frame = (JFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> f.isShowing() && f.getTitle().equals("Updater")).findFirst().orElseThrow();
        // Waits up to ten seconds for the startup work, so no test starts while the plug-in is
        // still busy.
        assertTrue(Gui.waitFor(() -> !plugin.isBusy(), 10000));
    }

    @AfterAll
    static void stop() throws Exception {
        // Closing the writer makes the pipe report end of stream to the command loop.
        keyboard.close();
        frame.dispose();
        server.stop(0);
        clean();
    }

    /**
     * deleteQuietly ignores folders that do not exist, so this is harmless on a clean machine.
     */
    static void clean() {
        FileUtils.deleteQuietly(Paths.get(HOME, ".stm32cubemx").toFile());
        FileUtils.deleteQuietly(Paths.get(HOME, "STM32Cube").toFile());
    }

    /**
     * Each command must print exactly one answer line: a second one would be taken as the answer
     * to the next command. The 30-second poll turns a silent command into a failed assertion
     * rather than a hang.
     */
    static String type(String line) throws Exception {
        keyboard.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        keyboard.flush();
        String answer = answers.poll(30, TimeUnit.SECONDS);
        assertNotNull(answer, "no answer to " + line);
        return answer;
    }

    /**
     * Loads the file again on every call, so it sees what the plug-in last saved; a missing key
     * yields the empty default.
     */
    static String ini(String section, String key) throws Exception {
        ParameterSetting setting = new ParameterSetting();
        setting.load(INI.toString());
        return setting.getProperty(section, key, "");
    }

    @Test
    void initBuildsTheCoreAndTheCommandsAndTheHostNotificationsReachIt() throws Exception {
        // Collects the text of every item of every menu; separators come back as null items and
        // are skipped.
        List<String> items = new ArrayList<>();
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
            JMenu menu = frame.getJMenuBar().getMenu(i);
            for (int j = 0; j < menu.getItemCount(); j++) {
                JMenuItem item = menu.getItem(j);
                if (item != null) {
                    items.add(item.getText());
                }
            }
        }
        // Several expected labels end with a space, so they must match the plug-in's labels
        // exactly.
        assertTrue(items.containsAll(Arrays.asList("Check for Updates", "Manage embedded software packages ",
                "Connection & Updates", "Configure network ", "Refresh Data", "Check for update ")), items.toString());

        // An exact echo of the command after "OK: " is the success answer; an extra argument gives
        // the wrong-count message.
        assertEquals("OK: swmgr hello", type("swmgr hello"));
        assertTrue(type("swmgr hello world").startsWith("Wrong argument count for swmgr hello"));

        // Task 8 reports back whatever the last connection notification said, and a true
        // notification also stores "2" under Test in the Proxy section.
        plugin.connectionStatusNotification(true);
        assertEquals(true, plugin.getSpecificTask(8, null));
        assertEquals("2", ini("Proxy", "Test"));
        plugin.connectionStatusNotification(false);
        assertEquals(false, plugin.getSpecificTask(8, null));

        // the host changed the repository in the preferences
        String repository = dir.resolve("hostRepository").toString().replace('\\', '/') + "/";
        // The ini is edited behind the plug-in's back, so the notification is what makes it reread
        // the path and create the folder.
        ParameterSetting setting = new ParameterSetting();
        setting.load(INI.toString());
        setting.setProperty("Path", "RepositoryPath", repository);
        setting.save();
        assertEquals(10, plugin.changeRepositoryNotification());
        assertEquals(repository, plugin.getSpecificTask(3, null));
        assertTrue(Files.isDirectory(Paths.get(repository)));
    }

    @Test
    void consoleCommandsChangeTheSettingsAndTheCheckUsesTheProxyInForce() throws Exception {
        // Both commands succeed here because no proxy is set yet and the local server is up.
        assertEquals("OK: swmgr connection check", type("swmgr connection check"));
        assertEquals("OK: swmgr connection status", type("swmgr connection status"));

        Path repository = dir.resolve("cliRepository");
        // Setting the repository from the console both saves it in normalised form and creates the
        // folder.
        assertEquals("OK: swmgr set repository", type("swmgr set repository " + repository));
        assertEquals(repository.toString().replace('\\', '/') + "/", ini("Path", "RepositoryPath"));
        assertTrue(Files.isDirectory(repository));

        // a proxy that relays the request once the credentials are right
        List<String> credentials = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back later and typed into the
        // settings.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            // Every request is logged, including a missing header recorded as "null", so the last
            // entry shows what the final attempt sent.
            try (exchange) {
                String auth = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
                credentials.add(String.valueOf(auth));
                // Without the expected Basic credentials the proxy answers 407 with a challenge,
                // so a client that authenticates only on demand must retry with the header.
                if (!("Basic " + Base64.getEncoder().encodeToString("bob:s3cret".getBytes())).equals(auth)) {
                    exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"proxy\"");
                    exchange.sendResponseHeaders(407, -1);
                    return;
                }
                // A proxied request carries the absolute URL, so it can be opened directly;
                // NO_PROXY keeps the relay from going back through a proxy.
                HttpURLConnection target = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
                byte[] body = target.getInputStream().readAllBytes();
                exchange.sendResponseHeaders(target.getResponseCode(), body.length);
                exchange.getResponseBody().write(body);
            }
        });
        proxy.start();
        try {
            String port = String.valueOf(proxy.getAddress().getPort());
            String proxyType = ini("Proxy", "Type");
            // Unsupported values are refused, and the type read before is compared again to show a
            // refused command saves nothing.
            assertEquals("FAILED: swmgr set proxy type", type("swmgr set proxy type auto"));
            assertEquals(proxyType, ini("Proxy", "Type"));
            // The order matters: the type and host come before the port and credentials, and each
            // step must answer OK.
            for (String command : new String[] {"type manual", "host 127.0.0.1", "port " + port,
                "authentication true", "login bob", "password s3cret"}) {
                assertTrue(type("swmgr set proxy " + command).startsWith("OK: "), command);
            }
            // 70000 is above the highest TCP port, 65535, and "yes" is not accepted as a boolean,
            // so both are refused without changing the saved values.
            assertEquals("FAILED: swmgr set proxy port", type("swmgr set proxy port 70000"));
            assertEquals("FAILED: swmgr set proxy authentication", type("swmgr set proxy authentication yes"));
            // The saved form maps the typed values: manual becomes "2" and true becomes "1", while
            // host, port and login are stored as typed.
            assertEquals(Arrays.asList("2", "127.0.0.1", port, "1", "bob"), Arrays.asList(ini("Proxy", "Type"),
                    ini("Proxy", "HttpName"), ini("Proxy", "HttpPort"), ini("Proxy", "Authentification"), ini("Proxy", "User")));
            // The password is stored, but never as the typed text.
            assertFalse(ini("Proxy", "Password").isEmpty() || ini("Proxy", "Password").contains("s3cret"));

            // The check goes through the proxy, which relays it only once a Basic header matches,
            // as the last logged header confirms.
            assertEquals("OK: swmgr connection check", type("swmgr connection check"));
            assertTrue(credentials.get(credentials.size() - 1).startsWith("Basic "));
            // Setting a wrong password still answers OK; only the next check fails through the
            // proxy, and status then reports that failure too.
            assertEquals("OK: swmgr set proxy password", type("swmgr set proxy password wrong"));
            assertEquals("FAILED: swmgr connection check", type("swmgr connection check"));
            assertEquals("FAILED: swmgr connection status", type("swmgr connection status"));
        } finally {
            // The proxy is stopped first, so the reset below must leave no path through it for the
            // final check to succeed.
            proxy.stop(0);
            // back to a direct connection (the check clears the JVM's proxy properties)
            assertEquals("OK: swmgr set proxy type", type("swmgr set proxy type none"));
            assertEquals("OK: swmgr connection check", type("swmgr connection check"));
        }
    }

    @Test
    void tasksOnConnectionProxyAndPaths() throws Exception {
        // Each task number expects a particular argument type; with another type the same number
        // gives an empty result, as 49 shows with the Integer 6 (the served archive URL) and the
        // String "6" (an empty string).
        assertEquals(10, plugin.getSpecificTask(31, new ArrayList<>(Arrays.asList(false, 2000))));
        assertEquals(true, plugin.getSpecificTask(8, null));
        assertEquals(10, plugin.getSpecificTask(28, null));
        assertEquals(10, plugin.getSpecificTask(30, null));
        assertEquals(TestServer.url("updater/updaters.zip"), plugin.getSpecificTask(49, 6));
        assertEquals("", plugin.getSpecificTask(49, "6"));
        // Only the key set is checked, since the values depend on what earlier tests saved.
        Map<?, ?> proxyInfos = (Map<?, ?>) plugin.getSpecificTask(50, null);
        assertTrue(proxyInfos.keySet().containsAll(Arrays.asList("proxytype", "hostname", "port", "username", "password")));

        // A true flag in the list registers the listener and a false one removes it. Of the two
        // notifications, only the first arrives while the listener is registered, so exactly one
        // event with the value false is recorded. A bare listener, not wrapped in a list, is
        // refused with 9.
        List<PropertyChangeEvent> events = new ArrayList<>();
        PropertyChangeListener listener = events::add;
        assertEquals(10, plugin.getSpecificTask(51, Arrays.asList(true, listener)));
        plugin.connectionStatusNotification(false);
        assertEquals(10, plugin.getSpecificTask(51, Arrays.asList(false, listener)));
        plugin.connectionStatusNotification(true);
        assertEquals(1, events.size());
        assertEquals(false, events.get(0).getNewValue());
        assertEquals(9, plugin.getSpecificTask(51, listener));

        // Task 15 gives the settings folder with forward slashes and a trailing slash, while 17
        // with the Integer 0 gives the native path without one.
        assertEquals(HOME.replace('\\', '/') + "/.stm32cubemx/", plugin.getSpecificTask(15, null));
        assertEquals(Paths.get(HOME, ".stm32cubemx").toString(), plugin.getSpecificTask(17, 0));
        assertEquals("", plugin.getSpecificTask(17, "0"));
        assertEquals(false, plugin.getSpecificTask(40, null));
        Path repository = dir.resolve("taskRepository");
        // Task 39 with a path both saves the repository and makes task 3 return it normalised;
        // with null it returns 9.
        assertEquals(10, plugin.getSpecificTask(39, repository.toString()));
        assertEquals(repository.toString().replace('\\', '/') + "/", plugin.getSpecificTask(3, null));
        assertEquals(9, plugin.getSpecificTask(39, null));

        // 6 opens the settings on the Connection tab, 14 on the first one, under the main frame
        assertEquals(1, settingsTab(6, null));
        assertEquals(0, settingsTab(14, frame));
    }

    /** Runs a task that opens the settings dialog, then cancels it. @return the tab shown */
    static int settingsTab(int task, Window owner) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        // The task blocks while its modal dialog is open, so it runs on its own thread and this
        // thread finds and closes the dialog.
        Thread caller = new Thread(() -> result.set(plugin.getSpecificTask(task, null)));
        caller.start();
        // Waits up to ten seconds for a window with this title.
        Window dialog = Gui.window("Connection & Updates", 10000);
        try {
            if (owner != null) {
                assertSame(owner, dialog.getOwner());
            }
            // The first tabbed pane found is taken as the dialog's tabs.
            return Gui.find(dialog, JTabbedPane.class, t -> true).orElseThrow().getSelectedIndex();
        } finally {
            // Cancelling in finally closes the dialog even if an assertion failed, so the caller
            // can finish; the task still returns true after a cancel.
            Gui.click(dialog, "Cancel");
            caller.join(10000);
            assertEquals(true, result.get());
        }
    }
}
