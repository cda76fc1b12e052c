/*
 * Checks the mini-game reward bar kept in Game.miniGameProgress. After openApp starts the tree
 * game, chop reads the current log's twig through reflection and taps the other side. The tests
 * compare coins and bar before and after. Coins from cleaning poop in the main room must leave the
 * bar at 0.
 */
package com.fenlavex.care;

import static org.junit.Assert.*;

import org.junit.Test;

import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class RewardBarTest {
	/** Chops on the safe side of the tree (+2 coins). */
	static void chop(GameHarness h) {
		Object tree = h.main.g.app;
		int twig = ((int[]) Care.get(tree, "twig"))[(Integer) Care.get(tree, "currentLog")];
		h.tap(twig == 1 ? 100 : 380, 300);
	}

	/** Coins won in a mini game fill the bar; a full bar gives 100 coins, a card pack or a sticker pack. */
	@Test
	public void coinsWonInAMiniGameFillTheBarAndAFullBarRewards() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		h.openApp(0, 43);
		h.tap(312, 245);
		h.seconds(0.6f);
		chop(h);
		assertEquals(502, g.coins);
		// Each coin fills 1/300 of the bar, so 2 coins give 2/300.
		assertEquals(2 / 300f, (Float) Care.get(g, "miniGameProgress"), 1e-6);
		// Adding 2/300 to 0.995 passes 1, so the next chop fills the bar, which pays out and
		// resets to 0.
		Care.set(g, "miniGameProgress", 0.995f);
		int packs = g.cards.cardsAvailable + g.stickers.stickersAvailable;
		chop(h);
		h.seconds(5);
		assertEquals(0, (Float) Care.get(g, "miniGameProgress"), 0);
		int won = g.cards.cardsAvailable + g.stickers.stickersAvailable - packs;
		// 502 plus the chop's 2 is 504; if the reward is 100 coins instead of a pack, the total is
		// 604.
		assertEquals(won == 1 ? 504 : 604, g.coins);
		assertTrue(won <= 1);
	}

	/** Coins earned outside a mini game leave the bar alone. */
	@Test
	public void mainRoomCoinsLeaveTheBar() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		Care.set(g.mainRoom.bathroom, "poopT", 7200f);
		Care.room(h, 1);
		h.tap(57, 305);
		h.tap(172, 156);
		h.tap(442, 190);
		assertEquals(501, g.coins);
		assertEquals(0, (Float) Care.get(g, "miniGameProgress"), 0);
	}
}
