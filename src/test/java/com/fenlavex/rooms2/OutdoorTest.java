/*
 * Tests the Outdoor playground with keys and taps: walking, jumping, ladders and the slide, the
 * trampoline, platforms, the skateboard, the jumping rope, the teeter, ball and chest coins, and
 * buying a theme. Each test instance starts its own harness in the main room through field
 * initialisers. open must run first so bounds points at the bear's rectangle. place moves the bear
 * by editing that rectangle and clearing onGround and velY, leaving the room's physics to take
 * over.
 */
package com.fenlavex.rooms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;
import com.fenlavex.rooms.outdoors.Outdoor;

public class OutdoorTest {

	/**
	 * JUnit makes a new instance for each test method, so these initialisers run once per test.
	 */
	GameHarness h = new GameHarness().startInMainRoom();
	Game g = h.main.g;
	Outdoor o = g.outdoor;
	Rectangle bounds;

	void open() {
		h.openApp(1, 15);
		// bounds is the room's own Rectangle: reading it later sees the bear's current position,
		// and setPosition moves the bear.
		bounds = GarageTest.get(o, "bounds");
	}

	boolean is(String field) {
		return GarageTest.<Boolean>get(o, field);
	}

	/** Puts the bear at (x, y) in the air. */
	void place(float x, float y) {
		bounds.setPosition(x, y);
		// Clearing onGround and velY makes the bear fall from rest instead of keeping its last
		// state.
		GarageTest.set(o, "onGround", false);
		GarageTest.set(o, "velY", 0f);
	}

	void hold(int key, float seconds) {
		// The key stays in the pressed set for every frame of the hold.
		h.input.keys.add(key);
		h.seconds(seconds);
		h.input.keys.remove(key);
	}

	/** On the desktop the arrow keys walk and SPACE jumps; the multiplayer button does nothing. */
	@Test
	public void walksAndJumpsWithKeysOnTheDesktop() {
		open();
		float x = bounds.x;
		hold(Keys.LEFT, 0.5f);
		// The walk runs at about 260 px/s: 0.5 s left covers 130, and 0.25 s right gives back 65,
		// each within 5.
		assertEquals(x - 130, bounds.x, 5);
		hold(Keys.RIGHT, 0.25f);
		assertEquals(x - 65, bounds.x, 5);
		h.key(Keys.SPACE);
		h.seconds(0.2f);
		assertTrue(bounds.y > 250);
		h.seconds(1.5f);
		// 170 is the ground y the bear settles back to after the jump.
		assertEquals(170, bounds.y, 0);
		int signIns = 0;
		// Counts sign-in log lines before and after the tap; a net 0 means the button logged none.
		for (String s : h.logs) if (s.contains("sign-in")) signIns++;
		h.tap(660, 440);
		for (String s : h.logs) if (s.contains("sign-in")) signIns--;
		assertEquals(0, signIns);
	}

	/** Climb a ladder up and down; the slide's ladder hands over to the slide. */
	@Test
	public void climbsLaddersAndGoesDownTheSlide() {
		open();
		place(-1905 - 30, 170);
		hold(Keys.UP, 2);
		// Two seconds up reach the ladder top at 546, and 2.5 s down bring the bear back to the
		// ground at 170.
		assertEquals(546, bounds.y, 0);
		hold(Keys.DOWN, 2.5f);
		assertEquals(170, bounds.y, 0);
		place(1371 - 30, 170);
		hold(Keys.UP, 1);
		assertTrue(is("onSlide"));
		h.seconds(1.5f);
		assertFalse(is("onSlide"));
		assertEquals(170, bounds.y, 0);
		// The slide carries the bear more than 300 left of its ladder.
		assertTrue(bounds.x < 1371 - 300);
	}

	/** The trampoline bounces a falling bear, a platform holds one, and jumping onto the
	 * skateboard rides it. */
	@Test
	public void bouncesOnTheTrampolineLandsOnPlatformsAndRidesTheSkateboard() {
		open();
		place(650, 400);
		// Waits, with a limit of 120, for velY to turn positive, which is the bounce.
		h.until(() -> GarageTest.<Float>get(o, "velY") > 0, 120);
		assertTrue(bounds.y > 257);
		place(300, 650);
		h.seconds(1);
		assertTrue(is("onPlatform"));
		assertEquals(568 + 30 - 12, bounds.y, 0);
		place(40, 170);
		// The half second lets the bear settle before jumping onto the skateboard.
		h.seconds(0.5f);
		h.key(Keys.SPACE);
		h.seconds(1.5f);
		assertTrue(is("onSkateboard"));
		// Riding the skateboard raises the bear from 170 to 224.
		assertEquals(224, bounds.y, 0);
	}

	/** The rope stops for a bear standing in it and turns on while it jumps. */
	@Test
	public void theJumpingRopeWaitsForAJump() {
		open();
		place(-1000, 170);
		h.seconds(2.5f);
		Object rope = GarageTest.get(o, "jumpingRope");
		float deg = GarageTest.get(rope, "degrees");
		// While the bear stands in the rope, it waits just under 180 degrees; after a jump it
		// passes 180.
		assertTrue(deg > 175 && deg < 180);
		h.key(Keys.SPACE);
		h.seconds(0.3f);
		assertTrue(GarageTest.<Float>get(rope, "degrees") > 180);
	}

	/** Enter the teeter beside the bot, push off with the Up button, and leave it. */
	@Test
	public void ridesTheTeeterWithTheBot() {
		open();
		place(-1390, 170);
		h.seconds(0.5f);
		h.tap(750, 170);
		assertTrue(is("onTeeter"));
		Object tween = GarageTest.get(GarageTest.get(o, "teeter"), "tween");
		// Waits for the teeter to reach -15 so the Up push starts from that end; 1.2 s later it
		// sits at the other end, 15.
		h.until(() -> GarageTest.<Float>get(tween, "value") == -15, 300);
		h.tap(740, 50);
		h.seconds(1.2f);
		assertEquals(15, GarageTest.<Float>get(tween, "value"), 0);
		h.tap(750, 170);
		assertFalse(is("onTeeter"));
	}

	/** Walking into a ball kicks it; a ball through the hoop pays 2, the chest pays 10. */
	@Test
	public void scoresABasketAndOpensTheChest() {
		open();
		// first() is read once, and the same ball object is used after it is moved.
		Object ball = GarageTest.<Array<?>>get(o, "balls").first();
		h.seconds(3.5f); // the ball settles
		hold(Keys.RIGHT, 0.5f);
		// The kick shows as ballBounds.x ending more than 1 away from 100.
		assertNotEquals(100, GarageTest.<Circle>get(ball, "ballBounds").x, 1);
		int coins = g.coins;
		// The ball is dropped at rest at (-447, 440); 0.5 s later the hoop has paid 2.
		GarageTest.<Circle>get(ball, "ballBounds").setPosition(-447, 440);
		GarageTest.set(ball, "velX", 0f);
		GarageTest.set(ball, "velY", 0f);
		h.seconds(0.5f);
		assertEquals(coins + 2, g.coins);
		place(85, 760);
		h.seconds(0.5f);
		hold(Keys.RIGHT, 0.1f);
		// 12 = 2 for the basket + 10 for the chest, reached from (85, 760) with a short step
		// right.
		assertEquals(coins + 12, g.coins);
	}

	/** A theme is refused below its level and without its coins, then bought and kept. */
	@Test
	public void buysAThemeOnlyWithLevelAndCoins() {
		open();
		g.coins = 1999;
		h.tap(42, 377);
		h.seconds(1.2f);
		h.tap(555, 50);
		// Below level 5 the tap is refused. Setting level 5 and paging back and forward again
		// retries the same theme.
		h.tap(400, 50); // level 5 needed
		g.stats.level = 5;
		h.tap(245, 50);
		h.tap(555, 50);
		h.tap(400, 50); // 2000 coins needed
		assertEquals(1999, g.coins);
		g.coins = 2000;
		// 2000 coins buy the theme exactly, leaving 0.
		h.tap(400, 50);
		assertEquals(0, g.coins);
		h.tap(750, 440);
		h.seconds(1.2f);
		assertEquals(1, (int) GarageTest.get(o, "theme"));
		h.main.pause();
		// The bought theme, 1, is saved under outdoor_theme on pause.
		assertEquals(1, h.prefs().getInteger("outdoor_theme"));
	}
}
