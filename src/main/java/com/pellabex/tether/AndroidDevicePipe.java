/*
 * Adapts a UsbChannel to the DevicePipe contract by forwarding connection, selector registration
 * and status queries to it. The channel's name is the pipe's identity: it drives equality and
 * hashing, and is stored as the tray menu item's data so the item can be found again.
 */
package com.pellabex.tether;

import com.pellabex.systemtrayfx.MenuFX;
import com.pellabex.systemtrayfx.OnOffMenuItemFX;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public class AndroidDevicePipe extends DevicePipe {
	final UsbChannel channel;

	public AndroidDevicePipe(UsbChannel channel) {
		super(channel);
		this.channel = channel;
	}

	@Override
	public boolean connect() throws IOException {
		return channel.connect();
	}

	@Override
	public void close() throws IOException {
		// Clears the connecting flag before closing, so the pipe is not reported as mid-connect
		// even if closing throws.
		super.setConnecting(false);
		channel.close();
	}

	@Override
	boolean attemptReconnect() {
		return channel.attemptReconnect();
	}

	@Override
	public String getName() {
		return channel.getName();
	}

	@Override
	public SelectionKey register(PipeSelector selector) throws IOException {
		return channel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE, this);
	}

	@Override
	public boolean isAttached() throws IOException {
		// Checks closed first, so attachment is not queried on a closed channel.
		return !channel.isClosed() && channel.isAttached();
	}

	@Override
	public boolean isConnected() {
		return channel.isConnected();
	}

	@Override
	void setMenuItem(OnOffMenuItemFX menuItem) {
		menuItem.setData(channel.getName());
		this.menuItem = menuItem;
	}

	@Override
	OnOffMenuItemFX getMenuItem(MenuFX mainMenu) {
		if (this.menuItem != null) {
			return this.menuItem;
		}
		// Without a stored item, the menu is searched by the channel name set in setMenuItem.
		return (OnOffMenuItemFX) mainMenu.findItemByData(channel.getName());
	}

	@Override
	public int hashCode() {
		return channel.getName().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AndroidDevicePipe) {
			return this == obj || this.getName().equals(((AndroidDevicePipe) obj).getName());
		}

		return false;
	}
}
