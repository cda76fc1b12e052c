/*
 * Shakes an orthographic camera around a fixed centre at (240, 400). rumbleScreen starts a shake,
 * and update, called each frame, jitters the camera with shrinking strength until the time runs
 * out, then re-centres it once.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.graphics.OrthographicCamera;

import java.util.Random;

public class ScreenShaker {

    // --------------------------------------------------------------------------------------------/

    private Random gen;

    private OrthographicCamera cam;

    private float rumbleT, totalRumbleT, rumblePower;

    private boolean resetScreen;

    // --------------------------------------------------------------------------------------------/

    public ScreenShaker(OrthographicCamera camera) {
        gen = new Random();

        cam = camera;
    }

    // --------------------------------------------------------------------------------------------/

    public void update(float delta) {
        if (rumbleT > 0) {
            // Strength falls linearly with the remaining time. With power 10 and half the time
            // left, each axis moves by a random amount in [-5, 5).
            float currentRumblePower = rumblePower * (rumbleT / totalRumbleT),
                    rumbleX = 240 + (gen.nextFloat() - 0.5f) * 2 * currentRumblePower,
                    rumbleY = 400 + (gen.nextFloat() - 0.5f) * 2 * currentRumblePower;

            // Casting to int keeps the camera on whole pixels.
            cam.position.x = (int) rumbleX;
            cam.position.y = (int) rumbleY;

            cam.update();

            rumbleT -= delta;

            if (rumbleT <= 0) {
                // This flag makes the next update restore the centre once, not every frame.
                resetScreen = true;
            }
        } else if (resetScreen) {
            resetScreen = false;

            cam.position.x = 240;
            cam.position.y = 400;

            cam.update();
        }
    }

    public void rumbleScreen(float time, float pixelOffset) {
        // A request replaces the current shake only if it is at least as long as the time
        // remaining. Asking for 0.3 with 0.5 left is ignored.
        if (!(time < rumbleT)) {
            rumblePower = pixelOffset;
            totalRumbleT = time;
            rumbleT = time;
        }
    }

    // --------------------------------------------------------------------------------------------/

}
