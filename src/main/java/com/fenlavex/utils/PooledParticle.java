/*
 * Holds a pooled particle effect and its world point. Each draw re-places the effect with the
 * current scroll, then steps and draws it.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool.PooledEffect;

/**
 * A pooled effect at a fixed world point; the owner frees fx once it is complete.
 */
public class PooledParticle {

	public PooledEffect fx;
	float x, y;

	public PooledParticle(PooledEffect fx, float x, float y) {
		this.fx = fx;
		this.x = x;
		this.y = y;
		fx.setPosition(x, y);
	}

	/** yOff is the world's vertical scroll, added at draw time. */
	public void draw(Batch batch, float delta, float yOff) {
		fx.setPosition(x, y + yOff);
		fx.draw(batch, delta);
	}
}
