/*
 * Tests six games2 games through G2. Each opens a slot, may set game fields by name to fix the
 * outcome, plays or taps until g.coins rises, and checks the pay. It then causes the losing case
 * and checks what the restart resets. Per-frame controllers passed to play read obstacles, symbols
 * or bridges and hold or release the touch.
 */
package com.fenlavex.games2;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;

public class Games2DTest extends G2 {

	@Test
	public void ninjaPaysForAWallCoinAndRestartsAfterAnObstacle() {
		open(42);
		int c0 = g.coins;
		Circle pl = (Circle) get("player");
		play(3600, () -> g.coins > c0, () -> {
			boolean jump = false;
			for (Object o : (Array<?>) get("obstacles")) {
				Rectangle r = (Rectangle) get(o, "bounds");
				// An obstacle matters when it is on the player's side of x 240 and its span
				// overlaps the band from 40 below to 200 above the player.
				jump |= (r.x < 240) == is("leftSide") && r.y < pl.y + 200 && r.y + r.height > pl.y - 40;
			}
			if (jump && !is("jumping")) h.touchDown(240, 400);
			else h.touchUp();
		});
		// Any multiple of 5 coins passes.
		assertEquals(0, (g.coins - c0) % 5);
		h.touchUp();
		endsAndRestarts("gameOver", 600);
		exit();
	}

	@Test
	public void chopTreePaysPerChopAndRestartsWhenTimeRunsOut() {
		open(43);
		int c0 = g.coins;
		int[] twig = (int[]) get("twig");
		float[] ty = (float[]) get("treeTargetY");
		boolean right = true;
		for (int i = 0; i < 5; i++)
			if (ty[i] < 320 && twig[i] != 0) right = twig[i] == 2;
		h.tap(right ? 360 : 120, 400);
		paid(c0, 2);
		endsAndRestarts("gameOver", 300);
		// The restart resets the timer to 3.
		assertEquals(3, f("gameT"), 0);
		exit();
	}

	@Test
	public void dancePaysForTheMatchingArrowAndRestartsAfterThreeMisses() {
		open(44);
		int c0 = g.coins;
		play(600, () -> g.coins > c0, () -> {
			// Letting go every frame makes each touch on a symbol a new press.
			h.touchUp();
			for (Object s : (Array<?>) get("symbols"))
				if (f(s, "posX") > 220 && f(s, "posX") < 260 && !(boolean) get(s, "matched")) h.touchDown((int) get(s, "type") * 120 + 60, 60);
		});
		paid(c0, 5);
		h.touchUp();
		for (int i = 0; i < 3; i++)
			h.tap(60, 60);
		endsAndRestarts("gameOver", 300);
		assertEquals(3, get("lives"));
		exit();
	}

	@Test
	public void skiisPaysForACoinSteeredToAndRestartsAfterAnObstacle() {
		open(45);
		// Every obstacle is moved to x -999, and a coin is set active 60 right of the player, so
		// holding the right edge collects it.
		Circle pl = (Circle) get("playerBounds");
		for (Object o : (Array<?>) get("obstacles")) {
			((Circle) get(o, "bounds")).x = -999;
			((Rectangle) get(o, "rectBounds")).x = -999;
		}
		h.until(() -> ((Array<?>) get("coins")).size > 0, 120);
		Object c = ((Array<?>) get("coins")).first();
		set(c, "active", true);
		((Circle) get(c, "bounds")).setPosition(pl.x + 60, 400);
		int c0 = g.coins;
		h.touchDown(480, 400);
		h.until(() -> g.coins > c0, 60);
		paid(c0, 5);
		play(3600, () -> is("gameOver"), () -> {
			// Steers toward the nearest obstacle above the player with a type below 4, so a crash
			// follows.
			float d = 1e9f, x = pl.x;
			for (Object o : (Array<?>) get("obstacles")) {
				Circle b = (Circle) get(o, "bounds");
				if (b.y < pl.y && pl.y - b.y < d && (int) get(o, "type") < 4) {
					d = pl.y - b.y;
					x = b.x;
				}
			}
			h.touchDown(x > pl.x ? 480 : 0, 400);
		});
		h.touchUp();
		h.until(() -> !is("gameOver"), 600);
		// pl was read before the restart, and the test expects it at x 512.
		assertEquals(512, pl.x, 0);
		exit();
	}

	@Test
	public void ropeJumpPaysForReachingTheNextBridgeAndRestartsAfterACar() {
		open(46);
		int c0 = g.coins;
		h.tap(140, 65);
		h.until(() -> g.coins > c0, 120);
		paid(c0, 3);
		play(3600, () -> is("gameOver"), () -> {
			// Jumps only when standing on a bridge with no car.
			if (is("onBridge") && get(get("currentBridge"), "car") == null) h.touchDown(140, 65);
			else h.touchUp();
		});
		h.touchUp();
		h.until(() -> !is("gameOver"), 600);
		// The restart puts the player back on bridge 0.
		assertEquals(0, get("currentBridgeIndex"));
		exit();
	}

	@Test
	public void bubbleShooterPaysForAChainAndRestartsWhenBallsReachTheBottom() {
		open(47);
		int c = (int) get("first_color");
		for (Object b : (List<?>) get("balls"))
			set(b, "color", (int) get(b, "tileY") > 2 ? c : (c + 1) % 6);
		int c0 = g.coins;
		// A drag from y 300 down to y 600 at x 240 fires the shot.
		h.drag(240, 300, 240, 600, 2);
		h.until(() -> g.coins > c0, 120);
		paid(c0, 23);
		for (int i = 0; !is("gameOver"); i++) {
			h.until(() -> !is("ballActive"), 120);
			set(app, "first_color", (c + 2 + i % 2) % 6);
			h.drag(240, 300, 240, 600, 2);
		}
		h.until(() -> !is("gameOver"), 600);
		exit(443, 758);
	}
}
