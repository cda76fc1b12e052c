/*
 * Records sound paths while tapping and sliding across piano keys, then compares the played list
 * in order. Clearing it first leaves only the key sounds.
 */
package com.fenlavex.rooms2;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.fenlavex.GameHarness;

public class PianoTest {

	static final String P = "piano/sounds/piano/piano", F = "piano/sounds/funny/funny";

	/** Keys sound their note (a black key alone over its white key), a slide plays each key
	 * once, and the switch turns the piano into the music box and back. */
	@Test
	public void playsKeysAndSwitchesPianoAndMusicBox() {
		GameHarness h = new GameHarness();
		List<String> played = GarageTest.recordSounds();
		h.startInMainRoom();
		h.openApp(1, 10);
		played.clear();
		h.tap(150, 50); // white key 1
		h.tap(100, 200); // black key 0, over white keys 0 and 1
		h.drag(220, 50, 420, 50, 10); // white keys 2, 3, 4
		// Notes count black and white keys together: white keys 1 to 4 give 2, 4, 5 and 7, and
		// black key 0 gives 1.
		assertEquals(Arrays.asList(P + "2.mp3", P + "1.mp3", P + "4.mp3", P + "5.mp3", P + "7.mp3"), played);
		played.clear();
		h.tap(531, 357);
		h.tap(150, 50);
		h.tap(267, 357);
		h.tap(150, 50);
		assertEquals(Arrays.asList(F + "2.mp3", P + "2.mp3"), played);
	}
}
