/*
 * Runs the bedroom scene. Each update copies touch state and position, eases the bed sheet's drawn
 * height toward a target and advances the sleep overlay and dream timers; draw paints the floor,
 * wall, lamp and bed, and drawInFront paints the sheet, gift, darkening overlay and any dream over
 * them. Tapping the lamp starts sleep, and any later tap ends it. landed and leaving set the sheet
 * target, and onLeaveRoom ends sleep.
 */
package com.fenlavex.bear;

import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Tweenable;

public class Bedroom extends BaseClass
{
    Tweenable lampTween = new Tweenable();

    /**
     * Fraction of the sheet texture's height drawn by drawInFront: 0.6 by default and after
     * leaving, 1 after landed.
     */
    float sheetHeight = 600f / 1000f;
    float sheetTarHeight = sheetHeight;

    float sleepAlpha;
    float dreamT;

    /**
     * Lamp hit area: x from 0 to 127, y from 336 to 560.
     */
    Rectangle lampBounds = new Rectangle(0, 336, 127, 224);

    boolean sleeping;

    SpineObject dream;

    public Bedroom(final Game game)
    {
        super(game);

        dream = new SpineObject(game, a.dreamD);
    }

    public void update(float delta)
    {
        this.delta = delta;
        justTouched = m.justTouched;
        isTouched = m.isTouched;
        x = m.x;
        y = m.y;

        updateSheet();
        updateSleep();
    }

    void tap()
    {
        // While sleeping, any tap wakes, so the gift can only be tapped when awake and the menu is
        // closed.
        if (!sleeping && lampBounds.contains(x, y)) setSleeping(true);
        else if (sleeping) setSleeping(false);
        else if (g.mainRoom.gift.bounds.contains(x, y) && !g.menu.open()) g
            .mainRoom.gift.onTap(MainRoom.BEDROOM);
    }

    void updateSleep()
    {
        // Alpha changes by 3 per second and can step past 0.6 or below 0, e.g. 0.59 plus 0.048
        // gives 0.638; drawInFront clamps it.
        if (sleeping && sleepAlpha < 0.6f) sleepAlpha += delta * 3;
        if (!sleeping && sleepAlpha > 0) sleepAlpha -= delta * 3;

        if (sleeping)
        {
            // Fixed amount per update call, not scaled by delta.
            g.stats.modifyStat(Stats.SLEEP, 0.0006f);

            // Countdown pauses while a dream plays, so the next dream starts 5 to 10 seconds after
            // the previous one ends.
            if (!dream.active()) dreamT -= delta;

            if (dreamT <= 0) onStartDreaming();
        }
    }

    void onStartDreaming()
    {
        // The int overload includes its bound, so this picks dream0 to dream3.
        dream.setAnimation("dream" + MathUtils.random(3), false);
        dreamT = MathUtils.random(5f, 10f);
    }

    public void setSleeping(boolean sleeping)
    {
        this.sleeping = sleeping;

        g.playSound(a.lightSwitchS, 0.7f);

        if (sleeping)
        {
            g.menu.forceCloseMenu();

            dreamT = MathUtils.random(2f, 5f);
            g.bear.spine.setAnimation("sleep_idle", true);
            if (lampTween.getValue() == 0)
            {
                g.startItemTween(lampTween, TweenEquations.easeOutQuint, 0.3f, 0.5f);
            }

            g.unlockAchievement("YOUR_SLEEP_ACHIEVEMENT_ID");
        }
        else
        {
            dream.clearAnimations();
            if (lampTween.getValue() == 0)
            {
                g.startItemTween(lampTween, TweenEquations.easeOutQuint, 0.2f, -1f);
            }

            g.bear.setIdle();
        }
    }

    private void updateSheet()
    {
        float sheetSpd = 1f;

        // Moves 1 unit per second and snaps to the target, so 0.6 to 1 takes 0.4 seconds.
        if (sheetHeight < sheetTarHeight)
        {
            sheetHeight += delta * sheetSpd;
            if (sheetHeight >= sheetTarHeight) sheetHeight = sheetTarHeight;
        }
        else if (sheetHeight > sheetTarHeight)
        {
            sheetHeight -= delta * sheetSpd;
            if (sheetHeight <= sheetTarHeight) sheetHeight = sheetTarHeight;
        }
    }

    public void draw(float tween, TextureRegion wallTexture, TextureRegion floorTexture,
                     TextureRegion leftTexture, TextureRegion leftOnTexture)
    {
        b.disableBlending();
        b.draw(floorTexture, tween, 0);
        b.draw(wallTexture, tween, 480 - 100);
        b.enableBlending();

        TextureRegion region;
        if (sleeping) region = leftTexture;
        else region = leftOnTexture;

        // Scaled about its bottom centre by 1 minus a tenth of the tween value, e.g. 0.5 gives
        // 0.95 and -1 gives 1.1.
        b.draw(region, 70 + tween - a.w(region) / 2, 480 - 150, a.w(region) / 2, 0,
            a.w(region), a.h(region), 1f - lampTween.getValue() * 0.1f,
            1f - lampTween.getValue() * 0.1f, 0);

        m.drawTexture(a.bedR, 280 + tween, 320 + 30);
    }

    public void landed()
    {
        sheetTarHeight = 1f;
    }

    public void leaving()
    {
        sheetTarHeight = 600f / 1000f;
    }

    public void drawInFront(float tween, TextureRegion rightTexture)
    {
        // Only the height is scaled, so the sheet grows upward from y 264.
        b.draw(rightTexture, 280 + tween - a.w(rightTexture) / 2, 800 - 536, a.w
            (rightTexture), sheetHeight * a.h(rightTexture));

        g.mainRoom.gift.draw(MainRoom.BEDROOM, tween);

        if (sleepAlpha > 0)
        {
            b.setColor(1f, 1f, 1f, MathUtils.clamp(sleepAlpha, 0, 0.6f));
            b.draw(a.blackR, 0, 0, 480, 800);
            b.setColor(1f, 1f, 1f, 1f);
        }

        if (dream.active())
        {
            dream.setPosition(220, 800 - 250);
            // Uses the delta stored by the last update.
            dream.render(delta);
        }
    }

    public void onLeaveRoom()
    {
        // Goes through setSleeping so the sound, dream clearing and bear idle all happen.
        if (sleeping) setSleeping(false);
    }

    public void fixSleeping()
    {
        // Reapplies only the looping sleep animation, with no sound, tween or timer reset.
        if (sleeping) g.bear.spine.setAnimation("sleep_idle", true);
    }
}
