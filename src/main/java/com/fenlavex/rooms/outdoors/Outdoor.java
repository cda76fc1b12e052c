/*
 * Runs the outdoor playground screen, where the player's bear walks, jumps, climbs ladders, rides
 * the slide, trampoline, teeter and skateboard, and can play online with up to four other bears.
 * load() starts asset loading, and update() does nothing but poll the AssetManager until
 * onAssetsLoaded() runs. After that, each update reads touch or keys, moves the bear through
 * shared state (bounds, velY, timesJumped and the onGround/onLadder/onSlide/onTeeter/onSkateboard
 * flags), then updates the items and the camera. draw() renders the world in camera space and then
 * the buttons, the chat bar and the online-play controls in a fixed 800x480 screen space. Online
 * play sends int arrays encoded by OutdoorEncoding through PvPCommunicator; incoming ones reach
 * onMessageRecieved, which handles room events itself and hands the rest to the Friend slot whose
 * index matches.
 */
package com.fenlavex.rooms.outdoors;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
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
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Bear;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.handlers.CamHandler;
import com.fenlavex.interfaces.PvPCommunicator;
import com.fenlavex.utils.ObjectShaker;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;
import com.fenlavex.utils.multiplayer.OutdoorEncoding;
import com.fenlavex.utils.shop.Prices;

public class Outdoor extends AppHandler {

	// CONSTANTS

	static final int NONE = 3;
	/**
	 * LEFT and RIGHT are side codes for friendOutsideBounds, along with UP and DOWN; NONE is the
	 * drawFriends layer code for friends who are on no ride.
	 */
	static final int LEFT = 1, RIGHT = 0;

	/**
	 * Folder prefix for every asset path built in loadAssets, loadBackground and loadHouse.
	 */
	protected static final String folder = "outdoor";

	// Variables
	float delta;
	/**
	 * Copied from g.m at the top of every update, so they hold this frame's touch state.
	 */
	boolean isTouched, justTouched;
	/**
	 * Landscape screen coordinates with y pointing up, which is how the screen-space button
	 * circles are tested; mouse holds the same point in world space.
	 */
	float x, y;
	/**
	 * startedSearch sets multiplayerSearch, and it is cleared when a room is created or the
	 * connection drops; multiplayer and inMultiplayerRoom both turn true on message action 5 and
	 * false in onDisconnected.
	 */
	public boolean inMultiplayerRoom, playingVsFriends, multiplayerSearch,
			multiplayer;
	Bear bear;
	int theme;
	/**
	 * Checked at the start of each update once assets are loaded, where onAcceptedInvitation
	 * handles it and clears it.
	 */
	public boolean invitationQueued;

	// Pvp Moving
	float lastMovedT;
	/**
	 * Distance the bear skeleton moved since the last frame, worked out in moveEyes.
	 */
	float absDeltaX, absDeltaY;
	float playerDeltaX, playerDeltaY, prevSkelX, prevSkelY;

	
	// Loading
	AssetManager manager = new AssetManager();

	// Texture Regions
	TextureRegion[] ballR = new TextureRegion[THEMES];
	TextureRegion[] basketR = new TextureRegion[THEMES];
	TextureRegion[] hoopR = new TextureRegion[THEMES];
	TextureRegion[] grassBotR = new TextureRegion[6];
	TextureRegion[] timberBotR = new TextureRegion[6];
	TextureRegion[] indianBotR = new TextureRegion[6];
	TextureRegion[] christmasBotR = new TextureRegion[6];
	TextureRegion[] slideR = new TextureRegion[THEMES];
	TextureRegion[] trampolineR = new TextureRegion[THEMES];
	TextureRegion[] teeterR = new TextureRegion[THEMES];
	TextureRegion[] skateboardR = new TextureRegion[THEMES];
	TextureRegion[] teeterSupportR = new TextureRegion[THEMES];
	TextureRegion[] cloudR = new TextureRegion[2];
	TextureRegion[] platformR = new TextureRegion[THEMES];
	TextureRegion[] ladderR = new TextureRegion[THEMES];
	TextureRegion[] birdNormalR = new TextureRegion[4];
	TextureRegion[] birdTimberR = new TextureRegion[4];
	TextureRegion[] birdIndianR = new TextureRegion[4];
	TextureRegion[] birdStreetR = new TextureRegion[4];
	TextureRegion[] birdChristmasR = new TextureRegion[4];
	TextureRegion[] flagR = new TextureRegion[14];
	TextureRegion[] textR = new TextureRegion[8];
	TextureRegion[] symbolR = new TextureRegion[14];
	TextureRegion[] subjectR = new TextureRegion[7];
	TextureRegion[] emojiR = new TextureRegion[10];
	TextureRegion[] chatCatR = new TextureRegion[5];
	TextureRegion[][] skipBotR = { grassBotR, timberBotR, indianBotR, grassBotR, christmasBotR };
	TextureRegion[][] birdR = { birdNormalR, birdTimberR, birdIndianR, birdStreetR, birdChristmasR };
	/**
	 * Indexed by chat category and then by subject, as in chatR[chatCategory][chatSubject] for the
	 * bubble above the bear.
	 */
	TextureRegion[][] chatR = { emojiR, subjectR, symbolR, textR, flagR };
	TextureRegion teeterEnterR, teeterExitR;
	TextureRegion ropeR;
	TextureRegion houseR;
	TextureRegion chestOpenFrontR, chestOpenBackR, chestClosedR;
	TextureRegion tabR, tabActiveR, chatBarR, skateboardWheelR;

	// Textures
	Texture backgroundT, houseT;
	/**
	 * The 512x1024 area at the texture's origin, tiled across the world in draw.
	 */
	TextureRegion backgroundR;
	TextureRegion globeR, magnifyGlassR, chatBubbleR;

	// PvP
	TextureRegion pvpChatR;
	/**
	 * Grows by 200 degrees per second; its cosine gives the 10-unit bobbing of the edge arrows
	 * that point to off-screen friends.
	 */
	float pvpArrowDeg;
	TextureRegion pvpArrowR;
	TextureRegion pvpMoveR;
	TextureRegion pvpRandomR, pvpFriendR, pvpConnectR, pvpDisconnectR;

	// Sounds
	Sound pickUpChestS;
	Sound teeterS;

	// Printing Out Pvp
	float magDeg;

	// Print Multiplayer Data
	int playerIndex;
	/**
	 * Number of dots after "Searching"; it cycles 0 to 3 and moves one step every 0.55 seconds of
	 * searchStringT.
	 */
	int searchStringDots;
	float searchStringT;

	// Moving our boy
	Platform currentPlatform;
	Shop shop;
	float chatBubbleT;
	int chatDisplayCategory, chatCategory, chatSubject;
	/**
	 * Cleared by onConnectionEstablished so that the handshake for message action 4 sends this
	 * player's values only once per connection.
	 */
	boolean initialValuesSent;
	boolean onPlatform, onGround, onLadder, onSlide, onSkateboard,
			skateboardAllowed, onTeeter;
	/**
	 * velY is in world units per second, positive upward; slideAngle is the slide's direction in
	 * degrees, set in the constructor.
	 */
	float velY, slideAngle;
	/**
	 * Jumps since last touching ground or a ladder; jump() works only while it is below 2, which
	 * allows a double jump.
	 */
	int timesJumped;
	/**
	 * Each runs from 0 (bar hidden) to TWEEN_DST (bar fully shown); only one of the chat bar and
	 * the movement bar is shown at a time.
	 */
	Tweenable chatTween, moveTween;
	/**
	 * Locks toggleChat until both halves of its animation have ended.
	 */
	boolean tweening;

	// Graphics
	OrthographicCamera cam;
	ShapeRenderer debug;
	Vector3 mouse = new Vector3();
	ObjectShaker hoopShaker;

	// Server Handling
	PvPCommunicator pvp;
	CamHandler camHandler;

	// Buttons
	Circle pvp0Circ = new Circle(660, 440, 35), pvp1Circ = new Circle(570, 440, 35),
			multiFeatureCirc = new Circle(750, 170, 35);

	// Hoop
	float basketGoalX = -482, basketGoalY = 392;
	/**
	 * Two small rim circles 70 units apart at the hoop height (-482 and -412 at y 392).
	 */
	Circle basketGoalLeft = new Circle(basketGoalX, basketGoalY, 5),
			basketGoalRight = new Circle(basketGoalX + 70, basketGoalY, 5);
	/**
	 * Net area between the rims: x = -482 + 8 = -474, y = 392 - 15 = 377, 47 wide and 10 high.
	 */
	Rectangle basketGoalBottom = new Rectangle(basketGoalLeft.x + 8, basketGoalY - 15, 47, 10);
	/**
	 * PET_SCALE shrinks the bear's collision box in the constructor.
	 */
	final static float PVP_INACTIVITY = 2.5f, PET_SCALE = 0.8f;
	final static float PVP_ITEM_ALPHA = 0.5f;
	/**
	 * Length of each half of the chat/movement swap in toggleChat, so a swap takes 0.6 seconds in
	 * all.
	 */
	final static float TWEEN_DURATION = 0.3f;
	/**
	 * TEETER is the first drawFriends layer; UP and DOWN are side codes for friendOutsideBounds.
	 */
	final static int TEETER = 0, DOWN = 3, UP = 2;
	/**
	 * Full value of chatTween and moveTween; dividing by it gives a 0..1 button scale.
	 */
	final static float TWEEN_DST = 145f;

	// Number Of Themes
	final static int THEMES = Prices.OUTDOOR_THEME.length;

	// Input
	Input input;
	/**
	 * Four slots are made in the constructor; update, draw and friendOutsideBounds skip any slot
	 * that is not active.
	 */
	Array<Friend> friends = new Array<Friend>();
	Skateboard skateboard;
	JumpingRope jumpingRope;
	Teeter teeter;
	/**
	 * Number used in the music file path, "music/music23.mp3".
	 */
	final static int MUSIC = 23;
	
	/**
	 * Builds all world objects; loading textures and sounds waits for load().
	 */
	public Outdoor(Game game) {
		super(game);

		// Portrait Touch And Input Handling + Game Values + MoyArt
		input = new Input(game, this);

		shop = new Shop(game, this);
		landscape = true;

		// atan2(-208, -397) is about -152.4 degrees, so slideAngle is about 207.6: down and to the
		// left along the slide.
		slideAngle = MathUtils.radiansToDegrees * MathUtils.atan2(
				-208, -397) + 360;

		// Graphics Items
		cam = new OrthographicCamera();
		// World view is 800x480 units with y up, the same size as the screen-space projection used
		// in draw.
		cam.setToOrtho(false, 800, 480);
		chatTween = new Tweenable();
		moveTween = new Tweenable();
		// The movement bar starts fully shown and the chat bar hidden at 0.
		moveTween.setValue(TWEEN_DST);
		debug = new ShapeRenderer();
		hoopShaker = new ObjectShaker();
		pvp = m.pvp;
		// The bounds field initializer has already run before this body, so the 75x85 box becomes
		// 60x68.
		bounds.width *= PET_SCALE;
		bounds.height *= PET_SCALE;

		for (int i = 0; i < 4; i++) {
			friends.add(new Friend(game, this));
		}

		camHandler = new CamHandler(cam, true);
		// Limits the camera to the playground's x range and to heights 0 to 1024.
		camHandler.setScreenLimits(Outdoor.MIN_X, Outdoor.MAX_X, 0, 1024);

		// The theme must be read before loadAssets builds the house and background paths from it.
		loadData();

		// Three balls at fixed starting spots, each with its own number as the fourth argument.
		balls.add(new Ball(game, this, 100, 500, 0, true));
		balls.add(new Ball(game, this, -200, 300, 1, true));
		balls.add(new Ball(game, this, -644, 300, 2, true));
		createBirds();
		createClouds();
		createPlatforms();

		skateboard = new Skateboard(game, this, null);
		jumpingRope = new JumpingRope(game, this);
		teeter = new Teeter(game, this, -1500);
		chest = new Chest(game, this);
	}

	/**
	 * velY loses 60 * GRAVITY = 1500 units per second, so a JUMP_FORCE of 550 peaks after about
	 * 0.37 s and about 101 units up.
	 */
	static final float GRAVITY = 25f, JUMP_FORCE = 550f;
	static final float RUN_SPEED = 260f;

	/**
	 * Highest y the bear can climb to; SLIDE_TOP (391) is where the slide ladder hands over to the
	 * slide.
	 */
	static final float LADDER_TOP = 546;
	static final float SLIDE_TOP = LADDER_TOP - 155f;
	static final float GROUND = 170;
	/**
	 * Horizontal world limits for the bear and the camera.
	 */
	static final int MIN_X = -2000, MAX_X = 1792;

	static final float LADDER_SLIDE = 1371;
	static final float LADDER_LEFT = -1905;
	static final float LADDER_RIGHT = 1700;
	/**
	 * X centres of the three ladders, checked by checkForLadders.
	 */
	static final float[] LADDERS = new float[]{ LADDER_SLIDE, LADDER_LEFT, LADDER_RIGHT};
	/**
	 * House region width and height per theme, used by loadHouse as theme indexes.
	 */
	static final int[] HOUSE_W = new int[]{512, 488, 409, 306, 411};
	static final int[] HOUSE_H = new int[]{386, 372, 388, 435, 348};
	
	
	Array<Ball> balls = new Array<Ball>();
	Array<Platform> platforms = new Array<Platform>();
	Array<Bird> birds = new Array<Bird>();
	Array<Cloud> clouds = new Array<Cloud>();
	
	/**
	 * Bear collision box: x is its left edge, y its feet; it starts standing on GROUND.
	 */
	Rectangle bounds = new Rectangle(0, GROUND, 75, 85);
	Rectangle trampolineRect = new Rectangle(560, 257, 265, 27);
	
	void createClouds() {
		// MathUtils.random(int, int) includes both ends, so 2 to 5 clouds.
		int cloudsToSpawn = MathUtils.random(2, 5);
		for (int i = 0; i < cloudsToSpawn; i++)
			clouds.add(new Cloud(g, this));
	}

	void createBirds() {
		int birdsToSpawn = MathUtils.random(2, 5);
		for (int i = 0; i < birdsToSpawn; i++)
			birds.add(new Bird(g, this));
	}

	/**
	 * Fixed platform positions: one group near the left ladder, one near the right ladder, and two
	 * in the middle.
	 */
	void createPlatforms() {
		platforms.add(new Platform(g, this, -1836, 487));
		platforms.add(new Platform(g, this, -1504, 616));
		platforms.add(new Platform(g, this, -1098, 702));
		platforms.add(new Platform(g, this, -747, 665));

		platforms.add(new Platform(g, this, 1495, 475));
		platforms.add(new Platform(g, this, 1198, 594));
		platforms.add(new Platform(g, this, 876, 669));
		platforms.add(new Platform(g, this, 584, 612));
		platforms.add(new Platform(g, this, 290, 568));
		platforms.add(new Platform(g, this, 90, 724));

		platforms.add(new Platform(g, this, -218, 677));
		platforms.add(new Platform(g, this, -460, 621));

	}

	// Save Data
	final static String savePrep = "outdoor_";

	private void loadData() {
		// Preferences.getInteger returns 0 when the key is missing, so a first visit uses theme 0.
		theme = prefs.getInteger(savePrep + "theme");
	}

	/**
	 * Saves the shop's state and then the current theme.
	 */
	public void saveData() {
		shop.save();
		prefs.putInteger(savePrep + "theme", theme);
	}

	/**
	 * Frame logic: while assets load it only polls the manager; after that it runs invitations,
	 * disconnect handling, timers, shadows, items, input, camera, ladders, movement and then
	 * button taps, in that order.
	 */
	@Override
	public void update(float delta) {
		this.delta = delta;

		// Touch And Orientation Handling
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.xLand;
		y = g.m.yLand;

		// Regions, sounds and music are null until loading finishes, so everything else waits.
		if (loadingAssets) {
			updateAssets(); // Can't Use Certain Assets until finished loading
		} else {

			// Handle Invitation
			if (invitationQueued) {
				onAcceptedInvitation();
			}

			hoopShaker.update(delta);

			// Basic Mouse Translation
			mouse.set(x, 480 - y, 0);
			// unproject expects y measured from the top, so the y-up landscape value is flipped
			// against the 480 height first.
			camHandler.getCam().unproject(mouse);

			// Print Touch Coordinates On Desktop On Tap
			if (justTouched
					&& Gdx.app.getType() == Application.ApplicationType.Desktop) {
				System.out.println("Screen: X: " + (int) x + " Y: " + (int) y
						+ "\nWorld: X: " + (int) mouse.x + " Y: "
						+ (int) mouse.y);
			}

			// Disconnected From Server
			if (!pvp.isConnected()) {
				// Resets only when some online state is set, so a player who never connected keeps
				// playing solo.
				if (multiplayer || multiplayerSearch || inMultiplayerRoom) {
					onDisconnected();
				}
			}


			// Decrease Chat / Jump Bubble T
			pvpArrowDeg += 200 * delta;
			// chatBubbleT counts down the bubble's display time; lastMovedT counts time since the
			// last move, for the eyes.
			chatBubbleT -= delta;
			lastMovedT += delta;

			// The shadow fades over the first 50 units above ground; at y = GROUND + 25 its alpha
			// is 1 - 25/50 = 0.5.
			if (bounds.y <= GROUND) {
				bear.setShadowActive(true);
				bear.setShadowAlpha(1);
			} else if (bounds.y < GROUND + 50 && !onTeeter && !onLadder) {
				bear.setShadowAlpha(1 - (bounds.y - GROUND) / 50f);
			} else
				bear.setShadowActive(false);

			// Update Items
			jumpingRope.update(delta);
			skateboard.update(delta);
			teeter.update(delta);
			chest.update(delta);
			// Runs the shop update before input so the shop can act on this frame's tap.
			shop.update(justTouched, x, y, delta);

			for (Bird b : birds)
				b.update(delta);

			for (Cloud c : clouds)
				c.update(delta);

			for (Platform p : platforms)
				p.update(delta);

			for (Ball b : balls)
				b.update(delta);

			// Input
			input.update(x, y, delta);

			// Friends Update
			for (Friend f : friends) {
				if (f.active)
					f.update(delta);
			}

			// Handle Camera Movement
			camHandler.update();
			// Follows a point 100 units above the bear's feet, centred on its box.
			camHandler.setTarget(bounds.x + bounds.width / 2f, bounds.y + 100,
					1);

			moveEyes();

			// Handle Ladder Movements
			boolean ladder = checkForLadders(bounds, velY, 0);
			// Calls setOnLadder only when the ladder state changes, so its velocity reset and its
			// message happen once per change.
			if (ladder && !onLadder)
				setOnLadder(true);
			else if (!ladder && onLadder)
				setOnLadder(false);

			// Movement
			if (onSlide) {
				// The slide and the teeter move the bear themselves, so walking, jumping and
				// gravity are skipped while on them.
				updateSlide();
			} else if (onTeeter) {
				teeter.updateOnTeeter();
			} else {
				updateMovement();
				updateVerticalMovement();
			}

			// Press Back
			if (Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0) {
				// Half-second debounce stops one BACK press from firing over several frames.
				g.backInputT = 0.5f;
				if (shop.active)
					shop.toggle();
				else
					leave();
			}

			// Exit and shop take priority; the multi-feature and online buttons react only while
			// the shop is closed.
			if (justTouched) {
				if (exitCirc.contains(x, y)) {
					if (shop.active) {
						g.playSound(a.menuButton1S);
						shop.toggle();
					} else
						leave();
				} else if (!shop.active && shopCirc.contains(x, y)) {
					g.playSound(a.menuButton1S);
					shop.toggle();
				} else if (!shop.active && !shop.tweenActive
						&& multiFeatureCirc.contains(x, y)) {
					g.playSound(a.menuButton1S);
					// Entering the teeter comes before leaving it, and chat toggles only when
					// online or when the chat bar is already open.
					if (teeter.available())
						teeter.onEnter();
					else if (onTeeter)
						teeter.onLeave();
					else if (multiplayer || chatOpen())
						toggleChat();

				}
				// Multiplayer Buttons
				else if (Gdx.app.getType() != Application.ApplicationType.Desktop) {
					// One button cycles through disconnect (in a room), cancel search, start a
					// quick-game search (connected, not in a room) and connect (offline).
					if (pvp0Circ.contains(x, y)) {
						g.playSound(a.menuButton1S);
						if (multiplayer) {
							pvp.disconnect();
						} else if (multiplayerSearch) {
							pvp.disconnect();
							if (multiplayerSearch)
								pvp.setLeaveOnRoomCreated();
							multiplayerSearch = false;
						} else if (pvp.isConnected()) {
							if (!inMultiplayerRoom) {
								pvp.searchForQuickGame(3, 1);
								playingVsFriends = false;
								startedSearch();
							}
						} else {
							pvp.connect();
						}
					} else if (!multiplayer && !inMultiplayerRoom
							&& !multiplayerSearch
							&& (pvp.isConnected() && pvp1Circ.contains(x, y))) {
						// The friend-invite button works only while connected and idle: not in a
						// room, a game or a search.
						g.playSound(a.menuButton1S);
						playingVsFriends = true;
						pvp.inviteFriends(3, 1);
						startedSearch();
					}
				}
			}
		}
	}

	/**
	 * Tells the communicator the invitation was accepted and marks the game as played with
	 * friends.
	 */
	private void onAcceptedInvitation() {
		pvp.onInvitationAccepted();
		invitationQueued = false;
		playingVsFriends = true;
	}

	/**
	 * Any change of ladder state clears vertical speed and the ground flag; leaving a ladder above
	 * ground counts as one jump, so only one more jump is left in the air.
	 */
	private void setOnLadder(boolean active) {
		onLadder = active;
		velY = 0;
		onGround = false;
		skateboardAllowed = true;
		if (bounds.y > GROUND)
			timesJumped = 1;
		// Shares the position and the new ladder state (1 on, 0 off) when online.
		sendUnreliableMessage(72, playerIndex, (int) bounds.x,
				(int) bounds.y, onLadder ? 1 : 0);
	}

	/**
	 * True when the box centre is within 35 units of a ladder's x. Above LADDER_TOP is always
	 * false, and above SLIDE_TOP is false at the slide ladder. Example: x 1320 and width 60 give a
	 * centre of 1350, which is 21 from 1371.
	 */
	boolean checkForLadders(Rectangle playerBounds, float velY,
			float specificLadder) {
		boolean result = false;
		float centerX = playerBounds.x + playerBounds.width / 2;
		float allowedDistance = 35;
		if ((playerBounds.y > LADDER_TOP)
				|| (playerBounds.y > SLIDE_TOP && Math.abs(centerX
						- LADDER_SLIDE) < allowedDistance))
			return false;
		else {
			// specificLadder 0 means test every entry in LADDERS; any other value tests only that
			// x.
			if (specificLadder == 0) {
				for (int i = 0; i < LADDERS.length; i++) {
					if (Math.abs(centerX - LADDERS[i]) < allowedDistance) {
						return true;
					}
				}
				return result;
			} else {
				if (Math.abs(centerX - specificLadder) < allowedDistance) {
					result = true;
				}
			}
		}
		return result;
	}

	private void updateSlide() {
		// Moves at twice the run speed along slideAngle: about 461 units left and 241 down per
		// second.
		bounds.x += delta * RUN_SPEED * 2 * MathUtils.cosDeg(slideAngle);
		bounds.y += delta * RUN_SPEED * 2 * MathUtils.sinDeg(slideAngle);

		// Reaching the ground ends the slide and undoes the 30-degree root rotation set in moveUp.
		if (bounds.y < GROUND) {
			bounds.y = GROUND;
			bear.spine.setRotation(0, "root");
			onGround = true;
			onSlide = false;
			velY = 0;
			timesJumped = 0;
		}
	}

	/**
	 * Mobile reads the on-screen pointers and desktop reads the arrow keys and space; the idle
	 * animation is restored only if nothing moved and no jump or idle animation is already
	 * playing.
	 */
	private void updateMovement() {
		boolean movingMoy = false;

		if (Gdx.app.getType() != Application.ApplicationType.Desktop) {
			// Right wins when both are held; moving down is allowed only on a ladder and above
			// ground.
			if (input.rightPointer > -1) {
				moveRight();
				movingMoy = true;
			} else if (input.leftPointer > -1) {
				moveLeft();
				movingMoy = true;
			}

			// Up climbs when on a ladder and otherwise jumps.
			if (input.upPointer > -1) {
				if (onLadder) {
					moveUp();
					movingMoy = true;
				} else {
					jump();
				}
			} else if (input.downPointer > -1 && onLadder && bounds.y > GROUND) {
				moveDown();
				movingMoy = true;
			}
		} else {
			if (Gdx.input.isKeyPressed(Keys.RIGHT)) {
				movingMoy = true;
				moveRight();
			} else if (Gdx.input.isKeyPressed(Keys.LEFT)) {
				movingMoy = true;
				moveLeft();
			}

			// On desktop, being on a ladder clears velY every frame, and space cannot jump there.
			if (onLadder) {
				velY = 0;
				if (Gdx.input.isKeyPressed(Keys.UP)) {
					movingMoy = true;
					moveUp();
				} else if (Gdx.input.isKeyPressed(Keys.DOWN) && bounds.y > GROUND) {
					movingMoy = true;
					moveDown();
				}
			} else if (Gdx.input.isKeyJustPressed(Keys.SPACE)) {
				jump();
			}
		}

		// Keeps a running jump or idle animation from being cut off by idle0.
		if (!movingMoy && !bear.animationType(Bear.jumpingAnimations)
				&& !bear.animationType(Bear.idleAnimations))
			bear.setAnimation("idle0", true);
	}
	
	/**
	 * True when the bear stands on something; only then do the sideways moves play the walk
	 * animation.
	 */
	boolean onWalkableSurface() {
		return onGround || onLadder || onPlatform || onSkateboard;
	}

	/**
	 * Resets the eye idle timer, shows the pressed button and moves at RUN_SPEED.
	 */
	void moveRight() {
		lastMovedT = 0;
		if(onWalkableSurface()) {
			bear.setAnimation("walk", 0, true);
	
		}
		// Input button index
		input.onPressedButton(Button.RIGHT);
		bounds.x += delta * RUN_SPEED;
		// Keeps the whole box inside MAX_X: with width 60 the left edge stops at 1732.
		bounds.x = Math.min(bounds.x, MAX_X - bounds.width);
	}

	void moveLeft() {
		lastMovedT = 0;
		
		if(onWalkableSurface()) {
			bear.setAnimation("walk", 0, true);
		}
		
		input.onPressedButton(Button.LEFT);
		bounds.x -= delta * RUN_SPEED;
		bounds.x = Math.max(bounds.x, MIN_X);
	}

	/**
	 * Climbs down at RUN_SPEED and lands on GROUND.
	 */
	private void moveDown() {
		velY = 0;
		input.onPressedButton(Button.DOWN);
		bear.setAnimation("walk", 0, true);
		bounds.y -= delta * RUN_SPEED;

		if (bounds.y < GROUND) {
			onGround = true;
			bounds.y = GROUND;
		}
	}

	/**
	 * Climbs up at RUN_SPEED and stops at LADDER_TOP. Passing SLIDE_TOP on the slide ladder puts
	 * the bear on the slide.
	 */
	private void moveUp() {
		velY = 0;
		input.onPressedButton(Button.UP);
		bear.setAnimation("walk", 0, true);

		float prevY = bounds.y;
		bounds.y += delta * RUN_SPEED;
		if (bounds.y > LADDER_TOP) {
			bounds.y = LADDER_TOP;
			bear.setAnimation("idle0", true);
		}

		// Handle Slide
		if ((bounds.y >= SLIDE_TOP - 5 && prevY < SLIDE_TOP)
				&& !onSlide
				&& checkForLadders(new Rectangle(bounds).setY(prevY), velY, LADDER_SLIDE)) {
			// Snaps the bear to the slide's start, x = 1371 - 11 = 1360, and tells online players.
			bounds.y = SLIDE_TOP;
			onSlide = true;
			bounds.x = LADDER_SLIDE - 11;
			g.playSound(a.slideS, 1);
			bear.spine.setRotation(30, "root");
			bear.setAnimation("idle0", true);
			sendUnreliableMessage(33, playerIndex,
					(int) bounds.x, (int) bounds.y);

		}
	}

	private void moveEyes() {
		// Direction and distance the skeleton moved since last frame. For one second after moving,
		// the eyes follow that motion, scaled by 3.2; after that they wander.
		float angleToLastLoc = MathUtils.radiansToDegrees
				* MathUtils.atan2(bear.spine.getY() - prevSkelY,
						bear.spine.getX() - prevSkelX);
		playerDeltaX = bear.spine.getX() - prevSkelX;
		playerDeltaY = bear.spine.getY() - prevSkelY;
		absDeltaX = Math.abs(playerDeltaX);
		absDeltaY = Math.abs(playerDeltaY);
		if (lastMovedT < 1) {
			bear.moveEyes(angleToLastLoc, (float) Math.sqrt(absDeltaX
					* absDeltaX + absDeltaY * absDeltaY) * 3.2f);
		} else {
			bear.moveEyesRandomly(delta);
		}
		prevSkelX = bear.spine.getX();
		prevSkelY = bear.spine.getY();
	}

	/**
	 * Called when the screen is entered: takes the shared bear, hides banners, sets landscape and
	 * makes this the active app before loading starts.
	 */
	@Override
	public void load() {
		bear = g.bear;
		communicator.showBanners(false);

		// Values
		bear.resetValues();
		g.m.setOrientation(false);
		g.app = this;

		loadAssets();
	}

	private void loadAssets() {
		loadingAssets = true;
		// The house and background textures load at once, without waiting; music, the atlas and
		// sounds are queued on the AssetManager and finished in updateAssets.
		Tools.setupLoadingScreen(g.bear);
		
		// Load House + Background
			loadHouse();
			loadBackground();

		
		// Music + TextureAtlas
		manager.load("music/music" + MUSIC + ".mp3", Music.class);
		manager.load(folder + "/items.atlas", TextureAtlas.class);

		// Sounds
		manager.load(folder + "/pickUpChest.mp3", Sound.class);
		manager.load(folder + "/teeter.mp3", Sound.class);

	}

	void loadBackground() {
		backgroundT = new Texture(folder + "/backgrounds/background" + theme
				+ ".png");
		// Cut to 512x1024 so eight copies span x -2048 to 2048 in draw.
		backgroundR = new TextureRegion(backgroundT, 512, 1024);
	}
	
	
	void loadHouse() {
		houseT = new Texture(folder + "/house/house" + theme
				+ ".png");
		// Per-theme size from HOUSE_W and HOUSE_H.
		houseR = new TextureRegion(houseT, HOUSE_W[theme], HOUSE_H[theme]);
	}

	private void updateAssets() {
		// Progress runs 0 to 1 while manager.update() loads a bit more each frame and returns true
		// once everything queued is done.
		loadingProgress = manager.getProgress();

		if (manager.update()) {
			// Loaded Items
			a.setMusic(manager.get("music/music" + MUSIC + ".mp3",
					Music.class));
			TextureAtlas atlas = manager.get(folder + "/items.atlas",
					TextureAtlas.class);

			pvpRandomR = atlas.findRegion("pvpRandom");
			pvpFriendR = atlas.findRegion("pvpFriend");
			pvpConnectR = atlas.findRegion("pvpConnect");
			pvpDisconnectR = atlas.findRegion("pvpDisconnect");
			globeR = atlas.findRegion("globe");
			magnifyGlassR = atlas.findRegion("magnifyGlass");
			chatBubbleR = atlas.findRegion("chatBubble");
			pvpChatR = atlas.findRegion("pvpChat");
			pvpMoveR = atlas.findRegion("pvpMove");
			chatBarR = atlas.findRegion("chatBar");
			skateboardWheelR = atlas.findRegion("skateboardWheel");
			ropeR = atlas.findRegion("rope");
			pvpArrowR = atlas.findRegion("pvpArrow");
			teeterEnterR = atlas.findRegion("teeterEnter");
			teeterExitR = atlas.findRegion("teeterExit");
			chestOpenFrontR = atlas.findRegion("chestOpenFront");
			chestOpenBackR = atlas.findRegion("chestOpenBack");
			chestClosedR = atlas.findRegion("chestClosed");

			tabR = atlas.findRegion("tab");
			tabActiveR = atlas.findRegion("tabActive");

			// Tools.loadArray fills each array from the atlas regions under that name; arrays
			// sized THEMES have one entry per theme.
			Tools.loadArray(atlas, ballR, "ball");
			Tools.loadArray(atlas, basketR, "basket");
			Tools.loadArray(atlas, hoopR, "hoop");
			Tools.loadArray(atlas, grassBotR, "grassBot");
			Tools.loadArray(atlas, timberBotR, "timberBot");
			Tools.loadArray(atlas, indianBotR, "indianBot");
			Tools.loadArray(atlas, christmasBotR, "christmasBot");

			Tools.loadArray(atlas, slideR, "slide");
			Tools.loadArray(atlas, trampolineR, "trampoline");
			Tools.loadArray(atlas, teeterR, "teeter");
			Tools.loadArray(atlas, skateboardR, "skateboard");
			Tools.loadArray(atlas, teeterSupportR, "teeterSupport");
			Tools.loadArray(atlas, cloudR, "cloud");
			Tools.loadArray(atlas, ladderR, "ladder");

			Tools.loadArray(atlas, platformR, "platform");

			Tools.loadArray(atlas, birdNormalR, "birdNormal");
			Tools.loadArray(atlas, birdTimberR, "birdTimber");
			Tools.loadArray(atlas, birdIndianR, "birdIndian");
			Tools.loadArray(atlas, birdStreetR, "birdStreet");
			Tools.loadArray(atlas, birdChristmasR, "christmasBird");

			Tools.loadArray(atlas, flagR, "flag");
			Tools.loadArray(atlas, textR, "text");
			Tools.loadArray(atlas, symbolR, "symbol");
			Tools.loadArray(atlas, subjectR, "subject");
			Tools.loadArray(atlas, emojiR, "emoji");
			Tools.loadArray(atlas, chatCatR, "chatCat");

			// Sounds
			pickUpChestS = manager.get(folder + "/pickUpChest.mp3", Sound.class);
			teeterS = manager.get(folder + "/teeter.mp3", Sound.class);

			// The flag clears before onAssetsLoaded so that the next update runs the normal frame
			// logic.
			loadingAssets = false;
			onAssetsLoaded();
		}

	}


	void onAssetsLoaded() {
		
		g.bear.setAnimation("idle0", true);
		g.bear.setSize(.36f);

		// Input Locations
		input.rightPointer = input.leftPointer = input.upPointer = -1;

		// Puts the camera straight on the bear instead of letting it drift there from its old
		// spot.
		camHandler.setValues(bounds.x + bounds.width / 2f, GROUND + 130f, 1);
		camHandler.update();
		input.setActive(Input.MOVEMENT);
	}

	/**
	 * The two textures made directly with new Texture are disposed here; the manager's assets go
	 * through manager.clear.
	 */
	@Override
	public void dispose() {
		pvp.disconnect();
		Gdx.input.setInputProcessor(null);
		manager.clear();
	
		backgroundT.dispose();
		houseT.dispose();
	}

	/**
	 * Disconnects, asks the communicator to leave a room that a running search may still create,
	 * and returns to the main screen.
	 */
	@Override
	public void leave() { 
		pvp.disconnect();
		if (multiplayerSearch)
			pvp.setLeaveOnRoomCreated();

		Gdx.input.setInputProcessor(null);
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	/**
	 * Layer codes for drawFriends, together with TEETER and NONE.
	 */
	final static int SLIDE = 2, SKATEBOARD = 1;

	/**
	 * Screen-space button circles, checked against the landscape touch point.
	 */
	Circle exitCirc = new Circle(750, 440, 40), shopCirc = new Circle(42, 377,
			40);

	Chest chest;

	/**
	 * Gravity and landing apply only in free flight, not on a slide, ladder, skateboard, the
	 * ground or a platform.
	 */
	void updateVerticalMovement() {
		if (!onSlide && !onLadder && !onSkateboard) {
			if (!onGround && !onPlatform) {
				// Stops adding speed once velY passes -700, so the fall speed ends just past that.
				if (velY > -700)
					velY -= delta * 60f * GRAVITY;

				bounds.y += delta * velY;

				// Landing resets velocity and the jump count and lets the bear use the skateboard
				// again.
				if (bounds.y < GROUND) {
					bounds.y = GROUND;
					onGround = true;
					skateboardAllowed = true;
					velY = 0;
					timesJumped = 0;
				}

				// Trampoline Power
				if (Intersector.overlaps(bounds, trampolineRect)
						&& (bounds.y > trampolineRect.y) && velY < 0) {
					// Only a falling bear whose feet are above the trampoline's bottom bounces, at
					// 450 to 800 upward. timesJumped is set to 2, so no air jump follows a bounce.
					int jumpForce = MathUtils.random(450, 800);
					velY = jumpForce;
					bear.setAnimation("jump", 4, false);
					g.playSound(a.boingS[MathUtils.random(0, 3)], 0.3f);
					timesJumped = 2;
					sendUnreliableMessage(13, playerIndex,
							(int) bounds.x, (int) bounds.y, jumpForce);
				}
			}
		}
	}

	/**
	 * The first jump or a second one in the air; a quarter of jumps play a sound and the mouth
	 * animation.
	 */
	void jump() {
		if (timesJumped < 2) {
			lastMovedT = 0;
			input.onPressedButton(Button.UP);
			if (MathUtils.randomBoolean(.25f)) {
				g.playSound(a.jumpS[MathUtils
						.random(a.jumpS.length - 1)], 0.5f);
				bear.setAnimation("jump_mouth", 4, false);
			} else
				bear.setAnimation("jump", 4, false);
			// Clears the up pointer so that a held touch does not jump again next frame.
			input.upPointer = -1;
			onGround = false;
			onSkateboard = false;
			skateboardAllowed = true;
			currentPlatform = null;
			onPlatform = false;

			velY = JUMP_FORCE;
			timesJumped++;
			sendUnreliableMessage(14, playerIndex, (int) bounds.x,
					(int) bounds.y);
		}
	}

	/**
	 * World pass first, in back-to-front order; then the projection switches to fixed 800x480 for
	 * the buttons, coins, shop, online controls and chat.
	 */
	@Override
	public void draw() {
		b.setProjectionMatrix(camHandler.getCam().combined);

		
		b.begin();
		
		// Draw The Background
		
			b.disableBlending();
			// Blending is off for the opaque background tiles, which start at x -2048 every 512
			// units.
			for (int i = 0; i < 8; i++) {
				m.drawTexture(backgroundR, i * 512 - 2048, 512);
			}
			b.enableBlending();

			for (Cloud c : clouds)
				c.draw();
			
			
			// Draw The House
			b.draw(houseR, -200, 230);

			// Ladders are centred on their LADDERS x values and stand on GROUND.
			b.draw(ladderR[theme], LADDER_LEFT - a.w(ladderR[theme])
					/ 2, GROUND);
			b.draw(ladderR[theme], LADDER_RIGHT - a.w(ladderR[theme])
					/ 2, GROUND);

			for (Platform p : platforms)
				p.draw();

			// The trampoline art is shifted from trampolineRect, which holds only the bouncy
			// surface.
			b.draw(trampolineR[theme], trampolineRect.x - 12,
					trampolineRect.y - 64);

			// Draw Hoop
			m.drawTexture(basketR[theme], basketGoalX + 35, basketGoalY
					- 55, 0.8f, 0f); // Draw Under Goal
			teeter.draw();

			for (Friend f : friends)
				if (f.active)
					f.drawSkateboard();

			jumpingRope.drawShadow();
			skateboard.draw();
			chest.draw();

			// Jumping Rope
			if (jumpingRope.degrees >= 180) {
				// The rope is drawn behind the players for degrees of 180 and up, and in front of
				// them later for lower values.
				jumpingRope.drawRope();
			}
			// Players by layer
			drawFriends(TEETER);
			// Friends and the local bear are drawn in layers by what they ride: teeter,
			// skateboard, then slide.
			if (onTeeter)
				drawMoy();

			drawFriends(SKATEBOARD);
			if (onSkateboard)
				drawMoy();

			drawFriends(SLIDE);
			if (onSlide)
				drawMoy();

			// Slide
			b.draw(slideR[theme], 980, 175);

			// The slide art is drawn after its riders so they appear behind it; bears on no ride
			// come next, in front of it.
			drawFriends(NONE);

			// Draw The Player In Front Of The Slide
			if (!onSlide && !onTeeter && !onSkateboard)
				drawMoy();

			for (Ball b : balls)
				b.draw();

			for (Friend f : friends) {
				if (f.active)
					f.drawBalls();
			}

			// Jumping Rope (Front)
			if (jumpingRope.degrees < 180) {
				jumpingRope.drawRope();
			}

			g.renderFlyingCoins();

			// Hoop
			m.drawTexture(hoopR[theme], basketGoalX + 35 + hoopShaker.x,
					basketGoalY - 18 + hoopShaker.y, 0.8f, 0f);

			// Chat Bubble
			float centerX = bounds.x + bounds.width / 2;

			// The bubble lasts 3 seconds and fades over the last one, since its alpha is
			// chatBubbleT clamped to 0..1.
			if (chatBubbleT > 0) {
				b.setColor(1, 1, 1,
						MathUtils.clamp(chatBubbleT, 0, 1));
				m.drawTexture(chatBubbleR, centerX + 60, bounds.y + 90);
				m.drawTexture(chatR[chatDisplayCategory][chatSubject], centerX
						+ 60, bounds.y + 98);
				b.setColor(Color.WHITE);
			}

			// Birds
			for (Bird b : birds)
				b.draw();

			
			b.end();
			// Switches to screen space for the rest of the frame.
			b.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
			b.begin();
			
			// DRAW BUTTONS
			drawButtons();


			// Draw Coins

			g.drawCoins(0, -58);
			input.draw();
			shop.draw();

			// Offline or searching shows connect/cancel buttons; in a game it shows the arrows to
			// off-screen friends, disconnect and the chat button.
			if (!multiplayer) {
				if (!pvp.isConnected()) {
					// Like its taps, the button is left out on the desktop.
					if (Gdx.app.getType() != Application.ApplicationType.Desktop)
						m.drawTexture(pvpConnectR, pvp0Circ.x, pvp0Circ.y, (1 + g.iconPulse),
								0);
				} else {
					if (multiplayerSearch) {
						m.drawTexture(pvpDisconnectR, pvp0Circ.x, pvp0Circ.y);
						drawMultiplayerSearch();
					} else {
						// Multiplayer Buttons
						if (inMultiplayerRoom)
							b.setColor(1, 1, 1, 0.4f);
	
						m.drawTexture(pvpRandomR, pvp0Circ.x, pvp0Circ.y);
						m.drawTexture(pvpFriendR, pvp1Circ.x, pvp1Circ.y);
	
						b.setColor(Color.WHITE);
	
					}
				}
	
			} else {

				// Arrows
				if (friendOutsideBounds(RIGHT))
					m.drawTexture(pvpArrowR, 760
							+ MathUtils.cosDeg(pvpArrowDeg) * 10, 240);
				if (friendOutsideBounds(LEFT))
					m.drawTexture(pvpArrowR,
							40 + MathUtils.cosDeg(180 + pvpArrowDeg) * 10, 240,
							true, false, 1, 0);
				if (friendOutsideBounds(UP))
					m.drawTexture(pvpArrowR, 400, 440
							+ MathUtils.cosDeg(pvpArrowDeg) * 10, false, false,
							1, 90);
				if (friendOutsideBounds(DOWN))
					m.drawTexture(pvpArrowR, 400,
							40 + MathUtils.cosDeg(180 + pvpArrowDeg) * 10, true,
							false, 1, 90);
	
				m.drawTexture(pvpDisconnectR, pvp0Circ.x, pvp0Circ.y);
				// The chat button shrinks as the teeter button grows and vanishes when buttonScale
				// reaches the movement bar's scale.
				m.drawTexture(pvpChatR, multiFeatureCirc.x, multiFeatureCirc.y,
						Math.max(0, (moveTween.getValue() / TWEEN_DST)
								- teeter.buttonScale),
								moveTween.getValue() / TWEEN_DST * 360);
			}

			drawChat();
		

		b.end();
	}
	
	/**
	 * Scales and spins the buttons with the bar tweens; the return button over exit grows as the
	 * shop opens.
	 */
	private void drawButtons() {
		float shopTween = shop.tween.getValue();
		
		// Follows whichever bar is showing, as a 0..1 fraction of TWEEN_DST.
		float outdoorTween = (chatOpen() ? chatTween.getValue() : moveTween.getValue()) / TWEEN_DST;
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y, outdoorTween, -360 * outdoorTween);
		m.drawTexture(a.button_shopR, shopCirc.x, shopCirc.y, outdoorTween, -360 * outdoorTween);
		m.drawTexture(a.button_returnR, exitCirc.x, exitCirc.y, shopTween, shopTween * 360);
	
		float teeterTween;
		// While the bars change, the teeter button shrinks as well: outdoorTween 0.5 with
		// buttonScale 1 gives 1 - 0.5 = 0.5.
		if(outdoorTween < 1)
			teeterTween = Math.max(0, teeter.buttonScale - (1 - outdoorTween));
		else teeterTween = teeter.buttonScale;
	
		
		m.drawTexture(onTeeter ? teeterExitR : teeterEnterR, multiFeatureCirc.x, multiFeatureCirc.y, teeterTween, -360 * teeterTween);
		
	}


	private void drawMultiplayerSearch() {
		final float R = 10;
		float posX = 400;
		float posY = 420;
		m.drawTexture(globeR, posX, posY);
		// The magnifying glass circles the globe at radius 10, turning 150 degrees per second.
		magDeg -= delta * 150;
		m.drawTexture(magnifyGlassR, posX + R * MathUtils.cosDeg(magDeg),
				posY - 5 + R * MathUtils.sinDeg(magDeg));
		a.font.getData().setScale(.3f);
		a.font.setColor(Color.WHITE);
		searchStringT -= delta;
		if (searchStringT < 0) {
			searchStringT = 0.55f;
			searchStringDots++;
			if (searchStringDots > 3)
				searchStringDots = 0;
		}
		int playersConnected = pvp.getPlayersConnected();
		// Shows "Connecting" for friend games or once all four players are found, and "Searching"
		// otherwise.
		String s = !playingVsFriends && playersConnected != 4 ? "Searching"
				: "Connecting";
		for (int i = 0; i < searchStringDots; i++)
			s += ".";
		a.font.draw(b, s, posX - 75, 382);

		if (!playingVsFriends)
			a.font.draw(b, "Players Found: " + playersConnected + "/4",
					0, 470, 800, Align.center, false);
	}

	/**
	 * Draws the chat bar, which slides up from TWEEN_DST below the screen as chatTween grows, with
	 * the category tabs and the current category's items.
	 */
	private void drawChat() {
		if ((chatOpen())) {
			m.drawTexture(pvpMoveR, multiFeatureCirc.x, multiFeatureCirc.y,
					chatTween.getValue() / TWEEN_DST, (chatTween.getValue() / TWEEN_DST)
							* 360);
			float tweenChat = -TWEEN_DST + chatTween.getValue();

			float catGap = 120;
			float catHeight = 136;
			float catStart = 20;
			int i;
			// Inactive tabs are drawn before the bar and the active tab after it, so only the
			// active tab overlaps the bar.
			for (i = 0; i < chatCatR.length; i++) {
				if (i != chatCategory) {
					b.draw(tabR, i * catGap + catStart, catHeight
							- a.h(tabR) + tweenChat);
					m.drawTexture(chatCatR[i], i * catGap + catStart + 51.5f,
							catHeight - 21 + tweenChat);
				}
			}

			b.draw(chatBarR, 0, tweenChat);

			b.draw(tabActiveR, chatCategory * catGap + catStart, catHeight
					- a.h(tabActiveR) + tweenChat);
			m.drawTexture(chatCatR[chatCategory], chatCategory * catGap
					+ catStart + 51.5f, catHeight - 21 + tweenChat);

			// Items sit 100 units apart, shifted by input.menuPos, which scrolls the row.
			for (i = 0; i < chatR[chatCategory].length; i++) {
				m.drawTexture(chatBubbleR, i * 100 + 50
						+ input.menuPos, 50 + tweenChat);
				m.drawTexture(chatR[chatCategory][i], i * 100 + 50
						+ input.menuPos, 58 + tweenChat);
			}
		}
	}

	private void drawMoy() {
		// Draws the bear centred on its box, with its feet at bounds.y.
		bear.draw(bounds.x + bounds.width / 2, bounds.y, delta);
		// Draw Bear
	}

	// Layers: 0 teeter, 1 skateboard, 2 slide, 3 everyone else
	private void drawFriends(int layer) {
		// Friends are drawn only in an online game; an active friend is drawn in the layer that
		// matches its ride flags.
		if (multiplayer) {
			for (Friend f : friends) {
				if (f.active) {
					if ((layer == TEETER && f.onTeeter)
							|| (layer == SKATEBOARD && f.onSkateboard)
							|| (layer == SLIDE && f.onSlide)
							|| layer == NONE && !f.onTeeter
							&& !f.onSkateboard && !f.onSlide)
						f.draw();
				}
			}
		}
	}

	/**
	 * Draws the translucent hit areas for the bear, trampoline, skateboard, hoop, platforms, balls
	 * and teeter in world space.
	 */
	public void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.setProjectionMatrix(camHandler.getCam().combined);

		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.5f);
		debug.begin(ShapeRenderer.ShapeType.Filled);
		debug.rect(bounds.x, bounds.y, bounds.width, bounds.height);
		debug.rect(trampolineRect.x, trampolineRect.y, trampolineRect.width,
				trampolineRect.height);
		debug.rect(skateboard.bounds.x, skateboard.bounds.y,
				skateboard.bounds.width, skateboard.bounds.height);
		// Basketball Hoop
		debug.setColor(Color.YELLOW.r, Color.YELLOW.g, Color.YELLOW.b, 0.8f);
		debug.circle(basketGoalLeft.x, basketGoalLeft.y, basketGoalLeft.radius);
		debug.circle(basketGoalRight.x, basketGoalRight.y,
				basketGoalRight.radius);
		debug.setColor(Color.BLUE.r, Color.BLUE.g, Color.BLUE.b, 0.5f);
		debug.rect(basketGoalBottom.x, basketGoalBottom.y,
				basketGoalBottom.width, basketGoalBottom.height);
		// Platforms
		for (Platform p : platforms)
			p.debug(debug);

		for (Ball b : balls)
			b.debug(debug);

		// Teeter
		teeter.debug(debug);

		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	/**
	 * Checks whether any active friend is beyond a screen edge: 460 units left or right of the
	 * camera centre, more than 250 above or more than 320 below it. Friends above or below count
	 * only if they are inside the horizontal range.
	 */
	boolean friendOutsideBounds(int sideToCheck) {
		for (Friend f : friends) {
			if (f.active) {
				if (sideToCheck == RIGHT
						&& f.bear.spine.getX() > camHandler.getCam().position.x + 460) {
					return true;
				} else if (sideToCheck == LEFT
						&& f.bear.spine.getX() < camHandler.getCam().position.x + -460) {
					return true;
				} else if (sideToCheck == UP
						&& f.bear.spine.getY() > camHandler.getCam().position.y + 240 + 10
						&& f.bear.spine.getX() > camHandler.getCam().position.x - 460
						&& f.bear.spine.getX() < camHandler.getCam().position.x
								+ 460) {
					return true;
				} else if (sideToCheck == DOWN
						&& f.bear.spine.getY() < camHandler.getCam().position.y - 240 - 80
						&& f.bear.spine.getX() > camHandler.getCam().position.x - 460
						&& f.bear.spine.getX() < camHandler.getCam().position.x
								+ 460) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Both send only during an online game; sendMessage below sends even outside one and is used
	 * for the handshake.
	 */
	public void sendReliableMessage(int... message) {
		if(multiplayer)sendMessage(message);
	}

	public void sendUnreliableMessage(int... message) {
		if(multiplayer)pvp.sendUnreliableMsg(OutdoorEncoding.encodeMessage(message));
	}

	public void sendMessage(int... message) {
		pvp.sendReliableMsg(OutdoorEncoding.encodeMessage(message));
	}

	public void onConnectionEstablished() {
		initialValuesSent = false;
	}

	/**
	 * Action 4 starts the handshake, 5 marks the room as created, 3 and 7 disconnect, 39 makes the
	 * teeter jump, and other messages with an index go to the matching friend.
	 */
	public void onMessageRecieved(int[] message) {
		int action = message[0];

		if (action == 4) {
			g.playSound(a.roomConnectS, 1);
			// Sends position, look, skateboard state, name and every ball's values once per
			// connection.
			if (!initialValuesSent) {
				playerIndex = pvp.getPlayerIndex();
				teeter.enableMultiplayer();
				sendMessage(5,
						playerIndex, (int) bounds.x, (int) bounds.y);
				sendMessage(2,
						playerIndex, g.bear.mood, (int)(g.bear.getHygiene() * 100), g.bear.shirt,
						g.bear.glasses, g.bear.hat, g.bear.beard,
						g.bear.skin, g.bear.pupils);

				if (onSkateboard)
					sendMessage(35,
							playerIndex, (int) bounds.x, (int) bounds.y,
							(int) skateboard.bounds.x, (int) skateboard.vel);
				else
					sendMessage(36, playerIndex,
							(int) skateboard.bounds.x, (int) skateboard.vel);

				// Non-ASCII characters are removed, then each character becomes one int after
				// action 6 and the player index; "Ann" gives [6, index, 65, 110, 110].
				String nameToSend = g.name.replaceAll("[^\\x00-\\x7F]", "");

				int[] nameMessage = new int[nameToSend.length() + 2];
				nameMessage[0] = 6;
				nameMessage[1] = playerIndex;
				for (int j = 2; j < nameMessage.length; j++)
					nameMessage[j] = nameToSend.charAt(j - 2);
				sendMessage(nameMessage);

				// Send The Position Of All The Balls

				
				for (int j = 0; j < balls.size; j++) {
					Ball b = balls.get(j);
					b.sendInitialValues();
				}

				initialValuesSent = true;
			}

		}

		else if (action == 2) {
			// Answers a friend's look message with this bear's visibility flags and colours, then
			// passes it to that friend.
			sendMessage(8,
					playerIndex, g.bear.shirtVisible ? 1 : 0,
					g.bear.glassesVisible ? 1 : 0,
					g.bear.hatVisible ? 1 : 0, g.bear.beardVisible ? 1 : 0,
					Color.rgba8888(bear.shirtColor),
					Color.rgba8888(g.bear.glassesColor),
					Color.rgba8888(g.bear.hatColor),
					Color.rgba8888(g.bear.beardColor));
			onMessageToFriend(message);
		}

		// Room created
		else if (action == 5) {
			g.unlockAchievement("ACHIEVEMENT_ID");
			multiplayerSearch = false;
			inMultiplayerRoom = true;
			multiplayer = true;
			onMessageToFriend(message);
		}

		else if (action == 3) {
			onDisconnected();
		}
		
		else if(action == 7) {
			onDisconnected();
		}

		else if (action == 39) {
			teeter.jump();
		}
		
		else if (message.length > 1) {
			// Messages shorter than two ints carry no player index and are dropped.
			onMessageToFriend(message);
		}
	}

	/**
	 * Clears all online flags, hides every friend and resets the teeter's online state.
	 */
	private void onDisconnected() {
		multiplayerSearch = false;
		inMultiplayerRoom = false;
		multiplayer = false;
		deActivateFriends();
		teeter.onDisconnected();
	}

	void onMessageToFriend(int... message) {
		// Send The Message To The Friend With The Matching Index
		int index = message[1];
		// message[1] is the sender's index; every slot with that index gets the message, and if
		// none matches it is ignored.
		for (int i = 0; i < friends.size; i++) {
			Friend f = friends.get(i);
			if (f.index == index)
				f.onPvPMessage(message);
		}
	}

	void deActivateFriends() {
		for (int i = 0; i < friends.size; i++) {
			friends.get(i).active = false;
		}
	}

	public void startedSearch() {
		multiplayerSearch = true;
	}

	/**
	 * Shows the bubble for 3 seconds with the current category's subject and sends the same choice
	 * to the others.
	 */
	void displayChatMessage(int subject) {
		chatBubbleT = 3;
		chatDisplayCategory = chatCategory;
		chatSubject = subject;
		sendUnreliableMessage(23, playerIndex,
				chatCategory, subject);
	}
	

	boolean chatOpen() {
		// Open from the moment chatTween leaves 0, which includes the whole slide animation.
		return  chatTween.getValue() > 0;
	}
	
	/**
	 * Slides the showing bar out over 0.3 s, then the other one in after a 0.3 s delay. The
	 * callback on the second tween clears the lock, so taps during the swap are ignored.
	 */
	void toggleChat() {
		if (!tweening) {
			tweening = true;

			// Exact equality with TWEEN_DST means the movement bar is fully shown; pointers are
			// reset only when switching back to movement.
			boolean movementBarActive = moveTween.getValue() == TWEEN_DST;
			
			if(!movementBarActive)
				input.resetPointers();
			
			input.setActive(movementBarActive ? Input.CHAT : Input.MOVEMENT);
			
			Tween.to(movementBarActive ? moveTween : chatTween, 0,
					TWEEN_DURATION).target(0).ease(TweenEquations.easeInQuint)
					.start(m.tweenManager);

			Tween.to(movementBarActive ? chatTween : moveTween, 0,
					TWEEN_DURATION).target(TWEEN_DST).delay(TWEEN_DURATION).setCallback(new TweenCallback() {
						@Override
						public void onEvent(int type, BaseTween<?> source) {
							tweening = false;
						}
					}).ease(TweenEquations.easeOutQuint)
					.start(m.tweenManager);

		}
	}

	/**
	 * Passes the pause on to the shop.
	 */
	public void onPause() {
		shop.onPause();
	}
}
