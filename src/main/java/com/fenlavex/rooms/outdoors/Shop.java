/*
 * Runs a shop panel for buying and previewing outdoor themes. Opening the shop through toggle
 * remembers the current theme as original, slides away the movement or chat UI, and detaches
 * input; closing restores the original theme and brings the UI and input back. While the panel is
 * open, the arrows cycle outdoor.theme and reload the background and house as a live preview. The
 * purchase area buys a locked theme with coins, or equips an unlocked one by making the previewed
 * theme the new original so that closing keeps it. A slide tween, and shake tweens for the lock
 * and coin icons, animate draw.
 */
package com.fenlavex.rooms.outdoors;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.fenlavex.bear.Game;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.Storage;
import com.fenlavex.utils.Tweenable;
import com.fenlavex.utils.shop.Level;
import com.fenlavex.utils.shop.Prices;

public class Shop extends BaseClass {

    /**
     * Both arrows are centred at the purchase button's mid-height (y 50.5), at x 245 and 555, with
     * radius 50.
     */
    Rectangle purchaseBounds = new Rectangle(293, 24, 214, 53);
    static float ARROW_GAP = 155;
    Circle leftArrow = new Circle(400 - ARROW_GAP, purchaseBounds.y + (purchaseBounds.height / 2), 50);
    Circle rightArrow = new Circle(400 + (ARROW_GAP), purchaseBounds.y + (purchaseBounds.height / 2), 50);
    int currentCategory;

    int currentItem;
    Tweenable tween;
    boolean active;
    boolean tweenActive;
    boolean chatActive;
    Tweenable lockTween;
    Tweenable coinTween;
    boolean scaleTweenActive;
    boolean unlocked;
    boolean equipped;
    boolean lowLevel; //level too low to buy this item
    int level;
    int price;
    Storage storage;
    Outdoor outdoor;
    /**
     * This is the theme index restored when the shop closes or the app pauses. It is updated when
     * the shop opens and whenever an item is equipped.
     */
    int original;

    Shop(Game game, Outdoor outdoor) {
        super(game);
        tween = new Tweenable();
        lockTween = new Tweenable();
        coinTween = new Tweenable();
        this.outdoor = outdoor;

        storage = new Storage(game, "outdoorShop");
    }

    void save() {
        storage.save();
    }

    void update(boolean justTouched, float x, float y, float delta) {
        this.justTouched = justTouched;
        this.x = x;
        this.y = y;
        this.delta = delta;

        if (justTouched) {
            // Touches are ignored until the slide tween finishes and the panel is fully open.
            if (active && !tweenActive) {
                if (rightArrow.contains(x, y)) {
                    g.playSound(a.menuButton1S);
                    changeItem(1);
                } else if (leftArrow.contains(x, y)) {
                    g.playSound(a.menuButton1S);
                    changeItem(-1);
                } else if (purchaseBounds.contains(x, y)) {
                    equipItem();
                }
            }
        }
    }

    void setOriginal() {
        original = outdoor.theme;

    }

    void restoreOriginal() {
        outdoor.theme = original;
        outdoor.loadBackground();
        outdoor.loadHouse();
    }

    void onPause() {
        // When the outdoor room is the current app and the shop is open, pausing reverts any
        // unbought preview.
        if (g.app == g.outdoor && active) {
            restoreOriginal();
        }
    }

    void equipItem() {
        // This test amounts to unlocked || unlockedItem(), so a purchase is tried only for a
        // locked item. A purchase that fails leaves original unchanged.
        if (!unlocked && unlockedItem() || unlocked) {
            setOriginal();
            updateCurrentItem();
        }
    }

    boolean unlockedItem() {
        boolean unlocked = false;
        // The level is checked before the coins. A shortfall in either shakes the matching icon
        // instead of buying. A successful buy records the unlock in storage, which is written out
        // only by save().
        if (lowLevel) {
            scaleReq(lockTween);
        } else {
            if (g.coins < price) {
                scaleReq(coinTween);
            } else {
                g.coins -= price;
                g.playSound(a.purchaseS);
                storage.unlock(currentCategory, currentItem);
                unlocked = true;
            }
        }
        return unlocked;
    }

    void scaleReq(Tweenable tween) {
        if (!scaleTweenActive) {
            scaleTweenActive = true;

            // The shake runs 0 to 1 in 0.25 s and repeats as a yoyo three more times.
            // scaleTweenActive blocks a second shake until the callback clears it.
            Tween.to(tween, 0, 0.25f)
                    .ease(TweenEquations.easeInOutCubic)
                    .target(1)
                    .repeatYoyo(3, 0)
                    .setCallback(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            scaleTweenActive = false;
                        }
                    })
                    .start(m.tweenManager);

        }
    }

    void changeItem(int change) {
        outdoor.theme = getIndex((outdoor.theme + change), Outdoor.THEMES);
        outdoor.loadBackground();
        outdoor.loadHouse();
        updateCurrentItem();
    }

    /**
     * This wraps by a single step only, which is enough for the ±1 changes it receives. With a
     * length of 5, -1 gives 4 and 5 gives 0.
     */
    private int getIndex(int value, int length) {
        if (value < 0) {
            value = length - 1;
        } else if (value >= length) {
            value = 0;
        }
        return value;

    }

    void updateCurrentItem() {
        currentItem = outdoor.theme;
        price = Prices.OUTDOOR_THEME[currentItem];
        level = Level.OUTDOOR_THEME[currentItem];
        // A theme that costs 0 and needs level 0 counts as unlocked without a storage lookup.
        unlocked = price == 0 && level == 0 ? true : storage.isUnlocked(currentCategory, currentItem);
        equipped = currentItem == original;
        lowLevel = g.stats.level < level;
    }

    void onSetupShop() {
        // The chat state is captured first, so the same UI tween is hidden now and later shown
        // again, and closing restores the same input mode. setOriginal must run before
        // updateCurrentItem so that equipped is correct.
        chatActive = outdoor.chatOpen();
        setOriginal();
        updateCurrentItem();
        setUIVisible(false);
        setNormalInputActive(false);
    }

    void onCloseShop() {
        restoreOriginal();
        setUIVisible(true);
        setNormalInputActive(true);
    }

    void setNormalInputActive(boolean enable) {
        if (enable) {
            outdoor.input.setActive(chatActive ? Input.CHAT : Input.MOVEMENT);
        } else {
            // Clearing the processor stops the room's own movement and chat handlers while the
            // shop is open.
            Gdx.input.setInputProcessor(null);
        }
    }

    private void setUIVisible(boolean visible) {
        Tween.to(chatActive ? outdoor.chatTween : outdoor.moveTween, 0, 0.5f)
                .delay(visible ? 0.5f : 0)
                .ease(visible ? TweenEquations.easeOutQuint : TweenEquations.easeInQuint)
                .target(visible ? Outdoor.TWEEN_DST : 0)
                .start(m.tweenManager);
    }

    public void toggle() {
        if (!tweenActive) {

            if (!active) {
                onSetupShop();
            } else {
                onCloseShop();
            }

            tweenActive = true;
            // active still holds its old value during the 0.5 s slide and flips only on COMPLETE.
            // So closing targets 0, and opening waits 0.5 s for the UI to hide.
            Tween.to(tween, 0, 0.5f)
                    .target(active ? 0 : 1)
                    .delay(active ? 0 : 0.5f)
                    .ease(TweenEquations.easeInOutCubic)
                    .setCallback(new TweenCallback() {
                        @Override
                        public void onEvent(int type, BaseTween<?> source) {
                            if (type == TweenCallback.COMPLETE) {
                                tweenActive = false;
                                active = !active ? true : false;
                            }
                        }
                    })
                    .start(m.tweenManager);
        }
    }

    void draw() {
        if (tween.getValue() <= 0) {
            return;
        }

        // tw slides the panel from -120 (hidden) to 0 (shown) as the tween runs from 0 to 1.
        float tw = -120 + tween.getValue() * 120;
        float xOff = 160;

        m.drawTexture(a.shopPurchaseBkR, 240 + xOff, 50 + tw);
        a.font.setColor(Color.WHITE);

        if (unlocked) {
            m.drawTexture(equipped ? a.shopEquippedR : a.shopUnequippedR, 240 + xOff, 50 + tw);
        } else {
            if (lowLevel) {
                m.drawTexture(a.shopLockedR, 184 + xOff, 95 + tw);
                m.drawTexture(a.shopLockR,
                        147 + xOff,
                        99 + tw,
                        1 + (lockTween.getValue() * 0.3f),
                        -28 * (lockTween.getValue()));
                // The font scale is set before each text draw because the font is a shared asset.
                a.font.getData().setScale(0.35f);
                a.font.draw(b, Integer.toString(level), 138 + xOff, 105 + tw, 100, 1, false);
            }
            a.font.getData().setScale(0.5f);
            a.font.draw(b, Integer.toString(price), 140 + xOff, 63 + tw, 200, 1, false);
            m.drawTexture(a.shopCoinR, 335 + xOff, 70 + tw,
                    1 + coinTween.getValue() * 0.3f,
                    coinTween.getValue() * 10);
        }

        m.drawTexture(a.arrowLeftR, leftArrow.x, leftArrow.y + tw);
        m.drawTexture(a.arrowRightR, rightArrow.x, rightArrow.y + tw);
    }

}
