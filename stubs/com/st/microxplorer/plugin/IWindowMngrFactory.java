/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.plugin;

/**
 * Factory of an external window manager, handed to a plug-in by the host.
 */
public interface IWindowMngrFactory {
}
