/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.plugin;

import com.st.components.util.CommandLineManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The host's registry of loaded plug-ins.
 */
public final class PluginManage {

    static final Logger log = LogManager.getLogger(PluginManage.class.getName());

    private static final Map<String, PluginView> plugins = new ConcurrentHashMap<>();

    /** Titles of the standard menus, in the order of {@link IPluginMenuBar.standardMenu}. */
    private static final String[] MENU_TITLES = { "Connection", "Data", "Update", "Help" };

    private PluginManage() {
    }

    /**
     * @param name plug-in name
     * @return the loaded plug-in of that name, or null
     */
    public static PluginView getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Hosts a plug-in alone: registers it (with the UserAuth stand-in), opens the main window
     * with the standard menus, hands in the application information, then reads commands on
     * standard input.
     *
     * @param view the plug-in, built with applicationType STM32CUBEMX
     */
    public static void addDebugPluginView(PluginView view) {
        plugins.put(view.getName(), view);
        PluginView userAuth = new UserAuthStandIn();
        plugins.put(userAuth.getName(), userAuth);

        JFrame frame = new JFrame(view.getViewName());
        JMenuBar menuBar = new JMenuBar();
        Map<IPluginMenuBar.standardMenu, JMenu> menus = new EnumMap<>(IPluginMenuBar.standardMenu.class);
        for (IPluginMenuBar.standardMenu menu : IPluginMenuBar.standardMenu.values()) {
            menus.put(menu, menuBar.add(new JMenu(MENU_TITLES[menu.ordinal()])));
        }
        frame.setJMenuBar(menuBar);

        BufferedImage icon = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = icon.createGraphics();
        graphics.setColor(new Color(0x03234B));
        graphics.fillRect(2, 2, 28, 28);
        graphics.dispose();
        frame.setIconImage(icon);

        String installPath = Paths.get(System.getProperty("user.home"), ".stm32cubemx").toString();
        IPluginDBAccessor dbAccessor = new DbAccessor(installPath, Paths.get(installPath, "db").toString());
        // the host's installed MCU database: its description names the release it comes with
        Path dbDescription = Paths.get(installPath, "db", "package.xml");
        try {
            if (!Files.exists(dbDescription)) {
                Files.createDirectories(dbDescription.getParent());
                Files.writeString(dbDescription, "<Package><vendor>STMicroelectronics</vendor><category>DataBase</category>"
                        + "<PackDescription Release=\"DB.6.0.120\"/></Package>");
            }
        } catch (IOException ex) {
            log.error("Cannot write the host's database description: " + ex.getMessage());
        }
        view.setApplicationInformation(new IPluginApplicationInformation() {
            public Frame getApplicationMainFrame() {
                return frame;
            }

            public IPluginDBAccessor getPluginDBAccessor() {
                return dbAccessor;
            }

            public boolean isDebugMode() {
                return false;
            }

            public String getApplicationVersion() {
                return "6.12.0";
            }

            public Image getApplicationIcon() {
                return icon;
            }
        });

        view.addToMenuBar(menus::get);
        view.addToToolBar(new IPluginToolBar() { });
        view.addToRibbonBar(new IPluginRibbonBar() { });
        JTabbedPane outputTab = new JTabbedPane();
        view.addToOutputTab(outputTab);
        frame.add(outputTab, BorderLayout.SOUTH);
        Component ui = view.getUI();
        if (ui != null) {
            frame.add(ui, BorderLayout.CENTER);
        }

        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent event) {
                if (view.isBusy()) {
                    JOptionPane.showMessageDialog(frame, view.getBusyText(), view.getViewName(),
                            JOptionPane.WARNING_MESSAGE);
                } else {
                    System.exit(0);
                }
            }
        });
        frame.setSize(480, 320);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        CommandLineManager.start(System.in, System.out);
    }

    /**
     * The host's database location, under the user's home; the versions set are only kept.
     */
    private static final class DbAccessor implements IPluginDBAccessor {

        private final String installPath;
        private final String dataBasePath;
        private String selectedDataBasePath = "";
        private String dataBaseVersion = "";
        private String defaultDataBaseVersion = "";

        DbAccessor(String installPath, String dataBasePath) {
            this.installPath = installPath;
            this.dataBasePath = dataBasePath;
        }

        public String getApplicationInstallationPath() {
            return installPath;
        }

        public String getDataBaseInstallationPath() {
            return dataBasePath;
        }

        public String getOldDataBaseInstallationPath() {
            return "";
        }

        public void setDataBaseInstallationPath(String path, boolean notify) {
            selectedDataBasePath = path;
        }

        public void setDataBaseVersion(String version, boolean notify) {
            dataBaseVersion = version;
        }

        public void setDefaultDataBaseVersion(String version) {
            defaultDataBaseVersion = version;
        }
    }
}
