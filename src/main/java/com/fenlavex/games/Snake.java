/*
 * Runs a grid-based snake game on a 480×800 camera, with 20-pixel tiles drawn above a vertical
 * offset. Each frame, update() reads touch state and advances fades and the transition. It then
 * adds the frame time to a timer and calls moveSnake() once per step interval; moveSnake() in turn
 * runs checkTile() and checkBitten(). Fling gestures set the heading, which the next step applies.
 * load() must run first: it queues assets, and updateAssets() calls reset() once loading finishes,
 * because reset() needs the head texture region.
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
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class Snake extends AppHandler {

    static final int WIDTH = 480;
    static final int HEIGHT = 800;
    static final int MUSIC = 18;
    static final float Y_OFFSET = 113;
    static final String folder = "snake";

    /**
     * One tile-sized segment; prevX/prevY hold the tile before the last step so drawMap() can
     * slide the segment between the two tiles.
     */
    private class SnakePart{
        public int tileX;
        public int tileY;
        public int prevX;
        public int prevY;

        /**
         * Starting prev equal to the tile means a new segment is drawn in place rather than
         * sliding in.
         */
        public SnakePart(int x, int y){
            this.tileX = x;
            this.tileY = y;
            this.prevX = x;
            this.prevY = y;
        }

    }

    OrthographicCamera cam = new OrthographicCamera();
    ShapeRenderer debug;
    TextureRegion backgroundR, headR, bodyR, instructionsR;
    TextureRegion[] fruitR = new TextureRegion[3];
    Vector2 pos = new Vector2();

    Random gen = new Random();

    /**
     * move_cd is the seconds per tile step and shrinks as fruit is eaten; move_t is the time since
     * the last step and drives the draw interpolation.
     */
    private float move_cd, move_t;
    Array<SnakePart> parts = new Array<SnakePart>();
    Array<Fruit> fruit =  new Array<Fruit>();
    CoinManager coinManager;
    Rectangle rightRect = new Rectangle(WIDTH/2, 0, WIDTH/2, 120);
    Rectangle leftRect = new Rectangle(0, 0, WIDTH/2, 120);
    AssetManager manager;
    Sound dieS;
    Sound[] biteS = new Sound[2];

    protected static final int HEAD = 1;
    protected static final int BODY = 2;
    protected static final int APPLE = 3;
    protected static final int LAST = 4;
    /**
     * Headings are degrees: 0 right, 90 up, 180 left, 270 down. direction is the requested
     * heading; movedDirection is the heading of the last step actually taken.
     */
    private int direction;
    private int movedDirection;
    private int record;
    private int fruitToPlace;
    private boolean justTouched;
    private int applesNeeded;
    private int applesEaten;
    private boolean gameOver;

    private int score;
    private boolean isTouched;
    private float x,y;
    Transition transition;
    private boolean instructions;
    private float instrAlpha;
    Circle playCirc = new Circle(312, 245, 60);
    Circle closeCirc = new Circle(168, 245, 60);
    Circle exitCirc = new Circle(443, 660, 34);
    private float delta;
    /**
     * Called when the game-over transition finishes, so the board restarts behind the blackout.
     */
    TransitionListener listener = new TransitionListener() {
        @Override
        public void transitionDone(int i) {
            reset();
        }
    };

    public Snake(final Game g) {
        super(g);
        cam.setToOrtho(false, WIDTH, HEIGHT);
        debug = new ShapeRenderer();
        manager = new AssetManager();
        coinManager = new CoinManager(g);
        transition = new Transition(g);
        transition.setSpeed(0.7f);
        transition.setBlackoutDuration(0.6f);
        transition.setListener(listener);
        record = prefs.getInteger("snake_record");
        detector = new GestureDetector(gestureAdapter);
    }

    @Override
    public void draw() {
        b.setProjectionMatrix(cam.combined);
        b.begin();
        // The background is opaque, so it is drawn without blending; blending is turned back on
        // for the sprites.
        b.disableBlending();
        b.draw(backgroundR, 0, 0);
        b.enableBlending();

        drawMap();
        coinManager.draw();
        drawDefaultUI();
        drawInstructions();

        b.end();
        drawGameOver();

    }

    /**
     * Segments are moved tail first so each one copies the position its front neighbour held
     * before this step; the head moves last.
     */
    public void moveSnake(){
        SnakePart head = parts.get(0);
        for (int i = parts.size-1; i > 0; i--){
            SnakePart partInFront = parts.get(i-1);
            SnakePart currentPart = parts.get(i);

            // A gap of more than one tile means the front part has just wrapped across the board,
            // so prev is set to its tile and the segment jumps instead of sliding across the
            // screen.
            if (Math.abs(partInFront.tileX - currentPart.tileX) > 1){
                currentPart.prevX = partInFront.tileX;
            }else{
                currentPart.prevX = currentPart.tileX;
            }
            if (Math.abs(partInFront.tileY - currentPart.tileY) > 1){
                currentPart.prevY = partInFront.tileY;
            }else{
                currentPart.prevY = currentPart.tileY;
            }

            currentPart.tileX = partInFront.tileX;
            currentPart.tileY = partInFront.tileY;
        }
        head.prevX = head.tileX;
        head.prevY = head.tileY;
        // Recording the applied heading here is what swipeHorizontal/swipeVertically test against,
        // so a second swipe before this step cannot reverse the snake.
        movedDirection = direction;
        if (direction == 0 || direction == 360){
            //Increase X
            head.tileX++;
        }else if (direction == 90){
            //Increase Y
            head.tileY++;
        }else if (direction == 180){
            //Decrease X
            head.tileX--;
        }else if (direction == 270){
            head.tileY--;
        }

        //Loops around
        if (head.tileX > 24){
            head.prevX = -1;
            head.tileX = -1;
        }if (head.tileX < -1){
            head.prevX = 24;
            head.tileX = 24;
        }
        if (head.tileY > 26){
            head.prevY = -1;
            head.tileY = -1;
        }if (head.tileY < -1){
            head.prevY = 26;
            head.tileY = 26;
        }
        checkTile();
    }

    /**
     * Eating a fruit grows the snake and places a new fruit; the eaten fruit stays in the list to
     * play its fade.
     */
    public void checkTile(){
        SnakePart head = parts.get(0);
        for (Fruit f : fruit){
            if (head.tileX == f.tileX && head.tileY == f.tileY && !f.eaten){
                eatFruit();
                f.onEaten();
            }
        }
        checkBitten();
    }

    /**
     * Compares the head with every body segment and stops at the first overlap, so the die sound
     * plays once per collision.
     */
    public void checkBitten(){
        int len = parts.size;
        SnakePart head = parts.get(0);
        for (int i = 1; i < len; i++){
            SnakePart part = parts.get(i);
            if (part.tileX == head.tileX && part.tileY == head.tileY){
                gameOver();
                g.playSound(dieS);
                break;
            }
        }
    }

    /**
     * Uneaten fruit is drawn first, then the snake inside a scissor band covering screen rows 114
     * to 634 (26 tile rows), scaled by Tools.Sx/Sy. This clips segments that are sliding into the
     * wrap tiles.
     */
    public void drawMap(){
        for (Fruit f : fruit) {
            if (!f.eaten) {
                m.drawTexture(fruitR[f.type], f.tileX * 20 + 10, f.tileY * 20 + 10 + Y_OFFSET, 0.5f*f.scale, 0);
            }
        }

        // The batch is flushed before and after the scissor change so only the snake sprites are
        // clipped.
        b.flush();
        Gdx.gl.glEnable (GL20.GL_SCISSOR_TEST);
        Gdx.gl.glScissor(0, (int)(114*Tools.Sy), (int)(WIDTH*Tools.Sx), (int)(520*Tools.Sy));
        for (int i = parts.size - 1; i >= 0; i--){
            SnakePart part = parts.get(i);
            int tileX = part.tileX;
            int tileY = part.tileY;

            // Rows -1 and 26 are not drawn at all.
            if (tileY == -1 || tileY == 26){
                continue;
            }

            // Interpolates by the fraction of the step elapsed. For example, prevX 11 and tileX 12
            // with move_t at half of move_cd give 220 + 10 = 230, plus the 10-pixel centring
            // below, 240.
            float posX = part.prevX * 20 + (part.tileX > part.prevX ? 20 * (move_t/move_cd) : -20 * (move_t/move_cd));
            float posY = part.prevY * 20 + (part.tileY > part.prevY ? 20 * (move_t/move_cd) : -20 * (move_t/move_cd));
            if (part.prevX == part.tileX){
                posX = tileX * 20;
            }
            if (part.prevY == part.tileY){
                posY = tileY * 20;
            }
            posX += 10;
            posY += 10;
            if (i > 0) {
                m.drawTexture(bodyR, posX, posY + Y_OFFSET, 0.475f, 0);
            }else{
                // Heading 180 uses rotation 0 because updateHead() has mirrored the head texture
                // instead.
                m.drawTexture(headR, posX, posY + Y_OFFSET, 0.45f, direction == 180 ? 0 : direction);
            }
        }
        b.flush();
        Gdx.gl.glDisable (GL20.GL_SCISSOR_TEST);

        // Eaten fruit is drawn after the scissor is disabled, with its fading alpha, so its
        // grow-and-fade effect is not clipped.
        for (Fruit f : fruit) {
            if (f.eaten) {
                b.setColor(Color.WHITE.r, Color.WHITE.g, Color.WHITE.b, f.alpha);
                m.drawTexture(fruitR[f.type], f.tileX * 20 + 10, Y_OFFSET + (f.tileY * 20 + 10), f.scale *0.5f, 0);
            }
        }
        b.setColor(Color.WHITE);
    }

    public void eatFruit(){
        // The new segment starts on the tail's tile and separates from it on the next step, when
        // the old tail moves forward.
        SnakePart end = parts.get(parts.size-1);
        parts.add(new SnakePart(end.tileX, end.tileY));
        fruitToPlace++;
        placeFruits();
        g.addCoins(5);
        coinManager.addCoins(5, parts.get(0).tileX * 20 + 10, parts.get(0).tileY * 20 + 10 + Y_OFFSET, 0.8f);
        // MathUtils.random(1) returns 0 or 1 inclusive, so either bite sound can play.
        g.playSound(biteS[MathUtils.random(1)]);
        incrementSpeed();
    }

    /**
     * Each speed-up needs one more fruit than the last: 2, then 3, then 4. The step interval drops
     * by 0.025 s while it is at least 0.06, so it goes 0.25, 0.225, … 0.075, then stops at about
     * 0.05.
     */
    public void incrementSpeed(){
        applesEaten++;
        if (applesEaten >= applesNeeded){
            applesEaten = 0;
            applesNeeded++;
            if (move_cd >= 0.06f) {
                move_cd -= 0.025f;
            }
        }
    }

    /**
     * Fruit columns are 0–23 and rows 0–24. Within the loop, a position is rerolled while it
     * matches the current segment or any listed fruit, including fading ones.
     */
    public void placeFruits(){
        while (fruitToPlace > 0){
            int x = gen.nextInt(24);
            int y = gen.nextInt(25);

            for (int i = 0; i < parts.size; i++) {
                int x_ = parts.get(i).tileX;
                int y_ = parts.get(i).tileY;
                while (x == x_ && y == y_ || fruitOnTile(x, y)){
                    x = gen.nextInt(24);
                    y = gen.nextInt(25);
                }
            }
            fruit.add(new Fruit(x,y));
            fruitToPlace--;
        }
    }

    private boolean fruitOnTile(int x2, int y2) {
        for (int i = 0; i < fruit.size; i++){
            Fruit f = fruit.get(i);
            if (f.tileX == x2 && f.tileY == y2){
                return true;
            }
        }
        return false;
    }

    @Override
    public void dispose() {
        prefs.putInteger("snake_record", record);
        manager.clear();
    }

    /**
     * Restores the starting speed and counters, then places three segments at rows 10 in columns
     * 12, 11 and 10, heading right. The head texture is unmirrored to match heading 0.
     */
    public void reset() {
        gameOver = false;
        parts.clear();
        move_cd = 0.25f;
        score = 0;
        move_t = 0;
        fruitToPlace = 3;
        applesNeeded = 2;
        applesEaten = 0;
        direction = 0;
        movedDirection = 0;
        if (headR.isFlipX()){
            headR.flip(true, false);
        }

        // The head must be at index 0; moveSnake(), checkBitten() and drawMap() all treat
        // parts.get(0) as the head.
        parts.add(new SnakePart(12, 10));
        parts.add(new SnakePart(11, 10));
        parts.add(new SnakePart(10, 10));

        fruit.clear();
        placeFruits();
    }

    private void drawGameOver() {
        // The transition is drawn every frame, outside the main batch. The text is drawn only
        // while the game is over.
        transition.draw();
        if (gameOver) {
            b.begin();
            a.font.setColor(1, 1, 1, 1f);
            a.font.getData().setScale(1);
            a.font.draw(b, "Game\nOver", 0, 460, WIDTH, Align.center, true);
            b.end();
        }
    }

    @Override
    public void update(final float delta) {
        this.delta = delta;
        isTouched = g.m.isTouched;
        justTouched = g.m.justTouched;
        x = g.m.x;
        y = g.m.y;
        // While assets load, nothing else updates, because the texture regions used later are
        // still null.
        if (loadingAssets) {
            updateAssets();
            return;
        }

        transition.update(delta);

        if (justTouched) {

            if (exitCirc.contains(x, y) && !instructions) {
                leave();
            }
        }

        updateInstructions();
        // Instructions or game over freeze the snake, fruit and coins, though the exit button and
        // transition still run above.
        if (instructions || gameOver){
            return;
        }

        // The loop runs backwards so removeIndex does not skip the next fruit once a faded fruit
        // is dropped.
        for (int i = fruit.size-1; i >= 0; i--){
            Fruit f = fruit.get(i);
            f.update();
            if (f.alpha <= 0){
                fruit.removeIndex(i);
            }
        }
        coinManager.update(delta);
        move_t += delta;
        // move_t is reset to zero instead of reduced, so time past move_cd is discarded and at
        // most one step happens per frame.
        if (move_t >= move_cd){
            move_t = 0;
            moveSnake();
        }
    }

    void updateInstructions(){
        // At 2 alpha units per second, a full fade in or out takes 0.5 s.
        float instrAlphSpd = 2;
        if (instructions && instrAlpha < 1){
            instrAlpha += delta*instrAlphSpd;
            if (instrAlpha > 1){
                instrAlpha = 1;
            }
        }
        if (!instructions && instrAlpha > 0){
            instrAlpha -= delta*instrAlphSpd;
            if (instrAlpha < 0){
                instrAlpha = 0;
            }
        }
        // The instruction buttons only respond once the panel is at least 95% visible.
        if (justTouched && instrAlpha >= 0.95f) {
            if (playCirc.contains(x, y)) {
                instructions = false;
            }else if (closeCirc.contains(x, y)) {
                leave();
            }
        }
    }

    void drawDefaultUI(){
        // The exit button fades out as the instructions fade in.
        final float al = 1 - instrAlpha;
        b.setColor(1,1,1,al);
        m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1f, 0);

        b.setColor(1,1,1,1);
        g.drawCoins(-2, 165);
    }

    void drawInstructions(){
        if (instrAlpha == 0){
            return;
        }
        b.setColor(1,1,1,instrAlpha);
        // The panel is centred horizontally on x 245 and scaled by its alpha about its own centre,
        // so it grows while fading in.
        b.draw(instructionsR, 245-a.w(instructionsR)/2f, 200, a.w(instructionsR)/2f, a.h(instructionsR)/2f,
                a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
        b.setColor(1,1,1,1);
    }

    private void gameOver(){
        gameOver = true;
        transition.start(0);
    }

    @Override
    public void leave() {
        g.appTransition.start(Game.APP_TO_MAIN);
    }

    @Override
    public void load(){
        g.app = this;
        g.m.setOrientation(true);
        instrAlpha = 1;
        instructions = true;
        Gdx.input.setInputProcessor(detector);
        loadAssets();
    }

    /**
     * True while the head is in one of the hidden wrap columns or rows.
     */
    protected boolean outOfBounds(){
        SnakePart head = parts.get(0);
        return head.tileX < 0 || head.tileX > 23 || head.tileY < 0 || head.tileY > 25;
    }

    /**
     * The texture is first restored to unmirrored, then mirrored only for heading left, so
     * repeated calls never stack flips.
     */
    void updateHead(){
        if (headR.isFlipX()){
            headR.flip(true, false);
        }
        if (direction == 180){
            headR.flip(true, false);
        }
    }

    protected void swipeHorizontal(boolean right) {
        // Reversing into the neck is ignored. The direction of the last move is checked, so two
        // quick swipes within one move cannot turn the snake back on itself.
        if ((right && movedDirection == 180) || (!right && movedDirection == 0)){
            return;
        }
        direction = right ? 0 : 180;
        updateHead();
    }

    /**
     * As with horizontal swipes, turning straight back against the last applied heading is
     * ignored.
     */
    protected void swipeVertically(boolean up) {
        if ((up && movedDirection == 270) || (!up && movedDirection == 90)){
            return;
        }
        direction = up ? 90 : 270;
        updateHead();
    }

    GestureDetector detector;
    GestureDetector.GestureAdapter gestureAdapter = new GestureDetector.GestureAdapter(){
        @Override
        public boolean fling(float velocityX, float velocityY, int button) {
            if (gameOver){
                return false;
            }
            if (instructions){
                return false;
            }

            if (outOfBounds()){
                return false;
            }

            // Velocity is divided by the screen scale to get world units. Y is negated so that
            // upward swipes give positive values.
            velocityX /= Tools.Sx;
            velocityY /= -Tools.Sy;
            float swipeTreshold = 100;
            // The larger axis decides the turn, and it must exceed 100 units per second. Returning
            // false leaves the gesture unconsumed.
            if (Math.abs(velocityX) > Math.abs(velocityY)){
                if (velocityX > swipeTreshold){
                    swipeHorizontal(true);
                }else if(velocityX < -swipeTreshold){
                    swipeHorizontal(false);
                }
            }else{

                if (velocityY > swipeTreshold){
                    swipeVertically(true);
                }else if(velocityY < -swipeTreshold){
                    swipeVertically(false);
                }
            }
            return false;
        }
    };

    /**
     * Only queues the loads; update() then calls updateAssets() every frame until the manager
     * reports it is done.
     */
    private void loadAssets() {
        loadingAssets = true;
        Tools.setupLoadingScreen(g.bear);
        // MUSIC is only used to form this file name.
        manager.load("music/music" + MUSIC + ".mp3", Music.class);
        manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
        manager.load("arcade/" + folder + "/die.mp3", Sound.class);

        for (int i = 0; i< 2; i++){
            manager.load("arcade/" + folder + "/bite" + i + ".mp3", Sound.class);
        }
    }

    /**
     * When all assets are ready, they are fetched from the manager and reset() starts the first
     * round.
     */
    private void updateAssets() {
        loadingProgress = manager.getProgress();
        if (manager.update()){
            a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
            TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas", TextureAtlas.class);

            backgroundR = atlas.findRegion("background");
            instructionsR = atlas.findRegion("instructions");
            headR = atlas.findRegion("head");
            bodyR = atlas.findRegion("body");
            Tools.loadArray(atlas, fruitR, "fruit");
            dieS = manager.get("arcade/" + folder + "/die.mp3", Sound.class);

            for (int i = 0; i< 2; i++){
                biteS[i] = manager.get("arcade/" + folder + "/bite" + i + ".mp3", Sound.class);
            }

            loadingAssets = false;

            reset();
        }
    }

    /**
     * A fruit stays in the list after being eaten until update() removes it once its alpha reaches
     * zero.
     */
    class Fruit{

        boolean eaten;
        float scale = 1, alpha = 1;
        int tileX;
        int tileY;
        int type;

        Fruit(int x, int y){
            this.tileX = x;
            this.tileY = y;
            // The type picks one of the three fruit textures, 0 to 2 inclusive.
            type = MathUtils.random(2);
        }

         /**
          * While eaten, the scale grows at 4 per second and alpha falls at 2 per second. After 0.5
          * s the fruit is invisible at three times its size.
          */
         void update(){
            if (eaten){
                scale += delta*4;
                if (scale < 0){
                    scale = 0;
                }
                alpha -= delta*2;
                if (alpha < 0){
                    alpha = 0;
                }
            }
        }

        void onEaten(){
            eaten = true;
        }
    }


}
