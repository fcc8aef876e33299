/*
 * Drives UnixSocketChannel against a java.nio Unix domain server bound in a temporary directory:
 * plain writes and reads, readiness reported through a PipeSelector key, a peer's hang-up, and two
 * sockets open at once. Readiness is read straight from each key's readyOps without any select
 * call, so every readiness check depends on the key reporting the socket's state at the moment it
 * is asked.
 */
package com.pellabex.tether;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * UnixSocketChannel against a java.nio Unix domain server in a temp directory.
 * A read that blocks by mistake fails the test through the timeout.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class UnixSocketTest {

    private static final int READ_WRITE = SelectionKey.OP_READ | SelectionKey.OP_WRITE;

    @TempDir
    Path dir;

    @Test
    void exchangesBytesAndReportsReadiness() throws IOException {
        try (ServerSocketChannel server = listen();
             UnixSocketChannel channel = UnixSocketChannel.open(socketPath());
             SocketChannel peer = server.accept()) {
            assertEquals(4, channel.write(ByteBuffer.wrap(new byte[]{1, 2, 3, 4})));
            ByteBuffer received = ByteBuffer.allocate(4);
            // A read may return fewer bytes than asked, so this loops until all four bytes have
            // arrived or the stream ends.
            while (received.hasRemaining() && peer.read(received) >= 0) {
            }
            assertArrayEquals(new byte[]{1, 2, 3, 4}, received.array());

            channel.configureBlocking(false);
            // The channel registers itself with a new PipeSelector, and the returned key is
            // queried directly below.
            SelectionKey key = channel.register(new PipeSelector(), READ_WRITE, null);
            // Nothing to read yet: only writeable, and a read finds nothing without blocking.
            assertEquals(SelectionKey.OP_WRITE, key.readyOps());
            // In non-blocking mode 0 means no data yet; a read that blocked instead would be
            // caught by the class timeout.
            assertEquals(0, channel.read(ByteBuffer.allocate(8)));

            peer.write(ByteBuffer.wrap(new byte[]{5, 6, 7}));
            assertEquals(READ_WRITE, key.readyOps());
            // Lands after the position: bytes 5, 6, 7 go to index 2..4.
            ByteBuffer dst = ByteBuffer.allocate(8).position(2);
            // The count is returned and the buffer's other bytes stay zero, as the array check
            // below shows.
            assertEquals(3, channel.read(dst));
            assertArrayEquals(new byte[]{0, 0, 5, 6, 7, 0, 0, 0}, dst.array());
        }
    }

    @Test
    void serverClosingFailsTheRead() throws IOException {
        try (ServerSocketChannel server = listen();
             UnixSocketChannel channel = UnixSocketChannel.open(socketPath())) {
            // The accepted peer is closed at once, so this channel's side sees a hang-up with no
            // data before it.
            server.accept().close();
            channel.configureBlocking(false);
            SelectionKey key = channel.register(new PipeSelector(), SelectionKey.OP_READ, null);
            // The hang-up shows as readable, and the read then fails.
            assertEquals(SelectionKey.OP_READ, key.readyOps() & SelectionKey.OP_READ);
            // At the hang-up the read throws rather than returning -1 for end of stream.
            assertThrows(IOException.class, () -> channel.read(ByteBuffer.allocate(8)));
        }
    }

    @Test
    void aSecondSocketIsReadableWhileTheFirstIsUnread() throws IOException {
        try (ServerSocketChannel server = listen();
             UnixSocketChannel first = UnixSocketChannel.open(socketPath());
             SocketChannel firstPeer = server.accept();
             UnixSocketChannel second = UnixSocketChannel.open(socketPath());
             SocketChannel secondPeer = server.accept()) {
            // One selector holds both keys, so readiness must be kept per socket, not per
            // selector.
            PipeSelector selector = new PipeSelector();
            first.configureBlocking(false);
            second.configureBlocking(false);
            SelectionKey firstKey = first.register(selector, SelectionKey.OP_READ, null);
            SelectionKey secondKey = second.register(selector, SelectionKey.OP_READ, null);

            firstPeer.write(ByteBuffer.wrap(new byte[]{1}));
            assertEquals(SelectionKey.OP_READ, firstKey.readyOps() & SelectionKey.OP_READ);
            secondPeer.write(ByteBuffer.wrap(new byte[]{2}));
            // The second socket must report readable although the first socket's byte is still
            // unread.
            assertEquals(SelectionKey.OP_READ, secondKey.readyOps() & SelectionKey.OP_READ);
        }
    }

    private ServerSocketChannel listen() throws IOException {
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socketPath()));
        return server;
    }

    private String socketPath() {
        // The server and every channel use this one path, and each test gets its own temp
        // directory and so a fresh socket file.
        return dir.resolve("usbmuxd.sock").toString();
    }
}
