package com.pellabex.tether;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * The replies the resolver refuses: another transaction id, or an error code.
 */
class DNSResolverTest {

    /**
     * Answers every query with a reply for the same name, with the transaction id changed by
     * idChange and the given response code.
     */
    static DNSResolver resolver(int idChange, int rCode) {
        return new DNSResolver((pipe, request, callback) -> {
            ByteBuffer reply = ByteBuffer.allocate(512);
            reply.putShort((short) (request.getShort() + idChange));
            reply.put((byte) 0x81).put((byte) (0x80 | rCode));
            reply.putShort((short) 1).putShort((short) 1).putInt(0);
            request.position(12);
            reply.put(request);
            reply.put(new byte[]{(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 127, 0, 0, 1});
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
}
