/*
 * STAND-IN for the phone app (the device end of the USB "pipe"). Not product code: it exists so the
 * program can be run and tested on a machine without a phone.
 *
 * A TCP server on 127.0.0.1; each accepted connection is one USB link. On accept the phone sends
 * one ASCII hello line "<vendorId> <free|busy> <name>\n" ("busy" while another link has a session
 * opened by OPEN_MESG and not yet closed by CLOSE_MESG), then speaks pipe frames:
 *   4-byte signed big-endian tag, 2-byte unsigned big-endian length, payload (<= 16378 bytes).
 * From the computer: tag > 0 data for session tag; tag < 0 close of session -tag; tag 0 is the
 * 7-byte USB session message, so only 3 more bytes follow (2, 0, 0x00 open / 0xFF close).
 * To the computer: tag > 0 data; tag < 0 close; tag 0 config message (type byte [+ 4-byte int]).
 * Each session is a SOCKS server: SOCKS5 CONNECT (IPv4, IPv6, domain) and UDP ASSOCIATE (each
 * data frame is one DNS query, forwarded by UDP to the "dns" setting, never to the address in the
 * request), and SOCKS4 CONNECT (8 bytes, an optional user id + NUL is accepted).
 *
 * Settings: command line "--key value", else system property "stubs.phone.<key>", else default.
 *   port    TCP port of the link server on 127.0.0.1           (default 7100; 0 = any, see port())
 *   name    device name in the hello line                      (default "Test Phone")
 *   vendor  USB vendor id, 4 lowercase hex digits              (default 18d1)
 *   dns     host:port of the DNS server used by UDP ASSOCIATE  (default 127.0.0.1:5353)
 *   map     comma list of host:port=host:port redirects applied to every TCP target before
 *           connecting, e.g. 1.1.1.1:853=127.0.0.1:8853 (default empty). A domain target matches
 *           by name, then by its resolved address; unmapped domains resolve with InetAddress.
 * Standard input: lines "config <type> [value]" (types 1..5; 3, 4 and 5 need the int value)
 * send a config message on every open link.
 *
 * Run:  java -cp target/test-classes stubs.Phone --port 7100 --name "Test Phone"
 * Tests: new Phone(0, "Test Phone", "18d1", "127.0.0.1:5353", "").start(); port(); sendConfig(3, 15);
 * close() drops every link and the server, so the phone "goes away".
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Phone implements Closeable {
    public static final int MAX_PAYLOAD = 16384 - 6;
    static final Set<String> KEYS = Set.of("port", "name", "vendor", "dns", "map");

    private final int port;
    private final String name;
    private final String vendor;
    private final InetSocketAddress dns;
    private final List<Redirect> map = new ArrayList<>();
    private final Set<Link> links = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private volatile boolean closed;

    public Phone(int port, String name, String vendor, String dns, String map) {
        if (name == null || name.isEmpty() || name.contains("\n")) throw new IllegalArgumentException("bad name: " + name);
        if (vendor == null || !vendor.matches("[0-9a-f]{4}")) throw new IllegalArgumentException("vendor must be 4 lowercase hex digits: " + vendor);
        this.port = port;
        this.name = name;
        this.vendor = vendor;
        this.dns = hostPort(dns);
        if (map != null) {
            for (String item : map.split(",")) {
                if (item.isBlank()) continue;
                String[] fromTo = item.trim().split("=");
                if (fromTo.length != 2) throw new IllegalArgumentException("bad map entry: " + item);
                map(fromTo[0], fromTo[1]);
            }
        }
    }

    /** Settings from "--key value" arguments, then stubs.phone.* system properties, then defaults. */
    public static Phone fromSettings(Map<String, String> args) {
        return new Phone(Integer.parseInt(StandIns.setting(args, "stubs.phone.", "port", "7100")),
                StandIns.setting(args, "stubs.phone.", "name", "Test Phone"),
                StandIns.setting(args, "stubs.phone.", "vendor", "18d1"),
                StandIns.setting(args, "stubs.phone.", "dns", "127.0.0.1:5353"),
                StandIns.setting(args, "stubs.phone.", "map", ""));
    }

    public synchronized Phone start() throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        server = s;
        daemon("phone-accept", () -> {
            while (!closed) {
                try {
                    Link link = new Link(s.accept());
                    links.add(link);
                    daemon("phone-link", link::run);
                } catch (IOException e) {
                    if (!closed) log("accept failed: " + e);
                    return;
                }
            }
        });
        log("listening on 127.0.0.1:" + port() + " as \"" + name + "\" (" + vendor + "), dns " + dns);
        return this;
    }

    /** The port the link server is bound to (useful when constructed with port 0). */
    public synchronized int port() {
        return server == null ? port : server.getLocalPort();
    }

    /** Sends a config message (type 1..5; 3, 4 and 5 need value) on every open link. */
    public void sendConfig(int type, Integer value) {
        if (type < 1 || type > 5) throw new IllegalArgumentException("config type must be 1..5: " + type);
        if (type >= 3 && value == null) throw new IllegalArgumentException("config type " + type + " needs a value");
        ByteBuffer b = ByteBuffer.allocate(type >= 3 ? 5 : 1);
        b.put((byte) type);
        if (type >= 3) b.putInt(value);
        for (Link link : links) {
            link.send(0, b.array(), 0, b.capacity());
        }
    }

    @Override
    public void close() {
        closed = true;
        synchronized (this) {
            try {
                if (server != null) server.close();
            } catch (IOException ignored) {
            }
        }
        for (Link link : links) link.close();
    }

    public static void main(String[] args) throws Exception {
        Phone phone = fromSettings(StandIns.parseArgs(args, KEYS)).start();
        Runtime.getRuntime().addShutdownHook(new Thread(phone::close));
        commandLoop(System.in, phone);
        Thread.currentThread().join();
    }

    /** Reads "config <type> [value]" lines until end of input. */
    static void commandLoop(InputStream in, Phone phone) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = r.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty()) continue;
            try {
                if (!w[0].equals("config") || w.length < 2 || w.length > 3) throw new IllegalArgumentException("usage: config <type> [value]");
                phone.sendConfig(Integer.parseInt(w[1]), w.length == 3 ? Integer.valueOf(w[2]) : null);
                log("sent config " + line.trim().substring(6).trim());
            } catch (IllegalArgumentException e) {
                log(e.getMessage());
            }
        }
    }

    // ---- settings helpers ----

    private void map(String from, String to) {
        map.add(new Redirect(host(from), literal(host(from)), port(from), hostPort(to)));
    }

    private static String host(String hostPort) {
        int i = hostPort.lastIndexOf(':');
        if (i <= 0) throw new IllegalArgumentException("expected host:port, got " + hostPort);
        String h = hostPort.substring(0, i).trim();
        return h.startsWith("[") && h.endsWith("]") ? h.substring(1, h.length() - 1) : h;
    }

    private static int port(String hostPort) {
        return Integer.parseInt(hostPort.substring(hostPort.lastIndexOf(':') + 1).trim());
    }

    /** Parses host:port ("[v6]:port" too); a host name is looked up here, once. */
    static InetSocketAddress hostPort(String hostPort) {
        InetAddress ip = literal(host(hostPort));
        return ip != null ? new InetSocketAddress(ip, port(hostPort)) : new InetSocketAddress(host(hostPort), port(hostPort));
    }

    /** The address of an IP literal, without any lookup; null for a host name. */
    private static InetAddress literal(String host) {
        if (!host.contains(":") && !host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) return null;
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    private record Redirect(String host, InetAddress ip, int port, InetSocketAddress to) {
        boolean matches(String name, InetAddress addr, int p) {
            return p == port && ((name != null && name.equalsIgnoreCase(host)) || (addr != null && addr.equals(ip)));
        }
    }

    /** The address to connect to for a request: redirected by the map, else the request's own. */
    private InetSocketAddress target(String domain, InetAddress addr, int p) throws UnknownHostException {
        for (Redirect r : map) if (r.matches(domain, addr, p)) return r.to;
        if (addr == null) {
            addr = InetAddress.getByName(domain);
            for (Redirect r : map) if (r.matches(null, addr, p)) return r.to;
        }
        return new InetSocketAddress(addr, p);
    }

    static void log(String msg) {
        System.err.println("[phone] " + msg);
    }

    static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    // ---- one USB link ----

    private enum State { REQUEST, CONNECTING, RELAY, UDP, DEAD }

    private static final class Session {
        final int tag;
        volatile State state = State.REQUEST;
        volatile Socket target;
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        Session(int tag) {
            this.tag = tag;
        }
    }

    private final class Link {
        final Socket socket;
        final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
        volatile boolean usbOpen;
        private OutputStream out;

        Link(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                socket.setTcpNoDelay(true);
                out = socket.getOutputStream();
                boolean busy = links.stream().anyMatch(l -> l != this && l.usbOpen);
                byte[] hello = (vendor + " " + (busy ? "busy" : "free") + " " + name + "\n").getBytes(StandardCharsets.UTF_8);
                synchronized (this) {
                    out.write(hello);
                }
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int tag = in.readInt();
                    if (tag == 0) {
                        byte[] m = new byte[3];
                        in.readFully(m);
                        if (m[0] == 2 && m[1] == 0 && (m[2] == 0 || m[2] == (byte) 0xFF)) {
                            usbOpen = m[2] == 0;
                            log(usbOpen ? "USB session opened (OPEN_MESG)" : "USB session closed (CLOSE_MESG)");
                            if (!usbOpen) dropSessions();
                        } else {
                            log(String.format("unknown tag-0 message %d %d %d", m[0], m[1], m[2]));
                        }
                        continue;
                    }
                    byte[] payload = new byte[in.readUnsignedShort()];
                    in.readFully(payload);
                    if (tag < 0) {
                        onClose(-tag);
                    } else if (payload.length > 0) {
                        onData(tag, payload);
                    }
                }
            } catch (IOException e) {
                // the computer closed or reset the link
            } finally {
                close();
            }
        }

        /** Writes one frame; frames from all threads are serialised on the link. */
        void send(int tag, byte[] b, int off, int len) {
            ByteBuffer f = ByteBuffer.allocate(6 + len);
            f.putInt(tag).putShort((short) len).put(b, off, len);
            try {
                synchronized (this) {
                    if (out == null) return;
                    out.write(f.array());
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void send(int tag, int... bytes) {
            byte[] b = new byte[bytes.length];
            for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
            send(tag, b, 0, b.length);
        }

        void close() {
            links.remove(this);
            usbOpen = false;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            dropSessions();
        }

        void dropSessions() {
            for (Session s : sessions.values()) {   // no session locks here: close() may run under one
                s.state = State.DEAD;
                closeQuietly(s.target);
            }
            sessions.clear();
        }

        void onData(int tag, byte[] p) throws IOException {
            Session s = sessions.get(tag);
            if (s == null) {
                s = new Session(tag);
                if (p[0] == 5) {            // SOCKS5 greeting: no authentication
                    sessions.put(tag, s);
                    send(tag, 5, 0);
                } else if (p[0] == 4) {     // SOCKS4 request
                    sessions.put(tag, s);
                    socks4(s, p);
                } else {
                    log("tag " + tag + ": ignoring data for unknown session");
                }
                return;
            }
            Socket target;
            synchronized (s) {
                switch (s.state) {
                    case REQUEST:
                        socks5(s, p);
                        return;
                    case CONNECTING:
                        s.pending.write(p);
                        return;
                    case UDP:
                        dnsQuery(s, p);
                        return;
                    case DEAD:
                        return;
                    default:
                        target = s.target;
                }
            }
            try {
                target.getOutputStream().write(p);
            } catch (IOException e) {
                closeFromPhone(s);
            }
        }

        /** The computer closed session tag: close the target and echo the close once. */
        void onClose(int tag) {
            Session s = sessions.remove(tag);
            if (s == null) return;
            boolean echo;
            synchronized (s) {
                echo = s.state != State.DEAD;
                s.state = State.DEAD;
                closeQuietly(s.target);
            }
            if (echo) send(-tag, new byte[0], 0, 0);
        }

        /** The phone ends session s (target EOF or failure): one close frame, then forget it. */
        void closeFromPhone(Session s) {
            synchronized (s) {
                if (s.state == State.DEAD) return;
                s.state = State.DEAD;
                closeQuietly(s.target);
            }
            // kept in the map as DEAD so late data for the tag is not taken for a new session;
            // the computer's close frame removes it without an echo
            send(-s.tag, new byte[0], 0, 0);
        }

        void socks5(Session s, byte[] p) {
            ByteBuffer b = ByteBuffer.wrap(p);
            if (p.length < 7 || b.get() != 5) {
                fail5(s, 1);
                return;
            }
            int cmd = b.get();
            b.get();
            int atyp = b.get();
            String domain = null;
            InetAddress addr = null;
            try {
                if (atyp == 1 || atyp == 4) {
                    byte[] a = new byte[atyp == 1 ? 4 : 16];
                    b.get(a);
                    addr = InetAddress.getByAddress(a);
                } else if (atyp == 3) {
                    byte[] d = new byte[b.get() & 0xFF];
                    b.get(d);
                    domain = new String(d, StandardCharsets.US_ASCII);
                } else {
                    fail5(s, 8);
                    return;
                }
                int port = b.getShort() & 0xFFFF;
                if (cmd == 3) {
                    s.state = State.UDP;
                    send(s.tag, 5, 0, 0, 1, 0, 0, 0, 0, 0, 0);
                } else if (cmd == 1) {
                    s.state = State.CONNECTING;
                    String d = domain;
                    InetAddress a = addr;
                    daemon("phone-connect-" + s.tag, () -> connect(s, d, a, port, false));
                } else {
                    fail5(s, 7);
                }
            } catch (RuntimeException | UnknownHostException e) {   // short request
                fail5(s, 1);
            }
        }

        void fail5(Session s, int code) {
            send(s.tag, 5, code, 0, 1, 0, 0, 0, 0, 0, 0);
            closeFromPhone(s);
        }

        void socks4(Session s, byte[] p) throws UnknownHostException {
            if (p.length < 8 || p[1] != 1) {
                send(s.tag, 0, 91, 0, 0, 0, 0, 0, 0);
                closeFromPhone(s);
                return;
            }
            int port = ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
            InetAddress addr = InetAddress.getByAddress(new byte[]{p[4], p[5], p[6], p[7]});
            s.state = State.CONNECTING;
            daemon("phone-connect-" + s.tag, () -> connect(s, null, addr, port, true));
        }

        /** Connects to the target, replies, then relays the target's data to the computer. */
        void connect(Session s, String domain, InetAddress addr, int port, boolean v4) {
            Socket sock = new Socket();
            int code;
            try {
                InetSocketAddress to = target(domain, addr, port);
                sock.connect(to, 10_000);
                sock.setTcpNoDelay(true);
                synchronized (s) {
                    if (s.state == State.DEAD) {
                        sock.close();
                        return;
                    }
                    s.target = sock;
                    sock.getOutputStream().write(s.pending.toByteArray());
                    s.pending.reset();
                    s.state = State.RELAY;
                }
                if (v4) {
                    send(s.tag, 0, 90, port >> 8, port, addr.getAddress()[0], addr.getAddress()[1], addr.getAddress()[2], addr.getAddress()[3]);
                } else {
                    InetAddress local = sock.getLocalAddress();
                    byte[] ip = local instanceof Inet4Address ? local.getAddress() : new byte[4];
                    int lp = sock.getLocalPort();
                    send(s.tag, 5, 0, 0, 1, ip[0], ip[1], ip[2], ip[3], lp >> 8, lp);
                }
                code = -1;
            } catch (ConnectException e) {
                code = 5;
            } catch (UnknownHostException | NoRouteToHostException | SocketTimeoutException e) {
                code = 4;
            } catch (IOException | RuntimeException e) {
                code = 1;
            }
            if (code >= 0) {
                closeQuietly(sock);
                log("tag " + s.tag + ": connect to " + (domain != null ? domain : addr.getHostAddress()) + ":" + port + " failed (SOCKS code " + code + ")");
                if (v4) send(s.tag, 0, 91, 0, 0, 0, 0, 0, 0);
                else send(s.tag, 5, code, 0, 1, 0, 0, 0, 0, 0, 0);
                closeFromPhone(s);
                return;
            }
            byte[] buf = new byte[MAX_PAYLOAD];
            try {
                InputStream in = sock.getInputStream();
                for (int n; (n = in.read(buf)) > 0; ) send(s.tag, buf, 0, n);
            } catch (IOException ignored) {
                // reset or closed by the computer's close frame
            }
            closeFromPhone(s);
        }

        /** One DNS query by UDP to the configured server; the answer goes back as one frame. */
        void dnsQuery(Session s, byte[] query) {
            daemon("phone-dns-" + s.tag, () -> {
                try (DatagramSocket ds = new DatagramSocket()) {
                    ds.setSoTimeout(5000);
                    ds.connect(dns);
                    ds.send(new DatagramPacket(query, query.length));
                    DatagramPacket answer = new DatagramPacket(new byte[MAX_PAYLOAD], MAX_PAYLOAD);
                    ds.receive(answer);
                    synchronized (s) {
                        if (s.state != State.UDP) return;
                    }
                    send(s.tag, answer.getData(), 0, answer.getLength());
                } catch (IOException | RuntimeException e) {
                    log("tag " + s.tag + ": DNS query to " + dns + " failed: " + e);
                    closeFromPhone(s);
                }
            });
        }
    }

    static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
