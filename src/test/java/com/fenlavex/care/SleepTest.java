/*
 * Drives the bedroom lamp and reads the bear's animation and stat 2, sleep. Sleep rises over two
 * seconds asleep and stays flat for a second after a tap wakes the bear.
 */
package com.fenlavex.care;

import static org.junit.Assert.*;

import org.junit.Test;

import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class SleepTest {
	/** The bedroom lamp puts the bear to sleep and sleep rises; a tap wakes it. */
	@Test
	public void lampPutsTheBearToSleepAndATapWakesIt() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		g.stats.stat[2] = 0.2f;
		Care.room(h, 2);
		h.tap(60, 450);
		assertEquals("sleep_idle", Care.anim(h));
		h.seconds(2);
		assertTrue(g.stats.stat[2] > 0.25f);
		h.tap(240, 600);
		assertTrue(Care.anim(h).endsWith("_idle0"));
		float awake = g.stats.stat[2];
		h.seconds(1);
		assertEquals(awake, g.stats.stat[2], 0);
	}
}
