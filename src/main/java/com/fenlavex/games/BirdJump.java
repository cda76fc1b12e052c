/*
 * Runs a one-tap climbing minigame in which a bird moves sideways between two tree trunks, bounces
 * off each side and rises on every tap while gravity pulls it down. Branches and coins are placed
 * at rising heights on each side, and the gaps between branches narrow as more branches are
 * created. update() first copies input and waits for assets to load. It then moves the bird,
 * recycles objects that drop below the view and follows the bird's best height with the camera.
 * Hitting a branch or falling out of view starts a transition, and when that transition finishes,
 * the listener calls reset() for a new round.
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
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.ObjectShaker;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class BirdJump extends AppHandler {
	
	/**
	 * Counts Branch constructions since the last reset() and picks the gap tier in
	 * increaseBranchGap; it is static, so every instance shares one count.
	 */
	static int branchesCreated = 0;
	
	static final int MUSIC = 2;
	static final int WIDTH = 480, HEIGHT = 800;
	static final boolean PORTRAIT = true;
	
	float x, y;
	boolean justTouched, isTouched;
	boolean waitingToStart, goingRight, gameOver, instructions;
	float delta, birdT; int birdF, wingFlaps;
	/**
	 * maxY is the camera's target height, set to the bird's best height plus 150, and only reset()
	 * lowers it; nextBranchLeft and nextBranchRight are the heights where the next branch on each
	 * side goes.
	 */
	float maxY, velY, nextBranchLeft, nextBranchRight;
	/**
	 * The two trunk copies sit HEIGHT apart and take turns moving upward, so the trunks look
	 * endless.
	 */
	float trailCD, instrAlpha; int tree0Y, tree1Y;
	float gameOverCamX, gameOverCamY;
	
	TextureRegion backgroundR, treeLeftR, treeRightR, instructionsR;
	TextureRegion bushesR, starR;
	TextureRegion[] birdR = new TextureRegion[4];
	
	Sound bird_jumpS, crashS;
	
	Random gen = new Random();
	/**
	 * Tap areas are tested against the input x and y that update() copies each frame; exitCirc
	 * also gives the exit button's draw position.
	 */
	Circle playCirc = new Circle(312,245,60);
	Circle closeCirc = new Circle(168,245,60);
	Circle exitCirc = new Circle(443,632,34);
	Circle bird = new Circle(0,0, 28);
	Vector3 lerp = new Vector3();
	
	Array<Branch> branches = new Array<Branch>();
	Array<BirdCoin> coins = new Array<BirdCoin>();
	Array<Trail> trail = new Array<Trail>();
	
	TextureRegion[] branchLeftR = new TextureRegion[2];
	TextureRegion[] branchRightR = new TextureRegion[2];
	
	AssetManager manager = new AssetManager();
	OrthographicCamera cam = new OrthographicCamera();
	ShapeRenderer debug;
	ObjectShaker shaker;
	Transition transition;
	
	/**
	 * gameOver() starts the transition with reference 0; the reference is ignored, and any
	 * finished transition restarts the round.
	 */
	TransitionListener listener = new TransitionListener() {

		@Override
		public void transitionDone(int reference) {
			reset();
		}
	};
	
	public BirdJump(Game game) {
		super(game);
		cam.setToOrtho(false, WIDTH, HEIGHT);
		debug = new ShapeRenderer();
		shaker = new ObjectShaker();
		transition = new Transition(game);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
	}
	
	/**
	 * Alpha moves 2 units per second, so a full fade takes half a second; the panel's buttons
	 * respond only while it is at least 95% visible.
	 */
	void updateInstructions() {
		float instrAlphSpd = 2;
		if(instructions && instrAlpha<1) {
			instrAlpha+=delta*instrAlphSpd;
			if(instrAlpha>1) instrAlpha=1;
		}
		if(!instructions && instrAlpha>0) {
			instrAlpha-=delta*instrAlphSpd;
			if(instrAlpha<0) instrAlpha = 0;
		}
		
		/** When the alpha has gone forward a bit (before it's fully faded completely) */
		if(justTouched && instrAlpha>=0.95f) {
			if(playCirc.contains(x,y)) instructions=false;
			else if(closeCirc.contains(x,y)) leave();
		}
	}

    @Override
	public void leave() {
        g.appTransition.start(Game.APP_TO_MAIN);
	}
    
    /**
     * The next-branch heights and branchesCreated must be set before createBranches(), because
     * each Branch constructor reads and advances them; the right side starts lower (50 to 200)
     * than the left (300 to 500).
     */
    void reset() {
    	trail.clear();
    	gameOver = false;
    	goingRight = true;
    	coins.clear();
    	waitingToStart = true;
    	bird.x = 100;
    	bird.y = 180;
    	trailCD = 0;
    	tree0Y = 0;
    	velY = 0;
    	wingFlaps = 0;
    	tree1Y = HEIGHT;
    	branchesCreated = 0;
    	nextBranchLeft = MathUtils.random(300f,500f);
    	nextBranchRight = MathUtils.random(50f,200f);
    	cam.position.y = HEIGHT/2;
		cam.update();
    	maxY = HEIGHT/2;
    	branches.clear();
    	
    	createBranches(30);
    }
    
    void createBranches(int amount) {
    	for(int i=0; i<amount; i++) 
    		branches.add(new Branch());
    }
    
    /**
     * Input is copied before the loading check, so justTouched is current on every frame,
     * including loading frames.
     */
    @Override
	public void update(float delta) {
    	this.delta = delta;
    	isTouched = g.m.isTouched;
    	justTouched = g.m.justTouched;
    	
    	x = g.m.x;
    	y = g.m.y;
    	
    	if(loadingAssets) {
    		updateAssets();
    		return;
    	}
    	
    	shaker.update(delta);
    	transition.update(delta);
    	// The camera is pinned to the position saved at the crash plus the shake offset, and only
    	// while the shake runs.
    	if(gameOver && shaker.active)
    		cam.position.set(gameOverCamX + shaker.x, gameOverCamY + shaker.y, 0);
    	
    	if(!instructions && !gameOver) {
    	if(waitingToStart) {
    		/** Any touch outside the exit button starts the game */
    		if(justTouched && !exitCirc.contains(x,y)) {
        		waitingToStart = false;
        		flap();
        	}
    	}
    	else {
    	// Gravity is 780 units/s², and each flap sets velY to 450, so one flap lifts the bird
    	// about 450²/(2*780), roughly 130 units, before it falls.
    	velY -= 60*delta*13f;
    	bird.y += velY*delta;
    	trailCD -= delta;
    	if(trailCD<0) {
    		trailCD = 0.2f;
    		trail.add(new Trail());
    	}
    	// The loop runs backwards because removeIndex shifts later elements; each branch 80 units
    	// below the view is replaced at the next free height, so the pool stays at 30.
    	for(int i=branches.size-1; i>=0; i--) {
    		Branch b = branches.get(i);
    		b.update();
    		if(b.bounds.y < cam.position.y - HEIGHT/2 - 80)  {
    			branches.removeIndex(i);
    			branches.add(new Branch());
    		}
    	}
    	
    	// The camera moves 8% of the remaining distance toward maxY each frame, so it never drops
    	// while the bird falls.
    	lerp.set(WIDTH/2, maxY, 0);
    	cam.position.lerp(lerp, 0.08f);
    	cam.position.y = MathUtils.round(cam.position.y);
    	bird.x += (goingRight?1:-1)*(delta*220);
    	if(bird.y+150 > maxY) maxY = bird.y+150;
    	// A trunk copy one full HEIGHT below the view's bottom jumps up 2*HEIGHT, above the other
    	// copy; at camera y 1600 the limit is 400, so tree0Y 0 becomes 1600.
    	if(tree0Y <= cam.position.y - HEIGHT/2 - HEIGHT) tree0Y += 2*HEIGHT; 
    	if(tree1Y <= cam.position.y - HEIGHT/2 - HEIGHT) tree1Y += 2*HEIGHT;
    	
    	// The bird bounces between x 82.5 and 397.5, flipping its direction at each wall.
    	float bWidth = 82.5f;
    	if(bird.x > WIDTH- bWidth) {
    		bird.x = WIDTH- bWidth;
    		goingRight = false;
    	}
    	else if(bird.x < bWidth) {
    		bird.x = bWidth;
    		goingRight = true;
    	}
    	// Alpha starts at 2 and drops 1.9 per second, so it reaches zero after about 1.05 s,
    	// before the scale (0.8 at 0.7 per second, about 1.14 s).
    	for(int i=trail.size-1; i>=0; i--) {
    		Trail t = trail.get(i);
    		t.update();
    		if(t.scale<=0 || t.alpha<=0) 
    			trail.removeIndex(i);
    	}
    	for(int i=coins.size-1; i>=0; i--) {
    		BirdCoin c = coins.get(i);
    		c.update();
    		if(c.collected || c.bounds.y < cam.position.y - HEIGHT/2 - 50) 
    			coins.removeIndex(i);
    	}
    	
    	// The round ends only when the bird is fully below the view, with a 10-unit margin beyond
    	// its radius.
    	if(bird.y < cam.position.y - HEIGHT/2 - bird.radius-10) gameOver();
    	
    	flapWings();
    	
        // Taps on the exit button never count as flaps.
        if(justTouched && !exitCirc.contains(x,y)) flap(); 
    	}
    	
    	}
    	
    	// Exit works while waiting, while playing and after game over, but not while the
    	// instructions are up.
    	if(justTouched && exitCirc.contains(x,y)) {
    		if(!instructions) leave();
    	}
    	// This runs after the play block, so the tap that closes the instructions does not also
    	// start the game on the same frame.
    	updateInstructions();
    }
    
    /**
     * Each queued wing flap plays frames 0 to 3 at 0.05 s per frame and then drops the queue by
     * one.
     */
    private void flapWings() {
    	birdT -= delta;
    	if(birdT<0 && wingFlaps>0) {
			birdT = 0.05f;
			birdF++;
			if(birdF==3 && waitingToStart) velY=100;
			if(birdF>3) {
				birdF=0;
				wingFlaps--;
			}
		}
    }
    
    /**
     * velY is set rather than added to, so every tap gives the same jump whatever the falling
     * speed; at most two flap animations can be queued.
     */
    private void flap() {
    	g.playSound(bird_jumpS, 1f);
    	velY = 450;
		wingFlaps++;
		if(wingFlaps>2) wingFlaps = 2;
    }
	
	/**
	 * Each load shows the instructions fully opaque until the player dismisses them.
	 */
	@Override
	public void load() {
		g.app = this;
		g.m.setOrientation(PORTRAIT);
		instrAlpha=1; 
		instructions = true;
		loadAssets();
	}
	
	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		
		manager.load("arcade/birdJump/items.atlas", TextureAtlas.class);
		manager.load("music/music"+MUSIC+".mp3", Music.class);
		manager.load("arcade/birdJump/bird_jump.mp3", Sound.class);
		manager.load("arcade/birdJump/crash.mp3", Sound.class);
		manager.load("arcade/birdJump/trees.png", Texture.class);
	}
	
	/**
	 * manager.update() returns true once everything is loaded; the regions are then fetched and
	 * reset() starts the first round, after which update() stops coming here.
	 */
	private void updateAssets() {
    	loadingProgress = manager.getProgress();
    	if(manager.update()) {
    		TextureAtlas atlas = manager.get("arcade/birdJump/items.atlas", TextureAtlas.class);
    		backgroundR = atlas.findRegion("background");
    		instructionsR = atlas.findRegion("instructions");
    		Texture t = manager.get("arcade/birdJump/trees.png", Texture.class);
    		t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
    		treeLeftR = new TextureRegion(t, 0, 0, 56, HEIGHT);
    		treeRightR = new TextureRegion(t, 66, 0, 56, HEIGHT);
    		starR = atlas.findRegion("star");
    		bushesR = atlas.findRegion("bushes");
    		Tools.loadArray(atlas, birdR, "bird");
    		Tools.loadArray(atlas, branchLeftR, "branchLeft");
    		Tools.loadArray(atlas, branchRightR, "branchRight");
    		
    		a.setMusic(manager.get("music/music"+MUSIC+".mp3", Music.class));
    		crashS = manager.get("arcade/birdJump/crash.mp3", Sound.class);
    		bird_jumpS = manager.get("arcade/birdJump/bird_jump.mp3", Sound.class);
    		
    		loadingAssets = false;
    		reset();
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
	
	/**
	 * The gap range narrows with branchesCreated; for example, at 45 it is 240 to 380. Coins go at
	 * the middle of the new gap, near the trunk on the same side, with a second coin 40 units
	 * inward and 20 lower once the count passes 50.
	 */
	private void increaseBranchGap(boolean rightSide) {
		float min = 260;
		float max = 450;
		if(branchesCreated>70) {
			min = 175; 
			max = 220;
		} else if(branchesCreated>60) {
			min = 180; 
			max = 250;
		} else if(branchesCreated>50) {
			min = 210; 
			max = 320;
		} else if(branchesCreated>40) {
			min = 240; 
			max = 380;
		}
		int leftX = 80, rightX = WIDTH- 80;
		float increase = MathUtils.random(min,max);
		if(rightSide) {
			if(branchesCreated>50) {
				coins.add(new BirdCoin(rightX, nextBranchRight + increase/2));
				coins.add(new BirdCoin(rightX - 40, nextBranchRight + increase/2 - 20));
			}
			else coins.add(new BirdCoin(rightX, nextBranchRight + increase/2));
			nextBranchRight += increase;
		}
		else {
			if(branchesCreated>50) {
				coins.add(new BirdCoin(leftX, nextBranchLeft + increase/2));
				coins.add(new BirdCoin(leftX + 40, nextBranchLeft + increase/2 -20));
			}
			else coins.add(new BirdCoin(leftX, nextBranchLeft + increase/2));
			nextBranchLeft += increase;
		}
	}
	
	/**
	 * This counts only branches already in the array, so a Branch still being built is not
	 * included.
	 */
	private int getBranchesOnRight() {
		int c=0;
		for(Branch b : branches) {
			if(b.rightSide) c++;
		}
		return c;
	}
	
	private void drawGameOver() {
    	transition.draw();
		if(gameOver) {
			b.begin();
    	    a.font.setColor(1,1,1,1);
    	    a.font.getData().setScale(1);
    	    a.font.draw(b, "Game\nOver", 
    	    		0,HEIGHT*.575f, WIDTH, 1, true);
			b.end();
    	}
	}
	
	/**
	 * Drawing happens in three passes: the shaken background in screen space, the world through
	 * the camera (branches, trail, coins, then trunks over them and the bird), then bushes and UI
	 * in screen space again.
	 */
	@Override
	public void draw() {
		this.b.getProjectionMatrix().setToOrtho2D(0,0,WIDTH,HEIGHT);
		b.begin();
		b.disableBlending();
		b.draw(backgroundR, 0+shaker.x, 0+shaker.y);
		b.enableBlending();
		b.end();
		
		cam.update();
		this.b.setProjectionMatrix(cam.combined);
		b.begin();
		
		for(Branch b : branches) b.draw();
		for(Trail t : trail) t.draw();
		for(BirdCoin c : coins) c.draw();
		b.draw(treeLeftR, -10, tree0Y);
		b.draw(treeRightR, 490 - a.w(treeRightR), tree0Y);
		b.draw(treeLeftR, -10, tree1Y);
		b.draw(treeRightR, 490 - a.w(treeRightR), tree1Y);
		// The sprite is mirrored when the bird flies left and tilts with vertical speed: velY 450
		// gives 52.5 degrees, and velY -600 gives 0.
		m.drawTexture(birdR[birdF], bird.x + (goingRight?-8:8), bird.y + 3, !goingRight, false, 1, (goingRight?1:-1)*(30+velY/20));
		g.renderFlyingCoins();
		b.end();
		
		b.getProjectionMatrix().setToOrtho2D(0,0,WIDTH,HEIGHT);
		b.begin();
		b.draw(bushesR, 0+shaker.x, 0+shaker.y);
		drawDefaultUI();
		drawInstructions();
		b.end();
		drawGameOver();
	}
	
	/**
	 * Hitboxes are drawn as translucent red filled circles in camera space.
	 */
	@SuppressWarnings("unused")
	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.setProjectionMatrix(cam.combined);
		debug.updateMatrices();
		debug.setColor(Color.RED.r,Color.RED.g,Color.RED.b,0.6f);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		debug.circle(bird.x, bird.y, bird.radius);
		for(Branch b : branches) {
			debug.circle(b.bounds.x, b.bounds.y, b.bounds.radius);
		}
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	
	void drawDefaultUI() {
		b.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		/** Exit button */
    	float al = 1-instrAlpha;
		b.setColor(1,1,1,al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
		b.setColor(1,1,1,1);
		/** Coins */
		g.drawCoins(-2, 165);
	}
	
	void drawInstructions() {
		if(instrAlpha!=0) {
			b.setColor(1,1,1,instrAlpha);
			// The instruction panel scales about its center by instrAlpha, so it shrinks while it
			// fades.
			b.draw(instructionsR, 245 - a.w(instructionsR)/2, HEIGHT/4, a.w(instructionsR)/2, a.h(instructionsR)/2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1,1,1,1);
		}
	}
	
	/**
	 * A branch takes its height from its side's next-branch value, then advances that value. Side
	 * choice keeps the right-side count about 10 to 20: after reset() the first 11 branches go
	 * right.
	 */
	class Branch {
		Circle bounds = new Circle();
		TextureRegion texture;
		boolean rightSide;
		
		Branch() {
			branchesCreated++;
			int branchesOnRight = getBranchesOnRight();
			if(branchesOnRight>=20) rightSide = false;
			else if(branchesOnRight<=10) rightSide = true;
			else rightSide = MathUtils.randomBoolean();
			
			int r = 0;
			texture = rightSide?branchRightR[r]:branchLeftR[r];
			// These bounds hold only until the first update(), which sets the radius to 18 and x
			// to 83 or 397.
			bounds.x = rightSide?442 - a.w(texture):38; 
			bounds.y = rightSide?nextBranchRight:nextBranchLeft;
			bounds.radius = 22;
			
			increaseBranchGap(rightSide);
		}
		
		/**
		 * On a hit, the camera position is saved so update() can shake around it after game over.
		 */
		void update() {
			bounds.radius = 18;
			bounds.x = rightSide?397:83;
			if(Intersector.overlaps(bird, bounds)) {
				g.playSound(crashS, 1);
				shaker.shake(1, 10);
				gameOverCamX = cam.position.x;
				gameOverCamY = cam.position.y;
				gameOver();
			}
		}
		
		void draw() {
			// Branches are drawn at 80% size, 24 units below their hitbox centre.
			if(!rightSide) b.draw(texture, 32, bounds.y - 24, a.w(texture)*.8f, a.h(texture)*.8f);
			else b.draw(texture, 374, bounds.y - 24,a.w(texture)*.8f, a.h(texture)*.8f);
		}
	}
	
	class Trail {
		/**
		 * The field initializers copy the bird's position when the star is created, so each star
		 * stays where it was dropped.
		 */
		float posX = bird.x, posY = bird.y, rotation;
		float alpha = 2, scale=0.8f;
		
		void update() {
			alpha -= delta*1.9f;
			scale -= delta*0.7f;
			rotation += delta*200;
		}
		
		void draw() {
			b.setColor(1,1,1, MathUtils.clamp(alpha, 0, 1));
			m.drawTexture(starR, posX, posY, false, false, scale, rotation);
			b.setColor(Color.WHITE);
		}
	}
	
	class BirdCoin {
		Circle bounds = new Circle();
		float coinTime; int coinFrame;
		boolean collected;
		
		BirdCoin(float posX, float posY) {
			bounds.set(posX, posY, 30);
		}
		
		/**
		 * A collected coin gives 3 coins and 5 flying coin effects, and the update loop removes it
		 * on the same frame; the animation cycles 20 frames at 0.04 s each.
		 */
		void update() {
			if(Intersector.overlaps(bounds, bird)) {
				collected = true;
				g.addCoins(3);
				g.playSound(a.coinS);
				for(int i=0; i<5; i++)
					g.coinArray.add(new Coin(g, bounds.x, bounds.y, 0.8f, true));
			}
			
            coinTime+=delta;
            if(coinTime>=0.04f) {
                coinTime = 0;
                coinFrame++;
                if(coinFrame>19) coinFrame = 0;
            }
		}
		
		void draw() {
			m.drawTexture(a.coinR[coinFrame], bounds.x, bounds.y, false, false, 1, 0);
		}
	}
}
