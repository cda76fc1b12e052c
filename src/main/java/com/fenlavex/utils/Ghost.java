/*
 * Draws a sprite that drifts up at 40 units per second while fading. Alpha starts at 1.5 and is
 * clamped when drawn, so it stays opaque for half a second and then fades over one second.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.fenlavex.bear.Game;

public class Ghost extends BaseClass {
	
	TextureRegion texture;
	float posX;
	float posY;
	public float alpha;
	
	public Ghost(Game g, float x, float y, TextureRegion reg) {
		super(g);
		
		texture = reg;
		posX = x;
		posY = y;
		alpha = 1.5f;
	}
	
	public void update(float delta) {
		posY += 40 * delta;
		alpha -= delta;
	}
	
	public void draw(float xOff, float yOff) {
		b.setColor(1, 1, 1, MathUtils.clamp(alpha, 0, 1));
		// Shifts left by half of a.w(texture) so the sprite is centred on posX; posY is its bottom
		// edge.
		b.draw(texture, posX - a.w(texture)/2f + xOff, posY + yOff);
		b.setColor(1, 1, 1, 1);
	}
	
}
