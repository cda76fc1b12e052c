/*
 * Wraps one libGDX ParticleEffect loaded from the internal particles folder. It forwards position,
 * flip, update, draw and dispose to that effect, and setAlpha changes each emitter's opacity. A
 * caller builds it, optionally places it, then calls update and draw each frame and dispose when
 * finished.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.fenlavex.bear.Game;

public class Particle extends BaseClass {

    // --------------------------------------------------------------------------------------------/

    ParticleEffect effect;

    // --------------------------------------------------------------------------------------------/

    public Particle(Game game, String name) {
        super(game);

        effect = new ParticleEffect();
        // Both the effect file and its images are looked up inside the particles folder, so name
        // is a path relative to that folder.
        effect.load(Gdx.files.internal("particles/" + name), Gdx.files.internal("particles/"));
    }

    public Particle(Game game, String name, float posX, float posY) {
        super(game);

        effect = new ParticleEffect();
        effect.load(Gdx.files.internal("particles/" + name), Gdx.files.internal("particles/"));
        setPosition(posX, posY);
    }

    public void setAlpha(float a) {
        for (int i = 0; i < effect.getEmitters().size; i++) {
            ParticleEmitter e = effect.getEmitters().get(i);

            // Only the high end of each emitter's transparency range is set, and values below 0.1
            // become 0. So 0.05 gives 0, while 0.5 stays 0.5.
            e.getTransparency().setHigh(a < 0.1f ? 0 : a);
        }
    }

    public void setFlip(boolean x, boolean y) {
        effect.setFlip(x, y);
    }

    public void setPosition(float x, float y) {
        effect.setPosition(x, y);
    }

    public void dispose() {
        effect.dispose();
    }

    // --------------------------------------------------------------------------------------------/

    public void update(float delta) {
        effect.update(delta);
    }

    public void draw() {
        effect.draw(b);
    }

    // --------------------------------------------------------------------------------------------/

}
