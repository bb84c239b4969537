/*
 * Polls conditions and walks the AWT window and component trees so tests can find a window by part
 * of its title, find a component in it by type and predicate, and press buttons. window builds on
 * waitFor and showing. click and clickLater build on find: click waits for the press on the event
 * dispatch thread, while clickLater only queues it.
 */
package com.st.microxplorer.plugins.updater;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Finds the program's windows and presses their buttons, for tests run under Xvfb.
 */
public final class Gui {

    private Gui() {
    }

    /** Waits until the condition holds, at most the given time. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // Deadline-based polling every 100 ms; a condition that throws ends the wait at once with
        // that exception.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(100);
        }
        // One last check after the deadline, so a condition that turned true during the final
        // sleep still counts; with millis 0 the loop is skipped and only this check runs.
        return Boolean.TRUE.equals(condition.call());
    }

    private static String title(Window window) {
        if (window instanceof Dialog) {
            return ((Dialog) window).getTitle();
        }
        // A window that is neither a Dialog nor a Frame gets null here, so showing never matches
        // it.
        return window instanceof Frame ? ((Frame) window).getTitle() : null;
    }

    /** The showing window whose title contains the text, if any. */
    public static Optional<Window> showing(String titlePart) {
        // Window.getWindows also returns hidden windows, hence the isShowing check; when several
        // showing windows match, the first in that array wins.
        for (Window window : Window.getWindows()) {
            String title = title(window);
            if (window.isShowing() && title != null && title.contains(titlePart)) {
                return Optional.of(window);
            }
        }
        return Optional.empty();
    }

    /** Waits for a showing window whose title contains the text. */
    public static Window window(String titlePart, long millis) throws Exception {
        waitFor(() -> showing(titlePart).isPresent(), millis);
        // The result of waitFor is ignored; this second lookup decides, and an AssertionError
        // names the title text if the window never showed.
        return showing(titlePart).orElseThrow(() -> new AssertionError("no window titled " + titlePart));
    }

    /** The first component of the given type inside the container that matches. */
    public static <T extends Component> Optional<T> find(Container container, Class<T> type, Predicate<T> match) {
        // Depth-first in component order: each child is tested before its own descendants, and a
        // whole subtree is searched before the next sibling.
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) {
                return Optional.of(type.cast(child));
            }
            if (child instanceof Container) {
                Optional<T> found = find((Container) child, type, match);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }

    /** Presses the button whose text is the given one, on the event thread. */
    public static void click(Container container, String text) throws Exception {
        AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()))
                .orElseThrow(() -> new AssertionError("no button " + text));
        // invokeAndWait returns only after doClick has returned, so a button that opens a modal
        // dialog keeps this call waiting until that dialog closes.
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /** Presses the button later, so that a modal dialog may block the event thread meanwhile. */
    public static void clickLater(Container container, String text) {
        AbstractButton button = find(container, AbstractButton.class, b -> text.equals(b.getText()))
                .orElseThrow(() -> new AssertionError("no button " + text));
        // Returns as soon as the press is queued; anything thrown inside doClick is not reported
        // to the caller.
        SwingUtilities.invokeLater(button::doClick);
    }
}
