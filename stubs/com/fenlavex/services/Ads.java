// A plain stand-in for the ad network these machines lack, shared by the desktop and Android launchers.
package com.fenlavex.services;

import com.badlogic.gdx.Gdx;
import com.fenlavex.bear.Main;

public class Ads {

	public void postConstruct(boolean removedAds) {
	}

	// Banners and interstitials show nothing.
	public void showBanners(boolean show) {
	}

	public void checkBannerObedience() {
	}

	public void showInterstitial() {
	}

	// With no video to play, it counts as watched; the reward is given on the GL thread.
	public void showRewardedVideo() {
		Gdx.app.postRunnable(() -> ((Main) Gdx.app.getApplicationListener()).g.onCompletedVideoAd());
	}
}
