/*
 * Runs one test through a Program with an attached iPhone: it sends the login manager's
 * PrepareForSleep signal on the system D-Bus, switches the phone back on from its menu item, then
 * clicks the last menu entry with System.exit trapped. signal shells out to dbus-send and reports
 * whether it exited with 0, so without a system bus the test is skipped, not failed.
 */
package com.pellabex.tether;

import static com.pellabex.tether.Program.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.pellabex.systemtrayfx.MenuItemFX;
import com.pellabex.systemtrayfx.OnOffMenuItemFX;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 15 and 16: a suspend signal from the system drops the pipes; Exit stops the connector,
 * restores the proxy settings and ends the process.
 */
class PowerAndExitTest {
    static Program program;

    @AfterAll
    @SuppressWarnings("removal")
    static void stop() {
        // Removes the exit trap set in the test; the trap allows this call.
        System.setSecurityManager(null);
        if (program != null) {
            program.close();
        }
    }

    static boolean signal(String member, boolean value) throws Exception {
        return new ProcessBuilder("dbus-send", "--system", "--type=signal", "/org/freedesktop/login1",
                "org.freedesktop.login1.Manager." + member, "boolean:" + value).start().waitFor() == 0;
    }

    @Test
    @SuppressWarnings("unchecked")
    void suspendDropsPipesAndExitRestoresProxiesAndEnds(@TempDir Path home) throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        // Sending false first only checks that a system bus can be reached before the program
        // starts.
        assumeTrue(signal("PrepareForSleep", false), "needs a system bus");
        Program.resetProxySettings();
        program = new Program(home, true, false);
        await(() -> program.connector.pipeCount() == 1);
        OnOffMenuItemFX item = program.pipe().getMenuItem(program.menu());

        assumeTrue(signal("PrepareForSleep", true));
        // A suspend must drop the pipe, switch the item off and turn the web proxy off.
        await(() -> program.connector.pipeCount() == 0 && !item.isOn() && !Program.webProxy().startsWith("Yes"));

        Program.click(item);
        await(() -> program.connector.pipeCount() == 1);
        assertEquals("Yes 127.0.0.1 18889", Program.proxy("web"));

        AtomicInteger exit = Program.trapExit();
        List<MenuItemFX> items = (List<MenuItemFX>) Program.field(program.menu(), "items");
        // The last entry in the menu's private item list is the Exit entry.
        Program.click(items.get(items.size() - 1));
        await(() -> exit.get() == 0);
        assertFalse(program.connector.isRunning());
        assertFalse(Program.webProxy().startsWith("Yes"));
        // The stopped connector has let go of the HTTP proxy's port.
        new ServerSocket(ProxyConnector.HTTP_PROXY_PORT, 1, InetAddress.getLoopbackAddress()).close();
    }
}
