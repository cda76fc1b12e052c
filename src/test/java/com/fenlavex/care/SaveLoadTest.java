/*
 * Checks persistence through the harness preferences. A game is changed in many places, paused to
 * save, and restarted, and every value is then read back. saved() snapshots the stored map without
 * clock-dependent keys, so a second pause after the restart must store the same map. The autosave
 * test checks that coins reach the preferences only after 30 s and leaving a game.
 */
package com.fenlavex.care;

import static org.junit.Assert.*;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.badlogic.gdx.utils.Array;
import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;
import com.fenlavex.utils.Gift;

public class SaveLoadTest {
	/** Everything saved, without the clock-driven keys. */
	static Map<String, Object> saved(GameHarness h) {
		Map<String, Object> m = new TreeMap<>(h.prefs().get());
		// These keys change as time passes between the two pauses, so comparing them would fail.
		m.keySet().removeIf(k -> k.matches("lastTimePlayed|timePlayed|.*(giftT|poopT|DirtT)|mins\\d"));
		return m;
	}

	/** Coins, stats, level, name, items and the rooms' progress saved on pause come back on the next start. */
	@Test
	public void progressSurvivesARestart() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		FeedTest.fridge(h);
		// Buys food 0 for 65, hence 435 coins after the restart.
		h.tap(135, 480);
		g.name = "Teddy";
		g.stats.level = 3;
		g.stats.stat[1] = 0.6f;
		g.bear.shirt = 2;
		g.mainRoom.interior[2][1] = 3;
		g.cards.cardsAvailable = 5;
		((Gift) Care.get(g.mainRoom, "gift")).activate();
		// A full poop interval makes the next frame spawn one poop, which must also survive the
		// restart.
		Care.set(g.mainRoom.bathroom, "poopT", 7200f);
		h.frame();
		h.main.pause();
		Map<String, Object> first = saved(h);
		GameHarness h2 = h.restart().startInMainRoom();
		g = h2.main.g;
		assertEquals(435, g.coins);
		assertEquals("Teddy", g.name);
		assertEquals(3, g.stats.level);
		assertEquals(0.6f, g.stats.stat[1], 0);
		assertEquals(2, g.bear.shirt);
		assertEquals(1, g.mainRoom.kitchen.getFoodQuantity(0));
		assertEquals(3, g.mainRoom.interior[2][1]);
		assertEquals(5, g.cards.cardsAvailable);
		assertTrue(((Gift) Care.get(g.mainRoom, "gift")).active);
		assertEquals(1, ((Array<?>) Care.get(g.mainRoom.bathroom, "poop")).size);
		h2.main.pause();
		// Saving again after loading reproduces the same keys and values, so loading keeps
		// everything that pause writes.
		assertEquals(first, saved(h2));
	}

	/** A room or game opened or left once 30 s have passed since the last save saves the game to disk. */
	@Test
	public void autosaveEveryThirtySeconds() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		g.coins = 321;
		h.openApp(0, 43);
		// Nothing is stored yet, because the game opened before 30 s had passed.
		assertFalse(h.prefs().contains("coins"));
		h.seconds(30);
		h.tap(168, 245);
		h.until(() -> g.app == null && !g.appTransition.active(), 300);
		// The restarted harness's preferences hold the coins saved when the game was left after 30
		// s.
		assertEquals(321, h.restart().prefs().getInteger("coins"));
	}
}
