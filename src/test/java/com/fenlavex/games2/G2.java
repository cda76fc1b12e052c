/*
 * Shared steps for the games2 tests: open a game in a harness, read and set its fields by name
 * through GameHarness, drive it with taps, held keys and flings, then exit and check the main
 * screen is back. open must run first, because it fills h, g and app, which every other helper
 * uses.
 */
package com.fenlavex.games2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;

/** Shared steps for the games2 tests: open a game from the games window, read its fields, play, exit. */
abstract class G2 {
	GameHarness h;
	Game g;
	AppHandler app;
	/**
	 * True when the harness screen is wider than it is tall, meaning the game runs in landscape.
	 */
	boolean land;

	/** Main room, games window slot, then the instructions' play button. */
	void open(int slot) {
		h = new GameHarness().startInMainRoom();
		g = h.main.g;
		h.openApp(0, slot);
		app = g.app;
		land = h.graphics.width > h.graphics.height;
		// The game's own orientation flag must agree with the screen size.
		assertEquals(app.landscape, land);
		assertTrue(is("instructions"));
		// Seeding by slot makes each game's random layout, and any MathUtils.random choice in a
		// test, repeat on every run.
		MathUtils.random.setSeed(slot);
		// The play button sits at a different point in each orientation.
		h.tap(land ? 478 : 312, land ? 65 : 245);
		assertFalse(is("instructions"));
	}

	static Object get(Object o, String n) {
		return GameHarness.get(o, n);
	}

	static void set(Object o, String n, Object v) {
		GameHarness.set(o, n, v);
	}

	static float f(Object o, String n) {
		return ((Number) get(o, n)).floatValue();
	}

	Object get(String n) {
		return get(app, n);
	}

	float f(String n) {
		return f(app, n);
	}

	boolean is(String n) {
		// The cast fails with an exception when the field is not a Boolean.
		return (Boolean) get(n);
	}

	/** Runs frames, calling each before every frame, until done holds. */
	void play(int max, BooleanSupplier done, Runnable each) {
		h.until(() -> {
			if (done.getAsBoolean()) return true;
			each.run();
			return false;
		}, max);
	}

	void paid(int c0, int n) {
		// The count must rise by exactly n, not just by at least n.
		assertEquals(c0 + n, g.coins);
	}

	/** The game's own end: flag set, then cleared again by its restart. */
	void endsAndRestarts(String flag, int max) {
		h.until(() -> is(flag), max);
		// The flag gets up to 600 frames to clear again.
		h.until(() -> !is(flag), 600);
	}

	void hold(int key, boolean down) {
		if (down) h.input.keys.add(key);
		else h.input.keys.remove(key);
	}

	/** A fling as the game's GestureDetector reports it, in screen pixels per second. */
	void fling(float vx, float vy) {
		((GestureDetector.GestureListener) get(h.input.processor, "listener")).fling(vx, vy, 0);
	}

	void exit(float x, float y) {
		h.tap(x, y);
		// Waits until the app is closed and its transition has finished.
		h.until(() -> g.app == null && !g.appTransition.active(), 600);
		assertFalse(g.appLoader.playingGame);
		// A width of 480 shows the screen is back in portrait.
		assertEquals(480, h.graphics.width);
	}

	void exit() {
		if (land) exit(760, 370);
		else exit(443, 660);
	}
}
