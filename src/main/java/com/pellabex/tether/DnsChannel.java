/*
 * Carries one DNS query through a device pipe using a SOCKS5-style exchange under a single tag.
 * Construction copies the query and sends the greeting. Data arriving for the tag goes to write,
 * which moves through three steps: check the greeting reply and send a request for port 53; check
 * the request reply and send the stored query; then hand the DNS response to the callback and send
 * a close message for the tag. Reading is unsupported, and close and cancel do nothing.
 */
package com.pellabex.tether;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;

public class DnsChannel extends BasePipeChannel {
	protected final DevicePipe pipe;
	protected final ByteBuffer message;
	protected final Callback callback;
	protected final int tag;
	private boolean hasDoneHello;
	private boolean isInitialized;
	private ByteBuffer buf;
	private boolean throttled;

	DnsChannel(int tag, DevicePipe pipe, ByteBuffer message, Callback callback) {
		super();
		this.tag = tag;
		this.pipe = pipe;
		// The query is copied into a buffer sized to its remaining bytes. This consumes the
		// caller's buffer, and later changes to it do not alter what is sent.
		this.message = ByteBuffer.allocate(message.remaining());
		this.message.put(message);
		this.message.flip();
		// buf is reused for both the greeting and the request.
		buf = ByteBuffer.allocate(Pipe.BUF_LEN - 6);
		this.callback = callback;
		writeHello();
	}

	@Override
	public int read(ByteBuffer dst) throws IOException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int write(ByteBuffer src) throws IOException {
		if (!hasDoneHello) {
			byte version = src.get();
			byte auth = src.get();

			Logger.info("in hello, version: " + version + " auth: " + auth);
			if (version != 5 || auth != 0) {
				throw new IOException("Invalid version or auth, version " + version + " auth " + auth);
			}

			hasDoneHello = true;
			writeRequest();
		} else if (!isInitialized) {
			byte version = src.get();
			byte rep = src.get();
			if (version != 5 || rep != 0) {
				throw new IOException("Invalid version or response, version " + version + " resp " + rep);
			}

			isInitialized = true;
			sendData(message);
		} else {
			Logger.info("actually sending data");
			callback.onResponse(src);
			pipe.writeAsync(Pipe.PipeMessage.closeMessage(this.tag));
		}
		// Returns 0 whatever was consumed.
		return 0;
	}

	private void writeRequest() {
		buf.clear();
		buf.put((byte) 0x5);
		buf.put((byte) 0x3);
		buf.put((byte) 0x0);
		buf.put((byte) 0x1); //ipv4
		buf.put((byte) 0x8);
		buf.put((byte) 0x8);
		buf.put((byte) 0x8);
		buf.put((byte) 0x8);
		buf.putShort((short) 53); //port
		buf.flip();

		pipe.writeAsync(new Pipe.PipeMessage(buf, tag));
	}

	protected void writeHello() {
		buf.clear();
		buf.put((byte) 0x5);
		buf.put((byte) 0x1); // number of auth methods
		buf.put((byte) 0x0); // authentication method (no auth)
		buf.flip();

		pipe.writeAsync(new Pipe.PipeMessage(buf, tag));
	}

	@Override
	public void writeAsync(ByteBuffer message) {
		try {
			Logger.info("DNS WRITE ASYNC");
			write(message);
		} catch (IOException e) {
			Logger.err(e);
		}
	}

	@Override
	public boolean isOpen() {
		return true;
	}

	@Override
	public void close() throws IOException {
	}

	@Override
	public DevicePipe getPipe() {
		return pipe;
	}

	@Override
	public int getTag() {
		return this.tag;
	}

	@Override
	public void cancel(Selector selector) {
	}

	@Override
	public boolean isThrottled() {
		return throttled;
	}

	@Override
	public void setThrottled(boolean throttled) {
		this.throttled = throttled;
	}

	interface Callback {
		void onResponse(ByteBuffer response);
	}

	interface DnsChannelFactory {
		void onResult(DevicePipe device, ByteBuffer request, Callback callback);
	}

	static class DNSMessage {

		final SocketAddress address;
		final ByteBuffer buffer;

		/**
		 * Copies the remaining bytes into a new buffer with the source's capacity, then flips it
		 * so it reads from position 0.
		 */
		DNSMessage(ByteBuffer buffer, SocketAddress address) {
			this.address = address;
			this.buffer = ByteBuffer.allocate(buffer.capacity());
			this.buffer.put(buffer);
			this.buffer.flip();
		}
	}
}
