/*
 * Enemies of six kinds, each a Spine skeleton playing a looping "animation" track plus a hit
 * circle. The constructor sets the circle and skeleton offsets per type from the spawn x and y.
 * Cannons and catapults listen for the animation's "fire" event and add a Particle to
 * game.particleArray. update and draw keep circle and skeleton in step: the gingerman's circle
 * follows its Body bone horizontally, and the ball's circle moves to its Eyes bone. The gingerman
 * and snowman skeletons take their y from the circle. draw also advances, applies and renders the
 * animation, so enemies only animate while draw is called.
 */
package com.fenlavex.games.jump;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.esotericsoftware.spine.AnimationState;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.Skeleton;

import java.util.Random;

public class Monster {

    // Basic
    protected static final int BALL = 0;
    protected static final int GINGERMAN = 1;
    protected static final int SNOWMAN = 2;
    protected static final int TREE = 3;
    protected static final int CANNON = 4;
    protected static final int CATAPULT = 5;

    boolean rocketActive;
    private int type;
    private float timer;

    boolean timerActive;

    Circle bounds = new Circle();

    Random gen = new Random();

    Jump game;
    SpriteBatch batch;

    private float delta;

    // Spine stuff
    Skeleton skel;
    AnimationState anim;

    // Gingerman flame stuff
    ParticleEffect flame, flame2;

    Monster(Jump _game, float x, float y, int _type) {
        game = _game;
        type = _type;
        batch = game.b;

        switch (type) {
            case BALL:
                // The circle centre sits 40 right of and 56 above the spawn point, with radius 35.
                // The skeleton root is at x+40, y+20.
                bounds.set(x + 40, y + 20 + 36, 35);

                skel = new Skeleton(game.ballData);

                // Each ball gets the blue or red skin with equal chance. setSlotsToSetupPose then
                // makes the slots show that skin's attachments.
                if (gen.nextBoolean()) {
                    skel.setSkin("Blue");
                } else {
                    skel.setSkin("Red");
                }

                skel.setSlotsToSetupPose();

                skel.setX(x + 40);
                skel.setY(y + 20);
                // World transforms are computed here because draw reads the Eyes bone's world
                // position before updating the skeleton.
                skel.updateWorldTransform();

                anim = new AnimationState(game.ballAnimData);
                anim.setAnimation(0, "animation", true);
                break;
            case GINGERMAN:

                bounds.set(x + 40, y + 20 + 35, 30);

                skel = new Skeleton(game.gingermanData);

                skel.setX(x + 40);
                skel.setY(y + 20);

                anim = new AnimationState(game.gingerAnimData);
                anim.setAnimation(0, "animation", true);

                // Two separate flames are each loaded from file, one per side of the body.
                flame = new ParticleEffect();
                flame.load(Gdx.files.internal("arcade/jump/data/gingerFlame"), Gdx.files.internal("arcade/jump/data"));
                flame2 = new ParticleEffect();
                flame2.load(Gdx.files.internal("arcade/jump/data/gingerFlame"), Gdx.files.internal("arcade/jump/data"));
                break;
            case SNOWMAN:

                bounds.set(x + 40, y + 20 + 34, 26);

                skel = new Skeleton(game.snowmanData);

                skel.setX(x + 40);
                skel.setY(y + 20);

                anim = new AnimationState(game.snowmanAnimData);
                anim.setAnimation(0, "animation", true);
                break;
            case TREE:

                bounds.set(x + 40, 15 + y + 56, 36);

                skel = new Skeleton(game.treeData);

                skel.setX(x + 40);
                skel.setY(15 + y);

                anim = new AnimationState(game.treeAnimData);
                anim.setAnimation(0, "animation", true);
                break;
            case CANNON:
                bounds.set(x + 40, y + 18 + 24, 24);

                skel = new Skeleton(game.cannonData);

                skel.setX(x + 40);
                skel.setY(y + 18);

                anim = new AnimationState(game.cannonAnimData);
                anim.setAnimation(0, "animation", true);

                // Only the event callback acts: each "fire" event keyed in the animation spawns a
                // projectile.
                anim.addListener(new AnimationState.AnimationStateAdapter() {
                    @Override
                    public void start(AnimationState.TrackEntry entry) {

                    }

                    @Override
                    public void end(AnimationState.TrackEntry entry) {

                    }

                    @Override
                    public void complete(AnimationState.TrackEntry entry) {

                    }

                    @Override
                    public void event(AnimationState.TrackEntry entry, Event event) {
                        if (event.getData().getName().equals("fire")) {
                            shootParticle();
                        }
                    }
                });
                break;
            case CATAPULT:
                bounds.set(x + 40, y + 18 + 24, 24);

                skel = new Skeleton(game.catapultData);

                skel.setX(x + 40);
                skel.setY(y + 18);

                // The catapult skeleton is mirrored horizontally.
                skel.setFlipX(true);

                anim = new AnimationState(game.catapultAnimData);
                anim.setAnimation(0, "animation", true);

                anim.addListener(new AnimationState.AnimationStateAdapter() {
                    @Override
                    public void start(AnimationState.TrackEntry entry) {

                    }

                    @Override
                    public void end(AnimationState.TrackEntry entry) {

                    }

                    @Override
                    public void complete(AnimationState.TrackEntry entry) {

                    }

                    @Override
                    public void event(AnimationState.TrackEntry entry, Event event) {
                        if (event.getData().getName().equals("fire")) {
                            shootParticle();
                        }
                    }
                });
                break;
        }
    }

    // Monster methods

    void shootParticle() {
        if (type == CANNON) {
            // Projectiles spawn relative to the skeleton root: cannon shots at +40, +15 and
            // catapult shots at +20, +42.
            game.particleArray.add(new Particle(game, skel.getX() + 40, skel.getY() + 15, Particle.CANNON));
        } else if (type == CATAPULT) {
            game.particleArray.add(new Particle(game, skel.getX() + 20, skel.getY() + 42, Particle.CATAPULT));
        }
    }

    public void update(float _delta) {
        delta = _delta;

        if (type == GINGERMAN) {
            // The Body bone's local x plus the root x places the circle horizontally, so the hit
            // area follows the animated sway.
            bounds.setX(skel.findBone("Body").getX() + skel.getX());
        }
    }

    public void draw() {
        if (type == GINGERMAN) {
            skel.setY(bounds.y);
            // The flames sit 8 units either side of the body and 10 above the root.
            flame.setPosition(skel.findBone("Body").getX() + skel.getX() + 8, skel.getY() + 10);
            flame.draw(batch, delta);
            flame2.setPosition(skel.findBone("Body").getX() + skel.getX() - 8, skel.getY() + 10);
            flame2.draw(batch, delta);
        } else if (type == SNOWMAN) {
            skel.setY(bounds.y - 19);
        } else if (type == BALL) {
            // The ball's circle takes the Eyes bone's world position from the previous transform,
            // since the skeleton is updated later in this method.
            bounds.x = skel.findBone("Eyes").getWorldX();
            bounds.y = skel.findBone("Eyes").getWorldY();
        }

        // Cannon animates at double speed
        if (type == CANNON) {
            anim.update(delta * 2);
        } else {
            anim.update(delta);
        }

        // The animation must be applied and the world transform updated before rendering, so bones
        // show this frame's pose.
        anim.apply(skel);
        skel.updateWorldTransform();
        game.renderer.draw(batch, skel);
    }

    // Each gingerman loads its own flame textures, so they are disposed with it.
    void destroy() {
        // flame is set only for gingerman, and flame2 is always created with it, so one check
        // covers both.
        if (flame != null) {
            flame.dispose();
            flame2.dispose();
        }
    }

    public void drawDebug(ShapeRenderer debug) {
        // Draws the hit circle outline. The caller must already have begun the ShapeRenderer.
        debug.circle(bounds.x, bounds.y, bounds.radius);
    }
}
