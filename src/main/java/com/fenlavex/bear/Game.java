/*
 * Runs the bear game's top layer. It owns the pet, the main room and every mini-game room, and
 * each frame it sends update and draw either to the main room or to the current app. It also keeps
 * the coin balance, the settings and the rating flags, which it saves to and loads from
 * Preferences. The constructor loads saved values, and postConstruct must then run to build the
 * rooms, each of which receives this Game. Screen changes go through appTransition, whose
 * transitionDone callback disposes the old screen and loads appToLoad, while addCoins feeds the
 * balance, experience and the mini-game reward bar.
 */
package com.fenlavex.bear;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenEquation;
import aurelienribon.tweenengine.TweenEquations;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Circle;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.SkeletonMeshRenderer;
import com.esotericsoftware.spine.SkeletonRenderer;
import com.fenlavex.handlers.AppHandler;
import com.fenlavex.handlers.AppLoader;
import com.fenlavex.interfaces.Communicator;
import com.fenlavex.interfaces.SpineListener;
import com.fenlavex.interfaces.TransitionListener;
import com.fenlavex.misc.Language;
import com.fenlavex.names.IABItem;
import com.fenlavex.rooms.Aquarium;
import com.fenlavex.rooms.Blocks;
import com.fenlavex.rooms.Cards;
import com.fenlavex.rooms.Christmas;
import com.fenlavex.rooms.Closet;
import com.fenlavex.rooms.Cooking;
import com.fenlavex.rooms.Drums;
import com.fenlavex.rooms.Garage;
import com.fenlavex.rooms.Garden;
import com.fenlavex.rooms.Guitar;
import com.fenlavex.rooms.Introduction;
import com.fenlavex.rooms.LevelUp;
import com.fenlavex.rooms.Paint;
import com.fenlavex.rooms.PetEvolution;
import com.fenlavex.rooms.PetEvolutionWater;
import com.fenlavex.rooms.Piano;
import com.fenlavex.rooms.Stickers;
import com.fenlavex.rooms.Toys;
import com.fenlavex.rooms.Zoo;
import com.fenlavex.rooms.bomber.Bomber;
import com.fenlavex.rooms.outdoors.Outdoor;
import com.fenlavex.utils.Assets;
import com.fenlavex.utils.Coin;
import com.fenlavex.utils.CoinManager;
import com.fenlavex.utils.Colors;
import com.fenlavex.utils.ShopParticles;
import com.fenlavex.utils.SpineObject;
import com.fenlavex.utils.Transition;
import com.fenlavex.utils.Tweenable;
import com.fenlavex.utils.multiplayer.BomberEncoding;
import com.fenlavex.utils.multiplayer.OutdoorEncoding;

public class Game implements TransitionListener{

    /**
     * The owning Main, which supplies assets, the batch, prefs, the tween manager and touch state.
     */
    public Main m;

    /**
     * The real balance; visualCoins chases it for display.
     */
    public int coins;
    /**
     * Running total of coins added through addCoins, saved across sessions; reaching 1000 unlocks
     * an achievement.
     */
    int coinsEarned;
    /**
     * Timer and frame index for the coin animation; coinF cycles from 0 to 19, stepping once per
     * 0.04 of delta.
     */
    float coinT;
    int coinF;
    /**
     * While showRatePrompt is true, everything but the always-updated rooms is frozen; rated and
     * twoHoursRated record which of the two rating prompts has been used.
     */
    boolean showRatePrompt;
    boolean rated;
    boolean twoHoursRated;
    /**
     * Sum of every delta passed to update, saved and reloaded, so it keeps growing across
     * sessions.
     */
    float timePlayed;

    //Coins currently being animated (flying around)
    public Array<Coin> coinArray = new Array<>();
    /**
     * Cooldown for the hardware back key: each handled press sets it to 0.5, and presses are
     * ignored until it is below zero again.
     */
    public float backInputT;

    /**
     * Last frame's delta, kept so that draw-time helpers can animate with it.
     */
    public float delta;

    /**
     * autoSave only writes once this has reached zero or less, and then resets it to 30.
     */
    public float autoSaveTimer = 30f;

    public boolean removedAds;
    /**
     * showInterstitial shows an ad only when this is below zero, then resets it to Main.ADS_CD.
     */
    public float adTimer = Main.ADS_INITIAL_CD;

    public boolean soundOn;
    /**
     * notifOn gates the notifications set in save; both flags are toggled in settings and
     * persisted.
     */
    boolean musicOn, notifOn; //Need to be saved
    public String name = "";

    public Preferences prefs;

    public Assets a;
    public SpriteBatch b;
    public Communicator communicator;

    /**
     * app is the screen currently in front, and it is null while the main room is shown; appToLoad
     * is what transitionDone loads after MAIN_TO_APP or APP_TO_APP.
     */
    public AppHandler app, appToLoad;

    public Bear bear;
    public MainRoom mainRoom;
    public MainShop mainRoomShop;

    public Aquarium aquarium;
    public Stats stats;
    public Garden garden;
    public Menu menu;
    public Outdoor outdoor;
    public Piano piano;
    public Paint paint;
    public Blocks blocks;
    public Stickers stickers;
    public Cards cards;
    public Closet closet;
    public Drums drums;
    public Guitar guitar;
    public PetEvolution petEvolve;
    public PetEvolutionWater petEvolveWater;
    public LevelUp levelUp;
    public Introduction introduction;
    public AppLoader appLoader;
    public Cooking cooking;
    public Garage garage;
    public Toys toys;
    public Bomber bomber;
    public Zoo zoo;
    public Christmas christmas;
    /**
     * Set once the store listing has been requested, so getListingDetails is called at most once
     * per Game.
     */
    boolean downloadedListingDetails;

    //Coin floating manager
    CoinManager coinManager;
    public Transition appTransition;

    /**
     * Reset to 1.5 by every ping message.
     */
    public float multiplayerT;

    //Transition references
    public static final int MAIN_TO_APP = 0;
    public static final int APP_TO_MAIN = 1;
    public static final int APP_TO_APP = 2;

    //Touch position
    public float x, y;

    //Mini game progress
    float miniGameProgress; //0 to 1

    //Spine object
    public SpineObject miniGameReward;

    public SkeletonRenderer renderer;
    public SkeletonMeshRenderer meshRenderer;

    /**
     * Displayed bar fill, which eases toward miniGameProgress and is drained back to zero after a
     * reward.
     */
    float visualMiniGameProgress;
    /**
     * While true, addCoins adds no mini-game progress, so coins from a reward cannot refill the
     * bar before it has drained.
     */
    boolean resettingProgressBar;
    /**
     * Bone of the reward skeleton whose world position is where gift coins spawn.
     */
    Bone miniGameBone;

    Tweenable pulseTween;
    /**
     * Offset swinging between -0.075 and 0.075, derived in each update from pulseTween.
     */
    public float iconPulse;

    /**
     * Copies shared objects from Main and sets up the transition with this as its listener. It
     * then loads saved values and starts pulseTween swinging from 0 to 1 and back. loadData runs
     * before any room exists, so it only reads prefs into this class's fields.
     */
    Game(Main m){
        super();

        this.m = m;
        a = m.a;
        b = m.b;
        communicator = m.communicator;

        prefs = m.prefs;

        renderer = new SkeletonRenderer();
        meshRenderer = new SkeletonMeshRenderer();

        coinManager = new CoinManager(this);

        appTransition = new Transition(this);
        appTransition.setListener(this);
        appTransition.setSpeed(5f);
        appTransition.setBlackoutDuration(0.1f);

        loadData();

        pulseTween = new Tweenable();
        // repeatYoyo(-1, 0) repeats without end, so the pulse never stops.
        Tween.to(pulseTween,0,1f).target(1).ease(TweenEquations.easeOutSine).repeatYoyo(-1, 0).start(m.tweenManager);
    }

    /**
     * Builds the pet, every room and the shop, and must be called once, after the constructor. The
     * elapseTime block below uses stats, aquarium, garden, bear and mainRoom, so all of them must
     * be created before it.
     */
    void postConstruct() {
        //Initiallize Game Objects
        bear = new Bear(this, true);
        stats = new Stats(this);
        mainRoom = new MainRoom(this);
        garden = new Garden(this);
        outdoor = new Outdoor(this);
        blocks = new Blocks(this);
        aquarium = new Aquarium(this);
        paint = new Paint(this);
        petEvolve = new PetEvolution(this);
        petEvolveWater = new PetEvolutionWater(this);
        cards = new Cards(this);
        stickers = new Stickers(this);
        closet = new Closet(this);
        levelUp = new LevelUp(this);
        drums = new Drums(this);
        piano = new Piano(this);
        appLoader = new AppLoader(this);
        guitar = new Guitar(this);
        menu = new Menu(this);
        cooking = new Cooking(this);
        garage = new Garage(this);
        toys = new Toys(this);
        bomber = new Bomber(this);
        zoo = new Zoo(this);
        christmas = new Christmas(this);
        mainRoomShop = new MainShop(this);

        shopParticles = new ShopParticles(this);

        //If real world time has passed, then elapse time in game
        {
            // Offline time recorded in stats is applied once at startup to each time-driven
            // object.
            int minutesElapsed = stats.time_elapsed;
            aquarium.elapseTime(minutesElapsed);
            garden.elapseTime(minutesElapsed);
            bear.elapseTime(minutesElapsed);
            mainRoom.elapseTime(minutesElapsed);
        }

        bear.setIdle();

        miniGameReward = new SpineObject(this, a.miniGameRewardD);
        miniGameBone = miniGameReward.getSkel().findBone("Reward");
        // The reward animation fires a spawn_coins event, which launches 20 flying coins from the
        // Reward bone and credits 100 coins.
        miniGameReward.setListener(new SpineListener() {
            @Override
            public void onEvent(String event) {
                if (event.equals("spawn_coins")) {
                    m.out( "add coins from gift");
                    coinManager.addCoins(20, miniGameReward.getX() + miniGameBone.getWorldX(), miniGameReward.getY() + miniGameBone.getWorldY(), 0.6f);
                    // When this comes from a reward set by createMiniGameReward,
                    // resettingProgressBar is already true, so these coins raise the balance and
                    // experience but not the bar.
                    addCoins(100);
                }
            }
        });

        // A first run plays the introduction instead of any rating prompt. Otherwise the 1800
        // check comes first, so a player past 7200 who never rated gets the first prompt now and
        // the two-hour one on a later start.
        if (m.introduction) {
            //Introduce the app
            introduction = new Introduction(this);
            a.setMainMusic(0, true);
            introduction.load();
        } else {
            //Asks if the user wants to rate the game
            if (timePlayed >= 1800 && !rated) {
                rated = true;
                showRatePrompt = true;
                a.loadRatePrompt(true);
            } else if (timePlayed >= 2 * 3600 && !twoHoursRated) {
                showRatePrompt = true;
                twoHoursRated = true;
                a.loadRatePrompt(true);
            }
            a.setMainMusic(-1, true);
        }
    }

    //Tween for app menu pages. target is usually 1
    public void startItemTween(Tweenable target, TweenEquation eq, float duration, float targetValue) {
        // Skips the call if the target is already tweening, so repeated taps don't stack tweens;
        // repeatYoyo(1, 0) runs to targetValue and back once.
        if (!m.tweenManager.containsTarget(target)) {
            Tween.to(target, 0, duration).ease(eq).repeatYoyo(1, 0).target(targetValue).start(m.tweenManager);
        }
    }
    /**
     * Same tween, with a target value of 1.
     */
    public void startItemTween(Tweenable target, TweenEquation eq, float duration) {
        startItemTween(target,eq,duration,1);
    }

    /**
     * Opens the platform text dialog, prefilled with "Bear" at startup and with the current name
     * otherwise.
     */
    public void setName(boolean startUp) {
        String tmpName = name;
        if (startUp) {
            tmpName = "Bear";
        }
        Gdx.input.getTextInput(new Input.TextInputListener() {

            @Override
            public void input(String text) {
                // Input is cut to 8 characters and an empty result falls back to "Bear", so
                // "Bartholomew" becomes "Bartholo". Only the introduction, and only when it is the
                // current app, is told that the name is set.
                if (text.length() > 8) text = text.substring(0, 8);
                String s = text;
                if (s.length() == 0) s = "Bear";

                name = s;
                if (introduction != null && app == introduction) {
                    introduction.onSetName();
                }
            }

            @Override
            public void canceled() {
                // Cancelling keeps any existing name and fills in "Bear" only when none was set.
                if (name.equals("")) {
                    name = "Bear";
                }
                if (introduction != null && app == introduction) {
                    introduction.onSetName();
                }
            }

        }, Language.NAMING, tmpName, "");
    }

    public void playSound(Sound s) {
        playSound(s, 1);
    }

    /**
     * Volume is clamped to 0..1, and nothing plays when sound is off.
     */
    public void playSound(Sound s, float vol) {
        if (soundOn) {
            s.play(MathUtils.clamp(vol,0,1));
        }
    }

    //Game logic, pet logic
    void update(float delta) {

        // Stores delta and the touch position from Main so that every method used in this frame
        // sees the same values.
        this.delta = delta;

        x = m.x;
        y = m.y;

        float range = 0.15f;
        // A pulse value of 0.5 gives 0.075 - 0.075 = 0, and a value of 1 gives 0.075.
        iconPulse = (pulseTween.getValue() * range) - range / 2f;

        timePlayed += delta;
        // These rooms advance every frame whatever screen is shown, even under the rate prompt.
        mainRoom.updateAlways(delta);
        garden.updateAlways(delta);
        zoo.updateAlways(delta);

        // The rate prompt freezes coins, stats, transitions, menus and apps until it is answered.
        if (showRatePrompt) {
            updateRatePrompt();
        } else {

            coinManager.update(delta);

            updateCurrencyVisuals();

            stats.update(delta);

            // The transition holds still while the current app is loading its assets.
            if (app == null || !app.loadingAssets) {
                appTransition.update(delta);
            }

            //Do settings menu
            if (settingsTween.getValue() > 0) {
                // Only one of the settings window, the IAP window, the current app or the main
                // room is updated per frame, in that priority.
                updateSettings();
            }

            //IAP menu
            else if (iapTween.getValue() > 0) {
                updateIAP();
            }

            //Regular game elements
            else if (app != null && (!appTransition.active() || app.loadingAssets)) {
                // During a transition, an app keeps updating only while it is loading assets.
                app.update(delta);
                if (appLoader.playingGame) {
                    updateMiniGameRewards();
                    // Back leaves the app only during a mini-game, and backInputT debounces the
                    // press.
                    if (Gdx.input.isKeyPressed(Input.Keys.BACK) && backInputT < 0) {
                        backInputT = 0.5f;
                        app.leave();
                    }
                }
            } else if (!appTransition.active()) {
                // The main room, menu, shop and bear update only when no app is shown and no
                // transition is running.
                mainRoom.update(delta);
                menu.update(delta);
                mainRoomShop.update(delta);
                bear.update(delta);
            }
        }
    }

    void updateRatePrompt() {
        // A touch in promptAccept opens the rating page and sets twoHoursRated, so neither prompt
        // returns; promptDeny only hides the prompt, and touches elsewhere are ignored.
        if (m.justTouched) {
            if (promptAccept.contains(x, y)) {
                twoHoursRated = true;
                showRatePrompt = false;
                a.loadRatePrompt(false);
                communicator.openURL("market://details?id=com.fenlavex.bear");
            } else if (promptDeny.contains(x, y)) {
                showRatePrompt = false;
                a.loadRatePrompt(false);
            }
        }
    }

    public void save(boolean activateNotifications) {
        // Nothing is saved while the introduction is the current app. Values go into prefs without
        // a flush; autoSave flushes after calling this.
        if (app == null || app != introduction) {
            //Save game variables
            prefs.putBoolean("soundOn", soundOn);
            prefs.putString("name", name);
            prefs.putBoolean("rated", rated);
            prefs.putInteger("coins", coins);
            prefs.putBoolean("twoHoursRated", twoHoursRated);
            prefs.putBoolean("removedAds", removedAds);
            prefs.putBoolean("musicOn", musicOn);
            prefs.putBoolean("notificationsOn", notifOn);
            prefs.putFloat("timePlayed", timePlayed);

            prefs.putInteger("coinsEarned", coinsEarned);
            prefs.putFloat("miniGameProgress", miniGameProgress);

            //Save objects
            christmas.saveData();
            aquarium.saveData();
            garden.saveData();
            stats.saveData();
            paint.saveData();
            petEvolve.saveData();
            petEvolveWater.saveData();
            stickers.saveData();
            cards.saveData();
            closet.saveData();
            bear.saveData();
            mainRoom.saveData();
            mainRoomShop.saveData();
            outdoor.saveData();
            garage.saveData();
            toys.saveData();
            bomber.saveData();
            zoo.saveData();

            // Notifications are set only when the caller asks and the player has them enabled.
            if (activateNotifications && notifOn) {
                //Set notifications for hunger and for the gift
                stats.setNotification();

                // The remaining gift countdown is divided by 60, rounded up and held at 20 or
                // more: 3000 left gives 50, while 600 left gives 10, which is raised to 20.
                int mins_remaining = Math.max(20, MathUtils.ceil((MainRoom.GIFT_CD - mainRoom.giftT) / 60f));
                communicator.setNotification("Gift for your Bear!", "Can you find it? ;)", mins_remaining, 5);
            }
        }
    }

    void loadData() {
        // A missing "soundOn" key is taken as a first run, which means sound, music and
        // notifications on and 500 starting coins. visualCoins is set to the balance so the
        // counter doesn't count up from zero at launch.
        if (!prefs.contains("soundOn")) {
            soundOn = true;
            musicOn = true;
            notifOn = true;
            coins = 500;
            visualCoins = 500;
        } else {
            miniGameProgress = visualMiniGameProgress = prefs.getFloat("miniGameProgress");

            name = prefs.getString("name");
            rated = prefs.getBoolean("rated");
            twoHoursRated = prefs.getBoolean("twoHoursRated");
            soundOn = prefs.getBoolean("soundOn");
            musicOn = prefs.getBoolean("musicOn");
            notifOn = prefs.getBoolean("notificationsOn");
            coins = prefs.getInteger("coins");
            visualCoins = coins;
            removedAds = prefs.getBoolean("removedAds");
            timePlayed = prefs.getFloat("timePlayed");

            coinsEarned = prefs.getInteger("coinsEarned");
        }
    }

    public void showInterstitial() {
        // The ad shows only when ads weren't removed and the cooldown has run out; the cooldown
        // then restarts at Main.ADS_CD.
        if (!removedAds && adTimer < 0) {
            communicator.showInterstitial();
            adTimer = Main.ADS_CD;
        }
    }

    /**
     * An app that has finished loading draws itself, and nothing is drawn here while it loads.
     * With no app, the main scene is drawn back to front in a fixed 480 by 800 space, so later
     * calls appear on top, ending with the app window and the flying coins.
     */
    void draw() {
        if (app != null) {
            if (!app.loadingAssets) {
                app.draw();
            }
        } else {
            b.getProjectionMatrix().setToOrtho2D(0, 0, 480, 800);
            b.begin();

            mainRoom.draw();

            drawMoy();

            mainRoom.drawInFront();

            menu.draw();

            mainRoomShop.draw();

            stats.draw(delta);

            mainRoom.kitchen.drawFridge();

            drawIAP();

            drawCoins(0, 170);

            drawSettings();

            if (showRatePrompt) {
                m.drawOverlay(Colors.OVERLAY_GREEN, 0.8f);
                b.draw(a.ratePromptR, 240 - a.w(a.ratePromptR) / 2, 220);
            }

            menu.drawAppWindow();

            renderFlyingCoins();

            b.end();
        }
    }

    /**
     * Draws the bear, animating a jump while the main room moves to or from the bedroom.
     */
    private void drawMoy() {
        if (mainRoom.newRoom == MainRoom.BEDROOM || mainRoom.room == MainRoom.BEDROOM) {
            // When room is the bedroom, the value is 1 minus the tween during a change and 1
            // otherwise; when only newRoom is the bedroom, the tween is used as it is.
            float tween = Math.abs(mainRoom.roomTween.getValue());

            if (mainRoom.room == MainRoom.BEDROOM) {
                if (mainRoom.changingRoom) {
                    tween = 1 - tween;
                } else {
                    tween = 1;
                }
            }

            // A tween of 0.5 gives a jump of sin 90° times 300 = 300, plus offsets of 17.5 and
            // 82.5; a tween of 0 or 1 gives no jump.
            float jumpOffset = MathUtils.sinDeg(180 * tween) * 300;

            float xOffset = tween * 35;
            float yOffset = tween * 165;

            // The shadow fades as the bear rises through the first 50 units, so a jump of 25 gives
            // an alpha of 0.5.
            if (jumpOffset > 0 && jumpOffset < 50) {
                bear.setShadowAlpha(1 - (jumpOffset / 50));
            }

            // The bear animates at half speed while it is placed in the bedroom.
            bear.draw(240 + xOffset, 200 + jumpOffset + yOffset, delta * 0.5f);
        } else {
            bear.draw(240, 200, delta);
        }
    }

    private void updateIAP() {

        // The listing is requested once the window is fully open; a null reply keeps the "..."
        // placeholders.
        if (iapTween.getValue() == 1 && !downloadedListingDetails) {
            downloadedListingDetails = true;

            //Load listing if listing has not already been loaded
            String[] listing = communicator.getListingDetails();
            if (listing != null) {
                iabListingDetails = listing;
            }

        }

        // Back closes the window only when it is fully open, but the press still resets the
        // cooldown while the window animates.
        if (Gdx.input.isKeyPressed(Input.Keys.BACK) && backInputT < 0) {
            backInputT = 0.5f;
            if (iapTween.getValue() == 1) {
                toggleMenuWindow(iapTween, Assets.UNLOAD);
            }
        }

        // Touches count only when the window is fully open.
        if (m.justTouched && iapTween.getValue() == 1) {
            if (closeMenuWindowCirc.contains(x, y)) {
                toggleMenuWindow(iapTween, Assets.UNLOAD);
                playSound(a.menuButtonS);
            } else {
                //See which item they want to buy
                for (int i = 0; i < iapBounds.length; i++) {
                    if (iapBounds[i].contains(x, y)) {
                        // An index below the IABItem.ITEMS length buys that item; otherwise the
                        // box at index 3 requests a rewarded video.
                        if (i < IABItem.ITEMS.length)
                            communicator.purchaseItem(IABItem.ITEMS[i]);
                        else if (i == 3) {
                            //Play ad for free coins
                            communicator.showRewardedVideo();
                        }
                    }
                }
            }
        }
    }

    private void updateSettings() {
        if (Gdx.input.isKeyPressed(Input.Keys.BACK) && backInputT < 0) {
            backInputT = 0.5f;
            if (settingsTween.getValue() == 1) {
                toggleMenuWindow(settingsTween, Assets.UNLOAD);
            }
        }

        // Each touch triggers at most one control, checked in this order; the flags change only in
        // memory until the next save.
        if (m.justTouched && settingsTween.getValue() == 1) {
            if (closeMenuWindowCirc.contains(x, y)) {
                toggleMenuWindow(settingsTween, Assets.UNLOAD);
                playSound(a.menuButtonS);
            } else if (soundCirc.contains(x, y)) {
                soundOn = !soundOn;
                playSound(a.menuButton1S);
            } else if (musicCirc.contains(x, y)) {
                musicOn = !musicOn;

                playSound(a.menuButton1S);
            } else if (notifCirc.contains(x, y)) {
                notifOn = !notifOn;
                playSound(a.menuButton1S);
            } else if (rateCirc.contains(x, y)) {
                // Opening the rating page marks both prompts as done.
                communicator.openURL("market://details?id=com.fenlavex.bear");
                twoHoursRated = true;
                rated = true;
                playSound(a.menuButton1S);
            } else if (fbCirc.contains(x, y)) {
                communicator.openURL("https://studio.example/social");
                playSound(a.menuButton1S);
            } else if (achiCirc.contains(x, y)) {
                m.pvp.showAchievements();
                playSound(a.menuButton1S);
            } else if (changeNameBounds.contains(x, y)) {
                setName(false);
                playSound(a.menuButton1S);
            }
        }
    }

    private void drawIAP() {
        // The texts slide in from both sides as the tween grows. At 0 they sit at -244 and 524,
        // outside the 480 wide view, and at 1 they sit at 56 and 224.
        float tw = iapTween.getValue();
        if (tw <= 0) return;

        m.drawOverlay(Colors.OVERLAY_GREEN, 0.6f * tw);
        m.drawTexture(a.menuWindowR, 240, 400, tw, 0);

        //Draw item descriptions
        a.font.getData().setScale(0.35f);
        a.font.setColor(Color.WHITE);

        a.font.draw(b, iabListingDetails[0], -244 + 300 * tw, 422, 200, Align.center, false);
        a.font.draw(b, iabListingDetails[1], 524 - 300 * tw, 422, 200, Align.center, false);
        a.font.draw(b, iabListingDetails[2], -244 + 300 * tw, 253, 200, Align.center, false);
    }

    private void drawSettings() {
        // The toggles drop 200 units from above while the outer ones slide 101 toward the centre,
        // and the name and birth texts slide in from opposite sides.
        float tw = settingsTween.getValue();
        if (tw <= 0) return;

        m.drawOverlay(Colors.OVERLAY_GREEN, 0.6f * tw);

        m.drawTexture(a.menuWindowR, 240, 400, settingsTween.getValue(), 0);

        m.drawTexture((soundOn) ? a.settingsOnR : a.settingsOffR, soundCirc.x + 101 - 101 * tw, soundCirc.y + 200 - 200 * tw, tw, 0);
        m.drawTexture((musicOn) ? a.settingsOnR : a.settingsOffR, musicCirc.x, musicCirc.y + 200 - 200 * tw, tw, 0);
        m.drawTexture((notifOn) ? a.settingsOnR : a.settingsOffR, notifCirc.x - 101 + 101 * tw, notifCirc.y + 200 - 200 * tw, tw, 0);

        a.font.getData().setScale(0.38f);
        a.font.setColor(Color.WHITE);
        a.font.draw(b, name, -160 + 300 * tw, 519, 200, Align.center, false);
        a.font.draw(b, stats.birth, 440 - 300 * tw, 452, 200, Align.center, false);
    }

    /**
     * Opens the window if its tween is at 0 and closes it otherwise, so a call mid-animation
     * reverses it. Opening blocks touch input and loads the given window texture; closing hands
     * input back to the main room. Opening eases out with overshoot, and closing eases in with a
     * pull-back.
     */
    public void toggleMenuWindow(Tweenable tween, final int asset) {
        boolean active = tween.getValue() > 0;

        if (!active) {
            playSound(a.swoshS, 1f);
            Gdx.input.setInputProcessor(null);
            a.loadWindowTexture(asset);
        } else {
            mainRoom.setInputProcessor();
        }

        // The callback runs when the tween completes. Passing Assets.UNLOAD (closing) unloads the
        // window texture after the closing animation.
        Tween.to(tween, 0, 1f).target((!active) ? 1 : 0).ease(active ? TweenEquations.easeInBack : TweenEquations.easeOutBack).setCallback(new TweenCallback() {
            @Override
            public void onEvent(int type, BaseTween<?> source) {
                if (asset == Assets.UNLOAD) {
                    m.out("unload texture");
                    a.loadWindowTexture(Assets.UNLOAD);
                }
            }
        }).start(m.tweenManager);
    }

    public void drawCoins(float offsetX, float offsetY) {
        // During a mini-game, the reward bar, the reward animation and the floating coins are
        // drawn first. The balance and level counters are always drawn, shifted by the offsets.
        if (app != null && !app.loadingAssets && appLoader.playingGame) {
            b.draw(a.miniGameProgressR, 27 + offsetX, 465 + offsetY);
            // The bar width is the full texture width times visualMiniGameProgress.
            b.draw(a.miniGameProgressBarR, 46.5f + offsetX, 472.6f + offsetY, a.w(a.miniGameProgressBarR) * visualMiniGameProgress, a.h(a.miniGameProgressBarR));

            miniGameReward.setSize(0.8f);
            miniGameReward.setPosition(159 + offsetX, 490 + offsetY);
            // The reward skeleton is rendered only while its animation is running.
            if (!miniGameReward.isComplete()) miniGameReward.render(delta);

            coinManager.draw();
        }

        updateVisualCoins();
        m.drawTexture(a.coinBkR, 65 + offsetX, 502 + offsetY);
        a.font.getData().setScale(0.33f);
        a.font.setColor(Color.WHITE);
        a.font.draw(b, Integer.toString((int) visualCoins), offsetX - 20, 510 + offsetY, 200, Align.center, false);
        // Two-digit levels use a smaller font, and single digits sit 4 units higher.
        a.font.getData().setScale((stats.level < 10) ? 0.32f : 0.25f);
        a.font.draw(b, Integer.toString(stats.level), offsetX - 75, 493 + offsetY + ((stats.level < 10) ? 4 : 0), 200, Align.center, false);

    }

    /**
     * Displayed balance, which moves toward coins each time drawCoins runs.
     */
    float visualCoins;
    void updateVisualCoins() {
        // The speed scales with the gap. Moving from 0 toward 500 gives a mul of 50, so a delta of
        // 0.016 moves 16, while gaps under 10 move at a flat 20 per unit delta. It stops exactly
        // on coins and never goes past it.
        float mul = Math.max(Math.abs(visualCoins - coins) / 10f, 1);
        if (visualCoins < coins) {
            visualCoins += delta * 20 * mul;
            if (visualCoins > coins) visualCoins = coins;
        } else if (visualCoins > coins) {
            visualCoins -= delta * 20 * mul;
            if (visualCoins < coins) visualCoins = coins;
        }
    }

    public void renderFlyingCoins() {
        renderFlyingCoins(0);
    }

    /**
     * Walks backwards so that removeIndex doesn't skip the next coin; a coin is dropped once it
     * has faded or shrunk to zero.
     */
    public void renderFlyingCoins(float offset) {
        for (int i = coinArray.size - 1; i >= 0; i--) {
            Coin c = coinArray.get(i);
            c.update(delta, offset);
            c.draw();
            if (c.alpha <= 0 || c.scale <= 0) coinArray.removeIndex(i);
        }
    }

    public void addCoins(int coins) {
        // Adds to the balance, gives two experience per coin and counts toward coinsEarned.
        this.coins += coins;
        stats.addExperience(coins * 2);

        coinsEarned += coins;

        // unlockAchievement records the id, so later calls past 1000 do nothing more.
        if (coinsEarned >= 1000) {
            unlockAchievement("CgkI_bigk9MHEAIQAw");
        }

        //Update mini game
        if (app != null && appLoader.playingGame) {
            if (!resettingProgressBar) {
                // Each coin fills 1/300 of the bar, so 100 coins add 0.333 and 300 coins fill it;
                // progress is capped at 1.
                miniGameProgress += coins / 300f;
                if (miniGameProgress > 1) miniGameProgress = 1;
            }
        }
    }

    private void updateMiniGameRewards() {
        if (visualMiniGameProgress < miniGameProgress) {
            // The bar rises at 0.30 per unit delta, so filling it from 0 to 1 takes about 3.3.
            visualMiniGameProgress += delta * 0.30f;
            if (visualMiniGameProgress > miniGameProgress) visualMiniGameProgress = miniGameProgress;

            // The reward starts only once both the real and the visual progress reach 1.
            if (visualMiniGameProgress >= 1 && miniGameProgress >= 1) {
                visualMiniGameProgress = 1;
                createMiniGameReward();
            }
        } else if (miniGameReward.isComplete()) {
            // After the reward animation completes, the bar drains at 1 per unit delta, and
            // progress is unblocked once it is empty.
            if (resettingProgressBar) {
                visualMiniGameProgress -= delta * 1;
                if (visualMiniGameProgress < 0) {
                    visualMiniGameProgress = 0;

                    resettingProgressBar = false;
                }
            }
        }

    }

    private void createMiniGameReward() {
        //Random mini game reward
        miniGameProgress = 0;
        resettingProgressBar = true;

        //Reroll until the reward type can still be obtained
        int type = MathUtils.random(2);

        // Rerolls card or sticker rewards that can't be granted; type 0 is never rejected, so the
        // loop ends.
        while ((!cards.canObtainMoreCards() && type == 1) ||
                (!stickers.canObtainMoreStickers() && type == 2)) {
            type = MathUtils.random(2);
        }

        miniGameReward.clearAnimations();

        switch (type) {
            case 0:
                miniGameReward.setAnimation("win_coin", false);
                break;
            case 1:
                miniGameReward.setAnimation("win_cards", false);
                // Card and sticker rewards add one to the count available in their room.
                cards.cardsAvailable++;
                break;
            case 2:
                miniGameReward.setAnimation("win_stickers", false);
                stickers.stickersAvailable++;
                break;
        }


    }

    void updateCurrencyVisuals() {
        // coinF goes from 0 through 19, a full cycle of 20 steps every 0.8 of delta.
        coinT += delta;
        if (coinT >= 0.04f) {
            coinT = 0;
            coinF++;
            if (coinF > 19) coinF = 0;
        }
    }

    @Override
    public void transitionDone(int reference) {

        // Flying coins are cleared on every transition so they don't carry over to the next
        // screen.
        coinArray.clear(); //Clear coins from previous screen

        switch (reference) {
            case MAIN_TO_APP:
                //Disable touch input
                Gdx.input.setInputProcessor(null);

                // MAIN_TO_APP autosaves, disposes the main room and loads appToLoad, which must be
                // set before the transition ends.
                autoSave();
                bear.resetValues();
                mainRoom.disposeAll();
                appToLoad.load();
                break;
            case APP_TO_MAIN:
                // APP_TO_MAIN disposes the app, restores banners and the main music, shows an
                // interstitial if the view is in portrait, and reactivates the main room.
                autoSave();

                communicator.showBanners(true);
                bear.resetValues();
                app.dispose();
                app = null;

                if (a.music != a.mainMusic) a.setMainMusic(-1, true);

                if (m.portrait) showInterstitial();

                m.setOrientation(true);
                appLoader.playingGame = false;

                mainRoom.activate();

                break;
            case APP_TO_APP://Shift to different app
                // Disposes any current app before loading the next one.
                autoSave();
                bear.resetValues();
                if (app != null) {
                    app.dispose();
                    app = null;
                }
                appToLoad.load();
                break;
        }
    }

    void autoSave() {
        //Save game
        if (autoSaveTimer <= 0) {
            save(false);
            prefs.flush();
            autoSaveTimer = 30;
        }
    }

    public boolean menuWindowOpen() {
        // True while either menu window is open or animating.
        return settingsTween.getValue() > 0 || iapTween.getValue() > 0;
    }

    //*** RECIEVE A BYTE ARRAY FROM CONNECTED PLAYER ***//
    public void messageFromPvP(byte ... message) {
        // Type 24 is the room handshake. Byte 1 holds the sender's room code, and a match is
        // passed on as simple message 4, while a mismatch disconnects.
        if (message[0] == (byte)24) {
            //Room handshake
            if (message[1] == getMultiplayerRoom()) {
                // 4 is neither 24 nor 25, so simpleMessageFromPvP forwards it to whichever of
                // outdoor or bomber is the current app.
                simpleMessageFromPvP(4); //Same room, signal a start
            } else {
                //Different rooms, boot
                m.pvp.disconnect();
            }
        } else {
            // Any other message is decoded with the current room's encoding; nothing happens if
            // neither room is the current app.
            if (outdoor != null && app == outdoor) outdoor.onMessageRecieved(OutdoorEncoding.decodeMessage(message));
            else if (bomber != null && app == bomber) bomber.onMessageRecieved(BomberEncoding.decodeMessage(message));
        }
    }

    public void simpleMessageFromPvP(int ... msg) {
        // On 24, this side replies with its own room code and tells both rooms the connection is
        // up, whatever screen is shown.
        if (msg[0] == (byte)24) {
            //Respond with appropriate room code
            byte[] appMsg = {24, (byte) getMultiplayerRoom()};

            //Update both apps
            outdoor.onConnectionEstablished();
            bomber.onConnectionEstablished();

            m.pvp.sendReliableMsg(appMsg);
        } else if (msg[0] == (byte)25) {
            //Ping
            multiplayerT = 1.5f;
        } else if (outdoor != null && app == outdoor) {
            // Other codes go, unchanged, to the current multiplayer room.
            outdoor.onMessageRecieved(msg);
        } else if (bomber != null && app == bomber) {
            bomber.onMessageRecieved(msg);
        }
    }

    /**
     * Codes sent in the handshake: 1 for outdoor, 2 for bomber and 0 for anything else, including
     * the main room.
     */
    public int getMultiplayerRoom() {
        //Check which room player is in
        if (app == outdoor) return 1;
        if (app == bomber) return 2;

        return 0;
    }

    /**
     * Hit areas in the 480 by 800 view for the rate prompt buttons and the menu window's close
     * button.
     */
    Circle promptAccept = new Circle(240,272,55) , promptDeny = new Circle(387,444,35);
    Circle closeMenuWindowCirc = new Circle(240, 569, 40);

    /**
     * The settings toggles sit in a row of three, with the action buttons in a row below them.
     */
    Circle soundCirc = new Circle(139, 329, 35), musicCirc = new Circle(240, 329, 35), notifCirc = new Circle(341, 329, 35);
    Circle rateCirc = new Circle(140, 256, 40), fbCirc = new Circle(240, 256, 40), achiCirc = new Circle(340, 256, 40);

    /**
     * Both windows animate from 0 (closed) to 1 (open); any value above 0 means the window is on
     * screen.
     */
    Tweenable settingsTween = new Tweenable(), iapTween = new Tweenable();

    /**
     * Four shop boxes in a two-by-two grid, top row first; the indices match the checks in
     * updateIAP.
     */
    Rectangle[] iapBounds = new Rectangle[]{new Rectangle(104, 398, 109, 151), new Rectangle(268, 398, 109, 151)
            , new Rectangle(104, 225, 109, 151), new Rectangle(268, 225, 109, 151)};

    /**
     * Three texts drawn in drawIAP at indices 0 to 2, replaced by the listing once it is loaded.
     */
    String[] iabListingDetails = new String[]{"...", "...", "..."}; //Warehouse for loaded listing info

    /**
     * Area of the name text in settings; a tap opens the rename dialog.
     */
    Rectangle changeNameBounds = new Rectangle(118, 486, 223, 64);

    public void unlockAchievement(String achievement_id) {
        // The prefs key records the unlock locally, so the platform is called at most once per id;
        // the record is flushed at once.
        if (!prefs.contains(achievement_id)) {
            m.pvp.unlockAchievement(achievement_id);
            prefs.putString(achievement_id, "unlocked");
            prefs.flush();
        }
    }

    public void boughtItem(String productId) {
        // Known product ids add 5000, 10000 or 25000 coins through addCoins; any purchase,
        // recognised or not, removes ads.
        if (productId.equals("coins0")) {
            addCoins(5000);
        } else if (productId.equals("coins1")) {
            addCoins(10000);
        } else if (productId.equals("coins2")) {
            addCoins(25000);
        }

        removedAds = true;

        save(false);
    }

    public void onCompletedVideoAd() {
        // Goes through addCoins, so the 100 coins also give experience and, during a mini-game,
        // bar progress.
        addCoins(100);
    }

    /**
     * Created in postConstruct.
     */
    public ShopParticles shopParticles;
}
