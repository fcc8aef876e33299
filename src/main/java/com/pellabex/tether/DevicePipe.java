/*
 * Base for device-backed pipes. It adds connection, naming, selector registration and tray-menu
 * hooks to Pipe, plus a connecting flag guarded by the instance lock.
 */
package com.pellabex.tether;

import com.pellabex.systemtrayfx.MenuFX;
import com.pellabex.systemtrayfx.OnOffMenuItemFX;

import java.io.IOException;
import java.nio.channels.ByteChannel;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public abstract class DevicePipe extends Pipe {
	private boolean isConnecting;

	protected OnOffMenuItemFX menuItem;

	DevicePipe(ByteChannel socket) {
		super(socket);
	}

	public abstract boolean connect() throws IOException;

	public abstract void close() throws IOException;

	public abstract String getName();

	public abstract SelectionKey register(PipeSelector selector) throws IOException;

	public abstract boolean isAttached() throws IOException;

	public abstract boolean isConnected();

	abstract OnOffMenuItemFX getMenuItem(MenuFX mainMenu);

	synchronized boolean isConnecting() {
		return isConnecting;
	}

	synchronized void setConnecting(boolean isConnecting) {
		this.isConnecting = isConnecting;
	}

	abstract void setMenuItem(OnOffMenuItemFX menuItem);

	/**
	 * Clears the key's interest set and removes it through the PipeSelector. The casts require the
	 * socket to be a SelectableChannel and the selector a PipeSelector. A key that is already
	 * cancelled is logged instead of thrown.
	 */
	void cancelKey(Selector selector) throws IOException {
		try {
			SelectionKey key = ((SelectableChannel) socket).keyFor(selector);
			if (key != null) {
				key.interestOps(0);
				if (((PipeSelector) selector).removeKey(key)) {
					Logger.info("removed key");
				}
			}
		} catch (CancelledKeyException e) {
			Logger.err(e);
		}
	}
}
