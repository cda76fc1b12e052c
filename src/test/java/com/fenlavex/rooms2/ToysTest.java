/*
 * Plays the toy workshop through taps at fixed points and sets coins directly so the expected
 * totals are exact. It then checks the materials and toys lists, the lock flags and the saved
 * preferences.
 */
package com.fenlavex.rooms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.utils.Array;
import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class ToysTest {

	/** Buy materials (one refused for too few coins), open the blueprints and craft the
	 * spinner, which uses up its materials and unlocks the toys that follow it; the next toy
	 * uses up the spinner as well. */
	@Test
	public void buysMaterialsAndCraftsTheSpinner() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		g.coins = 1300;
		h.openApp(1, 13);
		h.tap(690, 74);
		h.tap(690, 74); // two of material 0 at 250
		// Each of these taps moves the selection one material on, from 0 to 3; the tap at (622,
		// 137) steps back one.
		for (int i = 0; i < 3; i++) h.tap(725, 138);
		h.tap(690, 74); // material 3 at 750
		// 1300 - 2 * 250 - 750 leaves 50.
		assertEquals(50, g.coins);
		h.tap(622, 137);
		h.tap(690, 74); // material 2 costs 500: refused
		assertEquals(50, g.coins);
		Array<?> mats = GarageTest.get(g.toys, "materials");
		assertEquals(3, mats.size);
		h.seconds(2); // the materials land
		h.tap(53, 32); // blueprints
		h.seconds(1.2f);
		h.tap(191, 398); // make toy 0
		h.seconds(1);
		Array<?> toys = GarageTest.get(g.toys, "toys");
		assertEquals(1, toys.size);
		assertEquals(0, mats.size);
		assertFalse(((boolean[]) GarageTest.get(g.toys, "toyLocked"))[1]);
		// Both materials were used up, so the toys list stays at one.
		h.tap(191, 398); // nothing left to make another
		assertEquals(1, toys.size);
		g.coins = 1250;
		h.tap(53, 32);
		h.seconds(1.2f);
		h.tap(622, 137);
		h.tap(622, 137);
		h.tap(690, 74); // material 0
		h.tap(725, 138);
		h.tap(690, 74); // 1
		for (int i = 0; i < 3; i++) h.tap(725, 138);
		h.tap(690, 74);
		h.tap(690, 74); // two of 4
		h.seconds(2);
		h.tap(53, 32);
		h.seconds(1.2f);
		// The spinner is used up by this toy, so the count stays at one, now a toy of type 1.
		h.tap(191, 238); // toy 1 takes the spinner too
		h.seconds(0.1f);
		assertEquals(1, toys.size);
		assertEquals(1, GarageTest.<Integer>get(toys.first(), "type").intValue());
		h.main.pause();
		assertEquals(1, h.prefs().getInteger("toys_toysMade"));
		assertTrue(h.prefs().getBoolean("toys_toyLocked3"));
	}
}
