/*
 * Tests the bathroom's poop timer and the room gift. Poop timing is forced by writing poopT
 * through reflection and running single frames, and taps then clean poops. For the gift, the timer
 * is brought near its 12-hour point, the game is paused and restarted with lastTimePlayed moved
 * back, and the time away makes the gift active. Tapping it twice checks that only one reward is
 * given.
 */
package com.fenlavex.care;

import static org.junit.Assert.*;

import org.junit.Test;

import com.badlogic.gdx.utils.Array;
import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;
import com.fenlavex.utils.Gift;

public class PoopGiftTest {
	/** A poop appears every 2 hours, at most 3; a tap cleans one for 1 coin (the right one not under the open menu). */
	@Test
	public void poopEveryTwoHoursUpToThreeATapCleansForACoin() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		Array<?> poop = (Array<?>) Care.get(g.mainRoom.bathroom, "poop");
		// Just under 7200 s: the first frame leaves it short, and the second crosses the threshold
		// and spawns one poop.
		Care.set(g.mainRoom.bathroom, "poopT", 7199.98f);
		h.frame();
		assertEquals(0, poop.size);
		h.frame();
		assertEquals(1, poop.size);
		// Four intervals at once still give only 3 poops, which is the cap.
		Care.set(g.mainRoom.bathroom, "poopT", 4 * 7200f);
		h.frame();
		assertEquals(3, poop.size);
		Care.room(h, 1);
		h.tap(440, 667);
		h.seconds(0.2f);
		h.tap(442, 190);
		assertEquals(500, g.coins);
		h.tap(440, 667);
		h.seconds(0.6f);
		h.tap(442, 190);
		h.tap(57, 305);
		// Two poops are cleaned for 1 coin each, taking 500 to 502 and leaving 1 of 3 once the
		// clean animation ends.
		assertEquals(502, g.coins);
		h.seconds(0.5f);
		assertEquals(1, poop.size);
	}

	/** After 12 hours (here partly away) a gift waits in a room; a tap opens it: 100 coins, a card or a sticker pack. */
	@Test
	public void aGiftWaitsAfterTwelveHoursATapOpensIt() {
		GameHarness h = new GameHarness().startInMainRoom();
		h.main.g.mainRoom.giftT = 43200 - 600;
		h.main.pause();
		GameHarness h2 = h.restart();
		// The asserts below show this time away finishes the 12-hour count: the gift is active and
		// giftT restarts near 0.
		h2.prefs().putLong("lastTimePlayed", h2.prefs().getLong("lastTimePlayed") - 11);
		Game g = h2.startInMainRoom().main.g;
		Gift gift = (Gift) Care.get(g.mainRoom, "gift");
		assertTrue(gift.active);
		assertEquals(0, g.mainRoom.giftT, 1);
		// Room 0 shows at start, so a tab tap is needed only for another room.
		if (gift.room > 0) Care.room(h2, gift.room);
		int packs = g.cards.cardsAvailable + g.stickers.stickersAvailable;
		h2.tap(gift.bounds.x, gift.bounds.y);
		// A second tap while the win animation plays wins nothing more.
		h2.seconds(0.8f);
		h2.tap(gift.bounds.x, gift.bounds.y);
		h2.until(() -> !gift.active, 600);
		int won = g.cards.cardsAvailable + g.stickers.stickersAvailable - packs;
		// The win is either one pack, leaving coins at 500, or 100 coins, making 600.
		assertEquals(won == 1 ? 500 : 600, g.coins);
		assertTrue(won <= 1);
	}
}
