/*
 * Runs a bubble-shooter minigame screen on top of the app framework. Assets load asynchronously
 * first; after that each update reads touch input, aims the cannon from its pivot, fires the
 * loaded colour, and moves the shot until it overlaps a grid ball. The shot is then snapped into a
 * staggered grid, where runs of three or more same-coloured balls pop and groups cut off from row
 * 0 fall. The `balls` list and the `grid[x][y]` array describe the same balls and must stay in
 * step, because every `Ball` constructor writes itself into `grid`. The grid scrolls down
 * continuously and gains two rows every two row heights, and a ball reaching y 256 ends the round.
 */
package com.fenlavex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.Bone;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.ArrayList;
import java.util.Random;

public class BubbleShooter extends AppHandler {

    protected static final float CANNON_BALL_OFFSET_Y = 5;
    protected static final float CANNON_CENTER_Y = 90;
    /**
     * Vertical distance between grid rows in pixels. Two rows (83.6 px) is the scroll distance
     * after which new rows are inserted.
     */
    protected static final float ROW_HEIGHT = 41.8f;
    /**
     * `GRID_HEIGHT` is the number of stored rows. `GRID_MAX` is the row count used as the pixel
     * reference for row 0 (21 × 41.8 = 877.8). `GRID_WIDTH` is the cell count of an even row; odd
     * rows hold one fewer.
     */
    protected static final int GRID_HEIGHT = 19,
            GRID_MAX = 21,
            GRID_WIDTH = 10;
    protected static final float MAX_DOTS = 70;
    static final int MUSIC = 20;
    protected static final float BALL_RADIUS = 24;
    static final float UI_OFFSET = 98;
    static final String folder = "bubbleShooter";

    public boolean active;

    /**
     * `grid_offset` is how far the grid has scrolled since the last two-row insertion, kept in [0,
     * 83.6). `combo_t` is the seconds the combo text still shows, with -1 meaning none.
     * `velX`/`velY` hold the current aim, while `ballVelX`/`ballVelY` hold the velocity of the
     * ball in flight.
     */
    private float x, y, velX, velY,
            delta, first_alpha,
            second_alpha,
            ballVelX, ballVelY, grid_offset,
            combo_offset, combo_t,
            animTimer, vel_balls,
            pausedDelay, instrAlpha;

    /**
     * Shot speed in pixels per second, split into x and y parts from the cannon angle.
     */
    private float cannon_angle_degrees = 90, BALL_SPEED = 730;
    private int first_color, combo, score;
    private int second_color, color;

    private boolean ballActive, gameOver, holdBall,
            isTouched, justTouched, instructions;

    TextureRegion backgroundR, instructionsR,
            trajectoryR, cannonOverR,
            cannonUnderR, cannonSupportR,
            swapR;
    TextureRegion[] ballR = new TextureRegion[6];

    /**
     * Cell lookup indexed `[column][row]`, with row 0 at the top. Even rows use columns 0–9 and
     * odd rows 0–8, and each cell holds the ball registered there most recently.
     */
    public Ball[][] grid = new Ball[GRID_WIDTH][GRID_HEIGHT];

    Bone handBone;
    Random gen;
    Sound[] landS = new Sound[4];
    Sound shootS;
    /**
     * `center` is the aiming pivot used for the angle, and `origin` is where each shot and the
     * trajectory preview start. Both sit at (240, 95).
     */
    Vector2 center = new Vector2(240, 95), ball_pos, origin;
    Circle player_ball, swap, playCirc, closeCirc, exitCirc;
    ArrayList<Ball> balls, connArray, chainArray, linkedArray;

    TransitionListener listener;
    AssetManager manager;
    CoinManager coinManager;
    Transition transition;
    Particles particles;

    public BubbleShooter(Game game) {
        super(game);

        ball_pos = new Vector2();
        origin = new Vector2(240, 95);
        player_ball = new Circle();
        swap = new Circle(160, 35, 70);
        playCirc = new Circle(312, 245, 60);
        closeCirc = new Circle(168, 245, 60);
        exitCirc = new Circle(443, 758, 34);

        gen = new Random();

        balls = new ArrayList<>();
        connArray = new ArrayList<>();
        chainArray = new ArrayList<>();
        linkedArray = new ArrayList<>();

        // When the game-over transition finishes, the board is rebuilt for a fresh round.
        listener = new TransitionListener() {
            public void transitionDone(int reference) {
                reset();
            }
        };
        manager = new AssetManager();
        coinManager = new CoinManager(game);

        transition = new Transition(game);
        transition.setSpeed(0.7f);
        transition.setBlackoutDuration(0.6f);
        transition.setListener(listener);
        particles = new Particles();

        ball_pos.set(origin);
        player_ball.radius = 23.f;

        populateGrid();
    }

    /**
     * Restores a fresh round. Touch and instruction state are left alone, so `load` sets those
     * itself before calling here.
     */
    public void reset() {
        gameOver = false;
        cannon_angle_degrees = 90.f;
        ballActive = false;
        combo_t = -1.f;


        balls.clear();
        first_color = MathUtils.random(5);
        second_color = MathUtils.random(5);

        // Every cell is cleared before repopulating, because the `Ball` constructor only
        // overwrites the cells it lands in, and stale entries would be picked up by the chain and
        // connection searches.
        for (int y = 0; y < GRID_HEIGHT; y++) {
            for (int x = 0; x < GRID_WIDTH; x++) {
                grid[x][y] = null;
            }
        }

        second_alpha = 1.f;
        first_alpha = 1.f;
        grid_offset = 0.f;
        score = 0;

        coinManager.clear();
        populateGrid();
    }

    public void dispose() {
        manager.clear();
        active = false;
    }

    /**
     * Per-frame logic, called before `draw`. Touch state is copied into fields first so every
     * helper sees the same input for this frame.
     */
    public void update(float delta) {
        this.delta = delta;
        isTouched = g.m.isTouched;
        justTouched = g.m.justTouched;
        x = g.m.x;
        y = g.m.y;

        // Nothing else runs until the asset manager reports everything loaded, because the sounds
        // and regions used below are unset until then.
        if (loadingAssets) {
            updateAssets();
            return;
        }

        coinManager.update(delta);
        transition.update(delta);

        // Play logic is frozen while the game-over flag is set or the instructions are up, so the
        // grid stops scrolling and the combo timer stops counting.
        if (!gameOver && !instructions) {
            if (justTouched) {
                // Tapping the swap circle exchanges the loaded and next colours and fades both in
                // again from alpha 0.
                if (swap.contains(x, y)) {
                    int t = first_color;
                    first_color = second_color;
                    second_color = t;
                    first_alpha = 0;
                    second_alpha = 0;
                } else if (y > 227 && !holdBall) {
                    holdBall = true;
                }
            }

            // The angle is measured from the pivot. A touch straight above it at (240, 400) gives
            // atan2(305, 0) = 90°, so all of the 730 px/s goes into `velY`.
            if (holdBall && isTouched && y > 227) {
                cannon_angle_degrees
                        = MathUtils.radDeg * MathUtils.atan2(y - center.y, x - center.x);
                velX = BALL_SPEED * MathUtils.cosDeg(cannon_angle_degrees);
                velY = BALL_SPEED * MathUtils.sinDeg(cannon_angle_degrees);
            }

            // Releasing the touch fires, but only when no ball is already in flight. The aim
            // velocity is copied so later aiming does not steer the flying ball.
            if (!isTouched && holdBall && !ballActive) {
                holdBall = false;
                ballVelX = velX;
                ballVelY = velY;
                fireCannon(x, y);
            }

            // The combo text rises 30 px per second while its timer runs down.
            if (combo_t >= 0) {
                combo_offset += 30f * delta;
                combo_t -= delta;
            }

            if (ballActive) {
                shootBall();
            }
            ballsAlpha();
            moveBalls();
        }

        // The exit button is checked even after game over, but not while the instructions are
        // showing.
        if (justTouched && exitCirc.contains(x, y) && !instructions) {
            leave();
        }
        updateInstructions();
    }

    /**
     * Queues every asset this screen reads in `updateAssets`. The path strings must match exactly,
     * because `manager.get` looks assets up by the same names.
     */
    private void loadAssets() {
        loadingAssets = true;
        Tools.setupLoadingScreen(g.bear);
        manager.load("music/music" + MUSIC + ".mp3", Music.class);
        manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
        manager.load("arcade/" + folder + "/shoot.mp3", Sound.class);
        for (int i = 0; i < 4; i++) {
            manager.load("arcade/" + folder + "/land" + i + ".mp3", Sound.class);
        }
    }

    private void updateAssets() {
        loadingProgress = manager.getProgress();

        // `manager.update()` returns true only once the whole queue has finished. Until then only
        // the progress value moves forward.
        if (manager.update()) {
            a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
            TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
            backgroundR = atlas.findRegion("background");
            instructionsR = atlas.findRegion("instructions");
            trajectoryR = atlas.findRegion("trajectory");

            cannonOverR = atlas.findRegion("cannonOver");
            cannonUnderR = atlas.findRegion("cannonUnder");
            cannonSupportR = atlas.findRegion("cannonSupport");
            swapR = atlas.findRegion("swap");
            // Fills the six ball regions used for colours 0–5. `gen.nextInt(6)` and
            // `MathUtils.random(5)` both yield values in that range.
            Tools.loadArray(atlas, ballR, "ball");

            shootS = manager.get("arcade/" + folder + "/shoot.mp3", Sound.class);
            for (int i = 0; i < 4; i++) {
                landS[i] = manager.get("arcade/" + folder + "/land" + i + ".mp3", Sound.class);
            }

            loadingAssets = false;
            onAssetsLoaded();
        }
    }

    /**
     * The hand bone is looked up here so `draw` can place the next-ball preview in the bear's
     * hand. `draw` falls back to y 0 while this is still null.
     */
    private void onAssetsLoaded() {
        g.bear.spine.setAnimation("bubble_shooter", true);
        g.bear.setShadowActive(true);
        handBone = g.bear.spine.getSkel().findBone("Arm_Left");
    }

    /**
     * Entry point for the screen. It registers itself as the active app, shows the instructions at
     * full alpha, builds a board, then starts asset loading, which `update` polls.
     */
    public void load() {
        communicator.showBanners(false);
        g.app = this;
        g.m.setOrientation(true);
        instrAlpha = 1f;
        instructions = true;
        reset();
        loadAssets();
    }

    /**
     * Fades both preview balls back in after a swap or reload, at 1.3 alpha per second, taking
     * about 0.77 s from 0.
     */
    public void ballsAlpha() {
        if (first_alpha < 1.f) {
            first_alpha += delta * 1.3f;
            if (first_alpha > 1.f) {
                first_alpha = 1.f;
            }
        }

        if (second_alpha < 1.f) {
            second_alpha += delta * 1.3f;
            if (second_alpha > 1.f) {
                second_alpha = 1.f;
            }
        }
    }

    /**
     * The colour fired is the loaded one. `loadCannon` then moves the next colour into the cannon
     * and draws a new random next colour.
     */
    public void fireCannon(float x, float y) {
        color = first_color;
        ballActive = true;
        g.playSound(shootS);
        ball_pos.set(origin);
        loadCannon();
    }

    public void loadCannon() {
        first_alpha = 0;
        first_color = second_color;
        second_color = this.gen.nextInt(6);
        ball_pos.set(origin);
    }

    /**
     * Scrolls the grid each frame. The speed is fast while the rows near the top have gaps, and
     * otherwise rises with score.
     */
    public void moveBalls() {
        boolean top_empty = false;

        // The row checked for gaps depends on scroll progress. In the first half of a two-row
        // cycle it looks at row 3, using columns 0–8, and later at row 2.
        if (grid_offset <= 1 * ROW_HEIGHT) {
            for (int x = 0; x < 9; x++) {
                if (grid[x][3] == null) {
                    top_empty = true;
                    break;
                }
            }
        } else {
            for (int x = 0; x < GRID_WIDTH; x++) {
                if (grid[x][2] == null) {
                    top_empty = true;
                    break;
                }
            }
        }

        // Speeds are in pixels per second. For example, with a score of 1200 and no gaps the grid
        // moves 3.5 px/s, about 0.058 px per 60 fps frame.
        if (top_empty) {
            vel_balls = 40f * delta;
        } else if (score < 1000) {
            vel_balls = 2.5f * delta;
        } else if (score < 5000) {
            vel_balls = 3.5f * delta;
        } else if (score < 10000) {
            vel_balls = 5f * delta;
        } else {
            vel_balls = 7f * delta;
        }

        grid_offset += vel_balls;

        // After 83.6 px of scroll, every ball's cell index moves down two rows and two new rows
        // fill rows 0 and 1. Pixel positions are not touched here, so balls keep sliding smoothly.
        if (grid_offset >= 2 * ROW_HEIGHT) {
            grid_offset -= 2 * ROW_HEIGHT;
            for (Ball b : balls) {
                b.moveGridPosDown();
            }
            insertNewRows();
        }

        // New rows are included in this move, so they start sliding in the same frame they are
        // added.
        for (Ball b : balls) {
            b.moveBallsDown(vel_balls);
        }
    }

    /**
     * Inserts the two top rows after a scroll step. The pixel y is offset by the remaining scroll
     * so the new rows line up with the shifted ones.
     */
    public void insertNewRows() {
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < GRID_WIDTH; x++) {
                int c = this.gen.nextInt(6);
                // For example, if the offset was 83.7, it is now 0.1. Row 0 then lands at 877.8 +
                // 24 − 0.1 = 901.7, exactly two row heights above the old row 0, which now sits at
                // 818.1.
                float pos_y = GRID_MAX * ROW_HEIGHT - y * ROW_HEIGHT + BALL_RADIUS - grid_offset;

                float pos_x;

                // Even rows start one radius from the left, at x 24, 72, … 456. Odd rows are
                // shifted half a cell right, starting at x 48, and stop after column 8, giving 9
                // balls.
                if (y % 2 == 0) {
                    pos_x = x * BALL_RADIUS * 2.f + BALL_RADIUS;
                } else {
                    pos_x = x * BALL_RADIUS * 2.f + BALL_RADIUS * 2;
                    if (x == 9) {
                        break;
                    }
                }
                balls.add(new Ball(pos_x, pos_y, c, x, y));
            }
        }
    }

    /**
     * Moves the shot by its velocity. It bounces off walls at x 25 and 455 by clamping the
     * position and flipping the horizontal velocity.
     */
    public void shootBall() {
        ball_pos.add(ballVelX * delta, ballVelY * delta);

        if (ball_pos.x > 455) {
            ball_pos.x = 455;
            ballVelX *= -1;
        } else if (ball_pos.x < 25) {
            ball_pos.x = 25;
            ballVelX *= -1;
        }

        // The collision circle is one pixel smaller than a ball, so a shot that only grazes a
        // neighbour keeps flying.
        player_ball.set(ball_pos.x, ball_pos.y, BALL_RADIUS - 1);

        // The first overlap with any grid ball ends the flight; parking adds balls to the list, so
        // the loop stops there.
        for (int i = 0; i < balls.size(); i++) {
            Ball b = balls.get(i);
            if (Intersector.overlaps(player_ball, b.circ)) {
                parkBall();
                break;
            }
        }
    }

    // Snaps the shot ball to the nearest grid cell and pops matching chains
    public void parkBall() {
        // Row from height. For example, with y 800 and offset 10, 810 / 41.8 = 19.38, which floors
        // to 19, giving row 21 − 19 = 2.
        int tileX, tileY = (int) ((double) GRID_MAX - Math.floor((ball_pos.y + grid_offset) / ROW_HEIGHT));
        // On even rows the column is x / 48. For example, x 130 gives column 2 and snaps to x 120.
        // Odd rows subtract the half-cell shift first and clamp to columns 0–8.
        if (tileY % 2 == 0) {
            tileX = (int) Math.floor((ball_pos.x) / (BALL_RADIUS * 2));
            ball_pos.x = tileX * BALL_RADIUS * 2.f + BALL_RADIUS;
        } else {
            tileX = (int) Math.floor((ball_pos.x - BALL_RADIUS) / (BALL_RADIUS * 2.f));

            if (tileX < 0) {
                tileX = 0;
            }
            if (tileX > 8) {
                tileX = 8;
            }
            ball_pos.x = tileX * BALL_RADIUS * 2.f + BALL_RADIUS * 2;
        }

        // The y is rebuilt from the row so the parked ball sits exactly on the grid line. For row
        // 2 with offset 10 that is 877.8 − 83.6 + 24 − 10 = 808.2.
        ball_pos.y = GRID_MAX * ROW_HEIGHT - tileY * ROW_HEIGHT + BALL_RADIUS - grid_offset;
        // The constructor registers the ball in `grid[tileX][tileY]`, which the chain search below
        // starts from.
        balls.add(new Ball(ball_pos.x, ball_pos.y, color, tileX, tileY));

        g.playSound(landS[MathUtils.random(landS.length - 1)]);

        chainArray.clear();
        getChain(tileX, tileY, color);
        // The chain includes the ball just parked, so "more than two" means at least three
        // same-coloured balls touching.
        if (chainArray.size() > 2) {
            combo = 0;
            for (int i = 0; i < chainArray.size(); i++) {
                int x = chainArray.get(i).tileX;
                int y = chainArray.get(i).tileY;
                particles.createParticle(grid[x][y].x, grid[x][y].y);
                coinManager.addCoins(1, grid[x][y].x, grid[x][y].y, 1f);
                balls.remove(grid[x][y]);
                grid[x][y] = null;
                combo++;
            }

            // Dropped balls also add to `combo` inside `removeUnlinked`, so the score and coins in
            // `showCombo` count both popped and fallen balls.
            removeUnlinked();
            showCombo();
        }
        ballActive = false;
    }

    /**
     * Preview of the aimed shot, drawn while the player holds. It steps the aim velocity in 0.01 s
     * increments for 70 steps, starting from the cannon origin.
     */
    public void projectTrajectory() {
        float trajX = origin.x, trajY = origin.y;
        for (int i = 0; i < MAX_DOTS; i++) {
            trajX += velX * .01f;
            float visualX = trajX;
            // mirror the dots off the side walls
            if (visualX > 455) {
                visualX = 455 - (visualX - 455);
            } else if (visualX < 25 && visualX > 0) {
                visualX = 25 + (25 - visualX);
            } else if (visualX < 0) {
                visualX = 25 + (visualX - 25) * -1;
            }
            trajY += velY * .01f;
            // The first 12 steps are skipped so dots don't overlap the cannon. After that every
            // third step draws a dot (i = 12, 15, … 69).
            if (i % 3 == 0 && i > 11) {
                // Dots fade along the path: i = 12 gives 57 / 70 ≈ 0.81 alpha, and i = 69 gives 0.
                float a2 = (1.f * (MAX_DOTS - 1) - i) / MAX_DOTS;
                b.setColor(1, 1, 1, a2);
                m.drawTexture(trajectoryR, visualX, trajY);
                b.setColor(1, 1, 1, 1f);
            }
        }
    }

    private String combo_text;

    /**
     * Awards score and coins for the balls just removed. For example, a combo of 5 shows
     * "Heavenly!", adds 75 points and 8 coins. A combo of 3 shows no text, adds 30 points and 3
     * coins.
     */
    public void showCombo() {
        if (combo > 3) {
            switch (combo) {
                case 4:
                    combo_text = "Good Job!";
                    break;
                case 5:
                    combo_text = "Heavenly!";
                    break;
                case 6:
                    combo_text = "Smashing!";
                    break;
                case 7:
                    combo_text = "Unbelievable!";
                    break;
                case 8:
                    combo_text = "Exquisite!";
                    break;
                case 9:
                    combo_text = "Superb!";
                    break;
                case 10:
                    combo_text = "Awesome!";
                    break;
                case 11:
                    combo_text = "Outstanding!";
                    break;
                case 12:
                    combo_text = "Incredible!";
                    break;
                default:
                    combo_text = "Exceptional!";
            }
            score += combo * 15;
            g.addCoins(combo + 3);
            // The text stays for 1.5 s. `draw` clamps its alpha to 1, so it fades during the last
            // second.
            combo_t = 1.5f;
            combo_offset = 0;
        } else {
            g.addCoins(combo);
            score += 30;
        }
        g.playSound(a.coinS);
    }

    /**
     * `contains` compares `Ball` references, so a ball already collected in this search is not
     * visited twice.
     */
    public boolean isNewConnection(int tileX, int tileY) {
        return grid[tileX][tileY] != null && !connArray.contains(grid[tileX][tileY]);
    }

    public boolean isNewChain(int tileX, int tileY) {
        return grid[tileX][tileY] != null && !chainArray.contains(grid[tileX][tileY]);
    }

    // Collects all balls connected to the given one; marks the first as connected if the group reaches the top row
    private void getConnections(int tileX, int tileY) {
        connArray.add(grid[tileX][tileY]);
        for (int y = (tileY - 1); y < tileY + 2; y++) {
            for (int x = (tileX - 1); x < tileX + 2; x++) {
                if (y < 0 || x < 0 || x > 9 || (x == tileX && y == tileY)) {
                    continue;
                }
                // Neighbour rule for the staggered rows. An even row's neighbours above and below
                // are at columns x−1 and x, so x+1 is skipped; odd rows are shifted right, so x−1
                // is skipped. Same-row neighbours are x−1 and x+1.
                if (tileY % 2 == 0) {
                    if ((x == tileX + 1 && y == tileY - 1) || (x == tileX + 1 && y == tileY + 1)) {
                        continue;
                    }
                    if (isNewConnection(x, y)) {
                        // The anchor flag goes on the first collected ball so `removeUnlinked` can
                        // read it once the recursion is done. `return` leaves only this level; the
                        // calling levels keep scanning their own neighbours.
                        if (y == 0) {
                            connArray.get(0).connected = true;
                            return;
                        }
                        getConnections(x, y);
                    }
                } else {
                    if ((x == tileX - 1 && y == tileY - 1) || (x == tileX - 1 && y == tileY + 1)) {
                        continue;
                    }
                    if (isNewConnection(x, y)) {
                        if (y == 0) {
                            connArray.get(0).connected = true;
                            return;
                        }
                        getConnections(x, y);
                    }
                }
            }
        }
    }

    // Collects all neighbouring balls of the same color
    public void getChain(int tileX, int tileY, int color) {
        // The search follows only balls of the given colour. The starting cell is added without a
        // colour check, so the parked ball always counts itself.
        chainArray.add(grid[tileX][tileY]);
        for (int y = (tileY - 1); y < tileY + 2; y++) {
            for (int x = (tileX - 1); x < tileX + 2; x++) {
                if (y < 0 || x < 0 || x > 9 || (x == tileX && y == tileY)) {
                    continue;
                }
                if (tileY % 2 == 0) {
                    if ((x == tileX + 1 && y == tileY - 1) || (x == tileX + 1 && y == tileY + 1)) {
                        continue;
                    }
                    if (grid[x][y] != null && color == grid[x][y].color && isNewChain(x, y)) {
                        getChain(x, y, color);
                    }
                } else {
                    if ((x == tileX - 1 && y == tileY - 1) || (x == tileX - 1 && y == tileY + 1)) {
                        continue;
                    }
                    if (grid[x][y] != null && color == grid[x][y].color && isNewChain(x, y)) {
                        getChain(x, y, color);
                    }
                }
            }
        }
    }

    /**
     * Drops every group of balls below row 1 that no path links to row 0. Rows 0 and 1 are never
     * start points, so they never fall through this scan.
     */
    public void removeUnlinked() {
        linkedArray.clear();
        for (int y = 0; y < GRID_HEIGHT; y++) {
            for (int x = 0; x < GRID_WIDTH; x++) {
                // Balls already proven anchored are skipped, so each anchored group is searched
                // only once per call.
                if (grid[x][y] != null && y > 1 && !linkedArray.contains(grid[x][y])) {
                    connArray.clear();
                    getConnections(x, y);

                    // Unanchored groups are removed from both the list and the grid, with
                    // particles and coins spawned at each ball.
                    if (!connArray.get(0).connected) {
                        for (int i = 0; i < connArray.size(); i++) {
                            particles.createParticle(connArray.get(i).x, connArray.get(i).y);
                            coinManager.addCoins(1, connArray.get(i).x, connArray.get(i).y, 1f);
                            balls.remove(connArray.get(i));
                            grid[connArray.get(i).tileX][connArray.get(i).tileY] = null;
                            combo++;
                        }
                    } else {
                        // The flag is cleared after reading, so a later search that starts from
                        // this ball begins unanchored.
                        connArray.get(0).connected = false;
                        for (int i = 0; i < connArray.size(); i++) {
                            linkedArray.add(connArray.get(i));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the opening board of five rows (10, 9, 10, 9, 10 balls) with random colours and no
     * scroll offset.
     */
    public void populateGrid() {
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < GRID_WIDTH; x++) {
                int c = this.gen.nextInt(6);
                float pos_y = GRID_MAX * ROW_HEIGHT - y * ROW_HEIGHT + BALL_RADIUS;

                float pos_x;

                if (y % 2 == 0) {
                    pos_x = x * BALL_RADIUS * 2.f + BALL_RADIUS;
                } else {
                    pos_x = x * BALL_RADIUS * 2.f + BALL_RADIUS * 2;
                    if (x == 9) {
                        break;
                    }
                }
                balls.add(new Ball(pos_x, pos_y, c, x, y));
            }
        }
    }

    /**
     * Draw order sets the layering: background, bear, cannon base, loaded ball, hand preview,
     * flying ball, grid, cannon top, then effects and UI. The batch is ended before
     * `drawGameOver`, which opens its own.
     */
    public void draw() {
        float yOriginOffset = 19;
        b.begin();
        // Blending is turned off for the full-screen background, which covers everything, and
        // turned back on for the sprites on top.
        b.disableBlending();
        b.draw(backgroundR, 0, 0);
        b.enableBlending();

        g.bear.draw(70, 20, delta);
        g.bear.setSize(.7f);

        if (ballActive) {
            g.bear.lookAt(ball_pos.x, ball_pos.y);
        } else {
            g.bear.moveEyesRandomly(delta);
        }
        m.drawTexture(cannonSupportR, 240, 50);

        // The cannon art points up at 90°, so it is rotated by angle − 90. The pivot is moved 19
        // px below the texture centre to turn around the base.
        b.draw(cannonUnderR, 240 - a.w(cannonUnderR) / 2f, 56.5f,
                a.w(cannonUnderR) / 2f, a.h(cannonUnderR) / 2f - yOriginOffset,
                a.w(cannonUnderR), a.h(cannonUnderR), 1, 1,
                cannon_angle_degrees - 90);

        b.setColor(1, 1, 1, first_alpha);
        b.draw(ballR[first_color], origin.x - 25, origin.y - 25, 25, 25, 50, 50, 1, 1, cannon_angle_degrees - 90);

        b.setColor(1, 1, 1, second_alpha);
        // The next ball follows the arm bone's height in the animated skeleton, at a smaller 40 px
        // size.
        b.draw(ballR[second_color], 50, (handBone != null ? handBone.getWorldY() : 0) + -4, 40, 40);
        b.setColor(1, 1, 1, 1f);

        if (ballActive) {
            b.draw(ballR[color], ball_pos.x - 25, ball_pos.y - 25, 50, 50);
        }

        for (int i = 0; i < balls.size(); i++) {
            Ball ball = balls.get(i);
            b.draw(ballR[ball.color], ball.circ.x - 25, ball.circ.y - 25,
                    50, 50);
        }

        b.draw(cannonOverR, 240 - a.w(cannonOverR) / 2f, 56.5f,
                a.w(cannonOverR) / 2f, a.h(cannonOverR) / 2f - yOriginOffset,
                a.w(cannonOverR), a.h(cannonOverR), 1, 1,
                cannon_angle_degrees - 90);

        particles.drawParticles(b, delta);
        if (holdBall) {
            projectTrajectory();
        }
        coinManager.draw();

        // The combo text rises by `combo_offset` and is centred across the 480 px width.
        if (combo_t > 0) {
            float alpha2 = combo_t;
            if (alpha2 > 1) {
                alpha2 = 1;
            }
            a.font.setColor(1, 1, 1, alpha2);
            a.font.getData().setScale(0.6f);
            a.font.draw(b, combo_text, 0, 600 + combo_offset, 480, 1, true);
        }
        m.drawTexture(swapR, swap.x, swap.y);
        drawDefaultUI();
        drawInstructions();
        b.end();
        drawGameOver();
    }

    /**
     * The transition overlay is drawn every frame outside the main batch. The "Game Over" text has
     * its own begin/end pair.
     */
    private void drawGameOver() {
        transition.draw();
        if (gameOver) {
            b.begin();
            a.font.setColor(1, 1, 1, 1);
            a.font.getData().setScale(1f);
            a.font.draw(b, "Game\nOver", 0, 460, 480, 1, true);
            b.end();
        }
    }

    /**
     * The exit button fades in as the instructions fade out, so at most one of them is fully
     * visible.
     */
    void drawDefaultUI() {
        float al = 1f - instrAlpha;
        b.setColor(1, 1, 1, al);
        m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
        b.setColor(1, 1, 1, 1);
        g.drawCoins(-2, 263);
    }

    void drawInstructions() {
        if (instrAlpha != 0) {
            b.setColor(1, 1, 1, instrAlpha);
            // Alpha also scales the instruction panel, so it grows and shrinks while fading.
            b.draw(instructionsR, 245 - a.w(instructionsR) / 2f, 200,
                    a.w(instructionsR) / 2f, a.h(instructionsR) / 2f,
                    a.w(instructionsR), a.h(instructionsR),
                    instrAlpha, instrAlpha, 0);
            b.setColor(1, 1, 1, 1);
        }
    }

    /**
     * Ending a round freezes play in `update`. The transition's listener later calls `reset`.
     */
    private void gameOver() {
        gameOver = true;
        transition.start(0);
    }

    /**
     * Fades the instruction panel in or out at 2 alpha per second, about half a second each way.
     */
    void updateInstructions() {
        float instrAlphSpd = 2f;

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

        // The play and close buttons respond only when the panel is nearly opaque, which prevents
        // taps during the fade.
        if (justTouched) {
            if (instrAlpha >= .95f) {
                if (playCirc.contains(x, y)) {
                    instructions = false;
                } else if (closeCirc.contains(x, y)) {
                    leave();
                }
            }
        }
    }

    public void leave() {
        g.appTransition.start(Game.APP_TO_MAIN);
    }

    /**
     * A grid ball. Its pixel position slides every frame, while its cell index changes only in
     * two-row steps.
     */
    public class Ball {

        Circle circ;
        boolean connected;
        int color, tileX, tileY;
        float x, y;

        public Ball(float x, float y, int color, int tileX, int tileY) {
            this.circ = new Circle();
            this.color = color;
            this.tileX = tileX;
            this.tileY = tileY;
            this.x = x;
            this.y = y;
            // Registering here is what keeps `grid` in step with `balls`. It overwrites whatever
            // the cell held before.
            grid[tileX][tileY] = this;
            circ.set(x, y, BALL_RADIUS);
        }

        /**
         * Slides the ball down by this frame's scroll and moves its collision circle with it.
         */
        public void moveBallsDown(float vel_balls) {
            y -= vel_balls;
            circ.set(x, y, BALL_RADIUS);

            // Any ball reaching y 256 or lower ends the round.
            if (y <= 256) {
                gameOver();
            }
        }

        /**
         * Moves the cell index down two rows. The old cell is cleared only if it still points to
         * this ball, because an earlier ball in the list may already have moved into it.
         */
        public void moveGridPosDown() {
            if (grid[tileX][tileY] == this) {
                grid[tileX][tileY] = null;
            }
            tileY += 2;
            grid[tileX][tileY] = this;
        }
    }

    /**
     * Pooled burst effects spawned where balls pop or fall.
     */
    public class Particles {

        protected static final int MAX_EFFECTS = 20;
        protected static final float particleCD = 0.40f;
        float[] colors = new float[3];
        Array<ParticleEffectPool.PooledEffect> effects = new Array<>();
        ParticleEffectPool effectPool;

        public Particles() {
            ParticleEffect p = new ParticleEffect();
            p.load(Gdx.files.internal("data/particle"), Gdx.files.internal("data"));
            // The pool starts with 5 effects and keeps at most 20 freed ones for reuse.
            effectPool = new ParticleEffectPool(p, 5, MAX_EFFECTS);
        }

        public void createParticle(float x, float y) {
            // At most 20 effects run at once; further requests are dropped.
            if (effects.size < MAX_EFFECTS) {
                ParticleEffectPool.PooledEffect particle = effectPool.obtain();
                particle.setPosition(x, y);
                particle.start();
                effects.add(particle);
            }
        }

        public void drawParticles(SpriteBatch batch, float delta) {
            for (int i = 0; i < effects.size; i++) {
                ParticleEffectPool.PooledEffect effect = effects.get(i);
                effect.draw(batch, delta);
                // Finished effects go back to the pool and leave the active list.
                if (effect.isComplete()) {
                    effect.free();
                    effects.removeIndex(i);
                }
            }
        }
    }
}
