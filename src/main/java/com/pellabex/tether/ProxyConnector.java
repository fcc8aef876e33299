/*
 * Runs a local proxy that accepts SOCKS connections on port 1080, HTTP and HTTPS proxy connections
 * on port 18889 and DNS datagrams on a loopback port, and relays their bytes over DevicePipe
 * links. start launches separate threads for the DNS selector, the client selector and the pipe
 * selector, plus a license-check thread when Launcher.IS_PRO is set. When any loop ends, it calls
 * stop, which halts all of them. Each client or DNS channel is keyed by an integer tag in the
 * shared clients map, and pipe reads route data back by that tag. System proxy settings point at
 * these ports while a pipe exists and validation is not pending, and are restored when the last
 * pipe goes.
 */
package com.pellabex.tether;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

class ProxyConnector {
    static final int PROXY_PORT = 1080;
    static final int HTTP_PROXY_PORT = 18889;
    /**
     * Four hours in milliseconds: 60*60*1000*4 = 14,400,000, which fits in int arithmetic.
     */
    private static final long VERIFICATION_INTERVAL = 60*60*1000*4;
    private final Selector incoming;
    private final ServerSocketChannel server;
    private final DatagramChannel dnsServer;
    private final Selector dnsSelector;
    /**
     * Live device pipes; new clients and DNS queries are given whichever pipe next() returns.
     */
    private final Rotator<DevicePipe> pipes;
    /**
     * Open channels by tag. The accept, DNS and pipe threads all use this map, and any loop over
     * it must also hold its lock.
     */
    private final Map<Integer, PipeChannel> clients;
    private final PipeSelector pipeSelector;
    private final DnsChannel.DnsChannelFactory dnsChannelFactory;
    private final DNSResolver dnsResolver;
    private final NetworkManager networkManager;
    private final Settings settings;
    private final ServerSocketChannel httpProxy;
    /**
     * Last generated tag; changed only through incrementTag.
     */
    private int tag;
    private volatile boolean isRunning;
    private Consumer<DevicePipe> removalListener;
    private boolean energySaverMode;
    /**
     * True while the license is unverified, and starts true only when Launcher.IS_PRO is set.
     * While it is true, proxy settings are not applied and loopVerify retries every 3 seconds.
     */
    private boolean needsValidate = Launcher.IS_PRO;
    private Messager messager;
    private boolean showVerification = false;

    /**
     * Time of the last verify attempt in ms; 0 makes the next loopVerify pass check at once.
     */
    private long lastVerified;

    ProxyConnector(NetworkManager networkManager, Settings settings) throws IOException {
        this.networkManager = networkManager;
        this.settings = settings;
        incoming = Selector.open();

        server = ServerSocketChannel.open();
        server.configureBlocking(false);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PROXY_PORT));
        // Each server key carries a ClientFactory attachment, which handleIncoming uses to build
        // the channel type for that port. needsValidate is read at each accept, not at
        // registration.
        server.register(incoming, SelectionKey.OP_ACCEPT,
                (ClientFactory) (tag, pipe, channel, resolver) -> new SocketPipeChannel(tag, pipe, channel, resolver,
                        settings.getHttpsOnly(), needsValidate));

        httpProxy = ServerSocketChannel.open();
        httpProxy.configureBlocking(false);
        httpProxy.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PROXY_PORT));
        httpProxy.register(incoming, SelectionKey.OP_ACCEPT,
                (ClientFactory) (tag, pipe, channel, resolver) -> new HttpProxyClient(tag, pipe, channel, resolver,
                        settings.getHttpsOnly(), needsValidate));

        dnsSelector = Selector.open();
        dnsServer = DatagramChannel.open();
        dnsServer.configureBlocking(false);
        dnsServer.bind(OS.isWindows() ? new InetSocketAddress(InetAddress.getLoopbackAddress(), 53)
                : new InetSocketAddress(InetAddress.getLoopbackAddress(), 9999));
        dnsServer.register(dnsSelector, SelectionKey.OP_WRITE | SelectionKey.OP_READ);

        pipes = new Rotator<>();
        pipeSelector = new PipeSelector();

        clients = Collections.synchronizedMap(new HashMap<>());
        // Start value for generated tags; see incrementTag.
        tag = 98301;

        // Used by DNSResolver and handleDns. It builds a TLS or plain DNS channel according to the
        // setting at call time, gives it a fresh tag and registers it in clients, so pipe replies
        // with that tag reach it.
        dnsChannelFactory = (pipe, buffer, callback) -> {
            PipeChannel channel;
            if (settings.getDNSOverTLS()){
                channel = new DnsOverTLSChannel(incrementTag(), pipe, buffer, callback, settings.getDnsProvider());
            }else {
                channel = new DnsChannel(incrementTag(), pipe, buffer, callback);
            }
            clients.put(channel.getTag(), channel);
        };
        dnsResolver = new DNSResolver(dnsChannelFactory);
    }

    void setRemovalListener(Consumer<DevicePipe> removalListener) {
        this.removalListener = removalListener;
    }

    void setMessager(Messager messager) {
        this.messager = messager;
    }

    /**
     * The pipe registers with pipeSelector before joining the rotation. The size check runs before
     * add, so system proxy settings are applied only when the first pipe arrives.
     */
    void addPipe(DevicePipe pipe) throws IOException {
        Logger.info("adding pipe: " + pipe.getName());
        pipe.register(pipeSelector);
        if (pipes.size() == 0) {
            updateProxySettings();
        }
        pipes.add(pipe);
    }

    int pipeCount() {
        return pipes.size();
    }

    boolean hasPipe(DevicePipe pipe) {
        return pipes.contains(pipe);
    }

    void removePipe(DevicePipe pipe) {
        if (pipes.contains(pipe)) {
            cleanPipe(pipe);
        }
    }

    void removeAllPipes() {
        // Pipes are copied out first because cleanPipe removes each pipe from pipes, which would
        // otherwise be changing during iteration.
        List<DevicePipe> toDelete = new ArrayList<>();
        pipes.forEach(toDelete::add);
        toDelete.forEach(this::cleanPipe);
        pipes.clear();
    }

    /**
     * Advances the tag and wraps back to 98301 once it passes 2^30-1 (1,073,741,823) or goes
     * negative. Generated tags therefore stay above 65535, the largest port number, which
     * handleIncoming passes as the tag argument for accepted clients.
     */
    private int incrementTag() {
        tag++;
        if (tag < 0 || tag > (1 << 30) - 1) {
            tag = 98301;
        }
        return tag;
    }

    boolean isRunning() {
        return isRunning;
    }

    /**
     * The isRunning guard means a second call while running starts no threads.
     */
    void start() {
        if (!isRunning) {
            isRunning = true;
            new Thread(this::loopDns).start();
            new Thread(this::loopIncoming).start();
            new Thread(this::loopPipe).start();
            if (Launcher.IS_PRO) {
                new Thread(this::loopVerify).start();
            }
        }
    }

    /**
     * Saves the current network settings before pointing the HTTPS, HTTP and SOCKS proxies at the
     * loopback ports, so deconfigProxySetting can restore them later. It is skipped while
     * validation is pending, and loopVerify calls it again once verification passes.
     */
    private void updateProxySettings() {
        if (needsValidate) {
            return;
        }

        networkManager.saveSettings();

        List<NetworkManager.ProxySettings> settings = new ArrayList<>();
        NetworkManager.ProxySettings httpS = new NetworkManager.ProxySettings();
        httpS.setType(NetworkManager.ProxySettings.ProxyType.HTTPS);
        httpS.setIp("127.0.0.1");
        httpS.setPort(HTTP_PROXY_PORT);
        settings.add(httpS);

        NetworkManager.ProxySettings http = new NetworkManager.ProxySettings();
        http.setType(NetworkManager.ProxySettings.ProxyType.HTTP);
        http.setIp("127.0.0.1");
        http.setPort(HTTP_PROXY_PORT);
        settings.add(http);

        NetworkManager.ProxySettings socks = new NetworkManager.ProxySettings();
        socks.setType(NetworkManager.ProxySettings.ProxyType.SOCKS);
        socks.setIp("127.0.0.1");
        socks.setPort(PROXY_PORT);
        settings.add(socks);

        try {
            if (!networkManager.setProxySettings(settings)) {
                Logger.info("Could not update settings");
            }
            if (!networkManager.setProxyEnabled(true)) {
                messager.showAbortMessage("Unable to update proxy settings!");
            }
        } catch (IllegalStateException e) {
            Logger.err(e);

            Dialog.show("Missing Component", "A recent update to MacOS may have removed software " +
                    "components critical to the operation of Fetch Internet." +
                    "<br><br>" +
                    "Click \"Ok\" to reinstall critical components.");
            MacNetworkManager.reinstallTetherConnection();
            updateProxySettings();
        }
    }

    /**
     * Wakes every 3 seconds. While needsValidate is true it verifies on each wake (interval > 3000
     * ms); otherwise it verifies only after 4 hours. Because lastVerified starts at 0, the first
     * pass always verifies.
     */
    private void loopVerify() {
        Verifier verifier = new Verifier(settings);
        while (isRunning) {
            long now = System.currentTimeMillis();
            try {
                long interval = now - lastVerified;
                if ((needsValidate && interval > 3000) || interval > VERIFICATION_INTERVAL) {
                    Logger.info("Attempt Validate");
                    lastVerified = now;
                    boolean validatedBefore = !needsValidate;

                    needsValidate = !verifier.verify(pipes.size() > 0);

                    // Settings change only on a transition and only while a pipe exists: becoming
                    // valid applies the proxy, and becoming invalid removes it. With no pipes,
                    // addPipe applies them later.
                    if (pipes.size() > 0) {
                        if (!needsValidate && !validatedBefore) {
                            updateProxySettings();
                        } else if (needsValidate && validatedBefore) {
                            deconfigProxySetting();
                        }
                    }
                }
            } catch (FileNotFoundException e){
                Logger.err(e);
                Dialog.show("Unable to Verify License Code", new Verifier.VerificationException(404).getErrorMessage());
                settings.deleteLicenseKey();
                lastVerified = 0;
                continue;
            } catch (Verifier.VerificationException e) {
                Dialog.show("Unable to Verify License Code", e.getErrorMessage());
            } catch (IOException e) {
                // A 403 in the message text is handled like the not-found case: the key is deleted
                // and the next check is forced.
                if (e.getMessage().contains("403")) {
                    Dialog.show("Unable to Verify License Code", new Verifier.VerificationException(403).getErrorMessage());
                    settings.deleteLicenseKey();
                    lastVerified = 0;
                }
                Logger.err(e);
            } catch (Exception e) {
                Logger.err(e);
            }

            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serves both listening sockets and every accepted client socket on one selector. The selected
     * set is cleared in finally so an exception does not leave handled keys to be processed again.
     * In energy saver mode it sleeps 1 ms on every pass, otherwise on passes 0, 8, 16 and so on.
     * Closed channels are pruned outside the selector lock.
     */
    private void loopIncoming() {
        int nSelect = 0;
        try {
            ByteBuffer buf = ByteBuffer.allocate(Pipe.BUF_LEN - 6);
            while (isRunning) {
                synchronized (incoming) {
                    if (incoming.select() > 0) {
                        try {
                            for (SelectionKey key : incoming.selectedKeys()) {
                                handleIncoming(buf, key);
                            }
                        } finally {
                            incoming.selectedKeys().clear();
                        }
                    }
                    if (energySaverMode || nSelect++ % 8 == 0) {
                        Thread.sleep(1);
                    }
                }
                cleanClientList();
            }
        } catch (Exception e) {
            Logger.err(e);
            messager.showAbortMessage(null);
        } finally {
            stop();
            Logger.info("STOP PROXY CONNECTOR Incoming");
        }
    }

    /**
     * Closed tags are collected while holding the map lock, as iterating a synchronized map
     * requires, and removed only after the loop so the map does not change during iteration.
     */
    private void cleanClientList() {
        List<Integer> tags = new ArrayList<>();
        synchronized (clients) {
            for (Map.Entry<Integer, PipeChannel> entry : clients.entrySet()) {
                if (!entry.getValue().isOpen()) {
                    tags.add(entry.getKey());
                }
            }
        }
        for (Integer tg : tags) {
            clients.remove(tg);
        }
    }

    private void loopDns() {
        int nSelect = 0;
        try {
            ByteBuffer buf = ByteBuffer.allocate(Pipe.BUF_LEN - 6);
            // Replies are queued here by DNS channel callbacks, and handleDns sends them when the
            // socket is writable.
            Queue<DnsChannel.DNSMessage> toWrite = new ArrayDeque<>();
            while (isRunning) {
                synchronized (dnsSelector) {
                    if (dnsSelector.select() > 0) {
                        for (SelectionKey key : dnsSelector.selectedKeys()) {
                            handleDns(buf, key, toWrite);
                        }
                        dnsSelector.selectedKeys().clear();
                    }
                    if (energySaverMode || nSelect++ % 8 == 0) {
                        Thread.sleep(1);
                    }
                }
            }
        } catch (Exception e) {
            Logger.err(e);
            messager.showAbortMessage(null);
        } finally {
            stop();
            Logger.info("STOP PROXY CONNECTOR dns");
        }
    }

    /**
     * UsbChannel.init runs before the first select. select(1) waits at most 1 ms, so the loop
     * rechecks isRunning even when no pipe traffic arrives.
     */
    private void loopPipe() {
        int nSelect = 0;
        try {
            UsbChannel.init();
            ByteBuffer buf = ByteBuffer.allocate(Pipe.BUF_LEN - 6);
            while (isRunning) {
                synchronized (pipeSelector) {
                    if (pipeSelector.select(1) > 0) {
                        for (SelectionKey key : pipeSelector.selectedKeys()) {
                            handlePipe(buf, key);
                        }
                        pipeSelector.selectedKeys().clear();
                    }
                    if (energySaverMode || nSelect++ % 8 == 0) {
                        Thread.sleep(1);
                    }
                }
            }
        } catch (Exception e) {
            Logger.err(e);
            messager.showAbortMessage(null);
        } finally {
            stop();
            Logger.info("STOP PROXY CONNECTOR pipe");
        }
    }

    /**
     * A query is read from the DNS socket and, if a pipe exists, handed to the channel factory
     * with a callback that queues the reply for the query's sender. A query that arrives with no
     * pipe is read and dropped. A queued reply stays at the head until its buffer has been fully
     * sent.
     */
    private void handleDns(ByteBuffer buf, SelectionKey key, Queue<DnsChannel.DNSMessage> toWrite) throws IOException {
        if (key.isReadable()) {
            DevicePipe pipe = pipes.next();
            buf.clear();
            SocketAddress address = dnsServer.receive(buf);
            buf.flip();

            if (pipe != null) {
                Logger.info("dns accept");
                dnsChannelFactory.onResult(pipe, buf, returnBuf -> toWrite.add(new DnsChannel.DNSMessage(returnBuf, address)));
            }
        } else if (key.isWritable()) {
            if (!toWrite.isEmpty()) {
                DnsChannel.DNSMessage msg = toWrite.peek();
                dnsServer.send(msg.buffer, msg.address);
                if (!msg.buffer.hasRemaining()) {
                    toWrite.remove();
                }
            }
        }
    }

    /**
     * Server keys carry a ClientFactory and client keys carry a PipeChannel, so only server keys
     * are acceptable and only client keys reach the read and write branches. isValid is checked
     * again before each branch because closeClient cancels the key.
     */
    private void handleIncoming(ByteBuffer buf, SelectionKey key) throws IOException {
        if (key.isValid() && key.isAcceptable()) {
            DevicePipe pipe = pipes.next();
            SocketChannel client = ((ServerSocketChannel) key.channel()).accept();
            client.configureBlocking(false);
            PipeChannel channel = ((ClientFactory)key.attachment()).create(((InetSocketAddress)client.getRemoteAddress()).getPort(), pipe, client, dnsResolver);
            clients.put(channel.getTag(), channel);
            client.register(incoming, SelectionKey.OP_READ | SelectionKey.OP_WRITE, channel);
            Logger.info("Accept " + channel.getTag());
        }
        if (key.isValid() && key.isReadable()) {
            buf.clear();
            PipeChannel channel = (PipeChannel) key.attachment();
            Pipe pipe = channel.getPipe();

            // Backpressure: when the pipe has 15 or more pending messages or the channel is
            // throttled, nothing is read and the data stays in the socket for a later pass.
            if (pipe != null && pipe.pendingCount() < 15 && !channel.isThrottled()) {
                try {
                    int n = channel.read(buf);
                    if (n < 0) {
                        Logger.info("close client 1");
                        Logger.info("here " + channel.getTag());

                        closeClient(channel);
                        return;
                    }
                } catch (IOException e) {
                    Logger.err(e);
                    Logger.info("client exception " + channel.getTag());

                    Logger.info("close client 2");
                    closeClient(channel);
                    return;
                }
                buf.flip();
                while (buf.hasRemaining()) {
                    pipe.writeAsync(new Pipe.PipeMessage(buf, channel.getTag()));
                }
            }
        }
        if (key.isValid() && key.isWritable()) {
            PipeChannel channel = (PipeChannel) key.attachment();
            // A channel flagged to close is closed on its next writable event instead of being
            // written.
            if (channel.shouldClose()) {
                closeClient(channel);
            } else {
                try {
                    channel.handleWrite();
                } catch (IOException e) {
                    Logger.err(e);
                    Logger.info("close client 4");
                    closeClient(channel);
                }
            }
        }
    }

    /**
     * The pipe's read result chooses the action: 0 means buf holds a config message, a negative
     * value -t asks to close tag t, and a positive t delivers buf to tag t. For example, n =
     * -98302 closes the channel with tag 98302 if it agrees to close. An empty payload for a known
     * tag closes that client, and any IOException drops the whole pipe.
     */
    private void handlePipe(ByteBuffer buf, SelectionKey key) {
        DevicePipe pipe = (DevicePipe) key.attachment();
        if (pipe == null) {
            return;
        }
        try {
            if (key.isReadable()) {
                buf.clear();
                int n = pipe.read(buf);
                buf.flip();
                if (n == 0) {
                    handleConfigMessage(buf);
                    return;
                } else if (n < 0) {
                    Logger.info("close client 5   " + n);
                    PipeChannel closedChannel = clients.get(-n);
                    if (closedChannel != null) {
                        // When requestClose returns false, the channel stays open and stays in
                        // clients.
                        if (closedChannel.requestClose()) {
                            closeClient(closedChannel);
                        }
                    }
                    return;
                }

                PipeChannel channel = clients.get(n);
                if (channel != null) {
                    if (buf.remaining() > 0) {
                        channel.writeAsync(buf);
                    } else {
                        Logger.info("close client 6");
                        closeClient(channel);
                    }
                }
            }
            if (key.isValid() && key.isWritable()) {
                pipe.handleWrite();
            }
        } catch (IOException e) {
            Logger.err(e);
            cleanPipe(pipe);
        }
    }

    /**
     * The first byte is an unsigned message type; types 3, 4 and 5 carry a following int. Battery
     * example: a level of 15 turns energy saver on and warns once, another 15 does nothing more,
     * and 21 turns it off. Energy saver makes all three loops sleep 1 ms on every pass.
     */
    private void handleConfigMessage(ByteBuffer buf) {
        if (!buf.hasRemaining()) {
            return;
        }
        int type = buf.get() & 0xFF;
        Logger.info("received config message: " + type);
        switch (type) {
            case 0:
                configProxySettings(buf);
                break;
            case 1:
                if (messager != null) {
                    messager.showErrorMessage("You are about to lose your connection.",
                            "Please put the Fetch mobile app into the foreground.");
                }
                break;
            case 2:
                if (messager != null) {
                    messager.showErrorMessage("Your mobile device lacks an internet connection",
                            "Fetch will not work until connectivity is restored.");
                }
                break;
            case 3:
                int batteryLevel = buf.getInt();
                if (batteryLevel <= 20 && !energySaverMode) {
                    energySaverMode = true;
                    if (messager != null) {
                        messager.showErrorMessage("Entering battery saving mode",
                                "Your device's battery is at " + batteryLevel + "%. Download speed will be reduced in order to conserve battery.");
                    }
                } else if (batteryLevel > 20) {
                    energySaverMode = false;
                }
                break;
            case 4:
                // A throttled channel is skipped by the read branch of handleIncoming until a type
                // 5 message arrives for the same tag.
                int throttleTag = buf.getInt();
                PipeChannel throttleChannel = clients.get(throttleTag);
                Logger.info("got throttle message for tag " + throttleTag);
                if (throttleChannel != null) {
                    throttleChannel.setThrottled(true);
                }
                break;
            case 5:
                int unthrottleTag = buf.getInt();
                PipeChannel unthrottleChannel = clients.get(unthrottleTag);
                Logger.info("got un-throttle message for tag " + unthrottleTag);
                if (unthrottleChannel != null) {
                    unthrottleChannel.setThrottled(false);
                }
                break;
            default:
                Logger.info("Unknown message type: " + type);
        }
        buf.clear();
    }

    private void configProxySettings(ByteBuffer buf) {
        Logger.info("ignore config");
    }

    /**
     * Disables the system proxy and restores the settings updateProxySettings saved.
     */
    void deconfigProxySetting() {
        networkManager.setProxyEnabled(false);
        networkManager.restoreSettings();
    }

    /**
     * Tells the far end through the pipe before forgetting the tag, then cancels the key on
     * incoming and closes the socket. A close failure is only logged.
     */
    private void closeClient(PipeChannel pipeChannel) {
        if (pipeChannel == null) {
            return;
        }
        Pipe pipe = pipeChannel.getPipe();
        if (pipe != null) {
            Logger.info("close client " + pipeChannel.getTag());
            pipe.writeAsync(Pipe.PipeMessage.closeMessage(pipeChannel.getTag()));
        }
        clients.remove(pipeChannel.getTag());
        pipeChannel.cancel(incoming);
        try {
            pipeChannel.close();
        } catch (IOException e) {
            Logger.err(e);
        }
    }

    /**
     * Closes every channel bound to this pipe under the map lock and removes their tags. It then
     * takes the pipe out of rotation, closes it and cancels its key, with each step logging its
     * own failure so the later steps still run. The listener gets the instance returned by
     * pipes.remove when there is one, and proxy settings are restored when no pipe remains.
     */
    private void cleanPipe(DevicePipe pipe) {
        Logger.info("Clean pipe");
        List<Integer> removeTags = new ArrayList<>();
        synchronized (clients) {
            for (Map.Entry<Integer, PipeChannel> entry : clients.entrySet()) {
                try {
                    PipeChannel val = entry.getValue();
                    if (pipe == val.getPipe()) {
                        val.cancel(incoming);
                        val.close();
                        removeTags.add(entry.getKey());
                    }
                } catch (Exception e) {
                    Logger.err(e);
                }
            }
        }
        for (Integer tg : removeTags) {
            clients.remove(tg);
        }

        try {
            DevicePipe rem = pipes.remove(pipe);
            if (rem != null) {
                pipe = rem;
            }
        } catch (Exception e) {
            Logger.err(e);
        }
        try {
            pipe.close();
        } catch (Exception e) {
            Logger.err(e);
        }
        try {
            pipe.cancelKey(pipeSelector);
        } catch (Exception e) {
            Logger.err(e);
        }
        if (removalListener != null) {
            removalListener.accept(pipe);
        }
        if (pipes.size() == 0) {
            deconfigProxySetting();
        }
    }

    /**
     * Each loop's finally calls this as well as outside callers, so it can run several times;
     * closing an already closed channel or selector has no effect. isRunning is cleared first so
     * the other loops exit on their next check.
     */
    void stop() {
        isRunning = false;
        try {
            server.close();
        } catch (Exception ignored) {
        }
        try {
            httpProxy.close();
        } catch (Exception ignored) {
        }
        try {
            dnsServer.close();
        } catch (Exception ignored) {
        }
        try {
            incoming.close();
        } catch (IOException e) {
            Logger.err(e);
        }
        try {
            dnsSelector.close();
        } catch (IOException e) {
            Logger.err(e);
        }
        // Closed between two selects of loopPipe, as the JDK's selectors close.
        synchronized (pipeSelector) {
            try {
                pipeSelector.close();
            } catch (IOException e) {
                Logger.err(e);
            }
        }
        for (int i = 0; i < pipes.size(); i++) {
            try {
                DevicePipe pipe = pipes.get(i);
                if (pipe != null) {
                    pipe.close();
                }
            } catch (IOException e) {
                Logger.err(e);
            }
        }
        pipes.clear();
        deconfigProxySetting();
    }
}
