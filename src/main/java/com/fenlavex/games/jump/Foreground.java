/*
 * Scrolling scenery made of one side decoration, two staggered foreground items, a star field and
 * falling snow. reset scatters everything above the screen, with x in 0 to 480 and y starting at
 * 1024 or higher. update scrolls the side item and the foreground items by game.vDelta times
 * per-layer speed factors and recycles each one once it is wholly below zero. Stars and snow are
 * moved and recycled inside drawStars and drawSnow themselves, so they only advance while those
 * draw methods are called. Recycled variants are picked from game.bkLow and game.backgroundY.
 */
package com.fenlavex.games.jump;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.MathUtils;

import java.util.Random;

public class Foreground {

    Random gen = new Random();

    private float delta;

    Jump game;
    SpriteBatch batch;

    int sideItem = -1;
    boolean sideFlipped;
    float sideItemY;

    protected static final int MAX_STARS = 50;
    protected static final int MAX_SNOW = 70;
    float foregroundY, foreground1Y;
    int[] fgItem = new int[2];
    float[] fgX = new float[2];

    float[] starX = new float[MAX_STARS];
    float[] starY = new float[MAX_STARS];
    float[] starSize = new float[MAX_STARS];

    float[] snowX = new float[MAX_SNOW];
    float[] snowY = new float[MAX_SNOW];
    float[] snowSize = new float[MAX_SNOW];
    float[] snowDeg = new float[MAX_SNOW];

    Foreground(Jump _game) {
        game = _game;
        batch = game.b;
        reset();
    }

    // Reset the foreground

    void reset() {

        sideItem = MathUtils.random(0, 1);
        sideFlipped = gen.nextBoolean();
        // The side item starts between 1024 and 1324, so it scrolls in from above.
        sideItemY = 1024 + gen.nextFloat() * 300;

        for (int i = 0; i < MAX_STARS; i++) {
            starX[i] = gen.nextFloat() * 480;
            starY[i] = gen.nextFloat() * 1024 + 1024;

            // About 30% of stars get the wider size range of 0.05 to 0.65; the rest get 0.05 to
            // 0.35.
            if (gen.nextFloat() < 0.3) {
                starSize[i] = gen.nextFloat() * 0.6f + 0.05f;
            } else {
                starSize[i] = gen.nextFloat() * 0.3f + 0.05f;
            }
        }

        for (int i = 0; i < MAX_SNOW; i++) {
            snowX[i] = gen.nextFloat() * 480;
            snowY[i] = gen.nextFloat() * 1024 + 1024;
            snowDeg[i] = gen.nextFloat() * 360;
            snowSize[i] = gen.nextFloat() * 0.4f + 0.2f;
        }

        foregroundY = 150 + gen.nextFloat() * 500;
        // The second item is placed 500 to 1000 above the first, keeping the two staggered.
        foreground1Y = foregroundY + 500 + gen.nextFloat() * 500;
        fgItem[1] = fgItem[0] = 0;
        for (int i = 0; i < 2; i++) {
            setForegroundX(i);
        }
    }

    // Foreground methods

    void update(float _delta) {
        delta = _delta;

        sideItemY -= game.vDelta * game.SIDE_SPD;
        // The side item is recycled once its whole height is below zero. A sideItem of -1 fails
        // the first test, so once hidden it stays hidden until reset.
        if (sideItem >= 0 && sideItemY < -game.a.h(game.sideItemR[sideItem])) {
            // bkLow 0 picks variant 0 or 1, and bkLow 1 or a backgroundY below -600 picks 2 or 3.
            // Any other case hides the side item.
            if (game.bkLow == 0) {
                sideItem = MathUtils.random(0, 1);
            } else if (game.bkLow == 1 || game.backgroundY < -600) {
                sideItem = MathUtils.random(2, 3);
            } else {
                sideItem = -1;
            }
            // The gap is added rather than assigned, so the overshoot below zero carries into the
            // new gap of 1024 to 1824.
            sideItemY += 1024 + gen.nextFloat() * 800;
            sideFlipped = gen.nextBoolean();
        }

        foregroundY -= game.vDelta * game.FG_SPD;
        foreground1Y -= game.vDelta * game.FG_SPD;

        // Each foreground item is re-placed 800 to 1300 above the other one, so the two leapfrog.
        // An item set to -1 is no longer recycled.
        if (fgItem[0] >= 0 && foregroundY < -game.a.h(game.bkItemR[fgItem[0]])) {
            foregroundY = foreground1Y + 800 + gen.nextFloat() * 500;

            if (game.bkLow == 0) {
                fgItem[0] = 0;
            } else if (game.bkLow == 1 || game.backgroundY < -600) {
                fgItem[0] = 1;
            } else {
                fgItem[0] = -1;
            }

            setForegroundX(0);
        }

        if (fgItem[1] >= 0 && foreground1Y < -game.a.h(game.bkItemR[fgItem[1]])) {
            foreground1Y = foregroundY + 800 + gen.nextFloat() * 500;
            if (game.bkLow == 0) {
                fgItem[1] = 0;
            } else if (game.bkLow == 1 || game.backgroundY < -600) {
                fgItem[1] = 1;
            } else {
                fgItem[1] = -1;
            }

            setForegroundX(1);
        }
    }

    public void drawSnow() {
        if (!game.moyIdle) {
            for (int i = 0; i < MAX_SNOW; i++) {
                // Snow sways sideways by a cosine of up to 30 units. Scaling pivots on the
                // sprite's centre.
                batch.draw(game.snowR, snowX[i] + MathUtils.cosDeg(snowDeg[i]) * 30, snowY[i], game.a.w(game.snowR) / 2, game.a.h(game.snowR) / 2, game.a.w(game.snowR), game.a.h(game.snowR), snowSize[i], snowSize[i], 0);
                // Snow falls with the scroll plus a steady 100 units per second, so it keeps
                // moving even when vDelta is zero.
                snowY[i] -= game.vDelta + delta * 100;
                snowDeg[i] += delta * 60;
                // Once fully below zero, a flake moves up by 1024 and gets a new phase, x and
                // size.
                if (snowY[i] < -game.a.h(game.snowR) * snowSize[i]) {
                    snowY[i] += 1024;
                    snowDeg[i] = gen.nextFloat() * 360;
                    snowX[i] = gen.nextFloat() * 480;
                    snowSize[i] = gen.nextFloat() * 0.4f + 0.2f;
                }
            }
        }
    }

    public void drawStars() {
        if (game.bkHigh >= 2) {
            for (int i = 0; i < MAX_STARS; i++) {
                batch.draw(game.starR, starX[i], starY[i], game.a.w(game.starR) / 2, game.a.h(game.starR) / 2, game.a.w(game.starR), game.a.h(game.starR), starSize[i], starSize[i], 0);
                // Stars scroll at 60% of the BK_SPD rate.
                starY[i] -= game.vDelta * game.BK_SPD * 0.6f;
                if (starY[i] < -game.a.h(game.starR) * starSize[i]) {
                    starY[i] += 1024;
                    starX[i] = gen.nextFloat() * 480;

                    // Respawned stars use a minimum size of 0.1, while reset uses 0.05.
                    if (gen.nextFloat() < 0.3) {
                        starSize[i] = gen.nextFloat() * 0.6f + 0.1f;
                    } else {
                        starSize[i] = gen.nextFloat() * 0.3f + 0.1f;
                    }
                }
            }
        }
    }

    void setForegroundX(int i) {
        // MathUtils.random(int, int) includes both ends, so the offset is a whole number from -150
        // to 150.
        fgX[i] = MathUtils.random(-150, 150);
    }

    void drawSideItem() {
        if (sideItem >= 0) {
            // Unflipped, the item is drawn at x -2. The flipped copy is drawn at x 482 with a
            // negative width, which mirrors it so it extends left from the right edge.
            if (!sideFlipped) {
                batch.draw(game.sideItemR[sideItem], -2, sideItemY);
            } else {
                batch.draw(game.sideItemR[sideItem], 482, sideItemY, -game.a.w(game.sideItemR[sideItem]), game.a.h(game.sideItemR[sideItem]));
            }
        }
    }

    void draw() {
        // An item is skipped when it is disabled (-1) or already wholly below zero.
        if (fgItem[0] >= 0 && foregroundY > -game.a.h(game.bkItemR[fgItem[0]])) {
            game.m.drawTexture(game.bkItemR[fgItem[0]], fgX[0], foregroundY);
        }

        if (fgItem[1] >= 0 && foreground1Y > -game.a.h(game.bkItemR[fgItem[1]])) {
            game.m.drawTexture(game.bkItemR[fgItem[1]], fgX[1], foreground1Y);
        }
    }

}
