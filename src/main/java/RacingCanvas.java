/*
 * Runs a whole racing game on one full-screen 176×208 canvas. Each call to paint both draws and
 * advances the current screen, a numbered state that setScreen switches after releasing the old
 * screen's resources and preparing the new one's. Key events only record the latest key code, game
 * action and release in static flags, and the screen branches in paint consume and clear them, so
 * a press is handled in at most one frame. Sound requests are likewise only queued, and
 * flushSounds hands them to the sound engine. The race draws a pseudo-3D road: updateWorld
 * projects the segments read by loadTrack into per-row tables that the sky, road, obstacle, ghost
 * and car drawing all read. Credits, upgrades and the chosen car are kept in a record store
 * through saveRecord and loadRecord.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RacingCanvas extends FullCanvas {
    /**
     * Every label constant below is read from this array by position in the static initializer, so
     * the resource must hold at least 77 strings in that order.
     */
    public static String[] gameText;
    private static XozRacing midlet;
    private static AbstractSoundPlayer engine;
    private static BitmapFont fontLarge;
    private static BitmapFont fontGrey;
    public static String buildTag;
    public static String serverUrl;
    /**
     * Latest pressed key, stored by keyPressed and read by the screen branches in paint. setScreen
     * zeroes it so a press that caused a switch is not handled again by the new screen.
     */
    public static int keyCode;
    /**
     * Canvas game action for keyCode, or 0 when getGameAction failed. Branches compare it with UP
     * (1), LEFT (2), RIGHT (5), DOWN (6) and FIRE (8).
     */
    public static int gameAction;
    /**
     * Set on each press and cleared by whichever screen branch consumes it, so one press acts in
     * at most one frame.
     */
    public static boolean keyPending;
    /**
     * Set on any release. Which key was released is not kept, so the race zeroes the car input on
     * every release.
     */
    public static boolean keyReleasedPending;
    /**
     * Last sound requested through queueSound. A repeat request for the same sound is skipped so
     * running music is not restarted, and -1 lets the next request through.
     */
    public static int lastQueuedSound = -1;
    /**
     * Pending play request for flushSounds, -1 when none. queuedLoops goes with it, and the menu
     * music passes -1 there.
     */
    public static int queuedSound = -1;
    public static int queuedLoops = -1;
    /**
     * Set by stopSound and cleared by flushSounds once the engine has been told to stop.
     */
    public static boolean stopRequested;
    /**
     * At most one unload can be pending, and a later call replaces an earlier one before
     * flushSounds runs.
     */
    public static int soundToUnload = -1;
    public static int pendingTicks = -1;
    /**
     * 0 means silent. 1 plays at volume 40 and 2 at volume 100. queueSound and queueEffect drop
     * requests while it is 0, and nextOption cycles it.
     */
    public static int soundMode = 1;
    /**
     * Flipped by toggleOption and shown on menu item 8. It is stored and restored with the
     * progress record.
     */
    public static boolean soundOn = true;
    /**
     * Current screen number. paint dispatches on it, and setScreen assigns it only after running
     * the teardown for the old value and the setup for the new one.
     */
    public static int screen;
    public static Graphics graphics;
    /**
     * Frames left for the status box drawn over every screen. While it is non-zero, keyPressed
     * drops presses.
     */
    public static int messageTicks;
    public static String message;
    public static final String selectLabel;
    public static final String backLabel;
    public static final String continueLabel;
    public static final String confirmLabel;
    public static final String emptyLabel;
    public static final String startLabel;
    public static final String optionsLabel;
    public static final String buyLabel;
    public static final String buyCarLabel;
    public static final String lockedLabel;
    public static final String phoneHintLabel;
    public static final String creditsPrefix;
    public static final String category0;
    public static final String category1;
    public static final String category2;
    public static final String category3;
    public static final String category4;
    public static final String priceHint0;
    public static final String priceHint1;
    public static final String priceHint2;
    public static final String priceHint3;
    public static final String noBoostLabel;
    public static final String difficulty0;
    public static final String difficulty1;
    public static final String difficulty2;
    public static final String difficulty3;
    public static final String garageTitle;
    public static final String carItemA;
    public static final String carItemB;
    public static final String carItemC;
    public static final String carItemD;
    public static final String tierItemA;
    public static final String tierItemB;
    public static final String tierItemC;
    public static final String tierItemD;
    public static final String tierItemE;
    public static final String lapLabel;
    public static final String bonusLabel;
    public static final String noRankLabel;
    public static final String rankLabel;
    public static final String modePrefix;
    public static final String soundPrefix;
    public static final String offValue;
    public static final String onValue;
    public static final String modeValue1;
    public static final String modeValue2;
    public static String[] helpLines;
    public static final String titleText;
    public static final String menuPlay;
    public static final String menuOptions;
    public static final String menuHelp;
    public static final String menuRank;
    public static final String menuScores;
    public static final String menuBack;
    public static final String menuSound;
    public static final String menuCredits;
    public static final String menuQuit;
    public static final String menuAbout;
    public static final String menuSubmit;
    public static final String menuSave;
    public static final String menuLoad;
    public static final String introText;
    public static final String messageLine1;
    public static final String messageLine2;
    public static final String resetWarning;
    public static final String garageHint;
    public static final String emptyHint;
    public static final String purchaseHint;
    public static final String notEnoughText;
    public static final String priceTag;
    public static final String shopLabel;
    public static final String trackHeader;
    public static final String targetLabel;
    public static final String costLabel;
    public static final String boostWinText;
    public static final String boostLoseText;
    public static final String finishText;
    public static final String carItemE;
    /**
     * One row per upgrade category, indexed by that category's level in carSettings. The trailing
     * 0 marks the top level, where nothing more can be bought. For example, category 1 at level 1
     * costs 3000, and after that purchase its price reads 0.
     */
    public static final int[][] tierCosts;
    /**
     * Its length is the number of tracks. It sizes the high-score tables, the track cycling on the
     * score screen and the ghost stores removed by clearRecordStores.
     */
    public static final String[] trackNames;
    /**
     * Full entry fee per track. The cheaper race option charges a fifth of it, and the finish
     * bonus pays at least 500 per rating point.
     */
    public static final int[] trackPrizes;
    /**
     * Per-track colours for the sky above the skyline, the ground between the skyline and the road
     * horizon, and the two alternating road stripes, all indexed by trackIndex.
     */
    public static final int[] skyColors;
    public static final int[] groundColors;
    public static final int[] trackColorsA;
    public static final int[] trackColorsB;
    /**
     * Tracks on which drawRain runs during the countdown, the race and the pause menu.
     */
    public static final boolean[] rainTracks;
    /**
     * Width of the ground source image. It serves as the full road width at scale 380 when cars
     * and obstacles are placed sideways.
     */
    public static int groundWidth;
    /**
     * Segment count of the loaded track. Each segment spans 260 progress units, and segment
     * lookups wrap modulo this length.
     */
    public static short trackLength;
    /**
     * Per-segment signed bend and hill values. A bend above 3 or below -3 ten segments ahead
     * triggers the HUD warning.
     */
    public static byte[] trackBends;
    public static byte[] trackHills;
    /**
     * One renderer slot per obstacle kind, 15 in all. Slots for kinds the loaded track does not
     * use stay null.
     */
    public static Obstacle[] obstacles;
    public static int obstacleCount;
    /**
     * Parallel arrays per placed obstacle: its segment, its lateral offset in percent of
     * groundWidth, and its kind. The scan in updateWorld expects the segments in ascending order.
     */
    public static short[] obstaclePos;
    public static byte[] obstacleOffset;
    public static byte[] obstacleKind;
    /**
     * Two stripe variants, each holding 55 two-pixel rows that get wider toward the bottom of the
     * screen, indexed as [lane][row / 2].
     */
    public static Image[][] groundTiles;
    public static Image skyline;
    public static Image[] carSprites;
    public static Image[] ghostSprites;
    /**
     * Frames elapsed in the race, counted only until the second lap ends. Each frame is shown as
     * 60 ms.
     */
    public static int raceTicks;
    /**
     * Reference time set when the countdown starts. The result screen compares it with raceTicks
     * to rate the run.
     */
    public static int parTicks;
    public static int selectedCategory;
    public static final String[] categoryLabels;
    public static final String[] priceHints;
    /**
     * Five upgrade levels, one per category, each an index into that category's tierCosts row.
     * Only car 0 passes them to its physics.
     */
    public static byte[] carSettings;
    /**
     * Change it only through setCredits so that creditsLabel stays in step.
     */
    public static int credits;
    public static String creditsLabel;
    public static int selectedCar;
    public static boolean carBought;
    public static int trackIndex;
    /**
     * True when the full-fee race option was picked. Only then does the result screen add the
     * bonus to credits.
     */
    public static boolean bonusEnabled;
    public static final String[] difficultyNames;
    /**
     * Table position of the last result, or -1 when it did not qualify or after the main menu was
     * entered. bestTrack names the track the position belongs to.
     */
    public static int bestRank;
    public static int bestTrack;
    /**
     * One flag per obstacle kind seen by loadTrack, so loadObstacles builds renderers only for
     * kinds the track uses.
     */
    public static boolean[] trackUsed;
    /**
     * Digits typed on the number entry screen.
     */
    public static StringBuffer textBuffer;
    /**
     * Written by the submitter thread: the status text shown on screen 13 and the done flag that
     * screen 12 polls each frame.
     */
    public static String submitStatus;
    public static boolean submitDone;
    public static Thread submitThread;
    public static Image[] guiSprites;
    public static Image[] hudSprites;
    public static Image titleImage;
    public static Image menuBackground;
    public static Image[] garageImages;
    public static Image trackImage;
    /**
     * The player's track progress, copied each frame, at 260 units per segment.
     */
    public static int trackPos;
    public static int sideOffset;
    public static CarPhysics playerCar;
    public static CarPhysics ghostCar;
    /**
     * runSave records the current run's inputs with their ticks. ghostSave holds the stored run
     * that is replayed as the ghost car.
     */
    public static SaveData runSave;
    public static SaveData ghostSave;
    /**
     * Frames left in the start sequence. It starts at 59, and the race begins when it reaches 0.
     */
    public static int countdown;
    public static int lastLap;
    /**
     * Step counter shared by the startup loader (screen 0, bounded by loadSteps) and the race
     * loader (screen 21, scaled by hudLoadSteps). Each painted frame runs one step.
     */
    public static int loadStep;
    public static int loadSteps;
    public static int hudLoadSteps;
    /**
     * While true, the race is paused and the in-race menu is shown.
     */
    public static boolean quitRequested;
    public static int animTick;
    /**
     * Per-row tables filled by updateWorld at even row numbers from the horizon row to 108: road
     * centre x, screen y, stripe lane, perspective scale, track segment and depth in progress
     * units.
     */
    public static short[] sceneX;
    public static short[] sceneY;
    public static byte[] sceneLane;
    public static int[] sceneScale;
    public static short[] sceneSeg;
    public static int[] sceneRow;
    /**
     * Skyline scroll offsets in 1/1024 pixel. The x offset wraps at one skyline width.
     */
    public static int groundScrollX;
    public static int groundScrollY;
    /**
     * Apparent-size steps in percent of full size. drawSprite uses them to pick one of six
     * pre-scaled frames.
     */
    private static final int[] scaleThresholds;
    public static int[] rainX;
    public static int[] rainY;
    public static Random random;
    /**
     * Set by updateWorld while the kind 10 cover is drawn. drawRain then stops respawning drops
     * that leave the screen.
     */
    public static boolean occluded;
    /**
     * Needle tip offsets for gauge levels 0 to 9, given for a gauge 20 pixels high.
     */
    public static final int[] needleDeltaX;
    public static final int[] needleDeltaY;
    /**
     * Copies of the needle offsets scaled to the actual gauge sprite, built on the first drawHud
     * call.
     */
    public static int[] hudNeedleX;
    public static int[] hudNeedleY;
    /**
     * Icon index and remaining frames of the bend warning drawn by drawHud.
     */
    public static int warnIcon;
    public static int warnTimer;
    /**
     * Arrow animation phase 0 to 7, advanced on each drawBanner call.
     */
    private static int bannerStep;

    /**
     * Stores the midlet and the build tag, then the score server address. All of these are static,
     * so a new canvas replaces the values of the previous one.
     */
    public RacingCanvas(XozRacing app) {
        super();
        this.midlet = app;
        this.buildTag = "Build_NGage";
        // An application property, when present, replaces the default build tag.
        final String token = this.midlet.getAppProperty("MaX-Token");
        if (token != null) {
            this.buildTag = token;
        }
        this.serverUrl = "http://scores.example/gate/";
    }

    static {
        // The string table must load first because every label below is read from it by index. A
        // missing resource, or one with fewer than 77 entries, makes class initialization fail.
        gameText = loadStrings("/game.txt");
        selectLabel = RacingCanvas.gameText[0];
        backLabel = RacingCanvas.gameText[1];
        continueLabel = RacingCanvas.gameText[2];
        confirmLabel = RacingCanvas.gameText[3];
        emptyLabel = RacingCanvas.gameText[4];
        startLabel = RacingCanvas.gameText[5];
        optionsLabel = RacingCanvas.gameText[6];
        buyLabel = RacingCanvas.gameText[7];
        buyCarLabel = RacingCanvas.gameText[8];
        lockedLabel = RacingCanvas.gameText[9];
        phoneHintLabel = RacingCanvas.gameText[10];
        creditsPrefix = RacingCanvas.gameText[11];
        category0 = RacingCanvas.gameText[12];
        category1 = RacingCanvas.gameText[13];
        category2 = RacingCanvas.gameText[14];
        category3 = RacingCanvas.gameText[15];
        category4 = RacingCanvas.gameText[16];
        priceHint0 = RacingCanvas.gameText[17];
        priceHint1 = RacingCanvas.gameText[18];
        priceHint2 = RacingCanvas.gameText[19];
        priceHint3 = RacingCanvas.gameText[20];
        noBoostLabel = RacingCanvas.gameText[21];
        difficulty0 = RacingCanvas.gameText[22];
        difficulty1 = RacingCanvas.gameText[23];
        difficulty2 = RacingCanvas.gameText[24];
        difficulty3 = RacingCanvas.gameText[25];
        garageTitle = RacingCanvas.gameText[26];
        carItemA = RacingCanvas.gameText[27];
        carItemB = RacingCanvas.gameText[28];
        carItemC = RacingCanvas.gameText[29];
        carItemD = RacingCanvas.gameText[30];
        tierItemA = RacingCanvas.gameText[31];
        tierItemB = RacingCanvas.gameText[32];
        tierItemC = RacingCanvas.gameText[33];
        tierItemD = RacingCanvas.gameText[34];
        tierItemE = RacingCanvas.gameText[35];
        lapLabel = RacingCanvas.gameText[36];
        bonusLabel = RacingCanvas.gameText[37];
        noRankLabel = RacingCanvas.gameText[38];
        rankLabel = RacingCanvas.gameText[39];
        modePrefix = RacingCanvas.gameText[40];
        soundPrefix = RacingCanvas.gameText[41];
        offValue = RacingCanvas.gameText[42];
        onValue = RacingCanvas.gameText[43];
        modeValue1 = RacingCanvas.gameText[44];
        modeValue2 = RacingCanvas.gameText[45];
        titleText = RacingCanvas.gameText[46];
        menuPlay = RacingCanvas.gameText[47];
        menuOptions = RacingCanvas.gameText[48];
        menuHelp = RacingCanvas.gameText[49];
        menuRank = RacingCanvas.gameText[50];
        menuScores = RacingCanvas.gameText[51];
        menuBack = RacingCanvas.gameText[52];
        menuSound = RacingCanvas.gameText[53];
        menuCredits = RacingCanvas.gameText[54];
        menuQuit = RacingCanvas.gameText[55];
        menuAbout = RacingCanvas.gameText[56];
        menuSubmit = RacingCanvas.gameText[57];
        menuSave = RacingCanvas.gameText[58];
        menuLoad = RacingCanvas.gameText[59];
        introText = RacingCanvas.gameText[60];
        messageLine1 = RacingCanvas.gameText[61];
        messageLine2 = RacingCanvas.gameText[62];
        resetWarning = RacingCanvas.gameText[63];
        garageHint = RacingCanvas.gameText[64];
        emptyHint = RacingCanvas.gameText[65];
        purchaseHint = RacingCanvas.gameText[66];
        notEnoughText = RacingCanvas.gameText[67];
        priceTag = RacingCanvas.gameText[68];
        shopLabel = RacingCanvas.gameText[69];
        trackHeader = RacingCanvas.gameText[70];
        targetLabel = RacingCanvas.gameText[71];
        costLabel = RacingCanvas.gameText[72];
        boostWinText = RacingCanvas.gameText[73];
        boostLoseText = RacingCanvas.gameText[74];
        finishText = RacingCanvas.gameText[75];
        carItemE = RacingCanvas.gameText[76];
        // The final 0 in each row ends that category's purchasable levels.
        tierCosts = new int[][]{{2000, 5000, 10000, 0}, {1000, 3000, 0}, {2000, 5000, 0}, {3000, 7000, 10000, 0}, {2000, 5000, 0}};
        trackNames = new String[]{"测试赛道", "摩纳哥", "墨尔本", "德国西南黑森林"};
        trackPrizes = new int[]{0, 2000, 4000, 10000};
        skyColors = new int[]{2035819, 2849763, 16777215, 3881274};
        groundColors = new int[]{3297345, 7959395, 6842995, 263172};
        trackColorsA = new int[]{6123520, 5658112, 15657130, 11039};
        trackColorsB = new int[]{6518528, 5659904, 15654274, 15146};
        rainTracks = new boolean[]{true, false, false, true};
        RacingCanvas.groundWidth = 0;
        RacingCanvas.trackLength = 0;
        RacingCanvas.trackBends = null;
        RacingCanvas.trackHills = null;
        RacingCanvas.obstacles = null;
        RacingCanvas.obstacleCount = 0;
        RacingCanvas.obstaclePos = null;
        RacingCanvas.obstacleOffset = null;
        RacingCanvas.obstacleKind = null;
        RacingCanvas.groundTiles = null;
        RacingCanvas.skyline = null;
        RacingCanvas.carSprites = null;
        RacingCanvas.ghostSprites = null;
        RacingCanvas.raceTicks = 0;
        RacingCanvas.parTicks = 0;
        RacingCanvas.selectedCategory = 0;
        // Built after the category strings are assigned. Moving these arrays above those
        // assignments would fill them with nulls.
        categoryLabels = new String[]{RacingCanvas.category0, RacingCanvas.category1, RacingCanvas.category2, RacingCanvas.category3, RacingCanvas.category4};
        // Category 4 reuses the first price hint.
        priceHints = new String[]{RacingCanvas.priceHint0, RacingCanvas.priceHint1, RacingCanvas.priceHint2, RacingCanvas.priceHint3, RacingCanvas.priceHint0};
        RacingCanvas.carSettings = null;
        RacingCanvas.credits = 0;
        RacingCanvas.creditsLabel = null;
        RacingCanvas.selectedCar = 0;
        RacingCanvas.carBought = false;
        RacingCanvas.trackIndex = 0;
        RacingCanvas.bonusEnabled = false;
        difficultyNames = new String[]{RacingCanvas.difficulty0, RacingCanvas.difficulty1, RacingCanvas.difficulty2, RacingCanvas.difficulty3};
        RacingCanvas.bestRank = -1;
        RacingCanvas.bestTrack = -1;
        // One flag for each obstacle kind from 0 to 14.
        RacingCanvas.trackUsed = new boolean[14 + 1];
        RacingCanvas.textBuffer = new StringBuffer(16);
        RacingCanvas.submitStatus = null;
        RacingCanvas.submitDone = false;
        RacingCanvas.submitThread = null;
        RacingCanvas.guiSprites = null;
        RacingCanvas.hudSprites = null;
        RacingCanvas.titleImage = null;
        RacingCanvas.menuBackground = null;
        RacingCanvas.garageImages = null;
        RacingCanvas.trackImage = null;
        RacingCanvas.trackPos = 0;
        RacingCanvas.sideOffset = 0;
        RacingCanvas.playerCar = null;
        RacingCanvas.ghostCar = null;
        RacingCanvas.runSave = new SaveData();
        RacingCanvas.ghostSave = new SaveData();
        RacingCanvas.countdown = 0;
        RacingCanvas.lastLap = 0;
        RacingCanvas.loadStep = 0;
        // Screen 0 runs steps 0 to 14: fonts, sprites, menu, scores, help, engine, then sounds 0
        // to 6. Step 15 leaves the loader.
        RacingCanvas.loadSteps = 14;
        // The race loader's progress bar fills in sixths.
        RacingCanvas.hudLoadSteps = 6;
        RacingCanvas.quitRequested = false;
        RacingCanvas.animTick = 0;
        // Rows are even numbers up to 108, so 110 slots cover every row updateWorld writes.
        RacingCanvas.sceneX = new short[55 * 2];
        RacingCanvas.sceneY = new short[55 * 2];
        RacingCanvas.sceneLane = new byte[55 * 2];
        RacingCanvas.sceneScale = new int[55 * 2];
        RacingCanvas.sceneSeg = new short[55 * 2];
        RacingCanvas.sceneRow = new int[55 * 2];
        RacingCanvas.groundScrollX = 0;
        RacingCanvas.groundScrollY = 0;
        scaleThresholds = new int[]{100, 75, 56, 42, 31, 23};
        RacingCanvas.rainX = new int[20];
        RacingCanvas.rainY = new int[20];
        RacingCanvas.random = new Random();
        RacingCanvas.occluded = false;
        needleDeltaX = new int[]{-6, -7, -5, -2, 2, 5, 7, 7, 7, 6};
        needleDeltaY = new int[]{4, 0, -5, -7, -7, -6, -4, -1, 2, 5};
        RacingCanvas.hudNeedleX = null;
        RacingCanvas.hudNeedleY = null;
        RacingCanvas.warnIcon = 0;
        RacingCanvas.warnTimer = 0;
        RacingCanvas.bannerStep = 0;
    }

    /**
     * Reads a big-endian short count followed by that many modified UTF-8 strings. On any error it
     * returns what it has so far: null before the array exists, otherwise an array whose unread
     * tail is null.
     */
    public static final String[] loadStrings(final String resourcePath) {
        String[] strings = null;
        try {
            // The class of Object is used only to resolve the absolute resource path.
            final Class clazz = new Object().getClass();
            final DataInputStream dis = new DataInputStream(clazz.getResourceAsStream(resourcePath));
            final int count = dis.readShort();
            strings = new String[count];
            for (int i = 0; i < count; ++i) {
                strings[i] = dis.readUTF();
            }
            dis.close();
            return strings;
        } catch (Exception ex) {
            return strings;
        }
    }

    /**
     * Returns null instead of throwing when the image is missing or cannot be decoded. Callers
     * that draw or measure the result need the resource present.
     */
    public static final Image loadImage(final String resourcePath) {
        try {
            return Image.createImage(resourcePath);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads an image pack: a short count, one short byte size per image, then the encoded images
     * back to back. One buffer sized to the largest entry is reused for every image, because
     * createImage has decoded each image before the next read overwrites the bytes. On error it
     * returns the array filled so far, or null.
     */
    public static final Image[] loadImages(final String resourcePath) {
        Image[] result = null;
        try {
            final DataInputStream dis = new DataInputStream(XozRacing.gameCanvas.getClass().getResourceAsStream(resourcePath));
            final int[] imageSizes = new int[dis.readShort()];
            result = new Image[imageSizes.length];
            int maxSize = 0;
            for (int i = 0; i < imageSizes.length; ++i) {
                imageSizes[i] = dis.readShort();
                if (imageSizes[i] > maxSize) {
                    maxSize = imageSizes[i];
                }
            }
            final byte[] imageData = new byte[maxSize];
            for (int i = 0; i < imageSizes.length; ++i) {
                int totalRead = 0;
                int bytesRead;
                // A single read may return fewer bytes than asked for, so it repeats until the
                // entry is complete.
                do {
                    bytesRead = dis.read(imageData, totalRead, imageSizes[i] - totalRead);
                    totalRead += bytesRead;
                } while (bytesRead != -1 && totalRead < imageSizes[i]);
                result[i] = Image.createImage(imageData, 0, imageSizes[i]);
            }
            dis.close();
            System.gc();
            return result;
        } catch (Exception ex) {
            return result;
        }
    }

    /**
     * Only records the press; paint acts on it in its next frame. Presses made while a status
     * message is showing are dropped.
     */
    public final void keyPressed(final int keyCode) {
        if (RacingCanvas.messageTicks == 0) {
            this.keyCode = keyCode;
            this.gameAction = 0;
            this.keyPending = true;
            // getGameAction throws IllegalArgumentException for a key code the device does not
            // map, which leaves gameAction at 0.
            try {
                this.gameAction = this.getGameAction(keyCode);
            } catch (Exception ex) {
            }
        }
    }

    public final void keyReleased(final int keyCode) {
        this.keyReleasedPending = true;
    }

    /**
     * Queues a sound for flushSounds unless sound is off or this sound was the last one queued
     * here, so entering a menu again does not restart music that is already playing. A later
     * request in the same frame replaces an earlier one.
     */
    public static final void queueSound(final int sound, final int loops) {
        if (RacingCanvas.soundMode > 0 && sound != RacingCanvas.lastQueuedSound) {
            RacingCanvas.queuedSound = sound;
            RacingCanvas.queuedLoops = loops;
            RacingCanvas.lastQueuedSound = sound;
        }
    }

    /**
     * Queues a one-shot sound even when it repeats. It clears lastQueuedSound so that the next
     * queueSound plays even its previous sound again.
     */
    public static final void queueEffect(final int sound) {
        if (RacingCanvas.soundMode > 0) {
            RacingCanvas.queuedSound = sound;
            RacingCanvas.queuedLoops = 1;
        }
        RacingCanvas.lastQueuedSound = -1;
    }

    /**
     * Clearing lastQueuedSound lets the stopped music be queued again later.
     */
    public static final void stopSound() {
        RacingCanvas.stopRequested = true;
        RacingCanvas.lastQueuedSound = -1;
    }

    public static final void unloadSound(final int sound) {
        RacingCanvas.soundToUnload = sound;
    }

    /**
     * Applies the queued requests to the engine in a fixed order: play, then stop, then unload. A
     * stop requested in the same frame as a play therefore silences the sound that was just
     * started. The engine only exists after loader step 7.
     */
    public static final void flushSounds() {
        if (RacingCanvas.queuedSound >= 0) {
            RacingCanvas.engine.play(RacingCanvas.queuedSound, RacingCanvas.queuedLoops);
            RacingCanvas.queuedSound = -1;
        }
        if (RacingCanvas.stopRequested) {
            RacingCanvas.engine.stop();
            RacingCanvas.stopRequested = false;
        }
        if (RacingCanvas.soundToUnload >= 0) {
            RacingCanvas.engine.unload(RacingCanvas.soundToUnload);
            RacingCanvas.soundToUnload = -1;
        }
        // Any positive pendingTicks value is reset to -1 here.
        if (RacingCanvas.pendingTicks > 0) {
            RacingCanvas.pendingTicks = -1;
        }
    }

    /**
     * Starting state for a new player: 200 credits, no second car, all five upgrade levels at 0,
     * and the first car, track and category. It runs when no saved record loads and when the
     * player confirms a reset.
     */
    public static final void resetProgress() {
        setCredits(200);
        RacingCanvas.carBought = false;
        RacingCanvas.carSettings = new byte[5];
        RacingCanvas.selectedCar = 0;
        RacingCanvas.trackIndex = 0;
        RacingCanvas.selectedCategory = 0;
    }

    /**
     * Replaces the stored progress with one 15-byte record: sound mode, sound flag, credits as an
     * int, car flag, car, track, category and the five upgrade levels. The old store is deleted
     * first so the store only ever holds this one record. If writing fails after the delete, no
     * record remains and loadRecord later returns false.
     */
    public static final void saveRecord() {
        try {
            // The exception raised when no store exists yet is ignored.
            RecordStore.deleteRecordStore("RenaultCR");
        } catch (Exception ex) {
        }
        try {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream os = new DataOutputStream(baos);
            os.writeByte(RacingCanvas.soundMode);
            os.writeBoolean(RacingCanvas.soundOn);
            os.writeInt(RacingCanvas.credits);
            os.writeBoolean(RacingCanvas.carBought);
            os.writeByte(RacingCanvas.selectedCar);
            os.writeByte(RacingCanvas.trackIndex);
            os.writeByte(RacingCanvas.selectedCategory);
            for (int i = 0; i < 5; ++i) {
                // carSettings must hold five entries, as resetProgress and loadRecord create it.
                os.writeByte(RacingCanvas.carSettings[i]);
            }
            final byte[] data = baos.toByteArray();
            final RecordStore store = RecordStore.openRecordStore("RenaultCR", true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the first record in the store, in the order saveRecord wrote it. It returns false when
     * the store is missing or the record is short, and the loader then calls resetProgress. Fields
     * read before the failure keep their new values.
     */
    public static final boolean loadRecord() {
        try {
            final RecordStore store = RecordStore.openRecordStore("RenaultCR", false);
            final DataInputStream is;
            try {
                final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                final byte[] data = enumeration.nextRecord();
                enumeration.destroy();
                is = new DataInputStream(new ByteArrayInputStream(data));
            } finally {
                store.closeRecordStore();
            }
            RacingCanvas.soundMode = is.readByte();
            RacingCanvas.soundOn = is.readBoolean();
            // setCredits also rebuilds the credits label.
            setCredits(is.readInt());
            RacingCanvas.carBought = is.readBoolean();
            RacingCanvas.selectedCar = is.readByte();
            RacingCanvas.trackIndex = is.readByte();
            RacingCanvas.selectedCategory = is.readByte();
            RacingCanvas.carSettings = new byte[5];
            for (int i = 0; i < 5; ++i) {
                RacingCanvas.carSettings[i] = is.readByte();
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Deletes the per-track ghost recordings, named by the prefix and the track number the same
     * way the result and race-loading screens name them. Stores that do not exist are skipped.
     */
    public static final void clearRecordStores() {
        for (int i = 0; i < RacingCanvas.trackNames.length; ++i) {
            try {
                RecordStore.deleteRecordStore(new StringBuffer("prot").append(i).toString());
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Shows text in a box over every screen for 15 frames. Presses are ignored during that time.
     */
    public static final void setStatus(final String text) {
        RacingCanvas.message = text;
        RacingCanvas.messageTicks = 75 / 5;
    }

    /**
     * Keeps the displayed credits text in step with the value. For example, 200 becomes the
     * credits prefix followed by 200.
     */
    public static final void setCredits(final int credits) {
        RacingCanvas.credits = credits;
        RacingCanvas.creditsLabel = new StringBuffer(String.valueOf(RacingCanvas.creditsPrefix)).append(credits).toString();
    }

    /**
     * Reads a track file: a short segment count, that many bend bytes, that many hill bytes, an
     * int obstacle count, then for each obstacle a short segment, a byte offset and a byte kind.
     * It also marks each kind as used so loadObstacles can skip the others. A read error is
     * swallowed and leaves whatever was loaded up to that point.
     */
    public static final void loadTrack(final int trackIndex) {
        try {
            final DataInputStream is = new DataInputStream(XozRacing.gameCanvas.getClass().getResourceAsStream(new StringBuffer("/track").append(trackIndex).append(".trk").toString()));
            RacingCanvas.trackLength = is.readShort();
            RacingCanvas.trackBends = new byte[RacingCanvas.trackLength];
            for (int i = 0; i < RacingCanvas.trackLength; ++i) {
                RacingCanvas.trackBends[i] = is.readByte();
            }
            RacingCanvas.trackHills = new byte[RacingCanvas.trackLength];
            for (int i = 0; i < RacingCanvas.trackLength; ++i) {
                RacingCanvas.trackHills[i] = is.readByte();
            }
            // Clearing the flags from the previous track first keeps loadObstacles from building
            // kinds this track does not have.
            for (int i = 0; i < 14 + 1; ++i) {
                RacingCanvas.trackUsed[i] = false;
            }
            RacingCanvas.obstacleCount = is.readInt();
            RacingCanvas.obstaclePos = new short[RacingCanvas.obstacleCount];
            RacingCanvas.obstacleOffset = new byte[RacingCanvas.obstacleCount];
            RacingCanvas.obstacleKind = new byte[RacingCanvas.obstacleCount];
            for (int i = 0; i < RacingCanvas.obstacleCount; ++i) {
                RacingCanvas.obstaclePos[i] = is.readShort();
                RacingCanvas.obstacleOffset[i] = is.readByte();
                RacingCanvas.obstacleKind[i] = is.readByte();
                // The kind indexes trackUsed directly, so it must lie between 0 and 14.
                RacingCanvas.trackUsed[RacingCanvas.obstacleKind[i]] = true;
            }
            is.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Drops the track tables and images so they can be reclaimed when a race ends. trackUsed keeps
     * its flags.
     */
    public static final void clearTrack() {
        RacingCanvas.trackLength = 0;
        RacingCanvas.trackBends = null;
        RacingCanvas.trackHills = null;
        RacingCanvas.obstacleCount = 0;
        RacingCanvas.obstaclePos = null;
        RacingCanvas.obstacleOffset = null;
        RacingCanvas.obstacleKind = null;
        RacingCanvas.groundTiles = null;
        RacingCanvas.skyline = null;
        RacingCanvas.obstacles = null;
    }

    /**
     * The skyline is chosen per track. Both ground stripe variants are shared by all tracks.
     */
    public static final void loadScenery(final int trackIndex) {
        RacingCanvas.skyline = loadImage(new StringBuffer("/skyline").append(trackIndex).append(".png").toString());
        RacingCanvas.groundTiles = new Image[2][];
        RacingCanvas.groundTiles[0] = loadGroundTiles("/ground1.png");
        RacingCanvas.groundTiles[1] = loadGroundTiles("/ground2.png");
    }

    /**
     * Builds 55 two-pixel tiles from one ground image. Tile i holds source rows 2i and 2i+1, cut
     * to a centred width of (i + 1) / 55 of the source width, so a 220-pixel source gives a
     * 4-pixel tile 0 and a full 220-pixel tile 54. Each call also sets groundWidth from its own
     * source, so the second call's width is the one kept.
     */
    private static Image[] loadGroundTiles(final String resourcePath) {
        final Image src = loadImage(resourcePath);
        int depth = 0;
        final Image[] tiles = new Image[55];
        // one two-pixel row per depth, scaled to the row's width
        for (int i = 0; i < 55; ++i) {
            final int width = src.getWidth() * (i + 1) / 55;
            final Image img = Image.createImage(width, 2);
            // Anchor 17 centres the source on the tile horizontally. The negative y shifts the
            // wanted rows to the top, and everything outside the tile is cut off.
            img.getGraphics().drawImage(src, width >> 1, -i * 2, 17);
            // Makes an immutable copy of the tile.
            tiles[i] = Image.createImage(img);
        }
        RacingCanvas.groundWidth = src.getWidth();
        return tiles;
    }

    /**
     * Fills the 15 kind slots, building a renderer only where trackUsed marks the kind. The first
     * nine read their frames from data files and the rest take a numeric id. It must run after
     * loadTrack.
     */
    public static final void loadObstacles() {
        RacingCanvas.obstacles = new Obstacle[15];
        RacingCanvas.obstacles[0] = (RacingCanvas.trackUsed[0] ? new Obstacle("/oil.dat", 100, 12, 2, 3) : null);
        RacingCanvas.obstacles[1] = (RacingCanvas.trackUsed[1] ? new Obstacle("/pfuetze.dat", 80, 4, 2, 5) : null);
        RacingCanvas.obstacles[2] = (RacingCanvas.trackUsed[2] ? new Obstacle("/reifen.dat", 20, 10, 1, 4) : null);
        RacingCanvas.obstacles[3] = (RacingCanvas.trackUsed[3] ? new Obstacle("/schild.dat", 10, 14, 0, 4) : null);
        RacingCanvas.obstacles[4] = (RacingCanvas.trackUsed[4] ? new Obstacle("/fahne.dat", 30, 4, 0, 4) : null);
        RacingCanvas.obstacles[5] = (RacingCanvas.trackUsed[5] ? new Obstacle("/fans.dat", 100, 0, 0, -1) : null);
        RacingCanvas.obstacles[6] = (RacingCanvas.trackUsed[6] ? new Obstacle("/palme.dat", 10, 8, 0, 4) : null);
        RacingCanvas.obstacles[7] = (RacingCanvas.trackUsed[7] ? new Obstacle("/schrott.dat", 10, 14, 0, 4) : null);
        RacingCanvas.obstacles[8] = (RacingCanvas.trackUsed[8] ? new Obstacle("/baum.dat", 10, 8, 0, 4) : null);
        RacingCanvas.obstacles[9] = (RacingCanvas.trackUsed[9] ? new Obstacle(0, 100, 0, 1, -1) : null);
        RacingCanvas.obstacles[10] = (RacingCanvas.trackUsed[10] ? new Obstacle(1, 80, 8, 1, 4) : null);
        RacingCanvas.obstacles[11] = (RacingCanvas.trackUsed[11] ? new Obstacle(2, 100, 0, 1, -1) : null);
        RacingCanvas.obstacles[12] = (RacingCanvas.trackUsed[12] ? new Obstacle(3, 20, 7, 1, 4) : null);
        RacingCanvas.obstacles[13] = (RacingCanvas.trackUsed[13] ? new Obstacle(4, 20, 7, 1, 4) : null);
        RacingCanvas.obstacles[14] = (RacingCanvas.trackUsed[14] ? new Obstacle(5, 50, 10, 1, 4) : null);
    }

    /**
     * Formats a tick count as minutes, two-digit seconds and three-digit milliseconds, with each
     * tick counted as 60 ms. For 1234 ticks, 74040 ms gives 1 minute, 14 seconds and 40 ms, shown
     * as 1:14.040. Minutes are not padded.
     */
    public static final String formatTime(final int ticks) {
        final int ms = ticks * 60;
        final int minutes = ms / 60000;
        final int seconds = ms % 60000 / 1000;
        final int millis = ms % 1000;
        String text = new StringBuffer(String.valueOf(String.valueOf(minutes))).append((seconds >= 10) ? ":" : ":0").append(seconds).append(".").toString();
        // Pads the milliseconds to three digits: 40 becomes 040 and 5 becomes 005.
        if (millis < 10) {
            text = new StringBuffer(String.valueOf(text)).append("00").append(millis).toString();
        } else if (millis < 100) {
            text = new StringBuffer(String.valueOf(text)).append("0").append(millis).toString();
        } else {
            text = new StringBuffer(String.valueOf(text)).append(millis).toString();
        }
        return text;
    }

    /**
     * Switches screens in three phases: release what the old screen held (only the race has
     * teardown), prepare menus, images and sounds for the new screen, then clear the pending key
     * state and store the number. The old value of screen is read before it is replaced, so this
     * order must stay.
     */
    public static final void setScreen(final int screen) {
        switch (RacingCanvas.screen) {
            // Leaving the race frees both cars and the track data.
            case 23: {
                RacingCanvas.playerCar = null;
                RacingCanvas.ghostCar = null;
                clearTrack();
                System.gc();
                break;
            }
        }
        switch (screen) {
            case 3: {
                // Labels item 8 from the current soundOn value before the title shows.
                Menu.setLabel((byte) 8, RacingCanvas.soundOn ? new StringBuffer(String.valueOf(RacingCanvas.soundPrefix)).append(RacingCanvas.onValue).toString() : new StringBuffer(String.valueOf(RacingCanvas.soundPrefix)).append(RacingCanvas.offValue).toString());
                RacingCanvas.titleImage = loadImage("/title.png");
                queueEffect(6);
                break;
            }
            case 4: {
                // Clearing the result marks stops the score table from highlighting a stale rank.
                RacingCanvas.bestRank = -1;
                RacingCanvas.bestTrack = -1;
                // The title sound and title image are not needed once the main menu is up.
                unloadSound(6);
                RacingCanvas.titleImage = null;
                RacingCanvas.garageImages = null;
                RacingCanvas.trackImage = null;
                System.gc();
                // Loaded once here and kept until the race loader frees it.
                if (RacingCanvas.menuBackground == null) {
                    RacingCanvas.menuBackground = loadImage("/menu.png");
                }
                // The menu spans from the middle of the screen to just above the bottom bar.
                Menu.setBounds(104, 208 - RacingCanvas.fontLarge.lineHeight - 4);
                // Main menu items 0 to 6. The index the player picks selects the next screen in
                // paint.
                Menu.setIndices(new byte[]{0, 1, 2, 3, 4, 5, 6});
                // Loops sound 0. queueSound skips the request when sound 0 was the last one
                // queued.
                queueSound(0, -1);
                break;
            }
            case 5: {
                Menu.setIndices(new byte[]{7, 9});
                break;
            }
            case 6: {
                // Builds one line per table entry for the current track: rank, name and formatted
                // time.
                RacingCanvas.trackImage = loadImage(new StringBuffer("/track").append(RacingCanvas.trackIndex).append(".png").toString());
                final String[] array = new String[HighScores.columns];
                for (int i = 0; i < HighScores.columns; ++i) {
                    array[i] = new StringBuffer(String.valueOf(String.valueOf(i + 1))).append(". ").append(HighScores.names[RacingCanvas.trackIndex][i]).append(" ... ").append(formatTime(HighScores.scores[RacingCanvas.trackIndex][i])).toString();
                }
                Menu.setBounds(RacingCanvas.trackImage.getHeight() + RacingCanvas.fontLarge.lineHeight + 4, 208 - RacingCanvas.fontLarge.lineHeight - 4);
                Menu.setItems(array);
                // Highlights the new entry only while the table shown is for the track it was
                // entered on.
                if (RacingCanvas.trackIndex == RacingCanvas.bestTrack) {
                    Menu.highlightedIndex = RacingCanvas.bestRank;
                    break;
                }
                break;
            }
            case 8: {
                Menu.setBounds(RacingCanvas.fontLarge.lineHeight + 8, 208 - RacingCanvas.fontLarge.lineHeight - 8);
                Menu.setTextLines(RacingCanvas.helpLines[0]);
                break;
            }
            case 9: {
                Menu.setBounds(104 + RacingCanvas.fontLarge.lineHeight + 4, 208 - RacingCanvas.fontLarge.lineHeight - 4);
                Menu.setTextLines(RacingCanvas.helpLines[1]);
                break;
            }
            case 12: {
                // The submitter thread sets submitDone and submitStatus, and screen 12 polls the
                // flag.
                RacingCanvas.submitDone = false;
                (RacingCanvas.submitThread = new ScoreSubmitter()).start();
                break;
            }
            case 13: {
                // Drops the reference to the finished thread and shows its status text.
                RacingCanvas.submitThread = null;
                Menu.setTextLines(RacingCanvas.submitStatus);
                break;
            }
            case 14: {
                // Loaded only once. The main menu and the race loader release them.
                if (RacingCanvas.garageImages == null) {
                    RacingCanvas.garageImages = new Image[2];
                    for (int i = 0; i < 2; ++i) {
                        RacingCanvas.garageImages[i] = loadImage(new StringBuffer("/garage").append(i).append(".png").toString());
                    }
                }
                Menu.setBounds(RacingCanvas.garageImages[0].getHeight() + 2 * RacingCanvas.fontLarge.lineHeight + 4, 208 - RacingCanvas.fontLarge.lineHeight * 2 - 6);
                Menu.setIndices(new byte[]{10, 11});
                // The cursor starts on the car in use. Row 0 shows car 0 and row 1 car 1, matching
                // garageImages.
                Menu.cursor = RacingCanvas.selectedCar;
                break;
            }
            case 15: {
                Menu.setBounds(RacingCanvas.garageImages[0].getHeight() + 2 * RacingCanvas.fontLarge.lineHeight + 4, 208 - RacingCanvas.fontLarge.lineHeight * 3 - 6);
                // Row 0 is the shared title line, and the remaining rows list the levels of the
                // selected category. Categories 2 and 4 show the same item labels.
                switch (RacingCanvas.selectedCategory) {
                    case 0: {
                        Menu.setItems(new String[]{RacingCanvas.garageTitle, RacingCanvas.carItemA, RacingCanvas.carItemB, RacingCanvas.carItemC});
                        break;
                    }
                    case 1: {
                        Menu.setItems(new String[]{RacingCanvas.garageTitle, RacingCanvas.carItemD, RacingCanvas.carItemE});
                        break;
                    }
                    case 2: {
                        Menu.setItems(new String[]{RacingCanvas.garageTitle, RacingCanvas.tierItemA, RacingCanvas.tierItemB});
                        break;
                    }
                    case 3: {
                        Menu.setItems(new String[]{RacingCanvas.garageTitle, RacingCanvas.tierItemC, RacingCanvas.tierItemD, RacingCanvas.tierItemE});
                        break;
                    }
                    case 4: {
                        Menu.setItems(new String[]{RacingCanvas.garageTitle, RacingCanvas.tierItemA, RacingCanvas.tierItemB});
                        break;
                    }
                }
                break;
            }
            case 16: {
                // The hour comes from the device clock in its default time zone.
                final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                RacingCanvas.trackImage = loadImage(new StringBuffer("/track").append(RacingCanvas.trackIndex).append(".png").toString());
                Menu.setBounds(RacingCanvas.trackImage.getHeight() + 2 * RacingCanvas.fontLarge.lineHeight + 4, 208 - RacingCanvas.fontLarge.lineHeight * 3 - 6);
                // between 9 and 19 o'clock the last track is not offered
                if (hour < 20 && hour > 8) {
                    Menu.setIndices(new byte[]{12, 13, 14});
                    // With only three tracks offered, a remembered choice of track 3 falls back to
                    // track 0. For example, at 14 o'clock trackIndex 3 becomes 0.
                    if (RacingCanvas.trackIndex > RacingCanvas.trackNames.length - 2) {
                        RacingCanvas.trackIndex = 0;
                    }
                } else {
                    Menu.setIndices(new byte[]{12, 13, 14, 15});
                }
                // The cursor row is the track index, because rows 0 to 3 map to tracks 0 to 3.
                Menu.cursor = RacingCanvas.trackIndex;
                break;
            }
            case 17: {
                // Track 0 costs nothing, so only item 17 is offered there. Other tracks also get
                // item 16, the fifth-price option without a bonus.
                if (RacingCanvas.trackIndex == 0) {
                    Menu.setIndices(new byte[]{17});
                    break;
                }
                Menu.setIndices(new byte[]{16, 17});
                break;
            }
            case 21: {
                // Frees the menu images before race assets load, and restarts the shared load
                // counter.
                RacingCanvas.menuBackground = null;
                RacingCanvas.garageImages = null;
                RacingCanvas.trackImage = null;
                stopSound();
                RacingCanvas.loadStep = 0;
                break;
            }
            case 22: {
                RacingCanvas.quitRequested = false;
                // 59 frames of countdown: three numbered phases of 15 frames each, then a final
                // phase of 15 frames.
                RacingCanvas.countdown = 59;
                // Par time for two laps. A track of 100 segments gives 2 * 100 * 260 / 111 = 468
                // ticks.
                RacingCanvas.parTicks = 2 * RacingCanvas.trackLength * 260 / 111;
                RacingCanvas.raceTicks = 0;
                Menu.setBounds(0, 208 - RacingCanvas.fontLarge.lineHeight - 2);
                // Pause menu items used by the race screen.
                Menu.setIndices(new byte[]{7, 18});
                initRain();
                queueSound(1, 1);
                break;
            }
            case 24: {
                RacingCanvas.menuBackground = loadImage("/menu.png");
                RacingCanvas.trackImage = loadImage(new StringBuffer("/track").append(RacingCanvas.trackIndex).append(".png").toString());
                // Rating from 0 to 8 based on par over actual time. At or under par it is 8. At
                // 1.5 times par, 468 * 16 / 702 = 10 gives 2. At twice par or slower it is 0.
                final int rating = Math.max(Math.min(RacingCanvas.parTicks * 16 / RacingCanvas.raceTicks, 16) - 8, 0);
                // -1 when the time does not enter the table.
                RacingCanvas.bestRank = HighScores.findInsertIndex(RacingCanvas.trackIndex, RacingCanvas.raceTicks);
                RacingCanvas.bestTrack = RacingCanvas.trackIndex;
                RacingCanvas.runSave.totalTime = RacingCanvas.raceTicks;
                // Stores this run as the track's ghost when no ghost time is known or this run is
                // faster.
                if (RacingCanvas.ghostSave.totalTime == 0 || RacingCanvas.runSave.totalTime < RacingCanvas.ghostSave.totalTime) {
                    RacingCanvas.runSave.save(new StringBuffer("prot").append(RacingCanvas.trackIndex).toString());
                }
                // Example: rating 4 on the 4000 track gives 16000. Track 0 still pays 500 per
                // point.
                final int bonus = rating * Math.max(500, RacingCanvas.trackPrizes[RacingCanvas.trackIndex]);
                if (RacingCanvas.bonusEnabled) {
                    setCredits(RacingCanvas.credits + bonus);
                }
                Menu.setBounds(RacingCanvas.trackImage.getHeight() + RacingCanvas.fontLarge.lineHeight + 4, 208 - RacingCanvas.fontLarge.lineHeight - 4);
                final String[] array = new String[6];
                array[0] = RacingCanvas.lapLabel;
                array[1] = formatTime(RacingCanvas.raceTicks);
                array[2] = null;
                // Ratings 1 to 2, 3 to 4, 5 to 6 and 7 to 8 map to the four difficulty names.
                // Rating 0 shows the no-boost label, and entry 2 stays an empty line.
                array[3] = (rating <= 0) ? RacingCanvas.noBoostLabel : new StringBuffer(String.valueOf(String.valueOf(rating))).append("/8: ").append(RacingCanvas.difficultyNames[(rating - 1) * RacingCanvas.difficultyNames.length / 8]).toString();
                array[4] = (RacingCanvas.bonusEnabled ? new StringBuffer(String.valueOf(RacingCanvas.bonusLabel)).append(bonus).append(" C.").toString() : null);
                array[5] = ((RacingCanvas.bestRank != -1) ? new StringBuffer(String.valueOf(RacingCanvas.rankLabel)).append(RacingCanvas.bestRank + 1).toString() : RacingCanvas.noRankLabel);
                Menu.setItems(array);
                queueSound(0, -1);
                break;
            }
            case 25: {
                // Passes the large font to the name entry on screen 25.
                HighScores.setPainter(RacingCanvas.fontLarge);
                break;
            }
        }
        // Clears the press that triggered the switch so the new screen does not act on it.
        keyCode = 0;
        gameAction = 0;
        keyReleasedPending = (keyPending = false);
        RacingCanvas.screen = screen;
    }

    /**
     * Cycles soundMode through 1, 2 and 0. Mode 1 sets volume 40, mode 2 sets volume 100, and mode
     * 0 stops playback. On the options screen the menu music is queued again, which queueSound
     * skips if sound 0 was the last one queued.
     */
    public static final void nextOption() {
        ++RacingCanvas.soundMode;
        if (RacingCanvas.soundMode == 3) {
            RacingCanvas.soundMode = 0;
            stopSound();
        } else {
            RacingCanvas.engine.setVolume((RacingCanvas.soundMode == 1) ? 40 : 100);
            if (RacingCanvas.screen == 5) {
                queueSound(0, -1);
            }
        }
        switch (RacingCanvas.soundMode) {
            case 1: {
                Menu.setLabel((byte) 7, new StringBuffer(String.valueOf(RacingCanvas.modePrefix)).append(RacingCanvas.modeValue1).toString());
                break;
            }
            case 0: {
                Menu.setLabel((byte) 7, new StringBuffer(String.valueOf(RacingCanvas.modePrefix)).append(RacingCanvas.offValue).toString());
                break;
            }
            case 2: {
                Menu.setLabel((byte) 7, new StringBuffer(String.valueOf(RacingCanvas.modePrefix)).append(RacingCanvas.modeValue2).toString());
                break;
            }
        }
    }

    /**
     * Flips soundOn and relabels menu item 8 to match.
     */
    public static final void toggleOption() {
        RacingCanvas.soundOn = !RacingCanvas.soundOn;
        Menu.setLabel((byte) 8, RacingCanvas.soundOn ? new StringBuffer(String.valueOf(RacingCanvas.soundPrefix)).append(RacingCanvas.onValue).toString() : new StringBuffer(String.valueOf(RacingCanvas.soundPrefix)).append(RacingCanvas.offValue).toString());
    }

    /**
     * Runs both the logic and the drawing of the current screen once per repaint, and synchronized
     * stops two paint calls on this canvas from advancing state at the same time. After the screen
     * branch, any status message is drawn on top.
     */
    public final synchronized void paint(final Graphics g) {
        RacingCanvas.graphics = g;
        switch (RacingCanvas.screen) {
            // Loader: draws the title and a progress bar, then runs one loading step per frame so
            // the bar moves between steps.
            case 0: {
                RacingCanvas.graphics.setColor(0);
                RacingCanvas.graphics.fillRect(0, 0, 176, 208);
                // The large font does not exist until step 0 has run.
                if (RacingCanvas.fontLarge != null) {
                    RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.titleText, 176 >> 1, 208 >> 1, 3);
                }
                RacingCanvas.graphics.setColor(16711680);
                RacingCanvas.graphics.fillRect(0, 208 - 2, RacingCanvas.loadStep * 176 / RacingCanvas.loadSteps, 2);
                switch (RacingCanvas.loadStep) {
                    case 0: {
                        RacingCanvas.fontLarge = new BitmapFont("/font", false);
                        break;
                    }
                    case 1: {
                        RacingCanvas.fontGrey = new BitmapFont("/fontgrey", false);
                        break;
                    }
                    case 2: {
                        RacingCanvas.guiSprites = loadImages("/guigfx.dat");
                        break;
                    }
                    case 3: {
                        RacingCanvas.hudSprites = loadImages("/hudgfx.dat");
                        break;
                    }
                    case 4: {
                        final String[] items = {RacingCanvas.menuPlay, RacingCanvas.menuOptions, RacingCanvas.menuHelp, RacingCanvas.menuRank, RacingCanvas.menuScores, RacingCanvas.menuBack, RacingCanvas.menuSound, new StringBuffer(String.valueOf(RacingCanvas.modePrefix)).append(RacingCanvas.modeValue2).toString(), new StringBuffer(String.valueOf(RacingCanvas.soundPrefix)).append(RacingCanvas.onValue).toString(), RacingCanvas.menuCredits, RacingCanvas.menuQuit, RacingCanvas.menuAbout, RacingCanvas.trackNames[0], RacingCanvas.trackNames[1], RacingCanvas.trackNames[2], RacingCanvas.trackNames[3], RacingCanvas.menuSubmit, RacingCanvas.menuSave, RacingCanvas.menuLoad};
                        Menu.setup(RacingCanvas.fontLarge, RacingCanvas.fontGrey, 176, RacingCanvas.guiSprites, items);
                        // Without a readable saved record, the player starts fresh.
                        if (!loadRecord()) {
                            resetProgress();
                            break;
                        }
                        break;
                    }
                    case 5: {
                        HighScores.initTable(RacingCanvas.trackNames.length, 5);
                        HighScores.loadScores();
                        break;
                    }
                    case 6: {
                        RacingCanvas.helpLines = loadStrings("/help.txt");
                        break;
                    }
                    case 7: {
                        // The sound engine must exist before steps 8 onward load sounds into it.
                        RacingCanvas.engine = AbstractSoundPlayer.create(RacingCanvas.midlet, 3, 4);
                        break;
                    }
                    default: {
                        // Steps 8 to 14 load sounds 0 to 6. Step 15 leaves for the intro screen.
                        if (RacingCanvas.loadStep <= RacingCanvas.loadSteps) {
                            RacingCanvas.engine.load(RacingCanvas.loadStep - 8);
                            break;
                        }
                        setScreen(1);
                        break;
                    }
                }
                ++RacingCanvas.loadStep;
                break;
            }
            // Intro screen. Key -7 starts with sound off. Key -6 or FIRE keeps sound on: at volume
            // 40 when the mode is 1, otherwise the mode switches to 2. Any other key is consumed
            // without effect.
            case 1: {
                RacingCanvas.graphics.setColor(0);
                RacingCanvas.graphics.fillRect(0, 0, 176, 208);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.introText, 176 >> 1, 208 >> 1, 3);
                drawMenu(RacingCanvas.startLabel, RacingCanvas.optionsLabel, true);
                if (RacingCanvas.keyPending) {
                    if (RacingCanvas.keyCode == -7) {
                        RacingCanvas.soundMode = 0;
                        Menu.setLabel((byte) 7, new StringBuffer(String.valueOf(RacingCanvas.modePrefix)).append(RacingCanvas.offValue).toString());
                        setScreen(3);
                    } else if (RacingCanvas.keyCode == -6 || RacingCanvas.gameAction == 8) {
                        if (RacingCanvas.soundMode == 1) {
                            RacingCanvas.engine.setVolume(40);
                            Menu.setLabel((byte) 7, new StringBuffer(String.valueOf(RacingCanvas.modePrefix)).append(RacingCanvas.modeValue1).toString());
                        } else {
                            RacingCanvas.soundMode = 2;
                        }
                        setScreen(3);
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            case 3: {
                RacingCanvas.graphics.drawImage(RacingCanvas.titleImage, 0, 0, 20);
                // The prompt blinks as animTick runs from -10 to 10, and it is visible on the 11
                // frames where animTick is not negative. Any key opens the main menu.
                if (++RacingCanvas.animTick > 10) {
                    RacingCanvas.animTick = -10;
                }
                if (RacingCanvas.animTick >= 0) {
                    RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, "按任意键", 176 >> 1, 208, 33);
                }
                if (RacingCanvas.keyPending) {
                    setScreen(4);
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            case 4: {
                RacingCanvas.graphics.drawImage(RacingCanvas.menuBackground, 0, 0, 20);
                drawMenu(RacingCanvas.selectLabel, null, true);
                Menu.render(RacingCanvas.graphics);
                if (RacingCanvas.keyPending) {
                    // The value returned by handleKey is compared with menu item indices, and with
                    // -2 on screens that offer a back step.
                    switch (Menu.handleKey(RacingCanvas.keyCode, RacingCanvas.gameAction)) {
                        case 0: {
                            setScreen(16);
                            break;
                        }
                        case 1: {
                            setScreen(14);
                            break;
                        }
                        case 2: {
                            setScreen(5);
                            break;
                        }
                        case 3: {
                            setScreen(6);
                            break;
                        }
                        case 4: {
                            setScreen(8);
                            break;
                        }
                        case 5: {
                            setScreen(9);
                            break;
                        }
                        case 6: {
                            stopSound();
                            XozRacing.exitRequested = true;
                            break;
                        }
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            case 5: {
                RacingCanvas.graphics.drawImage(RacingCanvas.menuBackground, 0, 0, 20);
                drawMenu(RacingCanvas.selectLabel, RacingCanvas.backLabel, true);
                Menu.render(RacingCanvas.graphics);
                if (RacingCanvas.keyPending) {
                    switch (Menu.handleKey(RacingCanvas.keyCode, RacingCanvas.gameAction)) {
                        case -2: {
                            setScreen(4);
                            break;
                        }
                        case 7: {
                            nextOption();
                            break;
                        }
                        case 8: {
                            toggleOption();
                            break;
                        }
                        case 9: {
                            setScreen(7);
                            break;
                        }
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            // Score table: LEFT and RIGHT step through the tracks with wraparound and re-enter the
            // screen to rebuild the list. Key -6 or FIRE returns to the main menu.
            case 6: {
                RacingCanvas.graphics.drawImage(RacingCanvas.menuBackground, 0, 0, 20);
                RacingCanvas.graphics.drawImage(RacingCanvas.trackImage, 0, 0, 20);
                drawBanner(RacingCanvas.trackNames[RacingCanvas.trackIndex], RacingCanvas.trackImage.getHeight());
                drawMenu(RacingCanvas.continueLabel, null, true);
                Menu.render(RacingCanvas.graphics);
                if (RacingCanvas.keyPending) {
                    if (RacingCanvas.gameAction == 2) {
                        --RacingCanvas.trackIndex;
                        if (RacingCanvas.trackIndex == -1) {
                            RacingCanvas.trackIndex = RacingCanvas.trackNames.length - 1;
                        }
                        setScreen(6);
                    } else if (RacingCanvas.gameAction == 5) {
                        ++RacingCanvas.trackIndex;
                        if (RacingCanvas.trackIndex == RacingCanvas.trackNames.length) {
                            RacingCanvas.trackIndex = 0;
                        }
                        setScreen(6);
                    } else if (RacingCanvas.keyCode == -6 || RacingCanvas.gameAction == 8) {
                        setScreen(4);
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            // Reset confirmation: confirming wipes progress and ghost recordings and shows a
            // warning. Key -7 returns to the options.
            case 7: {
                RacingCanvas.graphics.drawImage(RacingCanvas.menuBackground, 0, 0, 20);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.messageLine1, 176 >> 1, 208 - 70, 3);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.messageLine2, 176 >> 1, 208 - 70 + RacingCanvas.fontLarge.lineHeight, 3);
                drawMenu(RacingCanvas.confirmLabel, RacingCanvas.backLabel, true);
                if (RacingCanvas.keyPending) {
                    if (RacingCanvas.keyCode == -7) {
                        setScreen(5);
                    } else if (RacingCanvas.keyCode == -6 || RacingCanvas.gameAction == 8) {
                        resetProgress();
                        clearRecordStores();
                        setStatus(RacingCanvas.resetWarning);
                        setScreen(4);
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            case 8: {
                RacingCanvas.graphics.setColor(0);
                RacingCanvas.graphics.fillRect(0, 0, 176, 208);
                drawCenteredText(RacingCanvas.menuScores, 0);
                Menu.render(RacingCanvas.graphics);
                drawMenu(RacingCanvas.continueLabel, null, true);
                if (RacingCanvas.keyPending) {
                    // Game actions scroll the help text before the exit keys are checked.
                    Menu.scroll(RacingCanvas.gameAction);
                    if (RacingCanvas.keyCode == -6 || RacingCanvas.gameAction == 8) {
                        setScreen(4);
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            case 9: {
                RacingCanvas.graphics.drawImage(RacingCanvas.menuBackground, 0, 0, 20);
                drawCenteredText(RacingCanvas.menuBack, 208 >> 1);
                Menu.render(RacingCanvas.graphics);
                drawMenu(RacingCanvas.confirmLabel, RacingCanvas.backLabel, true);
                if (RacingCanvas.keyPending) {
                    // Game actions scroll the text. Key -7 returns to the menu, and key -6 or FIRE
                    // opens number entry.
                    Menu.scroll(RacingCanvas.gameAction);
                    if (RacingCanvas.keyCode == -7) {
                        setScreen(4);
                    } else if (RacingCanvas.keyCode == -6 || RacingCanvas.gameAction == 8) {
                        setScreen(10);
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            // Number entry: digit keys append a digit. Keys -7 and -8 delete the last digit, or
            // leave the screen when nothing is typed. Key -6 or FIRE proceeds only when at least
            // one digit is present.
            case 10: {
                RacingCanvas.graphics.drawImage(RacingCanvas.menuBackground, 0, 0, 20);
                drawCenteredText(RacingCanvas.menuBack, 208 >> 1);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, "输入电话号码：", 176 >> 1, 156, 33);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, new StringBuffer(String.valueOf(RacingCanvas.textBuffer.toString())).append("*").toString(), 176 >> 1, 156, 17);
                drawMenu(RacingCanvas.continueLabel, (RacingCanvas.textBuffer.length() > 0) ? RacingCanvas.phoneHintLabel : RacingCanvas.emptyLabel, RacingCanvas.textBuffer.length() > 0);
                if (RacingCanvas.keyPending) {
                    if (RacingCanvas.keyCode >= 48 && RacingCanvas.keyCode <= 57) {
                        // Key codes 48 to 57 are the characters '0' to '9', so this appends the
                        // digit that was pressed.
                        RacingCanvas.textBuffer.append((char) (48 + (RacingCanvas.keyCode - 48)));
                    } else if (RacingCanvas.keyCode == -7 || RacingCanvas.keyCode == -8) {
                        if (RacingCanvas.textBuffer.length() > 0) {
                            RacingCanvas.textBuffer.deleteCharAt(RacingCanvas.textBuffer.length() - 1);
                        } else {
                            setScreen(4);
                        }
                    } else if (RacingCanvas.keyCode == -6 || RacingCanvas.gameAction == 8) {
                        if (RacingCanvas.textBuffer.length() > 0) {
                            setScreen(12);
                        } else {
                            setStatus("无号码");
                        }
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            // Waiting screen: the dots move with animTick, and the screen switches to the status
            // screen once the thread reports done. Key -7 returns to the menu without waiting.
            case 12: {
                RacingCanvas.graphics.drawImage(RacingCanvas.menuBackground, 0, 0, 20);
                drawCenteredText(RacingCanvas.menuBack, 208 >> 1);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, "连接互联网", 176 >> 1, 156, 33);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, ". . .", (176 >> 1) + RacingCanvas.animTick, 156, 17);
                drawMenu(null, RacingCanvas.emptyLabel, true);
                if (++RacingCanvas.animTick >= 10) {
                    RacingCanvas.animTick = -10;
                }
                // submitDone is set by the submitter thread and read here once per frame.
                if (RacingCanvas.submitDone) {
                    setScreen(13);
                }
                if (RacingCanvas.keyPending) {
                    if (RacingCanvas.keyCode == -7) {
                        setScreen(4);
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            case 13: {
                RacingCanvas.graphics.drawImage(RacingCanvas.menuBackground, 0, 0, 20);
                drawCenteredText(RacingCanvas.menuBack, 208 >> 1);
                Menu.render(RacingCanvas.graphics);
                drawMenu(RacingCanvas.continueLabel, null, true);
                if (RacingCanvas.keyPending) {
                    Menu.scroll(RacingCanvas.gameAction);
                    if (RacingCanvas.keyCode == -6 || RacingCanvas.gameAction == 8) {
                        setScreen(4);
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            case 14: {
                RacingCanvas.graphics.drawImage(RacingCanvas.menuBackground, 0, 0, 20);
                int y = 0;
                RacingCanvas.graphics.setColor(0);
                RacingCanvas.graphics.fillRect(0, 0, 176, RacingCanvas.fontLarge.lineHeight);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.creditsLabel, 176 - 2, 0, 24);
                y += RacingCanvas.fontLarge.lineHeight;
                // Garage pictures narrower than the screen get a white backdrop across the full
                // width.
                if (RacingCanvas.garageImages[0].getWidth() < 176) {
                    RacingCanvas.graphics.setColor(16777215);
                    RacingCanvas.graphics.fillRect(0, y, 176, RacingCanvas.garageImages[0].getHeight());
                }
                RacingCanvas.graphics.drawImage(RacingCanvas.garageImages[Menu.cursor], 176 >> 1, y, 17);
                y += RacingCanvas.garageImages[0].getHeight();
                drawCenteredText(RacingCanvas.garageHint, y);
                Menu.render(RacingCanvas.graphics);
                y = 208 - RacingCanvas.fontLarge.lineHeight - 4;
                // Car 0, or car 1 once bought, offers selection. Otherwise the buy label stays
                // grey until credits reach 40000.
                if (Menu.cursor == 0 || RacingCanvas.carBought) {
                    drawMenu(RacingCanvas.selectLabel, RacingCanvas.emptyLabel, true);
                    RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.emptyHint, 2, y, 36);
                } else {
                    RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.purchaseHint, 2, y, 36);
                    RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, new StringBuffer(String.valueOf(String.valueOf(40000))).append(" C.").toString(), 176 - 2, y, 40);
                    drawMenu(RacingCanvas.buyLabel, RacingCanvas.emptyLabel, RacingCanvas.credits >= 40000);
                }
                drawBar(y -= RacingCanvas.fontLarge.lineHeight + 2);
                if (RacingCanvas.keyPending) {
                    // Item 11 selects car 1 if it is owned, otherwise buys it for 40000 and stays
                    // on this screen. Item 10 selects car 0 and opens its upgrade shop.
                    switch (Menu.handleKey(RacingCanvas.keyCode, RacingCanvas.gameAction)) {
                        case 11: {
                            if (RacingCanvas.carBought) {
                                RacingCanvas.selectedCar = 1;
                                setScreen(4);
                                break;
                            }
                            if (RacingCanvas.credits < 40000) {
                                setStatus(RacingCanvas.notEnoughText);
                                break;
                            }
                            setCredits(RacingCanvas.credits - 40000);
                            RacingCanvas.carBought = true;
                            break;
                        }
                        case 10: {
                            RacingCanvas.selectedCar = 0;
                            setScreen(15);
                            break;
                        }
                        case -2: {
                            setScreen(4);
                            break;
                        }
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            case 15: {
                // Price of the next level in the selected category. It is 0 once the category is
                // maxed out, which hides the buy label and blocks the purchase. For example,
                // category 0 at level 2 costs 10000.
                final int tierPrice = RacingCanvas.tierCosts[RacingCanvas.selectedCategory][RacingCanvas.carSettings[RacingCanvas.selectedCategory]];
                Menu.highlightLimit = RacingCanvas.carSettings[RacingCanvas.selectedCategory] + 1;
                RacingCanvas.graphics.drawImage(RacingCanvas.menuBackground, 0, 0, 20);
                int y = 0;
                RacingCanvas.graphics.setColor(0);
                RacingCanvas.graphics.fillRect(0, 0, 176, RacingCanvas.fontLarge.lineHeight);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.creditsLabel, 176 - 2, 0, 24);
                y += RacingCanvas.fontLarge.lineHeight;
                if (RacingCanvas.garageImages[0].getWidth() < 176) {
                    RacingCanvas.graphics.setColor(16777215);
                    RacingCanvas.graphics.fillRect(0, y, 176, RacingCanvas.garageImages[0].getHeight());
                }
                RacingCanvas.graphics.drawImage(RacingCanvas.garageImages[RacingCanvas.selectedCar], 176 >> 1, y, 17);
                y += RacingCanvas.garageImages[0].getHeight();
                drawBanner(RacingCanvas.categoryLabels[RacingCanvas.selectedCategory], y);
                Menu.render(RacingCanvas.graphics);
                drawMenu((tierPrice <= 0) ? null : RacingCanvas.buyCarLabel, RacingCanvas.lockedLabel, RacingCanvas.credits >= tierPrice);
                y = 208 - RacingCanvas.fontLarge.lineHeight - 4;
                if (tierPrice > 0) {
                    RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.priceHints[RacingCanvas.selectedCategory], 2, y, 36);
                    RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.priceTag, 2, y -= RacingCanvas.fontLarge.lineHeight, 36);
                    RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, new StringBuffer(String.valueOf(String.valueOf(tierPrice))).append(" C.").toString(), 176 - 2, y, 40);
                } else {
                    RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.shopLabel, 2, y - RacingCanvas.fontLarge.lineHeight, 36);
                    y -= RacingCanvas.fontLarge.lineHeight;
                }
                drawBar(y -= RacingCanvas.fontLarge.lineHeight + 2);
                if (RacingCanvas.keyPending) {
                    // LEFT and RIGHT cycle through the five categories with wraparound, rebuilding
                    // the item list through setScreen.
                    if (RacingCanvas.gameAction == 2) {
                        --RacingCanvas.selectedCategory;
                        if (RacingCanvas.selectedCategory < 0) {
                            RacingCanvas.selectedCategory = RacingCanvas.categoryLabels.length - 1;
                        }
                        setScreen(15);
                    } else if (RacingCanvas.gameAction == 5) {
                        ++RacingCanvas.selectedCategory;
                        if (RacingCanvas.selectedCategory > RacingCanvas.categoryLabels.length - 1) {
                            RacingCanvas.selectedCategory = 0;
                        }
                        setScreen(15);
                    } else if (RacingCanvas.keyCode == -7) {
                        setScreen(4);
                    } else if ((RacingCanvas.keyCode == -6 || RacingCanvas.gameAction == 8) && tierPrice > 0) {
                        if (RacingCanvas.credits >= tierPrice) {
                            setCredits(RacingCanvas.credits - tierPrice);
                            RacingCanvas.carSettings[RacingCanvas.selectedCategory]++;
                        } else {
                            setStatus(RacingCanvas.notEnoughText);
                        }
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            case 16: {
                // Computed from the cursor before this frame's key is handled, so the check below
                // uses the fee shown on screen.
                final int practiceFee = RacingCanvas.trackPrizes[Menu.cursor] / 5;
                RacingCanvas.graphics.drawImage(RacingCanvas.menuBackground, 0, 0, 20);
                int y = 0;
                RacingCanvas.graphics.setColor(0);
                RacingCanvas.graphics.fillRect(0, 0, 176, RacingCanvas.fontLarge.lineHeight);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.creditsLabel, 176 - 2, 0, 24);
                y += RacingCanvas.fontLarge.lineHeight;
                RacingCanvas.graphics.drawImage(RacingCanvas.trackImage, 0, y, 20);
                y += RacingCanvas.trackImage.getHeight();
                drawCenteredText(RacingCanvas.trackHeader, y);
                Menu.render(RacingCanvas.graphics);
                drawMenu(RacingCanvas.selectLabel, RacingCanvas.backLabel, RacingCanvas.credits >= practiceFee);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, new StringBuffer(String.valueOf(RacingCanvas.costLabel)).append(RacingCanvas.trackPrizes[Menu.cursor]).append(" C.").toString(), 2, y = 208 - RacingCanvas.fontLarge.lineHeight - 4, 36);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, new StringBuffer(String.valueOf(RacingCanvas.targetLabel)).append(practiceFee).append(" C.").toString(), 2, y -= RacingCanvas.fontLarge.lineHeight, 36);
                drawBar(y -= RacingCanvas.fontLarge.lineHeight + 2);
                // Choosing a row requires credits of at least a fifth of that track's fee. The
                // chosen row becomes trackIndex and opens the fee options.
                if (RacingCanvas.keyPending) {
                    final byte selection;
                    if ((selection = Menu.handleKey(RacingCanvas.keyCode, RacingCanvas.gameAction)) == -2) {
                        setScreen(4);
                    } else if (selection >= 0) {
                        if (RacingCanvas.credits >= practiceFee) {
                            RacingCanvas.trackIndex = Menu.cursor;
                            setScreen(17);
                        } else {
                            setStatus(RacingCanvas.notEnoughText);
                        }
                    }
                    // UP or DOWN may have moved the cursor, so the preview image is reloaded for
                    // the new row.
                    if (RacingCanvas.gameAction == 1 || RacingCanvas.gameAction == 6) {
                        RacingCanvas.trackImage = loadImage(new StringBuffer("/track").append(Menu.cursor).append(".png").toString());
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            case 17: {
                // Item 16 costs a fifth of the track fee and item 17 the full fee, for example 800
                // or 4000 on track 2.
                final int fee = (Menu.getCurrentIndex() != 16) ? RacingCanvas.trackPrizes[RacingCanvas.trackIndex] : (RacingCanvas.trackPrizes[RacingCanvas.trackIndex] / 5);
                RacingCanvas.graphics.drawImage(RacingCanvas.menuBackground, 0, 0, 20);
                int y = 0;
                RacingCanvas.graphics.setColor(0);
                RacingCanvas.graphics.fillRect(0, 0, 176, RacingCanvas.fontLarge.lineHeight);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.creditsLabel, 176 - 2, 0, 24);
                y += RacingCanvas.fontLarge.lineHeight;
                RacingCanvas.graphics.drawImage(RacingCanvas.trackImage, 0, y, 20);
                y += RacingCanvas.trackImage.getHeight();
                drawCenteredText(RacingCanvas.trackHeader, y);
                Menu.render(RacingCanvas.graphics);
                drawMenu(RacingCanvas.selectLabel, RacingCanvas.backLabel, RacingCanvas.credits >= fee);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, new StringBuffer(String.valueOf(RacingCanvas.costLabel)).append(RacingCanvas.trackPrizes[RacingCanvas.trackIndex]).append(" C.").toString(), 2, y = 208 - RacingCanvas.fontLarge.lineHeight - 4, 36);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, new StringBuffer(String.valueOf(RacingCanvas.targetLabel)).append(RacingCanvas.trackPrizes[RacingCanvas.trackIndex] / 5).append(" C.").toString(), 2, y -= RacingCanvas.fontLarge.lineHeight, 36);
                drawBar(y -= RacingCanvas.fontLarge.lineHeight + 2);
                if (RacingCanvas.keyPending) {
                    final byte selection;
                    if ((selection = Menu.handleKey(RacingCanvas.keyCode, RacingCanvas.gameAction)) == -2) {
                        setScreen(16);
                    } else if (selection >= 0) {
                        if (RacingCanvas.credits >= fee) {
                            setCredits(RacingCanvas.credits - fee);
                            // Only the full-fee item earns the finish bonus.
                            RacingCanvas.bonusEnabled = (selection == 17);
                            setScreen(21);
                        } else {
                            setStatus(RacingCanvas.notEnoughText);
                        }
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            // Race loader: steps 0 to 5 reset the timers, load the track, scenery, obstacles, the
            // player's car and the ghost. Step 6 starts the countdown. The order matters, because
            // loadObstacles needs the flags set by loadTrack.
            case 21: {
                RacingCanvas.graphics.setColor(0);
                RacingCanvas.graphics.fillRect(0, 0, 176, 208);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.titleText, 176 >> 1, 208 >> 1, 3);
                RacingCanvas.graphics.setColor(16711680);
                RacingCanvas.graphics.fillRect(0, 208 - 2, RacingCanvas.loadStep * 176 / RacingCanvas.hudLoadSteps, 2);
                switch (RacingCanvas.loadStep) {
                    case 0: {
                        RacingCanvas.warnTimer = 0;
                        RacingCanvas.raceTicks = 0;
                        RacingCanvas.groundScrollX = (RacingCanvas.groundScrollY = 0);
                        break;
                    }
                    case 1: {
                        loadTrack(RacingCanvas.trackIndex);
                        break;
                    }
                    case 2: {
                        loadScenery(RacingCanvas.trackIndex);
                        break;
                    }
                    case 3: {
                        loadObstacles();
                        break;
                    }
                    case 4: {
                        RacingCanvas.runSave.reset();
                        RacingCanvas.runSave.car = RacingCanvas.selectedCar;
                        // The recording holds a reference to the same carSettings array, not a
                        // copy.
                        RacingCanvas.runSave.carSettings = RacingCanvas.carSettings;
                        // Only car 0 uses the upgrade levels. Car 1 gets null.
                        RacingCanvas.playerCar = new CarPhysics(RacingCanvas.selectedCar, (RacingCanvas.selectedCar != 0) ? null : RacingCanvas.carSettings);
                        RacingCanvas.carSprites = loadImages(new StringBuffer("/car").append(RacingCanvas.selectedCar).append(".dat").toString());
                        break;
                    }
                    case 5: {
                        // A stored recording for this track becomes a ghost car with the car and
                        // upgrades it was driven with. Without one, the race has no ghost.
                        if (RacingCanvas.ghostSave.load(new StringBuffer("prot").append(RacingCanvas.trackIndex).toString())) {
                            RacingCanvas.ghostCar = new CarPhysics(RacingCanvas.ghostSave.car, RacingCanvas.ghostSave.carSettings);
                            RacingCanvas.ghostSprites = loadImages(new StringBuffer("/ghost").append(RacingCanvas.ghostSave.car).append(".dat").toString());
                            break;
                        }
                        RacingCanvas.ghostCar = null;
                        break;
                    }
                    default: {
                        setScreen(22);
                        break;
                    }
                }
                ++RacingCanvas.loadStep;
                break;
            }
            // Countdown: the scene is drawn from the starting position, and the cars are not
            // moved.
            case 22: {
                RacingCanvas.trackPos = RacingCanvas.playerCar.trackProgress;
                // Lateral position in 1/1024 units, mirrored and scaled by 5/6. For example, 30720
                // gives 30 and then -25.
                RacingCanvas.sideOffset = -RacingCanvas.playerCar.lateralPos / 1024 * 5 / 6;
                updateWorld();
                if (RacingCanvas.rainTracks[RacingCanvas.trackIndex]) {
                    drawRain();
                }
                drawHud();
                if (RacingCanvas.countdown >= 75 / 5) {
                    // Counting down from 59, frames 59 to 45 show sprite 16, 44 to 30 sprite 15,
                    // and 29 to 15 sprite 14. The last 15 frames show sprite 21, and frame 0
                    // starts the race.
                    RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[14 + (RacingCanvas.countdown - 75 / 5) / (75 / 5)], 176 >> 1, 208 >> 1, 3);
                } else {
                    RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[21], 176 >> 1, 208 >> 1, 3);
                    if (RacingCanvas.countdown == 0) {
                        setScreen(23);
                    }
                }
                --RacingCanvas.countdown;
                break;
            }
            case 23: {
                // Paused: the world is drawn but not advanced, and raceTicks does not grow.
                if (RacingCanvas.quitRequested) {
                    updateWorld();
                    if (RacingCanvas.rainTracks[RacingCanvas.trackIndex]) {
                        drawRain();
                    }
                    Menu.render(RacingCanvas.graphics);
                    RacingCanvas.graphics.setColor(0);
                    RacingCanvas.graphics.fillRect(0, 208 - RacingCanvas.fontLarge.lineHeight - 3, 176, RacingCanvas.fontLarge.lineHeight + 3);
                    drawMenu(RacingCanvas.selectLabel, RacingCanvas.backLabel, true);
                    if (RacingCanvas.keyPending) {
                        switch (Menu.handleKey(RacingCanvas.keyCode, RacingCanvas.gameAction)) {
                            case -2: {
                                // -2 resumes the race. Item 18 abandons it, and setScreen's race
                                // teardown then frees the track.
                                RacingCanvas.quitRequested = false;
                                break;
                            }
                            case 7: {
                                nextOption();
                                break;
                            }
                            case 8: {
                                toggleOption();
                                break;
                            }
                            case 18: {
                                setScreen(4);
                                break;
                            }
                        }
                        RacingCanvas.keyPending = false;
                        break;
                    }
                    break;
                } else {
                    // Plays sound 2 each time the lap count changes.
                    if (RacingCanvas.playerCar.lapCount != RacingCanvas.lastLap) {
                        queueSound(2, 1);
                        RacingCanvas.lastLap = RacingCanvas.playerCar.lapCount;
                    }
                    // The player steers only during the first two laps.
                    if (RacingCanvas.playerCar.lapCount < 2) {
                        if (RacingCanvas.keyPending) {
                            // Keys -6 and -7 pause the race instead of steering.
                            if (RacingCanvas.keyCode == -6 || RacingCanvas.keyCode == -7) {
                                RacingCanvas.quitRequested = true;
                            } else if (RacingCanvas.gameAction >= 1 && RacingCanvas.gameAction <= 8) {
                                final int action = RacingCanvas.gameAction;
                                RacingCanvas.playerCar.setInput(action);
                                // Records the action with the current tick so that a later ghost
                                // can replay it.
                                RacingCanvas.runSave.append(action, RacingCanvas.raceTicks);
                            }
                            RacingCanvas.keyPending = false;
                        }
                        // Any release zeroes the input and records that zero for the ghost as
                        // well.
                        if (RacingCanvas.keyReleasedPending) {
                            RacingCanvas.playerCar.setInput(0);
                            RacingCanvas.runSave.append(0, RacingCanvas.raceTicks);
                            RacingCanvas.keyReleasedPending = false;
                        }
                    } else {
                        // After the second lap, steering is halved each frame and FIRE keeps the
                        // car driving until it slows down.
                        RacingCanvas.playerCar.steering /= 2;
                        RacingCanvas.playerCar.setInput(FIRE);
                    }
                    RacingCanvas.playerCar.advance(true);
                    if (RacingCanvas.ghostCar != null) {
                        if (RacingCanvas.ghostCar.lapCount < 2) {
                            // replay every recorded input up to the current tick
                            while (true) {
                                final int input = RacingCanvas.ghostSave.nextEntry(RacingCanvas.raceTicks);
                                if (input == -1) {
                                    break;
                                }
                                RacingCanvas.ghostCar.setInput(input);
                            }
                        } else {
                            // The ghost finishes the same way as the player.
                            RacingCanvas.ghostCar.steering /= 2;
                            RacingCanvas.ghostCar.setInput(FIRE);
                        }
                        RacingCanvas.ghostCar.advance(false);
                    }
                    // Recomputed after the cars move, so this frame draws the new position.
                    RacingCanvas.trackPos = RacingCanvas.playerCar.trackProgress;
                    RacingCanvas.sideOffset = -RacingCanvas.playerCar.lateralPos / 1024 * 5 / 6;
                    scrollScenery();
                    updateWorld();
                    if (RacingCanvas.rainTracks[RacingCanvas.trackIndex]) {
                        drawRain();
                    }
                    // raceTicks counts only while racing, so the finish time freezes at the end of
                    // lap two.
                    if (RacingCanvas.playerCar.lapCount < 2) {
                        drawHud();
                        ++RacingCanvas.raceTicks;
                        break;
                    }
                    // The results appear once speed falls to 10240, which the speedometer shows as
                    // 10.
                    if (RacingCanvas.playerCar.speed <= 10240) {
                        setScreen(24);
                        break;
                    }
                    break;
                }
            }
            // Results: shows the list built by setScreen. Confirming opens name entry when the
            // time ranked, otherwise that track's score table.
            case 24: {
                RacingCanvas.graphics.drawImage(RacingCanvas.menuBackground, 0, 0, 20);
                RacingCanvas.graphics.drawImage(RacingCanvas.trackImage, 0, 0, 20);
                drawCenteredText(RacingCanvas.bonusEnabled ? RacingCanvas.boostWinText : RacingCanvas.boostLoseText, RacingCanvas.trackImage.getHeight());
                Menu.render(RacingCanvas.graphics);
                drawMenu(RacingCanvas.continueLabel, null, true);
                if (RacingCanvas.keyPending) {
                    if (RacingCanvas.gameAction == 8 || RacingCanvas.keyCode == -6) {
                        setScreen((RacingCanvas.bestRank != -1) ? 25 : 6);
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
            // Name entry: HighScores consumes the typing keys. A confirm key it did not consume
            // inserts the typed name with the race time and opens the table, which highlights the
            // new entry.
            case 25: {
                RacingCanvas.graphics.drawImage(RacingCanvas.menuBackground, 0, 0, 20);
                RacingCanvas.graphics.drawImage(RacingCanvas.trackImage, 0, 0, 20);
                drawCenteredText(RacingCanvas.menuRank, RacingCanvas.trackImage.getHeight());
                // Vertical centre of the area below the track picture.
                final int y = RacingCanvas.trackImage.getHeight() + (208 - RacingCanvas.trackImage.getHeight() >> 1);
                RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.finishText, 176 >> 1, y, 33);
                HighScores.drawTypedText(RacingCanvas.graphics, y);
                drawMenu(RacingCanvas.continueLabel, RacingCanvas.phoneHintLabel, true);
                if (RacingCanvas.keyPending) {
                    boolean keyHandled;
                    if (!(keyHandled = HighScores.handleKey(RacingCanvas.keyCode)) && (RacingCanvas.keyCode == -6 || RacingCanvas.gameAction == 8)) {
                        HighScores.insertScore(RacingCanvas.trackIndex, HighScores.typedText.toString(), RacingCanvas.raceTicks);
                        setScreen(6);
                    }
                    RacingCanvas.keyPending = false;
                    break;
                }
                break;
            }
        }
        // The status box is drawn over whatever screen was painted, and it counts down one frame
        // per paint.
        if (RacingCanvas.messageTicks > 0) {
            --RacingCanvas.messageTicks;
            RacingCanvas.graphics.setColor(16777215);
            RacingCanvas.graphics.drawRect(5, 104 - RacingCanvas.fontLarge.lineHeight - 1, 165, 2 * RacingCanvas.fontLarge.lineHeight + 1);
            RacingCanvas.graphics.setColor(8912896);
            RacingCanvas.graphics.fillRect(6, 104 - RacingCanvas.fontLarge.lineHeight, 164, 2 * RacingCanvas.fontLarge.lineHeight);
            RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, RacingCanvas.message, 176 >> 1, 208 >> 1, 3);
        }
    }

    /**
     * Projects the road ahead into the scene tables, then draws from the horizon down: the sky
     * first, then for each row the road stripe, obstacles and ghost, and finally the player car on
     * the bottom row, so nearer things cover farther ones. The obstacle scan expects at least one
     * obstacle, sorted by segment.
     */
    public static final void updateWorld() {
        int sliceX = 0;
        int slope = 0;
        int sliceY = 0;
        int curve = 0;
        // Progress measured in eighths of a segment, so each bend and hill value is added once for
        // every eighth crossed between rows.
        int lastSegIdx = RacingCanvas.trackPos * 8 / 260;
        // Row 108 is the bottom road row, and rows go up in steps of 2.
        int y = 108;
        int scaleFactor;
        // project the road rows from the bottom of the screen up to the horizon
        do {
            // Perspective scale of this row. Row 108 gives 389120 / 1005 = 387, close to the unit
            // scale 380. Row 12 gives 389120 / 111 = 3505, which ends the loop.
            scaleFactor = 389120 / (y * 1024 / 110);
            // Distance ahead of the player in progress units. The bottom row lies 7 units ahead.
            final int depth = RacingCanvas.trackPos + (scaleFactor - 380);
            final int segIdx = depth * 8 / 260;
            final int segment = depth / 260 % RacingCanvas.trackLength;
            // Bend values build up a slope that in turn builds up the x offset, so a steady bend
            // curves the road instead of only shifting it. Hills do the same for y with the sign
            // reversed.
            while (segIdx != lastSegIdx) {
                slope += RacingCanvas.trackBends[segment] * 1024 * scaleFactor / 380 / 16 / 8;
                curve -= RacingCanvas.trackHills[segment] * 1024 * scaleFactor / 380 / 64 / 8;
                ++lastSegIdx;
            }
            sliceX += slope * 2;
            sliceY += curve * 2;
            // Road centre x: the screen centre, plus the bend offset scaled by groundWidth / 240,
            // plus the player's side offset scaled by 380 / scale so that it shrinks toward the
            // horizon.
            RacingCanvas.sceneX[y] = (short) (176 / 2 + sliceX / 1024 * RacingCanvas.groundWidth / 240 + RacingCanvas.sideOffset * RacingCanvas.groundWidth * 380 / scaleFactor / 100);
            // Screen y: 98 plus the row, moved by the accumulated hill offset.
            RacingCanvas.sceneY[y] = (short) (98 + y + sliceY / 1024);
            // The lane flips every half segment of depth, which gives alternating bands that move
            // as the player advances.
            RacingCanvas.sceneLane[y] = (byte) (((RacingCanvas.trackPos + scaleFactor) % 260 >= 260 / 2) ? 1 : 0);
            RacingCanvas.sceneScale[y] = scaleFactor;
            RacingCanvas.sceneSeg[y] = (short) segment;
            RacingCanvas.sceneRow[y] = depth;
            y -= 2;
        } while (scaleFactor < 3040);
        // Steps back to the last row written, which is the horizon row.
        y += 2;
        drawSky(y);
        int obstacleIdx = 0;
        // Finds the first obstacle at or past the point 8 segments ahead. Reaching the end of the
        // list wraps to its start and lowers the target by one track length. Stepping back one
        // then gives the farthest obstacle before that point, and drawing walks the list backward
        // from far to near.
        int obstacleSeg = (RacingCanvas.trackPos / 260 + 8) % RacingCanvas.trackLength;
        while (RacingCanvas.obstaclePos[obstacleIdx] < obstacleSeg) {
            ++obstacleIdx;
            if (obstacleIdx == RacingCanvas.obstacleCount) {
                obstacleIdx = 0;
                obstacleSeg -= RacingCanvas.trackLength;
            }
        }
        if (--obstacleIdx < 0) {
            obstacleIdx += RacingCanvas.obstacleCount;
        }
        int finishRow = 0;
        final int colA = RacingCanvas.trackColorsA[RacingCanvas.trackIndex];
        final int colB = RacingCanvas.trackColorsB[RacingCanvas.trackIndex];
        while (y < 55 * 2) {
            // A row is filled only when its screen y is not above the farther row's y.
            if (y < 2 || RacingCanvas.sceneY[y] >= RacingCanvas.sceneY[y - 2]) {
                RacingCanvas.graphics.setColor((RacingCanvas.sceneLane[y] != 0) ? colB : colA);
                final Image groundTile = RacingCanvas.groundTiles[RacingCanvas.sceneLane[y]][y / 2];
                int tileY = RacingCanvas.sceneY[y];
                // Fills down to the next nearer row's y so that rows spread apart by hills leave
                // no gaps. The bottom row fills only its own 2 pixels.
                do {
                    RacingCanvas.graphics.fillRect(0, tileY, 176, 2);
                    RacingCanvas.graphics.drawImage(groundTile, RacingCanvas.sceneX[y], tileY, 17);
                    tileY += 2;
                } while (y < 108 && tileY < RacingCanvas.sceneY[y + 2]);
            }
            // Draws every obstacle whose segment lies between this row and the farther row,
            // walking backward through the list and wrapping to its end.
            while (RacingCanvas.obstaclePos[obstacleIdx] > RacingCanvas.sceneSeg[y] && RacingCanvas.obstaclePos[obstacleIdx] <= RacingCanvas.sceneSeg[y - 2]) {
                drawObstacle(obstacleIdx, y);
                // Remembers the row of an obstacle of kind 10 for the cover drawn after the loop.
                if (RacingCanvas.obstacleKind[obstacleIdx] == 10) {
                    finishRow = y;
                }
                if (--obstacleIdx < 0) {
                    obstacleIdx = RacingCanvas.obstacleCount - 1;
                }
            }
            // The ghost is drawn on the row whose depth range contains its progress.
            if (RacingCanvas.ghostCar != null && RacingCanvas.ghostCar.trackProgress >= RacingCanvas.sceneRow[y] && RacingCanvas.ghostCar.trackProgress < RacingCanvas.sceneRow[y - 2]) {
                drawSprite(RacingCanvas.ghostSprites, RacingCanvas.ghostCar.lateralPos / 1024, y);
            }
            if (y == 55 * 2 - 2) {
                // Frame chosen from the steering value. With 9 frames, steering 8 gives 4 + 8 * 4
                // / 8 = 8, and steering 0 picks the middle frame 4.
                final int spriteIdx = RacingCanvas.carSprites.length / 2 + RacingCanvas.playerCar.steering * (RacingCanvas.carSprites.length / 2) / 8;
                // Lateral position in percent of groundWidth, at the bottom row's scale.
                final int sx = RacingCanvas.sceneX[y] + RacingCanvas.playerCar.lateralPos / 1024 * RacingCanvas.groundWidth / 100;
                int sy = RacingCanvas.sceneY[y];
                // While sliding, the car is shifted by the lane value, one pixel on alternate
                // bands.
                if (RacingCanvas.playerCar.isSliding()) {
                    sy += RacingCanvas.sceneLane[y];
                }
                RacingCanvas.graphics.drawImage(RacingCanvas.carSprites[spriteIdx], sx, sy, 33);
            }
            y += 2;
        }
        // once an obstacle of kind 10 is reached, the area above it is covered
        if (finishRow != 0 && RacingCanvas.sceneSeg[finishRow] <= RacingCanvas.playerCar.trackProgress / 260) {
            RacingCanvas.occluded = true;
            RacingCanvas.graphics.setColor(3355443);
            // Cover height: the kind 10 row's y minus 80 percent of groundWidth, projected at that
            // row's scale.
            RacingCanvas.graphics.fillRect(0, 0, 176, RacingCanvas.sceneY[finishRow] - 80 * RacingCanvas.groundWidth * 380 / RacingCanvas.sceneScale[finishRow] / 100);
        } else {
            RacingCanvas.occluded = false;
        }
    }

    /**
     * Scrolls the skyline by the current segment's bend and hill, scaled by speed. The x offset
     * stays within one skyline width, in 1/1024 pixel.
     */
    public static final void scrollScenery() {
        final int seg = RacingCanvas.trackPos / 260;
        RacingCanvas.groundScrollX -= RacingCanvas.trackBends[seg] * RacingCanvas.playerCar.speed / 4 / 16;
        RacingCanvas.groundScrollX %= RacingCanvas.skyline.getWidth() * 1024;
        RacingCanvas.groundScrollY += RacingCanvas.trackHills[seg] * RacingCanvas.playerCar.speed / 2 / 64;
    }

    /**
     * Tiles the skyline across the screen, fills the sky above it, and fills the ground between
     * its base and the road horizon row.
     */
    public static final void drawSky(final int horizonRow) {
        // Java keeps the sign of a remainder, so a positive offset is moved one skyline width
        // left, and tiling always starts at or before x 0.
        int x = (RacingCanvas.groundScrollX > 0) ? (RacingCanvas.groundScrollX / 1024 - RacingCanvas.skyline.getWidth()) : (RacingCanvas.groundScrollX / 1024);
        // The skyline's base sits at 111 plus the vertical scroll, and anchor 36 puts the image's
        // bottom-left corner there.
        final int y = 98 + RacingCanvas.groundScrollY / 1024 + 13;
        do {
            RacingCanvas.graphics.drawImage(RacingCanvas.skyline, x, y, 36);
        } while ((x += RacingCanvas.skyline.getWidth()) < 176);
        RacingCanvas.graphics.setColor(RacingCanvas.skyColors[RacingCanvas.trackIndex]);
        RacingCanvas.graphics.fillRect(0, 0, 176, y - RacingCanvas.skyline.getHeight() + 1);
        RacingCanvas.graphics.setColor(RacingCanvas.groundColors[RacingCanvas.trackIndex]);
        RacingCanvas.graphics.fillRect(0, y, 176, RacingCanvas.sceneY[horizonRow] - y);
    }

    /**
     * Places an obstacle by its lateral offset, given in percent of groundWidth at scale 380 and
     * shrunk by 380 / scale, then lets the renderer for its kind draw it at that scale.
     */
    public static final void drawObstacle(final int index, final int row) {
        final int scale = RacingCanvas.sceneScale[row];
        final int x = RacingCanvas.sceneX[row] + RacingCanvas.obstacleOffset[index] * RacingCanvas.groundWidth * 380 / scale / 100;
        final int y = RacingCanvas.sceneY[row];
        final Obstacle obstacle = RacingCanvas.obstacles[RacingCanvas.obstacleKind[index]];
        obstacle.draw(x, y, scale);
    }

    /**
     * Picks a frame by apparent size, 38000 / scale percent. Scale 380 gives 100 and frame 0.
     * Scale 1000 gives 38, and the scan from the smallest step finds 42 first, so frame 3. Sizes
     * above 100 also use frame 0, so sprites needs six frames.
     */
    public static final void drawSprite(final Image[] sprites, final int offset, final int row) {
        final int scale = RacingCanvas.sceneScale[row];
        final int x = RacingCanvas.sceneX[row] + offset * RacingCanvas.groundWidth * 380 / scale / 100;
        final int y = RacingCanvas.sceneY[row];
        final int size = 38000 / scale;
        int selection = 0;
        for (int i = RacingCanvas.scaleThresholds.length - 1; i >= 0; --i) {
            if (size <= RacingCanvas.scaleThresholds[i]) {
                selection = i;
                break;
            }
        }
        RacingCanvas.graphics.drawImage(sprites[selection], x, y, 33);
    }

    /**
     * x falls in 0 to 175. y is a signed remainder, so drops start anywhere from 207 above the top
     * to 207 below it.
     */
    public static final void initRain() {
        for (int i = 0; i < 20; ++i) {
            RacingCanvas.rainX[i] = (RacingCanvas.random.nextInt() >>> 1) % 176;
            RacingCanvas.rainY[i] = RacingCanvas.random.nextInt() % 208;
        }
        RacingCanvas.occluded = false;
    }

    /**
     * Each drop falls 23 to 32 pixels per frame and drifts sideways, away from the centre with
     * speed and against the steering. For example, a drop at x 176 at speed 100 drifts 88 * 100 /
     * 1408 = 6 pixels before steering. Drops that leave the screen respawn near the top unless the
     * cover is showing.
     */
    public static final void drawRain() {
        RacingCanvas.graphics.setColor(11184827);
        int steering = 0;
        for (int i = 0; i < 20; ++i) {
            final int xShear = (RacingCanvas.rainX[i] - 88) * (RacingCanvas.playerCar.speed / 1024) / 1408 - RacingCanvas.playerCar.steering / 2;
            RacingCanvas.graphics.drawLine(RacingCanvas.rainX[i], RacingCanvas.rainY[i], RacingCanvas.rainX[i] + xShear, RacingCanvas.rainY[i] + i % 10 + 15);
            RacingCanvas.rainX[i] += xShear;
            RacingCanvas.rainY[i] += i % 10 + 23;
            if (!RacingCanvas.occluded && (RacingCanvas.rainY[i] > 208 || RacingCanvas.rainX[i] < 0 || RacingCanvas.rainX[i] > 176)) {
                RacingCanvas.rainX[i] = (RacingCanvas.random.nextInt() >>> 1) % 176;
                // Respawns between 9 pixels above and 9 pixels below the top edge.
                RacingCanvas.rainY[i] = RacingCanvas.random.nextInt() % 10;
            }
        }
    }

    /**
     * Draws scanlines behind the top bar, the lap timer on the right, lap info and progress bars
     * on the left, the gauge and speed at the bottom right, and the bend warning.
     */
    public static final void drawHud() {
        // Built only once, because the gauge sprite keeps its size after loading. The offsets are
        // given for a 20-pixel gauge, so a 40-pixel gauge doubles them.
        if (RacingCanvas.hudNeedleX == null) {
            RacingCanvas.hudNeedleX = new int[10];
            RacingCanvas.hudNeedleY = new int[10];
            for (int i = 0; i < 10; ++i) {
                RacingCanvas.hudNeedleX[i] = RacingCanvas.needleDeltaX[i] * RacingCanvas.hudSprites[18].getHeight() / 20;
                RacingCanvas.hudNeedleY[i] = RacingCanvas.needleDeltaY[i] * RacingCanvas.hudSprites[18].getHeight() / 20;
            }
        }
        RacingCanvas.graphics.setColor(0);
        for (int y = RacingCanvas.hudSprites[0].getHeight() + 1; y > 2; y -= 2) {
            RacingCanvas.graphics.drawLine(0, y, 176, y);
        }
        // Same split as formatTime. Digits are drawn right to left from x 174 with top-right
        // anchors, and sprites 0 to 9 stand for the digit values. Only the last digit of the
        // minutes is drawn.
        final int ms = RacingCanvas.raceTicks * 60;
        final int minutes = ms / 60000;
        final int seconds = ms % 60000 / 1000;
        final int millis = ms % 1000;
        int gap = 0;
        int x = 174;
        int width = RacingCanvas.hudSprites[0].getWidth();
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[millis % 10], x, 2, 24);
        x -= width;
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[millis / 10 % 10], x, 2, 24);
        x -= width;
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[millis / 100], x, 2, 24);
        x -= width;
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[11], x, 2, 24);
        x -= RacingCanvas.hudSprites[11].getWidth();
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[seconds % 10], x, 2, 24);
        x -= width;
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[seconds / 10], x, 2, 24);
        x -= width;
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[10], x, 2, 24);
        x -= RacingCanvas.hudSprites[10].getWidth();
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[minutes % 10], x, 2, 24);
        // Left block: sprite 13, then sprite 14 or 15 depending on the lap, then sprite 17, then
        // digit sprite 2.
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[13], gap += 2, 2, 20);
        gap += RacingCanvas.hudSprites[13].getWidth() + 2;
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[14 + Math.min(RacingCanvas.playerCar.lapCount, 1)], gap, 2, 20);
        gap += RacingCanvas.hudSprites[14 + RacingCanvas.playerCar.lapCount].getWidth();
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[17], gap, 2, 20);
        gap += RacingCanvas.hudSprites[17].getWidth();
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[2], gap, 2, 20);
        // The player's progress bar, with the ghost's bar 4 pixels lower.
        drawProgress(4 + RacingCanvas.hudSprites[14].getHeight(), RacingCanvas.playerCar, 16761656);
        if (RacingCanvas.ghostCar != null) {
            drawProgress(8 + RacingCanvas.hudSprites[14].getHeight(), RacingCanvas.ghostCar, 11776947);
        }
        final int halfHeight = RacingCanvas.hudSprites[18].getHeight() >> 1;
        width = RacingCanvas.hudSprites[18].getWidth();
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[18], 176, 208, 40);
        RacingCanvas.graphics.setColor(16711680);
        // Needle from the gauge pivot, half the gauge height in from the left and up from the
        // bottom, to the tip for the car's gauge level, 0 to 9.
        RacingCanvas.graphics.drawLine(176 - width + halfHeight, 207 - halfHeight, 176 - width + halfHeight + RacingCanvas.hudNeedleX[RacingCanvas.playerCar.gaugeLevel], 207 - halfHeight + RacingCanvas.hudNeedleY[RacingCanvas.playerCar.gaugeLevel]);
        // Shows level + 1 as a digit sprite.
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[RacingCanvas.playerCar.level + 1], 174, 206, 40);
        width = RacingCanvas.hudSprites[0].getWidth();
        int y = 208 - RacingCanvas.hudSprites[18].getHeight() - 2 - RacingCanvas.hudSprites[12].getHeight();
        // Speed in whole units, drawn right to left after sprite 12. The leading digits appear
        // only from 10 and from 100 up.
        final int curKmh = RacingCanvas.playerCar.speed / 1024;
        x = 174;
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[12], x, y, 24);
        x -= RacingCanvas.hudSprites[12].getWidth();
        RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[curKmh % 10], x, y, 24);
        x -= width;
        if (curKmh >= 10) {
            RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[curKmh / 10 % 10], x, y, 24);
            if (curKmh >= 100) {
                RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[curKmh / 100 % 10], x -= width, y, 24);
            }
        }
        // warn about a sharp bend a few segments ahead
        final int ahead = (RacingCanvas.trackPos / 260 + 10) % RacingCanvas.trackLength;
        final byte aheadBend;
        // A bend stronger than 3 either way, ten segments ahead, picks icon 20 or 19. The icon
        // stays up for 20 frames after the bend was last seen.
        if ((aheadBend = RacingCanvas.trackBends[ahead]) > 3) {
            RacingCanvas.warnIcon = 20;
            RacingCanvas.warnTimer = 20;
        } else if (aheadBend < -3) {
            RacingCanvas.warnIcon = 19;
            RacingCanvas.warnTimer = 20;
        }
        if (RacingCanvas.warnTimer > 0) {
            RacingCanvas.warnTimer--;
            RacingCanvas.graphics.drawImage(RacingCanvas.hudSprites[RacingCanvas.warnIcon], 176 >> 1, 208 / 3, 3);
        }
    }

    /**
     * Fills a 58-pixel bar at x 59 by the share of two laps completed. On a track of length 100,
     * lap 1 halfway along gives 58 * 150 / 200 = 43 pixels. The single tick at x 88 marks where
     * the first lap ends.
     */
    public static final void drawProgress(final int y, final CarPhysics car, final int color) {
        int x = 176 / 2 - 29;
        RacingCanvas.graphics.setColor(color);
        RacingCanvas.graphics.fillRect(59, y, 58 * (car.lapCount * RacingCanvas.trackLength + car.trackProgress / 260) / (2 * RacingCanvas.trackLength), 4);
        RacingCanvas.graphics.setColor(0);
        RacingCanvas.graphics.drawRect(59, y, 58, 4);
        for (int i = 1; i < 2; ++i) {
            RacingCanvas.graphics.drawLine(x += 29, y, x, y + 3);
        }
    }

    /**
     * Draws the bottom bar with a left label, greyed when disabled, and a right label. A label
     * drops by one pixel while its key press is still pending, as press feedback.
     */
    public static final void drawMenu(final String leftLabel, final String rightLabel, final boolean enabled) {
        drawBar(208 - RacingCanvas.fontLarge.lineHeight - 3);
        if (leftLabel != null) {
            final BitmapFont font = enabled ? RacingCanvas.fontLarge : RacingCanvas.fontGrey;
            font.drawText(RacingCanvas.graphics, leftLabel, 2, 208 + ((RacingCanvas.keyCode == -6 || RacingCanvas.gameAction == 8) && RacingCanvas.keyPending ? 1 : 0), 36);
        }
        if (rightLabel != null) {
            RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, rightLabel, 176 - 2, 208 + ((RacingCanvas.keyCode == -7 && RacingCanvas.keyPending) ? 1 : 0), 40);
        }
    }

    /**
     * Draws a titled strip with an arrow on each side. Each call advances bannerStep, so the
     * arrows animate only when this is called every frame. Over steps 0 to 7 the gap beyond half
     * the text width plus 4 grows by 0, 0, 1, 1, 2, 1, 1 and 0 pixels.
     */
    public static final void drawBanner(final String text, final int y) {
        drawCenteredText(text, y);
        // arrows pulse back and forth over an eight frame cycle
        final int width = (RacingCanvas.fontLarge.measureWidth(text) >> 1) + 4 + (((RacingCanvas.bannerStep / 4 != 0) ? (8 - RacingCanvas.bannerStep) : RacingCanvas.bannerStep) >> 1);
        RacingCanvas.graphics.drawImage(RacingCanvas.guiSprites[4], 176 / 2 - width, y + 2 + (RacingCanvas.fontLarge.lineHeight >> 1), 10);
        RacingCanvas.graphics.drawImage(RacingCanvas.guiSprites[5], 176 / 2 + width, y + 2 + (RacingCanvas.fontLarge.lineHeight >> 1), 6);
        if (++RacingCanvas.bannerStep == 8) {
            RacingCanvas.bannerStep = 0;
        }
    }

    /**
     * Draws the separator sprite centred horizontally, with its top at y.
     */
    public static final void drawBar(final int y) {
        RacingCanvas.graphics.drawImage(RacingCanvas.guiSprites[6], 176 >> 1, y, 17);
    }

    /**
     * Draws text on a black strip between two bars, using lineHeight + 4 pixels down from y.
     */
    public static final void drawCenteredText(final String text, final int y) {
        drawBar(y);
        RacingCanvas.graphics.setColor(0);
        RacingCanvas.graphics.fillRect(0, y + 1, 176, RacingCanvas.fontLarge.lineHeight + 2);
        RacingCanvas.fontLarge.drawText(RacingCanvas.graphics, text, 176 >> 1, y + 2, 17);
        drawBar(y + RacingCanvas.fontLarge.lineHeight + 3);
    }
}
