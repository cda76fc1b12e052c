/*
 * Runs the bear's home screen, a strip of three rooms (kitchen, bathroom, bedroom) that the player
 * moves between by tapping room buttons or flinging sideways. A 3x4 interior table holds the
 * chosen wall, floor, left and right item of each room, is saved to preferences and picks which
 * textures are loaded. A room change first loads the target room's textures into the "new"
 * regions, then tweens a shared offset so both rooms slide across the screen. When the tween
 * completes, the old textures are disposed and the new ones become current. Shop previews write
 * into the same table through the setter methods and can roll back to a saved original item.
 */
package com.fenlavex.bear;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.fenlavex.utils.BaseClass;
import com.fenlavex.utils.Gift;
import com.fenlavex.utils.Tools;
import com.fenlavex.utils.Tweenable;
import com.fenlavex.utils.shop.Prices;

/**
 * Coordinates the three room objects. It forwards update, draw and tap calls only to the current
 * room, plus the incoming room during a transition.
 */
public class MainRoom extends BaseClass {

    /**
     * WALL, FLOOR, LEFT and RIGHT index the second dimension of interior. KITCHEN, BATHROOM and
     * BEDROOM index the first dimension and double as the room order used for slide direction.
     */
    public static final int WALL = 0;
    public static final int FLOOR = 1;
    public static final int KITCHEN = 0;
    public static final int BATHROOM = 1;
    public static final int BEDROOM = 2;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    public static final int KITCHEN_ASSETS = Prices.KITCHEN_FLOOR.length;
    public static final int BATHROOM_ASSETS = Prices.BATHROOM_FLOOR.length;
    public static final int BEDROOM_ASSETS = Prices.BEDROOM_FLOOR.length;
    public static final int[] ROOM_ASSETS = {KITCHEN_ASSETS, BATHROOM_ASSETS, BEDROOM_ASSETS};
    /**
     * Gift cooldown in seconds: 12 * 3600 = 43200, compared against giftT, which is also counted
     * in seconds.
     */
    final static float GIFT_CD = 12 * 3600;
    static final String savePrep = "mainroom_";
    /**
     * Region sizes for each item, indexed by the item number stored in interior. An item number
     * beyond a table's length would throw when that item's texture is loaded.
     */
    static final int BEDROOM_LEFT_WIDTH[] = {81, 185, 70, 98, 130, 186, 187, 145}, BEDROOM_LEFT_HEIGHT[] = {256, 281, 192, 220, 213, 255, 252, 285};
    static final int BEDROOM_RIGHT_WIDTH[] = {366, 366, 366, 366, 370, 366, 370, 366}, BEDROOM_RIGHT_HEIGHT[] = {157, 157, 157, 157, 143, 157, 143, 157};
    static final int BATHROOM_RIGHT_WIDTH[] = {254, 178, 188, 175, 127, 168, 180, 197, 168}, BATHROOM_RIGHT_HEIGHT[] = {188, 161, 295, 190, 185, 189, 250, 167, 172};
    static final int KITCHEN_LEFT_WIDTH[] = {268, 208, 252, 226, 239, 239, 232, 248, 239}, KITCHEN_LEFT_HEIGHT[] = {359, 320, 323, 294, 305, 305, 231, 346, 305};
    /**
     * Passed to the setters to mean "reload from the stored item", and to disposeOld to mean
     * "every room".
     */
    static final int UNCHANGED = -1;
    /**
     * The item that was equipped in one category of the current room before a shop preview
     * started; restoreOriginal writes it back.
     */
    int original;
    /**
     * interior[room][category] holds item numbers. For example, interior[2][1] is the bedroom
     * floor, saved under the key "interior21".
     */
    public int[][] interior = {new int[4], new int[4], new int[4]};
    public Bathroom bathroom;
    public Kitchen kitchen;
    public Bedroom bedroom;
    /**
     * True from the start of a transition until its tween completes. While true, further room
     * changes are refused and the incoming room is drawn too.
     */
    public boolean changingRoom;
    /**
     * room is the room shown and updated; newRoom is the transition target and is copied into room
     * only in onRoomChanged.
     */
    public int room, newRoom;
    public float giftT;
    Texture wallT, floorT;
    /**
     * wallR/floorR are drawn for the current room; newWallR/newFloorR point at the textures just
     * loaded for the target room until the transition finishes.
     */
    TextureRegion wallR, newWallR, floorR, newFloorR;
    Texture kitchenLeftT;
    TextureRegion kitchenLeftR;
    Texture bedroomLeftT, bedroomRightT, bedroomLeftOnT;
    TextureRegion bedroomLeftR, bedroomRightR, bedroomLeftOnR;
    Texture bathroomRightT, bathroomRightOnT;
    TextureRegion bathroomRightR, bathroomRightOnR;

    /**
     * Slide progress, running from 0 to -1 or +1 during a transition. The draw methods multiply it
     * by 580 pixels.
     */
    Tweenable roomTween = new Tweenable();

    /**
     * Tap areas for the three room buttons, 86x86 each, spaced 120 apart along x, in the same
     * coordinates as m.x and m.y.
     */
    Rectangle kitchenBounds = new Rectangle(20, 40, 86, 86);
    Rectangle bathroomBounds = new Rectangle(140, 40, 86, 86);
    Rectangle bedroomBounds = new Rectangle(260, 40, 86, 86);

    GestureDetector detector;
    GestureDetector.GestureAdapter gestureAdapter = new GestureDetector.GestureAdapter() {
        // Horizontal fling speed a swipe must exceed, after dividing by Tools.Sx, before it counts
        // as a room change.
        static final float FLING_THRESHOLD = 1200;

        // Forwards any tap to the current room. It returns false so the event is not marked as
        // handled.
        @Override
        public boolean tap(float x, float y, int count, int button) {
            switch (room) {
                case KITCHEN:
                    kitchen.tap();
                    break;
                case BATHROOM:
                    bathroom.tap();
                    break;
                case BEDROOM:
                    bedroom.tap();
                    break;
            }
            return false;
        }

        @Override
        public boolean fling(float velocityX, float velocityY, int button) {
            // Dividing by the screen scale makes the threshold independent of resolution.
            velocityX /= Tools.Sx;
            // A leftward fling (negative velocity) goes to the next room index. For example,
            // kitchen 0 goes to bathroom 1, and bedroom stays clamped at 2, which changeRoom then
            // ignores as the same room.
            if (velocityX < -FLING_THRESHOLD) {
                int destination = room + 1;
                if (destination > BEDROOM) destination = BEDROOM;
                changeRoom(destination, true);
            } else if (velocityX > FLING_THRESHOLD) {
                int destination = room - 1;
                if (destination < KITCHEN) destination = KITCHEN;
                changeRoom(destination, true);
            }

            return false;
        }
    };

    Gift gift;

    /**
     * The rooms and gift are created before loadData, because loadData calls into kitchen and
     * bathroom.
     */
    MainRoom(final Game game) {
        super(game);
        kitchen = new Kitchen(game);
        bathroom = new Bathroom(game);
        bedroom = new Bedroom(game);
        detector = new GestureDetector(gestureAdapter);
        gift = new Gift(game);
        loadData();

        // During the introduction, no textures are loaded and input is not taken here. Otherwise
        // the kitchen is loaded as the starting room; room defaults to 0, which is KITCHEN.
        if (!m.introduction) {
            loadTextures(KITCHEN);
            setInputProcessor();
        }
    }

    /**
     * Advances the timers that must keep running whatever room is shown. Unlike elapseTime, it
     * does not activate the gift here.
     */
    public void updateAlways(float delta) {
        bathroom.poopT += delta;
        giftT += delta;
        bathroom.updateAlways(delta);
    }

    /**
     * Applies offline time in one step. For example, 720 minutes adds 43200 seconds, enough on its
     * own to reach GIFT_CD from zero.
     */
    public void elapseTime(int minutes) {
        giftT += minutes * 60;
        bathroom.poopT += minutes * 60;
        // The timer resets only when a gift is activated, so if a gift is still active the time
        // keeps piling up.
        if (giftT >= GIFT_CD && !gift.active) {      //Check gift
            giftT = 0;
            gift.activate();
        }
    }

    /**
     * libGDX preferences return 0 for missing keys, so a first run starts with item 0 everywhere
     * and giftT at 0.
     */
    private void loadData() {
        giftT = prefs.getFloat(savePrep + "giftT");

        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 4; j++)
                interior[i][j] = prefs.getInteger("interior" + i + j);

        kitchen.loadData();
        bathroom.loadData();
    }

    /**
     * Writes the same keys loadData reads, then lets the gift and rooms save their own state.
     */
    public void saveData() {
        prefs.putFloat(savePrep + "giftT", giftT);

        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 4; j++)
                prefs.putInteger("interior" + i + j, interior[i][j]);

        gift.saveData();
        kitchen.saveData();
        bathroom.saveData();
    }

    /**
     * Copies this frame's touch state from m into the fields inherited from BaseClass, which
     * checkForRoomChange reads.
     */
    void update(float delta) {
        this.delta = delta;
        x = this.m.x;
        y = this.m.y;
        justTouched = this.m.justTouched;
        isTouched = this.m.isTouched;

        // Nothing in the room advances while the room shop is open or the menu's app window tween
        // is above zero, so taps there cannot change rooms.
        if (!g.mainRoomShop.active && !(g.menu.appWindowTween.getValue() > 0)) {
            gift.update(delta);
            switch (room) {
                case KITCHEN:
                    kitchen.update(delta);
                    break;
                case BATHROOM:
                    bathroom.update(delta);
                    break;
                case BEDROOM:
                    bedroom.update(delta);
                    break;
            }
            checkForRoomChange();
        }
    }

    /**
     * Only a fresh touch counts, so holding a finger on a button does not retrigger. The first
     * matching rectangle wins.
     */
    private void checkForRoomChange() {
        if (justTouched) {
            if (kitchenBounds.contains(x, y))
                changeRoom(KITCHEN, false);
            else if (bathroomBounds.contains(x, y))
                changeRoom(BATHROOM, false);
            else if (bedroomBounds.contains(x, y))
                changeRoom(BEDROOM, false);
        }
    }

    /**
     * Starts a transition and returns whether it began. It refuses when the target is the current
     * room, when a transition is already running, or while the washer or fridge is active.
     */
    private boolean changeRoom(int room, boolean fling) {
        if (this.room != room && !changingRoom && !bathroom.washerActive() && !kitchen.fridgeActive()) {
            // The button sound plays for taps only; flings are silent here.
            if (!fling)
                g.playSound(a.menuButton1S);
            // The flag is set before any loading, so reentrant calls during this frame are
            // rejected.
            changingRoom = true;
            if (this.room == BEDROOM)
                bedroom.onLeaveRoom();

            if (this.room == BATHROOM)
                bathroom.onLeaveRoom();

            // Loading the target textures now fills newWallR and newFloorR, plus that room's item
            // textures, before the slide begins drawing them.
            g.menu.forceCloseMenu();
            newRoom = room;
            loadTextures(room);
            // Entering or leaving the bedroom plays a jump animation with a random mouth variant
            // and a random jump sound; moves between the other two rooms use a looping walk.
            if (room == BEDROOM) {
                g.bear.setAnimation(MathUtils.randomBoolean() ? "jump_mouth3" : "jump_mouth0", false);
                g.playSound(a.jumpS[MathUtils.random(a.jumpS.length - 1)]);
            } else if (this.room == BEDROOM) {
                g.bear.setAnimation(MathUtils.randomBoolean() ? "jump_mouth2" : "jump_mouth1", false);
                g.mainRoom.bedroom.leaving();
                g.playSound(a.jumpS[MathUtils.random(a.jumpS.length - 1)]);
            } else {
                g.bear.setAnimation("walk", true);
                g.playSound(a.changeRoomS);
            }

            // The target is -1 when moving to a higher index and +1 otherwise. For example,
            // kitchen to bathroom slides the old room from x 0 to -580 while the new room, drawn
            // at tween + 580, slides from 580 to 0.
            Tween.to(roomTween, 0, 1).target((room > this.room) ? -1 : 1).setCallback(new TweenCallback() {
                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    if (type == TweenCallback.COMPLETE) {
                        onRoomChanged();
                    }
                }
            }).start(m.tweenManager);
            return true;
        } else
            return false;
    }

    /**
     * Runs from the tween's completion callback. Disposing through wallR and floorR frees the old
     * room's textures, because loadTextures has already pointed wallT and floorT at the new ones.
     */
    private void onRoomChanged() {
        changingRoom = false;
        if (wallR != null) wallR.getTexture().dispose();
        wallR = newWallR;
        g.bear.setShadowAlpha(1);
        if (floorR != null) floorR.getTexture().dispose();
        floorR = newFloorR;
        // Resetting the offset keeps the now-current room drawn at x 0.
        roomTween.setValue(0);
        g.bear.setIdle();
        // disposeOld is given the room being left, since room has not yet been switched to
        // newRoom.
        disposeOld(room);
        room = newRoom;
        if (room == BEDROOM)
            bedroom.landed();
    }

    /**
     * Draws the current room at the slide offset, and during a transition also the incoming room
     * one 580-pixel room width away, on the side it is coming from.
     */
    public void draw() {
        int roomWidth = 580;
        float tween = roomTween.getValue() * roomWidth;
        switch (room) {
            case KITCHEN:
                kitchen.draw(tween, wallR, floorR, kitchenLeftR, interior[KITCHEN][RIGHT]);
                break;
            case BATHROOM:
                bathroom.draw(tween, wallR, floorR, interior[BATHROOM][LEFT], bathroomRightR, bathroomRightOnR);
                break;
            case BEDROOM:
                bedroom.draw(tween, wallR, floorR, bedroomLeftR, bedroomLeftOnR);
                break;
        }

        if (changingRoom) {
            // A higher index means the new room lies to the right, so it starts at +580 and the
            // wall piece between rooms sits at tween + 480; otherwise these are -580 and tween -
            // 100.
            boolean movingRight;
            if (newRoom > room)
                movingRight = true;
            else
                movingRight = false;
            switch (newRoom) {
                case KITCHEN:
                    kitchen.draw(tween + (movingRight ? roomWidth : -roomWidth), newWallR, newFloorR, kitchenLeftR, interior[KITCHEN][RIGHT]);
                    break;
                case BATHROOM:
                    bathroom.draw(tween + (movingRight ? roomWidth : -roomWidth), newWallR, newFloorR, interior[BATHROOM][LEFT], bathroomRightR, bathroomRightOnR);
                    break;
                case BEDROOM:
                    bedroom.draw(tween + (movingRight ? roomWidth : -roomWidth), newWallR, newFloorR, bedroomLeftR, bedroomLeftOnR);
                    break;
            }
            // The back of the dividing wall is drawn after both rooms, so it covers the seam
            // between them.
            b.draw(a.wallBkR, tween + (movingRight ? 480 : -100), 0);
        }
    }

    /**
     * Draws the front of the dividing wall only during a transition, at the same offset as the
     * back piece in draw.
     */
    public void drawFrontWall() {
        float tween = roomTween.getValue() * 580;
        if (changingRoom) {
            boolean movingRight;
            if (newRoom > room)
                movingRight = true;
            else
                movingRight = false;
            b.draw(a.wallFrontR, tween + (movingRight ? 480 : -100), 0);
        }
    }

    /**
     * Second pass for items layered over the bear, using the same offsets as draw. The bedroom's
     * right item is drawn in this pass.
     */
    void drawInFront() {
        int roomWidth = 580;
        float tween = roomTween.getValue() * roomWidth;
        switch (room) {
            case KITCHEN:
                kitchen.drawInFront(tween);
                break;
            case BATHROOM:
                bathroom.drawInFront(tween);
                break;
            case BEDROOM:
                bedroom.drawInFront(tween, bedroomRightR);
                break;
        }

        if (changingRoom) {
            boolean movingRight;
            if (newRoom > room)
                movingRight = true;
            else
                movingRight = false;
            switch (newRoom) {
                case KITCHEN:
                    kitchen.drawInFront(tween + (movingRight ? roomWidth : -roomWidth));
                    break;
                case BATHROOM:
                    bathroom.drawInFront(tween + (movingRight ? roomWidth : -roomWidth));
                    break;
                case BEDROOM:
                    bedroom.drawInFront(tween + (movingRight ? roomWidth : -roomWidth), bedroomRightR);
                    break;
            }
        }
        // The front wall is drawn last, so it sits over both rooms' front layers.
        drawFrontWall();
    }

    /**
     * Frees every room's item textures and the current wall and floor. Nulling the regions makes
     * the next loadTextures, as called from activate, install its regions as current straight
     * away.
     */
    public void disposeAll() {
        disposeOld(UNCHANGED);
        wallT.dispose();
        floorT.dispose();
        floorR = null;
        wallR = null;
        kitchenLeftR = null;
        bedroomRightR = null;
        bathroomRightR = null;
    }

    /**
     * Disposes the item textures of one room, or of all rooms with UNCHANGED. The kitchen has only
     * a left texture and the bathroom only right ones.
     */
    public void disposeOld(int room) {
        if (kitchenLeftT != null && (room == UNCHANGED || room == KITCHEN)) kitchenLeftT.dispose();
        if (bedroomRightT != null && (room == UNCHANGED || room == BEDROOM)) bedroomRightT.dispose();
        if (bedroomLeftT != null && (room == UNCHANGED || room == BEDROOM)) bedroomLeftT.dispose();
        if (bedroomLeftOnT != null && (room == UNCHANGED || room == BEDROOM)) bedroomLeftOnT.dispose();
        if (bathroomRightT != null && (room == UNCHANGED || room == BATHROOM)) bathroomRightT.dispose();
        if (bathroomRightOnT != null && (room == UNCHANGED || room == BATHROOM)) bathroomRightOnT.dispose();
    }

    /**
     * Always replaces wallT and floorT, and fills only the "new" regions unless no current region
     * exists yet, as on first load or after disposeAll.
     */
    public void loadTextures(int room) {
        switch (room) {
            case KITCHEN:
                floorT = new Texture("main_room/kitchen_floor/floor" + interior[KITCHEN][FLOOR] + ".png");
                newFloorR = new TextureRegion(floorT, 480, 380);
                wallT = new Texture("main_room/kitchen_wall/wall" + interior[KITCHEN][WALL] + ".png");
                newWallR = new TextureRegion(wallT, 480, 420);
                loadKitchenLeft();
                break;
            case BATHROOM:
                floorT = new Texture("main_room/bathroom_floor/floor" + interior[BATHROOM][FLOOR] + ".png");
                newFloorR = new TextureRegion(floorT, 1, 0, 480, 466);
                wallT = new Texture("main_room/bathroom_wall/wall" + interior[BATHROOM][WALL] + ".png");
                newWallR = new TextureRegion(wallT, 480, 400);
                loadBathroomRight();
                break;
            case BEDROOM:
                floorT = new Texture("main_room/bedroom_floor/floor" + interior[BEDROOM][FLOOR] + ".png");
                newFloorR = new TextureRegion(floorT, 480, 380);
                wallT = new Texture("main_room/bedroom_wall/wall" + interior[BEDROOM][WALL] + ".png");
                newWallR = new TextureRegion(wallT, 480, 420);
                loadBedroomLeft();
                loadBedroomRight();
                break;
        }

        // Without this, the first room shown would have no wall or floor to draw, because
        // onRoomChanged never runs for it.
        if (floorR == null) floorR = newFloorR;
        if (wallR == null) wallR = newWallR;
    }

    /**
     * The washer has an idle and an "on" texture of the same size, both chosen by the bathroom's
     * RIGHT item.
     */
    private void loadBathroomRight() {
        if (bathroomRightT != null) bathroomRightT.dispose();
        if (bathroomRightOnT != null) bathroomRightOnT.dispose();
        bathroomRightT = new Texture("main_room/bathroom_right/washer" + interior[BATHROOM][RIGHT] + ".png");
        bathroomRightR = new TextureRegion(bathroomRightT, BATHROOM_RIGHT_WIDTH[interior[BATHROOM][RIGHT]], BATHROOM_RIGHT_HEIGHT[interior[BATHROOM][RIGHT]]);
        bathroomRightOnT = new Texture("main_room/bathroom_right/washerOn" + interior[BATHROOM][RIGHT] + ".png");
        bathroomRightOnR = new TextureRegion(bathroomRightOnT, BATHROOM_RIGHT_WIDTH[interior[BATHROOM][RIGHT]], BATHROOM_RIGHT_HEIGHT[interior[BATHROOM][RIGHT]]);
    }

    /**
     * Replaces the kitchen's left item texture with the one for the stored item number, disposing
     * the previous one first.
     */
    private void loadKitchenLeft() {
        if (kitchenLeftT != null) kitchenLeftT.dispose();
        kitchenLeftT = new Texture("main_room/kitchen_left/left" + interior[KITCHEN][LEFT] + ".png");
        kitchenLeftR = new TextureRegion(kitchenLeftT, KITCHEN_LEFT_WIDTH[interior[KITCHEN][LEFT]], KITCHEN_LEFT_HEIGHT[interior[KITCHEN][LEFT]]);
    }

    /**
     * Only the right item texture is loaded for the bedroom's right slot; drawInFront uses it.
     */
    private void loadBedroomRight() {
        if (bedroomRightT != null) bedroomRightT.dispose();
        bedroomRightT = new Texture("main_room/bedroom_right/right" + interior[BEDROOM][RIGHT] + ".png");
        bedroomRightR = new TextureRegion(bedroomRightT, BEDROOM_RIGHT_WIDTH[interior[BEDROOM][RIGHT]], BEDROOM_RIGHT_HEIGHT[interior[BEDROOM][RIGHT]]);
    }

    /**
     * Like the washer, the bedroom's left item has a normal and an "On" variant that share one
     * size.
     */
    private void loadBedroomLeft() {
        if (bedroomLeftT != null) bedroomLeftT.dispose();
        if (bedroomLeftOnT != null) bedroomLeftOnT.dispose();
        bedroomLeftT = new Texture("main_room/bedroom_left/left" + interior[BEDROOM][LEFT] + ".png");
        bedroomLeftR = new TextureRegion(bedroomLeftT, BEDROOM_LEFT_WIDTH[interior[BEDROOM][LEFT]], BEDROOM_LEFT_HEIGHT[interior[BEDROOM][LEFT]]);
        bedroomLeftOnT = new Texture("main_room/bedroom_left/leftOn" + interior[BEDROOM][LEFT] + ".png");
        bedroomLeftOnR = new TextureRegion(bedroomLeftOnT, BEDROOM_LEFT_WIDTH[interior[BEDROOM][LEFT]], BEDROOM_LEFT_HEIGHT[interior[BEDROOM][LEFT]]);
    }

    /**
     * When the menu's app window is open, input goes to that window instead of the gesture
     * detector.
     */
    public void setInputProcessor() {
        if (g.menu != null && g.menu.appWindowOpen)
            g.menu.setAppWindowInput();
        else
            Gdx.input.setInputProcessor(detector);
    }

    /**
     * Remembers the equipped item of one category in the current room, so restoreOriginal can roll
     * back a preview.
     */
    public void saveCurrentItem(int category) {
        original = interior[room][category];
    }

    /**
     * Reloads all four categories with UNCHANGED, since each setter reloads from interior. Only
     * the category passed in actually changes.
     */
    public void restoreOriginal(int category) {
        interior[room][category] = original;
        setFloor(UNCHANGED);
        setWall(UNCHANGED);
        setLeft(UNCHANGED);
        setRight(UNCHANGED);
    }

    /**
     * Disposes the current floor texture before loading, so it must be called only when floorT is
     * the texture on screen, not during a transition.
     */
    public void setFloor(int floor) {
        if (floorT != null) floorT.dispose();
        switch (room) {
            case KITCHEN:
                if (floor != UNCHANGED)
                    interior[KITCHEN][FLOOR] = floor;
                floorT = new Texture("main_room/kitchen_floor/floor" + interior[KITCHEN][FLOOR] + ".png");
                floorR = new TextureRegion(floorT, 480, 380);
                break;
            case BATHROOM:
                if (floor != UNCHANGED)
                    interior[BATHROOM][FLOOR] = floor;
                floorT = new Texture("main_room/bathroom_floor/floor" + interior[BATHROOM][FLOOR] + ".png");
                floorR = new TextureRegion(floorT, 1, 0, 480, 466);
                break;
            case BEDROOM:
                if (floor != UNCHANGED)
                    interior[BEDROOM][FLOOR] = floor;
                floorT = new Texture("main_room/bedroom_floor/floor" + interior[BEDROOM][FLOOR] + ".png");
                floorR = new TextureRegion(floorT, 480, 380);
                break;
        }
    }

    /**
     * Same pattern as setFloor, for the wall texture and region.
     */
    public void setWall(int wall) {
        if (wallT != null) wallT.dispose();
        switch (room) {
            case KITCHEN:
                if (wall != UNCHANGED)
                    interior[KITCHEN][WALL] = wall;
                wallT = new Texture("main_room/kitchen_wall/wall" + interior[KITCHEN][WALL] + ".png");
                wallR = new TextureRegion(wallT, 480, 420);
                break;
            case BATHROOM:
                if (wall != UNCHANGED)
                    interior[BATHROOM][WALL] = wall;
                wallT = new Texture("main_room/bathroom_wall/wall" + interior[BATHROOM][WALL] + ".png");
                wallR = new TextureRegion(wallT, 480, 400);
                break;
            case BEDROOM:
                if (wall != UNCHANGED)
                    interior[BEDROOM][WALL] = wall;
                wallT = new Texture("main_room/bedroom_wall/wall" + interior[BEDROOM][WALL] + ".png");
                wallR = new TextureRegion(wallT, 480, 420);
                break;
        }
    }

    /**
     * The bathroom's LEFT item has no texture here; draw passes its item number straight to the
     * bathroom.
     */
    public void setLeft(int left) {
        switch (room) {
            case KITCHEN:
                if (left != UNCHANGED)
                    interior[KITCHEN][LEFT] = left;
                loadKitchenLeft();
                break;
            case BATHROOM:
                if (left != UNCHANGED)
                    interior[BATHROOM][LEFT] = left;
                break;
            case BEDROOM:
                if (left != UNCHANGED)
                    interior[BEDROOM][LEFT] = left;
                loadBedroomLeft();
                break;
        }
    }

    /**
     * The kitchen's RIGHT item is likewise only stored and handed to the kitchen's draw as a
     * number.
     */
    public void setRight(int right) {
        switch (room) {
            case KITCHEN:
                if (right != UNCHANGED)
                    interior[KITCHEN][RIGHT] = right;
                break;
            case BATHROOM:
                if (right != UNCHANGED)
                    interior[BATHROOM][RIGHT] = right;
                loadBathroomRight();
                break;
            case BEDROOM:
                if (right != UNCHANGED)
                    interior[BEDROOM][RIGHT] = right;
                loadBedroomRight();
                break;
        }
    }

    /**
     * Restores room state and input when this screen becomes active again, then reloads the
     * current room's textures.
     */
    public void activate() {
        kitchen.fixFoodOrigin();
        bedroom.fixSleeping();
        setInputProcessor();
        loadTextures(room);
    }

    /**
     * Like saveCurrentItem, but also moves the shop's selection to the equipped item.
     */
    public void setOriginal(int category) {
        original = interior[room][category];
        g.mainRoomShop.currentIndex = g.mainRoomShop.getOrderFromItem(original);
    }

    /**
     * Compares against original, so during a preview the equipped item is still the one from
     * before the preview.
     */
    public boolean isItemEquipped(int item) {
        return original == item;
    }
}
