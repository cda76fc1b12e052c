/*
 * Launches a sprite upward with a random sideways velocity, pulls it down with gravity, can spin
 * it, and fades it until active turns false.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.fenlavex.bear.Game;

import java.util.Random;

public class FlyingObject extends BaseClass {
	Random gen = new Random();
	/**
	 * This field hides BaseClass's delta inside this class.
	 */
	float delta;
	
	public boolean active = true;
	
	float alpha;
	Vector2 pos = new Vector2();
	Vector2 vel = new Vector2();
	float gravity = 9f;
	
	float rotation;
	float rotationSpeed;
	
	TextureRegion texture;
	float scale;
	
	public FlyingObject(Game g, TextureRegion t, float x, float y, float s, float a) {
		super(g);
		
		texture = t;
		scale = s;
		alpha = a;
		
		pos.set(x, y);
		setVelocity(1);
	}
	
	public FlyingObject(Game g, TextureRegion t, float x, float y, float s, float a, boolean doRotation, float speedMult) {
		super(g);
		
		texture = t;
		scale = s;
		alpha = a;
		
		if (doRotation) {
			// The spin is 200 to 400 degrees per second in a random direction; without doRotation
			// it stays 0.
			int random = MathUtils.random(200, 400);
			rotationSpeed = (!MathUtils.randomBoolean()?-1:1)*random;
		}
		
		pos.set(x, y);
		setVelocity(speedMult);
	}
	
	void setVelocity(float mult) {
		// Sideways speed is 30 to 170 in either direction and upward speed is 220 to 320, both
		// multiplied by mult.
		vel.x = MathUtils.random(30, 170)*(MathUtils.randomBoolean()?1:-1)*mult;
		vel.y = MathUtils.random(220, 320)*mult;
	}
	
	public void update(float delta) {
		this.delta = delta;
		
		// Gravity works out to 9 × 50 = 450 units per second squared, and the fall speed is capped
		// at 600 below.
		vel.y -= gravity * delta * 50;
		rotation += rotationSpeed * delta;
		
		//Don't go too low:
		float velLimit = 600; 
		if (vel.y < -velLimit) vel.y = -velLimit;
		
		// Alpha drops by 1 per second, and draw caps it at 1, so a starting alpha of 1.5 stays
		// opaque for 0.5 s and then fades over 1 s.
		alpha -= delta;
		if (alpha < 0) {
			alpha = 0;
			active = false;
		}
		
		pos.x += vel.x * delta;
		pos.y += vel.y * delta;
	}
	
	public void draw() {
		float al = alpha;
		if (al > 1) al = 1;
		b.setColor(1, 1, 1, al);
		
		m.drawTexture(texture, pos.x, pos.y, false, false, scale, rotation);
		b.setColor(1, 1, 1, 1);
	}
	
}
