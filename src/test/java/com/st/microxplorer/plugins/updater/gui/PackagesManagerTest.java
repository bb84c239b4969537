/*
 * Runs the whole packages manager dialog end to end. Setup points user.home at a temporary folder,
 * serves sample content over a local HTTP server, registers the Updater plug-in with the host's
 * debug view, and opens the manager from the Updater frame's menu. All five tests share that one
 * dialog, server, repository and sign-in state, and run in @Order: each starts from what the
 * previous one left, through refresh, install behind the sign-in gate, local import with refused
 * drops, removal, and user URLs. The helpers act on the Swing tree as a user would, reading rows
 * from the table renderers and finding dialogs by title, while waitIdle keeps each step in step
 * with the dialog's background jobs.
 */
package com.st.microxplorer.plugins.updater.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.UserAuthStandIn;
import com.st.microxplorer.plugins.updater.Gui;
import com.st.microxplorer.plugins.updater.TestServer;
import com.st.microxplorer.plugins.updater.Updater;
import com.st.microxplorer.updateserver.SampleContent;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The packages manager of the plug-in run alone (host stand-in), opened from its menu, against
 * the server stand-in: one user session, a job a test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PackagesManagerTest {

    /**
     * Tab titles and row names exactly as the dialog shows them; the version names are the bold
     * part of a row.
     */
    private static final String MCU_TAB = "STM32Cube MCU Packages";
    private static final String FW_126 = "STM32Cube FW_F4 V1.26.0";
    private static final String DEMO_110 = "ExampleVendor.DemoPack.1.1.0";

    @TempDir
    static Path dir;

    /**
     * The original user.home, put back in close.
     */
    static String userHome;
    static HttpServer server;
    static Path served;
    static Path repository;
    static Window manager;

    @BeforeAll
    static void openTheManagerFromThePluginMenu() throws Exception {
        // java.util.prefs keeps the user.home of its first use: not the temporary one
        Preferences.userRoot();
        userHome = System.getProperty("user.home");
        Path home = dir.resolve("home");
        System.setProperty("user.home", home.toString());
        // Installs land here: MCU packages as folders named after their release, third-party packs
        // under Packs/Vendor/Name/version.
        repository = home.resolve("STM32Cube/Repository");
        served = dir.resolve("served");
        SampleContent.write(served);
        Path flags = served.resolve("updater/PacksControlFlags.xml");
        // Adds a Denied flag for MyVendor.Denied with no version attribute, which test 3 relies on
        // when it drops that pack.
        Files.writeString(flags, Files.readString(flags).replace("</PacksControlFlags>",
                "<Pack Vendor=\"MyVendor\" Name=\"Denied\"><Flag Name=\"Denied\"/></Pack></PacksControlFlags>"));
        server = TestServer.start(served);
        // the host's installed database, which lists the F4 packages of the server
        Files.writeString(Files.createDirectories(home.resolve(".stm32cubemx/db")).resolve("package.xml"),
                "<Package><vendor>STMicroelectronics</vendor><category>DataBase</category>"
                        + "<PackDescription Release=\"DB.6.0.120\"/></Package>");

        Updater plugin = new Updater();
        // the host's command loop reads System.in: an empty one ends it at once
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            PluginManage.addDebugPluginView(plugin);
        } finally {
            // System.in is restored even if adding the plug-in throws.
            System.setIn(in);
        }
        // The plug-in must become idle within 30 seconds before the menu is used.
        assertTrue(Gui.waitFor(() -> !plugin.isBusy(), 30000));
        assertEquals(10, plugin.getSpecificTask(31, false));
        // The only frame used is the showing one titled "Updater"; orElseThrow fails setup when it
        // is missing.
        JMenuBar menuBar = ((JFrame) Arrays.stream(Frame.getFrames())
                .filter(f -> f.isShowing() && "Updater".equals(f.getTitle())).findFirst().orElseThrow()).getJMenuBar();
        for (int menu = 0; menu < menuBar.getMenuCount(); menu++) {
            for (Component item : menuBar.getMenu(menu).getMenuComponents()) {
                // The menu text must match exactly, trailing space included; doClick is queued on
                // the event thread, which leaves this thread free to wait for the manager window.
                if (item instanceof JMenuItem menuItem && "Manage embedded software packages ".equals(menuItem.getText())) {
                    SwingUtilities.invokeLater(menuItem::doClick);
                }
            }
        }
        manager = Gui.window("Embedded Software Packages Manager", 30000);
        // The manager counts as ready only when its tabs and its Close button are enabled.
        assertTrue(Gui.waitFor(() -> tabs().isEnabled() && button("Close").isEnabled(), 30000));
    }

    @AfterAll
    static void close() throws Exception {
        ((UserAuthStandIn) PluginManage.getPlugin("UserAuth")).setSignedIn(false);
        // manager is null when setup failed before the window appeared.
        if (manager != null) {
            Gui.click(manager, "Close");
        }
        // Disposes every leftover window, open dialogs included, before the server stops and
        // user.home is restored.
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
        server.stop(0);
        System.setProperty("user.home", userHome);
    }

    @Test
    @Order(1)
    void theTabsListTheServerPackagesAndRefreshDownloadsTheListsAgain() throws Exception {
        // The comparison is against an ordered list, so the server's two F4 versions must appear
        // newest first.
        assertEquals(List.of("STM32Cube FW_F4 V1.27.1 Not Installed", FW_126 + " Not Installed"), rows(MCU_TAB));
        assertEquals(List.of(DEMO_110 + " Not Installed", "ExampleVendor.DemoPack.1.0.0 Not Installed"),
                rows("ExampleVendor"));

        // the vendor publishes 1.2.0
        Path packs = served.resolve("updater/packs");
        // Publishes 1.2.0 by copying the 1.1.0 archive, adding a release at the top of the pdsc,
        // and replacing every "1.1.0" in the vendor index with "1.2.0".
        Files.copy(packs.resolve("ExampleVendor.DemoPack.1.1.0.pack"), packs.resolve("ExampleVendor.DemoPack.1.2.0.pack"));
        replace(packs.resolve("ExampleVendor.DemoPack.pdsc"), "<releases>", "<releases><release version=\"1.2.0\">Third.</release>");
        replace(served.resolve("updater/index/ExampleVendor.pidx"), "1.1.0", "1.2.0");
        Gui.click(manager, "Refresh");
        waitIdle();
        // After the refresh, the new version heads the vendor's rows.
        assertEquals("ExampleVendor.DemoPack.1.2.0 Not Installed", rows("ExampleVendor").get(0));
    }

    @Test
    @Order(2)
    void theSignInGateStopsAnMcuPackageAThirdPartyPackInstallsAndSignedInTheMcuPackageToo() throws Exception {
        UserAuthStandIn userAuth = (UserAuthStandIn) PluginManage.getPlugin("UserAuth");
        select(MCU_TAB, FW_126);
        // Signed out, clicking Install on an MCU package starts nothing; it only puts a warning
        // icon on the button.
        Gui.click(manager, "Install");
        JButton install = button("Install");
        assertNotNull(install.getIcon(), "sign-in warning");
        assertTrue(install.isEnabled() && tabs().isEnabled(), "no install started");

        select(MCU_TAB, FW_126);
        select("ExampleVendor", DEMO_110);
        Gui.click(manager, "Install");
        // The install goes ahead only once the licence is accepted, and acceptLicence then waits
        // until the job is over.
        acceptLicence();
        // Third-party packs are unpacked under Packs/Vendor/Name/version together with their pdsc.
        assertTrue(Files.isRegularFile(repository.resolve("Packs/ExampleVendor/DemoPack/1.1.0/ExampleVendor.DemoPack.pdsc")));
        assertTrue(rows("ExampleVendor").contains(DEMO_110 + " Installed"));

        try {
            // Sign-in is turned off again in finally, so a failure here leaves later tests and
            // close signed out.
            userAuth.setSignedIn(true);
            select(MCU_TAB, FW_126);
            Gui.click(manager, "Install");
            acceptLicence();
        } finally {
            userAuth.setSignedIn(false);
        }
        // The MCU package folder is named after its release with underscores.
        assertTrue(Files.isRegularFile(repository.resolve("STM32Cube_FW_F4_V1.26.0/package.xml")));
        assertTrue(rows(MCU_TAB).contains(FW_126 + " Installed"));
    }

    @Test
    @Order(3)
    void aPackOfOneselfIsImportedAndOtherFilesAreRefusedWithTheirMessages() throws Exception {
        Path files = Files.createDirectories(dir.resolve("files"));
        Path pack = pack(files, "MyVendor", "MyPack");
        // The chooser is found afterwards by its title, waiting up to 20 seconds.
        Gui.clickLater(manager, "From Local ...");
        Window chooser = dialog("Select a STM32Cube Package File", w -> true);
        JFileChooser fileChooser = Gui.find((Container) chooser, JFileChooser.class, c -> true).orElseThrow();
        // Both the selection and the approval run on the event thread, as Swing components
        // require.
        SwingUtilities.invokeAndWait(() -> {
            fileChooser.setSelectedFile(pack.toFile());
            fileChooser.approveSelection();
        });
        waitIdle();
        assertTrue(Files.isRegularFile(repository.resolve("Packs/MyVendor/MyPack/1.0.0/MyVendor.MyPack.pdsc")));
        assertEquals(List.of("MyVendor.MyPack.1.0.0 Installed"), rows("MyVendor"));

        // Dropping the pack that was just imported is refused, because that version is already in
        // the repository.
        assertEquals("This Package version is already available on Current STM32CubeMX Repository.", dropRefused(pack));
        // The messages are compared in full, line breaks and trailing spaces included.
        assertEquals("Invalid file extension.\n Extension must be of type .zip or .pack",
                dropRefused(Files.writeString(files.resolve("notes.txt"), "notes")));
        assertEquals("Invalid file.\n This is not a valid archive ",
                dropRefused(Files.writeString(files.resolve("MyVendor.Broken.1.0.0.pack"), "not a zip")));
        // Refused because of the Denied flag added in setup, and nothing of it reaches the
        // repository.
        assertEquals("This Package is not supported by STM32CubeMX.", dropRefused(pack(files, "MyVendor", "Denied")));
        assertFalse(Files.exists(repository.resolve("Packs/MyVendor/Denied")));
    }

    @Test
    @Order(4)
    void theSelectionIsRemovedAfterConfirmationAndAFolderThatCannotBeDeletedIsReported() throws Exception {
        // Picks the three packages that earlier tests installed: the MCU package and demo pack
        // from test 2, and MyPack from test 3.
        select(MCU_TAB, FW_126);
        select("ExampleVendor", DEMO_110);
        select("MyVendor", "MyVendor.MyPack.1.0.0");
        Gui.clickLater(manager, "Remove");
        Window confirmation = dialog("Packages Manager", w -> true);
        String question = Gui.find((Container) confirmation, JTextArea.class, t -> true).orElseThrow().getText();
        // The question lists each package as " - name (folder)", the folder coming from the
        // repository path.
        assertTrue(question.contains(" - " + DEMO_110 + " (" + repository.resolve("Packs/ExampleVendor/DemoPack/1.1.0") + ")"),
                question);
        // meanwhile another program takes one of the folders away
        Path myPack = repository.resolve("Packs/MyVendor/MyPack/1.0.0");
        // Deepest paths first, so every folder is already empty by the time its own turn comes.
        try (var paths = Files.walk(myPack)) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        Gui.clickLater(confirmation, "Yes");
        Window failure = dialog("Problem during Delete selected Files", w -> true);
        // Only MyPack is reported; the other two are deleted, as the checks below show.
        assertEquals("These packages have problem during Delete : \nMyVendor.MyPack.1.0.0 Some file(s) may be locked by another process\n",
                message(failure));
        Gui.clickLater(failure, "OK");
        waitIdle();
        assertFalse(Files.exists(repository.resolve("STM32Cube_FW_F4_V1.26.0")));
        assertFalse(Files.exists(repository.resolve("Packs/ExampleVendor/DemoPack/1.1.0")));
        assertTrue(rows(MCU_TAB).contains(FW_126 + " Not Installed"));
        assertTrue(rows("ExampleVendor").contains(DEMO_110 + " Not Installed"));
        // MyPack stays listed, now as not installed.
        assertEquals(List.of("MyVendor.MyPack.1.0.0 Not Installed"), rows("MyVendor"));
    }

    @Test
    @Order(5)
    void userUrlsAreCheckedSavedAndTheirVendorTabAppears() throws Exception {
        // Served by the same server as the sample content, so the URLs given below resolve.
        Path user = Files.createDirectories(served.resolve("user"));
        String url = TestServer.url("user/");
        String pdsc = pdsc("Acme", "Widgets", url);
        Files.writeString(user.resolve("Acme.Widgets.pdsc"), pdsc);
        zip(user.resolve("Acme.Widgets.1.0.0.pack"), "Acme.Widgets.pdsc", pdsc);
        // The index lists Widgets 1.0.0 at the user URL; Acme.Broken.pdsc is not XML, and
        // Missing.pidx is never written.
        Files.writeString(user.resolve("Acme.pidx"), "<index schemaVersion=\"1.0.0\"><vendor>Acme</vendor><url>" + url
                + "</url><timestamp>2026-01-01T00:00:00</timestamp><pindex><pdsc url=\"" + url
                + "\" vendor=\"Acme\" name=\"Widgets\" version=\"1.0.0\"/></pindex></index>");
        Files.writeString(user.resolve("Acme.Broken.pdsc"), "not a pack description");

        Window urls = openUrls();
        // Four URLs in turn: a valid index, an invalid pdsc, a file that does not exist, and a
        // valid pdsc.
        for (String file : new String[] {"Acme.pidx", "Acme.Broken.pdsc", "Missing.pidx", "Acme.Widgets.pdsc"}) {
            addUrl(urls, url + file);
        }
        List<String> expected = List.of(url + "Acme.pidx Valid vendor index",
                url + "Acme.Broken.pdsc The specified Pdsc has an unsupported schema.",
                url + "Missing.pidx The specified URL is invalid.", url + "Acme.Widgets.pdsc Valid pdsc file");
        // The wait's result is ignored and the assertion follows, so a mismatch is reported
        // showing both lists.
        Gui.waitFor(() -> urlRows(urls).equals(expected), 10000);
        assertEquals(expected, urlRows(urls));
        Gui.click(urls, "OK");
        waitIdle();
        assertEquals(List.of("Acme.Widgets.1.0.0 Not Installed"), rows("Acme"));
        Path saved = dir.resolve("home/.stm32cubemx/thirdparties/db/userThirdParties.vidx");
        String savedUrls = Files.readString(saved);
        // Only the two valid URLs are saved, one as a pidx entry and one as a pdsc entry.
        assertTrue(savedUrls.contains("<pidx url=\"" + url + "\" vendor=\"Acme\"/>")
                && savedUrls.contains("<pdsc name=\"Widgets\" url=\"" + url + "\" vendor=\"Acme\"/>")
                && !savedUrls.contains("Broken") && !savedUrls.contains("Missing"), savedUrls);

        Window again = openUrls();
        addUrl(again, url + "Other.pidx");
        Gui.clickLater(again, "Cancel");
        // The question shares its title with the URL dialog, so w != again keeps that dialog from
        // being taken for the question.
        Window question = dialog("User Defined Packs Manager", w -> w != again);
        assertTrue(message(question).startsWith("You are about to cancel, all your changes will be lost."));
        Gui.clickLater(question, "Yes");
        assertTrue(Gui.waitFor(() -> !again.isShowing(), 5000));
        // Cancelling after confirmation leaves the saved file byte for byte as it was.
        assertEquals(savedUrls, Files.readString(saved));
    }

    // ------------------------------------------------------------------ the dialog as a user sees it

    /** Waits until the manager has started a job, then until it has shown its result (tabs enabled last). */
    private static void waitIdle() throws Exception {
        // The first wait's result is ignored, because a quick job may already be over before the
        // tabs are seen disabled; the second wait needs the dialog idle and no licence window
        // showing within 30 seconds.
        Gui.waitFor(() -> !tabs().isEnabled(), 2000);
        assertTrue(Gui.waitFor(() -> tabs().isEnabled() && button("Close").isEnabled()
                && Gui.showing("Licensing Agreement").isEmpty(), 30000));
    }

    private static JButton button(String text) {
        // The exact button text is matched; a missing button throws from orElseThrow.
        return Gui.find((Container) manager, JButton.class, b -> text.equals(b.getText())).orElseThrow();
    }

    private static JTabbedPane tabs() {
        return Gui.find((Container) manager, JTabbedPane.class, t -> true).orElseThrow();
    }

    private static JTable table(String tab) {
        JTabbedPane tabs = tabs();
        // indexOfTab gives -1 for an unknown title, and getComponentAt then throws.
        return Gui.find((Container) tabs.getComponentAt(tabs.indexOfTab(tab)), JTable.class, t -> true).orElseThrow();
    }

    /** The versions of the tab, "name state", every group expanded. */
    private static List<String> rows(String tab) throws Exception {
        List<String> rows = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            // Every group is expanded first, so every version has a row; the whole read runs on
            // the event thread.
            Gui.find((Container) manager, JButton.class, b -> "Expand All".equals(b.getToolTipText())).orElseThrow().doClick();
            JTable table = table(tab);
            for (int row = 0; row < table.getRowCount(); row++) {
                // Rows whose column 0 renders as a JLabel are skipped; only the remaining rows
                // count as versions.
                if (table.prepareRenderer(table.getCellRenderer(row, 0), row, 0) instanceof JLabel) {
                    continue;
                }
                String name = ((JLabel) table.prepareRenderer(table.getCellRenderer(row, 1), row, 1)).getText();
                // For example, a column 1 of "<b>ExampleVendor.DemoPack.1.1.0</b>" and a column 3
                // of "Installed" give "ExampleVendor.DemoPack.1.1.0 Installed".
                rows.add(name.substring(name.indexOf("<b>") + 3, name.indexOf("</b>")) + " "
                        + ((JLabel) table.prepareRenderer(table.getCellRenderer(row, 3), row, 3)).getText());
            }
        });
        return rows;
    }

    /** Shows the tab and clicks the check box of a version. */
    private static void select(String tab, String name) throws Exception {
        // Called for its side effect alone: it expands the table so the row exists.
        rows(tab);
        SwingUtilities.invokeAndWait(() -> {
            tabs().setSelectedIndex(tabs().indexOfTab(tab));
            JTable table = table(tab);
            for (int row = 0; row < table.getRowCount(); row++) {
                if (((JLabel) table.prepareRenderer(table.getCellRenderer(row, 1), row, 1)).getText().contains("<b>" + name + "</b>")) {
                    Rectangle cell = table.getCellRect(row, 0, true);
                    // Every row holding that bold name is pressed, not only the first one.
                    table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                            cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
                }
            }
        });
    }

    private static void acceptLicence() throws Exception {
        // The licence window must appear within 20 seconds.
        Window licence = Gui.window("Licensing Agreement", 20000);
        SwingUtilities.invokeAndWait(() -> Gui.find((Container) licence, JRadioButton.class,
                b -> b.getText().startsWith("I have read")).orElseThrow().doClick());
        Gui.clickLater(licence, "Finish");
        waitIdle();
    }

    /** Drops the file on the manager; returns the message of the refusal. */
    private static String dropRefused(Path file) throws Exception {
        // Offers just the file-list flavor, carrying the single file.
        Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
            public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }
            public Object getTransferData(DataFlavor flavor) { return List.of(file.toFile()); }
        };
        SwingUtilities.invokeAndWait(() -> {
            DropTarget target = manager.getDropTarget();
            // getTransferable is overridden so the drop hands over this file list directly rather
            // than asking the drop target context for its data.
            target.drop(new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5),
                    DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
                @Override
                public Transferable getTransferable() {
                    return files;
                }
            });
        });
        // Each call expects a refusal; a drop that is accepted fails here after 20 seconds with
        // "no dialog".
        Window refusal = dialog("Problem during load of selected File", w -> true);
        String message = message(refusal);
        Gui.clickLater(refusal, "OK");
        waitIdle();
        return message;
    }

    private static Window openUrls() throws Exception {
        Gui.clickLater(manager, "From Url ...");
        // Matched by class as well, because the cancel question later shares this title.
        return dialog("User Defined Packs Manager", w -> w instanceof UserTpManagerDialog);
    }

    /** "New", then the URL typed into the new line. */
    private static void addUrl(Window urls, String url) throws Exception {
        // New opens an editor on the added line; the cast assumes that editor is a JTextField.
        Gui.click(urls, "New");
        JTable table = Gui.find((Container) urls, JTable.class, t -> true).orElseThrow();
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) table.getEditorComponent()).setText(url);
            // Stopping the edit commits the typed text to the table.
            table.getCellEditor().stopCellEditing();
        });
    }

    private static List<String> urlRows(Window urls) throws Exception {
        JTable table = Gui.find((Container) urls, JTable.class, t -> true).orElseThrow();
        List<String> rows = new ArrayList<>();
        SwingUtilities.invokeAndWait(() -> {
            for (int row = 0; row < table.getRowCount(); row++) {
                // Column 1 holds the URL and column 2 renders its check result, for example "Valid
                // pdsc file".
                rows.add(table.getValueAt(row, 1) + " "
                        + ((JLabel) table.prepareRenderer(table.getCellRenderer(row, 2), row, 2)).getText());
            }
        });
        return rows;
    }

    /** The showing dialog of exactly that title (the matching one, when several). */
    private static Window dialog(String title, Predicate<Window> match) throws Exception {
        // Kept as a Callable so the same search runs again on each poll and once more at the end.
        Callable<Optional<Window>> find = () -> Arrays.stream(Window.getWindows())
                .filter(w -> w.isShowing() && w instanceof Dialog d && title.equals(d.getTitle()) && match.test(w)).findFirst();
        Gui.waitFor(() -> find.call().isPresent(), 20000);
        // The wait's result is ignored, so a missing dialog fails here with its title in the
        // message.
        return find.call().orElseThrow(() -> new AssertionError("no dialog " + title));
    }

    private static String message(Window dialog) {
        // The cast assumes the option pane's message is a String.
        return (String) Gui.find((Container) dialog, JOptionPane.class, p -> true).orElseThrow().getMessage();
    }

    // ------------------------------------------------------------------ files

    private static void replace(Path file, String text, String replacement) throws Exception {
        // Replaces every occurrence, not only the first.
        Files.writeString(file, Files.readString(file).replace(text, replacement));
    }

    private static String pdsc(String vendor, String name, String url) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package schemaVersion=\"1.4\"><vendor>" + vendor
                + "</vendor><name>" + name + "</name><description>" + name + "</description><url>" + url
                + "</url><releases><release version=\"1.0.0\">First release</release></releases></package>";
    }

    /** Vendor.Name.1.0.0.pack: its pdsc and a source file. */
    private static Path pack(Path folder, String vendor, String name) throws Exception {
        Path pack = folder.resolve(vendor + "." + name + ".1.0.0.pack");
        // The pack holds a pdsc named Vendor.Name.pdsc and one source file; its pdsc points at a
        // fixed local URL.
        zip(pack, vendor + "." + name + ".pdsc", pdsc(vendor, name, "http://127.0.0.1/"), "Source/main.c", "int main;\n");
        return pack;
    }

    private static void zip(Path file, String... namesAndContents) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            // Arguments come in name and content pairs; an odd count throws on the missing
            // content.
            for (int index = 0; index < namesAndContents.length; index += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[index]));
                zip.write(namesAndContents[index + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
