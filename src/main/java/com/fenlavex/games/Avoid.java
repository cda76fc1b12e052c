/*
 * Runs a dodge minigame on a 3 by 3 grid: swipes slide the bear one cell through a short tween,
 * tractors cross the field along the grid lanes, and coins pop up on random cells. The constructor
 * builds the camera, the gesture detector, the grass particle pool and a transition, and load()
 * resets the round and queues assets that update() then polls each frame. Once assets are ready,
 * update() advances timers, tractors, coin pickup and the queued swipe, and draw() renders the
 * scene in layers. A tractor hit sets gameOver and starts the transition, whose listener calls
 * reset() to begin a new round.
 */
package com.fenlavex.games;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.ParticleEmitter;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;
import com.fenlavex.utils.Tweenable;

public class Avoid extends AppHandler {
    //Constants
    final static String folder = "avoid";
    /**
     * Game-space size used by the camera, the spawn lanes and the off-screen limits; all touch and
     * draw coordinates are in these units.
     */
    final static int WIDTH = 480, HEIGHT = 800;
    final static int MUSIC = 9;
    /**
     * Codes stored in queueSwipe for a swipe that arrives while the bear is still moving; -1 means
     * nothing is queued.
     */
    final static int Q_RIGHT = 0, Q_LEFT = 1, Q_UP = 2, Q_DOWN = 3;

    //Ints
    int queueSwipe;

    //Floats
    float instrAlpha, x, y;

    //Regions
    TextureRegion backgroundR, instructionsR, tractorR[] = new TextureRegion[3];

    //Booleans
    boolean instructions, isTouched, justTouched, moveRight, moveUp;

    //Vectors
    Vector2 pos = new Vector2();

    //Bounds
    Circle playCirc = new Circle(312, 245, 60), closeCirc = new Circle(168, 245, 60), exitCirc = new Circle(443, 660, 34),
            coinBounds = new Circle(0, 0, 20), playerBounds = new Circle(0, 0, 20);

    //Small Objects
    ParticleEffectPool grassPool;

    //Arrays
    Array<Tractor> tractors = new Array<Tractor>();

    //Gesture Detector
    GestureDetector.GestureAdapter gestureAdapter = new GestureDetector.GestureAdapter() {
        @Override
        public boolean fling(float velocityX, float velocityY, int button) {
            // Swipes are ignored while the instructions panel is up or the round is over.
            if (!gameOver && !instructions) {
                // Screen y grows downward, so dividing by the negated scale makes upward flings
                // positive, which matches the camera's y-up space.
                float vX = velocityX / Tools.Sx, vY = velocityY / -Tools.Sy, minSwipeSensitivity = 100;

                // Only the dominant axis counts, and it must pass 100 units per second; a fling of
                // (150, -80) becomes a right swipe, while (60, 40) is ignored.
                if (Math.abs(vX) > Math.abs(vY)) {
                    if (vX > minSwipeSensitivity) {
                        swipeHorizontal(true);
                    } else if (vX < -minSwipeSensitivity) {
                        swipeHorizontal(false);
                    }
                } else {
                    if (vY > minSwipeSensitivity) {
                        swipeVertically(true);
                    } else if (vY < -minSwipeSensitivity) {
                        swipeVertically(false);
                    }
                }
            }
            // Returning false leaves the fling unconsumed.
            return false;
        }
    };

    //Misc
    float delta;
    /**
     * spawnTractorT and coinT count down to the next tractor and the next coin; coinSize is the
     * coin's pop-in scale, from 0 to 1.
     */
    float spawnTractorT, coinT, coinSize, timeElapsed;

    //State
    boolean coinActive, gameOver;

    //Sound
    Sound sound;

    //LibGDX
    OrthographicCamera cam;
    ShapeRenderer debug;
    AssetManager manager;
    Transition transition;
    TransitionListener listener;

    //Tween Engine
    Tweenable horizontalTween, verticalTween;
    /**
     * The start cell of the current move and the cell it ends on; the bear counts as at rest only
     * when pos equals both targets.
     */
    float targetX, targetY, origX, origY;
    GestureDetector detector;
    boolean tweening;

    public Avoid(Game g) {
        super(g);
        cam = new OrthographicCamera();
        cam.setToOrtho(false, WIDTH, HEIGHT);
        debug = new ShapeRenderer();
        manager = new AssetManager();
        listener = new TransitionListener() {
            @Override
            public void transitionDone(int reference) {
                reset();
            }
        };
        // When the transition finishes, the listener resets the round, so a game over leads
        // straight into a fresh round.
        transition = new Transition(g);
        transition.setSpeed(0.7f);
        transition.setBlackoutDuration(0.6f);
        transition.setListener(listener);
        horizontalTween = new Tweenable();
        verticalTween = new Tweenable();
        detector = new GestureDetector(gestureAdapter);

        ParticleEffect grassE = new ParticleEffect();
        grassE.load(Gdx.files.internal("particles/froggerGrass"), Gdx.files.internal("particles"));
        // The pool keeps 5 grass effects at first and holds up to 15; each tractor takes one and
        // frees it when it leaves.
        grassPool = new ParticleEffectPool(grassE, 5, 15);
    }

    /**
     * The edge limits keep x inside three columns: from 240, a right swipe reaches 293, and at 293
     * (above 267) a further right swipe is blocked, so x stays in {187, 240, 293}.
     */
    void swipeHorizontal(boolean right) {
        // Busy or at the edge of the field: remember the swipe for later
        if (tweening || pos.x != targetX || pos.y != targetY || (right && pos.x > 267) ||
                (!right && pos.x < 212)) {
            queueSwipe = right ? Q_RIGHT : Q_LEFT;
            return;
        }

        g.playSound(a.swoshS, 0.5f);
        moveRight = right;
        origX = pos.x;
        origY = pos.y;
        // Both tween values go back to 0 so the other axis adds no offset, since update() builds
        // pos from origX/origY plus each tween value times its sign.
        verticalTween.setValue(0);
        horizontalTween.setValue(0);
        // The tween always runs from 0 to a positive 53 in 0.21 s, and moveRight gives the sign;
        // the COMPLETE callback clears tweening so the next swipe can start.
        Tween.to(horizontalTween, 0, 0.21f).ease(TweenEquations.easeInOutSine).target(53).setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                if (type == TweenCallback.COMPLETE) {
                    tweening = false;
                }
            }
        }).start(m.tweenManager);
        // Set after the tween starts, but it takes effect in the same frame; update() will not
        // replay a queued swipe until pos reaches this value.
        targetX = origX + (right ? 53 : -53);
        tweening = true;
    }

    void swipeVertically(boolean up) {
        // The limits 389 and 333 keep y in three rows: from 362, up gives 415 and down gives 309,
        // and any further step past these is blocked.
        if (tweening || pos.x != targetX || pos.y != targetY || (up && pos.y > 715 - 326) ||
                (!up && pos.y < 659 - 326)) {
            queueSwipe = up ? Q_UP : Q_DOWN;
            return;
        }

        g.playSound(a.swoshS, 0.5f);
        moveUp = up;
        origX = pos.x;
        origY = pos.y;
        horizontalTween.setValue(0);
        verticalTween.setValue(0);
        Tween.to(verticalTween, 0, 0.21f).ease(TweenEquations.easeInOutSine).target(53).setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                if (type == TweenCallback.COMPLETE) {
                    tweening = false;
                }
            }
        }).start(m.tweenManager);
        // Mirrors swipeHorizontal: moveUp gives the sign applied to verticalTween's 0 to 53 value.
        targetY = origY + (up ? 53 : -53);
        tweening = true;
    }

    void spawnCoin() {
        coinSize = 0;
        coinActive = true;
        // Picks one of 9 cells: x is 187 plus 0, 53.3 or 106.7, and y is 305, 361 or 417, which
        // sit close to the bear's grid.
        coinBounds.setPosition(MathUtils.random(2) * WIDTH / 9f + 187, MathUtils.random(2) * 56 + 305);
        // Both circles have radius 20, so a coin closer than 40 units to the bear is rerolled;
        // with the bear at (240, 362), the cell (240.3, 361) is rejected.
        while (Intersector.overlaps(playerBounds, coinBounds)) {
            coinBounds.setPosition(MathUtils.random(2) * WIDTH / 9f + 187, MathUtils.random(2) * 56 + 305);
        }
    }

    @Override
    public void update(float delta) {
        this.delta = delta;
        // Touch state is copied once per frame, so update and the instruction buttons all see the
        // same input.
        isTouched = g.m.isTouched;
        justTouched = g.m.justTouched;
        x = g.m.x;
        y = g.m.y;

        if (loadingAssets) {
            updateAssets();
        } else {

            if (!instructions && !gameOver) {
                timeElapsed += delta;

                // A new tractor comes every 0.8 to 1.1 s, counted only while a round is being
                // played.
                spawnTractorT -= delta;
                if (spawnTractorT < 0) {
                    spawnTractorT = MathUtils.random(0.8f, 1.1f);
                    tractors.add(new Tractor());
                }

                int index;
                // Walking backwards lets removeIndex drop finished tractors without skipping the
                // next one.
                for (index = tractors.size - 1; index >= 0; index--) {
                    Tractor tractor = tractors.get(index);
                    tractor.update();

                    if (!tractor.active) {
                        // The grass effect goes back to the pool before its tractor is dropped.
                        tractor.particle.free();
                        tractors.removeIndex(index);
                    }
                }

                coinT -= delta;
                // coinT only gates when a coin appears; once a coin is active it stays until it is
                // collected.
                if (coinT < 0 && !coinActive) {
                    spawnCoin();
                }
                if (coinActive && coinSize < 1) {
                    // Scale grows at 2 per second, so a new coin reaches full size in 0.5 s.
                    coinSize += delta * 2;
                    if (coinSize > 1)
                        coinSize = 1;
                }
                if (Intersector.overlaps(playerBounds, coinBounds) && coinActive) {
                    // After a pickup the next coin waits at least 1 s; the player gets 3 coins,
                    // and 3 flying coin sprites start from the pickup spot.
                    coinT = 1;
                    coinActive = false;
                    g.addCoins(3);
                    g.playSound(a.coinS);

                    for (index = 0; index < 3; index++) {
                        g.coinArray.add(new Coin(g, coinBounds.x, coinBounds.y, 1, true));
                    }
                }

                // Collision uses pos from the previous frame, since pos is recomputed at the end
                // of this block.
                playerBounds.setPosition(pos.x, pos.y);
                // A swipe is replayed only when the bear is at rest; if it is still blocked at an
                // edge, it queues itself again, and the reset to -1 below then drops it.
                if (queueSwipe > -1 && pos.x == targetX && pos.y == targetY) {
                    switch (queueSwipe) {
                        case Q_RIGHT:
                            swipeHorizontal(true);
                            break;
                        case Q_LEFT:
                            swipeHorizontal(false);
                            break;
                        case Q_UP:
                            swipeVertically(true);
                            break;
                        case Q_DOWN:
                            swipeVertically(false);
                            break;
                    }
                    queueSwipe = -1;
                }
                // Only the tween started last is non-zero, so the bear moves along a single axis;
                // halfway through a right move from 240, pos.x is about 266.5.
                pos.set(origX + horizontalTween.getValue() * (moveRight ? 1 : -1), origY + verticalTween.getValue() * (moveUp ? 1 : -1));
            }

            // The transition keeps running after game over, so the fade can finish and trigger
            // reset().
            transition.update(delta);

            // The exit button only responds once the instructions panel has been closed.
            if (justTouched && exitCirc.contains(x, y) && !instructions) {
                leave();
            }
            updateInstructions();
        }
    }

    @Override
    public void draw() {
        b.setProjectionMatrix(cam.combined);
        b.begin();
        // The background is drawn opaque, then blending is turned back on for the sprites.
        b.disableBlending();
        b.draw(backgroundR, 0, 0);
        b.enableBlending();

        // Layers from bottom to top: background, coin, tractor grass, bear, tractors, flying
        // coins, UI, then instructions.
        if (coinActive)
            m.drawTexture(a.coinR[0], coinBounds.x, coinBounds.y, false, false, coinSize, 0);

        for (Tractor tractor : tractors)
            tractor.drawGrass();
        g.bear.setSize(0.22f);
        // The bear sprite is drawn 24 units below pos so it sits on the cell centre used for
        // collisions.
        g.bear.draw(pos.x, pos.y - 24, delta);
        g.bear.moveEyesRandomly(delta);
        for (Tractor tractor : tractors)
            tractor.draw();

        g.renderFlyingCoins();

        drawDefaultUI();
        drawInstructions();
        b.end();

        // Drawn after b.end() because drawGameOver opens its own batch pass for the text after the
        // transition draws.
        drawGameOver();
    }

    private void drawDebug() {
        Gdx.gl.glEnable(GL20.GL_BLEND);
        debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
        debug.updateMatrices();
        debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
        debug.begin(ShapeRenderer.ShapeType.Filled);
        debug.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    void updateInstructions() {
        float instrAlphSpd = 2;
        // Alpha fades at 2 per second, so the panel takes 0.5 s to fade in or out.
        if (instructions && instrAlpha < 1) {
            instrAlpha += instrAlphSpd * delta;
            if (instrAlpha > 1)
                instrAlpha = 1;
        }

        if (!instructions && instrAlpha > 0) {
            instrAlpha -= instrAlphSpd * delta;
            if (instrAlpha < 0)
                instrAlpha = 0;
        }

        if (justTouched) {
            // Touches are ignored until the panel is almost fully visible, so its buttons cannot
            // be pressed while it fades in.
            if (instrAlpha < 0.95f)
                return;

            if (playCirc.contains(x, y)) {
                // Play only clears the flag; the panel then fades out and the exit button fades
                // in.
                instructions = false;
            } else if (closeCirc.contains(x, y)) {
                leave();
            }
        }
    }

    @Override
    public void leave() {
        g.appTransition.start(Game.APP_TO_MAIN); //return back
        // Clearing the input processor stops swipes from reaching this game after it hands control
        // back.
        Gdx.input.setInputProcessor(null);
    }

    private void gameOver() {
        gameOver = true;

        // Reference 0 is passed through to the listener, which resets the round whatever the
        // value.
        transition.start(0);
    }

    void reset() {
        coinT = 2;
        gameOver = false;
        tweening = false;
        coinActive = false;
        coinSize = 0;

        // Killing the running tweens stops a move that was in progress from carrying over into the
        // new round.
        m.tweenManager.killTarget(horizontalTween);
        m.tweenManager.killTarget(verticalTween);

        horizontalTween.setValue(0);
        verticalTween.setValue(0);

        // Starts in the centre cell, (240, 362).
        pos.set(240, 747 - 385);

        queueSwipe = -1;

        // Origin and target equal the start position, so the bear counts as at rest and the first
        // swipe can go through at once.
        origX = pos.x;
        targetX = pos.x;

        origY = pos.y;
        targetY = pos.y;

        timeElapsed = 0;

        tractors.clear();
    }

    @Override
    public void load() {
        g.app = this;
        // The input processor is set before assets load, but fling ignores swipes while the
        // instructions panel is up.
        g.m.setOrientation(true);
        Gdx.input.setInputProcessor(detector);
        // Each visit opens with the instructions panel already fully shown.
        instrAlpha = 1;
        instructions = true;

        reset();

        loadAssets();
    }

    private void loadAssets() {
        // While this flag is set, update() only polls the manager and draw-time state is not
        // touched.
        loadingAssets = true;

        Tools.setupLoadingScreen(g.bear);

        manager.load("music/music9.mp3", Music.class);
        manager.load("arcade/avoid/items.atlas", TextureAtlas.class);
    }

    private void updateAssets() {
        loadingProgress = manager.getProgress();

        // manager.update() loads a bit each frame and returns true once everything is loaded; only
        // then are the regions taken from the atlas.
        if (manager.update()) {
            a.setMusic(manager.get("music/music9.mp3", Music.class));

            TextureAtlas atlas = manager.get("arcade/avoid/items.atlas", TextureAtlas.class);
            backgroundR = atlas.findRegion("background");
            instructionsR = atlas.findRegion("instructions");
            // Fills the three tractor colour regions that Tractor.color indexes.
            Tools.loadArray(atlas, tractorR, "tractor");

            loadingAssets = false;
        }
    }

    @Override
    public void dispose() {
        Gdx.input.setInputProcessor(null);
        // Clearing the manager unloads the music and atlas it loaded.
        manager.clear();
    }

    private void drawGameOver() {
        transition.draw();

        if (gameOver) {
            b.begin();
            a.font.setColor(1, 1, 1, 1);
            a.font.getData().setScale(1);
            a.font.draw(b, "Game\nOver", 0, HEIGHT - 340, WIDTH, Align.center, true);
            b.end();
        }
    }

    void drawDefaultUI() {
        // The exit button is the inverse of the instructions alpha, so one fades in as the other
        // fades out.
        float al = 1 - instrAlpha;
        b.setColor(1, 1, 1, al);
        m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
        b.setColor(1, 1, 1, 1);

        g.drawCoins(-2, 165);
    }

    void drawInstructions() {
        if (instrAlpha == 0) return;
        b.setColor(1, 1, 1, instrAlpha);
        // Centred on x 245 at height 200, and scaled by its own alpha around its centre, so the
        // panel grows and shrinks as it fades.
        b.draw(instructionsR, 245 - a.w(instructionsR) / 2f, 200, a.w(instructionsR) / 2f, a.h(instructionsR) / 2f, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
        b.setColor(1, 1, 1, 1);
    }

    /**
     * A single crossing obstacle: it picks a random edge, lane and colour when built, then moves
     * in a straight line until it is 150 units beyond the far edge.
     */
    class Tractor {
        //Constants
        final static int RIGHT = 0, LEFT = 1, UP = 2, DOWN = 3;
        //Booleans
        boolean active;
        //Ints
        int direction, color, rotation;
        //Floats
        float speed, delay;
        //Bounds
        Circle bounds;
        //Particle Effect
        ParticleEffectPool.PooledEffect particle;

        Tractor() {
            bounds = new Circle();
            active = true;
            // The colour indexes tractorR, and the direction picks the edge it enters from.
            color = MathUtils.random(2);
            direction = MathUtils.random(3);
            // At 192 units per second, a tractor crossing from x -30 to the 630 cut-off takes
            // about 3.4 s.
            speed = 192;
            particle = grassPool.obtain();
            particle.reset();
            int i;
            for (i = 0; i < particle.getEmitters().size; i++) {
                ParticleEmitter emitter = particle.getEmitters().get(i);
                // Every emitter is tinted a flat grey, overriding the colours loaded with the
                // effect.
                emitter.getTint().setColors(new float[]{0.7f, 0.7f, 0.7f, 1});
            }
            switch (direction) {
                case RIGHT:
                    rotation = -90;
                    // Horizontal lanes are 305 plus 0, 53.3 or 106.7, and vertical lanes reuse the
                    // coin columns; tractors start 30 units off screen.
                    bounds.set(-30, 305 + MathUtils.random(2) * WIDTH / 9f, 20);
                    for (i = 0; i < particle.getEmitters().size; i++) {
                        ParticleEmitter emitter = particle.getEmitters().get(i);
                        // Grass is thrown at 150 to 210 degrees, against the direction of travel;
                        // each case sets the angle opposite its heading.
                        emitter.getAngle().setHigh(150, 210);
                    }
                    break;
                case LEFT:
                    rotation = 90;
                    bounds.set(WIDTH + 30, 305 + MathUtils.random(2) * WIDTH / 9f, 20);
                    for (i = 0; i < particle.getEmitters().size; i++) {
                        ParticleEmitter emitter = particle.getEmitters().get(i);
                        emitter.getAngle().setHigh(-30, 30);
                    }
                    break;
                // No rotation is set here, so an upward tractor keeps the default 0.
                case UP:
                    bounds.set(MathUtils.random(2) * WIDTH / 9f + 187, -30, 20);
                    for (i = 0; i < particle.getEmitters().size; i++) {
                        ParticleEmitter emitter = particle.getEmitters().get(i);
                        emitter.getAngle().setHigh(240, 300);
                    }
                    break;
                case DOWN:
                    rotation = 180;
                    bounds.set(MathUtils.random(2) * WIDTH / 9f + 187, HEIGHT + 30, 20);
                    for (i = 0; i < particle.getEmitters().size; i++) {
                        ParticleEmitter emitter = particle.getEmitters().get(i);
                        emitter.getAngle().setHigh(60, 120);
                    }
                    break;
            }
        }

        void update() {
            delay -= delta;
            // Nothing moves or collides until the delay counter is no longer positive.
            if (delay > 0) return;
            // The grass effect runs 1.5 times faster than game time.
            particle.update(delta * 1.5f);

            if (Intersector.overlaps(playerBounds, bounds)) {
                // A hit ends the round but does not stop this loop, so the other tractors still
                // update this frame.
                gameOver();
                g.playSound(a.ouchS, 1);
            }

            float off = 150;
            switch (direction) {
                case RIGHT:
                    bounds.x += delta * speed;
                    // Horizontal tractors put the grass 10 units behind and below their centre;
                    // vertical ones put it at the centre.
                    particle.setPosition(bounds.x - 10, bounds.y - 10);
                    if (bounds.x > WIDTH + off)
                        active = false;
                    break;
                case LEFT:
                    bounds.x -= delta * speed;
                    particle.setPosition(bounds.x + 10, bounds.y - 10);
                    if (bounds.x < -off)
                        active = false;
                    break;
                case UP:
                    bounds.y += delta * speed;
                    particle.setPosition(bounds.x, bounds.y);
                    if (bounds.y > HEIGHT + off)
                        active = false;
                    break;
                case DOWN:
                    bounds.y -= delta * speed;
                    particle.setPosition(bounds.x, bounds.y);
                    if (bounds.y < -off)
                        active = false;
                    break;
            }
        }

        void drawGrass() {
            // Called in a separate pass before the bear is drawn, so the grass always stays
            // underneath.
            particle.draw(b);
        }

        void draw() {
            // The rotation set in the constructor turns the sprite to face its direction of
            // travel.
            m.drawTexture(tractorR[color], bounds.x, bounds.y, false, false, 1, rotation);
        }
    }
}
