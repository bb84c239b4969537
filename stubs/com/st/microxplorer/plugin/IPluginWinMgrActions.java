/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.plugin;

/**
 * An external window manager that shows plug-in windows.
 */
public interface IPluginWinMgrActions {

    void create(IPluginWinMgrCallbacks window);

    void setVisible(IPluginWinMgrCallbacks window, boolean visible);
}
