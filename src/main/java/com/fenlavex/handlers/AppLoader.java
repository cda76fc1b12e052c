/*
 * Creates every mini-game once, up front, and routes menu picks to them. loadGame and loadRoom
 * translate a menu slot through Menu.gameOrder or Menu.roomOrder into a handler and store it in
 * g.appToLoad. They then start the MAIN_TO_APP transition on g.appTransition and report the choice
 * through the communicator's analytics. The lifecycle overrides are empty, so this class only
 * holds and dispatches.
 */
package com.fenlavex.handlers;

import com.fenlavex.bear.Game;
import com.fenlavex.bear.Menu;
import com.fenlavex.games.AngryBirds;
import com.fenlavex.games.Arrow;
import com.fenlavex.games.Avoid;
import com.fenlavex.games.BallJump;
import com.fenlavex.games.Balloon;
import com.fenlavex.games.BarrelJump;
import com.fenlavex.games.Basket;
import com.fenlavex.games.BeachJump;
import com.fenlavex.games.Bees;
import com.fenlavex.games.BirdJump;
import com.fenlavex.games.Bouncy;
import com.fenlavex.games.Boxes;
import com.fenlavex.games.BrickBreaker;
import com.fenlavex.games.BubbleShooter;
import com.fenlavex.games.CandyDrop;
import com.fenlavex.games.CannonLand;
import com.fenlavex.games.Cars;
import com.fenlavex.games.ChopTree;
import com.fenlavex.games.Dance;
import com.fenlavex.games.FallDown;
import com.fenlavex.games.Flappy;
import com.fenlavex.games.Frogger;
import com.fenlavex.games.Garbage;
import com.fenlavex.games.GoldMiner;
import com.fenlavex.games.Grappling;
import com.fenlavex.games.HillClimb;
import com.fenlavex.games.Match3;
import com.fenlavex.games.Ninja;
import com.fenlavex.games.Pipes;
import com.fenlavex.games.Pirates;
import com.fenlavex.games.Planets;
import com.fenlavex.games.Retry;
import com.fenlavex.games.RopeJump;
import com.fenlavex.games.Skiis;
import com.fenlavex.games.SliceFruit;
import com.fenlavex.games.Snake;
import com.fenlavex.games.Stack;
import com.fenlavex.games.Stairs;
import com.fenlavex.games.Stick;
import com.fenlavex.games.Surfer;
import com.fenlavex.games.SwingCopter;
import com.fenlavex.games.Tiles;
import com.fenlavex.games.Timber;
import com.fenlavex.games.TrainCircles;
import com.fenlavex.games.TwistyWheel;
import com.fenlavex.games.Umbrella;
import com.fenlavex.games.VolleyBall;
import com.fenlavex.games.jump.Jump;

public class AppLoader extends AppHandler{

	/**
	 * One long-lived instance per game, reused on every launch rather than rebuilt.
	 */
	public Jump jump;
	public Ninja ninja;
	public Surfer surfer;
	public Timber timber;
	public ChopTree chopTree;
	public Flappy flappy;
	public Grappling grappling;
	public Stack stack;
	public Planets planets;
	public BrickBreaker brickBreaker;
	public Bouncy bouncy;
	public RopeJump ropeJump;
	public CandyDrop candyDrop;
	public Stairs stairs;
	public BirdJump birdJump;
	public Tiles tiles;
	public TrainCircles train;
	public Snake snake;
	public Stick stick;
	public Boxes boxes;
	public Basket basket;
	public Balloon balloon;
	public Bees bees;
	public BubbleShooter bubbleShooter;
	public TwistyWheel twistyWheel;
	public Frogger frogger;
	public Cars cars;
	public HillClimb hillClimb;
	public Pipes pipes;
	public BallJump ballJump;
	public Garbage garbage;
	public Arrow arrow;
	public SliceFruit sliceFruit;
	public Umbrella umbrella;
	public BarrelJump barrelJump;
	public Retry retry;
	public CannonLand cannonLand;
	public VolleyBall volleyBall;
	public Dance dance;
	public FallDown fallDown;
	public Pirates pirates;
	public Avoid avoid;
	public AngryBirds angryBirds;
	public GoldMiner goldMiner;
	public Skiis skiis;
	/**
	 * The field name differs from its type; loadGame maps id 11 to this field.
	 */
	public BeachJump circleJump;
	public SwingCopter swingCopter;
	public Match3 match3;
	
	/**
	 * Set to true by loadGame; nothing in this class clears it.
	 */
	public boolean playingGame;

    /**
     * Builds all 48 games eagerly, each with the same Game, so their construction cost is paid
     * here rather than on launch.
     */
    public AppLoader(Game game) {
		super(game);
		
		 basket = new Basket(game);
		 bees = new Bees(game);
		 bouncy = new Bouncy(game);
		 boxes = new Boxes(game);
		 stack = new Stack(game);
		 match3 = new Match3(game);
		 cars = new Cars(game);
		 planets = new Planets(game);
		 sliceFruit = new SliceFruit(game);
		 timber = new Timber(game);
		 circleJump = new BeachJump(game);
		 stick = new Stick(game);
		 birdJump = new BirdJump(game);
		 retry = new Retry(game);
		 garbage = new Garbage(game);
		 tiles = new Tiles(game);
		 train = new TrainCircles(game);
		 balloon = new Balloon(game);
		 frogger = new Frogger(game);
		 hillClimb = new HillClimb(game);
		 brickBreaker = new BrickBreaker(game);
		 goldMiner = new GoldMiner(game);
		 angryBirds = new AngryBirds(game);
		 pirates = new Pirates(game);
		 avoid = new Avoid(game);
		 grappling = new Grappling(game);
		 stairs = new Stairs(game);
		 surfer = new Surfer(game);
		 flappy = new Flappy(game);
		 cannonLand = new CannonLand(game);
		 ballJump = new BallJump(game);
		 barrelJump = new BarrelJump(game);
		 volleyBall = new VolleyBall(game);
		 swingCopter = new SwingCopter(game);
		 pipes = new Pipes(game);
		 jump = new Jump(game);
		 arrow = new Arrow(game);
		 snake = new Snake(game);
		 candyDrop = new CandyDrop(game);
		 twistyWheel = new TwistyWheel(game);
		 umbrella = new Umbrella(game);
		 fallDown = new FallDown(game);
		 ninja = new Ninja(game);
		 chopTree = new ChopTree(game);
		 dance = new Dance(game);
		 skiis = new Skiis(game);
		 ropeJump = new RopeJump(game);
		 bubbleShooter = new BubbleShooter(game);
		
	}

	@Override
	public void update(float delta) {
		
	}

	@Override
	public void draw() {
		
	}

	@Override
	public void dispose() {
		
	}

	/**
	 * item is a menu position, not a game id; Menu.gameOrder[item] supplies the id, so reordering
	 * the menu only changes that array. An id outside 0..47 matches no case and leaves g.appToLoad
	 * as it was, and the lines after the switch still use that value.
	 */
	public void loadGame(int item) {
		
		// For example, if Menu.gameOrder[3] is 35, picking slot 3 loads jump.
		switch (Menu.gameOrder[item]) {
		case 0:
			g.appToLoad = basket;
			break;
		case 1:
			g.appToLoad = bees;
			break;
		case 2:
			g.appToLoad = bouncy;
			break;
		case 3:
			g.appToLoad = boxes;
			break;
		case 4:
			g.appToLoad = stack;
			break;
		case 5:
			g.appToLoad = match3;
			break;
		case 6:
			g.appToLoad = cars;
			break;
		case 7:
			g.appToLoad = planets;
			break;
		case 8:
			g.appToLoad = sliceFruit;
			break;
		case 9:
			g.appToLoad = timber;
			break;
		case 10:
			g.appToLoad = stick;
			break;
		case 11:
			g.appToLoad = circleJump;
			break;
		case 12:
			g.appToLoad = birdJump;
			break;
		case 13:
			g.appToLoad = retry;
			break;
		case 14:
			g.appToLoad = garbage;
			break;
		case 15:
			g.appToLoad = tiles;
			break;
		case 16:
			g.appToLoad = train;
			break;
		case 17:
			g.appToLoad = balloon;
			break;
		case 18:
			g.appToLoad = frogger;
			break;
		case 19:
			g.appToLoad = hillClimb;
			break;
		case 20:
			g.appToLoad = brickBreaker;
			break;
		case 21:
			g.appToLoad = goldMiner;
			break;
		case 22:
			g.appToLoad = angryBirds;
			break;
		case 23:
			g.appToLoad = pirates;
			break;
		case 24:
			g.appToLoad = avoid;
			break;
		case 25:
			g.appToLoad = grappling;
			break;
		case 26:
			g.appToLoad = stairs;
			break;
		case 27:
			g.appToLoad = surfer;
			break;
		case 28:
			g.appToLoad = flappy;
			break;
		case 29:
			g.appToLoad = cannonLand;
			break;
		case 30:
			g.appToLoad = ballJump;
			break;
		case 31:
			g.appToLoad = barrelJump;
			break;
		case 32:
			g.appToLoad = volleyBall;
			break;
		case 33:
			g.appToLoad = swingCopter;
			break;
		case 34:
			g.appToLoad = pipes;
			break;
		case 35:
			g.appToLoad = jump;
			break;
		case 36:
			g.appToLoad = arrow;
			break;
		case 37:
			g.appToLoad = snake;
			break;
		case 38:
			g.appToLoad = candyDrop;
			break;
		case 39:
			g.appToLoad = twistyWheel;
			break;
		case 40:
			g.appToLoad = umbrella;
			break;
		case 41:
			g.appToLoad = fallDown;
			break;
		case 42:
			g.appToLoad = ninja;
			break;
		case 43:
			g.appToLoad = chopTree;
			break;
		case 44:
			g.appToLoad = dance;
			break;
		case 45:
			g.appToLoad = skiis;
			break;
		case 46:
			g.appToLoad = ropeJump;
			break;
		case 47:
			g.appToLoad = bubbleShooter;
			break;
		}
		
		// Marks that a game, not a room, was started; loadRoom does not set this flag.
		playingGame = true;
		g.appTransition.start(Game.MAIN_TO_APP);
		
		// Every game launch calls g.unlockAchievement with the same fixed id.
		g.unlockAchievement("CgkI_bigk9MHEAIQCQ");
		
		// Reports the launched handler's simple class name under "Games Played", so renaming a
		// game class changes the recorded value.
		communicator.sendAnalyticsData("Games Played", g.appToLoad.getClass().getSimpleName());
	}

	/**
	 * Rooms are held on the Game itself rather than here. appToLoad is cleared first, so an id
	 * outside 0..17 leaves it null and the guard below skips both the transition and the
	 * analytics.
	 */
	public void loadRoom(int item) {
		
		g.appToLoad = null;
		
		switch (Menu.roomOrder[item]) {
		case 0:
			g.appToLoad = g.bomber;
			break;
		case 1:
			g.appToLoad = g.garden;
			break;
		case 2:
			g.appToLoad = g.stickers;
			break;
		case 3:
			g.appToLoad = g.petEvolve;
			break;
		case 4:
			g.appToLoad = g.aquarium;
			break;
		case 5:
			g.appToLoad = g.cards;
			break;
		case 6:
			g.appToLoad = g.petEvolveWater;
			break;
		case 7:
			g.appToLoad = g.blocks;
			break;
		case 8:
			g.appToLoad = g.cooking;
			break;
		case 9:
			g.appToLoad = g.garage;
			break;
		case 10:
			g.appToLoad = g.piano;
			break;
		case 11:
			g.appToLoad = g.drums;
			break;
		case 12:
			g.appToLoad = g.guitar;
			break;
		case 13:
			g.appToLoad = g.toys;
			break;
		case 14:
			g.appToLoad = g.paint;
			break;
		case 15:
			g.appToLoad = g.outdoor;
			break;
		case 16:
			g.appToLoad = g.zoo;
			break;
		case 17:
			g.appToLoad = g.christmas;
			break;
		}

		if (g.appToLoad != null) {
			g.appTransition.start(Game.MAIN_TO_APP);
			communicator.sendAnalyticsData("Rooms Visited", g.appToLoad.getClass().getSimpleName());
		}
	}

	@Override
	public void load() {
		
	}

	@Override
	public void leave() {
		
	}
}
