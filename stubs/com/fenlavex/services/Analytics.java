// A plain stand-in for the analytics service these machines lack: it reports the event in the log.
package com.fenlavex.services;

import com.badlogic.gdx.Gdx;
import com.fenlavex.interfaces.Communicator;

public interface Analytics extends Communicator {

	@Override
	default void sendAnalyticsData(String category, String value) {
		Gdx.app.log("Analytics", category + ": " + value);
	}
}
