/*
 * Runs a sticker-album screen: four swipeable pages, each holding a 3x3 grid of card slots, with
 * new cards opened from a Spine pack animation and dragged onto their slot. update copies the
 * touch state and polls asset loading until it is done, then handles swiping, dragging, the draw
 * and buy button, and exit; draw renders every page shifted by menuPos. Tapping the draw button
 * plays "idle" on spine, a rightward pan over the pack plays "break", and the spine "done" event
 * picks a random unobtained card and activates dragable. Dropping it on its own slot of the
 * current page marks it obtained. Progress is kept in prefs under "cards_" keys by saveData and
 * loadData.
 */
package com.fenlavex.rooms;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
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

public class Cards extends AppHandler {

    static final float[] CLR_RARE = { 193, 169, 230 }, CLR_EPIC = { 248, 223, 10 };
    /**
     * THEMES is the page count, RARE and EPIC are the codes checkQuality accepts, and NO_CARD
     * marks that no card is waiting to be placed.
     */
    static final int THEMES = 4, RARE = 0, EPIC = 1, NO_CARD = -1;
    protected static final String folder = "cards";
    SpineObject spine, spinePlace;
    Texture backgroundT;
    TextureRegion[] backgroundR = new TextureRegion[THEMES];
    TextureAtlas atlas, animationA, placeAnimationA;
    SkeletonData animationD, placeAnimationD;
    TextureRegion cardsCollectedR, buyCardR, pickCardR, promptCardR, pageDotR, outlineR;
    /**
     * Card index is page * 9 + slot, so the 36 entries cover four pages; cardObtained runs
     * parallel to this array.
     */
    TextureRegion[] cardR = new TextureRegion[THEMES * 9];
    public int cardsAvailable;
    /**
     * menuPos is the horizontal scroll offset: page i is centred when menuPos equals -520 * i.
     */
    float cardDeg, flingVel, menuPos, delta;
    float x, y;
    int cardsCollected, page;
    boolean isTouched, justTouched;
    AssetManager manager = new AssetManager();
    Circle exitCirc = new Circle(432, 660, 40);
    boolean[] cardObtained = new boolean[cardR.length];
    int cardBeingPlaced = NO_CARD;
    /**
     * takeCardRect is the draw or buy button in the bottom-left corner; cardRect is the area where
     * the waiting card rests before it is dragged.
     */
    Rectangle takeCardRect = new Rectangle(0, 0, 107, 119);
    Rectangle cardRect = new Rectangle(355, 0, 125, 126);
    /**
     * Slot rectangles for a single page only; the slots never scroll, so the drop check adds page
     * * 9 to match a card index.
     */
    Rectangle[] placeCardRect = new Rectangle[9];
    ShapeRenderer debug;
    GestureDetector detector;
    Tweenable promptTween;
    DragableObject dragable;
    String savePrep = "cards_";

    DragableListener dragableListener = new DragableListener() {

        @Override
        public void releasedObject(float x, float y) {
            // A drop counts only on the slot whose index on the snapped page equals the waiting
            // card, e.g. card 13 must land on slot 4 while page is 1; a drop anywhere else leaves
            // the card waiting.
            for (int i = 0; i < 9; i++) { // check if sticker was attempted to be placed
                if (placeCardRect[i].contains(x, y)) {
                    if (page * 9 + i == cardBeingPlaced) {
                        cardObtained[cardBeingPlaced] = true;
                        dragable.setActive(false);
                        spinePlace.clearAnimations();
                        g.stats.addExperience(50);
                        // Centres the placement animation on the slot that was hit.
                        spinePlace.setPosition(placeCardRect[i].x + placeCardRect[i].width / 2, placeCardRect[i].y + placeCardRect[i].height / 2);
                        if (checkQuality(RARE, cardBeingPlaced)) {
                            spinePlace.setAnimation("rare", false);
                            g.playSound(a.stickers_rareS, 1);
                        } else if (checkQuality(EPIC, cardBeingPlaced)) {
                            spinePlace.setAnimation("epic", false);
                            g.playSound(a.stickers_epicS, 1);
                        } else {
                            spinePlace.setAnimation("normal", false);
                            g.playSound(a.stickers_normalS, 1);
                        }
                        // The waiting card is cleared before the count is refreshed, and break
                        // stops the scan once a slot is matched.
                        cardBeingPlaced = NO_CARD;
                        getCardsCollected();
                        break;
                    }
                }
            }
        }

    };

    SpineListener spineListener = new SpineListener() {

        @Override
        public void onEvent(String event) {
            if (event.equals("done")) {
                // The loop ends only once it lands on an entry that is still false, so at least
                // one card must remain unobtained.
                cardBeingPlaced = MathUtils.random(cardR.length - 1);
                while (cardObtained[cardBeingPlaced]) {
                    cardBeingPlaced = MathUtils.random(cardR.length - 1);
                }
                dragable.reset();
                // The card to place appears where the pack animation played, at the same 240, 400.
                dragable.setPosition(240, 400);
                dragable.setActive(true);
                getCardsCollected();
            }
        }

    };

    GestureDetector.GestureAdapter adapter = new GestureDetector.GestureAdapter() {

        @Override
        public boolean touchDown(float _x, float _y, int pointer, int button) {
            if (canSwipeMenu()) {
                // A new touch stops any coasting, so the finger catches the moving pages.
                flingVel = 0;
            }
            return false;
        }

        @Override
        public boolean fling(float velocityX, float velocityY, int button) {
            if (canSwipeMenu()) {
                // Fling speed is turned into a per-frame step that updateSwipe adds to menuPos
                // while it stays above 3.5 in size.
                flingVel = velocityX / 35 / Tools.Sx;
            }
            return false;
        }

        @Override
        public boolean pan(float _x, float _y, float deltaX, float deltaY) {
            if (canSwipeMenu()) {
                menuPos += deltaX / Tools.Sx;
            }
            // While the pack idles, a pan that moves right by more than 20 units in one event with
            // the touch between y 293 and 505 opens it; y is the field copied in update, not the
            // pan argument.
            if (spine.isAnimationActive("idle")) {
                if (y > 293 && y < 505 && deltaX / Tools.Sx > 20) {
                    spine.setAnimation("break", false);
                    g.playSound(a.sticker_openS, 1);
                }
            }
            return false;
        }

    };

    public Cards(Game game) {
        super(game);

        // The screen runs in portrait mode.
        landscape = false;

        detector = new GestureDetector(adapter);

        dragable = new DragableObject(game, 420, 40);
        dragable.setListener(dragableListener);

        debug = new ShapeRenderer();

        promptTween = new Tweenable();

        // Slots run from the top row down, left to right: columns at x 46, 186 and 326, rows at y
        // 482, 312 and 142, each 102 by 143.
        int n = 0;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                placeCardRect[n++] = new Rectangle(46 + 140 * j, 482 - 170 * i, 102, 143);
            }
        }

        // Runs after dragable exists, since loadData reactivates it when a card was left waiting.
        loadData();

    }

    @Override
    public void update(float delta) {

        this.delta = delta;
        isTouched = g.m.isTouched;
        justTouched = g.m.justTouched;
        x = g.m.x;
        y = g.m.y;

        // While loading, nothing but the asset manager is polled, because spine and the regions
        // are created only once loading ends.
        if (loadingAssets) {
            updateAssets();
        } else {

            // cardDeg drives the bobbing of the waiting card at 340 degrees per second.
            cardDeg += 340 * delta;

            // The card cannot be dragged while the pack animation is active.
            if (!spine.active()) {
                dragable.update(delta, x, y, isTouched);
            }

            updateSwipe();

            // At rest the card bobs 5 units up and down around its origin; once it moves, cardDeg
            // resets so the bob restarts from phase 0.
            if (dragable.atOrigin()) {
                dragable.setPosition(dragable.getOrigX(), dragable.getOrigY() + MathUtils.sinDeg(cardDeg) * 5);
            } else {
                cardDeg = 0;
            }

            if (Gdx.input.isKeyPressed(Keys.BACK) && g.backInputT < 0 && !spine.active()) {
                // The half-second backInputT blocks repeated back presses.
                g.backInputT = 0.5f;
                leave();
            }

            if (justTouched && !spine.active()) {
                if (exitCirc.contains(x, y)) { // check if the exit button is pressed
                    leave();
                } else if (takeCardRect.contains(x, y) && cardBeingPlaced == NO_CARD) { // check if the draw button is pressed
                    // Free cards are used first; buying is tried only when none are left.
                    if (cardsAvailable > 0) {
                        pickUpCard();
                        cardsAvailable--;
                    } else if (cardsAvailable == 0) {
                        purchaseCard();
                    }
                } else if (dragable.atOrigin() && cardBeingPlaced != NO_CARD) {
                    if (cardRect.contains(x, y)) { // check if the placable card is touched
                        dragable.startDraging();
                    }
                }
            }

        }

    }

    private void pickUpCard() {
        spine.clearAnimations();
        spine.setAnimation("idle", true);
    }

    private void purchaseCard() {
        // A card costs 850 coins and is refused if coins are short or the album has no room left.
        if (g.coins < 850 || !canObtainMoreCards()) {
            return;
        }
        g.coins -= 850;
        pickUpCard();
    }

    public void saveData() {
        prefs.putInteger(savePrep + "cardBeingPlaced", cardBeingPlaced);
        prefs.putInteger(savePrep + "cardsAvailable", cardsAvailable);
        prefs.putInteger(savePrep + "page", page);
        for (int i = 0; i < cardObtained.length; i++) {
            prefs.putBoolean(savePrep + "cardObtained" + i, cardObtained[i]);
        }
    }

    public void loadData() {
        // If the cardBeingPlaced key is missing, no data was ever saved, so the player starts with
        // 3 free cards.
        if (!prefs.contains(savePrep + "cardBeingPlaced")) {
            cardsAvailable = 3;
            return;
        }
        cardBeingPlaced = prefs.getInteger(savePrep + "cardBeingPlaced");
        cardsAvailable = prefs.getInteger(savePrep + "cardsAvailable");
        // The view is restored already snapped to the saved page, 520 units per page.
        menuPos = prefs.getInteger(savePrep + "page") * -520;
        for (int i = 0; i < cardObtained.length; i++) {
            cardObtained[i] = prefs.getBoolean(savePrep + "cardObtained" + i);
        }

        if (cardBeingPlaced != NO_CARD) {
            dragable.setActive(true);
        }
        getCardsCollected();
    }

    boolean checkQuality(int quality, int sticker) { //check if the sticker is of the specified quality
        // Only the slot within the page counts: slots 5 to 7 are rare and slot 8 is epic, so card
        // 14 (slot 5) is rare and card 17 (slot 8) is epic.
        sticker %= 9;
        if (quality == RARE && (sticker >= 5 && sticker <= 7)) {
            return true;
        }
        if (quality == EPIC && sticker == 8) {
            return true;
        }

        return false;
    }

    private void loadAssets() {
        // Queues the four assets; updateAssets then polls the manager on each update until all
        // have loaded.
        loadingAssets = true;
        Tools.setupLoadingScreen(g.bear);
        manager.load(folder + "/items.atlas", TextureAtlas.class);
        manager.load(folder + "/backgrounds.png", Texture.class);
        manager.load(folder + "/animation/skeleton.atlas", TextureAtlas.class);
        manager.load(folder + "/placeAnimation/skeleton.atlas", TextureAtlas.class);
    }

    private void updateAssets() {
        loadingProgress = manager.getProgress();
        // manager.update returns true once every queued asset is loaded; only then are regions and
        // Spine objects built.
        if (manager.update()) {
            TextureAtlas atlas = manager.get(folder + "/items.atlas", TextureAtlas.class);
            animationA = manager.get(folder + "/animation/skeleton.atlas", TextureAtlas.class);
            placeAnimationA = manager.get(folder + "/placeAnimation/skeleton.atlas", TextureAtlas.class);
            backgroundT = manager.get(folder + "/backgrounds.png", Texture.class);
            for (int i = 0; i < THEMES; i++) {
                // backgrounds.png holds one 480 by 100 strip per theme, stacked down the texture.
                backgroundR[i] = new TextureRegion(backgroundT, 0, i * 100, 480, 100);
            }

            animationD = a.createSkeletonData(animationA, folder + "/animation", 1);
            placeAnimationD = a.createSkeletonData(placeAnimationA, folder + "/placeAnimation", 1);

            spine = new SpineObject(g, animationD);
            spine.setListener(spineListener);
            spine.setPosition(240, 400);

            spinePlace = new SpineObject(g, placeAnimationD);

            promptCardR = animationA.findRegion("card");

            buyCardR = atlas.findRegion("buyCard");
            cardsCollectedR = atlas.findRegion("cardsCollected");
            outlineR = atlas.findRegion("outline");
            pickCardR = atlas.findRegion("pickCard");
            pageDotR = atlas.findRegion("pageDot");

            for (int i = 0; i < cardR.length; i++) {
                // Card regions are looked up by the names card0 to card35.
                cardR[i] = atlas.findRegion("card" + i);
            }

            onAssetsLoaded();
            loadingAssets = false;
        }
    }

    private void onAssetsLoaded() {
        // Gestures are enabled only now, because the gesture handlers read spine, which exists
        // only after loading.
        Gdx.input.setInputProcessor(detector);
    }

    @Override
    public void load() {
        g.m.setOrientation(true);
        g.app = this;
        loadAssets();
    }

    int getCardsCollected() {
        // Recounts the obtained flags and caches the result for the counter drawn on screen.
        int c = 0;
        for (int i = 0; i < cardObtained.length; i++) {
            if (cardObtained[i]) {
                c++;
            }
        }
        cardsCollected = c;
        return c;
    }

    public boolean canObtainMoreCards() {
        cardsCollected = getCardsCollected();
        // Cards held, free and waiting must stay below the 36 slots; e.g. 30 + 5 + 1 = 36 gives
        // false.
        return (cardsCollected + cardsAvailable + (cardBeingPlaced != NO_CARD ? 1 : 0)) < cardR.length;
    }

    @Override
    public void dispose() {
        // Detaches gestures before the assets are cleared so no handler runs against freed
        // objects.
        Gdx.input.setInputProcessor(null);
        manager.clear();
        spine = null;
        spinePlace = null;
    }

    @Override
    public void leave() {
        g.appTransition.start(Game.APP_TO_MAIN);
        Gdx.input.setInputProcessor(null);
    }

    @Override
    public void draw() {

        Gdx.gl.glClearColor(0.4f, 0.4f, 0.4f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        b.begin();
        // Blending is off for the opaque backgrounds: each page is 8 strips of 100 for the full
        // 800 height, with pages 520 apart.
        b.disableBlending();

        for (int i = 0; i < THEMES; i++) { //draw the background
            for (int j = 0; j < 8; j++) {
                b.draw(backgroundR[i], i * 520 + 0 + menuPos, j * 100 + 0, 480, 100);
            }
        }

        b.enableBlending();

        for (int i = 0; i < backgroundR.length; i++) { //draw the page dots
            if (page == i) {
                // The current page's dot fades from full alpha when centred to 0.3 at 260 units
                // off; at menuPos -650 page is 1 and alpha is 0.3 + 0.7 * 0.5 = 0.65.
                b.setColor(1, 1, 1, 0.3f + 0.7f * (1 - Math.abs((i * -520 - menuPos) / 260)));
            } else {
                b.setColor(1, 1, 1, 0.3f);
            }
            // Dots sit 35 apart around x 240; the integer centring offset is 3 * 35 / 2 = 52.
            b.draw(pageDotR, MathUtils.round(240 - a.w(pageDotR) / 2 + i * 35 - (backgroundR.length - 1) * 35 / 2), 20);
            b.setColor(Color.WHITE);
        }

        // Uses the same grid layout as placeCardRect, shifted by page and menuPos; empty slots
        // show an outline with the card number.
        int n = 0;
        float numberYOffset = -98;
        for (int k = 0; k < THEMES; k++) {
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    if (cardObtained[n]) { // draw the obtained card
                        b.draw(cardR[n], 46 + 140 * j + k * 520 + menuPos, 482 - 170 * i);
                    } else {               // draw the faint card outline if not obtained.
                        b.draw(outlineR, 46 + 140 * j + k * 520 + menuPos, 482 - 170 * i);
                        drawCardNumber(n, 97 + j * 140 + k * 520 + menuPos, 558 - 170 * i + numberYOffset, false);
                    }
                    n++;
                }
            }
        }

        // The pick button shows the count of free cards; the buy button appears only when none are
        // left and there is room.
        if (cardsAvailable > 0) { //draw the pick card button
            b.draw(pickCardR, 5, 5);
            a.font.setColor(Color.WHITE);
            a.font.getData().setScale(0.45f);
            a.font.draw(b, Integer.toString(cardsAvailable), 27, 107, 100, Align.center, true);
        } else if (canObtainMoreCards()) { //draw the buy card button
            b.draw(buyCardR, 5, 5);
        }

        // The card being dragged is drawn with its small number in the corner.
        if (dragable.active()) {
            dragable.draw(cardR[cardBeingPlaced], 1, 0);
            drawCardNumber(cardBeingPlaced, dragable.getX(), dragable.getY() + 36, true);
        }

        if (spinePlace.active()) {
            spinePlace.render(delta);
        }

        m.drawTexture(cardsCollectedR, 320, 662);

        a.font.setColor(Color.WHITE);
        a.font.getData().setScale(0.55f);
        a.font.draw(b, cardsCollected + "/" + cardR.length, 88, 680, 200, Align.right, true);

        m.drawTexture(a.button_exitR, exitCirc.x, exitCirc.y);

        g.drawCoins(0, 158);

        if (spine.active()) {
            // The dark overlay follows the alpha of the animation's "card" slot, so it fades in
            // and out with the pack.
            b.setColor(1, 1, 1, 0.8f * spine.getSkel().findSlot("card").getColor().a);
            b.draw(a.blackR, 0, 0, 480, 800);
            b.setColor(1, 1, 1, 1);
            spine.render(delta);
        }

        b.end();

    }

    private void drawDebug() {
        // Fills the nine slot rectangles in translucent red over a 480 by 800 projection to show
        // the drop areas.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        debug.getProjectionMatrix().setToOrtho2D(0, 0, 480, 800);
        debug.updateMatrices();
        debug.setColor(Color.RED.r, Color.RED.g, Color.RED.b, 0.6f);
        debug.begin(ShapeRenderer.ShapeType.Filled);

        for (int i = 0; i < 9; i++) {
            debug.rect(placeCardRect[i].x, placeCardRect[i].y, placeCardRect[i].width, placeCardRect[i].height);
        }

        debug.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    void drawCardNumber(int number, float posX, float posY, boolean placingCard) {

        // Grid numbers are 1-based and centred, purple for rare and yellow for epic; the number on
        // the dragged card is smaller and right-aligned.
        if (!placingCard) {
            if (checkQuality(RARE, number)) {
                a.font.setColor(0.6156863f, 0.45490196f, 0.8509804f, 1);
            } else if (checkQuality(EPIC, number)) {
                a.font.setColor(1, 0.84313726f, 0.1882353f, 1);
            }
            a.font.getData().setScale(0.5f);
            a.font.draw(b, Integer.toString(number + 1), posX - 51, 108 + posY, 105, Align.center, true);
        } else {
            a.font.getData().setScale(0.35f);
            a.font.draw(b, Integer.toString(number + 1), posX - 67, 28 + posY, 105, Align.right, true);
        }
        // Resets the shared font colour so later text is not tinted.
        a.font.setColor(Color.WHITE);
    }

    boolean canSwipeMenu() {
        // Swiping is blocked during the pack animation and while a card is being dragged.
        return !spine.active() && !dragable.draging();
    }

    void updateSwipe() {

        // Coasting applies only above 3.5 per frame and loses 7 percent of its speed each frame.
        if (flingVel > 3.5f || flingVel < -3.5f) {
            menuPos += flingVel;
        }
        flingVel *= 0.93f;

        float eyeCandyOffset = 80;

        // Overscroll is limited to 80 units past the first page and the last page, from 80 to
        // -1640; hitting a limit stops coasting.
        if (menuPos > eyeCandyOffset) {
            menuPos = eyeCandyOffset;
            flingVel = 0;
        }

        if (menuPos < -(THEMES - 1) * 520 - eyeCandyOffset) {
            menuPos = -(THEMES - 1) * 520 - eyeCandyOffset;
            flingVel = 0;
        }

        // Finds the page whose centre is nearest; any menuPos within the clamp is under 999 from
        // some centre.
        int closestPage = -1;
        float leastDst = 999;
        for (int i = 0; i < THEMES; i++) {
            float center = i * -520;
            if (Math.abs(menuPos - center) < leastDst) {
                closestPage = i;
                leastDst = Math.abs(menuPos - center);
            }
        }

        page = closestPage;

        // Snapping runs when the finger is up, or is holding a card rather than the pages, and
        // coasting has slowed down.
        if ((!isTouched || dragable.draging()) && (flingVel >= -3.5f && flingVel <= 3.5f)) {
            float targetPos = closestPage * -520;

            if (menuPos > targetPos) {
                // Each step is delta * 60 * (0.1 + distance / 20); at 60 fps and 200 units away
                // that is 10.1, and the clamp below stops any overshoot.
                menuPos -= delta * 60 * (0.1f + Math.abs(targetPos - menuPos) / 20);
                if (menuPos < targetPos) {
                    menuPos = targetPos;
                }
            } else if (menuPos < targetPos) {
                menuPos += delta * 60 * (0.1f + Math.abs(targetPos - menuPos) / 20);
                if (menuPos > targetPos) {
                    menuPos = targetPos;
                }
            }
        }

    }

}
