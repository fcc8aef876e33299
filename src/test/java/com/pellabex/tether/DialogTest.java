/*
 * Checks that Dialog's calls block their caller until a button is pressed. answer runs the dialog
 * on its own thread, finds its visible frame by title and clicks the button, then requires the
 * thread to have ended and the frame to be hidden.
 */
package com.pellabex.tether;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Frame;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Job 18: the dialogs block their caller until a button is pressed, and Yes runs its action.
 */
class DialogTest {

    /**
     * Runs the dialog on its own thread, presses the button and returns once the dialog returned.
     */
    static void answer(Runnable dialog, String title, String button) throws Exception {
        Thread caller = new Thread(dialog);
        caller.start();
        JFrame frame = null;
        // Polls every 50 ms, with no time limit, until a visible frame with the title appears.
        while (frame == null) {
            Thread.sleep(50);
            frame = (JFrame) Arrays.stream(Frame.getFrames())
                    .filter(f -> f.isVisible() && title.equals(f.getTitle())).findFirst().orElse(null);
        }
        // The caller still running while the frame is shown is what proves that the call blocks.
        assertTrue(caller.isAlive());
        JFrame shown = frame;
        // The click runs on the Swing event thread.
        SwingUtilities.invokeAndWait(() -> LauncherTest.button(shown, button).doClick());
        caller.join(5000);
        assertFalse(caller.isAlive());
        assertFalse(frame.isVisible());
    }

    @Test
    void dialogsWaitForTheirAnswer() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        answer(() -> Dialog.show("Fatal Error", "An error occurred."), "Fatal Error", "Ok");

        AtomicBoolean upgraded = new AtomicBoolean();
        answer(() -> Dialog.showYesNoDialog("Upgrade", "Upgrade now?", () -> upgraded.set(true)), "Upgrade", "No");
        // No must leave the action unrun; the later Yes must run it.
        assertFalse(upgraded.get());
        answer(() -> Dialog.showYesNoDialog("Upgrade", "Upgrade now?", () -> upgraded.set(true)), "Upgrade", "Yes");
        assertTrue(upgraded.get());
    }
}
