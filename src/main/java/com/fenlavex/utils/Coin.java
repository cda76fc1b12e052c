/*
 * Animates a coin. spin steps through 20 frames every 0.04 s, so one turn takes 0.8 s. update also
 * moves the coin by its velocity, pulls it down when gravity is on and fades it out. render spins
 * it without moving or fading it. drawCoin tints the batch with alpha and resets the batch colour
 * to white afterwards.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.fenlavex.bear.Game;

/**
 * A spinning coin. render() draws it spinning in place as a pickup; update() plus draw() play the
 * collected effect: the coin flies off from pos and fades out over one second. Speeds and gravity
 * are multiplied by scale, so a coin in world units (scale 0.8f/30) moves in metres.
 */
public class Coin extends BaseClass {

	static final float GRAVITY = 900, FADE_SPEED = 1, FRAME_TIME = 0.04f;

	public Vector2 pos = new Vector2();
	public float alpha = 1, scale = 1;
	public boolean active = true;
	Vector2 vel = new Vector2();
	boolean gravity;
	float frameT, offsetY;
	int frame;

	public Coin(Game g, float x, float y) {
		this(g, x, y, 1, false);
	}

	public Coin(Game g, float x, float y, float scl) {
		this(g, x, y, scl, false);
	}

	/**
	 * Without gravity the coin drifts up and sideways; with gravity it pops up and falls, which
	 * scatters a burst of coins spawned at one point.
	 */
	public Coin(Game g, float x, float y, float scl, boolean gravity) {
		// Without gravity, x speed is in -80..80 and y speed in 100..220; with gravity, x is in
		// -150..150 and y in 250..450, all times scl. The velocity constructor leaves scale at 1,
		// so scale is set afterwards to size the coin and its gravity.
		this(g, x, y, MathUtils.random(-1f, 1f) * (gravity ? 150 : 80) * scl,
				(gravity ? MathUtils.random(250f, 450f) : MathUtils.random(100f, 220f)) * scl, gravity);
		scale = scl;
	}

	public Coin(Game g, float x, float y, float velX, float velY, boolean gravity) {
		super(g);
		pos.set(x, y);
		vel.set(velX, velY);
		this.gravity = gravity;
		// A random start frame keeps coins spawned together from spinning in step.
		frame = MathUtils.random(19);
	}

	public void update(float delta) {
		update(delta, 0);
	}

	/** offsetY is added to pos.y by draw(), e.g. the world scroll of the screen. */
	public void update(float delta, float offsetY) {
		this.offsetY = offsetY;
		spin(delta);
		if (gravity) vel.y -= GRAVITY * scale * delta;
		pos.add(vel.x * delta, vel.y * delta);
		// With FADE_SPEED 1, alpha drops from 1 to 0 in one second, after which active is false.
		alpha -= delta * FADE_SPEED;
		if (alpha <= 0) {
			alpha = 0;
			active = false;
		}
	}

	void spin(float delta) {
		frameT += delta;
		if (frameT >= FRAME_TIME) {
			// frameT resets to 0 instead of keeping the remainder, so a long frame advances only
			// one step.
			frameT = 0;
			frame++;
			if (frame > 19) frame = 0;
		}
	}

	public void draw() {
		draw(0, offsetY);
	}

	public void draw(float xOffset, float yOffset) {
		drawCoin(pos.x + xOffset, pos.y + yOffset, scale);
	}

	public void render(int yOffset, float delta) {
		render(yOffset, delta, scale);
	}

	/** Spins the coin by delta and draws it at pos with the given scale. */
	public void render(int yOffset, float delta, float scl) {
		spin(delta);
		drawCoin(pos.x, pos.y + yOffset, scl);
	}

	void drawCoin(float x, float y, float scl) {
		b.setColor(1, 1, 1, alpha);
		m.drawTexture(a.coinR[frame], x, y, false, false, scl, 0);
		b.setColor(Color.WHITE);
	}
}
