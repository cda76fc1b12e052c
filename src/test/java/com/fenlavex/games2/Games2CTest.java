/*
 * Tests five games2 games, several of them by predicting the game's own motion: the arrow's
 * flight, the snake's next tile, the wheel's colour segment and the ball's platform gap. Some
 * tests set fields by name first to make the outcome certain. Each test checks the exact pay, then
 * drives the losing case and checks the restart. swipe and turn wrap flings for the snake, and
 * dropAbove prepares a fixed drop for the candy game.
 */
package com.fenlavex.games2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;

public class Games2CTest extends G2 {

	@Test
	public void arrowPaysForATargetHitAndRestartsAfterThreeLostArrows() {
		open(36);
		int c0 = g.coins;
		BooleanSupplier hits = () -> {
			// The arrow is simulated from (180, 170) at 600 * (power / 2 + 0.5), so a power of 1
			// gives 600.
			float s = 600 * (f("power") / 2 + .5f), a = f("bowAngle"), x = 180, y = 170;
			float vx = MathUtils.cosDeg(a) * s, vy = MathUtils.sinDeg(a) * s;
			for (int k = 1; x < 850; k++) {
				// The target's y swings 130 around 183.5, moving 40 degrees per second, matched to
				// step k of the flight.
				float an = MathUtils.atan2(vy, vx), ty = 183.5f + MathUtils.sinDeg(f("targetDeg") + k * 40 / 60f) * 130;
				x += vx / 60;
				y += vy / 60;
				// Each step is 1/60 second, and gravity takes 5 from vy per frame.
				vy -= 5;
				// Near x 740 the arrow tip, 38 along the heading, must lie within 25 of the
				// target's centre, which is 50 above ty.
				if (Math.abs(x + MathUtils.cos(an) * 38 - 740) < 12) return Math.abs(y + MathUtils.sin(an) * 38 - ty - 50) < 25;
			}
			return false;
		};
		play(1800, () -> g.coins > c0, () -> {
			if (h.input.touched) {
				if (hits.getAsBoolean()) h.touchUp();
			} else if (!is("firedArrow")) h.touchDown(100, 140);
		});
		for (int i = 0; i < 3; i++) {
			h.until(() -> !is("firedArrow"), 300);
			// Three taps far from the target lose three arrows.
			h.tap(180, 20);
		}
		endsAndRestarts("gameOver", 300);
		// The restart gives back 3 lives.
		assertEquals(3, get("lives"));
		exit();
	}

	@Test
	public void snakePaysForAFruitAndRestartsAfterBitingItself() {
		open(37);
		int c0 = g.coins;
		play(7200, () -> g.coins >= c0 + 10, () -> {
			Object hd = ((Array<?>) get("parts")).first(), fr = null;
			for (Object o : (Array<?>) get("fruit"))
				if (fr == null && !(boolean) get(o, "eaten")) fr = o;
			int dx = (int) get(fr, "tileX") - (int) get(hd, "tileX"), dy = (int) get(fr, "tileY") - (int) get(hd, "tileY");
			int d = (int) get("direction");
			// A direction that is not a multiple of 180 means vertical movement, so a horizontal
			// swipe turns toward the fruit's column. Moving sideways, the snake turns vertically
			// only once it is lined up.
			if (dx != 0 && d % 180 != 0) fling(dx > 0 ? 500 : -500, 0);
			else if (dx == 0 && dy != 0 && d % 180 == 0) fling(0, dy > 0 ? -500 : 500);
		});
		paid(c0, 10);
		// Two swipes within one move: the second would reverse into the neck, so only the first
		// one turns the snake.
		int d = (int) get("direction"), p = d + 90;
		swipe(p);
		turn(d + 180);
		assertFalse(is("gameOver"));
		// p % 360 keeps the expected direction in 0..359 when d is 270.
		assertEquals(p % 360, get("direction"));
		// Turning the same way at each move runs the head into the body: with five parts, the
		// square closes on the tail at the latest.
		for (int k = 1; k <= 4; k++)
			turn(p + 90 * k);
		endsAndRestarts("gameOver", 300);
		// The restart gives a snake of 3 parts.
		assertEquals(3, ((Array<?>) get("parts")).size);
		exit();
	}

	/** A swipe toward the angle: 0 right, 90 up, 180 left, 270 down. */
	void swipe(int deg) {
		deg %= 360;
		// y is down on screen, so 90 flings with -500.
		fling(deg == 0 ? 500 : deg == 180 ? -500 : 0, deg == 90 ? -500 : deg == 270 ? 500 : 0);
	}

	/** Swipes, then waits for the snake's next move or its end. */
	void turn(int deg) {
		swipe(deg);
		Object hd = ((Array<?>) get("parts")).first();
		int x = (int) get(hd, "tileX"), y = (int) get(hd, "tileY");
		// Polls the head's own tile fields for a change, for up to 60 frames.
		h.until(() -> is("gameOver") || (int) get(hd, "tileX") != x || (int) get(hd, "tileY") != y, 60);
	}

	void dropAbove(float bagX) {
		// Waits for the bag to be back and the last score done. It then stops the rope straight at
		// 90 degrees and places the bag, and runs one frame before the tap.
		h.until(() -> f("bagOffset") == 0 && !is("scored"), 600);
		set(app, "ropeSwingSpeed", 0f);
		set(app, "ropeDeg", 90f);
		((Vector2) get("bagPos")).x = bagX;
		h.frame();
		h.tap(240, 400);
	}

	@Test
	public void candyDropPaysForACleanLandingAndRestartsAfterAMiss() {
		open(38);
		int c0 = g.coins;
		dropAbove(240);
		h.until(() -> g.coins > c0, 180);
		paid(c0, 20);
		// A drop at x 400 misses.
		dropAbove(400);
		endsAndRestarts("gameOver", 300);
		exit();
	}

	@Test
	public void twistyWheelPaysForStoppingOnTheColourAndRestartsOnAWrongOne() {
		open(39);
		int c0 = g.coins;
		Runnable stop = () -> {
			// The rotation is kept positive and cut into 24-degree segments. For example, -30
			// gives 330 / 24 = 13.75, which is segment 13 and colour 13 % 5 = 3.
			float v = (360 + f("wheelRotation") % 360) / 24;
			boolean hit = MathUtils.floor(v) % 5 == (int) get("currentColor");
			// Stops only in the middle of a segment. Before the pay it stops on the current
			// colour, and after it on a wrong one.
			if (is("wheelSpinning") && v % 1 > .3f && v % 1 < .7f && hit == (g.coins == c0)) h.touchDown(240, 300);
			else h.touchUp();
		};
		play(1200, () -> g.coins > c0, stop);
		paid(c0, 1);
		play(1200, () -> is("gameOver"), stop);
		h.touchUp();
		h.until(() -> !is("gameOver"), 600);
		// The restart sets the wheel speed to -50.
		assertEquals(-50, f("wheelSpeed"), 0);
		exit();
	}

	@Test
	public void umbrellaPaysForAPairFallenThroughAndRestartsAfterAHit() {
		open(40);
		// Stops every pair at an angle of 180 and keeps it from opening further.
		for (Object p : (Array<?>) get("pipes")) {
			set(p, "openSpeed", 0f);
			set(p, "pipeDeg", 180f);
		}
		int c0 = g.coins;
		h.touchDown(240, 400);
		h.until(() -> g.coins > c0, 120);
		paid(c0, 10);
		h.touchUp();
		endsAndRestarts("gameOver", 1800);
		exit(443, 765);
	}

	@Test
	public void fallDownPaysPerRowPassedAndRestartsWhenLeftBehind() {
		open(41);
		int c0 = g.coins;
		Body ball = (Body) get("ball");
		play(1800, () -> g.coins > c0, () -> {
			// In Box2D y points up, so the target is the highest platform below the ball, and the
			// gap is the middle of its two halves. With no platform below, x stays at 8.
			float top = -1e9f, gx = 8, y = ball.getPosition().y;
			for (Object p : (Array<?>) get("platforms")) {
				Vector2 l = ((Body) get(p, "leftPlatform")).getPosition(), r = ((Body) get(p, "rightPlatform")).getPosition();
				if (l.y < y && l.y > top) {
					top = l.y;
					gx = (l.x + r.x) / 2;
				}
			}
			// Steers within 0.3 metre of the gap.
			hold(Keys.LEFT, ball.getPosition().x > gx + .3f);
			hold(Keys.RIGHT, ball.getPosition().x < gx - .3f);
		});
		paid(c0, 2);
		hold(Keys.RIGHT, false);
		// Holding LEFT leaves the ball behind until the game ends.
		hold(Keys.LEFT, true);
		endsAndRestarts("gameOver", 3600);
		hold(Keys.LEFT, false);
		exit();
	}
}
