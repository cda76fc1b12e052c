/*
 * Drives the main menu through the harness. The first test checks that the toggle opens and closes
 * the buttons and that a button tap is ignored while the menu is shut. The other two tests check
 * that the games window and the rooms window each load their pick into `g.app`, and that closing
 * or exiting that app clears `g.app` and brings back the main room.
 */
package com.fenlavex.menu;

import static org.junit.Assert.*;

import org.junit.Test;

import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;
import com.fenlavex.bear.Menu;

public class MenuTest {

	/** The toggle opens and closes the buttons; a button does nothing while the menu is shut. */
	@Test
	public void toggleOpensAndClosesTheButtons() {
		GameHarness h = new GameHarness().startInMainRoom();
		Menu menu = h.main.g.menu;
		// The menu is still shut, so this tap must not open any window.
		h.tap(440, 267);
		h.seconds(1.2f);
		assertFalse(h.main.g.menuWindowOpen());
		// The same toggle spot is tapped twice, and each tap is followed by a wait so that the
		// menu's tween settles before the assertion.
		h.tap(440, 667);
		h.seconds(0.6f);
		assertTrue(menu.open());
		h.tap(440, 667);
		h.seconds(0.6f);
		assertFalse(menu.open());
	}

	/** The games window scrolls; the picked game loads and its close returns to the main room. */
	@Test
	public void gameOpensFromScrolledWindowAndReturns() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		h.menuButton(0);
		// Scrolling and picking only work once the window's tween has fully reached 1. 120 is the
		// limit passed to `until`.
		h.until(() -> g.menu.appWindowTween.getValue() == 1, 120);
		// The drag scrolls the games window before the tap, so the pick happens in the scrolled
		// position.
		h.drag(240, 300, 240, 560, 10);
		h.tap(110, 155);
		h.appShown();
		// `assertSame` checks identity: the app shown is the very tiles object the loader holds.
		assertSame(g.appLoader.tiles, g.app);
		h.tap(168, 245);
		// The test waits both for the app to be cleared and for the transition to end, because
		// `g.app` turns null before the transition has finished.
		h.until(() -> g.app == null && !g.appTransition.active(), 600);
		// Returning from a game leaves the games window open, so the toggle tap below is what
		// closes it.
		assertTrue(g.menu.appWindowOpen);
		h.tap(440, 667);
		h.until(() -> g.menu.appWindowTween.getValue() == 0, 120);
		assertFalse(g.menu.appWindowOpen);
	}

	/** A room picked in the rooms window loads and its exit returns to the main room. */
	@Test
	public void roomOpensAndItsExitReturns() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		h.menuButton(1);
		h.until(() -> g.menu.appWindowTween.getValue() == 1, 120);
		h.tap(370, 155);
		h.appShown();
		assertSame(g.drums, g.app);
		h.tap(752, 383);
		h.until(() -> g.app == null && !g.appTransition.active(), 600);
		// The main room comes back in portrait, so leaving the room restores the orientation.
		assertTrue(h.main.portrait);
	}
}
