/*
 * Shared base for the room tests. open builds a fresh GameHarness in the main room and opens an
 * app from the rooms window, leaving h and g ready for the test, so it must run before anything
 * else. call finds and runs a private method by name and argument count. The pet helpers find
 * pairs of pets by level, drag one onto another and check merge results for both pet evolution
 * rooms. exit leaves a room and waits until the main room is back.
 */
package com.fenlavex.rooms;

import static org.junit.Assert.*;
import static com.fenlavex.GameHarness.get;
import static com.fenlavex.GameHarness.set;

import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

/** Opens a room from the rooms window of the main room, waiting for loading in real time. */
@SuppressWarnings("unchecked")
public abstract class RoomBase {
	GameHarness h;
	Game g;

	/** Main room, rooms window, slot s, loaded and its transition over. */
	void open(int s) {
		h = new GameHarness().startInMainRoom();
		g = h.main.g;
		h.openApp(1, s);
	}

	/** Cards and Stickers: taps the pack, swipes it open and waits for what it held to fly to its rest. */
	void drawAndOpen() {
		h.tap(50, 60);
		h.drag(100, 400, 400, 400, 5);
		h.seconds(2);
	}

	/** Taps the exit (or BACK), then the main room shows in portrait. */
	void exit(float x, float y) {
		if (x < 0) h.key(com.badlogic.gdx.Input.Keys.BACK);
		else h.tap(x, y);
		// Waits, with a limit of 600, until no app is open and the transition has ended, so the
		// portrait check sees the settled main room.
		h.until(() -> g.app == null && !g.appTransition.active(), 600);
		assertTrue(h.main.portrait);
	}

	static Object call(Object o, String m, Object... args) {
		// Walks from the runtime class up through its superclasses, so a method declared in a
		// parent is found too. The first method whose name and parameter count match is the one
		// called; overloads with the same count are not told apart by type. Arguments are passed
		// as given, so ints box to Integer.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (java.lang.reflect.Method md : c.getDeclaredMethods())
				if (md.getName().equals(m) && md.getParameterCount() == args.length) {
					try {
						// setAccessible lets private and package-private methods be called.
						md.setAccessible(true);
						return md.invoke(o, args);
					} catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
				}
		// Reached only when no class in the chain has a matching method; the message is just the
		// method name.
		throw new RuntimeException(m);
	}

	/** Holds a touch at (x, y) for s seconds. */
	void hold(float x, float y, float s) {
		h.touchDown(x, y);
		h.seconds(s);
		h.touchUp();
		// One frame after release lets the room handle the touch-up before the next step.
		h.frame();
	}

	/**
	 * Waits for a landed, on-screen pet of level lv and another of level lv2. No other pet covers
	 * the first one's centre: a drag from there takes that pet, and it runs past the tap square to
	 * the other (two pets a few pixels apart make a tap, not a drag).
	 */
	Object[] pets(Object room, int lv, int lv2) {
		Object[] pair = new Object[2];
		com.badlogic.gdx.utils.Array<?> pets = (com.badlogic.gdx.utils.Array<?>) get(room, "pets");
		// The predicate rebuilds the pair on each check because pets move and arrive between
		// frames. pair is an array so the lambda can write to it.
		h.until(() -> {
			pair[0] = pair[1] = null;
			for (Object p : pets) {
				com.badlogic.gdx.math.Circle c = (com.badlogic.gdx.math.Circle) get(p, "bounds");
				// && binds tighter than ||, so the falling check applies only to instances of
				// class Pet, while the position limits apply to all. Any pet whose centre lies
				// outside x 60..420 or above y 540 is skipped.
				if (p.getClass().getSimpleName().equals("Pet") && (Boolean) get(p, "falling") || c.x < 60 || c.x > 420 || c.y > 540) continue;
				int l = (Integer) get(p, "level");
				// The first slot needs an uncovered pet and is filled first. When lv equals lv2,
				// the else makes the second slot go to a different pet.
				if (pair[0] == null && l == lv && !covered(pets, p)) pair[0] = p;
				else if (pair[1] == null && l == lv2) pair[1] = p;
			}
			return pair[0] != null && pair[1] != null;
		}, 1200);
		return pair;
	}

	static boolean covered(com.badlogic.gdx.utils.Array<?> pets, Object p) {
		com.badlogic.gdx.math.Circle c = (com.badlogic.gdx.math.Circle) get(p, "bounds");
		for (int i = 0; i < pets.size; i++)
			if (pets.get(i) != p && ((com.badlogic.gdx.math.Circle) get(pets.get(i), "bounds")).contains(c.x, c.y)) return true;
		return false;
	}

	/** Drags the first pet onto the second; returns the first. */
	Object dragPet(Object[] pair) {
		com.badlogic.gdx.math.Circle from = (com.badlogic.gdx.math.Circle) get(pair[0], "bounds"), to = (com.badlogic.gdx.math.Circle) get(pair[1], "bounds");
		// Goes from centre to centre in three steps; pets() has already ensured both are on-screen
		// and usable.
		h.drag(from.x, from.y, to.x, to.y, 3);
		return pair[0];
	}

	/** Tutorial on the first visit, pets arrive, two of level 0 merge into level 1 (+50 exp, evolution shown), the -opedia opens and scrolls. */
	void petRoomJobs(int slot, String name, String opedia) {
		open(slot);
		Object room = get(g, name);
		h.seconds(1.5f);
		Object tutorial = get(room, "promptTutorial");
		// The tutorial tween reads 800 before the tap and 0 after it.
		assertEquals(800, (Float) call(tutorial, "getValue"), 0);
		h.tap(392, 562);
		h.seconds(1);
		assertEquals(0, (Float) call(tutorial, "getValue"), 0);
		float exp = (Float) get(g.stats, "experience");
		Object p = dragPet(pets(room, 0, 0));
		h.seconds(2);
		// p, the dragged pet, is the one that survives at level 1.
		assertEquals(1, get(p, "level"));
		assertEquals(1, get(room, "evolutionsUnlocked"));
		assertEquals(exp + 50, (Float) get(g.stats, "experience"), 0.01f);
		Object evolution = get(room, "evolution");
		assertTrue((Boolean) call(evolution, "active"));
		h.seconds(3);
		h.tap(240, 400);
		assertFalse((Boolean) call(evolution, "active"));
		h.tap(48, 634);
		h.seconds(1.2f);
		assertEquals(1, (Float) call(get(room, opedia), "getValue"), 0);
		h.drag(400, 80, 100, 80, 6);
		// Swiping left pushes menuPos below -200, showing the -opedia has scrolled.
		assertTrue((Float) get(room, "menuPos") < -200);
		h.tap(443, 185);
		h.seconds(1.2f);
		assertEquals(0, (Float) call(get(room, opedia), "getValue"), 0);
		exit(432, 634);
		h.main.pause();
		// The key is the room's savePrep prefix followed by shownInstructions, read after pause()
		// has saved.
		assertTrue(h.prefs().getBoolean(get(room, "savePrep") + "shownInstructions"));
	}

	/** Pets of other levels or of the top level do not merge; a tap makes a pet react (e); level-0 arrivals stop at 10. */
	void petRoomRules(int slot, String name, String e) {
		open(slot);
		Object room = get(g, name);
		h.seconds(1.5f);
		h.tap(392, 562);
		h.seconds(1);
		// Two rounds: level 1 dragged onto level 0, which differ, and then the top level,
		// petR.length - 1, dragged onto itself.
		for (int lv : new int[] {1, ((Object[]) get(room, "petR")).length - 1}) {
			Object[] pair = pets(room, 0, 0);
			set(pair[0], "level", lv);
			set(pair[1], "level", lv == 1 ? 0 : lv);
			// setSize is called again after the levels are written directly into the fields.
			call(pair[0], "setSize");
			call(pair[1], "setSize");
			dragPet(pair);
			h.seconds(2);
			// Neither case merges: the first pet keeps its level and the second is still in pets.
			assertEquals(lv, get(pair[0], "level"));
			assertTrue(((com.badlogic.gdx.utils.Array<Object>) get(room, "pets")).contains(pair[1], true));
		}
		com.badlogic.gdx.math.Circle c = (com.badlogic.gdx.math.Circle) get(pets(room, 0, 0)[0], "bounds");
		h.tap(c.x, c.y);
		// The list named by e holds exactly one entry after the tap.
		assertEquals(1, ((com.badlogic.gdx.utils.Array<?>) get(room, e)).size);
		h.seconds(40);
		// After 40 s, arrivals must have stopped with exactly 10 pets of level 0.
		assertEquals(10, call(room, "noobPetCount"));
	}
}
