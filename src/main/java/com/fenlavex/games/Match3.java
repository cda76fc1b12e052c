/*
 * Runs an eight-by-eight match-three candy board on a 480 by 800 y-up camera, with an instructions
 * overlay, idle hints, special candies and cascading refills. Each frame, update reads the pointer
 * and waits for asset loading to finish. After that, while no candy is tweening, it advances the
 * hint timer, turns a drag into a swap, and checks the swapped or fallen candies for runs. A match
 * goes through removeCandy, which collects candies in candyToRemove and fires any specials.
 * adjustCandy then drops the candies above, replaceCandy spawns new ones, and every candy that
 * moved goes into candyToCheck so cascades are found later. The grid array is shared by all of
 * these and by Candy, which writes its own cell when built, moved or done tweening; load must run
 * before update.
 */
package com.fenlavex.games;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;
import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.TweenManager;
import aurelienribon.tweenengine.equations.Bounce;
import aurelienribon.tweenengine.equations.Cubic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.ParticleEffectPool;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.Tools;

import java.util.ArrayList;
import java.util.Random;

public class Match3 extends AppHandler {
	/**
	 * Picks the track file "music/music7.mp3" in both loadAssets and updateAssets.
	 */
	static final int MUSIC = 7;
	/**
	 * Particle types: PARTICLE uses a pooled effect, while the two stripe types draw a
	 * candyStripesR sprite that stretches and then fades.
	 */
	static final int PARTICLE = 2;
	static final int STRIPE_VERT = 0;
	static final int STRIPE_HORIZ = 1;
	/**
	 * A color value that checkGem treats as matching any color; it is given to color-bomb candies.
	 */
	protected static final int ALL_COLORS = 6;
	float x,y;
	/**
	 * Values of Candy.type: 0 is plain, 1 to 3 are drawn from candySpecialR by color, and 4 is
	 * drawn with candyR[5].
	 */
	protected static final int VERTICAL_COMBO = 2;
	protected static final int X_COMBO = 3;
	protected static final int HORIZONTAL_COMBO = 1;
	protected static final int NO_COMBO = 0;
	protected static final int COLOR_COMBO = 4;
	boolean justTouched,isTouched;
	/**
	 * The grid array is allocated GRID_TOP rows tall, but the match, fill and hint loops only
	 * cover the first GRID_HEIGHT rows.
	 */
	protected static final int GRID_HEIGHT = 8;
	protected static final int GRID_WIDTH = 8;
	protected static final int GRID_TOP = 16;
	float time_remaining;
	boolean instructions;
	AssetManager manager;
	float instrAlpha;
	OrthographicCamera cam;
	float delta,gameOverT;
	/**
	 * Board origin in camera units, so tile (3,2) is drawn from 3*57+10 = 181 and 2*57.5+148 =
	 * 263.
	 */
	static final float X_OFFSET = 10;
	static final float Y_OFFSET = 148;
	TextureRegion instructionsR,skyR,backgroundR,candyOverlayR,candyBkR,candySkyR,candyStripesR,candyBarR;
	protected static final float[] COLOR_CHOCOLATE = {0.470588f,0.266666f,0.129411f};
	protected static final float[] COLOR_SUN = {1,0.964705f,0.835294f};
	static final float TILE_W = 57,TILE_H = 57.5f;
	protected static final float[] COLOR0 = {214f/255,103f/255,243f/255};
	protected static final float[] COLOR1 = {245f/255,105f/255,105f/255};
	protected static final float[] COLOR2 = {89f/255,131f/255,237f/255};
	protected static final float[] COLOR3 = {120f/255,197f/255,217f/255};
	protected static final float[] COLOR4 = {255f/255,211f/255,116f/255};
	protected static final float[] COLOR5 = {157f/255,224f/255,112f/255};
	protected static final float[][] COLORS = {COLOR0,COLOR1,COLOR2,COLOR3,COLOR4,COLOR5};
	protected static final float GRAVITY = 9;
	static final float TOTAL_TIME = 90;
	/**
	 * Seconds since the last touch or hint; a hint is searched for after 3.
	 */
	float user_t;
	Random gen = new Random();
	/**
	 * Indexed [x][y] with y = 0 as the bottom row, because the camera's y axis points up.
	 */
	public Candy[][] grid = new Candy[GRID_WIDTH][GRID_TOP];
	TextureRegion[] candyR = new TextureRegion[6];
	TextureRegion[] candySpecialR = new TextureRegion[5];
	Circle playCirc = new Circle(312,245,60);
	Circle closeCirc = new Circle(168,245,60);
	Circle exitCirc = new Circle(443,658,34);
	Sound candyClearS;
	Sound[] candyComboS = new Sound[3];
	Candy hintCandy1,hintCandy2;
	boolean hint_enlarge,showingHint;
	private int pulses;
	ArrayList<Candy> hintArray;
	private int firstY;
	private int firstX;
	/**
	 * Set by gemsToBeChecked with the two swapped tiles and consumed by checkSwappedCandy once
	 * both candies stop moving.
	 */
	boolean gemsToCheck;
	private int toCheckTx;
	private int toCheckTy;
	private int toCheckFx;
	private int toCheckFy;
	private int score;
	private int combo;
	/**
	 * candy holds every candy that is drawn and updated, including shrinking removed ones;
	 * candyToCheck holds candies to test for runs once they settle; candyToRemove holds the
	 * current match.
	 */
	ArrayList<Candy> candy;
	ArrayList<Candy> candyToCheck;
	ArrayList<Candy> candyToRemove;
	Array<Particle> particles;
	ParticleEffectPool particlePool;
	private int record;
	private String tr;
	/**
	 * combo_alpha fades at 0.8 per second while combo_y rises 50 units per second.
	 */
	float combo_alpha,combo_y;
	boolean swappingGem;
	Candy cToSwap;
	
	public Match3(Game g) {
		super(g);
		candy = new ArrayList<Candy>();
		candyToCheck = new ArrayList<Candy>();
		candyToRemove = new ArrayList<Candy>();
		hintArray = new ArrayList<Candy>();
		particles = new Array<Particle>();
		manager = new AssetManager();
		cam = new OrthographicCamera();
		// The 480 by 800 view matches the hard-coded touch circles and draw positions.
		cam.setToOrtho(false, 480, 800);
		

		ParticleEffect fx = new ParticleEffect();
		fx.load(Gdx.files.internal("particles/candyParticle"), Gdx.files.internal("particles"));
		// Pool starts with 5 effects and keeps at most 30 freed ones.
		particlePool = new ParticleEffectPool(fx, 5, 30);
		
		record = g.prefs.getInteger("candyRecord");
	}

	/**
	 * Fades the overlay at 2 per second, so a full fade takes half a second. Taps count only at
	 * alpha 0.95 or above, so the buttons can't be hit while it is fading.
	 */
	void updateInstructions() {
		float instrAlphSpd = 2;
		if(instructions) {
			if(instrAlpha < 1) {
				instrAlpha += delta*instrAlphSpd;
				if(instrAlpha > 1) {
					instrAlpha = 1;
				}
			}
		}
		if(!instructions) {
			if(instrAlpha > 0) {
				instrAlpha-= delta*instrAlphSpd;
				if(instrAlpha < 0) {
					instrAlpha = 0;
				}
			}
		}
		
		if(justTouched) {
			if(instrAlpha >= 0.95f) {
				if(playCirc.contains(x, y)) {
					instructions = false;
				}
				else if(closeCirc.contains(x, y)) {
					leave();
				}
			}
		}
	}
	@Override
	public void leave() {
		g.appTransition.start(Game.APP_TO_MAIN);
	}

	/**
	 * Starts a new round: score, timers, combo and lists are cleared, the grid is emptied, and a
	 * fresh board is dropped in.
	 */
	void reset() {
		gameOverT = 0;
		score = 0;
		time_remaining = TOTAL_TIME;
		combo_alpha = 0;
		combo = 0;
		user_t = 0;
		hintArray.clear();
		for(int x = 0;x < GRID_WIDTH;x++) {
			for(int y = 0;y < GRID_HEIGHT;y++) {
				grid[x][y] = null;
			}
		}
		candy.clear();
		candyToCheck.clear();
		candyToRemove.clear();
		swappingGem = false;
		gemsToCheck = false;
		populateGrid();
	}
	
	@Override
	public void update(float delta) {
		// Pointer state is copied into fields so that swapping, updateInstructions and the exit
		// check all see the same values this frame.
		this.delta = delta;
		x = g.m.x; y = g.m.y;
		justTouched = g.m.justTouched; isTouched = g.m.isTouched;
		if(loadingAssets) {
			updateAssets();
		}
		else {

			updateInstructions();
			g.bear.lookAt(x, y);

			uiAnimations();
			if(justTouched) {
				if (exitCirc.contains(x, y)) {
					if(!instructions) {
						leave();
					}
				}
			}
			if(showingHint) {
				showHint();
			}
			Candy c;
			// Removed candies shrink to scale 0 in Candy.update and are only dropped here; the
			// loop walks backwards so a removal doesn't shift the indices still to be visited.
			for(int i = candy.size()-1;i >= 0;i--) {
				c = candy.get(i);
				if(c.scale == 0) {
					candy.remove(i);
				}
			}
			if(!instructions) {
				for(Candy tc:candy) {
					tc.update(delta);
				}
				// Returning while any candy tweens holds back the hint timer, input and match
				// checks until the board is still, so each cascade step resolves only after the
				// previous fall ends.
				if(!(gameOverT > 0)) {
					for(Candy tc:candy) {
						if(tc.tweening) {
							return;
						}
					}
					user_t += delta;
					if(user_t > 3) {
						getHint();
						user_t = 0;
						// getHint may have rebuilt the board and left hintArray empty, so the
						// pulse only starts when a pair was found.
						showingHint = !hintArray.isEmpty();
						hint_enlarge = true;
						pulses = 0;
					}
					// Only touches over the board, from y 148 up to 608 and 10 units in from each
					// side, reach swapping.
					if(x >= X_OFFSET && x <= 480-X_OFFSET && y >= Y_OFFSET && y <= 800-192) {
						if(!instructions)
						swapping(x,y,justTouched);
					}
					if(gemsToCheck) {
						checkSwappedCandy();
					}
					if(candyToCheck.size() > 0) {
						checkFallingCandy();
					}
				}
				else {
					gameOverT -= delta;
					// When the countdown ends, a better score is saved to preferences before the
					// board is reset.
					if(gameOverT <= 0) {
						if(score > record) {
							record = score;
							g.prefs.putInteger("candyRecord", record);
						}
						reset();
					}
				}
			}
		}
	}

	void uiAnimations() {
		if(combo_alpha > 0) {
			combo_alpha -= delta*0.8f;
			combo_y += 50*delta;
			if(combo_alpha < 0) { combo_alpha = 0; }
		}
	}
	/**
	 * Each cleared candy calls this with 1, adding one point to the score and one coin.
	 */
	public void addScore(int s) {
		if(combo >= 3) {
			
		}
		score += s;
		g.addCoins(s);
	}
	/**
	 * Scales both hint candies between 1 and 1.3 at one unit per second. Each grow or shrink phase
	 * counts as a pulse, so the hint stops after 4 phases, which is two full pulses.
	 */
	void showHint() {
		if(hint_enlarge) {
			hintCandy1.scale += delta; hintCandy2.scale += delta;
			if(hintCandy1.scale > 1.3) {
				hint_enlarge = false; pulses++;
			}
		}
		else {
			hintCandy1.scale -= delta; hintCandy2.scale -= delta;
			if(hintCandy1.scale <= 1) {
				hintCandy1.scale = 1; hintCandy2.scale = 1;
				hint_enlarge = true; pulses++;
				if(pulses >= 4) {
					showingHint = false;
				}
			}
		}
	}
	/**
	 * The board is reset before assets exist because it only holds data; textures are needed only
	 * once loading ends.
	 */
	@Override
	public void load() {
		g.app = this;
		instrAlpha = 1;
		instructions = true;
		reset();
		loadAssets();
	}
	/**
	 * Only queues the files; updateAssets advances the loading each frame and fetches them when
	 * done.
	 */
	private void loadAssets() {
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		
		manager.load("arcade/match3/items.atlas", TextureAtlas.class);
		manager.load("music/music" + (MUSIC) + ".mp3",Music.class);
		manager.load("arcade/match3/candyClear.mp3",Sound.class);
		for(int i = 0;i < 3;i++) {
			manager.load("arcade/match3/candyCombo"+i+".mp3",Sound.class);
		}
	}

	private void updateAssets() {
		loadingProgress = manager.getProgress();
		// manager.update returns true once every queued asset is loaded. Only then are the regions
		// and sounds read and loadingAssets cleared, which lets update run the game.
		if (manager.update()) {
			TextureAtlas atlas = manager.get("arcade/match3/items.atlas",TextureAtlas.class);
			backgroundR = atlas.findRegion("background");
			instructionsR = atlas.findRegion("instructions");
			skyR = atlas.findRegion("sky");
			candyOverlayR = atlas.findRegion("candyOverlay");
			candyBkR = atlas.findRegion("candyBk");
			candySkyR = atlas.findRegion("candySky");
			candyStripesR = atlas.findRegion("candyStripes");
			candyBarR = atlas.findRegion("candyBar");
			Tools.loadArray(atlas, candyR, "candy");
			Tools.loadArray(atlas, candySpecialR, "candySpecial");
			a.setMusic(manager.get("music/music" + (MUSIC) + ".mp3",Music.class));
			candyClearS = manager.get("arcade/match3/candyClear.mp3",Sound.class);

			for(int i = 0;i < 3;i++) {
				candyComboS[i] = manager.get("arcade/match3/candyCombo"+i+".mp3",Sound.class);
			}
			loadingAssets = false;
			g.bear.setSize(0.65f);
		}
	}
	
	@Override
	public void draw() {
		b.setProjectionMatrix(cam.combined);
		b.begin();
		// The background fills the whole 480 by 800 view, so it is drawn without blending.
		b.disableBlending();
		b.draw(backgroundR,0,0,480,800);
		b.enableBlending();
		
		if(gameOverT > 0) {
			a.font.getData().setScale(1);
			// The countdown text's alpha is capped at 0.5 and then follows gameOverT down to 0 in
			// its last half second.
			float alp = gameOverT;
			if(alp > 0.5f) {
				alp = 0.5f;
			}
			a.font.setColor(1,1,1,alp);
			a.font.draw(b, Integer.toString((MathUtils.ceil(gameOverT))), 0, 400, 480, Align.center,true);
		}
			// Each sprite is centred in its tile and scaled about its centre; a 50-wide region at
			// c.x = 171 is drawn from 171+28.5-25+10 = 184.5.
			for(Candy c:candy) {
				if(c.type == 0) {
					b.draw(candyR[c.color], (c.x+TILE_W/2-a.w(candyR[c.color])/2)+X_OFFSET, (c.y+TILE_H/2-a.h(candyR[c.color])/2)+Y_OFFSET, a.w(candyR[c.color])/2, a.h(candyR[c.color])/2, a.w(candyR[c.color]), a.h(candyR[c.color]), c.scale, c.scale, 0);
				}
				else if(c.type >= 1 && c.type <= 3) {
					b.draw(candySpecialR[c.color], (c.x+TILE_W/2-a.w(candySpecialR[c.color])/2)+X_OFFSET, (c.y+TILE_H/2-a.h(candySpecialR[c.color])/2)+Y_OFFSET, a.w(candySpecialR[c.color])/2, a.h(candySpecialR[c.color])/2, a.w(candySpecialR[c.color]), a.h(candySpecialR[c.color]), c.scale, c.scale, 0);
				}
				else if(c.type == 4) {
					b.draw(candyR[5], (c.x+TILE_W/2-a.w(candyR[5])/2)+X_OFFSET, (c.y+TILE_H/2-a.h(candyR[5])/2)+Y_OFFSET, a.w(candyR[5])/2, a.h(candyR[5])/2, a.w(candyR[5]), a.h(candyR[5]), c.scale, c.scale, 0);

				}
			}
		// The sky is drawn after the candies from y 612 up, so new candies that start above the
		// board are hidden until they fall into view.
		b.draw(skyR, 0, 800-188);
		g.bear.draw(240, -20, delta);
		
		
		
		// Particles are stepped and drawn here, walking backwards so removals are harmless.
		// Finished pooled effects are freed back to particlePool, and stripes are dropped once
		// their alpha reaches 0.
		for(int i = particles.size-1;i >= 0;i--) {
			Particle p = particles.get(i);
			p.update();
			p.draw();
			if(p.type == PARTICLE && p.fx.isComplete()) {
				p.fx.free();
				particles.removeIndex(i);
			}
			if((p.type == STRIPE_HORIZ || p.type == STRIPE_VERT) && p.alpha == 0) {
				particles.removeIndex(i);
			}
		}
		
		drawDefaultUI();
		drawInstructions();
		b.end();
	}


	void drawDefaultUI() {
		// The exit button fades in as the instructions fade out.
		float al = 1 - instrAlpha;
		if(al > 1) {
			al = 1;
		}
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
		b.setColor(1, 1, 1, 1);
		g.drawCoins(-2, 165);
	}
	void drawInstructions() {
		if(instrAlpha != 0) {
			b.setColor(1, 1, 1, instrAlpha);
			// The instructions image is scaled by its alpha as well, so it shrinks as it fades.
			b.draw(instructionsR,245-a.w(instructionsR)/2,200,a.w(instructionsR)/2,a.h(instructionsR)/2,a.w(instructionsR),a.h(instructionsR),instrAlpha,instrAlpha,0);
			b.setColor(1, 1, 1, 1);	
		}
	}
	/**
	 * Only settled candies are tested. The first one found in a run is removed and the method
	 * returns, so at most one match is resolved per frame. Settled candies without a run leave the
	 * list, and moving ones stay for a later frame.
	 */
	public void checkFallingCandy() {
		Candy c;
		for(int i = 0;i < candyToCheck.size();i++) {
			c = candyToCheck.get(i);
			if(!c.tweening) {
				if(isStreak(c.tileX,c.tileY)) {
					removeCandy(c.tileX, c.tileY);
					candyToCheck.remove(c);
					return;
				}
				candyToCheck.remove(i);
			}
		}
	}
	/**
	 * Resolves the run through (x,y). A run of exactly 4 keeps this candy as a stripe, and a run
	 * of 5 makes it a cross or a color bomb at random. The rest of the run is collected, specials
	 * in it fire, every collected candy is cleared, and the board is then collapsed and refilled.
	 */
	public void removeCandy(int x,int y) {
		Candy currCandy = grid[x][y];
		candyToRemove.add(currCandy);
		int color = grid[x][y].color;
		int vStreak = verticalStreak(x,y);
		int hStreak = horizontalStreak(x,y);
		if(vStreak >= 2 || hStreak >= 2) {
			if(currCandy.type == NO_COMBO) {
				// The upgraded candy leaves candyToRemove and stays on the board; it goes into
				// candyToCheck so it is tested again after the refill.
				if(vStreak == 4) {
					particles.add(new Particle(PARTICLE,currCandy.x+TILE_W/2,currCandy.y+TILE_H/2));
					candyToRemove.remove(currCandy);
					candyToCheck.add(currCandy);
					currCandy.type = VERTICAL_COMBO;
				}
				if(hStreak == 4) {
					candyToRemove.remove(currCandy);
					candyToCheck.add(currCandy);
					particles.add(new Particle(PARTICLE,currCandy.x+TILE_W/2,currCandy.y+TILE_H/2));
					currCandy.type = HORIZONTAL_COMBO;
				}
				if(hStreak == 5 || vStreak == 5) {
					candyToRemove.remove(currCandy);
					candyToCheck.add(currCandy);
					particles.add(new Particle(PARTICLE,currCandy.x+TILE_W/2,currCandy.y+TILE_H/2));
					// nextInt(2)+X_COMBO gives 3 or 4, that is a cross or a color bomb.
					int t = gen.nextInt(2)+X_COMBO;
					currCandy.type = t;
					if(t == COLOR_COMBO) {
						currCandy.color = ALL_COLORS;
					}
				}
				
			}
			//check vertical
			if(vStreak > 2) {
				int tmp = y;
				// Walks outward in both directions from (x,y), adding each neighbour that checkGem
				// matches against the run's color.
				while(checkGem(color,x,tmp-1)) {
					tmp--;
					candyToRemove.add(grid[x][tmp]);
				}
				tmp = y;
				while(checkGem(color,x,tmp+1)) {
					tmp++;
					candyToRemove.add(grid[x][tmp]);
				}
				
			}
			//check horizontal
			if(hStreak > 2) {
				int tmp = x;
				while(checkGem(color,tmp-1,y)) {
					tmp--;
					candyToRemove.add(grid[tmp][y]);
				}
				tmp = x;
				while(checkGem(color,tmp+1,y)) {
					tmp++;
					candyToRemove.add(grid[tmp][y]);
				}
				
			}

			// combo counts matches since the last touch, since swapping resets it; from the second
			// one on, the combo text is shown again from combo_y 0.
			combo++;
			if(combo > 1) {
				combo_alpha = 1;
				combo_y = 0;
			}
			boolean playNormalSound = true;
			// Specials in the match clear their row, column or color. Those clears skip anything
			// already in candyToRemove, and those candies are nulled here instead. Each candy
			// scores 1 and leaves a particle.
			for(Candy c:candyToRemove) {
				int i = c.color;
				if(c.type == HORIZONTAL_COMBO) {
					g.playSound(candyClearS, 1);
					clearHorizontal(c.tileY);
					playNormalSound = false;
				}
				if(c.type == VERTICAL_COMBO) {
					g.playSound(candyClearS, 1);
					clearVertical(c.tileX);
					playNormalSound = false;
				}
				if(c.type == X_COMBO) {
					g.playSound(candyClearS, 1);
					clearHorizontal(c.tileY);
					clearVertical(c.tileX);
					playNormalSound = false;
				}
				if(c.type == COLOR_COMBO) {
					g.playSound(candyClearS, 1);
					clearColor(c.hiddenColor);
					playNormalSound = false;
				}
				addScore(1);
				particles.add(new Particle(PARTICLE,c.x+TILE_W/2,c.y+TILE_H/2));
				grid[c.tileX][c.tileY] = null;
				candyToCheck.remove(c);
				c.deActivate();
			}
			if(playNormalSound) {
				g.playSound(candyComboS[gen.nextInt(3)],1);
			}
			// After the grid cells are nulled, adjustCandy drops the candies above into the gaps,
			// then replaceCandy fills what is still empty.
			candyToRemove.clear();
			adjustCandy();
			replaceCandy();
		}
		else {
			candyToRemove.remove(currCandy);
		}
	}
	/**
	 * Clears every candy of the given color that is not already queued and not moving, scoring 1
	 * each.
	 */
	public void clearColor(int color) {
		Candy c;
		for(int i = 0;i < candy.size();i++) {
			c = candy.get(i);
			if(!candyToRemove.contains(c) && !c.tweening) {
				if(c.color == color) {
					particles.add(new Particle(PARTICLE,c.x+TILE_W/2,c.y+TILE_H/2));
					addScore(1);
					grid[c.tileX][c.tileY] = null;
					c.deActivate();
				}
			}
		}
	}
	public void clearHorizontal(int y) {
		// The stripe is centred at x 240 on the row's middle; row 2 gives 2*57.5+28.75+148 =
		// 291.75.
		particles.add(new Particle(STRIPE_HORIZ,240,y*TILE_H + TILE_H/2 + Y_OFFSET));
		for(int x = 0;x < GRID_WIDTH;x++) {
			if(grid[x][y] != null) {
				Candy c = grid[x][y];
				if(!candyToRemove.contains(c)) {
					particles.add(new Particle(PARTICLE,c.x+TILE_W/2,c.y+TILE_H/2));
					addScore(1);
					grid[x][y] = null;
					c.deActivate();
				}
			}
		}
	}
	public void clearVertical(int x) {
		// 378 is the board's vertical middle, 148 + 8*57.5/2.
		particles.add(new Particle(STRIPE_VERT,x*TILE_W + TILE_W/2 + X_OFFSET,378));
		for(int y = 0;y < GRID_HEIGHT;y++) {
			if(grid[x][y] != null) {
				Candy c = grid[x][y];
				if(!candyToRemove.contains(c)) {
					particles.add(new Particle(PARTICLE,c.x+TILE_W/2,c.y+TILE_H/2));
					addScore(1);
					grid[x][y] = null;
					c.deActivate();
				}
			}
		}
	}
	/**
	 * New candy in a column starts at row GRID_HEIGHT+2 and one row higher for each further gap,
	 * so they fall in stacked order. Only colors 0 to 4 are spawned.
	 */
	public void replaceCandy() {
		for(int x = 0;x < GRID_WIDTH;x++) {
			//new candy spawns above the grid, stacked per column
			int grid_y = GRID_HEIGHT;
			for(int y = 0;y < GRID_HEIGHT;y++) {
				if(grid[x][y] == null) {
					candy.add(new Candy(x,grid_y+2,x,y,gen.nextInt(5),0));
					grid_y++;
					// The Candy constructor already stored itself in grid[x][y], so this queues
					// the new candy.
					candyToCheck.add(grid[x][y]);
				}
			}
		}
	}
	public void cancelHint() {
		showingHint = false;
		hintCandy1.scale = 1; hintCandy2.scale = 1;
	}
	/**
	 * Maps the point to a tile clamped to 0..7; x 200 gives floor(190/57) = 3. Touch-down records
	 * the first tile. Dragging into an orthogonal neighbour swaps once, because swappingGem is
	 * cleared until the next touch-down.
	 */
	public void swapping(float x,float y,boolean justTouched) {
		int tx = (int)(Math.floor((x-X_OFFSET)/TILE_W));
		int ty = (int)(Math.floor((y-Y_OFFSET)/TILE_H));
		if(tx < 0) { tx = 0;}
		if(ty < 0) { ty = 0;}
		if(ty > 7) { ty = 7;}
		if(tx > 7) { tx = 7;}
		if(isTouched) {
			if(justTouched) {
				if(showingHint) {
					cancelHint();
				}
				combo = 0;
				user_t = 0;
				firstX = tx; firstY = ty;
				swappingGem = true;
			}
			else {
				if(isAdjacent(tx,ty,firstX,firstY)) {
					if(swappingGem) {
					
					swappingGem = false;
					swapGem(tx, ty, firstX, firstY);
					gemsToBeChecked(tx, ty, firstX, firstY);
					}
				}
			}
		}
		
		
	}
	/**
	 * Tries swaps in the grid array only, with no animation. Each swap is undone right after its
	 * isStreak test, and both candies go into hintArray when either side would form a run. The
	 * down swap reads y-1, so y stays above row 0.
	 */
	public void getHint() {
		hintArray.clear();
		for(int y = 7;y > 0;y--) {
			for(int x = 0;x < 7;x++) {
				//right swap
				swapGrid(x, y,x+1, y);
				if(isStreak(x,y) || isStreak(x+1,y)) {
					hintArray.add(grid[x][y]);
					hintArray.add(grid[x+1][y]);
				}
				swapGrid(x, y,x+1, y);
				//down swap
				swapGrid(x,y,x,y-1);
				if(isStreak(x, y) || isStreak(x,y-1)) {
					hintArray.add(grid[x][y]);
					hintArray.add(grid[x][y-1]);
				}
				swapGrid(x,y,x,y-1);
			}
		}
		int size = hintArray.size();
		if(size == 0) {
			// With no move found, the board is rebuilt while score and time are kept.
			rePopulateGrid();
		}
		else {
			int n = gen.nextInt(size);
			//hints are stored in pairs, so pick the pair that index n belongs to
			if(n % 2 == 0) {
				hintCandy1 = hintArray.get(n);
				hintCandy2 = hintArray.get(n+1);
			}
			else {
				hintCandy1 = hintArray.get(n-1);
				hintCandy2 = hintArray.get(n);
			}
		}

	}
	/**
	 * Like reset, but the score, time and combo are kept.
	 */
	public void rePopulateGrid() {
		//clear all candy stuff
		for(int x = 0;x < GRID_WIDTH;x++) {
			for(int y = 0;y < GRID_HEIGHT;y++) {
				grid[x][y] = null;
			}
		}
		candy.clear();
		user_t = 0;
		candyToCheck.clear();
		candyToRemove.clear();
		swappingGem = false;
		gemsToCheck = false;
		populateGrid();
	}
	/**
	 * Swaps only array cells, not the candies' tileX and tileY; isStreak reads the grid alone, so
	 * this is enough for getHint's tests.
	 */
	public void swapGrid(int x,int y,int tx,int ty) {
		Candy tmp = grid[x][y];
		grid[x][y] = grid[tx][ty];
		grid[tx][ty] = tmp;
	}
	public void gemsToBeChecked(int tx,int ty,int fx,int fy) {
		toCheckTx = tx; toCheckTy = ty;
		toCheckFx = fx; toCheckFy = fy;
		gemsToCheck = true;
	}
	public void checkSwappedCandy() {
		// Waits until both candies stop moving. By then Candy.update has written each into its
		// target cell, so these coordinates hold the swapped candies.
		if(!grid[toCheckTx][toCheckTy].tweening && !grid[toCheckFx][toCheckFy].tweening) {
		gemsToCheck = false;
		boolean tarStreak = isStreak(toCheckTx,toCheckTy);
		boolean firstStreak = isStreak(toCheckFx,toCheckFy);
		if(!tarStreak && !firstStreak) {
			//switch back
			swapGem(toCheckTx, toCheckTy, toCheckFx, toCheckFy);
		}
		else {
			if(tarStreak) {
				removeCandy(toCheckTx,toCheckTy);
			}
			if(firstStreak) {
				removeCandy(toCheckFx,toCheckFy);
			}
		}
		}
	}
	/**
	 * Starts the animation only. Each grid cell is rewritten when that candy's tween ends in
	 * Candy.update.
	 */
	public void swapGem(int x1,int y1,int x2,int y2) {
		int tmp_x = grid[x1][y1].tileX;
		int tmp_y = grid[x1][y1].tileY;
		grid[x1][y1].tweenTo(grid[x2][y2].tileX, grid[x2][y2].tileY, Cubic.INOUT, 0.5f);
		grid[x2][y2].tweenTo(tmp_x, tmp_y, Cubic.INOUT, 0.5f);
	}
	
	
	/**
	 * True only for orthogonal neighbours; diagonals and the same tile give false.
	 */
	public boolean isAdjacent(int x1,int y1,int x2,int y2) {
		if((x1-1 == x2||x1+1 == x2) && y1 == y2) return true;
		else if((y1-1==y2||y1+1 == y2) && x1 == x2) return true;
		return false;
	}
	/**
	 * Fills rows bottom-up and left to right, rerolling a cell until it forms no run. checkGem
	 * ignores empty cells, so only the already placed cells to the left and below count. Each
	 * attempt starts GRID_HEIGHT+2 rows higher and falls in.
	 */
	public void populateGrid() {
		int col;
		for(int y = 0;y < GRID_HEIGHT;y++) {
			for(int x = 0;x < GRID_WIDTH;x++) {
				do {
					col = gen.nextInt(5);
					if(grid[x][y] != null) {
						// A rejected attempt is taken off the candy list as well as the grid, so
						// it is never drawn.
						candy.remove(grid[x][y]);
						grid[x][y] = null;
					}
					candy.add(new Candy(x,y+GRID_HEIGHT+2,x,y,col,0));
				}while(isStreak(x,y));
			}
		}
	}
	/**
	 * Off-board or empty cells never match. As a side effect, a color-bomb cell records the
	 * compared color in hiddenColor, which removeCandy later passes to clearColor.
	 */
	public boolean checkGem(int color,int x,int y) {
		//check if it's on the grid
		boolean found = false;
		if(x < GRID_WIDTH && x >= 0 && y < GRID_HEIGHT && y >= 0) {
			if(grid[x][y] != null) {
				if(grid[x][y].color == ALL_COLORS) {
					grid[x][y].hiddenColor = color;
				}
				if(grid[x][y].color == color || grid[x][y].color == ALL_COLORS || color == ALL_COLORS) {
					found = true;
				}
			}
		}
		return found;
	}
	/**
	 * Counts the run through (x,y), including itself; colors 2,2,2,2 at x 0 to 3 give 1+2+1 = 4
	 * from x = 2.
	 */
	public int horizontalStreak(int x,int y) {
		int streak;
		if(grid[x][y].color == ALL_COLORS) {
			streak = horizontalAllColors(x,y);
		}
		else {
			int color = grid[x][y].color;
			streak = 1;
			//check left
			int tmp = x;
			while(checkGem(color,tmp-1,y)) {
				tmp--;
				streak++;
			}
			//check right
			tmp = x;
			while(checkGem(color,tmp+1,y)) {
				tmp++;
				streak++;
			}
		}
		return streak;
	}
	public int verticalStreak(int x,int y) {
		int streak;
		if(grid[x][y].color == ALL_COLORS) {
			streak = verticalAllColors(x,y);
		}
		else {
			int color = grid[x][y].color;
			streak = 1;
			//check below
			int tmp = y;
			while(checkGem(color,x,tmp-1)) {
				tmp--;
				streak++;
			}
			//check above
			tmp = y;
			while(checkGem(color,x,tmp+1)) {
				tmp++;
				streak++;
			}
		}

		return streak;
	}
	/**
	 * A color bomb takes the left neighbour's color for the left run and the right neighbour's for
	 * the right run. hiddenColor is set to a side's color when that side plus the bomb reaches 3.
	 * At the left or right edge the color stays ALL_COLORS, which matches anything.
	 */
	public int horizontalAllColors(int x,int y) {
		int streak = 1;
		int tmp = x;
		int color = ALL_COLORS;
		if(x > 0) {
			color = grid[x-1][y].color;
		}
		//check left
		while(checkGem(color,tmp-1,y)) {
			tmp--;
			streak++;
		}
		if(streak > 2) { grid[x][y].hiddenColor = color;}
		int leftStreak = streak;
		//check right
		 tmp = x;
		 if(x < GRID_WIDTH-1) {
			color = grid[x+1][y].color;
		 }
		 while(checkGem(color,tmp+1,y)) {
			 	tmp++;
				streak++;
		 }
		// streak - leftStreak + 1 is the right run plus the bomb; with one candy on the left and
		// two on the right, that is 4 - 2 + 1 = 3.
		if(streak - leftStreak + 1 > 2) { grid[x][y].hiddenColor = color;}
		return streak;
	}
	/**
	 * Same scheme as horizontalAllColors, using the cells below and above.
	 */
	public int verticalAllColors(int x,int y) {
		int streak = 1;
		int tmp = y;
		int color = ALL_COLORS;
		if(y > 0) {
			color = grid[x][y-1].color;
		}
		//check below
		while(checkGem(color,x,tmp-1)) {
			tmp--;
			streak++;
		}
		if(streak > 2) { grid[x][y].hiddenColor = color;}
		int belowStreak = streak;
		//check above
		 tmp = y;
		 if(y < GRID_HEIGHT-1) {
			color = grid[x][y+1].color;
		 }
		 while(checkGem(color,x,tmp+1)) {	
			 tmp++;
			 streak++;
		 }
		if(streak - belowStreak + 1 > 2) { grid[x][y].hiddenColor = color;}
		return streak;
	}
	/**
	 * A run of three or more in either direction.
	 */
	public boolean isStreak(int x,int y) {
		return (horizontalStreak(x,y) > 2 || verticalStreak(x,y) > 2);
	}
	
	/**
	 * Scans each row bottom-up; for every empty cell the nearest candy above it falls in. setTile
	 * moves it in the grid at once and empties its old cell, which a later row of the scan then
	 * fills from higher up.
	 */
	public void adjustCandy() {
		for(int y = 0;y < GRID_HEIGHT;y++) {
			for(int x = 0;x < GRID_WIDTH;x++) {
				if(grid[x][y] == null) {
					//find candy above it, and send it down
					for(int k = y;k < GRID_HEIGHT;k++) {
						if(grid[x][k] != null) {
							grid[x][k].tweenTo(x, y, Bounce.OUT, 1);
							grid[x][k].setTile(x,y);
							candyToCheck.add(grid[x][y]);
							break;
						}
					}
				}
			}
		}
	}
	
	@Override
	public void dispose() {
		// Clearing the AssetManager unloads everything it loaded, including the atlas, music and
		// sounds.
		manager.clear();
	}
	/**
	 * Tween accessor for a candy's x and y position in board units. Each candy runs its own
	 * TweenManager in update, and tweening stays true from tweenTo until that manager has no
	 * running tweens.
	 */
	class Candy implements TweenAccessor<Candy> {
		
		/**
		 * -1 until a color-bomb match stores the color the bomb will clear.
		 */
		private int hiddenColor = -1;
		TweenManager manager = new TweenManager();
		private int tileY,tileX,color,type;
		/**
		 * Offsets are added only at draw time, so x and y are relative to the board origin.
		 */
		private float scale = 1,x,y;
		private boolean tweening,active;
		private int targetTileX,targetTileY;
		//starts at (tileX, tileY) and registers itself on the grid at its target tile, falling there if the two differ
		private Candy(int tileX,int tileY,int tarX,int tarY,int color,int type) {
			// Each new candy re-registers itself as the Candy accessor; getValues and setValues
			// use only their target, so any instance works.
			Tween.registerAccessor(getClass(), this);
			this.color = color; this.type = type;
			this.tileX = tarX; this.tileY = tarY;
			this.active = true;
			this.x = tileX*TILE_W; this.y = tileY * TILE_H;
			// The target cell is claimed at once, before the fall, so matching and refilling
			// already see it there.
			grid[tarX][tarY] = this;
			if(tileX != tarX || tileY != tarY) {
				tweenTo(tarX,tarY,Bounce.OUT,1);
			}
		}
		void deActivate() {
			active = false;
		}
		/**
		 * The old cell is cleared before the new one is written, so a candy never sits in two
		 * cells.
		 */
		private void setTile(int tX,int tY) {
			grid[tileX][tileY] = null;
			tileX = tX; tileY = tY;
			grid[tX][tY] = this;
		}
		private void update(float delta) {
			if(!active) {
				// A removed candy shrinks at 3 per second, about a third of a second, until update
				// drops it at scale 0.
				scale-=3*delta;
				if(scale < 0) {
					scale = 0;
				}
			}
			else {
				manager.update(delta);
				// When this candy's tween ends, its target tile becomes its tile and it writes
				// itself into that grid cell.
				if(tweening && manager.getRunningTweensCount() == 0) {
					tileX = targetTileX;
					tileY = targetTileY;
					grid[tileX][tileY] = this;
					tweening = false;
				}
			}	
		}
		
		@Override
		public int getValues(Candy target, int tweenType, float[] returnValues) {
			returnValues[0] = target.x;
			returnValues[1] = target.y;
			return 2;
		}

		@Override
		public void setValues(Candy target, int tweenType, float[] newValues) {
			target.x = newValues[0];
			target.y = newValues[1];
		}
		private void tweenTo(int targetTileX,int targetTileY,TweenEquation tween,float duration) {
			tweening = true;
			// The target is in board units, so tile (3,2) tweens to (171, 115); tween type 0 is
			// ignored by the accessor.
			Tween.to(this, 0, duration).target(targetTileX*TILE_W, targetTileY*TILE_H).ease(tween).start(manager);
			this.targetTileX = targetTileX;
			this.targetTileY = targetTileY;

		}
	}
	class Particle {
		/**
		 * Pooled effects are placed with the board offsets added, while stripes use x and y as
		 * given.
		 */
		private float y,x,alpha,scale;
		private int type;
		ParticleEffectPool.PooledEffect fx;
		Particle(int type,float x,float y) {
			this.y = y;
			this.x = x;
			this.type = type;
			if(type == PARTICLE) {
				fx = particlePool.obtain();
				fx.setPosition(X_OFFSET+x, Y_OFFSET+y);
			}
			else {
				alpha = 1; 
				scale = 0.2f;
			}
		}
		/**
		 * A stripe stretches at 30 per second up to 2.5, roughly 0.08 seconds, and then fades at 3
		 * per second.
		 */
		void update() {
			if(scale < 2.5f) {
				scale += delta*30;
				if(scale > 2.5f) {
					scale = 2.5f;
				}
			}
			if(scale == 2.5f) {
				alpha -= delta*3;
				if(alpha < 0) {
					alpha = 0;
				}
			}
		}
		void draw() {
			if(type == PARTICLE) {
				fx.draw(g.b, g.delta);
			}
			else {
				float rot = 0;
				if(type == STRIPE_HORIZ) {
					rot = 90;
				}
				b.setColor(1,1,1,alpha);
				// Only the height is stretched by scale; horizontal stripes are rotated 90 degrees
				// so they stretch along the row.
				b.draw(candyStripesR, x-a.w(candyStripesR)/2, y-a.h(candyStripesR)/2, a.w(candyStripesR)/2, a.h(candyStripesR)/2, a.w(candyStripesR), a.h(candyStripesR), 1f, scale, rot);
				b.setColor(1,1,1,1);
			}
		}
	}
}
