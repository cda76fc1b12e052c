/*
 * Runs a restaurant's interior shop overlay: toggle fades the shop in or out with a tween, and
 * update turns touches into category changes, item cycling and purchases. Each category has four
 * items. The item being previewed is written straight into the restaurant's interior array so it
 * shows at once. `original` keeps the item that was equipped, and restoreOriginal puts it back
 * when the shop closes, the category changes or the game pauses. A purchase or equip moves
 * `original` to the previewed item so the choice is kept. draw renders the category icons, the
 * slide-up purchase panel and the arrows, all scaled by the same open/close tween.
 */
package com.fenlavex.rooms.restaurant;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Rectangle;
import com.fenlavex.bear.Game;
import com.fenlavex.rooms.restaurant.Restaurant.Category;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.Storage;
import com.fenlavex.utils.Tweenable;

public class Shop extends BaseClass {
    /**
     * Horizontal distance of each arrow from the panel centre at x = 400; with 155 the arrows sit
     * at 245 and 555.
     */
    static float ARROW_GAP = 155;
    protected static final int THEMES = 4;

    /**
     * tween runs from 0 (closed) to 1 (open); lockTween and coinTween are pulsed by scaleReq to
     * show which requirement is missing.
     */
    public Tweenable tween = new Tweenable(), lockTween = new Tweenable(), coinTween = new Tweenable();

    int currentItem;
    float iconDeg, iconPulse;

    /**
     * tweenActive blocks toggle while the open/close tween runs, and shopOpen only flips when that
     * tween completes.
     */
    boolean equipped, unlocked, lowLevel, shopOpen, tweenActive, scaleTweenActive;
    /**
     * updateCurrentItem reads both tables at [currentItem][currentItem], so item 0 reads 0 and 0
     * and counts as unlocked, while item 2 reads a price of 1200 and level 5.
     */
    int[][] LEVEL = 	{{0, 3, 8, 12}, {0,  2, 5, 11}, {0, 2, 5, 11},
                     {0, 3, 8, 12}, {0,  2, 5, 11}, {0, 3, 8, 12}},
            PRICE = {{0, 500, 1500, 4000}, {0, 400, 1200, 3200}, {0, 400, 1200, 3200},
                    {0, 500, 1500, 4000}, {0, 400, 1200, 3200}, {0, 500, 1500, 4000}};

    /**
     * Indexed by Category ordinal; the constructor fills all seven slots, and update and draw read
     * every one of them.
     */
    Circle categoryBounds[] = new Circle[7];
    /**
     * Centred on x = 400 (293 + 214 / 2), matching the arrow layout.
     */
    Rectangle purchaseBounds = new Rectangle(293, 24, 214, 53);
    /**
     * Both arrows are centred on the purchase button's middle height, 24 + 53 / 2 = 50.5, with
     * radius 50.
     */
    Circle leftArrow = new Circle(400 - ARROW_GAP, purchaseBounds.y + purchaseBounds.height / 2, 50)
            , rightArrow = new Circle(400 + ARROW_GAP, purchaseBounds.y + purchaseBounds.height / 2, 50);

    Category currentCategory = Category.STOVEL;
    /**
     * original is the equipped item index for currentCategory, captured on opening and after each
     * category change or equip.
     */
    int price, original, level;
    Restaurant r;
    Storage storage;

    Shop(Game game, Restaurant rest) {
        super(game);
        r = rest;
        storage = rest.storage;

        categoryBounds[Category.FLOOR.ordinal()]    = new Circle(409, 167, 45);
        categoryBounds[Category.BLENDER.ordinal()]    = new Circle(598, 139, 45);
        categoryBounds[Category.STOVEL.ordinal()]    = new Circle(470, 308, 45);
        categoryBounds[Category.STOVER.ordinal()]    = new Circle(591, 308, 45);
        categoryBounds[Category.WALL.ordinal()]    = new Circle(244, 391, 45);
        categoryBounds[Category.COUNTER.ordinal()]    = new Circle(309, 244, 45);
        categoryBounds[Category.DOOR.ordinal()]    = new Circle(88, 356, 45);
    }

    /**
     * On opening, the equipped item is captured before anything is previewed. On closing, any
     * preview is reverted before the player's target alpha returns to 1.
     */
    public void toggle() {
        if (tweenActive) return;
        if (!shopOpen) {
            r.targetAlpha[Restaurant.PLAYER] = 0;
            setupShop();
        } else {
            restoreOriginal();
            r.targetAlpha[Restaurant.PLAYER] = 1;
        }
        g.playSound(a.menuButton1S);
        tweenActive = true;
        // The target is chosen before shopOpen flips, so opening animates to 1; shopOpen keeps its
        // old value for the whole half second.
        Tween.to(tween, 0, 0.5f).target(!shopOpen ? 1 : 0).ease(TweenEquations.easeInOutCubic).setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                if (type == COMPLETE) {
                    tweenActive = false;
                    shopOpen = !shopOpen;
                }
            }
        }).start(m.tweenManager);
    }

    private void setupShop() {
        setOriginal();
        // A step of 0 keeps the same index but reloads it through changeLoadedInterior.
        changeItem(0);
        updateCurrentItem();
    }


    /**
     * Wraps by one step: from item 3 with +1, getIndex(4, 4) gives 0; from 0 with -1 it gives 3.
     */
    void changeItem(int step) {
        int curr = r.interior[currentCategory.ordinal()];
        r.interior[currentCategory.ordinal()] = getIndex(curr + step, THEMES);
        changeLoadedInterior();
        updateCurrentItem();
    }

    void updateCurrentItem() {
        currentItem = r.interior[currentCategory.ordinal()];

        price = PRICE[currentItem][currentItem];
        level = LEVEL[currentItem][currentItem];
        // An item counts as unlocked if it is free with no level requirement or if storage records
        // it as bought.
        unlocked =  price == 0 && level == 0 || storage.isUnlocked(currentCategory.ordinal(), currentItem);
        equipped = original == currentItem;
        lowLevel = g.stats.level < level;
    }

    void update(float delta) {
        this.delta = delta;
        x = m.xLand;
        y = m.yLand;

        justTouched = m.justTouched;
        isTouched = m.isTouched;
        // Input is ignored until the open tween has fully reached 1, and only a fresh touch
        // counts.
        if (tween.getValue() != 1 || !justTouched) return;

        for (int i = 0; i < categoryBounds.length; i++)
            if (categoryBounds[i].contains(x, y) && currentCategory.ordinal() != i) {
                g.playSound(a.menuButtonS);
                changeCategory(i);
            }

        // The else-if chain lets a single touch act on at most one of the arrows or the purchase
        // button.
        if (rightArrow.contains(x, y)) {
            g.playSound(a.menuButton1S);
            changeItem(1);
        } else if (leftArrow.contains(x, y)) {
            g.playSound(a.menuButton1S);
            changeItem(-1);
        } else if (purchaseBounds.contains(x, y))
            equipItem();
    }

    /**
     * The old category's preview is reverted before switching, so at most one category shows a
     * preview at a time.
     */
    private void changeCategory(int i) {
        restoreOriginal();
        currentCategory = Category.values()[i];
        setOriginal();
        updateCurrentItem();
    }

    private void equipItem() {
        // Short-circuiting means the purchase in unlocked() only runs for a locked item; an
        // unlocked item is equipped directly by moving original to it.
        if (!unlocked && unlocked() || unlocked) {
            setOriginal();
            updateCurrentItem();
        }
    }

    private boolean unlocked() {
        // The level is checked before coins, so a player who lacks both sees only the lock pulse.
        if (lowLevel) {
            scaleReq(lockTween);
            return false;
        } else if (g.coins < price) {
            scaleReq(coinTween);
            return false;
        }
        // Coins are deducted before the unlock is stored in storage, under the current category
        // and item.
        g.coins -= price;
        g.playSound(a.purchaseS);
        storage.unlock(currentCategory.ordinal(), currentItem);
        return true;
    }

    private void scaleReq(Tweenable tweenable) {
        if (scaleTweenActive) return;
        scaleTweenActive = true;
        // repeatYoyo(3, 0) plays 0 to 1 and back as four 0.25 s legs; later requests are ignored
        // until the callback clears scaleTweenActive.
        Tween.to(tweenable, 0, 0.25f).ease(TweenEquations.easeInOutCubic).target(1).repeatYoyo(3, 0).setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                scaleTweenActive = false;
            }
        }).start(m.tweenManager);
    }

    private void setOriginal() {
        original = r.interior[currentCategory.ordinal()];
    }

    private void restoreOriginal() {
        // Does nothing unless the restaurant is the game's current app, and reloads only when the
        // preview differs from the equipped item.
        if (g.app != r) return;
        if (r.interior[currentCategory.ordinal()] != original) {
            r.interior[currentCategory.ordinal()] = original;
            changeLoadedInterior();
        }
    }

    private void changeLoadedInterior() {
        // Only FLOOR and WALL trigger a reload here; other categories change just their interior
        // entry.
        switch (currentCategory) {
            case FLOOR:
                r.loadFloor(r.interior[Category.FLOOR.ordinal()]);
                break;
            case WALL:
                r.loadWall(r.interior[Category.WALL.ordinal()]);
                break;
        }
    }

    /**
     * Reverts an unbought preview when the game pauses with the shop open.
     */
    public void onPause() {
        if (g.app != r) return;
        if (shopOpen)
            restoreOriginal();
    }

    void draw() {
        g.drawCoins(0,-58);

        if (tween.getValue() <= 0) return;
        for (int i = 0; i < categoryBounds.length; i++) {
            // Icons grow and spin a full turn as the tween opens, and the selected icon adds
            // g.iconPulse to its scale.
            m.drawTexture(r.upgradeIconR[i], categoryBounds[i].x, categoryBounds[i].y, (tween.getValue() + (currentCategory.ordinal() == i ? g.iconPulse : 0)) * 0.8f, 360 * tween.getValue());
            if (i == currentCategory.ordinal())
                g.shopParticles.render(delta, categoryBounds[i].x, categoryBounds[i].y, tween.getValue() * 27, tween.getValue() * 0.8f);
        }
        // Slides the bottom panel from 120 below its place when closed (value 0) up to its resting
        // position when open (value 1).
        float offset = -120 + tween.getValue() * 120;
        m.drawTexture(a.shopPurchaseBkR, 400, 50 + offset);

        a.font.setColor(Color.WHITE);
        if (unlocked) {
            m.drawTexture(equipped ? a.shopEquippedR : a.shopUnequippedR, 400, 50 + offset);
        } else {
            // A locked item shows its coin price, and also shows the required level with a lock
            // when the player's level is too low.
            if (lowLevel) {
                m.drawTexture(a.shopLockedR, 344, 95 + offset);
                m.drawTexture(a.shopLockR, 307, 99 + offset, 1 + lockTween.getValue() * 0.3f, lockTween.getValue() * -28);
                a.font.getData().setScale(0.35f);
                a.font.draw(b, Integer.toString(level), 298, 105 + offset, 100, 1, false);
            }
            a.font.getData().setScale(0.5f);
            a.font.draw(b, Integer.toString(price), 300, 63 + offset, 200, 1, false);
            m.drawTexture(a.shopCoinR, 495, 70 + offset, 1 + coinTween.getValue() * 0.3f, coinTween.getValue() * 10);
        }

        m.drawTexture(a.arrowLeftR, leftArrow.x, leftArrow.y + offset);
        m.drawTexture(a.arrowRightR, rightArrow.x, rightArrow.y + offset);
    }

    /**
     * Wraps by one step only: -1 becomes length - 1 and length becomes 0; other out-of-range
     * values are returned unchanged.
     */
    private int getIndex(int newIndex, int length) {
        if (newIndex < 0)
            return length - 1;
        else if (newIndex >= length)
            return 0;
        return newIndex;
    }
}
