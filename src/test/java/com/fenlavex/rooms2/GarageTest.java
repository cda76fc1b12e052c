/*
 * Tests the Garage room: buying and equipping cars, buying a terrain and an upgrade level, opening
 * HillClimb with the chosen car and coming back, refusing a car it can't pay for, and the end of
 * the upgrades. It also holds helpers shared by the other tests in this package. get and set are
 * typed wrappers over GameHarness reflection. recordSounds swaps Gdx.audio for a mock that records
 * the path of every sound played.
 */
package com.fenlavex.rooms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio;
import com.badlogic.gdx.backends.headless.mock.audio.MockSound;
import com.badlogic.gdx.files.FileHandle;
import com.fenlavex.GameHarness;
import com.fenlavex.bear.Game;

public class GarageTest {

	/** A field of a room object, read by name (rooms keep their state package-private). */
	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) {
		// The unchecked cast lets callers choose T, as in GarageTest.<Float>get(...); a wrong T
		// fails only where the value is used.
		return (T) GameHarness.get(o, name);
	}

	static void set(Object o, String name, Object value) {
		GameHarness.set(o, name, value);
	}

	/** Sounds created from now on record the file of each play in the returned list. */
	static List<String> recordSounds() {
		List<String> played = new ArrayList<>();
		// Replaces the global Gdx.audio, so only sounds created afterwards record; music gets a
		// GameHarness.TestMusic.
		Gdx.audio = new MockAudio() {
			@Override
			public Music newMusic(FileHandle file) {
				return new GameHarness.TestMusic();
			}

			@Override
			public Sound newSound(FileHandle file) {
				return new MockSound() {
					@Override
					public long play() {
						// Records file.path(), which is why tests compare against paths such as
						// drums/sounds/drumSound1.mp3.
						played.add(file.path());
						return 0;
					}

					@Override
					public long play(float volume) {
						// Playing with a volume goes through play(), so it is recorded once as
						// well.
						return play();
					}
				};
			}
		};
		return played;
	}

	/** Buy a car, equip cars, buy a terrain and an engine level; Play opens HillClimb with them, and its exit returns to the Garage. */
	@Test
	public void buysAndEquipsThenPlaysHillClimbWithTheChosenCar() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		g.coins = 9000;
		h.openApp(1, 9);
		h.tap(555, 50); // next car
		h.tap(400, 50); // locked: buy prompt
		h.seconds(0.7f);
		h.tap(396, 86);
		// 9000 - 4000 = 5000 for car 1, which matches the refusal of 4999 in the next test.
		assertEquals(4000, g.coins);
		assertEquals(1, g.garage.car);
		h.seconds(0.7f);
		h.tap(245, 50);
		// On an owned car the same tap equips it without a prompt or a charge.
		h.tap(400, 50); // owned car 0 is equipped
		assertEquals(0, g.garage.car);
		h.tap(555, 50);
		h.tap(400, 50);
		assertEquals(1, g.garage.car);
		h.tap(40, 210); // terrain 1
		h.seconds(0.7f);
		h.tap(396, 86);
		// 4000 - 1000 = 3000 for terrain 1.
		assertEquals(1000, g.coins);
		assertEquals(1, g.garage.terrain);
		h.seconds(0.7f);
		h.tap(610, 256); // engine
		h.seconds(0.7f);
		h.tap(396, 86);
		// 1000 - 800 = 200 for engine level 1.
		assertEquals(800, g.coins);
		assertEquals(1, g.garage.levelEngine);
		h.tap(541, 348); // decline the next level
		h.seconds(0.7f);
		h.tap(747, 50);
		h.appShown();
		assertSame(g.appLoader.hillClimb, g.app);
		// carID 1 shows that HillClimb took the car equipped in the Garage.
		assertEquals(1, (int) get(g.app, "carID"));
		h.seconds(0.6f);
		h.tap(332, 65); // HillClimb's exit leads back to the Garage
		h.appShown();
		assertSame(g.garage, g.app);
		h.main.pause();
		// pause() has saved, so the car and the terrain unlock are read back under garage_ keys.
		assertEquals(1, h.prefs().getInteger("garage_car"));
		assertEquals(true, h.prefs().getBoolean("garage_terrainUnlocked1"));
	}

	/** A car dearer than the coins is refused; the prompt is declined and the exit leads home. */
	@Test
	public void refusesACarForTooFewCoinsAndExits() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		g.coins = 4999;
		h.openApp(1, 9);
		h.tap(555, 50);
		h.tap(400, 50);
		h.seconds(0.7f);
		h.tap(396, 86);
		assertEquals(4999, g.coins);
		assertEquals(0, g.garage.car);
		assertFalse(((boolean[]) get(g.garage, "carUnlocked"))[1]);
		h.tap(541, 348);
		h.seconds(0.7f);
		h.tap(752, 383);
		h.until(() -> !g.appTransition.active(), 600);
		assertNull(g.app);
		assertSame(true, h.main.portrait);
	}

	/** The last upgrade level closes the prompt, and a full upgrade offers no further level. */
	@Test
	public void theLastUpgradeLevelEndsTheUpgrades() {
		GameHarness h = new GameHarness().startInMainRoom();
		Game g = h.main.g;
		g.coins = 9000;
		// Set before opening, so the wheels start at 7, one below the final level 8.
		g.garage.levelWheels = 7;
		h.openApp(1, 9);
		h.tap(555, 134);
		h.seconds(0.7f);
		h.tap(396, 86);
		// All 9000 coins are spent, so the last wheels level costs 9000.
		assertEquals(0, g.coins);
		assertEquals(8, g.garage.levelWheels);
		h.seconds(0.7f);
		h.tap(555, 134);
		h.seconds(0.7f);
		// A promptTween value of 0 means the second tap opened no prompt.
		assertEquals(0, (float) get(get(g.garage, "promptTween"), "value"), 0);
	}
}
