/* Stands in for the host IDE (plain stand-in, not a rebuild). */
package com.st.microxplorer.plugin;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The host's "UserAuth" plug-in. Sign-in is not rebuilt: it answers "not signed in" and refuses
 * every sign-in; only a test's own call to {@link #setSignedIn(boolean)} changes that.
 */
public class UserAuthStandIn extends PluginView {

    static final Logger log = LogManager.getLogger(UserAuthStandIn.class.getName());

    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private volatile boolean signedIn = false;

    @Override
    public String getName() {
        return "UserAuth";
    }

    /**
     * Tasks: 1 signed in, 3 sign out, 5/9 register/unregister a listener, 10 open sign-in,
     * 15 sign-in dialog (answers 1: refused), 16 remember-me.
     */
    @Override
    public Object getSpecificTask(int typeTask, Object paramTask) {
        switch (typeTask) {
        case 1:
            return Boolean.valueOf(signedIn);
        case 3:
            setSignedIn(false);
            return null;
        case 5:
            if (paramTask instanceof PropertyChangeListener) {
                listeners.addPropertyChangeListener((PropertyChangeListener) paramTask);
            }
            return null;
        case 9:
            if (paramTask instanceof PropertyChangeListener) {
                listeners.removePropertyChangeListener((PropertyChangeListener) paramTask);
            }
            return null;
        case 10:
            log.warn("Sign-in is not available in this host.");
            return null;
        case 15:
            log.warn("Sign-in is not available in this host.");
            return Integer.valueOf(1);
        case 16:
            return Boolean.FALSE;
        default:
            return null;
        }
    }

    /**
     * Sets the sign-in state and tells the registered listeners. For tests only.
     *
     * @param signedIn new state
     */
    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
        listeners.firePropertyChange(new PropertyChangeEvent(this,
                signedIn ? "EventAuthLogin" : "EventAuthLogout", null, null));
    }
}
