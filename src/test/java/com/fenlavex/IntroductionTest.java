/*
 * Plays the introduction through the harness with touches and a typed name. It checks the name,
 * stats and saved flag the introduction leaves behind. Each test builds a fresh harness with empty
 * prefs, so the introduction always runs.
 */
package com.fenlavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fenlavex.bear.Game;

public class IntroductionTest {

	/** A first run: waits for the egg to land, taps it and runs until the name prompt opens. */
	static GameHarness hatch() {
		GameHarness h = new GameHarness().start();
		h.seconds(1.6f);
		h.tap(240, 304);
		// The name prompt counts as open once the harness records a text listener, within 600
		// frames.
		h.until(() -> h.input.textListener != null, 600);
		return h;
	}

	/** Holds a touch from (x, y) through the points (x0, y0, x1, y1...), three frames at each. */
	static void scrub(GameHarness h, float x, float y, float... pts) {
		h.touchDown(x, y);
		h.frame();
		for (int i = 0; i < pts.length; i += 2) {
			h.touchDragged(pts[i], pts[i + 1]);
			h.frames(3);
		}
		h.touchUp();
		h.frame();
	}

	/** Egg, name (cut to 8 letters), sponge then shower, two bites, lamp, evolution, main room; saved as done. */
	@Test
	public void introductionPlaysThroughToTheMainRoom() {
		GameHarness h = hatch();
		Game g = h.main.g;
		h.answerText("Bartholomew");
		assertEquals("Bartholo", g.name);
		h.seconds(1.5f);
		float[] pts = new float[400];
		// The first 240 values are 40 rounds of the points (215, 230), (265, 250) and (240, 300):
		// 120 points held three frames each, 360 frames in all.
		for (int i = 0; i < 240; i += 6) {
			pts[i] = 215; pts[i + 1] = 230; pts[i + 2] = 265; pts[i + 3] = 250; pts[i + 4] = 240; pts[i + 5] = 300;
		}
		scrub(h, 96, 131, java.util.Arrays.copyOf(pts, 240));
		assertTrue(g.stats.stat[1] >= 0.5f && g.stats.stat[1] < 1);
		for (int i = 0; i < pts.length; i += 2) {
			// All 200 points lie on y = 478 and zigzag in x between 190 and 290: i = 0 gives 290
			// and i = 20 gives 190.
			pts[i] = 190 + Math.abs(i % 40 - 20) * 5; pts[i + 1] = 478;
		}
		scrub(h, 240, 600, pts);
		assertEquals(1, g.stats.stat[1], 0);
		h.seconds(2.5f);
		for (int bite = 0; bite < 2; bite++) {
			// Each drag takes 12 frames: down, ten moves and up.
			h.drag(240, 86, 240, 266, 10);
			h.seconds(2.5f);
		}
		assertEquals(1, g.stats.stat[0], 0);
		h.seconds(1.5f);
		h.tap(68, 384);
		h.until(() -> g.stats.stat[2] == 1, 600);
		assertSame(g.introduction, g.app);
		h.until(() -> g.app == null, 900);
		assertFalse(g.bear.shirtVisible);
		assertFalse(h.main.introduction);
		assertTrue(h.prefs().getBoolean("introductionCompleted"));
	}

	/** An empty name or a cancelled prompt names the bear "Bear", and the introduction goes on to the cleaning. */
	@Test
	public void emptyOrCancelledNameGivesBear() {
		for (String answer : new String[]{"", null}) {
			// hatch() builds a new harness, so each answer starts from a fresh game.
			GameHarness h = hatch();
			h.answerText(answer);
			assertEquals("Bear", h.main.g.name);
			h.seconds(1.5f);
			h.touchDown(96, 131);
			h.frame();
			h.touchDragged(240, 260);
			h.seconds(1);
			assertTrue(h.main.g.stats.stat[1] > 0);
		}
	}
}
