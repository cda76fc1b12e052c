/*
 * A tappable heap at one of three fixed spots, drawn with a wobbling squash and two orbiting
 * flies. The first tap inside its circle awards one coin, plays the coin sound, spawns a Coin and
 * starts shrinking scale. draw uses scale to shrink the sprite and fade the flies together.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.fenlavex.bear.Game;

public class Poop extends BaseClass {

    // --------------------------------------------------------------------------------------------/

    Circle bounds;

    int bugFrame;

    float deg, bugDeg, bugFrameT, mult, width, height;

    /**
     * index picks the spot, so it must be 0, 1 or 2.
     */
    final float posX[] = {57, 172, 442}, posY[] = {305, 156, 190};

    public float scale;
    public boolean inFront;

    public int index;

    boolean scaleDown;

    // --------------------------------------------------------------------------------------------/

    public Poop(Game game, int index) {
        super(game);

        scale = 1;

        bounds = new Circle();

        this.index = index;

        bounds.set(posX[index], posY[index], 40);

        width = a.w(a.poopR);
        height = a.h(a.poopR);

        mult = MathUtils.random(0.5f, 1.3f);

        bugDeg = MathUtils.random(360);

        // Spots with y at most 190 count as in front: index 1 (156) and index 2 (190) are, and
        // index 0 (305) is not.
        inFront = posY[index] <= 190;
    }

    // --------------------------------------------------------------------------------------------/

    public void update() {
        deg += g.delta * 100 * mult;

        bugFrameT += g.delta;

        // The fly frame alternates between 0 and 1 every 0.2 of accumulated g.delta.
        if (bugFrameT > 0.2f) {
            bugFrameT = 0;
            bugFrame++;

            if (bugFrame > 1) {
                bugFrame = 0;
            }
        }

        // scaleDown makes the reward one-time. Index 2 responds only while g.menu.open() is false.
        if (m.justTouched && bounds.contains(m.x, m.y) && !scaleDown && (index < 2 || !g.menu.open())) {
            scaleDown = true;
            g.addCoins(1);

            g.playSound(a.coinS);
            g.coinArray.add(new Coin(g, bounds.x, bounds.y));
        }

        if (scaleDown) {
            // Scale drops by 3 per unit of m.delta, so from 1 it reaches 0 after about 0.33 units
            // and is held there.
            scale -= m.delta * 3;

            if (scale < 0) {
                scale = 0;
            }
        }
    }

    // --------------------------------------------------------------------------------------------/

    public void draw(float xOffset) {

        //draw Shite
        b.draw(
                a.poopR,
                (bounds.x - width / 2) + xOffset,
                bounds.y - height / 2,
                width / 2,
                0,
                width,
                height,
                (MathUtils.sinDeg(-deg) * 0.02f + 1) * scale,
                (MathUtils.sinDeg(deg) * 0.05f + 1) * scale,
                0
        );

        //draw flies
        bugDeg += m.delta * 120;

        // Fly opacity follows scale, so the flies fade out as the heap shrinks.
        b.setColor(1, 1, 1, scale);

        // Each fly circles an ellipse with radii 15 by 10. The second fly uses slower, reversed
        // angle rates, so the two flies drift apart.
        b.draw(a.flyR[bugFrame], (bounds.x - 10) + MathUtils.cosDeg(bugDeg) * 15 + xOffset, (bounds.y + 5) + MathUtils.sinDeg(bugDeg) * 10);
        b.draw(a.flyR[bugFrame], (bounds.x - 5) + MathUtils.cosDeg(bugDeg * -0.4f) * 15 + xOffset, (bounds.y + 10) + MathUtils.sinDeg(bugDeg * -0.6f) * 10);

        b.setColor(Color.WHITE);
    }

    // --------------------------------------------------------------------------------------------/

}
