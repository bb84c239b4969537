/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.plugin;

/**
 * The host's ribbon bar, handed to a plug-in.
 */
public interface IPluginRibbonBar {
}
