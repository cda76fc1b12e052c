/*
 * Animates a skipping rope swung between two bot figures in the outdoor room. update turns a swing
 * angle at 180 degrees per second, unless stopRope pauses it, and then derives the rope's height
 * and vertical scale from that angle. drawRope and drawShadow render from those values, using the
 * player bounds and theme textures held by the shared Outdoor. The bots step through six animation
 * frames, and they step more slowly while the rope is paused.
 */
package com.fenlavex.rooms.outdoors;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.fenlavex.bear.Game;
import com.fenlavex.utils.BaseClass;

public class JumpingRope extends BaseClass {

    float degrees;
    float ropeStart;
    float ropeY;
    float ropeScale;
    float botTimer;
    int botFrame;
    Outdoor outdoor;
    Rectangle playerBounds;

    public JumpingRope(Game game, Outdoor outdoor) {
        super(game);
        this.outdoor = outdoor;
        this.playerBounds = outdoor.bounds;
        ropeStart = -1200;
    }

    /**
     * The rope can pause only while the angle is between 175 and 180 degrees, where cos is near -1
     * and ropeY is at its lowest, about 175. Inside that window it pauses if the player stands in
     * the span from ropeStart to end (-1200 to -767) below y 200, is outside that span, or is
     * riding the skateboard. A player inside the span at y 200 or higher lets the rope swing on.
     */
    boolean stopRope() {
        float end = ropeStart + 110 + 323;
        return (degrees > 175 && degrees < 180 &&
                ((playerBounds.x > ropeStart && playerBounds.x < end && playerBounds.y < 200)
                        || playerBounds.x <= ropeStart || playerBounds.x >= end || outdoor.onSkateboard));
    }

    void updateProperties() {
        // The rope rises and falls between 175 and 315.
        ropeY = 245 + MathUtils.cosDeg(degrees) * 70;
        if (degrees < 180) {
            ropeScale = Math.abs((1.5f) - (Math.abs(MathUtils.cosDeg(degrees))));
        } else {
            ropeScale = Math.abs(MathUtils.cosDeg(degrees) * 0.5f);
        }

        ropeScale = 0.7f * ropeScale + 0.3f;
    }

    public void update(float delta) {
        this.delta = delta;

        if (!stopRope()) {
            degrees += 180 * delta;
        }
        // On wrapping, the angle resets to exactly 0 rather than carrying the overshoot.
        if (degrees >= 360) {
            degrees = 0;
        }

        updateProperties();

        // stopRope is checked again after updateProperties, so the angle used here is the one just
        // updated. A paused rope advances the bots at 30% speed.
        botTimer += stopRope() ? delta * 0.3f : delta;
        if (botTimer > 0.01f) {
            botTimer = 0;
            botFrame++;
            if (botFrame > 5) {
                botFrame = 0;
            }
        }

    }


    void drawRope() {
        TextureRegion ropeR = outdoor.ropeR;
        TextureRegion botR = outdoor.skipBotR[outdoor.theme][botFrame];

        b.draw(ropeR, ropeStart + 114, ropeY, a.w(ropeR) / 2.0f, a.h(ropeR) / 2.0f, a.w(ropeR),
                a.h(ropeR), 1, ropeScale, 0);
        // The bots grow and shrink a little with the rope: a ropeScale of 0.3 gives 0.86.
        float blobScl = 0.8f + ropeScale * 0.2f;
        b.draw(botR, ropeStart + 55, ropeY - 20, a.w(botR) / 2.0f, a.h(botR) / 2.0f, a.w(botR),
                a.h(botR), blobScl, blobScl, 0);
        b.draw(botR, ropeStart + 350, ropeY - 20, a.w(botR) / 2.0f, a.h(botR) / 2.0f, a.w(botR),
                a.h(botR), blobScl, blobScl, 0);
    }

    void drawShadow() {
        TextureRegion ropeR = outdoor.ropeR;
        TextureRegion botR = outdoor.skipBotR[outdoor.theme][botFrame];

        // The shadows are drawn in translucent black, and the tint is reset to white afterwards so
        // later draws are not darkened.
        b.setColor(0, 0, 0, 0.2f);
        // The shadow's height scale is 0.3 + (1 - (ropeY - 175) / 140) * 0.4. A low rope (ropeY
        // 175) gives 0.7 and a high rope (315) gives 0.3. The shadow's y sways by ±27 around 160.
        b.draw(ropeR, ropeStart + 114, MathUtils.cosDeg(degrees + 90) * 90 * 0.3f + 160, a.w(ropeR) / 2.0f, a.h(ropeR) / 2.0f, a.w(ropeR),
                a.h(ropeR), 1, 0.3f + (1 - ((ropeY - 175) / (245 + 70 - 175))) * 0.4f, 0);
        //use cosDeg+90 to offset shadows
        b.draw(botR, ropeStart + 55, MathUtils.cosDeg(degrees + 90) * 90 * 0.3f + 130, a.w(botR) / 2.0f, a.h(botR) / 2.0f, a.w(botR),
                a.h(botR), 1, 0.3f + (1 - ((ropeY - 175) / (245 + 70 - 175))) * 0.4f, 0);
        // The bot shadows sway by the same ±27 as the rope shadow, but around 130.
        b.draw(botR, ropeStart + 350, MathUtils.cosDeg(degrees + 90) * 90 * 0.3f + 130, a.w(botR) / 2.0f, a.h(botR) / 2.0f, a.w(botR),
                a.h(botR), 1, 0.3f + (1 - ((ropeY - 175) / (245 + 70 - 175))) * 0.4f, 0);
        b.setColor(Color.WHITE);

    }


}
