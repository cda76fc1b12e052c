/*
 * Moves a background bird horizontally with a sine bob and a four-frame flap. When it leaves the
 * span, it restarts at an edge with a new height and direction. Each bird gets its own random bob
 * amplitude and speed.
 */
package com.fenlavex.rooms.outdoors;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.fenlavex.bear.Game;
import com.fenlavex.utils.BaseClass;

public class Bird extends BaseClass {
    Outdoor outdoor;

    Vector2 pos = new Vector2();
    float deg;
    boolean movingRight;
    int frame;
    float timer;
    float amplMult;
    float speedMult;

    static final float HALF_WIDTH = 40;

    public Bird(Game game, Outdoor outdoor) {
        super(game);
        this.outdoor = outdoor;

        amplMult = MathUtils.random(0.5f, 1.5f);
        speedMult = MathUtils.random(0.6f, 1.4f);

        newCourse(true);
    }

    void newCourse(boolean initialization) {
        pos.y = MathUtils.random(333, 888);
        movingRight = MathUtils.randomBoolean();

        // Only the first course starts anywhere in the level. Later ones start at the edge
        // opposite the exit that update checks: -2040 when heading right, 1832 when heading left.
        if (initialization) pos.x = MathUtils.random(Outdoor.MIN_X, Outdoor.MAX_X);
        else if (movingRight) pos.x = -2040;
        else pos.x = 1832;
    }

    void update(float delta) {
        this.delta = delta;

        deg += speedMult * delta * 160;

        pos.x += speedMult * (100 * delta) * (movingRight ? 1 : -1);

        if (movingRight && pos.x > 1832 || !movingRight && pos.x < -2040)
            newCourse(false);

        timer += delta;
        if (timer > 0.08f) {
            timer = 0;
            frame++;
            if (frame > 3) frame = 0;
        }
    }

    void draw() {
        m.drawTexture(outdoor.birdR[outdoor.theme][frame], pos.x, pos.y + MathUtils.sinDeg(deg) * 25 * amplMult, !movingRight, false, 1, 0);
    }
}
