/*
 * Base class for the mini-game tests. open starts the harness in the main room, and enter picks a
 * slot from the games window, notes orientation and coins, seeds the random generator and taps
 * Play. Subclasses then drive each game frame by frame with helpers that hold or release a touch
 * and read the open game's fields by dotted path. Other helpers check that paid coins filled the
 * reward bar and exit back to the main room in portrait.
 */
package com.fenlavex.games1;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import com.badlogic.gdx.math.MathUtils;
import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

/** Opens a game from the games window and leaves it. */
public abstract class Base {
	GameHarness h;
	Game g;
	/**
	 * True when the game runs in landscape, where Play sits at a different spot.
	 */
	boolean land;
	/**
	 * Coins before Play, used as the base for paid().
	 */
	int coins;

	/** Main room, games window, slot s, loaded; then Play on its instructions. */
	void open(int s) {
		h = new GameHarness().startInMainRoom();
		g = h.main.g;
		enter(s);
	}

	/** From the main room: games window, slot s, loaded; then Play. */
	void enter(int s) {
		h.openApp(0, s);
		land = !h.main.portrait;
		coins = g.coins;
		h.seconds(0.6f);
		MathUtils.random.setSeed(s); // how long loading took leaves no trace in the play, from its first frame on
		if (land) h.tap(478, 65); else h.tap(312, 245);
		h.seconds(0.6f);
	}

	/** Frames until c holds, at most n; whether it holds. */
	boolean soon(BooleanSupplier c, int n) {
		for (int i = 0; i < n && !c.getAsBoolean(); i++) h.frame();
		// Checked once more after the loop, so a condition reached on the last frame still counts.
		return c.getAsBoolean();
	}

	/** Touch held at (x, y): down if up, else moved there. */
	void hold(float x, float y) {
		if (h.input.touched) h.touchDragged(x, y);
		else h.touchDown(x, y);
	}

	void release() {
		// Lifts only a held touch, so repeated calls do nothing.
		if (h.input.touched) h.touchUp();
	}

	/** Coins paid since Play, and the reward bar filled by them. */
	void paid() {
		assertTrue(g.coins > coins);
		// 300 coins fill the bar, so 15 coins give 0.05.
		assertEquals((g.coins - coins) / 300f, (Float) get(g, "miniGameProgress"), 1e-4);
	}

	/** Exit button, then back in the main room in portrait. */
	void exit(float x, float y) {
		h.tap(x, y);
		h.until(() -> !g.appLoader.playingGame && !g.appTransition.active(), 600);
		assertNull(g.app);
		assertTrue(h.main.portrait);
	}

	/** A field of the open game by a dotted path, e.g. v("currentBlock.posX"). */
	Object v(String path) {
		Object o = g.app;
		// Starts at Game.app, and each dot reads one field deeper.
		for (String f : path.split("\\.")) o = get(o, f);
		return o;
	}

	float f(String path) {
		return ((Number) v(path)).floatValue();
	}

	boolean is(String path) {
		return (Boolean) v(path);
	}

	static Object get(Object o, String f) {
		return GameHarness.get(o, f);
	}

	static void set(Object o, String f, Object v) {
		GameHarness.set(o, f, v);
	}
}
