/*
 * Describes a power-up lying on a tile. It reports collection when b.player touches its circle,
 * and when offline it also lets the other active players collect it. Its icon pulses by about 3
 * percent while drawn.
 */
package com.fenlavex.rooms.bomber;

import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;

class PowerUp extends Entity {
    static final int EMPTY = -1, MORE_BOMBS = 0, FIREPOWER = 1, UP_SPEED = 2, WALK_THROUGH = 3, SHIELD = 4,
            CURSE_SLOW = 5, CURSE_CONSTIPATED = 6, CURSE_INVERT = 7;
    int tileX, tileY;
    int type, icon;
    float pulseDeg;
    Circle bounds = new Circle();
    boolean collected;

    PowerUp(Bomber room, int tileX, int tileY, int type) {
        super(room);
        this.tileX = tileX;
        this.tileY = tileY;
        this.type = type;
        // Types above 4 (the three curses) share icon 5; for example CURSE_INVERT (7) shows icon
        // 5.
        icon = type > 4 ? 5 : type;
        bounds.x = room.getX(tileX);
        bounds.y = room.getY(tileY);
        bounds.radius = 20;
        comparableY = bounds.y;
    }

    @Override
    void update(float delta) {
        this.delta = delta;
        pulseDeg += 500 * delta;
        if (Intersector.overlaps(bounds, b.player.bounds) && !b.player.dead) {
            b.player.activatePowerup(type);
            collected = true;
        }
        if (!b.online)
            updateBots();
    }

    private void updateBots() {
        Player p;
        for (int i = 0; i < 4; i++) {
            p = b.players.get(i);
            if (p != b.player && p.active && Intersector.overlaps(bounds, p.bounds)) {
                // Players other than b.player never receive the invert curse; for them it becomes
                // a slow curse.
                if (type == CURSE_INVERT)
                    type = CURSE_SLOW;
                collected = true;
                p.activatePowerup(type);
            }
        }
    }

    @Override
    void draw() {
        m.drawTexture(b.powerupR[icon], bounds.x, bounds.y, 1 + MathUtils.sinDeg(pulseDeg) * .03f, 0);
    }
}
