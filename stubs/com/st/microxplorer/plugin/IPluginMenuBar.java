/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.plugin;

import javax.swing.JMenu;

/**
 * The host's menu bar, handed to a plug-in.
 */
public interface IPluginMenuBar {

    /** Standard menus of the host, in menu bar order. */
    enum standardMenu { CONNECTION_MENU, DB_MENU, UPDATE_MENU, HELP_MENU }

    JMenu getStandardMenu(standardMenu menu);
}
