/*
 * A portrait piano-tile game: each tap in the tap band is mapped to one of four 120-pixel columns,
 * and the right column plays the next note of a randomly chosen song, scores a point and queues a
 * 200-pixel scroll. A wrong column or the 30-second clock running out ends the round. Five tile
 * rows, indexed the same way in tileY, tilesUsed, tileTapped and tileScale, scroll down and are
 * recycled above the stack with a new random column. load must run first: it shows the
 * instructions, resets the round and queues the assets, and update only polls the AssetManager
 * until every texture region and sound is set. The best score is read from and written to prefs
 * under "tilesRecord".
 */
package com.fenlavex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Align;
import com.fenlavex.bear.Game;
import com.fenlavex.bear.Main;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

/**
 * Tap the black tiles to play the song. Tapping a wrong tile ends the game.
 * @see AppHandler
 *
 */
public class Tiles extends AppHandler{
	
	//Set screen dimensions
	static final boolean PORTRAIT = true;
	static final int WIDTH = 480,HEIGHT = 800;
	
	//Folder for assets
	static final String folder = "tiles";
	
	//Textures
	TextureRegion backgroundR, instructionsR;
	/**
	 * Parts 0 and 1 are drawn as rotating clock hands and part 2 is drawn unrotated on top of
	 * them.
	 */
	TextureRegion verticalLineR, tileR, filledR, wrongR, clockR, scoreR;
	TextureRegion[] clockPartR = new TextureRegion[3];

	//Sounds
	Sound[] pianoS = new Sound[30];
	Sound pianoWrongS;
	
	//Songs as indices into the piano sounds
	static final int[] SONG0 = {28, 27, 28, 27, 28, 23, 26, 24, 21, 12, 
		16, 21, 23, 16, 20, 23,
		24, 16, 28, 27, 28, 27, 28, 
		23, 26, 24, 21, 12, 16, 21, 23, 
		16, 24, 23, 21,
		23, 24, 26, 28, 19, 29, 
		28, 26, 17, 28, 26, 24, 16, 
		26, 24, 23,
		16, 28, 27, 28, 27, 28, 23, 26, 24, 21, 12, 
		16, 21, 23, 16, 20, 23,
		24, 16, 28, 27, 28, 27, 28, 
		23, 26, 24, 21, 12, 16, 21, 23, 
		16, 24, 23, 21,
		
		};
	static final int[] SONG1 = {16, 16, 16, 14, 12, 19, 19, 17, 16, 16, 16, 14, 12, 19, 19, 17, 16, 17, 19, 17, 16, 14, 12, 19, 17, 16, 17, 19, 21, 19, 12, 19, 17, 16, 17, 19, 21, 19, 12, 21, 19, 17, 16, 14, 12, 14, 12, 14};
	static final int[] SONG2 = {7, 7, 14, 14, 16, 16, 14, 12, 12, 11, 11, 9, 9, 7, 14, 14, 12, 12, 11, 11, 9, 14, 14, 12, 12, 11, 11, 9, 7, 7, 14, 14, 16, 16, 14, 12, 12, 11, 11, 9, 9, 7};
	static final int[] SONG3 = {16, 16, 16, 16, 16, 16, 16, 19, 12, 14, 16, 17, 17, 17, 17, 17, 16, 16, 16, 16, 16, 14, 14, 16, 14, 19, 16, 16, 16, 16, 16, 16, 16, 19, 12, 14, 16, 17, 17, 17, 17, 17, 16, 16, 16, 16, 19, 19, 17, 14, 12};
	static final int[] SONG4 = {22, 21, 22, 26, 24, 22, 24, 26, 24, 22, 21, 19, 21, 22, 26, 26, 24, 22, 21, 19, 26, 28, 26, 25, 21, 24, 22, 21, 24, 26, 27, 24, 21, 22, 26, 21, 24, 21, 19, 23, 26, 29, 26, 23, 24, 19, 21, 22, 21, 19, 17, 17, 24, 24, 24, 23, 24, 26, 24, 26, 22, 22, 24, 24, 24, 23, 24, 27, 26, 24, 22, 22, 24, 24, 26, 26, 26, 24, 26, 29, 27, 19, 26, 24, 24, 22, 21, 22, 25, 24, 22, 24, 22, 21, 22, 26, 24};
	static final int[] SONG5 = {12, 16, 16, 16, 14, 16, 17, 16, 16, 14, 14, 14, 12, 14, 16, 12, 12, 16, 16, 16, 14, 16, 17, 21, 21, 19, 19, 19, 17, 14, 12, 16, 19, 19, 19, 21, 21, 19, 16, 19, 19, 19, 21, 21, 19, 12, 16, 16, 16, 14, 16, 17, 16, 16, 14, 14, 14, 12, 14, 16, 12, 12, 16, 16, 16, 14, 16, 17, 21, 21, 19, 19, 19, 17, 14, 12};
	static final int[] SONG6 = {14, 19, 23, 19, 23, 21, 19, 16, 14, 14, 19, 23, 19, 23, 21, 26, 23, 26, 23, 26, 23, 19, 14, 16, 19, 19, 16, 14, 14, 19, 23, 19, 23, 21, 19};
	/**
	 * Each value in these songs indexes pianoS, so it must lie in 0..29.
	 */
	static final int[][] SONGS = new int[][]{SONG0, SONG1, SONG2, SONG3, SONG4, SONG5, SONG6};
	/**
	 * song picks one of SONGS in reset, and note is the index of the next entry to play.
	 */
	int song, note;
	/**
	 * Bottom y of each row; rows are 200 apart, so five rows span 1000 pixels, 200 more than the
	 * screen height.
	 */
	float[] tileY = {0, 200, 400, 600, 800};
	/**
	 * Fill animation scale for a tapped row, growing from 0 to 1.
	 */
	float[] tileScale = new float[5];
	/**
	 * Column 0..3 of the tile in each row, or -1 for no tile.
	 */
	int[] tilesUsed = new int[5];
	boolean[] tileTapped = new boolean[5];
	/**
	 * currentTile is the row that must be tapped next, and correctTile caches that row's column.
	 */
	int currentTile, correctTile;
	int redTile;	//column of the wrong tile that was tapped
	float redScale;
	
	//For clock
	float time_remaining, clockDeg;
	/**
	 * bk0 and bk1 are the y of two stacked background copies; yDstToMove is the scroll distance
	 * still pending, in pixels.
	 */
	float bk0,bk1,yDstToMove;
	
	//Global variables
	Circle playCirc, closeCirc, exitCirc;
	TransitionListener listener;
	
	OrthographicCamera cam;
	ShapeRenderer debug;
	AssetManager manager;
	Transition transition;
	
	//Set up buttons, camera, orientation, transition and record
	{
		
		// Instance initializers run after the AppHandler constructor, so inherited fields such as
		// g and prefs are available here.
		playCirc = new Circle(312, 245, 60);
		closeCirc = new Circle(168, 245, 60);
		exitCirc = new Circle(443,660,34);
		
		// When the game-over transition finishes, a fresh round is set up.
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
		
		landscape = !PORTRAIT;

		transition = new Transition(g);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
		
		// libGDX Preferences returns 0 for a missing key, so the first run starts with a record of
		// 0.
		record = prefs.getInteger("tilesRecord");
	}
	
	public Tiles(Game g) {
		super(g);
	}
	
	//Reset before each game
	void reset() {
		gameOver = false;
		
		//Time remaining for clock
		time_remaining = 30;	//seconds
		started = false;		//Has not started yet
		
		// -1 means no wrong tile has been tapped.
		redTile = -1;
		redScale = 0;
		score = 0;
		clockDeg = 0;
		note = 0;
		
		bk0 = 0;
		bk1 = HEIGHT;
		yDstToMove = 0;
		
		// MathUtils.random(int) is inclusive, so this picks 0..6.
		song = MathUtils.random(SONGS.length-1);
		
		//Set default tile positions
		for(int i=0; i<5; i++){
			// Rows start at 0, 200, 400, 600 and 800; the last one is just above the screen.
			tileY[i] = i*200 + 0;
			tileTapped[i] = false;
		}
		
		//Choose random tiles
		tilesUsed[0] = -1;	//No tile in the bottom row
		for(int i=1; i<5; i++) {
			// Inclusive bound, so each column is 0..3.
			tilesUsed[i] = MathUtils.random(3);
		}
		
		//Set starting map
		correctTile = tilesUsed[1];	//first tile correct
		// Row 1 starts at y 200, inside the tap band, so it is the first row to tap.
		currentTile = 1;	//Second tile currently there
	}
	
	//Global values
	boolean gameOver,instructions;
	float instrAlpha,delta;
	boolean clickedTile;
	
	boolean started;
	int score;
	int record;

	
	boolean isTouched,justTouched;
	float x,y;
	
	//Update
	@Override
	public void update(float delta) {
		this.delta = delta;
		
		//Read touch input in portrait coordinates
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;
		
		//Call load assets if loading
		if(loadingAssets) updateAssets();
		else{
			transition.update(delta);

			
			//Handle tile taps
			if(!gameOver && !instructions){
				if(justTouched){
					// Only taps between 160 (HEIGHT/5) and 460 count; the column alone is then
					// compared, not which row was hit.
					if(y > HEIGHT/5 && y < 460){
						// For example, x = 250 gives floor(2.08) = 2, the third column.
						int s = MathUtils.floor(x/120);		//Tapped column
						if(correctTile == s){
							// The first correct tap starts the clock.
							if(!started) {
								started = true;
							}

							g.addCoins(1);
							score++;
								
							//Play correct tile
							g.playSound(pianoS[SONGS[song][note]], 1);
							note++;
							// note wraps once it reaches length-1, so a song of n entries plays
							// indices 0..n-2 and then restarts.
							if(note >= SONGS[song].length - 1) {
								note = 0;
							}
							
							//reset state
							clickedTile = false;
							// Each correct tap adds one row of scroll; fast taps accumulate and
							// speed up the scroll below.
							yDstToMove += 200;
							
							tileTapped[currentTile] = true;			//tapped tile
							currentTile++;
							// Rows are reused cyclically, so the next row after 4 is 0.
							if(currentTile > 4) currentTile = 0;
							correctTile = tilesUsed[currentTile];
							
						} else {
							gameOver();
							g.playSound(pianoWrongS, 1);

							// currentTile is not advanced, so the red tile is drawn in the row
							// that should have been tapped.
							redTile = s;
						}
					}
				}
			}
			
			//Update tile scales
			for(int i=0; i<5; i++) {
				if(tileTapped[i] && tileScale[i] < 1) {
					// Grows at 5 per second, so a fill completes in 0.2 seconds.
					tileScale[i] += 5 * delta;
					
					
					if(tileScale[i] > 1) tileScale[i] = 1;
				}
			}
			
			//Determine y scroll position
			if(yDstToMove > 0) {
				float tmpSpeed = 1000;
				
				if(yDstToMove > 200) {
						// Speed scales with the backlog, e.g. 400 pending pixels scroll at 2000
						// px/s.
						tmpSpeed *= yDstToMove/200;
				}
					
				final float prevYDistance = yDstToMove;
				yDstToMove -= delta * tmpSpeed;
				
				if(yDstToMove < 0) {
					yDstToMove = 0;
				}
				
				// Moving by the difference of rounded values keeps whole-pixel steps that add up
				// exactly to the rounded total, e.g. 200 to 183.3 moves 17.
				int dstToMove = MathUtils.round(prevYDistance) - MathUtils.round(yDstToMove);
				
				bk0 -= dstToMove;
				bk1 -= dstToMove;
				
				// A background copy that has scrolled fully below the screen jumps 1600 up, above
				// the other copy.
				if(bk0 <= -HEIGHT) {
					bk0 += 2*HEIGHT;
				}if(bk1 <= -HEIGHT) {
					bk1 += 2*HEIGHT;
				}
				
				for(int i=0; i<5; i++) {
					tileY[i] -= dstToMove;
					
					// A row whose top has left the bottom is moved 1000 up, above the other four,
					// with a new column (never -1) and cleared tap state.
					if(tileY[i] <= -200) {
						//Respawn this tile above the others
						tileY[i] += 5*200;
						//Generate tile
						tilesUsed[i] = MathUtils.random(3);
						tileTapped[i] = false;
						tileScale[i] = 0;
					}
				}
			}
			
			//Set red tile scale
			if(redTile > -1 && redScale < 1) {
				redScale += 5 * delta;
				if(redScale > 1) redScale = 1;
			}

				
			
			//Run clock
			if(started && !gameOver && !instructions) {
				// The clock hand turns 90 degrees per second.
				clockDeg -= 90 * delta;
				
				time_remaining -= delta;;
												
				// gameOver is in the condition above, so this fires once per round.
				if(time_remaining <= 0) {
					gameOver();
				}
			}

			if(justTouched){
				if(exitCirc.contains(x, y) && !instructions) leave();
			}
			
			//Update instructions
			updateInstructions();
		}
	}

	//Update instructions
	void updateInstructions(){
		//Instructions
		final float instrAlphSpd = 2f;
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
			// Play and close respond only when the instructions are at least 95% visible, so taps
			// during the fade are ignored.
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
		g.m.setOrientation(PORTRAIT);
		
		//Set instructions
		instrAlpha = 1;
		// Instructions appear at full alpha at once, without fading in.
		instructions = true;
		
		//Reset before showing instructions and before assets load
		reset();
		
		//Disable music!
		m.MUSIC_VOLUME = 0;
		
		//Load assets
		loadAssets();
	}
	
	//Load assets
	private void loadAssets() {
		// While this is true, update only polls the loader, and no game logic or transition runs.
		loadingAssets = true;
		
		Tools.setupLoadingScreen(g.bear);
		
		//Load textures and sounds using manager
		manager.load("arcade/"+folder+"/background.png", Texture.class);
		manager.load("arcade/"+folder+"/items.atlas", TextureAtlas.class);
		manager.load("arcade/"+folder + "/sounds/pianoWrong.mp3", Sound.class);
		// Queues the thirty files piano0 to piano29, matching pianoS.
		for(int i=0; i<pianoS.length; i++) {
			manager.load("arcade/"+folder + "/sounds/piano" + i + ".mp3", Sound.class);
		}
		
	}
	
	//Check if assets done loading
	private void updateAssets() {
		// Progress is read before update() so the loading screen shows the state before this
		// frame's step.
		loadingProgress = manager.getProgress();
		
		//Use assets
		if(manager.update()){
			// manager.update() returns true once every queued asset is loaded, and only then are
			// the regions and sounds fetched.
			TextureAtlas atlas = manager.get("arcade/"+folder+"/items.atlas", TextureAtlas.class);
			Texture bkT = manager.get("arcade/"+folder+"/background.png", Texture.class); 
			
			//Set backgrounds
			backgroundR = new TextureRegion(bkT,0,0,WIDTH,HEIGHT);
			// A one-pixel-wide strip of the background texture, used for the column separators.
			verticalLineR = new TextureRegion(bkT,495,0,1,800);
			
			//Atlas TR
			instructionsR = atlas.findRegion("instructions");
			clockR = atlas.findRegion("clock");
			scoreR = atlas.findRegion("score");
			Tools.loadArray(atlas, clockPartR, "clockPart");
			
			//Main TR
			tileR = new TextureRegion(bkT, 130, 825, 119, 199);
			// Tile images are 119x199, one pixel smaller than the 120x200 cell, and are drawn at a
			// +1 offset so the separators stay visible.
			filledR = new TextureRegion(bkT, 0,825,119,199);
			wrongR = new TextureRegion(bkT, 260,825,119,199);
			
			//Sounds
			pianoWrongS = manager.get("arcade/"+folder + "/sounds/pianoWrong.mp3", Sound.class);
			for(int i=0; i<pianoS.length; i++) {
				pianoS[i] = manager.get("arcade/"+folder + "/sounds/piano" + i + ".mp3", Sound.class);
			}
			
			
			loadingAssets = false;
		}
	}

	//Game Over
	private void gameOver(){
		gameOver = true;
		
		transition.start(0);
		
		// The record is only updated when it is beaten.
		if(score > record){		//Set new score if higher
			record = score;
			prefs.putInteger("tilesRecord", record);
		}
	}
	
	
	//Dispose
	@Override
	public void dispose(){
		//Must dispose of manager assets
		manager.clear();
	
		//Restore music volume
		m.MUSIC_VOLUME = Main.DEFAULT_MUSIC_VOLUME;

	}
	
	/**
	 * Backgrounds are drawn first with blending off, then tiles, separators, clock, score, UI and
	 * instructions in one batch; the game-over layer is drawn afterwards.
	 */
	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);
		b.begin();
		
		//Draw background
		b.disableBlending();
		// Two copies stacked 800 apart keep the screen covered while scrolling.
		b.draw(backgroundR,0,bk0);
		b.draw(backgroundR,0,bk1);

		b.enableBlending();

		//Draw all tiles
		for(int i=0; i<5; i++) {
			if(tilesUsed[i] > -1) {
				b.draw(tileR, tilesUsed[i] * 120 + 1, 1 + tileY[i]);
				
				if(tileTapped[i]) {			//Draw filler
					float s = tileScale[i];
					// Scaled about the cell centre (59.5, 99.5), so the fill grows outward from
					// the middle.
					b.draw(filledR, tilesUsed[i] * 120 + 1, 1 + tileY[i], 60 - 0.5f, 100 - 0.5f, 
							120 - 1, 200 - 1, s, s, 0);
				}
				
				if(redTile > -1) {			//draw red tile
					b.draw(wrongR, redTile * 120 + 1, 1 + tileY[currentTile], 60 - 0.5f, 100 - 0.5f, 
							120 - 1, 200 - 1, redScale, redScale, 0);
				}
			}
		}
		
		//Draw vertical lines
		for(int i=0; i<5; i++){
			// Separators sit at x 0, 120, 240 and 360, and the last at 479 instead of 480 so it
			// stays on screen.
			b.draw(verticalLineR, (i*120) - (i==4?1:0), 0);
		}
		
		//Draw clock values
		float clockY = -65;
		// Vertical offsets that shift the clock and score graphics together with their text.
		float scoreY = 47;
		b.draw(clockR, 9, 595 + clockY);
		// Hands rotate about (width/2, 1), near their bottom centre; part 1 turns 3.5 times faster
		// than part 0.
		b.draw(clockPartR[0], 25, 611 + clockY, a.w(clockPartR[0])/2f, 1, a.w(clockPartR[0]), 
				a.h(clockPartR[0]), 1, 1, clockDeg);
		b.draw(clockPartR[1], 25, 611 + clockY, a.w(clockPartR[1])/2f, 1, a.w(clockPartR[1]), 
				a.h(clockPartR[1]), 1, 1, clockDeg * 3.5f);
		b.draw(clockPartR[2], 25, 611 + clockY);
		b.draw(scoreR, 11, 530 + scoreY);
		
		//Draw time remaining and score
		a.font.getData().setScale(0.4f);
		a.font.setColor(1, 1, 1, 1);
		// Rounded up, so 29.2 seconds shows as 30.
		a.font.draw(b, Integer.toString(MathUtils.ceil(time_remaining)) , 50, 612 + clockY + 12);
		// Shown as score(record), e.g. 12(40).
		a.font.draw(b, score + "(" + record + ")", 50, 550 + 12 + scoreY);
		
		
		drawDefaultUI();
		//Draw instructions
		drawInstructions();
		
		b.end();

		//Draw gameOver
		drawGameOver();

	}
	
	/**
	 * Draw gameOver Screen
	 */
	private void drawGameOver(){
		// The transition is drawn after the main batch has ended, and the game-over text uses its
		// own begin/end pair.
		transition.draw();

		if(gameOver){
			b.begin();
			
			a.font.setColor(1,1,1,1);
			a.font.getData().setScale(1);
			
			// Centred across the full width, with its baseline at y 460.
			a.font.draw(b,"Game\nOver",0,HEIGHT/2 + 60,WIDTH,Align.center,true);

			b.end();
			
		}
	}
	/**
	 * Prepares a filled ShapeRenderer pass in screen coordinates with 60%-alpha red, with GL
	 * blending enabled only around it.
	 */
	private void drawDebug(){
		Gdx.gl.glEnable(GL20.GL_BLEND);
        debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
        debug.updateMatrices();
        
        debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
       
        debug.begin(ShapeType.Filled);
        		
        
        
        
        debug.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }
	
	void drawDefaultUI(){
		// The exit button fades in as the instructions fade out, so the two alphas always sum to
		// 1.
		final float al = 1-instrAlpha;
		
		//Fade exit button in as instructions fade out
		b.setColor(1,1,1,al);
		
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, false, false, 1,0);
		
		b.setColor(1,1,1,1);
		
		//Draw coins
		g.drawCoins(-2,165);
	}
	
	//Draw instructions
	void drawInstructions(){
		if(instrAlpha != 0){
			b.setColor(1,1,1,instrAlpha);
			
			float tx,ty;
			
			tx = WIDTH/2+5;
			// The instructions are scaled by instrAlpha about their centre, so they shrink as they
			// fade.
			ty = 200;
		
			b.draw(instructionsR, tx - a.w(instructionsR)/2f, ty, a.w(instructionsR)/2f, 
					a.h(instructionsR)/2f, a.w(instructionsR), a.h(instructionsR), 
					instrAlpha, 
					instrAlpha, 
					0);
			
			b.setColor(1,1,1,1);
		}
	}
}
