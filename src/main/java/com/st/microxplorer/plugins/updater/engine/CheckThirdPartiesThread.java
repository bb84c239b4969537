package com.st.microxplorer.plugins.updater.engine;

import com.st.microxplorer.plugins.updater.gui.GuiConstants;

import java.beans.PropertyChangeSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the user third-party URL check off the caller's thread.
 */
public class CheckThirdPartiesThread extends Thread implements GuiConstants, EngineConstants {

    static final Logger log = LogManager.getLogger(CheckThirdPartiesThread.class.getName());

    private PropertyChangeSupport notificationSignal;

    private String thirdPartyUrl;

    private ThirdPartiesManager thirdPartiesManager;

    /**
     * This thread check third parties add by user
     *
     * @param thirdPartiesManager main check third parties manager
     * @param thirdPartyUrl url to check
     * @param notificationSignal used to propagate result
     */
    public CheckThirdPartiesThread(ThirdPartiesManager thirdPartiesManager,
            String thirdPartyUrl, PropertyChangeSupport notificationSignal) {
        super("updater-check-thirdparties");
        this.notificationSignal = notificationSignal;
        this.thirdPartyUrl = thirdPartyUrl;
        this.thirdPartiesManager = thirdPartiesManager;
    }

    @Override
    public void run() {
        try {
            // This is the program which is executed when the thread runs;
            log.debug("Starting CheckThirdParties Thread");

            this.thirdPartiesManager.checkUserThirdPartyUrl(thirdPartyUrl, notificationSignal, false);

            log.info("End of CheckThirdParties Thread");

        } catch (Exception ex) {
            // A failure still sends a result so the listener is not left waiting. The values ""
            // and 0 differ, so the event always fires. Nothing is sent when no signal was given.
            if (this.notificationSignal != null) {
                notificationSignal.firePropertyChange("UserTp_Result", "", THIRD_PARTY_URL_INVALID);
            }
            log.error("Unexpected exception CheckThirdParty Thread" + ex.getMessage());
            if (log.isDebugEnabled()) {
                log.error("", ex);
            }
        }
    }
}
