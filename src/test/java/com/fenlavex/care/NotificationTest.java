/*
 * Checks the notifications scheduled on pause by reading the harness log. The lowest need and the
 * gift timer each produce a log line with a delay in minutes, and resume logs their cancellation.
 * Switching notifications off in the settings window suppresses them and stores notificationsOn as
 * false.
 */
package com.fenlavex.care;

import static org.junit.Assert.*;

import org.junit.Test;

import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class NotificationTest {
	/** Pausing schedules the lowest need (never sooner than 30 min) and the 12-hour gift; resuming cancels them. */
	@Test
	public void pauseSchedulesTheLowestNeedAndTheGiftResumeCancels() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		g.name = "Teddy";
		g.stats.stat[0] = 0.5f;
		g.stats.stat[1] = 0.02f;
		g.stats.stat[2] = 0.9f;
		// With the gift due at 43200 s, 3200 s remain, which the log shows as 54 min (53.3 rounded
		// up).
		g.mainRoom.giftT = 40000;
		h.main.pause();
		assertTrue(h.logged("notification 1 in 30 min: Happy Bear | Teddy "));
		assertTrue(h.logged("notification 5 in 54 min: Gift for your Bear!"));
		h.main.resume();
		assertTrue(h.logged("notifications cancelled"));
	}

	/** With notifications switched off in the settings, a pause schedules none. */
	@Test
	public void noneWhenSwitchedOff() {
		GameHarness h = new GameHarness().startInMainRoom();
		h.menuButton(4);
		h.seconds(0.5f);
		// Menu button 4 opens the settings, and this tap hits the notifications toggle.
		h.tap(341, 329);
		h.main.pause();
		assertFalse(h.logged("notification "));
		assertFalse(h.prefs().getBoolean("notificationsOn"));
	}
}
