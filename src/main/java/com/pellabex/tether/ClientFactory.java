/*
 * Creates the PipeChannel for a tagged connection over a device pipe, socket and resolver.
 */
package com.pellabex.tether;

import java.io.IOException;
import java.nio.channels.SocketChannel;

public interface ClientFactory {
    PipeChannel create(int tag, DevicePipe pipe, SocketChannel socket, DNSResolver resolver) throws IOException;
}
