/*
 * Maps a shop category to the matching field of the game's bear or aquarium, which are read from
 * the game on every call. Unknown categories give false, no change, an empty array or 0.
 */
package com.fenlavex.utils.shop;

import com.badlogic.gdx.graphics.Color;
import com.fenlavex.bear.Bear;
import com.fenlavex.bear.Game;
import com.fenlavex.rooms.Aquarium;
import com.fenlavex.rooms.Closet;

/**
 * Reads and sets the bear's clothes and the aquarium items by shop category.
 */
public class Helper {

	Game g;

	public Helper(Game game) {
		g = game;
	}

	/** True when item is the one worn in the category and it is visible. */
	public boolean isItemEquipped(int category, int item) {
		Bear bear = g.bear;
		switch (category) {
		case Closet.SHIRT: return bear.shirt == item && bear.shirtVisible;
		case Closet.HAT: return bear.hat == item && bear.hatVisible;
		case Closet.GLASSES: return bear.glasses == item && bear.glassesVisible;
		// Pupils and skin have no visibility flag, so a matching item is enough.
		case Closet.PUPILS: return bear.pupils == item;
		case Closet.SKIN: return bear.skin == item;
		case Closet.BEARD: return bear.beard == item && bear.beardVisible;
		}
		return false;
	}

	public void setItemColor(int category, Color color) {
		Bear bear = g.bear;
		switch (category) {
		// The colour is copied into the bear's own Color, so later changes to the argument do not
		// reach the bear; pupils and skin are ignored.
		case Closet.SHIRT: bear.shirtColor.set(color); break;
		case Closet.HAT: bear.hatColor.set(color); break;
		case Closet.GLASSES: bear.glassesColor.set(color); break;
		case Closet.BEARD: bear.beardColor.set(color); break;
		}
	}

	/** Items of the category that take a colour; pupils and skin have none. */
	public int[] getColoredItemsArray(int category) {
		switch (category) {
		// These arrays are returned as they are, not copied, so a caller that changes one changes
		// it for every caller.
		case Closet.SHIRT: return Colored.SHIRT;
		case Closet.HAT: return Colored.HAT;
		case Closet.GLASSES: return Colored.GLASSES;
		case Closet.BEARD: return Colored.BEARD;
		}
		return new int[0];
	}

	/** The aquarium item of the category currently shown (the shop preview). */
	public int getAquariumIndex(int category) {
		Aquarium aq = g.aquarium;
		switch (category) {
		case Aquarium.LEFT: return aq.left;
		case Aquarium.RIGHT: return aq.right;
		case Aquarium.SAND: return aq.sand;
		case Aquarium.FISH: return aq.shopFishType;
		}
		return 0;
	}

	/** Fish are bought again and again, so a fish is never equipped. */
	public boolean isAquariumItemEquipped(int category, int item) {
		return category != Aquarium.FISH && getAquariumIndex(category) == item;
	}
}
