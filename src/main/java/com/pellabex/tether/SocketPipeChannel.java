/*
 * Wraps one local SOCKS client socket and rewrites its handshake before the bytes go onto a shared
 * device pipe under this channel's tag. read() steps through states: the first read takes the
 * greeting (SOCKS5 passed through, SOCKS4 and 4a parsed), later reads parse a SOCKS5 request until
 * initialized, and after that bytes are copied straight from the socket. Host names are resolved
 * through the DNSResolver, whose callback writes the rewritten request onto the pipe itself.
 * Rejects are answered on the socket, and the httpsOnly flag refuses port 80.
 */
package com.pellabex.tether;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class SocketPipeChannel extends BasePipeChannel {
    final int tag;
    final DevicePipe pipe;
    final SocketChannel channel;
    final DNSResolver resolver;
    private final boolean httpsOnly;
    /**
     * When set, read() always reports end of stream and nothing is forwarded.
     */
    private final boolean verifyOnly;
    /**
     * Set on the first read whatever its outcome, so the greeting is parsed only once.
     */
    private boolean hasDoneHello;
    /**
     * Becomes true once a request has been forwarded, either directly or inside a resolver
     * callback. Until then each read after the greeting is treated as a SOCKS5 request.
     */
    private boolean isInitialized;
    private ByteBuffer buf;
    boolean throttled;

    public SocketPipeChannel(int tag, DevicePipe pipe, SocketChannel channel, DNSResolver resolver, boolean httpsOnly, boolean verifyOnly) {
        this.tag = tag;
        this.pipe = pipe;
        this.channel = channel;
        this.httpsOnly = httpsOnly;
        this.verifyOnly = verifyOnly;
        // Scratch buffer for the greeting and the request. The resolver callbacks allocate their
        // own buffers of the same size.
        this.buf = ByteBuffer.allocate(Pipe.BUF_LEN - 6);
        this.resolver = resolver;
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
        if (channel != null && selector != null) {
            SelectionKey k = channel.keyFor(selector);
            if (k != null)
                k.cancel();
        }
    }

    /**
     * Returns -1 for end of stream and 0 when a reply or lookup is pending and nothing was put
     * into dst. Otherwise it returns a byte count for dst.
     */
    @Override
    public int read(ByteBuffer dst) throws IOException {
        if (verifyOnly) {
            return -1;
        }
        if (!this.hasDoneHello) {
            this.hasDoneHello = true; //first bytes should be hello
            this.buf.clear();
            int nread = channel.read(this.buf);
            if (nread < 1) {
                return -1;
            }

            this.buf.flip();
            byte type = this.buf.get();
            // A SOCKS5 greeting is forwarded unchanged: the version byte already taken plus
            // everything left. For example, the three-byte greeting 5, 1, 0 returns 3.
            if (type == 5) { // V5 handshake
                Logger.info("Got v5 hello");
                int read = this.buf.remaining();
                dst.put(type);
                dst.put(this.buf);
                return read + 1;
            }
            if (type == 4) {    //SOCKS4 class message
                return handleSocksV4(this.buf, dst);
            }
            throw new IOException("Invalid Socks version: " + type);
        }
        if (!this.isInitialized) {
            this.buf.clear();
            int nread = channel.read(this.buf);
            // A zero-byte read still reaches handleV5Request, which then sees fewer than four
            // bytes and returns -1.
            if (nread < 0) {
                return -1;
            }
            this.buf.flip();
            return handleV5Request(this.buf, dst);
        }
        return channel.read(dst);
    }

    /**
     * Parses version, command, reserved byte and address type, then branches on the type: 3 is a
     * length-prefixed domain name, 1 an IPv4 address and 4 an IPv6 address. Each is followed by a
     * two-byte big-endian port.
     */
    private int handleV5Request(ByteBuffer request, ByteBuffer dst) {
        Logger.info("Handle request v5");
        int ready = request.remaining();
        if (ready < 4) {
            Logger.info("not enough data to parse request");
            return -1;
        }
        // <ver><cmd><res><atyp><addr><port>
        byte ver = request.get();
        byte cmd = request.get();
        request.get(); // reserved
        byte atyp = request.get();
        if (atyp == 3) {
            byte addrLen = request.get();

            // The length byte is signed, so a name of 128 bytes or more reads as negative and is
            // refused here.
            if (addrLen <= 0 || request.remaining() < addrLen + 2) {
                Logger.info("Got invalid length for domain: " + addrLen);
                return -1;
            }
            byte[] addr = new byte[addrLen];
            request.get(addr);
            String host = new String(addr, 0, addr.length);
            short port = request.getShort();
            // In SOCKS5, reply code 2 means the connection is not allowed by the ruleset.
            if (this.httpsOnly && port == 80) {
                Logger.info("Insecure port ("+port+") rejecting request");
                writeV5Reject(request, 2);
                return 0;
            }

            Logger.info("socks v5 dns for host: " + host);

            // Returns 0 at once. The callback rebuilds the request with the resolved address,
            // using IPv6 when present, and writes it to the pipe directly instead of through dst.
            // A failed lookup is answered with reply code 4, host unreachable.
            this.resolver.resolve(this.pipe, host, (ip, e) -> {
                // Set before the error check, so even a failed lookup ends request parsing for
                // later reads.
                this.isInitialized = true;

                ByteBuffer buf = ByteBuffer.allocate(Pipe.BUF_LEN - 6);
                if (e != null) {
                    Logger.err(e);
                    writeV5Reject(buf, 4);
                    return;
                }
                buf.put(ver);
                buf.put(cmd);
                buf.put((byte) 0);
                Logger.info("resolved sock v5 address for " + host);
                if (ip.hasIpV6()) {
                    Logger.info("using ipv6");
                    buf.put((byte) 4);
                    ip.putIpV6(buf);
                } else {
                    Logger.info("using ipv4");
                    buf.put((byte) 1);
                    ip.putIpV4(buf);
                }
                buf.putShort(port);

                buf.flip();
                pipe.writeAsync(new Pipe.PipeMessage(buf, this.tag));
            });
            return 0;

        }
        byte[] addr;
        if (atyp == 1) { // ipv4
            if (request.remaining() < 4 + 2) {
                Logger.info("no enough data to get ipv4 address");
                return -1;
            }
            addr = new byte[4];
            request.get(addr);
        } else if (atyp == 4) { // ipv6
            if (request.remaining() < 16 + 2) {
                Logger.info("no enough data to get ipv6 address");
                return -1;
            }
            addr = new byte[16];
            request.get(addr);
        } else {
            Logger.info("Unsupported address type " + atyp);
            // In SOCKS5, reply code 8 means the address type is not supported.
            writeV5Reject(request, 8);
            return 0;
        }
        short port = request.getShort();
        if (this.httpsOnly && port == 80) {
            Logger.info("Insecure port ("+port+") rejecting request");
            writeV5Reject(request, 2);
            return 0;
        }

        ///<ver><cmd><res><atyp><addr><port>
        dst.put(ver);
        dst.put(cmd);
        dst.put((byte) 0);
        dst.put(atyp);
        dst.put(addr);
        dst.putShort(port);
        this.isInitialized = true;
        // Reports every byte that was in the request. For an IPv4 request of exactly ten bytes
        // this matches the ten bytes written to dst.
        return ready;
    }

    /**
     * Overwrites the given buffer with a ten-byte SOCKS5 reply: version 5, the reason, a reserved
     * byte, the IPv4 type, then a zero address and port. It queues that reply to the client with
     * writeAsync, then sends a close message for this tag on the pipe.
     */
    private void writeV5Reject(ByteBuffer buf, int reason) {
        buf.clear();
        buf.put((byte) 5);
        buf.put((byte) reason);
        buf.put((byte) 0);
        buf.put((byte) 1);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0);
        buf.put((byte) 0); // bind Port, it doesn't matter
        buf.put((byte) 0);

        buf.flip();
        writeAsync(buf);
        this.pipe.writeAsync(Pipe.PipeMessage.closeMessage(this.tag));
    }

    private int handleSocksV4(ByteBuffer buf, ByteBuffer dst) {
        Logger.info("Got Socks 4 message");

        // The forwarded request needs 8 bytes: version, command, port and IPv4 address; the
        // version byte is already read from buf.
        if (dst.remaining() < 8 || buf.remaining() < 7) {
            Logger.info("Buffer to short!!!!!");
            return -1;
        }
        byte command = buf.get();
        Logger.info("V4 the command: " + command);
        if (command != 1) { //We only have support for proxing tcp/ip
            Logger.info("Got unsupported command, sending reject message: " + command);
            writeV4Reject(buf);
            return 0;
        }
        short port = buf.getShort();
        if (this.httpsOnly && port == 80) {
            writeV4Reject(buf);
            return 0;
        }
        int ip = buf.getInt();
        if (ip > 0 && ip < 256) { // socks 4a: the host name follows the user id
            Logger.info("Got socks version 4a");
            String clientId = getNullTerminated(buf);
            Logger.info("the id:  " + clientId);
            String host = getNullTerminated(buf);
            Logger.info("Got host: " + host);
            if (host == null) {
                writeV4Reject(buf);
                return 0;
            }
            // As with SOCKS5, this returns 0 and leaves it to the callback to write the rebuilt
            // request, with the resolved IPv4 address, to the pipe.
            this.resolver.resolve(this.pipe, host, (result, e) -> {
                this.isInitialized = true;
                Logger.info(this.tag + " Resolved v4 host: " + host);
                ByteBuffer request = ByteBuffer.allocate(Pipe.BUF_LEN - 6);
                if (e != null) {
                    Logger.err(e);
                    writeV4Reject(request);
                    return;
                }
                request.clear();
                request.put((byte) 4);
                request.put((byte) 1);
                request.putShort(port);
                result.putIpV4(request);
                request.flip();
                this.pipe.writeAsync(new Pipe.PipeMessage(request, this.tag));
            });

            return 0;

        }
        // forward <4><command><port><ip> without the user id
        dst.put((byte) 4);
        dst.put(command);
        dst.putShort(port);
        dst.putInt(ip);
        // The user id is left unread in buf and dropped, so exactly 8 bytes are reported.
        this.isInitialized = true;
        return 8;
    }

    /**
     * Overwrites the buffer with an eight-byte SOCKS4 reject and queues it to the client. Unlike
     * the SOCKS5 reject, it sends no close message on the pipe.
     */
    void writeV4Reject(ByteBuffer buf) {
        buf.clear();
        buf.put((byte) 0);
        buf.put((byte) 91); // reject
        buf.put((byte) 0); // ignored
        buf.put((byte) 0); // ignored
        buf.put((byte) 0); // ignored
        buf.put((byte) 0); // ignored
        buf.put((byte) 0); // ignored
        buf.put((byte) 0); //ignored
        buf.flip();
        writeAsync(buf);
    }

    /**
     * Reads bytes up to a zero byte, mapping each to the char with the same value from 0 to 255,
     * and consumes the terminator. Returns null when the buffer ends first, so a host name without
     * its terminator gets a reject.
     */
    String getNullTerminated(ByteBuffer buf) {
        StringBuilder str = new StringBuilder();
        boolean done = false;
        while (buf.hasRemaining()) {
            int b = buf.get() & 0xff;
            if (b == 0) {
                done = true;
                break;
            }
            str.append((char) b);
        }
        if (done) {
            return str.toString();
        }
        return null;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        return channel.write(src);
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
        return this.throttled;
    }

    @Override
    public void setThrottled(boolean throttled) {
        this.throttled = throttled;
    }


}
