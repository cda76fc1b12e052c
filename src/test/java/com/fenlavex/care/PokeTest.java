/*
 * Taps the bear's body and reads the Spine animation name to check that the poked reaction follows
 * mood: sad at start, glad once all needs are set full.
 */
package com.fenlavex.care;

import static org.junit.Assert.*;

import org.junit.Test;

import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class PokeTest {
	/** A poke plays the poked animation of the bear's mood. */
	@Test
	public void pokeReactsByMood() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		h.tap(240, 300);
		assertTrue(Care.anim(h).startsWith("sad_poked"));
		// Waits for the poke to finish so that the next tap starts a fresh reaction.
		h.until(() -> Care.anim(h).endsWith("_idle0"), 300);
		g.stats.stat[1] = g.stats.stat[2] = 1;
		g.stats.modifyStat(0, 1);
		h.tap(240, 300);
		assertTrue(Care.anim(h).startsWith("glad_poked"));
	}
}
