/*
 * Projectile fired by cannon and catapult monsters: a hit circle drawn with a pooled effect from
 * the game's matching pool. While active, cannon shots fly right at 200 per second and catapult
 * shots arc left at 350 per second. After hit marks a shot inactive, it reverses horizontally and
 * falls. destroy returns the effect to its pool.
 */
package com.fenlavex.games.jump;

import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.math.Circle;

public class Particle {

    // Shared
    protected static final int CANNON = 0;
    protected static final int CATAPULT = 1;

    Circle bounds = new Circle();

    Jump game;

    int type;

    boolean active;

    ParticleEffectPool.PooledEffect flame;
    float vSpeed;

    Particle(Jump _game, float x, float y, int _type) {
        game = _game;
        type = _type;
        active = true;
        if (type == CANNON) {
            bounds.set(x, y, 10);

            flame = game.cannonEffectPool.obtain();
        } else if (type == CATAPULT) {
            bounds.set(x, y, 14);

            flame = game.catapultEffectPool.obtain();

            vSpeed = 500;
        }
    }

    public void update(float delta) {
        if (type == CANNON) {
            if (active) {
                bounds.x += 200 * delta;
            } else {
                // A hit cannon shot's vSpeed starts from 0 and drops by 1250 per second, stopping
                // once past -600.
                if (vSpeed > -600) {
                    vSpeed -= 1250 * delta;
                }
                bounds.x -= delta * 150;
                bounds.y += vSpeed * delta;
            }
        } else if (type == CATAPULT) {
            bounds.y += vSpeed * delta;

            // A catapult shot launches upward at 500 and loses 1250 per second, so it peaks after
            // about 0.4 s and settles near -300.
            if (vSpeed > -300) {
                vSpeed -= 1250 * delta;
            }

            if (active) {
                bounds.x -= 350 * delta;
            } else {
                bounds.x += delta * 150;
            }
        }
    }

    // Particle methods

    void destroy() {
        flame.free();
    }

    void hit() {
        active = false;
        game.hit_enemyS.play();
    }

    public void draw() {
        flame.setPosition(bounds.x, bounds.y);
        flame.draw(game.b, game.delta);
    }

}
