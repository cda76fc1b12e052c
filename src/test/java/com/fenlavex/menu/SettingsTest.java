/*
 * Works through the settings window and checks its effects after `pause()`. The effects checked
 * are the saved switches, the rate and social links, the sign-in request and the name prompt.
 * `startPlayed` seeds the saved play time and rated flag before start-up, so the rate prompt's two
 * thresholds can be reached without playing.
 */
package com.fenlavex.menu;

import static org.junit.Assert.*;

import org.junit.Test;

import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class SettingsTest {

	/**
	 * Both the settings rate button and the timed prompt are expected to open this exact store
	 * URI.
	 */
	static final String STORE = "market://details?id=com.fenlavex.bear";

	/** The three switches are saved (music stops), rate, social, achievements and the name prompt. */
	@Test
	public void switchesLinksAndNameFromSettings() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		h.menuButton(4);
		h.seconds(0.6f);
		// With x starting at 139 and stepping by 101 while below 400, the loop taps at 139, 240
		// and 341: the three switches.
		for (int x = 139; x < 400; x += 101) h.tap(x, 329);
		h.tap(140, 256);
		h.tap(240, 256);
		h.tap(340, 256);
		assertTrue(h.logged("sign-in requested"));
		h.tap(230, 518);
		h.answerText("Teddy");
		h.tap(240, 569);
		h.seconds(1.2f);
		assertFalse(g.menuWindowOpen());
		// After a further two seconds, the music is checked as no longer playing.
		h.seconds(2);
		assertFalse(h.main.a.music.isPlaying());
		assertEquals("[" + STORE + ", https://studio.example/social]", h.openedURIs.toString());
		// The preference checks come after `pause()`, which is where the values are written out.
		h.main.pause();
		// The notifications switch is off, so pausing logs no notification.
		assertFalse(h.logged("notification"));
		assertFalse(h.prefs().getBoolean("soundOn"));
		assertFalse(h.prefs().getBoolean("musicOn"));
		// The default of true means this check only passes if false was actually saved.
		assertFalse(h.prefs().getBoolean("notificationsOn", true));
		assertTrue(h.prefs().getBoolean("rated"));
		assertEquals("Teddy", h.prefs().getString("name"));
	}

	/**
	 * Writes preferences before `startInMainRoom`, so start-up already reads the seeded play time,
	 * rated flag and sound setting.
	 */
	static GameHarness startPlayed(float seconds, boolean rated) {
		GameHarness h = new GameHarness();
		h.prefs().putBoolean("soundOn", true);
		h.prefs().putFloat("timePlayed", seconds);
		h.prefs().putBoolean("rated", rated);
		return h.startInMainRoom();
	}

	/** After 30 minutes the prompt covers the room and accepting opens the store page. */
	@Test
	public void ratePromptAfterHalfAnHourOpensStore() {
		// 1800 seconds is 30 minutes of play, with the game not yet rated.
		GameHarness h = startPlayed(1800, false);
		h.tap(440, 667);
		// The prompt covers the room, so the toggle tap is taken by it and the menu stays shut.
		assertFalse(h.main.g.menu.open());
		h.tap(240, 272);
		assertEquals(STORE, h.openedURIs.get(0));
		h.main.pause();
		assertTrue(h.prefs().getBoolean("twoHoursRated"));
	}

	/** After 2 hours the prompt shows once more; denying closes it and opens nothing. */
	@Test
	public void ratePromptAfterTwoHoursDenied() {
		// 7200 seconds is 2 hours, and the game is already rated from the earlier prompt.
		GameHarness h = startPlayed(7200, true);
		h.tap(387, 444);
		h.tap(440, 667);
		// Once the prompt is denied and gone, the toggle tap reaches the menu again.
		assertTrue(h.main.g.menu.open());
		assertTrue(h.openedURIs.isEmpty());
		h.main.pause();
		assertTrue(h.prefs().getBoolean("twoHoursRated"));
	}
}
