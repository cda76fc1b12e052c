/*
 * Checks level-ups by seeding experience with addExperience and driving the main room with taps.
 * The numbers show the first level needs 1100 experience, since adding 2000 leaves 900.
 */
package com.fenlavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.fenlavex.bear.Game;
import com.fenlavex.bear.Stats;

public class LevelUpTest {

	static float field(Stats s, String name) {
		try {
			// Only fields declared on Stats itself are read, and they are read as floats.
			java.lang.reflect.Field f = Stats.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.getFloat(s);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static GameHarness mainRoom(int poops) {
		GameHarness h = new GameHarness();
		h.prefs().putBoolean("introductionCompleted", true);
		// The poop count is seeded before start, so the saved bathroom holds that many when the
		// game loads.
		h.prefs().putInteger("bathroom_poopSize", poops);
		return h.start();
	}

	/** A coin (a cleaned poop) gives 2 exp and sleep gives more; the full bar opens the level-up screen, which returns. */
	@Test
	public void coinsAndCareFillTheBarAndLevelUpOpensAndReturns() {
		GameHarness h = mainRoom(1);
		Game g = h.main.g;
		g.stats.addExperience(1097);
		int coins = g.coins;
		h.tap(183, 83);
		h.seconds(1);
		h.tap(57, 305);
		assertEquals(coins + 1, g.coins);
		// 1097 plus 2 is 1099, one short of 1100, so the level stays 1.
		assertEquals(1099, field(g.stats, "experience"), 0);
		h.seconds(3);
		assertEquals(1, g.stats.level);
		assertNull(g.app);
		h.tap(303, 83);
		h.seconds(1);
		h.tap(60, 448);
		h.until(() -> g.app == g.levelUp, 600);
		assertEquals(2, g.stats.level);
		// Music is silent while the level-up screen shows and returns to 0.4 afterwards.
		assertEquals(0, h.main.MUSIC_VOLUME, 0);
		h.until(() -> g.app == null, 600);
		assertEquals(0.4f, h.main.MUSIC_VOLUME, 0);
	}

	/** Experience past the target levels up once, keeps the rest, and the next level needs 700 more. */
	@Test
	public void overflowCarriesIntoTheNextLevel() {
		GameHarness h = mainRoom(0);
		Game g = h.main.g;
		g.stats.addExperience(2000);
		h.until(() -> g.app == g.levelUp, 600);
		h.until(() -> g.app == null, 600);
		h.seconds(5);
		assertEquals(2, g.stats.level);
		assertEquals(900, field(g.stats, "experience"), 0);
		// The new target, 1800, is 1100 plus 700.
		assertEquals(1800, field(g.stats, "targetExperience"), 0);
		assertNull(g.app);
	}
}
