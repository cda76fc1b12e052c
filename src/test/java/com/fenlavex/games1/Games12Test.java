/*
 * Plays six more mini games, some in landscape, with the same Base helpers. Each test steers from
 * live game fields every frame until the first payout and checks the reward bar. It then lets the
 * game be lost and waits for the reset, the instructions or the waiting state before pressing the
 * exit button. The position of that button differs by game.
 */
package com.fenlavex.games1;

import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

/** BirdJump, Retry, Garbage, Tiles, TrainCircles and Balloon played from the games window. */
public class Games12Test extends Base {

	/** Flapping to meet the coin between the branches pays 3; no flaps let the bird fall and the run restarts. */
	@Test
	public void birdJump() {
		open(12);
		// The first tap starts the bird.
		h.tap(240, 400);
		h.until(() -> {
			Circle bird = (Circle) v("bird");
			// ty starts 40 above the bird. tt is the time to reach the tree ahead at 220 px/s: x
			// 397.5 going right, 82.5 going left.
			float ty = bird.y + 40, tt = Math.abs((is("goingRight") ? 397.5f : 82.5f) - bird.x) / 220;
			for (Object c : (Array<?>) v("coins")) {
				Circle cb = (Circle) get(c, "bounds");
				// Aims for a coin on the side the bird is heading to, from 100 below the bird up
				// to 300 above the current target.
				if ((cb.x > 240) == is("goingRight") && cb.y > bird.y - 100 && cb.y < ty + 300) ty = cb.y;
			}
			// Flaps when that brings the bird nearer the coin's height as it reaches the tree.
			if (Math.abs(bird.y + 450 * tt - 390 * tt * tt - ty) < Math.abs(bird.y + f("velY") * tt - 390 * tt * tt - ty)) h.tap(240, 400);
			else h.frame();
			return g.coins > coins;
		}, 60 * 40);
		paid();
		h.until(() -> is("gameOver"), 60 * 10);
		// The reset brings the game back to waiting for the first tap.
		h.until(() -> !is("gameOver") && is("waitingToStart"), 300);
		exit(443, 632);
	}

	/** Holding climbs toward the next coin (3 coins); letting go sinks the plane, also just after a restart. */
	@Test
	public void retry() {
		open(13);
		// Retry runs in landscape, so Play and exit use landscape spots.
		assertTrue(land);
		h.until(() -> {
			Circle p = (Circle) v("planeBounds"), t = null;
			for (Object c : (Array<?>) v("coins")) {
				Circle cb = (Circle) get(c, "bounds");
				if (cb.x > p.x && (t == null || cb.x < t.x)) t = cb;
			}
			// Starts a round when waiting. Otherwise it climbs while the height projected by velY
			// * 12 is below the next coin's y, moved 30 toward the middle at 240.
			if (is("waitingToStart") && !is("gameOver")) h.tap(400, 240);
			else if (p.y + f("velY") * 12 < (t == null ? 240 : t.y + (t.y > 240 ? -30 : 30))) hold(400, 240);
			else release();
			return g.coins > coins;
		}, 60 * 60);
		paid();
		release();
		// Two more losses, each followed by a restart tap, show that the plane still sinks right
		// after a restart.
		for (int i = 0; i < 2; i++) {
			h.until(() -> is("gameOver"), 60 * 10);
			h.until(() -> !is("gameOver") && is("waitingToStart"), 300);
			h.tap(400, 240);
		}
		exit(760, 370);
	}

	/** Trash dragged over its own can pays 3; over another can ends the round, which starts again. */
	@Test
	public void garbage() {
		open(14);
		for (int wrong = 0; wrong < 2; wrong++) {
			Object t = h.until(() -> onScreen() != null, 60 * 20) >= 0 ? onScreen() : null;
			Rectangle s = (Rectangle) get(get(t, "slot"), "bounds");
			// With wrong at 0 this picks the trash's own can; with wrong at 1 it picks the next
			// can, mod 5, so the second drag ends the round.
			int can = ((Integer) get(t, "type") + wrong) % 5;
			// Cans sit 96.25 apart from x 47 at y 106, and the drag starts 42 inside the trash's
			// slot.
			h.drag(s.x + 42, s.y + 42, 47 + can * 96.25f, 106, 4);
			if (wrong == 0) {
				h.until(() -> g.coins > coins, 120);
				paid();
			}
		}
		h.until(() -> is("gameOver"), 120);
		h.until(() -> !is("gameOver"), 300);
		exit(450, 30);
	}

	Object onScreen() {
		for (Object t : (Array<?>) v("trash")) {
			Rectangle s = (Rectangle) get(get(t, "slot"), "bounds");
			// Returns the first trash that is not falling and whose slot lies between y 200 and
			// 600.
			if (!(Boolean) get(t, "falling") && s.y > 200 && s.y < 600) return t;
		}
		return null;
	}

	/** Tapping the dark tile pays a coin; a tap beside it ends the round, which starts again. */
	@Test
	public void tiles() {
		open(15);
		// Columns are 120 wide, so the tap hits the center of the correct column.
		h.tap(60 + 120 * f("correctTile"), 300);
		paid();
		// The row's scroll moves every tile by exactly one row.
		h.until(() -> f("yDstToMove") == 0, 60);
		for (float y : (float[]) v("tileY"))
			assertEquals(0, y % 200, 0);
		// The next column, mod 4, is always a wrong tile.
		h.tap(60 + 120 * ((f("correctTile") + 1) % 4), 300);
		assertTrue(is("gameOver"));
		h.until(() -> !is("gameOver"), 300);
		assertEquals(0, f("score"), 0);
		exit(443, 660);
	}

	/** The train picks up the coins on its track (2 each); a collision ends the run and shows the instructions. */
	@Test
	public void trainCircles() {
		open(16);
		assertTrue(land);
		h.until(() -> g.coins > coins, 60 * 20);
		paid();
		h.until(() -> {
			// Speeds up or brakes so the train reaches the crossing as the other train does.
			Array<?> trains = (Array<?>) v("trains");
			if (trains.size > 0 && (Boolean) get(trains.first(), "inLoop")) {
				Object t = trains.first();
				float e = (Float) get(t, "deg"), es = (Float) get(t, "speed"), p = f("deg");
				boolean cw = (Boolean) get(t, "clockWise");
				// te is the other train's time to reach 144° in its direction, and tp is ours to
				// reach 36°. Our speed is at least 1, so tp never divides by zero.
				float te = ((((cw ? e - 144 : 144 - e) % 360) + 360) % 360) / es;
				float tp = (((p - 36) % 360) + 360) % 360 / Math.max(f("speed"), 1);
				// If ours would arrive later it holds right to speed up; otherwise it holds left
				// to brake.
				if (tp > te) hold(700, 240);
				else hold(100, 240);
			}
			return is("gameOver");
		}, 60 * 60);
		release();
		h.until(() -> is("instructions"), 300);
		h.seconds(0.6f);
		// Play in landscape dismisses the instructions.
		h.tap(478, 65);
		assertFalse(is("instructions"));
		exit(760, 370);
	}

	/** Steering onto the coins beside the walls pays 3 each; steering into a wall ends the flight. */
	@Test
	public void balloon() {
		open(17);
		h.until(() -> {
			Circle t = null, bb = (Circle) v("balloonBounds");
			for (Object c : (Array<?>) v("coins")) {
				Circle cb = (Circle) get(c, "bounds");
				// Targets the lowest coin no more than 20 below the balloon.
				if (cb.y > bb.y - 20 && (t == null || cb.y < t.y)) t = cb;
			}
			// The wanted speed is three times the gap to the target x, clamped to ±200, minus the
			// current speed. Under 20 it coasts.
			float want = com.badlogic.gdx.math.MathUtils.clamp(((t == null ? 240 : t.x) - f("posX")) * 3, -200, 200) - f("speed");
			if (Math.abs(want) < 20) release();
			else hold(want > 0 ? 400 : 80, 300);
			return g.coins > coins || is("gameOver");
		}, 60 * 30);
		paid();
		h.until(() -> {
			// Holding right steers into the wall.
			hold(400, 300);
			return is("gameOver");
		}, 60 * 10);
		release();
		h.until(() -> is("instructions") && !is("gameOver"), 300);
		h.seconds(0.6f);
		// The balloon game's Play sits at the portrait spot.
		h.tap(312, 245);
		exit(443, 660);
	}
}
