/*
 * Wraps a native menu handle and keeps a Java list of its items in the same order, so each add,
 * insert or remove updates the list first and then the native menu with the same item or index.
 * The list also keeps each added item reachable, so that item's finalizer, which frees its native
 * handle, cannot run while the menu holds it. The item count and lookups by attached data read
 * only the Java list.
 */
package com.pellabex.systemtrayfx;

import java.util.ArrayList;
import java.util.List;

public class MenuFX {
	static {
		System.loadLibrary("JavaSystemTray");
	}

	private native long alloc();

	private native void dealloc(long pointer);

	private native void addItem(long menuPointer, long menuItemPointer);

	private native void insertItem(long menuPointer, long menuItemPointer, int index);

	private native void removeItem(long menuPointer, long menuItemPointer);

	private native void removeItemAtIndex(long menuPointer, int index);

	private native int getItemCount(long menuPointer);

	/**
	 * Native handle from alloc, freed in finalize; SystemTrayFX.setMenu passes it to native code.
	 */
	final long pointer;
	private List<MenuItemFX> items = new ArrayList<>();

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		super.finalize();
		dealloc(pointer);
	}

	public MenuFX() {
		pointer = alloc();
	}

	public synchronized void addSeparator() {
		addItem(MenuItemFX.newSeparatorItem());
	}

	public synchronized void addItem(MenuItemFX menuItem) {
		if (menuItem != null) {
			items.add(menuItem);
			addItem(pointer, menuItem.pointer);
		}
	}

	public synchronized void insertItem(MenuItemFX menuItem, int index) {
		if (menuItem != null) {
			// List.add throws for an index below 0 or above the current size, so in that case the
			// native insert is never reached.
			items.add(index, menuItem);
			insertItem(pointer, menuItem.pointer, index);
		}
	}

	public synchronized void removeItem(MenuItemFX itemRemove) {
		// The native removal runs only when the item was in the list; removeItemByData relies on
		// this, because a failed lookup passes null here and nothing happens.
		if (itemRemove != null && items.remove(itemRemove)) {
			removeItem(pointer, itemRemove.pointer);
		}
	}

	public synchronized void removeItemByData(Object data) {
		removeItem(findItemByData(data));
	}

	public synchronized void removeItem(int index) {
		if (index >= 0 && items.size() > index) {
			items.remove(index);
			removeItemAtIndex(pointer, index);
		}
	}

	public synchronized int getItemCount() {
		return items.size();
	}

	public synchronized MenuItemFX findItemByData(Object data) {
		if (data == null) {
			return null;
		}
		for (MenuItemFX menuItem : items) {
			if (data.equals(menuItem.data)) {
				return menuItem;
			}
		}
		return null;
	}
}
