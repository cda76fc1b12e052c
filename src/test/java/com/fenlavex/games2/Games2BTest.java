/*
 * Drives six mini-games end to end through the inherited harness h, reading and writing their
 * private fields by name with get, f and is. Each test opens a game by number and feeds it touches
 * or held keys until g.coins rises. Five tests check the payout with paid and the loss and restart
 * with endsAndRestarts. The jump test instead accepts a gain of 2 or 5 and forces its crash by
 * inserting monsters.
 */
package com.fenlavex.games2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.List;

import org.junit.Test;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

public class Games2BTest extends G2 {

	@Test
	public void ballJumpPaysForClearingThePlatformAndRestartsOnTheSpikes() {
		open(30);
		h.seconds(0.3f);
		int c0 = g.coins;
		h.touchDown(240, 400);
		h.frames(19);
		h.touchUp();
		h.until(() -> g.coins > c0, 120);
		paid(c0, 3);
		h.until(() -> is("preparedToFire"), 300);
		h.touchDown(240, 400);
		h.seconds(1);
		h.touchUp();
		endsAndRestarts("gameOver", 600);
		exit();
	}

	@Test
	public void barrelJumpPaysForAWalkedCoinAndRestartsAfterABarrel() {
		open(31);
		int c0 = g.coins;
		hold(Keys.DPAD_RIGHT, true);
		h.until(() -> g.coins > c0, 120);
		paid(c0, 2);
		hold(Keys.DPAD_RIGHT, false);
		endsAndRestarts("gameOver", 3600);
		assertEquals(50, ((Vector2) get("heroPos")).x, 0);
		exit();
	}

	@Test
	public void volleyBallPaysForAFarLandingAndRestartsAfterANearOne() {
		open(32);
		((Circle) get("enemyBounds")).x = 790;
		int c0 = g.coins;
		h.until(() -> g.coins > c0, 300);
		paid(c0, 10);
		hold(Keys.LEFT, true);
		endsAndRestarts("gameOver", 3600);
		hold(Keys.LEFT, false);
		exit();
	}

	@Test
	public void swingCopterPaysPerPipePassedAndRestartsAfterAHit() {
		open(33);
		int c0 = g.coins;
		play(1200, () -> g.coins > c0, () -> {
			// The target is 100 right of the first left-side pipe still above y -50, or 240 if
			// none is. The error looks ahead by 20 times accX. A touch is held only when the error
			// exceeds 10 and direction points the other way. For example, t 300, posX 250 and accX
			// 1 give e 30, which touches while direction is -1.
			float t = 240;
			for (Object p : (Array<?>) get("pipes"))
				if (!(boolean) get(p, "rightSide") && f(p, "posY") > -50) {
					t = f(p, "posX") + 100;
					break;
				}
			float e = t - f("posX") - f("accX") * 20;
			if (Math.abs(e) > 10 && Math.signum(e) != (int) get("direction")) h.touchDown(240, 400);
			else h.touchUp();
		});
		paid(c0, 6);
		h.touchUp();
		endsAndRestarts("gameOver", 1200);
		exit();
	}

	@Test
	public void pipesPaysForASolvedMapAndStartsANewOne() {
		open(34);
		int c0 = g.coins;
		// Cells with a negative solution entry are never tapped. Cell i is tapped at column i%4
		// and row i/4, so i 5 lands at (180, 540).
		int[] rot = (int[]) get("pipeRotation"), sol = ((int[][]) get("mapRotation"))[(int) get("currentMap")];
		for (int i = 1; i < 23; i++)
			while (sol[i] >= 0 && rot[i] != sol[i])
				h.tap(i % 4 * 120 + 60, 660 - i / 4 * 120);
		h.until(() -> g.coins > c0, 120);
		paid(c0, 25);
		endsAndRestarts("gameOver", 300);
		exit(443, 760);
	}

	@Test
	public void jumpPaysForACoinAndRestartsAfterABallMonsterCrash() throws Exception {
		open(35);
		h.tap(90, 145);
		int c0 = g.coins;
		Vector2 pl = (Vector2) get("player");
		play(3600, () -> g.coins > c0, () -> {
			// With v 500 the apex is 100 above the player. The target is the highest platform more
			// than 5 below the apex that is neither broken nor spiked. Its centre is offset by 25.
			float v = Math.max(0, f("vSpeed")), apex = pl.y + v * v / 2500, best = -1, tx = pl.x;
			for (Object p : (List<?>) get("platforms")) {
				Rectangle r = (Rectangle) get(p, "collBounds");
				if (r.y < apex - 5 && r.y > best && !(boolean) get(p, "broken") && !(boolean) get(p, "spikes")) {
					best = r.y;
					tx = r.x + r.width / 2 - 25;
				}
			}
			hold(Keys.LEFT, tx < pl.x - 8);
			hold(Keys.RIGHT, tx > pl.x + 8);
		});
		assertTrue(g.coins - c0 == 2 || g.coins - c0 == 5);
		hold(Keys.LEFT, false);
		hold(Keys.RIGHT, false);
		Constructor<?> k = Class.forName("com.fenlavex.games.jump.Monster").getDeclaredConstructor(app.getClass(), float.class, float.class, int.class);
		k.setAccessible(true);
		// A gingerman left far below is dropped, and its flame textures with it.
		int textures = Texture.getNumManagedTextures();
		((List<Object>) get("monsters")).add(k.newInstance(app, pl.x, pl.y - 2000, 1));
		assertTrue(Texture.getNumManagedTextures() > textures);
		h.frames(2);
		assertEquals(textures, Texture.getNumManagedTextures());
		// Once vSpeed passes 700, the second monster is placed just beside the player, so the
		// crash follows within 60 frames.
		h.until(() -> f("vSpeed") > 700, 300);
		((List<Object>) get("monsters")).add(k.newInstance(app, pl.x - 15, pl.y + 94, 0));
		h.until(() -> is("crashed"), 60);
		h.until(() -> f("gameOverT") > 0, 300);
		h.until(() -> is("moyIdle"), 200);
		exit();
	}
}
