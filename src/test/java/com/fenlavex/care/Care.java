package com.fenlavex.care;

import java.lang.reflect.Field;

import com.esotericsoftware.spine.AnimationState;
import com.fenlavex.GameHarness;

/** Reflection for the package-private state the care tests arrange or read. */
class Care {
	static Field field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException(name);
	}

	static Object get(Object o, String name) {
		try {
			return field(o, name).get(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o, name).set(o, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets other threads run while frames wait for them. */
	static boolean nap() {
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
		}
		return false;
	}

	/** The bear's current animation. */
	static String anim(GameHarness h) {
		return ((AnimationState) get(h.main.g.bear.spine, "state")).getCurrent(0).getAnimation().getName();
	}

	/** Taps a room's stat panel (0 kitchen, 1 bathroom, 2 bedroom) and waits for the slide. */
	static void room(GameHarness h, int room) {
		h.tap(63 + 120 * room, 83);
		h.seconds(1.2f);
	}
}
