/*
 * Exercises the SOCKS and HTTP proxies and the DNS server through one Program with an attached
 * phone and unbound running. Each test opens raw sockets and writes protocol bytes by hand, then
 * checks the replies or the web server's "hello from web" body. defaults turns HTTPS only and DNS
 * over TLS off after every test, so the tests do not depend on their order. resolve builds a DNS
 * query by hand and retries on timeout, readHeader stops at the end of an HTTP header, and concat
 * joins byte arrays.
 */
package com.pellabex.tether;

import static com.pellabex.tether.Program.await;
import static com.pellabex.tether.Program.readAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 6, 7 and 8 through an attached phone: the SOCKS and HTTP proxies, HTTPS only, the DNS
 * server plain and over TLS, and the errors they rest on.
 */
class ProxyTest {
    /**
     * The web port as two bytes, high first: 8000 = 0x1F40 gives {0x1F, 0x40}.
     */
    static final byte[] WEB_PORT = {(byte) (Program.WEB_PORT >> 8), (byte) Program.WEB_PORT};
    /**
     * HTTP/1.0, so the web server closes after its reply and readAll can end.
     */
    static final String GET = "GET / HTTP/1.0\r\nHost: web.test\r\n\r\n";

    @TempDir
    static Path home;
    static Program program;

    @BeforeAll
    static void start() throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        program = new Program(home, true, true);
        await(() -> program.connector.pipeCount() == 1);
    }

    @AfterAll
    static void stop() {
        if (program != null) {
            program.close();
        }
    }

    @AfterEach
    void defaults() {
        program.settings.setHttpsOnly(false);
        program.settings.setDNSOverTLS(false);
    }

    @Test
    void socks5ByDomainAndSocks4aReachTheWebThroughThePhone() throws IOException {
        try (Socket s = new Socket("127.0.0.1", ProxyConnector.PROXY_PORT)) {
            // SOCKS5 greeting offering no authentication; the reply {5, 0} accepts it.
            s.getOutputStream().write(new byte[]{5, 1, 0});
            assertArrayEquals(new byte[]{5, 0}, s.getInputStream().readNBytes(2));
            // Connect by domain name: address type 3, then the length 8 of "web.test", the name
            // and the port.
            s.getOutputStream().write(concat(new byte[]{5, 1, 0, 3, 8}, "web.test".getBytes(), WEB_PORT));
            // The second byte of the 10-byte reply is 0 on success.
            assertEquals(0, s.getInputStream().readNBytes(10)[1]);
            s.getOutputStream().write(GET.getBytes());
            assertTrue(readAll(s.getInputStream()).endsWith("hello from web"));
        }
        try (Socket s = new Socket("127.0.0.1", ProxyConnector.PROXY_PORT)) {
            s.getOutputStream().write(concat(new byte[]{4, 1}, WEB_PORT, new byte[]{0, 0, 0, 1},
                    "me\0web.test\0".getBytes()));
            // In a SOCKS4 reply the second byte is 90 when the request is granted.
            assertEquals(90, s.getInputStream().readNBytes(8)[1]);
            s.getOutputStream().write(GET.getBytes());
            assertTrue(readAll(s.getInputStream()).endsWith("hello from web"));
        }
    }

    @Test
    void httpProxyTunnelsConnectAndForwardsGetAndPost() throws IOException {
        URL url = new URL("http://web.test:" + Program.WEB_PORT + "/");
        HttpURLConnection get = (HttpURLConnection) url.openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ProxyConnector.HTTP_PROXY_PORT)));
        assertEquals(200, get.getResponseCode());
        assertEquals("hello from web", readAll(get.getInputStream()));

        try (Socket s = new Socket("127.0.0.1", ProxyConnector.HTTP_PROXY_PORT)) {
            s.getOutputStream().write(("CONNECT web.test:" + Program.WEB_PORT + " HTTP/1.1\r\n\r\n").getBytes());
            // Only the header is read, so the tunnelled reply is still there for readAll.
            assertTrue(readHeader(s.getInputStream()).startsWith("HTTP/1.1 200 OK"));
            s.getOutputStream().write(GET.getBytes());
            assertTrue(readAll(s.getInputStream()).endsWith("hello from web"));
        }
        // A request whose body comes with its header is forwarded too.
        try (Socket s = new Socket("127.0.0.1", ProxyConnector.HTTP_PROXY_PORT)) {
            s.setSoTimeout(10000);
            // Header and 3-byte body go out in one write; the 10 s timeout keeps readAll from
            // hanging.
            s.getOutputStream().write(("POST http://web.test:" + Program.WEB_PORT + "/ HTTP/1.0\r\n"
                    + "Content-Length: 3\r\n\r\na=1").getBytes());
            assertTrue(readAll(s.getInputStream()).endsWith("hello from web"));
        }
    }

    @Test
    void httpsOnlyRefusesPort80() throws IOException {
        program.settings.setHttpsOnly(true);
        try (Socket s = new Socket("127.0.0.1", ProxyConnector.PROXY_PORT)) {
            s.getOutputStream().write(new byte[]{5, 1, 0});
            s.getInputStream().readNBytes(2);
            s.getOutputStream().write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, 0, 80});
            assertEquals(2, s.getInputStream().readNBytes(10)[1]);
        }
        try (Socket s = new Socket("127.0.0.1", ProxyConnector.HTTP_PROXY_PORT)) {
            s.getOutputStream().write("GET http://web.test/ HTTP/1.1\r\nHost: web.test\r\n\r\n".getBytes());
            // Reads exactly as many bytes as the rejection page has and compares them byte for
            // byte.
            byte[] page = s.getInputStream().readNBytes(RejectingHttpResponse.FORBIDDEN_RESP.length);
            assertArrayEquals(RejectingHttpResponse.FORBIDDEN_RESP, page);
        }
    }

    @Test
    void dnsQueriesAreAnsweredThroughThePhonePlainAndOverTls() throws IOException {
        assertArrayEquals(new byte[]{127, 0, 0, 1}, resolve("plain.test"));
        program.settings.setDNSOverTLS(true);
        assertArrayEquals(new byte[]{127, 0, 0, 1}, resolve("tls.test"));
    }

    @Test
    void badRequestsAreRefused() throws IOException {
        try (Socket s = new Socket("127.0.0.1", ProxyConnector.PROXY_PORT)) {
            // A greeting with version 6 is not SOCKS5, and the connection is closed.
            s.getOutputStream().write(new byte[]{6, 1, 0});
            assertEquals(-1, s.getInputStream().read());
        }
        // A refused connect on the phone is no tunnel.
        try (Socket s = new Socket("127.0.0.1", ProxyConnector.HTTP_PROXY_PORT)) {
            s.getOutputStream().write("CONNECT web.test:1 HTTP/1.1\r\n\r\n".getBytes());
            assertFalse(readAll(s.getInputStream()).contains("200 OK"));
        }
    }

    /**
     * Sends an A query for name to the program's DNS server and returns the answer's address.
     */
    static byte[] resolve(String name) throws IOException {
        ByteArrayOutputStream query = new ByteArrayOutputStream();
        // Header: id 0x1234, flags with recursion desired set, one question and no other records.
        query.write(new byte[]{0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            // Each label goes out as a length byte and its ASCII text: "plain.test" gives 5
            // "plain" 4 "test".
            query.write(label.length());
            query.write(label.getBytes(StandardCharsets.US_ASCII));
        }
        // The zero byte ends the name, then type A (1) and class IN (1).
        query.write(new byte[]{0, 0, 1, 0, 1});
        // Like dig, it asks up to three times: the first query over TLS after the start can be
        // lost (see the note in the README).
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            byte[] q = query.toByteArray();
            DatagramPacket answer = new DatagramPacket(new byte[512], 512);
            for (int attempt = 1; ; attempt++) {
                // The program's DNS server listens on loopback port 9999.
                socket.send(new DatagramPacket(q, q.length, InetAddress.getLoopbackAddress(), 9999));
                try {
                    socket.receive(answer);
                    break;
                } catch (SocketTimeoutException e) {
                    // Three 5-second timeouts in a row end with the last timeout thrown.
                    if (attempt == 3) {
                        throw e;
                    }
                }
            }
            // The answer must carry the query's id 0x1234.
            assertEquals(0x1234, ((answer.getData()[0] & 0xFF) << 8) | (answer.getData()[1] & 0xFF));
            // Takes the last four bytes of the reply as the address, which holds when the A record
            // ends the packet.
            return Arrays.copyOfRange(answer.getData(), answer.getLength() - 4, answer.getLength());
        }
    }

    static String readHeader(InputStream in) throws IOException {
        StringBuilder header = new StringBuilder();
        // Reads one byte at a time up to and including the blank line, or until end of stream,
        // leaving any body unread.
        while (!header.toString().endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                break;
            }
            header.append((char) c);
        }
        return header.toString();
    }

    static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }
}
