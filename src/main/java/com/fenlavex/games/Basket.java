/*
 * A basketball mini-game: the player drags to aim, and releasing plays the bear's "basket"
 * animation; once throwBall runs, the ball flies under gravity, bounces off the rim circles, the
 * side walls and the ground, then fades out and resets. Each frame update copies touch state from
 * m, polls the AssetManager until loading ends, then runs aiming, scoring, collision, hoop motion
 * and fading. draw renders the scene back to front, adds aim dots while aiming, and fades the
 * instructions overlay. load must run first: it makes this the active app, queues assets and
 * resets the ball.
 */
package com.fenlavex.games;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.esotericsoftware.spine.Bone;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.ObjectShaker;
import com.fenlavex.utils.Tools;

import java.util.Random;

public class Basket extends AppHandler{
	Random gen = new Random();
	float x, y, delta;
	boolean justTouched, isTouched;

	//UI
	float instrAlpha; boolean instructions;
	/**
	 * Buttons on the instructions overlay; they respond only once instrAlpha reaches 0.95.
	 */
	Circle playCirc = new Circle(312, 245, 60), closeCirc = new Circle(168, 245, 60);
	Circle exitCirc = new Circle(443, 632, 34);

	//Ball
    boolean ballInAir, grabbedBall, ballRdy;
	Circle activeBall = new Circle(150, 350, 17);
	float ballRot, ballRotSpd, ballVelY, ballVelX;
	Sound[] throwS = new Sound[3];
	Vector2 origin = new Vector2();
	Vector2 ballOrigin = new Vector2(activeBall.x, activeBall.y);
	/**
	 * BALL_VELOCITY turns drag distance into pixels per second and GRAVITY is pixels per second
	 * squared. MAX_DOTS is a float, so the alpha division in projectTrajectory stays fractional.
	 */
	protected static final float BALL_VELOCITY = 4.5f, GRAVITY = 980, MAX_DOTS = 51;
	/**
	 * alpha is the ball's current opacity, targetAlpha 0 starts the fade, and fadeOutTimer counts
	 * the seconds left before that fade.
	 */
	float alpha, targetAlpha, fadeOutTimer;

	//Hoop
	float goalX = 377, goalY = 342, gearDeg, hoopY, hoopDeg;
    /**
     * The rim y starts at 0 and is set every frame in update from goalY plus the hoop's sine
     * offset.
     */
    Circle goalLeft = new Circle(goalX, 0, 5), goalRight = new Circle(goalX + 63, 0, 5);
	/**
	 * Scoring sensor spanning the gap between the rims, 8 px right of the left rim centre and 15
	 * px below goalY.
	 */
	Rectangle goalBottom = new Rectangle(goalLeft.x + 8, 0, 47, 10);
    boolean scored, bouncedLeft, bouncedRight;

	static final int OLD_GAME_ID = 0, MUSIC = 6;

	//misc
	ObjectShaker hoopShaker;
    AssetManager manager;
    ShapeRenderer debug;
	ParticleEffect ballTrail;

	OrthographicCamera cam = new OrthographicCamera();
	TextureRegion backgroundR, ballR, hoopR, boardR, netR, instructionsR, dotR;

	public Basket(Game game){
		super(game);
		cam.setToOrtho(false, 480, 800);
		hoopShaker = new ObjectShaker();
		debug = new ShapeRenderer();
		manager = new AssetManager();

		ballTrail = new ParticleEffect();
		ballTrail.load(Gdx.files.internal("particles/ballTrail"), Gdx.files.internal("particles"));
	}

	//<editor-fold desc="Instructions">

	void updateInstructions(){
		float instrAlphSpd = 2;
		if(instructions && instrAlpha < 1){
			instrAlpha += delta * instrAlphSpd;
			if(instrAlpha > 1) instrAlpha = 1;
		}
		if(!instructions && instrAlpha > 0){
			instrAlpha -= delta * instrAlphSpd;
			if(instrAlpha < 0) instrAlpha = 0;
		}

		// Touches are ignored while the overlay is still fading, so its buttons cannot fire
		// half-visible.
		if(justTouched && instrAlpha >= 0.95f){
			if(playCirc.contains(x, y)) instructions = false;
			else if(closeCirc.contains(x, y)) leave();
		}
	}

	@Override
	public void leave(){
		g.appTransition.start(Game.APP_TO_MAIN);
	}
//</editor-fold>

	void reset(){
		scored = false;
        ballRdy = true;
		bouncedRight = false; bouncedLeft = false;
		grabbedBall = false;
        ballInAir = false;
		ballRot = 0;
		ballRotSpd = 0;

		// Resting spot of the ball; ballOrigin must match it because the trajectory dots start
		// from ballOrigin.
		activeBall.x = 177; activeBall.y = 131;
		ballOrigin.set(activeBall.x, activeBall.y);

		alpha = 1;
		targetAlpha = 1;
	}

	@Override
	public void update(float delta){
		this.delta = delta;
		x = m.x; y = m.y;
		justTouched = m.justTouched;
		isTouched = m.isTouched;

		// Until every asset is loaded, all game logic is skipped.
		if(loadingAssets){
			updateAssets();
		}
		else{
            hoopShaker.update(delta);

            if(ballInAir) g.bear.lookAt(activeBall.x, activeBall.y);
            else g.bear.lookAt(x, y);

			// A grab starts only after a reset has readied the ball, with instructions closed and
			// the touch off the exit button.
			if(justTouched && !grabbedBall && ballRdy && !instructions && !exitCirc.contains(x, y)){
			    origin.set(x, y);
				ballRdy = false;
                grabbedBall = true;
            }

			if(grabbedBall){
				// Velocity is the drag vector plus 100 px of upward bias. Example: origin
				// (200,300) and finger (150,250) give velX 225 and velY (400-250)*4.5 = 675; a tap
				// without dragging still gives velY 450.
				ballVelX = (origin.x - x) * BALL_VELOCITY;
				ballVelY = ((origin.y + 100) - y) * BALL_VELOCITY;
			}

			// Counts only while the ball moves down through the sensor, and only once per throw.
			if(Intersector.overlaps(activeBall, goalBottom) && ballVelY < 0 && !scored){
				g.playSound(a.coinS);
				g.playSound(a.basketball_netS, 1);
                g.addCoins(10);
                for(int i = 0; i < 10; i++) g.coinArray.add(new Coin(g, 408, goalY + hoopY));

                scored = true;
			}

			ballRot += ballRotSpd * delta * 10;
			if(targetAlpha == 0 && alpha > 0){
				alpha -= 2 * delta;
				if(alpha <= 0){
					alpha = 0;
					reset();
				}
			}

			//bounce off rim
			if(Intersector.overlaps(activeBall, goalLeft) && !bouncedLeft){
			    bouncedLeft = true;
			    bouncedRight = false;
				hoopShaker.shake(3, 1);
				g.playSound(a.rimS, 1);
				if(activeBall.x < goalLeft.x + goalLeft.radius || ballVelX < 0) ballVelX *= -1;
				if(!scored) ballVelY *= -0.3f;
			}
            if(Intersector.overlaps(activeBall, goalRight) && !bouncedRight){
			    bouncedRight = true;
			    bouncedLeft = false;
				hoopShaker.shake(3, 1);
				g.playSound(a.rimS, 1);
				if(activeBall.x > goalRight.x - goalRight.radius || ballVelX > 0) ballVelX *= -1;
				if(!scored) ballVelY *= -0.3f;
			}

			//wall bounce right
            if(activeBall.x > 480 - activeBall.radius){
                ballVelX *= -0.8f;
				ballRotSpd *= -0.5f;
                activeBall.x = 480 - activeBall.radius;
				bouncedRight = false; bouncedLeft = false;
				g.playSound(a.basketS[gen.nextInt(3)], 1);
            }

			//wall bounce left
            if(activeBall.x < activeBall.radius){
                ballVelX *= -0.8f;
				ballRotSpd *= -0.5f;
                activeBall.x = activeBall.radius;
				bouncedRight = false; bouncedLeft = false;
				g.playSound(a.basketS[gen.nextInt(3)], 1);
			}

			//ground bounce
            if(activeBall.y < 107){
				g.playSound(a.basketS[gen.nextInt(3)], 1);
				bouncedRight = false; bouncedLeft = false;
                ballVelY *= -0.7f;
                ballVelX *= 0.9f;
                activeBall.y = 107;
				ballRotSpd = -ballVelX * 0.2f;

				//start fading the ball out after it lands
				if(fadeOutTimer == 0 && alpha == 1) fadeOutTimer = 1.5f;
            }
			// After 1.5 s targetAlpha drops to 0; alpha then falls 2 per second, about 0.5 s, and
			// reset runs when it reaches 0.
			if(fadeOutTimer > 0){
				fadeOutTimer -= delta;
				if(fadeOutTimer <= 0){
					fadeOutTimer = 0;
					targetAlpha = 0;
				}
			}

			// At 60 degrees per second the hoop completes a cycle every 6 s, moving up to 80 px
			// either way; it stays still while the instructions show.
			if(!instructions){
				hoopDeg += 60 * delta;
				hoopY = MathUtils.sinDeg(hoopDeg) * 80;
			}

			goalLeft.setY(goalY + hoopY);
			goalRight.setY(goalY + hoopY);
			goalBottom.setY(goalY - 15 + hoopY);

			// Release only starts the throw animation; the ball stays grounded with the last aim
			// velocities until throwBall sets ballInAir.
			if(!isTouched && grabbedBall){
				g.bear.setAnimation("basket", 0, false);
				g.bear.queueIdle();
				grabbedBall = false;
			}

			// Position advances with the velocity from before this frame's gravity is applied.
			if(ballInAir){
				activeBall.x += ballVelX * delta;
				activeBall.y += ballVelY * delta;
				ballVelY -= GRAVITY * delta;
			}

			if(justTouched && exitCirc.contains(x, y) && !instructions){
				leave();
			}

			updateInstructions();
		}
	}

	public void throwBall(){
        // Ignored once another app has become active.
        if(g.app == this){
            ballInAir = true;
			ballRotSpd = gen.nextFloat() * 10;
            g.playSound(throwS[gen.nextInt(3)], 1);
        }
	}

	void projectTrajectory(){
		// Simulates 51 steps of 1/60 s from ballOrigin with the current aim velocities. A dot is
		// drawn every fifth step from 5 to 50, ten dots in all, with alpha (50-i)/51: about 0.88
		// at i 5, down to 0 at i 50.
		float trajX = ballOrigin.x, trajY = ballOrigin.y, trajVelY = ballVelY, timeElapsed = 1;
		for(int i = 0; i < MAX_DOTS; i++){
			trajX += ballVelX * timeElapsed/60;
			trajY += trajVelY * timeElapsed/60;
			trajVelY -= GRAVITY * timeElapsed/60;

			if(i % 5 == 0 && i != 0){
				b.setColor(1, 1, 1, (MAX_DOTS-1 - i)/MAX_DOTS);
				b.draw(dotR, trajX - a.w(dotR)/2, trajY - a.h(dotR)/2);
				b.setColor(1, 1, 1, 1);
			}
		}
	}

	@Override
	public void load(){
		g.app = this;
		loadAssets();

		instrAlpha = 1;
		instructions = true;

        reset();

		// The eye bone is looked up once and kept for offsetting the ball in draw.
		if(eyeBone == null) eyeBone = g.bear.spine.getSkel().findBone("Eye");
	}

	Bone eyeBone;

	public void loadAssets(){
		loadingAssets = true;
		Tools.setupLoadingScreen(g.bear);
		manager.load("arcade/basket/items.atlas", TextureAtlas.class);
        manager.load("music/music" + MUSIC + ".mp3", Music.class);
		for(int i = 0; i < 3; i++) manager.load("arcade/basket/throw" + i + ".mp3", Sound.class);
	}

	private void updateAssets(){
		loadingProgress = manager.getProgress();
		// update returns true once every queued asset has loaded; only then are regions and sounds
		// fetched and loading cleared.
		if(manager.update()){
			TextureAtlas atlas = manager.get("arcade/basket/items.atlas", TextureAtlas.class);
			instructionsR = atlas.findRegion("instructions");
			backgroundR = atlas.findRegion("background");
			ballR = atlas.findRegion("ball");
			dotR = atlas.findRegion("dot");
			boardR = atlas.findRegion("board");
			netR = atlas.findRegion("net");
			hoopR = atlas.findRegion("hoop");

            a.setMusic(manager.get("music/music" + MUSIC + ".mp3", Music.class));
			for(int i = 0; i < 3; i++) throwS[i] = manager.get("arcade/basket/throw" + i + ".mp3", Sound.class);

			loadingAssets = false;
			g.bear.setSize(0.45f);
			g.bear.setShadowActive(true);
		}
	}

	@Override
	public void dispose(){
		// clear unloads every asset this manager loaded.
		manager.clear();
	}

	@Override
	public void draw(){
		b.setProjectionMatrix(cam.combined);
		b.begin();
        // The background is drawn without blending because it covers the whole screen.
        b.disableBlending();
		b.draw(backgroundR, 0, 0);
        b.enableBlending();

		g.bear.draw(170, 95, delta);

		b.draw(boardR, goalX - 34, goalY - 7 + hoopY);

		b.setColor(1, 1, 1, alpha);

		float yOff = 0;
		// While the "basket" animation plays, the ball and its trail are shifted by the eye bone's
		// world y minus 97 scaled by the spine size.
		if(eyeBone != null && g.bear.isAnimationActive("basket")) yOff = eyeBone.getWorldY() - 97 * g.bear.spine.getSize();
		ballTrail.setPosition(activeBall.x, activeBall.y + yOff);
		ballTrail.draw(b, delta);

		// The ball is drawn at 0.9 scale, rotated by ballRot about its centre.
		b.draw(ballR, activeBall.x - a.w(ballR)/2, activeBall.y - a.h(ballR)/2 + yOff, a.w(ballR)/2, a.h(ballR)/2, a.w(ballR), a.h(ballR), 0.9f, 0.9f, ballRot);

		b.setColor(1, 1, 1, 1);

		// Net and hoop are drawn after the ball, so they cover it, and they move with the shaker
		// offset.
		b.draw(netR, goalX - 2 + hoopShaker.x, goalY - 42 + hoopY + hoopShaker.y);
		b.draw(hoopR, goalX - 9 + hoopShaker.x, goalY - 6 + hoopY + hoopShaker.y);

		if(grabbedBall) projectTrajectory();

		g.renderFlyingCoins();

		drawDefaultUI();
		drawInstructions();

		b.end();
	}

	void drawDebug(){
		debug.setColor(Color.RED);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		debug.rect(goalBottom.x, goalBottom.y, goalBottom.width, goalBottom.height);
		debug.setColor(Color.BLUE);
		debug.circle(goalLeft.x, goalLeft.y, goalLeft.radius);
		debug.circle(goalRight.x, goalRight.y, goalRight.radius);
		debug.setColor(Color.GREEN);
		debug.circle(activeBall.x, activeBall.y, activeBall.radius);
		debug.end();
	}

	void drawDefaultUI(){
		// The exit button fades in as the instructions fade out.
		b.setColor(1, 1, 1, 1 - instrAlpha);
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
		b.setColor(1, 1, 1, 1);

		g.drawCoins(-2, 165);
	}

	void drawInstructions(){
		if(instrAlpha != 0){
			b.setColor(1, 1, 1, instrAlpha);
			// Both the overlay's opacity and its scale follow instrAlpha, so it shrinks as it
			// fades.
			b.draw(instructionsR, 245 - a.w(instructionsR)/2, 200, a.w(instructionsR)/2, a.h(instructionsR)/2, a.w(instructionsR), a.h(instructionsR), instrAlpha, instrAlpha, 0);
			b.setColor(1, 1, 1, 1);
		}
	}
}
