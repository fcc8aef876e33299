/*
 * Stands up a fake usbmuxd on the Unix socket path an iPhone pipe connects to, answering each
 * request with the Result number held in result, and checks how the pipe's attached and connected
 * states follow that number. The test thread changes result between calls while the server thread
 * reads it for each reply.
 */
package com.pellabex.tether;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * How an iPhone pipe reads usbmuxd's answer to Connect: a refused port (3) still means the
 * device is attached, an unknown device (2) does not.
 */
class UsbmuxTest {
    volatile int result;

    /**
     * A usbmuxd that answers every request with Result `result`.
     */
    void serve(ServerSocketChannel server) {
        while (server.isOpen()) {
            try (SocketChannel client = server.accept()) {
                // A request starts with its little-endian length, which counts these four bytes,
                // so the rest of the request is that length minus four.
                ByteBuffer length = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                client.read(length);
                client.read(ByteBuffer.allocate(length.getInt(0) - 4));
                byte[] reply = new byte[1024];
                // The reply is a Result message with tag 1 whose payload maps Number to the
                // current result; n is how many bytes write filled.
                int n = new UsbmuxMessage(UsbmuxMessage.Type.RESULT, 1).write(reply, Map.of("Number", result));
                client.write(ByteBuffer.wrap(reply, 0, n));
            } catch (IOException e) {
                // Once the server is closed at the end of the test, accept throws and this thread
                // ends.
                return;
            }
        }
    }

    @Test
    void refusedConnectCountsAsAttachedUnknownDeviceDoesNot() throws Exception {
        // Binding fails when the socket file already exists, so any old one is removed first; the
        // fixed path needs rights to create files there.
        Path socket = Path.of("/var/run/usbmuxd");
        Files.deleteIfExists(socket);
        try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            server.bind(UnixDomainSocketAddress.of(socket));
            new Thread(() -> serve(server)).start();
            result = 3;
            iOSDevicePipe pipe = iOSDevicePipe.openPipe(5);
            assertEquals("iPhone", pipe.getName());
            assertTrue(pipe.isAttached());
            assertFalse(pipe.isConnected());
            result = 2;
            // Only the server's answer changed, so isAttached must ask usbmuxd again and not reuse
            // the earlier answer.
            assertFalse(pipe.isAttached());
        } finally {
            Files.deleteIfExists(socket);
        }
    }
}
