/*
 * Owns a native tray icon handle and lets callers set its menu, icon and pop-up messages, turning
 * URL, file and stream input into byte arrays before each native call. The static block loads the
 * library and calls initEnv before any instance exists, so each native call runs after that setup.
 * Native code reports power events through handleShutdownEvent, which forwards them to the
 * registered PowerCallback. The message methods are synchronized on the instance, so two message
 * calls on one tray run one at a time.
 */
package com.pellabex.systemtrayfx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SystemTrayFX {

	public interface PowerCallback {
		void onSuspend();
		void onShutdown();
		void onResume();
	}

	private static native void initEnv();

	static {
		System.loadLibrary("JavaSystemTray");
		initEnv();
	}

	private native long alloc(String title);

	private native void dealloc(long pointer);

	private native void setMenu(long trayPointer, long menuPointer);

	private native void setIcon(long pointer, byte[] bytes);

	private native void displayMessage(long pointer, String uuid, String title, String info, String message, byte[] imageData);

	private final long pointer;
	private PowerCallback callback;
	/**
	 * Held so the menu, and through its list its items, stays reachable and is not finalized while
	 * the tray uses its handle.
	 */
	private MenuFX menu;

	public SystemTrayFX(String title) {
		pointer = alloc(title);
	}

	// Called from native code: 0 = shutdown, 1 = suspend, 2 = resume
	private void handleShutdownEvent(int event) {
		// With no callback registered, every event code is ignored, including unknown ones; an
		// unknown code throws only when a callback is set.
		if (callback != null) {
			if (event == 0) {
				callback.onShutdown();
			} else if (event == 1) {
				callback.onSuspend();
			} else if (event == 2) {
				callback.onResume();
			} else {
				throw new RuntimeException("unknown handleShutdoanEvent: " + event);
			}
		}
	}

	public void setPowerCallback(PowerCallback callback) {
		this.callback = callback;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void finalize() throws Throwable {
		dealloc(pointer);
		super.finalize();
	}

	public void release() {
		dealloc(pointer);
	}

	public void setMenu(MenuFX menu) {
		this.menu = menu;
		// A null menu throws NullPointerException here, after the field has already been assigned.
		setMenu(pointer, menu.pointer);
	}

	public final void setIcon(URL imageURL) throws IOException {
		try (InputStream in = imageURL.openStream()) {
			setIcon(in);
		}
	}

	public final void setIcon(File imageFile) throws IOException {
		try (InputStream in = new FileInputStream(imageFile)) {
			setIcon(in);
		}
	}

	/**
	 * Reads the stream into one array in 1024-byte chunks and leaves it open; the URL and File
	 * overloads close their own streams with try-with-resources.
	 */
	public final void setIcon(InputStream in) throws IOException {
		byte[] b = new byte[1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int count;
		while ((count = in.read(b)) > 0) {
			out.write(b, 0, count);
		}
		setIcon(out.toByteArray());
	}

	public final void setIcon(byte[] imageBytes) {
		setIcon(pointer, imageBytes);
	}

	public synchronized void displayMessage(String title, String message) {
		// An empty title is turned into null, so no title and an empty title reach native code the
		// same way. The id is "id-" followed by the current time in milliseconds, so a call at
		// 1500 ms sends id-1500.
		if (title != null && title.length() == 0) {
			title = null;
		}
		displayMessage(pointer, "id-" + System.currentTimeMillis(), title, null, message, null);
	}

	public final synchronized void displayMessage(String title, String message, URL imageURL) throws IOException {
		try (InputStream in = imageURL.openStream()) {
			displayMessage(title, message, in);
		}
	}

	public final synchronized void displayMessage(String title, String message, File imageFile) throws IOException {
		try (InputStream in = new FileInputStream(imageFile)) {
			displayMessage(title, message, in);
		}
	}

	public synchronized void displayMessage(String title, String message, InputStream imageData) throws IOException {
		if (title != null && title.length() == 0) {
			title = null;
		}
		byte[] b = new byte[1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int count;
		while ((count = imageData.read(b)) > 0) {
			out.write(b, 0, count);
		}
		displayMessage(title, message, out.toByteArray());
	}

	public final synchronized void displayMessage(String title, String message, byte[] messageIcon) {
		if (title != null && title.length() == 0) {
			title = null;
		}
		displayMessage(pointer, "id-" + System.currentTimeMillis(), title, null, message, messageIcon);
	}

	public static void main(String[] args) throws Exception {
		SystemTrayFX systemTray = new SystemTrayFX("Test tool tip");
		MenuItemFX exitMenuItem = new MenuItemFX("exit");
		MenuFX menu = new MenuFX();
		menu.addItem(MenuItemFX.newSeparatorItem());
		menu.addItem(exitMenuItem);
		systemTray.setMenu(menu);

		exitMenuItem.setOnActionListener(new MenuItemFX.OnActionListener() {
			@Override
			public void onAction() {
				System.out.println("poop mcgee");
				System.exit(0);
			}
		});

		String path = "src/main/resources/";

		new Thread(() -> {
			// Alternates icons every 500 ms, with odd i loading tray-icon-update.png and even i
			// loading tray-icon.png, while the exit item's title shows the count; the 80 passes
			// take about 40 seconds.
			for (int i = 0; i < 80; i++) {
				try {
					String fileName;
					if (i % 2 == 1) {
						fileName = "tray-icon-update.png";
					} else {
						fileName = "tray-icon.png";
					}
					fileName = path + fileName;
					exitMenuItem.setTitle("what " + i);
					systemTray.setIcon(new File(fileName));
					Thread.sleep(500);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

		// main returns after 15 seconds, but the icon thread is not a daemon, so the JVM keeps
		// running until its loop ends or exit is chosen.
		Thread.sleep(15000);
	}
}
