/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.stobjects;

import javax.swing.filechooser.FileView;

/**
 * The host's file view for file choosers; it keeps the look and feel's defaults.
 */
public class STFileView extends FileView {
}
