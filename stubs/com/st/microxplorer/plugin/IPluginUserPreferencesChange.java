/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.plugin;

/**
 * Notifications of the host to a plug-in registered for preference changes.
 */
public interface IPluginUserPreferencesChange {

    int changeRepositoryNotification();

    void connectionStatusNotification(boolean connectionStatus);
}
