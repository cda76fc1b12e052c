/*
 * A side-scrolling flying game: holding a touch lifts a plane and releasing lets it sink, while
 * terrain pieces along the top and bottom scroll left and carry coins. load() queues assets, and
 * update() polls the asset manager until they are ready. reset() then builds the terrain, and each
 * later update moves the plane, terrain, coins and background and tests four points on the plane
 * against the terrain. A hit calls gameOver(), which starts a transition whose listener calls
 * reset() for the next round. The inner Terrain pieces share lastChangedTop/lastChangedBottom to
 * chain after one another, and they use coinsToCreate/createCoinsTop, which update() sets, to
 * decide where coins appear.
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
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.ObjectShaker;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class Retry extends AppHandler {
	
	static final int WIDTH = 800;
	static final int HEIGHT = 480;
	static final boolean PORTRAIT = false;
	/**
	 * LOW through HIGH_MID are Terrain type codes, and heights only ever take LOW, LOW_MID or MID.
	 * HIGH and MUSIC share the value 5, and MUSIC only builds the music file path.
	 */
	static final int LOW = 0, LOW_MID = 1, MID = 2, MID_HIGH = 3,
	MID_LOW = 4, HIGH = 5, HIGH_MID = 6,
	MUSIC = 5;
	Random gen = new Random();

	TextureRegion backgroundR, instructionsR, planeR, propellerR;
	TextureRegion[] bottomR = new TextureRegion[5], topR = new TextureRegion[5];
	/**
	 * Positions are in the 800x480 camera space, and the play and close circles respond only while
	 * the instructions are almost fully shown.
	 */
	Circle playCirc = new Circle(478, 65, 60), closeCirc = new Circle(332, 65, 60), exitCirc = new Circle(760, 370, 34);
	/**
	 * These are the x positions of two copies of the background, one screen width apart, that wrap
	 * around to scroll without end.
	 */
	int bk0, bk1 = WIDTH;
	Array<Terrain> terrain = new Array<Terrain>();
	float x,y;
	float delta, propThrottle;
	boolean justTouched, isTouched, instructions;
	float instrAlpha;

	float createCoinsCD;
	int coinsToCreate;
	boolean createCoinsTop, waitingToStart;

	/**
	 * These are four points around the plane's outline, placed by updateCollisionPoints from
	 * planeBounds and rotation and tested against every terrain piece.
	 */
	Circle[] collisionPoint = new Circle[4];
	float rotation, velY;
	Circle planeBounds = new Circle();
	Array<RetryCoin> coins = new Array<RetryCoin>();
	/**
	 * These hold the most recently placed piece on each side; changeType reads its height and
	 * right edge. reset() sets them to null so the first piece starts at x = 0.
	 */
	Terrain lastChangedBottom, lastChangedTop;

	ShapeRenderer debug;
	ObjectShaker shaker;
	AssetManager manager;
	Sound propellerS, crashS;
	long propSound;
	float propRot;
	boolean gameOver;
	OrthographicCamera cam = new OrthographicCamera();
	Transition transition;
	ParticleEffect smoke;
	
	/**
	 * When the game-over transition finishes, the round restarts.
	 */
	TransitionListener listener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};

	public Retry(Game game) {
		super(game);
		
		cam.setToOrtho(false,WIDTH,HEIGHT);
		
		debug = new ShapeRenderer();
		debug.setAutoShapeType(true);
		shaker = new ObjectShaker();
		
		manager = new AssetManager();

		landscape = true;
		
		smoke = new ParticleEffect();
		smoke.load(Gdx.files.internal("particles/planeSmoke"), Gdx.files.internal("particles"));
		// The plane's x never changes; only y moves, while terrain and coins scroll past it.
		planeBounds.x = 150;
		planeBounds.radius = 25;
		
		for (int i = 0; i < 4; i ++) {
			collisionPoint[i] = new Circle();
		}
		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
	}
	
	/**
	 * Alpha moves toward 1 while instructions are on and toward 0 otherwise at 2 per second, so a
	 * full fade takes 0.5 s. The buttons respond only once alpha is at least 0.95.
	 */
	void updateInstructions() {
		float instrAlphSpd = 2;
		if (instructions && instrAlpha < 1) {
			instrAlpha += delta*instrAlphSpd;
			if (instrAlpha > 1) {instrAlpha = 1;}
		}
		if (!instructions && instrAlpha > 0) {
			instrAlpha -= delta*instrAlphSpd;
			if (instrAlpha < 0) {instrAlpha = 0;}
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
		propellerS.stop();
	}

	void reset() {
		lastChangedTop = null;
		lastChangedBottom = null;
		gameOver = false;
		waitingToStart = true;

		smoke.reset();
		propRot = 90;
		coins.clear();
		coinsToCreate = 0;
		createCoinsCD = 0;
		terrain.clear();
		// This builds 20 pieces, 10 on top and 10 on the bottom, each forced to flat LOW (width
		// 100) by start = true. Each one chains after the last on its side, giving x = 0, 100,
		// ..., 900, so each side covers 1000 px.
		for (int i = 0; i < 20; i ++) {
			terrain.add(new Terrain(i < 10,true));
		}
		rotation = 0;
		propThrottle = 1.4f;
		// The plane starts at mid-height, 240, with a small upward speed.
		planeBounds.y = HEIGHT/2;
		velY = 1;
		updateCollisionPoints();
	}

	/**
	 * Each point sits at a fixed angle and distance from the plane centre, turned with the plane.
	 * For example, rotation 0 puts point 0 at (192, y) and point 3 17 px straight below the
	 * centre.
	 */
	private void updateCollisionPoints() {
		collisionPoint[0].setPosition(//cosine = x, sine = y
				planeBounds.x + MathUtils.cosDeg(rotation)*42,
				planeBounds.y + MathUtils.sinDeg(rotation)*42);
		collisionPoint[1].setPosition(
				planeBounds.x + MathUtils.cosDeg(rotation + 85)*34,
				planeBounds.y + MathUtils.sinDeg(rotation + 85)*34);
		collisionPoint[2].setPosition(
				planeBounds.x + MathUtils.cosDeg(rotation - 30)*30,
				planeBounds.y + MathUtils.sinDeg(rotation - 30)*30);
		collisionPoint[3].setPosition(
				planeBounds.x + MathUtils.cosDeg(rotation - 90)*17,
				planeBounds.y + MathUtils.sinDeg(rotation - 90)*17);
	}

	@Override
	public void update(float delta) {
		// delta is kept in a field because RetryCoin.update reads it.
		this.delta = delta;
		
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.xLand;
		y = g.m.yLand;

		if (loadingAssets) {
			updateAssets();
		} else {
			shaker.update(delta);
			transition.update(delta);
			// The first tap after reset starts the run, and the looping sound's id is kept for
			// later pitch changes.
			if (waitingToStart && justTouched && !instructions && !gameOver) {
				waitingToStart = false;
				if (g.soundOn) {
					propSound = propellerS.loop(0.4f);
				}
			}

			if (!gameOver && !instructions && !waitingToStart) {
				// velY is added per frame, not scaled by delta. Holding raises it by 15 per second
				// up to about 4, and releasing lowers it by 7 per second down to about -5. At 60
				// fps, holding adds 0.25 per frame.
				if (isTouched) {
					propThrottle += delta*1.4f;
					propellerS.setPitch(propSound, 1.2f);
					propRot += 2800*delta;
					if (velY < 4) {
						velY += 15*delta;
					}
				} else {
					if (velY > -5) {
						propThrottle -= delta;
						velY -= 7*delta;
						propRot += 1400*delta;
					}
				}
				planeBounds.y += velY;

				// A new batch starts only once the previous one is used up: after a 1.5 to 3 s
				// delay, 3 to 5 coins are queued for one random side. Terrain.changeType places
				// them as pieces are recycled.
				if (coinsToCreate <= 0) {
					createCoinsCD -= delta;
					if (createCoinsCD < 0) {
						coinsToCreate = MathUtils.random(3, 5);
						createCoinsCD = MathUtils.random(1.5f,3f);
						createCoinsTop = MathUtils.randomBoolean();
					}
				}
			}

			if (!gameOver && !waitingToStart) {
				propThrottle = MathUtils.clamp(propThrottle, 1.4f, 2.4f);
				propellerS.setPitch(propSound, propThrottle);
				// The scroll step is rounded to whole pixels, so at 60 fps terrain moves 5 px per
				// frame and the background moves 3 px (155/60 ≈ 2.58).
				int spd = MathUtils.round(300*delta);
				for (Terrain t : terrain) {
					t.update(spd);
				}
				// The tilt follows vertical speed: velY 4 gives 8 degrees and velY -5 gives -10
				// degrees.
				rotation = velY*2;
				// The loop runs backwards so removeIndex does not skip the element after a removed
				// coin.
				for (int i = coins.size -1; i >= 0; i --) {
					RetryCoin c = coins.get(i);
					c.update(spd);
					if (c.collected || c.bounds.x < -100) {
						coins.removeIndex(i);
					}
				}

				if (instructions) {
					propRot += 1400*delta;
				}

				// Smoke is emitted at the nose point, the same offset as collisionPoint[0].
				smoke.setPosition(planeBounds.x + MathUtils.cosDeg(rotation)*42, planeBounds.y + MathUtils.sinDeg(rotation)*42);
				smoke.update(delta);

				spd = MathUtils.round(155*delta);
				bk0 -= spd;
				bk1 -= spd;
				// Once a copy is fully past the left edge (at or below -800), moving it 1600 px
				// right puts it just behind the other copy. The copies start at 0 and 800.
				if (bk0 <= -WIDTH) {
					bk0 += WIDTH*2;
				}
				if (bk1 <= -WIDTH) {
					bk1 += WIDTH*2;
				}

				updateCollisionPoints();
			}

			if (justTouched && exitCirc.contains(x, y) && !instructions) {
				leave();
			}

			updateInstructions();
		}
	}

	@Override
	public void load() {
		// Registers this screen as the current app, uses landscape orientation because PORTRAIT is
		// false, and shows the instructions at full alpha before loading.
		g.app = this;
		g.m.setOrientation(PORTRAIT);
		instrAlpha = 1;
		instructions = true;
		loadAssets();
	}

	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/retry/background.png", Texture.class);
		manager.load("arcade/retry/bottom.png", Texture.class);
		manager.load("arcade/retry/top.png", Texture.class);
		manager.load("arcade/retry/items.atlas", TextureAtlas.class);
		manager.load("arcade/retry/propeller.ogg", Sound.class);
		manager.load("arcade/retry/crash.mp3", Sound.class);
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// manager.update() returns true once every queued asset is loaded; only then are regions
		// taken from them.
		if (manager.update()){
			
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			
			TextureAtlas atlas = manager.get("arcade/retry/items.atlas", TextureAtlas.class);
			instructionsR = atlas.findRegion("instructions");
			planeR = atlas.findRegion("plane");
			propellerR = atlas.findRegion("propeller");
	
			backgroundR = new TextureRegion(manager.get("arcade/retry/background.png", Texture.class), 0, 0, WIDTH, HEIGHT);		
	
			
			Texture bottomT = manager.get("arcade/retry/bottom.png", Texture.class);
			bottomT.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
			// Regions are cut side by side from one sheet with 10 px gaps. The top sheet uses the
			// same layout.
			bottomR[0] = new TextureRegion(bottomT, 0, 0, 100, 70);//flatSmall
			bottomR[1] = new TextureRegion(bottomT, 110, 0, 100, 140);//tall1
			bottomR[2] = new TextureRegion(bottomT, 220, 0, 100, 180);//flatTall
			bottomR[3] = new TextureRegion(bottomT, 330, 0, 200, 140);//wide1
			bottomR[4] = new TextureRegion(bottomT, 540, 0, 200, 180);//wide2
	
			Texture topT = manager.get("arcade/retry/top.png", Texture.class);
			topT.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
			topR[0] = new TextureRegion(topT, 0, 0, 100, 70);//flatSmall
			topR[1] = new TextureRegion(topT, 110, 0, 100, 140);//tall1
			topR[2] = new TextureRegion(topT, 220, 0, 100, 180);//flatTall
			topR[3] = new TextureRegion(topT, 330, 0, 200, 140);//wide1
			topR[4] = new TextureRegion(topT, 540, 0, 200, 180);//wide2
	
			propellerS = manager.get("arcade/retry/propeller.ogg", Sound.class);
			crashS = manager.get("arcade/retry/crash.mp3", Sound.class);
					
			loadingAssets = false;
			g.bear.setSize(0.2f);
			// reset() runs only after the regions exist, because the terrain it builds draws them.
			reset();
		}
	}

	private void gameOver() {
		// Several points or pieces can hit in the same frame; the flag makes sure only the first
		// hit shakes the screen, plays the crash and starts the transition.
		if (!gameOver) {
			gameOver = true;
			shaker.shake(1, 15);
			g.playSound(crashS, 0.7f);
			transition.start(0);
			propellerS.stop();
		}
	}

	@Override
	public void dispose() {
		propellerS.stop();
		manager.clear();
	}

	@Override
	public void draw() {
		if (shaker.active) {
			// The camera is offset by the shaker only while it is active. Re-centring it at
			// 400,240 after world drawing keeps it from staying offset once shaking stops.
			cam.position.set(400 + shaker.x, 240 + shaker.y, 0);
			cam.update();
		}
		
		b.setProjectionMatrix(cam.combined);
		b.begin();
		// Blending is turned off for the background draw and on again before sprites that use
		// alpha.
		b.disableBlending();
		b.draw(backgroundR, bk0, 0);
		b.draw(backgroundR, bk1, 0);
		b.enableBlending();
		
		for (RetryCoin c : coins) {
			c.draw();
		}
		for (Terrain t : terrain) {
			t.draw();
		}

		g.bear.lookAt(x,y);
		g.bear.draw(
				planeBounds.x + MathUtils.cosDeg(rotation + 79)*20, 
				MathUtils.sinDeg(rotation + 79)*20 + (planeBounds.y - 19.9f),
				waitingToStart ? 0 : delta);
		
		g.bear.setRotation(rotation);
		m.drawTexture(planeR, planeBounds.x, planeBounds.y, false, false, 1, rotation);
		// The propeller is drawn 43 px ahead of the centre and scaled on y by sin(propRot). Its
		// height swings between -1 and 1 as propRot grows, which makes it look like it spins.
		b.draw(propellerR, 
				planeBounds.x + MathUtils.cosDeg(rotation - 2)*43 - (a.w(propellerR)/2),
				planeBounds.y + MathUtils.sinDeg(rotation - 2)*43 - (a.h(propellerR)/2),
				a.w(propellerR)/2, a.h(propellerR)/2, 
				a.w(propellerR), a.h(propellerR), 
				1, MathUtils.sinDeg(propRot), rotation);

		smoke.draw(b);
		g.renderFlyingCoins();
		
		cam.position.set(400, 240, 0);
		cam.update();
		drawDefaultUI();
		drawInstructions();
		b.end();

		drawGameOver();
	}

	/**
	 * Flat types are LOW, MID and HIGH (0, 2, 5): they are 100 wide and use rectBounds. The other
	 * types are 200 wide and use polyBounds.
	 */
	boolean flat(int type) {
		return type == 0 || type == 2 || type == 5;
	}

	private void drawGameOver() {
		transition.draw();
		if (gameOver) {
			b.begin();
			a.font.setColor(1,1,1,1);
			a.font.getData().setScale(1f);
			// The text is centred across the full screen width and wrapped onto two lines.
			a.font.draw(b, "Game\n" + "Over", 0, HEIGHT - 200, WIDTH, Align.center, true);
			b.end();
		}
	}

	@SuppressWarnings("unused")
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH,HEIGHT);
		debug.updateMatrices();
		debug.setColor(Color.YELLOW.r, Color.YELLOW.g, Color.YELLOW.b, 0.6f);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		for (int i = 0; i < 4; i++) {
			debug.circle(collisionPoint[i].x, collisionPoint[i].y, 4);
		}
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		for (Terrain t : terrain) {
			if (!flat(t.type)) {

				debug.set(ShapeRenderer.ShapeType.Line);
				debug.polygon(t.polyBounds.getTransformedVertices());
			}
		}
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	void drawDefaultUI() {
		// The exit button fades opposite to the instructions, so it is invisible while they are
		// fully shown.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1, 0);
		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, -124);
	}

	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// The instructions are scaled by instrAlpha as well, so they grow while fading in.
			b.draw(instructionsR, 405 - (a.w(instructionsR)/2), 
					25, 
					a.w(instructionsR)/2, a.h(instructionsR)/2, 
					a.w(instructionsR), a.h(instructionsR), 
					instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}
	
	/**
	 * A coin scrolls with the terrain and is collected when its radius-30 circle overlaps the
	 * plane's radius-25 circle.
	 */
	class RetryCoin {
		Circle bounds = new Circle();
		float coinTime;
		int coinFrame;
		boolean collected;

		RetryCoin(float x, float y) {
			bounds.set(x, y, 30);
		}

		void update(float spd) {
			bounds.x -= spd;
			if (Intersector.overlaps(bounds, planeBounds)) {
				collected = true;
				// Each coin adds 3 to the count and launches 5 flying coin effects from its
				// position.
				g.addCoins(3);
				g.playSound(a.coinS);
				for (int i = 0; i < 5; i ++) {
					g.coinArray.add(new Coin(g,bounds.x,bounds.y,0.8f,true));
				}
			}

			coinTime += delta;
			// The animation steps at 25 frames per second through frames 0 to 19 and loops.
			if (coinTime >= 1/25f) {
				coinTime = 0;
				coinFrame ++;
				if (coinFrame > 19) {
					coinFrame = 0;
				}
			}
		}

		void draw() {
			m.drawTexture(a.coinR[coinFrame], bounds.x, bounds.y, false, false, 1, 0);
		}
	}
	
	/**
	 * A top or bottom block that scrolls left, tests the plane's points against its bounds and,
	 * once off-screen, is rebuilt after the latest piece on its side.
	 */
	class Terrain {
		int type;
		float posX, posY, width;
		int height;
		Polygon polyBounds = new Polygon();
		Rectangle rectBounds = new Rectangle();
		Vector2 coinOffset = new Vector2();
		TextureRegion[] texture;
		boolean top;

		Terrain(boolean newTop, boolean start) {
			top = newTop;
			texture = top ? topR : bottomR;
			changeType(start);
		}

		void changeType(boolean start) {
			float thisH = 0;
			Terrain lastChanged = top ? lastChangedTop : lastChangedBottom;
			if (lastChanged != null) {
				height = lastChanged.height;
			} else {height = 0;}
			// With 30% chance the height moves. From LOW, the piece becomes a rising slope to
			// LOW_MID. From LOW_MID, it becomes a slope up to MID or down to LOW. From MID, it
			// drops to LOW_MID. Otherwise the piece is a flat block: LOW at height LOW, MID at
			// LOW_MID, and HIGH at MID.
			boolean changeHT = MathUtils.randomBoolean(0.3f);
			switch (height) {
			case LOW:
				if (changeHT) {
					type = LOW_MID;
					height = LOW_MID;
				} else {
					type = LOW;
				}
				break;
			case LOW_MID:
				if (changeHT) {
					boolean newMid = MathUtils.randomBoolean();
					type = newMid ? MID_HIGH : MID_LOW;
					height = newMid ? MID : LOW;
				} else {
					type = MID;
				}
				break;
			case MID:	

				if (changeHT) {
					type = HIGH_MID;
					height = LOW_MID;
				} else {
					type = HIGH;
				}
				break;
			}
			// While instructions show, or during the initial build, every piece is flat LOW.
			if (instructions || start) {
				type = LOW;
				height = LOW;
			}

			// thisH is the piece's drawn height. Polygon vertices are local to a 200-wide piece,
			// and top variants are mirrored vertically so the slope faces down. coinOffset gives
			// the coin's x and its distance from the far edge of the piece.
			switch (type) {
			case LOW:
				thisH = 70;
				rectBounds.set(0, 0, 100, thisH);
				coinOffset.set(50, 120);
				break;
			case LOW_MID:
				thisH = 140;
				if (top) {
					polyBounds.setVertices(new float[] {0,70, 200,0, 200,140, 0,140});
				} else {
					polyBounds.setVertices(new float[] {0,0, 200,0, 200,140, 0,70});
				}
				coinOffset.set(100, 155);
				break;
			case MID:
				thisH = 140;
				rectBounds.set(0, 0, 100, thisH);
				coinOffset.set(50, 190);
				break;
			case MID_HIGH:
				thisH = 180;
				if (top) {
					polyBounds.setVertices(new float[] {0,40, 200,0, 200,180, 0,180});
				} else {
					polyBounds.setVertices(new float[] {0,0, 200,0, 200,180, 0,140});
				}
				coinOffset.set(100, 210);
				break;
			case MID_LOW:
				thisH = 140;
				if (top) {
					polyBounds.setVertices(new float[] {0,0, 200,70, 200,140, 0,140});
				} else {
					polyBounds.setVertices(new float[] {0,0, 200,0, 200,70, 0,140});
				}
				coinOffset.set(100, 155);
				break;
			case HIGH:
				thisH = 180;
				rectBounds.set(0, 0, 100, thisH);
				coinOffset.set(50, 230);
				break;
			case HIGH_MID:
				thisH = 180;
				if (top) {
					polyBounds.setVertices(new float[] {0,0, 200,40, 200,180, 0,180});
				} else {
					polyBounds.setVertices(new float[] {0,0, 200,0, 200,140, 0,180});
				}
				coinOffset.set(100, 210);
				break;

			}
			width = flat(type) ? 100 : 200;

			// The piece is placed at the right edge of the previous one on its side, so pieces
			// tile without gaps; for example, previous posX 750 and width 200 give 950.
			posX = lastChanged == null ? 0 : (lastChanged.posX + lastChanged.width);

			posY = top ? HEIGHT - thisH : 0;

			float coinsCloserTerrian = 10;
			if (coinsToCreate > 0) {
				if (createCoinsTop && top) {
					// For a LOW top piece, y = 480 - 120 + 10 = 370, which is 40 px below the
					// block's lower edge at 410. For a LOW bottom piece, y = 120 - 10 = 110, which
					// is 40 px above its top at 70.
					coins.add(new RetryCoin(posX + coinOffset.x, posY + thisH - coinOffset.y + coinsCloserTerrian));
					coinsToCreate --;
				} else if (!createCoinsTop && !top) {
					coins.add(new RetryCoin(posX + coinOffset.x, posY + coinOffset.y - coinsCloserTerrian));
					coinsToCreate --;
				}
			}

			// This piece becomes the one the next recycled piece on the same side chains after.
			if (top) {
				lastChangedTop = this;
			} else {
				lastChangedBottom = this;
			}
		}

		void update(int spd) {
			// A piece is recycled only once it is fully past the left edge, before this frame's
			// move.
			if (posX <= -width) {
				changeType(false);
			}
			posX -= spd;

			rectBounds.x = posX;
			rectBounds.y = posY;
			polyBounds.setPosition(posX, posY);

			// Any of the four points inside the piece ends the game.
			for (int i = 0; i < 4; i ++) {
				if (flat(type)) {
					if (rectBounds.contains(collisionPoint[i].x,collisionPoint[i].y)) {
						gameOver();
					}
				} else {
					if (polyBounds.contains(collisionPoint[i].x,collisionPoint[i].y)) {
						gameOver();
					}
				}
			}
		}

		void draw() {
			switch (type) {
			case LOW:
				b.draw(texture[0], posX, posY);
				break;
			case LOW_MID:
				b.draw(texture[3], posX, posY);
				break;
			case MID:
				b.draw(texture[1], posX, posY);
				break;
			case MID_HIGH:
				b.draw(texture[4], posX, posY);
				break;
			case MID_LOW:
				// MID_LOW and HIGH_MID reuse the wide slope regions with x scale -1 about their
				// centre, mirroring them horizontally so the slope runs the other way.
				b.draw(texture[3], posX,posY, a.w(texture[3])/2,a.h(texture[3])/2, 
						a.w(texture[3]),a.h(texture[3]), -1, 1, 0);
				break;
			case HIGH:
				b.draw(texture[2], posX, posY);
				break;
			case HIGH_MID:
				b.draw(texture[4], posX,posY,a.w(texture[4])/2,a.h(texture[4])/2, 
						a.w(texture[4]),a.h(texture[4]), -1, 1, 0);
				break;
			}
		}

	}
}
