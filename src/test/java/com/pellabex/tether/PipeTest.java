/*
 * Tests Pipe, SocketPipeChannel and PipeSelector without sockets. ChunkChannel plays the byte
 * channel: reads hand out queued chunks and writes collect into a buffer, capped at writeLimit
 * bytes a call, so tests can cut frames and writes at chosen points. The tests show a frame as a
 * 4-byte tag, a 2-byte length and the payload; read returns the tag for data, 0 for a config
 * message or a frame not yet complete, and the negated tag for a close. TestKey lets the selector
 * test set ready and interest sets by hand.
 */
package com.pellabex.tether;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.AbstractSelectionKey;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import org.junit.jupiter.api.Test;

/**
 * The pipe's framing, the channels' write queue and close rules, and the pipe selector.
 */
class PipeTest {

    /**
     * A channel that hands out the given chunks one read at a time, and takes at most
     * writeLimit bytes a write.
     */
    static class ChunkChannel implements ByteChannel {
        final Queue<byte[]> chunks = new ArrayDeque<>();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        int writeLimit = Integer.MAX_VALUE;

        @Override
        public int read(ByteBuffer dst) {
            // An empty queue reads as 0 bytes, like a non-blocking channel with nothing waiting.
            byte[] chunk = chunks.peek();
            if (chunk == null) {
                return 0;
            }
            int n = Math.min(chunk.length, dst.remaining());
            dst.put(chunk, 0, n);
            chunks.poll();
            // The part of a chunk that did not fit goes back to the front, so the next read goes
            // on from there: a 10-byte chunk into 4 bytes of room gives 4 now and leaves 6.
            if (n < chunk.length) {
                ((ArrayDeque<byte[]>) chunks).addFirst(Arrays.copyOfRange(chunk, n, chunk.length));
            }
            return n;
        }

        @Override
        public int write(ByteBuffer src) {
            // Takes at most writeLimit bytes, so with a limit of 1000 a larger buffer is left
            // partly unwritten.
            int n = Math.min(src.remaining(), writeLimit);
            byte[] bytes = new byte[n];
            src.get(bytes);
            written.write(bytes, 0, n);
            return n;
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void close() {
        }
    }

    static Pipe pipe(ByteChannel channel) {
        // Each pipe built here answers false to attemptReconnect.
        return new Pipe(channel) {
            @Override
            boolean attemptReconnect() {
                return false;
            }
        };
    }

    @Test
    void framesWrittenAreReadBackAsDataConfigAndClose() throws IOException {
        ChunkChannel out = new ChunkChannel();
        Pipe sender = pipe(out);
        // Queues data under tag 7, a config message under tag 0 and a close for tag 5; with no
        // write limit one handleWrite sends all three.
        sender.writeAsync(new Pipe.PipeMessage(ByteBuffer.wrap("hello".getBytes()), 7));
        sender.writeAsync(new Pipe.PipeMessage(ByteBuffer.wrap(new byte[]{3, 0, 0, 0, 15}), 0));
        sender.writeAsync(Pipe.PipeMessage.closeMessage(5));
        assertEquals(3, sender.pendingCount());
        sender.handleWrite();
        assertEquals(0, sender.pendingCount());

        ChunkChannel in = new ChunkChannel();
        in.chunks.add(out.written.toByteArray());
        Pipe receiver = pipe(in);
        // Room for BUF_LEN less the 6-byte frame header.
        ByteBuffer buf = ByteBuffer.allocate(Pipe.BUF_LEN - 6);
        assertEquals(7, receiver.read(buf));
        assertArrayEquals("hello".getBytes(), Arrays.copyOf(buf.array(), buf.position()));
        buf.clear();
        // The config frame reads as 0 and leaves its payload in the buffer: the byte 3, then the
        // int 15.
        assertEquals(0, receiver.read(buf));
        buf.flip();
        assertEquals(3, buf.get());
        assertEquals(15, buf.getInt());
        buf.clear();
        // The close frame for tag 5 reads as -5 and carries no payload.
        assertEquals(-5, receiver.read(buf));
        assertEquals(0, buf.position());
    }

    @Test
    void frameArrivingInPiecesIsReadWhenComplete() throws IOException {
        ChunkChannel in = new ChunkChannel();
        Pipe receiver = pipe(in);
        ByteBuffer buf = ByteBuffer.allocate(Pipe.BUF_LEN - 6);
        // Three bytes are not a full header, so read gives 0. The next chunk completes the header,
        // tag 0,0,1,2 = 258 and length 0,4 = 4, but only 'a' of the payload, so 0 again, and
        // position 0 shows nothing was handed out yet. Once 'b','c','d' arrive, read returns 258
        // with "abcd".
        in.chunks.add(new byte[]{0, 0, 1});
        assertEquals(0, receiver.read(buf));
        in.chunks.add(new byte[]{2, 0, 4, 'a'});
        assertEquals(0, receiver.read(buf));
        assertEquals(0, receiver.read(buf));
        assertEquals(0, buf.position());
        in.chunks.add(new byte[]{'b', 'c', 'd'});
        assertEquals(258, receiver.read(buf));
        assertArrayEquals("abcd".getBytes(), Arrays.copyOf(buf.array(), buf.position()));
    }

    @Test
    void longBufferIsSplitAndPartialWritesAreKept() throws IOException {
        ByteBuffer data = ByteBuffer.allocate(2 * Pipe.BUF_LEN);
        ChunkChannel out = new ChunkChannel();
        out.writeLimit = 1000;
        Pipe sender = pipe(out);
        while (data.hasRemaining()) {
            // The same buffer is passed again and again; each call takes a part and moves its
            // position, and 2 * BUF_LEN bytes need three frames before the loop ends.
            sender.writeAsync(new Pipe.PipeMessage(data, 9));
        }
        assertEquals(3, sender.pendingCount());
        // With 1000 bytes a write, only 1000 go out and all three frames stay queued, so a partial
        // write keeps its place.
        sender.handleWrite();
        assertEquals(3, sender.pendingCount());
        assertEquals(1000, out.written.size());
        out.writeLimit = Integer.MAX_VALUE;
        sender.handleWrite();
        assertEquals(0, sender.pendingCount());
        // The total is the whole payload plus 6 header bytes for each of the three frames.
        assertEquals(2 * Pipe.BUF_LEN + 3 * 6, out.written.size());
    }

    @Test
    void channelQueueCopiesAndClosesOnlyWhenDrained() throws IOException {
        ChunkChannel local = new ChunkChannel();
        local.writeLimit = 2;
        // Writes go to a ChunkChannel that takes at most 2 bytes a call.
        SocketPipeChannel channel = new SocketPipeChannel(1, null, null, null, false, false) {
            @Override
            public int write(ByteBuffer src) {
                return local.write(src);
            }
        };
        // With nothing queued, a close is granted at once.
        assertTrue(channel.requestClose());

        ByteBuffer reused = ByteBuffer.wrap("abc".getBytes());
        channel.writeAsync(reused);
        // The caller's buffer is overwritten after queuing; "abc" still being written below shows
        // the queue kept its own copy.
        reused.clear();
        reused.put("xyz".getBytes());
        // A close is refused while data is pending.
        assertFalse(channel.requestClose());
        // The first write sends "ab" and leaves "c", so no close yet; the second drains the queue
        // and the close becomes due.
        channel.handleWrite();
        assertFalse(channel.shouldClose());
        channel.handleWrite();
        assertTrue(channel.shouldClose());
        assertEquals("abc", local.written.toString());
    }

    static class TestKey extends AbstractSelectionKey {
        final PipeSelector selector;
        int ready;
        int interest;

        TestKey(PipeSelector selector) {
            this.selector = selector;
            selector.addKey(this);
        }

        @Override
        public SelectableChannel channel() {
            return null;
        }

        @Override
        public Selector selector() {
            return selector;
        }

        @Override
        public int interestOps() {
            return interest;
        }

        @Override
        public SelectionKey interestOps(int ops) {
            interest = ops;
            return this;
        }

        @Override
        public int readyOps() {
            return ready;
        }
    }

    @Test
    void selectorReturnsOnlyReadyKeysItHolds() throws IOException {
        PipeSelector selector = new PipeSelector();
        TestKey readable = new TestKey(selector);
        readable.interestOps(SelectionKey.OP_READ);
        readable.ready = SelectionKey.OP_READ;
        TestKey writableOnly = new TestKey(selector);
        writableOnly.interestOps(SelectionKey.OP_READ);
        writableOnly.ready = SelectionKey.OP_WRITE;
        TestKey cancelled = new TestKey(selector);
        cancelled.interestOps(SelectionKey.OP_READ);
        cancelled.ready = SelectionKey.OP_READ;
        cancelled.cancel();

        // Only the readable key counts: writableOnly is ready for writing, which is not in its
        // read interest, and the cancelled key is skipped.
        assertEquals(1, selector.select(1));
        assertEquals(java.util.Set.of(readable), selector.selectedKeys());
        selector.selectedKeys().clear();

        // removeKey is true once and false after; it is false for the cancelled key because the
        // selector no longer holds it, which leaves writableOnly as the only key and nothing
        // ready.
        assertTrue(selector.removeKey(readable));
        assertFalse(selector.removeKey(readable));
        assertFalse(selector.removeKey(cancelled));
        assertEquals(0, selector.select(1));
        assertEquals(java.util.Set.of(writableOnly), selector.keys());
    }
}
