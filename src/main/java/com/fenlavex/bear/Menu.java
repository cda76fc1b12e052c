/*
 * Runs the main room's pop-out button menu and the app window that lists games or rooms. update
 * runs each frame with Main's touch state. It serves the app window while that is open; otherwise
 * it handles the toggle and, once menuTween reaches 1, the six buttons. pressButton opens the app
 * window, shop, closet, settings or coin store. While the window is open, its GestureDetector owns
 * input: it scrolls listPos by pan and fling and loads an entry on tap. draw and drawAppWindow
 * only read this state.
 */
package com.fenlavex.bear;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.fenlavex.utils.Assets;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.Colors;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;

/**
 * The button menu of the main room (games, rooms, shop, closet, settings, coin store) and the
 * scrollable app window listing the games or rooms.
 */
public class Menu extends BaseClass {

	// Display slot -> AppLoader id. Plain literals: Assets sizes its icon arrays from them.
	public static final int[] gameOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
			20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47};
	public static final int[] roomOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};

	/**
	 * Button indices, which are also the indices into buttonCirc and menuButtonR. GAMES is the top
	 * button at y 587, each next one 80 lower, so IAP sits at 187.
	 */
	static final int GAMES = 0, ROOMS = 1, SHOP = 2, CLOSET = 3, SETTINGS = 4, IAP = 5;
	static final int COLUMNS = 3;
	/**
	 * Side of one grid cell in the 480x800 virtual space; three columns of 130 span the 389-wide
	 * grid.
	 */
	static final float CELL = 130;

	/**
	 * appWindowOpen turns false as soon as closing starts, while appWindowTween still runs down to
	 * 0. openingMenu is the target of menuTween, not its current value.
	 */
	public boolean appWindowOpen, openingMenu;
	public Tweenable appWindowTween = new Tweenable();
	Tweenable menuTween = new Tweenable();
	int appWindowType;
	/**
	 * listPos is how far the list is scrolled up in virtual units, with 0 showing the first row.
	 * flingVel is the per-frame scroll left over from a fling.
	 */
	float listPos, flingVel;

	Circle toggleCirc = new Circle(440, 667, 45);
	Circle closeCirc = new Circle(440, 667, 45);
	Circle[] buttonCirc = new Circle[6];
	// Icons scroll inside this area; cell (column c, row r) is centred at
	// (110 + 130c, 545 - 130r + listPos).
	Rectangle grid = new Rectangle(45, 130, 389, 480);

	GestureDetector appWindowDetector;

	Menu(Game game) {
		super(game);
		for (int i = 0; i < buttonCirc.length; i++)
			buttonCirc[i] = new Circle(toggleCirc.x, 587 - 80 * i, 38);
		// Field initializers run before the constructor body, so adapter is already built here.
		appWindowDetector = new GestureDetector(adapter);
	}

	public boolean open() {
		// Stays true while the menu animates closed, until menuTween reaches 0.
		return openingMenu || menuTween.getValue() > 0;
	}

	public void toggleMenu() {
		openingMenu = !openingMenu;
		g.playSound(a.menuButtonS);
		// Killing the running tween lets a second tap reverse the menu from wherever it is. The
		// back eases overshoot the target, so button presses wait for the value to be exactly 1.
		m.tweenManager.killTarget(menuTween);
		Tween.to(menuTween, 0, 0.4f).target(openingMenu ? 1 : 0)
				.ease(openingMenu ? TweenEquations.easeOutBack : TweenEquations.easeInBack).start(m.tweenManager);
	}

	public void forceCloseMenu() {
		openingMenu = false;
		m.tweenManager.killTarget(menuTween);
		menuTween.setValue(0);
	}

	public void setAppWindowInput() {
		Gdx.input.setInputProcessor(appWindowDetector);
	}

	void update(float delta) {
		x = m.x;
		y = m.y;
		justTouched = m.justTouched;

		if (appWindowOpen) {
			updateSwipe();
			if (appWindowTween.getValue() == 1) {
				if (Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0) {
					// isKeyPressed stays true for every frame the key is held. The half-second
					// cooldown keeps one press from acting again.
					g.backInputT = 0.5f;
					closeAppWindow();
				} else if (justTouched && closeCirc.contains(x, y)) {
					g.playSound(a.menuButtonS);
					closeAppWindow();
				}
			}
			return;
		}

		// The shop's return button sits on the toggle, and the fridge and closing window cover it.
		if (g.mainRoomShop.active || g.mainRoomShop.tweenActive || g.mainRoom.kitchen.fridgeActive()
				|| g.mainRoom.changingRoom || appWindowTween.getValue() > 0)
			return;

		if (openingMenu && Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0) {
			g.backInputT = 0.5f;
			toggleMenu();
		} else if (justTouched) {
			if (toggleCirc.contains(x, y)) {
				toggleMenu();
			} else if (openingMenu && menuTween.getValue() == 1) {
				for (int i = 0; i < buttonCirc.length; i++) {
					if (buttonCirc[i].contains(x, y)) {
						g.playSound(a.menuButton1S);
						pressButton(i);
						break;
					}
				}
			}
		}
	}

	private void pressButton(int button) {
		forceCloseMenu();
		switch (button) {
			case GAMES:
			case ROOMS:
				openAppWindow(button);
				break;
			case SHOP:
				// MainShop gives the stats and the room input back when it closes.
				g.stats.toggle();
				g.mainRoomShop.toggle();
				Gdx.input.setInputProcessor(null);
				break;
			case CLOSET:
				// The touch-up would otherwise reach the room under the button (kitchen mic, washer).
				Gdx.input.setInputProcessor(null);
				g.appToLoad = g.closet;
				g.appTransition.start(Game.MAIN_TO_APP);
				communicator.sendAnalyticsData("Rooms Visited", g.closet.getClass().getSimpleName());
				break;
			case SETTINGS:
				g.toggleMenuWindow(g.settingsTween, Assets.SETTINGS);
				break;
			case IAP:
				g.toggleMenuWindow(g.iapTween, Assets.IAP);
				break;
		}
	}

	private void openAppWindow(int type) {
		appWindowType = type;
		appWindowOpen = true;
		// Each opening starts at the first row with no leftover fling.
		listPos = 0;
		flingVel = 0;
		setAppWindowInput();
		g.playSound(a.swoshS);
		Tween.to(appWindowTween, 0, 0.5f).target(1).ease(TweenEquations.easeOutBack).start(m.tweenManager);
	}

	private void closeAppWindow() {
		appWindowOpen = false;
		// Input is cleared during the slide-out so taps reach neither the grid nor the room. The
		// callback runs when the tween completes and gives input back to the room.
		Gdx.input.setInputProcessor(null);
		Tween.to(appWindowTween, 0, 0.5f).target(0).ease(TweenEquations.easeInBack).setCallback(new TweenCallback() {
			@Override
			public void onEvent(int type, BaseTween<?> source) {
				g.mainRoom.setInputProcessor();
			}
		}).start(m.tweenManager);
	}

	private int[] order() {
		return appWindowType == GAMES ? gameOrder : roomOrder;
	}

	private void updateSwipe() {
		// Below 3.5 units per frame the fling no longer moves the list, but it keeps decaying by
		// 7% each frame.
		if (flingVel > 3.5f || flingVel < -3.5f) {
			listPos -= flingVel;
		}
		flingVel *= 0.93f;
		// This is the farthest scroll: full rows times 130, minus the 480-high view. 48 games make
		// 16 rows, so 2080 - 480 = 1600. 18 rooms make 6 rows, so 780 - 480 = 300. Pan changes
		// listPos directly, so pan overshoot is clamped here on the next frame.
		float maxPos = Math.max(0, MathUtils.ceil(order().length / (float) COLUMNS) * CELL - grid.height);
		if (listPos > maxPos) {
			listPos = maxPos;
			flingVel = 0;
		}
		if (listPos < 0) {
			listPos = 0;
			flingVel = 0;
		}
	}

	void draw() {
		float tw = menuTween.getValue();
		if (tw > 0) {
			// Each button moves from the toggle towards its own slot and grows with tw.
			for (int i = 0; i < buttonCirc.length; i++)
				m.drawTexture(a.menuButtonR[i], toggleCirc.x, toggleCirc.y + (buttonCirc[i].y - toggleCirc.y) * tw, tw, 0);
		}
		// Shrinks away while the shop's return button grows in its place.
		float shopTw = g.mainRoomShop.tween.getValue();
		m.drawTexture(openingMenu ? a.menuCloseR : a.menuOpenR, toggleCirc.x, toggleCirc.y, 1 - shopTw, -360 * shopTw);
	}

	void drawAppWindow() {
		float tw = appWindowTween.getValue();
		if (tw <= 0) return;
		// The window slides up from below the screen.
		float oy = 800 * (tw - 1);
		// oy is -800 at tw 0 and 0 at tw 1, and everything below is shifted by it.
		m.drawOverlay(Colors.OVERLAY_GREEN, 0.6f * tw);
		TextureRegion bottom = appWindowType == GAMES ? a.gameWindowBottomR : a.roomWindowBottomR;
		m.drawTexture(a.roomWindowTopR, 240, 400 + a.h(a.roomWindowTopR) / 2f + oy);
		m.drawTexture(bottom, 240, 400 - a.h(bottom) / 2f + oy);
		m.drawTexture(a.button_exitR, closeCirc.x, closeCirc.y + oy);

		// Flushing first keeps the frame out of the scissor. glScissor takes real pixels, so the
		// grid is scaled by Tools.Sx and Tools.Sy and moved with the window by oy.
		b.flush();
		Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
		Gdx.gl.glScissor((int) (grid.x * Tools.Sx), (int) ((grid.y + oy) * Tools.Sy),
				(int) (grid.width * Tools.Sx), (int) (grid.height * Tools.Sy));
		int[] order = order();
		// Every icon is drawn, and the scissor hides those scrolled outside the grid.
		for (int s = 0; s < order.length; s++) {
			float cx = 110 + CELL * (s % COLUMNS);
			// Slot s sits in column s % 3 and row s / 3; slot 4 is centred at (240, 415 +
			// listPos).
			float cy = 545 - CELL * (s / COLUMNS) + listPos + oy;
			if (appWindowType == GAMES) {
				m.drawTexture(a.gameIconR[order[s]], cx, cy);
			} else {
				m.drawTexture(a.roomR[order[s]], cx, cy);
				if (order[s] == 0 || order[s] == 15)
					m.drawTexture(a.multiplayerIconR, cx - 40, cy + 40);
				if ((order[s] == 5 && g.cards.cardsAvailable > 0) || (order[s] == 2 && g.stickers.stickersAvailable > 0))
					m.drawTexture(a.newR, cx + 40, cy + 40);
			}
		}
		// The icons are flushed while the scissor is still on; otherwise they would draw
		// unclipped.
		b.flush();
		Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
	}

	GestureDetector.GestureAdapter adapter = new GestureDetector.GestureAdapter() {
		@Override
		public boolean pan(float x, float y, float deltaX, float deltaY) {
			// Screen deltaY grows downward, so dragging up raises listPos and moves the icons up.
			// Dividing by Tools.Sy turns pixels into virtual units.
			listPos -= deltaY / Tools.Sy;
			return false;
		}

		@Override
		public boolean fling(float velocityX, float velocityY, int button) {
			// Same sign as pan: an upward fling gives a negative flingVel, and updateSwipe
			// subtracts it from listPos each frame.
			flingVel = velocityY / 35f / Tools.Sy;
			return false;
		}

		@Override
		public boolean touchDown(float x, float y, int pointer, int button) {
			// Touching the list stops a coasting fling.
			flingVel = 0;
			return false;
		}

		@Override
		public boolean tap(float x, float y, int count, int button) {
			// Screen pixels (y down) to the 480x800 y-up space.
			x /= Tools.Sx;
			y = 800 - y / Tools.Sy;
			if (appWindowTween.getValue() == 1 && !g.appTransition.active() && grid.contains(x, y)) {
				// Inverts the draw layout. The column comes from the distance to the grid's left
				// edge, the row from the distance below its top edge (610) plus listPos. A tap at
				// (240, 415) with listPos 0 gives column 1, row 1, slot 4.
				int slot = MathUtils.floor((x - grid.x) / CELL)
						+ COLUMNS * MathUtils.floor((grid.y + grid.height - y + listPos) / CELL);
				// Slots past the end of the list, in a partly filled last row, load nothing.
				if (slot < order().length) {
					g.playSound(a.menuButton1S);
					if (appWindowType == GAMES)
						g.appLoader.loadGame(slot);
					else
						g.appLoader.loadRoom(slot);
				}
			}
			return false;
		}
	};
}
