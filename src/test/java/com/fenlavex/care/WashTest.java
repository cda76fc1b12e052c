/*
 * Checks bathroom care. Sponge drags leave bubbles and raise stat 1, hygiene, and a shower held
 * over the bear clears some bubbles and raises it further. The washer runs while the shirt is
 * shown, and the toilet's tween starts on a tap. The cleaning achievement appears in the
 * preferences only once hygiene is near full.
 */
package com.fenlavex.care;

import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.utils.Array;
import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class WashTest {
	/** The sponge soaps the bear (bubbles), the shower rinses them off; both raise hygiene. */
	@Test
	public void spongeBubblesAndShowerRinseRaiseHygiene() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		Care.room(h, 1);
		h.drag(96, 171, 240, 300, 30);
		Array<?> bubbles = (Array<?>) Care.get(g.mainRoom.bathroom, "staticBubbles");
		int soaped = bubbles.size;
		float soapedHygiene = g.stats.stat[1];
		assertTrue(soaped > 0);
		assertTrue(soapedHygiene > 0);
		// The shower is pressed, given a frame to register, then dragged over the bear and held
		// for 2 s.
		h.touchDown(346, 632);
		h.frame();
		h.touchDragged(240, 478);
		h.seconds(2);
		h.touchUp();
		h.seconds(0.5f);
		assertTrue(bubbles.size < soaped);
		assertTrue(g.stats.stat[1] > soapedHygiene);
	}

	/** The washer cleans the clothes (hygiene rises while they are on), the toilet plays. */
	@Test
	public void washerCleansClothesAndToiletPlays() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		// Shows the shirt so that there are clothes to wash.
		g.bear.shirtVisible = true;
		Care.room(h, 1);
		h.tap(400, 350);
		h.seconds(2);
		assertTrue((Boolean) Care.get(g.mainRoom.bathroom, "washerActive"));
		assertTrue(g.stats.stat[1] > 0);
		h.until(() -> !g.mainRoom.bathroom.washerActive(), 500);
		h.tap(130, 500);
		h.frames(10);
		assertTrue(((com.fenlavex.utils.Tweenable) Care.get(g.mainRoom.bathroom, "toiletTween")).getValue() > 0);
	}

	/** The cleaning achievement needs full hygiene, whatever the hunger. */
	@Test
	public void cleaningAchievementNeedsFullHygiene() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		g.stats.stat[0] = 1;
		g.stats.stat[1] = 0.5f;
		Care.room(h, 1);
		h.drag(96, 171, 240, 300, 30);
		// Half hygiene with full hunger earns nothing, even after a wash.
		assertFalse(h.prefs().contains("ACHIEVEMENT_ID"));
		h.seconds(0.5f);
		// At 0.97 a wash is enough to reach full hygiene, so this drag unlocks the achievement.
		g.stats.stat[1] = 0.97f;
		h.drag(96, 171, 240, 300, 30);
		assertTrue(h.prefs().contains("ACHIEVEMENT_ID"));
	}
}
