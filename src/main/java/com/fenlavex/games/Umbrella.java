/*
 * A portrait arcade mini-game in which the player holds a touch to drop a bear hanging from an
 * umbrella through pairs of swinging pipes that rise toward it. Each frame, update reads input,
 * finishes asset loading, fades the instructions, then moves pipes, awards coins and tests
 * collisions. Each frame, draw renders the scene in layers and recomputes the umbrella and bear
 * hitboxes, which the next update tests. A crash starts a transition whose listener calls reset
 * once it completes.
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
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class Umbrella extends AppHandler{
	// Handlers
	OrthographicCamera cam;
	ShapeRenderer debug;
	AssetManager manager;
	CoinManager coinManager;
	Transition transition;
	
	// Setup these two stats
	static final int HEIGHT = 800, WIDTH = 480;
	
	// Constants
	static final String folder="umbrella";
	/**
	 * Inserted into the music file path, so it selects which track loadAssets queues and
	 * updateAssets later fetches.
	 */
	static final int MUSIC=20;
	
	// Assets
	TextureRegion backgroundR, instructionsR;
	TextureRegion pipeR, umbrellaR, cloudR, umbrellaOpenR;
	TextureRegion[] dropR=new TextureRegion[2];
	Sound sound;
	
	// Game stats
	float x, y, instrAlpha, delta, swayDeg; 
	/**
	 * dropping mirrors isTouched while play is active; draw reads it to choose the closed or open
	 * umbrella and its hitboxes.
	 */
	boolean isTouched,justTouched, instructions, gameOver, dropping;
	int score;
	
	// Game variables
	Circle playCirc;
	Circle closeCirc;
	Circle exitCirc;
	
	/**
	 * These are filled in draw and tested in update, so collisions always use the positions from
	 * the previous frame.
	 */
	Rectangle umbrellaRect = new Rectangle();
	Rectangle umbrellaTopRect = new Rectangle();
	Rectangle bounds = new Rectangle();
	Array<Pipe> pipes = new Array<Pipe>();
	

	
	// Rain
	int MAX_RAIN = 30;
	/**
	 * Parallel arrays indexed by drop: position plus which of the two drop regions to draw.
	 */
	private float[] rainX=new float[MAX_RAIN];
	private float[] rainY=new float[MAX_RAIN];
	private int[] rainType=new int[MAX_RAIN];
	
	/**
	 * Parallel per-cloud arrays; all three start off-screen at x -200 and are re-randomised when
	 * they leave the view.
	 */
	private float[] cloudsY={600,400,500};
	private float[] cloudsX={-200,-200,-200};
	private float[] cloudsSpeed={3,5,10};
	private float[] cloudsSize={.5f,.8f,1f};
	
	/**
	 * Pixels per second that every pipe rises, standing in for the bear's fall: 600 while held, 80
	 * while released.
	 */
	float fallSpeed;

	Random gen = new Random();
	
	public Umbrella(Game game) {
		super(game);
		
		// Setup variables
		playCirc = new Circle(312,245,60);
		closeCirc = new Circle(168,245,60);
		exitCirc = new Circle(443,660,34);
		
		// Setup stuff
		cam = new OrthographicCamera();
		cam.setToOrtho(false, WIDTH, HEIGHT);
		debug = new ShapeRenderer();
		
		// Setup managers
		manager = new AssetManager();
		coinManager = new CoinManager(game);
		
		// Setup transition
		transition = new Transition(game);
		transition.setSpeed(.7f);
		transition.setBlackoutDuration(.6f);
		transition.setListener(listener);
		
		// Setup rain
		for(int i=0; i<MAX_RAIN; i++){
			// Initial x spans 0 to 580, wider than the 480 view, because drops drift left as they
			// fall.
			rainY[i]=gen.nextFloat()*HEIGHT;
			rainX[i]=gen.nextFloat()*580;
			rainType[i]=gen.nextInt(2);
		}
	}
	
	@Override
	public void update(float delta) {
		this.delta = delta;
		// Setup standard variables
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;
		
		// Setup variables
		exitCirc.y=HEIGHT-35;
		
		// While assets are loading nothing else in the game advances.
		if(loadingAssets) {
			updateAssets();
		}else {
			
			transition.update(delta);

			// Press exit button
			if(justTouched && exitCirc.contains(x, y) && !instructions){
				leave();
			}
			
			updateInstructions();

			if(!instructions && !gameOver){
				dropping=isTouched;
				coinManager.update(delta);
		        if(dropping){
		        	fallSpeed=600;
		        }else{
		        	fallSpeed=80;
		        }
		        
		        // Sway only accumulates while floating; at 150 degrees per second one full swing
		        // of cos takes 2.4 seconds.
		        if(!dropping)
					swayDeg+=150*delta;
		        
				// Iterates backwards so removeIndex does not shift pipes that have not yet been
				// visited.
				for(int i=pipes.size-1; i>=0; i--){
					Pipe p = pipes.get(i);
					p.update(fallSpeed);
					// Only the right pipe of a pair starts valuable, so each pair pays 10 coins
					// once, after it rises past y 627 beside the bear.
					if(p.posY>627 && p.valuable){
						g.addCoins(10);
						g.playSound(a.coinS);
						coinManager.addCoins(10, WIDTH/2, p.posY+p.pipeBound.height/2);
						p.valuable=false;
					}
					// The next pair appears only when the current right pipe passes mid-screen (y
					// 400), keeping pairs spaced apart.
					if(p.posY>HEIGHT/2 && p.canSpawnPipe){
						spawnPipe();
						p.canSpawnPipe=false;
					}

					// Check collisions
					if(Intersector.overlaps(bounds, p.pipeBound) ||
							Intersector.overlaps(umbrellaRect, p.pipeBound) || 
							Intersector.overlaps(umbrellaTopRect, p.pipeBound)){
						gameOver();
					}
					if(p.posY>HEIGHT+5){
						pipes.removeIndex(i);
					}
				}
			}
		}

	}
	
	void spawnPipe(){
		float pipeX = WIDTH/2-100;
		// Setup pipe variation
		float openSpeed = 140+gen.nextFloat()*120;
		// Both pipes share one random start angle and swing speed (140 to 260 degrees per second),
		// so the gap opens and closes symmetrically.
		float pipeDeg = gen.nextFloat()*360;
		pipes.add(new Pipe(pipeX, false, pipeDeg, openSpeed));
		pipes.add(new Pipe(pipeX+200, true, pipeDeg, openSpeed));
	}
	
	public void drawClouds(){
		for(int i=0; i<3; i++){
			cloudsX[i]+=cloudsSpeed[i]*delta;
			cloudsY[i]+=cloudsSpeed[i]*delta/2;
			// Clouds move up at half their rightward speed; on leaving the view they respawn just
			// off the left edge at a new height, size 0.3 to 0.7 and speed 2 to 10.
			if(cloudsX[i]>WIDTH+5||cloudsY[i]>HEIGHT+5){
				cloudsY[i]=gen.nextFloat()*700;
				cloudsSize[i]=gen.nextFloat()*.4f+.3f;
				cloudsSpeed[i]=gen.nextFloat()*8+2;
				cloudsX[i]=-a.w(cloudR)*cloudsSize[i];
			}
			b.draw(cloudR, cloudsX[i], cloudsY[i], a.w(cloudR)*cloudsSize[i], a.h(cloudR)*cloudsSize[i]);
		}
	}
	
	void drawRain(){
		for(int i=0; i<MAX_RAIN; i++){
			rainY[i]-=delta*650;
			rainX[i]-=delta*280;
			if(rainY[i]<-a.h(dropR[rainType[i]])){
				rainY[i]=HEIGHT+a.h(dropR[rainType[i]]);
				// Respawn x reaches 750 because a drop falling 800 px at 650 px/s takes about 1.23
				// s and drifts about 345 px left, so spawning further right still covers the
				// screen.
				rainX[i]=gen.nextFloat()*750;
			}
			TextureRegion t = dropR[rainType[i]];
			b.draw(t, rainX[i], rainY[i], a.w(t)/2, a.h(t)/2, a.w(t), a.h(t), 1, 1, -20);
		}
	}
	

	@Override
	public void draw() {
		// Step 1
		b.setProjectionMatrix(cam.combined);
		b.begin();
		
		// Step 2
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();
		
		// Step 3
		drawClouds();
		
		float offsetY=0;
		// Horizontal sway of up to 30 px either side, shared by the umbrella, its hitboxes and the
		// bear.
		float offsetX=MathUtils.cosDeg(swayDeg)*30;
		if(!dropping){
			b.draw(umbrellaOpenR,WIDTH/2+offsetX-a.w(umbrellaOpenR)/2,650+offsetY);
			umbrellaTopRect.set(WIDTH/2-68/2+offsetX,708+offsetY,68,21);
			umbrellaRect.set(WIDTH/2-104/2+offsetX,685+offsetY,104,25);
		}else{
			b.draw(umbrellaR,WIDTH/2+offsetX-a.w(umbrellaR)/2,650+offsetY);
			// With the umbrella closed its hitbox becomes a narrow 35 px strip, and the top box
			// collapses to 1 by 1, letting the bear slip through smaller gaps.
			umbrellaRect.set(WIDTH/2-35/2f+offsetX,680+offsetY,35,a.h(umbrellaR)*.6f);
			umbrellaTopRect.set(WIDTH/2+offsetX-a.w(umbrellaR)/2,650+offsetY,1,1);
			
		}

		// Step 4
		g.bear.setSize(.35f);
		g.bear.draw(WIDTH/2+offsetX, 600+offsetY, delta);
		g.bear.moveEyesRandomly(delta);
		// The bear's own hitbox, 45 by 85 px starting at y 600, centred on the sway offset.
		bounds.set(WIDTH/2-45/2f+offsetX,600+offsetY,45,85);
		
		// Step 5
		for(Pipe p:pipes){
			p.draw();
		}
		
		// Step 6
		coinManager.draw();
		
		// Step 7
		drawRain();
		
		drawDefaultUI();
		
		drawInstructions();
		
		b.end();
		// Called after the batch ends because the transition draws on its own and drawGameOver
		// reopens the batch for the text.
		drawGameOver();
	}
	
	/**
	 * Draws every hitbox as a 60 percent opaque filled rectangle, red for the umbrella, magenta
	 * for the bear, blue for pipes.
	 */
	private void drawDebug(){
		Gdx.gl.glEnable(GL20.GL_BLEND);
		
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		setDebugColor(Color.RED);
		debug.begin(ShapeType.Filled);
		debug.rect(umbrellaRect.x, umbrellaRect.y, umbrellaRect.width, umbrellaRect.height);
		debug.rect(umbrellaTopRect.x,umbrellaTopRect.y,umbrellaTopRect.width,umbrellaTopRect.height);
		setDebugColor(Color.MAGENTA);
		debug.rect(bounds.x,bounds.y,bounds.width,bounds.height);
		setDebugColor(Color.BLUE);
		for(Pipe p:pipes){
			debug.rect(p.pipeBound.x,p.pipeBound.y,p.pipeBound.width,p.pipeBound.height);
		}
		debug.end();
		
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	
	private void setDebugColor(Color color){
		debug.setColor(color.r, color.g, color.b, 0.6f);
	}
	
	void updateInstructions(){
		float instrAlphSpd=2;
		// Alpha fades at 2 per second and is clamped, so a full fade takes half a second.
		if(instructions&&instrAlpha<1){
			instrAlpha+=delta*instrAlphSpd;
			if(instrAlpha>1){
				instrAlpha=1;
			}
		}
		if(!instructions&&instrAlpha>0){
			instrAlpha-=delta*instrAlphSpd;
			if(instrAlpha<0){
				instrAlpha=0;
			}
		}
		
		// Press button
		if(justTouched&&instrAlpha>=.95f){
			if(playCirc.contains(x, y)){
				instructions=false;
			}else if(closeCirc.contains(x, y)){
				leave();
			}
		}
	}

	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	/**
	 * Seeds a single pipe pair; further pairs come from canSpawnPipe as pipes rise.
	 */
	void reset(){
		gameOver=false;
		score=0;
		pipes.clear();
		spawnPipe();
		coinManager.clear();
	}

	@Override
	public void load() {
		// Setup
		g.app = this;
		g.m.setOrientation(true);
		communicator.showBanners(false);
		// The instructions start fully visible, so their buttons work immediately and the pipes
		// stay frozen until play is pressed.
		instrAlpha=1;
		instructions=true;
		reset();
		
		loadAssets();
	}
	
	// 1st
	private void loadAssets() {
		loadingAssets=true;
		
		Tools.setupLoadingScreen(g.bear);
		manager.load("music/music"+MUSIC+".mp3", Music.class);
		manager.load("arcade/"+folder+"/items.atlas", TextureAtlas.class);
	}

	// Final part of loading
	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// manager.update returns true only when every queued asset is loaded, so regions are
		// resolved exactly once.
		if(manager.update()){
			a.setMusic(manager.get("music/music"+MUSIC+".mp3", Music.class));
			
			TextureAtlas atlas = manager.get("arcade/"+folder+"/items.atlas", TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			cloudR=atlas.findRegion("cloud");
			instructionsR=atlas.findRegion("instructions");
			umbrellaR=atlas.findRegion("umbrella");
			umbrellaOpenR = atlas.findRegion("umbrellaOpen");
			pipeR = atlas.findRegion("pipe");
			Tools.loadArray(atlas,dropR,"drop");

			loadingAssets=false;
		}
	}
	// Did the player crash into something
	private void gameOver(){
		// Besides the sound, setting gameOver freezes play, and transition.start eventually
		// triggers the listener's reset.
		g.playSound(a.ouchS);
		gameOver=true;
		transition.start(0);
	}
	
	@Override
	public void dispose() {
		manager.clear();
	}
	
	private void drawGameOver(){
		transition.draw();
		if(gameOver){
			b.begin();
			a.font.setColor(1, 1, 1, 1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 460, WIDTH, 1, true);
			b.end();
		}
	}

	void drawDefaultUI(){
		// The exit button fades in as the instructions fade out.
		float al=1-instrAlpha;
		b.setColor(1,1,1,al);
		m.drawTexture(a.button_exitR,exitCirc.x,exitCirc.y,false,false,1,0);
		b.setColor(1,1,1,1);
		
		// Score
		g.drawCoins(-2, 265);
	}
	
	// This is the instructions
	void drawInstructions(){
		if(instrAlpha!=0){
			b.setColor(1,1,1,instrAlpha);
			// The panel scales with its alpha around its centre, so it shrinks while fading.
			b.draw(instructionsR, WIDTH/2+5-a.w(instructionsR)/2, 200, a.w(instructionsR)/2, a.h(instructionsR)/2, 
					a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1,1,1,1);
		}
	}
	
	/**
	 * One half of a swinging pipe pair; its hitbox and drawing use the xOffset computed in update,
	 * so update must run before draw.
	 */
	private class Pipe{
		boolean valuable;
		boolean canSpawnPipe;
		float pipeDeg;
		float openSpeed;
		boolean rightSide;
		
		float posY;
		float posX;
		float xOffset;
		
		Rectangle pipeBound = new Rectangle();
		
		Pipe(float x, boolean rightSide, float pipeDeg, float openSpeed){
			this.openSpeed=openSpeed;
			this.pipeDeg=pipeDeg;
			this.posX=x;
			// Starts at y -100, below the bottom edge, then rises by speed times delta.
			this.posY=-100;
			if(rightSide){
				valuable=true;
				canSpawnPipe=true;
			}
			this.rightSide=rightSide;
		}
		
		void update(float speed){
			posY+=delta*speed;
			pipeDeg+=delta*openSpeed;
			// The offset swings between -102 and 102; the gap between the pipes is 200 minus twice
			// it, for example 404 px at -102 and -4 px (closed) at 102.
			xOffset = MathUtils.cosDeg(pipeDeg)*102;
			if(!rightSide){
				// The left pipe is drawn with negative width, so it extends leftward from
				// posX+xOffset and its bound starts one pipe width further left.
				pipeBound.set(posX+xOffset-a.w(pipeR),posY,a.w(pipeR),a.h(pipeR));
			}else{
				pipeBound.set(posX-xOffset,posY,a.w(pipeR),a.h(pipeR));
			}
		}
		
		void draw(){
			if(!rightSide){
				b.draw(pipeR, posX+xOffset, posY, -a.w(pipeR), a.h(pipeR));
			}else{
				b.draw(pipeR, posX-xOffset, posY);
			}
		}
	}
	
	/**
	 * Fires when the game-over transition finishes, starting a fresh round.
	 */
	TransitionListener listener = new TransitionListener() {
		
		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};
}
