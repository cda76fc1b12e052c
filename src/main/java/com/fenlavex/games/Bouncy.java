/*
 * A mini-game in which blobs enter from the left, hop along a left ledge and must be bounced three
 * times on the player-steered umbrella before a right ledge catches them, scoring a point and
 * coins. update first polls asset loading, then each frame drifts the cloud, steers the pet toward
 * the touch x, spawns blobs in bursts, advances them and counts down game over. A blob falling
 * below -50 sets gameOverT to 1, which freezes blob motion and shrinks the blobs until it reaches
 * 0 and reset runs. While the instructions overlay shows, spawning, steering and the exit button
 * are disabled.
 */
package com.fenlavex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.ObjectShaker;
import com.fenlavex.utils.Tools;

import java.util.Random;

public class Bouncy extends AppHandler{

	/**
	 * Shared random source for blob colour, blink timing, burst sizes, spawn gaps, bounce sounds
	 * and gaze target.
	 */
	Random gen = new Random();
	
	float x, y, delta;
	float cloudX = -350;

	/**
	 * Touch areas in the 480x800 camera space: play and close on the instructions overlay, and the
	 * exit button.
	 */
	Circle playCirc 	= new Circle(312, 245, 60);
	Circle closeCirc 	= new Circle(168, 245, 60);
	Circle exitCirc		= new Circle(443, 632, 34);
	
	TextureRegion[] blobR = new TextureRegion[3];
	TextureRegion[] blobBlinkR = new TextureRegion[3];
	/**
	 * spawnT counts down the gap inside a burst; a spawn needs both it and spawnIntermission below
	 * zero, so the intermission set at a burst's start delays that burst's second blob.
	 */
	float spawnCD, spawnT, spawnIntermission;
	/**
	 * Blob the pet looks at, re-chosen every 3 seconds through fixationT.
	 */
	Blob moyFixation;
	float gameOverT, fixationT;
	boolean isTouched, justTouched, instructions;
	float instrAlpha;
	int score, record;
	/**
	 * Fixed height for the thrusters; petPos starts here and moveMoy only changes x.
	 */
	float moyY = 180;
	int sharkDir = 1;
	int spawnCount;
	float gameTimer;
	float waveT;
	final static int MUSIC = 7;
	
	class Blob {
		float yVel;
		float timeAlive;
		Vector2 pos = new Vector2();
		float degToRotate, rotation, blinkT;
		int type;
		int umbrellaJumps;
		boolean saved;
		Blob() {
			this.type = gen.nextInt(3);
			pos.set(-50, 412);
		}
		void update() {
			// Gravity lowers yVel by 480 per second, clamped at -450; at delta 1/60 that is 8 per
			// frame.
			float yVelLimit = -450;
			if (yVel > yVelLimit) {
				yVel -= delta * 60 * 8;
				if (yVel < yVelLimit) {
					yVel = yVelLimit;
				}
			}
			// During game over, positions freeze while spinning and blinking go on.
			if (gameOverT == 0) {
				timeAlive += delta;
				pos.y += yVel * delta;
				pos.x += delta * 44;
			}
			// Left ledge: a blob below 380 with x under 60 is snapped to 380; before x 33 it hops
			// 200 without a flip, later 400 with a flip. Drifting 44 per second from -50, it
			// reaches x 33 after about 1.9 s.
			if (pos.y < 380 && pos.x < 60) {
				pos.y = 380;
				if (pos.x < 33) {
					jump(200, false);
				} else {
					jump(400, true);
				}
			}
			// A flip turns 360 degrees at 220 per second; once rotation passes -360, both values
			// return to 0.
			if (degToRotate > 0) {
				float rotSpd = 220 * delta;
				degToRotate -= rotSpd;
				rotation -= rotSpd;
				if (rotation < -360) {
					rotation = 0;
					degToRotate = 0;
				}	
			}
			updateBlinking();
			// The right ledge only catches blobs with exactly three umbrella bounces past x 420.
			// saved makes the point, 5 coins and 5 flying coins happen on the first catch only.
			if (pos.y < 380 && umbrellaJumps == 3 && pos.x > 420) {
				pos.y = 380;
				jump(200, false);
				if (!saved) {
					score++;
					saved = true;
					g.addCoins(5);
					g.playSound(a.coinS);
					for (int i = 0; i < 5; i++) {
						g.coinArray.add(new Coin(g, pos.x, pos.y + 20));
					}
				}
			}
			float umbrellaArea = 62;
			// The umbrella band is y 218 to 245 within 62 of the pet's x. It only acts on falling
			// blobs, and the jump makes yVel positive, so each contact bounces once: 600 for the
			// first two bounces, 520 after.
			if (pos.y > 218 && pos.y <= 245 && pos.x > petPos.x - umbrellaArea && pos.x < petPos.x + umbrellaArea && yVel < 0) {
				if (umbrellaJumps < 2) {
					jump(600, true);
				} else {
					jump(520, true);
				}
				umbrellaJumps++;
				umbrellaShaker.shake(0.3f, 3);
				g.playSound(a.boingS[gen.nextInt(4)], 0.3f);
			}
		}
		void updateBlinking() {
			// The blink frame shows during the last 0.22 s of each random 2 to 5.5 s interval.
			blinkT -= delta;
			if (blinkT < 0) {
				blinkT = 2 + (gen.nextFloat() * 3.5f);
			}
		}
		void jump(float force, boolean flip) {
			this.yVel = force;
			if(flip) degToRotate = 360;
		}
		void draw() {
			// Scale follows gameOverT, shrinking blobs from 1 to 0. pos.x is the centre, pos.y the
			// bottom, and rotation turns about the region centre.
			float scale = 1;
			if (gameOverT > 0) {
				scale = gameOverT;
			}
			if (blinkT <= 0.22f) {
				b.draw(blobBlinkR[type], pos.x - a.w(blobR[type]) / 2f, pos.y, a.w(blobR[type]) / 2f, a.h(blobR[type]) / 2f, a.w(blobR[type]), a.h(blobR[type]), scale, scale, rotation);
			} else {
				b.draw(blobR[type], pos.x - a.w(blobR[type]) / 2f, pos.y, a.w(blobR[type]) / 2f, a.h(blobR[type]) / 2f, a.w(blobR[type]), a.h(blobR[type]), scale, scale, rotation);
			}
		}
	}

	Array<Blob> blobs = new Array<Blob>();

	Vector2 petPos = new Vector2(240, moyY), targetPos = new Vector2();

	TextureRegion backgroundR, instructionsR, jetpackR, umbrellaPoleR, umbrellaR, bouncyScoreR;
	AssetManager manager = new AssetManager();
	OrthographicCamera cam = new OrthographicCamera();
	ParticleEffect thrust, thrust2;
	ObjectShaker umbrellaShaker;

	public Bouncy(Game game) {
		super(game);
		// The camera is y-up, 480 wide and 800 tall; the same thruster effect is loaded twice for
		// two nozzles.
		cam.setToOrtho(false, 480, 800);
		thrust = new ParticleEffect();
		thrust2 = new ParticleEffect();
		thrust.load(Gdx.files.internal("particles/thruster"), Gdx.files.internal("particles"));
		thrust2.load(Gdx.files.internal("particles/thruster"), Gdx.files.internal("particles"));
		umbrellaShaker = new ObjectShaker();
		record = game.prefs.getInteger("bouncyRecord");
	}
	/**
	 * The overlay fades at 2 per second. Taps count only once it is at least 0.95 opaque: play
	 * hides it, close leaves the game.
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
	 * Runs on load and when game over ends.
	 */
	void reset() {
		blobs.clear();
		score = 0;
		gameTimer = 0;
		spawnCD = 2;
		spawnCount = 0;
	}
	void spawnBlobs() {
		// Nothing spawns while instructions are shown or during game over.
		if (instructions || gameOverT > 0) return;
		spawnT -= delta;
		spawnIntermission -= delta;
		if (spawnT < 0 && spawnIntermission < 0) {
			// A new burst holds 3 to 5 blobs. The gap is 0 to 1 s plus a bonus shrinking with
			// gameTimer; past 120 s it is 0.1 to 0.6 s. At gameTimer 30 the gap falls between 1.5
			// and 2.5 s.
			if (spawnCount == 0) {
				spawnCount = 3 + gen.nextInt(3);
				spawnCD = (gen.nextFloat() * 1);
				if (gameTimer < 25) {
					spawnCD += 2;
				} else if (gameTimer < 45) {
					spawnCD += 1.5f;
				} else if (gameTimer < 70) {
					spawnCD += 1;
				} else if (gameTimer < 120) {
					spawnCD += 0.5f;
				} else {
					spawnCD = (gen.nextFloat() * 0.5f) + 0.1f;
				}
				spawnIntermission = 1 + gen.nextFloat() * 2;
			}
			// Hold back the spawn while a young blob is near a bounce point in its cycle
			for (Blob b : blobs) {
				// The window narrows as time passes. At gameTimer 10 the limit is 0.2, so a blob
				// aged 2.6 (2.6 % 2.53 = 0.07) blocks spawning. The return leaves spawnT negative,
				// so the spawn is retried next frame.
				if (b.timeAlive < 9.2f) {
					float limit = 0.115f;
					if (gameTimer < 25) {
						limit = 0.2f;
					} else if (gameTimer < 45) {
						limit = 0.18f;
					} else if (gameTimer < 70) {
						limit = 0.15f;
					} else if (gameTimer < 120) {
						limit = 0.13f;
					}
					if (b.timeAlive % 2.53f < limit || b.timeAlive % 2.53f > 2.53 - limit) {
						return;
					}
				}
			}
			spawnT = spawnCD;
			blobs.add(new Blob());
			spawnCount--;
		}
	}
	void updateBlobs() {
		// Iterates backwards so removeIndex does not skip blobs; blobs past x 500 are dropped.
		for (int i = blobs.size - 1; i >= 0; i--) {
			Blob b = blobs.get(i);
			b.update();
			if (b.pos.x > 500) {
				blobs.removeIndex(i);
			}
			// The first blob below -50 starts game over and stores a new record. break leaves the
			// remaining blobs un-updated that frame.
			if (b.pos.y < -50 && gameOverT == 0) {
				gameOverT = 1;
				if (score > record) {
					record = score;
					prefs.putInteger("bouncyRecord", record);
				}
				break;
			}
		}
	}
	void moveMoy() {
		// Each frame the pet covers 30% of the remaining distance to the touch x, clamped to
		// 116..375. From 240 toward a touch at 340 it moves to 270.
		if (isTouched && !instructions)  {
			targetPos.set(x, petPos.y);
			petPos.lerp(targetPos, 0.3f);
			if (petPos.x > 375) {
				petPos.x = 375;
			} else if (petPos.x < 116) {
				petPos.x = 116;
			}
		}
	}
	@Override
	public void update(float delta) {
		// Input is copied into fields once, so every helper this frame reads the same snapshot.
		this.delta = delta;
		x = m.x;
		y = m.y;
		justTouched = m.justTouched;
		isTouched = m.isTouched;
		if (loadingAssets) {
			updateAssets();
		} else {
			cloudX += 5 * delta;
			if (cloudX > 500) {
				cloudX = -350;
			}
			gameTimer += delta;
			umbrellaShaker.update(delta);
			if (moyFixation != null) {
				g.bear.lookAt(moyFixation.pos.x, moyFixation.pos.y);
			} else
				g.bear.lookAt(x, y);
			moveMoy();
			spawnBlobs();
			updateBlobs();
			if (gameOverT > 0) {
				gameOverT -= delta;
				if (gameOverT <= 0) {
					gameOverT = 0;
					reset();
				}
			}
			fixationT -= delta;
			// Needs at least one blob, because nextInt rejects a zero bound.
			if (fixationT < 0 && blobs.size > 0) {
				fixationT = 3;
				setNewFixation();
			}
			// Exit ignores taps while the instructions are up.
			if (justTouched && exitCirc.contains(x, y) && !instructions) {
				leave();
			}
			updateInstructions();
		}
	}
	void setNewFixation() {
		moyFixation = blobs.get(gen.nextInt(blobs.size));
	}
	@Override
	public void load() {
		// Registers as the active app and starts loading; the instructions begin fully opaque.
		g.app = this;
		loadAssets();
		instrAlpha = 1;
		instructions = true;
		reset();
	}
	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("arcade/bouncy/items.atlas", TextureAtlas.class);
		manager.load("music/music"+ MUSIC + ".mp3", Music.class);
	}
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// update returns true once every queued asset is loaded; only then are regions and music
		// fetched.
		if (manager.update()) {
			TextureAtlas atlas = manager.get("arcade/bouncy/items.atlas", TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			jetpackR = atlas.findRegion("jetpack");
			umbrellaPoleR = atlas.findRegion("umbrellaPole");
			umbrellaR = atlas.findRegion("umbrella");
			bouncyScoreR = atlas.findRegion("bouncyScore");
			Tools.loadArray(atlas, blobBlinkR, "blobBlink");
			Tools.loadArray(atlas, blobR, "blob");
			a.setMusic(manager.get("music/music"+ MUSIC + ".mp3", Music.class));
			loadingAssets = false;
			g.bear.setSize(0.32f);
		}
	}
	@Override
	public void dispose() {
		manager.clear();
	}
	@Override
	public void draw() {
		//Make sure to set the screen's coordinate system to the app camera
		b.setProjectionMatrix(cam.combined);
		b.begin();
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();
		b.draw(a.cloudR, cloudX, 540);
		// Blobs at or below y 131 are drawn before the pet so they appear behind it; the rest are
		// drawn after.
		for (Blob b : blobs) {
			if (b.pos.y <= 131)	b.draw();
		}
		thrust.setPosition(petPos.x - 18, moyY - 30);
		thrust2.setPosition(petPos.x + 18, moyY - 30);
		thrust.draw(b, delta);
		thrust2.draw(b, delta);
		b.draw(jetpackR, petPos.x - a.w(jetpackR) / 2f, petPos.y - 28);
		b.draw(umbrellaPoleR, petPos.x - a.w(umbrellaPoleR) / 2f, petPos.y + 22);
		g.bear.setSize(0.3f);
		g.bear.draw(petPos.x, petPos.y - 22, delta);
		b.draw(umbrellaR, petPos.x - a.w(umbrellaR) / 2f + umbrellaShaker.x, petPos.y + 44 + umbrellaShaker.y);
		for (Blob b : blobs) {
			if (b.pos.y > 131)	b.draw();
		}
		g.renderFlyingCoins();
		drawDefaultUI();
		drawInstructions();
		b.end();
	}
	void drawDefaultUI() {
		// The exit button fades in as the instructions fade out.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, 165);
	}
	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// The scale follows the alpha, so the panel grows and shrinks as it fades, centred at
			// x 245.
			b.draw(instructionsR, 245 - a.w(instructionsR) / 2f, 200, a.w(instructionsR) / 2f, a.h(instructionsR) / 2f, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}
	void drawDebug() {
	}
}
