/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.stobjects;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * The host's scroll pane.
 */
public class STScrollPane extends JScrollPane {

    private static final long serialVersionUID = 1L;

    public STScrollPane(Component view) {
        super(view);
    }
}
