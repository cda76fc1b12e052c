/*
 * Runs a bee-swatting arcade game on a 480 by 800 portrait camera. load() resets state, shows the
 * instructions and queues assets, and update() polls updateAssets() until the AssetManager
 * finishes before any gameplay runs. After that, each frame fades the instructions, grows the stem
 * and then the flower center, spawns bees, and updates bees and leaves. A game-over starts a
 * transition whose listener calls reset() when it is done. draw() layers the background, plant,
 * leaves, bees and UI in one batch, then draws the transition and the game-over text.
 */
package com.fenlavex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.SkeletonData;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class Bees extends AppHandler {

    static final int WIDTH = 480;
    static final int HEIGHT = 800;
    /**
     * Track number spliced into the asset path in loadAssets and updateAssets, giving
     * music/music5.mp3.
     */
    static final int MUSIC = 5;
    static final boolean PORTRAIT = true;

    /**
     * Input snapshot copied from g.m at the start of update, so the inner Leaf and Bee classes
     * read the same frame's touch and position.
     */
    boolean isTouched, justTouched;
    float x, y, delta;

    AssetManager manager;
    float timePlayed;
    boolean gameOver;
    /**
     * Seconds left until the next bee spawns; reset() sets it to 1, so the first bee comes one
     * second after the flower center finishes growing.
     */
    float spawnBeeT;

    Array<Bee> bees;
    Random gen = new Random();

    Texture backgroundT, instructionsT;
    TextureRegion backgroundR, instructionsR, flowerR, flowerCenterR, flowerFallenR, potR, stemR;
    TextureAtlas atlas, beesA;
    SkeletonData beesD;
    OrthographicCamera cam;

    /**
     * Scale of the flower center from 0 to 1; it only grows once stemGrow reaches 160, and play
     * only starts once it reaches 1.
     */
    float centerSize;

    boolean instructions;
    /**
     * Fade level of the instructions from 0 to 1; drawDefaultUI uses its inverse for the exit
     * button.
     */
    float instrAlpha;
    Circle playCirc, closeCirc, exitCirc;

    /**
     * Called when the game-over transition finishes; it ignores the reference and restarts the
     * round in place.
     */
    TransitionListener listener = new TransitionListener() {
        @Override
        public void transitionDone(int reference) {
            reset();
        }
    };

    /**
     * Upward offset in pixels of the stem sprite, from 0 to 160.
     */
    float stemGrow;
    Array<Leaf> leaves;
    Sound bee_smackS;
    /**
     * Number of leaves that have fallen; ten ends the game, matching the ten leaves reset()
     * creates.
     */
    int leavesConsumed;

    Transition transition;

    ShapeRenderer debug;

    public Bees(Game game) {
        super(game);

        manager = new AssetManager();
        bees = new Array<Bee>();

        // Hit areas in camera coordinates; the exit circle is also where the exit button is drawn.
        exitCirc = new Circle(443, 632, 34);
        playCirc = new Circle(312, 245, 60);
        closeCirc = new Circle(168, 245, 60);

        leaves = new Array<Leaf>();

        cam = new OrthographicCamera();
        cam.setToOrtho(false, WIDTH, HEIGHT);

        debug = new ShapeRenderer();

        transition = new Transition(game);
        transition.setSpeed(0.7f);
        transition.setBlackoutDuration(0.6f);
        transition.setListener(listener);
    }

    /**
     * Fades at 2 per second, so a full fade in or out takes half a second. Taps are only accepted
     * at 0.95 or more, so the buttons do nothing while the panel is fading.
     */
    void updateInstructions() {
        float instrAlphSpd = 2;

        if (instructions && instrAlpha < 1) {
            instrAlpha += delta * instrAlphSpd;
            if (instrAlpha > 1) {
                instrAlpha = 1;
            }
        }
        if (!instructions && instrAlpha > 0) {
            instrAlpha -= delta * instrAlphSpd;
            if (instrAlpha < 0) {
                instrAlpha = 0;
            }
        }

        if (justTouched && instrAlpha >= 0.95f) {
            if (playCirc.contains(x, y)) {
                instructions = false;
            } else if (closeCirc.contains(x, y)) {
                leave();
            }
        }

    }

    @Override
    public void leave() {
        g.appTransition.start(Game.APP_TO_MAIN);
    }

    /**
     * Rebuilds the ten leaves and zeroes all progress; the instructions flag is left alone, so a
     * restart after game-over skips them.
     */
    void reset() {
        leaves.clear();
        for (int i = 0; i < 10; i++) {
            leaves.add(new Leaf(i));
        }

        stemGrow = 0;
        timePlayed = 0;

        gameOver = false;
        centerSize = 0;
        spawnBeeT = 1;
        bees.clear();
        leavesConsumed = 0;
    }

    @Override
    public void update(float delta) {
        this.delta = delta;
        isTouched = g.m.isTouched;
        justTouched = g.m.justTouched;
        x = g.m.x;
        y = g.m.y;

        // Until loading completes, nothing but asset polling runs, so the regions and skeleton
        // data used below are never read while null.
        if (loadingAssets) {
            updateAssets();
        } else {

            transition.update(delta);

            // The exit button is ignored while instructions are up, since it is faded out then.
            if (justTouched && exitCirc.contains(x, y) && !instructions) {
                leave();
            }

            updateInstructions();

            if (instructions) {

            } else {
                // The stem grows at 220 pixels per second, so it reaches 160 in about 0.73 s; the
                // center then takes 0.5 s at 2 per second.
                if (stemGrow < 160) {
                    stemGrow += 220 * delta;
                    if (stemGrow > 160) {
                        stemGrow = 160;
                    }
                } else {
                    if (centerSize < 1) {
                        centerSize += 2 * delta;
                        if (centerSize > 1) {
                            centerSize = 1;
                        }
                    } else {
                        timePlayed += delta;
                        spawnBeeT -= delta;
                        if (spawnBeeT < 0) {
                            bees.add(new Bee());
                            // The spawn gap shrinks with play time, with a floor of half a second:
                            // at 50 s it is 5 - 2 = 3 s, and it reaches 0.5 s at 112.5 s.
                            spawnBeeT = Math.max(5 - timePlayed / 25, 0.5f);
                        }

                        // Limits a tap to one bee. The loop runs from the end of the list, which
                        // holds the newest bees drawn last and on top, and going backwards keeps
                        // removeIndex from skipping entries.
                        boolean smackedBee = false;
                        for (int i = bees.size - 1; i >= 0; i--) {
                            Bee b = bees.get(i);
                            b.update();
                            if (justTouched && b.bounds.contains(x, y) && !smackedBee && !b.smacked && !gameOver) {
                                smackedBee = true;
                                b.smack();
                                // Radioactive bees give no coin; smack() ends the game for them
                                // instead.
                                if (!b.radioActive) {
                                    g.playSound(a.coinS);
                                    g.addCoins(1);
                                    g.coinArray.add(new Coin(g, b.bounds.x, b.bounds.y));
                                }
                            }
                            // Bees are dropped once they are below the screen or 100 pixels past
                            // the edge they fly toward (580 is WIDTH plus 100).
                            if (b.bounds.y < -100 || (b.fromRightSide && b.bounds.x < -100)
                                    || (!b.fromRightSide && b.bounds.x > 580)) {
                                bees.removeIndex(i);
                            }
                        }

                        for (int i = leaves.size - 1; i >= 0; i--) {
                            Leaf l = leaves.get(i);
                            l.update();
                            if (l.posY < -100) {
                                leaves.removeIndex(i);
                            }
                        }

                        // The gameOver flag keeps the transition from being restarted every frame
                        // after the tenth leaf falls.
                        if (leavesConsumed >= 10 && !gameOver) {
                            gameOver();
                        }
                    }
                }

            }

        }
    }

    private void gameOver() {
        gameOver = true;
        transition.start(0);
    }

    @Override
    public void load() {
        g.app = this;
        g.m.setOrientation(true);

        // Instructions start fully visible with no fade-in.
        instrAlpha = 1.0f;
        instructions = true;
        reset();

        loadAssets();
    }

    private void loadAssets() {
        loadingAssets = true;
        Tools.setupLoadingScreen(g.bear);

        manager.load("arcade/bees/items.atlas", TextureAtlas.class);
        manager.load("music/music" + MUSIC + ".mp3", Music.class);
        manager.load("arcade/bees/bee_smack.mp3", Sound.class);
        manager.load("arcade/bees/animation/skeleton.atlas", TextureAtlas.class);
    }

    private void updateAssets() {
        // Progress is read before update(), so the loading screen shows the fraction reached by
        // the previous frame.
        loadingProgress = manager.getProgress();
        if (manager.update()) {

            TextureAtlas atlas = manager.get("arcade/bees/items.atlas", TextureAtlas.class);
            backgroundR = atlas.findRegion("background");
            instructionsR = atlas.findRegion("instructions");
            flowerR = atlas.findRegion("flower");
            flowerCenterR = atlas.findRegion("flowerCenter");
            flowerFallenR = atlas.findRegion("flowerFallen");
            potR = atlas.findRegion("pot");
            stemR = atlas.findRegion("stem");

            TextureAtlas beesA = manager.get("arcade/bees/animation/skeleton.atlas", TextureAtlas.class);
            beesD = a.createSkeletonData(beesA, "arcade/bees/animation", 1.0f);

            a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));

            bee_smackS = manager.get("arcade/bees/bee_smack.mp3", Sound.class);

            loadingAssets = false;
        }
    }

    @Override
    public void dispose() {
        manager.clear();

    }

    @Override
    public void draw() {
        b.setProjectionMatrix(cam.combined);
        b.begin();

        // The background is drawn with blending off because it covers the whole screen opaquely.
        b.disableBlending();
        b.draw(backgroundR, 0, 0);
        b.enableBlending();

        // The stem rises from y 125 to 285 as stemGrow goes from 0 to 160.
        b.draw(stemR, 206, 125 + stemGrow);
        b.draw(potR, 130, 100);

        // Standing leaves are drawn before the center so it covers their bases; fallen leaves come
        // after it so they pass in front.
        for (Leaf l : leaves) {
            if (!l.fallen) {
                l.draw();
            }
        }

        m.drawTexture(flowerCenterR, 230, 466, false, false, centerSize, 0);

        for (Leaf l : leaves) {
            if (l.fallen) {
                l.draw();
            }
        }

        for (Bee bee : bees) {
            bee.draw();
        }

        drawDefaultUI();
        drawInstructions();
        g.renderFlyingCoins();
        b.end();

        // drawGameOver opens its own batch for the text, so it runs after this batch has ended.
        drawGameOver();
    }

    private void drawGameOver() {

        transition.draw();
        if (gameOver) {
            b.begin();
            a.font.setColor(1, 1, 1, 1);
            a.font.getData().setScale(1);
            a.font.draw(b, "Game\nOver", 0, 460, WIDTH, Align.center, true);
            b.end();
        }

    }

    private void drawDebug() {
        Gdx.gl.glEnable(GL20.GL_BLEND);

        debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
        debug.updateMatrices();

        debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
        debug.begin(ShapeType.Filled);
        debug.end();

        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    void drawDefaultUI() {
        // The exit button fades in as the instructions fade out.
        float al = 1 - instrAlpha;
        b.setColor(1, 1, 1, al);
        m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
        b.setColor(1, 1, 1, 1);
        g.drawCoins(-2, 165);
    }

    void drawInstructions() {
        if (instrAlpha != 0) {
            b.setColor(1, 1, 1, instrAlpha);
            // The instructions are also scaled by instrAlpha about their center, so they shrink
            // while fading.
            b.draw(instructionsR, 245 - a.w(instructionsR) / 2, 200, a.w(instructionsR) / 2,
                    a.h(instructionsR) / 2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
            b.setColor(1, 1, 1, 1);
        }
    }

    /**
     * A flower leaf placed on an ellipse around (205, 465) with radii 40 and 35, which falls and
     * spins once a bee has eaten it.
     */
    class Leaf {

        float angle, consumeT, deg, size;
        float posX, posY;
        float accY;
        boolean fallen, beingEaten;

        Leaf(int id) {
            // Ten leaves at 36 degree steps cover the full circle; leaf 0 sits at (245, 465) and
            // leaf 9 at 324 degrees.
            angle = id * 36;
            posX = 205 + MathUtils.cosDeg(angle) * 40;
            posY = 465 + MathUtils.sinDeg(angle) * 35;
        }

        void update() {
            if (fallen) {
                // Fall speed grows by 120 per second until it passes -300, and deg turns at 140
                // degrees per second to drive the sway in draw().
                if (accY > -300) {
                    accY -= delta * 60 * 2;
                }
                posY += delta * accY;
                deg += delta * 140;
            }
            // New leaves pop in from size 0 to full size in half a second.
            if (size < 1) {
                size += delta * 2;
                if (size > 1) {
                    size = 1;
                }
            }
        }

        void draw() {
            TextureRegion r = null;
            if (fallen) {
                r = flowerFallenR;
            } else {
                r = flowerR;
            }
            // Sideways sway scales with fall speed: 0 while standing and 80 pixels at -300. The
            // origin at the bottom center and angle - 90 make each leaf point outward from the
            // flower.
            b.draw(r, posX + MathUtils.sinDeg(deg) * (80 * -accY / 300), posY, a.w(r) / 2, 0, a.w(r),
                    a.h(r), size, size, angle - 90 + MathUtils.sinDeg(deg) * 30);
        }

        /**
         * Called once per frame by the bee eating this leaf. After more than one second of eating
         * it falls, and leavesConsumed rises only on that first fall.
         */
        public void consume() {
            consumeT += delta;

            if (consumeT > 1) {
                if (!fallen) {
                    fallen = true;
                    leavesConsumed++;
                }

            }

        }
    }

    /**
     * A bee flying in a straight line from just off one side. Normal bees stop at the flower to
     * eat one leaf and then fly on; radioactive ones cross the screen.
     */
    class Bee {

        Circle bounds;
        float targetX, targetY, speed, angle, startX, startY;
        boolean fromRightSide, radioActive, smacked, eaten;
        float accY;
        SpineObject spine;
        Leaf eatingLeaf;

        Bee() {
            bounds = new Circle();

            float w = 15;

            // One bee in five is radioactive.
            radioActive = MathUtils.randomBoolean(0.2f);
            // Speed is 60 plus 3 per second played, capped at 240 from 60 s on. At 20 s a normal
            // bee moves at 120 and a radioactive one at 180.
            float min = Math.min(240, 60 + timePlayed * 3);

            speed = (radioActive ? 1.5f : 1) * (min);

            fromRightSide = MathUtils.randomBoolean();

            // Radioactive bees aim past the far edge and never stop; normal bees aim within 15
            // pixels of the flower center.
            if (radioActive) {
                targetX = fromRightSide ? -100 : 580;
            } else {
                targetX = 228 + MathUtils.random(-w, w);
            }
            targetY = 465 + MathUtils.random(-w, w);

            // Bees spawn 100 pixels outside the left or right edge, at a random height from 100 to
            // 600.
            startX = bounds.x = fromRightSide ? 580 : -100;
            startY = bounds.y = MathUtils.random(100, 600);

            spine = new SpineObject(g, beesD, "fly", 0, radioActive ? "Radio" : "Normal");
            spine.setFlipX(!fromRightSide);

            // update() uses this heading as degrees through cosDeg and sinDeg; the sprite rotation
            // is mirrored to match the flip.
            angle = Tools.getAngle(startX, startY, targetX, targetY);
            spine.setRotation(fromRightSide ? angle - 180 : -angle);

            bounds.radius = 40;
        }

        /**
         * Releases any claimed leaf so another bee can take it; that leaf keeps its consumeT, so
         * the next bee only needs the remaining time.
         */
        public void smack() {
            if (radioActive) {
                gameOver();
            }

            if (eatingLeaf != null) {
                eatingLeaf.beingEaten = false;
                eatingLeaf = null;
            }
            g.playSound(bee_smackS, 1);
            smacked = true;
            spine.setAnimation("hit", false);

            spine.setRotation(0);
        }

        void update() {
            // A smacked bee drops with speed growing by 600 per second until it passes -700, until
            // it is removed below the screen.
            if (smacked) {
                if (accY > -700) {
                    accY -= delta * 60 * 10;
                }
                bounds.y += delta * accY;
            } else {
                // Within 4 pixels of the target, the bee claims the first standing, unclaimed leaf
                // in list order. If none is free it hovers there; once its leaf falls, eaten sends
                // it onward along the same heading.
                if (!eaten && !radioActive && Tools.dst(bounds.x, bounds.y, targetX, targetY) < 4) {

                    if (eatingLeaf == null) {
                        for (int i = 0; i < leaves.size; i++) {
                            Leaf l = leaves.get(i);
                            if (!l.beingEaten && !l.fallen) {
                                eatingLeaf = l;
                                eatingLeaf.beingEaten = true;
                                break;
                            }
                        }
                    } else {
                        eatingLeaf.consume();
                        if (eatingLeaf.fallen) {
                            eatingLeaf = null;
                            eaten = true;
                        }
                    }

                } else {
                    bounds.x += delta * speed * MathUtils.cosDeg(angle);
                    bounds.y += delta * speed * MathUtils.sinDeg(angle);
                }
            }

            spine.setPosition(bounds.x, bounds.y);
        }

        void draw() {

            // Passing 0 freezes the animation while the bee is eating.
            spine.render(eatingLeaf != null ? 0 : delta);

        }

    }

}
