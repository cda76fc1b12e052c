/*
 * A drum-kit screen where tapping one of eight drawn instruments plays its sound and briefly
 * enlarges its sprite. Touches arrive through the GestureDetector's touchDown, which scales them
 * into an 800x480 space, tests them against hand-placed polygons and calls playSound. The
 * touchDown callback sets the per-instrument scale that update decays each frame and draw reads.
 * load installs the detector and mutes music, and leave and dispose detach input and set the music
 * volume back to 0.4.
 */
package com.fenlavex.rooms;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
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
import com.badlogic.gdx.math.Polygon;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.Tools;

public class Drums extends AppHandler{
	/**
	 * These indices address drumPoly and drumScale; they do not match positions in the sound
	 * array, which playSound maps separately.
	 */
	final static int BASS = 0, HIHAT = 1, SNARE = 2,TOM0 = 3,TOM1 = 4,TOM2 = 5, CYMBAL0 = 6, CYMBAL1 = 7;
	
	float x,y,delta;
	
	TextureAtlas atlas;
	
	TextureRegion backgroundR,bassR,hihatR,hihatStandR,snareR;
	TextureRegion[] cymbalR = new TextureRegion[2],cymbalStandR = new TextureRegion[2],tomR = new TextureRegion[3];
	
	Sound[] sound = new Sound[8];
	
	boolean isTouched, justTouched;
	
	/**
	 * One scale per instrument: set to 1.1 on a hit, shrunk back toward 1 in update, and passed to
	 * drawTexture in draw.
	 */
	float[] drumScale = {1f,1f,1f,1f,1f,1f,1f,1f};
	
	/**
	 * Center and radius are in the same 800x480 space as the drum polygons; update hit-tests it
	 * and draw centers the exit button on it.
	 */
	Circle exitCirc = new Circle(752,383,35);
	
	Polygon[] drumPoly = new Polygon[8];

	/**
	 * Screen coordinates are divided by Tools.Sx and Tools.Sy, and y is flipped because screen y
	 * grows downward while the polygons use y upward. Returning false leaves the touch unconsumed.
	 */
	GestureAdapter adapter = new GestureAdapter(){
		@Override
		public boolean touchDown(float screenX,float screenY, int pointer, int button){
			float x = screenX / Tools.Sx;
			float y =(Gdx.graphics.getHeight()-screenY) /Tools.Sy;
			// There is no break, so a point inside two overlapping polygons plays both
			// instruments.
			for(int i = 0; i < drumPoly.length; ++i){
				if(drumPoly[i].contains(x,y)){
					playSound(i);
					drumScale[i] = 1.1f;
				}
			}
			return false;
		}
	};
	
	ShapeRenderer debug = new ShapeRenderer();
	GestureDetector detector = new GestureDetector(adapter);
	
	public Drums(Game game) {
		super(game);
		// Every slot must hold a Polygon before setVertices is called on it below.
		for(int i = 0; i < drumPoly.length; ++i){
			drumPoly[i] = new Polygon();
		}
		// Vertices are flat x,y pairs, so this snare outline has eight corners.
		drumPoly[SNARE].setVertices(new float[]{158,0,283,0,309,22,321,67,290,142,239,164,150,138,120,78});
		drumPoly[BASS].setVertices(new float[]{301,84,352,20,439,17,486,65,498,122,487,172,398,199,311,169,300,114});
		drumPoly[HIHAT].setVertices(new float[]{78,184,175,172,251,207,251,260,168,278,89,247,70,227});
		drumPoly[CYMBAL0].setVertices(new float[]{189,291,262,306,301,349,276,398,178,413,102,372,105,321});
		drumPoly[TOM0].setVertices(new float[]{333,199,393,226,400,251,383,318,351,336,292,322,266,286,284,218});
		drumPoly[TOM1].setVertices(new float[]{451,201,512,208,521,228,539,284,510,322,452,335,415,315,403,244,428,211});
		drumPoly[CYMBAL1].setVertices(new float[]{618,253,708,281,725,339,658,399,575,407,512,369,508,334,541,280,577,263});
		drumPoly[TOM2].setVertices(new float[]{495,0,644,0,705,118,651,182,563,201,514,165,475,43});
	}

	@Override
	public void update(float delta) {
		this.delta = delta;

		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.xLand;
		y = g.m.yLand;
		
		// With delta 0.016, a scale of 1.1 becomes 1.084. After about 0.1 s it would pass below 1,
		// and the clamp holds it at exactly 1.
		for(int i = 0; i < drumPoly.length; ++i){
			if(drumScale[i] > 1){
				drumScale[i] -= delta;
				if(drumScale[i] < 1){
					drumScale[i] = 1;
				}
			}
		}
		
		// The key is acted on only while g.backInputT is below zero, and setting it to 0.5 means a
		// held key will not call leave again until that value is below zero again.
		if(Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0f){
			g.backInputT = 0.5f;
			leave();
		}
		
		// The exit check uses the coordinates copied from g.m above, not the ones computed in the
		// adapter.
		if(justTouched){
			if(exitCirc.contains(x, y)){
				leave();
			}
		}
	}
	
	// Instrument indices do not match the sound file numbering
	private void playSound(int instrument){
		// For example, tapping the hi-hat (index 1) plays sound[7], and tapping TOM2 (index 5)
		// plays sound[2].
		switch(instrument){
		case BASS:
			sound[BASS].play();
			break;
		case HIHAT:
			sound[7].play();
			break;
		case SNARE:
			sound[1].play();
			break;
		case TOM0:
			sound[4].play();
			break;
		case TOM1:
			sound[3].play();
			break;
		case TOM2:
			sound[2].play();
			break;
		case CYMBAL0:
			sound[5].play();
			break;
		case CYMBAL1:
			sound[6].play();
			break;
		}
	}

	@Override
	public void load() {
		g.m.setOrientation(false);
		// g.app is set and assets are loaded before the detector is installed, so a tap cannot
		// reach playSound before the sounds exist.
		g.app = this;
		loadTextures();
		
		Gdx.input.setInputProcessor(detector);
		m.MUSIC_VOLUME = 0f;
	}

	private void loadTextures() {
		atlas = new TextureAtlas(Gdx.files.internal("drums/items.atlas")); 
		for(int i = 0; i < sound.length; ++i){
			// Files are numbered by sound-array slot, drumSound0 to drumSound7, not by instrument
			// index.
			sound[i] = Gdx.audio.newSound(Gdx.files.internal("drums/sounds/drumSound"+ i +".mp3"));
		}

		backgroundR = atlas.findRegion("background");
		bassR = atlas.findRegion("bass");
		hihatR = atlas.findRegion("hihat");
		hihatStandR = atlas.findRegion("hihatStand");
		snareR = atlas.findRegion("snare");
		
		Tools.loadArray(atlas,cymbalR,"cymbal");
		Tools.loadArray(atlas,cymbalStandR,"cymbalStand");
		Tools.loadArray(atlas,tomR,"tom");
	}

	@Override
	public void dispose() {
		// Input is detached before the sounds are freed, so touchDown cannot play a disposed
		// sound.
		Gdx.input.setInputProcessor(null);
		m.MUSIC_VOLUME = 0.4f;
		atlas.dispose();
		for(int i = 0; i < sound.length; ++i){
			sound[i].dispose();
		}
	}

	@Override
	public void leave() {
		// leave only starts the transition, removes input and restores the volume; assets stay
		// loaded until dispose.
		g.appTransition.start(Game.APP_TO_MAIN);
		Gdx.input.setInputProcessor(null);
		m.MUSIC_VOLUME = 0.4f;
	}

	@Override
	public void draw() {
		b.begin();

		// The full-screen background is drawn without blending, and blending is turned back on
		// before the sprites that need transparency.
		b.disableBlending();
		b.draw(backgroundR, 0, 0, 800, 480);
		b.enableBlending();

		// Draw order sets overlap, so the stands are drawn before the cymbals and the hi-hat stand
		// before the hi-hat.
		m.drawTexture(cymbalStandR[0],225,182,false,false,1,0);
		m.drawTexture(cymbalStandR[1],599,200,false,false,1,0);
		
		m.drawTexture(bassR,401,127,false,false,drumScale[BASS],0);
		m.drawTexture(hihatStandR,165,172,false,false,1,0);
		m.drawTexture(hihatR,164,227,false,false,drumScale[HIHAT],0);
		
		m.drawTexture(snareR,220,72,false,false,drumScale[SNARE],0);
		m.drawTexture(tomR[0],333,267,false,false,drumScale[TOM0],0);
		m.drawTexture(tomR[1],471,267,false,false,drumScale[TOM1],0);
		
		m.drawTexture(cymbalR[0],199,352,false,false,drumScale[CYMBAL0],0);
		m.drawTexture(cymbalR[1],617,330,false,false,drumScale[CYMBAL1],0);
		m.drawTexture(tomR[2],590,80,false,false,drumScale[TOM2],0);

		// Subtracting half the region's width and height centers the button on exitCirc.
		b.draw(a.button_exitR, exitCirc.x-a.w(a.button_exitR)/2,exitCirc.y-a.h(a.button_exitR)/2);
		b.end();
	}

	private void drawDebug(){
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0,800,480);
		debug.updateMatrices();
		debug.setColor(Color.RED.r,Color.RED.g,Color.RED.b,0.6f);
		debug.begin(ShapeType.Line);

		for(int i = 0; i < drumPoly.length; ++i){
			if(drumPoly[i].getVertices().length > 2){
				debug.polygon(drumPoly[i].getVertices());
			}
		}
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
}
