/*
 * A downhill skiing mini-game. The world scrolls upward at a fixed speed while the player steers
 * sideways on a 1024-wide field by touching left or right of the screen centre. Obstacles and
 * coins are spawned in rows below the screen, and jump ramps launch the player over coin lines.
 * Startup runs load, then updateAssets is polled each frame until the assets are ready, then
 * onAssetsLoaded and reset. Hitting a non-ramp obstacle calls gameOver, which starts a transition
 * whose listener calls reset again. The inner classes read and change the outer fields
 * playerBounds, obstacles, coins and delta directly.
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
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.esotericsoftware.spine.Skeleton;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.handlers.CamHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class Skiis extends AppHandler {
    /**
     * Newest obstacle placed. Its scrolled tileY anchors the next row, and ride-along coins are
     * placed relative to it.
     */
    Obstacle lastCreatedObstacle;
    /**
     * delta is cached by update so that draw and the inner classes, which take no time argument,
     * can use the frame time.
     */
    float instrAlpha, delta;
    /**
     * Four regions, indexed by obstacle types 0 to 3.
     */
    TextureRegion[] obstacleR = new TextureRegion[4];
    TextureRegion backgroundR, instructionsR, trailR, jumpR;
    /**
     * World-space collision circle of the player. Steering changes only its x; its y stays fixed
     * while everything else scrolls past it.
     */
    Circle playerBounds = new Circle(0, 0, 25);

    Array<SkiCoin> coins = new Array<SkiCoin>();
    Array<Trail> trail = new Array<Trail>();
    /**
     * Frame countdown that controls when a ski-trail segment is added.
     */
    int trailF;

    /**
     * Runs after the game-over transition finishes and starts a fresh run. The reference argument
     * is ignored.
     */
    TransitionListener listener = new TransitionListener() {
        @Override
        public void transitionDone(int reference) {
            reset();
        }
    };

    /**
     * Trail segments are recycled through this pool, because a new one is added almost every
     * frame.
     */
    private final Pool<Trail> trailPool = new Pool<Trail>() {
        @Override
        protected Trail newObject() {
            return new Trail();
        }
    };

    Array<Obstacle> obstacles = new Array<Obstacle>();
    CoinManager coinManager;
    boolean isTouched, justTouched, gameOver, instructions;
    float x, y;
    /**
     * bkNY are the bottom edges of the three background tiles. areaStartX/Y is the cursor of the
     * spawn grid, and screenScrolled is the distance scrolled since the last row was spawned.
     */
    float bk0Y, bk1Y, bk2Y, areaStartX, areaStartY, screenScrolled;
    Transition transition;
    /**
     * Button hit areas in fixed screen coordinates, matched against the raw touch position.
     */
    Circle playCirc = new Circle(312, 245, 60), closeCirc = new Circle(168, 245, 60);
    Circle exitCirc = new Circle(443, 660, 34);

    static final String folder = "skiis";
    static final float SPEED = 260;
    /**
     * NONE, LEFT and RIGHT are values of turnDir. JUMP (4) is used instead as the obstacle type of
     * a ramp.
     */
    static final int NONE = 0, LEFT = 1, RIGHT = 2, JUMP = 4;
    /**
     * OBJ_HOR_GAP works out to 1024 / 4 = 256, so each spawn row is four 256-by-256 cells.
     */
    static final float MAX_TURN_SPEED = 280, OBJ_PER_ROW = 4, OBJ_HOR_GAP = 1024 / OBJ_PER_ROW, OBJ_VERT_GAP = 256;
    static final int WIDTH = 480, HEIGHT = 800, MUSIC = 24;
    static final float PLAYER_OFFSET = -5;
    float jumpDeg, jumpHeight, jumpTurnMult;
    boolean jumping;
    Sound hitS;
    ShapeRenderer debug;

    int turnDir;

    OrthographicCamera cam = new OrthographicCamera();
    CamHandler camHandler;
    AssetManager manager;

    /**
     * Sets up an 800-tall, 480-wide camera whose x is limited to the 1024-wide field. It also
     * creates the game-over transition.
     */
    public Skiis(Game game) {
        super(game);
        cam.setToOrtho(false, WIDTH, HEIGHT);
        camHandler = new CamHandler(cam, true);
        camHandler.setHorizontalLimit(0, 1024);
        coinManager = new CoinManager(game);
        debug = new ShapeRenderer();
        manager = new AssetManager();
        transition = new Transition(game);
        transition.setSpeed(0.7f);
        transition.setBlackoutDuration(0.6f);
        transition.setListener(listener);
    }

    @Override
    public void update(float delta) {
        this.delta = delta;

        isTouched = g.m.isTouched;
        justTouched = g.m.justTouched;

        x = g.m.x;
        y = g.m.y;

        // While assets are still loading, only the loader is polled; none of the game state below
        // is touched.
        if (loadingAssets) {
            updateAssets();
        } else {
            // The world freezes while the instructions panel is shown or after a game over.
            if (!instructions && !gameOver) {
                float scrollSpeed = SPEED * delta;
                bk0Y += scrollSpeed;
                bk1Y += scrollSpeed;
                bk2Y += scrollSpeed;

                // Each tile moves 512 below the tile that trails it once it passes the top.
                // Example: from 512/0/-512, bk0 reaches 800 when bk2 is at -224, so bk0 becomes
                // -736.
                if (bk0Y >= HEIGHT) {
                    bk0Y = bk2Y - 512;
                }
                if (bk1Y >= HEIGHT) {
                    bk1Y = bk0Y - 512;
                }
                if (bk2Y >= HEIGHT) {
                    bk2Y = bk1Y - 512;
                }

                // One new row is spawned per 256 units scrolled, matching the row height.
                screenScrolled += scrollSpeed;
                if (screenScrolled >= OBJ_VERT_GAP) {
                    screenScrolled = 0;
                    spawnObstacles(false);
                }

                // Moves the spawn cursor with the world so new rows line up with the ones already
                // placed.
                areaStartY += scrollSpeed;

                // During a jump, steering is frozen: turnDir and the strength captured at take-off
                // are kept.
                float turnMult = jumping ? jumpTurnMult : 1;
                if (!jumping) {
                    if (isTouched) {
                        float distFromCenter = x - WIDTH / 2;
                        // Steering strength grows with distance from the centre. For example, a
                        // touch at x=360 gives 120/240 = 0.5, i.e. 140 units/s to the right.
                        turnMult = Math.abs(distFromCenter) / (WIDTH / 2);

                        if (distFromCenter >= 0) {
                            turnDir = RIGHT;
                        } else {
                            turnDir = LEFT;
                        }
                    } else {
                        // On release, the pose returns to idle unless the jump animation is still
                        // playing.
                        if (!g.bear.spine.isAnimationActive("ski_jump")) {
                            g.bear.spine.setAnimation("ski_idle", true);
                            turnDir = NONE;
                        }
                    }
                }

                if (turnDir == RIGHT) {
                    setSpineLean(turnMult);
                    playerBounds.x += MAX_TURN_SPEED * delta * turnMult;
                    g.bear.spine.setAnimation("ski_right", true);
                } else if (turnDir == LEFT) {
                    setSpineLean(-turnMult);
                    playerBounds.x -= MAX_TURN_SPEED * delta * turnMult;
                    g.bear.spine.setAnimation("ski_left", true);
                } else {
                    setSpineLean(0);
                }
                float playerWidth = 24;
                // Keeps the player's centre 24 units inside both edges of the 1024-wide field.
                playerBounds.x = MathUtils.clamp(playerBounds.x, 0 + playerWidth, 1024 - playerWidth);

                // jumpDeg advances 180 per second, so a jump lasts one second, and jumpHeight
                // follows a sine arc that peaks at 1 after half a second.
                if (jumping) {
                    jumpDeg += 180 * delta;
                    jumpHeight = MathUtils.sinDeg(jumpDeg);

                    if (jumpDeg >= 180) {
                        jumping = false;
                        jumpHeight = 0;
                    }
                }

                // The loops run backwards so that removeIndex does not skip the element that
                // shifts into the freed slot.
                for (int i = obstacles.size - 1; i >= 0; i--) {
                    Obstacle o = obstacles.get(i);
                    o.update(scrollSpeed);

                    if (o.outOfScreen) {
                        obstacles.removeIndex(i);
                    }
                }
                for (int i = coins.size - 1; i >= 0; i--) {
                    SkiCoin c = coins.get(i);
                    c.update(scrollSpeed);

                    if (!c.active) {
                        coins.removeIndex(i);
                    }
                }
                for (int i = trail.size - 1; i >= 0; i--) {
                    Trail t = trail.get(i);
                    t.update(scrollSpeed);
                    if (t.posY > HEIGHT + 10) {
                        trail.removeIndex(i);
                        // Returned to the pool once the segment is 10 units past the top.
                        trailPool.free(t);
                    }
                }

                // Create the trail
                trailF--;
                // trailF is reset to 1, so the next decrement reaches 0 again and a segment is
                // added on every grounded frame. No segments are added mid-air.
                if (trailF <= 0 && !jumping) {
                    trailF = 1;
                    Trail t = trailPool.obtain();
                    t.init();
                    trail.add(t);
                }
                // Moves the coin pickup effects along with the scrolling world.
                coinManager.move(0, scrollSpeed);
            }

            // Everything from here runs even while frozen, so the camera, transition, exit button
            // and instruction fade keep working.
            coinManager.update(delta);
            camHandler.setTarget(playerBounds.x, HEIGHT / 2);
            camHandler.update();
            transition.update(delta);


            if (justTouched) {
                // The exit button only responds once the instructions are dismissed; while they
                // are shown, it is faded out.
                if (exitCirc.contains(x, y) && !instructions) {
                    leave();
                }
            }

            updateInstructions();
        }
    }

    /**
     * value ranges from -1 (full left) to 1 (full right), and 0 is neutral. It shears the shoes by
     * up to 40, swings the arms 55 around 178, tilts the body 13 around 90 and turns the eyes.
     */
    private void setSpineLean(float value) {
        float val = value * 40;
        Skeleton sk = g.bear.spine.getSkel();
        sk.findBone("Shoe_Left").setShearX(val);
        sk.findBone("Shoe_Right").setShearX(val);
        sk.findBone("Arm_Left").setRotation(value * 55 + 178);
        sk.findBone("Arm_Right").setRotation(value * 55 + 178);
        sk.findBone("Body").setRotation(90 + 13 * value);
        g.bear.moveEyes(-90 + 45 * value, 8.49f);
    }

    /**
     * Ignored while airborne, so touching a ramp on later frames does not restart the arc. The
     * jump animation plays only when the player is not steering.
     */
    private void jump() {
        if (!jumping) {
            if (turnDir == NONE) {
                g.bear.spine.setAnimation("ski_jump", false);
            }
            // random(2) is inclusive, so one of three jump sounds is picked.
            g.playSound(a.jumpS[MathUtils.random(2)]);
            jumping = true;
            float distFromCenter = x - WIDTH / 2;
            jumpTurnMult = Math.abs(distFromCenter) / (WIDTH / 2);
            jumpDeg = 0;
        }
    }

    @Override
    public void draw() {
        // The world pass uses the scrolling camera.
        b.setProjectionMatrix(cam.combined);
        b.begin();

        // Paint the background
        b.disableBlending();
        // Blending is off for the background tiles and turned back on before the sprites. Y is
        // rounded to whole units.
        b.draw(backgroundR, 0, MathUtils.round(bk0Y));
        b.draw(backgroundR, 0, MathUtils.round(bk1Y));
        b.draw(backgroundR, 0, MathUtils.round(bk2Y));
        b.enableBlending();

        for (Trail t : trail) {
            t.draw();
        }

        // Depth ordering: ramps and obstacles above the player's line (y > 500) are drawn before
        // the bear, and the rest after it, so they overlap the bear.
        for (Obstacle o : obstacles)
            if (o.type == JUMP || o.bounds.y > 500)
                o.draw();

        // The bear grows from 0.3 on the ground to 0.5 at the peak of a jump.
        g.bear.setSize(0.2f * jumpHeight + 0.3f);
        // The shadow drops by up to 30 units and shrinks to 40% of its size at the peak, which
        // makes the bear look lifted.
        m.drawTexture(a.petShadowR, playerBounds.x, playerBounds.y + PLAYER_OFFSET - 30 * jumpHeight, (1 - 0.60f * jumpHeight) * 0.3f, 0);
        g.bear.draw(playerBounds.x, playerBounds.y + PLAYER_OFFSET, delta);

        for (Obstacle o : obstacles)
            if (o.type != JUMP && o.bounds.y <= 500)
                o.draw();

        for (SkiCoin c : coins) {
            c.draw();
        }

        coinManager.draw();

        b.end();
        // The UI pass uses a fixed 480x800 projection so that it does not scroll with the camera.
        b.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
        b.begin();

        drawDefaultUI();
        drawInstructions();
        b.end();
        // Called after end because drawGameOver opens its own batch.
        drawGameOver();
    }

    /**
     * Draws the collision shapes as translucent filled shapes. GL blending is enabled around them
     * because setDebugColor uses alpha 0.6.
     */
    private void drawDebug() {
        Gdx.gl.glEnable(GL20.GL_BLEND);
        debug.setProjectionMatrix(cam.combined);
        debug.updateMatrices();
        setDebugColor(Color.RED);
        debug.begin(ShapeRenderer.ShapeType.Filled);
        for (Obstacle o : obstacles)
            o.debug();
        setDebugColor(Color.BLUE);
        debug.circle(playerBounds.x, playerBounds.y, playerBounds.radius);
        for (SkiCoin c : coins)
            c.debug();
        debug.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    private void setDebugColor(Color color) {
        debug.setColor(color.r, color.g, color.b, 0.6f);
    }

    /**
     * The panel fades at 2 per second, so a full fade takes half a second.
     */
    void updateInstructions() {
        float instrAlphSpd = 2;
        if (instructions) {
            if (instrAlpha < 1f) {
                instrAlpha += delta * instrAlphSpd;
                if (instrAlpha > 1f) {
                    instrAlpha = 1f;
                }
            }
        }
        if (!instructions) {
            if (instrAlpha > 0f) {
                instrAlpha -= delta * instrAlphSpd;
                if (instrAlpha < 0f) {
                    instrAlpha = 0f;
                }
            }
        }

        if (justTouched) {
            // The buttons only react once the panel is almost fully shown (alpha ≥ 0.95), so taps
            // during a fade are ignored.
            if (instrAlpha >= 0.95f) {
                if (playCirc.contains(x, y)) {
                    // Give the go signal
                    instructions = false;
                } else if (closeCirc.contains(x, y)) {
                    // Exit
                    leave();
                }
            }
        }
    }

    @Override
    public void leave() {
        // Hands control back to the main screen through the app-wide transition.
        g.appTransition.start(Game.APP_TO_MAIN);
    }

    /**
     * Restores a fresh run. It is called after asset loading and again after each game-over
     * transition.
     */
    void reset() {
        jumping = false;
        gameOver = false;
        // Puts the player at the horizontal centre of the 1024-wide field.
        playerBounds.setPosition(512, 500);
        bk0Y = 512;
        bk1Y = 0;
        bk2Y = -512;
        setSpineLean(0);
        camHandler.setValues(playerBounds.x, HEIGHT / 2, 1.00f);
        areaStartX = 0;
        jumpHeight = 0;
        jumpDeg = 0;
        // The first row starts two row-heights below the screen bottom. With four rows, the
        // initial field covers y from -512 down to -1280 and scrolls up into view.
        areaStartY = -OBJ_VERT_GAP * 2;
        obstacles.clear();
        screenScrolled = 0;
        // Segments go back to the pool before the list is cleared; clearing alone would drop them.
        for (Trail t : trail)
            trailPool.free(t);
        trail.clear();
        coins.clear();
        coinManager.clear();
        spawnObstacles(true);
    }

    /**
     * The instructions start fully shown (alpha 1), so the game waits for the play button once
     * loading ends.
     */
    @Override
    public void load() {
        g.app = this;
        g.m.setOrientation(true);
        instrAlpha = 1f;
        instructions = true;
        loadAssets();
    }

    /**
     * init fills four rows (16 cells); otherwise one row of four is added directly below the last
     * created obstacle's row.
     */
    public void spawnObstacles(boolean init) {
        int rows = (int) OBJ_PER_ROW;
        if (!init)
            rows = 1;

        // If the row comes out empty, lastCreatedObstacle stays the one from an earlier row, so
        // the next row is anchored one gap below that older row.
        if (!init && lastCreatedObstacle != null) {
            areaStartY = lastCreatedObstacle.tileY - OBJ_VERT_GAP;
        }
        areaStartX = 0;

        for (int i = 0; i < OBJ_PER_ROW * rows; i++) {
            // Each cell has a 20% chance of being left empty.
            if (MathUtils.randomBoolean(0.20f)) { // Leave empty
                incrementTile();
            } else {
                // Positions are kept 56 units from each side of the 256-wide cell, and between 40
                // and 176 above the cell bottom.
                float spawnX = MathUtils.random(areaStartX + 56, areaStartX + OBJ_HOR_GAP - 56);
                float spawnY = MathUtils.random(areaStartY + 40, areaStartY + OBJ_VERT_GAP - 80);

                Obstacle newObstacle = new Obstacle(spawnX, spawnY, areaStartY);
                lastCreatedObstacle = newObstacle;
                obstacles.add(newObstacle);

                incrementTile();
            }
        }
        if (!init && lastCreatedObstacle != null) {
            int coinsToSpawn = MathUtils.random(1, 4);
            // Coins sit at mid-height of the newest row. The field is split into equal strips, one
            // coin per strip with a 25-unit margin. For example, with 4 coins, coin 1 lands
            // between 281 and 487.
            float spawnY = lastCreatedObstacle.tileY + OBJ_VERT_GAP / 2;
            float gap = 1024f / coinsToSpawn;

            for (int i = 0; i < coinsToSpawn; i++) {
                float spawnX = MathUtils.random(i * gap + 25, (i + 1) * gap - 25);
                coins.add(new SkiCoin(spawnX, spawnY, 1));
            }
        }
    }

    /**
     * Advances one cell to the right. After four cells it wraps to the left and moves one row
     * down.
     */
    void incrementTile() {
        areaStartX += OBJ_HOR_GAP;
        if (areaStartX >= 1024) {
            areaStartX = 0;
            areaStartY -= OBJ_VERT_GAP;
        }
    }

    /**
     * Queues the music track, atlas, background and hit sound. loadingAssets makes update poll the
     * loader instead of running the game.
     */
    private void loadAssets() {
        loadingAssets = true;
        Tools.setupLoadingScreen(g.bear);
        manager.load("music/music" + MUSIC + ".mp3", Music.class);
        manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
        manager.load("arcade/" + folder + "/background.png", Texture.class);
        manager.load("arcade/" + folder + "/hit.mp3", Sound.class);
    }

    private void updateAssets() {
        loadingProgress = manager.getProgress();
        // manager.update returns true once everything queued has loaded; only then are the assets
        // fetched.
        if (manager.update()) {
            a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
            TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
            hitS = manager.get("arcade/" + folder + "/hit.mp3", Sound.class);

            // The background tile is the 1024x512 region at the texture origin.
            backgroundR = new TextureRegion(manager.get("arcade/" + folder + "/background.png", Texture.class), 1024, 512);
            instructionsR = atlas.findRegion("instructions");
            jumpR = atlas.findRegion("jump");
            trailR = atlas.findRegion("trail");

            Tools.loadArray(atlas, obstacleR, "obstacle");

            loadingAssets = false;
            onAssetsLoaded();
        }
    }

    private void onAssetsLoaded() {
        g.bear.spine.setAnimation("ski_idle", true);

        Skeleton sk = g.bear.spine.getSkel();
        // Gives the shared bear skeleton ski attachments on both shoes. dispose removes them
        // again.
        sk.findSlot("Shoe_Left").setAttachment(sk.getAttachment("Shoe_Left", "ski"));
        sk.findSlot("Shoe_Right").setAttachment(sk.getAttachment("Shoe_Right", "ski"));

        reset();
    }

    @Override
    public void dispose() {
        // Clears the loaded assets and undoes the lean pose and ski attachments on the shared bear
        // skeleton.
        manager.clear();
        Skeleton sk = g.bear.spine.getSkel();
        setSpineLean(0);
        sk.findSlot("Shoe_Left").setAttachment(null);
        sk.findSlot("Shoe_Right").setAttachment(null);
    }

    /**
     * A collectable coin that scrolls with the world. Once the player touches it, it shrinks away
     * and is then removed.
     */
    class SkiCoin {

        boolean active;
        Circle bounds = new Circle();
        Coin coin;
        boolean shrinking;
        float scale;
        final static float SCL = 1f;

        /**
         * The new coin starts inactive if it overlaps any obstacle's nonCoinBounds or any existing
         * coin. Inactive coins are dropped on the next update.
         */
        SkiCoin(float posX, float posY, float scale) {

            this.scale = scale;

            bounds.setRadius((SCL * 23) * scale);
            bounds.setPosition(posX, posY);

            coin = new Coin(g, posX, posY);

            boolean inCollisionWithObject = false;
            for (int i = 0; i < obstacles.size; i++) {
                Skiis.Obstacle o = obstacles.get(i);
                // Coins scaled differently from 1, such as the ramp coins (1.15, 1.05, 0.95), skip
                // the ramp check, so they can sit on a ramp's path.
                if (scale != SCL && o.type == JUMP) {
                    continue;
                }
                if (Intersector.overlaps(bounds, o.nonCoinBounds)) {
                    inCollisionWithObject = true;
                    break;
                }
            }

            for (int i = 0; i < coins.size; i++) {
                SkiCoin other = coins.get(i);
                if (other == this) {
                    continue;
                }
                if (Intersector.overlaps(bounds, other.bounds)) {
                    inCollisionWithObject = true;
                    break;
                }
            }

            active = !inCollisionWithObject;
        }

        /**
         * The first overlap with the player awards 5 coins once and starts the shrink. scale then
         * drops by 1 per second, so a scale-1 coin vanishes after one second.
         */
        void update(float scrlSpd) {
            bounds.y += scrlSpd;
            coin.pos.set(bounds.x, bounds.y);
            if (!shrinking && Intersector.overlaps(bounds, playerBounds)) {
                shrinking = true;

                coinManager.addCoins(5, bounds.x, bounds.y, 0.8f * scale);
                g.addCoins(5);
                g.playSound(a.coinS);
            }

            if (shrinking) {
                scale -= delta;
            }

            // Coins also deactivate 25 units past the top of the screen.
            if (scale <= 0 || coin.pos.y > HEIGHT + 25) {
                active = false;
            }
        }

        void draw() {
            if (active) {
                // After game over, a zero frame time freezes the coin animation. The scale is
                // clamped so it never goes negative while shrinking.
                coin.render(0, gameOver ? 0 : delta, Math.max(SCL * scale, 0));
            }
        }

        void debug() {
            setDebugColor(Color.BROWN);
            debug.circle(bounds.x, bounds.y, bounds.radius);
        }
    }

    /**
     * Obstacle or ramp. bounds is the collision circle of an obstacle, rectBounds is a ramp's
     * trigger area, and nonCoinBounds is the sprite-sized area where coins may not sit.
     */
    class Obstacle {
        boolean outOfScreen;
        float paddingX, paddingY;
        Circle bounds = new Circle();
        Rectangle rectBounds = new Rectangle(), nonCoinBounds = new Rectangle();
        /**
         * The offsets are indexed by type 0 to 4, so index 4 is the ramp's. rad only covers the
         * obstacle types 0 to 3.
         */
        float[] xOffset = new float[]{0, 0, 0, -10, 0};
        float[] yOffset = new float[]{-54, -54, -36, -22, 10};
        float[] rad = new float[]{27, 27, 30, 18};
        /**
         * Bottom of the spawn row this object belongs to. It scrolls with the object.
         */
        float tileY;

        int type;

        Obstacle(float posX, float posY, float tileY) {
            paddingX = 5;
            paddingY = 15;
            this.tileY = tileY;

            // 75% type 0 or 1, 15% type 2 or 3, 10% ramp.
            float ran = MathUtils.random();
            if (ran < 0.75f) {
                type = MathUtils.random(1);
            } else if (ran < 0.9f) {
                type = MathUtils.random(2, 3);
            } else {
                type = JUMP;
            }

            if (type < JUMP) {
                bounds.set(posX, posY, rad[type]);
                // Coins created earlier that fall inside this obstacle's area are deactivated.
                nonCoinBounds.set(posX - a.w(obstacleR[type]) / 2 - xOffset[type], posY - a.h(obstacleR[type]) / 2 - yOffset[type], a.w(obstacleR[type]), a.h(obstacleR[type]));
                for (int i = 0; i < coins.size; i++) {
                    SkiCoin c = coins.get(i);
                    if (Intersector.overlaps(c.bounds, nonCoinBounds)) { // Remove the coin here because it's inside an obstacle
                        c.active = false;
                    }
                }
            } else {
                // The trigger rectangle is the ramp sprite reduced by 10 in width and 30 in
                // height.
                rectBounds.set(posX - a.w(jumpR) / 2, posY - a.h(jumpR) / 2, a.w(jumpR) - paddingX * 2, a.h(jumpR) - paddingY * 2);
                nonCoinBounds.set(posX - a.w(jumpR) / 2 - paddingX, posY - a.h(jumpR) / 2 - yOffset[type] - paddingY, a.w(jumpR), a.h(jumpR));
                for (int i = 0; i < 3; i++) {
                    float spawnX = rectBounds.x + rectBounds.width / 2;
                    // Three coins go down the ramp's centre line, starting 25 below its middle and
                    // spaced 260/3 ≈ 86.7 apart. Because the world scrolls upward, the player
                    // reaches them after the ramp. Their scales shrink by 0.1 each.
                    float spawnY = rectBounds.y + rectBounds.height / 2 - 25 - 260 / (float) 3 * i;
                    coins.add(new SkiCoin(spawnX, spawnY, 1.15f - i * .10f));
                }
            }
        }

        void update(float scrlSpd) {
            bounds.y += scrlSpd;
            rectBounds.y += scrlSpd;
            nonCoinBounds.y += scrlSpd;
            tileY += scrlSpd;

            if (type == JUMP) {
                // A ramp triggers a jump when the player's centre enters its trigger rectangle.
                if (rectBounds.contains(playerBounds.x, playerBounds.y)) {
                    jump();
                }
                if (rectBounds.y > HEIGHT + 10) {
                    outOfScreen = true;
                }
            } else {
                // Any overlap with an obstacle's circle ends the run. After that, the frozen
                // update stops calling this method.
                if (Intersector.overlaps(playerBounds, bounds)) {
                    gameOver();
                }
                // Obstacles are dropped at y > 875 and ramps at 10 past the top.
                if (bounds.y > 875) {
                    outOfScreen = true;
                }
            }
        }

        void draw() {
            if (type < JUMP) {
                m.drawTexture(obstacleR[type], bounds.x - xOffset[type], bounds.y - yOffset[type]);
            } else {
                // The ramp is drawn centred on its trigger rectangle, shifted by yOffset[4].
                m.drawTexture(jumpR, rectBounds.x + rectBounds.width / 2, rectBounds.y + rectBounds.height / 2 - yOffset[type]);
            }
        }

        public void debug() {
            setDebugColor(Color.RED);
            if (type < JUMP) {
                debug.circle(bounds.x, bounds.y, bounds.radius);
            } else {
                debug.rect(rectBounds.x, rectBounds.y, rectBounds.width, rectBounds.height);
            }
            setDebugColor(Color.YELLOW);
            debug.rect(nonCoinBounds.x, nonCoinBounds.y, nonCoinBounds.width, nonCoinBounds.height);
        }
    }

    private void gameOver() {
        g.bear.setAnimation("food_refuse", false);
        g.playSound(hitS);
        g.playSound(a.ouchS);
        gameOver = true;
        // Starts the blackout transition; its listener calls reset once it finishes.
        transition.start(0);
    }

    /**
     * The transition is drawn every frame. The caption is drawn in its own batch on top of it
     * while game over holds.
     */
    private void drawGameOver() {
        transition.draw();
        if (gameOver) {
            b.begin();
            a.font.setColor(Color.WHITE);
            a.font.getData().setScale(1f);
            a.font.draw(b, "Game\nOver", 0, 460, WIDTH, Align.center, true);
            b.end();
        }
    }

    void drawDefaultUI() {
        // The exit button fades in as the instructions fade out.
        float al = 1 - instrAlpha;
        b.setColor(1, 1, 1, al);
        m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);

        b.setColor(1, 1, 1, 1);
        g.drawCoins(-2, 165);
    }

    void drawInstructions() {
        if (instrAlpha != 0) {
            b.setColor(1, 1, 1, instrAlpha);
            // The panel is centred at x=245, and it fades and scales together with instrAlpha
            // around its own centre.
            b.draw(instructionsR, 245 - a.w(instructionsR) / 2, 200, a.w(instructionsR) / 2, a.h(instructionsR) / 2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
            b.setColor(1, 1, 1, 1);
        }
    }

    /**
     * One pair of ski marks, placed at the player's feet and then carried up with the world.
     */
    class Trail implements Pool.Poolable {
        float posX, posY;
        boolean active;

        /**
         * Captures the player's current foot position. The two marks are drawn 9 units to each
         * side of it.
         */
        void init() {
            active = true;
            posX = playerBounds.x;
            posY = playerBounds.y + PLAYER_OFFSET;
        }

        void update(float scrlSpd) {
            posY += scrlSpd;
        }

        void draw() {
            float skiiWidth = 9;
            float yOffset = 2;
            m.drawTexture(trailR, posX - skiiWidth, posY + yOffset);
            m.drawTexture(trailR, posX + skiiWidth, posY + yOffset);
        }

        /**
         * Called when the pool takes the segment back; the segment is marked inactive and moved
         * far off-field.
         */
        @Override
        public void reset() {
            active = false;
            posX = 9999;
            posY = 9999;
        }
    }
}
