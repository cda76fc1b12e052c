/*
 * Tracks three needs as values from 0 to 1 that each drop by 0.05 after a fixed number of minutes,
 * and stores them with experience, level and minute counters in prefs. The constructor builds the
 * particle path and particles, then loads saved data, catching up the minutes spent offline. Each
 * frame, update() advances the minute clock, fills the shown experience toward the real value and
 * levels up. draw() renders the stat bars, the experience bar with flying stars and particles
 * circling a closed spline, all shifted down by the tween that toggle() drives.
 */
package com.fenlavex.bear;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.CatmullRomSpline;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.misc.Language;
import com.fenlavex.utils.Assets;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.FlyingObject;
import com.fenlavex.utils.Tweenable;

import java.util.Arrays;
import java.util.Calendar;

public class Stats extends BaseClass{
	/**
	 * Field initializers run after super(g) returns, so these copy the inherited references
	 * already set by BaseClass.
	 */
	Game game = g;
	Main main = m;
	SpriteBatch batch = b;
	Assets assets = a;
	/**
	 * loadData calls game.bear.setDirt without a null check, so the bear must exist before Stats
	 * is constructed.
	 */
	Stats(Game g){
		super(g);
		createParticlePath();
		generateParticles();
		loadData();
	}

	/**
	 * Builds two trails of PARTICLES each, the second half a loop ahead. Times step by GAP and
	 * sizes shrink by GROWTH, so particle 0 is the size-1 head and particle 39 has size 1 -
	 * 39*0.012 = 0.532.
	 */
	private void generateParticles() {
		float tm = 0;
		float s = START_SCL;
		for(int i = 0; i < PARTICLES; i++){
			statParticles.add(new StatParticle(tm, s, 0));
			statParticles.add(new StatParticle(tm + 0.5f, s, 1));
			tm += GAP;
			s-=GROWTH;
		}
	}

	/**
	 * Reverses the node order so the closed spline is travelled the opposite way round.
	 */
	private void createParticlePath() {
		for(int i = 0; i < nodes.length/2; i++){
			Vector2 temp = nodes[i];
			nodes[i] = nodes[nodes.length - i - 1];
			nodes[nodes.length - i - 1] = temp;
		}
		myCatmull = new CatmullRomSpline<Vector2>(nodes, true);
		
	}

	/**
	 * Indices into stat, mins and TICKS_STAT.
	 */
	public static final int HUNGER = 0, HYGIENE = 1, SLEEP = 2;
	static final int PARTICLES = 40;
	static final float GAP = 0.01f; //Gap between particles
	static final float START_SCL = 1.0f;
	static final float GROWTH = 0.012f;
	static final boolean REVERSE_PATH = true;
	
	public int level;
	public float[] stat = new float[3];
	private boolean statsVisible = true;
	float experience, displayExperience, counter, delta;
	/**
	 * Minutes counted toward each stat's next 0.05 decay.
	 */
	int[] mins = new int[3];
	/**
	 * A value of -1 means no resync is pending for that trail.
	 */
	float syncTrail0 = -1, syncTrail1 = -1;
	String birth;
	/**
	 * Brightness from 0 to 1 of each bar's front panel.
	 */
	float[] statFrontLight = new float[3];
	float targetExperience = INITIAL_TARGET_EXP;
	Array<FlyingObject> flyingStars = new Array<FlyingObject>();
	Vector2[] nodes = {
			new Vector2(143, 60),
			new Vector2(158, 44),
			new Vector2(206, 44),
			new Vector2(222, 60),
			new Vector2(222, 110),
			new Vector2(206, 123),
			new Vector2(158, 123),
			new Vector2(143, 110),
	};
	Array<StatParticle> statParticles = new Array<StatParticle>();
	CatmullRomSpline<Vector2> myCatmull;
	ShapeRenderer renderer = new ShapeRenderer();
	/**
	 * Minutes per 0.05 drop, so a full hunger bar empties in 28*20 = 560 minutes.
	 */
	public static final int TICKS_HUNGER = 28, TICKS_HYGIENE = 35, TICKS_SLEEP = 38;
	public final static int[] TICKS_STAT = {TICKS_HUNGER, TICKS_HYGIENE, TICKS_SLEEP};

	static final float INITIAL_TARGET_EXP = 1100;
	float pulseDeg;
	int time_elapsed, starF;
	
	/**
	 * Only saveData writes lastTimePlayed, so its absence marks a first launch. Calendar months
	 * count from zero, hence the +1.
	 */
	public void loadData(){
		if(!prefs.contains("lastTimePlayed")){
			level = 1;
			Calendar currentDate = Calendar.getInstance();
			birth = currentDate.get(Calendar.DAY_OF_MONTH)+"-"+ (currentDate.get(Calendar.MONTH)+1)+"-"+currentDate.get(Calendar.YEAR);
			prefs.putString("birth", birth);
		}
		else{
			experience = prefs.getFloat("experience");
			targetExperience = prefs.getFloat("targetExperience");
			displayExperience = prefs.getFloat("displayExperience");
			level = prefs.getInteger("level");
			birth = prefs.getString("birth");
			// Minutes since the last save; a clock set backwards gives 0. For example, saved at
			// minute 1000 and loaded at 1100 adds 100 to each counter, and statUpdate turns that
			// into three hunger drops.
			time_elapsed = (int) ((System.currentTimeMillis()/60000) - prefs.getLong("lastTimePlayed"));
			if(time_elapsed < 0) time_elapsed = 0;
			for(int i = 0; i < 3; i++){
				mins[i] = prefs.getInteger("mins"+i) + time_elapsed;
				stat[i] = prefs.getFloat("stat"+i);
			}
		}
		statUpdate();
		updateMood();
		game.bear.setDirt(stat[Stats.HYGIENE]);
	}

	/**
	 * Zeroes every need, which drives mood to 0.
	 */
	public void bottomStats(){ //Mood low when stats are near 0
		Arrays.fill(stat, 0);
		updateMood();
		game.bear.setDirt(stat[Stats.HYGIENE]);
	}
	
	public void saveData(){
		// Stored in whole minutes since the epoch, matching the subtraction in loadData.
		prefs.putLong("lastTimePlayed", System.currentTimeMillis()/60000);
		prefs.putFloat("experience", experience);
		prefs.putFloat("targetExperience", targetExperience);
		prefs.putFloat("displayExperience", displayExperience);
		prefs.putInteger("level", level);
		prefs.putString("birth", birth);
		for(int i = 0; i < 3; i++){
			prefs.putInteger("mins"+i, mins[i]);
			prefs.putFloat("stat"+i, stat[i]);
		}
	}
	
	public void update(float delta){
		this.delta = delta;
		secCounter();
		updateExperience();
		updateStatFrontClr();
		// Iterates backwards so removeIndex does not skip the next star.
		for(int i = flyingStars.size-1; i >= 0; i--){
			FlyingObject f = flyingStars.get(i);
			f.update(delta);
			if(!f.active) flyingStars.removeIndex(i);
			
		}
	}
	
	/**
	 * The panel for the current room, or for the target room during a change, brightens at 1 per
	 * second while the others dim. Clamping makes a full fade take one second.
	 */
	private void updateStatFrontClr(){
		float spd = 1f;
		for(int i = 0; i < statFrontLight.length; i++){
			if((!game.mainRoom.changingRoom &&
					game.mainRoom.room == i)||
					game.mainRoom.changingRoom && game.mainRoom.newRoom == i)
				statFrontLight[i] += delta * spd;
			else
				statFrontLight[i] -= delta * spd;
			statFrontLight[i] = MathUtils.clamp(statFrontLight[i], 0, 1);
		}
	}
	
	void updateExperience(){
		// The shown bar only animates while no app, transition, rate prompt or menu window is up;
		// otherwise it stays frozen.
		if(game.app == null && !game.appTransition.active() && !game.showRatePrompt
				&& !game.menuWindowOpen() && game.menu.appWindowTween.getValue() == 0){
			if(displayExperience < experience){
				// Speed falls as the bar nears the real value. With 0 shown of 100 it is 500; at
				// 95 it is max(0.1, 0.05)*500 = 50. The target/1100 factor fills later, larger
				// levels proportionally faster.
				float fillSpeed = 500*Math.max(0.1f, (1 - displayExperience/experience));
				displayExperience += delta * fillSpeed * (targetExperience/INITIAL_TARGET_EXP);
				if(displayExperience > experience) displayExperience = experience;
				starF--;
				if(starF <= 0){
					starF = MathUtils.clamp(MathUtils.floor(5.5f/fillSpeed), 1, 40);
					// The x position tracks the bar's moving end, which drawExperience places at
					// 15 + fraction*450.
					flyingStars.add(new FlyingObject(game, assets.starR, 
							MathUtils.floor(12+(displayExperience/targetExperience)*450), MathUtils.random(7, 20), //x y 
							MathUtils.random(0.5f, 1f), 1.5f, true, MathUtils.clamp(0.5f*fillSpeed, 0.05f, 1f)));
				}
			}
			// Leftover experience carries into the next level. The target grows by 700 per level
			// (1100, 1800, 2500), and the level-up app opens through the transition.
			if(displayExperience >= targetExperience){
				experience -= targetExperience; //Saves overflow
				if(experience < 0) experience = 0;
				displayExperience = 0;
				level++;
				if(level >= 5) game.unlockAchievement("CgkI_bigk9MHEAIQCA");
				targetExperience += (INITIAL_TARGET_EXP - 400);
				game.appToLoad = game.levelUp;
				game.appTransition.start(Game.MAIN_TO_APP);
			}
		}
	}
	
	/**
	 * Sums the three stats and floors the result clamped to 0..2; for example 1.4 gives mood 1.
	 */
	void updateMood(){
		if(game.bear != null)
			game.bear.mood = MathUtils.floor(MathUtils.clamp(stat[0]+stat[1]+stat[2], 0, 2));
	}
	
	/**
	 * counter holds seconds. Each full 60 adds one minute to every stat and applies any decay due.
	 */
	public void secCounter(){
		counter += delta;
		if(counter >= 60){
			counter -= 60;
			for(int i = 0; i < 3; i++)
				mins[i]++;
			statUpdate();
		}
	}
	
	public float tweenY;
	public void draw(float delta){
		// A tween value from 0 to 1 slides the whole panel down by up to 140 px.
		this.tweenY = tween.getValue() *140;
		
		for(int i = 0; i < 3; i++){
			// Floored at 0.1, so an empty stat still shows an 8.2 px bar. The negated height is
			// offset back into y when drawing.
			float clampedHeight = MathUtils.clamp(stat[i], 0.1f, 1)*82;
			int height = -MathUtils.round(clampedHeight);
			int x = 20 + i*120;
			float y = 40;
			pulseDeg += 200*delta;
			float pulse = 1;
			// Only stats at or below 0.2 pulse, each bar 60 degrees out of phase.
			if(stat[i] > 0.2f) pulse = 1;
			else pulse = 1 + 0.04f*MathUtils.sinDeg(pulseDeg+60*i);
			
			batch.draw(assets.statsBkR, x+2, y+2-tweenY);
			batch.draw(assets.statBarT, x+2, y+2-height-tweenY, 0, 82, 82, height);
			batch.setColor(Color.WHITE);
			// The stroke marks the liquid's top and is hidden when the bar is nearly full. The
			// inset narrows it near the top: at 75 px it is (8.2/17.3)*11.6 - 2 ≈ 3.5 on each
			// side.
			if(clampedHeight < 81){
				float strokeInline = 0;
				if(clampedHeight >= 66.8f && clampedHeight < 84.1f)
					strokeInline = (clampedHeight-66.8f)/17.3f*11.6f-2;
				else if(clampedHeight >= 78.1f)
					strokeInline = (clampedHeight-78.1f)/6f-4.2f;
				else if(clampedHeight < 14)
					strokeInline = 2.5f;
				batch.draw(assets.statsStrokeR, x+2+strokeInline,
						y+2-height-3-tweenY,
						assets.w(assets.statsStrokeR)-2*strokeInline, assets.h(assets.statsStrokeR));
			}
			batch.draw(assets.statsShadowR, x+2, y+1-tweenY);
			main.drawTexture(assets.statR[i], x+45f-2, y+45f-2-tweenY, pulse, 0);
			// Tints the front panel by its room brightness; the colour is reset to white
			// afterwards.
			batch.setColor(statFrontLight[i], statFrontLight[i], statFrontLight[i], 1f);
			batch.draw(assets.statsFrontR, x, y - tweenY);
			batch.setColor(Color.WHITE);
		}
		
		drawHighlightParticles();
		drawExperience();
	}

	/**
	 * Particles advance inside draw. A pending resync is applied once and then cleared.
	 */
	private void drawHighlightParticles() {
		for(StatParticle sp: statParticles){
			sp.update();
			sp.draw();
		}
		if(syncTrail0 >= 0){
			syncTrail(0, syncTrail0);
			syncTrail0 = -1;
		}
		if(syncTrail1 >= 0){
			syncTrail(1, syncTrail1);
			syncTrail1 = -1;
		}
	}

	/**
	 * Every non-head particle of the trail is placed GAP apart, in list order, from the head's new
	 * time, undoing drift built up from per-particle stepping.
	 */
	private void syncTrail(int trail, float time) {
		float timeGap = GAP;
		for(int i = 0; i < statParticles.size; i++){ //Resync new particles
			StatParticle s = statParticles.get(i);
			if(s.trail == trail && s.size < 1){
				s.time = time + timeGap;
				timeGap += GAP;
			}
		}
	}
	
	void drawExperience(){
		// Maps progress to 15..465 px.
		float expPosX = MathUtils.floor(15+(displayExperience/targetExperience)*450);
		batch.draw(assets.expBkR, 0, 0 - tweenY);
		batch.draw(assets.expBarR, 0, 5 - tweenY, expPosX, assets.h(assets.expBarR));
		batch.draw(assets.expEndR, expPosX-assets.w(assets.expEndR), 5 - tweenY);
		batch.draw(assets.expOverlayR, 0, 0 - tweenY);
		
		for(FlyingObject f: flyingStars) f.draw();
		
	}
	
	/**
	 * d counts whole periods elapsed: hunger at 100 minutes gives d = 3, a remainder of 16 and a
	 * drop of 0.15.
	 */
	void statUpdate(){
		for(int i = 0; i < 3; i++)
			if(mins[i] >= TICKS_STAT[i]){
				int d = mins[i]/TICKS_STAT[i];
				mins[i] = MathUtils.clamp(mins[i]-(TICKS_STAT[i]*d), 0, TICKS_STAT[i]+1);
				modifyStat(i, -0.05f*d);
			}
	}
	
	float accum;
	/**
	 * Only gains made while the stat stays below 1 earn experience. 60*val builds up, and past 1
	 * one point is given and the excess discarded, so a gain of 0.02 (1.2) yields one point.
	 */
	public void modifyStat(int s, float val){
		stat[s] += val;
		stat[s] = MathUtils.clamp(stat[s], 0, 1);
		if(stat[s] < 1 && val > 0){
			accum += 60*val;
			if(accum > 1){
				accum = 0;
				addExperience(1);
			}
		}
		if(s == HYGIENE) game.bear.setDirt(stat[s]);
		updateMood();
	}
	
	/**
	 * Estimates the minutes until each stat empties, e.g. hunger 0.5 gives 0.5/0.05*28 = 280. The
	 * soonest wins, with a minimum of 30, and its index selects the message.
	 */
	public void setNotification(){
		float lowestVal = 999999;
		int lowestStat = -1;
		for(int i = 0; i < 3; i++){
			float s = stat[i]/0.05f*TICKS_STAT[i];
			if(s < lowestVal){ lowestVal = s; lowestStat = i;}
		}
		int mins = MathUtils.ceil(lowestVal);
		if(mins <= 30) mins = 30;
		game.communicator.setNotification("Happy Bear", game.name+" "+Language.NOTIFICATION[lowestStat], mins, lowestStat);
	}
	
	public void addExperience(int exp){ experience+=exp;}
	/**
	 * Calls are ignored while a slide runs. It targets 1 when visible and 0 when hidden, and the
	 * flag flips only when the tween completes.
	 */
	public void toggle(){
		if(!tweenActive){
			tweenActive = true;
			Tween.to(tween, 0, 0.5f).target(statsVisible?1:0).delay(0).ease(TweenEquations.easeInOutCubic).setCallback(new TweenCallback(){
			@Override
			public void onEvent(int arg0, BaseTween<?> arg1) {
				tweenActive = false;
				statsVisible = !statsVisible;
			}
			}).start(main.tweenManager);
		}
	}
	private boolean tweenActive;

	Tweenable tween = new Tweenable();
	
	/**
	 * One dot moving along the closed spline; time is its curve parameter in [0,1).
	 */
	class StatParticle{
		StatParticle(float startTime, float size, int trail){
			this.trail = trail;
			this.size = Math.min(size, 1);
			this.time = startTime;
			sizeMult = MathUtils.random(0.5f, 1.5f);
		}
		
		float sizeDeg, speed = 0.1f;
		Vector2 out = new Vector2();
		int trail;
		float size, time, sizeMult;
		/**
		 * Dividing by the derivative length keeps screen speed near 10 px per second. When the
		 * head (size 1) wraps past 1, it records its new time so its trail resyncs on the next
		 * draw.
		 */
		void update(){
			sizeDeg += delta * 200 * sizeMult;
			speed = 10;
			myCatmull.derivativeAt(out, time);
			time += delta*speed/out.len();
			if(time >= 1){ time -= 1;
			if(size == 1){
				if(trail == 0) syncTrail0 = time;
				else if(trail == 1) syncTrail1 = time;
			}
			}
			myCatmull.valueAt(out, time); 
		}
		
		/**
		 * The scale shrinks to 0 at the midpoint of a room change and grows back after it. The
		 * offset moves the circuit ±120 px, the bar spacing, onto the kitchen or bedroom panel.
		 */
		void draw(){
			float scl = 1;
			float roomTween = Math.abs(game.mainRoom.roomTween.getValue());
			if(roomTween > 0 && roomTween < 0.5f) scl = 1 - 2*roomTween;
			else if(roomTween >= 0.5f){scl = (roomTween-0.5f)*2;}
			float xOffset = 0;
			if((roomTween < 0.5f && game.mainRoom.room == MainRoom.KITCHEN)||(roomTween >= 0.5f && game.mainRoom.newRoom == MainRoom.KITCHEN)){
				xOffset = -120;
			}else if((roomTween < 0.5f && game.mainRoom.room == MainRoom.BEDROOM)||(roomTween >= 0.5f && game.mainRoom.newRoom == MainRoom.BEDROOM)){
				xOffset = 120;
			}else if(roomTween >= 0.5f && game.mainRoom.newRoom == MainRoom.BATHROOM){
				xOffset = 0;
			}
			
			main.drawTexture(assets.statsParticleR, out.x+xOffset, out.y-tweenY, 0.3f*size*scl, 0);
		}
	}
}
