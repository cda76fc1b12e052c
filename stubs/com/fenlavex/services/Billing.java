// A plain stand-in for the store's billing service these machines lack: everything stays unpaid.
package com.fenlavex.services;

import com.badlogic.gdx.Gdx;
import com.fenlavex.interfaces.Communicator;

public interface Billing extends Communicator {

	// No store to pay at, so Game.boughtItem is never called.
	@Override
	default void purchaseItem(String productId) {
		Gdx.app.log("Billing", "no store: " + productId + " stays unpaid");
	}

	// No listing to show; the game keeps its placeholders.
	@Override
	default String[] getListingDetails() {
		return null;
	}
}
