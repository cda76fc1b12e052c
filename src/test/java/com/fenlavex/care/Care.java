/*
 * Static helpers shared by the care tests: reflective field access passed on to GameHarness, a
 * short sleep for polling loops, the bear's current Spine animation name, and a tap on a room's
 * stat panel followed by a wait for the slide.
 */
package com.fenlavex.care;


import com.esotericsoftware.spine.AnimationState;
import com.fenlavex.GameHarness;

/** Reflection for the package-private state the care tests arrange or read. */
class Care {
	static Object get(Object o, String name) {
		return GameHarness.get(o, name);
	}

	static void set(Object o, String name, Object value) {
		GameHarness.set(o, name, value);
	}

	/** Lets other threads run while frames wait for them. */
	static boolean nap() {
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
		}
		// It returns false so it can end an until condition after || and keep the wait going.
		return false;
	}

	/** The bear's current animation. */
	static String anim(GameHarness h) {
		return ((AnimationState) get(h.main.g.bear.spine, "state")).getCurrent(0).getAnimation().getName();
	}

	/** Taps a room's stat panel (0 kitchen, 1 bathroom, 2 bedroom) and waits for the slide. */
	static void room(GameHarness h, int room) {
		// Panels sit 120 pixels apart from x 63, so the kitchen is at 63, the bathroom at 183 and
		// the bedroom at 303.
		h.tap(63 + 120 * room, 83);
		h.seconds(1.2f);
	}
}
