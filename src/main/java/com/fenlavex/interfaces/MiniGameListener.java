/*
 * A callback pair, onPlay and onLeave, with no arguments or results.
 */
package com.fenlavex.interfaces;

public interface MiniGameListener {
	void onPlay();

	void onLeave();
}
