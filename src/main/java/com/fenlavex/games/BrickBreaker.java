/*
 * A breakout-style arcade game: bricks are laid out in a 10 by 20 grid using one of eleven random
 * patterns, and balls bounce off the walls, the paddle and the bricks, while broken bricks drop
 * coins or power-ups. load() resets the play state and queues assets, and update() only polls the
 * AssetManager until loading finishes. After that, each frame steers the paddle, fires cannon
 * shots, and advances balls, projectiles, items, wall flashes and bricks in that order, removing
 * inactive entries by walking each Array backwards. The inner classes read the outer delta, arrays
 * and texture regions, so update() must store delta before any of them run. Losing every ball
 * starts a transition whose listener calls reset(); clearing every brick calls reset() at once.
 */
package com.fenlavex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class BrickBreaker extends AppHandler {

    final static String folder = "brickBreaker";
    final static int MUSIC = 5;
    final static int WIDTH = 480, HEIGHT = 800;

    final static float BOUNCE_VOL = 0.9f;
    protected static final float PADDLE_W = 100;
    protected static final float PADDLE_H = 15;

    protected static final float BRICK_H_GAP = 13;
    protected static final float BRICK_H = 12;
    protected static final float BRICK_W_GAP = 43;
    protected static final float BRICK_W = 42;

    protected static final float BALL_R = 7;
    /**
     * Horizontal centre of the paddle, used by both steering and drawing; paddleRect is rebuilt
     * from it whenever it changes.
     */
    float paddleX = WIDTH / 2;
    /**
     * Touches only steer the paddle inside the bottom 300 units (800 * 0.375) of the 480x800
     * world.
     */
    Rectangle paddleAreaRect = new Rectangle(0, 0, WIDTH, HEIGHT * 0.375f);
    /**
     * Collision box for the paddle, with its bottom edge fixed at y 72.5, so its top is at 87.5.
     * The drawn sprite is centred on y 80, the box's middle.
     */
    Rectangle paddleRect = new Rectangle(paddleX - PADDLE_W / 2f, 72.5f, PADDLE_W, PADDLE_H);

    /**
     * cannonTimer is the remaining fire power-up time in seconds, and cannonCD counts down to the
     * next shot while that time is positive.
     */
    float cannonTimer, cannonCD;

    boolean justTouched, isTouched;
    float delta;

    float x, y;

    TextureRegion backgroundR, paddleR, instructionsR, brickHealth2R, ballR, flashHorizontalR, flashVerticalR, powerUpBallR, powerUpFireR, brickHealth1R, projectileR;
    TextureRegion[] brickR = new TextureRegion[7];

    /**
     * Touch targets in world units: the play and close buttons on the instruction card, and the
     * exit button in the top-right corner.
     */
    Circle playCirc = new Circle(WIDTH / 2f + 72, 245, 60), closeCirc = new Circle(WIDTH / 2f - 72, 245, 60), exitCirc = new Circle(WIDTH - 30, HEIGHT - 130, 35);

    Array<Ball> ballArray = new Array<Ball>();
    Array<Brick> brickArray = new Array<Brick>();
    Array<Item> items = new Array<Item>();
    Array<WallFlash> flashArray = new Array<WallFlash>();
    Array<Projectile> projectiles = new Array<Projectile>();

    boolean gameOver, gameStarted;

    float instrAlpha;
    boolean instructions;

    OrthographicCamera cam = new OrthographicCamera();
    ShapeRenderer debug;

    Particles particles;
    Sound bounceS;

    AssetManager manager;
    Transition transition;

    /**
     * Runs when the game-over transition finishes, so a new board appears once the screen has gone
     * through its blackout.
     */
    TransitionListener listener = new TransitionListener() {
        @Override
        public void transitionDone(int reference) {
            reset();
        }
    };

    /**
     * Particle effects load their files here, synchronously, while textures and sounds wait for
     * the AssetManager queued in load().
     */
    public BrickBreaker(Game game) {
        super(game);

        cam.setToOrtho(false, WIDTH, HEIGHT);
        debug = new ShapeRenderer();
        manager = new AssetManager();
        particles = new Particles();

        transition = new Transition(game);
        transition.setSpeed(0.7f);
        transition.setBlackoutDuration(0.6f);
        transition.setListener(listener);

    }

    /**
     * Appends bricks to brickArray without clearing it, so callers clear it first, as reset()
     * does. The loop index i is the column (0 to 9) and j is the row (0 to 19); each brick gets a
     * random health from 1 to 3.
     */
    public void populateGrid() {
        // MathUtils.random(int) includes both ends, so every case from 0 to 10 can be chosen.
        int type = MathUtils.random(10);

        switch (type) {
            case 0: //vertical stripes
                for (int i = 0; i < 10; i += 2) {
                    for (int j = 0; j < 20; j++) {
                        brickArray.add(new Brick(i, j, MathUtils.random(1, 3)));
                    }
                }
                break;
            case 1: //horizontal stripes
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 20; j += 2) {
                        brickArray.add(new Brick(i, j, MathUtils.random(1, 3)));
                    }
                }
                break;
            case 2: //window
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 20; j++) {
                        // Keeps only the border: columns 0 and 9, plus rows 0 to 2 and 17 to 19.
                        if (i < 1 || i > 8 || j < 3 || j > 16) {
                            brickArray.add(new Brick(i, j, MathUtils.random(1, 3)));
                        }
                    }
                }
                break;
            case 3: //every other column and row
                for (int i = 0; i < 10; i += 2) {
                    for (int j = 0; j < 20; j += 2) {
                        brickArray.add(new Brick(i, j, MathUtils.random(1, 3)));
                    }
                }
                break;
            case 4: //two blocks
                for (int i = 1; i < 9; i++) {
                    for (int j = 0; j < 20; j++) {
                        // Fills columns 1 to 8 in two row bands, 2 to 6 and 10 to 16, with an
                        // empty gap of rows 7 to 9 between them.
                        if (j >= 2 && j <= 6 || j >= 10 && j <= 16) {
                            brickArray.add(new Brick(i, j, MathUtils.random(1, 3)));
                        }
                    }
                }
                break;
            case 5: //Multiple of 3
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 20; j++) {
                        // A cell is kept when its column or row is a multiple of 3, including 0.
                        // So column 0 and row 0 are always full. For example, i=2, j=4 gives 8,
                        // which is dropped.
                        if (j * i % 3 == 0) {
                            brickArray.add(new Brick(i, j, MathUtils.random(1, 3)));
                        }
                    }
                }
                break;
            case 6: //Multiple of 5
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 20; j++) {
                        if (j * i % 5 == 0) {
                            brickArray.add(new Brick(i, j, MathUtils.random(1, 3)));
                        }
                    }
                }
                break;
            case 7: //band where i * j lies between 15 and 60
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 20; j++) {
                        // Both bounds are exclusive. For example, i=4, j=4 gives 16, which is
                        // kept, while i=3, j=5 gives 15, which is dropped.
                        if (j * i > 15 && j * i < 60) {
                            brickArray.add(new Brick(i, j, MathUtils.random(1, 3)));
                        }
                    }
                }
                break;
            case 8: //diagonal line right
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 20; j++) {
                        // j / 2 is integer division, so each pair of rows acts as one step. A cell
                        // is kept when (j/2 - i) is 0, ±3, ±6 or ±9. For example, i=1 with rows 2
                        // and 3 (j/2=1) is kept, and i=4 with those rows (difference -3) is kept
                        // too.
                        if (j / 2 == i || j / 2 == i - 3 || j / 2 == i - 6 || j / 2 == i + 3 || j / 2 == i + 6 || j / 2 == i + 9 || j / 2 == i - 9) {
                            brickArray.add(new Brick(i, j, MathUtils.random(1, 3)));
                        }
                    }
                }
                break;
            case 9: //diagonals two cells apart
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 20; j++) {
                        // Keeps cells where i - j is even and lies between -8 and 8. For example,
                        // i=0 keeps rows 0, 2, 4, 6 and 8, but not row 10.
                        if (i == j || i == j - 2 || i == j - 4 || i == j - 6 || i == j - 8 || i == j + 2 || i == j + 4 || i == j + 6 || i == j + 8) {
                            brickArray.add(new Brick(i, j, MathUtils.random(1, 3)));
                        }
                    }
                }
                break;
            case 10: //half of i * j is a multiple of 3
                for (int i = 0; i < 10; i++) {
                    for (int j = 0; j < 20; j++) {
                        // Integer division happens before the modulo. For example, i=1, j=3 gives
                        // 3/2=1, which is dropped, and i=2, j=3 gives 6/2=3, which is kept.
                        if (j * i / 2 % 3 == 0) {
                            brickArray.add(new Brick(i, j, MathUtils.random(1, 3)));
                        }
                    }
                }
                break;
        }

    }

    /**
     * Fades the instruction card at 2 alpha per second, so a full fade takes half a second.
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

        // The card's buttons only respond once it is almost fully shown, so a tap during a fade-in
        // is ignored.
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
     * Rebuilds a fresh board: new pattern, paddle centred, one ball ready to launch, and the game
     * waiting for a tap. The instruction state is left as it is.
     */
    void reset() {
        brickArray.clear();
        populateGrid();
        flashArray.clear();
        projectiles.clear();
        items.clear();
        cannonTimer = 0;

        // WIDTH / 2 is integer division, giving 240, which is exact for an even width.
        paddleX = WIDTH / 2;
        paddleRect.x = paddleX - paddleRect.width / 2f;

        ballArray.clear();
        spawnBall();

        gameStarted = false;
        gameOver = false;
    }

    @Override
    public void update(float delta) {
        // Stored in fields because the inner classes' update() and move() read delta, x, y and the
        // touch flags from the outer instance.
        this.delta = delta;
        isTouched = g.m.isTouched;
        justTouched = g.m.justTouched;
        x = g.m.x;
        y = g.m.y;

        if (loadingAssets) {
            updateAssets();
        } else {

            // This check runs before updateInstructions(), so the tap that hits play still sees
            // instructions as true and does not start play. The next tap does.
            if (!instructions && justTouched && !gameStarted) {
                gameStarted = true;
            }

            // The paddle only follows touches inside paddleAreaRect and only after play has begun.
            if (isTouched && paddleAreaRect.contains(x, y) && gameStarted) {
                // Moves at up to 2200 units per second toward the touch, then clamps to the touch
                // x so it never overshoots. At 60 fps a step is about 36.7 units, so a touch 20
                // units away is reached in a single frame.
                if (x > paddleX) {
                    paddleX += delta * 2200f;
                    if(paddleX > x){
                        paddleX = x;
                    }
                } else if (x < paddleX) {
                    paddleX -= delta * 2200f;
                    if(paddleX < x){
                        paddleX = x;
                    }
                }
                paddleRect.set(paddleX - PADDLE_W / 2f, 72.5f, PADDLE_W, PADDLE_H);
            }

            // cannonTimer keeps counting below zero once it runs out; only a positive value fires
            // shots.
            cannonTimer -= delta;
            if(cannonTimer > 0){
                cannonCD -= delta;
                // When the countdown passes zero, a shot spawns at the paddle's top centre and the
                // countdown restarts at 0.6 s, giving about one shot per 0.6 s while the power-up
                // lasts.
                if(cannonCD < 0){
                    cannonCD = 0.6f;
                    projectiles.add(new Projectile(paddleRect.x + paddleRect.width / 2, paddleRect.y));
                }
            }

            if (gameStarted) {
                // Iterates backwards so removeIndex does not shift entries that have not yet been
                // visited.
                for (int i = ballArray.size - 1; i >= 0; i--) {
                    Ball b = ballArray.get(i);
                    if (b.active) {
                        b.update();

                        if (Intersector.overlaps(b.bounds, paddleRect)) {
                            g.playSound(bounceS, BOUNCE_VOL);
                            // The vertical flip only applies to a falling ball, so a ball still
                            // overlapping the paddle on the next frame is not sent back down.
                            if (b.velY < 0) {
                                b.velY *= -1;
                            }
                            // Sets the horizontal speed from where the ball hit the paddle: offset
                            // / 100 / 2 * 800, which is offset * 4. A hit 25 units right of centre
                            // gives 100, and a centre hit gives 0, straight up. The vertical speed
                            // keeps its magnitude.
                            b.velX = ((b.bounds.x - paddleX) / PADDLE_W / 2f) * 800f;

                            particles.create(b.bounds.x, paddleRect.y + paddleRect.height, particles.paddle);
                        }
                    } else {
                        ballArray.removeIndex(i);
                    }
                }
            }

            for (int i = projectiles.size - 1; i >= 0; i--) {
                Projectile p = projectiles.get(i);
                p.update();
                if(!p.active){
                    projectiles.removeIndex(i);
                }
            }

            // A caught coin adds 2 coins. A caught non-coin item either launches an extra ball at
            // the item's x or sets 5 s of cannon fire.
            for (int i = items.size - 1; i >= 0; i--) {
                Item p = items.get(i);
                p.update(delta);
                if (p.active && Intersector.overlaps(p.bounds, paddleRect)) {
                    if (p.isCoin) {
                        g.addCoins(2);
                        g.playSound(a.coinS);
                    } else {
                        if (p.type == Item.EXTRA_BALL) {
                            spawnBall(p.bounds.x);
                        } else {
                            cannonTimer = 5;
                        }
                    }
                    p.active = false;
                }
                if (!p.active) {
                    items.removeIndex(i);
                }
            }

            for (int i = flashArray.size - 1; i >= 0; i--) {
                WallFlash f = flashArray.get(i);
                f.update(delta);
                if (!f.active) {
                    flashArray.removeIndex(i);
                }
            }

            for (int i = brickArray.size - 1; i >= 0; i--) {
                Brick b = brickArray.get(i);
                b.update();
                if (!b.active) {
                    brickArray.removeIndex(i);
                }
            }

            // The gameOver flag stops the transition from restarting on every frame until reset()
            // clears the flag.
            if (ballArray.size <= 0 && !gameOver) {
                gameOver();
            }

            // Clearing the board starts a new pattern at once; the balls are replaced by a single
            // new ball.
            if (brickArray.size == 0) {
                reset();
            }

            transition.update(delta);

            // The exit button is ignored while the instruction card is shown, matching its
            // faded-out drawing.
            if (justTouched && exitCirc.contains(x, y) && !instructions) {
                leave();
            }

            updateInstructions();
        }
    }

    public void spawnBall() {
        // Starts the ball at the centre, moving straight up. Its y of 94.5 puts its lowest point
        // on the paddle's top edge at 87.5.
        ballArray.add(new Ball(WIDTH / 2, 72.5f + PADDLE_H + BALL_R, false));
    }

    public void spawnBall(float x) {
        // Used for extra-ball pickups: the ball starts at the item's x with a random sideways
        // speed.
        ballArray.add(new Ball(x, 72.5f + PADDLE_H + BALL_R, true));
    }

    @Override
    public void load() {
        g.app = this;
        g.m.setOrientation(true);

        // The instruction card begins fully visible, so its buttons respond straight away.
        instrAlpha = 1;
        instructions = true;

        // The board is built before assets finish loading; bricks and balls only need textures
        // when they are drawn.
        reset();

        loadAssets();
    }

    /**
     * Sets loadingAssets so update() polls updateAssets() instead of running the game, until every
     * queued file is ready.
     */
    private void loadAssets() {
        loadingAssets = true;

        Tools.setupLoadingScreen(g.bear);
        manager.load("music/music" + MUSIC + ".mp3", Music.class);
        manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
        manager.load("arcade/" + folder + "/bounce.mp3", Sound.class);
    }

    /**
     * manager.update() loads in steps and returns true once all queued assets are loaded. Only
     * then are the regions and sound looked up and loadingAssets cleared.
     */
    private void updateAssets() {
        loadingProgress = manager.getProgress();
        if (manager.update()) {
            a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
            TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
            backgroundR = atlas.findRegion("background");
            instructionsR = atlas.findRegion("instructions");
            ballR = atlas.findRegion("ball");
            // Fills the seven-entry brickR array; Brick cycles its frame from 0 to 6 through these
            // entries.
            Tools.loadArray(atlas, brickR, "brick");
            flashVerticalR = atlas.findRegion("flashVertical");
            flashHorizontalR = atlas.findRegion("flashHorizontal");
            paddleR = atlas.findRegion("paddle");
            projectileR = atlas.findRegion("projectile");
            powerUpBallR = atlas.findRegion("powerUpBall");
            powerUpFireR = atlas.findRegion("powerFire");
            brickHealth1R = atlas.findRegion("brickHealth1");
            brickHealth2R = atlas.findRegion("brickHealth2");

            bounceS = manager.get("arcade/" + folder + "/bounce.mp3", Sound.class);

            loadingAssets = false;
        }
    }

    /**
     * Reference 0 is passed to the transition; the listener ignores the reference and always
     * resets.
     */
    private void gameOver() {
        gameOver = true;
        transition.start(0);
    }

    @Override
    public void dispose() {
        // Releases everything the AssetManager loaded, including the music, atlas and bounce
        // sound.
        manager.clear();
    }

    @Override
    public void draw() {
        // Everything in this batch pass is drawn in the fixed 480x800 camera space used for
        // collisions.
        b.setProjectionMatrix(cam.combined);
        b.begin();
        // The background is drawn with blending off because it covers the whole screen; blending
        // is turned back on for the translucent sprites that follow.
        b.disableBlending();
        b.draw(backgroundR, 0, 0);
        b.enableBlending();

        // Centres the paddle sprite on paddleX and on y 80, the middle of paddleRect.
        b.draw(paddleR, paddleX - a.w(paddleR) / 2f, 80 - a.h(paddleR) / 2f);

        for (Ball b : ballArray) {
            b.draw();
        }

        for (Projectile p : projectiles) {
            p.draw();
        }

        for (Brick b : brickArray) {
            b.draw();
        }

        for (Item p : items) {
            p.draw();
        }

        for (WallFlash f : flashArray) {
            f.draw();
        }

        particles.draw();

        drawDefaultUI();
        drawInstructions();

        b.end();

        // Drawn after b.end(): transition.draw() runs outside this batch pass, and the text then
        // opens its own pass on top.
        drawGameOver();
    }

    private void drawGameOver() {
        transition.draw();

        if (gameOver) {
            b.begin();
            a.font.setColor(1, 1, 1, 1);
            a.font.getData().setScale(1);
            // Wraps the text inside the full screen width, centred horizontally (alignment 1),
            // with the top of the text about 60 units above mid-screen.
            a.font.draw(b, "Game\nOver", 0, HEIGHT / 2 + 60, WIDTH, 1, true);
            b.end();
        }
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

    void drawDefaultUI() {

        // The exit button fades in as the instruction card fades out, because their alphas always
        // add up to 1.
        float al = 1 - instrAlpha;
        b.setColor(1, 1, 1, al);
        m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
        b.setColor(1, 1, 1, 1);
        g.drawCoins(-2, 168);
    }

    void drawInstructions() {
        // Skips drawing once the card is fully faded.
        if (instrAlpha != 0) {
            b.setColor(1, 1, 1, instrAlpha);
            // Scales the card by instrAlpha around its centre, so it shrinks as it fades. It is
            // centred 5 units right of mid-screen, starting at y 200.
            b.draw(instructionsR, WIDTH / 2f + 5 - a.w(instructionsR) / 2f, 200, a.w(instructionsR) / 2f, a.h(instructionsR) / 2f, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
            b.setColor(1, 1, 1, 1);
        }
    }

    public void spawnItem(float x, float y) {
        items.add(new Item(x, y));
    }

    /**
     * Cannon shot: a small circle that rises at 500 units per second and damages the first brick
     * it overlaps.
     */
    class Projectile {
        Circle bounds = new Circle();
        boolean active;

        Projectile(float x, float y) {
            bounds.set(x, y, 4.9f);
            active = true;
        }

        void update() {
            bounds.y += 500 * delta;

            // Only the first overlapping brick in array order is hit; the shot then deactivates
            // and is removed in the outer update loop.
            for(Brick b : brickArray){
                if(Intersector.overlaps(bounds, b.bounds)){
                    b.impactProjectile(bounds.x);
                    active = false;
                    break;
                }
            }
        }

        void draw() {
            b.draw(projectileR, bounds.x - a.w(projectileR) / 2, bounds.y - a.h(projectileR) / 2, a.w(projectileR) / 2, a.h(projectileR) / 2, a.w(projectileR), a.h(projectileR), 1, 1, 1);
        }
    }

    public class Item {
        static final int EXTRA_BALL = 0, FIRE = 1;
        float delta;
        Circle bounds = new Circle();

        /**
         * 85% of items are coins. Of the rest, 60% grant an extra ball and 40% grant fire. The
         * type stays 0 for coins but is never read, because isCoin is checked first.
         */
        boolean isCoin = MathUtils.randomBoolean(0.85f);
        int type;

        float velY = -150;

        float coinTime;
        int coinFrame;

        boolean active;

        public Item(float x, float y) {
            if (!isCoin) {
                type = MathUtils.randomBoolean(0.6f) ? EXTRA_BALL : FIRE;
            }
            bounds.set(x, y, BALL_R);
            active = true;
        }

        public void update(float delta) {
            this.delta = delta;
            move();

            // Advances the coin animation every 0.04 s through 20 frames (0 to 19), so one spin
            // lasts 0.8 s.
            coinTime += delta;
            if (coinTime >= 0.04f) {
                coinTime = 0;
                coinFrame++;
                if (coinFrame > 19) {
                    coinFrame = 0;
                }
            }
        }

        public void move() {
            bounds.y += delta * velY;
        }

        public void draw() {
            if (isCoin) {
                m.drawTexture(a.coinR[coinFrame], bounds.x, bounds.y, false, false, 0.6f, 0);
            } else {
                if (type == EXTRA_BALL) {
                    m.drawTexture(powerUpBallR, bounds.x, bounds.y, false, false, 0.9f, 0);
                } else {
                    m.drawTexture(powerUpFireR, bounds.x, bounds.y, false, false, 0.9f, 0);
                }
            }
        }
    }

    /**
     * A ball that also leaves a fading trail of ghost copies. It damages bricks through
     * Brick.checkCollisions, which reads its bounds and flips its velocity.
     */
    public class Ball {

        /**
         * Size of the trail's slot pool. Each ghost lives about 0.67 s (0.2 alpha at 0.3 per
         * second), roughly 40 frames at 60 fps, so 45 slots normally keep up.
         */
        protected static final int GHOSTS = 45;
        public float velY, velX;
        Circle bounds = new Circle();

        Vector2[] ghostBalls = new Vector2[GHOSTS];
        float[] ghostAlpha = new float[GHOSTS];

        public boolean active;

        public Ball(float x, float y, boolean randomAngle) {
            a = g.a;
            velY = 250;
            if (randomAngle) {
                velX = MathUtils.random(-180f, 180f);
            }

            bounds.set(x, y, BALL_R);
            active = true;

            for (int i = 0; i < GHOSTS; i++) {
                ghostBalls[i] = new Vector2(0, 0);
            }
        }

        public void update() {
            move();
            updateGhosts();
        }

        public void move() {
            // Walls are 10 units thick plus the radius, so the ball centre is kept between x 17
            // and 463. The position is clamped before the velocity flips, so the ball cannot stay
            // past a wall and flip back on the next frame.
            if (bounds.x > WIDTH - 10 - BALL_R) {
                g.playSound(bounceS, BOUNCE_VOL);
                bounds.x = WIDTH - 10 - BALL_R;
                velX *= -1;

                flashArray.add(new WallFlash(WIDTH - 7.5f, bounds.y, flashVerticalR));
                particles.create(WIDTH - 7.5f, bounds.y, particles.rightWall);
            }

            if (bounds.x < 10 + BALL_R) {
                g.playSound(bounceS, BOUNCE_VOL);
                bounds.x = 10 + BALL_R;
                velX *= -1;

                flashArray.add(new WallFlash(7.5f, bounds.y, flashVerticalR));
                particles.create(7.5f, bounds.y, particles.leftWall);
            }

            // Ceiling for the ball centre; the flash and particles appear at y 660, on the top
            // wall.
            if (bounds.y > 643) {
                g.playSound(bounceS, BOUNCE_VOL);
                bounds.y = 643;
                velY *= -1;

                flashArray.add(new WallFlash(bounds.x, 660, flashHorizontalR));
                particles.create(bounds.x, 660, particles.topWall);
            }

            // Movement comes after the wall checks, so a clamped ball moves away from the wall in
            // the same frame.
            bounds.x += velX * delta;
            bounds.y += velY * delta;

            // The ball is only deactivated once it is well below the screen, so it visibly falls
            // out before update() removes it.
            if (bounds.y < -100) {
                active = false;
            }
        }

        /**
         * First fades every live ghost, then reuses the first slot that reached zero for the
         * current position. At most one ghost is added per frame, and none is added when all 45
         * are live.
         */
        public void updateGhosts() {
            for (int i = 0; i < GHOSTS; i++) {
                if (ghostAlpha[i] > 0) {
                    ghostAlpha[i] -= delta * 0.3f;
                }
            }

            for (int i = 0; i < GHOSTS; i++) {
                if (ghostAlpha[i] <= 0) {
                    ghostAlpha[i] = 0.2f;
                    ghostBalls[i].x = bounds.x;
                    ghostBalls[i].y = bounds.y;
                    break;
                }
            }
        }

        public void drawGhosts() {
            for (int i = 0; i < GHOSTS; i++) {
                if (ghostAlpha[i] > 0) {
                    // A new ghost at alpha 0.2 is tinted grey at 0.4 (1 - 0.6), moving toward
                    // white as it fades.
                    g.b.setColor(1 - (ghostAlpha[i] * 3), 1 - (ghostAlpha[i] * 3), 1 - (ghostAlpha[i] * 3), ghostAlpha[i]);
                    // Scale is 2.5 times alpha, so a fresh ghost at 0.2 matches the ball's own 0.5
                    // scale, then shrinks to nothing.
                    m.drawTexture(ballR, ghostBalls[i].x, ghostBalls[i].y, false, false, 5 * (0.5f * ghostAlpha[i]), 0);
                }
            }
            g.b.setColor(1, 1, 1, 1);
        }

        /**
         * Zeroing every alpha hides the whole trail at once; updateGhosts then refills from slot
         * 0.
         */
        public void removeGhosts() {
            for (int i = 0; i < GHOSTS; i++) {
                if (ghostAlpha[i] > 0) {
                    ghostAlpha[i] = 0;
                }
            }
        }

        public void draw() {
            drawGhosts();
            m.drawTexture(ballR, bounds.x, bounds.y, false, false, 0.5f, 0);
        }
    }

    public class Brick {

        int gridX, gridY;
        int health, frame;
        float frameT, frameCD;

        Vector2 pos = new Vector2();
        Rectangle bounds = new Rectangle();
        boolean active;

        /**
         * gridX and gridY are the pattern column and row. Health starts at 1 to 3 and falls by one
         * per counted hit.
         */
        Brick(int gridX, int gridY, int health) {
            this.gridX = gridX;
            this.gridY = gridY;
            this.health = health;
            active = true;
            // Cells are 45 apart across and 15 apart up the screen, starting at centre (37.5,
            // 360), so row 19 sits at y 645. The 42x12 box leaves 3 units between neighbours.
            pos.set(37.5f + 45 * gridX, 360 + 15 * gridY);
            // Staggers the animation start by 0.2 s per column, so the shine sweeps across the
            // columns and keeps that offset on later cycles.
            frameCD = gridX * 0.2f;
            bounds.set(pos.x - BRICK_W / 2, pos.y - BRICK_H / 2, BRICK_W, BRICK_H);
        }

        public void update() {
            checkCollisions();

            // A brick reaching zero health deactivates, bursts particles and always drops an item;
            // update() removes it from brickArray in the same pass.
            if (health <= 0) {
                active = false;
                particles.create(pos.x, pos.y, particles.brickDestroyed);
                spawnItem(pos.x, pos.y);
            }

            // After its cooldown, the brick steps one frame every 0.12 s. After frame 6 it returns
            // to 0 and waits 3.5 s.
            frameCD -= delta;
            if (frameCD < 0) {
                frameT -= delta;
                if (frameT < 0) {
                    frame++;
                    frameT = 0.12f;
                    if (frame > 6) {
                        frame = 0;
                        frameCD = 3.5f;
                    }
                }
            }

        }

        /**
         * Each bounce method acts only when the ball is moving into that face. A ball still
         * overlapping next frame is therefore neither flipped back nor counted as a second hit.
         */
        public void bounceBottom(Ball b) {
            if (b.velY > 0) {
                g.playSound(bounceS, BOUNCE_VOL);
                b.velY *= -1;

                particles.create(b.bounds.x, bounds.y - BRICK_H / 2, particles.brickBottom);
                impact();
            }
        }

        public void bounceRight(Ball b) {
            if (b.velX < 0) {
                g.playSound(bounceS, BOUNCE_VOL);
                b.velX *= -1;

                particles.create(bounds.x + BRICK_W / 2, b.bounds.y, particles.brickRight);
                impact();
            }
        }

        public void bounceTop(Ball b) {
            if (b.velY < 0) {
                g.playSound(bounceS, BOUNCE_VOL);
                b.velY *= -1;

                particles.create(b.bounds.x, bounds.y + BRICK_H / 2, particles.brickTop);
                impact();
            }
        }

        public void bounceLeft(Ball b) {
            if (b.velX > 0) {
                g.playSound(bounceS, BOUNCE_VOL);
                b.velX *= -1;

                particles.create(bounds.x - BRICK_W / 2, b.bounds.y, particles.brickLeft);
                impact();
            }
        }

        void impact() {
            health -= 1;
        }

        /**
         * Projectile hits have no direction check and always cost one health, with particles at
         * the shot's x.
         */
        void impactProjectile(float x){
            particles.create(x, bounds.y - BRICK_H / 2, particles.brickBottom);
            impact();
        }

        /**
         * Cells outside the 10x20 grid count as empty. The check scans every brick in brickArray.
         */
        public boolean brickExists(int x, int y) {
            boolean exists = false;

            if (x >= 0 && x <= 9 && y >= 0 && y <= 19) {
                for (Brick b : brickArray) {
                    if (b.gridX == x && b.gridY == y) {
                        exists = true;
                        break;
                    }
                }
            }
            return exists;
        }

        /**
         * Chooses the face to bounce from by the quadrant of the ball centre relative to pos; a
         * centre exactly on pos.x or pos.y counts as left or top. Vertical faces are skipped when
         * a neighbouring brick shares them (row gridY-1 is directly below), so balls inside a
         * column of bricks bounce sideways instead.
         */
        public void checkCollisions() {
            for (Ball b : ballArray) {
                if (Intersector.overlaps(b.bounds, bounds)) {

                    if (b.bounds.x > pos.x && b.bounds.y < pos.y) { //bottom right quadrant
                        // Compares how far the ball is past a point 15 units right of centre with
                        // how far it is below centre. For example, a ball at (+10, -8) moving up
                        // gives -5 <= 8, a bottom bounce; a ball at (+20, -3) gives 5 > 3, a right
                        // bounce.
                        if (b.bounds.x - (pos.x + BRICK_W / 2 - BRICK_H / 2) <= pos.y - b.bounds.y && b.velY > 0 && !brickExists(gridX, gridY - 1)) {
                            bounceBottom(b);
                        } else {
                            bounceRight(b);
                        }
                    } else if (b.bounds.x > pos.x && b.bounds.y >= pos.y) { //top right quadrant
                        // Mirror of the bottom-right test for the top face: it needs the ball to
                        // be falling and no brick in row gridY+1.
                        if (b.bounds.x - (pos.x + BRICK_W / 2 - BRICK_H / 2) <= b.bounds.y - pos.y && b.velY < 0 && !brickExists(gridX, gridY + 1)) {
                            bounceTop(b);
                        } else {
                            bounceRight(b);
                        }
                    } else if (b.bounds.x <= pos.x && b.bounds.y < pos.y) { //bottom left quadrant
                        // The left-side reference point is pos.x minus half the width plus half
                        // the height. That is 42/2 - 12/2 = 15 left of centre, matching the right
                        // side's +21 - 6 = 15. So the two sides split the corners the same way.
                        if ((pos.x - (BRICK_W / 2 - BRICK_H / 2)) - b.bounds.x <= pos.y - b.bounds.y && b.velY > 0 && !brickExists(gridX, gridY - 1)) {
                            bounceBottom(b);
                        } else {
                            bounceLeft(b);
                        }
                    } else if (b.bounds.x <= pos.x && b.bounds.y >= pos.y) { //top left quadrant
                        // Mirror of the bottom-left test for the top face: it needs the ball to be
                        // falling and no brick in row gridY+1.
                        if ((pos.x - (BRICK_W / 2 - BRICK_H / 2)) - b.bounds.x <= b.bounds.y - pos.y && b.velY < 0 && !brickExists(gridX, gridY + 1)) {
                            bounceTop(b);
                        } else {
                            bounceLeft(b);
                        }
                    }
                }
            }
        }

        public void draw() {
            m.drawTexture(brickR[frame], pos.x, pos.y);

            // Health 1 shows only the animated brick; health 2 and 3 add their own overlay.
            if (health == 2) {
                m.drawTexture(brickHealth1R, pos.x, pos.y);
            }

            if (health == 3) {
                m.drawTexture(brickHealth2R, pos.x, pos.y);
            }

        }
    }

    /**
     * A wall-hit glow that fades in and out once, then deactivates so update() drops it.
     */
    public class WallFlash {
        protected static final float FLASH_SPEED = 5;
        private boolean up = true;
        private float alpha;
        Vector2 pos = new Vector2();
        TextureRegion texture;
        boolean active;
        int nextT;

        WallFlash(float x, float y, TextureRegion texture) {
            this.texture = texture;
            active = true;
            pos.set(x, y);
        }

        /**
         * Rises at 7.5 alpha per second (FLASH_SPEED times 1.5), reaching 1 in about 0.13 s. It
         * then falls at 5 per second, taking 0.2 s, and deactivates on reaching 0.
         */
        public void update(float delta) {
            if (up && alpha <= 1) {
                alpha += FLASH_SPEED * delta * 1.5f;
                if (alpha > 1) {
                    alpha = 1;
                    up = false;
                }
            } else {
                if (alpha >= 0) {
                    alpha -= FLASH_SPEED * delta;
                    if (alpha < 0) {
                        alpha = 0;
                        active = false;
                    }
                }
            }

        }

        public void draw() {
            b.setColor(1, 1, 1, alpha);
            // Flips the texture horizontally when the flash is right of mid-screen, so the
            // right-wall flash mirrors the left one.
            m.drawTexture(texture, pos.x, pos.y, pos.x > WIDTH / 2, false, 1, 0);
            b.setColor(Color.WHITE);
        }

    }

    /**
     * Owns one ParticleEffectPool per hit kind and the list of effects currently playing.
     */
    public class Particles {

        static final int MAX_EFFECTS = 30;

        Array<ParticleEffectPool.PooledEffect> effects = new Array<ParticleEffectPool.PooledEffect>();

        ParticleEffectPool rightWall, brickBottom, paddle, brickDestroyed, brickLeft, brickRight, brickTop, topWall, leftWall;

        public Particles() {
            ParticleEffect rightWallEffect = new ParticleEffect();
            rightWallEffect.load(Gdx.files.internal("arcade/" + folder + "/rightWall"), Gdx.files.internal("arcade/" + folder));
            // Each pool starts with 2 effects and keeps at most 7 free ones (30 / 4 in integer
            // division); the same sizes apply to all nine pools.
            rightWall = new ParticleEffectPool(rightWallEffect, 2, MAX_EFFECTS / 4);

            ParticleEffect brickBottomEffect = new ParticleEffect();
            brickBottomEffect.load(Gdx.files.internal("arcade/" + folder + "/brickBottom"), Gdx.files.internal("arcade/" + folder));
            brickBottom = new ParticleEffectPool(brickBottomEffect, 2, MAX_EFFECTS / 4);

            ParticleEffect brickDestroyedEffect = new ParticleEffect();
            brickDestroyedEffect.load(Gdx.files.internal("arcade/" + folder + "/brickDestroyed"), Gdx.files.internal("arcade/" + folder));
            brickDestroyed = new ParticleEffectPool(brickDestroyedEffect, 2, MAX_EFFECTS / 4);

            ParticleEffect brickLeftEffect = new ParticleEffect();
            brickLeftEffect.load(Gdx.files.internal("arcade/" + folder + "/brickLeft"), Gdx.files.internal("arcade/" + folder));
            brickLeft = new ParticleEffectPool(brickLeftEffect, 2, MAX_EFFECTS / 4);

            ParticleEffect brickRightEffect = new ParticleEffect();
            brickRightEffect.load(Gdx.files.internal("arcade/" + folder + "/brickRight"), Gdx.files.internal("arcade/" + folder));
            brickRight = new ParticleEffectPool(brickRightEffect, 2, MAX_EFFECTS / 4);

            ParticleEffect brickTopEffect = new ParticleEffect();
            brickTopEffect.load(Gdx.files.internal("arcade/" + folder + "/brickTop"), Gdx.files.internal("arcade/" + folder));
            brickTop = new ParticleEffectPool(brickTopEffect, 2, MAX_EFFECTS / 4);

            ParticleEffect topWallEffect = new ParticleEffect();
            topWallEffect.load(Gdx.files.internal("arcade/" + folder + "/topWall"), Gdx.files.internal("arcade/" + folder));
            topWall = new ParticleEffectPool(topWallEffect, 2, MAX_EFFECTS / 4);

            ParticleEffect leftWallEffect = new ParticleEffect();
            leftWallEffect.load(Gdx.files.internal("arcade/" + folder + "/leftWall"), Gdx.files.internal("arcade/" + folder));
            leftWall = new ParticleEffectPool(leftWallEffect, 2, MAX_EFFECTS / 4);

            ParticleEffect paddleEffect = new ParticleEffect();
            paddleEffect.load(Gdx.files.internal("arcade/" + folder + "/paddle"), Gdx.files.internal("arcade/" + folder));
            paddle = new ParticleEffectPool(paddleEffect, 2, MAX_EFFECTS / 4);
        }

        void create(float x, float y, ParticleEffectPool effect) {
            // Once 30 effects are playing, further requests are dropped silently until some
            // finish.
            if (effects.size < MAX_EFFECTS) {
                ParticleEffectPool.PooledEffect p = effect.obtain();
                p.setPosition(x, y);
                p.start();
                effects.add(p);
            }
        }

        /**
         * Particles only advance while drawn, so this must run every frame inside an open batch
         * pass, as draw() does.
         */
        void draw() {
            for (int i = effects.size - 1; i >= 0; i--) {
                ParticleEffectPool.PooledEffect effect = effects.get(i);
                // Draws and advances the effect by the outer delta. Finished effects go back to
                // their pool and leave the list, which is walked backwards so removal skips
                // nothing.
                effect.draw(b, delta);

                if (effect.isComplete()) {
                    effect.free();
                    effects.removeIndex(i);
                }
            }
        }
    }
}
