/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.plugin;

import com.lowagie.text.Document;
import com.st.microxplorer.maingui.MainPanel;

import java.awt.Component;
import java.io.PrintWriter;

import javax.swing.JTabbedPane;

/**
 * Base of a plug-in loaded by the host. The stand-in host runs as STM32CUBEMX.
 */
public abstract class PluginView implements PluginViewConstants {

    protected boolean isInitialized;
    protected int applicationType = STM32CUBEMX;
    protected IPluginApplicationInformation applicationInformation;
    protected IPluginUserPreferences externalUserInterface;
    protected MainPanel parentPanel;
    private IWindowMngrFactory windowMngrFactory;

    /** Name under which the host registers the plug-in. */
    public abstract String getName();

    /** Task dispatcher used by the host and the other plug-ins. */
    public abstract Object getSpecificTask(int typeTask, Object taskParameter);

    public Component getUI() {
        return null;
    }

    public void addToRibbonBar(IPluginRibbonBar ribbon) {
    }

    public void UpdateRibbonBar(String newCurrentRibbonLocation, String newMcuButtonLbl,
            String newProjectButtonLbl, String newConfigurationButtonLbl) {
    }

    public String getPathName() {
        return "";
    }

    public String getViewName() {
        return getName();
    }

    public boolean isVisible() {
        return false;
    }

    public boolean isBusy() {
        return false;
    }

    public String getBusyText() {
        return "";
    }

    public void resize() {
    }

    public int generatePdfReport(Document document, int chapterNb) {
        return chapterNb;
    }

    public boolean generateTextReport(PrintWriter out) {
        return true;
    }

    public void skipToError(String error) {
    }

    public void addToToolBar(IPluginToolBar toolbar) {
    }

    public void addToMenuBar(IPluginMenuBar mainMenu) {
    }

    public void addToOutputTab(JTabbedPane outputTab) {
    }

    public void setExternalWinMgrHandlerFactory(IWindowMngrFactory windowMngrFactory) {
        this.windowMngrFactory = windowMngrFactory;
    }

    public void setUserPreferencesHandler(IPluginUserPreferences externalUserInterface) {
        this.externalUserInterface = externalUserInterface;
    }

    public void setApplicationInformation(IPluginApplicationInformation applicationInformation) {
        this.applicationInformation = applicationInformation;
    }
}
