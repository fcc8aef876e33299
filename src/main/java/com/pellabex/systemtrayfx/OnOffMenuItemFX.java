/*
 * Adds an on/off state to a menu item: each action flips the checked state before the inherited
 * listener thread starts. The on and off check images can be given as byte arrays, streams, URLs
 * or files, and all of these are read fully into bytes by readStream. Static default images are
 * used only by the title-only constructor, and only as they stand at that moment, so changing the
 * defaults later leaves existing items unchanged.
 */
package com.pellabex.systemtrayfx;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class OnOffMenuItemFX extends MenuItemFX {

	/**
	 * Null until a setDefault method runs, and while null the title-only constructor sets no
	 * image.
	 */
	private static byte[] defaultOnImage;
	private static byte[] defaultOffImage;

	/**
	 * Starts false and is not sent to the native item until setChecked runs.
	 */
	private boolean isOn;

	/**
	 * Calls the untitled super constructor and sets no images, even when defaults exist.
	 */
	public OnOffMenuItemFX() {
	}

	public OnOffMenuItemFX(String title) {
		super(title);
		if (defaultOnImage != null) {
			setOnCheckedImage(defaultOnImage);
		}
		if (defaultOffImage != null) {
			setOffCheckedImage(defaultOffImage);
		}
	}

	public OnOffMenuItemFX(String title, byte[] on, byte[] off) {
		super(title);
		if (on != null) {
			setOnCheckedImage(on);
		}
		if (off != null) {
			setOffCheckedImage(off);
		}
	}

	public OnOffMenuItemFX(String title, InputStream on, InputStream off) throws IOException {
		super(title);
		if (on != null) {
			setOnCheckedImage(readStream(on));
		}
		if (off != null) {
			setOffCheckedImage(readStream(off));
		}
	}

	public OnOffMenuItemFX(String title, URL on, URL off) throws IOException {
		super(title);
		if (on != null) {
			try (InputStream is = on.openStream()) {
				setOnCheckedImage(readStream(is));
			}
		}
		if (off != null) {
			try (InputStream is = off.openStream()) {
				setOffCheckedImage(readStream(is));
			}
		}
	}

	public OnOffMenuItemFX(String title, File on, File off) throws IOException {
		super(title);
		if (on != null) {
			try (InputStream is = new FileInputStream(on)) {
				setOnCheckedImage(readStream(is));
			}
		}
		if (off != null) {
			try (InputStream is = new FileInputStream(off)) {
				setOffCheckedImage(readStream(is));
			}
		}
	}

	/**
	 * Copies the stream in 1024-byte chunks until read stops returning a positive count; for
	 * example, a 2500-byte stream is written as 1024, 1024 and 452 bytes. The stream is not closed
	 * here, so for the InputStream overloads the caller still owns it.
	 */
	private static byte[] readStream(InputStream is) throws IOException {
		byte[] b = new byte[1024];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int in;
		while ((in = is.read(b)) > 0) {
			out.write(b, 0, in);
		}
		return out.toByteArray();
	}

	@Override
	public final void setChecked(boolean checked) {
		super.setChecked(checked);
		isOn = checked;
	}

	public boolean isOn() {
		return isOn;
	}

	@Override
	void onAction() {
		// Flipping first means the listener, on its own thread, already sees the new value;
		// starting from false, the item becomes checked and isOn returns true.
		setChecked(!isOn);
		super.onAction();
	}

	public static void setDefaultOnImage(byte[] defaultOnImage) {
		OnOffMenuItemFX.defaultOnImage = defaultOnImage;
	}

	public static void setDefaultOffImage(byte[] defaultOffImage) {
		OnOffMenuItemFX.defaultOffImage = defaultOffImage;
	}

	public static void setDefaultOnImage(InputStream defaultOnImage) throws IOException {
		OnOffMenuItemFX.defaultOnImage = readStream(defaultOnImage);
	}

	public static void setDefaultOffImage(InputStream defaultOffImage) throws IOException {
		OnOffMenuItemFX.defaultOffImage = readStream(defaultOffImage);
	}

	public static void setDefaultOnImage(URL defaultOnImage) throws IOException {
		try (InputStream is = defaultOnImage.openStream()) {
			OnOffMenuItemFX.defaultOnImage = readStream(is);
		}
	}

	public static void setDefaultOffImage(URL defaultOffImage) throws IOException {
		try (InputStream is = defaultOffImage.openStream()) {
			OnOffMenuItemFX.defaultOffImage = readStream(is);
		}
	}

	public static void setDefaultOnImage(File defaultOnImage) throws IOException {
		try (InputStream is = new FileInputStream(defaultOnImage)) {
			OnOffMenuItemFX.defaultOnImage = readStream(is);
		}
	}

	public static void setDefaultOffImage(File defaultOffImage) throws IOException {
		try (InputStream is = new FileInputStream(defaultOffImage)) {
			OnOffMenuItemFX.defaultOffImage = readStream(is);
		}
	}
}
