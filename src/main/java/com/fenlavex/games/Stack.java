/*
 * Runs a stacking minigame in which a block slides back and forth across a 480-wide field and each
 * tap drops it onto the block below, trimming any overhang. update() reads the shared touch state,
 * spawns a Block when none is moving, advances every Block, fades the instructions panel and
 * counts down after a miss. draw() renders that state, offset by a camera value that chases the
 * stack's height. Block.slice() does the scoring: it compares the moving block with the previous
 * block's span, shrinks the block and the shared blockWidth, speeds up play and awards coins.
 * Assets load asynchronously, and updateAssets() fills the texture fields once the manager
 * finishes.
 */
package com.fenlavex.games;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.Tools;

import java.util.Random;

public class Stack extends AppHandler {
	boolean instructions;
	static final int MUSIC = 7;

	TextureRegion backgroundR;
	TextureRegion instructionsR;
	TextureRegion benchR;
	TextureRegion[] stackR = new TextureRegion[6];
	TextureRegion counterR;

	/**
	 * Touch targets for the instructions panel's play and close buttons and for the exit button,
	 * in the 480 by 800 camera space set up in the constructor.
	 */
	Circle playCirc = new Circle(312, 245, 60);
	Circle closeCirc = new Circle(168, 245, 60);
	Circle exitCirc = new Circle(443, 632, 34);

	int blockWidth;
	float height;
	/**
	 * Horizontal speed in pixels per second; it grows with each trimmed drop.
	 */
	int blockSpeed;

	/**
	 * Nonzero only after a missed drop: it is set to 1 and counted down in seconds, freezing
	 * spawning and block motion until reset() runs.
	 */
	float gameOverT;

	float displayHeight;
	
	float prevHeight;
	float heightDelta;
	
	float delta, instrAlpha;
	float x, y;
	boolean isTouched, justTouched;

	Array<Block> blocks = new Array<Block>();
	Block currentBlock, prevBlock;
	Sound stackS;
	Random gen = new Random();

	AssetManager manager = new AssetManager();
	OrthographicCamera cam = new OrthographicCamera();

	public Stack(Game game) {
		super(game);
		cam.setToOrtho(false, 480, 800);
	}

	void updateInstructions() {
		// update instructions alpha
		float instrAlphSpd = 2f;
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

	void reset() {
		blocks.clear();
		blockWidth = 300;
		// The first block sits at y 167, and each spawn raises height by 80, the block thickness.
		height = 167;
		prevHeight = 0;
		displayHeight = 0;
		blockSpeed = 170;
		currentBlock = null;
		prevBlock = null;
		gameOverT = 0;
	}

	@Override
	public void update(float delta) {
		this.delta = delta;
		x = g.m.x;
		y = g.m.y;
		justTouched = g.m.justTouched;
		isTouched = g.m.isTouched;

		if (loadingAssets) {
			updateAssets();
		} else {
			g.bear.lookAt(x, y);
			if (justTouched) {
				if (exitCirc.contains(x, y) && !instructions) {
					leave();
				}else if(currentBlock!=null){
					if(prevBlock==null){
						currentBlock.slice(90, 390);
					}else{
						currentBlock.slice(prevBlock.posX, prevBlock.posX+prevBlock.width);
					}
				}
			}

			// The offset chases height - 400 at 240 pixels per second and is clamped so it never
			// overshoots; with a start height of 167, scrolling begins once a third block has
			// spawned.
			if (displayHeight < height - 400) {
				displayHeight += 4 * delta * 60;
				if (displayHeight > height - 400) {
					displayHeight = height - 400;
				}
			}
			
			updateClouds();
			
			// Spawning needs no moving block, closed instructions and no running countdown, so
			// nothing appears during the pause after a miss.
			if(currentBlock==null&&instructions==false&&gameOverT==0){
				currentBlock = new Block(blockWidth, height);
				blocks.add(currentBlock);
				height+=80;
			}

			for (Block b : blocks) {
				b.update();
			}

			updateInstructions();
			
			if(gameOverT>0){
				gameOverT-=delta;
				if(gameOverT<=0){
					reset();
				}
			}
		}
	}

	@Override
	public void load() {
		g.app = this;
		// Starting fully opaque shows the panel at once instead of fading it in.
		instrAlpha = 1;
		instructions = true;
		reset();

		loadAssets();
	}

	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);

		manager.load("arcade/cakeStack/items.atlas", TextureAtlas.class);
		manager.load("music/music"+MUSIC+".mp3", Music.class);
		manager.load("arcade/cakeStack/stack1.mp3", Sound.class);
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();
		if (manager.update()) {
			TextureAtlas atlas = manager.get("arcade/cakeStack/items.atlas", TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			counterR = atlas.findRegion("counter");
			benchR = atlas.findRegion("bench");
			
			Tools.loadArray(atlas, stackR, "stack");
			
			stackS = manager.get("arcade/cakeStack/stack1.mp3", Sound.class);

			a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));

			loadingAssets = false;
		}
	}
	
	void updateClouds() {
		heightDelta = displayHeight - prevHeight;
		prevHeight = displayHeight;
	}

	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);
		b.begin();

		b.disableBlending();
		b.draw(backgroundR, 0, -7-displayHeight);
		b.draw(backgroundR, 0, 0);
		b.enableBlending();
		
		// The counter moves at one eighth of the camera offset while the bench moves with it
		// fully, which gives a parallax effect.
		b.draw(counterR, 0, -displayHeight/8);
		b.draw(benchR, 0, -displayHeight);
		
		for(Block b:blocks){
			b.draw();
		}
		
		g.renderFlyingCoins();

		drawDefaultUI();
		drawInstructions();

		b.end();
	}

	void drawDefaultUI() {
		// The exit button's alpha is the inverse of the instructions' alpha, so one fades out as
		// the other fades in.
		float al = 1 - instrAlpha;
		b.setColor(1, 1, 1, al);

		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);

		b.setColor(1, 1, 1, 1);

		g.drawCoins(-2, 165);
	}

	void drawInstructions() {
		if (instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);

			// Draws the instructions panel, scaled by its alpha
			b.draw(instructionsR, 245 - a.w(instructionsR) / 2, 200, a.w(instructionsR) / 2,
					a.h(instructionsR) / 2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);

			b.setColor(1, 1, 1, 1);

		}
	}

	@Override
	public void dispose() {
		manager.clear();
	}
	
	class Block{
		int posX, width, type, dir, slideWidth, fallDir;
		float posY, alpha = 0, fallAlpha = 1;
		TextureRegion fallingTexture, text;
		float fallX, fallY, fallRot, fallAcc;
		
		Block(int width, float posY){
			this.width = width;
			this.posY = posY;
			type = gen.nextInt(6);
			// Each block starts against a randomly chosen edge and moves away from it.
			if(gen.nextBoolean()){
				posX = 480 - width;
				dir = -1;
			}else{
				posX = 0;
				dir = 1;
			}
			// Once the width has shrunk, the texture is cropped from the left of the stack region
			// to blockWidth, so the drawn piece matches the block.
			if(blockWidth==300){
				text = stackR[type];
			}else{
				text = new TextureRegion(stackR[type], 0, 0, blockWidth, 80);
			}
		}
		
		void update(){
			updateMovingBlock();
			updateFallingTexture();
			updateAlpha();
		}
		
		void updateMovingBlock(){
			// Only the moving block slides, and it stops when a miss starts the countdown;
			// reaching either edge clamps it and reverses its direction.
			if(this==currentBlock&&gameOverT==0){
				posX += dir*blockSpeed*delta;
				if(posX>480-width){
					posX = 480-width;
					dir = -1;
				}else if(posX<0){
					posX = 0;
					dir = 1;
				}
			}
		}
		
		void updateAlpha(){
			if(alpha<1){
				alpha+=delta*2;
				if(alpha>1){
					alpha = 1;
				}
			}
		}
		
		void updateFallingTexture(){
			if(fallingTexture!=null){
				// Acceleration rises by 450 per second, so the cut piece falls ever faster while
				// it drifts and rotates away from the stack and fades out over one second.
				fallAcc += delta*9*50;
				fallY -= delta*fallAcc;
				fallX += fallDir*delta*40;
				fallRot -= fallDir*delta*40;
				fallAlpha-=delta;
				if(fallAlpha<0){
					fallAlpha = 0;
					fallingTexture = null;
				}
			}
		}
		
		void rewardCoins(int coins){
			g.addCoins(coins);
			for (int i = 0; i < coins; i++) {
				// Coins start at the block's centre, 40 pixels up its 80-pixel height, in screen
				// coordinates after the camera offset.
				g.coinArray.add(new Coin(g, posX + width/2, posY+40-displayHeight));
			}
			g.playSound(a.coinS);
			g.playSound(stackS, 1);
		}
		
		void slice(int prevStart, int prevStop){
			int slice = 0;
			// An exact match with the previous left edge cuts nothing and pays 3 coins; slice
			// stays 0, so width and speed do not change.
			if(posX==prevStart){
				rewardCoins(3);
			}else if(posX<prevStart && posX+width>prevStart){
				slice = (prevStart-posX);
				fallDir = -1;
				fallingTexture = new TextureRegion(stackR[type], 0, 0, slice, 80);
				fallX = posX;
				posX += slice;
				
				text = new TextureRegion(stackR[type], slice, 0, width - slice, 80);
			}else if(posX+width>prevStop&&posX<prevStop){
				slice = (posX+width-prevStop);
				fallDir = 1;
				text = new TextureRegion(stackR[type], 0, 0, width-slice, 80);
				fallingTexture = new TextureRegion(stackR[type], width-slice, 0, slice, 80);
				
				fallX = posX+width-slice;
				
			}else{
				// With no overlap the whole block drops straight down, its resting texture is
				// cleared and the one-second countdown starts.
				fallX = posX;
				fallingTexture = new TextureRegion(text);
				text = null;
				gameOverT = 1;
				fallDir = 0;
			}
			// Shrinking the shared blockWidth makes the next spawned block as wide as this trimmed
			// one.
			width -= slice;
			blockWidth -= slice;
			if(slice>0){
				// Cuts under 5 pixels pay 2 coins and add 5 to the speed, while larger cuts pay 1
				// coin and add 10.
				if(slice<5){
					rewardCoins(2);
					blockSpeed+=5;
				}else{
					blockSpeed+=10;
					rewardCoins(1);
				}
			}
			// Clearing currentBlock lets update() spawn the next block, which is then judged
			// against this one.
			prevBlock = this;
			currentBlock = null;
		}
		
		void draw(){
			if(text!=null){
				b.setColor(1, 1, 1, alpha);
				b.draw(text, posX, posY-displayHeight);
			}
			if(fallingTexture!=null){
				b.setColor(1, 1, 1, fallAlpha);
				// The rotation origin is the piece's bottom corner nearest the stack, so it pivots
				// over the edge it was cut from.
				if(fallDir==1){
					b.draw(fallingTexture, fallX, posY+fallY-displayHeight, 0, 0, a.w(fallingTexture),
							a.h(fallingTexture), 1, 1, fallRot);
				}else if(fallDir==-1){
					b.draw(fallingTexture, fallX, posY+fallY-displayHeight, a.w(fallingTexture), 0, a.w(fallingTexture),
							a.h(fallingTexture), 1, 1, fallRot);
				}else{
					b.draw(fallingTexture, fallX, posY+fallY-displayHeight);
				}
			}
			b.setColor(1, 1, 1, 1);
		}
	}

}
