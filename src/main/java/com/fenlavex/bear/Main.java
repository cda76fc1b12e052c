/*
 * Drives the libGDX application lifecycle for the game. create builds the sprite batch, assets,
 * tween manager, g and the asset transition. Each render clamps delta and maps the pointer into
 * both 480x800 and 800x480 virtual coordinates. It then either polls asset loading or runs the
 * GAME screen, where a pending PvP invitation takes input ahead of g.update. Loading ends when the
 * asset transition finishes and its listener switches the screen to GAME; pause saves state and
 * flushes preferences.
 */
package com.fenlavex.bear;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.Communicator;
import com.fenlavex.interfaces.PvPCommunicator;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.misc.Language;
import com.fenlavex.utils.Assets;
import com.fenlavex.utils.Colors;
import com.fenlavex.utils.RedirectManager;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;
import com.fenlavex.utils.Tweenable;
import com.fenlavex.utils.TweenableAccessor;

public class Main extends ApplicationAdapter{
	public static final boolean DEBUG_ROOM = false, DEBUG_INTRO = false, DEBUG_PVP = false, DEBUG_LOG = false;
	protected static final float ADS_INITIAL_CD = 140, ADS_CD = 240;
	public static final int TEST_LVL = 99, TEST_COINS = 50000, TOTAL_PVP_PLAYERS = 4;
	public static final boolean SKIP_STUFF = false, BOTTOM_STATS = false, TEST_ADS = false, MAX_COINS = false, MAX_LVL=false,
			TEST_GIFT = false, PRINT_CORDS = false, TEST_LEVELUP_ANIM = false, TEST_POOP = false, SHOW_INTERSTITIALS = true,
			SHOW_REDIRECT = true;
	final static String screenCapturePath = "bear/screenCapture.png";
	public static final boolean MUSIC_ENABLED = true;
	public static final float DEFAULT_MUSIC_VOLUME = .4f;
	/**
	 * Target volume that playMusic eases the current track toward every frame.
	 */
	public float MUSIC_VOLUME = DEFAULT_MUSIC_VOLUME;
	public Preferences prefs;
	public Communicator communicator;
	public PvPCommunicator pvp;
	public Assets a;
	public Game g;
	/**
	 * Values for screen; render's switch handles only these two, so any other value just draws the
	 * asset transition.
	 */
	final static int LOADING = 0, GAME = 2;
	public Transition assetTransition;
	public RedirectManager redirectManager;
	public float delta;
	/**
	 * timeSinceResume is zeroed in pause and grows only on the GAME screen; resize uses it to gate
	 * interstitials.
	 */
	float inputDelay, timeSinceResume;
	public float x, y, xLand, yLand;
	ShapeRenderer adRenderer;
	public SpriteBatch b;
	public boolean isTouched, justTouched, initializationDone, introduction, shareScreen, 
	showInvitation;
	int invitationRoom, screen;
	public TweenManager tweenManager;
	float bannerCheckT;

	public Main(Communicator communicator){
		this.communicator=communicator;
	}

	public void setPvPCom(PvPCommunicator pvp){
		this.pvp=pvp;
	}

	@Override
	public void create() {
		Gdx.app.setLogLevel(Application.LOG_DEBUG);
		// introduction stays true until the "introductionCompleted" key exists, and while it is
		// true the ad timer is frozen.
		prefs = Gdx.app.getPreferences("bear");
		introduction = !prefs.contains("introductionCompleted");
		
		b=new SpriteBatch();
		// All drawing uses a 480x800 portrait virtual space regardless of the real screen size.
		b.getProjectionMatrix().setToOrtho2D(0, 0, 480, 800);
		a = new Assets(this);
		Language.setLanguage(communicator.getLanguage());
		
		setOrientation(true);
		
		// The accessor must be registered before any tween on a Tweenable starts.
		Tween.registerAccessor(Tweenable.class, new TweenableAccessor());
		tweenManager = new TweenManager();

		adRenderer = new ShapeRenderer();

		g = new Game(this);
		redirectManager = new RedirectManager(this);

		assetTransition = new Transition(g);
		assetTransition.setListener(assetTransListener);

		// pvp must already be set through setPvPCom, because both this call and the autoSignIn
		// check can call pvp.connect.
		performFirstLaunchActions();

		if (prefs.contains("autoSignIn")) pvp.connect();

		Gdx.input.setCatchBackKey(true);
		Gdx.input.setCatchMenuKey(true);
	}
	
	void performFirstLaunchActions(){
		// Runs once per install: the key's presence, not its stored value, marks the work as done.
		if(!prefs.contains("performFirstLaunchActions")){
			// API 23 and above asks for runtime permissions first
			if (communicator.getAPI() >= 23){
				communicator.requestPermissions();
			}
			else{
				pvp.connect();
			}
			prefs.putBoolean("performFirstLaunchActions", false);
			prefs.flush();
		}
	}
	
	@Override
	public void render(){
		// Caps the step at 0.04 s, so a 0.5 s hitch advances timers and tweens only as far as a
		// 0.04 s frame.
		delta = Math.min(.04f , Gdx.graphics.getDeltaTime());

		// Input origin is top-left, so y is flipped; e.g. on a 1080x1920 screen a touch at pixel
		// (540, 480) gives x = 240, y = (1920-480)*800/1920 = 600.
		x = (Gdx.input.getX() * 480f) / Gdx.graphics.getWidth();
		y = ((Gdx.graphics.getHeight() - Gdx.input.getY()) * 800f) / Gdx.graphics.getHeight();
		// The same pointer is also mapped into landscape units; consumers pick a pair by the
		// portrait flag.
		xLand = (Gdx.input.getX() * 800f) / Gdx.graphics.getWidth();
		yLand = ((Gdx.graphics.getHeight() - Gdx.input.getY()) * 480f) / Gdx.graphics.getHeight();
		justTouched = Gdx.input.justTouched();
		isTouched = Gdx.input.isTouched();

		assetTransition.update(delta);
		tweenManager.update(delta);

		inputDelay -= delta;
		Gdx.gl.glClearColor(0,0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		playMusic();

		// Countdown runs only while positive and starts the PvP game on the frame it crosses zero.
		if (g.multiplayerT > 0){
			g.multiplayerT -= delta;
			if (g.multiplayerT <= 0){
				pvp.startGame();
			}
		}

		switch (screen){
		case LOADING:
			a.update();
			// The started() check makes start(0) fire once; when the transition completes, its
			// listener calls onAssetsLoaded.
			if (a.done && !assetTransition.started()){
				assetTransition.start(0);
			}
			break;
		case GAME:
			redirectManager.update(delta);
			// An active invitation acts as a modal: g.update is skipped but g.draw still runs,
			// with the invitation drawn on top.
			if (invitationActive()){
				updateInvitation();
			}
			else if(!redirectManager.active){
				g.update(delta);
			}
			g.draw();
			if (invitationActive()){
				drawInvitation();
			}
			g.appTransition.draw();
			if (g.app != null && g.app.loadingAssets){
				Tools.drawLoadingAsyncProgress(this, g.app.loadingProgress, g.app.landscape);
			}

			drawTestAds();
			
			redirectManager.draw();
			shareScreen();
			if (!introduction) g.adTimer -= delta;
			g.autoSaveTimer -= delta;
			g.backInputT -= delta;
			timeSinceResume += delta;

			checkBannerObedience();
			break;
		}
		assetTransition.draw();
	}
	
	/**
	 * Starting at the threshold means the first track starts on the first frame with a positive
	 * delta.
	 */
	public float musicIntermissionT = MUSIC_INTERMISSION;
	private void playMusic(){
		if (a.music != null){
			if (g.musicOn){
				// Fades at 0.25 volume per second, e.g. 0 to 0.4 takes 1.6 s, and any overshoot is
				// snapped back to the target.
				if (a.music.getVolume() < MUSIC_VOLUME){
					a.music.setVolume(MathUtils.clamp(a.music.getVolume() + delta/4, 0, 1));

					if (a.music.getVolume() > MUSIC_VOLUME){
						a.music.setVolume(MUSIC_VOLUME);
					}
				}
				else if (a.music.getVolume() > MUSIC_VOLUME){
					a.music.setVolume(MathUtils.clamp(a.music.getVolume() - delta/4, 0, 1));

					if (a.music.getVolume() < MUSIC_VOLUME){
						a.music.setVolume(MUSIC_VOLUME);
					}
				}
			}
			
			// A stopped track restarts at volume 0 once the intermission passes, so the fade above
			// brings it in smoothly.
			boolean activeMusicPlaying = a.music.isPlaying();
			if (g.musicOn && !activeMusicPlaying){
				musicIntermissionT += delta;
				if (musicIntermissionT > MUSIC_INTERMISSION ){
					a.music.play();
					a.music.setVolume(0);
				}
			}
			else if (!g.musicOn && activeMusicPlaying){
				a.music.pause();
			}
		}
	}
	
	public static final float MUSIC_INTERMISSION = 3;
	
	/**
	 * Calls the communicator at most every 1.5 s, and only while g.app is set; the timer holds its
	 * value otherwise.
	 */
	private void checkBannerObedience(){
		if (g.app != null){
			bannerCheckT -= delta;
			if (bannerCheckT < 0){
				bannerCheckT = 1.5f;
				communicator.checkBannerObedience();
			}
		}
	}

	public boolean portrait = true;

	/**
	 * Circles are in virtual units, and each pair is tested only against the coordinates of the
	 * current orientation.
	 */
	private Circle acceptInvitationBounds = new Circle(240, 324, 60), declineInvitationBounds = new Circle(415, 480, 45),
			acceptInvitationLandBounds = new Circle(400, 155, 60), declineInvitationLandBounds = new Circle(571, 310, 45);

	private void updateInvitation(){
		// Accept is tested before decline; touches outside both circles leave the invitation
		// showing.
		if (justTouched){
			if ((acceptInvitationBounds.contains(x, y) && portrait)
					|| (acceptInvitationLandBounds.contains(xLand, yLand) && !portrait)){
				onInvitationAccepted();
			}
			else if ((declineInvitationBounds.contains(x, y) && portrait)
					|| (declineInvitationLandBounds.contains(xLand, yLand) && !portrait)){
				onInvitationDeclined();
			}
		}
	}

	private void onInvitationDeclined(){
		showInvitation = false;
		pvp.onInvitationDeclined();
	}

	private void onInvitationAccepted(){
		showInvitation = false;
		AppHandler roomToJoin = null;
		// room 2 is the bomber game, room 1 the outdoor area
		if (invitationRoom == 2){
			roomToJoin = g.bomber;
			g.bomber.invitationQueued = true;
		}
		else if (invitationRoom == 1){
			roomToJoin = g.outdoor;
			g.outdoor.invitationQueued = true;
		}
		
		// Any other room value leaves roomToJoin null, so the invitation closes without moving;
		// already being in the room only sets its queued flag.
		if (roomToJoin != null && g.app != roomToJoin){
			// From the main room, input is detached and progress autosaved before the main room is
			// disposed and the new room loads.
			if (g.app == null){
				Gdx.input.setInputProcessor(null);
				g.autoSave();
				g.mainRoom.disposeAll();
				roomToJoin.load();
			}
			else if (g.app != null){
				g.appLoader.playingGame = false;
				g.app.dispose();
				roomToJoin.load();
			}
		}
	}

	/**
	 * showInvitation stays true while hidden by level-up or an app transition, so the invitation
	 * reappears afterwards.
	 */
	private boolean invitationActive(){
		return (showInvitation && g.app != g.levelUp && !g.appTransition.active());
	}

	String invitationName = "Sample Player";

	/**
	 * One-shot flag, cleared whether or not the capture succeeded.
	 */
	private void shareScreen(){
		if (shareScreen){
			boolean capturedScreen = Tools.captureScreen(screenCapturePath , 0, 0, 480, 800, true);
			if (capturedScreen){
				communicator.share("Share your Bear!", "Here's a picture of my Bear!", "You can also get your own cute pet by downloading Happy Bear - Virtual Pet Game! http://play.google.com/store/apps/details?id=com.fenlavex.bear", screenCapturePath);
			}
			shareScreen = false;
		}
	}

	public void setOrientation(boolean portrait){
		this.portrait = portrait;
		communicator.setOrientation(portrait);
	}
	
	public void drawTexture(TextureRegion text, float x, float y){
		drawTexture(text, x, y, false, false, 1, 0);
	}

	public void drawTexture(TextureRegion text, float x, float y, float scale, float rotation){
		drawTexture(text, x, y, false, false, scale, rotation);
	}

	/**
	 * Centres the region on (x, y) with the origin at its middle, so scale and rotation pivot on
	 * the centre and a negative scale mirrors it; b must already be begun.
	 */
	public void drawTexture(TextureRegion text, float x, float y, boolean flipX, boolean flipY, float scale, float rotation){
		b.draw(text, x - a.w(text)/2, y - a.h(text)/2,
				a.w(text)/2, a.h(text)/2,		
				a.w(text), a.h(text),
				scale * (flipX?-1:1), scale * (flipY?-1:1),
				rotation);
	}

	/**
	 * A new invitation overwrites any pending one.
	 */
	public void showInvitation(String name, int room){
		showInvitation = true;
		invitationName = name;
		invitationRoom = room;
	}

	public void revokeInvitation(){
		showInvitation = false;
		g.outdoor.invitationQueued = false;
		g.bomber.invitationQueued = false;
	}

	void drawInvitation(){
		float posX, posY;
		// Card position follows the orientation; the text is centred across the full virtual
		// width.
		posX = portrait ? 247.5f : 407.5f;
		posY = portrait ? 400 : 230;
		b.begin();
		drawOverlay(Colors.OVERLAY_GREEN, .6f);
		drawTexture(a.invitationR, posX, posY);
		a.font.getData().setScale(.4f);
		a.font.setColor(Color.WHITE);

		a.font.draw(b, "Play with\n" + invitationName + "?", 0, 36+posY, portrait ? 480 : 800, 1, false);
		b.end();
	}
	
	void drawTestAds(){}

	void onAssetsLoaded(){
		a.disposeLoading();
		screen = GAME;
		// Loading always ends in portrait, whatever orientation was set before.
		setOrientation(true);		
		initializationDone = true;
		communicator.postConstruct(g.removedAds);
		g.postConstruct();
	}

	TransitionListener assetTransListener = new TransitionListener() {
		@Override
		public void transitionDone(int reference) {
			onAssetsLoaded();
		}
	};

	@Override
	public void resume(){
		Gdx.input.setCatchBackKey(true);
		Gdx.input.setCatchMenuKey(true);
		
		communicator.cancelNotification();

		// Before loading finishes, the game objects have nothing to resume.
		if (initializationDone){
			g.closet.onResume();
			g.paint.onResume();
			redirectManager.downloader.onResume();
			pvp.onResume();
		}
	}

	@Override
	public void resize(int width, int height){
		Tools.setScaling(portrait);
		// Shows an interstitial on resize only in portrait and only after more than 10 s of play
		// since the last pause.
		if (g != null && portrait && timeSinceResume > 10){
			g.showInterstitial();
		}
	}

	public void drawOverlay(Color clr, float alpha){
		b.setColor(clr.r, clr.g, clr.b, alpha);
		// Covers the full virtual screen for the current orientation, then resets the tint so
		// later draws are not coloured; b must be begun.
		b.draw(a.whiteR, 0, 0, portrait ? 480 : 800, portrait ? 800 : 480);
		b.setColor(Color.WHITE);
	}

	@Override
	public void pause(){
		// Nothing is saved or paused before initialization completes.
		if (initializationDone){
			out("Pause");
			timeSinceResume = 0;
			communicator.sendAnalyticsData("Pet Level", "Level: " + g.stats.level);
			if (g.app == g.paint) g.paint.onPause();
			redirectManager.downloader.onPause();
			
			g.mainRoomShop.onPause();
			g.closet.onPause();
			g.outdoor.onPause();
			g.aquarium.onPause();

			if (a.music != null) a.music.pause();
			pvp.onPause();
			// Saves before flushing so the flush also writes the saved data and any pending keys
			// such as autoSignIn.
			g.save(true);
			prefs.flush();
		}
	}

	@Override
	public void dispose(){
		a.dispose();
	}

	public Music.OnCompletionListener onMusicCompletedListener = new Music.OnCompletionListener() {
		@Override
		public void onCompletion(Music music) {
			// Outside a running game the next track waits the full intermission; during a game the
			// counter is left high, so replay is immediate.
			if (g.app == null || !g.appLoader.playingGame){
				musicIntermissionT = 0;
			}
			
			// A new main track is chosen only with no app open and no app transition running.
			if (g.app == null && !g.appTransition.active()){
				a.setMainMusic(-1, false);
			}
		}
	};

	public void enableAutoSignIn(){
		// Not flushed here; the key is written at the next flush, and the next create then
		// connects automatically.
		if (!prefs.contains("autoSignIn")){
			prefs.putBoolean("autoSignIn", true);
		}
	}
	
	public void out(String s){}
}
