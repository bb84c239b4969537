/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.plugin;

import java.awt.Frame;
import java.awt.Image;

/**
 * What the host tells a plug-in about itself.
 */
public interface IPluginApplicationInformation {

    Frame getApplicationMainFrame();

    IPluginDBAccessor getPluginDBAccessor();

    boolean isDebugMode();

    String getApplicationVersion();

    Image getApplicationIcon();
}
