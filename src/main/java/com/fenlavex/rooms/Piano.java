/*
 * A landscape piano screen lays out eight white and five black keys in an 800x480 space and maps
 * each key to one of thirteen sounds, taken from either the piano set or the music-box set. Assets
 * load through an AssetManager that update polls each frame, and only once loading finishes is the
 * gesture detector installed, so touches reach the keys after the sounds exist. Touch-down and pan
 * both map the touch point into the key layout and play any key whose rectangle holds it. Playing
 * a key starts a 0.2 second timer that update counts down and draw reads to show the pressed
 * texture.
 */
package com.fenlavex.rooms;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.Tools;

public class Piano extends AppHandler {
    float delta, x, y;
    boolean isTouched, justTouched;

    /**
     * Chooses which of tangentR entries 0 to 3 each white key is drawn with; entry 4 is the black
     * key texture, as draw shows.
     */
    static final int[] order = {0, 3, 2, 0, 3, 3, 2, 1};
    /**
     * Maps a white key to its sound index, so white key 1 plays sound 2 and sound 1 is left to
     * black key 0 (blackTangentIndex[0]).
     */
    static final int[] whiteTangentIndex = {0, 2, 4, 5, 7, 9, 11, 12};
    static final int[] blackTangentIndex = {1, 3, 6, 8, 10};
    static final String[] settingName = {"Piano", "Music Box"};

    Texture backgroundT;
    TextureRegion backgroundR;
    int soundSetting;

    // Resources
    TextureRegion[] tangentR = new TextureRegion[5];
    TextureRegion[] tangentDownR = new TextureRegion[5];
    boolean[] whitePlayed = new boolean[8];
    boolean[] blackPlayed = new boolean[5];
    float[] whiteT = new float[8];
    float[] blackT = new float[5];
    Sound[] funnyS = new Sound[13], pianoS = new Sound[13];

    /**
     * Lists the black keys whose rectangles overlap each white key: white 1 spans x 100 to 200 and
     * meets black 0 (74 to 128) and black 1 (174 to 228), while white 7 meets none.
     */
    int[] whiteTile0Blacks = {0}, whiteTile1Blacks = {0, 1}, whiteTile2Blacks = {1}, whiteTile3Blacks = {2}, whiteTile4Blacks = {2, 3},
            whiteTile5Blacks = {3, 4}, whiteTile6Blacks = {4}, whiteTile7Blacks = {};
    int[][] tangentsToCheck = {whiteTile0Blacks, whiteTile1Blacks, whiteTile2Blacks, whiteTile3Blacks, whiteTile4Blacks,
            whiteTile5Blacks, whiteTile6Blacks, whiteTile7Blacks};

    // Instruments
    Circle exitCirc = new Circle(752, 383, 40);
    Rectangle[] whiteRect = new Rectangle[8];
    Rectangle[] blackRect = new Rectangle[5];
    Circle nextSoundCirc = new Circle(531, 357, 40), prevSoundCirc = new Circle(267, 357, 40);

    GestureDetector.GestureAdapter adapter = new GestureDetector.GestureAdapter(){
        @Override
        public boolean touchDown(float xx, float yy, int p, int b) {
            // Flips y so the origin sits at the bottom left like the key rectangles, then divides
            // by Tools.Sx and Tools.Sy to reach layout coordinates.
            float x = xx / Tools.Sx, y = (Gdx.graphics.getHeight() - yy) / Tools.Sy;
            for (int i = 0; i < whiteRect.length; i++){
                // A point on a black key that overlaps this white key is skipped here, so only the
                // black key sounds.
                if (whiteRect[i].contains(x, y) && !onBlackTile(i, x, y)) playWhite(i);
            }
            for (int i = 0; i < blackRect.length; i++){
                if (blackRect[i].contains(x, y)) playBlack(i);
            }
            return false;
        }

        @Override
        public boolean pan(float xx, float yy, float dx, float dy) {
            // Check for touches on instruments, play sounds
            float x = xx / Tools.Sx, y = (Gdx.graphics.getHeight() - yy) / Tools.Sy;
            for (int i = 0; i < whiteRect.length; i++){
                if (whiteRect[i].contains(x, y) && !onBlackTile(i, x, y)){
                    // The played flag lets a dragged finger sound a key once when it enters, not
                    // on every pan event.
                    if (!whitePlayed[i]) playWhite(i);
                }else{
                    // Clearing the flag once the finger is off the key re-arms it, so dragging
                    // back onto the key plays it again.
                    whitePlayed[i] = false;
                }
            }
            for (int i = 0; i < blackRect.length; i++){
                if (blackRect[i].contains(x, y)){
                    if (!blackPlayed[i]) playBlack(i);
                }else{
                    blackPlayed[i] = false;
                }
            }
            return false;
        }
    };

    // Loading
    AssetManager manager = new AssetManager();
    ShapeRenderer debug;
    GestureDetector detector;

    public Piano(Game g) {
        super(g);
        landscape = true;
        debug = new ShapeRenderer();
        detector = new GestureDetector(adapter);

        for (int i = 0; i < 8; i++) whiteRect[i] = new Rectangle(i * 100 + 0, 0, 100, 290);
        // Black keys from index 2 on shift one white key to the right to leave the gap in the
        // pattern, so index 2 lands at (2+1)*100+74 = 374.
        for (int i = 0; i < 5; i++) blackRect[i] = new Rectangle((i > 1 ? i + 1 : i) * 100 + 74, 112, 54, 177);
    }

    @Override
    public void update(float delta) {
        this.delta = delta;
        isTouched = g.m.isTouched;
        justTouched = g.m.justTouched;
        x = g.m.xLand;
        y = g.m.yLand;

        // While loading, timers and input are skipped because the textures and sounds are not yet
        // fetched.
        if (loadingAssets) updateAssets();
        else {
            // White Timers
            for (int i = 0; i < 8; i++) {
                // A timer can drop just below zero; draw only tests whether it is above zero, so
                // that does no harm.
                if (whiteT[i] > 0) whiteT[i] -= delta;
            }
            // Black Timers
            for (int i = 0; i < 5; i++) {
                if (blackT[i] > 0) blackT[i] -= delta;
            }

            // backInputT keeps a held back key from calling leave again for half a second.
            if (Gdx.input.isKeyPressed(Input.Keys.BACK) && g.backInputT < 0){
                g.backInputT = .5f;
                leave();
            }

            if (justTouched){
                if (exitCirc.contains(x, y)) leave();
                // soundSetting stays within 0 to 1, which matches the indexes of settingName and
                // the two sound sets.
                if (nextSoundCirc.contains(x, y) && soundSetting < 1) soundSetting++;
                else if (prevSoundCirc.contains(x, y) && soundSetting > 0) soundSetting--;
            }
        }

    }

    @Override
    public void load() {
        g.m.setOrientation(false);
        g.app = this;
        // Music is muted while the piano is open; dispose and leave set it back to 0.4.
        m.MUSIC_VOLUME = 0;
        loadAssets();
    }

    private void loadAssets(){
        loadingAssets = true;
        Tools.setupLoadingScreen(g.bear);
        manager.load("piano/items.atlas", TextureAtlas.class);
        manager.load("piano/piano.png", Texture.class);
        for (int i = 0; i < pianoS.length; i++){
            manager.load("piano/sounds/piano/piano" + i + ".mp3", Sound.class);
            manager.load("piano/sounds/funny/funny" + i + ".mp3", Sound.class);
        }
    }

    private void updateAssets(){
        loadingProgress = manager.getProgress();
        // update returns true only after every queued asset has loaded, and get is safe to call
        // only then.
        if (manager.update()){
            TextureAtlas atlas = manager.get("piano/items.atlas", TextureAtlas.class);
            backgroundR = new TextureRegion(manager.get("piano/piano.png", Texture.class), 0, 0, 800, 480);
            for (int i = 0; i < pianoS.length; i++){
                pianoS[i] = manager.get("piano/sounds/piano/piano" + i + ".mp3", Sound.class);
                funnyS[i] = manager.get("piano/sounds/funny/funny" + i + ".mp3", Sound.class);
            }

            for (int i = 0; i < 5; i++){
                tangentR[i] = atlas.findRegion("tangent" + i);
                tangentDownR[i] = atlas.findRegion("tangentDown" + i);
            }
            loadingAssets = false;
            // Installing the detector only at this point keeps touches from playing sounds that
            // are still null.
            Gdx.input.setInputProcessor(detector);
        }
    }

    @Override
    public void dispose() {
        Gdx.input.setInputProcessor(null);
        m.MUSIC_VOLUME = 0.4f;
        manager.clear();
    }

    @Override
    public void leave() {
        g.appTransition.start(Game.APP_TO_MAIN);
        // Dropping the input processor stops the keys from reacting while the transition to the
        // main screen runs.
        Gdx.input.setInputProcessor(null);
        m.MUSIC_VOLUME = 0.4f;
    }

    @Override
    public void draw() {
        b.begin();
        // The background is drawn with blending off, and blending is turned back on so the key
        // textures blend over it.
        b.disableBlending();
        b.draw(backgroundR, 0, 0, 800, 480);
        b.enableBlending();

        for (int i = 0; i < 8; i++){
            TextureRegion[] texarr = whiteT[i] > 0 ? tangentDownR : tangentR;
            b.draw(texarr[order[i]], -0.5f + (i * 100), 0);
        }

        for (int i = 0; i < 5; i++){
            b.draw(blackT[i] > 0 ? tangentDownR[4] : tangentR[4], (i > 1 ? i + 1 : i) * 100 + 74, 112);
        }

        a.font.setColor(0.10588235294f, 0.3921568627f, 0.33725490196f, 1);
        a.font.getData().setScale(.38f);
        // Draws the sound set name centred across the full 800-wide area.
        a.font.draw(b, settingName[soundSetting], 0, 369, 800, 1, true);

        b.draw(a.button_exitR, exitCirc.x - (a.w(a.button_exitR) / 2), exitCirc.y - (a.h(a.button_exitR) / 2));

        b.end();
    }

    /**
     * Fills the white key rectangles red and the black key rectangles yellow at 0.6 alpha, using
     * its own 800x480 projection so the touch areas line up with the layout.
     */
    private void drawDebug(){
        Gdx.gl.glEnable(GL20.GL_BLEND);
        debug.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
        debug.updateMatrices();
        debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
        debug.begin(ShapeRenderer.ShapeType.Filled);
        for (int i = 0; i < whiteRect.length; i++){
            debug.rect(whiteRect[i].x, whiteRect[i].y, whiteRect[i].width, whiteRect[i].height);
        }
        debug.setColor(Color.YELLOW.r, Color.YELLOW.g, Color.YELLOW.b, 0.6f);
        for (int i = 0; i < blackRect.length; i++){
            debug.rect(blackRect[i].x, blackRect[i].y, blackRect[i].width, blackRect[i].height);
        }
        debug.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    private void playWhite(int tangent){
        whitePlayed[tangent] = true;
        // Keeps the key drawn as pressed for 0.2 seconds.
        whiteT[tangent] = .2f;
        if (soundSetting == 0) pianoS[whiteTangentIndex[tangent]].play();
        else if (soundSetting == 1) funnyS[whiteTangentIndex[tangent]].play();
    }

    private void playBlack(int tangent){
        blackPlayed[tangent] = true;
        blackT[tangent] = .2f;
        if (soundSetting == 0) pianoS[blackTangentIndex[tangent]].play();
        else if (soundSetting == 1) funnyS[blackTangentIndex[tangent]].play();
    }

    /**
     * Tests only the black keys listed in tangentsToCheck for this white key, because no other
     * black key overlaps it.
     */
    boolean onBlackTile(int whiteTangent, float x, float y){
        for (int i = 0; i < tangentsToCheck[whiteTangent].length; i++){
            if (blackRect[tangentsToCheck[whiteTangent][i]].contains(x, y)) return true;
        }
        return false;
    }


}
