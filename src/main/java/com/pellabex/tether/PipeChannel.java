package com.pellabex.tether;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.Selector;

/**
 * A local client whose traffic goes through a device pipe under its tag.
 */
public interface PipeChannel extends ByteChannel {
    DevicePipe getPipe();

    int getTag();

    void cancel(Selector selector);

    boolean isThrottled();

    void setThrottled(boolean throttled);

    /**
     * Queues data from the pipe for the local client.
     */
    void writeAsync(ByteBuffer message);

    /**
     * Writes queued data to the local client when it is writable.
     */
    void handleWrite() throws IOException;

    boolean shouldClose();

    /**
     * True when the channel may close now; otherwise it closes once its queued data is written.
     */
    boolean requestClose();
}
