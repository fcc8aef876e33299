package com.pellabex.systemtrayfx;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Sends logind's power signals with dbus-send and expects them at the tray's PowerCallback. */
class SystemTrayFXPowerTest {

	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	@Test
	void logindSignalsReachThePowerCallback() throws Exception {
		// The library's GTK main loop, which receives the signals, needs a display.
		assumeTrue(System.getenv("DISPLAY") != null, "no DISPLAY");
		String logind = run("dbus-send", "--system", "--print-reply", "--dest=org.freedesktop.DBus",
				"/org/freedesktop/DBus", "org.freedesktop.DBus.NameHasOwner", "string:org.freedesktop.login1");
		assumeTrue(logind != null, "no system bus");
		assumeFalse(logind.contains("true"), "a real logind is running; fake signals would reach other programs");

		SystemTrayFX tray = new SystemTrayFX("power test");
		tray.setPowerCallback(new SystemTrayFX.PowerCallback() {
			@Override
			public void onSuspend() {
				events.add("suspend");
			}

			@Override
			public void onShutdown() {
				events.add("shutdown");
			}

			@Override
			public void onResume() {
				events.add("resume");
			}
		});
		try {
			assertTrue(emitUntilSeen("PrepareForSleep", true, "suspend"));
			assertTrue(emitUntilSeen("PrepareForSleep", false, "resume"));
			assertTrue(emitUntilSeen("PrepareForShutdown", true, "shutdown"));
		} finally {
			tray.release();
		}
	}

	/**
	 * The library subscribes asynchronously, so the signal is sent again until the expected event
	 * arrives; events left over from earlier sends are skipped.
	 */
	private boolean emitUntilSeen(String member, boolean value, String expected) throws Exception {
		for (int i = 0; i < 25; i++) {
			assertNotNull(run("dbus-send", "--system", "--type=signal", "/org/freedesktop/login1",
					"org.freedesktop.login1.Manager." + member, "boolean:" + value));
			String event;
			while ((event = events.poll(200, TimeUnit.MILLISECONDS)) != null) {
				if (event.equals(expected)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The command's output, or null if it could not run or failed. */
	private static String run(String... command) throws InterruptedException {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes());
			return process.waitFor() == 0 ? output : null;
		} catch (IOException e) {
			return null;
		}
	}
}
