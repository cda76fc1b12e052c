/*
 * Loads and holds the game's textures, atlas regions, Spine skeletons, sounds and music, and draws
 * a progress screen while they load. The constructor reads a small loading atlas at once and
 * queues everything else on an AssetManager. Each update() call draws the bar with drawLoading and
 * advances the manager. When the manager reports completion, createTextures runs once and copies
 * the assets into public fields, then chains to createSounds and createPetSounds. Every queued
 * path must be fetched back with the same string, and introduction assets, the menu window and
 * rate prompt textures, and music tracks are created outside the manager, so each has its own load
 * and release call.
 */
package com.fenlavex.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.fenlavex.bear.Main;
import com.fenlavex.bear.Menu;
import com.fenlavex.utils.shop.Prices;

/**
 * Other classes read the public fields after done becomes true; until then, region and sound
 * fields other than the loading-screen ones are still null, and the arrays hold null entries.
 */
public class Assets {
    // Static
    public static final int UNLOAD = -1, SETTINGS = 0, IAP = 1;
    /**
     * Number of stripes on the loading bar. It is a float so it compares directly in the draw
     * loop, and it is cast to int to size stripeX; ten stripes spaced 48 apart span 480 units, the
     * same distance a stripe jumps when it wraps.
     */
    static final float STRIPES = 10;
    /**
     * Queues and owns every asset loaded through load() and get() here; clearing it in dispose
     * releases them together.
     */
    AssetManager manager;
    /**
     * Supplies the sprite batch, the introduction flag and the music completion listener.
     */
    Main main;
    /**
     * Set once createTextures has run; it stops stripe motion and keeps createTextures from
     * running again.
     */
    public boolean done;

    // Loading screen
    public TextureRegion loadingBackgroundR, loadingBarR, loadingStripeR;
    /**
     * Taken from the main items atlas after loading completes, unlike the three regions above,
     * which come from the loading atlas and are ready from the constructor onward.
     */
    public TextureRegion loading_gearR, loading_shadowR, loading_barR, loading_bkR;
    /**
     * Horizontal position of each loading stripe, moved left each frame and wrapped to stay within
     * the 0..480 band.
     */
    float[] stripeX;
    /**
     * Created directly rather than through manager, so manager.clear leaves it alone;
     * disposeLoading releases it.
     */
    TextureAtlas loadingA;

    // Atlas
    TextureAtlas items, toyA, introA, eggA;

    // Regions
    public TextureRegion whiteR, expEndR, shopEquippedR, shopUnequippedR, shopLockedR, shopLockR, gameRecordR, multiplayerIconR;
    public TextureRegion roomWindowTopR, roomWindowBottomR, gameWindowBottomR, spongeR, moveRightR, moveLeftR, moveUpR, moveDownR;
    public TextureRegion miniGameProgressR, miniGameProgressBarR, bubbleR, starR, shopCoinR, shopPurchaseBkR, shopIconSparkleR;
    public TextureRegion emptySlotR, arrowLeftR, arrowRightR, statsParticleR, invitationR, statsBkR, statsShadowR, statsFrontR, statsStrokeR;
    /**
     * loadArray fills these from regions named prefix plus index, so each length sets how many
     * numbered regions are looked up, e.g. coinR reads coin0 through coin19. gameIconR follows
     * Menu's order array and the two furniture arrays follow Prices, so those lists and the atlas
     * must agree in size.
     */
    public TextureRegion[] coinR = new TextureRegion[20], flyR = new TextureRegion[2], statR = new TextureRegion[3],
            gameIconR = new TextureRegion[Menu.gameOrder.length], menuButtonR = new TextureRegion[6],
            bathroomLeftR = new TextureRegion[Prices.BATHROOM_LEFT.length], kitchenRightR = new TextureRegion[Prices.KITCHEN_RIGHT.length],
            bedroomShopR = new TextureRegion[4], bathroomShopR = new TextureRegion[4], kitchenShopR = new TextureRegion[4];
    /**
     * ratePromptR and menuWindowR are set by loadRatePrompt and loadWindowTexture, not by
     * createTextures.
     */
    public TextureRegion expBkR, coinBkR, button_restartR, cloudR, poopR, fridgeR, fridgePriceR, fridgeShelfR, menuWindowR, newR, settingsOnR, settingsOffR, ratePromptR;
    public TextureRegion bedR, showerR, waterDropR, button_shopR, button_exitR, button_returnR, blackR, introductionR;
    public TextureRegion wallBkR, wallFrontR, bucketR, plateR, expOverlayR, expBarR, sleepyR, menuCloseR, menuOpenR;
    public BitmapFont font;
    /**
     * Textures obtained from manager are owned by it; ratePromptT and menuWindowT are created with
     * new Texture and released through their own load methods.
     */
    public Texture ratePromptT, fontT, expBarT, statT, statBarT, whiteT, blackT, roomT, menuWindowT, sharePromptT;
    public TextureRegion[] roomR = new TextureRegion[Menu.roomOrder.length], pastryR = new TextureRegion[10],
            fridgeFoodR = new TextureRegion[Prices.FOOD.length];
    /**
     * These nested arrays hold references to the same array objects declared above, which are
     * already built because field initializers run in declaration order. Filling kitchenShopR with
     * loadArray therefore also fills mainRoomShopR[0], and fridgeFoodR and pastryR appear as
     * foodR[0] and foodR[1].
     */
    public TextureRegion[][] mainRoomShopR = {kitchenShopR, bathroomShopR, bedroomShopR}, foodR = {fridgeFoodR, pastryR};

    // Pet resources
    public SkeletonData dreamD, moyD, tutorialD, miniGameRewardD, giftD, micD, toyD, eggD;
    /**
     * The intro lamp regions belong to the introduction atlas and stop being usable once
     * loadIntroduction(false) disposes it; petShadowR comes from the pet skeleton atlas.
     */
    public TextureRegion introLampR, introLampOnR, petShadowR;

    // Music
    public Music music, mainMusic;
    public Sound coinS, diamondS, timberFallS, rimS, basketball_netS, changeRoomS, ouchS, levelUpS, paint_bucketS, paint_trashS, garden_plantS, garden_sprayS, garden_doorS, garden_fertilizerS, garden_lvlS, gardenWaterS;
    public Sound soap_bubblesS, stickers_epicS, stickers_rareS, stickers_normalS, evolve_fartS, evolve_impactS, evolve_stageS, moy_lvlS;
    public Sound aq_bubblesS, aq_foodS, aq_wipeS, aq_knockS, evolveS, eatS, purchaseS, sunS, moonS, roomConnectS;
    public Sound evolutionEvolveS, evolutionStartS, plate_fallS, presentS, sticker_openS, lightSwitchS, openGiftS, showerS;
    public Sound toiletS, fridgeOpenS, fridgeCloseS, knockOnGlassS, menuButton1S, menuButtonS, washingMachineS, swoshS;
    public Sound washerCompleteS, lamp_iconS;

    // Sound arrays
    public Sound[] basketS = new Sound[3], boingS = new Sound[4], levelupS = new Sound[4], evolutionS = new Sound[5], introScratchS = new Sound[3];

    // Introduction Sounds
    public Sound introHatchS, introPickNameS, introQuestionS, introSlideS, introTapEggS, introThudS, introSpawnS;

    // Pet Sounds
    public Sound glad_food_refuseS, glad_idle0S, glad_poked0S, glad_poked1S, glad_poked2S, glad_poked3S, glad_poked4S;
    public Sound glad_special0S, glad_special1_0S, glad_special1_1S, glad_special1_2S, glad_special2S, glad_special3S, glad_special4S, glad_special5S;
    public Sound neutral_food_refuseS, neutral_poked0S, neutral_poked1S, neutral_poked2S, neutral_poked3S, neutral_poked4S;
    public Sound neutral_special0S, neutral_special1S, neutral_special2S, neutral_special5S;
    public Sound sad_food_refuseS, sad_poked0S, sad_poked1S, sad_poked2S;
    public Sound sad_special0S, sad_special1S, sad_special2S, sad_special3S, sad_special4S;
    /**
     * jumpS is a three-element Sound array declared with the bracket after the name; it is filled
     * from jump0 through jump2.
     */
    public Sound sleep_idleS, jumpS[] = new Sound[3], slideS;

    /**
     * Id of the last main track chosen. Starting at 0 means the first random pick avoids track 0
     * unless a specific id is passed.
     */
    int lastMainMusicIndex = 0;
    /**
     * Candidate numbers for the music/musicN.mp3 file name chosen by setMainMusic.
     */
    int[] mainMusicIDs = {0, 25, 16};

    /**
     * Only the loading atlas is read synchronously here; everything else is queued and does not
     * exist until update has driven the manager to completion. batch is copied from main before
     * drawLoading can use it.
     */
    public Assets(Main main) {
        this.main = main;
        batch = main.b;
        manager = new AssetManager();

        // Loading Screen
        loadingA = new TextureAtlas("loading/items.atlas");
        loadingBackgroundR = loadingA.findRegion("background");
        loadingBarR = loadingA.findRegion("bar");
        loadingStripeR = loadingA.findRegion("stripe");
        stripeX = new float[(int) STRIPES];
        // Stripes start at 0, 48, 96 and so on up to 432, evenly covering the 480-unit wrap band.
        for (int i = 0; i < stripeX.length; i++) {
            stripeX[i] = i * 48f;
        }
        // Queuing only records requests; nothing is read from disk until manager.update is called.
        manager.load("font.png", Texture.class);
        manager.load("white.png", Texture.class);
        manager.load("black.png", Texture.class);
        manager.load("stats/statBar.png", Texture.class);
        manager.load("items.atlas", TextureAtlas.class);
        // Each skeleton.atlas queued here pairs with a skeleton.json that getSkeletonData reads
        // later under the same folder name.
        manager.load("pet/skeleton.atlas", TextureAtlas.class);
        manager.load("expBar.png", Texture.class);
        manager.load("tutorial/skeleton.atlas", TextureAtlas.class);
        manager.load("gift/skeleton.atlas", TextureAtlas.class);
        manager.load("mini_game_reward/skeleton.atlas", TextureAtlas.class);
        manager.load("mic/skeleton.atlas", TextureAtlas.class);
        manager.load("dream/skeleton.atlas", TextureAtlas.class);
        loadSounds();
    }

    /**
     * Every path queued here must be fetched in createSounds with the identical string and type,
     * since AssetManager looks assets up by that name.
     */
    private void loadSounds() {
        manager.load("sounds4/rim.mp3", Sound.class);
        manager.load("sounds4/basketball_net.mp3", Sound.class);
        // Loop bounds follow the array length, so resizing basketS or boingS changes both the
        // queued files and the ones fetched later.
        for (int i = 0; i < basketS.length; i++) {
            manager.load("sounds4/basket" + i + ".mp3", Sound.class);
        }
        for (int i = 0; i < boingS.length; i++) {
            manager.load("sounds4/boing" + i + ".mp3", Sound.class);
        }

        // Game sounds
        manager.load("sounds3/ouch.mp3", Sound.class);

        manager.load("sounds2/timberFall.mp3", Sound.class);
        manager.load("sounds2/changeRoom.mp3", Sound.class);

        // GUI sounds
        manager.load("sounds1/coin.mp3", Sound.class);
        manager.load("sounds1/diamond.mp3", Sound.class);

        // Room sounds
        manager.load("sounds/roomConnect.mp3", Sound.class);

        manager.load("sounds/eat.mp3", Sound.class);
        manager.load("sounds/garden_door.mp3", Sound.class);
        manager.load("sounds/soap_bubbles.mp3", Sound.class);
        manager.load("sounds/garden_plant.mp3", Sound.class);
        manager.load("sounds/garden_spray.mp3", Sound.class);
        manager.load("sounds/lamp_icon.mp3", Sound.class);
        manager.load("sounds/moy_lvl.mp3", Sound.class);
        manager.load("sounds/paint_bucket.mp3", Sound.class);
        manager.load("sounds/paint_trash.mp3", Sound.class);
        manager.load("sounds/plate_fall.mp3", Sound.class);
        manager.load("sounds/present.mp3", Sound.class);
        manager.load("sounds/sticker_open.mp3", Sound.class);
        manager.load("sounds/stickers_epic.mp3", Sound.class);
        manager.load("sounds/stickers_normal.mp3", Sound.class);
        manager.load("sounds/stickers_rare.mp3", Sound.class);
        manager.load("sounds/aquarium_bubbles.mp3", Sound.class);
        manager.load("sounds/aquarium_food.mp3", Sound.class);
        manager.load("sounds/aquarium_wipe.mp3", Sound.class);
        manager.load("sounds/evolve_fart.mp3", Sound.class);
        manager.load("sounds/evolve_impact.mp3", Sound.class);
        manager.load("sounds/evolve_stage.mp3", Sound.class);
        manager.load("sounds/evolve.mp3", Sound.class);
        manager.load("sounds/garden_fertilizer.mp3", Sound.class);
        manager.load("sounds/garden_lvl.mp3", Sound.class);
        manager.load("sounds/sun.mp3", Sound.class);
        manager.load("sounds/moon.mp3", Sound.class);
        manager.load("sounds/aquarium_knock.mp3", Sound.class);
        manager.load("sounds/slide.mp3", Sound.class);
        manager.load("sounds5/fridgeClose.mp3", Sound.class);
        manager.load("sounds5/fridgeOpen.mp3", Sound.class);
        manager.load("sounds5/knockOnGlass.mp3", Sound.class);
        manager.load("sounds5/levelUp.mp3", Sound.class);
        manager.load("sounds5/lightSwitch.mp3", Sound.class);
        manager.load("sounds5/menuButton.mp3", Sound.class);
        manager.load("sounds5/menuButton1.mp3", Sound.class);
        manager.load("sounds5/openGift.mp3", Sound.class);
        manager.load("sounds5/purchase.mp3", Sound.class);
        manager.load("sounds5/shower.mp3", Sound.class);
        manager.load("sounds5/toilet.mp3", Sound.class);
        manager.load("sounds5/washingMachine.mp3", Sound.class);
        manager.load("sounds5/gardenWater.mp3", Sound.class);
        manager.load("sounds5/swosh.mp3", Sound.class);
        manager.load("sounds5/evolutionEvolve.mp3", Sound.class);
        manager.load("sounds5/evolutionStart.mp3", Sound.class);
        manager.load("sounds5/washerComplete.mp3", Sound.class);

        // Pet sounds are queued last, after the general game, GUI and room sounds.
        loadPetSounds();
    }

    /**
     * Paths here must match the ones in createPetSounds exactly.
     */
    private void loadPetSounds() {
        // Pet Sounds
        manager.load("pet_sounds/glad_food_refuse.mp3", Sound.class);
        manager.load("pet_sounds/glad_idle0.mp3", Sound.class);
        manager.load("pet_sounds/glad_poked0.mp3", Sound.class);
        manager.load("pet_sounds/glad_poked1.mp3", Sound.class);
        manager.load("pet_sounds/glad_poked2.mp3", Sound.class);
        manager.load("pet_sounds/glad_poked3.mp3", Sound.class);
        manager.load("pet_sounds/glad_poked4.mp3", Sound.class);
        manager.load("pet_sounds/glad_special0.mp3", Sound.class);
        manager.load("pet_sounds/glad_special1_0.mp3", Sound.class);
        manager.load("pet_sounds/glad_special1_1.mp3", Sound.class);
        manager.load("pet_sounds/glad_special1_2.mp3", Sound.class);
        manager.load("pet_sounds/glad_special2.mp3", Sound.class);
        manager.load("pet_sounds/glad_special3.mp3", Sound.class);
        manager.load("pet_sounds/glad_special4.mp3", Sound.class);
        manager.load("pet_sounds/glad_special5.mp3", Sound.class);
        manager.load("pet_sounds/neutral_food_refuse.mp3", Sound.class);
        manager.load("pet_sounds/neutral_poked0.mp3", Sound.class);
        manager.load("pet_sounds/neutral_poked1.mp3", Sound.class);
        manager.load("pet_sounds/neutral_poked2.mp3", Sound.class);
        manager.load("pet_sounds/neutral_poked3.mp3", Sound.class);
        manager.load("pet_sounds/neutral_poked4.mp3", Sound.class);
        manager.load("pet_sounds/neutral_special0.mp3", Sound.class);
        manager.load("pet_sounds/neutral_special1.mp3", Sound.class);
        manager.load("pet_sounds/neutral_special2.mp3", Sound.class);
        manager.load("pet_sounds/neutral_special5.mp3", Sound.class);
        manager.load("pet_sounds/sad_food_refuse.mp3", Sound.class);
        manager.load("pet_sounds/sad_poked0.mp3", Sound.class);
        manager.load("pet_sounds/sad_poked1.mp3", Sound.class);
        manager.load("pet_sounds/sad_poked2.mp3", Sound.class);
        manager.load("pet_sounds/sad_special0.mp3", Sound.class);
        manager.load("pet_sounds/sad_special1.mp3", Sound.class);
        manager.load("pet_sounds/sad_special2.mp3", Sound.class);
        manager.load("pet_sounds/sad_special3.mp3", Sound.class);
        manager.load("pet_sounds/sad_special4.mp3", Sound.class);
        manager.load("pet_sounds/sleep_idle.mp3", Sound.class);

        // Pet Sound Arrays
        for (int i = 0; i < evolutionS.length; i++) {
            manager.load("pet_sounds/evolution" + i + ".mp3", Sound.class);
        }
        for (int i = 0; i < jumpS.length; i++) {
            manager.load("pet_sounds/jump" + i + ".mp3", Sound.class);
        }
        for (int i = 0; i < levelupS.length; i++) {
            manager.load("pet_sounds/levelup" + i + ".mp3", Sound.class);
        }
    }

    /**
     * Call once per frame while loading: it always draws, and manager.update loads a slice of the
     * queue and returns true only when the queue is empty. The done check makes createTextures run
     * on the first completed frame only, even if update keeps being called afterwards.
     */
    public void update() {
        drawLoading();
        if (manager.update() && !done) {
            createTextures();
            done = true;
        }
    }

    /**
     * Draws the loading screen in virtual coordinates and clips the moving stripes to the filled
     * part of the bar with a GL scissor box in screen pixels.
     */
    void drawLoading() {
        batch.begin();
        // The full-screen background is drawn opaque without blending; blending is turned back on
        // for the bar and stripes.
        batch.disableBlending();
        batch.draw(loadingBackgroundR, 0, 0);
        batch.enableBlending();
        // The drawn width of the bar grows with progress: a bar 350 wide at progress 0.4 is drawn
        // 140 wide, at full height.
        batch.draw(loadingBarR, 65, 210, (int) w(loadingBarR) * manager.getProgress(), h(loadingBarR));

        // Stripe position
        batch.flush();
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
        // glScissor takes window pixels, so the virtual origin (65, 210) and the filled width are
        // multiplied by Tools.Sx and Tools.Sy. With Sx 2 and progress 0.5 on a 350-wide bar, the
        // box is ceil(350*0.5*2)=350 pixels wide, and rounding up keeps a partial last column.
        Gdx.gl.glScissor((int) (65 * Tools.Sx), (int) (210 * Tools.Sy),
                MathUtils.ceil(w(loadingBarR) * manager.getProgress() * Tools.Sx), (int) (h(loadingBarR) * Tools.Sy));
        for (int i = 0; i < STRIPES; i++) {
            // Stripes slide left at 100 units per second only while loading; once done is set they
            // freeze in place.
            if (!done) stripeX[i] -= Gdx.graphics.getDeltaTime() * 100f;
            // A stripe at or past 0 jumps right by 480, the full span of ten 48-unit slots, so the
            // spacing is kept; e.g. x=-1.6 becomes 478.4.
            if (stripeX[i] <= 0) {
                stripeX[i] += 480f;
            }
            // Drawn at y 202, below the bar's 210, so the scissor box trims whatever lies outside
            // the bar.
            batch.draw(loadingStripeR, stripeX[i], 202);
        }
        // Flushing while the scissor is still enabled makes the queued stripe draws clipped;
        // disabling it first would draw them unclipped.
        batch.flush();
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);

        batch.end();
    }

    /**
     * Taken from main in the constructor. drawLoading begins and ends the batch itself, so it must
     * not be called while the batch is already drawing.
     */
    SpriteBatch batch;

    /**
     * Runs once, after every queued asset has finished loading, because manager.get throws for
     * assets not yet loaded. It fills the public region fields, builds the font and skeletons,
     * then hands off to createSounds.
     */
    void createTextures() {
        // Font
        fontT = manager.get("font.png", Texture.class);
        fontT.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        // The font page is the top-left 512x512 of font.png; BitmapFont reads the glyph layout
        // from font.fnt and is created unflipped.
        TextureRegion fontR = new TextureRegion(fontT, 512, 512);
        font = new BitmapFont(Gdx.files.internal("font.fnt"), fontR, false);

        // Intro assets are created here, after loading, and only when main.introduction is set.
        loadIntroduction(true);

        whiteT = manager.get("white.png", Texture.class);
        // A 2x2 region of a plain texture that can be stretched as a solid fill.
        whiteR = new TextureRegion(whiteT, 2, 2);
        blackT = manager.get("black.png", Texture.class);
        blackR = new TextureRegion(blackT, 2, 2);
        statBarT = manager.get("stats/statBar.png", Texture.class);

        items = manager.get("items.atlas", TextureAtlas.class);
        button_shopR = items.findRegion("button_shop");
        moveRightR = items.findRegion("moveRight");
        moveLeftR = items.findRegion("moveLeft");
        moveUpR = items.findRegion("moveUp");
        moveDownR = items.findRegion("moveDown");
        bubbleR = items.findRegion("bubble");
        starR = items.findRegion("star");
        emptySlotR = items.findRegion("emptySlot");
        newR = items.findRegion("new");
        arrowLeftR = items.findRegion("arrowLeft");
        arrowRightR = items.findRegion("arrowRight");
        invitationR = items.findRegion("invitation");
        bedR = items.findRegion("bed");
        showerR = items.findRegion("shower");
        waterDropR = items.findRegion("waterDrop");
        shopIconSparkleR = items.findRegion("shopIconSparkle");
        wallBkR = items.findRegion("wallBk");
        wallFrontR = items.findRegion("wallFront");
        statsParticleR = items.findRegion("statsParticle");
        statsFrontR = items.findRegion("statsFront");
        statsStrokeR = items.findRegion("statsStroke");
        statsShadowR = items.findRegion("statsShadow");
        gameRecordR = items.findRegion("gameRecord");
        button_restartR = items.findRegion("button_restart");
        cloudR = items.findRegion("cloud");
        poopR = items.findRegion("poop");
        bucketR = items.findRegion("bucket");
        button_returnR = items.findRegion("button_return");
        plateR = items.findRegion("plate");
        loading_gearR = items.findRegion("loading_gear");
        loading_shadowR = items.findRegion("loading_shadow");
        loading_barR = items.findRegion("loading_bar");
        loading_bkR = items.findRegion("loading_bk");
        roomWindowTopR = items.findRegion("roomWindowTop");
        roomWindowBottomR = items.findRegion("roomWindowBottom");
        gameWindowBottomR = items.findRegion("gameWindowBottom");
        expEndR = items.findRegion("expEnd");
        spongeR = items.findRegion("sponge");
        multiplayerIconR = items.findRegion("multiplayerIcon");
        menuCloseR = items.findRegion("menuClose");
        menuOpenR = items.findRegion("menuOpen");
        statsBkR = items.findRegion("statsBk");
        // The experience bar fill uses its own texture rather than the items atlas, cut to its
        // top-left 10x19.
        expBarR = new TextureRegion(manager.get("expBar.png", Texture.class), 10, 19);
        expOverlayR = items.findRegion("expOverlay");
        expBkR = items.findRegion("expBk");
        coinBkR = items.findRegion("coinBk");
        shopPurchaseBkR = items.findRegion("shopPurchaseBk");
        shopCoinR = items.findRegion("shopCoin");
        shopEquippedR = items.findRegion("shopEquipped");
        shopUnequippedR = items.findRegion("shopUnequipped");
        shopLockedR = items.findRegion("shopLocked");
        shopLockR = items.findRegion("shopLock");
        miniGameProgressR = items.findRegion("miniGameProgress");
        miniGameProgressBarR = items.findRegion("miniGameProgressBar");
        fridgeR = items.findRegion("fridge");
        fridgeShelfR = items.findRegion("fridgeShelf");
        fridgePriceR = items.findRegion("fridgePrice");
        settingsOffR = items.findRegion("settingsOff");
        settingsOnR = items.findRegion("settingsOn");
        button_exitR = items.findRegion("button_exit");
        // Each call looks up prefix0, prefix1 and so on, up to the array length minus one, in the
        // items atlas.
        loadArray(statR, "stat");
        loadArray(coinR, "coin");
        loadArray(flyR, "fly");
        loadArray(menuButtonR, "menuButton");
        loadArray(gameIconR, "gameIcon");
        loadArray(bathroomLeftR, "bathroomLeft");
        loadArray(kitchenRightR, "kitchenRight");
        loadArray(bedroomShopR, "bedroomShop");
        loadArray(bathroomShopR, "bathroomShop");
        loadArray(kitchenShopR, "kitchenShop");
        loadArray(fridgeFoodR, "food");
        loadArray(roomR, "room");
        loadArray(pastryR, "pastry");

        // Each name serves both as the manager's atlas folder and as the folder of the
        // skeleton.json, loaded at scale 1.
        moyD = getSkeletonData("pet", 1f);
        tutorialD = getSkeletonData("tutorial", 1f);
        miniGameRewardD = getSkeletonData("mini_game_reward", 1f);
        giftD = getSkeletonData("gift", 1f);
        micD = getSkeletonData("mic", 1f);
        dreamD = getSkeletonData("dream", 1f);
        // Finds the shadow region by its path inside the pet skeleton atlas.
        petShadowR = manager.get("pet/skeleton.atlas", TextureAtlas.class).findRegion("body/shadow");
        createSounds();
    }

    /**
     * With load true it creates the intro atlases, skeletons and sounds outside the manager; with
     * false it disposes those same objects. Both branches do nothing unless main.introduction is
     * set, so the release call has to happen while the flag still holds the value it had at load.
     */
    public void loadIntroduction(boolean load) {
        // Intro assets
        if (main.introduction) {
            if (load) {
                introA = new TextureAtlas(Gdx.files.internal("intro/items.atlas"));
                introductionR = introA.findRegion("background");
                introLampR = introA.findRegion("lamp");
                introLampOnR = introA.findRegion("lampOn");

                eggA = new TextureAtlas(Gdx.files.internal("intro/egg/skeleton.atlas"));
                // The egg and toy skeletons take their regions from atlases held here, so those
                // atlases must stay alive while eggD and toyD are in use.
                eggD = createSkeletonData(eggA, "intro/egg", 1f);
                toyA = new TextureAtlas(Gdx.files.internal("intro/toy/skeleton.atlas"));
                toyD = createSkeletonData(toyA, "intro/toy", 1f);

                // Sounds
                introHatchS = Gdx.audio.newSound(Gdx.files.internal("intro/hatch.mp3"));
                introPickNameS = Gdx.audio.newSound(Gdx.files.internal("intro/pickName.mp3"));
                introQuestionS = Gdx.audio.newSound(Gdx.files.internal("intro/question.mp3"));
                introSlideS = Gdx.audio.newSound(Gdx.files.internal("intro/slide.mp3"));
                introTapEggS = Gdx.audio.newSound(Gdx.files.internal("intro/tapEgg.mp3"));
                introThudS = Gdx.audio.newSound(Gdx.files.internal("intro/crate_thud.mp3"));
                introSpawnS = Gdx.audio.newSound(Gdx.files.internal("intro/spawn.mp3"));
                for (int i = 0; i < introScratchS.length; i++) {
                    introScratchS[i] = Gdx.audio.newSound(Gdx.files.internal("intro/scratch" + i + ".mp3"));
                }
            } else {
                // Disposing the atlases frees the textures behind introductionR, the lamp regions
                // and the egg and toy skeleton attachments.
                introA.dispose();
                eggA.dispose();
                toyA.dispose();
                introHatchS.dispose();
                introPickNameS.dispose();
                introQuestionS.dispose();
                introSlideS.dispose();
                introTapEggS.dispose();
                introThudS.dispose();
                introSpawnS.dispose();
                for (int i = 0; i < introScratchS.length; i++) {
                    introScratchS[i].dispose();
                }
            }
        }
    }

    /**
     * Fetches the sounds queued by loadSounds; a path spelled differently from the queued one is
     * not found by the manager.
     */
    private void createSounds() {
        eatS = manager.get("sounds/eat.mp3", Sound.class);
        garden_doorS = manager.get("sounds/garden_door.mp3", Sound.class);
        soap_bubblesS = manager.get("sounds/soap_bubbles.mp3", Sound.class);

        coinS = manager.get("sounds1/coin.mp3", Sound.class);
        diamondS = manager.get("sounds1/diamond.mp3", Sound.class);
        timberFallS = manager.get("sounds2/timberFall.mp3", Sound.class);
        changeRoomS = manager.get("sounds2/changeRoom.mp3", Sound.class);
        ouchS = manager.get("sounds3/ouch.mp3", Sound.class);
        rimS = manager.get("sounds4/rim.mp3", Sound.class);
        basketball_netS = manager.get("sounds4/basketball_net.mp3", Sound.class);
        // Uses the same loop bounds as loadSounds, so each index that was queued is also fetched.
        for (int i = 0; i < basketS.length; i++) {
            basketS[i] = manager.get("sounds4/basket" + i + ".mp3", Sound.class);
        }
        for (int i = 0; i < boingS.length; i++) {
            boingS[i] = manager.get("sounds4/boing" + i + ".mp3", Sound.class);
        }
        garden_plantS = manager.get("sounds/garden_plant.mp3", Sound.class);
        garden_sprayS = manager.get("sounds/garden_spray.mp3", Sound.class);
        lamp_iconS = manager.get("sounds/lamp_icon.mp3", Sound.class);
        moy_lvlS = manager.get("sounds/moy_lvl.mp3", Sound.class);
        paint_bucketS = manager.get("sounds/paint_bucket.mp3", Sound.class);
        paint_trashS = manager.get("sounds/paint_trash.mp3", Sound.class);
        plate_fallS = manager.get("sounds/plate_fall.mp3", Sound.class);
        presentS = manager.get("sounds/present.mp3", Sound.class);
        sticker_openS = manager.get("sounds/sticker_open.mp3", Sound.class);
        stickers_epicS = manager.get("sounds/stickers_epic.mp3", Sound.class);
        stickers_normalS = manager.get("sounds/stickers_normal.mp3", Sound.class);
        stickers_rareS = manager.get("sounds/stickers_rare.mp3", Sound.class);
        aq_bubblesS = manager.get("sounds/aquarium_bubbles.mp3", Sound.class);
        aq_foodS = manager.get("sounds/aquarium_food.mp3", Sound.class);
        aq_wipeS = manager.get("sounds/aquarium_wipe.mp3", Sound.class);
        evolve_fartS = manager.get("sounds/evolve_fart.mp3", Sound.class);
        evolve_impactS = manager.get("sounds/evolve_impact.mp3", Sound.class);
        evolve_stageS = manager.get("sounds/evolve_stage.mp3", Sound.class);
        evolveS = manager.get("sounds/evolve.mp3", Sound.class);
        garden_fertilizerS = manager.get("sounds/garden_fertilizer.mp3", Sound.class);
        garden_lvlS = manager.get("sounds/garden_lvl.mp3", Sound.class);
        sunS = manager.get("sounds/sun.mp3", Sound.class);
        moonS = manager.get("sounds/moon.mp3", Sound.class);
        roomConnectS = manager.get("sounds/roomConnect.mp3", Sound.class);
        aq_knockS = manager.get("sounds/aquarium_knock.mp3", Sound.class);
        slideS = manager.get("sounds/slide.mp3", Sound.class);
        fridgeCloseS = manager.get("sounds5/fridgeClose.mp3", Sound.class);
        fridgeOpenS = manager.get("sounds5/fridgeOpen.mp3", Sound.class);
        knockOnGlassS = manager.get("sounds5/knockOnGlass.mp3", Sound.class);
        levelUpS = manager.get("sounds5/levelUp.mp3", Sound.class);
        lightSwitchS = manager.get("sounds5/lightSwitch.mp3", Sound.class);
        menuButtonS = manager.get("sounds5/menuButton.mp3", Sound.class);
        menuButton1S = manager.get("sounds5/menuButton1.mp3", Sound.class);
        openGiftS = manager.get("sounds5/openGift.mp3", Sound.class);
        purchaseS = manager.get("sounds5/purchase.mp3", Sound.class);
        showerS = manager.get("sounds5/shower.mp3", Sound.class);
        toiletS = manager.get("sounds5/toilet.mp3", Sound.class);
        washingMachineS = manager.get("sounds5/washingMachine.mp3", Sound.class);
        gardenWaterS = manager.get("sounds5/gardenWater.mp3", Sound.class);
        swoshS = manager.get("sounds5/swosh.mp3", Sound.class);
        evolutionEvolveS = manager.get("sounds5/evolutionEvolve.mp3", Sound.class);
        evolutionStartS = manager.get("sounds5/evolutionStart.mp3", Sound.class);
        washerCompleteS = manager.get("sounds5/washerComplete.mp3", Sound.class);

        createPetSounds();
    }

    /**
     * menuWindowT holds one window texture at a time. Loading SETTINGS or IAP replaces the field,
     * so an UNLOAD call is what disposes a texture before the next one is loaded.
     */
    public void loadWindowTexture(int type) {
        switch (type) {
            case UNLOAD:
                menuWindowT.dispose();
                break;
            case SETTINGS:
                menuWindowT = new Texture("settings.png");
                break;
            case IAP:
                menuWindowT = new Texture("inapp.png");
                break;
        }
        // After a load, applies linear filtering and cuts the top-left 334x382 region. A value
        // other than the three constants skips the switch and still re-filters whatever
        // menuWindowT currently holds.
        if (type != UNLOAD) {
            menuWindowT.setFilter(TextureFilter.Linear, TextureFilter.Linear);
            menuWindowR = new TextureRegion(menuWindowT, 334, 382);
        }
    }

    /**
     * Runs last in the createTextures chain and fetches the pet sounds queued by loadPetSounds.
     */
    private void createPetSounds() {
        // Pet Sound Singles
        glad_food_refuseS = manager.get("pet_sounds/glad_food_refuse.mp3", Sound.class);
        glad_idle0S = manager.get("pet_sounds/glad_idle0.mp3", Sound.class);
        glad_poked0S = manager.get("pet_sounds/glad_poked0.mp3", Sound.class);
        glad_poked1S = manager.get("pet_sounds/glad_poked1.mp3", Sound.class);
        glad_poked2S = manager.get("pet_sounds/glad_poked2.mp3", Sound.class);
        glad_poked3S = manager.get("pet_sounds/glad_poked3.mp3", Sound.class);
        glad_poked4S = manager.get("pet_sounds/glad_poked4.mp3", Sound.class);
        glad_special0S = manager.get("pet_sounds/glad_special0.mp3", Sound.class);
        glad_special1_0S = manager.get("pet_sounds/glad_special1_0.mp3", Sound.class);
        glad_special1_1S = manager.get("pet_sounds/glad_special1_1.mp3", Sound.class);
        glad_special1_2S = manager.get("pet_sounds/glad_special1_2.mp3", Sound.class);
        glad_special2S = manager.get("pet_sounds/glad_special2.mp3", Sound.class);
        glad_special3S = manager.get("pet_sounds/glad_special3.mp3", Sound.class);
        glad_special4S = manager.get("pet_sounds/glad_special4.mp3", Sound.class);
        glad_special5S = manager.get("pet_sounds/glad_special5.mp3", Sound.class);
        neutral_food_refuseS = manager.get("pet_sounds/neutral_food_refuse.mp3", Sound.class);
        neutral_poked0S = manager.get("pet_sounds/neutral_poked0.mp3", Sound.class);
        neutral_poked1S = manager.get("pet_sounds/neutral_poked1.mp3", Sound.class);
        neutral_poked2S = manager.get("pet_sounds/neutral_poked2.mp3", Sound.class);
        neutral_poked3S = manager.get("pet_sounds/neutral_poked3.mp3", Sound.class);
        neutral_poked4S = manager.get("pet_sounds/neutral_poked4.mp3", Sound.class);
        neutral_special0S = manager.get("pet_sounds/neutral_special0.mp3", Sound.class);
        neutral_special1S = manager.get("pet_sounds/neutral_special1.mp3", Sound.class);
        neutral_special2S = manager.get("pet_sounds/neutral_special2.mp3", Sound.class);
        neutral_special5S = manager.get("pet_sounds/neutral_special5.mp3", Sound.class);
        sad_food_refuseS = manager.get("pet_sounds/sad_food_refuse.mp3", Sound.class);
        sad_poked0S = manager.get("pet_sounds/sad_poked0.mp3", Sound.class);
        sad_poked1S = manager.get("pet_sounds/sad_poked1.mp3", Sound.class);
        sad_poked2S = manager.get("pet_sounds/sad_poked2.mp3", Sound.class);
        sad_special0S = manager.get("pet_sounds/sad_special0.mp3", Sound.class);
        sad_special1S = manager.get("pet_sounds/sad_special1.mp3", Sound.class);
        sad_special2S = manager.get("pet_sounds/sad_special2.mp3", Sound.class);
        sad_special3S = manager.get("pet_sounds/sad_special3.mp3", Sound.class);
        sad_special4S = manager.get("pet_sounds/sad_special4.mp3", Sound.class);
        sleep_idleS = manager.get("pet_sounds/sleep_idle.mp3", Sound.class);

        // Pet Sound Arrays
        for (int i = 0; i < evolutionS.length; i++) {
            evolutionS[i] = manager.get("pet_sounds/evolution" + i + ".mp3", Sound.class);
        }
        for (int i = 0; i < jumpS.length; i++) {
            jumpS[i] = manager.get("pet_sounds/jump" + i + ".mp3", Sound.class);
        }
        for (int i = 0; i < levelupS.length; i++) {
            levelupS[i] = manager.get("pet_sounds/levelup" + i + ".mp3", Sound.class);
        }
    }

    /**
     * Reads n/skeleton.json against the manager-loaded n/skeleton.atlas, so that atlas must be
     * queued and fully loaded first; scale multiplies the skeleton's coordinates.
     */
    SkeletonData getSkeletonData(String n, float scale) {
        TextureAtlas atlas = manager.get(n + "/skeleton.atlas", TextureAtlas.class);
        SkeletonJson json = new SkeletonJson(atlas);
        json.setScale(scale);
        return json.readSkeletonData(Gdx.files.internal(n + "/skeleton.json"));
    }

    /**
     * Works like getSkeletonData but with an atlas supplied by the caller, as used for the
     * introduction skeletons that live outside the manager.
     */
    public SkeletonData createSkeletonData(TextureAtlas atlas, String name, float scale) {
        SkeletonJson json = new SkeletonJson(atlas);
        json.setScale(scale);
        return json.readSkeletonData(Gdx.files.internal(name + "/skeleton.json"));
    }

    /**
     * Disposes any current track, then starts m at volume 0 with main's completion listener; from
     * then on m is disposed by the next track switch.
     */
    public void setMusic(Music m) {
        disposeCurrentMusic();
        music = m;
        music.setOnCompletionListener(main.onMusicCompletedListener);
        music.setVolume(0);
        music.play();
    }

    /**
     * Chooses a main track. A musicAndroid of 0 or more selects that id directly; -1 or below
     * picks at random from mainMusicIDs and rerolls until the pick differs from the last id, e.g.
     * with last 16 a roll of 16 repeats until 0 or 25 comes up. With play false the track is
     * loaded but not started.
     */
    public void setMainMusic(int musicAndroid, boolean play) {
        disposeCurrentMusic();
        // MathUtils.random(int) is inclusive, so random(2) returns 0, 1 or 2 and every entry can
        // be chosen.
        int id = mainMusicIDs[MathUtils.random(mainMusicIDs.length - 1)];
        if (musicAndroid > -1) {
            id = musicAndroid;
        } else {
            // The loop ends because at least two of the three ids differ from any previous value.
            while (id == lastMainMusicIndex) {
                id = mainMusicIDs[MathUtils.random(mainMusicIDs.length - 1)];
            }
        }
        mainMusic = Gdx.audio.newMusic(Gdx.files.internal("music/music" + id + ".mp3"));
        // Recorded even when the id was forced, so the next random pick avoids it too.
        lastMainMusicIndex = id;
        music = mainMusic;
        music.setOnCompletionListener(main.onMusicCompletedListener);
        music.setVolume(0);
        if (play) music.play();
    }

    /**
     * Releases both track fields before a new track is assigned; the fields keep pointing at the
     * disposed objects until they are replaced.
     */
    void disposeCurrentMusic() {
        if (mainMusic != null) mainMusic.dispose();
        if (music != null) music.dispose();
    }

    /**
     * Names that are not in the atlas leave null entries, since findRegion returns null for them.
     */
    void loadArray(TextureRegion[] arr, String n) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = items.findRegion(n + i);
        }
    }

    /**
     * Gives the region size in pixels as a float, used for the bar's draw size and the scissor
     * box.
     */
    public float w(TextureRegion r) {
        return r.getRegionWidth();
    }

    public float h(TextureRegion r) {
        return r.getRegionHeight();
    }

    /**
     * Unloads everything the manager loaded; the loading atlas, intro assets, window texture, rate
     * prompt and music are released by their own methods.
     */
    public void dispose() {
        manager.clear();
    }

    /**
     * After this call drawLoading can no longer be used, since its background, bar and stripe
     * regions come from this atlas.
     */
    public void disposeLoading() {
        loadingA.dispose();
    }

    /**
     * true creates the prompt texture and its top-left 329x236 region; false disposes the texture,
     * so the region must not be drawn afterwards.
     */
    public void loadRatePrompt(boolean load) {
        if (!load) ratePromptT.dispose();
        else {
            ratePromptT = new Texture("rate_prompt.png");
            ratePromptR = new TextureRegion(ratePromptT, 0, 0, 329, 236);
        }
    }
}
