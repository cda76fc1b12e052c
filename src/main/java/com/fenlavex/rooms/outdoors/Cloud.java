/*
 * Drifts a cloud rightward at 10 units per second times its own random speed factor. Once past x
 * 1892, it restarts at -2100 with a new height between 700 and 920 and a new alpha.
 */
package com.fenlavex.rooms.outdoors;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.fenlavex.bear.Game;
import com.fenlavex.utils.BaseClass;

public class Cloud extends BaseClass {
    Outdoor outdoor;

    Vector2 pos = new Vector2();
    float speedMult;

    int type;
    float alpha;

    static final float HALF_WIDTH = 100;

    public Cloud(Game game, Outdoor outdoor) {
        super(game);
        this.outdoor = outdoor;

        speedMult = MathUtils.random(0.6f, 1.4f);

        newCourse(true);
    }

    void newCourse(boolean initialization) {
        pos.y = MathUtils.random(700, 920);
        alpha = MathUtils.random(0.3f, 0.6f);

        // Only the first placement spreads clouds across the whole level, so the sky starts filled
        // rather than empty.
        if (initialization) pos.x = MathUtils.random(Outdoor.MIN_X, Outdoor.MAX_X);
        else pos.x = -2100;
    }

    void update(float delta) {
        this.delta = delta;

        pos.x += 10 * delta * speedMult;

        if (pos.x > 1892) newCourse(false);
    }

    void draw() {
        m.drawTexture(outdoor.cloudR[type], pos.x, pos.y, 1, 0);
    }
}
