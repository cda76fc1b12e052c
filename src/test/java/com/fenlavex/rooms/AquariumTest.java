/*
 * Plays the aquarium room through the harness, reading its private fields by reflection. The tests
 * buy through the shop, knock on the glass, feed the fish and wipe dirt, with the saved values
 * checked after `pause()`. The second test covers purchases refused for level or coins, and the
 * unbought preview being restored when the shop closes.
 */
package com.fenlavex.rooms;

import static org.junit.Assert.*;
import static com.fenlavex.GameHarness.get;

import org.junit.Test;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

public class AquariumTest extends RoomBase {
	/**
	 * Holds `g.aquarium` so that `size` and `get` can read its private fields.
	 */
	Object aq;

	int size(String f) {
		// Gives the current length of one of the aquarium's `Array` fields, read by name.
		return ((Array<?>) get(aq, f)).size;
	}

	/** Taps a shop button and lets the tween settle. */
	void shop(float x, float y) {
		h.tap(x, y);
		h.seconds(0.7f);
	}

	/** Buy sand, a decoration and a fish; knock on the glass (the fish flees); feed it; wipe the dirt. */
	@Test
	public void shopKnockFeedClean() {
		open(4);
		aq = g.aquarium;
		g.coins = 1000;
		shop(30, 449);
		shop(555, 50);
		shop(400, 50);
		shop(185, 271);
		shop(555, 50);
		shop(400, 50);
		shop(400, 180);
		shop(400, 50);
		// The three purchases spent 1000 - 300 = 700 coins.
		assertEquals(300, g.coins);
		assertEquals(1, g.aquarium.sand);
		assertEquals(1, g.aquarium.left);
		assertEquals(1, size("fish"));
		shop(770, 449);
		// A `shopTween` value of 0 means the shop is closed, so later taps reach the tank.
		assertEquals(0, (Float) call(get(aq, "shopTween"), "getValue"), 0);
		Object fish = ((Array<?>) get(aq, "fish")).first();
		Vector2 p = (Vector2) get(fish, "pos");
		// Tapping the fish's own position knocks on the glass in front of it, which starts its
		// flee timer.
		h.tap(p.x, p.y);
		assertTrue((Float) get(fish, "fleeT") > 0);
		h.seconds(4);
		// The drag from the food spot into the tank, held for two seconds, drops food.
		h.touchDown(754, 65);
		h.frame();
		h.touchDragged(435, 370);
		h.seconds(2);
		h.touchUp();
		assertTrue(size("food") > 0);
		// The test waits for all the food to be eaten. 3600 is the limit passed to `until`.
		h.until(() -> size("food") == 0, 3600);
		// Advancing the aquarium's time by 1080 makes exactly five patches of dirt.
		call(aq, "elapseTime", 1080);
		assertEquals(5, size("dirt"));
		h.touchDown(78, 40);
		h.frame();
		// Each drag is aimed 50 above a patch's point, and each patch is given 1.2 seconds to be
		// wiped.
		for (float[] d : new float[][] {{164, 163}, {268, 282}, {406, 168}, {535, 275}, {609, 168}}) {
			h.touchDragged(d[0], d[1] - 50);
			h.seconds(1.2f);
		}
		h.touchUp();
		h.frame();
		assertEquals(0, size("dirt"));
		exit(770, 449);
		h.main.pause();
		// After `pause()`, the sand and the size bought in the shop are both saved as 1.
		assertEquals(1, h.prefs().getInteger("aquarium_Sand"));
		assertEquals(1, h.prefs().getInteger("aquarium_Size"));
	}

	/** A purchase is refused below the item's level or without the coins; closing the shop puts the unbought preview back. */
	@Test
	public void refusedPurchase() {
		open(4);
		aq = g.aquarium;
		g.coins = 5000;
		g.stats.level = 1;
		shop(30, 449);
		shop(555, 50);
		shop(555, 50);
		// Browsing twice previews sand 2 without buying it.
		assertEquals(2, g.aquarium.sand);
		shop(400, 50);
		// At level 1 the purchase is refused, and the coins stay at 5000.
		assertEquals(5000, g.coins);
		g.stats.level = 2;
		// At level 2 the balance is 349, one coin short of the 350 price, so this purchase is also
		// refused.
		g.coins = 349;
		shop(400, 50);
		assertEquals(349, g.coins);
		shop(770, 449);
		// Closing the shop puts the unbought sand 0 back.
		assertEquals(0, g.aquarium.sand);
		g.coins = 350;
		shop(30, 449);
		shop(555, 50);
		shop(555, 50);
		shop(400, 50);
		// With exactly 350 coins the purchase goes through, leaving 0.
		assertEquals(0, g.coins);
		assertEquals(2, g.aquarium.sand);
	}
}
