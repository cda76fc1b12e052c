/*
 * Base for room objects: holds the room, its Main and SpriteBatch, a comparableY value and the
 * last delta.
 */
package com.fenlavex.rooms.bomber;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.fenlavex.bear.Main;

class Entity {
	
	Main m;
	SpriteBatch batch;
	float comparableY;
	Bomber b;
	float delta;

	Entity (Bomber b) {
		this.b = b;
		m = b.m;
		batch = b.b;
	}
	
	void draw () {
		
	}
	
	void update (float delta) {
		this.delta = delta;
	}
}
