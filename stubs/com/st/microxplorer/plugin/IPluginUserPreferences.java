/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.plugin;

/**
 * Preferences owned by the host.
 */
public interface IPluginUserPreferences {

    enum proxyType { proxyTypeNone, proxyTypeSystem, proxyTypeManual }

    enum dataRefreshType { dataRefreshNone, dataRefreshDataOnly, dataRefreshDataAndDocs }

    enum checkUpdateType { checkUpdateManual, checkUpdateAutomatic }

    String getUserLogin();

    String getUserPassword();

    String getProxyHostname();

    String getProxyPort();

    proxyType getProxyType();

    dataRefreshType getDataRefreshType();

    int getDataRefreshInterval();

    checkUpdateType getCheckUpdateType();

    int getCheckUpdateInterval();

    boolean isProxyRequiresAuthentication();

    String getRepositoryPath();

    void setUserPreferenceChangeNotification(IPluginUserPreferencesChange listener);
}
