/*
 * Resolves one DNS message over TLS through a SOCKS5 tunnel carried on the device pipe. write()
 * receives every pipe reply and moves through a fixed sequence of stages. First it checks the
 * greeting reply and sends a CONNECT for address on port 853. Next it checks the CONNECT reply and
 * starts the TLS client handshake. Handshake records go to handleHandshake until the handshake
 * finishes, and later records go to handleIncomingEncrypted. When the handshake finishes,
 * writeDnsRequest sends the stored message with a two-byte length prefix, and each decrypted
 * answer reaches the callback with that prefix skipped.
 */
package com.pellabex.tether;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;

public class DnsOverTLSChannel extends DnsChannel {
    private final String address;
    private final Callback callback;
    private final SSLEngine sslEngine;
    /**
     * Stage flags checked in order by write(): greeting reply, then CONNECT reply (isInitialized),
     * then TLS handshake.
     */
    private boolean hasDoneHello;
    private boolean hasDoneSSLHandshake;
    /**
     * TLS buffers shared by all stages; they rest in write mode between calls and are swapped for
     * larger ones when the engine reports overflow.
     */
    private ByteBuffer unencryptedIncoming;
    private ByteBuffer encryptedIncoming;
    private ByteBuffer encryptedOutgoing;
    private ByteBuffer unencryptedOutgoing;
    private boolean isInitialized;
    private ByteBuffer buf;



    DnsOverTLSChannel(int tag, DevicePipe pipe, ByteBuffer message, Callback callback, String address) {
        super(tag, pipe, message, callback);
        this.address = address;
        this.callback = callback;
        // Used only by writeRequest to build the SOCKS CONNECT message.
        this.buf = ByteBuffer.allocate(Pipe.BUF_LEN - 6);
        this.sslEngine = initEngine();
    }

    private SSLEngine initEngine() {
        try {
            SSLContext sc = SSLContext.getDefault();
            // Passing host and port gives the engine its peer identity, and the HTTPS endpoint
            // identification set below makes the handshake check the server certificate against
            // address.
            SSLEngine engine = sc.createSSLEngine(address, 853);
            SSLParameters params = engine.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            engine.setSSLParameters(params);
            int appBufLen = engine.getSession().getApplicationBufferSize(); // TODO do we need direct buffers?
            int pktBufLen = engine.getSession().getPacketBufferSize();
            // Sizes come from the session before the handshake, and four times each leaves room
            // for several records; the overflow branches still grow them if that is not enough.
            unencryptedIncoming = ByteBuffer.allocate(4* appBufLen);
            encryptedIncoming = ByteBuffer.allocate(4* pktBufLen);
            encryptedOutgoing = ByteBuffer.allocate(4* pktBufLen);
            unencryptedOutgoing = ByteBuffer.allocate(4* appBufLen);
            engine.setUseClientMode(true);
            return engine;
        } catch (NoSuchAlgorithmException e) {
            Logger.info(e);
            // The checked exception becomes unchecked, so the constructor fails and no channel
            // exists without an engine.
            throw new RuntimeException("Cannot create SSLContext");
        }
    }


    @Override
    public int read(ByteBuffer destination) throws IOException {
        // Data only flows in through write(); this channel never produces bytes for a reader.
        throw new UnsupportedOperationException();
    }

    @Override
    public int write(ByteBuffer buf) throws IOException {
        if (!hasDoneHello) {
            byte version = buf.get();
            byte auth = buf.get();
            Logger.info("xxxx in hello, version: " + version + " auth: " + auth);
            // SOCKS5 greeting reply: version 5 and method 0 (no authentication); anything else
            // aborts the channel.
            if (version != 0x5 || auth != 0x0) {
                // validate
                throw new IOException("Invalid version or auth, version " + version + " auth " + auth);
            }
            hasDoneHello = true;
            writeRequest();
        } else if (!isInitialized) {
            byte version = buf.get();
            byte resp = buf.get();
            // CONNECT reply: version 5 and reply code 0 (succeeded); only these two bytes are
            // read, the rest of the reply is ignored.
            if (version != 0x5 || resp != 0x0) {
                // validate
                throw new IOException("Invalid version or response, version " + version + " resp " + resp);
            }
            isInitialized = true;
            // beginHandshake leaves the client engine needing to wrap, so handleHandshake(null)
            // sends the ClientHello without any incoming data.
            sslEngine.beginHandshake();
            handleHandshake(null);
        } else if (!hasDoneSSLHandshake) {
            handleHandshake(buf);
        } else {
            handleIncomingEncrypted(buf);
        }
        // Returns 0 in every stage, whatever was consumed.
        return 0;
    }

    void handleIncomingEncrypted(ByteBuffer buf) throws IOException {
        // Grows the buffer to twice its capacity plus the new bytes, copying what it holds; e.g.
        // capacity 1000 with 100 free and 300 arriving gives a 2300-byte buffer.
        if (buf.remaining() > encryptedIncoming.remaining()) {
            ByteBuffer tmp = ByteBuffer.allocate(2 * encryptedIncoming.capacity() + buf.remaining());
            encryptedIncoming.flip();
            tmp.put(encryptedIncoming);
            encryptedIncoming = tmp;
        }
        encryptedIncoming.put(buf);
        encryptedIncoming.flip();
        // Unwraps one TLS record per pass until the buffered ciphertext is used up or a partial
        // record remains.
        while (encryptedIncoming.hasRemaining()) {
            SSLEngineResult res;
            try {
                res = sslEngine.unwrap(encryptedIncoming, unencryptedIncoming);
            } catch (SSLException e) {
                Logger.err(e);
                throw new IOException("SSL Unwrap failed");
            }
            switch (res.getStatus()) {
                case OK:
                    unencryptedIncoming.flip();
                    // skip the 2-byte DNS over TCP length prefix
                    if (unencryptedIncoming.remaining() > 2) {
                        unencryptedIncoming.position(2);
                        callback.onResponse(unencryptedIncoming);
                        unencryptedIncoming.clear();
                    } else {
                        unencryptedIncoming.compact();
                    }

                    // All ciphertext consumed: reset for the next write() and stop; otherwise loop
                    // for the next record.
                    if (encryptedIncoming.remaining() == 0) {
                        encryptedIncoming.clear();
                        return;
                    }
                    break;
                // The peer closed TLS; the close message for this tag is sent in finally so the
                // pipe learns of it even if closeInbound throws.
                case CLOSED:
                    try {
                        sslEngine.closeInbound();
                    } catch (SSLException e) {
                        Logger.err(e);
                    } finally {
                        pipe.writeAsync(Pipe.PipeMessage.closeMessage(tag));
                    }
                    encryptedIncoming.clear();
                    unencryptedIncoming.clear();
                    return;
                case BUFFER_OVERFLOW:
                    Logger.info("buffer overflow???? " + unencryptedIncoming.remaining() + "  " + unencryptedIncoming.capacity());
                    // Doubles the plaintext buffer, keeping its content, and the loop retries the
                    // unwrap on the same ciphertext.
                    ByteBuffer unencryptedTmp = ByteBuffer.allocate(2 * unencryptedIncoming.capacity());
                    unencryptedIncoming.flip();
                    unencryptedTmp.put(unencryptedIncoming);
                    unencryptedIncoming = unencryptedTmp;
                    break;
                case BUFFER_UNDERFLOW:
                    // Only part of a record has arrived; compact keeps that tail so the next
                    // write() appends the rest to it.
                    encryptedIncoming.compact();
                    return;
                default:
                    Logger.info("Result not ok " + res.getStatus());
                    throw new IOException("SSLError unwrap error");
            }

        }

    }

    /**
     * Driven by the engine's handshake status until it reports NOT_HANDSHAKING; a null buf only
     * pushes the engine forward without new input.
     */
    void handleHandshake(ByteBuffer buf) throws IOException {
        if (buf != null) {
            encryptedIncoming.put(buf);
        }
        SSLEngineResult.HandshakeStatus h = sslEngine.getHandshakeStatus();
        while (h !=  SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
            switch(h) {
                case NEED_UNWRAP:
                    // Flip to read; with nothing buffered, compact back to write mode and wait for
                    // the next write().
                    encryptedIncoming.flip();
                    if (encryptedIncoming.remaining() == 0) {
                        // wait for more buffer
                        encryptedIncoming.compact();
                        return;
                    }
                    SSLEngineResult res;
                    try {
                        res = sslEngine.unwrap(encryptedIncoming, unencryptedIncoming);
                    } catch (SSLException e) {
                        Logger.err(e);
                        throw new IOException("SSL Handshake error unwrap");
                    }
                    // Both buffers return to write mode after each unwrap so later data appends
                    // after leftovers.
                    unencryptedIncoming.compact();
                    encryptedIncoming.compact();
                    switch (res.getStatus()) {
                        case OK:
                            // The server's final message finished the handshake: leftovers are
                            // dropped and the DNS query is sent at once.
                            if (res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
                                hasDoneSSLHandshake = true;
                                encryptedIncoming.clear();
                                unencryptedIncoming.clear();
                                writeDnsRequest();
                                return;
                            }
                            break;
                        case CLOSED:
                            pipe.writeAsync(Pipe.PipeMessage.closeMessage(tag));
                            return;
                        case BUFFER_OVERFLOW:
                            // A fresh buffer of twice the capacity replaces the plaintext buffer
                            // before the loop retries.
                            unencryptedIncoming = ByteBuffer.allocate(2 * unencryptedIncoming.capacity());
                            break;
                        case BUFFER_UNDERFLOW:
                            return;
                        default:
                            Logger.info("Result not ok " + res.getStatus());
                            throw new IOException("SSLError Handshake unwrap error");
                    }
                    break;

                case NEED_WRAP:
                    // Handshake wraps use empty plaintext, so the engine emits only handshake
                    // records.
                    unencryptedOutgoing.clear();
                    res = sslEngine.wrap(unencryptedOutgoing, encryptedOutgoing);
                    switch (res.getStatus()) {
                        case OK:
                            encryptedOutgoing.flip();
                            sendData(encryptedOutgoing);
                            encryptedOutgoing.clear();
                            if (res.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
                                hasDoneSSLHandshake = true;
                                encryptedIncoming.clear();
                                unencryptedIncoming.clear();
                                writeDnsRequest();
                                return;
                            }
                            break;
                        case BUFFER_OVERFLOW:
                            // Doubles the output buffer; the loop re-reads NEED_WRAP and retries.
                            encryptedOutgoing = ByteBuffer.allocate(2 * encryptedOutgoing.capacity());
                            break;
                        default:
                            throw new RuntimeException("SSLError");
                    }
                    break;
                case NEED_TASK:
                    // Runs the engine's delegated task on this thread, blocking until it finishes.
                    sslEngine.getDelegatedTask().run();
                    break;
                default:
                    Logger.info("got: " + h);
                    throw new RuntimeException("Dont know how to handle status");
            }
            h = sslEngine.getHandshakeStatus();
        }

    }

    /**
     * Frames message as DNS over TCP (big-endian two-byte length, then the message), consuming
     * message, wraps it all and sends it in one call.
     */
    private void writeDnsRequest() {
        unencryptedOutgoing.clear();
        encryptedOutgoing.clear();

        // That's what DNS over TCP appends

        unencryptedOutgoing.putShort((short) message.remaining());

        // Copy queries
        unencryptedOutgoing.put(message);
        unencryptedOutgoing.flip();
        try {

            // Wraps until every plaintext byte is encrypted; one call may not take it all.
            while (unencryptedOutgoing.hasRemaining()) {
                SSLEngineResult res = sslEngine.wrap(unencryptedOutgoing, encryptedOutgoing);
                switch (res.getStatus()) {
                    case OK:
                        break;
                    case BUFFER_OVERFLOW:
                        encryptedOutgoing = ByteBuffer.allocate(2 * encryptedOutgoing.capacity());
                        break;
                    default:
                        throw new RuntimeException("SSLError");
                }
            }
            encryptedOutgoing.flip();
            sendData(encryptedOutgoing);
        } catch (SSLException e) {
            Logger.err(e);
            throw new RuntimeException("cant wrap");
        }
        // After closeOutbound the engine only produces close_notify, so this channel carries a
        // single query.
        sslEngine.closeOutbound();
    }

    /**
     * SOCKS5 CONNECT: version 5, command 1 (connect), reserved 0, address type 3 (domain name), a
     * length byte, the name bytes, then port 853 big-endian.
     */
    private void writeRequest() {
        buf.clear();
        buf.put((byte)0x05);
        buf.put((byte)0x1);
        buf.put((byte)0x0);
        buf.put((byte)0x3);
        buf.put((byte)this.address.length());
        buf.put(this.address.getBytes(StandardCharsets.UTF_8));
        buf.putShort((short)853);
        buf.flip();

       pipe.writeAsync(new Pipe.PipeMessage(buf, tag));
    }
}
