/*
 * Keeps a usbmux connection on one background thread and passes device events to registered
 * listeners. Registering starts the loop if it is not running. The loop subscribes with a LISTEN
 * message, then turns each incoming plist message into an event type and an iOS device pipe and
 * hands both to every listener. A refused connection ends the loop, showing an error dialog if
 * settings allow; other failures are logged and the connection is reopened.
 */
package com.pellabex.tether;

import java.io.IOException;
import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DeviceListener implements Runnable {
    private final ExecutorService thread;
    private boolean running = false;

    private final List<EventListener> listeners;
    private final Settings settings;
    private Messager messager;

    DeviceListener(Settings settings) {
        this.settings = settings;
        this.thread = Executors.newSingleThreadExecutor();
        this.listeners = new CopyOnWriteArrayList<>();
    }

    void setMessager(Messager messager) {
        this.messager = messager;
    }

    void register(EventListener listener) {
        this.listeners.add(listener);

        if (!running) {
            this.thread.execute(this);
        }

        // This static field is overwritten on each call, so it holds the most recently registered
        // listener.
        UsbChannel.listener = listener;
    }

    @Override
    public void run() {
        running = true;
        while (running) {
            // try-with-resources closes the channel after each pass. A failed LISTEN or a
            // non-connect error leads to a fresh connection while running stays true.
            try (ByteChannel chan = (ByteChannel) UsbmuxChannelFactory.openChannel()) {
                listenLoop(chan);
            } catch (ConnectException err) {
                Logger.err(err);
                if (settings.shouldItunesShowErrorDialog()) {
                    messager.showErrorDialog("iTunes is not running.", "In order to use Fetch on your iPhone with this computer, you will need to make sure that iTunes is first installed and has been opened at least once on this Windows computer before using Fetch. ");
                }
                running = false;
                return;
            } catch (final Exception err) {
                Logger.err(err);
            }
        }
    }

    private void listenLoop(ByteChannel channel) throws Exception {
        if (!listen(channel)) {
            return;
        }

        // Each read blocks; the loop ends only when no listeners remain or a read throws.
        while (listeners.size() > 0) {
            String msg = UsbmuxMessage.readPlistXml(channel);
            int deviceId = UsbmuxMessage.getDeviceId(msg);
            UsbmuxMessage.Type msgType = UsbmuxMessage.getMsgType(msg);
            iOSDevicePipe pipe = iOSDevicePipe.openPipe(deviceId);
            for (EventListener listener : listeners) {
                listener.onEvent(msgType, pipe);
            }
        }
    }

    private boolean listen(ByteChannel channel) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // The message is written straight into the buffer's array, so the limit is set to the
        // written byte count to send only those bytes from position 0.
        int amount = new UsbmuxMessage(UsbmuxMessage.Type.LISTEN, 0).write(buffer.array());
        buffer.limit(amount);
        if (channel.write(buffer) < 0) {
            throw new IOException("Could not write to socket");
        }

        String msg = UsbmuxMessage.readPlistXml(channel);
        int result = UsbmuxMessage.getMessageResult(msg);
        return result == 0;
    }

    /**
     * Receives usbmux events for iOS devices.
     */
    public interface EventListener {
        void onEvent(UsbmuxMessage.Type msgType, DevicePipe pipe);
    }
}
