/*
 * Gives Main a promotion object to update, draw and pass pause and resume to. None of these calls
 * changes anything, so active keeps its default false.
 */
package com.fenlavex.utils;

import com.fenlavex.bear.Main;

/**
 * The game's cross-promotion. A promotion would show only after the downloader fetched one from
 * the promotion server; there is no such server, so nothing is fetched and active stays false.
 */
public class RedirectManager {

	/** While true, Main pauses the game under the promotion. */
	public boolean active;
	public Downloader downloader = new Downloader();

	public RedirectManager(Main m) {
	}

	public void update(float delta) {
	}

	public void draw() {
	}

	public static class Downloader {

		public void onResume() {
		}

		public void onPause() {
		}
	}
}
