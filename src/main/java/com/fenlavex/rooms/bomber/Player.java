/*
 * Models one of the four bomber players, the room's own player or another one, and holds its grid
 * movement, timed buffs and curses, and drawing. When moveInDirection is given an angle in
 * degrees, it turns it into axis moves that slide along tile centres, then refreshes the tile and
 * sends the position through the room. Other players instead glide toward the target set by
 * setTargetPosition inside update. update also counts down the buff timers that activatePowerup
 * starts and reports each expiry to the room; setVisualBuff sets the show flags used to draw other
 * players' effects. loadSpineData must run before setSkin, setShadowActive or
 * activatePowerup(WALK_THROUGH), since they use the three Spine objects without a null check.
 */
package com.fenlavex.rooms.bomber;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Align;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Tools;

@SuppressWarnings("SameParameterValue")
class Player extends Entity {
    static final String[] botNames = {"Luke", "Alice", "Claude", "Mary"};
    /**
     * Spawn points are indexed by player index, so the index must be 0..3; every spawn lands
     * exactly on a tile centre, for example (200, 40) is the centre of tile (0, 0).
     */
    static final float[] spawnLocX = {200, 200, 600, 600};
    static final float[] spawnLocY = {40, 390, 390, 40};
    static final int SPEED_DEFAULT = 110;
    static final int SPEED_BOOST = 170;
    static final int SPEED_CURSED = 50;
    static final int DEFAULT_BOMB_POWER = 1;
    static final int SHOW_SPEED = 0;
    static final int SHOW_POISON = 1;
    static final int SHOW_CLOUD = 2;
    static final int SHOW_SHIELD = 3;

    /**
     * These values are stored in direction and switched on in drawGhost; they are not angles.
     */
    static final int UP = 0, DOWN = 1, LEFT = 3, RIGHT = 2;
    /**
     * The lock values are compared only as numbers, so HORIZ_DOWN (1) passed to centerVertically
     * acts as VERT_RIGHT, and 0 blocks nothing.
     */
    static final int VERT = 0, VERT_RIGHT = 1, VERT_LEFT = 2, HORIZ = 0, HORIZ_DOWN = 1, HORIZ_UP = 2;
    int bombPower = DEFAULT_BOMB_POWER;
    Rectangle bounds = new Rectangle();
    Vector2 targetPos = new Vector2();
    Vector2 pos = new Vector2();
    Vector2 prevPos = new Vector2();
    String name = "test";
    int index;
    int tileX, tileY;
    float tCenterX, tCenterY;
    int direction;
    float angle;
    /**
     * The timers below are in seconds and count down in updatePowerups; an effect is active while
     * its timer is above zero.
     */
    float godWalkT;
    float curseSpeedT;
    float constipatedT;
    float invertT;
    float immortalT;
    float speedT;
    float speedVisualVariation;
    float speedSize;
    float arrowT;
    float arrowDeg;
    float ghostDeg;

    /**
     * poisonF is the poison icon frame, cycling 0, 1, 2, and poisonT is the time since the last
     * frame change.
     */
    int poisonF;
    float poisonT;
    boolean active;
    boolean dead;
    boolean showSpeed, showPoison, showCloud, showShield;
    /**
     * Speeds are in pixels per second and are multiplied by the frame delta, so 110 at 1/60 s
     * moves about 1.83 px per frame.
     */
    float speed = SPEED_DEFAULT;
    boolean moving;
    int score;
    SpineObject charSide, charFront, charBack, charActive;

    Player(Bomber room, int index) {
        super(room);
        // setIndex places the player at its spawn, but the bounds keep zero size until reset sets
        // them.
        setIndex(index);
        active = true;
        name = m.g.name;
    }

    public void setIndex(int i) {
        index = i;
        pos.set(spawnLocX[i], spawnLocY[i]);
        bounds.setPosition(pos.x, pos.y);
        targetPos.set(pos.x, pos.y);
        updateCurrentTile();
    }

    void loadSpineData() {
        final float mix = 0.3f;
        charSide = new SpineObject(b.g, b.charSideD, "idle", mix, "character" + index);
        charFront = new SpineObject(b.g, b.charFrontD, "idle", mix, "character" + index);
        charBack = new SpineObject(b.g, b.charBackD, "idle", mix, "character" + index);
        // The front view is used first; moves and the enemy animation switch charActive between
        // the three views.
        charActive = charFront;
        charActive.setPosition(pos.x, pos.y);
    }

    void setShadowActive(boolean active) {
        // Each shadow slot gets back its own attachment when active is true, or null to hide it.
        charSide.getSkel().setAttachment("side/shadow", active ? "side/shadow" : null);
        charFront.getSkel().setAttachment("front/shadow", active ? "front/shadow" : null);
        charBack.getSkel().setAttachment("back/shadow", active ? "back/shadow" : null);
    }

    // Map starts at (175, 15), tiles are 50 px wide
    private void updateCurrentTile() {
        // Worked example: at pos (600, 390), tileX = floor(425 / 50) = 8 and tileY = floor(375 /
        // 50) = 7, so the centre is (8 * 50 + 200, 7 * 50 + 40) = (600, 390).
        tileX = MathUtils.floor((pos.x - 175) / 50);
        tileY = MathUtils.floor((pos.y - 15) / 50);
        tCenterX = tileX * 50 + 175 + 25;
        tCenterY = tileY * 50 + 15 + 25;
    }

    public void moveInDirection(float a) {
        angle = a;
        // Inversion turns the angle by half a turn; 30 becomes 210, which falls in the down-left
        // sector, so the player tries left first and then down.
        if (invertT > 0) {
            angle += 180;
            // An angle of exactly 360 is not wrapped, but it still lands in the right sector
            // because it is above 337.5.
            if (angle > 360) {
                angle = angle % 360;
            }
        }

        // Each pure direction covers 45 degrees. The diagonal sectors between them first try the
        // axis closer to the angle, and fall back to the other axis when that move reports it was
        // blocked.
        if (angle > 337.5f || angle < 22.5f) {
            moveRight(VERT);
        } else if (angle >= 22.5f && angle < 67.5f) {
            if (angle < 45) {
                // In a diagonal, the lock passed to the move keeps its centring step from sliding
                // against the diagonal; here, moving right may not centre downward and moving up
                // may not centre to the left.
                if (!moveRight(VERT_LEFT))
                    moveUp(HORIZ_DOWN);
            } else if (!moveUp(HORIZ_DOWN))
                moveRight(VERT_LEFT);
        } else if (angle >= 67.5 && angle < 112.5f)
            moveUp(VERT);
        else if (angle >= 112.5f && angle < 157.5f) {
            if (angle < 135) {
                if (!moveUp(HORIZ_UP))
                    moveLeft(HORIZ_UP);
            } else if (!moveLeft(HORIZ_UP))
                moveUp(HORIZ_UP);
        } else if (angle >= 157.5f && angle < 202.5)
            moveLeft(VERT);
        else if (angle >= 202.5f && angle < 247.5f) {
            if (angle < 225) {
                if (!moveLeft(HORIZ_DOWN))
                    moveDown(HORIZ_UP);
            } else if (!moveDown(HORIZ_UP))
                moveLeft(HORIZ_DOWN);
        } else if (angle >= 247.5f && angle < 292.5f)
            moveDown(VERT);
        else if (angle >= 292.5f && angle <= 337.5f) {
            if (angle < 315) {
                if (!moveDown(HORIZ_DOWN))
                    moveRight(HORIZ_DOWN);
            } else if (!moveRight(HORIZ_DOWN))
                moveDown(HORIZ_DOWN);
        }
        // The walk animation is not set during walk-through or while the cloud is shown, since
        // both keep the idle animation.
        if (godWalkT <= 0 && !showCloud)
            charActive.setAnimation("walk", true);
        // The bounds are centred on x with their bottom edge at y, the same way reset places them.
        bounds.setPosition(pos.x - bounds.width / 2, pos.y);
        // The tile and its centre are refreshed only after the move, so the move methods compare
        // against the centre of the tile the player started the frame in.
        updateCurrentTile();
        b.broadcastPlayerLocation(index);
    }

    /**
     * Moves y toward the tile centre line by one step and clamps there so it does not overshoot,
     * returning false when already centred or when the lock forbids the needed way.
     */
    boolean centerVertically(int lockDir) {
        boolean moved = false;
        // Larger y is up (moveUp adds to y), so being above the centre means stepping down and
        // showing the front view.
        if (pos.y > tCenterY) {   //Move down
            if (lockDir != VERT_LEFT) {
                pos.y -= delta * speed;
                direction = DOWN;
                charActive = charFront;
                if (pos.y < tCenterY)
                    pos.y = tCenterY;
                moved = true;
            }
        } else if (pos.y < tCenterY) {
            if (lockDir != VERT_RIGHT) {
                pos.y += delta * speed;
                direction = UP;
                charActive = charBack;
                if (pos.y > tCenterY)
                    pos.y = tCenterY;
                moved = true;
            }
        }
        return moved;
    }

    boolean centerHorizontally(int lockDir) {
        boolean moved = false;
        // A lock of HORIZ_DOWN forbids the step to the left, and HORIZ_UP forbids the step to the
        // right.
        if (pos.x > tCenterX) {   //Move left
            if (lockDir != HORIZ_DOWN) {
                charActive = charSide;
                direction = LEFT;
                charSide.setFlipX(true);
                pos.x -= delta * speed;
                if (pos.x < tCenterX)
                    pos.x = tCenterX;
                moved = true;
            }
        } else if (pos.x < tCenterX) {
            if (lockDir != HORIZ_UP) {
                charActive = charSide;
                direction = RIGHT;
                charSide.setFlipX(false);
                pos.x += delta * speed;
                if (pos.x > tCenterX)
                    pos.x = tCenterX;
                moved = true;
            }
        }
        return moved;
    }

    boolean moveRight(int lockDir) {
        boolean moved = true;
        direction = RIGHT;
        // The next tile is checked before stepping, using the tile from the start of the frame.
        boolean emptyTile = b.tileEmpty(tileX + 1, tileY);
        pos.x += delta * speed;
        charActive = charSide;
        charSide.setFlipX(false);
        // Movement passes freely while still short of the tile centre, or past it when the next
        // tile is empty and the player is exactly on the row line; that exact float test works
        // because centring clamps y to tCenterY.
        if (pos.x < tCenterX || (emptyTile && pos.y == tCenterY))
            return true;
        // Otherwise the player stops at the centre; if the next tile is open, it is nudged onto
        // the row line so it can enter the gap, and false is returned when it cannot, so
        // moveInDirection tries the other axis.
        pos.x = tCenterX;
        if (pos.x == tCenterX && emptyTile)
            moved = centerVertically(lockDir);
        else
            moved = false;
        return moved;
    }

    boolean moveLeft(int lockDir) {
        boolean moved = true;
        direction = LEFT;
        boolean emptyTile = b.tileEmpty(tileX - 1, tileY);
        pos.x -= delta * speed;
        charActive = charSide;
        charSide.setFlipX(true);
        if (pos.x > tCenterX || (emptyTile && pos.y == tCenterY))
            return true;
        pos.x = tCenterX;
        if (pos.x == tCenterX && emptyTile)
            moved = centerVertically(lockDir);
        else
            moved = false;
        return moved;
    }

    boolean moveUp(int lockDir) {
        boolean moved = true;
        direction = UP;
        // Up is tileY + 1 because y grows upward, in the same way as moveRight checks tileX + 1.
        boolean emptyTile = b.tileEmpty(tileX, tileY + 1);
        pos.y += delta * speed;
        charActive = charBack;
        if (pos.y < tCenterY || (emptyTile && pos.x == tCenterX))
            return true;
        pos.y = tCenterY;
        if (pos.y == tCenterY && emptyTile)
            moved = centerHorizontally(lockDir);
        else
            moved = false;
        return moved;
    }

    boolean moveDown(int lockDir) {
        boolean moved = true;
        direction = DOWN;
        boolean emptyTile = b.tileEmpty(tileX, tileY - 1);
        pos.y -= delta * speed;
        charActive = charFront;
        if (pos.y > tCenterY || (emptyTile && pos.x == tCenterX))
            return true;
        pos.y = tCenterY;
        if (pos.y == tCenterY && emptyTile)
            moved = centerHorizontally(lockDir);
        else
            moved = false;
        return moved;
    }

    void setCharAnimation(String anim) {
        charSide.setAnimation(anim, true);
        charFront.setAnimation(anim, true);
        charBack.setAnimation(anim, true);
    }

    @Override
    void update(float delta) {
        this.delta = delta;
        // Only players other than b.player, and only when online, are moved toward their received
        // target here; b.player moves through moveInDirection.
        if (this != b.player && b.online)
            enemyMovement();
        comparableY = pos.y - 24;
        // While speed-boosted, or while the speed effect is shown for another player, the Spine
        // animation runs at double rate.
        charActive.update(speedT > 0 || showSpeed ? delta * 2 : delta);
        updatePowerups();
    }

    private void updatePowerups() {
        if (speedT > 0) {
            speedT -= delta;
            // When the boost ends, default speed is restored only if no slow curse is active, so
            // the cursed speed is not overwritten.
            if (speedT <= 0) {
                if (curseSpeedT <= 0) {
                    speed = SPEED_DEFAULT;
                    b.sendReliableMessage(47, index, SPEED_DEFAULT);
                }
                b.sendReliableMessage(56, index, SHOW_SPEED);
            }
        }
        if (curseSpeedT > 0) {
            curseSpeedT -= delta;
            if (curseSpeedT <= 0) {
                // The slow curse's expiry restores default speed.
                speed = SPEED_DEFAULT;
                b.sendReliableMessage(47, index, SPEED_DEFAULT);
                b.sendReliableMessage(56, index, SHOW_POISON);
            }
        }
        if (constipatedT > 0) {
            constipatedT -= delta;
            if (constipatedT <= 0)
                b.sendReliableMessage(56, index, SHOW_POISON);
        }
        if (godWalkT > 0) {
            godWalkT -= delta;
            if (godWalkT <= 0) {
                setShadowActive(true);
                b.sendReliableMessage(56, index, SHOW_CLOUD);
            }
        }
        if (immortalT > 0) {
            immortalT -= delta;
            if (immortalT <= 0)
                b.sendReliableMessage(56, index, SHOW_SHIELD);
        }
        if (invertT > 0) {
            invertT -= delta;
            if (invertT <= 0)
                b.sendReliableMessage(56, index, SHOW_POISON);
        }

        poisonT += delta;
        // The poison icon advances one frame every 0.15 s and wraps after frame 2.
        if (poisonT > .15f) {
            poisonT = 0;
            poisonF++;
            if (poisonF > 2)
                poisonF = 0;
        }
    }

    private void enemyMovement() {
        if (moving) {
            //Move towards target location from last location
            if (targetPos.dst(pos.x, pos.y) > 2 * delta * 60) {
                angle = Tools.getAngle(pos.x, pos.y, targetPos.x, targetPos.y);
                setEnemyWalkAnimation();
                // The angle from Tools.getAngle is used as degrees, through cosDeg and sinDeg.
                pos.x += MathUtils.cosDeg(angle) * delta * speed;
                pos.y += MathUtils.sinDeg(angle) * delta * speed;
                return;
            }
            moving = false;
            charActive.setAnimation("idle", true);
        }
    }

    private void setEnemyWalkAnimation() {
        // Four 90-degree quadrants; the boundary angles 45, 135 and 225 go to right, up and left.
        if (angle >= 315 || angle <= 45) {
            direction = RIGHT;
            charActive = charSide;
            charSide.setFlipX(false);
        } else if (angle > 45 && angle <= 135) {
            charActive = charBack;
            direction = UP;
        } else if (angle > 135 && angle <= 225) {
            charActive = charSide;
            charSide.setFlipX(true);
            direction = LEFT;
        } else {
            charActive = charFront;
            direction = DOWN;
        }
        charActive.setAnimation("walk", true);
    }

    @Override
    void draw() {
        if (!dead) {
            if (charActive != null) {
                charActive.setPosition(pos.x, pos.y);
                // The cloud is drawn before the character, and the shield and poison icons after
                // it, so the cloud sits underneath and the icons sit on top.
                if (godWalkT > 0 || showCloud)
                    m.drawTexture(b.cloudR, pos.x, pos.y - 4);
                charActive.draw();
                if (immortalT > 0 || showShield)
                    m.drawTexture(b.shieldR, pos.x, pos.y + 30);
                if (constipatedT > 0 || invertT > 0 || curseSpeedT > 0 || showPoison)
                    m.drawTexture(b.poisonR[poisonF], pos.x, pos.y + 32);
            }
        } else {
            // Dead players show as a ghost only in an online game that is not still searching,
            // otherwise as a tombstone.
            if (b.online && !b.multiplayerSearch)
                drawGhost();
            else
                m.drawTexture(b.tombstoneR, pos.x, pos.y);
        }
        if (name != null && this != b.player) {
            b.a.font.getData().setScale(0.3f);
            b.a.font.setColor(Color.WHITE);
            // The label sits lower over a dead player outside multiplayer, and is clamped to y 475
            // for players near the top.
            float liftY = pos.y + (dead && !b.multiplayer ? 45 : 95);
            if (liftY > 475)
                liftY = 475;
            // The name is centred in a 200 px wide box whose middle is pos.x.
            b.a.font.draw(batch, name, pos.x - 100, liftY, 200,
                    Align.center, false);
        }
    }

    private void drawGhost() {
        switch (direction) {
            case DOWN:
                m.drawTexture(b.ghostFrontR, pos.x, pos.y + 36);
                break;
            case UP:
                m.drawTexture(b.ghostBackR, pos.x, pos.y + 36);
                break;
            case LEFT:
                m.drawTexture(b.ghostSideR, pos.x, pos.y + 36, true, false, 1, 0);
                break;
            case RIGHT:
                m.drawTexture(b.ghostSideR, pos.x, pos.y + 36);
                break;
        }
    }

    void drawArrow(float delta) {
        // The arrow shows only while arrowT is positive; died sets it to 0.
        if (arrowT <= 0)
            return;
        arrowT -= delta;
        arrowDeg += 350 * delta;
        // The alpha is arrowT clamped to 0..1, so the arrow fades out over its last second, and it
        // bobs by up to 7 px.
        b.b.setColor(1, 1, 1, MathUtils.clamp(arrowT, 0, 1));
        // Players 0 and 3 spawn at the bottom (y 40), so their arrow is drawn above them; players
        // 1 and 2 spawn at the top (y 390) and get it below, drawn with different flags.
        if (index == 0 || index == 3)
            m.drawTexture(b.arrowR, pos.x,
                    pos.y + 110 + MathUtils.sinDeg(arrowDeg) * 7);
        else
            m.drawTexture(b.arrowR, pos.x, pos.y - 40 + MathUtils.sinDeg(arrowDeg) * 7,
                    false, true, 1, 0);
        // The tint is reset so that later draws on the batch are not faded.
        b.b.setColor(Color.WHITE);
    }

    public void setTargetPosition(int x, int y) {
        active = true;
        // moving makes enemyMovement glide toward this target on the next updates.
        moving = true;
        targetPos.set(x, y);
    }

    public void reset() {
        bombPower = DEFAULT_BOMB_POWER;
        pos.set(spawnLocX[index], spawnLocY[index]);
        prevPos.set(pos.x, pos.y);
        // The collision box is 22 by 12 px, its bottom edge at the feet and centred horizontally.
        bounds.setSize(22, 12);
        bounds.setPosition(pos.x - bounds.width / 2,
                pos.y);
        targetPos.set(pos.x, pos.y);
        speed = SPEED_DEFAULT;
        updateCurrentTile();
        dead = false;
        resetBuffs();
        // The Spine views are touched only once loadSpineData has run, so reset works before
        // loading.
        if (charActive != null) {
            charActive = charFront;
            setCharAnimation("idle");
            setShadowActive(true);
        }
    }

    public void activatePowerup(int type) {
        // The sound plays even when the effect is then refused.
        playPowerupSound(type);
        switch (type) {
            case PowerUp.MORE_BOMBS:
                // The bomb limit is kept on the room for the local player; a bot drops one bomb at a time.
                if (this == b.player) b.bombLimit++;
                break;
            case PowerUp.FIREPOWER:
                bombPower++;
                break;
            case PowerUp.UP_SPEED:
                // A speed boost is ignored while slowed.
                if (curseSpeedT > 0)
                    return;
                speed = SPEED_BOOST;
                speedT = 6;
                b.sendReliableMessage(47, index, SPEED_BOOST);
                b.sendReliableMessage(55, index, SHOW_SPEED);
                break;
            case PowerUp.WALK_THROUGH:
                godWalkT = 12;
                setCharAnimation("idle");
                setShadowActive(false);
                b.sendReliableMessage(55, index, SHOW_CLOUD);
                break;
            case PowerUp.SHIELD:
                // A shield clears all three curses and restores default speed; while it lasts, the
                // curse cases below return without effect.
                immortalT = 8;
                constipatedT = 0;
                invertT = 0;
                curseSpeedT = 0;
                speed = SPEED_DEFAULT;
                b.sendReliableMessage(47, index, SPEED_DEFAULT);
                b.sendReliableMessage(55, index, SHOW_SHIELD);
                break;
            // curses from here on out
            case PowerUp.CURSE_SLOW:
                if (immortalT > 0)
                    return;
                speed = SPEED_CURSED;
                curseSpeedT = 6;
                b.sendReliableMessage(47, index, SPEED_CURSED);
                b.sendReliableMessage(55, index, SHOW_POISON);
                break;
            case PowerUp.CURSE_CONSTIPATED:
                if (immortalT > 0)
                    return;
                constipatedT = 5;
                b.sendReliableMessage(55, index, SHOW_POISON);
                break;
            case PowerUp.CURSE_INVERT:
                if (immortalT > 0)
                    return;
                invertT = 8;
                b.sendReliableMessage(55, index, SHOW_POISON);
                break;
        }
    }

    private void playPowerupSound(int type) {
        // Curses get a separate sound, and only the room's own player hears either sound.
        final int[] CURSES = new int[]{PowerUp.CURSE_SLOW, PowerUp.CURSE_INVERT, PowerUp.CURSE_CONSTIPATED};
        if (this == b.player) {
            if (Tools.arrayContainsValue(CURSES, type))
                m.g.playSound(b.curseS);
            else
                m.g.playSound(b.powerupS);
        }
    }

    public void setVisualBuff(int type, boolean active) {
        switch (type) {
            case SHOW_SPEED:
                showSpeed = active;
                break;
            case SHOW_POISON:
                showPoison = active;
                break;
            case SHOW_CLOUD:
                showCloud = active;
                if (active) {
                    setCharAnimation("idle");
                    setShadowActive(false);
                } else {
                    setShadowActive(true);
                }
                break;
            case SHOW_SHIELD:
                // Turning the shield on hides the poison icon, in the same way as SHIELD clears
                // the curses.
                if (active)
                    showPoison = false;
                showShield = active;
                break;
        }
    }

    public void died() {
        // The buff flags and timers are cleared so that no effect icon is drawn over the tombstone
        // or ghost.
        resetBuffs();
        arrowT = 0;
        dead = true;
        if (this == b.player)
            m.g.playSound(b.deathS);
    }

    private void resetBuffs() {
        showSpeed = false;
        showCloud = false;
        showShield = false;
        showPoison = false;
        constipatedT = 0;
        curseSpeedT = 0;
        invertT = 0;
        godWalkT = 0;
        immortalT = 0;
        speedT = 0;
    }

    public void setSkin(int skinIndex) {
        // The skin name uses the same "character" + number form that loadSpineData uses with the
        // player index.
        charSide.setSkin("character" + skinIndex);
        charFront.setSkin("character" + skinIndex);
        charBack.setSkin("character" + skinIndex);
    }

    public void setBotName(int botIndex) {
        // botIndex must be 0..3, the size of botNames.
        name = botNames[botIndex];
    }
}
