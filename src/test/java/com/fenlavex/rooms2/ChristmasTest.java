/*
 * Checks buying Christmas pieces with coins, and that the saved piece levels survive a save made
 * before the room is ever opened. Each test builds its own harness, and pause() writes the
 * preferences that are then read back under the christmas_ keys.
 */
package com.fenlavex.rooms2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.badlogic.gdx.Preferences;
import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class ChristmasTest {

	/** The next piece costs COST[level]; with too few coins the next one is refused. */
	@Test
	public void buysTheNextPieceAndRefusesOneTooDear() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		// 60 covers the first piece, leaving 10 (a cost of 50), which is too few for the second at
		// 75.
		g.coins = 60;
		h.openApp(1, 17);
		h.tap(240, 50);
		assertEquals(10, g.coins);
		h.tap(240, 50); // 75 coins needed
		assertEquals(10, g.coins);
		h.seconds(2);
		h.tap(432, 660);
		h.until(() -> g.app == null && !g.appTransition.active(), 600);
		// After one purchase upgradeLevel is 1, piece 0 is at level 1 and piece 1 is untouched.
		assertEquals(1, h.prefs().getInteger("christmas_upgradeLevel"));
		assertEquals(1, h.prefs().getInteger("christmas_decorationLevel0"));
		assertEquals(0, h.prefs().getInteger("christmas_decorationLevel1"));
	}

	/** A save in a session that never opened Christmas keeps its bought pieces. */
	@Test
	public void aSaveBeforeTheFirstVisitKeepsTheBoughtPieces() {
		GameHarness h = new GameHarness();
		// Preferences are written before startInMainRoom so the game finds them when it starts.
		Preferences p = h.prefs();
		p.putInteger("christmas_upgradeLevel", 2);
		p.putInteger("christmas_nextDecorationToUpgrade", 2);
		p.putInteger("christmas_decorationLevel0", 1);
		p.putInteger("christmas_decorationLevel1", 1);
		h.startInMainRoom();
		// Pausing before the room has been opened must keep the stored levels as they were.
		h.main.pause();
		assertEquals(2, p.getInteger("christmas_upgradeLevel"));
		assertEquals(1, p.getInteger("christmas_decorationLevel1"));
		Game g = h.main.g;
		g.coins = 100;
		h.openApp(1, 17);
		h.tap(240, 50); // the third piece costs 100
		// 100 - 100 = 0: the upgrade level of 2 loaded from preferences set the third piece's
		// price.
		assertEquals(0, g.coins);
	}
}
