/*
 * Runs four ordered tests against one shared Program with an attached iPhone, and the tests pass
 * state along: the menu item found in the first test is clicked in the second, and the fourth
 * detaches the phone, which ends the run. start sets a web proxy of proxy.local:3128 before the
 * program starts, so later tests can check that the program puts that setting back. Every wait
 * goes through Program.await, which polls a condition, because the connector, the menu and the
 * proxy settings do not change at once.
 */
package com.pellabex.tether;

import static com.pellabex.tether.Program.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.pellabex.systemtrayfx.OnOffMenuItemFX;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 3, 5, 9 and 10 with an iPhone attached through usbmuxd: its menu entry, switching it off
 * and on, the system proxy settings, and the phone's config messages.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IPhoneTest {
    /**
     * What Program.proxy("web") prints once the setting made in start is back: enabled No, server
     * proxy.local, port 3128.
     */
    static final String RESTORED = "No proxy.local 3128";
    @TempDir
    static Path home;
    static Program program;
    static OnOffMenuItemFX item;

    @BeforeAll
    static void start() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        // Proxy settings that the program must restore when the phone goes.
        Program.resetProxySettings();
        new ProcessBuilder("networksetup", "-setwebproxy", Launcher.APP_NAME, "proxy.local", "3128")
                .start().waitFor();
        // true attaches the phone through usbmuxd and false leaves DNS off; waiting for one pipe
        // makes sure the phone is connected before any test runs.
        program = new Program(home, true, false);
        await(() -> program.connector.pipeCount() == 1);
    }

    @AfterAll
    static void stop() {
        if (program != null) {
            program.close();
        }
    }

    @Test
    @Order(1)
    void attachedIPhoneIsListedByNameAndProxiesAreSet() throws Exception {
        DevicePipe pipe = program.pipe();
        assertEquals("Test Phone", pipe.getName());
        item = pipe.getMenuItem(program.menu());
        // The menu entry is keyed by the usbmuxd device id, and the lookup must return the very
        // item the pipe hands out.
        assertSame(item, program.menu().findItemByData(program.usbmuxd.deviceId()));
        assertTrue(item.isOn());
        // Web and secure web point at one local port and the SOCKS setting at another, all on
        // 127.0.0.1.
        assertEquals("Yes 127.0.0.1 18889", Program.proxy("web"));
        assertEquals("Yes 127.0.0.1 18889", Program.proxy("secureweb"));
        assertEquals("Yes 127.0.0.1 1080", Program.proxy("socksfirewall"));
    }

    @Test
    @Order(2)
    void switchingOffKeepsTheEntryAndOnConnectsAgain() throws Exception {
        // Switching off drops the pipe and puts back the saved web proxy, yet the entry stays in
        // the menu so it can be switched on again.
        Program.click(item);
        await(() -> program.connector.pipeCount() == 0 && !item.isOn() && RESTORED.equals(Program.webProxy()));
        assertSame(item, program.menu().findItemByData(program.usbmuxd.deviceId()));
        Program.click(item);
        await(() -> program.connector.pipeCount() == 1);
        assertTrue(item.isOn());
    }

    @Test
    @Order(3)
    void configMessagesWarnAndThrottleAClient() throws Exception {
        // Three reports at 18 %: saver mode is entered once, with one notice. The pipe keeps the
        // order, so the last message's notice comes after the battery reports are handled.
        for (int i = 0; i < 3; i++) {
            program.phone.sendConfig(3, 18);
        }
        program.phone.sendConfig(1, null);
        // Waiting for the last notice first means every battery report has been handled before the
        // count below.
        await(() -> program.messages.contains("You are about to lose your connection."));
        assertEquals(1, Collections.frequency(program.messages, "Entering battery saving mode"));

        // The echo server is the destination of a SOCKS connection, so anything sent through the
        // phone comes straight back to the client.
        try (ServerSocket echo = new ServerSocket(0);
             Socket client = new Socket("127.0.0.1", ProxyConnector.PROXY_PORT)) {
            Thread echoThread = new Thread(() -> {
                try (Socket s = echo.accept()) {
                    s.getInputStream().transferTo(s.getOutputStream());
                } catch (IOException ignored) {
                }
            });
            echoThread.start();
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            // SOCKS5 greeting offering no authentication; the two-byte method reply is read and
            // dropped.
            out.write(new byte[]{5, 1, 0});
            in.readNBytes(2);
            out.write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (echo.getLocalPort() >> 8), (byte) echo.getLocalPort()});
            // The second byte of the 10-byte SOCKS5 reply is 0 when the connect succeeded.
            assertEquals(0, in.readNBytes(10)[1]);

            int tag = clientTag();
            program.phone.sendConfig(4, tag);
            // While the client is throttled, "ping" must not come back within the 700 ms read
            // timeout.
            await(() -> clientOf(tag).isThrottled());
            client.setSoTimeout(700);
            out.write("ping".getBytes());
            assertThrows(SocketTimeoutException.class, in::read);
            // Lifting the throttle lets the held-back "ping" through; the 10 s timeout gives it
            // time to arrive.
            program.phone.sendConfig(5, tag);
            client.setSoTimeout(10000);
            assertEquals("ping", new String(new DataInputStream(in).readNBytes(4)));
        }
    }

    @Test
    @Order(4)
    void detachRemovesTheEntryAndRestoresProxies() throws Exception {
        int deviceId = program.usbmuxd.deviceId();
        // Closing the phone is how these tests detach it from usbmuxd.
        program.phone.close();
        await(() -> {
            try {
                // The reflection exception is rethrown unchecked because a BooleanSupplier cannot
                // throw checked exceptions.
                return program.connector.pipeCount() == 0 && program.menu().findItemByData(deviceId) == null
                        && RESTORED.equals(Program.webProxy());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals("No", Program.proxy("socksfirewall").split(" ")[0]);
    }

    @SuppressWarnings("unchecked")
    static Map<Integer, PipeChannel> clients() throws ReflectiveOperationException {
        // The connector's private map of clients, keyed by tag, read through reflection.
        return (Map<Integer, PipeChannel>) Program.field(program.connector, "clients");
    }

    static int clientTag() throws ReflectiveOperationException {
        // Takes the first SocketPipeChannel found and throws NoSuchElementException if there is
        // none; with one SOCKS client open in the test, that is the client's tag.
        return clients().values().stream().filter(c -> c instanceof SocketPipeChannel)
                .findFirst().orElseThrow().getTag();
    }

    static PipeChannel clientOf(int tag) {
        try {
            // Wrapped so it can be called inside an await condition, which cannot throw checked
            // exceptions.
            return clients().get(tag);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
