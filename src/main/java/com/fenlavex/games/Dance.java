/*
 * Runs a four-arrow rhythm minigame: arrows spawn off the left edge, slide right along y=550, and
 * must be tapped with the matching bottom button while inside the hit zone. update reads the
 * shared touch state, advances timers, symbols and difficulty, then resolves taps. draw renders
 * the same state: a swinging disco ball, the arrow lane, the bear, buttons and hearts. Assets load
 * asynchronously after load, and update does nothing else until loading finishes. Losing all three
 * lives starts a transition whose listener calls reset, so play restarts without showing the
 * instructions again.
 */
package com.fenlavex.games;

import aurelienribon.tweenengine.Tween;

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
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;
import com.fenlavex.utils.Tweenable;

import java.util.Random;

public class Dance extends AppHandler {

  static final int HEIGHT = 800, WIDTH = 480;
  static final String folder = "dance";

  /**
   * Opacity of the instructions panel, 0 to 1. Input on its buttons is accepted only near full
   * opacity, and the exit button fades in inversely.
   */
  float instrAlpha;
  float delta, gameDifficulty;
  boolean isTouched, justTouched;
  float x, y;
  boolean gameOver, instructions;

  int lives;
  float redOverlayT, greenA, symbolCD;
  /**
   * Counts down from 0.3 to below -0.3. The background is drawn normally while it is non-negative
   * and mirrored while it is negative, so the floor flips roughly every 0.3 s.
   */
  float flipFloorT;
  float cordY, cordDeg, cordAngle;
  float sparkleDeg;
  float arrowX;
  int pose;
  final static int MUSIC = 22;

  /**
   * One scale offset per bottom button, pulsed by pressBtn and added to the base scale 1 when
   * drawing.
   */
  Tweenable[] btnTween = new Tweenable[] { new Tweenable(), new Tweenable(),
      new Tweenable(), new Tweenable() };

  Random gen = new Random();
  /**
   * Index order defines symbol types 0 to 3. It is shared by the sound file names, arrowR,
   * symbolSound and symbolBounds.
   */
  static final String[] arrowSound = { "l", "d", "u", "r" };
  TextureRegion[] arrowR = new TextureRegion[4];
  TextureRegion[] moyR = new TextureRegion[5];
  TextureRegion instructionsR, heartR, backgroundR;
  TextureRegion discoR, cordR;
  TextureRegion sparkleR, overlayR, overlayGreenR, arrowBarR;
  Sound[] symbolSound = new Sound[4];
  Array<Symbol> symbols = new Array<Symbol>();
  Circle playCirc = new Circle(312, 245, 60);
  Circle closeCirc = new Circle(168, 245, 60);
  Circle exitCirc = new Circle(443, 660, 34);
  /**
   * Tap areas for the four buttons. Each is one quarter of the width: 120 px wide and 140 px tall,
   * starting at x = i*120.
   */
  Rectangle[] symbolBounds = new Rectangle[4];

  /**
   * Fires when the game-over transition finishes and restarts the round through reset.
   */
  TransitionListener listener = new TransitionListener() {
    @Override
    public void transitionDone(int reference) {
      reset();
    }
  };

  OrthographicCamera cam = new OrthographicCamera();
  ShapeRenderer debug;
  AssetManager manager;
  CoinManager coinManager;
  Transition transition;

  public Dance(Game g) {
    super(g);
    cam.setToOrtho(false, WIDTH, HEIGHT);
    debug = new ShapeRenderer();
    manager = new AssetManager();
    coinManager = new CoinManager(g);
    transition = new Transition(g);
    transition.setSpeed(0.7f);
    transition.setBlackoutDuration(0.6f);
    transition.setListener(listener);

    for (int i = 0; i < 4; i++) {
      symbolBounds[i] = new Rectangle(i * (WIDTH / 4) + 0, 0, (WIDTH / 4), 140);
    }
  }

  @Override
  public void update(float delta) {
    this.delta = delta;
    isTouched = g.m.isTouched;
    justTouched = g.m.justTouched;
    x = g.m.x;
    y = g.m.y;

    // Nothing else runs until every queued asset is available, because the texture and sound
    // fields are still null.
    if (loadingAssets) {
      updateAssets();
      return;
    }

    // The exit button is ignored while instructions are up, matching its invisibility in
    // drawDefaultUI.
    if (justTouched && exitCirc.contains(x, y) && !instructions) {
      leave();
    }

    coinManager.update(delta);
    updateInstructions();
    transition.update(delta);

    // Coins, the instruction fade and the transition keep running, but gameplay freezes during
    // instructions and game over.
    if (instructions || gameOver)
      return;

    // Iterates backwards so removeIndex does not skip the element that shifts into the freed slot.
    for (int i = symbols.size - 1; i >= 0; i--) {
      Symbol s = symbols.get(i);
      s.update();

      if (!s.active)
        symbols.removeIndex(i);
    }

    greenA -= delta * 3;

    // Swings the cord by ±15 degrees on a 6 second cycle (360 / 60 degrees per second).
    cordDeg += delta * 60;
    cordAngle = MathUtils.cosDeg(cordDeg) * 15;

    sparkleDeg += delta * 100;

    redOverlayT -= delta;

    // Difficulty rises by 1 every 40 seconds, from 1 to its cap of 4 after 120 seconds. It scales
    // symbol speed in Symbol.update.
    gameDifficulty += delta / 40f;
    gameDifficulty = MathUtils.clamp(gameDifficulty, 1, 4);
    symbolCD -= delta;

    if (symbolCD < 0) {
      symbols.add(new Symbol());
      // Spawn gap, for example: at difficulty 1 it is 2.5 s, or 1.3 s with the 20% bonus. At
      // difficulty 4 both values drop below 0.5 s and are clamped to 0.5.
      symbolCD = Math.max(0.5f, 2.5f - (gameDifficulty - 1)
          - (MathUtils.randomBoolean(0.2f) ? 1.2f : 0));
    }

    flipFloorT -= delta;

    if (flipFloorT < -0.3f) {
      flipFloorT = 0.3f;
    }

    // Only taps below y=130 count as button presses, a little under the 140 px bound height.
    if (justTouched && y < 130) {
      Symbol correct = null;
      // keeps checking further buttons only while no symbol in the hit zone was matched
      buttons:
      for (int i = 0; i < 4; i++) {
        if (symbolBounds[i].contains(x, y)) {
          pressBtn(i);

          for (Symbol s : symbols) {
            if (!s.matched)
              if (s.posX > 200 && s.posX < 280) {
                s.setMatched();
                if (s.type == i) {
                  correct = s;
                  break buttons;
                } else {
                  s.setShrink();
                  break buttons;
                }
              }
          }
        }
      }

      // A tap with no symbol in the zone, or with the wrong button, costs a life. A wrong arrow
      // also shrinks away.
      if (correct == null) {
        lostLife();
        return;
      }

      greenA = 1.5f;
      g.addCoins(5);
      coinManager.addCoins(5, 240, 550);
      g.playSound(symbolSound[correct.type]);
      // Maps types l, d, u, r to dance animations 2, 0, 3, 1, then queues the looping idle dance.
      g.bear.spine.setAnimation(
          "dance" + new int[] { 2, 0, 3, 1 }[correct.type], false);
      g.bear.spine.addAnimation("dance_idle", true);
    }
  }

  private void pressBtn(int i) {
    // Scales the button from 1 to 1.2 over 0.1 s and back once.
    Tween.to(btnTween[i], 0, 0.1f).target(.2f).repeatYoyo(1, 0f)
        .start(m.tweenManager);
  }

  private void lostLife() {
    redOverlayT = 0.5f;
    // At 0 or below the game ends. Extra misses during game over cannot arrive because update
    // stops symbol processing.
    lives--;

    if (lives <= 0)
      gameOver();
  }

  @Override
  public void draw() {
    b.setProjectionMatrix(cam.combined);
    b.begin();

    // The background is drawn without blending. Mirroring uses a negative width anchored at
    // x=WIDTH.
    b.disableBlending();

    if (flipFloorT >= 0)
      b.draw(backgroundR, 0, 0);
    else
      b.draw(backgroundR, WIDTH, 0, -a.w(backgroundR), a.h(backgroundR));
    b.enableBlending();

    // The cord rotates around its top centre, so the pivot stays fixed while the lower end swings.
    b.draw(cordR, 320 - a.w(cordR) / 2, cordY, a.w(cordR) / 2,
        a.h(cordR), a.w(cordR), a.h(cordR), 1, 1, cordAngle);

    // cordY is assigned after the cord draw, and the pivot (cordOrigY) is derived from it.
    cordY = 437;
    float cordOrigY = cordY + a.h(cordR);
    // Places the ball at the lower end of the rotated cord: cos(angle-90) equals sin(angle) and
    // sin(angle-90) equals -cos(angle), both scaled by the cord length.
    float discoX = 320 + MathUtils.cosDeg(cordAngle - 90) * a.h(cordR);
    float discoY = cordOrigY + MathUtils.sinDeg(cordAngle - 90)
        * a.h(cordR);

    m.drawTexture(sparkleR, discoX, discoY, 1f
        + MathUtils.sinDeg(sparkleDeg) * 0.1f, sparkleDeg * 0.7f);
    m.drawTexture(discoR, discoX, discoY, 1f,
        MathUtils.sinDeg(cordAngle) * 55);

    m.drawTexture(arrowBarR, 240, 550);

    for (Symbol s : symbols)
      s.draw();

    m.drawTexture(overlayR, 240, 550);

    // greenA starts at 1.5 and is clamped to 1. The overlay stays opaque for about 1/6 s, then
    // fades over 1/3 s at 3 per second.
    if (greenA > 0) {
      b.setColor(1, 1, 1, MathUtils.clamp(greenA, 0, 1));
      m.drawTexture(overlayGreenR, 240, 550);
      b.setColor(Color.WHITE);
    }

    g.bear.setSize(1f);
    g.bear.draw(240f, 150f, delta);

    for (int i = 0; i < 4; i++)
      m.drawTexture(arrowR[i], i * (WIDTH / 4) + (WIDTH / 8), 66, 1
          + btnTween[i].getValue(), 0);

    coinManager.draw();

    float gap = 40;
    // Hearts at x 200, 240 and 280. Once lives <= i, every later heart is also lost, so the black
    // tint needs no reset inside the loop.
    for (int i = 0; i < 3; i++) {
      if (lives <= i)
        b.setColor(0, 0, 0, 1);
      m.drawTexture(heartR, 240 - gap + i * gap, 625, 0.7f, 0);
    }
    b.setColor(Color.WHITE);

    if (redOverlayT > 0 && !gameOver) {
      // Alpha starts at 1 (0.5 * 2) and fades out over half a second.
      b.setColor(Color.RED.r, Color.RED.g, Color.RED.b, redOverlayT * 2f);
      b.draw(a.whiteR, 0, 0, WIDTH, HEIGHT);
      b.setColor(Color.WHITE);
    }

    drawDefaultUI();
    drawInstructions();

    b.end();

    // Runs after b.end. drawGameOver starts its own batch for the text.
    drawGameOver();
  }

  private void drawDebug() {
    Gdx.gl.glEnable(GL20.GL_BLEND);
    debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
    debug.updateMatrices();
    setDebugColor(Color.RED);
    debug.begin(ShapeRenderer.ShapeType.Filled);

    debug.end();
    Gdx.gl.glDisable(GL20.GL_BLEND);
  }

  private void setDebugColor(Color color) {
    debug.setColor(color.r, color.g, color.b, 0.6f);
  }

  void updateInstructions() {
    float instrAlphSpd = 2f;

    // Fades in or out at 2 per second, clamped to the range 0 to 1.
    if (instructions)
      if (instrAlpha < 1) {
        instrAlpha += delta * instrAlphSpd;
        if (instrAlpha > 1)
          instrAlpha = 1;
      }

    if (!instructions)
      if (instrAlpha > 0) {
        instrAlpha -= delta * instrAlphSpd;
        if (instrAlpha < 0)
          instrAlpha = 0;
      }

    // The 0.95 threshold blocks presses while the panel is still fading.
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
   * Does not touch instructions, so a restart after game over resumes play directly.
   */
  void reset() {
    gameOver = false;
    lives = 3;
    gameDifficulty = 1;
    redOverlayT = 0;
    symbols.clear();
    coinManager.clear();
    g.bear.spine.setAnimation("dance_idle", true);
  }

  @Override
  public void load() {
    g.app = this;
    communicator.showBanners(false);
    g.m.setOrientation(true);
    // The panel starts fully visible so its buttons respond immediately.
    instrAlpha = 1;
    instructions = true;
    reset();
    loadAssets();
    g.bear.spine.setAnimation("dance_idle", true);
  }

  private void loadAssets() {
    loadingAssets = true;
    Tools.setupLoadingScreen(g.bear);
    manager.load("music/music" + MUSIC + ".mp3", Music.class);
    manager.load("arcade/" + folder + "/items.atlas", TextureAtlas.class);
    for (int i = 0; i < 4; i++)
      manager
          .load("arcade/" + folder + "/arrow_" + arrowSound[i] + ".mp3",
              Sound.class);
  }

  private void updateAssets() {
    loadingProgress = manager.getProgress();

    // update returns true only once every queued asset is loaded, so the fields are filled in one
    // go.
    if (manager.update()) {
      a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
      TextureAtlas atlas = manager.get("arcade/" + folder + "/items.atlas",
          TextureAtlas.class);

      for (int i = 0; i < 4; i++)
        symbolSound[i] = manager.get("arcade/" + folder + "/arrow_"
            + arrowSound[i] + ".mp3", Sound.class);
      backgroundR = atlas.findRegion("background");
      instructionsR = atlas.findRegion("instructions");
      heartR = atlas.findRegion("heart");
      discoR = atlas.findRegion("disco");
      overlayR = atlas.findRegion("overlay");
      sparkleR = atlas.findRegion("sparkle");
      arrowBarR = atlas.findRegion("arrowBar");
      cordR = atlas.findRegion("cord");
      overlayGreenR = atlas.findRegion("overlayGreen");
      Tools.loadArray(atlas, arrowR, "arrow");
      Tools.loadArray(atlas, moyR, "bear");
      loadingAssets = false;
    }
  }

  private void gameOver() {
    gameOver = true;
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
      a.font.setColor(1, 1, 1, 1);
      a.font.getData().setScale(1f);
      a.font.draw(b, "Game\nOver", 0, 460, WIDTH, Align.center, true);
      b.end();
    }
  }

  void drawDefaultUI() {
    float al = 1 - instrAlpha;
    b.setColor(1, 1, 1, al);
    m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
    b.setColor(1, 1, 1, 1);

    g.drawCoins(-2, 165);
  }

  void drawInstructions() {
    if (instrAlpha == 0)
      return;

    b.setColor(1, 1, 1, instrAlpha);
    b.draw(instructionsR, 245 - a.w(instructionsR) / 2, 200,
    	a.w(instructionsR) / 2, a.h(instructionsR) / 2, a.w(instructionsR), a.h(instructionsR), instrAlpha,
        instrAlpha, 0);
    b.setColor(1, 1, 1, 1);
  }

  /**
   * One scrolling arrow. matched means it has been judged, shrink means it was hit with the wrong
   * button, and active false queues its removal.
   */
  class Symbol {
    boolean active, matched, shrink;
    float size;
    int type;
    float posX;

    Symbol() {
      active = true;
      size = 1;
      type = MathUtils.random(3);
      // Starts half a texture width left of the screen, fully hidden.
      posX = -a.w(arrowR[type]) / 2;
    }

    public void setMatched() {
      matched = true;
    }

    void setShrink() {
      shrink = true;
    }

    void update() {
      // Moves at 100 px/s times difficulty, so 100 to 400 px/s. A shrinking arrow stops in place.
      if (!shrink)
        posX += delta * 100 * gameDifficulty;

      if (posX > WIDTH + a.w(arrowR[type]) / 2)
        active = false;

      // Passing x=280 unjudged is a miss. Setting matched ensures the life is lost only once.
      if (!matched && posX > 280) {
        lostLife();
        matched = true;
      }

      // Shrinks at 2 per second, vanishing 0.5 s after a wrong press.
      if (shrink) {
        size -= delta * 2;

        if (size < 0) {
          size = 0;
          active = false;
        }
      }
    }

    void draw() {
      m.drawTexture(arrowR[type], posX, 550, (0.75f) * size, 0);
    }
  }
}
