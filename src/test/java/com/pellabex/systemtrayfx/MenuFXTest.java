package com.pellabex.systemtrayfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class MenuFXTest {

	private static MenuItemFX item(String data) {
		MenuItemFX item = new MenuItemFX(data);
		item.setData(data);
		return item;
	}

	@Test
	void insertRemoveAndFindKeepItemOrder() {
		// Made first: MenuFX loads the native library, which MenuItemFX does not.
		MenuFX menu = new MenuFX();
		MenuItemFX a = item("a");
		MenuItemFX b = item("b");
		MenuItemFX c = item("c");
		menu.addItem(a);
		menu.addItem(c);
		menu.insertItem(b, 1);
		menu.addSeparator();
		assertEquals(4, menu.getItemCount());
		assertSame(b, menu.findItemByData("b"));

		menu.removeItemByData("a");
		assertNull(menu.findItemByData("a"));
		// b went in before c, so with a gone it is first.
		menu.removeItem(0);
		assertNull(menu.findItemByData("b"));
		assertSame(c, menu.findItemByData("c"));
		assertEquals(2, menu.getItemCount());

		// A removed item can go back in.
		menu.insertItem(a, 0);
		assertSame(a, menu.findItemByData("a"));
		assertEquals(3, menu.getItemCount());
	}
}
