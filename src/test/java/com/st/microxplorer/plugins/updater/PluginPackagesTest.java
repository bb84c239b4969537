/*
 * Prepares, once for the class, a served copy of the sample content with a patched definitions
 * archive and control flags, an updater.ini and a host package.xml under the user's home, an
 * appender that captures error log messages, and a filtered System.out and piped System.in. It
 * then starts Updater.main and drives the plug-in in three ways: task numbers through
 * getSpecificTask, swmgr commands typed into the pipe, and dialog buttons pressed through Gui.
 * type waits for the next OK, FAILED, Wrong or Unknown line seen on System.out. All tests share
 * the static plug-in, frame, server, repository and the answers, printed and errors collections,
 * so what one test installs or signs in must be undone for the others.
 */
package com.st.microxplorer.plugins.updater;

import static org.junit.jupiter.api.Assertions.*;

import com.st.microxplorer.plugin.IPluginApplicationInformation;
import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;
import com.st.microxplorer.plugin.UserAuthStandIn;
import com.st.microxplorer.updateserver.SampleContent;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The plug-in run alone through the host stand-in against the server stand-in's sample content
 * (a Manifest and a Denied flag added): its tasks on firmware packages, databases, third-party
 * packs, URL downloads and the data refresh, the repository integrity check, and the
 * swmgr install, remove, refresh and getSelectedDB commands. The host has database DB.6.0.130.
 */
class PluginPackagesTest {

    /**
     * All files the plug-in reads and writes under .stm32cubemx live below this folder, and clean
     * deletes that folder before and after the class.
     */
    static final Path HOME = Paths.get(System.getProperty("user.home"));
    static final String FW = "STM32Cube FW_F4 V1.26.0";
    /**
     * Vendor.Name.Version form, as taken by the pack tasks and swmgr commands below; the served
     * pack file is named after it.
     */
    static final String PACK = "ExampleVendor.DemoPack.1.1.0";

    @TempDir
    static Path dir;

    static Path site;
    static Path repository;
    static HttpServer server;
    static PipedOutputStream keyboard;
    static PrintStream stdout;
    /**
     * Filled only by the System.out filter below and drained by type; a reply nobody polls stays
     * queued and would be taken as the answer to the next command.
     */
    static final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    /**
     * Every complete output line, including those that are not replies, so tests can look for
     * messages such as the login prompt.
     */
    static final List<String> printed = new CopyOnWriteArrayList<>();
    static final List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * The true argument makes the appender ignore exceptions; append keeps only the formatted
     * message text, which tests match exactly, trailing spaces included.
     */
    static final AbstractAppender ERRORS = new AbstractAppender("PluginPackagesTest", null, null, true, Property.EMPTY_ARRAY) {
        @Override
        public void append(LogEvent event) {
            errors.add(event.getMessage().getFormattedMessage());
        }
    };
    static PluginView plugin;
    static JFrame frame;

    @BeforeAll
    static void runThePluginAlone() throws Exception {
        // Removes what an earlier run left, so the plug-in starts with only the ini and
        // package.xml written below.
        clean();
        SampleContent.write(dir.resolve("served"));
        site = dir.resolve("served/updater");
        rewriteZipEntry(site.resolve("updaters.zip"), "STMUpdaterDefinitions.xml", "<FirmwareRelease Release=\"FW.F4.1.27.0\"/>",
                "<Manifest Family=\"F4\" Release=\"FW.F4.1.27.0\"/><FirmwareRelease Release=\"FW.F4.1.27.0\"/>");
        Path flags = site.resolve("PacksControlFlags.xml");
        // Adds a Denied flag for DemoPack 1.0.0 only; the status of 1.1.0 read through task 46 is
        // expected to say denied false.
        Files.writeString(flags, Files.readString(flags).replace("</PacksControlFlags>",
                "<Pack Vendor=\"ExampleVendor\" Name=\"DemoPack\" Version=\"1.0.0\"><Flag Name=\"Denied\"/></Pack></PacksControlFlags>"));
        server = TestServer.start(dir.resolve("served"));
        repository = dir.resolve("repository");
        // The repository path goes through slashed, so it gets forward slashes and a trailing
        // slash, the same form the asserts on tasks 23 and 24 expect.
        Files.writeString(Files.createDirectories(HOME.resolve(".stm32cubemx/plugins/updater")).resolve("updater.ini"),
                "[Path]\nRepositoryPath=" + slashed(repository) + "\n[Proxy]\nType=0\n");
        // Gives the host its database release DB.6.0.130, which task 7 falls back to and
        // dbAccessor reports.
        Files.writeString(Files.createDirectories(HOME.resolve(".stm32cubemx/db")).resolve("package.xml"),
                "<?xml version=\"1.0\"?><Package><category>DataBase</category><PackDescription Release=\"DB.6.0.130\"/></Package>");

        ERRORS.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().addAppender(ERRORS, Level.ERROR, null);
        // updateLoggers pushes the changed configuration to the loggers that already exist;
        // without it those loggers would not reach the new appender.
        context.updateLoggers();

        // the host stand-in reads the commands on System.in; the answers and the login message come on System.out
        stdout = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            final ByteArrayOutputStream line = new ByteArrayOutputStream();

            // synchronized because several threads print; bytes are buffered until a newline, so
            // only whole lines are decoded and recorded, and a multi-byte UTF-8 character is never
            // split.
            @Override
            public synchronized void write(int b) {
                stdout.write(b);
                if (b != '\n') {
                    line.write(b);
                    return;
                }
                String text = line.toString(StandardCharsets.UTF_8);
                line.reset();
                printed.add(text);
                // Only lines starting with one of these words count as replies to a typed command;
                // any other line goes only to printed.
                if (text.matches("(OK|FAILED|Wrong|Unknown).*")) {
                    answers.add(text);
                }
            }
        }, true));
        PipedInputStream in = new PipedInputStream();
        keyboard = new PipedOutputStream(in);
        InputStream stdin = System.in;
        // System.in is restored as soon as main returns, so typed commands reach the plug-in only
        // if main has already taken the pipe by then.
        System.setIn(in);
        try {
            Updater.main(new String[0]);
        } finally {
            System.setIn(stdin);
        }
        plugin = PluginManage.getPlugin("Updater");
        // the showing one: the frames of the classes run before are only disposed
        frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && "Updater".equals(f.getTitle()))
                .findFirst().orElseThrow();
        // The plug-in must stop being busy, within 20 s, before the first task call.
        assertTrue(Gui.waitFor(() -> !plugin.isBusy(), 20000));
        // the host's refresh: the lists of the server
        assertEquals(10, task(44, false));
    }

    @AfterAll
    static void stop() throws Exception {
        // Closing the writer gives the reading side end of stream before the frame and server go
        // away.
        keyboard.close();
        frame.dispose();
        server.stop(0);
        // System.out is put back before the appender is removed and the home folder deleted, so
        // later classes print to the real stream.
        System.setOut(stdout);
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getRootLogger().removeAppender(ERRORS.getName());
        context.updateLoggers();
        clean();
    }

    static void clean() {
        FileUtils.deleteQuietly(HOME.resolve(".stm32cubemx").toFile());
    }

    static String slashed(Path path) {
        // For example C:\tmp\repo becomes C:/tmp/repo/, the form of the paths the plug-in returns
        // and the asserts compare against.
        return path.toString().replace('\\', '/') + "/";
    }

    /**
     * Rebuilds the whole archive in memory with the text replaced only in the named entry, then
     * writes it over the same file; entries keep their names but no other metadata, and a missing
     * name leaves the content as it was.
     */
    static void rewriteZipEntry(Path zip, String name, String text, String replacement) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip)); ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                byte[] content = in.readAllBytes();
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(!entry.getName().equals(name) ? content
                        : new String(content, StandardCharsets.UTF_8).replace(text, replacement).getBytes(StandardCharsets.UTF_8));
            }
        }
        // Written only after the try block has closed both streams, so the new archive is complete
        // and the source file is no longer open.
        Files.write(zip, bytes.toByteArray());
    }

    /**
     * The Object comes back as the plug-in gives it; asserts compare it with equals, so Integer,
     * String and List results must match in type too.
     */
    static Object task(int task, Object parameter) {
        return plugin.getSpecificTask(task, parameter);
    }

    /**
     * Gives an ArrayList: the same items passed as Arrays.asList or List.of get 9 in
     * wrongParametersGetNine.
     */
    static ArrayList<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** Types a command (always from the test thread: a pipe breaks once its writer thread ends). */
    static String type(String line) throws Exception {
        return type(line, false);
    }

    static String type(String line, boolean acceptLicence) throws Exception {
        // Only one command may be pending at a time, since the reply is simply the next one in
        // answers.
        keyboard.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        keyboard.flush();
        if (acceptLicence) {
            // The licence dialog is answered on this thread before the reply is awaited, because
            // the command does not answer until the dialog is done.
            acceptLicence();
        }
        String answer = answers.poll(30, TimeUnit.SECONDS);
        assertNotNull(answer, "no answer to " + line);
        return answer;
    }

    static void acceptLicence() throws Exception {
        // Both clicks run through invokeAndWait, and the button texts must match exactly, or an
        // AssertionError names the missing button.
        Window licence = Gui.window("Licensing Agreement", 20000);
        Gui.click(licence, "I have read, and I agree to the terms of this license agreement");
        Gui.click(licence, "Finish");
    }

    /** Runs the call, accepting the licence in the dialog that it opens. */
    static Object accepting(Callable<Object> call) throws Exception {
        // The call runs on a thread of its own because the task blocks until its licence dialog is
        // answered, which this thread does; any exception of the call comes out of get wrapped in
        // an ExecutionException.
        FutureTask<Object> future = new FutureTask<>(call);
        new Thread(future, "licence-caller").start();
        acceptLicence();
        return future.get(30, TimeUnit.SECONDS);
    }

    /** @return the database path and version that the plug-in told the host's DB accessor */
    static List<Object> dbAccessor() throws Exception {
        // Reads private fields by name, so renaming applicationInformation, selectedDataBasePath
        // or dataBaseVersion breaks this with NoSuchFieldException; values come back in the order
        // path, version.
        Field information = PluginView.class.getDeclaredField("applicationInformation");
        information.setAccessible(true);
        Object accessor = ((IPluginApplicationInformation) information.get(plugin)).getPluginDBAccessor();
        List<Object> values = new ArrayList<>();
        for (String name : new String[] {"selectedDataBasePath", "dataBaseVersion"}) {
            Field field = accessor.getClass().getDeclaredField(name);
            field.setAccessible(true);
            values.add(field.get(accessor));
        }
        return values;
    }

    @Test
    void task12DownloadsTheGivenFilesIntoTheFolderAndTellsWhichOneIsMissing() throws Exception {
        Path folder = dir.resolve("downloads");
        // Each file is a list of its URL and, optionally, a file name; the first is saved as
        // flags.xml, the second has no name given.
        FutureTask<Object> download = new FutureTask<>(() -> task(12, list(true, false, 0, folder.toString(),
                List.of(List.of(TestServer.url("updater/PacksControlFlags.xml"), "flags.xml"),
                        List.of(TestServer.url("updater/missing.zip"))))));
        // Run on its own thread because the task shows a modal problem dialog for the missing file
        // and waits for its OK.
        new Thread(download, "task-12").start();
        Gui.click(Gui.window("Problem during Download and/or Unzip of selected Files", 20000), "OK");
        assertEquals(List.of(0, 1, 0), download.get(30, TimeUnit.SECONDS));
        assertEquals(Files.readString(site.resolve("PacksControlFlags.xml")), Files.readString(folder.resolve("flags.xml")));
        assertFalse(Files.exists(folder.resolve("missing.zip")));
        assertFalse(plugin.isBusy());

        // Cancel while the first file comes: it and the files after it are stopped by the user
        server.createContext("/slow/", exchange -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("slow".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        FutureTask<Object> stopped = new FutureTask<>(() -> task(12, list(true, false, 0, folder.toString(),
                List.of(List.of(TestServer.url("slow/a.txt")), List.of(TestServer.url("updater/PacksControlFlags.xml"))))));
        new Thread(stopped, "task-12-stopped").start();
        Window progress = Gui.window("Downloading selected software packages", 20000);
        // Waits for Cancel to be enabled first, because doClick on a disabled button fires no
        // action.
        assertTrue(Gui.waitFor(() -> Gui.find(progress, AbstractButton.class,
                button -> "Cancel".equals(button.getText()) && button.isEnabled()).isPresent(), 5000));
        Gui.click(progress, "Cancel");
        assertEquals(List.of(0, 10, 10), stopped.get(30, TimeUnit.SECONDS));
    }

    @Test
    void task12OverwritesAFilePresentByItsModeAndUnzipsOnRequest() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("modes"));
        Path file = folder.resolve("PacksControlFlags.xml");
        String served = Files.readString(site.resolve("PacksControlFlags.xml"));
        List<List<String>> flags = List.of(List.of(TestServer.url("updater/PacksControlFlags.xml")));
        // The third item decides what happens to a file already there: with 2 old stays; with 1
        // old, of another size, is replaced but a file of the served size stays; with 0 it is
        // replaced.
        Files.writeString(file, "old");
        assertEquals(List.of(1), task(12, list(false, false, 2, folder.toString(), flags)));
        assertEquals("old", Files.readString(file));
        assertEquals(List.of(1), task(12, list(false, false, 1, folder.toString(), flags)));
        assertEquals(served, Files.readString(file));
        // As many characters as the served file, which gives the same byte size as long as the
        // served file is ASCII.
        String sameSize = "x".repeat(served.length());
        Files.writeString(file, sameSize);
        assertEquals(List.of(1), task(12, list(false, false, 1, folder.toString(), flags)));
        assertEquals(sameSize, Files.readString(file));
        assertEquals(List.of(1), task(12, list(false, false, 0, folder.toString(), flags)));
        assertEquals(served, Files.readString(file));

        // With the second flag set the downloaded archive is also unzipped into the folder, which
        // yields db/package.xml.
        assertEquals(List.of(1), task(12, list(false, true, 0, folder.toString(),
                List.of(List.of(TestServer.url("updater/databases/stm32cube_db_v60120.zip"))))));
        assertTrue(Files.isRegularFile(folder.resolve("db/package.xml")));
    }

    @Test
    void task7SelectsTheDatabaseOfAFirmwareAndTellsTheHost() throws Exception {
        String firmware = "STM32Cube FW_F4 V1.27.0";
        // a database not installed: the host's own one, which supports the firmware
        assertEquals(List.of(4, "DB.6.0.130"), task(7, list(firmware, "DB.6.0.999", "")));
        assertEquals(List.of("", "DB.6.0.130"), dbAccessor());
        // downloaded unless a firmware install brought it
        assertEquals(true, task(10, "DB.6.0.120"));
        assertEquals(List.of(1, "DB.6.0.120"), task(7, list(firmware, "DB.6.0.120", "")));
        // The installed database sits under plugins/updater/db/<release>, with slashed's forward
        // slashes and trailing slash.
        String installed = slashed(HOME.resolve(".stm32cubemx/plugins/updater/db/DB.6.0.120"));
        assertEquals(List.of(installed, "DB.6.0.120"), dbAccessor());
        assertTrue(Files.isRegularFile(Paths.get(installed, "db/package.xml")));
        assertEquals("DB.6.0.120", task(9, null));
        // False while a database other than the host's is selected; it turns true again once an
        // empty firmware restores the default.
        assertEquals(false, task(11, null));
        assertEquals("OK: swmgr getSelectedDB", type("swmgr getSelectedDB"));
        // the firmware manifest of the selected database
        assertEquals("FW.F4.1.27.0", task(33, "F4"));
        assertEquals("1.27.0", task(34, "F4"));
        assertEquals(firmware, task(35, "F4"));
        // Task 36 with the family and the host's database gives an empty string.
        assertEquals("", task(36, list("F4", "DB.6.0.130")));

        // an unknown firmware selects nothing and the host keeps its database
        assertEquals(List.of(0, ""), task(7, list("STM32Cube FW_L4 V1.0.0", "DB.6.0.999", "")));
        assertEquals(List.of(installed, "DB.6.0.120"), dbAccessor());
        // no firmware: back to the default database
        assertEquals(List.of(1, "DB.6.0.130"), task(7, list("", "", "")));
        assertEquals(List.of("", "DB.6.0.130"), dbAccessor());
        assertEquals(true, task(11, null));
    }

    @Test
    void firmwareTasksAnswerFromTheListsAndTask5InstallsAPackageByName() throws Exception {
        // Task 1 lists every F4 firmware of the served lists, and an empty list for a family the
        // lists do not have.
        assertEquals(List.of("STM32Cube FW_F4 V1.27.0", "STM32Cube FW_F4 V1.27.1", FW), task(1, "F4"));
        assertEquals(List.of(), task(1, "L4"));
        assertEquals(1, task(4, FW));
        assertEquals(0, task(4, "STM32Cube FW_L4 V1.0.0"));
        // The short form "F4 1.26.0" is accepted too and gives its own state value, 3.
        assertEquals(3, task(4, "F4 1.26.0"));
        assertEquals("STM32Cube_FW_F4_V1.26.0", task(13, FW));
        // The second value is the byte size of the served firmware archive.
        assertEquals(List.of(10, Files.size(site.resolve("stm32cube_fw_f4_v1260.zip"))), task(41, FW));
        assertEquals(List.of(0), task(41, "STM32Cube FW_L4 V1.0.0"));

        // Task 5 opens a licence dialog and blocks until it is answered, hence accepting.
        assertEquals(true, accepting(() -> task(5, FW)));
        assertTrue(Files.isRegularFile(repository.resolve("STM32Cube_FW_F4_V1.26.0/Drivers/README.txt")));
        assertEquals(6, task(4, FW));
        assertEquals(6, task(45, FW));
        // Task 2 gives HTML labels, the installed firmware in bold.
        assertTrue(((List<?>) task(2, "F4")).containsAll(List.of("<html><b>" + FW + "</b></html>",
                "<html>STM32Cube FW_F4 V1.27.0</html>")));

        // swmgr remove takes the lowercase stm32cube_f4_1.26.0 form of the firmware; removing it a
        // second time fails since nothing is left.
        assertEquals("OK: swmgr remove", type("swmgr remove stm32cube_f4_1.26.0"));
        assertFalse(Files.exists(repository.resolve("STM32Cube_FW_F4_V1.26.0")));
        assertEquals(1, task(4, FW));
        assertEquals("FAILED: swmgr remove", type("swmgr remove stm32cube_f4_1.26.0"));
    }

    @Test
    void thirdPartyTasksAnswerFromTheListsAndTheControlFlagsAndTask25InstallsAPack() throws Exception {
        String older = "ExampleVendor.DemoPack.1.0.0";
        assertTrue(((List<?>) task(22, false)).containsAll(List.of(PACK, older)));
        assertEquals(1, task(21, PACK));
        assertEquals(List.of(older), task(26, list(PACK, older)));
        // Each name maps to a label; a pack the lists do not know maps to an empty string.
        assertEquals(Map.of(PACK, "1.0", "Other.Pack.1.0.0", ""), task(27, list(PACK, "Other.Pack.1.0.0")));
        assertEquals(10, task(38, PACK));
        assertEquals(23, task(38, "Other.Pack.1.0.0"));
        assertEquals(List.of(10, Files.size(site.resolve("packs/" + PACK + ".pack"))), task(42, PACK));
        assertEquals(slashed(repository) + "Packs/", task(23, null));
        // A pack's folder is Packs/Vendor/Name/Version/ below the repository.
        assertEquals(slashed(repository) + "Packs/ExampleVendor/DemoPack/1.1.0/", task(24, PACK));

        assertEquals(10, accepting(() -> task(25, PACK)));
        Path pdsc = repository.resolve("Packs/ExampleVendor/DemoPack/1.1.0/ExampleVendor.DemoPack.pdsc");
        assertTrue(Files.isRegularFile(pdsc));
        assertEquals(6, task(21, PACK));
        assertTrue(((List<?>) task(22, true)).contains(PACK));
        Map<?, ?> status = (Map<?, ?>) ((Map<?, ?>) task(46, null)).get(PACK);
        // Every status value is a string; the pdsc path goes through Paths.get so the comparison
        // does not depend on separators.
        assertEquals(List.of("true", "1.0", "false", pdsc.toString()), Arrays.asList(status.get("installed"),
                status.get("label"), status.get("denied"), Paths.get((String) status.get("pdscpath")).toString()));
        // Removed again so the pack is absent for other tests; swmgrInstallNeedsTheSignIn expects
        // task 21 to give 1 at its start.
        assertEquals("OK: swmgr remove", type("swmgr remove " + PACK));
    }

    @Test
    void integrityCheckOfARepositoryRecordsAnInstalledPackTheListsDoNotKnowAndSwmgrRemovesIt() throws Exception {
        Path other = dir.resolve("otherRepository");
        // A minimal pdsc of a pack that the served lists do not contain.
        Files.writeString(Files.createDirectories(other.resolve("Packs/Acme/Thing/1.0.0")).resolve("Acme.Thing.pdsc"),
                "<?xml version=\"1.0\"?><package schemaVersion=\"1.4\"><vendor>Acme</vendor><name>Thing</name>"
                        + "<description>Thing</description><url>http://127.0.0.1/</url>"
                        + "<releases><release version=\"1.0.0\">First</release></releases></package>");
        // a new repository is checked as the one of the start
        assertEquals(10, task(39, other.toString()));
        // The finally block switches back to the shared repository even when an assertion fails,
        // so other tests keep using it.
        try {
            assertTrue(Files.isRegularFile(HOME.resolve(".stm32cubemx/thirdparties/pdsc/Acme.Thing.1.0.0.pdsc")));
            // The integrity check copies the pdsc under its Vendor.Name.Version name and records
            // the pack with Status Manual.
            assertTrue(Files.readString(HOME.resolve(".stm32cubemx/thirdparties/db/updaterThirdParties.xml")).matches(
                    "(?s).*<ThirdParty Name=\"Thing\" Vendor=\"Acme\">\\s*<PackDescription Release=\"1.0.0\"[^>]*Status=\"Manual\".*"));
            assertEquals(8, task(21, "Acme.Thing.1.0.0"));

            assertEquals("OK: swmgr remove", type("swmgr remove Acme.Thing.1.0.0"));
            assertFalse(Files.exists(other.resolve("Packs/Acme/Thing/1.0.0")));
            // A name without a version is rejected and logs "Invalid name parameter " with its
            // trailing space.
            assertEquals("FAILED: swmgr remove", type("swmgr remove Acme.Thing"));
            assertTrue(errors.contains("Invalid name parameter "));
        } finally {
            assertEquals(10, task(39, repository.toString()));
        }
    }

    @Test
    void swmgrInstallNeedsTheSignInThenTakesAFileAPackOrAFirmwareName() throws Exception {
        Path file = site.resolve("packs/" + PACK + ".pack");
        Path installed = repository.resolve("Packs/ExampleVendor/DemoPack/1.1.0");
        // Not signed in: the command fails and the login message is printed, which is not a reply
        // and so lands only in printed.
        assertEquals("FAILED: swmgr install", type("swmgr install " + file + " ask"));
        assertTrue(printed.stream().anyMatch(line -> line.startsWith("This download action requires prior login.")));
        assertEquals(1, task(21, PACK));

        // The cast fails unless the UserAuth plug-in is a UserAuthStandIn.
        UserAuthStandIn userAuth = (UserAuthStandIn) PluginManage.getPlugin("UserAuth");
        userAuth.setSignedIn(true);
        try {
            // With MX_LIC_ACCEPT set to true the accept mode is not tried, so this check runs only
            // without it.
            if (!"true".equalsIgnoreCase(System.getenv("MX_LIC_ACCEPT"))) {
                assertEquals("FAILED: swmgr install", type("swmgr install " + file + " accept"));
                assertTrue(errors.contains("Invalid license mode."));
            }
            // Cleared so the checks below see only messages logged by the following commands.
            errors.clear();
            // the names parsed, the licence refused: nothing installed
            assertEquals("FAILED: swmgr install", type("swmgr install stm32cube_f4_1.27.0 deny"));
            assertEquals("FAILED: swmgr install", type("swmgr install " + PACK + " deny"));
            // Firmware and pack names are parsed without a name error; only Foo produces one.
            assertFalse(errors.contains("Invalid name parameter "));
            assertEquals("FAILED: swmgr install", type("swmgr install Foo ask"));
            assertTrue(errors.contains("Invalid name parameter "));
            assertFalse(Files.exists(repository.resolve("STM32Cube_FW_F4_V1.27.1")));
            assertEquals(1, task(21, PACK));

            assertEquals("OK: swmgr install", type("swmgr install " + file + " ask", true));
            assertTrue(Files.isRegularFile(installed.resolve("ExampleVendor.DemoPack.pdsc")));
            assertEquals(6, task(21, PACK));
            assertEquals("OK: swmgr remove", type("swmgr remove " + PACK));
            assertFalse(Files.exists(installed));
        } finally {
            // Signing out in finally leaves other tests, and this test's first command, with no
            // sign-in.
            userAuth.setSignedIn(false);
        }
    }

    @Test
    void refreshDataFromTheHostMenuOrTheCommandAndItsDueByTheInterval() throws Exception {
        Path definitions = HOME.resolve(".stm32cubemx/plugins/updater/STMUpdaterDefinitions.xml");
        // Deleted so that its re-creation proves a refresh ran.
        Files.delete(definitions);
        JMenuItem refresh = null;
        // Searches every menu; if no item says Refresh Data, refresh stays null and the click
        // below throws a NullPointerException.
        for (int index = 0; index < frame.getJMenuBar().getMenuCount(); index++) {
            for (Component item : ((JMenu) frame.getJMenuBar().getMenu(index)).getMenuComponents()) {
                if (item instanceof JMenuItem menuItem && "Refresh Data".equals(menuItem.getText())) {
                    refresh = menuItem;
                }
            }
        }
        // the host's action runs task 44 on the event thread
        SwingUtilities.invokeAndWait(refresh::doClick);
        assertTrue(Files.isRegularFile(definitions));
        Files.delete(definitions);
        assertEquals("OK: swmgr refresh", type("swmgr refresh"));
        assertTrue(Files.isRegularFile(definitions));

        // due when on and its interval (3 days) has elapsed
        long day = 24 * 3600 * 1000L;
        assertEquals(10, task(32, 2));
        assertEquals(2, task(16, null));
        // Two days ago is under the 3-day interval, so task 19 says false; three days and a minute
        // ago is past it, the extra minute keeping the date past the boundary while the test runs.
        assertEquals(true, task(20, new Date(System.currentTimeMillis() - 2 * day)));
        assertEquals(false, task(19, null));
        assertEquals(true, task(20, new Date(System.currentTimeMillis() - 3 * day - 60000)));
        assertEquals(true, task(19, null));
        assertEquals(10, task(32, 0));
        assertEquals(false, task(19, null));
        // 3 is refused with 9 and the interval stays as set by the 0 before, as task 16 shows.
        assertEquals(9, task(32, 3));
        assertEquals(0, task(16, null));
    }

    @Test
    void wrongParametersGetNine() throws Exception {
        // The same items as Arrays.asList, not an ArrayList, get 9 and an empty string, as does a
        // list with one item too few.
        assertEquals(List.of(9, ""), task(7, Arrays.asList(FW, "DB.6.0.120", "")));
        assertEquals(List.of(9, ""), task(7, list(FW, "DB.6.0.120")));
        assertEquals(List.of(9), task(12, list(false, false, 0, dir.toString())));
        // Task 20 wants a Date; a String gives false rather than 9.
        assertEquals(false, task(20, "today"));
        for (Object[] wrong : new Object[][] {{21, 5}, {21, "NoVersion"}, {22, "true"}, {25, 5}, {25, "Foo"},
            {26, List.of(PACK)}, {27, Arrays.asList(PACK)}, {32, "1"}, {33, 5}, {34, 5}, {35, 5}, {36, list("F4")},
            {38, 5}, {38, "Foo"}, {44, "true"}, {45, 5}}) {
            // The message names the task and parameter of a failing pair.
            assertEquals(9, task((Integer) wrong[0], wrong[1]), "task " + wrong[0] + " " + wrong[1]);
        }
        assertEquals(List.of(9), task(41, 5));
        assertEquals(List.of(9), task(42, 5));
        assertEquals(List.of(9), task(42, "Foo"));
        // Task 24 answers an unknown pack with an empty string rather than 9.
        assertEquals("", task(24, "Foo"));
    }
}
