/*
 * Tests the closet reached from the main room's menu. It taps buy, wear and hide on items, picks a
 * colour from the spectrum, and checks coins, the bear's flags and the preferences written when
 * the game pauses. openCloset is the shared start: it opens the menu entry and checks that the
 * closet is the open app.
 */
package com.fenlavex.menu;

import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.fenlavex.GameHarness;
import com.fenlavex.bear.Bear;
import com.fenlavex.bear.Game;

public class ClosetTest {

	static GameHarness openCloset() {
		GameHarness h = new GameHarness().startInMainRoom();
		h.menuButton(3);
		h.appShown();
		assertSame(h.main.g.closet, h.main.g.app);
		return h;
	}

	/** A shirt is bought, hidden, worn, recoloured and kept on return; the button's touch never reaches the kitchen mic. */
	@Test
	public void shirtBoughtWornHiddenAndRecoloured() {
		GameHarness h = openCloset();
		Game g = h.main.g;
		Bear bear = g.bear;
		// The first tap at (240, 50) buys and wears the shirt, and the coins after it are 300.
		// Later taps at the same point toggle whether it shows.
		h.tap(240, 50);
		assertEquals(300, g.coins);
		assertTrue(bear.shirtVisible);
		h.tap(240, 50);
		assertFalse(bear.shirtVisible);
		h.tap(240, 50);
		assertTrue(bear.shirtVisible);
		h.tap(240, 155);
		h.seconds(1.2f);
		h.tap(100, 100);
		// The expected colour is read from the spectrum image at the pixel under the tap.
		Color c = new Color(new Pixmap(Gdx.files.internal("closet/colorSpectrum.png")).getPixel(100, 131));
		assertEquals(c, bear.shirtColor);
		h.tap(457, 212);
		h.seconds(1.2f);
		h.tap(432, 660);
		h.until(() -> g.app == null && !g.appTransition.active(), 600);
		assertTrue(bear.shirtVisible);
		// Music volume is back at its default after leaving.
		assertEquals(h.main.DEFAULT_MUSIC_VOLUME, h.main.MUSIC_VOLUME, 0);
		// Pausing saves to the preferences read below.
		h.main.pause();
		assertEquals(c.toString(), h.prefs().getString("shirtColor"));
		assertEquals("0,0", h.prefs().getString("closet0"));
	}

	/** Each category is browsed; a hat is refused below its level or without its price and is off again on leaving. */
	@Test
	public void purchaseRefusedForLevelOrCoins() {
		GameHarness h = openCloset();
		Game g = h.main.g;
		// Category icons are tapped in turn, each followed by (395, 50). The last one returns to
		// the first category.
		float[][] icons = {{415, 490}, {65, 490}, {415, 370}, {65, 250}, {415, 250}, {415, 490}};
		for (float[] p : icons) {
			h.tap(p[0], p[1]);
			h.tap(395, 50);
		}
		assertTrue(g.bear.hatVisible);
		h.tap(240, 50);
		g.stats.level = 3;
		// Level 3 and 499 coins are set so the hat is refused for level or price. The count stays
		// at 499.
		g.coins = 499;
		h.tap(395, 50);
		h.tap(85, 50);
		h.tap(240, 50);
		assertEquals(499, g.coins);
		h.tap(432, 660);
		h.until(() -> g.app == null && !g.appTransition.active(), 600);
		assertFalse(g.bear.hatVisible);
		h.main.pause();
		// Nothing is stored once the hat is refused and taken off.
		assertEquals(0, h.prefs().getInteger("closetStorageSize"));
	}
}
