/*
 * Wraps one native menu item handle, forwarding title, enabled, checked and image settings to
 * native calls, and holds an optional action listener and a data tag. onAction runs the listener
 * on a new thread, and the data tag is what MenuFX.findItemByData compares with equals.
 */
package com.pellabex.systemtrayfx;

public class MenuItemFX {
	public interface OnActionListener {
		void onAction();
	}

	private static native long allocSeparator();

	private native long alloc();

	private native void dealloc(long pointer);

	private native void setTitle(long pointer, String title);

	private native void setEnabled(long pointer, boolean enabled);

	private native void setChecked(long pointer, boolean checked);

	private native void setOnCheckedImage(long pointer, byte[] imageData);

	private native void setOffCheckedImage(long pointer, byte[] imageData);

	final long pointer;
	private OnActionListener onActionListener;
	/**
	 * Matched with equals by MenuFX.findItemByData, where a null search value never matches.
	 */
	Object data;

	public MenuItemFX() {
		pointer = alloc();
	}

	public MenuItemFX(String text) {
		pointer = alloc();
		setTitle(pointer, text);
	}

	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * Wraps an existing handle without calling alloc; newSeparatorItem uses it for the separator
	 * handle, which is given no title.
	 */
	private MenuItemFX(long pointer) {
		this.pointer = pointer;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		super.finalize();
		dealloc(pointer);
	}

	public void setTitle(String title) {
		setTitle(pointer, title);
	}

	public void setEnabled(boolean enabled) {
		setEnabled(pointer, enabled);
	}

	void setChecked(boolean checked) {
		setChecked(pointer, checked);
	}

	void onAction() {
		// Runs on a fresh thread so onAction returns at once; the listener field is read when that
		// thread runs, not when onAction is called.
		new Thread(() -> {
			if (onActionListener != null) {
				onActionListener.onAction();
			}
		}).start();
	}

	public void setOnActionListener(OnActionListener onActionListener) {
		this.onActionListener = onActionListener;
	}

	public static MenuItemFX newSeparatorItem() {
		return new MenuItemFX(allocSeparator());
	}

	protected void setOnCheckedImage(byte[] imageData) {
		setOnCheckedImage(pointer, imageData);
	}

	protected void setOffCheckedImage(byte[] imageData) {
		setOffCheckedImage(pointer, imageData);
	}
}
