/*
 * A sticker-album room with five themed pages of seven slots each, 35 stickers in all, browsed by
 * swiping sideways. Tapping the pack corner spends a free sticker or buys one for 850 coins. That
 * starts an opening animation that the player swipes to break. When the animation fires its "done"
 * event, a random unowned sticker becomes a draggable card. Dropping the card on its own slot on
 * the current page marks it owned, awards experience and plays a placement animation chosen by
 * rarity. Progress is kept in prefs under keys prefixed "stickers_".
 */
package com.fenlavex.rooms;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Align;
import com.esotericsoftware.spine.SkeletonData;
import com.fenlavex.bear.Game;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.interfaces.DragableListener;
import com.fenlavex.interfaces.SpineListener;
import com.fenlavex.utils.DragableObject;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;

public class Stickers extends AppHandler
{
	/**
	 * Marker for stickerBeingPlaced meaning no card is currently out.
	 */
	static final int NO_STICKER = -1;
	static final int RARE = 0;
	static final int EPIC = 1;

	static final int THEMES = 5;

	protected static final String folder = "stickers";
	AssetManager manager = new AssetManager();

	float x,y, delta;
	boolean isTouched, justTouched;

	TextureAtlas atlas, animationA, placeAnimationA;
	SkeletonData animationD, placeAnimationD;

	TextureRegion[] pageR = new TextureRegion[THEMES];
	/**
	 * Seven sticker regions per theme; index n belongs to page n/7, slot n%7.
	 */
	TextureRegion[] stickerR = new TextureRegion[7*THEMES];
	TextureRegion buyStickerR, stickersCollectedR, pickStickerR, pageDotR;
	SpineObject spine, spinePlace;

	/**
	 * Exit button hit area, centred at (432,660) with a 40 px radius.
	 */
	Circle exitCirc = new Circle(432,660,40);
	boolean[] stickerObtained = new boolean[stickerR.length];
	int stickerBeingPlaced = NO_STICKER; //Index
	public int stickersAvailable; //Count
	int stickersCollected;

	/**
	 * Pack corner at the bottom left; a tap here takes or buys a sticker.
	 */
	Rectangle takeStickerRect = new Rectangle(0,0,107,119);
	/**
	 * Resting spot of the dragged card; a drag can start only from here.
	 */
	Rectangle stickerRect = new Rectangle(355, 0, 125, 126);

	DragableObject dragable;
	ShapeRenderer debug;
	Tweenable promptTween;
	GestureDetector detector;

	/**
	 * menuPos is the horizontal scroll in virtual pixels; page i is drawn at 520*i+menuPos, so
	 * page i is centred when menuPos equals -520*i.
	 */
	float flingVel, cardDeg;
	float menuPos;
	int page;
	String savePrep = "stickers_";

	/**
	 * Slot rectangles in page-local coordinates, one per sticker slot, ordered to match stickerR
	 * within each page.
	 */
	Rectangle[] page0 = new Rectangle[] {
		new Rectangle(42,543,148,124),
		new Rectangle(298,489,124,159),
		new Rectangle(32,385,124,109),
		new Rectangle(298,306,119,146),
		new Rectangle(141,224,147,151),
		new Rectangle(267,71,180,193),
		new Rectangle(30,69,200,190)
	};
	Rectangle[] page1 = new Rectangle[] {
		new Rectangle(81,472,165,217),
		new Rectangle(280,414,174,255),
		new Rectangle(29,303,137,154),
		new Rectangle(196,259,96,126),
		new Rectangle(314,211,142,172),
		new Rectangle(45,87,151,194),
		new Rectangle(301,61,120,120)
	};
	Rectangle[] page2 = new Rectangle[] {
		new Rectangle(23,518,140,160),
		new Rectangle(304,558,127,122),
		new Rectangle(184,406,162,161),
		new Rectangle(29,269,185,232),
		new Rectangle(278,292,136,117),
		new Rectangle(55,82,160,157),
		new Rectangle(270,48,179,217)
	};
	Rectangle[] page3 = new Rectangle[] {
		new Rectangle(31,495,167,173),
		new Rectangle(291,546,142,106),
		new Rectangle(40,334,120,139),
		new Rectangle(229,377,147,146),
		new Rectangle(282,262,131,89),
		new Rectangle(26,96,198,204),
		new Rectangle(257,50,178,184)
	};
	Rectangle[] page4 = new Rectangle[] {
		new Rectangle(30,541,176,124),
		new Rectangle(269,520,122,153),
		new Rectangle(43,363,170,134),
		new Rectangle(265,332,190,159),
		new Rectangle(111,222,148,111),
		new Rectangle(26,84,164,82),
		new Rectangle(277,59,183,209)
	};
	Rectangle[][] pageBounds = {
		page0,
		page1,
		page2,
		page3,
		page4
	};

	DragableListener dragableListener = new DragableListener()
	{
		public void releasedObject(float x, float y)
		{
			// Accepts the drop only if it lands in the one slot whose global index page*7+i equals
			// the sticker being placed; sticker 16, for example, must go to page 2, slot 2. Any
			// other drop leaves the card active.
			for(int i = 0 ; i < 7 ; i ++)
				if(pageBounds[page][i].contains(x, y) && (page*7+i == stickerBeingPlaced))
				{
					stickerObtained[stickerBeingPlaced] = true;

					dragable.setActive(false);
					spinePlace.clearAnimations();
					g.stats.addExperience(50);
					// The placement animation is centred on the slot it landed in.
					spinePlace.setPosition(pageBounds[page][i].x + pageBounds[page][i].width/2, pageBounds[page][i].y + pageBounds[page][i].height/2);
					if(checkQuality(RARE, stickerBeingPlaced))
					{
						spinePlace.setAnimation("rare", false);
						g.playSound(a.stickers_rareS, 1);
					}
					else if(checkQuality(EPIC, stickerBeingPlaced))
					{
						spinePlace.setAnimation("epic", false);
						g.playSound(a.stickers_epicS, 1);
					}
					else
					{
						spinePlace.setAnimation("normal", false);
						g.playSound(a.stickers_normalS, 1);
					}
					// Cleared before recounting, so canObtainMoreStickers no longer counts this
					// card as pending.
					stickerBeingPlaced = NO_STICKER;
					getStickersCollected();
					break;
				}
		}
	};

	SpineListener spineListener = new SpineListener()
	{
		public void onEvent(String eventName)
		{
			// Fired when the opening animation ends; this is the point where the card is handed to
			// the player.
			if(eventName.equals("done"))
			{
				// Draws random indices until one not yet obtained comes up.
				stickerBeingPlaced = MathUtils.random(stickerR.length-1);
				while(stickerObtained[stickerBeingPlaced]) stickerBeingPlaced = MathUtils.random(stickerR.length-1);
				dragable.reset();
				dragable.setPosition(240,400);
				dragable.setActive(true);
				getStickersCollected();
			}
		}
	};

	GestureDetector.GestureAdapter adapter = new GestureDetector.GestureAdapter()
	{
		public boolean touchDown(float x, float y, int pointer, int button)
		{
			// A new touch stops any running fling so the finger takes over the scroll.
			if(canSwipeMenu()) flingVel = 0;
			return false;
		}

		public boolean pan(float x, float y, float deltaX, float deltaY)
		{
			if(canSwipeMenu()) menuPos += deltaX/Tools.Sx;
			// Breaking the pack needs the idle animation to be showing, a touch between y 293 and
			// 505, and a horizontal step larger than 20 after scaling by Tools.Sx.
			if(spine.isAnimationActive("idle") && Stickers.this.y > 293 && Stickers.this.y < 505 && deltaX/Tools.Sx > 20)
			{
				spine.setAnimation("break", false);
				g.playSound(a.sticker_openS, 1);
			}
			return false;
		}

		public boolean fling(float velocityX, float velocityY, int button)
		{
			// Turns the fling speed into a per-frame scroll step; updateSwipe applies it only
			// while it is above 3.5 in size, and it decays by 0.93 each frame.
			if(canSwipeMenu()) flingVel = velocityX/35f/Tools.Sx;
			return false;
		}
	};

	public Stickers(Game game)
	{
		super(game);
		landscape = false;

		detector = new GestureDetector(adapter);
		// Must exist before loadData runs, because loadData may activate it for a card saved
		// mid-placement.
		dragable = new DragableObject(game, 420f, 40f);
		dragable.setListener(dragableListener);
		debug = new ShapeRenderer();
		promptTween = new Tweenable();

		loadData();
	}

	public void update(float delta)
	{
		//Base variables
		this.delta = delta;
		isTouched = g.m.isTouched;
		justTouched = g.m.justTouched;
		x = g.m.x;
		y = g.m.y;

		// spine and the textures stay null until loading finishes, so nothing below may run before
		// then.
		if(loadingAssets)
		{
			updateAssets();
			return;
		}

		//General
		cardDeg += 340*delta;
		// The card cannot be moved while the opening animation covers the screen.
		if(!spine.active()) dragable.update(delta, x, y, isTouched);

		//Spinning and menu
		updateSwipe();

		// While the card rests at its origin it bobs up and down by up to 5 px; cardDeg advances
		// 340 degrees per second.
		if(dragable.atOrigin()) dragable.setPosition(dragable.getOrigX(), dragable.getOrigY()+MathUtils.sinDeg(cardDeg)*5);
		else cardDeg = 0;

		// backInputT blocks repeated presses of the back key for half a second.
		if(Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0 && !spine.active())
		{
			g.backInputT = .5f;
			leave();
		}

		//Input
		if(justTouched && !spine.active())
		{
			if(exitCirc.contains(x, y)) leave();
			else if(takeStickerRect.contains(x, y) && stickerBeingPlaced == NO_STICKER)
			{
				// Free stickers are spent first; only when none remain does a tap try to buy one.
				if(stickersAvailable > 0)
				{
					pickUpSticker(); stickersAvailable--;
				}
				else if(stickersAvailable == 0)
				{
					purchaseSticker();
				}
			}
			else if(dragable.atOrigin() && stickerBeingPlaced != NO_STICKER && stickerRect.contains(x, y))
			{
				dragable.startDraging();
			}
		}
	}

	private void pickUpSticker()
	{
		spine.clearAnimations();
		spine.setAnimation("idle", true);
	}

	private void purchaseSticker()
	{
		// Buying needs both the coins and room in the album, so the counts can never add up to
		// more stickers than exist.
		if(g.coins >= 850 && canObtainMoreStickers())
		{
			g.coins -= 850;
			pickUpSticker();
		}
	}


	public void saveData()
	{
		prefs.putInteger(savePrep+"cardBeingPlaced", stickerBeingPlaced);
		prefs.putInteger(savePrep+"cardsAvailable", stickersAvailable);
		prefs.putInteger(savePrep+"page", page);
		for(int i = 0 ; i < stickerObtained.length ; i ++) prefs.putBoolean(savePrep+"cardObtained"+i, stickerObtained[i]);
	}

	public void loadData()
	{
		// A missing key means there is no save yet, so a first run starts with three free
		// stickers.
		if(!prefs.contains(savePrep+"cardBeingPlaced"))
		{
			stickersAvailable = 3;
		}
		else
		{
			stickerBeingPlaced = prefs.getInteger(savePrep+"cardBeingPlaced");
			stickersAvailable = prefs.getInteger(savePrep+"cardsAvailable");
			// Restores the scroll so the saved page is centred.
			menuPos = prefs.getInteger(savePrep+"page")*-520;

			for(int i = 0 ; i < stickerObtained.length ; i ++) stickerObtained[i] = prefs.getBoolean(savePrep+"cardObtained"+i);
			if(stickerBeingPlaced != NO_STICKER)
			{
				dragable.setActive(true);
			}
			getStickersCollected();
		}
	}

	//Loading Assets located here
	//==================================================

	private void loadAssets()
	{
		loadingAssets = true;

		Tools.setupLoadingScreen(g.bear);

		manager.load(folder+"/items.atlas", TextureAtlas.class);
		manager.load(folder+"/animation/skeleton.atlas", TextureAtlas.class);
		manager.load(folder+"/placeAnimation/skeleton.atlas", TextureAtlas.class);
	}

	private void updateAssets()
	{
		loadingProgress = manager.getProgress();

		// update returns true once every queued asset has loaded; regions and Spine objects are
		// built only then.
		if(manager.update())
		{
			TextureAtlas atlas = manager.get(folder+"/items.atlas", TextureAtlas.class);
			animationA = manager.get(folder+"/animation/skeleton.atlas", TextureAtlas.class);
			placeAnimationA = manager.get(folder+"/placeAnimation/skeleton.atlas", TextureAtlas.class);
			animationD = a.createSkeletonData(animationA, folder+"/animation", 1);
			placeAnimationD = a.createSkeletonData(placeAnimationA, folder+"/placeAnimation", 1);
			spine = new SpineObject(g, animationD);
			spine.setListener(spineListener);
			spine.setPosition(240, 400);
			spinePlace = new SpineObject(g, placeAnimationD);

			buyStickerR = atlas.findRegion("buyCard");
			stickersCollectedR = atlas.findRegion("cardsCollected");
			pickStickerR = atlas.findRegion("pickCard");
			pageDotR = atlas.findRegion("pageDot");

			Tools.loadArray(atlas, pageR, "page");
			Tools.loadArray(atlas, stickerR, "sticker");

			onAssetsLoaded();

			loadingAssets = false;
		}
	}

	private void onAssetsLoaded()
	{
		// The gesture detector is installed only after spine exists, because the pan handler reads
		// spine.
		Gdx.input.setInputProcessor(detector);
	}
	//==================================================

	//Implemented methods
	public void load()
	{
		g.m.setOrientation(true);
		g.app = this;
		loadAssets();
	}

	boolean checkQuality(int quality, int sticker) // Quality, index
	{
		int s = sticker%7;
		// Slots 4 and 5 of each page are rare and slot 6 is epic; sticker 13 gives 13%7 = 6, which
		// is epic.
		return quality == RARE && (s == 4 || s == 5) || quality == EPIC && (s == 6);
	}

	int getStickersCollected()
	{
		int c = 0;
		for(int i = 0 ; i < stickerObtained.length ; i ++) if(stickerObtained[i]) c ++;
		// Also caches the count in stickersCollected for the counter drawn in draw.
		return stickersCollected = c;
	}

	public boolean canObtainMoreStickers()
	{
		stickersCollected = getStickersCollected();
		// Counts free stickers, owned ones and one card in hand against the 35 that exist; 3 + 30
		// + 1 = 34 < 35 still allows one purchase.
		return stickersAvailable+stickersCollected+(stickerBeingPlaced != NO_STICKER ? 1 : 0) < stickerR.length;
	}

	public void dispose()
	{
		Gdx.input.setInputProcessor(null);
		manager.clear();
		spine = null;
		spinePlace = null;
	}

	public void leave()
	{
		g.appTransition.start(Game.APP_TO_MAIN);
		// Detaching the detector stops swipes from scrolling during the transition.
		Gdx.input.setInputProcessor(null);
	}

	public void draw()
	{
		Gdx.gl.glClearColor(.4f,.4f,.4f,1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		b.begin();

		// Page backgrounds are opaque and full-screen, so they are drawn without blending.
		b.disableBlending();
		for(int i = 0 ; i < THEMES ; i ++)
		{
			b.draw(pageR[i], 520*i+0+menuPos, 0, 480, 800);
		}
		b.enableBlending();

		for(int i = 0 ; i < pageR.length; i++) // Draw using menu
		{
			if(page == i)
			{
				float dst = Math.abs(i*-520-menuPos);
				// The current page's dot fades from fully opaque at its centre to 0.3 at 260 px
				// off; every other dot stays at 0.3.
				b.setColor(1,1,1,.3f+(1-dst/260f)*.7f);
			}
			else b.setColor(1,1,1,.3f);

			// Dots are spaced 35 px apart; the -70 offset puts the middle dot of the five at the
			// screen centre.
			b.draw(pageDotR, MathUtils.round(240-a.w(pageDotR)/2+i*35-70), 20);
			b.setColor(Color.WHITE);
		}

		int n = 0;
		for(int l = 0 ; l < THEMES ; l++) //Page
		{
			for(int i = 0 ; i < 7 ; i++) //Sticker
			{
				// n runs through every sticker in page-then-slot order, matching stickerR.
				if(stickerObtained[n])
				{
					b.draw(stickerR[n], pageBounds[l][i].x+l*520+menuPos, pageBounds[l][i].y);
				}
				n++;
			}
		}

		if(stickersAvailable > 0)
		{
			b.draw(pickStickerR, 5, 5);
			a.font.setColor(Color.WHITE);
			a.font.getData().setScale(.4f);
			a.font.draw(b, Integer.toString(stickersAvailable), 32, 97, 100, 1, true);
		}
		else if(canObtainMoreStickers()) b.draw(buyStickerR, 5, 5);

		if(dragable.active()) dragable.draw(stickerR[stickerBeingPlaced], 1, 0);

		if(spinePlace.active()) spinePlace.render(delta);

		b.draw(stickersCollectedR, 300, 638);
		a.font.setColor(Color.WHITE);
		a.font.getData().setScale(.55f);
		a.font.draw(b, stickersCollected+"/"+stickerR.length, 88, 680, 200, Align.right, true);

		m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);

		g.drawCoins(0, 160);

		if(spine.active())
		{
			// The dark overlay follows the alpha of the animation's "bottom" slot, up to 0.8.
			b.setColor(1,1,1, .8f*spine.getSkel().findSlot("bottom").getColor().a);
			b.draw(a.blackR, 0, 0, 480, 800);
			b.setColor(1,1,1,1);

			spine.render(delta);
		}

		b.end();
	}

	private void drawDebug()
	{
		Gdx.gl.glEnable(GL20.GL_BLEND);
		debug.getProjectionMatrix().setToOrtho2D(0, 0, 480,800);
		debug.updateMatrices();

		debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, .6f);
		debug.begin(ShapeType.Filled);
		for(int i = 0 ; i < 9 ; i ++) debug.rect(pageBounds[page][i].x, pageBounds[page][i].y, pageBounds[page][i].width, pageBounds[page][i].height);
		debug.end();

		Gdx.gl.glDisable(GL20.GL_BLEND);
	}

	//Special
	boolean canSwipeMenu()
	{
		// Swiping pages is blocked during the opening animation and while a card is being dragged.
		return !spine.active() && !dragable.draging();
	}

	void updateSwipe()
	{
		if(flingVel > 3.5f || flingVel < -3.5f) menuPos += flingVel;
		flingVel *= .93f;

		float eyeCandyOffset = 80;
		// Overscroll is limited to 80 px past either end, giving menuPos the range -2160 to 80.
		if(menuPos > eyeCandyOffset) { menuPos = eyeCandyOffset; flingVel = 0; }
		if(menuPos < -520*(THEMES-1)-eyeCandyOffset) { menuPos = -520*(THEMES-1)-eyeCandyOffset; flingVel = 0; }

		int closestPage = -1;
		float leastDst = 999;
		// Spacing is 520 and the clamp keeps menuPos within 80 of the ends, so the nearest centre
		// is never more than 260 away and the 999 start value is always beaten.
		for(int i = 0; i < THEMES ; i ++)
		{
			float center = i*-520;
			if(Math.abs(menuPos-center) < leastDst) {closestPage = i; leastDst=Math.abs(menuPos-center);}
		}
		page = closestPage;

		// Snaps to the nearest page when no finger is down, or during a drag so the album does not
		// rest between pages.
		if((!isTouched) || dragable.draging())
		{
			if(flingVel < -3.5f || flingVel > 3.5f) return;
			float targetPos = closestPage*-(520);

			if(menuPos > targetPos)
			{
				// Moves faster the farther it is from the target; at a distance of 200 and delta
				// of 1/60 the step is 10.1 px. It is clamped so it never overshoots.
				menuPos -= delta*60*(Math.abs(targetPos-menuPos)/20f+.1f);
				if(menuPos < targetPos) menuPos = targetPos;
			}
			else if(menuPos < targetPos)
			{
				menuPos += delta*60*(Math.abs(targetPos-menuPos)/20f+.1f);
				if(menuPos > targetPos) menuPos = targetPos;
			}
		}
	}
}
