/*
 * Runs a portrait sorting minigame in which five columns of 85-pixel slots scroll down toward five
 * cans, trash spawns on the top slot of a column, and the player drags items between slots before
 * they drop into the can under them. A matching can pays coins and a mismatch ends the round. load
 * queues assets, and update calls updateAssets each frame until the AssetManager finishes, then
 * reset builds the slot grid. Each frame update copies touch input into fields that the inner
 * Slot, Trash and TrashCan classes read directly, along with delta, slotSpeed and the trash list.
 * Gameplay advances only when the instructions have fully faded and no transition is running, and
 * a game over starts a transition whose callback calls reset.
 */
package com.fenlavex.games;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.DragableListener;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.DragableObject;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;
import com.fenlavex.utils.Tweenable;

import java.util.Random;

public class Garbage extends AppHandler {

    static final String folder = "garbage";

    static final int WIDTH = 480;
    static final int HEIGHT = 800;
    static final int MUSIC = 9;
    /**
     * Stacked from y=20 in 85-pixel steps, the eleventh slot sits at 20+10*85=870, above the
     * 800-pixel screen, so each column's top slot starts out of view.
     */
    static final int SLOTS_PER_COLUMN = 11;

    /**
     * Half of the 85-pixel slot width. Column centres are 5+42.5+column*96.25, so column 2 is
     * centred at 240.
     */
    static final float SLOT_HALF_WIDTH = 42.5f;

    static final boolean PORTRAIT = true;

    Random gen = new Random();

    TextureRegion backgroundR;
    TextureRegion[] trashR = new TextureRegion[5];
    TextureRegion[] trashCanR = new TextureRegion[5];
    TextureRegion[] trashCanBkR = new TextureRegion[5];
    TextureRegion[] trashCanLidR = new TextureRegion[5];
    TextureRegion[] beamR = new TextureRegion[5];
    TextureRegion instructionsR;
    float beamScale;
    boolean playedBeamSound;

    Sound laserS;
    Sound[] trashS = new Sound[3];

    float timePlayed, slotSpeed;

    float instrAlpha;

    boolean gameOver, isTouched, justTouched;

    /**
     * Play and close hotspots sit 72 px either side of the centre of the instructions panel, and
     * the exit hotspot is in the bottom-right corner.
     */
    Circle playCirc = new Circle(WIDTH / 2 + 72, 245, 60);
    Circle closeCirc = new Circle(WIDTH / 2 - 72, 245, 60);
    Circle exitCirc = new Circle(WIDTH - 30, 30, 35);

    /**
     * Holds, per column, the slot most recently placed by changePosition; the next placed slot is
     * stacked 85 above it.
     */
    Slot[] lastChangedSlot = new Slot[5];

    /**
     * Per-frame copies of the frame time and touch point, shared with the inner classes.
     */
    float delta, x, y;
    boolean instructions;

    OrthographicCamera cam = new OrthographicCamera();
    AssetManager manager;
    ShapeRenderer debug;

    Array<Slot> slots = new Array<Slot>();
    Array<Trash> trash = new Array<Trash>();
    TrashCan[] trashCan = new TrashCan[5];

    Transition transition;
    TransitionListener listener = new TransitionListener() {
        @Override
        public void transitionDone(int reference) {
            // Called when the transition started by gameOver finishes, so the next round is built
            // without a separate restart step.
            reset();
        }
    };

    public Garbage(Game game) {
        super(game);

        cam.setToOrtho(false, WIDTH, HEIGHT);

        debug = new ShapeRenderer();

        manager = new AssetManager();

        landscape = !PORTRAIT;

        transition = new Transition(game);
        transition.setSpeed(0.7f);
        transition.setBlackoutDuration(0.6f);
        transition.setListener(listener);

        // Cans are created once and reused; reset only rewinds their lid and position each round.
        for (int i = 0; i < 5; i++)
            trashCan[i] = new TrashCan(i);
    }

    /**
     * Alpha moves at 0.8 per second, so a full fade takes 1.25 s. Buttons respond only at alpha
     * 0.95 or more, so taps during most of a fade are ignored.
     */
    void updateInstructions() {
        final float instrAlphSpd = 0.8f;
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

        if (justTouched && instrAlpha >= 0.95f) {
            if (playCirc.contains(x, y))
                instructions = false;
            else if (closeCirc.contains(x, y))
                leave();
        }
    }

    @Override
    public void leave() {
        g.appTransition.start(Game.APP_TO_MAIN);
    }

    /**
     * lastChangedSlot must be cleared before the slots are built because each Slot constructor
     * stacks on it. The row-major loop makes row i of every column sit at 20+85*i.
     */
    void reset() {

        timePlayed = 0;
        for (int i = 0; i < lastChangedSlot.length; i++) {
            lastChangedSlot[i] = null;
        }
        beamScale = 0;

        // Items live only on slots, so both lists are rebuilt together.
        slots.clear();
        trash.clear();
        playedBeamSound = false;

        g.coinArray.clear();

        for (int i = 0; i < SLOTS_PER_COLUMN; i++) {
            for (int j = 0; j < 5; j++) {
                // Only row 10 can spawn trash. With trash.size below 2 the spawn is forced, so
                // columns 0 and 1 always start with an item, while columns 2 to 4 spawn at the
                // starting chance of 0.05.
                slots.add(new Slot(j, i));
            }
        }

        for (int i = 0; i < 5; i++) {
            // Runs after the atlas is loaded because TrashCan.reset measures the lid region.
            trashCan[i].reset();
        }

        gameOver = false;

    }

    @Override
    public void update(float delta) {
        this.delta = delta;

        isTouched = g.m.isTouched;
        justTouched = g.m.justTouched;
        x = g.m.x;
        y = g.m.y;

        // While loading, update only polls the manager and nothing else runs.
        if (loadingAssets)
            updateAssets();
        else {
            // The transition is updated before the gameplay check, so its active state gates this
            // same frame.
            transition.update(delta);
            if (!gameOver && !instructions && instrAlpha == 0
                    && !transition.active()) {
                for (int i = 0; i < 5; i++)
                    trashCan[i].update();

                // The beams grow at 1 unit per second, with the laser sound played once per round.
                // Slots, trash and timePlayed stay still until beamScale reaches 1.
                if (beamScale < 1) {
                    if (!playedBeamSound) {
                        playedBeamSound = true;
                        g.playSound(laserS, 1);
                    }
                    beamScale += delta;
                } else {
                    timePlayed += delta;

                    // Speed ramps from 55 px/s by 1 px/s every 1.8 s and caps at 125 once
                    // timePlayed reaches 126 s; at 18 s it is 65.
                    slotSpeed = 55 + Math.min(timePlayed / 1.8f, 70);

                    for (Slot s : slots)
                        s.update();

                    // Iterating backward lets removeIndex drop finished items without skipping the
                    // next one.
                    for (int i = trash.size - 1; i >= 0; i--) {
                        Trash t = trash.get(i);

                        t.update();

                        if (!t.active)
                            trash.removeIndex(i);
                    }

                }
            }

            // The exit hotspot is ignored while instructions are requested.
            if (justTouched && exitCirc.contains(x, y)) {
                if (!instructions)
                    leave();
            }

            updateInstructions();

        }
    }

    @Override
    public void load() {
        g.app = this;
        g.m.setOrientation(PORTRAIT);
        instrAlpha = 1;
        instructions = true;
        loadAssets();
    }

    private void loadAssets() {
        // Routes update to updateAssets until loading completes.
        loadingAssets = true;
        Tools.setupLoadingScreen(g.bear);
        manager.load("music/music" + MUSIC + ".mp3", Music.class);
        manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
        manager.load("arcade/" + folder + "/laser.mp3", Sound.class);
        for (int i = 0; i < 3; i++) {
            manager.load("arcade/" + folder + "/trash" + i + ".mp3",
                    Sound.class);
        }
    }

    private void updateAssets() {
        // Progress is read before update, so the value shown lags one poll behind.
        loadingProgress = manager.getProgress();

        // update returns true only once every queued asset is loaded; only then are regions looked
        // up and the round reset.
        if (manager.update()) {
            a.setMusic(manager.get("music/music" + MUSIC + ".mp3",
                    Music.class));

            TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);

            backgroundR = atlas.findRegion("background");
            instructionsR = atlas.findRegion("instructions");
            Tools.loadArray(atlas, trashCanBkR, "trashCanBk");
            Tools.loadArray(atlas, trashR, "trash");
            Tools.loadArray(atlas, trashCanR, "trashCan");
            Tools.loadArray(atlas, trashCanLidR, "trashCanLid");
            Tools.loadArray(atlas, trashCanLidR, "trashCanLid");
            Tools.loadArray(atlas, beamR, "beam");

            for (int i = 0; i < 3; i++)
                trashS[i] = manager.get("arcade/" + folder + "/trash" + i
                        + ".mp3", Sound.class);

            laserS = manager.get("arcade/" + folder + "/laser.mp3", Sound.class);

            loadingAssets = false;

            reset();
        }
    }

    private void gameOver() {
        // Freezes gameplay in update while the transition plays out.
        gameOver = true;

        transition.start(0);
    }

    @Override
    public void dispose() {
        manager.clear();
    }

    @Override
    public void draw() {

        b.setProjectionMatrix(cam.combined);

        b.begin();

        // The background is drawn with blending off, and blending is turned back on for every
        // sprite after it.
        b.disableBlending();
        b.draw(backgroundR, 0, 0);
        b.enableBlending();

        // Layering draws can backs, beams, trash and coins before can fronts and lids, so falling
        // items appear inside the cans.
        for (int i = 0; i < 5; i++)
            trashCan[i].drawBehind();

        // Beam height is scaled by beamScale, so beams rise from y=40 as the round starts.
        for (int i = 0; i < 5; i++)
            b.draw(
                    beamR[i],
                    5 + SLOT_HALF_WIDTH + i * 96.25f
                            - a.w(beamR[i]) / 2, 40, a.w(beamR[i]),
                    a.h(beamR[i]) * beamScale);

        for (Trash t : trash)
            t.draw();

        g.renderFlyingCoins();

        for (int i = 0; i < 5; i++)
            trashCan[i].drawFront();

        for (int i = 0; i < 5; i++)
            trashCan[i].drawLid();

        drawDefaultUI();

        drawInstructions();

        b.end();

        // Drawn after the batch ends; the game-over text then opens its own batch pass on top of
        // the transition.
        drawGameOver();

    }

    private void drawGameOver() {

        transition.draw();

        if (gameOver) {
            b.begin();
            a.font.setColor(1, 1, 1, 1);
            a.font.getData().setScale(1);
            // Align value 1 centres the wrapped text across the full width.
            a.font.draw(b, "Game\nOver", 0, 460,
                    WIDTH, 1, true);
            b.end();
        }

    }

    /**
     * One can per column, with a smoke effect, a lid that flies off when play starts, and a squash
     * tween played when an item lands.
     */
    class TrashCan {

        boolean tweening;
        int column;
        Tweenable tween;
        ParticleEffect smoke;

        boolean blownLid;
        float lidX, lidY, lidVelX, lidVelY, lidAcc, lidRotation, lidRotSpd;

        TrashCan(int column) {
            this.column = column;
            smoke = new ParticleEffect();
            smoke.load(Gdx.files.internal("particles/garbage" + column),
                    Gdx.files.internal("particles"));

            tween = new Tweenable();
        }

        /**
         * The first update after reset launches the lid at 70 to 200 px/s sideways in a random
         * direction, 350 to 500 px/s upward, spinning 368 to 690 degrees per second. Later frames
         * apply 600 px/s² gravity until lidY drops to -100, after which the lid is neither moved
         * nor drawn. At 500 px/s it peaks after about 0.83 s.
         */
        void update() {
            smoke.update(delta);

            if (!blownLid) {
                blownLid = true;

                float random = MathUtils.random(70f, 200f);
                lidVelX = (MathUtils.randomBoolean() ? 1 : -1) * random;
                lidVelY = MathUtils.random(350f, 500f);
                lidRotSpd = MathUtils.random(0.8f, 1.5f)
                        * (MathUtils.randomBoolean() ? 1 : -1);
            } else {

                if (lidY > -100) {
                    lidRotation += delta * lidRotSpd * 460;

                    lidX += lidVelX * delta;
                    lidY += lidVelY * delta;

                    lidVelY -= delta * 50 * 12;
                }

            }

        }

        void reset() {
            // Clearing blownLid makes the next update relaunch the lid from above the can.
            blownLid = false;
            lidRotation = 0;
            lidX = 5 + SLOT_HALF_WIDTH + column * 96.25f - a.w(trashCanLidR[column]) / 2;
            lidY = 90;

            smoke.setPosition(5 + SLOT_HALF_WIDTH + column * 96.25f - 24, 90);
        }

        /**
         * Type equals column for a match, which pays 3 coins and spawns 3 flying coins at the can
         * top; any other type ends the game.
         */
        void collectedItem(int type) {
            if (type == column) {
                g.addCoins(3);
                g.playSound(trashS[MathUtils.random(2)], 1);

                for (int i = 0; i < 3; i++) {
                    g.coinArray.add(new Coin(g, 5 + SLOT_HALF_WIDTH
                            + column * 96.25f, 92));
                }
                g.playSound(a.coinS);
            } else
                gameOver();

            // The tween goes to -0.1 and back over 0.2 s each way. The containsTarget check keeps
            // items landing together from stacking squashes.
            if (!m.tweenManager.containsTarget(tween)) {
                Tween.to(tween, 0, 0.2f).ease(TweenEquations.easeInOutSine)
                        .target(-0.1f).repeatYoyo(1, 0)
                        .start(m.tweenManager);
            }

        }

        void drawBehind() {
            // With tween value v, scale is (1-v, 1+v) about the bottom centre, so v=-0.1 draws the
            // can 1.1 wide and 0.9 tall with its base fixed. The back also drops 7 px.
            b.draw(trashCanBkR[column],
                    5 + SLOT_HALF_WIDTH + column * 96.25f
                            - a.w(trashCanBkR[column]) / 2, 92 + tween.getValue() * 70,
                    a.w(trashCanBkR[column]) / 2, 0,
                    a.w(trashCanBkR[column]),
                    a.h(trashCanBkR[column]), 1 - tween.getValue(),
                    tween.getValue() + 1, 0);

            if (blownLid)
                smoke.draw(b);
        }

        void drawFront() {
            b.draw(trashCanR[column],
                    5 + SLOT_HALF_WIDTH + column * 96.25f
                            - a.w(trashCanR[column]) / 2, 37,
                    a.w(trashCanR[column]) / 2, 0,
                    a.w(trashCanR[column]),
                    a.h(trashCanR[column]), 1 - tween.getValue(),
                    tween.getValue() + 1, 0);
        }

        void drawLid() {
            if (lidY > -100)
                b.draw(trashCanLidR[column], lidX, lidY,
                        a.w(trashCanLidR[column]) / 2,
                        a.h(trashCanLidR[column]) / 2,
                        a.w(trashCanLidR[column]),
                        a.h(trashCanLidR[column]), 1 - tween.getValue(),
                        tween.getValue() + 1, lidRotation);
        }

    }

    /**
     * A conveyor cell of 85 by 85 that, on reaching yLimit, is recycled to the top of its column.
     */
    class Slot {
        static final float yLimit = 20;

        Trash trashOnSlot;

        Rectangle bounds = new Rectangle();
        int column;

        Slot(int column, int order) {
            this.column = column;
            changePosition(order);
        }

        /**
         * New positions stack 85 above the column's last placed slot, whatever its current y, so
         * recycled slots keep the column contiguous.
         */
        void changePosition(int order) {
            float posY;
            if (lastChangedSlot[column] == null)
                posY = yLimit;
            else
                posY = lastChangedSlot[column].bounds.y + 85;

            bounds.set(5 + column * 96.25f, posY, 85, 85);

            lastChangedSlot[column] = this;

            // With two or more items present, the spawn chance is 0.05 plus timePlayed/320, capped
            // at 0.23 once timePlayed reaches 57.6 s.
            boolean chance = trash.size < 2 ? true : MathUtils.randomBoolean(0.05f + Math.min(
                    timePlayed / 320, 0.18f));

            // New trash only appears on the topmost slot of a column
            if (chance && trashOnSlot == null
                    && order == (SLOTS_PER_COLUMN - 1)) {
                trashOnSlot = new Trash(this);
                trash.add(trashOnSlot);
            }

        }

        void update() {

            // The check runs before the move, so a slot that passed yLimit last frame is recycled
            // this frame.
            if (bounds.y <= yLimit)
                changePosition(SLOTS_PER_COLUMN - 1);

            bounds.y -= slotSpeed * delta;

        }

    }

    /**
     * An item whose type 0 to 4 names the can it belongs in, carried by a DragableObject that
     * tracks its slot's centre.
     */
    class Trash {
        Slot slot;
        boolean falling, active;
        int type;
        float scale;

        DragableObject dragable;

        DragableListener listener = new DragableListener() {
            @Override
            public void releasedObject(float x, float y) {
                // Released over no slot, the item keeps its slot and its origin returns to that
                // slot's centre.
                for (Slot s : slots) {
                    if (s.bounds.contains(x, y)) {
                        setNewSlot(s);
                        break;
                    }
                }

            }
        };

        Trash(Slot slot) {
            this.slot = slot;
            type = MathUtils.random(0, 4);
            active = true;
            dragable = new DragableObject(g,
                    slot.bounds.x + SLOT_HALF_WIDTH, slot.bounds.y
                            + SLOT_HALF_WIDTH);
            dragable.setReturnSpeed(800);
            dragable.setListener(listener);

            scale = 1;
        }

        /**
         * Dropping onto an occupied slot swaps the two items; dropping onto its own slot leaves
         * the assignment unchanged.
         */
        void setNewSlot(Slot newSlot) {
            Slot oldSlot = slot;

            if (newSlot.trashOnSlot != null) {

                // Move the other trash to the old slot
                Trash otherTrash = newSlot.trashOnSlot;
                otherTrash.slot = oldSlot;
                oldSlot.trashOnSlot = otherTrash;

            } else
                // Target slot was empty
                oldSlot.trashOnSlot = null;

            // Put this trash on the new slot
            slot = newSlot;
            slot.trashOnSlot = this;
        }

        void update() {
            // The return speed stays above the scroll speed so a released item can catch its
            // moving slot.
            dragable.setMinReturnSpeed(slotSpeed + 30);

            if (falling) {
                // Shrinking at 4 per second, a falling item vanishes in 0.25 s at most.
                scale -= delta * 4;
                if (scale < 0)
                    scale = 0;

                dragable.setOrig(dragable.getX(), 0);

                if (dragable.getY() <= 80 || scale == 0) {
                    dragable.setPosition(dragable.getX(), 70);
                    // The can is picked by x/96, clamped to 0..4; an item at x=240 gives
                    // floor(2.5)=2.
                    trashCan[MathUtils.clamp(
                            MathUtils.floor(dragable.getX() / (85 + 11)), 0, 4)].collectedItem(type);
                    active = false;
                }

            } else {
                // Object is not falling

                if (!dragable.draging()) {
                    dragable.setOrig(slot.bounds.x
                            + SLOT_HALF_WIDTH, slot.bounds.y
                            + SLOT_HALF_WIDTH);

                    // A slot centre falls below 136 when bounds.y drops under 93.5; the item then
                    // starts falling and frees its slot.
                    if (dragable.getY() < 136) {
                        dragable.setReturnSpeed(400);
                        falling = true;
                        slot.trashOnSlot = null;
                    }
                }

                // A drag starts only when the touch lands inside the item's current slot.
                if (justTouched && slot.bounds.contains(x, y)) {
                    dragable.startDraging();
                }
            }

            // Touch y is clamped to 106, so a dragged item cannot be pulled below that height.
            dragable.update(delta, x, Math.max(y, 106), isTouched);
        }

        void draw() {
            dragable.draw(trashR[type], scale, 0);
        }
    }

    /**
     * Draws each slot's bounds as a translucent red rectangle, with GL blending enabled for the
     * pass.
     */
    private void drawDebug() {
        Gdx.gl.glEnable(GL20.GL_BLEND);
        debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
        debug.updateMatrices();

        debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.2f);
        debug.begin(ShapeRenderer.ShapeType.Filled);

        for (Slot s : slots) {
            debug.rect(s.bounds.x, s.bounds.y, s.bounds.width, s.bounds.height);
        }
        debug.end();

        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    void drawDefaultUI() {
        // As instructions fade, the exit button fades in and slides from 278 px left and 210 px
        // up, shrinking from 1.5 to 1 scale.
        float al = 1 - instrAlpha;
        b.setColor(1, 1, 1, al);
        m.drawTexture(a.button_exitR,
                exitCirc.x - 278 + (278) * al,
                exitCirc.y + 210 - (210) * al,
                false, false, 1 + (instrAlpha) * 0.5f, 0);
        b.setColor(1, 1, 1, 1);

        g.drawCoins(-4, -292 - 200);
    }

    void drawInstructions() {
        // The panel fades and scales with instrAlpha about its centre, and the batch colour is
        // restored for later draws.
        if (instrAlpha != 0) {
            b.setColor(1, 1, 1, instrAlpha);
            b.draw(instructionsR, 245 - a.w(instructionsR) / 2, 200,
                    a.w(instructionsR) / 2, a.h(instructionsR) / 2,
                    a.w(instructionsR), a.h(instructionsR),
                    instrAlpha, instrAlpha, 0);

            b.setColor(1, 1, 1, 1);
        }
    }

}
