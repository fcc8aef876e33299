/*
 * STAND-IN for usbmuxd, Apple's USB multiplexer daemon. Not product code: it lets the program's
 * iOS path run against the Phone stand-in on a machine without an iPhone.
 *
 * Listens on a Unix stream socket (default /var/run/usbmuxd; a stale socket file is removed at
 * start). Messages: 16-byte little-endian header (total length incl. header, version 1, type 8 =
 * plist, tag) + XML plist. Replies echo the request's tag.
 *   Listen  -> Result 0, then Attached / Detached events on that connection as the phone comes
 *              and goes. The phone is probed every second by connecting to its link port and
 *              reading its hello line "<vendor> <free|busy> <name>"; reachable = attached. Each
 *              attach gets a new DeviceID (1, 2, ...).
 *   Connect -> unknown or detached DeviceID: Result 2. PortNumber (network byte order) 62078
 *              (lockdown): Result 0, then one request (4-byte big-endian length + plist); a
 *              GetValue of DeviceName is answered with the name from the hello line, then the
 *              connection closes. 8080: a new TCP link to the phone, its hello line dropped,
 *              Result 0, then raw bytes both ways until either side closes. Other ports: Result 3.
 *   Anything else -> Result 1.
 *
 * Settings: "--key value", else system property "stubs.usbmuxd.<key>", else default.
 *   socket  path of the Unix socket                 (default /var/run/usbmuxd)
 *   phone   host:port of the Phone stand-in's links (default 127.0.0.1:7100)
 *
 * Run:  java -cp target/test-classes stubs.Usbmuxd [--socket PATH] [--phone 127.0.0.1:7100]
 * Tests: new Usbmuxd(path, "127.0.0.1:" + phone.port()).start(); ... close();
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Usbmuxd implements Closeable {
    public static final String DEFAULT_SOCKET = "/var/run/usbmuxd";
    static final Set<String> KEYS = Set.of("socket", "phone");
    private static final String PLIST_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
            + "<plist version=\"1.0\">\n<dict>\n";
    private static final String PLIST_END = "</dict>\n</plist>\n";

    private final Path socketPath;
    private final InetSocketAddress phone;
    private final Set<SocketChannel> listeners = ConcurrentHashMap.newKeySet();
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private ServerSocketChannel server;
    private volatile boolean closed;
    // guarded by this: the phone's state as last probed
    private int deviceId;      // 0 while detached
    private int lastId;
    private String phoneName;

    public Usbmuxd(String socketPath, String phone) {
        this.socketPath = Path.of(socketPath);
        this.phone = Phone.hostPort(phone);
    }

    /** Settings from "--key value" arguments, then stubs.usbmuxd.* system properties, then defaults. */
    public static Usbmuxd fromSettings(Map<String, String> args) {
        return new Usbmuxd(StandIns.setting(args, "stubs.usbmuxd.", "socket", DEFAULT_SOCKET),
                StandIns.setting(args, "stubs.usbmuxd.", "phone", "127.0.0.1:7100"));
    }

    public synchronized Usbmuxd start() throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        if (!Files.isDirectory(socketPath)) Files.deleteIfExists(socketPath);   // stale socket file
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socketPath));
        probe();   // so that a phone already running is attached when start() returns
        ServerSocketChannel s = server;
        Phone.daemon("usbmuxd-accept", () -> {
            while (!closed) {
                try {
                    SocketChannel c = s.accept();
                    Phone.daemon("usbmuxd-client", () -> serve(c));
                } catch (IOException e) {
                    if (!closed) log("accept failed: " + e);
                    return;
                }
            }
        });
        Phone.daemon("usbmuxd-probe", () -> {
            while (!closed) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                probe();
            }
        });
        log("listening on " + socketPath + ", phone at " + phone);
        return this;
    }

    /** The current DeviceID, or 0 while the phone is detached. */
    public synchronized int deviceId() {
        return deviceId;
    }

    @Override
    public void close() {
        closed = true;
        synchronized (this) {
            Phone.closeQuietly(server);
        }
        for (Closeable c : open) Phone.closeQuietly(c);
        try {
            Files.deleteIfExists(socketPath);
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        Usbmuxd d = fromSettings(StandIns.parseArgs(args, KEYS)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(d::close));
        Thread.currentThread().join();
    }

    // ---- phone probing ----

    /** Reads the hello line of a new link to the phone; the socket is left open. */
    private String hello(Socket s) throws IOException {
        s.connect(phone, 1000);
        s.setSoTimeout(2000);
        InputStream in = s.getInputStream();
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0 || line.length() > 1000) throw new IOException("no hello line from the phone");
            line.append((char) b);
        }
        s.setSoTimeout(0);
        String[] w = new String(line.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).split(" ", 3);
        if (w.length < 3) throw new IOException("bad hello line: " + line);
        return w[2];
    }

    private void probe() {
        String name = null;
        try (Socket s = new Socket()) {
            name = hello(s);
        } catch (IOException e) {
            // not reachable: detached
        }
        synchronized (this) {
            if (name != null) phoneName = name;
            if (name != null && deviceId == 0) {
                deviceId = ++lastId;
                log("phone \"" + name + "\" attached as device " + deviceId);
                for (SocketChannel l : listeners) sendEvent(l, attached(deviceId));
            } else if (name == null && deviceId != 0) {
                log("device " + deviceId + " detached");
                for (SocketChannel l : listeners) sendEvent(l, detached(deviceId));
                deviceId = 0;
            }
        }
    }

    private void sendEvent(SocketChannel l, String plist) {
        try {
            send(l, 0, plist);
        } catch (IOException e) {
            listeners.remove(l);
            Phone.closeQuietly(l);
        }
    }

    // ---- clients ----

    private void serve(SocketChannel c) {
        open.add(c);
        boolean keep = false;
        try {
            while (true) {
                ByteBuffer h = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
                if (!readFully(c, h)) return;
                h.flip();
                int len = h.getInt(), version = h.getInt(), type = h.getInt(), tag = h.getInt();
                if (len < 16 || len > 1 << 20 || version != 1 || type != 8) {
                    log("unsupported message (length " + len + ", version " + version + ", type " + type + ")");
                    return;
                }
                ByteBuffer body = ByteBuffer.allocate(len - 16);
                if (!readFully(c, body)) return;
                String plist = new String(body.array(), StandardCharsets.UTF_8);
                String msgType = value(plist, "MessageType");
                if ("Listen".equals(msgType)) {
                    synchronized (this) {
                        send(c, tag, result(0));
                        if (deviceId != 0) send(c, 0, attached(deviceId));
                        listeners.add(c);
                    }
                } else if ("Connect".equals(msgType)) {
                    keep = connect(c, tag, plist);
                    return;
                } else {
                    send(c, tag, result(1));
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!closed) log("client: " + e);
        } finally {
            listeners.remove(c);
            if (!keep) {
                open.remove(c);
                Phone.closeQuietly(c);
            }
        }
    }

    /** Returns true when c was handed to a relay that closes it later. */
    private boolean connect(SocketChannel c, int tag, String plist) throws IOException {
        int device = Integer.parseInt(value(plist, "DeviceID"));
        int p = Integer.parseInt(value(plist, "PortNumber"));
        int port = ((p & 0xFF) << 8) | ((p >> 8) & 0xFF);   // sent in network byte order
        String name;
        synchronized (this) {
            name = device != 0 && device == deviceId ? phoneName : null;
        }
        if (name == null) {
            send(c, tag, result(2));
        } else if (port == 62078) {
            send(c, tag, result(0));
            lockdown(c, name);
        } else if (port == 8080) {
            Socket s = new Socket();
            try {
                hello(s);
            } catch (IOException e) {
                Phone.closeQuietly(s);
                send(c, tag, result(2));   // the phone went away since the last probe
                return false;
            }
            send(c, tag, result(0));
            open.add(s);
            relay(c, s);
            return true;
        } else {
            send(c, tag, result(3));
        }
        return false;
    }

    /** One lockdown request, 4-byte big-endian length + plist; GetValue DeviceName is answered. */
    private void lockdown(SocketChannel c, String name) throws IOException {
        ByteBuffer len = ByteBuffer.allocate(4);
        if (!readFully(c, len)) return;
        int n = len.flip().getInt();
        if (n < 0 || n > 1 << 20) throw new IOException("bad lockdown length " + n);
        ByteBuffer body = ByteBuffer.allocate(n);
        if (!readFully(c, body)) return;
        String req = new String(body.array(), StandardCharsets.UTF_8);
        String reply = "GetValue".equals(value(req, "Request")) && "DeviceName".equals(value(req, "Key"))
                ? "\t<key>Key</key>\n\t<string>DeviceName</string>\n\t<key>Request</key>\n\t<string>GetValue</string>\n"
                        + "\t<key>Value</key>\n\t<string>" + xml(name) + "</string>\n"
                : "\t<key>Error</key>\n\t<string>MissingValue</string>\n";
        byte[] out = (PLIST_START + reply + PLIST_END).getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(4 + out.length);
        b.putInt(out.length).put(out).flip();
        writeFully(c, b);
    }

    /** Raw bytes both ways until either side ends; then both are closed. */
    private void relay(SocketChannel c, Socket s) throws IOException {
        InputStream fromPhone = s.getInputStream();
        OutputStream toPhone = s.getOutputStream();
        Runnable end = () -> {
            open.remove(c);
            open.remove(s);
            Phone.closeQuietly(c);
            Phone.closeQuietly(s);
        };
        // channel read/write, not Channels.newInputStream/newOutputStream: those two share the
        // channel's blockingLock, so a blocked read would stall every write
        Phone.daemon("usbmuxd-up", () -> {
            ByteBuffer b = ByteBuffer.allocate(16384);
            try {
                while (c.read(b) > 0) {
                    toPhone.write(b.array(), 0, b.position());
                    b.clear();
                }
            } catch (IOException ignored) {
            } finally {
                end.run();
            }
        });
        Phone.daemon("usbmuxd-down", () -> {
            byte[] b = new byte[16384];
            try {
                for (int n; (n = fromPhone.read(b)) > 0; ) writeFully(c, ByteBuffer.wrap(b, 0, n));
            } catch (IOException ignored) {
            } finally {
                end.run();
            }
        });
    }

    // ---- wire format ----

    private static boolean readFully(SocketChannel c, ByteBuffer b) throws IOException {
        while (b.hasRemaining()) {
            if (c.read(b) < 0) return false;
        }
        return true;
    }

    private static void writeFully(SocketChannel c, ByteBuffer b) throws IOException {
        synchronized (c) {
            while (b.hasRemaining()) c.write(b);
        }
    }

    private static void send(SocketChannel c, int tag, String plist) throws IOException {
        byte[] body = plist.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(16 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(16 + body.length).putInt(1).putInt(8).putInt(tag).put(body).flip();
        writeFully(c, b);
    }

    private static String result(int n) {
        return PLIST_START + "\t<key>MessageType</key>\n\t<string>Result</string>\n"
                + "\t<key>Number</key>\n\t<integer>" + n + "</integer>\n" + PLIST_END;
    }

    private static String attached(int id) {
        return PLIST_START + "\t<key>DeviceID</key>\n\t<integer>" + id + "</integer>\n"
                + "\t<key>MessageType</key>\n\t<string>Attached</string>\n"
                + "\t<key>Properties</key>\n\t<dict>\n"
                + "\t\t<key>ConnectionType</key>\n\t\t<string>USB</string>\n"
                + "\t\t<key>DeviceID</key>\n\t\t<integer>" + id + "</integer>\n"
                + "\t</dict>\n" + PLIST_END;
    }

    private static String detached(int id) {
        return PLIST_START + "\t<key>DeviceID</key>\n\t<integer>" + id + "</integer>\n"
                + "\t<key>MessageType</key>\n\t<string>Detached</string>\n" + PLIST_END;
    }

    /** The string or integer value of a top-level key, or null. */
    private static String value(String plist, String key) {
        Matcher m = Pattern.compile("<key>" + Pattern.quote(key) + "</key>\\s*<(string|integer)>([^<]*)</\\1>").matcher(plist);
        return m.find() ? m.group(2).trim() : null;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void log(String msg) {
        System.err.println("[usbmuxd] " + msg);
    }
}
