/*
 * Renders 25 small textures circling a centre that is passed in on each call. Particles further
 * along the trail are fainter and smaller. render stores the centre, radius, scale and delta in
 * fields before looping, because each inner Particle reads those fields as it moves and draws.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;

public class ShopParticles extends BaseClass {

    // --------------------------------------------------------------------------------------------/

    class Particle {

        // ----------------------------------------------------------------------------------------/

        int index;

        float deg, sizeDeg, sizeMult, size;

        // ----------------------------------------------------------------------------------------/

        Particle(int index) {
            this.index = index;

            // size runs from 1 at index 0 down to 0.4 at index 24. It sets both opacity and draw
            // size, so later particles form a fading tail.
            size = (1 - (index * 0.025f));

            // Start angles step by 8 degrees, so the ring of particles covers 192 degrees.
            deg = (index * 8);

            sizeMult = MathUtils.random(0.5f, 1.5f);
        }

        // ----------------------------------------------------------------------------------------/

        void render() {
            // Every particle turns by the same 200 degrees per unit of delta, so the spacing
            // between them stays fixed.
            deg -= delta * 200;

            sizeDeg += delta * 200 * sizeMult;

            // The orbit radius is multiplied by g.iconPulse + 1, so a pulse of 0.2 gives 1.2 times
            // the radius.
            float posX = centerX + MathUtils.cosDeg(deg) * radius * (g.iconPulse + 1),
                    posY = centerY + MathUtils.sinDeg(deg) * radius * (g.iconPulse + 1);

            b.setColor(1, 1, 1, size);

            m.drawTexture(a.statsParticleR, posX, posY, 0.5f * size * scale, 0);

            b.setColor(Color.WHITE);
        }

        // ----------------------------------------------------------------------------------------/

    }

    // --------------------------------------------------------------------------------------------/

    public static final int PARTICLES = 25;

    float centerX, centerY, radius, scale;

    Array<Particle> particles;

    // --------------------------------------------------------------------------------------------/

    public ShopParticles(Game game) {
        super(game);

        particles = new Array<Particle>();

        for (int i = 0; i < PARTICLES; i++) {
            particles.add(new Particle(i));
        }
    }

    // --------------------------------------------------------------------------------------------/

    public void render(float delta, float centerX, float centerY, float radius, float scale) {
        // These fields must be set before the loop, because particles read them instead of taking
        // arguments.
        this.delta = delta;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        this.scale = scale;

        for (Particle p : particles) {
            p.render();
        }
    }

    // --------------------------------------------------------------------------------------------/

}
