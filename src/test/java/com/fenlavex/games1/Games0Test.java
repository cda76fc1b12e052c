/*
 * Plays six portrait mini games through the Base helpers. Each test reads game fields every frame
 * to aim its touches and waits for a first payout. It then checks the reward bar through paid(),
 * forces a loss, and checks that the round resets before exiting.
 */
package com.fenlavex.games1;

import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

/** Basket, Bees, Bouncy, Boxes, Stack and Match3 played from the games window. */
public class Games0Test extends Base {

	/** A throw released as the hoop comes round drops into the net: 10 coins, then the ball is back. */
	@Test
	public void basket() {
		open(0);
		h.touchDown(200, 400);
		h.frame();
		// Dragging from (200, 400) to (156.4, 333.3) sets the throw, and the release then waits
		// for the hoop angle.
		h.touchDragged(156.4f, 333.3f);
		// The ball leaves at the skeleton's "basket" event 0.5 s after release and flies 1.18 s.
		h.until(() -> (f("hoopDeg") + 100) % 360 < 1.1f, 400);
		h.touchUp();
		h.until(() -> g.coins > coins, 200);
		paid();
		// A basket pays exactly 10.
		assertEquals(coins + 10, g.coins);
		h.until(() -> is("ballRdy"), 400);
		exit(443, 632);
	}

	/** Smacked bees pay a coin each; a radioactive one ends the round, which starts again. */
	@Test
	public void bees() {
		open(1);
		boolean ended = false;
		// Loops until a round has ended and coins were won, for at most 8000 steps.
		for (int i = 0; i < 8000 && !(ended && g.coins > coins); i++) {
			Circle c = null;
			for (Object bee : (Array<?>) v("bees")) {
				Circle bc = (Circle) get(bee, "bounds");
				// Keeps the last unsmacked bee inside the margins, so taps land on the visible
				// field.
				if (!(Boolean) get(bee, "smacked") && bc.x > 40 && bc.x < 440 && bc.y > 60 && bc.y < 600) c = bc;
			}
			if (c == null) {
				h.frame();
				continue;
			}
			h.tap(c.x, c.y);
			// A tapped radioactive bee sets gameOver, and the restart refills the leaves to 10.
			if (is("gameOver")) {
				ended = true;
				h.until(() -> !is("gameOver"), 300);
				assertEquals(10, ((Array<?>) v("leaves")).size);
			}
		}
		assertTrue(ended);
		paid();
		exit(443, 632);
	}

	/** The umbrella follows the finger under each falling blob: a saved blob pays 5; a dropped one restarts. */
	@Test
	public void bouncy() {
		open(2);
		h.until(() -> {
			Vector2 low = null;
			for (Object bl : (Array<?>) v("blobs")) {
				Vector2 p = (Vector2) get(bl, "pos");
				// Follows the lowest blob that has bounced fewer than 3 times and is past x 60,
				// holding the umbrella at y 300 under it.
				if ((Integer) get(bl, "umbrellaJumps") < 3 && p.x > 60 && (low == null || p.y < low.y)) low = p;
			}
			if (low != null) hold(low.x, 300);
			return g.coins > coins;
		}, 60 * 40);
		paid();
		// Letting go leaves the next blob to drop, which ends the run.
		release();
		h.until(() -> f("gameOverT") > 0, 60 * 30);
		// gameOverT returns to 0 on restart, with no blobs left.
		h.until(() -> f("gameOverT") == 0, 100);
		assertEquals(0, ((Array<?>) v("blobs")).size);
		exit(443, 632);
	}

	/** Climbing the first crate picks up its coin; standing under a falling crate ends the run. */
	@Test
	public void boxes() {
		open(3);
		h.until(() -> {
			Array<?> cs = (Array<?>) v("coins");
			// Walks to the first coin's x + 25 once it rests on a crate (collided); otherwise it
			// stops.
			walkTo(cs.size > 0 && (Boolean) get(cs.first(), "collided") ? ((Rectangle) get(cs.first(), "bounds")).x + 25 : -1);
			return g.coins > coins;
		}, 60 * 40);
		paid();
		h.until(() -> {
			float tx = -1;
			for (Object b : (Array<?>) v("boxes"))
				if (!(Boolean) get(b, "collided")) tx = ((Rectangle) get(b, "bounds")).x + 39;
			walkTo(tx);
			return is("gameOver");
		}, 60 * 60);
		release();
		h.until(() -> !is("gameOver"), 300);
		assertEquals(0, ((Array<?>) v("boxes")).size);
		exit(443, 632);
	}

	void walkTo(float tx) {
		// d is the distance from the player's ground box, offset by 27.5, to the target; within 6
		// counts as arrived, and otherwise it holds on the right or left half.
		float d = tx - ((Rectangle) v("groundBound")).x - 27.5f;
		if (tx < 0 || Math.abs(d) < 6) release();
		else hold(d > 0 ? 400 : 80, 300);
	}

	/** Drops at the ends of the slide trim the cake until one misses; the stack then starts over. */
	@Test
	public void stack() {
		open(4);
		for (int i = 0; i < 10 && f("gameOverT") == 0; i++) {
			// posX 0, or posX + width equal to 480, means the block is at an end of its slide.
			h.until(() -> v("currentBlock") != null && (f("currentBlock.posX") == 0 || f("currentBlock.posX") + f("currentBlock.width") == 480), 600);
			h.tap(240, 400);
			// The first drop already pays.
			if (i == 0) paid();
		}
		assertTrue(f("gameOverT") > 0);
		h.until(() -> f("gameOverT") == 0 && v("currentBlock") != null, 100);
		// The restart leaves only the base block.
		assertEquals(1, ((Array<?>) v("blocks")).size);
		exit(443, 632);
	}

	/** The hint shown after 3 idle seconds, swapped by a drag, clears candy for coins. */
	@Test
	public void match3() {
		open(5);
		// A board with no move is dealt again after 3 idle seconds; the next one shows a hint.
		Object[][] grid = (Object[][]) v("grid");
		for (int x = 0; x < 8; x++)
			for (int y = 0; y < 8; y++)
				set(grid[x][y], "color", (x + y) % 5);
		Object first = grid[0][0];
		// A new candy object at grid[0][0] shows that the board was dealt again.
		h.until(() -> grid[0][0] != first, 400);
		h.until(() -> is("showingHint"), 400);
		Object c1 = v("hintCandy1"), c2 = v("hintCandy2");
		// A tile's center is at x 38.5 + 57 per column and y 177 + 57.5 per row.
		h.drag(38.5f + 57 * (Integer) get(c1, "tileX"), 177 + 57.5f * (Integer) get(c1, "tileY"),
				38.5f + 57 * (Integer) get(c2, "tileX"), 177 + 57.5f * (Integer) get(c2, "tileY"), 4);
		h.until(() -> g.coins > coins, 120);
		paid();
		exit(443, 658);
	}
}
