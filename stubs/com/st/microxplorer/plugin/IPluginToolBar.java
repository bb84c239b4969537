/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.plugin;

/**
 * The host's tool bar, handed to a plug-in.
 */
public interface IPluginToolBar {
}
