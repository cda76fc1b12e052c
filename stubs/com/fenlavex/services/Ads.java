// A plain stand-in for the ad network these machines lack, shared by the desktop and Android launchers.
package com.fenlavex.services;

import com.badlogic.gdx.Gdx;
import com.fenlavex.bear.Main;
import com.fenlavex.interfaces.Communicator;

public interface Ads extends Communicator {

	@Override
	default void postConstruct(boolean removedAds) {
	}

	// Banners and interstitials show nothing.
	@Override
	default void showBanners(boolean show) {
	}

	@Override
	default void checkBannerObedience() {
	}

	@Override
	default void showInterstitial() {
	}

	// With no video to play, it counts as watched; the reward is given on the GL thread.
	@Override
	default void showRewardedVideo() {
		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				((Main) Gdx.app.getApplicationListener()).g.onCompletedVideoAd();
			}
		});
	}
}
