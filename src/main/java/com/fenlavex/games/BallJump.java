/*
 * A one-touch jumping minigame: the ball rests on a lower platform, holding a touch charges a
 * jump, and releasing it launches the ball toward an upper platform that carries a coin. Each
 * frame, update either polls asset loading or advances play. The ball rises on the charged speed,
 * collects the coin once it passes above the upper platform, and lands when it falls back onto it.
 * Landing turns the upper platform into the lower one and slides a new upper platform in before
 * firing is allowed again. Leaving the band between the spikes ends the round, and the transition
 * listener calls reset when the transition finishes; load must run first.
 */
package com.fenlavex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class BallJump extends AppHandler {
    static final int WIDTH = 480, HEIGHT = 800;
    static final String folder = "ballJump";
    /**
     * Selects the track number built into the music file path in loadAssets and updateAssets.
     */
    static final int MUSIC = 12;
    TextureRegion[] burstR = new TextureRegion[5];
    Array<Coin> coinScatter = new Array<Coin>();
    /**
     * Vertical offset of the coin above the upper platform, reapplied whenever that platform is
     * placed or clamped.
     */
    static final float COIN_PLATFORM_OFF = 50;
    /**
     * platform0Y is the platform the ball stands on, platform1Y the one it jumps to, and
     * platform1Target where a new upper platform stops sliding; accAccumulated is the charged
     * launch speed and ballScl the ball's vertical squash.
     */
    float platform1Target, platform0Y, platform1Y, ballY, acc, ballVelY, burstT, startT, accAccumulated, ballScl;
    Coin coin;
    int burstF;
    boolean isTouched, justTouched, ballInAir, firing, preparedToFire, gameOver, instructions, lowerPlatforms, canLand;
    /**
     * Hit areas tested against the touch position; playCirc and closeCirc only react in
     * updateInstructions, exitCirc only while instructions are hidden.
     */
    Circle playCirc = new Circle(312, 245, 60), closeCirc = new Circle(168, 245, 60), exitCirc = new Circle(443, 660, 34);
    TextureRegion platformR, backgroundR, ballR, spikesR, instructionsR;
    float delta, x, y, instrAlpha;
    Sound jumpS, burstS;

    OrthographicCamera cam = new OrthographicCamera();
    ShapeRenderer debug;
    AssetManager manager;
    Transition transition;
    public BallJump(Game game) {
        super(game);
        cam.setToOrtho(false, WIDTH, HEIGHT);
        debug = new ShapeRenderer();
        manager = new AssetManager();

        transition = new Transition(game);
        transition.setSpeed(0.7f);
        transition.setBlackoutDuration(0.6f);
        transition.setListener(listener);

        coin = new Coin(game, -200, -200);
    }

    @Override
    public void update(float delta) {
        // Touch state is copied once per frame, so every check below sees the same values.
        this.delta = delta;
        isTouched = g.m.isTouched;
        justTouched = g.m.justTouched;
        x = g.m.x;
        y = g.m.y;
        // Nothing else updates until loading finishes, because the regions and sounds used below
        // are not yet assigned.
        if (loadingAssets) {
            updateAssets();
        } else {
            transition.update(delta);
            // After game over only the burst animation runs, one frame per 0.06 s; draw stops
            // showing it once burstF reaches 5.
            if (gameOver) {
                burstT += delta;
                if (burstT > 0.06f) {
                    burstT = 0;
                    burstF++;
                }
            } else {
                if (justTouched && exitCirc.contains(x, y)) {
                    if (!instructions) {
                        leave();
                    }
                }
                // startT restarts when play is tapped, and the 0.2 s gate below delays charging
                // after that tap.
                if (!instructions) {
                    startT += delta;
                }
                for (Coin c : coinScatter) {
                    c.update(delta);
                }
                // Sliding phase after a landing: the old upper platform moves down to 200 at 200
                // units/s carrying the ball, and the new one moves from 900 to platform1Target at
                // 400 units/s carrying the coin, each clamped so it does not overshoot; from 900
                // to 450 takes about 1.1 s.
                if (lowerPlatforms) {
                    if (platform0Y > 200) {
                        float vel = delta * 200;
                        platform0Y -= vel;
                        ballY -= vel;
                        if (platform0Y < 200) {
                            platform0Y = 200;
                            ballY = platform0Y + a.h(platformR)/2 - 10;
                        }
                    }
                    if (platform1Y > platform1Target) {
                        float vel = delta * 400;
                        platform1Y -= vel;
                        coin.pos.y -= vel;
                        if (platform1Y < platform1Target) {
                            platform1Y = platform1Target;
                            coin.pos.y = platform1Target + COIN_PLATFORM_OFF;
                        }
                    }
                    // Firing is re-enabled only once both platforms have arrived.
                    if (platform0Y <= 200 && platform1Y <= platform1Target) {
                        lowerPlatforms = false;
                        preparedToFire = true;
                    }
                } else {
                    // While waiting to fire, the ball and its platform sink at 15 units/s, so
                    // idling ends the game: from the reset height 210.5 the ball drops below 62
                    // after about 9.9 s.
                    if (preparedToFire && startT > 0.2f) {
                        float vel = 15 * delta;
                        ballY -= vel;
                        platform0Y -= vel;
                    }
                    // Holding adds 160 per second to the launch speed and squashes the ball by 0.8
                    // per second; charging stops once ballScl drops below 0.4, which takes about
                    // 0.75 s and caps the speed near 120.
                    if (isTouched && preparedToFire && startT > 0.2f) {
                        firing = true;
                        if (ballScl >= 0.4f) {
                            accAccumulated += 160 * delta;
                            ballScl -= 0.8f * delta;
                        }
                    }
                    // Release launches the ball; canLand is cleared so the ball must first rise
                    // above the upper platform before it can land.
                    if (!isTouched && firing) {
                        ballVelY = accAccumulated;
                        firing = false;
                        preparedToFire = false;
                        canLand = false;
                        ballInAir = true;
                        g.playSound(jumpS, 1);
                    }
                    // Touching either spike band ends the round.
                    if (ballY + a.h(ballR) >= 652 || ballY < 62) {
                        if (!gameOver) {
                            gameOver();
                            g.playSound(burstS,1);
                        }
                    }
                    // In flight the old platform drops away at 360 units/s, gravity removes 90 per
                    // second from ballVelY, and ballY moves 20 times ballVelY per second; a launch
                    // at 60 peaks after about 0.67 s, about 400 units higher.
                    if (ballInAir) {
                        platform0Y -= 360 * delta;
                        ballVelY -= 60 * delta * 1.5f;
                        ballY += 20 * delta * ballVelY;
                        if (ballScl < 1) {
                            ballScl += 1.5f * delta;
                        }
                        // While rising past the upper platform's surface the coin is collected
                        // once: 3 coins are added and 3 scattered coins spawn at its position.
                        if (!canLand && ballVelY >= 0 && ballY > platform1Y + a.h(platformR)/2 - 10) {
                            canLand = true;
                            coin.active = false;
                            g.addCoins(3);
                            g.playSound(a.coinS);
                            for (int i = 0; i < 3; i++) {
                                coinScatter.add(new Coin(g, coin.pos.x, coin.pos.y));
                            }
                        }
                        // Landing needs the earlier pass above (canLand) and a falling or stalled
                        // ball at or below the platform surface.
                        if (canLand && ballVelY <= 0 && ballY <= platform1Y + a.h(platformR)/2) {
                            ballLandedOnPlatform();
                        }
                    }
                    updateInstructions();
                }
            }
        }
    }

    /**
     * The upper platform becomes the lower one and a new upper platform starts at 900, with its
     * stopping height drawn between 400 and 510 inclusive.
     */
    private void ballLandedOnPlatform() {
        ballY = platform1Y + a.h(platformR) / 2 - 10;
        ballInAir = false;
        platform0Y = platform1Y;
        accAccumulated = 0;
        platform1Y = 900;
        coin.pos.set(240, platform1Y + COIN_PLATFORM_OFF);
        coin.active = true;
        lowerPlatforms = true;
        platform1Target = MathUtils.random(400, 510);
    }

    @Override
    public void draw() {
        Gdx.gl.glClearColor(0.4745098f, 0.77647060f, 0.91764706f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        b.setProjectionMatrix(cam.combined);
        b.begin();
        // The background is drawn with blending off, then blending is restored for the sprites
        // drawn over it.
        b.disableBlending();
        b.draw(backgroundR,0,0);
        b.enableBlending();
        m.drawTexture(platformR, 240, platform1Y);
        if(coin.active) {
            coin.render(0,delta,1.3f);
        }
        m.drawTexture(platformR, 240, platform0Y);
        // Spike strips at the bottom and top; the second passes true in the argument after the
        // first false, unlike the first.
        m.drawTexture(spikesR, 240, 26, false, false, 1, 0);
        m.drawTexture(spikesR, 240, 680, false, true, 1, 0);
        if (gameOver) {
            if(burstF < 5) {
                b.draw(burstR[burstF], 240 - a.w(burstR[burstF]) / 2, ballY);
            }
        } else {
            // The ball is scaled only vertically about the origin a.h(ballR)/2, and subtracting (1
            // - ballScl) times that half keeps its bottom edge at ballY.
            b.draw(ballR, 240 - a.w(ballR) / 2, ballY - (1 - ballScl) * a.h(ballR) / 2, a.w(ballR) / 2, a.h(ballR) / 2, a.w(ballR), a.h(ballR), 1, ballScl, 0);
        }
        for(Coin c : coinScatter) {
            c.draw();
        }
        drawDefaultUI();
        drawInstructions();
        b.end();
        // Called after b.end because drawGameOver draws the transition and opens its own batch.
        drawGameOver();
    }

    private void drawDebug() {
        Gdx.gl.glEnable(GL20.GL_BLEND);
        debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
        debug.updateMatrices();
        debug.setColor(Color.RED.r,Color.RED.g,Color.RED.b,0.6f);
        debug.begin(ShapeRenderer.ShapeType.Filled);
        debug.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    /**
     * Instructions fade in or out at 2 per second, so a full fade takes 0.5 s; taps count only at
     * 0.95 alpha or more, so taps during a fade are ignored.
     */
    void updateInstructions() {
        float instrAlphSpd = 2;
        if(instructions && instrAlpha < 1) {
            instrAlpha += delta * instrAlphSpd;
            if(instrAlpha > 1) {
                instrAlpha = 1;
            }
        }
        if(!instructions && instrAlpha > 0) {
            instrAlpha -= delta * instrAlphSpd;
            if(instrAlpha < 0) {
                instrAlpha = 0;
            }
        }
        if(justTouched && instrAlpha >= 0.95f) {
            if (playCirc.contains(x, y)) {
                instructions = false;
                // Restarting startT here arms the 0.2 s delay before a jump can be charged.
                startT = 0;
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
     * Restores a fresh round but leaves instructions and instrAlpha alone, so a round restarted
     * after game over begins without the instructions screen.
     */
    void reset() {
        startT = 0;
        burstT = 0;
        burstF = 0;
        gameOver = false;
        firing = false;
        preparedToFire = true;
        ballInAir = false;
        lowerPlatforms = false;
        coinScatter.clear();
        ballScl = 1;
        platform0Y = 200;
        platform1Y = 400;
        ballY = platform0Y + 20.5f - 10;
        coin.pos.set(240, platform1Y + COIN_PLATFORM_OFF);
        coin.active = true;
        accAccumulated = 0;
        ballVelY = 0;
    }

    @Override
    public void load() {
        // Shows the instructions fully opaque before the first round.
        g.app = this;
        g.m.setOrientation(true);
        instrAlpha = 1;
        instructions = true;
        reset();
        loadAssets();
    }

    /**
     * Only queues the files; updateAssets polls the manager each frame until they are ready.
     */
    private void loadAssets() {
        loadingAssets = true;
        Tools.setupLoadingScreen(g.bear);
        manager.load("music/music" + MUSIC + ".mp3", Music.class);
        manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
        manager.load("arcade/" + folder + "/burst.mp3", Sound.class);
        manager.load("arcade/" + folder + "/jump.mp3", Sound.class);
    }

    private void updateAssets() {
        loadingProgress = manager.getProgress();
        // The manager's update returns true once every queued asset is loaded, and only then are
        // regions and sounds looked up and loadingAssets cleared.
        if (manager.update()) {
            a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
            TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);
            backgroundR = atlas.findRegion("background");
            instructionsR = atlas.findRegion("instructions");
            spikesR = atlas.findRegion("spikes");
            platformR = atlas.findRegion("platform");
            ballR = atlas.findRegion("ball");
            burstS = manager.get("arcade/" + folder + "/burst.mp3", Sound.class);
            jumpS = manager.get("arcade/" + folder + "/jump.mp3", Sound.class);
            // Fills burstR from the atlas entries under "burst"; draw indexes it with burstF while
            // burstF stays below 5.
            Tools.loadArray(atlas, burstR, "burst");
            loadingAssets = false;
        }
    }

    /**
     * Ignores the reference passed in and restarts the round when the game over transition
     * completes.
     */
    TransitionListener listener = new TransitionListener() {
        @Override
        public void transitionDone(int reference) {
            reset();
        }
    };

    private void gameOver() {
        gameOver = true;
        // The transition is started with reference 0, which the listener does not inspect.
        transition.start(0);
    }

    @Override
    public void dispose() {
        manager.clear();
    }

    private void drawGameOver() {
        transition.draw();
        if (gameOver) {
            b.begin();
            a.font.setColor(1,1,1,1);

            a.font.getData().setScale(1);
			// Centered across the full WIDTH at height 460, wrapping on the line break.
			a.font.draw(b, "Game\nOver", 0, 460, WIDTH, 1, true);

            b.end();
        }
    }

    void drawDefaultUI() {
        // The exit button fades opposite to the instructions, fully visible only when instrAlpha
        // is 0.
        float al = 1 - instrAlpha;
        b.setColor(1,1,1, al);
        m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
        b.setColor(1,1,1,1);
        g.drawCoins(-2,165);
    }

    void drawInstructions() {
        // Skipped at zero; otherwise the panel is tinted and scaled by instrAlpha, so it shrinks
        // and fades together.
        if(instrAlpha != 0) {
            b.setColor(1,1,1,instrAlpha);
            b.draw(instructionsR, 245 - a.w(instructionsR)/2, 200, a.w(instructionsR)/2, a.h(instructionsR)/2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
            b.setColor(1,1,1,1);
        }
    }
}
