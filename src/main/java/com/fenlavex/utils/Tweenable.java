/*
 * Holds one float that a tween changes and other code reads with getValue.
 */
package com.fenlavex.utils;

/**
 * A single float animated by the Tween engine through TweenableAccessor.
 */
public class Tweenable {

	private float value;

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}
}
