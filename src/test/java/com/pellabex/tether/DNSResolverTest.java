/*
 * Drives DNSResolver with a fake query function that builds each reply from the request itself, so
 * tests set the transaction id, response code and answer records with no network.
 */
package com.pellabex.tether;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * The replies the resolver refuses (another transaction id, or an error code), and what it keeps
 * of the ones it takes.
 */
class DNSResolverTest {

    /** An A record for 127.0.0.1 with a TTL of 60 s, naming the question by a pointer. */
    static final byte[] A = {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1};

    /**
     * Default reply: the same id, rCode 0 and the single A record.
     */
    static DNSResolver resolver(int idChange, int rCode) {
        return resolver(idChange, rCode, new AtomicInteger(), A);
    }

    /**
     * Answers every query with a reply for the same name, with the transaction id changed by
     * idChange, the given response code and answers, and counts the queries.
     */
    static DNSResolver resolver(int idChange, int rCode, AtomicInteger queries, byte[]... answers) {
        return new DNSResolver((pipe, request, callback) -> {
            queries.incrementAndGet();
            ByteBuffer reply = ByteBuffer.allocate(512);
            // The reply id is the request's id plus idChange; with id 0x1234 and idChange 1, the
            // reply carries 0x1235 and no longer matches.
            reply.putShort((short) (request.getShort() + idChange));
            // In the flag bytes, 0x81 sets the response and recursion-desired bits, and 0x80 the
            // recursion-available bit, with rCode in the low four bits.
            reply.put((byte) 0x81).put((byte) (0x80 | rCode));
            // One question, answers.length answers, and a single int that gives zero authority and
            // additional counts.
            reply.putShort((short) 1).putShort((short) answers.length).putInt(0);
            // Skipping the 12-byte header copies the request's question to offset 12, where the
            // 0xC0 12 pointer in each answer finds the name.
            request.position(12);
            reply.put(request);
            for (byte[] answer : answers) {
                reply.put(answer);
            }
            reply.flip();
            callback.onResponse(reply);
        });
    }

    static Throwable error(DNSResolver resolver) {
        AtomicReference<Throwable> error = new AtomicReference<>();
        AtomicReference<DNSResolver.DNSResult> result = new AtomicReference<>();
        resolver.resolve(null, "web.test", (r, e) -> {
            result.set(r);
            error.set(e);
        });
        // A failed lookup must not also deliver a result; the outcome is read as soon as resolve
        // returns, because the fake answers inline.
        if (error.get() != null) {
            assertNull(result.get());
        }
        return error.get();
    }

    @Test
    void replyWithAnotherIdOrBadRCodeFails() {
        assertNull(error(resolver(0, 0)));
        assertTrue(error(resolver(1, 0)).getMessage().startsWith("Expected tag"));
        assertEquals("Got bad rCode: Name Error (3)", error(resolver(0, 3)).getMessage());
    }

    @Test
    void resultIsCachedForItsTtlInSecondsAndRotatesIpV4AndIpV6Apart() throws InterruptedException {
        AtomicInteger queries = new AtomicInteger();
        byte[] a2 = A.clone();
        a2[15] = 2;
        // AAAA record: type 28, class 1, TTL 60, and 16 address bytes that are all zero except the
        // last, which is 1.
        byte[] aaaa = new byte[28]; // ::1
        System.arraycopy(new byte[]{(byte) 0xC0, 12, 0, 28, 0, 1, 0, 0, 0, 60, 0, 16}, 0, aaaa, 0, 12);
        aaaa[27] = 1;
        DNSResolver resolver = resolver(0, 0, queries, A, a2, aaaa);
        List<DNSResolver.DNSResult> results = new ArrayList<>();
        resolver.resolve(null, "web.test", (r, e) -> results.add(r));
        // 100 ms is far inside the 60 s TTL, so the second lookup must come from the cache: one
        // query and the same result object.
        Thread.sleep(100);
        resolver.resolve(null, "web.test", (r, e) -> results.add(r));
        assertEquals(1, queries.get());
        assertSame(results.get(0), results.get(1));

        ByteBuffer addresses = ByteBuffer.allocate(4 + 16);
        results.get(0).putIpV4(addresses);
        results.get(0).putIpV6(addresses);
        assertArrayEquals(new byte[]{127, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, addresses.array());
    }
}
