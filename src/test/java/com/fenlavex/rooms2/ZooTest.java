/*
 * Opens the zoo app and checks the lottery wheel and the animals' herding and coins, reading
 * habitat and animal state through GarageTest.get. animals counts the animals across every
 * habitat.
 */
package com.fenlavex.rooms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class ZooTest {

	static int animals(Game g) {
		int n = 0;
		for (Object hab : GarageTest.<Array<?>>get(g.zoo, "habitats")) n += GarageTest.<Array<?>>get(hab, "animals").size;
		return n;
	}

	/** The lever is refused below the wheel's cost; paid, the wheel stops and brings an
	 * animal to a habitat, and the cost rises by 100. */
	@Test
	public void theLotteryWheelBringsAnAnimalForItsCost() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		h.openApp(1, 16);
		assertEquals(1, animals(g));
		h.tap(40, 593);
		h.seconds(1.2f);
		g.coins = 399; // once open: the tap above may also have picked up an animal's coin (+5)
		h.tap(410, 400); // lever
		// At 399 the lever does nothing: the coins stay and the wheel is not stopped.
		assertEquals(399, g.coins);
		assertFalse(GarageTest.<Boolean>get(g.zoo, "stoppedWheel"));
		g.coins = 400;
		h.tap(410, 400);
		// All 400 is taken, so the wheel cost here is 400; the 500 saved later is that plus 100.
		assertEquals(0, g.coins);
		h.seconds(7);
		assertEquals(2, animals(g));
		h.tap(432, 660); // close the machine
		h.seconds(1.2f);
		h.main.pause();
		assertEquals(500, h.prefs().getInteger("Zoo_wheelCost"));
	}

	/** A held finger herds the animals toward it, and a dropped coin pays 5 when tapped. */
	@Test
	public void herdsAnimalsAndCollectsTheirCoins() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		h.openApp(1, 16);
		Object habitat = GarageTest.<Array<?>>get(g.zoo, "habitats").first();
		Object animal = GarageTest.<Array<?>>get(habitat, "animals").first();
		Vector2 pos = GarageTest.<Vector2>get(animal, "pos").set(100, 150);
		h.touchDown(240, 350);
		h.seconds(0.5f);
		h.touchUp();
		// From (100, 150), the finger at (240, 350) is about 244.1 away. Under 239 means the
		// animal got at least about 5 closer in half a second.
		assertTrue(pos.dst(240, 350) < 239); // 244 before
		// The test expects a coin in the habitat's coins list two seconds after spawnCoinT is set
		// to 0.
		GarageTest.set(animal, "spawnCoinT", 0f);
		h.seconds(2);
		Circle c = GarageTest.get(GarageTest.<Array<?>>get(habitat, "coins").first(), "bounds");
		int coins = g.coins;
		h.tap(c.x, c.y);
		assertEquals(coins + 5, g.coins);
	}
}
