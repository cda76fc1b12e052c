/*
 * Runs a crate-stacking arcade round in which crates and coins fall into six 80-pixel columns
 * while a bear, steered by touching the left or right half of the screen, walks, climbs crates and
 * collects coins. Each frame, update() polls asset loading, then advances the spawn timer, the
 * vertical scroll `height`, the bear's movement and every falling crate and coin; draw() renders
 * the same state with world y shifted by `height`. Rectangles around the bear's feet, sides and
 * head drive walking, climbing and the fatal hit test. A falling crate touching the head bound
 * calls gameOver(), which saves the record and starts a transition whose listener calls reset()
 * for the next round.
 */
package com.fenlavex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.PooledParticle;
import com.fenlavex.utils.ScreenShaker;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;

import java.util.Random;

public class Boxes extends AppHandler {
	/**
	 * Height of one crate in world units; each spawn cycle raises the stack by two of these.
	 */
	static final float BOX_HEIGHT=71;
	static final int MUSIC=3;
	//variables
	TextureRegion backgroundR;
	Sound crate_impactS;
	TextureRegion[] crateR=new TextureRegion[2];
	/**
	 * `height` is the world's vertical draw offset, eased toward `heightTarget`; `groundY` is the
	 * world y where crates and coins land.
	 */
	float instrAlpha,heightTarget,xOffset,x,y,height,spawnCD,groundY,gameTime,fallMultiplier;
	int crates;
	boolean justTouched,isTouched,instructions,started,climbing,gameOver;

	Random gen=new Random();
	/**
	 * Instruction-panel buttons, centred 72 pixels either side of x 240 in the 480x800 camera
	 * space.
	 */
	Circle playCirc=new Circle(240+72,245,60);
	Circle closeCirc=new Circle(240-72,245,60);
	
	Circle exitCirc=new Circle(443,632,34);
	Array<Box> boxes=new Array<Box>();
	/**
	 * `possibleCrateLoc` is a bag holding each column index 0–5 twice; `spawnLocations` holds the
	 * columns already used in the current spawn round.
	 */
	Array<Integer> spawnLocations=new Array<Integer>();
	Array<Integer> possibleCrateLoc=new Array<Integer>();
	Array<BoxCoin> coins=new Array<BoxCoin>();
	Array<PooledParticle> particles=new Array<PooledParticle>();
	Rectangle leftBound=new Rectangle();
	Rectangle rightBound=new Rectangle();
	Rectangle groundBound=new Rectangle();
	Rectangle hurtBound=new Rectangle();
	/**
	 * Bear's current downward fall speed, reset to zero whenever it stands or climbs.
	 */
	float moyAcc,delta;
	TextureRegion instructionsR;
	/**
	 * Fires when the game-over transition ends and starts a fresh round; `instructions` stays
	 * false, so play resumes without the panel.
	 */
	TransitionListener listener=new TransitionListener() {
		@Override
		public void transitionDone(int ref) {
			reset();
		}
	};
	OrthographicCamera cam=new OrthographicCamera();
	ScreenShaker shaker;
	
	//assets
	AssetManager manager;
	TextureRegion groundR;
	ParticleEffectPool fxPool;
	ShapeRenderer debug;
	int record;
	Transition transition;
	/**
	 * A y-up 480x800 camera is used for all drawing; the smoke pool keeps 5 effects and holds at
	 * most 30.
	 */
	public Boxes(Game g) {
		super(g);
		cam.setToOrtho(false,480,800);
		shaker=new ScreenShaker(cam);
		manager=new AssetManager();
		
		ParticleEffect fx=new ParticleEffect();
		fx.load(Gdx.files.internal("particles/crateSmoke"), Gdx.files.internal("particles"));
		fxPool=new ParticleEffectPool(fx,5,30);
		debug=new ShapeRenderer();
		
		record=g.prefs.getInteger("crateRecord");
		transition=new Transition(g);
		transition.setSpeed(0.7f);
		transition.setBlackoutDuration(0.6f);
		transition.setListener(listener);
	}
	/**
	 * Fades the panel at 2 alpha per second, so a full fade takes half a second; taps count only
	 * once alpha reaches 0.95, so buttons stay inactive while the panel fades.
	 */
	void updateInstructions(){
		float instrAlphSpd=2;
		if(instructions&&instrAlpha<1){
			instrAlpha+=delta*instrAlphSpd;
			if(instrAlpha>1)instrAlpha=1;
		}
		if(!instructions&&instrAlpha>0){
			instrAlpha-=delta*instrAlphSpd;
			if(instrAlpha<0)instrAlpha=0;
		}
		if(justTouched&&instrAlpha>=.95f){
			if(playCirc.contains(x, y)){
				instructions=false;
			}
			else if(closeCirc.contains(x, y)){
				leave();
			}
		}
	}
	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	/**
	 * Returns pooled smoke effects to their pool before clearing the list. Restarts the rise of
	 * `height` from -200 toward 0, which sets `started` on arrival.
	 */
	void reset(){
		for(PooledParticle p:particles){
			p.fx.free();
		}
		gameOver=false;
		particles.clear();
		started=false;
		crates=0;
		groundY=75;
		gameTime=0;
		g.bear.setRotation(0);
		fallMultiplier=.70f;
		coins.clear();
		possibleCrateLoc.clear();
		height=-200;
		heightTarget=0;
	
		boxes.clear();
		groundBound.set(240, groundY, 55, 10);
		leftBound.set(groundBound.x-20+groundBound.width/2, groundBound.y+40, 10, 10);
		rightBound.set(groundBound.x+20+groundBound.width/2, groundBound.y+40, 10, 10);
		// The bag was just cleared, so it is refilled as 0–5 twice, twelve entries.
		if(possibleCrateLoc.size==0){
			for(int j=0;j<12;j++){
				int k=j;
				if(k>=6)k-=6;
				possibleCrateLoc.add(k);
			}
		}
	}
	/**
	 * The score is `crates`, the number of crate landings this round.
	 */
	private void gameOver() {
		//save high score
		if(crates>record){
			record=crates;
			g.prefs.putInteger("crateRecord", record);
		}
		g.playSound(a.ouchS, 1);
		g.bear.setAnimation("idle0",true);
		gameOver=true;
		transition.start(0);
	}
	@Override
	public void update(float delta) {
		this.delta=delta;
		//global touch input
		x=g.m.x;
		y=g.m.y;
		justTouched=g.m.justTouched;
		isTouched=g.m.isTouched;
		// Assets are polled here until loading finishes; the game logic runs only after that.
		if (loadingAssets)
			updateAssets();
		else{
			transition.update(delta);
			shaker.update(delta);
			g.bear.lookAt(x, y);
			if(!instructions&&started)gameTime+=delta;
			// The cooldown counts down even before the round starts, but spawns happen only while
			// playing; the interval drops from 2.2 s to 0.95 s as `gameTime` passes 20, 35 and 50
			// s.
			spawnCD-=delta;
			if(spawnCD<0&&!instructions&&started){
				if(gameTime<20)
					spawnCD=2.2f;
				else if(gameTime<35)
					spawnCD=1.5f;
				else if(gameTime<50)
					spawnCD=1.2f;
				else
					spawnCD=.95f;
				spawnBoxes();
			}
			//update height;
			if(height>heightTarget){
				height-=360*delta;
				if(height<heightTarget)height=heightTarget;
			}else if(height<heightTarget&&!instructions){
				height+=250*delta;
				if(height>=heightTarget){
					height=heightTarget;
					started=true;
				}
			}
			//update moy
			if(started&&!gameOver){
				moveMoy();
				for(int i=boxes.size-1;i>=0;i--){
					Box b=boxes.get(i);
					b.update();
				}
				// Backward iteration lets collected coins be removed by index without skipping
				// entries.
				for(int i=coins.size-1;i>=0;i--){
					BoxCoin c=coins.get(i);
					c.update();
					// A coin is collected when it touches the bear's feet bound, which gives 2
					// coins and five flying coin effects.
					if(Intersector.overlaps(c.bounds, groundBound)){
						coins.removeIndex(i);
						g.addCoins(2);
						for(int j=0;j<5;j++){
							// Adding `height` turns the coin's world centre into screen space for
							// the flying effect.
							g.coinArray.add(new Coin(g, c.bounds.x+c.bounds.width/2, c.bounds.y+c.bounds.height/2+height, .8f, true));
						}
						g.playSound(a.coinS);
					}
				}
			}
			
			//when pressing the exit button, exit to menu
			if(justTouched&&exitCirc.contains(x, y)&&!instructions){
				leave();
			}
			updateInstructions();
		}
	}
	/**
	 * Snaps the feet to the floor or to the top of an overlapping crate and reports whether the
	 * bear stands. The crate case sits 1 unit inside the top, so the overlap stays and the next
	 * check still finds support.
	 */
	boolean onGround(){
		if(groundBound.y<=height+groundY){
			groundBound.y=height+groundY;
			return true;
		}
		for(Box b:boxes){
			if(Intersector.overlaps(groundBound, b.bounds)){
				groundBound.y=b.bounds.y+b.bounds.height-1;
				return true;
			}
		}
		return false;
	}
	/**
	 * On touching a crate's side, places the bear's centre 30 units outside that edge and sets
	 * `climbing`, which lets moveMoy push the bear upward.
	 */
	boolean sideCollision(boolean rightSide){
		for(Box b:boxes){
			if(rightSide){
				if(Intersector.overlaps(rightBound, b.bounds)){
					groundBound.x=b.bounds.x-30-groundBound.width/2;
					climbing=true;
					return true;
				}
			}else{
				if(Intersector.overlaps(leftBound, b.bounds)){
					groundBound.x=b.bounds.width+b.bounds.x+30-groundBound.width/2;
					climbing=true;
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Only crates still falling count as hits; landed crates are just obstacles.
	 */
	boolean hurtCollision(){
		for(Box b:boxes){
			if(Intersector.overlaps(hurtBound, b.bounds)&&!b.collided){
				return true;
			}
		}
		return false;
	}
	/**
	 * Reads up to five pointers, scales their x to the 480-wide space and sorts them by screen
	 * half. Exactly one half held moves the bear; both or neither makes it stand.
	 */
	void moveMoy(){
		if(justTouched&&exitCirc.contains(x, y))return;
		float speed=300;
		xOffset=0;
		//check input
			int pointerLeft=-1,pointerRight=-1;
			for(int i=0;i<5;i++){
				float x=Gdx.input.getX(i)*480/Gdx.graphics.getWidth();
				if(Gdx.input.isTouched(i)){
					if(x>240){
						pointerRight=i;
					}else{
						pointerLeft=i;
					}
				}
			}
			
			//stand still
			if((pointerLeft>-1&&pointerRight>-1)||(pointerLeft==-1&&pointerRight==-1)){
				g.bear.setAnimation("idle0",true);
				g.bear.setRotation(0);
				climbing=false;
			}
			float boxOffsetX=2;
			//right
			if(pointerLeft==-1&&pointerRight>-1){
				g.bear.setAnimation("walk",0, true);
				// While `climbing`, onGround() is skipped. The first side contact sets `climbing`
				// and climbs at rotation 90; once above the crate the bear steps sideways and
				// `climbing` clears.
				if(!sideCollision(true)&&(climbing||onGround())){
					groundBound.x+=delta*speed;
					g.bear.setRotation(0);
					climbing=false;
				}
				else if(climbing){
					groundBound.y+=delta*speed;
					g.bear.setRotation(90);
					xOffset=-boxOffsetX;
				}	
			}
			//left
			else if(pointerLeft>-1&&pointerRight==-1){
				g.bear.setAnimation("walk",0, true);
				if(!sideCollision(false)&&(climbing||onGround())){
					groundBound.x-=delta*speed;
					climbing=false;
					g.bear.setRotation(0);
				}
				else if(climbing){
					groundBound.y+=delta*speed;
					g.bear.setRotation(270);
					xOffset=boxOffsetX;
				}
			}
			//check for collisions
			if(hurtCollision()){
				gameOver();
			}
			//falling
			if(!onGround()&&!climbing&&g.bear.getRotation()==0){
				moyAcc+=delta*60*9*5;
				groundBound.y-=delta*moyAcc;
				g.bear.setAnimation("idle0",true);
			}
			else{
				moyAcc=0;
			}
			//keep inside bounds
			if(groundBound.x>420)groundBound.x=420;
			if(groundBound.x<10)groundBound.x=10;
			//update boundaries
			onGround();
			// Side sensors sit 30 units left and right of the bear's centre just above the feet.
			// The head bound, 50 wide, sits 55 units above the feet.
			leftBound.set(groundBound.x-30+groundBound.width/2-leftBound.width/2, groundBound.y+5, 10, 10);
			rightBound.set(groundBound.x+30+groundBound.width/2-leftBound.width/2, groundBound.y+5, 10, 10);
			hurtBound.set(groundBound.x+groundBound.width/2-hurtBound.width/2, groundBound.y+55, 50, 10);
		}
	/**
	 * Spawns one or two crates per round, or two or three after 60 s, each in a distinct column
	 * and each with a coin above it.
	 */
	void spawnBoxes(){
		spawnLocations.clear();
		int boxesToSpawn=gen.nextInt(2)+1;
		if(gameTime>60){
			boxesToSpawn=gen.nextInt(2)+2;
		}
		for(int i=0;i<boxesToSpawn;i++){
			//raise all other boxes
			if(possibleCrateLoc.size==0){
				// The bag is empty, so all 12 crates of the cycle were placed, two per column. The
				// view target then drops two crate heights, 142 units, and the bag is refilled.
				heightTarget-=(BOX_HEIGHT+BOX_HEIGHT);
				if(fallMultiplier<1.12f)fallMultiplier+=.8f;
				for(int j=0;j<12;j++){
					int k=j;
					if(k>=6)k-=6;
					possibleCrateLoc.add(k);
				}
			}
			//get a random loc from the possible spots
			int spawnX=possibleCrateLoc.get(gen.nextInt(possibleCrateLoc.size));
			//stop when every remaining spot is already taken this round
			boolean freeSpot=false;
			// Example: if the bag holds only {3, 3} and column 3 was used this round, no free spot
			// exists and the round ends early instead of looping forever below.
			for(int loc:possibleCrateLoc)
				if(!spawnLocations.contains(loc, true))freeSpot=true;
			if(!freeSpot)
				break;
			//spawn box at a loc where there isn't already a box
			while(spawnLocations.contains(spawnX, true))
				spawnX=possibleCrateLoc.get(gen.nextInt(possibleCrateLoc.size));
			// Removes only one occurrence of the column; the identity test works because small
			// Integer values are cached by autoboxing.
			possibleCrateLoc.removeValue(spawnX, true);
			spawnLocations.add(spawnX);
			boxes.add(new Box(spawnX));
			coins.add(new BoxCoin(spawnX));
		}
	}
	@Override
	public void load() {
		g.app=this;
		instrAlpha=1;
		instructions=true;
		reset();
		loadAssets();
	}
	private void loadAssets(){
		loadingAssets=true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("arcade/boxes/items.atlas", TextureAtlas.class);
		manager.load("arcade/boxes/crateImpact.mp3",Sound.class);
		manager.load("music/music"+MUSIC+".mp3",Music.class);
	}
	/**
	 * manager.update() loads a step per call and returns true once all queued assets are ready;
	 * only then are regions and sounds read.
	 */
	private void updateAssets(){
		loadingProgress=manager.getProgress();
		if(manager.update()){
			TextureAtlas atlas=manager.get("arcade/boxes/items.atlas",TextureAtlas.class);
			//assign sounds & music
			a.setMusic(manager.get("music/music"+MUSIC+".mp3",Music.class));
			//get assets from atlas
			backgroundR=atlas.findRegion("background");
			instructionsR=atlas.findRegion("instructions");
			groundR=atlas.findRegion("ground");
			Tools.loadArray(atlas,crateR, "crate");
			
			//sounds
			crate_impactS=manager.get("arcade/boxes/crateImpact.mp3",Sound.class);
			loadingAssets=false;
			g.bear.setSize(.35f);
		}
	}
	//called on when the game is being played
	@Override
	public void draw() {
		//draw objects
		Gdx.gl.glClearColor(128/255f,229/255f,1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		b.setProjectionMatrix(cam.combined);
		b.begin();
		b.draw(backgroundR,0,0);
		// The ground and all world objects are drawn offset by `height`, so lowering it scrolls
		// the scene.
		b.draw(groundR,-3,height);
		for(BoxCoin c:coins){
			c.draw();
		}
		for(Box box:boxes){
			box.draw();
		}
		// Effects are drawn, then freed back to the pool once complete; the backward loop keeps
		// removal safe.
		for(int i=particles.size-1;i>=0;i--){
			PooledParticle p=particles.get(i);
			p.draw(b, delta, height);
			if(p.fx.isComplete()){
				p.fx.free();
				particles.removeIndex(i);
			}
		}
		g.bear.setSize(.35f);
		// `xOffset` nudges the bear 2 units toward the crate while it climbs sideways.
		g.bear.draw(groundBound.x+groundBound.width/2+xOffset,groundBound.y+height,delta);
		g.renderFlyingCoins();
		//set default state
		drawDefaultUI();
		drawInstructions();
		b.end();
		// Runs after b.end() because it draws the transition and begins its own batch for the
		// text.
		drawGameOver();
	}
	private void drawGameOver(){
		transition.draw();
		if(gameOver){
			b.begin();
			a.font.setColor(1,1,1,1);
			a.font.getData().setScale(1);
			a.font.draw(b, "Game\nOver", 0, 460, 480, Align.center, true);
			b.end();
			
		}
	}
	void drawDebug(){
		debug.setColor(Color.RED);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		debug.rect(groundBound.x, groundBound.y, groundBound.width, groundBound.height);
		debug.setColor(Color.YELLOW);
		debug.rect(leftBound.x, leftBound.y, leftBound.width, leftBound.height);
		debug.rect(rightBound.x, rightBound.y, rightBound.width, rightBound.height);
		debug.setColor(Color.BLUE);
		debug.rect(hurtBound.x, hurtBound.y, hurtBound.width, hurtBound.height);
		debug.end();
	}
	void drawDefaultUI(){
		// The exit button fades in as the instructions fade out.
		float al=1-instrAlpha;
		b.setColor(1,1,1,al);
		//draw exit button
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
		b.setColor(1,1,1,1);
		g.drawCoins(-2, 165);
	}
	void drawInstructions(){
		//draw instructions
		if(instrAlpha!=0){
			b.setColor(1,1,1,instrAlpha);
			// Scale equals alpha, so the panel grows from its centre as it fades in.
			b.draw(instructionsR,245-a.w(instructionsR)/2,200,a.w(instructionsR)/2,a.h(instructionsR)/2,a.w(instructionsR),a.h(instructionsR),instrAlpha,instrAlpha,0);
			b.setColor(1,1,1,1);
		}
	}
	/**
	 * Finds another crate in the same column overlapping this one; only same-column crates can
	 * stack.
	 */
	Box checkBoxCollision(Box currentBox){
		for(Box box:boxes){
			if(box==currentBox)continue;
			if(currentBox.tileX==box.tileX&&Intersector.overlaps(box.bounds, currentBox.bounds)){
				return box;
			}
		}
		return null;
	}
	/**
	 * Finds a crate in the coin's column that the coin rests on.
	 */
	Box checkCoinCollision(BoxCoin coin){
		for(Box box:boxes){
			if(coin.tileX==box.tileX&&Intersector.overlaps(box.bounds, coin.bounds)){
				return box;
			}
		}
		return null;
	}
	/**
	 * A falling crate whose world bounds start 5 units above the screen top relative to the
	 * current scroll.
	 */
	class Box{
		Rectangle bounds=new Rectangle();
		int tileX,type;
		float yAcc;
		boolean collided;
		Box(int tileX){
			this.tileX=tileX;
			type=gen.nextInt(2);
			// Column n starts at x 80n+1 with width 78, leaving a 1-unit gap on each side; draw()
			// subtracts the 1 back.
			bounds.set(tileX*80+1,805-height,78,BOX_HEIGHT);
		}
		void update(){
			if(!collided){
				// Gravity adds 540 per second each second, scaled by `fallMultiplier` when
				// applied.
				yAcc+=delta*9*60;
				bounds.y-=yAcc*delta*fallMultiplier;
				if(bounds.y<=groundY){
					collided=true;
					bounds.y=groundY;
					//add particle effect
					particles.add(new PooledParticle(fxPool.obtain(),bounds.x,bounds.y));
					shaker.rumbleScreen(.2f,4);
					g.playSound(crate_impactS,1);
					crates++;
				}
				Box otherBox=checkBoxCollision(this);
				if(otherBox!=null){
					// Rests on top of the crate below. Either landing counts one crate, shakes the
					// screen and plays the impact sound.
					bounds.y=otherBox.bounds.y+bounds.height;
					collided=true;
					//add particle effect
					particles.add(new PooledParticle(fxPool.obtain(),bounds.x,bounds.y));
					shaker.rumbleScreen(.2f,4);
					g.playSound(crate_impactS,1);
					crates++;
				}
			}
		}
		void draw(){
			b.draw(crateR[type],bounds.x-1,bounds.y+height);
			
		}
	}
	/**
	 * A coin falling with its crate, spawned 120 units higher so it lands on top of it.
	 */
	class BoxCoin{
		Rectangle bounds=new Rectangle();
		int tileX,coinFrame;
		float yAcc,coinTime;
		boolean collided;
		BoxCoin(int tileX){
			this.tileX=tileX;
			bounds.set(tileX*80+25,925-height,50,50);
		}
		void update(){
			updateCoin();
			if(!collided){
				yAcc+=delta*9*60;
				bounds.y-=yAcc*delta*fallMultiplier;
				if(bounds.y<=groundY){
					collided=true;
					bounds.y=groundY;
				}
				Box otherBox=checkCoinCollision(this);
				if(otherBox!=null){
					// Rests 5 units above the top of the crate below.
					bounds.y=otherBox.bounds.y+otherBox.bounds.height+5;
					collided=true;
				}
			}
		}
		/**
		 * Steps through 20 frames every 0.04 s, one loop per 0.8 s.
		 */
		void updateCoin(){
			float animSpeed=0.04f;
			coinTime+=delta;
			if(coinTime>=animSpeed){
				coinTime=0;
				coinFrame++;
				if(coinFrame>19)coinFrame=0;
			}
		}
		void draw(){
			b.draw(a.coinR[coinFrame],bounds.x+15-a.w(a.coinR[coinFrame])/2,bounds.y+height);
		}
	}
	@Override
	public void dispose() {
		manager.clear();
	}
}
