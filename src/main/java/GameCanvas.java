import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable, GameConstants, Callbacks, Listener {
    public static int frameCounter;
    public static long elapsedTime;
    public static int gameState;
    public static int lastKey;
    public static boolean paused;
    static boolean resetRequested;
    static boolean vibrationEnabled;
    static int[] itemIds;
    static int[] idList;
    static int[] itemFrame;
    static int viewLeft;
    static int viewTop;
    static int viewRight;
    static int viewBottom;
    static int shakeX;
    static int shakeY;
    static int shakeTimer;
    static byte[] mapBytes;
    static int mapWidth;
    static int mapHeight;
    static int keyHeld;
    static int keyState;
    static byte[] tileData;
    static byte[] collisionData;
    static int unlockFlags;
    static int cursorMapX;
    static int cursorMapY;
    static int hudOffsetX;
    static int hudOffsetY;
    static boolean soundEnabled;
    static SoundPlayer soundPlayer;
    static Actor dialogSprite;
    static int bonusLevel;
    static int accumX;
    static int dailyGain;
    static int gold;
    public static int introOffset;
    public static int introTimer;
    static int comboCount;
    static int killCount;
    static int hitCount;
    static int missCount;
    static byte bonusStage;
    public static int highScore;
    static byte[] cacheBytes;
    static int cameraX2;
    static int cameraY2;
    static int[] sineTable;
    static String[][] textTable;
    static InputStream resourceStream;
    static int openFileIndex;
    static int nextEntryIndex;
    static int entrySize;
    static int currentGroup;
    static int entryIndex;
    static int[] entryOffsets;
    static boolean loadPending;
    static int menuIndex;
    static byte difficulty;
    static int hintIndex;
    static byte language;
    static int stateFlags;
    static int bestTime;
    public static boolean autoFire;
    public static boolean invincible;
    public static int playerX;
    public static int playerY;
    public static Actor player;
    static int lastChunkOffset;
    static int tileCacheSize;
    static boolean mapDirty;
    static int pendingScreen;
    static int pendingParam;
    static int transitionTimer;
    static String statusText;
    static int menuPhase;
    static int slideOffset;
    static int slideTarget;
    static Sprite background;
    static int loadedLevel;
    public static int score;
    static byte[] saveData;
    static int saveSize;
    static long startTime;
    static long pauseTime;
    static byte[] recordData;
    static int recordCount;
    static short[] tileFlags;
    public static int scrollX;
    public static int cursorY2;
    public static int targetX;
    public static int targetY;
    public static int cursorX;
    public static int cursorY;
    public static int dragX;
    public static int dragY;
    public static int lives;
    public static int ammo;
    public static int energy;
    public static int maxEnergy;
    public static int bombs;
    public static int combo;
    public static boolean dragging;
    public static boolean touchActive;
    public static Actor target;
    static int menuCount;
    static int menuCursor;
    static Sprite font;
    static Sprite frameSprite;
    static Sprite iconSprite;
    static Sprite panelSprite;
    public static Sprite[] sprites;
    static Sprite cursorSprite;
    static Image backBuffer;
    public static Image screenImage;
    public static Actor cameraAnchor;
    public static Actor focusActor;
    public static Actor bossActor;
    public static int spawnCount;
    public static int activeCount;
    public static int effectCount;
    public static int itemCount;
    public static int projectileCount;
    static int prevScreen;
    static int currentScreen;
    static int rankIndex;
    static Actor selectedActor;
    public static int levelIndex2;
    public static int levelCount;
    public static boolean levelCleared;
    static int shopCursor;
    static int shopScroll;
    static int shopItem;
    static int shopPrice;
    static int cycleLength;
    static int cameraSnapLimit;
    public static int cycleIndex;
    static int pageIndex;
    static int pageCount;
    static int transitionType;
    static int transitionStep;
    static String messageText;
    static int dataStart;
    static int dataEnd;
    static String inputText;
    public static byte[][][] mapLayers;
    public static short[] sourceX;
    public static short[] slotStates;
    public static int[][] frameTable;
    public static boolean skipFrame;
    public static boolean flagB;
    static boolean endPending;
    static byte[] pendingData;
    static int fadeLevel;
    static int fadeStep;
    static int fadeColor;
    static boolean fadeIn;
    static boolean fadeOut;
    static int fadeTimer;
    public static boolean[] visibleFlags;
    public static boolean[] enabledFlags;
    static Random random;
    static Graphics graphics;
    static GameCanvas instance;
    static final byte[] initialUnlocks = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final byte[][] stageConfig = {{1, 0, 100, 0}, {1, 1, 100, 0}, {1, 1, 100, 0}, {1, 1, 100, 0}, {1, 0, 100, 0},
            {1, 1, 100, 0}, {1, 1, 100, 0}, {0, 1, 100, 7}, {0, 1, 100, 7}, {0, 1, 100, 2}, {0, 1, 100, 2},
            {0, 1, 100, 15}, {0, 1, 100, 15}, {0, 1, 100, 2}, {0, 1, 100, 7}, {0, 1, 100, 2}, {0, 1, 100, 7},
            {0, 1, 100, 2}, {0, 1, 100, 2}, {0, 1, 100, 15}, {0, 1, 100, 15}, {0, 1, 100, 2}, {0, 1, 100, 2},
            {0, 1, 100, 2}, {0, 1, 100, 2}};
    static final int[] columnCounts;
    static final int[] multipliers;
    static final int[] bonusSteps;
    static final int[] modeIds;
    static final int[] frameCounts;
    public static int baseTextId;
    static int[] enemyIds;
    static int[] resultStats;
    static int[] particleX;
    static int[] particleY;
    static byte[] particleType;
    static byte[] particleLife;
    static Actor[] particleActors;
    static byte[] progressData;
    static byte[] keyBuffer;
    static int[] bonusX;
    static int[] bonusY;
    static int[] bonusType;
    static int[] bonusTimer;
    static int[] bonusValue;
    public static int[] touchState;
    static int[] tileCache;
    static int[] scoreDigits;
    static int[] menuItems;
    static int[] menuValues;
    static int[] menuStyle;
    public static Actor[] activeList;
    public static Actor[] drawList;
    public static Actor[] spawnList;
    public static int[] drawOrder;
    public static Actor[] effectActors;
    public static byte[] collisionMap;
    public static byte[] actorFlags;
    static byte[] queueOps;
    static byte[] queueParams;
    static byte[] queueX;
    static byte[] queueY;
    static byte[] queueWidth;
    static byte[] queueHeight;
    static boolean queueBusy;
    static int[][] upgradeTable;
    static int[][] weaponStats;
    static int[][] armorStats;
    static int[][] shieldStats;
    static int[][] priceTable;
    static int[][] rewardTable;
    static int[][] bonusTable;
    static int[][] missionTable;
    static boolean debugDraw;
    boolean running = false;

    static {
        int[] upgradeCosts = {200, 300, 500};
        int[] repairCosts = {50, 100, 150};
        int[] ammoCosts = {150, 200, 300};
        int[] shieldCosts = {100, 150, 200};
        int[] fuelCosts = {50, 100, 150};
        columnCounts = new int[]{7, 6, 8, 6};
        multipliers = new int[]{1, 2, 3, 4};
        bonusSteps = new int[]{0, 2, 3, 5, 8};
        int[] laneFlags = {0, 0, 0, 0, 1, 1, 1, 1};
        modeIds = new int[]{0, 1, 2};
        int[] spawnWeights = {2, 1, 1, 32};
        frameCounts = new int[]{6, 2, 2, 0, 2, 2, 4};
        baseTextId = 83;
        enemyIds = new int[26];
        resultStats = new int[10];
        // Particle state is kept in parallel arrays of 30 slots.
        particleX = new int[30];
        particleY = new int[30];
        particleType = new byte[30];
        particleLife = new byte[30];
        particleActors = new Actor[30];
        progressData = new byte[180];
        keyBuffer = new byte[2];
        bonusX = new int[3];
        bonusY = new int[3];
        bonusType = new int[3];
        bonusTimer = new int[3];
        bonusValue = new int[3];
        touchState = new int[4];
        tileCache = new int[512];
        scoreDigits = new int[5];
        menuItems = new int[20];
        menuValues = new int[20];
        menuStyle = new int[6];
        // The actor, draw and spawn lists share a capacity of 600 with drawOrder and actorFlags.
        activeList = new Actor[600];
        drawList = new Actor[600];
        spawnList = new Actor[600];
        drawOrder = new int[600];
        effectActors = new Actor[10];
        collisionMap = new byte[9600];
        actorFlags = new byte[600];
        // The six queue arrays are parallel and cap the command queue at 110 entries.
        queueOps = new byte[110];
        queueParams = new byte[110];
        queueX = new byte[110];
        queueY = new byte[110];
        queueWidth = new byte[110];
        queueHeight = new byte[110];
        queueBusy = false;
        upgradeTable = new int[][]{{400, 50000, 200, 50000, 44, 60000, 1, 5000, 0, 0, 6},
                {450, 70000, 220, 70000, 50, 100000, 2, 10000, 0, 0, 6},
                {500, 120000, 235, 120000, 57, 200000, 3, 15000, 0, 0, 6},
                {550, 180000, 255, 180000, 67, 500000, 4, 20000, 0, 0, 6},
                {600, 250000, 270, 250000, 80, 800000, 5, 25000, 0, 0, 6},
                {700, 500000, 300, 500000, 100, 1000000, 6, 30000, 0, 0, 6}};
        weaponStats = new int[][]{{400, 60, 0, 0, 3, 6}, {460, 151, 0, 0, 3, 6}, {640, 340, 0, 0, 3, 6}};
        armorStats = new int[][]{{400, 95, 0, 0, 3, 6}, {460, 181, 0, 0, 3, 6}, {640, 390, 0, 0, 3, 6}};
        shieldStats = new int[][]{{400, 60, 0, 3, 3, 6}, {460, 151, 0, 3, 3, 6}, {640, 340, 0, 3, 3, 6}};
        priceTable = new int[][]{{0, 80000, 20}, {0, 100000, 200}, {0, 200000, 2000}, {0, 500000, 20000}};
        rewardTable = new int[][]{{10, 0, 300}, {0, 20, 0}};
        (new int[1][])[0] = new int[]{0, 1, 0};
        bonusTable = new int[][]{{0, 0}, {20, 0}, {200, 0}, {2000, 0}, {20000, 0}};
        missionTable = new int[][]{{20000, 50}, {30000, 100}, {20000, 100}, {5000, 0}, {10000, 0}, {15000, 0}, {20000, 0},
                {25000, 0}, {30000, 0}, {35000, 0}, {40000, 0}, {45000, 0}, {50000, 0}, {55000, 0}, {60000, 0},
                {65000, 0}, {70000, 0}, {80000, 0}, {90000, 0}};
        debugDraw = false;
    }

    /**
     * Updates the camera anchor first, then every active actor that is not flagged 0x100. An actor
     * updates when its state is below 2 and flag 0x20 is clear, or whenever flag 0x10 is set.
     */
    static final void updateObjects() {
        cameraAnchor.update();
        if (cameraAnchor.attached != null) {
            cameraAnchor.attached.update();
        }
        if (cameraAnchor.overlay != null) {
            cameraAnchor.overlay.update();
        }
        for (int index = 0; index < activeCount; index++) {
            if (activeList[index] != null && (activeList[index].flags & 0x100) == 0
                    && (activeList[index].state < 2 && (activeList[index].flags & 0x20) == 0 || (activeList[index].flags & 0x10) != 0)) {
                activeList[index].update();
                // Checks for null again after each call, so an update that empties its own slot
                // does not throw.
                if (activeList[index] != null && activeList[index].attached != null) {
                    switch (activeList[index].attached.type) {
                        // Attached actors of types 41 to 46 are not updated through their owner.
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                            break;
                        default:
                            activeList[index].attached.update();
                            break;
                    }
                }
                if (activeList[index] != null) {
                    if (activeList[index].overlay != null) {
                        activeList[index].overlay.update();
                    }
                    if (activeList[index].trail != null) {
                        activeList[index].trail.update();
                    }
                }
            }
        }
    }

    /**
     * Does one slice of level loading per call. The caller passes frameCounter, so each frame does
     * a small amount of work. It returns true only for steps above 106. Any exception is swallowed
     * and the step reports false, so loading goes on with the next step. Step numbers not listed
     * here do nothing.
     */
    static final boolean runLoadStep(int step) {
        try {
            if (step < 13) {
                System.gc();
            } else if (step == 13) {
                saveSettings();
                syncSaveData(true);
            }
            if (step == 14) {
                loadSoundData(levelIndex2 + 1);
            } else if (step != 15) {
                if (step == 16) {
                    loadMap(levelIndex2);
                } else if (step == 20) {
                    loadResources(0);
                } else if (step == 23) {
                    loadResources(1);
                } else if (step == 27) {
                    loadResources(2);
                } else if (step == 31) {
                    loadResources(3);
                } else if (step == 35) {
                    initLevel(levelIndex2);
                } else if (step == 36) {
                    setLevel(1);
                    resetLevel();
                } else if (step > 36 && step < 89) {
                    // steps 37..88 alternate between loading one sprite and collecting garbage
                    int offset = step - 37;
                    if (offset % 2 != 0) {
                        System.gc();
                    } else {
                        int spriteIndex = offset / 2;
                        if (enemyIds[spriteIndex] == 1) {
                            sprites[spriteIndex] = loadSprite(spriteIndex);
                            updateLoadProgress();
                        }
                    }
                } else if (step == 89) {
                    if (sprites[9] == null) {
                        sprites[9] = loadSprite(9);
                        updateLoadProgress();
                    }
                } else if (step == 90) {
                    if (sprites[14] == null) {
                        sprites[14] = loadSprite(14);
                        updateLoadProgress();
                    }
                    if (levelIndex2 >= 1 && sprites[12] == null) {
                        sprites[12] = loadSprite(12);
                        updateLoadProgress();
                    }
                    System.gc();
                } else if (step == 94) {
                    if (2 == levelIndex2 && sprites[5] == null) {
                        sprites[5] = loadSprite(5);
                        updateLoadProgress();
                    }
                    System.gc();
                } else if (step == 98) {
                    if (levelIndex2 == 4 && sprites[13] == null) {
                        sprites[13] = loadSprite(13);
                        updateLoadProgress();
                    }
                    System.gc();
                } else if (step == 102) {
                    // Sprite 24 and initStage are only used on the non-special branch.
                    if (isSpecialStage() && sprites[23] == null) {
                        sprites[23] = loadSprite(23);
                        updateLoadProgress();
                    } else {
                        if (sprites[24] == null) {
                            sprites[24] = loadSprite(24);
                        }
                        updateLoadProgress();
                        initStage();
                    }
                    // This is the last resource step, so the stream is closed and the pending flag
                    // cleared here.
                    loadPending = false;
                    closeStream();
                    System.gc();
                } else if (step >= 106) {
                    if (step == 106) {
                        // Input and rendering are switched off before the saved state is applied.
                        // pendingData is then dropped so it is applied only once.
                        setInputEnabled(false);
                        setRendering(false);
                        applySaveData(pendingData);
                        pendingData = null;
                    } else if (step > 106) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {}
        return false;
    }

    /**
     * A modal popup freezes world updates and queued events, but the frame is still rendered.
     */
    static final void updateState() {
        switch (currentScreen) {
            case 0:
                currentScreen = 2;
                break;
            case 2:
                if (isKeyPressed(2048)) {
                    Actor.altDisplay = !Actor.altDisplay;
                }
                if (Actor.hasPopup() && Actor.popupModal) {
                    Actor.popup.step();
                } else {
                    if (hasQueuedEvent()) {
                        processQueuedEvent();
                    }
                    updateObjects();
                    // With flagB set, the whole event queue is drained this frame. Otherwise one
                    // event runs per frame.
                    if (flagB) {
                        while (hasQueuedEvent()) {
                            processQueuedEvent();
                        }
                        flagB = false;
                    }
                }
                renderFrame();
                if (true == Actor.hasPopup()) {
                    Actor.popup.draw(graphics);
                }
                if (hasQueuedEvent() && endPending && !Actor.hasPopup()) {
                    requestScreen(2, 3);
                } else if (11 == gameState) {
                    requestScreen(2, -1);
                }
                if (isKeyPressed(262144)) {
                    showDialog(3);
                }
                updateCamera(1);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the given entry, then positions at the next one and reads width and height from its
     * start. Each call overwrites mapWidth and mapHeight.
     */
    static final byte[] loadLevelData(int chunk) throws Exception {
        byte[] data = readChunkData(chunk);
        loadChunk(chunk + 1);
        mapWidth = readShort();
        mapHeight = readShort();
        return data;
    }

    /**
     * Draws the background with parallax. The camera position is scaled by (cameraX2*24 - 264) /
     * (mapPixels - 264), and multiplication comes first to keep precision. For example, a
     * 480-pixel-wide map with cameraX2 15 and scrollX 216 gives 216*96/216 = 96. A map exactly 264
     * pixels wide (or 336 high) would divide by zero.
     */
    static final void renderFrame() {
        updateParticles();
        if (!isScrolling()) {
            setBackgroundScroll(scrollX * (cameraX2 * 24 - 264) / (keyHeld - 264), cursorY2 * (cameraY2 * 24 - 336) / (keyState - 336));
            drawLayer(true);
            drawTiles(scrollX, cursorY2);
        } else {
            // While scrolling, the same accumX % 240 offset goes to both the background and the
            // tiles, so they stay aligned. The offset wraps every 240 pixels.
            setBackgroundScroll((scrollX + accumX % 240) * (cameraX2 * 24 - 264) / (keyHeld - 264), cursorY2 * (cameraY2 * 24 - 336) / (keyState - 336));
            drawLayer(true);
            drawTiles(scrollX + accumX % 240, cursorY2);
        }
        drawLayer(false);
        drawActors();
        if (!isSpecialStage()) {
            drawOverlay();
        }
        // When a queued event is pending, actors and HUD are drawn only if no end is pending.
        if (!hasQueuedEvent()) {
            Actor.drawAll(graphics);
            drawHud();
        } else if (!endPending) {
            drawHud();
        }
        flushScreen();
    }

    static final byte[] readResource(int chunk) throws Exception {
        return readChunkData(chunk);
    }

    /**
     * The dimensions that remain are the ones after entry 4. keyHeld and keyState become the map
     * size in pixels, at 24 pixels per tile.
     */
    static final void loadMap(int level) throws Exception {
        setLevel(GameConstants.ids[level]);
        cacheBytes = loadLevelData(1);
        tileData = loadLevelData(4);
        collisionData = readResource(6);
        keyHeld = mapWidth * 24;
        keyState = mapHeight * 24;
        closeStream();
        // Bytes of -1 in the cache are treated as 0.
        for (int index = 0; index < cacheBytes.length; index++) {
            if (cacheBytes[index] == -1) {
                cacheBytes[index] = 0;
            }
        }
        // Marks the cached chunk position as unset.
        lastChunkOffset = -1;
    }

    /**
     * True when cycleLength is 1 or less, or when cameraSnapLimit has reached it.
     */
    static final boolean isLimitReached() {
        return 1 >= cycleLength || cameraSnapLimit >= cycleLength;
    }

    // angle in degrees, table holds 256 steps per full turn
    public static final int getSin(int angle) {
        // Adds whole turns until the angle is non-negative, because % keeps the sign of a negative
        // operand.
        for (; angle < 0; angle += 360) {}
        return sineTable[angle % 360 * 256 / 360];
    }

    /**
     * Resets the command queue read and write positions.
     */
    static final void initAds() {
        dataEnd = 0;
        dataStart = 0;
    }

    /**
     * Uses cos(a) = sin(90 - a). For example, a = 180 gives sin(-90), which is read at 270.
     */
    public static final int getCos(int angle) {
        return getSin(90 - angle);
    }

    // runs one queued command per call; returns true once the queue is exhausted
    static final boolean processSoundQueue() throws Exception {
        boolean finished;
        if (dataEnd > 0 && dataStart < dataEnd) {
            byte op = queueOps[dataStart];
            byte param = queueParams[dataStart];
            byte x = queueX[dataStart];
            byte y = queueY[dataStart];
            byte width = queueWidth[dataStart];
            byte height = queueHeight[dataStart];
            switch (op) {
                case 0:
                    setLevel(param);
                    break;
                case 1:
                    closeStream();
                    break;
                case 2:
                    if (sprites[param] == null) {
                        sprites[param] = loadSprite(param);
                    }
                    break;
                case 4:
                    // Op 4, 5 and 6 need sprites[param] to be loaded already, for example by an
                    // earlier op 2.
                    sprites[param].copyFrames(x, y, width, height);
                    break;
                case 5:
                    sprites[param].setOffset(x, y);
                    break;
                case 6:
                    sprites[param].clearPixels();
                    break;
                case 7:
                    loadSoundData(param);
                    break;
                case 9:
                    initDefaults();
                    saveSettings();
                    syncSaveData(false);
                    loadSettings();
                    break;
                case 12:
                    // A sample that fails to load is skipped and the queue carries on.
                    try {
                        byte[] sample = readChunkData(param);
                        soundPlayer.setSample(sample, param);
                    } catch (Exception ex) {
                    }
                    break;
                case 14:
                    changeScreen(param);
                    break;
                case 15:
                    if (param == 0) {
                        font = loadSprite(0);
                        font.setActiveSlot(0);
                        break;
                    }
                    if (1 == param) {
                        frameSprite = loadSprite(1);
                        frameSprite.copyFrames(0, 0, -1, -1);
                        frameSprite.clearPixels();
                    }
                    break;
                case 16:
                    initGame();
                    break;
                case 50:
                    initSoundPlayer();
                    break;
                case 100:
                    System.gc();
                    break;
                default:
                    break;
            }
            dataStart++;
            finished = dataStart >= dataEnd;
        } else {
            finished = true;
        }
        return finished;
    }

    static final Sprite loadSprite(int chunk) throws Exception {
        byte[] data = readChunkData(chunk);
        Sprite sprite;
        if (data == null) {
            sprite = null;
        } else {
            sprite = new Sprite();
            sprite.loadData(data, 0);
        }
        return sprite;
    }

    /**
     * Shows the progress bar while frameCounter is at most 107. This matches the 107 load steps
     * (0..106) in runLoadStep.
     */
    static final void drawStatusBar() {
        if (frameCounter <= 107) {
            font.drawText(graphics, getString(0, 83), 120, 280, 3);
            drawIcon(20, 13, 80, 280, 0, 0, 0);
            drawIcon(20, 13, 160, 280, 0, 0, 0);
            drawProgressBar(frameCounter % 107, 107);
        } else {
            drawProgress();
        }
    }

    /**
     * Indices outside 0..25 give null instead of throwing.
     */
    public static final Sprite getSprite(int index) {
        return index < 26 && index >= 0 ? sprites[index] : null;
    }

    static final void updateResultScreen() {
        int[] neededSprites = {17};
        switch (currentScreen) {
            case 0:
                requireSprites(neededSprites);
                setLoadMode(1);
                currentScreen = 2;
                break;
            case 1:
                closeScreen();
                return;
            case 2:
                // Loading advances one step per frame until runLoadStep reports done. After that,
                // the confirm keys reset the run statistics and move to screen 11.
                if (runLoadStep(frameCounter) && isKeyPressed(65568)) {
                    storeValue(progressData, 15, (short) 0);
                    resultStats[6] = 0;
                    resultStats[7] = 0;
                    resultStats[8] = getScore();
                    resultStats[9] = getTime();
                    killCount = 0;
                    missCount = 0;
                    bonusStage = 0;
                    resetStats();
                    introTimer = 160;
                    introOffset = 0;
                    changeScreen(11);
                    Actor.timer = 0;
                    break;
                }
                // falls through to drawing the result screen
            case 111:
                {
                    drawBackground(1, -1);
                    font.setPalette(0);
                    String title = new StringBuffer().append(getString(0, 84)).append(getString(0, rankIndex + 63)).toString();
                    font.drawText(graphics, title, 120, 25, 17);
                    font.drawText(graphics, getString(0, levelIndex2 + 74), 120, 50, 17);
                    sprites[17].drawFrame(graphics, 0, 0, 40, 170, 0, 0, 0);
                    sprites[17].drawFrame(graphics, rankIndex + 1, 0, 190, 170, 0, 0, 0);
                    sprites[20].drawFrame(graphics, 16, 0, 120, 130, 0, 0, 0);
                    fillRectAlpha(graphics, 0, 170, 240, 150, -1073741824);
                    font.setPalette(2);
                    font.drawText(graphics, getString(0, 85), 30, 190, 6);
                    font.drawWrappedText(graphics, getString(0, hintIndex + 86), 30, 210, 20, 180);
                    drawStatusBar();
                    break;
                }
            default:
                break;
        }
        System.gc();
    }

    static final void updateTransition() {
        switch (currentScreen) {
            case 0:
                if (1 == transitionType) {
                    slideOffset = 0;
                    currentScreen = 2;
                    break;
                }
                currentScreen = 3;
                break;
            case 2:
                {
                    if (slideOffset > 105) {
                        currentScreen = 3;
                        break;
                    }
                    drawSlide(slideOffset);
                    // ease towards 105, at least one step per frame
                    int delta = (105 - slideOffset) / 2;
                    slideOffset = (delta < 1 ? 1 : delta) + slideOffset;
                    break;
                }
            case 3:
                finishTransition();
                break;
            default:
                break;
        }
    }

    /**
     * Sound data lives in group 10. The stream is closed before the data is applied, so the next
     * read reopens it.
     */
    static final void loadSoundData(int chunk) throws Exception {
        setLevel(10);
        byte[] data = readChunkData(chunk);
        closeStream();
        applySoundData(chunk, data);
    }

    static final void finishTransition() {
        endScreen(true);
    }

    static final void unloadText(int group) {
        clearTextGroup(group);
    }

    static final void initMenuScreen() {
        clearScreenState();
        loadTextGroup(1);
        requireSprites(new int[]{18, 19});
        setLoadMode(1);
        menuPhase = 0;
        slideOffset = 0;
        showPopup(120, 150, 19, 6, false, 1);
        currentScreen = 5;
    }

    static final void clearTextGroup(int group) {
        textTable[group] = null;
    }

    static final void resetMenu() {
        menuCount = 0;
        menuCursor = 0;
        menuStyle[0] = 6;
        menuStyle[1] = 0;
        menuStyle[2] = 0;
        menuStyle[3] = 100;
        menuStyle[4] = 18;
        menuStyle[5] = 8;
    }

    /**
     * Closing the stream forces the next loadChunk to reopen a file for the new group.
     */
    static final void setLevel(int group) throws Exception {
        closeStream();
        currentGroup = group;
    }

    static final int getMenuCursor() {
        return menuCursor;
    }

    // positions the resource stream at the given entry of the current group; returns its size or -1
    static final int loadChunk(int chunk) throws Exception {
        byte[] buffer = {0, 0, 0, 0};
        int result;
        if (currentGroup >= 0) {
            entryIndex = Callbacks.resourceBase[currentGroup] + chunk;
            short fileIndex = Callbacks.resourceMap[entryIndex * 2 + 0];
            short fileEntry = Callbacks.resourceMap[entryIndex * 2 + 1];
            if (fileIndex < 0) {
                result = -1;
            } else {
                // A stream only moves forward. A different file, or an entry not past the next
                // unread one, reopens the file and rereads its header.
                if (fileIndex != openFileIndex || fileEntry <= nextEntryIndex) {
                    if (resourceStream != null) {
                        resourceStream.close();
                        resourceStream = null;
                    }
                    resourceStream = openResource(new StringBuffer().append("/").append(Callbacks.resourceFiles[fileIndex]).toString());
                    nextEntryIndex = 0;
                    resourceStream.read(buffer, 0, 1);
                    int entryCount = buffer[0] & 0xff;
                    // Sized for the header slot plus up to 99 offsets.
                    if (entryOffsets == null) {
                        entryOffsets = new int[100];
                    }
                    // The data of entry 0 starts right after the header. For example, 3 entries
                    // give 1 + 3*4 = 13.
                    entryOffsets[0] = entryCount * 4 + 1;
                    for (int index = 0; index < entryCount; index++) {
                        resourceStream.read(buffer);
                        entryOffsets[index + 1] = (buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16 | (buffer[2] & 0xff) << 8
                                | (buffer[3] & 0xff) << 0;
                    }
                }
                // The distance from the current position, which is the start of nextEntryIndex, to
                // the wanted entry. It is never negative, because a backwards seek reopened the
                // file above.
                int skip = entryOffsets[fileEntry] - entryOffsets[nextEntryIndex];
                resourceStream.skip(skip);
                int size = entryOffsets[fileEntry + 1] - entryOffsets[fileEntry];
                openFileIndex = fileIndex;
                // Assumes the caller reads all size bytes, which leaves the stream at the start of
                // the next entry.
                nextEntryIndex = fileEntry + 1;
                entrySize = size;
                result = entrySize;
            }
        } else {
            result = -1;
        }
        return result;
    }

    static final int getSelectedMenuItem() {
        return menuItems[menuCursor];
    }

    /**
     * Returns null for an empty entry, so callers such as loadSprite must handle a missing
     * resource.
     */
    static final byte[] readChunkData(int chunk) throws Exception {
        loadChunk(chunk);
        byte[] data;
        if (entrySize <= 0) {
            data = null;
        } else {
            data = new byte[entrySize];
            resourceStream.read(data);
        }
        return data;
    }

    static final void handleMenuInput() {
        int direction;
        if (isKeyPressed(16388)) {
            direction = -1;
        } else {
            if (!isKeyPressed(33024)) {
                return;
            }
            direction = 1;
        }
        // Adding menuCount keeps the sum non-negative, so moving up from the first item wraps to
        // the last. For example, (-1 + 0 + 5) % 5 = 4. menuCount must be positive, because 0
        // throws ArithmeticException.
        menuCursor = (direction + menuCursor + menuCount) % menuCount;
    }

    /**
     * Java uses only the low 5 bits of an int shift count, so a bit of 32 tests bit 0 again.
     */
    static final boolean hasStateFlag(int bit) {
        return (stateFlags & 1 << bit) != 0;
    }

    static final void updateMessageScreen() {
        switch (currentScreen) {
            case 0:
                requestScreen(0, 1);
                playSound(11);
                currentScreen = 2;
                menuPhase = 0;
                break;
            case 1:
                break;
            default:
                drawBackground(1, 111);
                // A menuPhase of 0 closes the screen. A confirm key press sets it back to 0.
                if (menuPhase == 0) {
                    finishTransition();
                    requestScreen(0, 1);
                    break;
                }
                font.setPalette(2);
                font.drawText(graphics, getMessage(161), 120, 160, 3);
                drawProgress();
                requestScreen(-1, -1);
                if (isKeyPressed(65568)) {
                    playSound(11);
                    menuPhase = 0;
                }
                break;
        }
    }

    static final boolean isDisabled(int index) {
        return false;
    }

    static final void drawProgress() {
        drawSoftKeys(295);
    }

    static final boolean isUnlocked(int bit) {
        return (unlockFlags & 1 << bit) != 0;
    }
}
