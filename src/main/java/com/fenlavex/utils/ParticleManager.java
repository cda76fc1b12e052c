/*
 * Loads one particle effect from the internal particles folder as a template and builds a
 * ParticleEffectPool from it. The list of Particle objects starts empty.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;

public class ParticleManager extends BaseClass {

    // --------------------------------------------------------------------------------------------/

    Array<Particle> particles;

    ParticleEffectPool fxPool;

    // --------------------------------------------------------------------------------------------/

    public ParticleManager(Game game, String name, int maxCapacity) {
        super(game);

        particles = new Array<Particle>();

        ParticleEffect fx = new ParticleEffect();
        fx.load(Gdx.files.internal("particles/" + name), Gdx.files.internal("particles"));

        // The pool starts with room for 5 effects and keeps at most maxCapacity freed ones.
        // Effects taken from it are created from the fx template.
        fxPool = new ParticleEffectPool(fx, 5, maxCapacity);
    }

    // --------------------------------------------------------------------------------------------/

    public void update(float delta) {
        for (int i = particles.size - 1; i >= 0; i--) {
            Particle particle = particles.get(i);
        }
    }

    // --------------------------------------------------------------------------------------------/

}
