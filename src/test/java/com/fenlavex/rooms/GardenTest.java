/*
 * Plays the Garden room: a seed dragged from the first rest lands in slot 4, and its random
 * problem is treated by holding the matching tool over the treatment box. A grown flower is then
 * harvested. flower reads the first planted flower, and useTool does a full press, drag, hold and
 * release, so a hold can be cut short by its length. Private fields such as age and problemT are
 * set directly to skip long timers.
 */
package com.fenlavex.rooms;

import static org.junit.Assert.*;
import static com.fenlavex.GameHarness.get;
import static com.fenlavex.GameHarness.set;

import org.junit.Test;

import com.badlogic.gdx.utils.Array;

public class GardenTest extends RoomBase {
	/** Touch point that puts tool t's working tip on slot 4's treatment box (200..280, 390..470). */
	static final float[][] TREAT = {null, {230, 350}, {200, 280}, {210, 380}};

	Object flower() {
		Array<?> f = (Array<?>) get(g.garden, "flowers");
		return f.size == 0 ? null : f.first();
	}

	/** Drags tool t from its rest onto slot 4's treatment box and holds it s seconds. */
	void useTool(int t, float s) {
		// Rests sit 120 px apart on y 80, so tool 2 is picked up at (300, 80).
		h.touchDown(60 + 120 * t, 80);
		h.frame();
		h.touchDragged(TREAT[t][0], TREAT[t][1]);
		h.seconds(s);
		h.touchUp();
		// The extra second after release lets the room run on before the caller checks.
		h.seconds(1);
	}

	/** Plant a seed, treat its problem with the matching tool (+50 exp, age 1), then harvest a grown flower (+100). */
	@Test
	public void plantTreatGrowHarvest() {
		open(1);
		h.drag(60, 80, 240, 380, 10);
		Object f = flower();
		assertEquals(4, get(f, "slot"));
		int problem = (Integer) get(f, "problem");
		assertTrue(problem >= 1 && problem <= 3);
		float exp = (Float) get(g.stats, "experience");
		useTool(problem, 4.2f);
		assertEquals(-1, get(f, "problem"));
		assertEquals(1, get(f, "age"));
		assertEquals(exp + 50, (Float) get(g.stats, "experience"), 0.01f);
		set(f, "age", 3);
		set(f, "problemT", 7199.9f);
		// A problemT just below 7200, 2 h in seconds, crosses that mark within ten frames.
		h.frames(10);
		int coins = g.coins;
		h.tap(240, 380);
		assertEquals(coins + 100, g.coins);
		assertNull(flower());
		exit(455, 660);
	}

	/** A wrong tool or a broken hold cures nothing, an unripe flower pays nothing, a seed never replaces a flower, a new problem comes after 2 h. */
	@Test
	public void treatmentRules() {
		open(1);
		h.drag(60, 80, 240, 380, 10);
		Object f = flower();
		int problem = (Integer) get(f, "problem");
		// problem % 3 + 1 is always a different tool in 1..3: 1 gives 2, 2 gives 3, 3 gives 1.
		useTool(problem % 3 + 1, 4.2f);
		// Together the two 2.2 s holds exceed the 4.2 s used for a cure, yet the problem stays, so
		// a hold does not carry over across a release.
		useTool(problem, 2.2f);
		useTool(problem, 2.2f);
		assertEquals(problem, get(f, "problem"));
		int coins = g.coins;
		h.tap(240, 380);
		// A second seed on the occupied slot leaves the same flower and a count of 1.
		h.drag(60, 80, 240, 380, 10);
		assertSame(f, flower());
		assertEquals(1, ((Array<?>) get(g.garden, "flowers")).size);
		assertEquals(coins, g.coins);
		useTool(problem, 4.2f);
		set(f, "problemT", 7199.9f);
		h.frames(10);
		assertNotEquals(-1, get(f, "problem"));
	}
}
