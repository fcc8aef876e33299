/*
 * Resolves host names by building a DNS query, sending it through a factory-supplied channel over
 * a device pipe, and parsing the reply into IPv4 and IPv6 addresses. Results are cached per name,
 * with any trailing dot removed, until their shortest record TTL runs out. Each resolve call first
 * sweeps expired entries, at most once a minute. Callers get a result or an error through a
 * callback, which for uncached names runs when the factory delivers the response. DNSResult hands
 * out its stored addresses round-robin.
 */
package com.pellabex.tether;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

public class DNSResolver {

    private final DnsChannel.DnsChannelFactory factory;
    private final Random random;
    private long lastEviction;
    /**
     * Not final because evictCache replaces it with a new filtered concurrent map.
     */
    private Map<String, DNSResult> cache;
    private static int CACHE_EVICTION_PERIOD = 60000; // 1 minute

    public DNSResolver(DnsChannel.DnsChannelFactory dnsChannelFactory) {
        this.factory = dnsChannelFactory;
        this.lastEviction = System.currentTimeMillis();
        this.cache = Collections.synchronizedMap(new HashMap<>());
        this.random = new SecureRandom();
    }

    /**
     * Answers from cache when a valid entry exists. Otherwise it sends a query with a random
     * transaction id, then parses, caches and reports the reply in the factory callback. A parse
     * failure reaches the callback as an error with a null result and caches nothing.
     */
    void resolve(DevicePipe pipe, String host, Callback callback) {
        evictCache();
        String query;
        // Dropping the trailing dot lets "a.b." and "a.b" share one cache entry, and lets the
        // question name read back from the reply compare equal.
        if (host.endsWith(".")) {
            query = host.substring(0, host.length() - 1);
        } else {
            query = host;
        }
        DNSResult cached = cache.get(query);
        if (cached != null && cached.isValid()) {
            Logger.info("Have cached value for: " + query);
            callback.onResolve(cached, null);
            return;
        }

        // Ids span 0 to 65535 to fill the 16-bit header field. parseResponse masks the reply id
        // back to that range, so 40000, sent as short -25536, reads back as 40000.
        int transactionId = this.random.nextInt(0x10000);
        ByteBuffer dnsQuery = createQuery(transactionId, query);
        dnsQuery.flip();
        factory.onResult(pipe, dnsQuery, response -> {
            try {
                DNSResult result = parseResponse(query, response, transactionId);
                cache.put(query, result);
                callback.onResolve(result, null);
            } catch (IOException e) {
                callback.onResolve(null, e);
            }
        });
    }

    /**
     * Writes a 12-byte header for one question with first flag byte 0x01 (recursion desired), then
     * the encoded name, then type 1 and class 1. The buffer is returned unflipped; resolve flips
     * it.
     */
    private ByteBuffer createQuery(int transactionId, String query) {
        ByteBuffer dnsQuery = ByteBuffer.allocate(512);
        dnsQuery.putShort((short) transactionId); // transaction id

        dnsQuery.put((byte) 0x1); // flags
        dnsQuery.put((byte) 0x0); //flags
        dnsQuery.putShort((short) 0x1); // questions
        dnsQuery.putShort((short) 0x0); // answers
        dnsQuery.putShort((short) 0x0); // authoritative resource records
        dnsQuery.putShort((short) 0x0); // additional resource records

        putDomain(query, dnsQuery);

        dnsQuery.put((byte) 0x0);   // type
        dnsQuery.put((byte) 0x1);   // type
        dnsQuery.put((byte) 0x0);   // class
        dnsQuery.put((byte) 0x1);   // class
        return dnsQuery;
    }

    /**
     * Encodes each label as a length byte followed by its UTF-8 bytes, then a closing zero byte.
     * Empty labels, as from "a..b", are skipped, so "a.b" becomes 1,'a',1,'b',0.
     */
    private static void putDomain(String host, ByteBuffer buffer) {
        String[] labels = host.split("\\.");
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            if (label.length() > 0) {
                byte[] bytes = label.getBytes(StandardCharsets.UTF_8);
                buffer.put((byte) bytes.length);
                buffer.put(bytes);
            }
        }
        buffer.put((byte) 0x0);
    }

    /**
     * Reads the reply in wire order: header checks, then each question name, which must equal the
     * queried host, then the answer records. Type 1 and type 28 records are stored and lower the
     * result's TTL to the smallest seen; other types are skipped by their length field. Throws on
     * a mismatched id, a non-response, a non-zero rCode, or when no address was found.
     */
    private DNSResult parseResponse(String host, ByteBuffer response, int expectedTransactionId) throws IOException {
        DNSResult result = new DNSResult();
        int transactionId = response.getShort() & 0xFFFF;
        if (expectedTransactionId != transactionId) {
            throw new IOException("Expected tag: " + expectedTransactionId + " " + transactionId);
        }

        int flags1 = response.get() & 0xFF;
        if ((flags1 & 0x80) == 0) {
            throw new IOException("DNS Record not a response!!!!");
        }

        if ((flags1 & 0x08) > 0) {
            Logger.info("Got authoritative answer");
        }

        int flags2 = response.get() & 0xFF;
        if ((flags2 & 0x80) == 0) {
            Logger.info("Recursion not available!!!");
        }

        // The low four bits of the second flag byte carry the response code; zero means no error.
        int rCode = flags2 & 0xf;
        if (rCode != 0) {
            throw new IOException("Got bad rCode: " + getRCodeMessage(rCode));
        }

        short questions = response.getShort();
        short answers = response.getShort();
        // authoritative and additional record counts are not used
        response.getShort();
        response.getShort();

        if (questions > 0) {
            for (int i = 0; i < questions; i++) {
                String name = readName(response);
                if (!host.equals(name)) {
                    throw new IOException("Expected host: " + host + "  got: " + name);
                }
                // question type and class
                response.getInt();
            }
        }

        if (answers > 0) {
            for (int i = 0; i < answers; i++) {
                readName(response);
                short answerType = response.getShort();
                // answer class
                response.getShort();
                int ttl = response.getInt();
                short len = response.getShort();

                if (answerType == 0x1) {
                    result.addIpV4(response);
                    result.ttl = Math.min(result.ttl, ttl);
                } else if (answerType == 28) {
                    result.addIpV6(response);
                    result.ttl = Math.min(result.ttl, ttl);
                } else {
                    // Stops reading answers rather than moving past the bytes left; addresses
                    // already collected are kept.
                    if (len >= response.remaining()) {
                        Logger.info("Ran out of buffer space!!!");
                        break;
                    }
                    response.position(response.position() + len);
                }
            }
        }

        if (!result.hasIpV4() && !result.hasIpV6()) {
            throw new IOException("No A or AAAA record found!!!!");
        }

        Logger.info("Got " + result.ipV4Counter + " ipV4 addresses and " + result.ipV6Counter + " ipv6 addresses for " + host);
        return result;
    }

    /**
     * Reads labels until a zero length byte. A length of 0x40 or more is treated as a compression
     * pointer: its second byte is consumed and reading stops, returning the name read so far
     * without following the pointer. Returns null if the name is empty or starts with a pointer.
     * Label bytes use the platform default charset.
     */
    private String readName(ByteBuffer buffer) {
        StringBuilder sb = null;
        int len = buffer.get() & 0xFF;
        while (buffer.remaining() > 0 && len > 0) {
            if (len >= 0x40) {
                buffer.get();
                break;
            }

            if (sb == null) {
                sb = new StringBuilder();
            } else {
                sb.append('.');
            }

            byte[] bytes = new byte[len];
            buffer.get(bytes);
            sb.append(new String(bytes));
            len = buffer.get() & 0xFF;
        }

        return sb == null ? null : sb.toString();
    }

    private static String getRCodeMessage(int rCode) {
        String rCodeMsg;
        switch (rCode) {
            case 1:
                rCodeMsg = "Format Error";
                break;
            case 2:
                rCodeMsg = "Server Failure";
                break;
            case 3:
                rCodeMsg = "Name Error";
                break;
            case 4:
                rCodeMsg = "Not Implemented";
                break;
            case 5:
                rCodeMsg = "Refused";
                break;
            default:
                rCodeMsg = "Unknown rCode";
        }

        return rCodeMsg + " (" + rCode + ")";
    }

    /**
     * Runs at most once per CACHE_EVICTION_PERIOD and replaces the cache with a new map holding
     * only still-valid entries.
     */
    private void evictCache() {
        long now = System.currentTimeMillis();
        if (now - lastEviction > CACHE_EVICTION_PERIOD) {
            lastEviction = now;
            cache = cache.entrySet().stream()
                    .filter(entry -> entry.getValue().isValid())
                    .collect(Collectors.toConcurrentMap(Map.Entry::getKey, Map.Entry::getValue));

        }
    }

    /**
     * Exactly one of the arguments is set; the other is null.
     */
    interface Callback {
        void onResolve(DNSResult result, Throwable error);
    }

    /**
     * Stores up to 16 IPv4 and 16 IPv6 addresses packed into fixed arrays, with counts of stored
     * entries and indexes for round-robin reading.
     */
    static class DNSResult {

        private static final int MAX_RECORD_COUNT = 16;
        private final byte[] ipv4;
        private final byte[] ipv6;
        final long createdAt;
        private int ipV4Counter;
        private int ipV6Counter;
        private int ipV4Index;
        private int ipV6Index;
        /**
         * Starts at the maximum, so the first record's TTL replaces it through Math.min.
         */
        private int ttl = Integer.MAX_VALUE;

        private DNSResult() {
            this.createdAt = System.currentTimeMillis();
            this.ipv4 = new byte[MAX_RECORD_COUNT * 4];
            this.ipv6 = new byte[MAX_RECORD_COUNT * 16];
        }

        /**
         * The TTL is in seconds and is multiplied by 1000L in long arithmetic, so a TTL of 300
         * keeps the result valid for 300000 ms after creation.
         */
        boolean isValid() {
            return System.currentTimeMillis() - createdAt < ttl * 1000L;
        }

        boolean hasIpV4() {
            return this.ipV4Counter > 0;
        }

        boolean hasIpV6() {
            return this.ipV6Counter > 0;
        }

        /**
         * Copies the next 4 bytes into slot ipV4Counter. Past 16 records the bytes are skipped, so
         * the buffer position still reaches the next record.
         */
        private void addIpV4(ByteBuffer response) {
            if (this.ipV4Counter >= MAX_RECORD_COUNT) {
                Logger.info("already reached max ipv4 count, skiping");
                response.position(response.position() + 4);
                return;
            }
            response.get(this.ipv4, 4 * this.ipV4Counter, 4);
            this.ipV4Counter++;
        }

        private void addIpV6(ByteBuffer response) {
            if (this.ipV6Counter >= MAX_RECORD_COUNT) {
                Logger.info("already reached max ipv6 count, skipping");
                response.position(response.position() + 16);
                return;
            }
            response.get(this.ipv6, 16 * this.ipV6Counter, 16);
            this.ipV6Counter++;
        }

        /**
         * Writes the address at the current index and advances it, wrapping to 0; with 3
         * addresses, successive calls give slots 0, 1, 2, 0. Throws when no IPv4 address is
         * stored.
         */
        void putIpV4(ByteBuffer buffer) {
            if (this.ipV4Counter == 0) {
                throw new RuntimeException("Don't have any ipV4 addresses");
            }

            buffer.put(this.ipv4, 4 * this.ipV4Index, 4);
            this.ipV4Index++;
            if (this.ipV4Index >= this.ipV4Counter) {
                this.ipV4Index = 0;
            }
        }

        /**
         * Works like putIpV4, using 16-byte slots.
         */
        void putIpV6(ByteBuffer buffer) {
            if (this.ipV6Counter == 0) {
                throw new RuntimeException("Don't have any ipV6 addresses");
            }

            buffer.put(this.ipv6, 16 * this.ipV6Index, 16);
            this.ipV6Index++;
            if (this.ipV6Index >= this.ipV6Counter) {
                this.ipV6Index = 0;
            }
        }
    }
}
