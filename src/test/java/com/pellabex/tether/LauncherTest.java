package com.pellabex.tether;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Container;
import java.awt.Frame;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 2: a second start while the proxy ports are taken shows the tutorial, and closing it ends
 * that process.
 */
class LauncherTest {

    @Test
    @SuppressWarnings("removal")
    void secondCopyShowsTutorialAndEndsWhenItCloses(@TempDir Path home) throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        System.setProperty("user.home", home.toString());
        AtomicInteger exitStatus = new AtomicInteger(Integer.MIN_VALUE);
        CountDownLatch exited = new CountDownLatch(1);
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus.set(status);
                exited.countDown();
                throw new SecurityException("exit " + status);
            }
        });
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket firstCopy = new ServerSocket(ProxyConnector.PROXY_PORT, 50, loopback)) {
            Platform.startup(() -> {
            });
            CompletableFuture<Void> started = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    new Launcher().start(null);
                    started.complete(null);
                } catch (Exception e) {
                    started.completeExceptionally(e);
                }
            });
            started.get(30, TimeUnit.SECONDS);

            JFrame tutorial = (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isVisible)
                    .findFirst().orElseThrow();
            assertEquals("Welcome to Tether System Extension", tutorial.getTitle());
            // The second copy started no proxy of its own.
            new ServerSocket(ProxyConnector.HTTP_PROXY_PORT, 50, loopback).close();

            JButton ok = findButton(tutorial.getContentPane(), "Ok");
            SwingUtilities.invokeLater(ok::doClick);
            assertTrue(exited.await(10, TimeUnit.SECONDS));
            assertEquals(0, exitStatus.get());
        } finally {
            System.setSecurityManager(null);
        }
    }

    static JButton findButton(Container container, String text) {
        for (java.awt.Component c : container.getComponents()) {
            if (c instanceof JButton && text.equals(((JButton) c).getText())) {
                return (JButton) c;
            }
            if (c instanceof Container) {
                JButton found = findButton((Container) c, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
