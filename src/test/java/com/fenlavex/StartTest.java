package com.fenlavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.fenlavex.bear.Game;

public class StartTest {

	/** S1: a first run loads, then opens the introduction in portrait with music playing. */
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
}
