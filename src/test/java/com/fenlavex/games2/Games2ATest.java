/*
 * Tests six games2 games. Each one opens a slot through G2, sometimes sets game fields by name to
 * force the case it wants, plays until g.coins rises, and checks the exact payment. It then lets
 * or makes the game end and checks what the restart resets. c0 holds the coin count taken just
 * before the paying move.
 */
package com.fenlavex.games2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;

public class Games2ATest extends G2 {

	@Test
	public void avoidPaysForTheCoinSwipedToAndRestartsAfterATractor() {
		// Pushing the tractor timer to 99 and clearing the current tractors gives the swipe a
		// clear road.
		open(24);
		set(app, "spawnTractorT", 99f);
		((Array<?>) get("tractors")).clear();
		h.until(() -> is("coinActive"), 300);
		Circle c = (Circle) get("coinBounds");
		int c0 = g.coins;
		// The bear starts at (240, 362). One horizontal and one vertical fling move it toward the
		// coin, and offsets under 5 need no fling.
		if (Math.abs(c.x - 240) > 5) fling(c.x > 240 ? 500 : -500, 0);
		if (Math.abs(c.y - 362) > 5) fling(0, c.y > 362 ? -500 : 500);
		h.seconds(1);
		paid(c0, 3);
		set(app, "spawnTractorT", 0f);
		endsAndRestarts("gameOver", 3600);
		// The restart puts the bear back at x 240.
		assertEquals(240, ((Vector2) get("pos")).x, 0);
		exit();
	}

	@Test
	public void grapplingPaysPastTheSegmentCentreAndRestartsAfterAFall() {
		open(25);
		Body hero = (Body) get("hero");
		// Places the hero at 780 by 300 pixels, at 30 pixels per metre.
		hero.setTransform(780 / 30f, 300 / 30f, 0);
		int c0 = g.coins;
		// Holding the touch keeps the grapple until the pay. Letting go drops the hero into the
		// fall.
		h.touchDown(400, 240);
		h.until(() -> g.coins > c0, 180);
		paid(c0, 5);
		h.touchUp();
		endsAndRestarts("gameOver", 900);
		// After the restart the hero is within half a metre of 50 pixels.
		assertEquals(50 / 30f, hero.getPosition().x, 0.5f);
		exit();
	}

	@Test
	public void stairsPaysOnTheCoinStepAndRestartsAfterAWrongStep() {
		open(26);
		int c0 = g.coins;
		for (int i = 0; i < 3; i++) {
			boolean up = true;
			for (Object s : (Array<?>) get("steps"))
				if ((int) get(s, "index") == (int) get("sheepStep")) up = (boolean) get(s, "right") != is("sheepFlip");
			// The first two taps take the side the code reckons leads up, and the third takes the
			// other side, so the run ends on it.
			h.tap(up == (i < 2) ? 120 : 360, 60);
		}
		paid(c0, 2);
		endsAndRestarts("gameOver", 300);
		// The restart puts the sheep back on step 1.
		assertEquals(1, get("sheepStep"));
		exit();
	}

	@Test
	public void surferPaysForAWaveCoinAndRestartsAfterAWrongWave() {
		open(27);
		int c0 = g.coins;
		play(6000, () -> g.coins > c0, () -> {
			Object cw = get("currentWave");
			// A positive difference means the next wave is higher, which takes an upward fling
			// (negative vy).
			int d = (int) get(get("nextWave"), "height") - (int) get(cw, "height");
			// No fling is made while the current wave is still in transition.
			if (d != 0 && !(boolean) get(cw, "transition")) fling(0, d > 0 ? -1500 : 1500);
		});
		paid(c0, 4);
		endsAndRestarts("gameOver", 3600);
		exit();
	}

	@Test
	public void flappyPaysPerPipePassedAndRestartsAfterACrash() {
		open(28);
		int c0 = g.coins;
		h.tap(240, 400);
		play(1200, () -> g.coins > c0, () -> {
			Vector2 p = (Vector2) get("pipe"), q = (Vector2) get("pipe1");
			// Aims at pipe unless its right edge, 108 past x, has passed x 60. It then aims at
			// pipe1, which is also taken when it is nearer and not yet passed.
			if (p.x + 108 < 60 || q.x + 108 >= 60 && q.x < p.x) p = q;
			// Flaps only while the bird is below the gap level p.y + 517 and already falling.
			if (f("birdY") < p.y + 517 && f("birdAcc") < 0) h.touchDown(240, 400);
			else h.touchUp();
		});
		paid(c0, 3);
		h.touchUp();
		endsAndRestarts("crashed", 600);
		// The restart puts the bird back within 30 of y 360.
		assertEquals(360, f("birdY"), 30);
		exit();
	}

	@Test
	public void cannonLandPaysPerCannonReachedAndRestartsAfterAFall() {
		open(29);
		int c0 = g.coins;
		Runnable shoot = () -> {
			// Pressing on about 3% of frames while on a pole fires at random times. Because the
			// seed is set in open, the run repeats.
			if (get("heroPole") != null && MathUtils.random() < 0.03f) h.touchDown(400, 240);
			else h.touchUp();
		};
		play(7200, () -> g.coins > c0, shoot);
		paid(c0, 3);
		play(7200, () -> is("gameOver"), shoot);
		h.touchUp();
		h.until(() -> !is("gameOver"), 600);
		exit();
	}
}
