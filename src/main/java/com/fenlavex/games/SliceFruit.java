/*
 * A fruit-slicing arcade mini-game. load() sets up the instructions panel, resets the round and
 * queues assets; update() then polls the asset manager until loading finishes. After that, each
 * update reads the pointer from g.m, spawns flying fruit on a random cooldown, cuts fruit the
 * pointer sweeps through fast enough, and scores hits and combos. draw() renders the background,
 * counters, fruit, pieces, swipe trail, red flash and instructions. Fruit and Splash read the
 * outer delta and gen fields, so they move with the frame time that update last stored.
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
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.Tools;

import java.util.Random;

import mdesl.swipe.SwipeHandler;
import mdesl.swipe.SwipeTriStrip;

public class SliceFruit extends AppHandler {
	
	static final int MUSIC = 4;
	/**
	 * Applied per update as GRAVITY*delta*60, so at delta 1/60 vel.y drops 9 units/s each frame,
	 * about 540 units/s².
	 */
	protected static final float GRAVITY = 9f;
	
	//arcade mechanics
	float spawnFruitCD;
	boolean instructions;
	/**
	 * Opacity of the instructions panel, eased toward 1 or 0 according to instructions.
	 */
	float instrAlpha;
	/**
	 * Stored by update so draw() and the inner classes use the same frame time.
	 */
	float delta;
	Random gen;
	float x, y;
	Circle playCirc, exitCirc, closeCirc;
	TextureRegion backgroundR, instructionsR;
	Sound[] sliceS; Sound sliceStoneS;
	boolean isTouched, justTouched;
	Array<Fruit> fruits; Array<Splash> splash;
	TextureRegion[]  fruitR, fruit0SplashR, fruit1SplashR, fruit2SplashR,
											fruit3SplashR, fruit4SplashR, fruitTopR, fruitBottomR;
	/**
	 * Indexed [type][variant]; rows are filled with the five fruitNSplashR arrays once assets
	 * load.
	 */
	TextureRegion[][] fruitSplashR;
	/**
	 * Seconds the combo text stays up; alpha is clamped to 1, so it shows fully until the last
	 * second.
	 */
	float comboT; String comboString;
	
	//game mechanics
	int combo, score, fruit, record;
	float redOverlayT;
	Vector2 loc, prevLoc;
	/**
	 * swipeDelta is pointer travel since the previous update in camera units.
	 */
	float swipeDelta, swipeAlpha;
	/**
	 * True while the pointer moves more than 10 units per update.
	 */
	boolean recordingCombo, displayCountDown;
	
	AssetManager manager;
	OrthographicCamera cam;
	SwipeTriStrip tris;
	SwipeHandler swipe;
	Texture tex;
	
	public SliceFruit(Game game) {
		super(game);
		gen = new Random();
		playCirc = new Circle(163+149, 185+60, 60);
		closeCirc = new Circle(111+57, 185+60, 60);
		exitCirc = new Circle(443, 632, 34);
		sliceS = new Sound[4];
		fruitR = new TextureRegion[5];
		fruit0SplashR = new TextureRegion[3];
		fruit1SplashR = new TextureRegion[3];
		fruit2SplashR = new TextureRegion[3];
		fruit3SplashR = new TextureRegion[3];
		fruit4SplashR = new TextureRegion[3];
		fruitTopR = new TextureRegion[4];
		fruitBottomR = new TextureRegion[4];
		fruitSplashR = new TextureRegion[5][3];
		fruits = new Array<Fruit>();
		splash = new Array<Splash>();
		
		loc = new Vector2();
		prevLoc = new Vector2();
		
		manager = new AssetManager();
		cam = new OrthographicCamera();
		// Fixed 480x800 view with y up; every coordinate in this class is in this space.
		cam.setToOrtho(false, 480, 800);
		tris = new SwipeTriStrip();
		swipe = new SwipeHandler(10);
		swipe.minDistance = 10;
		swipe.initialDistance = 10;
		tex = new Texture("data/gradient.png");
		tex.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		// Same key is written when a stone ends a round with a higher score.
		record = game.prefs.getInteger("fruitRecord");
	}
	
	/**
	 * At 2 units/s a fade takes 0.5 s (delta 0.016 adds 0.032 per frame), and the buttons respond
	 * only once the panel is at least 95% opaque.
	 */
	void updateInstructions() {
		//update alpha
		float instrAlphSpd = 2;
		if(instructions && instrAlpha < 1) {
			instrAlpha += delta*instrAlphSpd;
			if(instrAlpha > 1) instrAlpha = 1;
		}
		if(!instructions && instrAlpha > 0) {
			instrAlpha -= delta*instrAlphSpd;
			if(instrAlpha < 0) instrAlpha = 0;
		}
		
		//check if button is clicked
		if(justTouched && instrAlpha >= .95f)
			if(playCirc.contains(x, y)) { instructions = false; }
			else if(closeCirc.contains(x, y)) { leave(); }
	}
	
	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
		Gdx.input.setInputProcessor(null);
	}
	
	/**
	 * The countdown shows only when timeToStart > 1, so load's reset(1) starts silently while
	 * reset(3) after a stone shows 3, 2, 1.
	 */
	void reset(int timeToStart) {
		fruit = 0;
		fruits.clear();
		splash.clear();
		score = 0;
		comboT = 0;
		combo = 0;
		loc.set(0, 0); prevLoc.set(0, 0);
		spawnFruitCD = timeToStart;
		displayCountDown = (timeToStart > 1);
	}
	
	@Override
	public void update(float delta) {
		this.delta = delta;
		x = g.m.x;
		y = g.m.y;
		justTouched = g.m.justTouched;
		isTouched = g.m.isTouched;
		
		if(!loadingAssets) {
			loc.set(x, y);
			// Distance is taken before prevLoc is overwritten; otherwise it would always be zero.
			swipeDelta = loc.dst(prevLoc);
			prevLoc.set(x, y);
			g.bear.lookAt(x, y);
			
			//spawn fruit
			if(spawnFruitCD >= 0 && fruit < 7 && !instructions) {
				spawnFruitCD -= delta;
				if(spawnFruitCD < 0) {
					displayCountDown = false;
					spawnFruit();
				}
			}
			
			//detect a swipe to record the combo
			if(swipeDelta > 10 && !recordingCombo) { recordingCombo = true; combo = 0; }
			// Left to go negative; draw() only tests for > 0.
			redOverlayT -= delta;
			if(recordingCombo && swipeDelta < 10) {
				recordingCombo = false;
				if(combo > 1) {
					score += combo;
					comboT = 1.5f;
					comboString = combo + "x Combo!";
				}
			}
			
			//update fruit
			for(int i = fruits.size-1; i >= 0; i--) {
				Fruit f = fruits.get(i);
				f.update();
				
				//has the fruit been cut?
				if(f.active && f.bounds.contains(x, y) && isTouched && swipeDelta > 15) {
					
					// Type 4 is the stone: it saves the record and restarts the round. The loop
					// must break because reset() cleared fruits, leaving i invalid.
					if(f.type == 4) { //end game
						if(score > record) {
							record = score;
							g.prefs.putInteger("fruitRecord", record);
						}
						reset(3);
						redOverlayT = 0.8f;
						g.playSound(sliceStoneS, 1);
						spawnSplash(f.pos.x, f.pos.y, f.type);
						break;
					}
					
					combo ++;
					score ++;
					g.addCoins(1);
					spawnSplash(f.pos.x, f.pos.y, f.type);
					spawnHalves(f);
					f.active = false;
					g.playSound(sliceS[gen.nextInt(sliceS.length)], 1);
				}
				//remove
				if(!f.active) {
					fruits.removeIndex(i);
					fruit --;
				}
			}
			
			//update splash
			for(int i = splash.size-1; i >= 0; i--) {
				Splash s = splash.get(i);
				s.update();
				if(!s.active) splash.removeIndex(i);
			}
			
			// Exit is ignored while the instructions are shown.
			if(justTouched && exitCirc.contains(x, y) && !instructions) { leave(); }
			updateInstructions();
			
		} else updateAssets();
	}
	
	/**
	 * Places the two halves 25 units apart along the fruit's rotation; at rotation 0 the top half
	 * sits at x+25 and the bottom at x-25.
	 */
	void spawnHalves(Fruit f) {
		float dst = 25;
		splash.add(new Splash(f.pos.x + MathUtils.cosDeg(f.rotation)*dst, f.pos.y + MathUtils.sinDeg(f.rotation)*dst, f.type, f.rotation, true));
		splash.add(new Splash(f.pos.x + MathUtils.cosDeg(f.rotation + 180)*dst, f.pos.y + MathUtils.sinDeg(f.rotation + 180)*dst, f.type, f.rotation, false));
	}
	
	void spawnFruit() {
		// Next gap is uniform in 0 to 0.8 s.
		spawnFruitCD = .8f * gen.nextFloat();
		fruits.add(new Fruit());
		fruit ++;
	}
	
	@Override
	public void load() {
		g.app = this;
		instrAlpha = 1;
		instructions = true;
		reset(1);
		loadAssets();
		// Swipe input feeds the SwipeHandler that renderSwipe draws from.
		Gdx.input.setInputProcessor(swipe);
	}
	
	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		
		manager.load("arcade/sliceFruit/items.atlas", TextureAtlas.class);
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load("arcade/sliceFruit/sliceStone.mp3",Sound.class);
		for(int i = 0; i < 4; i++) {
			manager.load("arcade/sliceFruit/slice"+i+".mp3", Sound.class);
		}
	}
	
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// update() returns true only once every queued asset is loaded; until then the regions and
		// sounds stay null and game logic is skipped.
		if(manager.update()) {
			TextureAtlas atlas = manager.get("arcade/sliceFruit/items.atlas", TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			Tools.loadArray(atlas, fruitR, "fruit");
			Tools.loadArray(atlas, fruit0SplashR, "fruit0_splash");
			Tools.loadArray(atlas, fruit1SplashR, "fruit1_splash");
			Tools.loadArray(atlas, fruit2SplashR, "fruit2_splash");
			Tools.loadArray(atlas, fruit3SplashR, "fruit3_splash");
			Tools.loadArray(atlas, fruit4SplashR, "fruit4_splash");
			Tools.loadArray(atlas, fruitTopR, "fruitTop");
			Tools.loadArray(atlas, fruitBottomR, "fruitBottom");
			
			fruitSplashR[0] = fruit0SplashR; fruitSplashR[1] = fruit1SplashR;
			fruitSplashR[2] = fruit2SplashR; fruitSplashR[3] = fruit3SplashR;
			fruitSplashR[4] = fruit4SplashR;
			
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			
			sliceStoneS = manager.get("arcade/sliceFruit/sliceStone.mp3",Sound.class);
			for(int i = 0; i < 4; i++) {
				sliceS[i] = manager.get("arcade/sliceFruit/slice"+i+".mp3", Sound.class);
			}
			
			loadingAssets = false;
		}
	}

	@Override
	public void draw() {
		cam.update();
		b.setProjectionMatrix(cam.combined);
		b.begin();
		
		// Background is drawn with blending off, so its alpha is ignored.
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();
		
		a.font.getData().setScale(.5f);
		a.font.setColor(1, 1, 1, 1);
		a.font.draw(b, Integer.toString(record), 83-10, 552+10);
		a.font.draw(b, Integer.toString(score), 83-10, 602+10);
		
		if(displayCountDown) {
			a.font.getData().setScale(.8f);
			float alp = spawnFruitCD;
			if(alp > 1) alp = 1;
			a.font.setColor(1, 1, 1, alp);
			// Shows the ceiling of the remaining time, e.g. 2.3 s shows "3", fading out during the
			// last second.
			a.font.draw(b, Integer.toString(MathUtils.ceil(spawnFruitCD)), 0, 400, 480, Align.center, true);
		}
		
		if(comboT > 0) {
			// Decremented once per draw using the last stored delta.
			comboT -= delta;
			float al = MathUtils.clamp(comboT, 0, 1);
			a.font.getData().setScale(.8f);
			a.font.setColor(1, 1, 1, al);
			a.font.draw(b, comboString, 0, 400, 480, Align.center, true);
		}
		
		for(Fruit f : fruits) f.draw();
		for(Splash s : splash) s.draw();
		
		// Batch is ended around the swipe because the tri strip issues its own GL draw.
		b.end();
		if(!instructions) renderSwipe();
		
		b.begin();
		if(redOverlayT > 0) {
			b.setColor(Color.RED.r, Color.RED.g, Color.RED.b, redOverlayT);
			b.draw(a.whiteR, 0, 0, 480, 800);
			b.setColor(1, 1, 1, 1);
		}
		
		drawDefaultUI();
		drawInstructions();
		b.end();
	}
	
	void renderSwipe() {
		Gdx.gl.glEnable(GL20.GL_BLEND); 
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA); 
		tex.bind();
		
		tris.thickness = 30;
		
		// note that the path only contains x/y positions,
		// and these x/y positions will not transform!
		// you can apply a transformation to the output by
		// passing the matrix to update() after the path.
		tris.update(swipe.path());
		
		// Trail is fully opaque during a fast pressed swipe, then fades over one second.
		if(swipeDelta > 15 && Gdx.input.isTouched())
			swipeAlpha = 1;
		else if (swipeAlpha > 0) {
			swipeAlpha -= delta;
			if (swipeAlpha < 0) swipeAlpha = 0;
		}
		
		tris.color.a = swipeAlpha;
		tris.draw(cam);
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	
	void drawDefaultUI() {
		// Exit button fades in as the instructions fade out.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
		
		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, 170-5);
	}

	/**
	 * Launched from below the screen (y -130, x 90 to 390) upward at 580 to 920 units/s, drifting
	 * 20 to 90 units/s left or right. About 10% of spawns become the stone, type 4.
	 */
	class Fruit {
		Circle bounds; Vector2 pos, vel;
		int type; TextureRegion texture;
		boolean active;
		private float rotation, rotationVel;
		boolean clockwise;
		
		Fruit() {
			bounds = new Circle();
			pos = new Vector2();
			vel = new Vector2();
			type = gen.nextInt(4);
			if(gen.nextFloat() < .10f) //stone
				type = 4;
			this.texture = fruitR[type];
			active = true;
			pos.set(gen.nextFloat()*300 + 90, -130);
			// Hit circle radius is half the texture width, kept centred on pos in update.
			bounds.set(pos.x, pos.y, a.w(texture)/2);
			
			vel.x = gen.nextFloat()*70 + 20;
			if(gen.nextInt(2) == 0) vel.x *= -1;
			vel.y = gen.nextFloat()*340 + 580;
			
			if(gen.nextInt(2) == 0) clockwise = true;
			rotationVel = gen.nextFloat()*30 + 20;
		}
		
		public void update() {
			vel.y -= GRAVITY * delta * 60;
			
			// Checked before moving, so removal happens one frame after it falls below -140.
			if(pos.y < -140) active = false;
			
			if(clockwise) rotation += delta * rotationVel;
			else rotation -= delta * rotationVel;
			pos.x += vel.x * delta;
			pos.y += vel.y * delta;
			bounds.set(pos.x, pos.y, a.w(texture)/2);
		}
		
		public void draw() {
			b.draw(texture, pos.x - a.w(texture)/2, pos.y - a.h(texture)/2, a.w(texture)/2, a.h(texture)/2, a.w(texture), a.h(texture), 1, 1, rotation);
		}
	}
	
	/**
	 * Passes rotation -1 so each of the ten pieces uses a splash frame instead of a fruit half.
	 */
	void spawnSplash(float x, float y, int type) {
		for(int i = 0; i < 10; i++)
			splash.add(new Splash(x,y, type, -1, false));
	}
	
	class Splash {
		boolean active;
		Vector2 pos, vel;
		TextureRegion texture;
		private float rotation, rotationVel;
		boolean clockwise;
		
		Splash(float x, float y, int type, float rotation, boolean topHalf) {
			pos = new Vector2();
			vel = new Vector2();
			// -1 selects a random one of three splash frames; any other value selects a top or
			// bottom half that keeps the fruit's angle.
			if(rotation == -1) {
				texture = fruitSplashR[type][gen.nextInt(3)];
			} else {
				if(topHalf)
					texture = fruitTopR[type];
				else
					texture = fruitBottomR[type];
				this.rotation = rotation;
			}
			active = true;
			pos.set(x, y);
			vel.x = gen.nextFloat()*170 + 60;
			if(gen.nextInt(2) == 0) vel.x *= -1;
			vel.y = gen.nextFloat()*180 + 120;
			
			if(gen.nextInt(2) == 0) clockwise = true;
			rotationVel = gen.nextFloat()*30 + 20;
		}
		
		public void update() {
			vel.y -= GRAVITY * delta * 60;
			
			if(pos.y < -140) active = false;
			
			if(clockwise) rotation += delta * rotationVel;
			else rotation -= delta * rotationVel;
			pos.x += vel.x * delta;
			pos.y += vel.y * delta;
		}
		
		public void draw() {
			b.draw(texture, pos.x - a.w(texture)/2, pos.y - a.h(texture)/2, a.w(texture)/2, a.h(texture)/2, a.w(texture), a.h(texture), 1, 1, rotation);
		}
	}
	
	void drawInstructions() {
		if(instrAlpha == 0) return;
		b.setColor(1, 1, 1, instrAlpha);
        // The panel is scaled by instrAlpha, so it shrinks as it fades, centred on x 245 about its
        // own middle.
        b.draw(instructionsR, (245 - a.w(instructionsR)/2), 200, a.w(instructionsR)/2, a.h(instructionsR)/2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
		b.setColor(1, 1, 1, 1);
	}

	@Override
	public void dispose() {
		Gdx.input.setInputProcessor(null);
		// Clearing the manager unloads the atlas, music and sounds it loaded.
		manager.clear();
	}
}
