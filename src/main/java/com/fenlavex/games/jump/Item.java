/*
 * Platform pickups: bouncy pad, spring, rocket and jukebox. Any request other than ROCKET becomes
 * a bouncy pad or a spring. It becomes a jukebox instead with a 10% chance when game.jukeboxCD is
 * negative, and that case resets the cooldown to 30. Each type gets its own hit rectangle offset
 * from x and y. activate applies the effect on contact and marks the item used. update runs the
 * squash timer and the rocket's flight, and draw stretches the pad sprites through computeSpring.
 */
package com.fenlavex.games.jump;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;

import java.util.Random;

public class Item {

    // Basic
    protected static final int NORMAL = 99;
    protected static final int BOUNCY = 0;
    protected static final int SPRING = 1;
    protected static final int ROCKET = 2;
    protected static final int JUKEBOX = 3;

    /**
     * A random 0 to 2 that picks the sprite from game.bouncyR.
     */
    private int bouncyId;

    private int type;
    private float timer;

    boolean timerActive, active;

    Rectangle bounds = new Rectangle();

    Random gen = new Random();

    Jump game;
    SpriteBatch batch;

    private float delta;

    // Rocket variables
    boolean rocketActive;
    /**
     * rocketAcc is the vertical speed, rocketRot the draw rotation in degrees, and rocketTimer the
     * thrust time remaining.
     */
    private float rocketAcc, rocketRot, rocketTimer;
    ParticleEffect flame;

    Item(Jump _game, float x, float y, int _type) {
        game = _game;
        batch = game.b;
        active = true;
        bouncyId = gen.nextInt(3);

        if (_type == ROCKET) {
            type = ROCKET;
        } else {
            // nextInt(2) yields 0 or 1, which are BOUNCY and SPRING.
            type = gen.nextInt(2);

            if (gen.nextFloat() < 0.1 && game.jukeboxCD < 0) {
                type = JUKEBOX;
                game.jukeboxCD = 30;
            }
        }

        switch (type) {
            case BOUNCY:
                bounds.set(15 + x, 20 + y, 42, 20);
                break;
            case SPRING:
                bounds.set(16 + x, 20 + y, 46, 20);
                break;
            case ROCKET:
                flame = new ParticleEffect();
                // Each rocket loads its own flame effect from internal files.
                flame.load(Gdx.files.internal("arcade/jump/data/rocketFlame"), Gdx.files.internal("arcade/jump/data"));
                bounds.set(21 + x, 45 + y, 40, 80);
                break;
            case JUKEBOX:
                bounds.set(22 + x, 20 + y, 36, 40);
                break;
        }
    }

    // Item methods

    void activate() {
        // Rockets and jukeboxes trigger on any contact. Bouncy pads and springs trigger only when
        // game.vSpeed is not positive, so not while the player is rising.
        if (type == ROCKET || (!(game.vSpeed > 0) || type == JUKEBOX)) {
            active = false;
            switch (type) {
                case NORMAL:
                    break;
                case BOUNCY:
                    timerActive = true;
                    // Both pads launch with the same value, 1500, and differ only in sound and
                    // sprite.
                    game.jump(1500);
                    game.jelly_jumpS.play();
                    break;
                case SPRING:
                    timerActive = true;
                    game.spring_jumpS.play();
                    game.jump(1500);
                    break;
                case ROCKET:
                    game.rocketS.play(0.7f);
                    rocketActive = true;
                    // This gives four seconds of thrust, counted down in update.
                    rocketTimer = 4;
                    game.activateRocket(this);
                    break;
                case JUKEBOX:
                    game.newSong();
                    break;
            }
        }
    }

    public void update(float _delta) {
        delta = _delta;
        if (timerActive) {
            timer += _delta;

            // The timer is clamped to 1 so computeSpring returns exactly 1. Before activation the
            // timer is 0, so a bouncy pad draws at 60% height and a spring at 40%; both reach full
            // height after one second.
            if (timer > 1) {
                timer = 1;
            }
        }

        switch (type) {
            case ROCKET: {
                if (rocketActive) {
                    rocketTimer -= delta;

                    // When thrust runs out, the player is released once, since game.rocket equals
                    // this only while attached. The rocket then loses 1250 per second until its
                    // speed passes -600, so it falls away.
                    if (rocketTimer <= 0) {
                        if (game.rocket == this) {
                            game.deactivateRocket();
                            game.rocket_finishS.play();
                        }

                        if (rocketAcc > -600) {
                            rocketAcc -= 1250 * delta;
                        }
                    } else {
                        // Thrust adds 2500 per second until the speed passes 1100.
                        if (rocketAcc < 1100) {
                            rocketAcc += 2500 * delta;
                        }
                    }

                    // Once detached from the player, the rocket drifts right at 100 per second and
                    // turns 60 degrees per second clockwise.
                    if (game.rocket != this) {
                        bounds.x += 100 * delta;
                        rocketRot -= 60 * delta;
                    }

                    // Vertical movement uses 80% of rocketAcc.
                    bounds.y += rocketAcc * delta * 0.8f;
                }
            }
            break;
        }
    }

    public void draw() {
        switch (type) {
            case BOUNCY:
                batch.draw(game.bouncyR[bouncyId], bounds.x, bounds.y - 3, game.a.w(game.bouncyR[bouncyId]), game.a.h(game.bouncyR[bouncyId]) * (computeSpring(timer) * 0.4f + 0.6f));
                break;
            case SPRING:
                batch.draw(game.springR, bounds.x, bounds.y, game.a.w(game.springR), game.a.h(game.springR) * (computeSpring(timer) * 0.6f + 0.4f));
                batch.draw(game.springTopR, bounds.x - 4, bounds.y + 10 + ((game.a.h(game.springR) * 0.6f) * computeSpring(timer)));
                break;
            case ROCKET:
                // The flame is shown only while the rocket carries the player.
                if (game.rocket == this) {
                    flame.setPosition(bounds.x + 28, bounds.y + 10);
                    flame.draw(batch, delta);
                }
                batch.draw(game.rocketR, bounds.x - 20, bounds.y - 28, game.a.w(game.rocketR), game.a.h(game.rocketR), game.a.w(game.rocketR), game.a.h(game.rocketR), 1, 1, rocketRot);
                break;
            case JUKEBOX:
                batch.draw(game.jukeboxR, bounds.x, bounds.y);
                break;
        }
    }

    // Elastic ease-out curve
    final float computeSpring(float time) {
        float f = 0;
        float s;
        float p = 0.3f;
        float a = 1;

        // The ends return exactly 0 and 1. With a fixed at 1, s is 0.3/(2π) × asin(1) = 0.075, a
        // quarter of the period p.
        if (time == 0) {
            f = 0;
        } else if (time == 1) {
            f = 1;
        } else {

            if (a < 1) {
                a = 1;
                s = p / 4;
            } else {
                s = p / (2 * MathUtils.PI) * (float) Math.asin(1 / a);
            }

            // For example, time 0.5 gives 2^-5 × sin(0.425 × 2π / 0.3), which is about 0.031 ×
            // 0.5, so f is about 1.016. The value overshoots 1 slightly and settles back.
            f = (a * (float) Math.pow(2, -10 * time) * (float) Math.sin((time - s) * (2 * MathUtils.PI) / p) + 1);
        }
        return f;
    }

}
