/*
 * Exercises the kitchen. The fridge helper taps the fridge and waits for it to open; the tests
 * then buy food by tapping price slots, close the fridge, and drag food from the tray to the
 * bear's mouth. Coins, food stock and stat 0 (hunger) are read straight from Game and Kitchen.
 */
package com.fenlavex.care;

import static org.junit.Assert.*;

import org.junit.Test;

import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;
import com.fenlavex.bear.Kitchen;

public class FeedTest {
	static void fridge(GameHarness h) {
		h.tap(100, 400);
		h.seconds(1.5f);
	}

	/** Buy food in the fridge with coins, drag it to the mouth: hunger rises. */
	@Test
	public void buyFoodInTheFridgeAndFeedTheBear() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		Kitchen k = g.mainRoom.kitchen;
		fridge(h);
		assertTrue(k.fridgeOpen);
		h.tap(135, 480);
		// Food 0 costs 65, taken from the starting 500 coins.
		assertEquals(500 - 65, g.coins);
		assertEquals(1, k.getFoodQuantity(0));
		h.tap(240, 574);
		h.seconds(1.5f);
		assertFalse(k.fridgeOpen);
		h.drag(240, 159, 240, 287, 10);
		assertEquals(0, k.getFoodQuantity(0));
		h.seconds(3);
		assertTrue(g.stats.stat[0] > 0.2f);
	}

	/** Too few coins buy nothing; a full bear refuses the food and keeps it. */
	@Test
	public void tooFewCoinsBuyNothingAndAFullBearRefuses() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		Kitchen k = g.mainRoom.kitchen;
		g.coins = 60;
		fridge(h);
		h.tap(135, 480);
		assertEquals(60, g.coins);
		assertEquals(0, k.getFoodQuantity(0));
		// With 60 coins the 65-coin item fails, but the item at x 345 costs 50 and leaves 10; that
		// is food index 2, checked at the end.
		h.tap(345, 480);
		assertEquals(10, g.coins);
		h.tap(240, 574);
		h.seconds(1.5f);
		// Hunger is set full just before the drag, so the bear refuses and the food stays in
		// stock.
		g.stats.stat[0] = 1;
		h.drag(240, 159, 240, 287, 10);
		assertTrue(Care.anim(h).endsWith("_food_refuse"));
		assertEquals(1, k.getFoodQuantity(2));
	}
}
