/*
 * Plays the Guitar room with sounds recorded and checks the exact list of files played: an open
 * string, a pluck in a chord column, a drag across strings and a chord circle.
 */
package com.fenlavex.rooms2;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.fenlavex.GameHarness;

public class GuitarTest {

	/**
	 * Folder prefix of every guitar sound path.
	 */
	static final String S = "guitar/sounds/";

	/** A pluck sounds the chord of the column it is in (or the open string), a drag plucks
	 * each string it crosses once, and a chord circle strums its chord. */
	@Test
	public void plucksInTheTouchedColumnAndStrumsChords() {
		GameHarness h = new GameHarness();
		List<String> played = GarageTest.recordSounds();
		h.startInMainRoom();
		h.openApp(1, 12);
		played.clear();
		h.tap(50, 315); // string 0, Em column: open string
		h.tap(450, 260); // string 1, G column
		h.drag(300, 210, 300, 90, 12); // strings 2..4, D column
		h.tap(360, 385); // chord 2
		// Each string the drag crosses sounds exactly once and in order; in the D column string 2
		// gives string2, then strings 3 and 4 give d0 and d1.
		assertEquals(Arrays.asList(S + "string0.mp3", S + "g1.mp3", S + "string2.mp3", S + "d0.mp3", S + "d1.mp3", S + "chord2.mp3"), played);
	}
}
