/*
 * Drives the Cooking room: paging the recipe book, dragging ingredients into the basket, emptying
 * it, buying and running the machine, and refused purchases. fill turns ingredient indexes into
 * tile positions. visible reads a recipe's visible flag, which the tests see turn false once the
 * basket holds ingredients and true again after it is emptied.
 */
package com.fenlavex.rooms;

import static org.junit.Assert.*;
import static com.fenlavex.GameHarness.get;

import org.junit.Test;

import com.badlogic.gdx.utils.Array;

public class CookingTest extends RoomBase {
	Object room;

	/** Drags ingredient i from its tile into the basket. */
	void fill(int... ins) {
		// Tiles are four to a row, 120 px apart, with each row 125 px lower. Ingredient 5 is
		// column 1, row 1, at (180, 458). Every drag ends on the basket at (140, 280).
		for (int i : ins)
			h.drag(60 + 120 * (i % 4), 583 - 125 * (i / 4), 140, 280, 6);
	}

	boolean visible(int recipe) {
		return (Boolean) get(((Array<?>) get(room, "recipes")).get(recipe), "visible");
	}

	/** Page the recipe book, fill and empty the basket, fill it for recipe 0 (milk, butter, egg), buy, run the machine: the pastry goes to the fridge. */
	@Test
	public void fillBuyRunMachine() {
		open(8);
		room = g.app;
		h.tap(460, 152);
		assertEquals(2, get(room, "leftRecipe"));
		assertEquals(3, get(room, "rightRecipe"));
		h.tap(20, 150);
		assertEquals(1, get(room, "leftRecipe"));
		fill(3);
		// Ingredient 3 alone costs 20.
		assertEquals(20, get(room, "cost"));
		assertFalse(visible(0));
		h.tap(339, 250);
		assertEquals(0, get(room, "cost"));
		assertTrue(visible(0));
		// Ingredient 2, let go on its tile, is still fading out when the basket is filled.
		h.tap(300, 583);
		fill(0, 4, 1);
		assertEquals(40, get(room, "cost"));
		assertFalse(visible(1));
		g.coins = 100;
		h.tap(418, 250);
		// 100 - 60 = 40, the basket's cost.
		assertEquals(60, g.coins);
		h.seconds(4);
		assertEquals(0, ((Array<?>) get(room, "ingredients")).size);
		h.tap(116, 545);
		// The pastry lands in the main room's kitchen as its last food entry, identified by
		// category 1 and index 6.
		Object food = ((Array<?>) get(g.mainRoom.kitchen, "food")).peek();
		assertEquals(1, get(food, "category"));
		assertEquals(6, get(food, "index"));
		h.seconds(5);
		h.tap(298, 359);
		h.seconds(1.5f);
		assertFalse((Boolean) get(room, "startedMachine"));
		assertEquals(0, get(room, "cost"));
		exit(450, 670);
	}

	/** Buying is refused with fewer coins than the basket costs, and when an extra ingredient spoils the recipe. */
	@Test
	public void refusedPurchase() {
		open(8);
		room = g.app;
		fill(0, 4, 1);
		g.coins = 39;
		h.tap(418, 250);
		// 39 is one under the basket's cost of 40, so the purchase is refused.
		assertEquals(39, g.coins);
		// Adding ingredient 1 again leaves no complete recipe, so even 100 coins buy nothing.
		fill(1);
		assertNull(get(room, "recipeComplete"));
		g.coins = 100;
		h.tap(418, 250);
		assertEquals(100, g.coins);
		assertFalse((Boolean) get(room, "completedRecipe"));
	}
}
