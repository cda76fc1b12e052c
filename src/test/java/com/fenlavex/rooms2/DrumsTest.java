/*
 * Opens the Drums room with sound recording on, taps three drums and checks which files played,
 * then checks the landscape projection and the exit home.
 */
package com.fenlavex.rooms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.badlogic.gdx.math.Matrix4;
import com.fenlavex.GameHarness;

public class DrumsTest {

	/** Each drum plays its own sound, the kit is drawn in the 800x480 landscape space, and
	 * the exit leads home. */
	@Test
	public void playsTheDrumsInLandscapeAndExits() {
		GameHarness h = new GameHarness();
		// recordSounds must run before startInMainRoom so the sounds the game creates are the
		// recording ones.
		List<String> played = GarageTest.recordSounds();
		h.startInMainRoom();
		h.openApp(1, 11);
		// Drops any sounds played while the room was opening.
		played.clear();
		h.tap(210, 70); // snare
		h.tap(160, 225); // hihat
		h.tap(400, 100); // bass
		assertEquals(Arrays.asList("drums/sounds/drumSound1.mp3", "drums/sounds/drumSound7.mp3", "drums/sounds/drumSound0.mp3"), played);
		float[] m = h.main.b.getProjectionMatrix().val;
		// An orthographic projection over 800x480 scales x by 2/800 and y by 2/480.
		assertEquals(2 / 800f, m[Matrix4.M00], 1e-6);
		assertEquals(2 / 480f, m[Matrix4.M11], 1e-6);
		h.tap(752, 383);
		h.until(() -> !h.main.g.appTransition.active(), 600);
		assertNull(h.main.g.app);
	}
}
