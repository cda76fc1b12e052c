/*
 * Draws a message that rises at 100 units per second and fades out over the last 0.4 seconds of
 * its time, centred in a 400-unit-wide box around posX.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.utils.Align;
import com.fenlavex.bear.Main;

public class FloatingText {

	Main main;
	Assets assets;
	
	String msg;
	public float posX;
	public float posY;
	public float alpha;
	private float timer;
	private float duration;
	
	public FloatingText(Main m, float x, float y, String msg, float time) {
		main = m;
		assets = m.a;
		
		this.msg = msg;
		posX = x;
		posY = y;
		alpha = 1;
		timer = time;
	}
	
	public void update(float delta) {
		float fadeTime = 0.4f;
		// duration is private and never assigned, so it stays 0 and the text animates while timer
		// is above zero.
		if (timer > duration) {
			//Update:
			timer -= delta;
	    	posY += 100 * delta;
	    	// Alpha drops by 1 across the final 0.4 s; a 0.1 s frame removes 0.25.
	    	if (timer <= fadeTime) alpha -= delta/fadeTime;
	    	
	    	//Inactivate:
	    	if (timer <= duration) {
	    		timer = 0;
	    	}
	    	
	    	//Don't go too low:
	    	if (alpha < 0) alpha = 0;
		}
	}
	
	public void draw() {
		assets.font.getData().setScale(0.5f);
		assets.font.setColor(1, 1, 1, alpha);
		assets.font.draw(main.b, msg, posX-200, posY, 400, Align.center, true);
		// Restores opaque white because the font is shared with other text.
		assets.font.setColor(1, 1, 1, 1);
	}
	
}
