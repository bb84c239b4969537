/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.mcufinder.gui;

import com.st.microxplorer.plugin.PluginManage;
import com.st.microxplorer.plugin.PluginView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The host's "Refresh Data" action: hands on to the updater plug-in's data refresh (task 44).
 */
public class RefreshDataAndDocsAction extends AbstractAction {

    private static final long serialVersionUID = 1L;

    public RefreshDataAndDocsAction(String name) {
        super(name);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        PluginView updater = PluginManage.getPlugin("Updater");
        if (updater != null) {
            updater.getSpecificTask(44, Boolean.TRUE);
        }
    }
}
