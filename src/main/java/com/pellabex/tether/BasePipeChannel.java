package com.pellabex.tether;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The write queue toward the local client and the close rules shared by the pipe channels.
 */
public abstract class BasePipeChannel implements PipeChannel {
    private final Queue<ByteBuffer> toWrite = new ConcurrentLinkedQueue<>();
    private volatile boolean closeRequested;

    /**
     * Copies the message, so the caller may reuse its buffer.
     */
    @Override
    public void writeAsync(ByteBuffer message) {
        ByteBuffer copy = ByteBuffer.allocate(message.remaining());
        copy.put(message).flip();
        toWrite.add(copy);
    }

    @Override
    public void handleWrite() throws IOException {
        ByteBuffer message;
        while ((message = toWrite.peek()) != null) {
            write(message);
            if (message.hasRemaining()) {
                return;
            }
            toWrite.poll();
        }
    }

    /**
     * Sends data to the device, in as many pipe messages as it takes.
     */
    protected void sendData(ByteBuffer data) {
        while (data.hasRemaining()) {
            getPipe().writeAsync(new Pipe.PipeMessage(data, getTag()));
        }
    }

    @Override
    public boolean shouldClose() {
        return closeRequested && toWrite.isEmpty();
    }

    @Override
    public boolean requestClose() {
        if (toWrite.isEmpty()) {
            return true;
        }
        closeRequested = true;
        return false;
    }
}
