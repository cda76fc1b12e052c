/*
 * Produces random x and y offsets within ±power that shrink linearly to zero as the shake time
 * runs out, then resets them to 0 and clears active.
 */
package com.fenlavex.utils;

import java.util.Random;

public class ObjectShaker {
	
	public boolean active;
	private float shakePower;
	private float shakeT;
	private float totalShakeT;
	private Random gen = new Random();
	public float x, y;
	
	public void update(float delta) {
		if (shakeT > 0) {
			// With power 10 and half the time left, the offsets stay within ±5.
			float currentShakePower = shakePower * (shakeT/totalShakeT);
			x = (gen.nextFloat() - 0.5f)*2*currentShakePower;
			y = (gen.nextFloat() - 0.5f)*2*currentShakePower;
			
			shakeT -= delta;
			if (shakeT <= 0) {
				x = 0;
				y = 0;
				active = false;
			}
		}
	}
	
	public void shake(float time, float pwr) {
		// A shake shorter than the time remaining is ignored, so it cannot cut off a longer one.
		if (time < shakeT) return;
		active = true;
		shakePower = pwr;
		totalShakeT = shakeT = time;
	}
	
}
