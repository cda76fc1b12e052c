/*
 * Runs a four-player bomb-dropping arena on a 9-by-9 tile grid, offline against three bots or
 * online against peers, plus its character-select menu. Each frame update() applies queued network
 * actions, counts down timers, reads touch input, then advances blocks, power-ups, bombs and
 * players, while draw() depth-sorts them by their comparable Y. Network messages are checked in
 * onMessageRecieved and mostly queued as MQueue entries, so they change the board only inside
 * update. A round ends through checkForVictory and resetTransition, whose listener calls reset()
 * to rebuild the board. Only the host randomises the layout; other players ask the host for it
 * with message 57.
 */
package com.fenlavex.rooms.bomber;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Sort;
import com.esotericsoftware.spine.SkeletonData;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.PvPCommunicator;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.Colors;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Transition;
import com.fenlavex.utils.multiplayer.BomberEncoding;

import java.util.Comparator;

/**
 * Turns input, timers and network messages into arena state; the flags menu, online, multiplayer
 * and multiplayerSearch together pick which branch update and draw take.
 */
public class Bomber extends AppHandler{
	public static final float VICTORY_SCREEN_DURATION = 4f;
	static final int WIDTH = 800, HEIGHT = 480, MUSIC = 21;
	static final boolean PORTRAIT = false;
	static final float TICKRATE = 10;
	final static boolean DEBUG = false;
	/**
	 * Flat list of (x, y) pairs read two at a time by reservedTile: three tiles at each corner of
	 * the playfield that resetBlocks never fills with a crate.
	 */
	final static int[] RESERVED_TILES=new int[]
		{
			0,0,
			1,0,
			0,1,
			0,6,
			0,7,
			1,7,
			7,0,
			8,0,
			8,1,
			8,6,
			8,7,
			7,7
		};
	boolean matchEnded, inMultiplayerRoom, setPlayerIndex, isTouched, justTouched, multiplayer, 
	menu, online, acceptedInvitation, playingVsFriends;
	public boolean multiplayerSearch;
	/**
	 * placeBombCD, startCountdown, playerDeathT, searchStringT and victoryCoinT count down or up
	 * by delta each frame; magDeg is the angle of the searching magnifier.
	 */
	float x, y, delta, placeBombCD, startCountdown, walkAngle, magDeg, searchStringT, playerDeathT;
	int bombsActive, searchStringDots, victoryCoinCount, peersConnected;
	float victoryCoinT;
	
	TextureRegion backgroundR,
	powerupR[]=new TextureRegion[6],
	crateR[]=new TextureRegion[2],
	blockR[]=new TextureRegion[3],
	joystickR, joystickBkR, bombR,
	explosionR[]=new TextureRegion[7], fireR, tombstoneR, wallFrontR, cloudR,
	charHighlightR, globeR, disconnectR, magnifyGlassR, poisonR[]=new TextureRegion[3],
	arrowR, leaveGameR, ghostFrontR, ghostSideR, ghostBackR,
	shieldR, speedBoostR, menuR;
	
	protected static final String folder="bomber";
	SkeletonData charBackD, charSideD, charFrontD;
	SpineObject[] menuChar=new SpineObject[4];
	Sound explosionS, crateExplosionS, deathS, placeBombS, explosion1S, explosion2S, curseS,
	powerupS, victoryS;
	
	/**
	 * Indexed [tileX][tileY]; reset clears it and removeCrate clears single cells, and dropBomb
	 * and tileEmpty read it to refuse a tile.
	 */
	boolean tileBlocked[][]=new boolean[9][9];
	
	/**
	 * hostIndex is the player index whose device builds the layout and starts resets;
	 * broadcastLocF counts frames until the next position broadcast.
	 */
	int hostIndex, broadcastLocF=0, bombLimit=1, playerSkin=0;
	static final int DEFAULT_HOST_INDEX=0, DEFAULT_BOMB_LIMIT=1;
	
	Rectangle joystickBounds=new Rectangle(0,0,280,280);
	Circle fireBounds=new Circle(700, 100, 75), exitCirc, 
	disconnectCirc,
	quickmatchCirc, 
	vsFriendsCirc,
	vsComputerCirc;
	Vector2 joystick=new Vector2(100, 100),
	joystickCenter=new Vector2(joystick.x, joystick.y);
	Rectangle[] characterRect=new Rectangle[4];
	String victoryMessage="Someone won!";
	
	Array<Entity> entities=new Array<Entity>();
	Array<Block> blocks=new Array<Block>();
	Array<Player> players=new Array<Player>();
	Array<Bomb> bombs=new Array<Bomb>();
	Array<PowerUp> powerups=new Array<PowerUp>();
	/**
	 * Network actions waiting to be applied at the next update; cleared after each pass, and
	 * messages 43 and 58 empty it before adding themselves, which drops whatever was still
	 * waiting.
	 */
	Array<MQueue> multiplayerQueue=new Array<MQueue>();
	Array<Bot> bots=new Array<Bot>();
	/**
	 * Layout changes the host made in reset, kept so the host can replay them to a player who
	 * sends message 57.
	 */
	Array<Tile> createdBlocks=new Array<Tile>();
	Array<Tile> removedCrates=new Array<Tile>();
	Array<Tile> cratePowerUp=new Array<Tile>();

	public void saveData() {
		prefs.putInteger("bomber_playerSkin", playerSkin);
	}
	/**
	 * Fired when resetTransition finishes, so every round restart, whether started locally or by
	 * message 58, passes through reset().
	 */
	TransitionListener resetListener=new TransitionListener(){
		@Override
		public void transitionDone(int reference){
			reset();
		}
	};
	PvPCommunicator pvp;
	CoinManager coinManager;
	AssetManager manager;
	ShapeRenderer debug;
	Sort sorter;
	Transition resetTransition;
	Player player;
	/**
	 * Builds the four players and three bots, makes player 0 the local one, then resets the board;
	 * the saved skin is read last and is applied only when a game starts.
	 */
	public Bomber(final Game game) {
		super(game);
		for(int i=0; i<characterRect.length; i++)
			characterRect[i]=new Rectangle(194+109.578f*i, 65, 82, 89);
		pvp=m.pvp;
		coinManager=new CoinManager(game);
		manager=new AssetManager();
		debug=new ShapeRenderer();
		sorter=new Sort();
		resetTransition=new Transition(game, resetListener);
		landscape=true;
		quickmatchCirc=new Circle(204,273, 65);
		vsFriendsCirc=new Circle(595, 273, 65);
		vsComputerCirc=new Circle(400, 271, 82);
		exitCirc=new Circle(770, 450, 40);
		disconnectCirc=new Circle(680, 450, 40);
		//create 4 players
		for(int i=0; i<4; i++){
			players.add(new Player(this, i));
		}
		//create 3 bots
		for(int i=1; i<4; i++){
			bots.add(new Bot(this, players.get(i)));
		}
		player=players.get(0);
		player.active=true;
		reset();
		playerSkin=prefs.getInteger("bomber_playerSkin", 0);
	}
	
	/**
	 * Sorts by comparableY, highest first, so entities lower on the screen are drawn later and
	 * overlap those above; the difference is cast to int, so entities less than 1 unit apart
	 * compare as equal.
	 */
	void arrangeDrawOrder(){
		sorter.sort(entities, new Comparator<Entity>(){
			@Override
			public int compare(Entity arg0, Entity arg1) {
				return (int)(arg1.comparableY-arg0.comparableY);
			}
		});
	}
	
	/**
	 * Fills every tile of row 8 with a type 0 block and rows 0 to 7 with type 1 crates except the
	 * reserved corners; it does not touch tileBlocked.
	 */
	private void resetBlocks(){
		blocks.clear();
		cratePowerUp.clear();
		for(int y=0; y<9; y++)
			for(int x=0; x<9; x++){
				if(y==8)//add grass on top row
					blocks.add(new Block(this, x, y, 0));
				else{//add regular crates
					if(!reservedTile(x,y))
						blocks.add(new Block(this, x, y, 1));
				}
			}
	}
	
	private boolean reservedTile(int tX, int tY){
		for(int i=0; i<RESERVED_TILES.length; i+=2)
			if(RESERVED_TILES[i]==tX && RESERVED_TILES[i+1]==tY)
				return true;
		return false;
	}
	
	/**
	 * The order below matters: queued network actions run before death and round checks, and bots
	 * run before the local input so both act on the same board state.
	 */
	@Override
	public void update (float delta) {
		this.delta=delta;
		isTouched=m.isTouched;
		justTouched=m.justTouched;
		x = m.xLand;
		y = m.yLand;
		
		if(loadingAssets)
			updateAssets();
		else if(invitationQueued){
			invitationQueued=false;
			onAcceptedInvitation();
			pvp.onInvitationAccepted();
		}else{
			if(justTouched){
				if(exitCirc.contains(x,y))
					leave();
				else if(!menu && disconnectCirc.contains(x,y)){
					g.playSound(a.menuButton1S);
					disconnetFromCurrentGame();
				}
			}
			
			//back
			if(Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT<0){
				g.backInputT=0.5f;
				if(!menu)
					disconnetFromCurrentGame();
				else
					leave();
			}
			if(menu)
				updateMenu();
			else{
				coinManager.update(delta);
				resetTransition.update(delta);
				//perform queued multiplayer actions
				executeQueuedMultiplayerActions();
				//manage player death
				updatePlayerDeath();
				if(matchEnded){
					//play reward animation
					if(victoryCoinCount>0){
						victoryCoinT+=delta;
						if(victoryCoinT>=0.4f){
							victoryCoinCount--;
							victoryCoinT=0;
							addCoins(5, 
									player.pos.x,
									player.pos.y);
						}
					}
				}else{
					if(startCountdown>0){
						// The start countdown is frozen while the reset transition is still
						// playing, so players get the full 3 seconds after it.
						if(!resetTransition.active())
						startCountdown-=delta;
					}else{
						updateBots();
						broadcastLocF--;
						placeBombCD-=delta;
						handlePlayerInput();
						// Walks backwards because removeCrate deletes from blocks; the power-up is
						// spawned first while the block's tile coordinates are still at hand.
						for(int i=blocks.size-1; i>=0; i--){
							Block b=blocks.get(i);
							if(b.destroyed){
								spawnPowerup(b.tileX, b.tileY, b.powerupToDrop);
								removeCrate(b.tileX, b.tileY);
							}
						}
						for(int i=powerups.size-1; i>=0; i--){
							PowerUp p=powerups.get(i);
							p.update(delta);
							if(p.collected){
								powerups.removeIndex(i);
								// Tells the peers which tile's power-up was taken; they remove it
								// through the queued type 46 action.
								sendReliableMessage(46, p.tileX, p.tileY);
							}
						}
						for(int i=bombs.size-1; i>=0; i--){
							Bomb b=bombs.get(i);
							b.update(delta);
							if(!b.active)
								bombs.removeIndex(i);
						}
						// During a search the arena runs as a practice board with no countdown;
						// once no type 1 crates remain the board is rebuilt.
						if(multiplayerSearch){
							if(cratesActive()==0){
								resetTransition.start();
							}
						}
						//update players
						for(Player p: players)
							if(p.active)
								p.update(delta);
					}
				}
			}
		}
	}
	
	/**
	 * Acts once when playerDeathT drops to zero or below. Offline, the round resets if the local
	 * player is dead or fewer than two remain. Online, the host sends 58 and resets at once, while
	 * any other device sends 52 so the host can start the synchronised reset.
	 */
	private void updatePlayerDeath() {
		if(playerDeathT>0){
			playerDeathT-=delta;
			if(playerDeathT<=0){
				if(!multiplayer){
					if(player.dead || getPlayersAlive()<2){
						resetTransition.start();
					}
				}else{
					if(getPlayersAlive()<2){
						//last person to die, initiate reset
						if(player.index==hostIndex){
							sendReliableMessage(58);
							resetTransition.start();
						}else
							sendReliableMessage(52);
					}
				}
			}
		}
	}

	private void updateBots() {
		if(!online)
			for(Bot b: bots)
				b.update(delta);
	}
	
	/**
	 * Counts only type 1 blocks; blocks turned into type 0 by convertCrateToBlock are not counted.
	 */
	int cratesActive(){
		int crates=0;
		for(int i=0; i<blocks.size; i++){
			Block b=blocks.get(i);
			if(b.type==1)
				crates++;
		}
		return crates;
	}
	
	/**
	 * acceptedInvitation is read before setMenuActive clears it, so a player who joined by
	 * invitation also leaves search mode here.
	 */
	public void disconnetFromCurrentGame(){
		pvp.disconnect();
		boolean invited=acceptedInvitation;
		setMenuActive();
		if(multiplayerSearch)
			pvp.setLeaveOnRoomCreated();
		if(invited) multiplayerSearch=false;
	}

	private void setMenuActive() {
		resetTransition.reset();
		acceptedInvitation=false;
		menu=true;
	}

	/**
	 * Quickmatch and friend invitations are hit-tested only when no online session or search is
	 * under way; if the communicator is not connected, a tap only asks it to connect. The computer
	 * button and the skin choice always work on the menu.
	 */
	private void updateMenu() {
		if(justTouched){
			if(!multiplayer &&
					!multiplayerSearch &&
					!inMultiplayerRoom){
				if(quickmatchCirc.contains(x,y)){
					if(pvp.isConnected()){
						g.playSound(a.menuButtonS);
						pvp.searchForQuickGame(3, 2);
						playingVsFriends=false;
						onStartedMultiplayerSearch();
					}else{
						pvp.connect();
					}
				}else if(vsFriendsCirc.contains(x,y))
					if(pvp.isConnected()){
						g.playSound(a.menuButtonS);
						pvp.inviteFriends(3, 2);
					}else{
						pvp.connect();
					}
			}
			if(vsComputerCirc.contains(x,y)){
				g.playSound(a.menuButtonS);
				onStartOfflineGame();
			}
			//check if we changed character
			for(int i=0; i<4; i++)
				if(characterRect[i].contains(x,y) && playerSkin!=i){
					g.playSound(a.menuButton1S);
					playerSkin=i;
					break;
				}
		}
	}

	
	public boolean invitationQueued;
	private void onAcceptedInvitation() {
		playingVsFriends=true;
		//change states immediately
		acceptedInvitation=true;
		onStartedMultiplayerSearch();
	}
	
	/**
	 * Ignored unless this arena is the running app.
	 */
	public void onVsFriendsGameInitiated(){
		if(g.app!=this) return;
		playingVsFriends=true;
		onStartedMultiplayerSearch();
	}

	/**
	 * Switches to the search arena: only the local player, as player 0, is active, and reset runs
	 * with multiplayerSearch already true so no countdown is set.
	 */
	private void onStartedMultiplayerSearch() {
		menu=false;
		multiplayerSearch=true;
		online=true;
		hostIndex=DEFAULT_HOST_INDEX;
		
		player=players.first();
		player.setSkin(playerSkin);
		reset();
		
		player.active=true;
		for(Player p: players){
			if(p!=player)
				p.active=false;
		}
	}
	
	/**
	 * Activates all four players for a bot match. A bot gets the skin equal to its index, except
	 * the bot whose index equals the chosen skin, which takes skin 0; with playerSkin 2 the bots
	 * get skins 1, 0 and 3.
	 */
	private void onStartOfflineGame(){
		hostIndex=DEFAULT_HOST_INDEX;
		player=players.first();
		player.setSkin(playerSkin);
		player.arrowT=5;
		reset();
		for(int i=0; i<4; i++){
			Player p=players.get(i);
			p.active=true;
			//set bot name and skin
			if(i>0){
				int skin=i;
				if(i==playerSkin) skin=0;
				p.setBotName(skin);
				p.setSkin(skin);
			}
		}
		online=false;
		menu=false;
	}

	/**
	 * Applies queued actions in arrival order; action 52 reaches this queue only on the host,
	 * which answers it by broadcasting 58 and starting its own reset.
	 */
	private void executeQueuedMultiplayerActions() {
		for(MQueue mR: multiplayerQueue){
			if(mR.type==44)
				removeCrate(mR.data[0], mR.data[1]);
			else if(mR.type==46)
				removePowerup(mR.data[0], mR.data[1]);
			else if(mR.type==41)
				addBomb(mR.data[0], mR.data[1], mR.data[2], mR.data[3]);
			else if(mR.type==43)
				reset();
			else if(mR.type==58)
				resetTransition.start();
			else if(mR.type==52){
				sendReliableMessage(58);
				resetTransition.start();
			}else if(mR.type==54){
				convertCrateToBlock(mR.data[0], mR.data[1]);
			}
		}
		multiplayerQueue.clear();
	}
	
	/**
	 * The joystick snaps back to centre each frame and is moved only by a touch inside
	 * joystickBounds. A dead player's input is ignored offline and during a search, but in an
	 * online match it is still read.
	 */
	private void handlePlayerInput() {
		//reset joystick position
		joystick.x=joystickCenter.x;
		joystick.y=joystickCenter.y;
		if(player.dead && 
				(!online || 
				multiplayerSearch)){}
		else{
			boolean playerMoving=false;
			// Checks up to five pointers, scaling screen pixels to the 800 by 480 layout and
			// flipping Y, since touch Y grows downward.
			for(int i=0; i<5; i++){
				float xx=Gdx.input.getX(i)*WIDTH/Gdx.graphics.getWidth();
				float yy=(Gdx.graphics.getHeight()-Gdx.input.getY(i))*HEIGHT/Gdx.graphics.getHeight();
				if(Gdx.input.isTouched(i)){
					if(joystickBounds.contains(xx,yy)){
						joystick.x=xx;
						joystick.y=yy;
						walkAngle=Tools.getAngle(joystickCenter.x,joystickCenter.y, joystick.x, joystick.y);
						// Limits the knob to 30 units from centre: a touch at (160, 100) with
						// centre (100, 100) gives angle 0, and the knob is drawn at (130, 100).
						if(Vector2.dst(joystickCenter.x,joystickCenter.y, joystick.x, joystick.y)>30){
							joystick.x=joystickCenter.x+MathUtils.cosDeg(walkAngle)*30;
							joystick.y=joystickCenter.y+MathUtils.sinDeg(walkAngle)*30;
						}
						player.moveInDirection(walkAngle);
						playerMoving=true;
					}
					if(!player.dead && 
							Gdx.input.justTouched() && 
							fireBounds.contains(xx,yy)){
						//place bomb
						dropBomb();
					}
				}
			}
			if(!playerMoving)
				player.charActive.setAnimation("idle", true);
		}
	}
	
	/**
	 * Counts players that are both active and alive; inactive slots never count, so a two-player
	 * online match ends when one of them dies.
	 */
	private int getPlayersAlive(){
		int alive=0;
		for(int i=0; i<4; i++){
			Player p=players.get(i);
			if(!p.dead && p.active)
				alive++;
		}
		return alive;
	}
	
	private void spawnPowerup(int tileX, int tileY, int powerup){
		if(powerup!=PowerUp.EMPTY)
			powerups.add(new PowerUp(this, tileX, tileY, powerup));
	}

	/**
	 * Both senders do nothing unless multiplayer is set, so offline and search play can call them
	 * freely.
	 */
	public void sendReliableMessage(int ...message){
		if(multiplayer)
			pvp.sendReliableMsg(BomberEncoding.encodeMessage(message));
	}
	public void sendUnreliableMsg(int ...message){
		if(multiplayer)
			pvp.sendUnreliableMsg(BomberEncoding.encodeMessage(message));
	}
	
	/**
	 * A bomb needs a free slot under bombLimit, an unblocked tile and no constipatedT running; it
	 * is added locally first and then broadcast as message 41 with tile, owner index and power.
	 */
	private void dropBomb() {
		int tX=player.tileX,
			tY=player.tileY;
		if(bombsActive<bombLimit && 
				!tileBlocked[tX][tY] &&
				!(player.constipatedT>0)){
			bombsActive++;
			g.playSound(placeBombS);
			//sync with other players
			addBomb(tX, tY, player.index, player.bombPower);
			sendReliableMessage(41, tX, tY, player.index, player.bombPower);
		}
	}

	/**
	 * Only decrements the counter of the bot that drives the given player; the local bombsActive
	 * counter is not changed here.
	 */
	void reduceBombsActive(int playerIndex){
		//deactivate bot bomb also
		for(Bot b: bots)
			if(b.player.index==playerIndex)
				b.bombsActive--;
	}
	
	void addBomb(int tileX, int tileY, int index, int power){
		bombs.add(new Bomb(this, tileX, tileY, index, power));
	}

	/**
	 * Loading starts first; the board is reset and the menu shown while assets stream in through
	 * updateAssets.
	 */
	@Override
	public void load() {
		g.m.setOrientation(PORTRAIT);
		communicator.showBanners(false);
		g.app=this;
		loadAssets();
		reset();
		setMenuActive();
	}
	
	private void loadAssets() {
		loadingAssets=true;
		Tools.setupLoadingScreen(g.bear);
		//music
		manager.load("music/music"+MUSIC+".mp3", Music.class);
		//items
		String atlasPath=folder+"/items.atlas";
		manager.load(atlasPath, TextureAtlas.class);
		//char
		atlasPath=folder+"/char_back/skeleton.atlas";
		manager.load(atlasPath, TextureAtlas.class);
		atlasPath=folder+"/char_side/skeleton.atlas";
		manager.load(atlasPath, TextureAtlas.class);
		atlasPath=folder+"/char_front/skeleton.atlas";
		manager.load(atlasPath, TextureAtlas.class);
		///sound
		String path=folder+"/"+"crateExplosion.mp3"; manager.load(path, Sound.class);
		path=folder+"/"+"curse.mp3"; manager.load(path, Sound.class);
		path=folder+"/"+"death.mp3"; manager.load(path, Sound.class);
		path=folder+"/"+"explosion.mp3"; manager.load(path, Sound.class);
		path=folder+"/"+"placeBomb.mp3"; manager.load(path, Sound.class);
		path=folder+"/"+"powerup.mp3"; manager.load(path, Sound.class);
		path=folder+"/"+"explosion1.mp3"; manager.load(path, Sound.class);
		path=folder+"/"+"explosion2.mp3"; manager.load(path, Sound.class);
		path=folder+"/"+"victory.mp3"; manager.load(path, Sound.class);
	}
	
	/**
	 * manager.update() returns true only when every queued asset is ready, so all regions,
	 * skeletons and sounds are fetched in one pass and loadingAssets is cleared after that.
	 */
	private void updateAssets() {
		loadingProgress=manager.getProgress();
		if(manager.update()){
			a.setMusic(manager.get("music/music"+MUSIC+".mp3", Music.class));
			TextureAtlas atlas=manager.get(folder+"/items.atlas", TextureAtlas.class);
			backgroundR=atlas.findRegion("background");
			bombR=atlas.findRegion("bomb");
			fireR=atlas.findRegion("fire");
			joystickR=atlas.findRegion("joystick");
			joystickBkR=atlas.findRegion("joystickBk");
			menuR=atlas.findRegion("menu");
			tombstoneR=atlas.findRegion("tombstone");
			wallFrontR=atlas.findRegion("wallFront");
			cloudR=atlas.findRegion("cloud");
			shieldR=atlas.findRegion("shield");
			speedBoostR=atlas.findRegion("speedBoost");
			charHighlightR=atlas.findRegion("charHighlight");
			globeR=atlas.findRegion("globe");
			disconnectR=atlas.findRegion("disconnect");
			magnifyGlassR=atlas.findRegion("magnifyGlass");
			arrowR=atlas.findRegion("arrow");
			leaveGameR=atlas.findRegion("leaveGame");
			ghostFrontR=atlas.findRegion("ghostFront");
			ghostSideR=atlas.findRegion("ghostSide");
			ghostBackR=atlas.findRegion("ghostBack");
			Tools.loadArray(atlas, powerupR, "powerup");
			Tools.loadArray(atlas, blockR, "block");
			Tools.loadArray(atlas, crateR, "crate");
			Tools.loadArray(atlas, explosionR, "exp");
			Tools.loadArray(atlas, poisonR, "poison");
			//char
			TextureAtlas char_sideA=manager.get("bomber/char_side/skeleton.atlas", TextureAtlas.class);
			TextureAtlas char_backA=manager.get("bomber/char_back/skeleton.atlas", TextureAtlas.class);
			TextureAtlas char_frontA=manager.get("bomber/char_front/skeleton.atlas", TextureAtlas.class);
			charFrontD=a.createSkeletonData(char_frontA, "bomber/char_front", 1);
			charSideD=a.createSkeletonData(char_sideA, "bomber/char_side", 1);
			charBackD=a.createSkeletonData(char_backA, "bomber/char_back", 1);
			//sound
			crateExplosionS=manager.get("bomber/crateExplosion.mp3", Sound.class);
			curseS=manager.get("bomber/curse.mp3", Sound.class);
			deathS=manager.get("bomber/death.mp3", Sound.class);
			explosionS=manager.get("bomber/explosion.mp3", Sound.class);
			placeBombS=manager.get("bomber/placeBomb.mp3", Sound.class);
			powerupS=manager.get("bomber/powerup.mp3", Sound.class);
			explosion1S=manager.get("bomber/explosion1.mp3", Sound.class);
			explosion2S=manager.get("bomber/explosion2.mp3", Sound.class);
			victoryS=manager.get("bomber/victory.mp3", Sound.class);
			//finish loading
			loadingAssets=false;
			onTexturesLoaded();
		}
	}
	
	/**
	 * Needs charFrontD, so it only runs after the skeleton data has been built in updateAssets.
	 */
	private void onTexturesLoaded(){
		for(int i=0; i<4; i++){
			Player p=players.get(i);
			p.loadSpineData();
			menuChar[i]=new SpineObject(g, charFrontD, "idle");
			menuChar[i].setSkin("character"+i);
		}
	}

	@Override
	public void dispose() {
		pvp.disconnect();
		manager.clear();
	}

	@Override
	public void leave() {
		pvp.disconnect();
		if(multiplayerSearch)
			pvp.setLeaveOnRoomCreated();
		g.appTransition.start(Game.APP_TO_MAIN);
	}
	
	/**
	 * The full amount goes to the first addCoins call, but the amount handed to coinManager is
	 * clamped to 5..10, so an award of 25 passes 10.
	 */
	void addCoins(int amount, float xx, float yy){
		g.playSound(a.coinS);
		g.addCoins(amount);
		coinManager.addCoins(
				MathUtils.clamp(amount, 5, 10), 
				xx, 
				yy, .8f);
	}
	
	@Override
	public void draw () {
		b.begin();
		//draw background
		b.disableBlending();
		b.draw(backgroundR, 0, 0);
		b.enableBlending();
		//sort and draw
		entities.clear();
		entities.addAll(players);
		entities.addAll(bombs);
		entities.addAll(powerups);
		entities.addAll(blocks);
		arrangeDrawOrder();
		for(Entity e: entities)
			if(e instanceof Player){
				if(!menu){
					Player p=(Player)e;
					if(p.active) p.draw();

				}
			}else e.draw();
		//wall front
		m.drawTexture(wallFrontR, 400, -2.5f);
		coinManager.draw();
				
		//draw joystick
		if(!menu)
			if((!online || multiplayerSearch) && player.dead){}
			else{
				m.drawTexture(joystickBkR, 100, 100);
				m.drawTexture(joystickR, joystick.x, joystick.y);
				if(!player.dead)
				m.drawTexture(fireR,700,100);
			}
		//draw player arrow
		player.drawArrow(delta);
		//draw the search status if we're searching
		if(multiplayerSearch)
			drawMultiplayerSearch();
		a.font.getData().setScale(.45f);
		a.font.setColor(Color.WHITE);
		if(startCountdown>0)
			a.font.draw(b, 
					"Starting in "+MathUtils.ceil(startCountdown), 0, 270, WIDTH, Align.center, false);
		if(matchEnded){
			a.font.draw(b, victoryMessage, 0, 270, WIDTH, Align.center, false);
			a.font.getData().setScale(.32f);
			a.font.draw(b, "New game starting soon...", 0, 210, WIDTH, Align.center, false);
		}
		g.drawCoins(0,-58);
		if(menu){
			//discoloration
			m.drawOverlay(Colors.OVERLAY_GREEN, .6f);
			m.drawTexture(menuR, 400, 220);
			//draw characters
			for(int i=0; i<4; i++){
				menuChar[i].setPosition(
						characterRect[i].x+characterRect[i].width/2,
						characterRect[i].y+7.5f);
				if(playerSkin==i){
					menuChar[i].update(delta);
					m.drawTexture(charHighlightR, 
							characterRect[i].x+characterRect[i].width/2+.5f,
							characterRect[i].y+characterRect[i].height/2);
				}
				menuChar[i].draw();
			}
		}
		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);
		// The return button appears in a game or search, but not in an online room that has not
		// set multiplayer.
		if(!menu && (multiplayer || multiplayerSearch || !online))
			m.drawTexture(a.button_returnR, disconnectCirc.x, disconnectCirc.y);
		b.end();
		resetTransition.draw();
		if(DEBUG)
			drawDebug();
	}

	/**
	 * Orbits the magnifier at radius 10 around a point 5 units below the globe at 150 degrees per
	 * second, and cycles 0 to 3 trailing dots every 0.55 s.
	 */
	private void drawMultiplayerSearch() {
		float posX=WIDTH/2;
		float posY=HEIGHT-60;
		m.drawTexture(globeR, posX, posY);
		magDeg-=delta*150;
		float rad=10f;
		m.drawTexture(magnifyGlassR, 
				posX+MathUtils.cosDeg(magDeg)*rad, 
				posY-5+MathUtils.sinDeg(magDeg)*rad);
		//create "Searching..."
		a.font.getData().setScale(.3f);
		a.font.setColor(Color.WHITE);
		searchStringT-=delta;
		float inc=.55f;
		if(searchStringT<0){
			searchStringT=inc;
			searchStringDots++;
			if(searchStringDots>3)
				searchStringDots=0;
		}
		int playersConnected=pvp.getPlayersConnected();
		String s;
		// Shows "Connecting" when playing with friends or once four players are found, since no
		// further search is needed.
		if(playingVsFriends || playersConnected==4)
			s="Connecting";
		else
			s="Searching";
		for(int i=0; i<searchStringDots; i++)
			s+=".";
		a.font.draw(b, s, 325, 382);
		if(!playingVsFriends)
		a.font.draw(b, 
				"Players Found: "+playersConnected+"/4", 
				0, 
				470, 
				WIDTH, 
				Align.center, 
				false);
	}

	private void drawDebug() {
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, WIDTH, HEIGHT);
		debug.updateMatrices();
		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, .6f);
		debug.begin(ShapeType.Filled);
		//player
		debug.rect(player.bounds.x, player.bounds.y, player.bounds.width, player.bounds.height);
		for(Bomb b: bombs)
			b.drawExplosionDebug();
		debug.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	
	/**
	 * True for an in-grid tile that is not blocked, or, while the local player's godWalkT runs,
	 * for a blocked tile that holds a bomb; && binds before ||.
	 */
	boolean tileEmpty(int tileX, int tileY){
		return 	tileX<=8 && tileY<=8 && 
				tileX>=0 && tileY>=0 &&
				(!tileBlocked[tileX][tileY] ||
						player.godWalkT>0 && tileIsBomb(tileX, tileY));
	}
	boolean tileIsBomb(int tileX, int tileY){
		for(int i=0; i<bombs.size;i++){
			Bomb b=bombs.get(i);
			if(b.tileX==tileX && b.tileY==tileY) return true;
		}
		return false;
	}
	
	/**
	 * Minimum message lengths, action code included, so the handler can index without overrun:
	 * action 41 needs 5 entries for tile X, tile Y, owner and power. Unlisted actions need only
	 * the code.
	 */
	private static int requiredLength(int action){
		switch(action){
		case 51: case 53: case 57:
			return 2;
		case 42: case 46: case 47: case 48: case 55: case 56:
			return 3;
		case 40: case 44: case 54:
			return 4;
		case 41: case 45:
			return 5;
		default:
			return 1;
		}
	}
	
	private static boolean tileInBounds(int tileX, int tileY){
		return tileX>=0 && tileX<=8 && tileY>=0 && tileY<=8;
	}
	
	/**
	 * Validates length first, then either changes state directly (connection, names, skins,
	 * positions, speed, deaths, host changes, buffs) or queues an MQueue for update to apply.
	 */
	public void onMessageRecieved (int[] message) {
		if(message==null || message.length==0) return;
		int action = message[0];
		if(message.length<requiredLength(action)) return;
		if(action==4){ //a peer connected
			peersConnected++;
			g.playSound(a.roomConnectS, 1);
			// Runs only on the first peer message after onConnectionEstablished: the local player
			// becomes the slot matching pvp.getPlayerIndex() and the rest are deactivated until
			// their name messages arrive.
			if(!setPlayerIndex){
				setPlayerIndex = true;
				hostIndex=Bomber.DEFAULT_HOST_INDEX;
				establishPlayerIndex();
			}
			// Only for the first peer: switches from search into the room and announces this
			// player's skin (42) and name (51).
			if(peersConnected<=1){
				resetTransition.reset();
				online=true;
				menu=false;
				inMultiplayerRoom=true;
				multiplayer=true;
				multiplayerSearch=false;
				player.setSkin(playerSkin);
				player.name=g.name;
				player.active=true;
				player.score=0;
				//send skin to other devices
				sendReliableMessage(42, player.index, playerSkin);
				//send name to other devices
				String nameToSend=g.name.replaceAll("[^\\x00-\\x7F]", "");
				int[] nameMessage=new int[nameToSend.length()+2];
				nameMessage[0]=51;
				nameMessage[1]=player.index;
				for(int i=2; i<nameMessage.length; i++)
					nameMessage[i]=nameToSend.charAt(i-2);
				sendReliableMessage(nameMessage);
			}
			//tell all players to start the game if we are the host
			if(player.index==0 && 
					peersConnected>=pvp.getPlayersConnected()-1){
				sendReliableMessage(43);
				reset();
			}
		}else if(action==58){
			//synchronise reset
			multiplayerQueue.clear();
			multiplayerQueue.add(new MQueue(58));
		}else if(action==51){
			//copy name from message data
			String name="";
			for(int i=2; i<message.length; i++)
				name+=(char)message[i];
			for(int i=0; i<4; i++){
				Player p=players.get(i);
				// Every player other than the local one has their score cleared on each name
				// message; only the slot matching message[1] gets the name and turns active.
				if(p!=player){p.score=0;
					if(p.index==message[1])
						{p.name=name; p.active=true;}
				}
			}
		}
		//sync different character skins
		else if(action==42){
			// Skins outside 0..menuChar.length-1 are ignored.
			if(message[2]>=0 && message[2]<menuChar.length)
			for(int i=0; i<4; i++){
				Player p=players.get(i);
				if(p.index==message[1])
					p.setSkin(message[2]);
			}
		}
		//move player to position
		else if(action==40){
			// Position, bomb and speed messages are dropped during the start countdown and after
			// the match ends.
			if(!(startCountdown>0 || matchEnded))
				for(int i=0; i<4; i++){
					Player p=players.get(i);
					if(p.index==message[1])
						p.setTargetPosition(message[2], message[3]);
				}
		}
		//drop bomb (message[tileX, tileY, player index, bombPower])
		else if(action==41){
			if(!(startCountdown>0 || matchEnded) && tileInBounds(message[1], message[2]))
				multiplayerQueue.add(new MQueue(41, message[1], message[2], message[3], message[4]));
		}
		//disconnected
		else if(action==3){
			onDisconnected();
		}
		//disconnected
		else if(action==7){
			onDisconnected();
		}
		//start game
		else if(action==43){
			//clear all action messages we received before we started the game
			multiplayerQueue.clear();
			multiplayerQueue.add(new MQueue(43));
		}
		//destroy a crate (message[pIndex, tileX, tileY])
		else if(action==44){
			//check if player index matches
			if(message[1]==player.index)
				multiplayerQueue.add(new MQueue(44, message[2], message[3]));
		}else if(action==54){
			if(message[1]==player.index)
				multiplayerQueue.add(new MQueue(54, message[2], message[3]));
		}else if(action==45){
			if(message[1]==player.index){
				// Sets the drop directly, not through the queue; if the crate is already gone the
				// message has no effect.
				Block b=getCrate(message[2], message[3]);
				if(b!=null)
					b.powerupToDrop=message[4];
			}
		}
		//removing powerups
		else if(action==46){
			multiplayerQueue.add(new MQueue(46, message[1], message[2]));
		}
		//request for cratebox data from a latecomer
		else if(action==57 &&
				player.index==hostIndex){
			int playerIndex=message[1];
			for(int i=0; i<removedCrates.size; i++){
				Tile t=removedCrates.get(i);
				sendReliableMessage(44, playerIndex, t.tileX, t.tileY);
			}
			for(int i=0; i<createdBlocks.size; i++){
				Tile t=createdBlocks.get(i);
				sendReliableMessage(54, playerIndex, t.tileX, t.tileY);
			}
			for(int i=0; i<cratePowerUp.size; i++){
				Tile t=cratePowerUp.get(i);
				sendReliableMessage(45, playerIndex, t.tileX, t.tileY, t.powerup);
			}
				
		}//change player speed
		else if(action==47){
			if(!(startCountdown>0 || matchEnded))
				for(int i=0; i<4; i++){
					Player p=players.get(i);
					if(p.index==message[1])
						p.speed=message[2];
				}
		}//remote player death
		else if(action==48){
			if(!matchEnded){
				for(int i=0; i<4; i++){
					Player p=players.get(i);
					if(p.index==message[1]){
						p.died();
						break;
					}
				}
				if(player.index==message[2]){
					//play reward sound and animation
					addCoins(25,
							player.pos.x,
							player.pos.y);
				}
				checkForVictory();
			}
		}else if(action==53){
			int leaverIndex=message[1];
			for(int i=0; i<4; i++){
				Player p=players.get(i);
				if(p.index==leaverIndex){
					p.active=false;
					if(p.index==hostIndex)
						assignNewHost();
				}
			}
			checkForVictory();
		}else if(action==52){
			if(player.index==hostIndex)
				multiplayerQueue.add(new MQueue(52));
		}else if(action==55){
			for(int i=0; i<4; i++){
				Player p=players.get(i);
				if(p.index==message[1])
					p.setVisualBuff(message[2], true);
			}
		}else if(action==56){
			for(int i=0; i<4; i++){
				Player p=players.get(i);
				if(p.index==message[1])
					p.setVisualBuff(message[2], false);
			}
		}
	}
	
	private void establishPlayerIndex() {
		//set player index and assign correct player
		for(int i=0; i<4; i++){
			Player p=players.get(i); 
			if(p.index==pvp.getPlayerIndex()){
				player=p;
			}else
				p.active=false;
		}
	}
	
	/**
	 * Returns to the menu and drops all session flags, but leaves player, hostIndex and
	 * peersConnected as they were.
	 */
	private void onDisconnected(){
		multiplayer = false;
		inMultiplayerRoom = false;
		multiplayerSearch = false;
		setMenuActive();
		player.arrowT=0;
	}
	
	/**
	 * Picks the first active slot in index order. If that is the local player, playerDeathT is
	 * armed (2 s after match end, 4 s otherwise) so updatePlayerDeath runs the end-of-round check
	 * on the new host.
	 */
	private void assignNewHost(){
		for(int i=0; i<4; i++){
			Player p=players.get(i);
			if(p.active){
				hostIndex=i;
				if(player.index==hostIndex)
					playerDeathT=matchEnded?2:4;
				break;
			}
		}
	}
	
	/**
	 * Runs once per round thanks to matchEnded; a surviving local player gets the 10-step coin
	 * reward that update pays out.
	 */
	void checkForVictory(){
		if(getPlayersAlive()<2 && !matchEnded){
			matchEnded=true;
			g.playSound(victoryS);
			if(!player.dead){
				victoryMessage="You won!";
				victoryCoinCount=10;
				victoryCoinT=0;
			}else 
				victoryMessage=getLastPlayerName()+" has won!";
		}
	}

	/**
	 * Returns the first active living player's name, or "Player n" when the name is null or empty,
	 * and "unknown" when nobody is alive.
	 */
	String getLastPlayerName(){
		for(int i=0; i<4; i++){
			Player p=players.get(i);
			if(p.active && !p.dead){
				return (p.name!=null && p.name.length()>0)?
						p.name:"Player "+p.index;
			}
		}
		return "unknown";
	}
	
	private void removePowerup(int tX, int tY) {
		for(int i=powerups.size-1; i>=0; i--){
			if(powerups.get(i).tileX==tX && 
					powerups.get(i).tileY==tY){
				powerups.removeIndex(i);
			}
		}
	}

	/**
	 * Order matters: resetBlocks must rebuild the grid before createBlocks and removeRandomCrates
	 * edit it. Only the host randomises; other devices ask for the layout with message 57, which
	 * sendReliableMessage sends only when multiplayer is set.
	 */
	private void reset(){
		//reset tileBlocked array
		for(int i=0; i<9; i++)
			for(int j=0; j<9; j++)
				tileBlocked[i][j]=false;
		//reset players
		for(int i=0; i<4; i++){
			Player p=players.get(i);
			p.reset();
		}
		//reset bots
		for(Bot b: bots)
			b.reset();
		//reset victory reward counter
		victoryCoinCount=0;
		coinManager.clear();
		matchEnded=false;
		multiplayerQueue.clear();
		joystick.set(joystickCenter.x, joystickCenter.y);
		
		// No countdown during a search, so the practice board is playable at once; otherwise 3
		// seconds.
		startCountdown = multiplayerSearch?0:3;
		playerDeathT=0;
		bombsActive=0;
		if(multiplayer) player.arrowT=5;
		powerups.clear();
		bombs.clear();
		resetBlocks();
		bombLimit=DEFAULT_BOMB_LIMIT;
		if(player.index==hostIndex){
			createBlocks();
			removeRandomCrates();
		}else
			sendReliableMessage(57, player.index);
	}
	
	/**
	 * Turns 8 to 16 distinct interior crates (x 1..7, y 1..6) into type 0 blocks; a tile already
	 * converted is no longer a crate, so convertCrateToBlock returns false and another tile is
	 * drawn.
	 */
	private void createBlocks(){
		createdBlocks.clear();
		int blocksToCreate=MathUtils.random(8, 16);
		while(blocksToCreate>0){
			int tileX=MathUtils.random(1,7);
			int tileY=MathUtils.random(1,6);
			if(!reservedTile(tileX, tileY)){
				if(convertCrateToBlock(tileX, tileY)){
					createdBlocks.add(new Tile(tileX, tileY));
					blocksToCreate--;
				}
			}
		}
	}
	
	/**
	 * Draws random blocks until 5 to 10 crates are removed; type 0 blocks, whether grass or
	 * converted, are skipped without counting.
	 */
	private void removeRandomCrates(){
		removedCrates.clear();
		int cratesToRemove=MathUtils.random(5, 10);
		while(cratesToRemove>0){
			Block b=blocks.get(MathUtils.random(blocks.size-1));
			if(b.type==1){
				removedCrates.add(new Tile(b.tileX, b.tileY));
				removeCrate(b.tileX, b.tileY);
				cratesToRemove--;
			}
		}
	}
	
	private boolean convertCrateToBlock(int tileX, int tileY){
		boolean result=false;
		Block b=getCrate(tileX, tileY);
		if(b!=null){
			b.type=0;
			result=true;
		}
		return result;
	}
	
	/**
	 * Removes every block at the tile whatever its type and frees the tile in tileBlocked.
	 */
	void removeCrate(int tileX, int tileY){
		for(int i=blocks.size-1; i>=0; i--){
			Block b=blocks.get(i);
			if(b.tileX==tileX && b.tileY==tileY){
				tileBlocked[tileX][tileY]=false;
				blocks.removeIndex(i);
			}
		}
	}
	
	/**
	 * Sends at most one position every ceil(fps / TICKRATE) updates: at 60 fps that is every 6
	 * updates, about ten per second. Coordinates are truncated to ints for the message.
	 */
	public void broadcastPlayerLocation(int index) {
		//send player location
		if(broadcastLocF<=0){
			broadcastLocF=MathUtils.ceil(Gdx.graphics.getFramesPerSecond()/TICKRATE);
			sendUnreliableMsg(40, index, (int)player.pos.x, (int)player.pos.y);
		}
	}
	
	/**
	 * Tile centres in layout units: tile 0 maps to x 200 and tile 8 to 600; getY maps row 0 to 40
	 * and row 8 to 440.
	 */
	float getX(int tileX){return tileX*50+175+25;}
	float getY(int tileY){return tileY*50+15+25;}
	
	/**
	 * Matches only type 1 blocks, so converted blocks and the grass row are never returned.
	 */
	public Block getCrate(int tX, int tY){
		Block b;
		for(int i=0; i<blocks.size; i++){
			b=blocks.get(i);
			if(b.type==1 &&
					b.tileX==tX && b.tileY==tY) return b;
		}
		return null;
	}

	/**
	 * Clears the peer count and index flag so the next peer message runs the first-peer setup
	 * again.
	 */
	public void onConnectionEstablished() {
		peersConnected=0;
		setPlayerIndex=false;
	}
}
