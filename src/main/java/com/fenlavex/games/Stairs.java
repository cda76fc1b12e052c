/*
 * A stair-climbing minigame in which each tap on the up or turn button hops a sheep onto the next
 * step of a randomly zigzagging chain, and facing the wrong way sends it falling. load shows the
 * instructions, builds the level and queues assets, and update waits for loading before it handles
 * input, falling, camera easing and the instruction fade. When the sheep has fallen far enough, a
 * fade transition starts, and its completion callback rebuilds the level. Step construction shares
 * generator state (stepIndex, lastX, lastStepRight) with the outer class, so each new step
 * continues from the last one created. A window of 30 steps is kept by recycling those more than
 * ten behind the sheep.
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
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

public class Stairs extends AppHandler {

    static final String folder                  = "stairs";
    static final int    HEIGHT                  = 800;
    static final int    WIDTH                   = 480;
    static final int    MUSIC                   = 2;
    float               acc;
    TextureRegion       backgroundR;
    float               bkY;
    TextureRegion       btnTurnR;
    TextureRegion       btnUpR;
    TextureRegion       cloudR;
    float               delta;

    Sound        dieS;
    boolean             falling;
    boolean             gameOver;
    float               instrAlpha;
    boolean             instructions;
    TextureRegion       instructionsR;

    boolean             isTouched;
    Sound    jumpS;
    boolean             justTouched;
    boolean             lastStepRight;
    float               lastX;
    boolean             prevFlip;
    boolean             sheepFlip;
    int                 sheepStep;
    float               sheepT;
    int                 stepIndex;
    TextureRegion[]     stepR                   = new TextureRegion[2];
    TextureRegion[]     sheepR                  = new TextureRegion[2];
    float               x;
    float               y;
    /**
     * Tap areas in the fixed 480x800 screen layout, tested against the raw touch coordinates
     * copied in update.
     */
    Circle              upBounds                = new Circle(120, 60, 50);
    Circle              turnBounds              = new Circle(360, 60, 50);
    Circle              playCirc                = new Circle(312, 245, 60);
    Circle              closeCirc               = new Circle(168, 245, 60);
    Circle              exitCirc                = new Circle(443, 660, 34);
    Vector2             sheepPos                = new Vector2();
    Vector2             camLerp                 = new Vector2();
    Vector2             camTarget               = new Vector2();
    Vector2             prevPos                 = new Vector2();
    Array<Step>         steps                   = new Array<Step>();
    Array<Cloud>        clouds                  = new Array<Cloud>();
    /**
     * Registered on the transition in the constructor; reset runs when the transition reports
     * completion, which is how a game over restarts the level.
     */
    TransitionListener listener                = new TransitionListener() {
                                                    @Override
                                                    public void transitionDone(int reference) {

                                                        reset();

                                                    }
                                                };
    OrthographicCamera  cam                     = new OrthographicCamera();
    ShapeRenderer       debug;
    AssetManager        manager;
    Transition transition;

    public Stairs(Game g) {

        super(g);

        cam.setToOrtho(false, WIDTH, HEIGHT);

        debug = new ShapeRenderer();

        manager = new AssetManager();

        transition = new Transition(g);
        transition.setSpeed(0.7f);
        transition.setBlackoutDuration(0.6f);
        transition.setListener(listener);

    }

    @Override
    public void update(float delta) {

        this.delta = delta;

        // Touch state is copied once per frame so input handling and the instruction panel all see
        // the same snapshot.
        isTouched = g.m.isTouched;
        justTouched = g.m.justTouched;
        x = g.m.x;
        y = g.m.y;

        // ----------// TOP PRIORITY //---------------------------------------------------------

        if (loadingAssets) {

            // Until every asset is loaded, nothing else updates.
            updateAssets();
            return;

        }

        // ----------// GAME STATES //--------------------------------------------------------

        if (gameOver) {

            // After a game over, only the transition advances, so the fade continues until its
            // listener calls reset.
            transition.update(delta);

            return;

        }

        // ----------// GAME UPDATE //--------------------------------------------------------

        sheepT += delta;

        // Input

        if (justTouched && !falling && !instructions && !gameOver) {

            // Taps are ignored while falling or while the instruction panel is up. Up keeps the
            // current facing and turn flips it before the hop is checked.
            if (upBounds.contains(x, y))
                moveToNextStep(false);

            else if (turnBounds.contains(x, y))
                moveToNextStep(true);

        }

        // Movement

        if (!falling)
            camTarget.set(sheepPos.x, sheepPos.y + 150);
        else {

            // Sheep falls with increasing speed until it leaves the screen
            camTarget.x = sheepPos.x;

            // acc grows by 20 per second and the drop per frame is 60·delta·acc, so the fall
            // accelerates. At 60 fps the first frame drops about 0.33 units, and after half a
            // second the sheep moves about 600 units per second.
            acc += 20 * delta;

            sheepPos.y -= 60 * delta * acc;

            // Half the view height is 400, so 500 below the camera centre is past the bottom edge.
            if (sheepPos.y < cam.position.y - 500) {

                g.playSound(dieS, 1);

                gameOver();

            }

        }

        // A fixed factor per frame leaves 40% of the remaining distance each update, so an offset
        // of 100 becomes 40, then 16.
        camLerp.lerp(camTarget, 0.6f);

        // The transition is advanced during play as well, not only after a game over.
        transition.update(delta);

        // Default Input

        if (justTouched && exitCirc.contains(x, y) && !instructions)
            leave();

        updateInstructions();

    }

    @Override
    public void draw() {

        cam.position.set(camLerp.x, camLerp.y, 0);

        cam.update();

        Gdx.gl.glClearColor(99 / 255f, 214 / 255f, 1, 1);

        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Background

        b.begin();

        // Background and clouds are drawn before the camera projection is applied, so they stay in
        // screen space. bkY sinks 5 units per hop as a slow parallax.
        b.draw(backgroundR, 0, bkY);

        for (Cloud c : clouds)
            c.render();

        b.end();

        // World

        b.setProjectionMatrix(cam.combined);

        b.begin();

        for (Step s : steps)
            s.draw();

        // Sheep

        if (sheepStep > 1 && sheepT < 0.2f) {

            b.setColor(1, 1, 1, MathUtils.clamp((1 - sheepT * 5) * 0.5f, 0, 1));
            // The second frame is shown for the first 0.1 s of a hop, then the first frame.
            m.drawTexture(sheepR[sheepT > 0.1f ? 0 : 1], prevPos.x - 2, prevPos.y - 15, prevFlip,
                             false, 0.8f, 0);
            b.setColor(Color.WHITE);

        }

        m.drawTexture(sheepR[sheepT > 0.1f ? 0 : 1], sheepPos.x - 2, sheepPos.y - 15, sheepFlip,
                         false, 0.8f, 0);

        // Coins are drawn after the sheep so they appear in front of it.
        for (Step s : steps)
            s.drawCoin();

        b.end();

        // Switches back to screen coordinates for the UI, and also leaves this matrix for the next
        // frame's background pass.
        b.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);

        b.begin();

        drawDefaultUI();

        drawInstructions();

        b.end();

        // Runs after the batch is closed because it opens its own batch.
        drawGameOver();

    }

    // -------// DEBUG //---------------------------------------------------------------------------

    private void drawDebug() {

        Gdx.gl.glEnable(GL20.GL_BLEND);

        debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);

        // Filled

        debug.updateMatrices();

        debug.setColor(1, 0, 0, 0.6f);

        debug.begin(ShapeType.Filled);

        debug.end();

        Gdx.gl.glDisable(GL20.GL_BLEND);

    }

    // -------// SUBROUTINES //----------------------------------------------------------------------

    void updateInstructions() {

        // At 2 per second, a full fade in or out takes half a second.
        float instrAlphSpd = 2f;

        if (instructions && instrAlpha < 1) {

            instrAlpha += delta * instrAlphSpd;

            if (instrAlpha > 1)
                instrAlpha = 1;

        }

        if (!instructions && instrAlpha > 0) {

            instrAlpha -= delta * instrAlphSpd;

            if (instrAlpha < 0)
                instrAlpha = 0;

        }

        // Buttons respond only when the panel is at least 95% opaque, so taps during a fade do
        // nothing.
        if (justTouched && instrAlpha >= 0.95f) {

            if (playCirc.contains(x, y))
                instructions = false;

            else if (closeCirc.contains(x, y))
                leave();

        }

    }

    // -------// INHERITED METHODS //----------------------------------------------------------------

    @Override
    public void leave() {

        g.appTransition.start(Game.APP_TO_MAIN);

    }

    void reset() {

        int i;

        gameOver = false;
        steps.clear();
        acc = 0;
        bkY = 0;
        falling = false;
        sheepStep = 0;
        stepIndex = 0;
        // Starts the chain at the horizontal centre of the screen.
        lastX = WIDTH / 2 - 0;

        // Steps hold only positions and texture indexes, so they can be built before the atlas has
        // loaded.
        for (i = 0; i < 30; i++)
            steps.add(new Step(stepIndex));

        // With sheepStep at 0, this places the sheep on step 0 without sound or coin and advances
        // sheepStep to 1.
        moveToNextStep(false);

        clouds.clear();

        for (i = 0; i < 4; i++)
            clouds.add(new Cloud());

    }

    private void moveToNextStep(boolean turn) {

        // Looks up the step whose index equals sheepStep, which is the step the sheep is about to
        // land on.
        Step nextStep = null;

        for (Step s : steps) {

            if (s.index == sheepStep) {

                nextStep = s;
                break;

            }

        }

        if (jumpS != null && sheepStep > 0)
            g.playSound(jumpS, 1);

        prevFlip = sheepFlip;
        // Copied because sheepPos is changed in place below and the ghost needs the old position.
        prevPos = sheepPos.cpy();
        sheepT = 0;

        if (turn)
            sheepFlip = !sheepFlip;

        if (sheepStep == 0) {

            // On placement, the facing is set from the following step, so the first hop succeeds
            // by pressing up.
            sheepFlip = steps.get(1).right ? false : true;
            sheepPos.set(nextStep.pos.x, nextStep.pos.y + 50);

        }

        else if (nextStep.right == (sheepFlip ? false : true)) {

            sheepPos.set(nextStep.pos.x, nextStep.pos.y + 50);

            nextStep.collectCoin();

        }

        else {

            falling = true;

            // On a miss, the sheep goes 80 units to the side opposite the step, at the step's
            // height, and then falls from there.
            sheepPos.set(sheepPos.x + (nextStep.right ? -80 : 80), nextStep.pos.y + 50);

        }

        sheepStep++;

        bkY -= 5;

        // Clouds drop 10 per hop, twice the background's 5, for depth. Cloud.render wraps them
        // back to the top.
        for (Cloud c : clouds)
            c.posY -= 10;

        removeObsoleteSteps();

    }

    private void removeObsoleteSteps() {

        // Example: after landing at sheepStep 11, lim is 1, so step 0 is replaced by a new step
        // with the next stepIndex.
        int lim = sheepStep - 10;

        // Walks backwards so removeIndex does not skip elements. Replacements are appended beyond
        // i and are not revisited, which keeps the count at 30.
        for (int i = steps.size - 1; i >= 0; i--) {

            Step s = steps.get(i);

            if (s.index < lim) {

                steps.removeIndex(i);
                steps.add(new Step(stepIndex));

            }

        }

    }

    @Override
    public void load() {

        g.app = this;

        g.m.setOrientation(true);

        instrAlpha = 1;
        instructions = true;

        // reset runs before loading starts and needs no textures.
        reset();

        loadAssets();

    }

    // -------// LOAD ASSETS //---------------------------------------------------------------------

    private void loadAssets() {

        loadingAssets = true;

        Tools.setupLoadingScreen(g.bear);

        manager.load("music/music" + MUSIC + ".mp3", Music.class);
        manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
        manager.load("arcade/" + folder + "/die.mp3", Sound.class);
        manager.load("arcade/" + folder + "/jump.mp3", Sound.class);

    }

    private void updateAssets() {

        // Progress is read before update, so it lags one frame behind the manager.
        loadingProgress = manager.getProgress();

        // update returns true only once every queued asset has finished loading. The regions and
        // sounds are fetched only then.
        if (manager.update()) {

            // App assets

            a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));

            // Stairs assets

            TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas",
                                             TextureAtlas.class);

            backgroundR = atlas.findRegion("background");
            instructionsR = atlas.findRegion("instructions");
            cloudR = atlas.findRegion("cloud");
            btnUpR = atlas.findRegion("btnUp");
            btnTurnR = atlas.findRegion("btnTurn");

            Tools.loadArray(atlas, sheepR, "sheep");
            Tools.loadArray(atlas, stepR, "step");

            dieS = manager.get("arcade/" + folder + "/die.mp3", Sound.class);
            jumpS = manager.get("arcade/" + folder + "/jump.mp3", Sound.class);

            loadingAssets = false;

        }

    }

    // -------// GAME OVER //------------------------------------------------------------------

    private void gameOver() {

        gameOver = true;

        // The reference value is passed back to the listener, which ignores it.
        transition.start(0);

    }

    // -------// DISPOSE //----------------------------------------------------------------------

    @Override
    public void dispose() {

        // Unloads everything the manager loaded, including the music and sounds.
        manager.clear();

    }

    // -------// CLOUD //---------------------------------------------------------------------------

    class Cloud {

        /**
         * Each cloud starts with a random position, scale and drift speed.
         */
        float posX  = MathUtils.random(WIDTH);
        float posY  = MathUtils.random(400, 900);
        float size  = MathUtils.random(0.6f, 1f);
        float speed = MathUtils.random(0.3f, 1f);

        void render() {

            // Drifts left at 3 to 10 units per second, depending on speed.
            posX -= delta * 10 * speed;

            // Once off the left edge, the cloud re-enters from the right with new random height,
            // size and speed.
            if (posX < -140) {

                posX = 500 + 120;
                posY = MathUtils.random(400, 900);
                size = MathUtils.random(0.6f, 1f);
                speed = MathUtils.random(0.3f, 1f);

            }

            // Hops push clouds down 10 units at a time, so they wrap from below the screen back to
            // above it.
            if (posY < -51)
                posY = 851;

            draw();

        }

        void draw() {

            b.setColor(1, 1, 1, 0.7f);
            m.drawTexture(cloudR, posX, posY, size, 0);
            b.setColor(Color.WHITE);

        }

    }

    // -------// STEP //-----------------------------------------------------------------------

    class Step {

        boolean coinCollected;
        Vector2 pos = new Vector2();
        int     index;
        int     type;
        boolean flip;
        boolean right;

        Coin    c;

        Step(int index) {

            this.index = index;
            type = MathUtils.random(1);
            flip = MathUtils.randomBoolean();
            // With 70% probability the chain keeps its previous direction; otherwise it switches
            // sides.
            right = MathUtils.randomBoolean(0.7f) ? lastStepRight : (lastStepRight ? false : true);
            // Each index rises 45 units, so step 0 sits at 100 and step 10 sits at 550. x moves 80
            // units towards the chosen side from the previous step.
            pos.y = index * 45 + 100;
            pos.x = lastX + (right ? 80 : -80);

            lastX = pos.x;

            // Coin

            if (stepIndex % 2 == 0 && stepIndex > 0)
                c = new Coin(g, pos.x, pos.y + 20);

            stepIndex++;

            lastStepRight = right;

        }

        void collectCoin() {

            // The flag makes repeated landings pay only once.
            if (c != null && !coinCollected) {

                g.addCoins(2);
                g.playSound(a.coinS);

                coinCollected = true;

            }

        }

        void draw() {

            m.drawTexture(stepR[type], pos.x, pos.y, flip, false, 1, 0);

        }

        void drawCoin() {

            if (c != null) {

                // Uncollected coins use render, while collected ones switch to separate update and
                // draw calls.
                if (!coinCollected)
                    c.render(0, delta);

                else {

                    c.update(delta);
                    c.draw();

                }

            }

        }

    }

    // -------// TRANSITION //--------------------------------------------------------------------

    private void drawGameOver() {

        // The transition is drawn every frame, over the scene and UI.
        transition.draw();

        if (gameOver) {

            b.begin();

            a.font.setColor(1, 1, 1, 1);
            a.font.getData().setScale(1);
            // The text is centred across the full screen width, with wrapping enabled.
            a.font.draw(b, "Game\nOver", 0, 460, WIDTH, 1, true);

            b.end();

        }

    }

    // -------// DEFAULT GAME UI //------------------------------------------------------------------

    void drawDefaultUI() {

        // The exit button fades in as the instructions fade out, so it is invisible while the
        // panel is shown.
        float al = 1 - instrAlpha;

        b.setColor(1, 1, 1, al);
        m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
        b.setColor(1, 1, 1, 1);

        // Coins

        g.drawCoins(-2, 165);

        m.drawTexture(btnUpR, upBounds.x, upBounds.y);
        m.drawTexture(btnTurnR, turnBounds.x, turnBounds.y);

    }

    // -------// INSTRUCTIONS //--------------------------------------------------------------------

    void drawInstructions() {

        // The panel is scaled by instrAlpha around its own centre, so it shrinks as it fades. It
        // is skipped entirely once fully transparent.
        if (instrAlpha != 0) {

            b.setColor(1, 1, 1, instrAlpha);
            b.draw(instructionsR, 245 - a.w(instructionsR) / 2, 200,
                       a.w(instructionsR) / 2, a.h(instructionsR) / 2,
                       a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
            b.setColor(1, 1, 1, 1);

        }

    }

}
