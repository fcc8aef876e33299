/*
 * Checks that each onAction call flips the item's state and that the listener, when it runs,
 * already sees the new state.
 */
package com.pellabex.systemtrayfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class OnOffMenuItemFXTest {

	@Test
	void onActionFlipsStateBeforeTheListenerRuns() throws Exception {
		new MenuFX(); // loads the native library, which MenuItemFX does not
		OnOffMenuItemFX item = new OnOffMenuItemFX("toggle");
		// A blocking queue with a five-second poll waits for the listener on whichever thread it
		// runs, and the poll returns null, failing the assert, if the listener never runs.
		BlockingQueue<Boolean> seen = new LinkedBlockingQueue<>();
		item.setOnActionListener(() -> seen.add(item.isOn()));

		item.onAction();
		assertTrue(item.isOn());
		assertEquals(Boolean.TRUE, seen.poll(5, TimeUnit.SECONDS));

		item.onAction();
		assertFalse(item.isOn());
		assertEquals(Boolean.FALSE, seen.poll(5, TimeUnit.SECONDS));
	}
}
