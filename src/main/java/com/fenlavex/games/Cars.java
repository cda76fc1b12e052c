/*
 * A touch-steered driving minigame: the player's car slides across three lanes while traffic cars
 * scroll past, each one passed pays coins, and touching one starts a two-second crash that shakes
 * the screen and then resets the round. load() shows the instructions, queues assets and resets
 * state; update() polls the AssetManager until loading finishes, then runs the per-frame road,
 * car, traffic, wind and collision steps while no crash is pending. roadSpeed from updateRoads
 * sets the pace of the road, traffic and roadside sprites, and roadAcc sets the engine pitch.
 * draw() renders everything back to front in one batch.
 */
package com.fenlavex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.ScreenShaker;
import com.fenlavex.utils.Tools;

import java.util.Random;

public class Cars extends AppHandler 
{
	public Cars(Game game) 
	{
		super(game);

		// A y-up 480x800 view; every position below uses this space.
		cam.setToOrtho(false, 480, 800);
		manager = new AssetManager();
		
		// Two separate effects, so each rear tire gets its own emitter position.
		tireSmoke = new ParticleEffect();
		tireSmoke2 = new ParticleEffect();
		tireSmoke.load(Gdx.files.internal("particles/tireSmoke"), Gdx.files.internal("particles"));
		tireSmoke2.load(Gdx.files.internal("particles/tireSmoke"), Gdx.files.internal("particles"));
				
		screenShaker = new ScreenShaker(cam);
	}

	/** Statics **/
	static final int LEFT = 1, RIGHT = 0, MUSIC = 1;
	static final int MAX_WIND = 8;
	
	/** 变量 **/
	float delta, x, y;
	boolean instructions, isTouched, justTouched;
	Random gen = new Random();
	
	/** 常量 **/
	Circle playCirc = new Circle(312, 245, 60);
	Circle closeCirc = new Circle(168, 245, 60);
	Circle exitCirc = new Circle(443, 632, 34);

	/** Roads variables **/
	float street0, street1 = -800;
	float roadSpeed, roadAcc, spawnCarT;
	
	/** Car variables **/
	float carX, carY, wheelAng, wheelRotSpd = 35;
	/**
	 * Seven wind streaks drawn around the player's car, each with its own phase, alpha and phase
	 * speed.
	 */
	float[] windDeg = new float[7], windAlpha = new float[7], windAlphaSpd = new float[7];
	/**
	 * Eight roadside sprites: slots 0-3 sit on the left edge, 4-7 on the right.
	 */
	float[] carWindY = new float[8], carWindX = new float[8];
	int[] carWindType = new int[8];
	
	/** Sound variables **/
	Sound carCrashS, engineS;
	/**
	 * -1 means no engine loop is playing; otherwise it is the id returned by loop().
	 */
	long engineSound = -1;
	
	/** Instruction variables **/
	float instrAlpha;
	/**
	 * Above zero while a crash is running; counts down to the next reset.
	 */
	float crashT;
	
	/** Assets Variables **/
	TextureRegion[] carR = new TextureRegion[3], windR = new TextureRegion[7], carWindR = new TextureRegion[3]; 
	Array<Car> cars = new Array<Car>();
	Rectangle carBound = new Rectangle();
	ParticleEffect tireSmoke, tireSmoke2;
	TextureRegion moyCarWheelR, moyWindshieldR, backgroundR, moyCarR, instructionsR;
	AssetManager manager;
	
	
	OrthographicCamera cam = new OrthographicCamera();
	ScreenShaker screenShaker;
	
	/** Reset **/
	void reset()
	{
		for(int i = 0; i < 7; i++)
		{
			// Random start phase and a speed factor in [0.8, 1.2), so the streaks flicker out of
			// step.
			windDeg[i] = gen.nextInt(360);
			windAlphaSpd[i] = gen.nextFloat() * 0.4f + 0.8f;
		}
		
		roadAcc = 0; crashT = 0;
		// The first spawn waits 3 to 8 seconds; later spawns use 1 to 2.
		spawnCarT = gen.nextFloat() * 5 + 3;
		cars.clear();
		tireSmoke.reset();
		tireSmoke2.reset();
		// Starts above the 800-high view; updateCar eases it to y 480.
		carY = 810;
		carX = 240;
	}
	
	@Override
	public void update(float delta) 
	{
		this.delta = delta;
		x = g.m.x; y = g.m.y;
		justTouched = g.m.justTouched;
		isTouched = g.m.isTouched;
		
		// Nothing else runs until assets are ready, because the regions and sounds are still null.
		if(loadingAssets)
		{
			updateAssets();
			return;
		}
		
		// During a crash the world freezes; only the shake, the crash timer, the exit button and
		// the instructions keep running.
		if(crashT <= 0)
		{
			g.bear.lookAt(x, y);
			
			updateEngineSound();
			updateRoads();
			updateCar();
			updateOtherCars();
			
			updateWind();
			updateCollisions();
			updateCarWind();
		}
		
		screenShaker.update(delta);
		updateCrash();
		
		if(justTouched && exitCirc.contains(x, y) && !instructions) leave();
		updateInstructions();
	}
	
	void updateCrash()
	{
		if(crashT > 0)
		{
			crashT -= delta;
			// The round restarts without showing the instructions again.
			if(crashT <= 0) reset();
		}
	}
	
	void updateCarWind()
	{
		for(int i = 0; i < 8; i++)
		{
			// An X of 0 marks a slot not yet placed; a Y past 810 means it has left the view. The
			// new Y of -500 to -1400 staggers re-entry.
			if(carWindX[i] == 0 || carWindY[i] > 810)
			{
				if(i < 4) carWindX[i] = 2 + gen.nextFloat() * 60;
				else carWindX[i] = 400 + gen.nextFloat() * 60;
				
				carWindType[i] = gen.nextInt(3);
				carWindY[i] = -500 - gen.nextFloat() * 900;
			}
			
			// 2.5 times the road speed, so roadside sprites pass faster than the road texture.
			carWindY[i] += roadSpeed * 2.5f;
		}
	}
	
	void crash()
	{
		stopEngineSound();
		
		screenShaker.rumbleScreen(1.7f, 14);
		// Two seconds of freeze before updateCrash resets.
		crashT = 2;
		g.playSound(carCrashS, 1);
	}
	
	void updateCollisions()
	{
		for(Car c : cars)
		{
			// Any overlap with the player ends the round.
			if(Intersector.overlaps(carBound, c.bounds)) crash();
			
			for(int i = 0; i < cars.size; i++)
			{
				Car cc = cars.get(i);
				
				// An overlapping traffic car takes the other's speed, so the pair move together
				// instead of passing through each other.
				if(cc != c)
					if(Intersector.overlaps(c.bounds, cc.bounds)) 
						c.carSpeed = cc.carSpeed;
			}
		}
	}
	
	void updateRoads()
	{
		// roadAcc climbs at 20 per second up to 10 (about half a second), then creeps up by 0.2
		// per second.
		if(roadAcc < 10) roadAcc += delta * 20;
		else roadAcc += delta * 0.2f;
		
		// Pixels per frame, rounded to whole pixels: delta 1/60 and roadAcc 10 give 85 * 10 / 60 =
		// 14.17, so 14.
		roadSpeed = MathUtils.round(4 * 21.25f * delta * roadAcc);
		street0 += roadSpeed;
		street1 += roadSpeed;
		
		// The two 800-high backgrounds stay 800 apart; wrapping by 1600 keeps them tiled. For
		// example, street0 at 805 becomes -795.
		if(street0 >= 800) street0 -= 1600;
		if(street1 >= 800) street1 -= 1600;
	}
	
	void updateInstructions()
	{
		// A full fade takes half a second.
		float instrAlphSpd = 2f;
		if(instructions && instrAlpha < 1)
		{
			instrAlpha += delta * instrAlphSpd;
			if(instrAlpha > 1) instrAlpha = 1;
		}
		
		if(!instructions && instrAlpha > 0)
		{
			instrAlpha -= delta * instrAlphSpd;
			if(instrAlpha < 0) instrAlpha = 0;
		}
				
		if(justTouched)
		{
			// The buttons respond only once the instructions are almost fully faded in.
			if(instrAlpha >= 0.95f)
			{
				if(playCirc.contains(x, y)) instructions = false;
				else 
					if(closeCirc.contains(x, y)) leave();
			}
		}
	}
	
	@Override
	public void leave() 
	{
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	void stopEngineSound() 
	{
		if(engineSound > -1)
		{
			engineS.stop(engineSound);
			engineSound = -1;
		}
	}
	
	void updateOtherCars()
	{
		// The spawn timer pauses while the instructions show, but existing cars still move.
		if(!instructions) 
			spawnCarT -= delta;
		
		if(spawnCarT <= 0)
		{
			spawnCarT = gen.nextFloat() * 1 + 1;
			cars.add(new Car());
		}
		
		// Iterating backwards lets removeIndex drop cars without skipping the next one.
		for(int i = cars.size-1; i >= 0; i--)
		{
			Car c = cars.get(i);
			c.update();
			
			if(c.carY > 810) cars.removeIndex(i);
		}
	}
	
	void updateCar()
	{
		if(!instructions)
		{
			float turnSpd = 550;
			wheelRotSpd = 45;
			
			// The step shrinks with distance: at 810 the car moves 200 px/s, and halfway to 480 it
			// moves 100 px/s.
			if(carY > 480) carY -= delta * 200 * ((carY - 480) / 330f);
			
			if(isTouched)
			{
				if(x > carX)
				{
					// Sideways speed is proportional to wheelAng (up to 10, so 550 px/s). A wheel
					// still turned the other way keeps carrying the car that way until the angle
					// crosses zero. Within 15 px of the touch the wheels straighten.
					carX += delta * turnSpd * wheelAng / 10f;
					if(wheelAng < 10 && x > carX + 15) wheelAng += delta * wheelRotSpd;
					else steadyWheels();
				}
				else if(x < carX)
				{
					carX -= delta * turnSpd * -wheelAng / 10f;
					if(wheelAng > -10 && x < carX - 15) wheelAng -= delta * wheelRotSpd;
					else steadyWheels();
				}
				
				// Clamp to the road edges, 82 to 398, with the wheels straightened.
				if(carX > 398)
				{
					carX = 398;
					wheelAng = 0;
				}
				else if(carX < 82)
				{
					carX = 82;
					wheelAng = 0;
				}
			}
			else steadyWheels();
			
			// The hit box is 95x118, narrower and shorter than the sprite, offset 8 px in from its
			// left and 34 px up.
			carBound.set(carX - a.w(moyCarR) / 2 + 8, carY + 34, 95, 118);
			
			// Smoke sits at the rear wheels, 22 px either side and 160 px above carY.
			tireSmoke.setPosition(carX - 22, carY + 160);
			tireSmoke.update(delta);
			tireSmoke2.setPosition(carX + 22, carY + 160);
			tireSmoke2.update(delta);
		}
	}
	
	void steadyWheels()
	{
		if(wheelAng > 0)
		{
			// Wheels straighten at three times the steering rate and stop at zero.
			wheelAng -= delta * wheelRotSpd * 3;
			if(wheelAng < 0) wheelAng = 0; 
		}
		else if(wheelAng < 0)
		{
			wheelAng += delta * wheelRotSpd * 3;
			if(wheelAng > 0) wheelAng = 0;
		}
	}
	
	void updateEngineSound() 
	{			
		// The engine starts only with sound on and the instructions dismissed; stopEngineSound
		// sets the id back to -1 so it can restart.
		if(g.soundOn && engineSound == -1 && !instructions)
			engineSound = engineS.loop(0.6f);
		if(engineSound > -1) 
		{
			// Pitch is 1 at roadAcc 10 and is capped at 2, reached about 50 seconds into the slow
			// climb (10 / 0.2).
			float p = roadAcc / 10.0f;
			if(p > 2) p = 2;
			
			engineS.setPitch(engineSound, p);
		}
	}
	
	void updateWind()
	{
		for(int i = 0; i < 7; i++)
		{
			windDeg[i] += delta * 400 * windAlphaSpd[i];
			// Alpha oscillates between 0.3 and 0.9.
			windAlpha[i] = 0.3f * MathUtils.sinDeg(windDeg[i]) + 0.6f;
		}
	}

	/** Assets load **/
	private void loadAssets()
	{
		// This flag routes update() to updateAssets until everything has loaded.
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		
		manager.load("arcade/cars/items.atlas", TextureAtlas.class);
		manager.load("arcade/cars/background.png", Texture.class);
		manager.load("music/music1.mp3", Music.class);
		manager.load("arcade/cars/carCrash.mp3", Sound.class);
		manager.load("arcade/cars/engine.wav", Sound.class);
	}
		
	private void updateAssets()
	{
		loadingProgress = manager.getProgress();
		// update() returns true once the whole queue has loaded, and only then are the regions and
		// sounds fetched.
		if(manager.update())
		{
			TextureAtlas atlas = manager.get("arcade/cars/items.atlas", TextureAtlas.class);
			
			backgroundR = new TextureRegion(manager.get("arcade/cars/background.png", Texture.class), 0, 0, 480, 800);
			instructionsR = atlas.findRegion("instructions");
			moyCarWheelR = atlas.findRegion("moyCarWheel");
			moyWindshieldR = atlas.findRegion("moyWindshield");
			moyCarR = atlas.findRegion("moyCar");
			
			Tools.loadArray(atlas, carR, "car");
			Tools.loadArray(atlas, windR, "wind");
			Tools.loadArray(atlas, carWindR, "carWind");
			
			a.setMusic(manager.get("music/music1.mp3", Music.class));
			carCrashS = manager.get("arcade/cars/carCrash.mp3", Sound.class);
			engineS = manager.get("arcade/cars/engine.wav", Sound.class);
			
			loadingAssets = false;
			g.bear.setSize(0.35f);
		}
	}

	/** draw **/
	@Override
	public void draw() 
	{
		b.setProjectionMatrix(cam.combined);
		b.begin();
		// The background is drawn opaque; blending is switched back on for the sprites above it.
		b.disableBlending();
				
		b.draw(backgroundR, 0, (int) street0);
		b.draw(backgroundR, 0, (int) street1);
		b.enableBlending();
		
		tireSmoke.draw(b);
		tireSmoke2.draw(b);

		// The two wheels sit 49 px either side of center, turned by wheelAng about their centers;
		// the second is mirrored with scaleX -1.
		b.draw(moyCarWheelR, carX - a.w(moyCarWheelR) / 2 + 49, carY + 30, a.w(moyCarWheelR) / 2, a.h(moyCarWheelR) / 2, a.w(moyCarWheelR), a.h(moyCarWheelR), 1, 1, wheelAng);
		b.draw(moyCarWheelR, carX - a.w(moyCarWheelR) / 2 - 49, carY + 30, a.w(moyCarWheelR) / 2, a.h(moyCarWheelR) / 2, a.w(moyCarWheelR), a.h(moyCarWheelR), -1, 1, wheelAng);

		b.draw(moyCarR, carX - a.w(moyCarR) / 2, carY);
		
		drawWind();
		
		// The bear is drawn between the car body and the windshield so it appears seated inside.
		g.bear.setSize(0.35f);
		g.bear.draw(carX, carY + 65, delta);
		b.draw(moyWindshieldR, carX - a.w(moyWindshieldR) / 2, carY + 54);
		
		for(Car c : cars) c.draw();

		// Roadside sprites are hidden during a crash.
		if(crashT <= 0) drawCarWind();
		
		g.renderFlyingCoins();
		
		drawDefaultUI();
		drawInstructions();
		
		b.end();
	}
	
	void drawDefaultUI()
	{
		// The exit button fades out as the instructions fade in.
		float al = 1.0f - instrAlpha;
		b.setColor(1, 1, 1, al);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
		b.setColor(1, 1, 1, 1);
		
		g.drawCoins(-2, 165);
	}
	
	void drawCarWind()
	{
		for(int i = 0; i < 8; i++)		
			b.draw(carWindR[carWindType[i]], carWindX[i], carWindY[i]);
	}
	
	void drawInstructions()
	{
		if(instrAlpha != 0)
		{
			b.setColor(1, 1, 1, instrAlpha);
			// Scaling by instrAlpha makes the panel grow as it fades in.
			b.draw(instructionsR, 245 - a.w(instructionsR) / 2, 200, a.w(instructionsR) / 2, a.h(instructionsR) / 2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}

	void drawWind()
	{
		// Per-streak offsets from the car's origin, matched to windR by index.
		float posX[] = {-58, -52, -42, 15, 25, 42, 48},
			  posY[] = {125, 50, 145, 137, 143, 45, 52};
		
		for(int i = 0; i < 7; i++)
		{
			b.setColor(1, 1, 1, windAlpha[i]);
			b.draw(windR[i], carX + posX[i], carY + posY[i]);
		}
		b.setColor(1, 1, 1, 1);
	}
	
	/**
	 * A traffic car; it reads the outer gen, roadSpeed, regions and coin state.
	 */
	class Car
	{
		int type;
		boolean collected;
		Rectangle bounds = new Rectangle();
		float carSpeed, carX = 240, carY;
		int lane;
		
		Car()
		{			
			lane = gen.nextInt(3);
			// Lanes sit at x 86, 240 (field default) or 394.
			if(lane == 0) carX = 86;
			else if(lane == 2) carX = 394;
			
			type = gen.nextInt(3);
			// Moves at 0.25 to 0.45 of the road speed.
			carSpeed = gen.nextFloat() * 0.2f + 0.25f;
			// Spawns just off the bottom edge, below y 0.
			carY = -a.h(carR[type]) - 10;
			bounds.width = a.w(carR[type]);
			bounds.height = a.h(carR[type]);
			bounds.x = carX - a.w(carR[type]) / 2;
		}

		void update()
		{		
			carY += roadSpeed * carSpeed;
			bounds.y = carY;
			
			// Passing y 488, just beyond the player's rest height of 480, pays 2 coins once.
			if(carY > 488 && !collected)
			{
				collected = true;
				
				g.addCoins(2);
				g.playSound(a.coinS);
				
				for(int i = 0; i < 2; i++)
					g.coinArray.add(new Coin(g, carX, carY + 30));
			}
		}
		
		void draw()
		{
			b.draw(carR[type], carX - a.w(carR[type]) / 2, carY);
		}
	}
	
	@Override
	public void load() 
	{
		g.app = this;
		// The instructions start fully visible, with no fade-in.
		instrAlpha = 1;
		instructions = true;
		
		loadAssets();
		reset();
	}

	@Override
	public void dispose() 
	{
		stopEngineSound();
		// Unloads everything loaded through this manager.
		manager.clear();
	}

}
