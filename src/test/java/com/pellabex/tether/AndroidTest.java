/*
 * With the test Program running, waits for one device pipe and checks that it is the Android pipe
 * named Test Phone with its menu item on. It then sends a SOCKS5 request through the local proxy
 * to the test web server, closes the phone, and waits until the pipe and its menu entry are gone.
 */
package com.pellabex.tether;

import static com.pellabex.tether.Program.await;
import static com.pellabex.tether.Program.readAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.Socket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 4: an Android phone arrives through the USB layer, carries traffic and goes.
 */
class AndroidTest {

    @Test
    void androidPhoneIsListedRelaysAndIsRemovedOnDetach(@TempDir Path home) throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        try (Program program = new Program(home, false, false)) {
            await(() -> program.connector.pipeCount() == 1);
            DevicePipe pipe = program.pipe();
            assertTrue(pipe instanceof AndroidDevicePipe);
            assertEquals("Test Phone", pipe.getName());
            assertTrue(pipe.getMenuItem(program.menu()).isOn());

            try (Socket s = new Socket("127.0.0.1", ProxyConnector.PROXY_PORT)) {
                // SOCKS5 greeting: version 5, one method, no authentication; the two-byte reply is
                // read and dropped.
                s.getOutputStream().write(new byte[]{5, 1, 0});
                s.getInputStream().readNBytes(2);
                s.getOutputStream().write(ProxyTest.concat(new byte[]{5, 1, 0, 1, 127, 0, 0, 1}, ProxyTest.WEB_PORT));
                // The reply to an IPv4 connect is 10 bytes long; byte 1 is the status, and 0 means
                // success.
                assertEquals(0, s.getInputStream().readNBytes(10)[1]);
                s.getOutputStream().write(ProxyTest.GET.getBytes());
                assertTrue(readAll(s.getInputStream()).endsWith("hello from web"));
            }

            program.phone.close();
            await(() -> {
                try {
                    return program.connector.pipeCount() == 0 && program.menu().findItemByData("Test Phone") == null;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
