/*
 * Serves one local HTTP proxy client and tunnels its traffic through a SOCKS5 exchange on the
 * device pipe. read() gathers the request header until the blank line, takes host and port from a
 * CONNECT line or an absolute URI, then sends the SOCKS greeting; when httpsOnly is set and the
 * port is 80 it answers with a forbidden response instead. Until isInitialized is set, pipe
 * replies reach write() through writeAsync. write() checks the greeting reply, sends CONNECT by
 * name or by resolved address, checks the CONNECT reply, then sends a 200 response or forwards the
 * buffered request. After that, write() copies tunnel bytes to the socket.
 */
package com.pellabex.tether;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.apache.commons.validator.routines.InetAddressValidator;

// TODO this class combines an synchronous API (write) with an async API (pipe.writeAsync)
public class HttpProxyClient extends BasePipeChannel {
    final int tag;
    final DevicePipe pipe;
    final SocketChannel channel;
    final DNSResolver resolver;
    final boolean verifyOnly;
    /**
     * Only stored and returned here.
     */
    boolean throttled;
    /**
     * Stage flags: header complete, greeting reply checked, CONNECT reply checked.
     */
    boolean hasDoneConnect;
    boolean hasDoneHello;
    boolean isInitialized;
    private final ByteBuffer buf;
    private final boolean httpsOnly;
    /**
     * Chooses between answering 200 to the client and forwarding the buffered request once the
     * tunnel is up.
     */
    private boolean isConnectBased;
    /**
     * Raw header text collected across reads; also the payload forwardRequest sends for
     * non-CONNECT requests.
     */
    private String httpRequest;
    private String host;
    private int port;

    private static InetAddressValidator ipValidator = InetAddressValidator.getInstance();

    HttpProxyClient(int tag, DevicePipe pipe, SocketChannel channel, DNSResolver resolver, boolean httpsOnly, boolean verifyOnly) {
        this.tag = tag;
        this.pipe = pipe;
        this.channel = channel;
        this.resolver = resolver;
        this.httpsOnly = httpsOnly;
        this.verifyOnly = verifyOnly;
        this.buf = ByteBuffer.allocate(Pipe.BUF_LEN - 6);

    }

    @Override
    public DevicePipe getPipe() {
        return pipe;
    }

    @Override
    public int getTag() {
        return tag;
    }

    @Override
     public void cancel(Selector selector) {
        if (this.channel != null && selector != null) {
            SelectionKey key = this.channel.keyFor(selector);
            if (key != null)
                key.cancel();
        }
    }

    @Override
    public int read(ByteBuffer buffer) throws IOException {
        // Before the header is complete, bytes are consumed here and 0 is returned so the caller
        // forwards nothing; end of stream (-1) is passed up unchanged.
        int read = channel.read(buffer);
        if (read < 0) return read;
        if (!hasDoneConnect) {
            buffer.flip();
            handleConnectRequest(buffer);
            buffer.clear();
            return 0;
        }
        return read;
    }

    private void handleConnectRequest(ByteBuffer buf) throws IOException {
        // Decoded with the platform default charset.
        byte[] arr = new byte[buf.remaining()];
        buf.get(arr);
        String readPart = new String(arr, 0, arr.length);
        // Only the first chunk is parsed, so the request line must arrive in the first read; a
        // first read of just "CONN" takes the HTTP branch, has one word and throws.
        if (httpRequest != null) {
            httpRequest += readPart;
        } else {
            httpRequest = readPart;
            parseRequest(readPart);
        }
        // wait until the full request header has arrived
        if (!httpRequest.contains("\r\n\r\n")) return;
        Logger.info(tag + ": Finished connect:  " + host + "  " + port);
        hasDoneConnect = true;
        // In verifyOnly mode any host but the fixed name aborts the connection.
        if (verifyOnly && !"verify.host.example".equalsIgnoreCase(host)) {
            throw new IOException("Need to validate");
        } else if (httpsOnly && port == 80) {
            isInitialized = true;
            hasDoneHello = true;
            Logger.info("Got unsecured port (" + port + "), write reject message");
            writeReject();
        } else {
            writeHello();
        }
    }

    private void writeReject() {
        super.writeAsync(ByteBuffer.wrap(RejectingHttpResponse.FORBIDDEN_RESP));
    }


    private void parseRequest(String request) throws IOException {
        String[] lines = request.split("\r\n");
        if (lines.length < 1) {
            Logger.info("the request: " + request);
            throw new IOException("Invalid CONNECT Request");
        }
        String firstLine = lines[0];
        if (firstLine.startsWith("CONNECT")) {
            isConnectBased = true;
            String[] words = lines[0].split(" ");
            if (words.length < 2) {
                Logger.info("the request: " + request);
                throw new IOException("Invalid CONNECT Request");
            }
            String[] result = words[1].split(":");
            if (result.length < 2) {
                Logger.info("the request: " + request);
                throw new IOException("Invalid CONNECT Request");
            }
            host = result[0];
            try {
                port = Integer.parseInt(result[1]);
            } catch (Exception e) {
                throw new IOException(e);
            }
        } else {
            String[] words = firstLine.split(" ");
            if (words.length < 2) {
                Logger.info("the request: " + request);
                throw new IOException("Invalid HTTP Request");
            }
            String[] result = words[1].split("/");
            if (result.length < 3) {
                throw new IOException("could not parse uri!:  " + words[1]);
            }
            String protocol = result[0];
            if ("https:".equalsIgnoreCase(protocol)) {
                port = 443;
            } else if ("http:".equalsIgnoreCase(protocol)) {
                port = 80;
            } else {
                throw new IOException("invalid protocol: " + protocol);
            }
            String[] hostname_port = result[2].split(":");
            host = hostname_port[0];
            if (hostname_port.length == 2) {
                try {
                    port = Integer.parseInt(hostname_port[1]);
                } catch (Exception e) {
                    throw new IOException("Could not parse port number from (before split): " + result[2]);
                }
            }
        }

    }

    private void writeHello() {

        // SOCKS5 greeting: version 5, one method offered, method 0 (no authentication).
        buf.clear();
        buf.put((byte)0x05);
        buf.put((byte)0x1);
        buf.put((byte)0x0);
        buf.flip();

        pipe.writeAsync(new Pipe.PipeMessage(buf, tag));
    }

    /**
     * CONNECT by resolved address, preferring IPv6 (type 4) over IPv4 (type 1); the port goes out
     * as two big-endian bytes.
     */
    private void writeRequest(DNSResolver.DNSResult result) {
        buf.clear();
        buf.put((byte)0x05);
        buf.put((byte)0x1);
        buf.put((byte)0x0);
        if (result.hasIpV6()) {
            Logger.info("Using ipV6 address!");
            buf.put((byte)0x4);
            result.putIpV6(buf);
        } else if (result.hasIpV4()){
            Logger.info("Using ipV4 address!  tag " + tag );
            buf.put((byte)0x1);
            result.putIpV4(buf);
        }
        buf.putShort((short) port);
        buf.flip();

        pipe.writeAsync(new Pipe.PipeMessage(buf, tag));
    }


    /**
     * CONNECT by name (type 3); also used for literal IP strings, which skip DNS.
     */
    private void writeRequest(String addressName) {
        buf.clear();
        buf.put((byte)0x05);
        buf.put((byte)0x1);
        buf.put((byte)0x0);
        buf.put((byte)0x3);
        buf.put((byte)addressName.length());
        buf.put(addressName.getBytes(StandardCharsets.UTF_8));
        buf.putShort((short)port);
        buf.flip();

        pipe.writeAsync(new Pipe.PipeMessage(buf, tag));
    }

    @Override
    public int write(ByteBuffer response) throws IOException {
        // Greeting reply: literal IPs are sent as is; names are resolved first and CONNECT is sent
        // from the resolver callback, or the tunnel is closed on failure.
        if (!hasDoneHello) {
            byte version = response.get();
            byte auth = response.get();
            Logger.info(tag + "  https proxy in hello, version: " + version + " auth: " + auth);
            if (version != 0x5 || auth != 0x0) {
                // validate
                throw new IOException("Invalid version or auth, version " + version + " auth " + auth);
            }
            hasDoneHello = true;
            if (ipValidator.isValid(host)) {
                Logger.info("Got raw ip address");
                writeRequest(host);
            } else {
                resolver.resolve(pipe, host, (answer, e) -> {
                    if (e != null) {
                        Logger.err(e);
                        // TODO write reject request
                        pipe.writeAsync(Pipe.PipeMessage.closeMessage(tag));
                    } else {
                        // DNS Resolved success
                        writeRequest(answer);
                    }
                });
            }
            return 0;
        } else if (!isInitialized) {
            byte version = response.get();
            byte resp = response.get();
            if (version != 0x5 || resp != 0x0) {
                // validate
                throw new IOException(tag + "  Invalid version or response, version " + version + " resp " + resp + "    " + new String(response.array(), 0, response.remaining()+2));
            }
            isInitialized = true;
            // CONNECT clients get the 200 response; plain requests have their buffered header sent
            // through the tunnel.
            if (isConnectBased) {
                Logger.info("Write OK tag: " + tag);
                writeHttpOK();
            } else {
                Logger.info("Forwards request tag: " + tag);
                forwardRequest();
            }
            return 0;
        } else {
            // Tunnel stage: bytes go straight to the client socket, and the return value may be
            // less than what remains.
            return channel.write(response);
        }
    }

    /**
     * Splits the request into chunks of at most BUF_LEN - 6 bytes; with a chunk size of 100, a
     * 250-byte request goes as 100, 100, 50.
     */
    private void forwardRequest() {
        byte[] bytes = httpRequest.getBytes(StandardCharsets.UTF_8);
        int maxChunkSize = Pipe.BUF_LEN - 6;
        int i = 0;
        while ( i < bytes.length) {
            ByteBuffer tmp = ByteBuffer.wrap(bytes, i, Math.min(maxChunkSize, bytes.length - i));
            pipe.writeAsync(new Pipe.PipeMessage(tmp, tag));
            i += maxChunkSize;
        }
    }

    /**
     * Runs after isInitialized is set, so writeAsync sends this straight to the client.
     */
    private void writeHttpOK() {
        String message = "HTTP/1.1 200 OK\r\nX-Fetch-Connection: success\r\n\r\n";
        buf.clear();
        buf.put(message.getBytes(StandardCharsets.UTF_8));
        buf.flip();
        writeAsync(buf);
    }

    @Override
    public void writeAsync(ByteBuffer message) {
        try {
            if (!isInitialized) {
                // until initialized, pipe replies are handled by the handshake in write()
                write(message);
            } else {
                super.writeAsync(message);
            }
        } catch (IOException e) {
            Logger.err(e);
        }
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }


    @Override
    public boolean isThrottled() {
        return throttled;
    }

    @Override
    public void setThrottled(boolean throttled) {
        this.throttled = throttled;
    }

}
