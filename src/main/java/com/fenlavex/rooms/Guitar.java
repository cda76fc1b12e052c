/*
 * Runs a landscape guitar screen: load() queues a texture atlas and several sound groups on a
 * private AssetManager, and update() polls it each frame until all are loaded, then stores the
 * regions and sounds and gives input to a gesture detector. Touches or drags over a string's
 * rectangle go to playSound, which picks a sound by horizontal column and sets the string
 * vibrating. Tapping a chord circle plays that chord and schedules each string to start vibrating
 * in turn. update() decays the vibration values, which draw() turns into a sine offset of each
 * string image.
 */
package com.fenlavex.rooms;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.input.GestureDetector.GestureAdapter;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.Tools;

public class Guitar extends AppHandler{
	public Guitar(Game game){ super(game); landscape = true; debug = new ShapeRenderer(); detector = new GestureDetector(adapter);
	// Chord circles sit at x = 80, 220, 360, 500, 640 on y = 385 with radius 26.
	for(int i=0;i<chordCirc.length;i++) chordCirc[i] = new Circle(80+i*140, 385, 26);
	// String 0's hit box starts at y = 295 and each next one is 55 lower, down to 20 for string 5;
	// the 714 width ends left of the exit circle, whose left edge is 763 - 40 = 723.
	for(int i=0;i<stringRect.length;i++) stringRect[i] = new Rectangle(0, 395-100-i*55, 714, 45); }
	
	TextureRegion[] stringR = new TextureRegion[6], chordR = new TextureRegion[5];
	/**
	 * Each array's length sets how many files loadSound and getSound expect, named with suffixes 0
	 * to length - 1.
	 */
	Sound[] stringS = new Sound[6], chordS = new Sound[5], amS = new Sound[3], dS = new Sound[3], emS = new Sound[2], gS = new Sound[3], cS = new Sound[3];
	TextureRegion backgroundR;
	
	@Override
	public void load(){
		g.m.setOrientation(false);
		g.app = this;
		// Music is muted while this screen is open; dispose() and leave() set it back to 0.4.
		m.MUSIC_VOLUME = 0;
		loadAssets();
	}
	
	AssetManager manager = new AssetManager();
	private void loadAssets(){
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);

		manager.load("guitar/items.atlas", TextureAtlas.class);
		loadSound(stringS, "string");
		loadSound(chordS, "chord");
		loadSound(amS, "am");
		loadSound(dS, "d");
		loadSound(emS, "em");
		loadSound(gS, "g");
		loadSound(cS, "c");
	}
	
	private void updateAssets(){
		loadingProgress = manager.getProgress();
		// manager.update() returns true only once every queued asset is loaded, so no get() runs
		// before that.
		if (manager.update()){
			TextureAtlas atlas = manager.get("guitar/items.atlas", TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			for(int i=0;i<6;i++) stringR[i] = atlas.findRegion("string"+i);
			for(int i=0;i<5;i++) chordR[i] = atlas.findRegion("chord"+i);
			getSound(stringS, "string");
			getSound(chordS, "chord");
			getSound(amS, "am");
			getSound(dS, "d");
			getSound(emS, "em");
			getSound(gS, "g");
			getSound(cS, "c");
			
			loadingAssets = false;
			// The detector is installed only after the sounds are assigned, so playSound never
			// reaches an empty sound slot.
			Gdx.input.setInputProcessor(detector);
		}
	}
	
	void loadSound(Sound[] sound, String string){
		for(int i=0;i<sound.length;i++) manager.load("guitar/sounds/"+string+i+".mp3", Sound.class);		
	}
	void getSound(Sound[] sound, String string) {
		for(int i=0;i<sound.length;i++) sound[i] = manager.get("guitar/sounds/"+string+i+".mp3", Sound.class);		
	}
	
	@Override
	public void dispose(){
		Gdx.input.setInputProcessor(null);
		m.MUSIC_VOLUME = 0.4f;
		manager.clear();
	}
	
	Circle[] chordCirc = new Circle[5];
	Circle exitCirc = new Circle(763,385,40);
	
	boolean isTouched, justTouched;
	float x, y, delta;
	
	@Override
	public void update(float delta) {
		this.delta = delta;
		
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.xLand;
		y = g.m.yLand;

		if (loadingAssets){
			updateAssets();
		} else {
			// Lifting the finger clears every stringPlayed flag, so the next touch can sound those
			// strings again.
			if(!isTouched) for(int i=0;i<6;i++) stringPlayed[i] = false;
			for(int i=0;i<6;i++){
				// chordT is a per-string countdown; when it runs out the string gets amplitude 4,
				// so after a chord tap string 0 starts at 0.1 s and string 5 at 0.35 s, a strum.
				if(chordT[i]>0){
					chordT[i] -= delta;
					if(chordT[i]<=0){
						chordT[i]=0;
						stringVibration[i] = 4;
					}
				}
				// The phase advances 860 degrees per second per unit of amplitude, so a string
				// swings more slowly as it dies down.
				stringDeg[i] += 860*delta*stringVibration[i];
				if(stringVibration[i]>0){
					// Amplitude falls 1.8 per second, so a value of 4 reaches zero after about 2.2
					// seconds.
					stringVibration[i] -= 1.8f*delta;
					if(stringVibration[i] < 0) stringVibration[i]  = 0;
				}
			}
			if (Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0) {
				g.backInputT = 0.5f;
				leave();
			}

			if (justTouched){ 
				if(exitCirc.contains(x, y)) leave();
				for(int i=0;i<chordCirc.length;i++) if(chordCirc[i].contains(x, y)){
					chordS[i].play();
					for(int j=0;j<6;j++) chordT[j] = 0.1f+0.05f*j;
					// Returning skips the rest of update once a chord has been handled for this
					// touch.
					return;
				}
			}
		}
	}
	
	@Override
	public void leave(){
		g.appTransition.start(Game.APP_TO_MAIN);
		Gdx.input.setInputProcessor(null);
		m.MUSIC_VOLUME = 0.4f;
	}
	
	float[] stringDeg = new float[6];
	float[] chordT = new float[6];
	float[] stringVibration = new float[6];
	@Override
	public void draw() {
		b.begin();
			b.disableBlending();
				b.draw(backgroundR, 0, 0, 800, 480);
			b.enableBlending();
			
			for(int i=0;i<5;i++) m.drawTexture(chordR[i], chordCirc[i].x, chordCirc[i].y, false, false, 1, 0);
			// Strings are drawn 55 units apart from y = 320, offset by amplitude times the sine of
			// the phase, halved for strings 3 to 5.
			for(int i=0;i<6;i++) m.drawTexture(stringR[i], 400, 320-i*55+(i>2?0.5f:1)*(stringVibration[i]*MathUtils.sinDeg(stringDeg[i])), false, false, 1, 0);
			b.draw(a.button_exitR, exitCirc.x-a.w(a.button_exitR)/2, exitCirc.y-a.h(a.button_exitR)/2);
		b.end();
	}

	ShapeRenderer debug;
	Rectangle[] stringRect = new Rectangle[6];
	/**
	 * Fills each string's hit rectangle in semi-transparent red over the 800 by 480 view.
	 */
	private void drawDebug(){
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
		debug.begin(ShapeType.Filled);
		for(int i=0;i<stringRect.length;i++) debug.rect(stringRect[i].x, stringRect[i].y, stringRect[i].width, stringRect[i].height);
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	
	
	GestureDetector detector;
	GestureAdapter adapter = new GestureDetector.GestureAdapter(){
		@Override
		public boolean touchDown(float screenX, float screenY, int pointer, int button)
		{
			// Screen coordinates are scaled by Tools.Sx and Tools.Sy, and y is flipped so it grows
			// upward like the rectangles.
			float x = screenX/Tools.Sx;
			float y = (Gdx.graphics.getHeight()-screenY)/Tools.Sy;
			for(int i=0;i<stringRect.length;i++) {
				if(stringRect[i].contains(x, y) && !stringPlayed[i]) playSound(i, x);
			}
			return false;
		}

		@Override
		public boolean pan(float screenX, float screenY, float deltaX, float deltaY)
		{
			// Dragging runs the same test, so sweeping across the strings plays each one once per
			// press.
			float x = screenX/Tools.Sx;
			float y = (Gdx.graphics.getHeight()-screenY)/Tools.Sy;
			for(int i=0;i<stringRect.length;i++) {
				if(stringRect[i].contains(x, y) && !stringPlayed[i]) playSound(i, x);
			}
			return false;
		}
	};
	
	boolean[] stringPlayed = new boolean[6];
	/**
	 * Each list names the strings that use that group's sound; the string's position in the list
	 * picks the file, so string 3 in amSpecial gives amS[1].
	 */
	static final int[] emSpecial = {1, 2};
	static final int[] amSpecial = {2, 3, 4};
	static final int[] dSpecial =  {3, 4, 5};
	static final int[] gSpecial =  {0, 1, 5};
	static final int[] cSpecial =  {1, 2, 4};
	
	// the chord column is picked from the gesture's x
	private void playSound(int i, float x){
		// Columns are 143 units wide, so x=300 gives column 2 (the d group). Columns 5 and up, and
		// negative x, fall to default and set the string vibrating with no sound.
		int column = MathUtils.floor(x/143);
		// The flag is set before the switch, so even a column with no sound blocks a retrigger
		// until release.
		stringPlayed[i] = true;
		stringVibration[i] = 4;
		int spec;
		switch(column){
		default: break;
		case 0: spec = Tools.getPositionInArray(emSpecial, i); if(spec != -1) emS[spec].play(); else stringS[i].play(); break;
		case 1: spec = Tools.getPositionInArray(amSpecial, i); if(spec != -1) amS[spec].play(); else stringS[i].play(); break;
		case 2: spec = Tools.getPositionInArray(dSpecial, i); if(spec != -1) dS[spec].play(); else stringS[i].play(); break;
		case 3: spec = Tools.getPositionInArray(gSpecial, i); if(spec != -1) gS[spec].play(); else stringS[i].play(); break;
		case 4: spec = Tools.getPositionInArray(cSpecial, i); if(spec != -1) cS[spec].play(); else stringS[i].play(); break;
		}
	}
}
