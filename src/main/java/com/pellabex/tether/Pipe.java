package com.pellabex.tether;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A multiplexed connection to a device. Every frame is a 4-byte tag and a 2-byte payload length,
 * then the payload: tag > 0 carries data of the client with that tag, tag 0 a config message and
 * tag < 0 the close of client -tag.
 */
public abstract class Pipe {
    static final int BUF_LEN = 16384;
    private static final int HEADER_LEN = 6;

    protected ByteChannel socket;
    private final Queue<PipeMessage> pending = new ConcurrentLinkedQueue<>();
    private final ByteBuffer header = ByteBuffer.allocate(HEADER_LEN);
    private final ByteBuffer payload = ByteBuffer.allocate(BUF_LEN - HEADER_LEN);

    Pipe(ByteChannel socket) {
        this.socket = socket;
    }

    abstract boolean attemptReconnect();

    /**
     * Reads the next frame's payload into buf and returns its tag. While the frame is not complete
     * yet it returns 0 and leaves buf empty; the part read so far is kept for the next call.
     */
    int read(ByteBuffer buf) throws IOException {
        if (header.hasRemaining()) {
            if (socket.read(header) < 0) {
                throw new IOException("Pipe closed");
            }
            if (header.hasRemaining()) {
                return 0;
            }
            int length = header.getShort(4) & 0xFFFF;
            if (length > payload.capacity()) {
                throw new IOException("Frame too long: " + length);
            }
            payload.clear();
            payload.limit(length);
        }
        if (payload.hasRemaining() && socket.read(payload) < 0) {
            throw new IOException("Pipe closed");
        }
        if (payload.hasRemaining()) {
            return 0;
        }
        header.clear();
        payload.flip();
        buf.put(payload);
        return header.getInt(0);
    }

    /**
     * Queues a frame; handleWrite sends it when the pipe is writable. Safe from any thread.
     */
    void writeAsync(PipeMessage message) {
        pending.add(message);
    }

    /**
     * Writes the queued frames in order, and stops at one that is only partly written.
     */
    void handleWrite() throws IOException {
        PipeMessage message;
        while ((message = pending.peek()) != null) {
            socket.write(message.buffer);
            if (message.buffer.hasRemaining()) {
                return;
            }
            pending.poll();
        }
    }

    int pendingCount() {
        return pending.size();
    }

    static class PipeMessage {
        final ByteBuffer buffer;

        /**
         * Takes at most BUF_LEN - 6 bytes out of buf, advancing it, so a longer buffer needs
         * several messages.
         */
        PipeMessage(ByteBuffer buf, int tag) {
            int length = Math.min(buf.remaining(), BUF_LEN - HEADER_LEN);
            ByteBuffer part = buf.duplicate();
            part.limit(part.position() + length);
            buffer = ByteBuffer.allocate(HEADER_LEN + length);
            buffer.putInt(tag);
            buffer.putShort((short) length);
            buffer.put(part);
            buffer.flip();
            buf.position(buf.position() + length);
        }

        static PipeMessage closeMessage(int tag) {
            return new PipeMessage(ByteBuffer.allocate(0), -tag);
        }
    }
}
