/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.maingui;

/**
 * The host's main window.
 */
public class MicroXplorer {

    private static final MicroXplorer mainFrame = new MicroXplorer();

    private final MainPanel mainPanel = new MainPanel();

    public static MicroXplorer getIMainFrame() {
        return mainFrame;
    }

    public MainPanel getMainPanel() {
        return mainPanel;
    }
}
