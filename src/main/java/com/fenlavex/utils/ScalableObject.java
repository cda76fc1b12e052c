/*
 * Draws a texture region that gently pulses. update advances an angle by speed times delta and
 * derives the horizontal scale from its cosine and the vertical scale from its sine. draw places
 * the region's bottom centre at the stored position, so the stretching grows from the base.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.fenlavex.bear.Game;

public class ScalableObject extends BaseClass {

    // --------------------------------------------------------------------------------------------/

    float deg, scaleX, scaleY, posX, posY, speed, scaleAmpY, scaleAmpX;

    // --------------------------------------------------------------------------------------------/

    public ScalableObject(Game game, float posX, float posY) {
        super(game);

        scaleX = scaleY = 1;

        this.posX = posX;
        this.posY = posY;

        speed = 100;
        scaleAmpY = 0.05f;
        // By default only the height pulses, by up to 5% either way, at 100 degrees per unit of
        // delta.
        scaleAmpX = 0;
    }

    // --------------------------------------------------------------------------------------------/

    public void setExtras(float speed, float scaleAmpX, float scaleAmpY) {
        this.scaleAmpX = scaleAmpX;
        this.scaleAmpY = scaleAmpY;
        this.speed = speed;
    }

    public void setX(float x) {
        posX = x;
    }

    public void setY(float y) {
        posY = y;
    }

    public void update(float delta) {
        deg += speed * delta;

        // With amplitudes 0 and 0.05, deg 90 gives scaleX 1 and scaleY 1.05, and deg 270 gives
        // scaleY 0.95.
        scaleX = 1 + MathUtils.cosDeg(deg) * scaleAmpX;
        scaleY = 1 + MathUtils.sinDeg(deg) * scaleAmpY;
    }

    public void draw(TextureRegion text) {
        b.draw(text,
            posX - a.w(text) / 2, posY,
            a.w(text) / 2, 0,
            a.w(text), a.h(text),
            scaleX, scaleY, 0
        );
    }

    // --------------------------------------------------------------------------------------------/

}
