/*
 * Represents a USB-attached Apple device, identified by a usbmux device id, as a DevicePipe whose
 * socket is a channel opened through UsbmuxChannelFactory. The constructor asks the device for its
 * name on port 62078 using a length-prefixed plist request, then closes that socket. connect,
 * isAttached and attemptReconnect open a fresh channel, send a CONNECT message for port 8080 and
 * act on the numeric result. The open channel stays in the shared socket field, which register
 * adds to a selector. Equality, hashing and menu item data all use the device id.
 */
package com.pellabex.tether;

import com.pellabex.systemtrayfx.MenuFX;
import com.pellabex.systemtrayfx.OnOffMenuItemFX;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class iOSDevicePipe extends DevicePipe {
	private final int deviceId;
	private final String name;

	private iOSDevicePipe(int deviceId) throws IOException {
		super(null);

		this.deviceId = deviceId;
		name = getNamePriv(deviceId);
	}

	/**
	 * Tries getName up to five times, sleeping 0, 250, 500, 750 and 1000 ms after each failure,
	 * then falls back to "Apple Device". A failed connect inside getName returns "iPhone" rather
	 * than throwing, so that value is never retried.
	 */
	private String getNamePriv(int deviceId) {
		int i;
		for(i = 0 ; i < 5 ; i++) {
			try {
				return getName(deviceId);
			} catch (Exception e) {
				try {
					Thread.sleep(250 * i);
				} catch (Exception e1) { /* ignore it */ }
			}

		}

		return "Apple Device";
	}

	@Override
	public synchronized boolean connect() {
		return connect(8080);
	}

	/**
	 * An already open socket counts as connected without sending a new CONNECT. On a nonzero
	 * result or an IOException the socket is closed and nulled, so isConnected then reports false.
	 */
	synchronized boolean connect(int port) {
		if (socket != null && socket.isOpen()) {
			return true;
		}

		try {
			int res = connectWithResult(port);

			if (res == 0) {
				return true;
			}
			Logger.info("Got usbmux result: " + res);
		} catch (IOException e) {
			Logger.err(e);
		}

		close();
		socket = null;
		return false;
	}

	/**
	 * The channel is left in socket whatever the result, so callers close it on failure. The port
	 * is byte-swapped: 8080 (0x1F90) is sent as 0x901F, which is 36895.
	 */
	private int connectWithResult(int port) throws IOException {
		socket = (ByteChannel) UsbmuxChannelFactory.openChannel();
		ByteBuffer data = ByteBuffer.allocate(1024);
		UsbmuxMessage msg = new UsbmuxMessage(UsbmuxMessage.Type.CONNECT, 1);
		Map<String, Object> conn = new HashMap<>();
		conn.put("ClientVersionString", "1.0");
		conn.put("ProgName", "Unlimited Wi-Fi Hotspot");
		conn.put("DeviceID", deviceId);
		// usbmux expects the port in network byte order
		conn.put("PortNumber", (((port & 0xFF) << 8) | ((port >> 8) & 0xFF)));
		int count = msg.write(data.array(), conn);
		// The buffer is fresh, so its position is 0, and limiting it to count writes only the
		// encoded message.
		data.limit(count);
		count = socket.write(data);
		if (count < 0) {
			throw new IOException("Could not write connect message");
		}
		String res = UsbmuxMessage.readPlistXml(socket);
		return UsbmuxMessage.getMessageResult(res);
	}

	@Override
	public synchronized void close() {
		try {
			socket.close();
		} catch (Exception e) {}
	}

	/**
	 * The finally block always closes and nulls socket, so a later connect opens a new channel.
	 * The request is framed as a 4-byte big-endian length followed by the XML.
	 */
	private String getName(int deviceId) throws IOException    {
		if (!connect(62078)) {
			return "iPhone";
		}
		try {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>");
			sb.append("\n\t<key>Key</key>");
			sb.append("\n\t<string>DeviceName</string>");
			sb.append("\n\t<key>Request</key>");
			sb.append("\n\t<string>GetValue</string>");
			sb.append("\n</dict>\n</plist>\n");
			String req = sb.toString();

			// The request text is ASCII, so its char count equals its byte count.
			int reqLen = req.length();
			ByteBuffer bb = ByteBuffer.allocate(reqLen + Integer.SIZE / 8);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.putInt(reqLen);
			bb.put(ByteBuffer.wrap(req.getBytes()));
			bb.flip();
			int count = socket.write(bb);
			if (count < reqLen) {
				throw new IOException("Could not write to device");
			}

			bb = ByteBuffer.allocate(1024);
			bb.order(ByteOrder.BIG_ENDIAN);
			// Limiting the buffer to 4 bytes makes the first read take only the length header.
			bb.limit(Integer.SIZE / 8);
			count = socket.read(bb);
			if (count < Integer.SIZE / 8) {
				throw new IOException("Could not read from device");
			}
			bb.flip();
			reqLen = bb.getInt();
			bb.clear();
			// A response longer than 1024 bytes makes limit throw, and a short single read fails.
			// Both end up as an IOException.
			bb.limit(reqLen);
			count = socket.read(bb);
			if (count < reqLen) {
				throw new IOException("Could not read from device");
			}
			String response = new String(bb.array(), 0, reqLen, StandardCharsets.UTF_8);
		
			return UsbmuxMessage.getValue(response);
		} catch (Exception e) {
			Logger.err(e);
			throw new IOException(e);
		} finally {
			close();
			socket = null;
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public SelectionKey register(final PipeSelector pipesel) throws IOException {
		// The socket must already be open through connect. On Windows the channel is registered
		// with pipesel.delegate instead of pipesel itself.
		final SelectableChannel selCh = (SelectableChannel) socket;
		selCh.configureBlocking(false);
		int ops = SelectionKey.OP_READ | SelectionKey.OP_WRITE;
		Selector sel = OS.isWindows() ? pipesel.delegate : pipesel;
		return selCh.register(sel, ops, this);
	}

	@Override
	public synchronized boolean isAttached() {
		if (socket != null && socket.isOpen()) {
			Logger.info("is attached 111111");
			return true;
		}
		socket = null;
		boolean attached = false;
		// Only an IOException leads to a retry, after sleeping 150, 300, 450 or 600 ms. Any result
		// returns at once, and a result of 0 leaves the socket connected.
		for(int i = 1 ; i <= 4 && !attached ; i++) {
			int res;
			try {
				res = connectWithResult(8080);
				Logger.info("connection results " + res);
				if (res != 0 && socket != null) {
					close();
					socket = null;
				}
				// a refused connection (3) still means the device is attached
				attached = res == 3 || res == 0;
				if (attached) {
					Logger.info("is attached 222222");
				} else {
					Logger.info("is NOT attached");
				}
				return attached;
			} catch (IOException e) {
				Logger.err(e);
				close();
				socket = null;
				try {
					Thread.sleep(150 * i);
				} catch (InterruptedException e2) { /* ignore it */ }
			}
		}
		return false;
	}
	
	@Override
	public boolean isConnected() {
		return this.socket != null && this.socket.isOpen();
	}
	
	@Override
	OnOffMenuItemFX getMenuItem(MenuFX menu) {
		// Falls back to the menu item whose data matches this deviceId, as stored by setMenuItem.
		if (menuItem != null) {
			return menuItem;
		}
		return (OnOffMenuItemFX) menu.findItemByData(this.deviceId);
	}
	
	@Override
	void setMenuItem(OnOffMenuItemFX item) {
		item.setData(this.deviceId);
		this.menuItem = item;
	}

	static iOSDevicePipe openPipe(int deviceId) throws IOException {
		return new iOSDevicePipe(deviceId);
	}
	
	@Override
	public int hashCode() {
		// Depends only on deviceId, which keeps it consistent with equals.
		return ("Iphone" + deviceId).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof iOSDevicePipe) {
			return this.deviceId == ((iOSDevicePipe) obj).deviceId;
		} else {
			return false;
		}
	}
	
	@Override
	boolean attemptReconnect() {
		// Closing first makes isAttached skip its open-socket shortcut and open a new connection.
		close();
		return isAttached();
	}
}
