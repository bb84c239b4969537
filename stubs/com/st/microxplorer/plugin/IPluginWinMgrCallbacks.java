/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.plugin;

/**
 * Calls an external window manager makes on a plug-in window.
 */
public interface IPluginWinMgrCallbacks {

    void activateWindow();

    boolean closeWindow();
}
