/*
 * Drives startup through GameHarness in two ways: a fresh run with empty preferences, and a run
 * whose preferences already mark the introduction as completed. Each test checks which screen
 * Game.app holds after a second of frames, along with orientation, width and music. The second
 * test also checks the asset loader's done flag before and after loading.
 */
package com.fenlavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fenlavex.bear.Game;

public class StartTest {

	/** A first run loads, then opens the introduction in portrait with music playing. */
	@Test
	public void firstRunLoadsIntoTheIntroductionWithMusic() {
		GameHarness h = new GameHarness().start();
		Game g = h.main.g;
		assertTrue(h.main.introduction);
		assertSame(g.introduction, g.app);
		h.seconds(1);
		assertSame(g.introduction, g.app);
		assertTrue(h.main.portrait);
		assertEquals(480, h.graphics.width);
		assertTrue(h.main.a.music.isPlaying());
		assertTrue(h.prefs().contains("performFirstLaunchActions"));
	}

	/** The loading bar fills before the game shows; once the introduction is done, a start opens the main room with music. */
	@Test
	public void laterRunLoadsIntoTheMainRoomWithMusic() {
		GameHarness h = new GameHarness();
		// The key is written before create() so that startup already sees the introduction as
		// completed.
		h.prefs().putBoolean("introductionCompleted", true);
		h.create();
		h.frame();
		assertFalse(h.main.a.done);
		h.loaded(() -> h.main.initializationDone);
		Game g = h.main.g;
		assertTrue(h.main.a.done);
		assertFalse(h.main.introduction);
		assertNull(g.introduction);
		h.seconds(1);
		// A null app means the main room shows rather than an app screen.
		assertNull(g.app);
		assertTrue(h.main.a.music.isPlaying());
	}
}
