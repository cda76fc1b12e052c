/*
 * Opens the coin store from the menu and taps its buttons, then checks three things: the pack taps
 * log unpaid billing requests and leave the balance alone, the other tap raises it, and the window
 * closes.
 */
package com.fenlavex.menu;

import static org.junit.Assert.*;

import org.junit.Test;

import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class CoinStoreTest {

	/** The three packs go to billing, which stays unpaid; the video gives 100 coins. */
	@Test
	public void packsStayUnpaidAndVideoGivesCoins() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		h.menuButton(5);
		h.seconds(0.6f);
		h.tap(158, 473);
		h.tap(322, 473);
		h.tap(158, 300);
		for (int i = 0; i < 3; i++) assertTrue(h.logged("coins" + i + " stays unpaid"));
		// The three pack taps leave the balance at 500, because an unpaid pack adds no coins and
		// does not remove ads.
		assertEquals(500, g.coins);
		assertFalse(g.removedAds);
		h.tap(322, 300);
		// This tap is the only one that changes the balance: 500 + 100 = 600.
		assertEquals(600, g.coins);
		h.tap(240, 569);
		// The wait lets the closing tween run out before the window state is read.
		h.seconds(1.2f);
		assertFalse(g.menuWindowOpen());
	}
}
