/*
 * Animated pickup with a hit circle of radius 25 at the spawn point. update advances a 20-frame
 * loop, and draw renders the current frame from game.a.coinR at the circle's x and y.
 */
package com.fenlavex.games.jump;

import com.badlogic.gdx.math.Circle;

public class Coin {

    Circle bounds = new Circle();

    Jump game;

    // Coin variables
    int coinF = 0;
    boolean golden;
    float coinTime;

    float delta;

    Coin(Jump _game, float x, float y, boolean _golden) {
        game = _game;
        golden = _golden;
        bounds.set(x, y, 25);
    }

    public void update(float _delta) {
        delta = _delta;
        updateAnimation();
    }

    public void updateAnimation() {
        coinTime += delta;
        // Frames advance every 0.04 s and coinF wraps from 19 to 0, so one full loop takes 0.8 s.
        // Time left over past the threshold is dropped when coinTime resets.
        if (coinTime >= 0.04f) {
            coinTime = 0;
            coinF += 1;
            if (coinF > 19) {
                coinF = 0;
            }
        }
    }

    public void draw() {
        game.m.drawTexture(game.a.coinR[coinF], bounds.x, bounds.y);
    }

}
