/*
 * Runs the main room's shop: it raises the player level, buys and equips a floor, then checks the
 * coins, the unlocked storage entry, the room's interior grid and the saved preferences. The
 * second test checks that a purchase is refused for too low a level or too few coins, and that
 * leaving restores the equipped item.
 */
package com.fenlavex.menu;

import static org.junit.Assert.*;

import org.junit.Test;

import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class ShopTest {

	/** The kitchen's next floor is bought at level 2 for 400 coins, equipped and saved. */
	@Test
	public void floorIsBoughtEquippedAndSaved() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		// The level is set directly, because the floor needs level 2.
		g.stats.level = 2;
		h.menuButton(2);
		h.until(() -> g.mainRoomShop.active, 120);
		h.tap(395, 50);
		h.tap(240, 50);
		// Paying the 400 price leaves 100 coins.
		assertEquals(100, g.coins);
		assertTrue(g.mainRoomShop.storage[0].isUnlocked(1, 1));
		h.tap(440, 667);
		// The test waits for the shop to be inactive and for its tween to end before reading the
		// room.
		h.until(() -> !g.mainRoomShop.active && !g.mainRoomShop.tweenActive, 120);
		// Only after the shop closes does the equipped floor show in the room's interior grid.
		assertEquals(1, g.mainRoom.interior[0][1]);
		h.main.pause();
		// The key `interior01` holds `interior[0][1]`, and `kitchen0` holds storage 0's unlocked
		// entries.
		assertEquals(1, h.prefs().getInteger("interior01"));
		assertEquals("1,1", h.prefs().getString("kitchen0"));
	}

	/** A purchase is refused below the item's level or without its price; leaving puts back the equipped item. */
	@Test
	public void purchaseRefusedForLevelOrCoinsAndPreviewUndone() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		h.tap(183, 83);
		h.seconds(1);
		h.menuButton(2);
		h.until(() -> g.mainRoomShop.active, 120);
		h.tap(333, 525);
		h.tap(395, 50);
		// Browsing alone already previews item 1 in the room.
		assertEquals(1, g.mainRoom.interior[1][0]);
		h.tap(240, 50);
		g.stats.level = 2;
		// The test leaves one coin short of the 400 price, so only the coins block the purchase.
		g.coins = 399;
		h.tap(85, 50);
		h.tap(395, 50);
		h.tap(240, 50);
		assertEquals(399, g.coins);
		// Nothing was unlocked, and the 399 coins stay unspent.
		assertFalse(g.mainRoomShop.storage[1].isUnlocked(0, 1));
		h.tap(440, 667);
		h.until(() -> !g.mainRoomShop.active && !g.mainRoomShop.tweenActive, 120);
		// Closing the shop puts back the equipped item 0 in place of the previewed 1.
		assertEquals(0, g.mainRoom.interior[1][0]);
	}
}
