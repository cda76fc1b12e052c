/*
 * Checks how needs fall. During play, the per-need minute counters and the second counter are
 * forced just below their thresholds so that one second of frames rolls them over. While away,
 * lastTimePlayed is moved back before a restart. Mood and the dirt slot's alpha are read back
 * after each drop.
 */
package com.fenlavex.care;

import static org.junit.Assert.*;

import org.junit.Test;

import com.esotericsoftware.spine.Slot;
import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class NeedsTest {
	/** Each need drops 0.05 every 28 (hunger), 35 (hygiene), 38 (sleep) minutes played; mood follows. */
	@Test
	public void needsFallWithTimePlayed() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		float[] s = g.stats.stat;
		s[0] = 0.05f;
		s[1] = 0.5f;
		s[2] = 0.47f;
		// A zero change runs the stat update so that mood reflects the values set above.
		g.stats.modifyStat(0, 0);
		assertEquals(1, g.bear.mood);
		int[] mins = (int[]) Care.get(g.stats, "mins");
		mins[0] = 27;
		mins[1] = 33;
		mins[2] = 37;
		// This is 0.5 s short of a minute, so the next second adds one played minute. Hunger
		// reaches 28 and drops 0.05 to 0, sleep reaches 38 and drops to 0.42, and hygiene at 34
		// stays.
		Care.set(g.stats, "counter", 59.5f);
		h.seconds(1);
		assertEquals(0, s[0], 1e-5);
		assertEquals(0.5f, s[1], 1e-5);
		assertEquals(0.42f, s[2], 1e-5);
		assertEquals(0, g.bear.mood);
	}

	/** The next start takes the needs down by the time away; mood follows and the dirt shows. */
	@Test
	public void needsFallByTheTimeAway() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		g.stats.stat[0] = 1;
		g.stats.stat[1] = 0.8f;
		g.stats.stat[2] = 0.5f;
		h.main.pause();
		GameHarness h2 = h.restart();
		// Moving the saved time back by 120 takes hunger from 1 to 0.8 and hygiene and sleep down
		// 0.15 each, as the asserts show.
		h2.prefs().putLong("lastTimePlayed", h2.prefs().getLong("lastTimePlayed") - 120);
		g = h2.startInMainRoom().main.g;
		assertEquals(0.8f, g.stats.stat[0], 1e-5);
		assertEquals(0.65f, g.stats.stat[1], 1e-5);
		assertEquals(0.35f, g.stats.stat[2], 1e-5);
		assertEquals(1, g.bear.mood);
		Slot dirt = g.bear.spine.getSkel().findSlot("dirt0");
		assertNotNull(dirt.getAttachment());
		// Dirt alpha is one minus hygiene over 0.8: 1 - 0.65 / 0.8 = 0.1875.
		assertEquals(1 - 0.65f / 0.8f, dirt.getColor().a, 1e-5);
	}
}
