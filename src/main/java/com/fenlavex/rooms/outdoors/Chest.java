/*
 * Places a treasure chest at one of seven fixed spots. When the player's rectangle covers its
 * centre, it pays ten coins, plays a sound and shows a coin burst from its CoinManager. It then
 * fades out and moves to another spot.
 */
package com.fenlavex.rooms.outdoors;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.fenlavex.bear.Game;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.CoinManager;

public class Chest extends BaseClass {

    Outdoor outdoor;

    boolean opened;
    CoinManager coinManager;
    float alpha;
    Rectangle bounds = new Rectangle();

    /**
     * Parallel arrays: spawnX[i] and spawnY[i] form one spot, so both need the same length.
     */
    float[] spawnX = {121, -1814, -184, 1163, 1220, -723, -1820};
    float[] spawnY = {745, 172, 179,  172, 614, 683, 505};
    int spawnLocation;

    Rectangle playerBounds;

    public Chest(Game game, Outdoor outdoor) {
        super(game);
        this.outdoor = outdoor;

        playerBounds = outdoor.bounds;
        coinManager = new CoinManager(game);

        spawnLocation = 0;

        bounds.set(spawnX[spawnLocation], spawnY[spawnLocation], 61, 47);
    }

    void relocate() {
        int newLocation = MathUtils.random(spawnX.length - 1);
        // Rerolls until the spot differs from the current one, so the chest always moves.
        while (newLocation == spawnLocation) {
            newLocation = MathUtils.random(spawnX.length - 1);
        }
        spawnLocation = newLocation;
        bounds.setPosition(spawnX[spawnLocation], spawnY[spawnLocation]);
        opened = false;
    }

    void update(float delta) {
        this.delta = delta;
        // Coins keep updating every frame, so the burst animates while the chest is open.
        coinManager.update(delta);

        if (!opened && playerBounds.contains(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2)) {
            g.addCoins(10);
            g.playSound(outdoor.pickUpChestS);
            coinManager.addCoins(10, bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
            opened = true;
            // alpha doubles as a 4 s timer. draw clamps it to 1, so the open chest stays opaque
            // for 3 s and fades over the last second before relocate.
            alpha = 4;
        }

        if (opened) {
            alpha -= delta;
            if (alpha <= 0) relocate();
        }
    }

    void draw() {
        if (!opened)
            b.draw(outdoor.chestClosedR, bounds.x + bounds.width / 2 - a.w(outdoor.chestClosedR) / 2f, bounds.y);
        else {
            b.setColor(1, 1, 1, MathUtils.clamp(alpha, 0, 1));

            //Opened chest back + coins
            b.draw(outdoor.chestOpenBackR, bounds.x + bounds.width / 2 - a.w(outdoor.chestOpenBackR) / 2f, bounds.y + 25);
            // Coins are drawn between the back and front pieces so they appear inside the chest.
            coinManager.draw();

            //Opened chest front
            b.draw(outdoor.chestOpenFrontR, bounds.x + bounds.width / 2 - a.w(outdoor.chestOpenFrontR) / 2f, bounds.y);

            b.setColor(Color.WHITE);
        }
    }

    void debug(ShapeRenderer debug) {
        debug.rect(bounds.x, bounds.y, bounds.width, bounds.height);
    }
}
