/*
 * Starts the real Launcher twice in one JVM against a Phone and a Usbmuxd from the stubs package,
 * with the JavaFX toolkit started once in start. The first test waits for the SOCKS proxy setting
 * to appear, then ticks the tutorial's opt-out box and closes it; the second, ordered after it,
 * traps System.exit and expects status 0 once the tutorial's Ok is clicked. user.home points at a
 * temporary folder, so settings written by the first launch start empty and are the ones the
 * second launch sees.
 */
package com.pellabex.tether;

import static com.pellabex.tether.Program.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.Phone;
import stubs.Usbmuxd;

/**
 * Jobs 1, 2 and 14 (basic): the first start joins everything and shows the tutorial; a second
 * start shows the tutorial and ends when it closes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherTest {
    @TempDir
    static Path home;
    static Phone phone;
    static Usbmuxd usbmuxd;

    @BeforeAll
    static void start() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        System.setProperty("user.home", home.toString());
        Program.resetProxySettings();
        phone = new Phone(0, "Test Phone", "18d1", "127.0.0.1:5353", "").start();
        usbmuxd = new Usbmuxd(Usbmuxd.DEFAULT_SOCKET, "127.0.0.1:" + phone.port()).start();
        // The JavaFX toolkit must be started before Platform.runLater in launch can be used.
        Platform.startup(() -> {
        });
    }

    @AfterAll
    @SuppressWarnings("removal")
    static void stop() {
        // Removes the exit trap set by the second test; the trap's checkPermission allows this
        // call.
        System.setSecurityManager(null);
        if (usbmuxd != null) {
            usbmuxd.close();
            phone.close();
        }
    }

    static void launch() throws Exception {
        CompletableFuture<Void> started = new CompletableFuture<>();
        // Launcher.start runs on the JavaFX thread; a failure is passed to the future, so get
        // rethrows it wrapped in an ExecutionException, and the wait is bounded at 30 seconds.
        Platform.runLater(() -> {
            try {
                new Launcher().start(null);
                started.complete(null);
            } catch (Exception e) {
                started.completeExceptionally(e);
            }
        });
        started.get(30, TimeUnit.SECONDS);
    }

    static JFrame tutorial() {
        // The tutorial is expected to be the first visible frame; orElseThrow fails the test when
        // no frame shows.
        JFrame frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isVisible)
                .findFirst().orElseThrow();
        assertEquals("Welcome to Tether System Extension", frame.getTitle());
        return frame;
    }

    @Test
    @Order(1)
    void firstStartConnectsThePhoneAndShowsTheTutorial() throws Exception {
        launch();
        // The device listener found the phone and the proxies took over the system's settings.
        await(() -> {
            try {
                return Program.proxy("socksfirewall").equals("Yes 127.0.0.1 1080");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        JFrame tutorial = tutorial();
        // The clicks run on the Swing event thread, ticking the opt-out box before Ok closes the
        // window.
        SwingUtilities.invokeAndWait(() -> {
            button(tutorial, "Do not show this message again.").doClick();
            button(tutorial, "Ok").doClick();
        });
        assertFalse(tutorial.isVisible());
        // A new Settings object must now report that the splash dialog is off.
        assertFalse(new Settings().showSplashDialog());
    }

    @Test
    @Order(2)
    void secondStartShowsTheTutorialAndEndsWhenItCloses() throws Exception {
        AtomicInteger exit = Program.trapExit();
        launch();
        JFrame tutorial = tutorial();
        SwingUtilities.invokeLater(() -> button(tutorial, "Ok").doClick());
        // The trapped status starts at Integer.MIN_VALUE, so only an exit with 0 ends this wait.
        await(() -> exit.get() == 0);
    }

    static AbstractButton button(Container container, String text) {
        // Depth-first search of the component tree; returns the first button whose text matches
        // exactly, or null when none does.
        for (Component c : container.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
            if (c instanceof Container) {
                AbstractButton found = button((Container) c, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
