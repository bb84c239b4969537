/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.maingui;

/**
 * The host's main panel; the stand-in host never loads an MCU.
 */
public class MainPanel {

    public boolean isMcuLoaded() {
        return false;
    }
}
