/*
 * Plays the Bomber room against computer players on a seeded grid, then checks coins, power-ups,
 * bomb limits and round restarts. It reads and writes private fields and calls private methods
 * through reflection. startVsComputer must run first in each test, because it fills bo, me and
 * players, which bombUnderCrate and the assertions use. bombUnderCrate depends on the layout this
 * seed gives, with a crate at (0,2), so changing the seed or the map code breaks the walk.
 */
package com.fenlavex.rooms;

import static org.junit.Assert.*;
import static com.fenlavex.GameHarness.get;
import static com.fenlavex.GameHarness.set;

import org.junit.Test;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;

public class BomberTest extends RoomBase {
	/**
	 * Set by startVsComputer: bo is the Bomber room and me is the human, entry 0 of players.
	 */
	Object bo, me;
	Array<?> players;

	/** Rooms window, Bomber, character 2, vs computer with a known grid (crate on 0,2, block on 1,1). */
	void startVsComputer() {
		open(0);
		bo = g.bomber;
		// The x value 194 + 109.6 * 2 + 41 picks character 2, which crateAndPowerUp later expects
		// to find saved as bomber_playerSkin.
		h.tap(194 + 109.6f * 2 + 41, 109);
		// Seeding just before the match starts fixes the grid that the later tile checks rely on.
		MathUtils.random.setSeed(1);
		h.tap(400, 271);
		h.seconds(3.2f);
		players = (Array<?>) get(bo, "players");
		me = players.get(0);
		assertNotNull(call(bo, "getCrate", 0, 2));
	}

	/** Walks up from the spawn to (0,1) (the crate stops it), bombs, hides at (1,0). */
	void bombUnderCrate() {
		// The hold is long enough to go further, but the crate at (0,2) stops the player on tileY
		// 1.
		hold(100, 160, 1.5f);
		assertEquals(1, get(me, "tileY"));
		h.tap(700, 100);
		hold(100, 40, 0.6f);
		hold(160, 100, 0.6f);
		assertEquals(1, get(me, "tileX"));
	}

	/** Pick a character, move, bomb a crate (+5), its power-up is picked up, exit keeps the character. */
	@Test
	public void crateAndPowerUp() {
		startVsComputer();
		set(call(bo, "getCrate", 0, 2), "powerupToDrop", 0);
		int coins = g.coins;
		bombUnderCrate();
		h.seconds(2);
		assertEquals(coins + 5, g.coins);
		assertNull(call(bo, "getCrate", 0, 2));
		assertEquals(1, get(bo, "bombLimit"));
		// Walks back left, then up through the emptied crate tile, to pick up the power-up at
		// (0,2).
		hold(40, 100, 0.6f);
		hold(100, 160, 1.2f);
		assertEquals(2, get(me, "tileY"));
		assertEquals(2, get(bo, "bombLimit"));
		// tileBlocked[1][1] must still be true, because the block at (1,1) survives the flame.
		assertTrue(((boolean[][]) get(bo, "tileBlocked"))[1][1]);
		exit(770, 450);
		// pause() comes before reading prefs, because the saved skin is checked there.
		h.main.pause();
		assertEquals(2, h.prefs().getInteger("bomber_playerSkin"));
	}

	/** The human's bomb kills the last bot (+25) beside a crate (+5); victory pays 10 x 5; a new round follows. */
	@Test
	public void killAndVictory() {
		startVsComputer();
		set(players.get(2), "dead", true);
		set(players.get(3), "dead", true);
		((Array<?>) get(bo, "bots")).removeIndex(0);
		Object bot = players.get(1);
		// pos and bounds are set together so the bot stands beside the bomb tile. The bounds x of
		// 189 is the pos x of 200 minus 11.
		call(get(bot, "pos"), "set", 200f, 40f);
		call(get(bot, "bounds"), "setPosition", 189f, 40f);
		int coins = g.coins;
		bombUnderCrate();
		h.seconds(2);
		assertTrue((Boolean) get(bot, "dead"));
		assertEquals("You won!", get(bo, "victoryMessage"));
		h.seconds(4.2f);
		// 80 = 25 for the kill + 5 for the crate + 10 x 5 for the victory.
		assertEquals(coins + 80, g.coins);
		h.seconds(1);
		// One second later matchEnded is false and the bot is alive again, so a new round has
		// begun.
		assertFalse((Boolean) get(bo, "matchEnded"));
		assertFalse((Boolean) get(bot, "dead"));
	}

	/** A bot's more-bombs power-up is its own; a curse outlasts a boost; a block stops the flame; the human's death restarts the round. */
	@Test
	public void rules() {
		startVsComputer();
		Object bot = players.get(1);
		// Kind 0 is spawned on the bot's own tile. It is gone after two frames while bombLimit
		// stays 1, so the bot took it for itself.
		call(bo, "spawnPowerup", get(bot, "tileX"), get(bot, "tileY"), 0);
		h.frames(2);
		assertEquals(0, ((Array<?>) get(bo, "powerups")).size);
		assertEquals(1, get(bo, "bombLimit"));
		// A slowing curse taken during a speed boost outlasts the boost.
		call(bo, "spawnPowerup", get(me, "tileX"), get(me, "tileY"), 2);
		h.seconds(3);
		call(bo, "spawnPowerup", get(me, "tileX"), get(me, "tileY"), 5);
		h.seconds(3.5f);
		// 3.5 s after the second pickup, speed reads 50, the curse's value, even though the boost
		// has run out.
		assertEquals(50, (Float) get(me, "speed"), 0);
		// The human bombs its own tile and stays on it: 2.2 s later it is dead, and 3 s after that
		// the new round has revived it.
		h.tap(700, 100);
		h.seconds(2.2f);
		assertTrue((Boolean) get(me, "dead"));
		h.seconds(3);
		assertFalse((Boolean) get(me, "dead"));
	}

	/** Quick match and vs friends ask Play Games to sign in; the menu stays and vs computer still starts. */
	@Test
	public void onlineButtonsAskToSignIn() {
		open(0);
		h.logs.clear();
		h.tap(204, 273);
		h.tap(595, 273);
		// Each online button must log exactly one sign-in request.
		assertEquals(2, h.logs.stream().filter(s -> s.contains("sign-in requested")).count());
		assertTrue((Boolean) get(g.bomber, "menu"));
		h.tap(400, 271);
		assertFalse((Boolean) get(g.bomber, "menu"));
		// BACK during a running match returns to the menu; exit then presses BACK again after 0.6
		// s.
		h.key(com.badlogic.gdx.Input.Keys.BACK);
		assertTrue((Boolean) get(g.bomber, "menu"));
		h.seconds(0.6f);
		exit(-1, 0);
	}
}
