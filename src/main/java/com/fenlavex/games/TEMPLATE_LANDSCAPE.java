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
import com.badlogic.gdx.utils.Align;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

/**
 * Arcade game template for landscape games 
 * @see AppHandler
 *
 */
public class TEMPLATE_LANDSCAPE extends AppHandler{
	
	//Set screen dimensions
	static final int WIDTH = 800,HEIGHT = 480;
	
	//Folder for assets
	static final String folder = "replace";
	
	//Music track number
	static final int MUSIC = 6;

	//Textures
	TextureRegion backgroundR;
	TextureRegion instructionsR;
	
	//Sounds
	Sound sound;
	
	//Global variables
	Circle playCirc, closeCirc, exitCirc;
	TransitionListener listener;
	
	OrthographicCamera cam;
	ShapeRenderer debug;
	AssetManager manager;
	Transition transition;
	
	//Set up buttons, camera, orientation and transition
	{
		// Button circles are in 800x480 camera units. Play and close sit either side of the
		// centre, under the instructions panel.
		playCirc = new Circle(478, 65, 60);
		closeCirc = new Circle(332, 65, 60);
		exitCirc = new Circle(760,370,34);
		
		// Resets game state when a transition finishes, so the game-over text clears only after
		// the fade.
		listener = new TransitionListener() {
			@Override
			public void transitionDone(int reference) {
				reset();
			}
		};
		
		cam = new OrthographicCamera();
		cam.setToOrtho(false, WIDTH, HEIGHT);
		
		debug = new ShapeRenderer();
		
		manager = new AssetManager();
		
		landscape = true;

		transition = new Transition(g);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
	}
	
	public TEMPLATE_LANDSCAPE(Game g) {
		super(g);
	}
	
	//Reset before each game
	void reset() {
		gameOver = false;
	}
	
	//Global values
	boolean gameOver,instructions;
	float instrAlpha,delta;

	boolean isTouched,justTouched;
	float x,y;
	
	//Update
	@Override
	public void update(float delta) {
		this.delta = delta;
		
		//Read touch input in landscape coordinates
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		// Uses the landscape-mapped touch coordinates so hit tests line up with the camera.
		x = g.m.xLand;
		y = g.m.yLand;
		
		//Call load assets if loading
		if(loadingAssets) updateAssets();
		else{
			transition.update(delta);

			
			//Leave on exit button
			if(justTouched){
				// Exit is ignored while instructions are up, so a tap then only reaches the play
				// or close buttons.
				if(exitCirc.contains(x, y) && !instructions) leave();
			}

			
			//Update instructions
			updateInstructions();
		}
	}

	//Draw
	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);
		b.begin();
		
		//Draw background
		b.disableBlending();
		// The background is drawn opaque with blending off. Blending must be back on before the
		// faded UI is drawn.
		b.draw(backgroundR,0,0);
		b.enableBlending();
		
		drawDefaultUI();
		//Draw instructions
		drawInstructions();
		
		b.end();

		//Draw gameOver
		drawGameOver();

	}
	private void drawDebug(){
		Gdx.gl.glEnable(GL20.GL_BLEND);
        debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
        debug.updateMatrices();
        
        setDebugColor(Color.RED);
       
        debug.begin(ShapeType.Filled);
        		
        
        
        
        debug.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    private void setDebugColor(Color color) {
        debug.setColor(color.r, color.g, color.b, 0.6f);
    }
	
	//Update instructions
	void updateInstructions(){
		//Instructions
		final float instrAlphSpd = 2f;
		// At 2 alpha per second a full fade takes half a second. It is clamped to the range 0 to
		// 1.
		if(instructions && instrAlpha < 1) {
			instrAlpha += delta * instrAlphSpd;
			if(instrAlpha > 1) instrAlpha = 1;
		}
		if(!instructions && instrAlpha > 0) {
			instrAlpha -= delta * instrAlphSpd;
			if(instrAlpha < 0) instrAlpha = 0;
		}
		
		//Set instructions
		if(justTouched && instrAlpha >= 0.95f){
			if(playCirc.contains(x, y)) instructions = false;
			else if(closeCirc.contains(x, y)) leave();
		}
		
	}
	
	//Leave game
	@Override
	public void leave(){
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	//Load game state and assets
	@Override
	public void load(){
		
		//Register as the current app
		g.app = this;
		
		//Set orientation
		g.m.setOrientation(false);
		
		//Set instructions
		instrAlpha = 1;
		instructions = true;
		
		//Reset before showing instructions and before assets load
		reset();
		
		//Load assets
		loadAssets();
	}
	
	//Load assets
	private void loadAssets() {
		loadingAssets = true;
		
		Tools.setupLoadingScreen(g.bear);
		
		//Load music and textures using manager
		manager.load("music/music"+MUSIC+".mp3", Music.class);
		manager.load("arcade/"+folder+"/items.atlas", TextureAtlas.class);
		
	}
	
	//Check if assets done loading
	private void updateAssets() {
		// Read before update(), so the loading screen shows the progress from before this step.
		loadingProgress = manager.getProgress();
		
		//Use assets
		if(manager.update()){
			a.setMusic(manager.get("music/music"+MUSIC+".mp3", Music.class));
			TextureAtlas atlas = manager.get("arcade/"+folder+"/items.atlas", TextureAtlas.class);
			
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			
			// Cleared only after the regions are assigned, so update() keeps loading until they
			// exist.
			loadingAssets = false;
		}
	}

	//Game Over
	private void gameOver(){
		gameOver = true;
		
		transition.start(0);
	}
	
	//Dispose
	@Override
	public void dispose(){
		//Must dispose of manager assets
		manager.clear();
	}
	
	/**
	 * Draw gameOver Screen
	 */
	private void drawGameOver(){
		// Drawn after the main batch has ended. The game-over text opens its own batch.
		transition.draw();

		if(gameOver){
			b.begin();
			
			a.font.setColor(1,1,1,1);
			a.font.getData().setScale(1);
			
			a.font.draw(b,"Game\nOver",0,HEIGHT/2+40,WIDTH,Align.center,true);

			b.end();
			
		}
	}
	
	private void drawDefaultUI(){
		// The exit button's alpha is the inverse of the instructions' alpha, so one fades in as
		// the other fades out.
		final float al = 1-instrAlpha;
		
		//Fade exit button in as instructions fade out
		b.setColor(1,1,1,al);
		
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1,0);
		
		b.setColor(1,1,1,1);
		
		//Draw coins
		g.drawCoins(-2,-124);
	}
	
	//Draw instructions
	private void drawInstructions(){
		if(instrAlpha != 0){
			b.setColor(1,1,1,instrAlpha);
			
			float tx,ty;
			
			tx = WIDTH/2+5;
			ty = 25;
		
			// Scaled by instrAlpha around its centre, so the panel grows while it fades in.
			b.draw(instructionsR, tx - a.w(instructionsR)/2f, ty, a.w(instructionsR)/2f, 
					a.h(instructionsR)/2f, a.w(instructionsR), a.h(instructionsR), 
					instrAlpha, 
					instrAlpha, 
					0);
			
			b.setColor(1,1,1,1);
		}
	}
}
