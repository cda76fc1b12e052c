/*
 * Turns touches into outgoing action messages and drives a sideways-scrolling chat menu.
 * movementHandler maps touches into an 800x480 space and checks four circles for left, right, up
 * and down; it records which pointer holds each circle so that a release or a slide to the
 * opposite circle sends the matching stop and start codes. chatHandler, a GestureDetector over
 * gestureAdapter, scrolls and picks chat entries and categories. setActive installs one of the
 * two, and update supplies the x and y the gesture callbacks read and applies fling momentum.
 */
package com.fenlavex.rooms.outdoors;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Array;
import com.fenlavex.bear.Game;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.Tools;

public class Input extends BaseClass {

    /**
     * Values for setActive.
     */
    static final int MOVEMENT = 0, CHAT = 1;

    Array<Button> buttons = new Array<Button>();

    Outdoor outdoor;
    GestureDetector chatHandler;
    /**
     * Radius 70, centred at y 50: left at x 55, right at 205, down at 590, up at 740.
     */
    Circle leftCirc = new Circle(),
            rightCirc = new Circle(),
            upCirc = new Circle(),
            downCirc = new Circle();

    /**
     * Pointer id holding each circle, or -1 after release or resetPointers.
     */
    int leftPointer, rightPointer, upPointer, downPointer;
    /**
     * Five 106x50 category tabs at y 100, starting at x 20, 140, 260, 380 and 500.
     */
    Rectangle[] chatCategoryBounds = new Rectangle[5];
    /**
     * menuPos is the menu's scroll offset, kept at 0 or below; flingVel is added to it each frame.
     */
    float menuPos, flingVel;

    Rectangle playerBounds;

    Input(Game game, Outdoor outdoor) {
        super(game);
        this.outdoor = outdoor;
        playerBounds = outdoor.bounds;

        chatHandler = new GestureDetector(gestureAdapter);

        leftCirc.set(55, 50, 70);
        rightCirc.set(leftCirc.x + 150, 50, 70);
        upCirc.set(740, 50, 70);
        downCirc.set(upCirc.x - 150, 50, 70);

        for (int i = 0; i < chatCategoryBounds.length; i++) {
            chatCategoryBounds[i] = new Rectangle(i * 120 + 20, 100, 106, 50);
        }

        for (int i = 0; i < 4; i++) {
            buttons.add(new Button(game, outdoor, this, i));
        }
    }

    /**
     * Stored x and y are what the gesture callbacks use, not the coordinates passed to them.
     */
    public void update(float x, float y, float delta) {
        this.x = x;
        this.y = y;
        this.delta = delta;

        updateSwipe();

        for (Button b : buttons) b.update(delta);
    }

    void draw() {
        for (Button b : buttons) b.draw();
    }

    void resetPointers() {
        downPointer = -1;
        upPointer = -1;
        rightPointer = -1;
        leftPointer = -1;
    }

    protected void setChatCategory(int category) {
        // Clamps the category to a valid index and resets scrolling for the new list.
        outdoor.chatCategory = MathUtils.clamp(category, 0, outdoor.chatCatR.length - 1);
        menuPos = 0;
        flingVel = 0;
    }

    boolean chatAreaActive() {
        // True only when the stored y is below 100 and the chat tween has reached TWEEN_DST.
        return y < 100 && outdoor.chatTween.getValue() == Outdoor.TWEEN_DST;
    }

    void updateSwipe() {
        // Speeds of 3.5 or less are not applied but still decay by 0.93 per frame; a fling of 10
        // drops to 3.5 or less after 15 frames.
        if (flingVel > 3.5f || flingVel < -3.5f) menuPos += flingVel;

        flingVel *= 0.93f;

        if (menuPos > 0) {
            menuPos = 0;
            flingVel = 0;
        } else if (menuPos < -(Math.max(outdoor.chatR[outdoor.chatCategory].length, 8) - 8) * 100) {
            menuPos = -(Math.max(outdoor.chatR[outdoor.chatCategory].length, 8) - 8) * 100;
            flingVel = 0;
        }
    }

	/**
	 * Any other type leaves the current processor in place.
	 */
	public void setActive(int type) {
		switch (type) {
			case MOVEMENT:
				Gdx.input.setInputProcessor(movementHandler);
				break;
			case CHAT:
				Gdx.input.setInputProcessor(chatHandler);
				break;
		}
	}

	/**
	 * Forwards the press to every button whose index matches.
	 */
	public void onPressedButton(int index) {
        for (Button b : buttons) {
			if (b.index == index) {
				b.onPressedButton();
			}
		}
	}

	InputAdapter movementHandler = new InputAdapter() {
        @Override
        public boolean touchDown(int screenX, int screenY, int pointer, int button) {
            // Integer arithmetic truncates here; for example, screenX 100 on a 1280-wide screen
            // gives 62 rather than 62.5. The y line uses float and flips the axis so 0 is the
            // bottom.
            float xx = screenX * 800 / Gdx.graphics.getWidth();
            float yy = (Gdx.graphics.getHeight() - screenY) * 480f / Gdx.graphics.getHeight();

            if (leftCirc.contains(xx, yy)) {
                leftPointer = pointer;
                outdoor.sendUnreliableMessage(10, outdoor.playerIndex);
            }

            if (rightCirc.contains(xx, yy)) {
                rightPointer = pointer;
				outdoor.sendUnreliableMessage(11, outdoor.playerIndex);
            }

            if (upCirc.contains(xx, yy)) {
                upPointer = pointer;
                // Vertical codes are sent only while outdoor.onLadder, but the pointer is recorded
                // either way.
                if (outdoor.onLadder) outdoor.sendUnreliableMessage(31, outdoor.playerIndex);
            }
            if (downCirc.contains(xx, yy)) {
                downPointer = pointer;
                if (outdoor.onLadder) outdoor.sendUnreliableMessage(32, outdoor.playerIndex);
            }

            return true;
        }

        @Override
        public boolean touchUp(int screenX, int screenY, int pointer, int button) {
            // Sends code 12 with the player's bounds rounded to ints, giving the stop position to
            // snap to.
            if (leftPointer == pointer) {
                leftPointer = -1;
                outdoor.sendUnreliableMessage(12, outdoor.playerIndex, (int)playerBounds.x, (int)playerBounds.y);
            }
            if (rightPointer == pointer) {
                rightPointer = -1;
                outdoor.sendUnreliableMessage(12, outdoor.playerIndex, (int)playerBounds.x, (int)playerBounds.y);
            }
            if (upPointer == pointer) {
                upPointer = -1;
                if (outdoor.onLadder) outdoor.sendUnreliableMessage(34, outdoor.playerIndex, (int)playerBounds.x, (int)playerBounds.y);
            }
            if (downPointer == pointer) {
                downPointer = -1;
                if (outdoor.onLadder) outdoor.sendUnreliableMessage(34, outdoor.playerIndex, (int)playerBounds.x, (int)playerBounds.y);
            }
            return true;
        }

        @Override
        public boolean touchDragged(int screenX, int screenY, int pointer) {
            float xx = screenX * 800 / Gdx.graphics.getWidth();
            float yy = (Gdx.graphics.getHeight() - screenY) * 480 / Gdx.graphics.getHeight();

            // Sliding a finger onto the opposite circle hands the pointer over, then sends stop
            // before the new start.
            if (pointer == rightPointer) {
                if (leftCirc.contains(xx, yy)) {
                    leftPointer = pointer;
                    rightPointer = -1;
                    outdoor.sendUnreliableMessage(12, outdoor.playerIndex, (int)playerBounds.x, (int)playerBounds.y);
                    outdoor.sendUnreliableMessage(10, outdoor.playerIndex);
                }
            } else if (pointer == leftPointer) {
                if (rightCirc.contains(xx, yy)) {
                    rightPointer = pointer;
                    leftPointer = -1;
                    outdoor.sendUnreliableMessage(12, outdoor.playerIndex, (int)playerBounds.x, (int)playerBounds.y);
                    outdoor.sendUnreliableMessage(11, outdoor.playerIndex);
                }
            }

            // Same hand-over for the vertical circles, sending 34 and then 31 or 32 only while on
            // a ladder.
            if (pointer == upPointer) {
                if (downCirc.contains(xx, yy)) {
                    downPointer = pointer;
                    upPointer = -1;
                    if (outdoor.onLadder) outdoor.sendUnreliableMessage(34, outdoor.playerIndex, (int)playerBounds.x, (int)playerBounds.y);
                    if (outdoor.onLadder) outdoor.sendUnreliableMessage(32, outdoor.playerIndex);
                }
            } else if (pointer == downPointer) {
                if (upCirc.contains(xx, yy)) {
                    upPointer = pointer;
                    downPointer = -1;
                    if (outdoor.onLadder) outdoor.sendUnreliableMessage(34, outdoor.playerIndex, (int)playerBounds.x, (int)playerBounds.y);
                    if (outdoor.onLadder) outdoor.sendUnreliableMessage(31, outdoor.playerIndex);
                }
            }

            return true;
        }
    };

	GestureDetector.GestureAdapter gestureAdapter = new GestureDetector.GestureAdapter() {
        @Override
        public boolean tap(float xx, float yy, int count, int button) {
            if (chatAreaActive()) {
                // Slot is floor((x - menuPos) / 100) clamped to the list; for example, x 250 with
                // menuPos -300 picks slot 5.
                int slot = MathUtils.clamp(MathUtils.floor((x - menuPos) / 100), 0, outdoor.chatR[outdoor.chatCategory].length - 1);
                outdoor.displayChatMessage(slot);
            }
            // Tabs are checked on every tap, even outside the chat area.
            for (int i = 0; i < chatCategoryBounds.length; i++) {
                if (chatCategoryBounds[i].contains(x, y)) setChatCategory(i);
            }
            return false;
        }

        @Override
        public boolean pan(float xx, float yy, float deltaX, float deltaY) {
            // Drag distance is divided by Tools.Sx before scrolling.
            if (chatAreaActive()) menuPos += deltaX / Tools.Sx;
            return false;
        }

        @Override
        public boolean fling(float velocityX, float velocityY, int button) {
            // Fling velocity is scaled into the per-frame speed that updateSwipe applies.
            if (chatAreaActive()) flingVel = velocityX / 35f / Tools.Sx;
            return false;
        }

        @Override
        public boolean touchDown(float xx, float yy, int pointer, int button) {
            // Touching the chat area stops any fling momentum.
            if (chatAreaActive()) flingVel = 0;
            return false;
        }
    };
}
