/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.plugin;

/**
 * Location and version of the host's MCU database.
 */
public interface IPluginDBAccessor {

    String getApplicationInstallationPath();

    String getDataBaseInstallationPath();

    String getOldDataBaseInstallationPath();

    void setDataBaseInstallationPath(String path, boolean notify);

    void setDataBaseVersion(String version, boolean notify);

    void setDefaultDataBaseVersion(String version);
}
