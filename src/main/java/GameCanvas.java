import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.pelbelix.MIDletBridge;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends FullCanvas implements Runnable, GameConstants, Callbacks, Listener {
    public static int frameCounter;
    public static long elapsedTime;
    public static int currentScreen;
    public static int previousScreen;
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
    static byte[] actorDefinitions;
    static int mapWidth;
    static int mapHeight;
    static int worldWidth;
    static int worldHeight;
    static byte[] tileData;
    static byte[] collisionData;
    static int progressFlags;
    static int cursorMapX;
    static int cursorMapY;
    static int baseEnergyLevel;
    static int hudOffsetY;
    static boolean soundEnabled;
    static SoundPlayer soundPlayer;
    static Actor dialogSprite;
    static int bonusLevel;
    static int accumX;
    static int dailyGain;
    static int gold;
    static int comboCount;
    static int killCount;
    static int hitCount;
    static int missCount;
    static byte bonusStage;
    public static int highScore;
    static byte[] mapCells;
    static int backgroundColumns;
    static int backgroundRows;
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
    static byte storySeen;
    static int hintIndex;
    static byte language;
    static int stateFlags;
    static int bestTime;
    public static boolean autoFire;
    public static boolean invincible;
    public static int playerX;
    public static int playerY;
    public static Actor heldActor;
    static int tileUndoTop;
    static int tileCacheSize;
    static boolean mapDirty;
    static int pendingScreen;
    static int pendingParam;
    static int transitionTimer;
    static String alertText;
    static int cursorIndex;
    static int distance;
    static int slideTarget;
    static SpriteAtlas background;
    static int loadedLevel;
    public static int score;
    static byte[] saveData;
    static int saveSize;
    static long startTime;
    static long pauseTime;
    static byte[] recordData;
    static int recordCount;
    static short[] tileFlags;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int stepX;
    public static int stepY;
    public static int forcedX;
    public static int forcedY;
    public static int minCameraX;
    public static int maxCameraX;
    public static int minCameraY;
    public static int maxCameraY;
    public static int panSpeed;
    public static int lastAnchorX;
    public static boolean cameraFrozen;
    public static boolean fastPan;
    public static Actor cameraTarget;
    static int menuCount;
    static int menuCursor;
    static SpriteAtlas font;
    static SpriteAtlas fontLarge;
    static SpriteAtlas smallFont;
    static SpriteAtlas iconAtlas;
    public static SpriteAtlas[] sprites;
    static SpriteAtlas cursorAtlas;
    static Image backBuffer;
    public static Image screenImage;
    public static Actor player;
    public static Actor focusActor;
    public static Actor bossActor;
    public static int spawnCount;
    public static int activeCount;
    public static int effectCount;
    public static int itemCount;
    public static int projectileCount;
    static int prevScreen;
    static int state;
    static int rankIndex;
    static Actor selectedActor;
    public static int currentLevel;
    public static int levelCount;
    static int shopCursor;
    static int shopScroll;
    static int shopItem;
    static int shopPrice;
    static int cycleLength;
    static int cameraSnapLimit;
    public static int cycleIndex;
    static int pageIndex;
    static int pageCount;
    static int transitionStep;
    static String messageText;
    static int queueStart;
    static int queueEnd;
    static String inputText;
    public static byte[][][] scripts;
    public static short[] scriptIds;
    public static short[] scriptStates;
    public static int[][] scriptStarts;
    public static boolean skipFrame;
    public static boolean skipRequested;
    static boolean skipAllowed;
    static byte[] bufferBytes;
    static int fadeLevel;
    static int fadeStep;
    static int fadeColor;
    static boolean fadeIn;
    static boolean fadeOut;
    static int fadeTimer;
    public static boolean[] scriptUsesPlayer;
    public static boolean[] scriptWaits;
    static Random random;
    static Graphics graphics;
    static GameCanvas instance;
    static final byte[] initialUnlocks = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final byte[][] soundTable = {{1, 0, 100, 0}, {1, 1, 100, 0}, {1, 1, 100, 0}, {1, 1, 100, 0}, {1, 0, 100, 0},
            {1, 1, 100, 0}, {1, 1, 100, 0}, {0, 1, 100, 7}, {0, 1, 100, 7}, {0, 1, 100, 2}, {0, 1, 100, 2},
            {0, 1, 100, 15}, {0, 1, 100, 15}, {0, 1, 100, 2}, {0, 1, 100, 7}, {0, 1, 100, 2}, {0, 1, 100, 7},
            {0, 1, 100, 2}, {0, 1, 100, 2}, {0, 1, 100, 15}, {0, 1, 100, 15}, {0, 1, 100, 2}, {0, 1, 100, 2},
            {0, 1, 100, 2}, {0, 1, 100, 2}};
    static final int[] columnCounts;
    static final int[] chapterCardFrames;
    static final int[] chapterStarts;
    static final int[] softKeyCells;
    static final int[] frameCounts;
    public static int delay;
    static int[] enemyIds;
    static int[] itemCounts;
    static int[] particleX;
    static int[] particleY;
    static byte[] particleType;
    static byte[] particleLife;
    static Actor[] particleActors;
    static byte[] progressData;
    static byte[] cursorData;
    static int[] rankPoints;
    static int[] atkValues;
    static int[] defValues;
    static int[] money;
    static int[] totalPlayTime;
    public static int[] viewBounds;
    static int[] tileUndoStack;
    static int[] stats;
    static int[] menuItems;
    static int[] menuValues;
    static int[] menuLayout;
    public static Actor[] activeList;
    public static Actor[] drawList;
    public static Actor[] pendingActors;
    public static int[] freeSlots;
    public static Actor[] actorQueue;
    public static byte[] savedActors;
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

    static {
        int[] upgradeCosts = {200, 300, 500};
        int[] repairCosts = {50, 100, 150};
        int[] ammoCosts = {150, 200, 300};
        int[] shieldCosts = {100, 150, 200};
        int[] fuelCosts = {50, 100, 150};
        columnCounts = new int[]{7, 6, 8, 6};
        chapterCardFrames = new int[]{1, 2, 3, 4};
        chapterStarts = new int[]{0, 2, 3, 5, 8};
        int[] laneFlags = {0, 0, 0, 0, 1, 1, 1, 1};
        softKeyCells = new int[]{0, 1, 2};
        int[] spawnWeights = {2, 1, 1, 32};
        frameCounts = new int[]{6, 2, 2, 0, 2, 2, 4};
        delay = 83;
        enemyIds = new int[26];
        itemCounts = new int[10];
        // Particle state is kept in parallel arrays of 30 slots.
        particleX = new int[30];
        particleY = new int[30];
        particleType = new byte[30];
        particleLife = new byte[30];
        particleActors = new Actor[30];
        progressData = new byte[180];
        cursorData = new byte[2];
        rankPoints = new int[3];
        atkValues = new int[3];
        defValues = new int[3];
        money = new int[3];
        totalPlayTime = new int[3];
        viewBounds = new int[4];
        tileUndoStack = new int[512];
        stats = new int[5];
        menuItems = new int[20];
        menuValues = new int[20];
        menuLayout = new int[6];
        // The actor, draw and spawn lists share a capacity of 600 with freeSlots and actorFlags.
        activeList = new Actor[600];
        drawList = new Actor[600];
        pendingActors = new Actor[600];
        freeSlots = new int[600];
        actorQueue = new Actor[10];
        savedActors = new byte[9600];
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
        player.update();
        if (player.attached != null) {
            player.attached.update();
        }
        if (player.overlay != null) {
            player.overlay.update();
        }
        for (int index = 0; index < activeCount; index++) {
            if (activeList[index] != null && (activeList[index].flags & 0x100) == 0
                    && (activeList[index].state < 2 && (activeList[index].flags & 0x20) == 0 || (activeList[index].flags & 0x10) != 0)) {
                activeList[index].update();
                // Checks for null again after each call, so an update that empties its own slot
                // does not throw.
                if (activeList[index] != null && activeList[index].attached != null) {
                    switch (activeList[index].attached.actorType) {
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
                accessRecordStore(true);
            }
            if (step == 14) {
                loadSoundData(currentLevel + 1);
            } else if (step != 15) {
                if (step == 16) {
                    loadMap(currentLevel);
                } else if (step == 20) {
                    loadResources(0);
                } else if (step == 23) {
                    loadResources(1);
                } else if (step == 27) {
                    loadResources(2);
                } else if (step == 31) {
                    loadResources(3);
                } else if (step == 35) {
                    loadLevel(currentLevel);
                } else if (step == 36) {
                    selectGroup(1);
                    updateScriptFlags();
                } else if (step > 36 && step < 89) {
                    // steps 37..88 alternate between loading one sprite and collecting garbage
                    int offset = step - 37;
                    if (offset % 2 != 0) {
                        System.gc();
                    } else {
                        int spriteIndex = offset / 2;
                        if (enemyIds[spriteIndex] == 1) {
                            sprites[spriteIndex] = loadSprite(spriteIndex);
                            collectGarbage();
                        }
                    }
                } else if (step == 89) {
                    if (sprites[9] == null) {
                        sprites[9] = loadSprite(9);
                        collectGarbage();
                    }
                } else if (step == 90) {
                    if (sprites[14] == null) {
                        sprites[14] = loadSprite(14);
                        collectGarbage();
                    }
                    if (currentLevel >= 1 && sprites[12] == null) {
                        sprites[12] = loadSprite(12);
                        collectGarbage();
                    }
                    System.gc();
                } else if (step == 94) {
                    if (2 == currentLevel && sprites[5] == null) {
                        sprites[5] = loadSprite(5);
                        collectGarbage();
                    }
                    System.gc();
                } else if (step == 98) {
                    if (currentLevel == 4 && sprites[13] == null) {
                        sprites[13] = loadSprite(13);
                        collectGarbage();
                    }
                    System.gc();
                } else if (step == 102) {
                    // Sprite 24 and markSceneReady are only used on the non-special branch.
                    if (isSpecialStage()) {
                        if (sprites[23] == null) {
                            sprites[23] = loadSprite(23);
                        }
                        collectGarbage();
                    } else {
                        if (sprites[24] == null) {
                            sprites[24] = loadSprite(24);
                        }
                        collectGarbage();
                        markSceneReady();
                    }
                    // This is the last resource step, so the stream is closed and the pending flag
                    // cleared here.
                    loadPending = false;
                    resetStream();
                    System.gc();
                } else if (step >= 106) {
                    if (step == 106) {
                        // The level's actors are created and placed, then its scripts are parsed.
                        // bufferBytes is then dropped so it is applied only once.
                        createActors(false);
                        spawnActors(false);
                        parseScripts(bufferBytes);
                        bufferBytes = null;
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
        switch (state) {
            case 0:
                state = 2;
                break;
            case 2:
                if (isKeyHeld(2048)) {
                    Actor.altDisplay = !Actor.altDisplay;
                }
                if (Actor.hasPopup() && Actor.popupModal) {
                    Actor.popup.update();
                } else {
                    if (hasActiveScripts()) {
                        updateScripts();
                    }
                    updateObjects();
                    // With skipRequested set, the whole event queue is drained this frame. Otherwise one
                    // event runs per frame.
                    if (skipRequested) {
                        while (hasActiveScripts()) {
                            updateScripts();
                        }
                        skipRequested = false;
                    }
                }
                renderFrame();
                if (Actor.hasPopup()) {
                    Actor.popup.draw(graphics);
                }
                if (hasActiveScripts() && skipAllowed && !Actor.hasPopup()) {
                    setPendingKey(2, 3);
                } else if (11 == currentScreen) {
                    setPendingKey(2, -1);
                }
                if (isKeyHeld(262144)) {
                    switchToMenu(3);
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
     * Draws the background with parallax. The camera position is scaled by (backgroundColumns*24 - 264) /
     * (worldWidth - 264), and multiplication comes first to keep precision. For example, a
     * 480-pixel-wide map with backgroundColumns 15 and cameraX 216 gives 216*96/216 = 96. A map exactly 264
     * pixels wide (or 336 high) would divide by zero.
     */
    static final void renderFrame() {
        updateParticles();
        if (!isScrolling()) {
            drawBackground(cameraX * (backgroundColumns * 24 - 264) / (worldWidth - 264), cameraY * (backgroundRows * 24 - 336) / (worldHeight - 336));
            drawSprites(true);
            drawTileMap(cameraX, cameraY);
        } else {
            // While scrolling, the same accumX % 240 offset goes to both the background and the
            // tiles, so they stay aligned. The offset wraps every 240 pixels.
            drawBackground((cameraX + accumX % 240) * (backgroundColumns * 24 - 264) / (worldWidth - 264), cameraY * (backgroundRows * 24 - 336) / (worldHeight - 336));
            drawSprites(true);
            drawTileMap(cameraX + accumX % 240, cameraY);
        }
        drawSprites(false);
        removeInactive();
        if (!isSpecialStage()) {
            updateFallingItems();
        }
        // When a queued event is pending, actors and HUD are drawn only if no end is pending.
        if (!hasActiveScripts()) {
            Actor.drawAll(graphics);
            drawHud();
        } else if (!skipAllowed) {
            drawHud();
        }
        updateLetterbox();
    }

    static final byte[] readResource(int chunk) throws Exception {
        return readChunkData(chunk);
    }

    /**
     * The dimensions that remain are the ones after entry 4. worldWidth and worldHeight become the map
     * size in pixels, at 24 pixels per tile.
     */
    static final void loadMap(int level) throws Exception {
        selectGroup(GameConstants.levelGroups[level]);
        mapCells = loadLevelData(1);
        tileData = loadLevelData(4);
        collisionData = readResource(6);
        worldWidth = mapWidth * 24;
        worldHeight = mapHeight * 24;
        resetStream();
        // Bytes of -1 in the cache are treated as 0.
        for (int index = 0; index < mapCells.length; index++) {
            if (mapCells[index] == -1) {
                mapCells[index] = 0;
            }
        }
        // Marks the cached chunk position as unset.
        tileUndoTop = -1;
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
    static final void resetLoadQueue() {
        queueEnd = 0;
        queueStart = 0;
    }

    /**
     * Uses cos(a) = sin(90 - a). For example, a = 180 gives sin(-90), which is read at 270.
     */
    public static final int getCos(int angle) {
        return getSin(90 - angle);
    }

    // runs one queued command per call; returns true once the queue is exhausted
    static final boolean runLoadQueueStep() throws Exception {
        boolean finished;
        if (queueEnd > 0 && queueStart < queueEnd) {
            byte op = queueOps[queueStart];
            byte param = queueParams[queueStart];
            byte x = queueX[queueStart];
            byte y = queueY[queueStart];
            byte width = queueWidth[queueStart];
            byte height = queueHeight[queueStart];
            switch (op) {
                case 0:
                    selectGroup(param);
                    break;
                case 1:
                    resetStream();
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
                    sprites[param].setPaletteAlpha(x, y);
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
                    accessRecordStore(false);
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
                        fontLarge = loadSprite(1);
                        fontLarge.copyFrames(0, 0, -1, -1);
                        fontLarge.clearPixels();
                    }
                    break;
                case 16:
                    loadTable();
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
            queueStart++;
            finished = queueStart >= queueEnd;
        } else {
            finished = true;
        }
        return finished;
    }

    static final SpriteAtlas loadSprite(int chunk) throws Exception {
        byte[] data = readChunkData(chunk);
        SpriteAtlas sprite;
        if (data == null) {
            sprite = null;
        } else {
            sprite = new SpriteAtlas();
            sprite.load(data, 0);
        }
        return sprite;
    }

    /**
     * Shows the progress bar while frameCounter is at most 107. This matches the 107 load steps
     * (0..106) in runLoadStep.
     */
    static final void drawStatusBar() {
        if (frameCounter <= 107) {
            font.drawText(graphics, getText(0, 83), 120, 280, 3);
            drawSprite(20, 13, 80, 280, 0, 0, 0);
            drawSprite(20, 13, 160, 280, 0, 0, 0);
            drawProgressBar(frameCounter, 107);
        } else {
            drawProgress();
        }
    }

    /**
     * Indices outside 0..25 give null instead of throwing.
     */
    public static final SpriteAtlas getSprite(int index) {
        return index < 26 && index >= 0 ? sprites[index] : null;
    }

    static final void updateResultScreen() {
        int[] neededSprites = {17};
        switch (state) {
            case 0:
                loadSprites(neededSprites);
                loadTitleImage(1);
                state = 2;
                break;
            case 1:
                releaseTitleImages();
                return;
            case 2:
                // Loading advances one step per frame until runLoadStep reports done. After that,
                // the confirm keys reset the run statistics and move to screen 11.
                if (runLoadStep(frameCounter) && isKeyHeld(65568)) {
                    writeShort(progressData, 15, (short) 0);
                    itemCounts[6] = 0;
                    itemCounts[7] = 0;
                    itemCounts[8] = maxHealthBase();
                    itemCounts[9] = maxEnergyCap();
                    killCount = 0;
                    missCount = 0;
                    bonusStage = 0;
                    clearCounters();
                    letterboxHeight = 160;
                    fadeAlpha = 0;
                    changeScreen(11);
                    Actor.levelTimer = 0;
                    break;
                }
                // falls through to drawing the result screen
            case 111:
                {
                    drawBanner(1, -1);
                    font.setPalette(0);
                    String title = getText(0, 84) + getText(0, rankIndex + 63);
                    font.drawText(graphics, title, 120, 25, 17);
                    font.drawText(graphics, getText(0, currentLevel + 74), 120, 50, 17);
                    sprites[17].drawCellFlipped(graphics, 0, 0, 40, 170, 0, 0, 0);
                    sprites[17].drawCellFlipped(graphics, rankIndex + 1, 0, 190, 170, 0, 0, 0);
                    sprites[20].drawCellFlipped(graphics, 16, 0, 120, 130, 0, 0, 0);
                    fillRectAlpha(graphics, 0, 170, 240, 150, -1073741824);
                    font.setPalette(2);
                    font.drawText(graphics, getText(0, 85), 30, 190, 6);
                    font.drawString(graphics, getText(0, hintIndex + 86), 30, 210, 20, 180);
                    drawStatusBar();
                    break;
                }
            default:
                break;
        }
        System.gc();
    }

    static final void updateTransition() {
        switch (state) {
            case 0:
                if (1 == currentMenu) {
                    distance = 0;
                    state = 2;
                    break;
                }
                state = 3;
                break;
            case 2:
                {
                    if (distance > 105) {
                        state = 3;
                        break;
                    }
                    drawCurtain(distance);
                    // ease towards 105, at least one step per frame
                    int delta = (105 - distance) / 2;
                    distance = (delta < 1 ? 1 : delta) + distance;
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
        selectGroup(10);
        byte[] data = readChunkData(chunk);
        resetStream();
        loadStringTable(chunk, data);
    }

    static final void finishTransition() {
        renderHud(true);
    }

    static final void unloadText(int group) {
        clearTextGroup(group);
    }

    static final void initMenuScreen() throws Exception {
        resetGame();
        loadSoundData(1);
        loadSprites(new int[]{18, 19});
        loadTitleImage(1);
        cursorIndex = 0;
        distance = 0;
        setupBattleActor(120, 150, 19, 6, false, 1);
        state = 5;
    }

    static final void clearTextGroup(int group) {
        textTable[group] = null;
    }

    static final void resetMenu() {
        menuCount = 0;
        menuCursor = 0;
        menuLayout[0] = 6;
        menuLayout[1] = 0;
        menuLayout[2] = 0;
        menuLayout[3] = 100;
        menuLayout[4] = 18;
        menuLayout[5] = 8;
    }

    /**
     * Closing the stream forces the next loadChunk to reopen a file for the new group.
     */
    static final void selectGroup(int group) throws Exception {
        resetStream();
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
                    resourceStream = openResource("/" + Callbacks.resourceFiles[fileIndex]);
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
        byte[] data;
        if (loadChunk(chunk) <= 0) {
            data = null;
        } else {
            data = new byte[entrySize];
            resourceStream.read(data);
        }
        return data;
    }

    static final void handleMenuInput() {
        int direction;
        if (isKeyHeld(16388)) {
            direction = -1;
        } else {
            if (!isKeyHeld(33024)) {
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
        switch (state) {
            case 0:
                setPendingKey(0, 1);
                showMenu(11);
                state = 2;
                cursorIndex = 0;
                break;
            case 1:
                break;
            default:
                drawBanner(1, 111);
                // A cursorIndex of 0 closes the screen. A confirm key press sets it back to 0.
                if (cursorIndex == 0) {
                    finishTransition();
                    setPendingKey(0, 1);
                    break;
                }
                font.setPalette(2);
                font.drawText(graphics, getText(161), 120, 160, 3);
                drawProgress();
                setPendingKey(-1, -1);
                if (isKeyHeld(65568)) {
                    showMenu(11);
                    cursorIndex = 0;
                }
                break;
        }
    }

    static final boolean isDisabled(int index) {
        return false;
    }

    static final void drawProgress() {
        drawCursor(295);
    }

    static final boolean isUnlocked(int bit) {
        return (progressFlags & 1 << bit) != 0;
    }
    static int[] primaryTable;
    static int[] secondaryTable;
    static int[] tertiaryTable;
    static int layerIndex;
    static int keyState;
    static int heldKeys;
    static int lastHeldKeys;
    static int holdFrames;
    static int keyBlockMask;
    static int idleFrames;
    static int mapOriginX;
    static int mapOriginY;
    static byte[] backLayer;
    static byte[] frontLayer;
    static int animFrame;
    static int maxHealthLevel;
    static int maxEnergyLevel;
    static boolean levelActive;
    static KoDHX031211_182301960 application;
    static int scoreValue;
    static int expValue;
    static int expMax;
    static int rankValue;
    public static int fadeAlpha;
    public static int letterboxHeight;
    static int scoreTotal;
    static int experience;
    static int levelNumber;
    public static int bonusScore;
    static int dataLength;
    static int dataOffset;
    static int[] dataTable;
    static int loadedImageId;
    static int loadedSoundId;
    static int loadedMapId;
    static int loadedScriptId;
    static int loadedTextId;
    static int[] loadedIds;
    static boolean partyReady;
    static int partyLimit;
    static byte questStage;
    static int questTimer;
    static byte questStep;
    static int questTargetX;
    static int questTargetY;
    public static boolean cameraLocked;
    public static boolean cameraFollow;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    static int pendingCount;
    static boolean pendingFlag;
    static int leftSoftKey;
    static int rightSoftKey;
    static int pendingKeyExtra;
    static int menuSelection;
    static SpriteAtlas loadingSprite;
    static int slotCount;
    static byte[] compressedInput;
    static int inputPosition;
    static long rangeSize;
    static long rangeCode;
    static byte[] decodeBuffer;
    static int outputPosition;
    static short[] probabilities;
    public static int hitCounter;
    public static int comboMax;
    public static int flagsMask;
    public static int bonusCount;
    public static int bonusTimer;
    public static int bonusType;
    public static int hudSpacing;
    public static int viewMinX;
    public static int viewMinY;
    public static int viewMaxX;
    public static int viewMaxY;
    public static int viewX;
    public static int viewY;
    public static boolean cameraReset;
    public static boolean cameraSnap;
    static int statusTimer;
    static int eventIndex;
    public static Image bufferImage;
    public static Actor leftEntity;
    public static Actor rightEntity;
    public static int queuedActorCount;
    static int previousState;
    static int stateTimer;
    public static int stageIndex;
    static int attackPower;
    static int defensePower;
    static int maxHealthPoints;
    static int healthPoints;
    static int playerLevel;
    static int nextLevel;
    public static int chapter;
    static int selectedSlot;
    static int selectionTimer;
    static String statusText;
    static int lastPointerX;
    static int lastPointerY;
    public static byte[][][] frameData;
    public static short[] frameOffsets;
    public static short[] frameLengths;
    public static int[][] palettes;
    public static boolean imagesLoaded;
    public static boolean paletteLoaded;
    static boolean resourcesReady;
    static byte[] resourceBuffer;
    static int resourceIndex;
    static int resourceOffset;
    static int resourceSize;
    static boolean firstFrame;
    static boolean repaintPending;
    static int lastFrameId;
    public static boolean[] soundFlags;
    public static boolean[] soundLoaded;
    static final byte[] flagTable = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    static final void runLogoScreen() throws Exception {
        switch (state) {
            case 0:
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                try {
                    selectGroup(0);
                    loadingSprite = loadSprite(3);
                    resetStream();
                    loadingSprite.copyFrames(0, 0, -1, -1);
                } catch (Exception ignored) {}
                state = 2;
                break;
            case 1:
                break;
            default:
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                SpriteAtlas.initSlots(3);
                SpriteAtlas.allocSlot(0, 150);
                SpriteAtlas.allocSlot(1, 30);
                SpriteAtlas.allocSlot(2, 110);
                SpriteAtlas.allocSlot(3, 0);
                sprites = new SpriteAtlas[26];
                graphics.setColor(0);
                // The drawing is anchored at the centre of the 240x320 screen.
                loadingSprite.drawGlyphRun(graphics, 0, 120, 160, 0, 0, 0);
                changeScreen(2);
                break;
        }
    }

    static final boolean hasProgressHighBit(int slot) {
        // progressFlags keeps two bits per slot starting at bit 4, so slot n uses bits 2n+4 and
        // 2n+5. Slot 1, for example, is bits 6 and 7. This method tests the upper bit of the pair.
        return (progressFlags >> slot * 2 + 4 & 3 & 2) != 0;
    }

    static final void updateScrollSpeed() {
        // 16388 combines code -1 with '2', and 33024 combines code -2 with '8'. The speed stays
        // within 1..10 when keys change it. It only starts at 0 after resetState.
        if (isKeyHeld(16388)) {
            if (menuSelection < 10) {
                menuSelection++;
            }
        } else if (isKeyHeld(33024) && menuSelection > 1) {
            menuSelection--;
        }
        // distance grows by the current speed on every call, held key or not.
        distance += menuSelection;
    }

    static final boolean hasProgressLowBit(int slot) {
        // Tests the lower bit of the same two-bit pair that hasProgressHighBit reads.
        return (progressFlags >> slot * 2 + 4 & 3 & 1) != 0;
    }

    static final int getStatByte(int index) {
        int value;
        switch (index) {
            case 0:
                // Index 0 reads baseEnergyLevel, 1 reads maxHealthLevel and 2 reads maxEnergyLevel.
                // Any other index returns 0.
                value = extractByte(baseEnergyLevel, 0);
                break;
            case 1:
                value = extractByte(maxHealthLevel, 0);
                break;
            case 2:
                value = extractByte(maxEnergyLevel, 0);
                break;
            default:
                value = 0;
                break;
        }
        return value;
    }

    public static final void runChapterIntro() {
        int[] spriteIds = {19, 20};
        switch (state) {
            case 0:
                resetGame();
                clearCounters();
                System.gc();
                loadTitleImage(1);
                loadSprites(spriteIds);
                setPendingKey(-1, -1);
                state = 2;
                break;
            case 2:
            case 111:
                drawBanner(1, -1);
                // The message id is offset by the chapter, so chapter 0 shows message 129.
                drawMessage(chapter + 129, true);
                if (isKeyHeld(65568)) {
                    // The notice state is entered only when a slot has input flag set but its
                    // progress low bit is clear. Slot 1 is handled before slot 2, and only the
                    // first match is acted on.
                    if (!hasProgressLowBit(1) && isUnlocked(1) || !hasProgressLowBit(2) && isUnlocked(2)) {
                        state = 4;
                        break;
                    }
                    state = 5;
                }
                break;
            case 4:
            case 113:
                {
                    drawBanner(1, -1);
                    font.setPalette(0);
                    font.drawString(graphics, getText(165), 120, 160, 3, 200);
                    drawProgress();
                    setPendingKey(-1, -1);
                    if (isKeyHeld(65568)) {
                        if (!hasProgressLowBit(1) && isUnlocked(1)) {
                            setFlag(1, 0);
                        } else if (!hasProgressLowBit(2) && isUnlocked(2)) {
                            setFlag(2, 0);
                        }
                        state = 5;
                    }
                    break;
                }
            case 5:
                changeScreen(8);
                break;
            default:
                break;
        }
    }

    // Maps a device key code to its key bit mask.
    static final int keyCodeToMask(int keyCode) {
        // Digits '0'..'9' map to bits 0..9, '#' to bit 10 and '*' to bit 11. Codes -3, -4, -1 and
        // -2 map to bits 12..15, -5 to bit 16, -7 to bit 17 and -6 to bit 18. An unknown code
        // gives 0, which matches no key.
        int mask;
        switch (keyCode) {
            case -7:
                mask = 131072;
                break;
            case -6:
                mask = 262144;
                break;
            case -5:
                mask = 65536;
                break;
            case -4:
                mask = 8192;
                break;
            case -3:
                mask = 4096;
                break;
            case -2:
                mask = 32768;
                break;
            case -1:
                mask = 16384;
                break;
            case 35:
                mask = 1024;
                break;
            case 42:
                mask = 2048;
                break;
            case 48:
                mask = 1;
                break;
            case 49:
                mask = 2;
                break;
            case 50:
                mask = 4;
                break;
            case 51:
                mask = 8;
                break;
            case 52:
                mask = 16;
                break;
            case 53:
                mask = 32;
                break;
            case 54:
                mask = 64;
                break;
            case 55:
                mask = 128;
                break;
            case 56:
                mask = 256;
                break;
            case 57:
                mask = 512;
                break;
            default:
                mask = 0;
                break;
        }
        return mask;
    }

    static final void updateLetterbox() {
        if (fadeAlpha != letterboxHeight) {
            int diff = fadeAlpha - letterboxHeight;
            // letterboxHeight moves toward fadeAlpha by at most 20 per call, and it snaps once the
            // gap is under 20. From 0 toward 60 the steps are 20, 40, 60.
            if (diff > -20 && diff < 20) {
                letterboxHeight = fadeAlpha;
            } else {
                letterboxHeight = (diff > 0 ? 20 : -20) + letterboxHeight;
            }
        }
        setClipRect(0, 0, 240, 320);
        // A bar of that height is drawn at both the top and the bottom of the 240x320 screen. Zero
        // or negative heights draw nothing.
        if (letterboxHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, letterboxHeight);
            graphics.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
        }
    }

    static final void drawHud() {
        String goldText = "" + gold;
        int blink = 0;
        if (11 == currentScreen) {
            // The gold gauge blinks only on screen 11, and only when itemCounts[9] has reached
            // Actor.getMaxCount(). The phase flips every 4 values of animFrame.
            if ((animFrame & 4) != 0) {
                blink = 1;
            } else {
                blink = 0;
            }
            if (1 == blink) {
                blink = itemCounts[9] >= Actor.getMaxCount() ? 1 : 0;
            }
        }
        sprites[16].drawCellFlipped(graphics, 1, 0, 48, 48, 0, 0, 0);
        fontLarge.drawText(graphics, goldText, 58, 43, 0);
        // On levels 13 and 14 this gauge shows 0 instead of itemCounts[8].
        drawProgressBar(graphics, 88, 26, 1, 0, 0, 0, 0, 13 != currentLevel && 14 != currentLevel ? itemCounts[8] : 0, maxHealthBase());
        drawProgressBar(graphics, 88, 26, blink != 0 ? 21 : 3, blink != 0 ? frameCounter >> 2 & 1 : 0, 2, 0, 0, itemCounts[9], maxEnergyCap());
        setClipRect(0, 0, 240, 320);
    }

    public static final void pressKeys(int mask) {
        // keyState holds keys that are down now. lastHeldKeys and heldKeys keep every bit
        // pressed until it is cleared.
        keyState |= mask;
        lastHeldKeys |= keyState;
        heldKeys |= keyState;
    }

    static final void collectGarbage() {
        System.gc();
    }

    public static final void releaseKeys(int mask) {
        // keyBlockMask only gains bits here. Every key released earlier is therefore cleared again
        // by each later release or clearKeys call until keyBlockMask is reset.
        keyBlockMask |= mask;
        heldKeys &= ~keyBlockMask;
        lastHeldKeys &= ~keyBlockMask;
        keyState &= ~keyBlockMask;
    }

    public static final void clearActorQueue() {
        for (int i = 0; i < queuedActorCount; i++) {
            // Entries are nulled so the queue keeps no references to old actors.
            actorQueue[i] = null;
        }
        queuedActorCount = 0;
    }

    public static final boolean isKeyLatched(int mask) {
        return (lastHeldKeys & mask) != 0;
    }

    public static final void clearLevelActors() {
        clearActorQueue();
        dialogSprite = null;
        Actor.trackedFirst = null;
        Actor.trackedSecond = null;
        Actor.trackedThird = null;
        Actor.trackedFourth = null;
        Actor.trackedCount = 0;
        Actor.trackedIndex = 0;
        Actor.trackingActive = false;
        // Live actors are released before their slots are nulled. The count is zeroed only after
        // every entry is cleared.
        for (int i = 0; i < activeCount; i++) {
            if (activeList[i] != null) {
                activeList[i].release();
                activeList[i] = null;
            }
        }
        activeCount = 0;
        effectCount = 0;
        player = null;
        leftEntity = null;
        heldActor = null;
        clearAll();
    }

    public static final boolean isKeyHeld(int mask) {
        return (keyState & mask) != 0;
    }

    static final void updateScriptFlags() {
        short[] ids = new short[20];
        // Only the first 26 script flags are cleared here, so enemyIds must hold at least 26
        // entries.
        for (int i = 0; i < 26; i++) {
            enemyIds[i] = 0;
        }
        int pos = 0;
        // actorDefinitions is a series of records. Each record is a count byte followed by that many
        // little-endian 16-bit ids. The count must not exceed the 20 slots of ids.
        while (pos < actorDefinitions.length) {
            int count = actorDefinitions[pos++];
            for (int i = 0; i < count; i++) {
                // The high byte is not masked, so it is sign-extended before the shift.
                ids[i] = (short) ((actorDefinitions[pos + 0] & 0xFF) + (actorDefinitions[pos + 1] << 8));
                pos += 2;
            }
            // Only the first id of a record is used. Types outside typeFlagSlots, or mapped to -1,
            // set no flag.
            if (ids[0] >= Actor.typeFlagSlots.length || Actor.typeFlagSlots[ids[0]] == -1) continue;
            enemyIds[Actor.typeFlagSlots[ids[0]]] = 1;
        }
    }

    public static final void clearKeys(int mask) {
        keyBlockMask |= mask;
        heldKeys &= ~keyBlockMask;
        lastHeldKeys &= ~keyBlockMask;
        keyState &= ~keyBlockMask;
    }

    // Range decoder: decodes one bit with the adaptive probability at the given index.
    static final int decodeBit(int index) {
        // Probabilities are 11-bit fixed point, where 2048 means certainty. The range is split at
        // bound = (range / 2048) * p. For example, with rangeSize 2^32 and p 1024, the bound is
        // 2^31, an even split.
        long bound = (rangeSize >> 11) * probabilities[index];
        int bit;
        if (rangeCode < bound) {
            rangeSize = bound;
            int gap = 2048 - probabilities[index];
            // On a 0 the probability moves 1/32 of the way toward 2048. From 1024 it becomes 1024
            // + 32 = 1056. The value stays below 2048 because the gap shrinks by at most 1/32 each
            // time.
            probabilities[index] = (short) ((gap >> 5) + probabilities[index]);
            // Renormalise whenever the range drops under 2^24, shifting in one input byte. This
            // keeps enough precision for the next split. The check runs once per bit, so at most
            // one byte is read per call.
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | readInputByte();
                rangeSize <<= 8;
            }
            bit = 0;
        } else {
            rangeSize -= bound;
            rangeCode -= bound;
            // On a 1 the probability moves 1/32 toward zero. From 1024 it becomes 1024 - 32 = 992.
            probabilities[index] -= probabilities[index] >> 5;
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | readInputByte();
                rangeSize <<= 8;
            }
            bit = 1;
        }
        return bit;
    }

    static final int decodeMatchedByte(int base, byte matchByte) {
        int symbol = 1;
        do {
            // Literal decoding guided by a match byte. While the decoded bits agree with
            // matchByte, each bit uses a separate probability set. That set starts at base + 256
            // when the match bit is 0, and at base + 512 when it is 1.
            int matchBit = matchByte >> 7 & 1;
            matchByte <<= 1;
            int bit = decodeBit((matchBit + 1 << 8) + base + symbol);
            symbol = symbol << 1 | bit;
            if (matchBit != bit) {
                // After the first disagreement the match byte no longer helps. The remaining bits
                // fall back to the plain tree at base + symbol.
                for (; symbol < 256; symbol = decodeBit(symbol + base) | symbol << 1) {}
                return symbol;
            }
        } while (symbol < 256);
        // The result still carries the leading marker bit, so it lies in 256..511. Only its low 8
        // bits are the decoded byte.
        return symbol;
    }

    static final int decodeBitTree(int base, int bitCount) {
        // The value is read most significant bit first. Probabilities are used at base + 1 up to
        // base + 2^bitCount - 1. The marker bit is removed at the end: with bitCount 3 the symbol
        // ends in 8..15 and 0..7 is returned.
        int symbol = 1;
        for (int i = bitCount; i > 0; i--) {
            symbol = decodeBit(symbol + base) + (symbol << 1);
        }
        return symbol - (1 << bitCount);
    }

    static final int runScriptCommand(int command, byte[] data, int offset, int current, int target) {
        // The length is returned even when the command does not run. This lets the caller step
        // over commands whose index is not the target. Multi-byte arguments are little-endian
        // 16-bit values.
        int length = commandLength(command);
        if (current == target) {
            switch (command) {
                case 100:
                    {
                        // Command 100 reads three shorts: actor id, x and y, six bytes in all.
                        short actorId = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                        int pos = offset + 2;
                        short x = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        int pos2 = pos + 2;
                        int low = data[pos2] & 0xff;
                        short y = (short) (((data[pos2 + 1] & 0xff) << 8) + low);
                        findItem(actorId).moveTo(x, y);
                        break;
                    }
                case 102:
                    applyAction((short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8)));
                    break;
                case 104:
                    startShake((short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8)));
                    break;
                case 105:
                    {
                        int effect = data[offset] & 0xff;
                        byte param = data[offset + 1];
                        // Commands 105 and 106 dereference player, so it must be set before
                        // they run. Command 106 does nothing while the player's actorType is
                        // 60.
                        player.pendingValue = 0;
                        startTransition(effect, param);
                        break;
                    }
                case 106:
                    {
                        short actorId = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                        byte newState = data[offset + 2];
                        int param = data[offset + 3] & 0xff;
                        if (60 != player.actorType) {
                            Actor.applyState(actorId, newState, param);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        return length;
    }

    static final int writeByte(byte[] buffer, int pos, int value) {
        // Only the low 8 bits of value are stored.
        buffer[pos] = (byte) value;
        return pos + 1;
    }

    static final int writeShort(byte[] buffer, int pos, int value) {
        int next = pos + 1;
        buffer[pos] = (byte) (value & 0xff);
        // The value is written little-endian, low byte first. For example, 0x1234 is written as
        // 0x34 then 0x12, and the returned position is pos + 2.
        buffer[next] = (byte) (value >>> 8 & 0xff);
        return next + 1;
    }

    static final int killActorsWithIds(int[] ids) {
        return killActorsWithIds(ids, null);
    }

    // Affects live actors whose group id is in ids; returns how many were hit.
    static final int killActorsWithIds(int[] ids, Actor source) {
        // The source actor never hits itself. Kinds 11 and 23 are killed, kind 33 is triggered,
        // and kind 41 reacts only to a kind 47 source. Triggered kind 33 actors are not counted in
        // the result.
        int hits = 0;
        for (int i = 0; i < activeCount; i++) {
            Actor other = activeList[i];
            if (other != null && source != other) {
                switch (other.kind) {
                    case 11:
                    case 23:
                        if (other.hp > 0 && Actor.containsId(ids, other.groupId)) {
                            removeActor(other);
                            if (source != null && 47 == source.kind) {
                                source.setAction(3);
                            }
                            hits++;
                        }
                        break;
                    case 33:
                        if (other.stateFlag == 0 && other.hp > 0 && Actor.containsId(ids, other.groupId)) {
                            other.trigger();
                        }
                        break;
                    case 41:
                        if (source != null && 47 == source.kind && other.stateFlag == 0 && other.hp > 0 && Actor.containsId(ids, other.groupId)) {
                            source.velocityY = 0;
                            source.velocityX = 0;
                            source.reactionType = 2;
                            source.setAction(3);
                            // A held kind 41 actor still stops the source and still counts as a
                            // hit, but its own motion and action are left unchanged.
                            if (!other.isHeld()) {
                                other.velocityY = 0;
                                other.velocityX = 0;
                                other.accelerationY = 0;
                                other.accelerationX = 0;
                                other.target = null;
                                other.animTimer = 0;
                                other.setAction(11);
                            }
                            hits++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return hits;
    }

    public static final InputStream openResource(String name) {
        InputStream stream;
        try {
            // The resource format is a 4-byte big-endian length followed by that many packed
            // bytes. unpack leaves its output in decodeBuffer.
            DataInputStream dataStream = new DataInputStream(MIDletBridge.getResourceAsStream(name.getClass(), name));
            byte[] packed = new byte[dataStream.readInt()];
            dataStream.readFully(packed);
            dataStream.close();
            decompressLzma(packed);
            stream = new ByteArrayInputStream(decodeBuffer);
            // Dropping the static reference leaves the returned stream as the only holder of the
            // unpacked data.
            decodeBuffer = null;
        } catch (Exception e) {
            // Any failure to open, read or unpack gives null instead of an exception, so callers
            // must check for null.
            stream = null;
        }
        return stream;
    }

    static final void resetState() {
        frameData = (byte[][][]) null;
        frameOffsets = null;
        frameLengths = null;
        palettes = (int[][]) null;
        imagesLoaded = false;
        paletteLoaded = false;
        resourcesReady = false;
        resourceIndex = 0;
        resourceOffset = 0;
        resourceSize = 0;
        firstFrame = true;
        repaintPending = false;
        lastFrameId = -1;
        resourceBuffer = null;
        soundFlags = null;
        soundLoaded = null;
        random = null;
        graphics = null;
        instance = null;
        frameCounter = 0;
        elapsedTime = System.currentTimeMillis();
        currentScreen = 0;
        previousScreen = 0;
        paused = false;
        soundEnabled = true;
        vibrationEnabled = true;
        primaryTable = null;
        secondaryTable = null;
        tertiaryTable = null;
        layerIndex = 0;
        keyState = 0;
        heldKeys = 0;
        lastHeldKeys = 0;
        holdFrames = 0;
        keyBlockMask = 0;
        idleFrames = 0;
        actorDefinitions = null;
        // These arrays are zeroed in place rather than replaced, so they must already be allocated
        // before this runs.
        for (int i = 0; i < enemyIds.length; i++) {
            enemyIds[i] = 0;
        }
        mapWidth = 0;
        mapHeight = 0;
        mapOriginX = 0;
        mapOriginY = 0;
        backLayer = null;
        frontLayer = null;
        mapCells = null;
        dataLength = 0;
        dataOffset = 0;
        dataTable = null;
        // Text tables are recreated with 9 empty slots.
        textTable = new String[9][];
        for (int i = 0; i < 9; i++) {
            textTable[i] = null;
        }
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        resourceStream = null;
        loadedImageId = -1;
        loadedSoundId = -1;
        loadedMapId = -1;
        loadedScriptId = -1;
        loadedTextId = -1;
        loadedIds = null;
        for (int i = 0; i < particleX.length; i++) {
            particleX[i] = 0;
        }
        for (int i = 0; i < particleY.length; i++) {
            particleY[i] = 0;
        }
        for (int i = 0; i < particleType.length; i++) {
            particleType[i] = 0;
        }
        for (int i = 0; i < particleLife.length; i++) {
            particleLife[i] = 0;
        }
        for (int i = 0; i < particleActors.length; i++) {
            particleActors[i] = null;
        }
        partyReady = false;
        partyLimit = 20;
        for (int i = 0; i < progressData.length; i++) {
            progressData[i] = 0;
        }
        questStage = 0;
        questTimer = 0;
        questStep = 0;
        questTargetX = 0;
        questTargetY = 0;
        progressFlags = 0;
        animFrame = 0;
        for (int i = 0; i < cursorData.length; i++) {
            cursorData[i] = 0;
        }
        for (int i = 0; i < rankPoints.length; i++) {
            rankPoints[i] = 0;
        }
        for (int i = 0; i < atkValues.length; i++) {
            atkValues[i] = 0;
        }
        for (int i = 0; i < defValues.length; i++) {
            defValues[i] = 0;
        }
        for (int i = 0; i < money.length; i++) {
            money[i] = 0;
        }
        for (int i = 0; i < totalPlayTime.length; i++) {
            totalPlayTime[i] = 0;
        }
        maxHealthLevel = 0;
        maxEnergyLevel = 0;
        baseEnergyLevel = 0;
        levelActive = false;
        application = null;
        dialogSprite = null;
        scoreValue = 0;
        expValue = 0;
        expMax = 0;
        rankValue = 0;
        fadeAlpha = 0;
        letterboxHeight = 0;
        scoreTotal = 0;
        gold = 0;
        experience = 0;
        levelNumber = 0;
        storySeen = 0;
        bonusScore = 0;
        bonusLevel = 0;
        compressedInput = null;
        inputPosition = 0;
        rangeSize = 0L;
        rangeCode = 0L;
        decodeBuffer = null;
        outputPosition = 0;
        probabilities = null;
        hitCounter = 0;
        comboCount = 0;
        comboMax = 0;
        flagsMask = 0;
        bonusCount = 0;
        bonusTimer = 0;
        bonusType = 0;
        hudSpacing = 0;
        viewMinX = 0;
        viewMinY = 0;
        viewMaxX = 0;
        viewMaxY = 0;
        viewX = 0;
        viewY = 0;
        cameraReset = false;
        for (int i = 0; i < viewBounds.length; i++) {
            viewBounds[i] = 0;
        }
        cameraSnap = false;
        cameraTarget = null;
        cameraLocked = false;
        cameraFollow = false;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        heldActor = null;
        for (int i = 0; i < tileUndoStack.length; i++) {
            tileUndoStack[i] = 0;
        }
        tileUndoTop = -1;
        pendingCount = 0;
        pendingFlag = false;
        // -1 marks no pending key, no selected slot and no target. An empty undo stack is also -1,
        // so setTile's pre-increment writes first at index 0.
        leftSoftKey = -1;
        rightSoftKey = -1;
        pendingKeyExtra = -1;
        alertText = null;
        cursorIndex = 0;
        distance = 0;
        menuSelection = 0;
        loadingSprite = null;
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
        slotCount = 0;
        previousState = 0;
        state = 0;
        stateTimer = 0;
        selectedActor = null;
        currentLevel = 0;
        stageIndex = 0;
        stageEnded = false;
        attackPower = 10;
        defensePower = 10;
        maxHealthPoints = 100;
        healthPoints = 100;
        playerLevel = 1;
        nextLevel = 1;
        chapter = 0;
        selectedSlot = -1;
        selectionTimer = 0;
        targetX = -1;
        targetY = -1;
        statusText = null;
        statusTimer = 0;
        for (int i = 0; i < menuItems.length; i++) {
            menuItems[i] = 0;
        }
        for (int i = 0; i < menuValues.length; i++) {
            menuValues[i] = 0;
        }
        eventIndex = 0;
        for (int i = 0; i < menuLayout.length; i++) {
            menuLayout[i] = 0;
        }
        font = null;
        fontLarge = null;
        smallFont = null;
        iconAtlas = null;
        sprites = null;
        cursorAtlas = null;
        screenImage = null;
        bufferImage = null;
        player = null;
        leftEntity = null;
        rightEntity = null;
        for (int i = 0; i < activeList.length; i++) {
            activeList[i] = null;
        }
        activeCount = 0;
        for (int i = 0; i < pendingActors.length; i++) {
            pendingActors[i] = null;
        }
        spawnCount = 0;
        for (int i = 0; i < freeSlots.length; i++) {
            freeSlots[i] = 0;
        }
        effectCount = 0;
        for (int i = 0; i < actorQueue.length; i++) {
            actorQueue[i] = null;
        }
        queuedActorCount = 0;
        for (int i = 0; i < savedActors.length; i++) {
            savedActors[i] = 0;
        }
        for (int i = 0; i < actorFlags.length; i++) {
            actorFlags[i] = 0;
        }
        lastPointerX = 0;
        lastPointerY = 0;
    }

    // Changes one map cell and pushes its old value and index on the undo stack.
    static final void setTile(int x, int y, int value) {
        // Cells are stored row-major. For example, mapWidth 20 with x 3 and y 2 gives index 43.
        // Only the upper bound is checked.
        int index = mapWidth * y + x;
        if (index < mapCells.length) {
            // Each change pushes two entries, the old byte and then the index. Undoing must
            // therefore pop the index first. tileUndoTop points at the last entry, so -1 means
            // the stack is empty.
            tileUndoStack[++tileUndoTop] = mapCells[index];
            tileUndoStack[++tileUndoTop] = index;
            mapCells[index] = (byte) value;
        }
    }

    static final void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }
    static boolean flagC;
    static int subTick;
    static int keyTimer;
    static int loadingProgress;
    static int multiplierB;
    static int multiplierA;
    static int hudSeed;
    static int savedScoreB;
    static int turnTime;
    static SpriteAtlas fontTitle;
    static Actor battle;
    static int doorLeft;
    static int doorTop;
    static int doorRight;
    static int doorBottom;
    static int doorDirection;
    static int doorSetFlag;
    public static short[] shortData;
    static int cursorX;
    static int cursorY;
    static int cursorType;
    static boolean flagD;
    static boolean flagE;
    static int touchCursor;
    static final byte flags1[] = {
            1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    static final void setBounds(int left, int top, int right, int bottom, int direction) {
        doorLeft = left;
        doorTop = top;
        doorRight = right;
        doorBottom = bottom;
        doorDirection = direction;
        doorSetFlag = 1;
    }

    static final void queueLoad(int op, int param, int x, int y, int width, int height) {
        // Each value is truncated to a byte and stored at the same index in six parallel arrays.
        queueOps[queueEnd] = (byte) op;
        queueParams[queueEnd] = (byte) param;
        queueX[queueEnd] = (byte) x;
        queueY[queueEnd] = (byte) y;
        queueWidth[queueEnd] = (byte) width;
        queueHeight[queueEnd] = (byte) height;
        queueEnd++;
    }

    /**
     * Draws the current animation frame of a sprite; the frame follows the frame counter.
     */
    static final void drawSprite(int spriteIndex, int layerIndex, int x, int y, int drawOffsetX, int drawOffsetY, int transform) {
        SpriteAtlas renderer = sprites[spriteIndex];
        if (renderer != null) {
            // The frame cycles through the layer's frames as tick grows.
            renderer.drawCellFlipped(graphics, layerIndex, frameCounter % renderer.cellCount(layerIndex), x, y, drawOffsetX, drawOffsetY, transform);
        }
    }

    static final void drawScorePair(int index, int valueX, int valueY, int targetX, int targetY, int iconX, int iconY, int value, int target) {
        font.setPalette(2);
        String string = "" + value;
        font.drawText(graphics, string, valueX, valueY, 0);
        // The target and its icon are shown only while it is above the value.
        if (target > value) {
            drawSprite(20, 20, iconX, iconY, 0, 0, 0);
            font.setPalette(2);
            string = "" + target;
            font.drawText(graphics, string, targetX, targetY, 0);
        }
    }

    /**
     * Sets up the shared battle actor with a sprite, animation and position.
     */
    static final void setupBattleActor(int keyValue, int aimLevel, int spriteIndex, int animation, boolean flipped, int colorIndex) {
        // The battle actor is created once and reused; slot, anchor, kind and timer are set only
        // at creation, later calls replace the rest.
        if (battle == null) {
            battle = Actor.obtain(8);
            battle.slot = -1;
            battle.anchorY = 0;
            battle.kind = 8;
            battle.timer = 301;
        }
        battle.sprite = sprites[spriteIndex];
        battle.setAnimation(animation);
        battle.keyValue = keyValue;
        battle.aimLevel = aimLevel;
        battle.flipped = flipped;
        battle.colorIndex = colorIndex;
        // mode is kept equal to colorIndex.
        battle.mode = colorIndex;
    }

    /**
     * Decompresses LZMA data from input into decodeBuffer.
     */
    static final void decodeLzma(int probCapacity, int lc, int lp, int pb, byte[] input, int outSize) {
        int inputLength = input.length;
        // Java parses this as 768 << (lc + lp), so the model holds 768 probabilities per literal
        // context plus 1846 fixed ones; with lc 3 and lp 0 that is 6144 + 1846 = 7990 shorts.
        int probCount = (768 << lc + lp) + 1846;
        short[] probs = probabilities;
        int afterMatch = 0;
        int posStateMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;
        // probCapacity is compared against twice the count, as bytes for shorts; when it is too
        // small nothing is decoded and decodeBuffer keeps its old contents.
        if (probCapacity >= probCount * 2) {
            for (int i = 0; i < probCount; i++) {
                // Every probability starts at 1024, half of the 11-bit LZMA scale, meaning no bias
                // toward 0 or 1.
                probs[i] = 1024;
            }
            initRangeDecoder(input, inputLength);
            int pos = 0;
            int rep3 = 1;
            int rep2 = 1;
            int rep1 = 1;
            int rep0 = 1;
            int lzmaState = 0;
            int prevByte = 0;
            while (pos < outSize) {
                int posState = pos & posStateMask;
                if (decodeBit((lzmaState << 4) + 0 + posState) == 0) {
                    // literal
                    int literalBase = (((prevByte & 0xff) >> 8 - lc) + ((pos & literalPosMask) << lc)) * 768 + 1846;
                    if (lzmaState < 4) {
                        lzmaState = 0;
                    } else if (lzmaState < 10) {
                        lzmaState -= 3;
                    } else {
                        lzmaState -= 6;
                    }
                    // The first literal after any match is decoded against the byte at distance
                    // rep0, as LZMA requires.
                    if (afterMatch != 0) {
                        prevByte = decodeMatchedByte(literalBase, decodeBuffer[pos - rep0]) & 0xff;
                        afterMatch = 0;
                    } else {
                        prevByte = decodeBitTree(literalBase) & 0xff;
                    }
                    decodeBuffer[pos] = (byte) prevByte;
                    pos++;
                    continue;
                }
                int dist;
                int len;
                if (decodeBit(lzmaState + 192) == 1) {
                    // repeated match
                    if (decodeBit(lzmaState + 204) == 0) {
                        if (decodeBit((lzmaState << 4) + 240 + posState) == 0) {
                            // short rep: one byte at rep0
                            lzmaState = lzmaState < 7 ? 9 : 11;
                            prevByte = decodeBuffer[pos - rep0] & 0xff;
                            decodeBuffer[pos] = (byte) prevByte;
                            pos++;
                            afterMatch = 1;
                            continue;
                        }
                    } else {
                        // These rotations bring the chosen earlier distance into rep0 and keep the
                        // rest in order; the shift at the end of this branch pops it out, and the
                        // copy loop pushes it back to the front.
                        if (decodeBit(lzmaState + 216) == 0) {
                            int swap = rep1;
                            rep1 = rep2;
                            rep2 = rep3;
                            rep3 = swap;
                        } else if (decodeBit(lzmaState + 228) == 0) {
                            int swap = rep2;
                            rep2 = rep3;
                            rep3 = swap;
                        }
                        int swap = rep2;
                        rep2 = rep1;
                        rep1 = rep0;
                        rep0 = rep3;
                        rep3 = swap;
                    }
                    len = decodeDistance(1332, posState);
                    if (lzmaState < 7) {
                        lzmaState = 8;
                    } else {
                        lzmaState = 11;
                    }
                    dist = rep0;
                    rep0 = rep1;
                    rep1 = rep2;
                    rep2 = rep3;
                } else {
                    // new match
                    lzmaState = lzmaState < 7 ? 7 : 10;
                    len = decodeDistance(818, posState);
                    // The distance slot uses lengths 0, 1, 2 and "3 or more" as context, and is
                    // decoded from 6 bits.
                    dist = decodeBitTree(((len < 4 ? len : 3) << 6) + 432, 6);
                    if (dist >= 4) {
                        // Slots 4 and up carry extra bits; slot 9 gives 3 bits and base 24, so
                        // distances 24 to 31 before the increment.
                        int directBits = (dist >> 1) - 1;
                        int base = (dist & 1 | 2) << directBits;
                        if (dist < 14) {
                            dist = decodeTree(base + 688 - dist - 1, directBits) + base;
                        } else {
                            // Large slots read directBits - 4 bits straight from the range coder,
                            // then 4 low bits from the tree at 802.
                            dist = (decodeRange(directBits - 4) << 4) + base + decodeTree(802, 4);
                        }
                    }
                    // Distances are stored one-based because the copy reads pos - dist; the rep
                    // values start at 1, meaning the previous byte.
                    dist++;
                }
                // The length code counts from the minimum match length of 2.
                len += 2;
                while (true) {
                    // Copying one byte at a time lets a match overlap its own output when dist is
                    // shorter than the length, repeating recent bytes.
                    prevByte = decodeBuffer[pos - dist] & 0xff;
                    int next = pos + 1;
                    decodeBuffer[pos] = (byte) prevByte;
                    if (--len > 0) {
                        // A match that would run past outSize is cut off there and its remaining
                        // length is dropped.
                        if (next >= outSize) {
                            pos = next;
                            rep3 = rep2;
                            rep2 = rep1;
                            rep1 = rep0;
                            rep0 = dist;
                            afterMatch = 1;
                            break;
                        }
                        pos = next;
                        continue;
                    }
                    pos = next;
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    rep0 = dist;
                    afterMatch = 1;
                    break;
                }
            }
        }
    }

    /**
     * Turns the player toward (refX, refY) and starts its walk or drop animation.
     *
     * @param refX : reference point x
     * @param refY : reference point y
     * @param move: true starts the walk animation set, false the drop set
     * @param pv: when true, the facing is mirrored for directions past 8
     */
    static final void alignSprite(int refX, int refY, boolean move, boolean pv) {
        Actor actor = player;
        // directionBetween gives one of 16 directions from the actor's centre; adding 4 turns it a
        // quarter, and directions past 8 fold to 16 - d, leaving nine animations per set.
        int direction = (directionBetween(actor.bounds[0] + actor.bounds[2] >> 1, actor.bounds[1] + actor.bounds[3] >> 1, refX, refY) + 4) % 16;
        // When pv is false the current flip is left unchanged.
        if (pv) {
            actor.flipped = false;
        }
        if (direction > 8) {
            direction = 16 - direction;
            if (pv) {
                actor.flipped = true;
            }
        }
        // The walk set is animations 197 to 205 and the drop set 206 to 214.
        int animation = direction + (move ? 197 : 206);
        actor.velocityY = 0;
        actor.velocityX = 0;
        actor.scoreB = 0;
        actor.scoreA = 0;
        actor.setAnimation(animation);
        actor.mode = 1;
        actor.timeout = 9;
    }

    /**
     * Draws the results panel with the level name and the statistics.
     *
     * @param index
     * @param messageFlag
     */
    static final void drawResultsPanel(int index, boolean messageFlag) {
        Graphics g = graphics;

        int[] itemList = {8, 9, 10, 11, 12, 13};

        String[] stringContents = {null, null, null, null, null, null};

        int[][] itemColors = {{5, 0, 0, 0, 0, 0}, {5, 4, 4, 4, 4, 4}};

        int position;
        // Screen 9 uses the first color row and no speed icons; every other screen uses the second
        // row and draws them.
        if (9 == currentScreen) {
            position = 0;
        } else {
            position = 1;
        }

        fillRectAlpha(graphics, -1, 48, 240, 130, 0xc0000000);
        g.setColor(0x00ffffff);
        g.drawRect(-1, 48, 242, 130);
        stringContents[0] = getText(getRankRow() + 14);
        stringContents[1] = "" + rankPoints[0];
        stringContents[2] = "" + defValues[0];
        stringContents[3] = "" + atkValues[0];
        stringContents[4] = "" + money[0];
        stringContents[5] = formatTime(totalPlayTime[0]);

        int itemX = 10;
        int contentX = 120;
        int itemY = 60;
        int i = 0;
        while (i < itemList.length) {
            font.setPalette(0);
            font.drawText(graphics, getText(0, itemList[i]), itemX, itemY, 4 | 16);
            int itemColor = itemColors[position][i];

            font.setPalette(itemColor);
            font.drawText(graphics, stringContents[i], contentX, itemY, 4 | 16);
            itemY += 20;
            i++;
        }

        if (position != 0) {
            int x = 70;
            for (int speedsIndex = 0; speedsIndex < speeds.length; speedsIndex++) {
                drawSprite(20, 18, speeds[speedsIndex], x, 0, 0, 0);
                x += 20;
            }
        }
        if (index >= 0) {
            drawMessage(index, messageFlag);
        }
    }

    /**
     * Loads a table of length-prefixed UTF-8 strings into textTable[index].
     *
     * @param index
     * @param input
     */
    static final void loadStringTable(int index, byte[] input) {
        if (input != null) {
            int cursor = 0;

            // The layout is a little-endian 16-bit count, then for each string a 16-bit length and
            // its UTF-8 bytes; 02 00 03 00 'a' 'b' 'c' 00 00 gives "abc" and null.
            int size = ((input[(cursor + 0)] & 0xFF) << 0 | (input[(cursor + 1)] & 0xFF) << 8);
            cursor += 2;

            textTable[index] = new String[size];

            for (int i = 0; i < size; i++) {
                int temp = (input[(cursor + cursor * 0)] & 0xFF) << 0 | (input[(cursor + 1 + cursor * 0)] & 0xFF) << 8;

                cursor += 2;
                // A zero length leaves the entry null; a failed decode also leaves it null, but
                // the cursor still advances so later strings stay aligned.
                if (temp > 0) {
                    try {
                        textTable[index][i] = new String(input, cursor, temp, "UTF-8");
                    } catch (Exception ignored) {
                    }
                    cursor += temp;
                }
            }
        }
    }

    /**
     * In mode 1 marks the tiles along the actor's bounds; in mode 4 takes over its pending values.
     */
    public static final void markTilesAround(Actor actor) {
        heldActor = actor;
        if (heldActor.mode == 1) {

            // Map tiles are 24 pixels square.
            int left = heldActor.bounds[0] / 24;

            int top = heldActor.bounds[1] / 24;

            int right = heldActor.bounds[2] / 24;

            int bottom = heldActor.bounds[3] / 24;

            // The ring is two cells thick on each side; columns are skipped when either edge lies
            // in column 0, rows when either edge lies in row 0.
            if ((left != 0) && (right != 0)) {
                for (int j = top; j < bottom; j++) {
                    setTile(left, j, 0x14);
                    setTile(left - 1, j, 0x14);
                    setTile(right, j, 0x14);
                    setTile(right + 1, j, 0x14);
                }
            }
            if ((top != 0) && (bottom != 0)) {
                for (int i = left; i < right; i++) {
                    setTile(i, top, 0x14);
                    setTile(i, top - 1, 0x14);
                    setTile(i, bottom, 0x14);
                    setTile(i, bottom + 1, 0x14);
                }
            }
        } else if (heldActor.mode == 4) {

            hudSeed = actor.scoreA;

            savedScoreB = actor.scoreB;

            // Mode 4 doubles both multipliers and clears the actor's pending scores after saving
            // them.
            multiplierA += multiplierA;

            multiplierB += multiplierB;

            actor.scoreB = 0;
            actor.scoreA = 0;
        }
    }

    /**
     * Stores the actor's state in a 16-byte record of savedActors.
     */
    public static final void saveSprite(Actor actor, int slot) {
        // Each record is 16 bytes: posX, posY, keyValue and aimLevel as 16-bit values at 0, 2, 4
        // and 6, then pickups and flags as ints at 8 and 12; slot 3 fills bytes 48 to 63.
        writeShort(savedActors, slot * 16, (short) actor.posX);
        writeShort(savedActors, slot * 16 + 2, (short) actor.posY);
        writeShort(savedActors, slot * 16 + 4, (short) actor.keyValue);
        writeShort(savedActors, slot * 16 + 6, (short) actor.aimLevel);
        writeInt(savedActors, slot * 16 + 8, actor.state);
        writeInt(savedActors, slot * 16 + 12, actor.flags);
    }

    /**
     * Render frame
     */
    static final void renderFrame(Graphics g) {
        try {
            graphics = g;

            Actor.canvasGraphics = g;
            // The counter rises before the screen runs, so every frame-based animation advances
            // once per paint.
            frameCounter++;
            switch (currentScreen) {
                case 1:
                    runLogoScreen();
                    break;
                case 2:
                    updateLoading();
                    break;
                case 3:
                    updateSoundQuestion();
                    break;
                case 4:
                    updateTitleScreen();
                    break;
                case 5:
                    updateTransition();
                    break;
                case 6:
                    updateMessageScreen();
                    break;
                case 7:
                    updateSelect();
                    break;
                case 8:
                    updateTextScreen();
                    break;
                case 9:
                    updateSelection();
                    break;
                case 10:
                    updateResultScreen();
                    break;
                case 11:
                    updateState();
                    break;
                case 13:
                    updateMenu(false);
                    break;
                case 14:
                    updateMenu(false);
                    break;
                case 15:
                    showDemoScreen();
                    break;
                case 16:
                    updateMenu(true);
                    break;
                case 17:
                    runChapterIntro();
                    break;
                case 18:
                    // Screen 18 moves on to 19 at once without drawing.
                    changeScreen(19);
                    break;
                default:
                    break;
            }
            // HUD, frame advance and sound are skipped while state is 1; the HUD is also skipped
            // on screen 19.
            if (1 != state) {
                if (19 != currentScreen) {
                    drawSoftKeys();
                }
                nextFrame();
                updateSound();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Draws one map tile, flipped as its two flag bits say.
     */
    static final void drawTile(Graphics g, int posX, int posY, int index) {
        if (index < 0 || index >= tileData.length) {
            currentScreen = 19;
            return;
        }

        if ((tileData[index] & 0xFF) != 0xFF) {

            int rendererAnchor = 0;
            int rendererIndex = tileData[index] & 255;
            // Two flag bits per cell, with the first cell of each byte in the top bits; index 6
            // reads byte 1 shifted right by (3 - 2) << 1 = 2.
            int tileInfoBits = (collisionData[(index >> 2)] & 0xFF) >> (3 - (index & 0x3) << 1) & 0x3;
            // The flag bits pass straight through as bits 1 and 2 of the transform handed to
            // drawCell.
            if (tileInfoBits != 0) {
                if ((tileInfoBits & 1) != 0) {
                    rendererAnchor |= 1;
                }
                if ((tileInfoBits & 0x2) != 0) {
                    rendererAnchor |= 2;
                }
            }
            fontTitle.drawFrame(g, rendererIndex, posX, posY, rendererAnchor);
        }
    }

    static final void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Fills a rectangle; colors that are not fully opaque are blended through an ARGB buffer.
     */
    static final void fillRectAlpha(Graphics g, int x, int y, int width, int height, int color) {
        if ((width == 0) || (height == 0)) {
            return;
        }
        // Fully opaque colors use fillRect and restore the previous color; alpha 0 draws nothing.
        if (color >>> 24 == 255) {
            int backup = g.getColor();
            g.setColor(color);
            g.fillRect(x, y, width, height);
            g.setColor(backup);
        } else if (color >>> 24 > 0) {
            // The ARGB buffer is shared with SpriteAtlas and is overwritten here.
            int[] rgb = SpriteAtlas.bufferA;
            // Rows are drawn in strips as tall as the buffer allows; a 4800-int buffer at width
            // 240 gives 20-row strips, so height 130 takes six strips of 20 and one of 10.
            int rgbHeight = rgb.length / width;
            if (rgbHeight > height) {
                rgbHeight = height;
            }
            for (int k = 0; k < width * rgbHeight; k++) {
                rgb[k] = color;
            }
            for (int ty = y; ty < y + height; ty += (rgbHeight < y + height - ty ? rgbHeight : y + height - ty)) {
                SpriteAtlas.drawAt(g, rgb, 0, width, x, ty, width, (rgbHeight < y + height - ty ? rgbHeight : y + height - ty), true);
            }
        }
    }

    /**
     * Draws alertText inside the given rectangle, clipped to it and raised by distance from its bottom.
     */
    static final void drawClippedText(Graphics g, int x, int y, int width, int height, int anchor, int style) {

        int[] savedClip = {
                0, 0, 0, 0
        };
        saveClip(g, savedClip);
        setClip(g, x, y, width, height);
        font.setPalette(style);
        if ((anchor & 0x1) != 0) {
            x += (width / 2);
        }
        // Text sits distance pixels above the rectangle's bottom; with anchor bit 1 set, x moves
        // to the rectangle's middle first.
        font.drawString(g, alertText, x, y + height - distance, anchor, width);

        clipTo(g, savedClip);
    }

    /**
     * Draws frame (hpBarX, hpBarY) of sprite 20 at (x, y), then frame
     * (backgroundImageNum, barImageNum) clipped to v / m of its width.
     */
    static final void drawProgressBar(Graphics g, int x, int y, int backgroundImageNum, int barImageNum, int hpBarX, int hpBarY, int anchor, int v, int m) {
        int i = 20;

        SpriteAtlas mi = sprites[i];

        int[] hpBar = new int[4];

        int[] hpBarbk = new int[4];

        saveClip(g, hpBarbk);

        mi.drawCellFlipped(g, hpBarX, hpBarY, x, y, anchor, 0, 0);

        mi.glyphBoxOffset(hpBar, backgroundImageNum, barImageNum, -1, anchor);

        if (v > m) v = m;

        int hpBarW = 0;

        if (v > 0) {
            // Width scales with v / m and is at least 1 pixel for any positive v; with a 100-pixel
            // bar, v 3 and m 400 the product rounds down to 0 and becomes 1.
            hpBarW = v * (hpBar[2] - hpBar[0]) / m;
            if (hpBarW < 1) hpBarW = 1;
        }
        int hpBarH = hpBar[3] - hpBar[1];

        setClip(g, hpBar[0] + x, hpBar[1] + y, hpBarW, hpBarH);
        mi.drawCellFlipped(g, backgroundImageNum, barImageNum, x, y, anchor, 0, 0);

        clipTo(g, hpBarbk);
    }

    static final void drawItemList(Graphics g, boolean drawOthers, boolean drawSelected, int from, int to) {
        int x = menuLayout[1];
        int y = menuLayout[2];
        int rowOffset;
        // Bit 0x10 of the anchor flags moves rows down 10 pixels, bit 0x20 up 10; bit 1 moves the
        // selection marks 50 pixels left.
        if ((menuLayout[0] & 0x10) != 0) {
            rowOffset = 10;
        } else if ((menuLayout[0] & 0x20) != 0) {
            rowOffset = -10;
        } else {
            rowOffset = 0;
        }

        int markOffset;
        if ((menuLayout[0] & 0x1) != 0) {
            markOffset = -65;
        } else {
            markOffset = -15;
        }
        int end;
        // A negative end index means all itemCount entries.
        if (to >= 0) {
            end = to;
        } else {
            end = menuCount;
        }

        for (int item = from; item < end; item++) {

            int markX = x + markOffset + 15;

            int rowY = y + rowOffset;

            int style;
            if (menuCursor == item) {
                if (drawSelected) {

                    drawSprite(20, 25, markX, rowY, 0, 0, 0);

                    drawSprite(20, 13, x + markOffset, rowY, 0, 0, 0);
                }
                style = 0;
            } else {
                style = 2;
            }
            // Item 166 uses styles 3 and 4 in place of 0 and 2.
            if (166 == menuItems[item]) {
                if (menuCursor == item) {
                    style = 3;
                } else {
                    style = 4;
                }
            }
            if ((drawOthers && menuCursor != item) || (drawSelected && menuCursor == item)) {
                font.setPalette(style);
                {
                    String str = getText(0, menuItems[item]);
                    if (menuValues[item] >= 0) {
                        str = str + " " + getText(0, menuValues[item]);
                    }
                    font.drawText(g, str, x + menuLayout[5], y, menuLayout[0]);
                }
            }
            // The row step applies even to rows whose text is not drawn, so positions stay fixed.
            y += menuLayout[4];

        }
    }

    static final void saveClip(Graphics graphics, int[] clip) {

        clip[0] = graphics.getClipX();
        clip[1] = graphics.getClipY();
        clip[2] = graphics.getClipWidth();
        clip[3] = graphics.getClipHeight();
    }
    static boolean musicEnabled;
    static int lastSpriteId;
    static int lastChunkOffset;
    static int chunkLength;
    static int cellSize;
    static int aimLevel;
    static int selectedChapter;
    static int previousMenu;
    static int previousCursor;
    static int currentMenu;
    static int menuParam;
    public static boolean canvasReady;
    static int promptTimer;
    static int promptMode;
    static int promptKeys;
    static boolean promptDone;
    static boolean promptActive;
    static byte[] dataA;
    static int awaitedType;

    /**
     * Runs one frame of the end-of-level flow, selected by state: load, closing animation,
     * results, then the reward count-up.
     */
    static final void updateMenu(boolean quickMode) {
        int nextScene;
        int stepOffset;
        int nextState;
        // Quick mode uses scene 7, sequences from 3, and state 3. Otherwise it uses scene 10 for
        // special levels or 8 for the rest, sequences from 0, and the results table in state 4.
        if (quickMode) {
            nextScene = 7;
            stepOffset = 3;
            nextState = 3;
        } else {
            if (isFlaggedType(currentLevel)) {
                nextScene = 10;
            } else {
                nextScene = 8;
            }
            stepOffset = 0;
            nextState = 4;
        }
        screenSwitch: switch (state) {
            case 0:
                loadSprites(new int[]{18});
                if (Actor.hasCurrent()) {
                    Actor.current.setActive(true);
                }
                if (!quickMode) {
                    updateStats();
                }
                setupBattleActor(0, 0, 18, stepOffset, false, 1);
                state = 2;
                break;
            case 1:
                releaseSprites(new int[]{18});
                battle = null;
                break;
            case 2:
                {
                    drawScene();
                    boolean ready = isTurnReady();
                    // Sequence numbers are taken relative to stepOffset, so quick mode plays
                    // sequences 3, 4 and 5 and the normal path plays 0, 1 and 2. With no battle
                    // the branch is -1, which matches no case.
                    switch (getCurrentBranch() - stepOffset) {
                        case 0:
                            if (ready) {
                                // stepOffset is local and recomputed on every call. Incrementing
                                // it only picks the next sequence number; the following call sees
                                // branch 1.
                                setupBattleActor(0, 0, 18, ++stepOffset, false, 0);
                            }
                            break;
                        case 1:
                            if (hasKeyPressed()) {
                                // Jumping by two skips sequence 1 + offset and lands on the
                                // closing branch 2.
                                setupBattleActor(0, 0, 18, stepOffset += 2, false, 1);
                            } else {
                                drawSprite(18, 6, 0, 0, 0, 0, 0);
                            }
                            break;
                        case 2:
                            if (ready) {
                                if (3 != nextState) {
                                    frameCounter = 0;
                                }
                                battle = null;
                                showMenu(nextScene);
                                state = nextState;
                            }
                            break;
                    }
                    break;
                }
            case 3:
                drawScene();
                enterMenu();
                break;
            case 4:
                int[] textRows = {118, 119, 120, 121, -1, 122};
                int[] rowPalettes = {2, 2, 2, 2, -1, 5};
                String[] strRows = {formatTime((stats[2] / 1000)), "" + dailyGain, "" + gold, "" + stats[1], null, getText(156) + itemCounts[7]};
                drawScene();
                // One row is revealed per frame. frameCounter is reset to 0 when state 4 is
                // entered from the closing branch.
                int numRows = frameCounter;
                if (numRows > textRows.length) {
                    if (10 == nextScene) {
                        drawProgress();
                        if (isKeyHeld(65568)) {
                            initPause();
                            break;
                        }
                        setPendingKey(-1, -1);
                    } else {
                        enterMenu();
                        switch (currentScreen) {
                            case 13:
                            case 14:
                            case 16:
                                break;
                            default:
                                // In screens other than 13, 14 and 16 the panel is not drawn over
                                // the menu.
                                break screenSwitch;
                        }
                    }
                } else {
                    setPendingKey(-1, -1);
                }
                if (currentMenu != 0) {
                    sprites[18].drawCellFlipped(graphics, 2, 0, 0, -40, 0, 0, 0);
                    graphics.setColor(0);
                    graphics.fillRect(9, 80, 222, 125);
                    graphics.setColor(8947848);
                    graphics.drawRect(9, 80, 222, 125);
                    int rowY = 103;
                    for (int row = 0, len = Math.min(numRows, textRows.length); row < len; row++) {
                        // The -1 entry is a blank spacer; it still advances rowY by 16, so the
                        // rows sit at 103, 119 … 183.
                        if (textRows[row] > 0) {
                            font.setPalette(rowPalettes[row]);
                            font.drawText(graphics, getText(0, textRows[row]), 30, rowY, 6);
                            font.drawText(graphics, strRows[row], 155, rowY, 6);
                        }
                        rowY += 16;
                    }
                }
                break;
            case 5:
                drawBanner(1, -1);
                drawSprite(19, 7, 120, 30, 0, 0, 0);
                int sprFrame;
                switch (currentLevel) {
                    case 1:
                        sprFrame = 1;
                        break;
                    case 2:
                        sprFrame = 2;
                        break;
                    case 4:
                        sprFrame = 3;
                        break;
                    case 7:
                        sprFrame = 4;
                        break;
                    default:
                        sprFrame = 0;
                        break;
                }
                drawSprite(19, sprFrame, 120, 225, 0, 0, 0);
                int firstTarget = getPrimaryValue(currentLevel);
                int secondTarget = getSecondaryValue(currentLevel);
                // Counting only advances once the animation has finished.
                if (isTurnReady()) {
                    battle = null;
                    if (cursorIndex < firstTarget || distance < secondTarget) {
                        // Count both totals up towards their targets in steps of a tenth, at least 2
                        int step;
                        if (cursorIndex < firstTarget) {
                            step = firstTarget / 10;
                            if (step < 2) {
                                step = 2;
                            }
                            // For a target of 35 the step is 3, giving 3, 6 … 33 and then 35 after
                            // the clamp. A target of 15 would step by 1, so it is raised to 2.
                            if ((cursorIndex += step) > firstTarget) {
                                cursorIndex = firstTarget;
                            }
                        }
                        if (distance < secondTarget) {
                            step = secondTarget / 10;
                            if (step < 2) {
                                step = 2;
                            }
                            if ((distance += step) > secondTarget) {
                                distance = secondTarget;
                            }
                        }
                        // Restarting frameCounter here makes the prompt wait ten frames after both
                        // totals land.
                        if (cursorIndex >= firstTarget && distance >= secondTarget) {
                            frameCounter = 0;
                        }
                    } else if (frameCounter > 10) {
                        drawProgress();
                        if (isKeyHeld(65568)) {
                            // The totals are committed only on confirm and saved right away. Until
                            // then the display shows itemCounts[7] plus the running cursorIndex.
                            itemCounts[7] += firstTarget;
                            itemCounts[6] = secondTarget;
                            money[0] = toPositiveOrMax(firstTarget + money[0]);
                            rankPoints[0] = toPositiveOrMax(rankPoints[0] + itemCounts[6]);
                            saveSettings();
                            accessRecordStore(true);
                            changeScreen(15);
                            break;
                        }
                    }
                    sprites[19].drawCellFlipped(graphics, 6, sprites[19].cellCount(6) - 1, 120, 150, 0, 0, 0);
                    font.setPalette(5);
                    String text = getText(156) + (itemCounts[7] + cursorIndex);
                    font.drawText(graphics, getText(127), 30, 247, 20);
                    font.drawText(graphics, text, 150, 247, 20);
                    text = "" + distance;
                    font.drawText(graphics, getText(128), 30, 267, 20);
                    font.drawText(graphics, text, 150, 267, 20);
                } else if (battle != null && battle.animation != null && 2 == battle.animationId && battle.frameIndex == 0) {
                    playEffect(22);
                }
                setPendingKey(-1, -1);
                break;
        }
    }

    /**
     * Routes menu commands. When not confirming, a false accepted means back, handled per
     * currentMenu. When confirming, declining restores the menu and selection the dialog came from.
     */
    static final void handleCommand(boolean confirming, int command, boolean accepted) {
        if (!confirming) {
            if (!accepted) {
                switch (currentMenu) {
                    case 2:
                        switchToMenu(1);
                        break;
                    case 3:
                        changeScreen(11);
                        break;
                    case 5:
                        switchToMenu(1);
                        break;
                    case 6:
                        battle = null;
                        state = 12;
                        break;
                    case 9:
                        showMenu(5);
                        setSelection(1);
                        state = 16;
                        break;
                    case 11:
                        switchToMenu(1);
                        setSelection(1);
                        break;
                }
            } else {
                switch (command) {
                    case 2:
                        changeScreen(9);
                        break;
                    case 3:
                        changeScreen(8);
                        break;
                    case 4:
                        openMessage(148);
                        break;
                    case 50:
                    case 51:
                    case 52:
                        // Confirmation opens only while a higher row exists in upgradeTable.
                        if (getStatByte(command - 50) + 1 < upgradeTable.length)
                        {
                            openMessage(158);
                        }
                        break;
                    case 53:
                        // Slot 53 can be bought only if the entry at cursorIndex is neither owned
                        // nor disabled.
                        if (!hasStateFlag(cursorIndex) && !isDisabled(cursorIndex)) {
                            if (getStatByte(command - 50) + 1 < upgradeTable.length) {
                                openMessage(158);
                            }
                        }
                        break;
                    case 59:
                    case 60:
                        if (59 == command) {
                            state = 12;
                            selectedChapter = getChapterOf(getPageState());
                        } else {
                            loadSprites(new int[]{0});
                            showMenu(9);
                            // The cursor starts on the active entry, and aimLevel -1 clears any
                            // leftover message.
                            cursorIndex = language;
                            aimLevel = -1;
                            state = 15;
                        }
                        break;
                    case 74:
                    case 75:
                    case 76:
                    case 77:
                    case 78:
                    case 79:
                    case 80:
                    case 81:
                        battle = null;
                        stopSound();
                        state = 14;
                        setupBattleActor(95, 130, 19, 5, false, 1);
                        break;
                    case 107:
                        changeScreen(11);
                        break;
                    case 108:
                    case 109:
                    case 110:
                    case 113:
                    case 115:
                    case 116:
                    case 117:
                    case 125:
                    case 126:
                        openMessage(command);
                        break;
                    case 111:
                        changeScreen(6);
                        break;
                    case 112:
                        changeScreen(7);
                        break;
                    case 114:
                        startLevel(true);
                        break;
                    case 124:
                        resetGame();
                        currentLevel++;
                        // Advances to the next level and opens it only while currentLevel stays
                        // below 2.
                        if (currentLevel < 2) {
                            changeScreen(10);
                        }
                        break;
                    case 133:
                    case 134:
                    case 135:
                        chapter = command - 133;
                        state = 20;
                        break;
                    case 146:
                        musicEnabled = !musicEnabled;
                        // The label switches between strings 144 and 145. A short sound plays only
                        // when sound is turned on.
                        setMenuItem(getMenuCursor(), 146, musicEnabled ? 144 : 145);
                        stopSound();
                        if (musicEnabled) {
                            playEffect(16);
                        }
                        break;
                    case 147:
                        openMessage(160);
                        break;
                    case 166:
                        startDialog(1);
                        break;
                }
            }
        } else {
            // Choosing the entry with value 142 counts as declining.
            if (accepted && 142 == getSelectedMenuItem()) {
                accepted = false;
            }
            switch (command) {
                case 108:
                    if (accepted) {
                        startLevel(true);
                    } else {
                        showMenu(3);
                        setSelection(1);
                    }
                    break;
                case 109:
                    if (accepted) {
                        startLevel(false);
                    } else {
                        showMenu(3);
                        setSelection(2);
                    }
                    break;
                case 110:
                    if (accepted) {
                        resetGame();
                        switchToMenu(1);
                    } else {
                        showMenu(3);
                        setSelection(3);
                    }
                    break;
                case 113:
                    if (accepted) {
                        changeScreen(18);
                    } else {
                        showMenu(3);
                        setSelection(6);
                    }
                    break;
                case 115:
                case 125:
                    if (accepted) {
                        startLevel(false);
                    } else {
                        showMenu(previousMenu);
                        setSelection(1);
                    }
                    break;
                case 116:
                    if (accepted) {
                        resetGame();
                        if (8 == previousMenu) {
                            currentLevel++;
                            // Toggles currentLevel between 0 and 1.
                            currentLevel %= 2;
                        }
                        switchToMenu(1);
                    } else {
                        showMenu(previousMenu);
                        setSelection(2);
                    }
                    break;
                case 117:
                case 126:
                    if (accepted) {
                        changeScreen(18);
                    } else {
                        showMenu(previousMenu);
                        setSelection(3);
                    }
                    break;
                case 143:
                    confirmExit(accepted);
                    break;
                case 148:
                    if (accepted) {
                        changeScreen(18);
                    } else {
                        showMenu(1);
                        setSelection(3);
                    }
                    break;
                case 158:
                    int item = previousCursor;
                    if (accepted) {
                        int price = getPrice(item);
                        // The purchase goes ahead only if the whole price is covered; otherwise
                        // the balance is untouched.
                        if (money[0] >= price) {
                            money[0] -= price;
                            // Item 3 buys the entry at cursorIndex by setting its bit; the other
                            // items go up one level.
                            if (3 == previousCursor) {
                                stateFlags |= 1 << cursorIndex;
                            } else {
                                adjustStat(item, getStatByte(item) + 1);
                            }
                            // 48 and 49 are string ids for the success and shortfall messages that
                            // updateSelection state 15 shows.
                            aimLevel = 48;
                            saveSettings();
                            accessRecordStore(true);
                        } else {
                            aimLevel = 49;
                        }
                    }
                    // The screen returns to the upgrade list with the item reselected, whether the
                    // purchase was accepted, declined or failed.
                    showMenu(9);
                    setSelection(item);
                    break;
                case 160:
                    if (accepted) {
                        resetAll();
                        cursorIndex = 1;
                    } else {
                        showMenu(11);
                        setSelection(1);
                    }
                    break;
            }
        }
    }

    /**
     * Unpacks an LZMA stream with a header into decodeBuffer, sized from the header's size field.
     * It replaces decodeBuffer and leaves probabilities and compressedInput null.
     */
    public static final void decompressLzma(byte[] gData) throws Exception {
        // 13-byte LZMA header: 5 property bytes, then the little-endian unpacked size
        byte[] bui = new byte[13];
        // Input shorter than the 13-byte header gives a negative length here and throws
        // NegativeArraySizeException.
        byte[] gDataC = new byte[gData.length - 13];
        for (int i = 0; i < 13; i++) {
            bui[i] = gData[i];
        }
        for (int i = 0; i < gDataC.length; i++) {
            gDataC[i] = gData[13 + i];
        }
        int[] props = new int[5];
        for (int i = 0; i < 5; i++) {
            props[i] = bui[i] & 255;
        }
        int decompSize = 0;
        for (int i = 0; i < 4; i++) {
            decompSize += (bui[5 + i] & 255) << (i << 3);
        }
        // The first property byte packs three LZMA parameters as (pb * 5 + lp) * 9 + lc; the
        // subtraction loops undo that. A byte of 93 gives pb = 2 with remainder 3, so lp = 0 and
        // lc = 3.
        int i = props[0];
        int pb = 0;
        while (i >= 45) {
            i -= 45;
            pb++;
        }
        int lp = 0;
        int lc;
        for (lc = i; lc >= 9; lp++) {
            lc -= 9;
        }
        // The probability table holds 1846 fixed entries plus 768 per literal context, and there
        // are 2^(lc + lp) contexts. With lc = 3 and lp = 0 that is 1846 + 6144 = 7990 shorts.
        int numProbs = 1846 + (768 << lp + lc);
        decodeBuffer = new byte[decompSize];
        probabilities = new short[numProbs];
        decodeLzma(numProbs * 2, lc, lp, pb, gDataC, decompSize);
        // Only decodeBuffer must outlive the call, so the probability table and the input are
        // dropped before the collection request.
        probabilities = null;
        compressedInput = null;
        System.gc();
    }

    static final void fillBytes(byte[] bytes, byte value) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = value;
        }
    }

    /**
     * Sets up the range decoder over the first length bytes of data. It must run before any
     * decoding, because it consumes five bytes at once.
     */
    static final void initRangeDecoder(byte[] data, int length) {
        compressedInput = data;
        inputPosition = length;
        outputPosition = 0;
        rangeCode = 0L;
        // rangeSize starts at the full unsigned 32-bit range, so it needs a long; an int would be
        // negative.
        rangeSize = 4294967295L;
        // The range decoder starts from the first five input bytes
        for (int i = 0; i < 5; i++) {
            rangeCode = rangeCode << 8 | readInputByte();
        }
    }

    static final void copyBytes(byte[] target, byte[] source, int offset) {
        for (int i = 0; i < target.length; i++) {
            target[i] = byteAt(source, i * 1 + offset);
        }
    }

    static final void fillInts(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    /**
     * Each int takes four bytes, starting at offset.
     */
    static final void readInts(int[] target, byte[] source, int offset) {
        for (int i = 0; i < target.length; i++) {
            target[i] = readInt(source, i * 4 + offset);
        }
    }

    static final void closeAudio() {
        if (soundPlayer != null) {
            // A failed release is ignored so shutdown can continue.
            try {
                soundPlayer.release();
            } catch (Exception ignored) {
            }
        }
    }

    static final boolean isTurnReady() {
        boolean ready;
        if (battle != null && battle.animation != null) {
            battle.animation.update(0);
            battle.step(0, 0);
            // Ready only after the repeats are used up. A zero frameCount keeps this false and
            // leaves repeatCount unchanged.
            if (battle.repeatCount <= 0 && battle.frameCount > 0) {
                ready = true;
            } else {
                battle.nextFrame();
                // repeatCount drops once per full pass. The call that reaches zero still returns
                // false; the next one returns true.
                if (battle.isLastFrame() && battle.frameCount > 0) {
                    battle.repeatCount--;
                }
                ready = false;
            }
        } else {
            ready = true;
        }
        return ready;
    }

    static final int getCurrentBranch() {
        // -1 means no battle is running; callers treat it as no matching sequence.
        return null == battle ? -1 : battle.animationId;
    }

    static final int getRankRow() {
        // Returns the last row whose threshold does not exceed rankPoints[0]. This relies on
        // bonusTable being ascending in column 0: with thresholds 0, 100 and 300, a value of 150
        // gives 1. A value below the first threshold gives -1.
        for (int i = 0; i < bonusTable.length; i++) {
            if (rankPoints[0] < bonusTable[i][0]) {
                return i - 1;
            }
        }
        return bonusTable.length - 1;
    }

    static final void drawRows() {
        boolean showSlots = 53 == getSelectedMenuItem();
        int[] levels = {0, 0, 0};
        int[] columns = {4, 0, 2};
        int[] current = {0, 0, 0};
        int[] next = {0, 0, 0};
        drawItemList(graphics, true, true, 0, 3);
        int spacing = menuLayout[4];
        int rowY = menuLayout[2];
        for (int item = 0; item < 3; item++) {
            levels[item] = getStatByte(item);
        }
        for (int item = 0; item < 3; item++) {
            // Items 0, 1 and 2 read columns 4, 0 and 2 of upgradeTable.
            current[item] = upgradeTable[levels[item]][columns[item]];
            if (levels[item] + 1 < upgradeTable.length) {
                next[item] = upgradeTable[levels[item] + 1][columns[item]];
            } else {
                // -1 marks an item already at the top row.
                next[item] = -1;
            }
        }
        for (int item = 0; item < 3; item++) {
            drawScorePair(item, 140, rowY - 4, 200, rowY - 4, 185, rowY + 0, current[item], next[item]);
            rowY += spacing;
        }
        if (showSlots) {
            drawSprite(20, 25, menuLayout[1], 158, 0, 0, 0);
            drawSprite(20, 13, 12, 158, 0, 0, 0);
        }
        drawPage(showSlots);
    }

    static final void drawPanel() {
        int cardY = 190;
        int cardX = 150;
        Graphics gfx = graphics;
        drawBanner(1, 7);
        for (int order = 0; order < 4; order++) {
            // The other three levels are drawn first and the selected one last, so it sits on top.
            // For selectedChapter 2 the order is 3, 0, 1, 2. Each card moves 22 left and 3 down.
            int chapterIndex = (selectedChapter + order + 1 + 4) % 4;
            int frame = getPageState() >= chapterStarts[chapterIndex] ? chapterCardFrames[chapterIndex] : 0;
            sprites[19].setPalette(3 == order ? 0 : 1);
            drawSprite(19, frame, cardX, cardY, 0, 0, 0);
            cardY += 3;
            cardX -= 22;
        }
        sprites[19].setPalette(0);
        drawSprite(20, 11, 18, 120, 0, 0, 0);
        drawSprite(20, 12, 152, 120, 0, 0, 0);
        gfx.setColor(0);
        gfx.fillRect(0, 217, 240, 103);
        gfx.setColor(0x80FF);
        gfx.fillRect(0, 217, 240, 1);
    }

    /**
     * Runs one frame of the level select, upgrade, text and page screens, selected by state.
     */
    static final void updateSelection() {
        Graphics gfx = graphics;
        setPendingKey(0, 1);
        switch (state) {
            case 0:
                loadSprites(new int[]{19, 20});
                if (isUnlocked(1)) {
                    showMenu(2);
                    state = 19;
                } else {
                    state = 20;
                }
                stopChannel(1);
                playMusic(4);
                break;
            case 1:
                releaseSprites(new int[]{0, 19});
                stopSound();
                break;
            case 12:
                if (isKeyHeld(0x20000)) {
                    showMenu(5);
                    state = 16;
                } else {
                    if (isKeyHeld(0x50020)) {
                        // A locked level ignores confirm and falls through to the normal redraw.
                        if (getPageState() >= chapterStarts[selectedChapter]) {
                            showMenu(6);
                            state = 13;
                            break;
                        }
                    } else if (isKeyHeld(4112)) {
                        selectedChapter--;
                    } else if (isKeyHeld(8256)) {
                        selectedChapter++;
                    }
                    // A step from either end wraps within the four levels. This runs only when the
                    // confirm key did not start a level.
                    if (selectedChapter < 0) {
                        selectedChapter = 3;
                    } else if (selectedChapter >= 4) {
                        selectedChapter = 0;
                    }
                    drawPanel();
                    // This reads the entry after the selected level, so chapterStarts needs at
                    // least five entries when selectedChapter is 3.
                    if (getPageState() >= chapterStarts[selectedChapter + 1]) {
                        font.setPalette(3);
                        font.drawText(graphics, getText(0, 82), 90, 209, 3);
                    }
                    font.setPalette(0);
                    String string = (selectedChapter + 1) + "/" + 4;
                    font.drawText(graphics, string, 235, 204, 24);
                    int textId = getPageState() >= chapterStarts[selectedChapter] ? selectedChapter + 67 : 71;
                    font.drawString(graphics, getText(0, textId), 10, 227, 20, 220);
                    string = getText(0, 159) + priceTable[selectedChapter][2];
                    int palette = 4;
                    if (getPageState() >= chapterStarts[selectedChapter]) {
                        palette = 2;
                        setPendingKey(0, 1);
                    } else {
                        setPendingKey(-1, 1);
                    }
                    font.setPalette(palette);
                    font.drawText(graphics, string, 120, 312, 33);
                }
                break;
            case 13:
                drawPanel();
                font.setPalette(0);
                font.drawText(graphics, getText(0, 73), 120, 227, 17);
                enterMenu();
                if (14 == state) {
                }
                break;
            case 14:
                drawPanel();
                setPendingKey(-1, -1);
                if (isTurnReady()) {
                    battle = null;
                    System.gc();
                    // The level id is the chosen level's offset plus bonusLevel; the short at 15
                    // in progressData is cleared before the switch.
                    currentLevel = chapterStarts[selectedChapter] + menuCursor;
                    writeShort(progressData, 15, (short) 0);
                    changeScreen(10);
                } else if (battle != null && battle.animation != null && 2 == battle.animationId && battle.frameIndex == 0) {
                    playEffect(22);
                }
                break;
            case 15:
                int value = -1;
                drawBanner(1, 58);
                fillRectAlpha(gfx, 0, 38, 240, 170, 0xC0000000);
                gfx.setColor(7829367);
                gfx.drawRect(-1, 38, 242, 170);
                setPendingKey(0, 1);
                if (9 == currentMenu) {
                    drawRows();
                    // -1 means no result message is showing. While a message shows, distance keeps
                    // the title of the item that was bought.
                    if (-1 == aimLevel) {
                        distance = getMenuCursor();
                    }
                    showMessage(distance + 41);
                    priceInfo: {
                        switch (getSelectedMenuItem()) {
                            case 53:
                                if (!hasStateFlag(cursorIndex)) {
                                    value = getPrice(3, cursorIndex);
                                    break;
                                }
                                // An owned entry in slot 53 has no price, so the whole price block
                                // is skipped.
                                break priceInfo;
                        }
                        if (-1 == value) {
                            value = getPrice(getMenuCursor());
                        }
                        font.setPalette(0);
                        if (value > 0) {
                            font.drawText(gfx, getText(54), 10, 218, 6);
                            font.drawText(gfx, getText(55), 10, 231, 6);
                            font.drawText(gfx, getText(156) + money[0], 100, 231, 6);
                            // Frame 3 when the balance covers the price, frame 4 when it does not.
                            int palette = money[0] >= value ? 3 : 4;
                            font.setPalette(palette);
                            font.drawText(gfx, getText(156) + value, 100, 218, 6);
                        } else {
                            if (53 != getSelectedMenuItem()) {
                                font.setPalette(3);
                                font.drawText(gfx, getText(162), 10, 224, 6);
                            }
                            // A price of zero or below means nothing is left to buy, so the left
                            // soft key is removed.
                            setPendingKey(-1, 1);
                        }
                    }
                    if (-1 != aimLevel) {
                        setPendingKey(-1, -1);
                        gfx.setColor(0);
                        gfx.fillRect(0, 110, 240, 120);
                        gfx.setColor(0xF0F8);
                        gfx.drawRect(0, 110, 242, 120);
                        font.setPalette(2);
                        font.drawText(gfx, getText(0, aimLevel), 120, 150, 17);
                        drawCursor(195);
                        // Dismissing the message puts the cursor back on the item and clears
                        // aimLevel.
                        if (isKeyHeld(65568)) {
                            setSelection(menuParam - 50);
                            aimLevel = -1;
                        }
                    } else {
                        if (53 == getSelectedMenuItem()) {
                            if (isKeyHeld(4112)) {
                                // Sixteen entries, one per bit of stateFlags set by purchases. The
                                // +16 keeps the left step from going negative.
                                cursorIndex = (cursorIndex - 1 + 16) % 16;
                            } else if (isKeyHeld(8256)) {
                                cursorIndex = (cursorIndex + 1) % 16;
                            }
                            // Only an owned entry that differs from the active one is applied. The
                            // choice is stored at byte 55 of progressData.
                            if (hasStateFlag(cursorIndex) && (byte) cursorIndex != language && isKeyHeld(327712)) {
                                language = (byte) cursorIndex;
                                writeByte(progressData, 55, language);
                            }
                        }
                        enterMenu();
                    }
                } else {
                    enterMenu();
                }
                break;
            case 16:
                if (isKeyHeld(0x20000)) {
                    switchToMenu(1);
                } else {
                    drawBanner(1, 7);
                    showResultPanel(-1);
                    enterMenu();
                }
                break;
            case 17:
                setPendingKey(-1, 1);
                drawBanner(1, 7);
                drawResultsPanel(distance, true);
                if (isKeyHeld(0x20000)) {
                    switchToMenu(1);
                } else if (isKeyHeld(65568)) {
                    ++distance;
                    // Going past the last page records storySeen at byte 51 of progressData, so
                    // later visits take the random-page path.
                    if (distance > cursorIndex) {
                        storySeen = 1;
                        writeByte(progressData, 51, storySeen);
                        showMenu(5);
                        state = 16;
                    }
                }
                break;
            case 18:
                if (!isKeyHeld(0x20000) && distance <= cursorIndex) {
                    drawBanner(1, -1);
                    updateScrollSpeed();
                    drawClippedText(gfx, GameConstants.bounds[0], GameConstants.bounds[1], GameConstants.bounds[2], GameConstants.bounds[3], 20, 0);
                    setPendingKey(-1, 1);
                } else {
                    // Pages 19 to 31 follow the text; state 17 walks distance up to cursorIndex.
                    distance = 19;
                    cursorIndex = 31;
                    state = 17;
                    alertText = null;
                }
                break;
            case 19:
                drawBanner(1, 132);
                showMessage(136);
                enterMenu();
                break;
            case 20:
                // storySeen is zero while the intro text has not yet been finished.
                // cursorIndex is raised by the text box height, which serves as the scroll limit.
                if (storySeen == 0) {
                    loadText(6);
                    cursorIndex += GameConstants.bounds[3] - GameConstants.bounds[1];
                    state = 18;
                } else {
                    if (isUnlocked(1)) {
                        value = 37;
                    } else {
                        value = 35;
                    }
                    // After the intro, one random page is shown. cursorIndex equals distance, so a
                    // single confirm ends the sequence.
                    distance = randomInt(32, value);
                    cursorIndex = distance;
                    state = 17;
                }
                break;
        }
    }
	static int[] layerOffsets;
	static int[] layerSizes;
	static int loadStep;
	static byte[] rawData;
	static byte[] gfx;
	static int supers;
	static boolean optionEnabled;
	static int bonusPoints;
	static int timeLeft;
	static int pickupCount;
	static int coins;
	static int crashes;
	static byte fillColorIndex;
	public static int selectedIndex;
	static int textWidth;
	static int textHeight;
	static int stars;
	static int anchorX;
	static int anchorY;
	public static int scrollOffset;
	public static boolean shaking;
	static SpriteAtlas overlaySprite;
	static SpriteAtlas backgroundSprite;
	public static int progress;
	public static int rank;
	static String saveName;
	static int accumStep;
	static int accumY;
	static boolean scriptOverride;
	static boolean exitRequested;
	static final byte[] defaultFlags = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	static int[] statValues;
	static int[] savedStats;
	static int[] pendingEvents;
	static boolean apps;

	/**
	 * Demo screen state machine. State 0 loads and goes to 2. States 2 and 111 wait for a key to
	 * go to the next level or the end screen. State 3 shows the end screen.
	 */
	static final void showDemoScreen() {
		final int[] resources = {
			18,
			19,
		};

		switch (state) {
			case 0:
				resetGame();
				loadSprites(resources);
				setPendingKey(-1, -1);
				state = 2;
				break;
			case 2:
			case 111:
				setClipRect(0, 0, 240, 320);
				drawBanner(1, -1);
				drawResultsPanel(38, true);
				if (isKeyHeld(327712)) {
					// cycles between 0 (end screen) and 1 (next level)
					progress = (progress + 1) % 2;
					if (progress == 0) {
						state = 3;
						break;
					}
					changeScreen(9);
					// May be -1 when progress is below the first level offset.
					selectedChapter = getChapterOf(progress);
					state = 12;
					stopChannel(1);
					playMusic(4);
				}
				break;
			case 3:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				font.setPalette(4);
				font.drawText(graphics, "DEMO ACCOMPLISHED", 120, 150, 3);
				font.drawText(graphics, "visit http://www.games.example for more info", 120, 170, 3);
				drawProgress();
				setPendingKey(-1, -1);
				if (isKeyHeld(327712)) {
					switchToMenu(1);
				}
				break;
		}
	}

	static final boolean isFightActive() {
		if (heldActor == null) {
			return false;
		}
		if (heldActor.isRemoved()) {
			return false;
		}
		return heldActor.state == 4;
	}

	static final boolean hasActiveFight() {
		if (dialogSprite == null) {
			return false;
		}
		return dialogSprite.update();
	}

	static final boolean isEnergyAction() {
		switch (player.actionId) {
			case 80:
			case 166:
			case 169:
			case 230:
				return true;
			default:
				return false;
		}
	}

	static final boolean hasEnergy() {
		if (!isEnergyAction()) {
			return true;
		}
		// Actions outside isEnergyAction are always allowed. The others need the full cost in
		// itemCounts[9].
		return itemCounts[9] >= energyCost();
	}

	static final void consumeEnergy() {
		if (isEnergyAction()) {
			// Energy never drops below 0, even if the cost exceeds what is left.
			itemCounts[9] -= energyCost();
			if (itemCounts[9] < 0) {
				itemCounts[9] = 0;
			}
		}
	}

	// regenerates energy every 12th frame
	static final void regenEnergy() {
		if (frameCounter%12 == 0) {
			itemCounts[9] += energyRegen();
			if (itemCounts[9] > maxEnergyCap()) {
				itemCounts[9] = maxEnergyCap();
			}
		}
	}

	static final int maxHealthBase() {
		return upgradeTable[getStatByte(1)][0];
	}

	static final int maxEnergyCap() {
		return upgradeTable[getStatByte(2)][2];
	}

	static final int baseEnergy() {
		return upgradeTable[getStatByte(0)][4];
	}

	static final int energyCost() {
		return upgradeTable[itemCounts[4]][9];
	}

	static final int energyRegen() {
		return upgradeTable[itemCounts[5]][10];
	}

	/**
	 * Puts every chunk to idle (-1) and rewinds each record's read offset from its last two bytes.
	 * Call this before any chunk is started.
	 */
	public static final void resetScriptState() {
		canvasReady = false;
		for (int i = 0; i < scriptStates.length; i++) {
			scriptStates[i] = (short) -1;
		}
		for (int i = 0; i < scriptIds.length; i++) {
			byte[][] recordList = scripts[i];
			for (int j = 0; j < recordList.length; j++) {
				byte[] record = recordList[j];
				scriptStarts[i][j] = (record[record.length - 2] & 0xff) |
					((record[record.length - 1] & 0xff) << 8);
			}
		}
		accumX = 0;
		accumY = 0;
		exitRequested = false;
		// A level (parsed or restarted) opens with its first script.
		if (scriptIds.length > 0) startSlot(0, false);
	}

	public static final void clearScriptData() {
		scripts = null;
		scriptIds = null;
		scriptUsesPlayer = null;
		scriptWaits = null;
		scriptStates = null;
		scriptStarts = null;
	}

	/**
	 * While set, updateScripts returns right after reading input.
	 */
	public static final void pauseScripts() {
		canvasReady = true;
	}

	public static final void resumeScripts() {
		canvasReady = false;
	}

	/**
	 * Returns false after clearScriptData, because scriptStates is null then.
	 */
	public static final boolean hasActiveScripts() {
		if (scriptStates != null) {
			for (int i = 0; i < scriptStates.length; i++) {
				if (scriptStates[i] >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs one frame of every active script chunk. A negative slot state means the chunk is idle.
	 * Each record walks its own steps: a 2-byte little-endian time, a 1-byte op count, then the
	 * ops.
	 */
	public static final void updateScripts() {
		Actor actor, otherActor;

		updateInput();
		// Input is still polled while scripts are paused; only the stepping is skipped.
		if (canvasReady) return;
		if (isKeyHeld(131072) && skipAllowed) {
			skipRequested = true;
		}
		otherActor = null; // set by opcodes 34 to 36

		for (int chunkIdx = 0; chunkIdx < scriptIds.length; chunkIdx++) {
			if (scriptStates[chunkIdx] < 0) continue;
			int alive = 1; // cleared while a record of this chunk still has data left
			byte[][] chunkList = scripts[chunkIdx];
			// Post-increment, so this frame sees 0 right after resetScriptState and the next call
			// sees one more.
			int slotState = scriptStates[chunkIdx]++;
			for (int recordIdx = 0; recordIdx < chunkList.length; recordIdx++) {
				actor = null;
				int opcount, targetX = 0, targetY = 0;
				short reltime;
				byte[] chunk = chunkList[recordIdx];
				// The last two bytes of a record hold its start offset, so reading stops before
				// them and the record counts as finished.
				if (scriptStarts[chunkIdx][recordIdx] >= (chunk.length - 2))
					continue;
				byte recordType = chunk[0];

				switch (recordType) {
					case 3: {
						short objId = (short) ((chunk[2] & 0xff) +
							((chunk[3] & 0xff) << 8));
						// encode object id, chunk index and record index
						int key = (objId << 16) + (chunkIdx << 8) + recordIdx;
						actor = findOverlay(key);
						if (actor == null) {
							// not spawned yet: let the player spawn a copy
							player.spawn(0, objId, 0, 200);
							actor = Actor.spawned;
							Actor.spawned = null;
							actor.id = key;
							actor.visible = false;
							queueActor(actor);
						}
						break;
					}
					case 2:
						actor = findItem((chunk[2] & 0xff) +
							((chunk[3] & 0xff) << 8));
						break;
					default:
						break;
				}

				final int opaddr = scriptStarts[chunkIdx][recordIdx];
				reltime = (short) ((chunk[opaddr] & 0xff) +
					((chunk[opaddr + 1] & 0xff) << 8));
				int offset = opaddr + 2;
				short targetTime = -1;

				// A signed byte, so a count of 128 or more reads as negative and runs no ops.
				opcount = chunk[offset++];
				for (int opIdx = 0; opIdx <= (opcount - 1); opIdx++) {
					byte opcode = chunk[offset++];

					// opcodes from 100 up return the length of their operands
					if (opcode >= 100) {
						offset += runScriptCommand(opcode, chunk, offset, slotState, reltime);
						continue;
					}

					switch (opcode) {

						case 21:
						case 31:
						case 11:
						case 12:
						case 41: {
							short curTargetX = (short) ((chunk[offset] & 0xff) +
								((chunk[offset + 1] & 0xff) << 8));
							offset += 2;
							short curTargetY = (short) ((chunk[offset] & 0xff) +
								((chunk[offset + 1] & 0xff) << 8));
							offset += 2;

							// A target is taken only while this step is due now or later. That
							// keeps targetTime at or above slotState, so the divisors below are
							// never zero.
							if (slotState <= reltime) {
								if (opcode == 12) {
									// centre the screen on the point
									targetX = curTargetX - 120;
									targetY = curTargetY - 160;
								}
								else {
									targetY = curTargetY;
									targetX = curTargetX;
								}
								if (opcode == 11 || opcode == 12) {
									// keep the camera inside the map
									if (targetX < 0) targetX = 0;
									else if (targetX > mapWidth - 240) targetX = mapWidth - 240;
									if (targetY < 0) targetY = 0;
									else if (targetY > mapHeight - 320) targetY = mapHeight - 320;
								}
								targetTime = reltime;
							}
							// Only spawned actors, on the chunk's first frame, at a step timed 0.
							if (recordType == 3 && slotState == 0 && reltime == 0 && actor != null) {
								// first frame: place the object directly
								actor.posX = curTargetX;
								actor.posY = curTargetY;
								if (actor.bounds != null) {
									int dx = actor.bounds[0] - curTargetX;
									int dy = actor.bounds[1] - curTargetY;
									actor.bounds[0] = curTargetX;
									actor.bounds[2] = dx + curTargetX;
									actor.bounds[1] = curTargetY;
									actor.bounds[3] = curTargetY + dy;
								}
							}
							break;
						}

						case 22:
						case 32:
						case 42: {
							// The operand byte is skipped even when the step is not yet due.
							// Otherwise the next op would be read from the wrong place.
							if (reltime <= slotState) {
								int x = chunk[offset];
								while (x < 0) x += 256;

								// Actions on the player apply only while itemCounts[8] is above 0,
								// unless scriptOverride is set.
								if (scriptOverride || actor != player || itemCounts[8] > 0) {
									if (actor != null) {
										actor.setAction(x);
									}
								}
							}
							offset++;
							continue;
						}

						case 23:
						case 43: {
							if (reltime <= slotState) {
								final int status = (chunk[offset] & 0xff) + ((chunk[offset + 1] & 0xff) << 8)
									+ ((chunk[offset + 2] & 0xff) << 16) + ((chunk[offset + 3] & 0xff) << 24);

								if (actor != null) {
									// sets flag bits; bit 0 controls visibility
									actor.flags = status >> 16 |
										actor.flags;
									actor.visible =
										(actor.flags &
										1) != 0;
								}
							}
							// All four operand bytes are always skipped, whether or not the step
							// ran.
							offset += 4;
							continue;
						}

						case 24:
						case 44: {
							if (reltime <= slotState) {
								final int status = (chunk[offset] & 0xff) + ((chunk[offset + 1] & 0xff) << 8)
									+ ((chunk[offset + 2] & 0xff) << 16) + ((chunk[offset + 3] & 0xff) << 24);

								if (actor != null) {
									// clears flag bits; bit 0 controls visibility
									actor.flags = ~(status >> 16) &
										actor.flags;
									actor.visible =
										(actor.flags & 1) != 0;
								}
							}
							offset += 4;
							continue;
						}

						case 34:
						case 35:
						case 36: {
							// These read a 2-byte item id, then fall through to parse the same
							// operands as 37 to 39.
							final int arg =
								((chunk[offset] & 0xff) +
								((chunk[offset + 1] & 0xff) << 8));
							offset += 2;
							otherActor = findItem(arg);
						}
						// fall through
						case 37:
						case 38:
						case 39: {
							// Example: recordType 38 gives (38 - 34) % 3 = 1, so 2 operands; 34 and 37
							// take 1, 36 and 39 take 3.
							int nparams = 1 + ((opcode - 34) % 3); // 1 to 3
							int param = -1, xval = -1, yval = -1;
							if (nparams >= 1) {
								param = (chunk[offset] & 0xff) +
									((chunk[offset + 1] & 0xff) << 8);
								offset += 2;
							}
							if (nparams >= 2) {
								xval = (chunk[offset] & 0xff) +
									((chunk[offset + 1] & 0xff) << 8);
								offset += 2;
							}
							if (nparams >= 3) {
								yval = (chunk[offset] & 0xff) +
									((chunk[offset + 1] & 0xff) << 8);
								offset += 2;
							}
							// If 34 to 36 found an item it is dropped here, and no transparency
							// change runs for that op.
							if (otherActor != null) {
								otherActor = null;
							}
							else if (slotState == reltime) {
								// Tested with == rather than <=, so this fires on one frame only.
								setTransparencyMode(param, xval, yval, nparams);
							}
							continue;
						}

						default:
							continue;
					}
				}

				// The read offset moves past a step only once its time has come. A future step is
				// parsed again every frame until then.
				if (reltime == slotState) {
					scriptStarts[chunkIdx][recordIdx] = offset;
				}
				else if (reltime < slotState) {
					scriptStarts[chunkIdx][recordIdx] = offset;
				}

				// One unfinished record keeps the whole chunk alive.
				if (scriptStarts[chunkIdx][recordIdx] < (chunk.length - 2)) {
					alive = 0;
				}
				else if (recordType == 3) {
					// record finished: free the actor
					removeObject(actor);
				}

				// move the camera or the object towards the target
				if (targetTime >= 0) {
					// Records of type 1 move the camera instead of an actor.
					if (recordType == 1) {
						// Covers the remaining distance over the frames left. Example: 100 px away
						// with 4 frames left moves 20 now; on the target frame the divisor is 1,
						// so it lands exactly.
						cameraX += (targetX - cameraX) / (targetTime - slotState + 1);
						cameraY += (targetY - cameraY) / (targetTime - slotState + 1);
					}
					else if ((scriptOverride || actor != player || itemCounts[8] > 0) && actor != null) {
						int dx = (targetX - actor.posX) / (targetTime - slotState + 1);
						int dy = (targetY - actor.posY) / (targetTime - slotState + 1);
						// Divides the step by speedScale in 8.8 fixed point. Example: dx 10 with
						// speedScale 2 gives 2560 / 2 >> 8 = 5.
						if (Actor.slowMotion) {
							dx = (dx << 8) / Actor.speedScale >> 8;
							dy = (dy << 8) / Actor.speedScale >> 8;
						}
						actor.posX += dx;
						actor.posY += dy;
						if (actor.bounds != null) {
							actor.bounds[0] += dx;
							actor.bounds[2] += dx;
							actor.bounds[1] += dy;
							actor.bounds[3] += dy;
						}
						// Removed actors keep their hit box where it was.
						if (!actor.isRemoved()) {
							actor.hitbox[0] += dx;
							actor.hitbox[2] += dx;
							actor.hitbox[1] += dy;
							actor.hitbox[3] += dy;
						}
						actor.update();
					}
				}
			}

			// every record of this chunk has run: free the slot
			if (alive != 0) {
				closeSlot(chunkIdx);
			}
		}
	}

	/**
	 * The order of these calls is the draw order: later sprites are drawn over earlier ones.
	 */
	static final void drawSprites() {
		if (sprites[24] != null) {
			sprites[24].setPaletteAlpha(0, 1);
			sprites[24].copyFrames(0, 0, -1, -1);
			sprites[24].clearPixels();
		}
		// Sprite 16 is drawn only when it has more than one frame.
		if (sprites[16] != null && sprites[16].paletteCount > 1) {
			sprites[16].setPaletteAlpha(0, 1);
			sprites[16].copyFrames(0, 0, -1, -1);
			sprites[16].clearPixels();
		}

		if (sprites[9] != null) {
			sprites[9].copyFrames(0, 15, -1, -1);
			sprites[9].setPaletteAlpha(0, 1);
			sprites[9].copyFrames(0, 0, 14, -1);
			sprites[9].clearPixels();
		}
		if (sprites[13] != null) {
			sprites[13].copyFrames(0, 0, -1, -1);
			sprites[13].clearPixels();
		}

		if (sprites[1] != null) {
			sprites[1].setActiveSlot(1);
		}
		if (sprites[11] != null) {
			sprites[11].setActiveSlot(2);
		}
		if (sprites[10] != null) {
			sprites[10].copyFrames(0, 0, -1, -1);
			sprites[10].clearPixels();
		}

		if (sprites[3] != null) {
			sprites[3].copyFrames(0, 0, -1, -1);
			sprites[3].clearPixels();
		}

		if (sprites[2] != null) {
			sprites[2].setActiveSlot(1);
		}

		if (sprites[21] != null) {
			sprites[21].copyFrames(0, 0, -1, -1);
			sprites[21].clearPixels();
		}
		if (sprites[12] != null) {
			sprites[12].copyFrames(0, 0, -1, -1);
			sprites[12].clearPixels();
		}

		if (sprites[23] != null) {
			sprites[23].copyFrames(0, 0, -1, -1);
			sprites[23].clearPixels();
		}

		if (sprites[22] != null) {
			sprites[22].setActiveSlot(2);
		}

		if (sprites[4] != null) {
			sprites[4].setActiveSlot(2);
		}
		if (sprites[5] != null) {
			sprites[5].copyFrames(0, 0, -1, -1);
			sprites[5].clearPixels();
		}
		if (sprites[6] != null) {
			sprites[6].setActiveSlot(2);
		}
		if (sprites[7] != null) {
			sprites[7].setActiveSlot(2);
		}
		if (sprites[15] != null) {
			sprites[15].copyFrames(0, 0, -1, -1);
			sprites[15].clearPixels();
		}
		if (sprites[8] != null) {
			sprites[8].copyFrames(0, 0, -1, -1);
			sprites[8].clearPixels();
		}
	}

	/**
	 * Drops level data, scripts, actors and most sprites before a new screen loads.
	 */
	static final void resetGame() {
		clearMapData();
		actorDefinitions = null;
		clearScriptData();
		Actor.resetPool();
		resetKeys();
		clearBuffers();
		overlaySprite = null;
		backgroundSprite = null;

		for (int i = 0; i < 26; i++) {
			if (sprites[i] == null) continue;
			switch (i) {
				// these sprites are kept
				case 16:
				case 17:
				case 20:
				case 19:
				case 18:
				case 25:
					continue;
			}
			sprites[i] = null;
		}
		// Assumes activeList holds at least 600 entries.
		for (int i = 0; i < 600; i++) {
			if (activeList[i] == null) continue;
			activeList[i].sprite = null;
			activeList[i] = null;
		}

		// Slot 0 is not cleared here.
		for (int i = 1; i < 9; i++) {
			unloadText(i);
		}

		if (cameraTarget != null) {
			cameraTarget.sprite = null;
		}
		cameraTarget = null;
		// Caches are emptied first, then given their new limits.
		SpriteAtlas.freeSlot(1);
		SpriteAtlas.freeSlot(2);
		SpriteAtlas.freeSlot(3);
		SpriteAtlas.allocSlot(1, 30);
		SpriteAtlas.allocSlot(2, 110);
		SpriteAtlas.allocSlot(3, 0);

		System.gc();
		for (int i = 0; i < 1000; i++) {
			Thread.yield();
		}
	}

	static final void clearBuffers() {
		rawData = null;
		gfx = null;
		mapCells = null;
	}

	static final void playMusic(int track) {
		playSound(1, track);
	}

	/**
	 * Reads 256 little-endian ints (1024 bytes) from chunk 0, then closes the stream.
	 */
	static final void loadTable() throws Exception {
		selectGroup(12);
		loadChunk(0);
		sineTable = new int[256];
		for (int i = 0; i < 256; i++) {
			sineTable[i] = readInt();
		}
		resetStream();
	}

	static final void playEffect(int sound) {
		playSound(0, sound);
	}

	static final int nextRandom() {
		return random.nextInt();
	}

	/**
	 * Does nothing when there is no sound player.
	 */
	static final void stopChannel(int channel) {
		if (soundPlayer != null) {
			soundPlayer.stopChannel(channel);
		}
	}

	static final void resetStream() throws Exception {
		if (resourceStream != null) {
			resourceStream.close();
			resourceStream = null;
		}
		openFileIndex = -1;
		nextEntryIndex = 0;
		entrySize = 0;
		currentGroup = -1;
		entryIndex = -1;
		entryOffsets = null;
	}

	/**
	 * An exception from isPlaying counts as not playing.
	 */
	static final boolean isSoundPlaying(int sound) {
		byte channel = soundTable[sound][0];
		boolean playing = false;
		try {
			playing = soundPlayer.isPlaying(channel);
		}
		catch (Exception e) {
		}
		return soundPlayer.getCurrentSound(channel) == sound && playing;
	}

	/**
	 * At end of stream this returns -1, which callers' 0xff mask turns into 255.
	 */
	static final int readByte() throws Exception {
		return resourceStream.read();
	}

	static final int getPrice(int type) {
		return getPrice(type, -1);
	}

	/**
	 * Java evaluates operands left to right, so the first byte read is the low byte.
	 */
	static final int readShort() throws Exception {
		return (readByte() & 0xff) | (readByte() & 0xff) << 8;
	}

	static final void showResultPanel(int value) {
		drawResultsPanel(value, false);
	}

	// little-endian 32-bit value from the stream
	static final int readInt() throws Exception {
		return (readByte() & 0xff) |
			(readByte() & 0xff) << 8 |
			(readByte() & 0xff) << 16 |
			(readByte() & 0xff) << 24;
	}

	static final void showMessage(int value) {
		drawMessage(value, false);
	}

	/**
	 * Returns one less than the first of the five offsets above value. A value below
	 * chapterStarts[0] gives -1, and one at or above all of them gives 0.
	 */
	static final int getChapterOf(int value) {
		int i;
		for (i = 0; i <= 4; i++) {
			if (value < chapterStarts[i]) {
				return i - 1;
			}
		}
		return 0;
	}

	static final void applyFlags() {
		setFlag(chapter, progress);
	}

	/**
	 * Defaults must be written to the save buffer before it is synced.
	 */
	static final void resetAll() {
		initDefaults();
		saveSettings();
		accessRecordStore(true);
		progress = 0;
		rank = 0;
		chapter = 0;
		fillInts(itemCounts, 0);
	}

	/**
	 * Adds health from column 1 and energy from column 0, each capped at its maximum. Reward 0
	 * also counts one gold.
	 */
	static final void applyReward(int index) {
		itemCounts[8] += rewardTable[index][1];
		if (itemCounts[8] > maxHealthBase()) {
			itemCounts[8] = maxHealthBase();
		}
		itemCounts[9] += rewardTable[index][0];
		if (itemCounts[9] > maxEnergyCap()) {
			itemCounts[9] = maxEnergyCap();
		}
		if (index == 0) {
			gold++;
		}
	}

	static final void initDefaults() {
		rank = 0;
		chapter = 0;
		storySeen = 0;
		hintIndex = 0;
		language = 0;
		stateFlags = 1;
		stars = 1;
		progressFlags = 1;
		supers = 0;
		pickupCount = 0;
		gold = 0;
		coins = 0;
		crashes = 0;
		clearBytes(cursorData);
		fillColorIndex = 0;
		fillInts(rankPoints, 0);
		fillInts(atkValues, 0);
		fillInts(defValues, 0);
		fillInts(money, 0);
		fillInts(totalPlayTime, 0);
		maxHealthLevel = 0;
		maxEnergyLevel = 0;
		baseEnergyLevel = 0;
	}

	static final void startDialog(int value) {
		apps = true;
		saveName = getServerUrl(value);
		currentScreen = 19;
	}

	static final String getServerUrl(int index) {
		return "http://wap.games.example";
	}

	// reads the settings from the save buffer
	static final void loadSettings() {
		// The rank read back is never above 1. The offsets here must match saveSettings exactly.
		rank = Math.min(1, byteAt(progressData, 14));
		chapter = byteAt(progressData, 8);
		storySeen = byteAt(progressData, 51);
		hintIndex = readShortLE(progressData, 53);
		language = byteAt(progressData, 55);
		stateFlags = readShortLE(progressData, 56);
		stars = readShortLE(progressData, 58);
		progressFlags = readShortLE(progressData, 60);
		supers = readShortLE(progressData, 22);
		copyBytes(cursorData, progressData, 62);

		readInts(rankPoints, progressData, 64);
		readInts(atkValues, progressData, 76);
		readInts(defValues, progressData, 88);
		readInts(money, progressData, 100);
		readInts(totalPlayTime, progressData, 112);

		maxHealthLevel = readShortLE(progressData, 24);
		maxEnergyLevel = readShortLE(progressData, 26);
		baseEnergyLevel = readShortLE(progressData, 28);
	}

	// writes the settings into the save buffer
	static final void saveSettings() {
		// Only the low 8 bits of rank are stored.
		writeByte(progressData, 14, (byte) rank);
		writeByte(progressData, 8, chapter);
		writeByte(progressData, 51, storySeen);
		writeShort(progressData, 53, (short) hintIndex);
		writeByte(progressData, 55, language);
		writeShort(progressData, 56, (short) stateFlags);
		writeShort(progressData, 58, (short) stars);
		writeShort(progressData, 60, (short) progressFlags);
		writeShort(progressData, 22, (short) supers);
		writeBytesAt(cursorData, progressData, 62);
		writeInts(rankPoints, progressData, 64);
		writeInts(atkValues, progressData, 76);
		writeInts(defValues, progressData, 88);
		writeInts(money, progressData, 100);
		writeInts(totalPlayTime, progressData, 112);
		writeShort(progressData, 24, maxHealthLevel);
		writeShort(progressData, 26, maxEnergyLevel);
		writeShort(progressData, 28, baseEnergyLevel);
	}
	    static boolean animating;
	    static int fallDirection;
	    static int savedValue;
	    static int selection;
	    static int[] chunkOffsets;
	    static boolean particlesReady;
	    static int particleCount;
	    static byte optionByte;
	    static int optionValue;
	    static byte modeByte;
	    static int storedIndex;
	    static int storedCount;
	    static int textScroll;
	    public static int displayValue;
	    public static boolean flagTriggered;
	    static Image backgroundImage;
	    public static Image backgroundImage2;
	    public static int drawCount;
	    static String titleText;
	    static boolean silentEvent;
	    static final byte[] initialFlags = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	    static int[] workTable;
	    static byte[] workBytes;
	    static int[] extraTable;
	    static boolean fetchPending;

	    public static final void activateSlot(int slot) {
	        // -1 is what findSlotIndex returns when the id is absent; in that case nothing
	        // happens.
	        if (slot != -1) {
	            if (scriptWaits[slot]) {
	                flagTriggered = true;
	            }
	            scriptStates[slot] = 0;
	            if (player != null) {
	                if (scriptUsesPlayer[slot]) {
	                    player.flags &= ~0x200;
	                } else {
	                    player.flags |= 0x200;
	                }
	            }
	            // Bit 0x200 is always set for actor types 11, 40, 14 and 19. Types 10, 5 and 60
	            // keep their bit. All others have it cleared.
	            for (int i = 0; i < activeCount; i++) {
	                if (activeList[i] != null) {
	                    if ((activeList[i].actorType == 11) || (activeList[i].actorType == 40) || (activeList[i].actorType == 14) || (activeList[i].actorType == 19)) {
	                        activeList[i].flags |= 0x200;
	                    } else if ((activeList[i].actorType != 10) && (activeList[i].actorType != 5) && (activeList[i].actorType != 60)) {
	                        activeList[i].flags &= ~0x200;
	                    }
	                }
	            }
	            // Activating a slot ends any pending prompt.
	            promptDone = true;
	            promptActive = false;
	        }
	    }

	    public static final void nextFrame() {
	        // idleFrames is 1 on a frame with a key press, and it grows by one on each frame
	        // without one.
	        if (keyState != 0) {
	            idleFrames = 0;
	        }
	        idleFrames++;
	        // lastHeldKeys still holds the previous frame's keys here. holdFrames becomes -1 when
	        // the held set changes and counts up each frame it stays the same, starting from 0.
	        if (lastHeldKeys != heldKeys) {
	            holdFrames = -1;
	        }
	        if (lastHeldKeys != 0) {
	            holdFrames++;
	        }
	        lastHeldKeys = heldKeys;
	        keyBlockMask = 0;
	        keyState = 0;
	    }

	    public static final void closeSlot(int slot) {
	        silentEvent = false;
	        flagTriggered = false;
	        // -2 marks a closed slot; activateSlot sets 0.
	        scriptStates[slot] = -2;
	        fadeAlpha = 0;
	        refreshState();
	    }

	    public static final int findSlotIndex(int id) {
	        for (int i = 0; i < scriptIds.length; i++) {
	            if (scriptIds[i] == id) {
	                return i;
	            }
	        }
	        return -1;
	    }

	    public static final boolean hasKeyPressed() {
	        return keyState != 0;
	    }

	    static final int mapKeyCode(int keyCode) {
	        // The table starts at key code 100. Codes below that, or past its end, throw.
	        return columnCounts[keyCode - 100];
	    }

	    public static final void flushKeys() {
	        keyBlockMask = 0;
	        keyState = 0;
	        lastHeldKeys = 0;
	        heldKeys = 0;
	    }

	    public static final void updateParticles() {
	        if (isOverlayState() || isParticleState()) {
	            // Set up once until particlesReady is cleared. Levels 2 and 3 use 4 sprite
	            // particles; levels 5 to 7 use 20 lines. The particle arrays must hold at least 20
	            // entries.
	            if (!particlesReady) {
	                if (isParticleState()) {
	                    particleCount = 4;
	                } else {
	                    particleCount = 20;
	                }
	                for (int i = 0; i < particleCount; i++) {
	                    if (isParticleState()) {
	                        if (particleActors[i] == null) {
	                            particleActors[i] = new Actor();
	                            particleActors[i].actorType = 10234;
	                        }
	                        particleActors[i].sprite = sprites[23];
	                        particleActors[i].setAction(i & 1);
	                        // A percentage is scaled to the 240x320 screen, so 50 gives x 120 and
	                        // y 160.
	                        particleX[i] = randomInt(0, 100) * 240 / 100;
	                        particleY[i] = randomInt(0, 100) * 320 / 100;
	                        particleType[i] = (byte) randomInt(3, 10);
	                        particleLife[i] = (byte) randomInt(-4, 4);
	                    } else {
	                        particleX[i] = i * 8;
	                        particleY[i] = randomInt(0, 100) * 320 / 100;
	                        particleType[i] = (byte) (randomInt(0, 8) + 10);
	                        particleLife[i] = (byte) (randomInt(0, 6) + 7);
	                    }
	                }
	                particlesReady = true;
	            }
	            graphics.setColor(-2368549);
	            for (int i = 0; i < particleCount; i++) {
	                particleY[i] += particleType[i];
	                if (isParticleState()) {
	                    particleX[i] -= particleLife[i];
	                } else {
	                    if (fallDirection > 0) {
	                        // Drift is used as a magnitude; the sign of fallDirection picks the
	                        // direction.
	                        particleX[i] += particleLife[i] < 0 ? -particleLife[i] : particleLife[i];
	                    } else {
	                        particleX[i] -= particleLife[i] < 0 ? -particleLife[i] : particleLife[i];
	                    }
	                }
	                boolean b = false;
	                // Wraps the position into the screen. b records the wrap, so sprite particles
	                // get a new speed, drift and action when they re-enter.
	                while (particleY[i] < 0) {
	                    particleY[i] += 320;
	                    b = true;
	                }
	                while (particleY[i] > 320) {
	                    particleY[i] -= 320;
	                    b = true;
	                }
	                while (particleX[i] > 240) {
	                    particleX[i] -= 240;
	                    b = true;
	                }
	                while (particleX[i] < 0) {
	                    particleX[i] += 240;
	                    b = true;
	                }
	                if (isParticleState()) {
	                    if (b) {
	                        particleType[i] = (byte) randomInt(3, 10);
	                        particleLife[i] = (byte) randomInt(-4, 4);
	                        particleActors[i].setAction(particleLife[i] & 0x00000001);
	                    }
	                    particleActors[i].drawAt(particleX[i], particleY[i], 0);
	                } else {
	                    if (fallDirection > 0) {
	                        graphics.drawLine(particleX[i], particleY[i], particleX[i] + 7, particleY[i] + 13);
	                    } else {
	                        graphics.drawLine(particleX[i], particleY[i], particleX[i] - 7, particleY[i] + 13);
	                    }
	                }
	            }
	        }
	    }

	    static final boolean isParticleState() {
	        return currentLevel == 2 || currentLevel == 3;
	    }

	    static final boolean isOverlayState() {
	        return (currentLevel == 5) || (currentLevel == 6) || (currentLevel == 7);
	    }

	    static final void markSceneReady() {
	        soundEnabled = true;
	    }

	    static final void updateFallingItems() {
	        if (soundEnabled) {
	            animating = true;
	            // fallDirection counts down toward zero by magnitude. At zero it is re-rolled to
	            // 300..500 frames with a random sign, and the sign gives the travel direction.
	            if (fallDirection > 0) {
	                fallDirection--;
	            } else {
	                if (fallDirection < 0) {
	                    fallDirection++;
	                }
	            }
	            while (fallDirection == 0) {
	                fallDirection = randomInt(300, 500);
	                if (nextRandom() < 0) {
	                    fallDirection = -fallDirection;
	                }
	            }
	            if (itemIds == null) {
	                itemIds = new int[10];
	                idList = new int[10];
	                itemFrame = new int[10];
	                for (int i = 0; i < 10; i++) {
	                    itemIds[i] = -1;
	                    idList[i] = -1;
	                    itemFrame[i] = 0;
	                }
	            }
	            // Spawns into a free slot on roughly one frame in 31.
	            if (animating && nextRandom() % 31 == 0) {
	                int i = randomInt(0, 9);
	                if (itemIds[i] == -1) {
	                    if (fallDirection > 0) {
	                        // New items start 240..479 pixels off the side opposite to travel, in
	                        // world coordinates (cameraX added). idList holds the screen y, in
	                        // 240..320. The value -1 marks a free slot.
	                        itemIds[i] = -(Math.abs(nextRandom() % 240) + 240);
	                    } else {
	                        itemIds[i] = Math.abs(nextRandom() % 240) + 240;
	                    }
	                    itemIds[i] += cameraX;
	                    idList[i] = randomInt(240, 320);
	                    itemFrame[i] = frameCounts[Math.abs(nextRandom() % frameCounts.length)];
	                }
	            }
	            for (int i = 0; i < 10; i++) {
	                if (idList[i] != -1) {
	                    if (animating) {
	                        if (fallDirection > 0) {
	                            itemIds[i] = itemIds[i] + 2;
	                        } else {
	                            itemIds[i] = itemIds[i] - 2;
	                        }
	                    }
	                    // Items are freed once more than 480 pixels past cameraX in the direction
	                    // of travel.
	                    if (fallDirection > 0 && itemIds[i] - cameraX > 480 || fallDirection < 0
	                            && itemIds[i] - cameraX < -480) {
	                        itemIds[i] = -1;
	                        idList[i] = -1;
	                    } else {
	                        sprites[24].drawCell(graphics, itemFrame[i], 0, itemIds[i] - cameraX,
	                                idList[i], 0);
	                    }
	                }
	            }
	        }
	    }

	    static final void initSoundPlayer() {
	        // soundPlayer is kept even when init throws.
	        soundPlayer = new SoundPlayer(instance);
	        try {
	            soundPlayer.init(25);
	        } catch (Exception ex) {
	        }
	    }

	    static final void stopSound() {
	        if (soundPlayer != null) {
	            try {
	                soundPlayer.stopAll();
	            } catch (Exception e) {
	            }
	        }
	    }

	    static final void resetSoundChannels() {
	        if (soundPlayer != null) {
	            soundPlayer.stopChannel(0);
	            soundPlayer.pauseChannel(1);
	        }
	    }

	    static final void updateSound() {
	        if (soundPlayer == null) {
	            return;
	        }
	        soundPlayer.startThread();
	        // The flag is cleared before the replay check, so each request is handled once.
	        if (fetchPending) {
	            fetchPending = false;
	            if (soundPlayer.shouldReplay(1)) {
	                int mediaID = soundPlayer.getCurrentSound(1);
	                stopChannel(1);
	                playMusic(mediaID);
	            }
	        }
	    }

	    static final byte byteAt(byte[] data, int index) {
	        return data[index];
	    }

	    /** Decodes an 8-bit symbol from the bit tree starting at the given probability slot. */
	    static final int decodeBitTree(int slot)
	        {
	            // Node starts at 1 so the leading 1 marks depth. After eight bits it lies in
	            // 256..511, and the caller gets it with that high bit still set.
	            int node = 1;
	            do
	            {
	                int shiftedNode = node << 1;
	                node = decodeBit(node + slot) | shiftedNode;
	            } while(node < 0x100);
	            return node;
	        }

	    /**
	     * Three tiers selected by two choice bits, each adding a base so the ranges follow one
	     * another: the first starts at 0, the second at 8, the third at 16. The first two tiers
	     * use a separate 8-slot group per value of length (length << 3).
	     */
	    static final int decodeDistance(int slot, int length)
	        {
	            if(decodeBit(slot + 0) == 0)
	                return decodeBitTree(slot + 2 + (length << 3), 3);
	            if(decodeBit(slot + 1) == 0)
	                return decodeBitTree(slot + 130 + (length << 3), 3) + 8;
	            else
	                return decodeBitTree(slot + 258, 8) + 16;
	        }

	    /** Walks horizontally from x0 towards x1 and stops at the first solid tile. */
	    static final int findFirstBlockX(int x0, int x1, int y) {
	        // Tile coordinates use 24-pixel tiles, and a tile value of 12 or more is solid. If the
	        // starting tile is already solid, x0 comes back unchanged. Otherwise the result is the
	        // last pixel of the last free tile. For example, going from 30 to 80 with tile 2
	        // solid, tile 1 is free, so 47 is returned.
	        final int blkX0 = x0 / 24;
	        final int blkX1 = x1 / 24;
	        final int blkY = y / 24;
	        final int blkWidth = Math.abs(blkX1 - blkX0) + 1;
	        final int blkStepDX = (blkX1 > blkX0 ? 1 : -1);

	        int blkX = blkX0;
	        for (int i = 0; i < blkWidth; ++i) {
	            if (getTile(blkX, blkY) >= 12) {
	                // Collide
	                return x0;
	            } else {
	                // No collide
	                x0 = (blkStepDX > 0 ? (blkX + 1) * 24 - 1 : blkX * 24 + 1);
	                blkX += blkStepDX;
	            }
	        }
	        return x1;
	    }

	    /**
	     * Returns one of 16 sectors counting counter-clockwise on screen, with y growing downward:
	     * 0 is straight right, 4 straight up and 12 straight down. A zero vector gives 4. tmax is
	     * the width of the diagonal band. For example, dx 10, dy -10 gives 2, while dx 12, dy -10 gives 1.
	     */
	    static final int directionBetween(final int x0, final int y0, final int x1, final int y1) {
	        final int dx = x1 - x0;
	        final int dy = y1 - y0;
	        final int absDx = Math.abs(dx);
	        final int absDy = Math.abs(dy);

	        // When the short side is at least a sixth of the long side, the band shrinks to a
	        // sixth of the short side.
	        int tmax = Math.min(absDx, absDy);
	        if (tmax != 0) {
	            final int tmin = tmax;
	            if (tmin * 6 >= Math.max(absDx, absDy)) {
	                tmax /= 6;
	            }
	        }

	        if (absDy <= tmax && dx != 0) {
	            if (dx > 0) {
	                return 0;
	            } else {
	                return 8;
	            }
	        } else if (dx < -tmax) {
	            if (absDx + tmax < absDy) {
	                if (dy > 0) {
	                    return 11;
	                } else {
	                    return 5;
	                }
	            } else if (absDx > absDy + tmax) {
	                if (dy > 0) {
	                    return 9;
	                } else {
	                    return 7;
	                }
	            } else {
	                if (dy > 0) {
	                    return 10;
	                } else {
	                    return 6;
	                }
	            }
	        } else if (dx > tmax) {
	            if (absDx + tmax < absDy) {
	                if (dy > 0) {
	                    return 13;
	                } else {
	                    return 3;
	                }
	            } else if (absDx > absDy + tmax) {
	                if (dy > 0) {
	                    return 15;
	                } else {
	                    return 1;
	                }
	            } else {
	                if (dy > 0) {
	                    return 14;
	                } else {
	                    return 2;
	                }
	            }
	        }

	        if (dy > 0) {
	            return 12;
	        } else {
	            return 4;
	        }
	    }

	    /**
	     * Little-endian. Returns offset + 4 so calls can be chained.
	     */
	    static final int writeInt(byte dst[], int offset, int i) {
	        int pos = offset;
	        dst[pos++] = (byte) ((i >>> 0) & 0xFF);
	        dst[pos++] = (byte) ((i >>> 8) & 0xFF);
	        dst[pos++] = (byte) ((i >>> 16) & 0xFF);
	        dst[pos++] = (byte) ((i >>> 24) & 0xFF);
	        return pos;
	    }

	    /** Expands '#' escapes: rank name, rank points, or an inline icon with line breaks. */
	    static final String formatText(String text) {
	        String result = "";
	        final char[] chars = text.toCharArray();
	        final int numChars = chars.length;
	        int i = 0;
	        int start = 0;
	        for (; i < numChars; ++i) {
	            // A '#' as the last character is kept as literal text. An unknown escape drops
	            // both characters.
	            if ('#' == chars[i] && i + 1 < numChars) {
	                result = result + text.substring(start, i);
	                i++;
	                switch (chars[i]) {
	                case '1':
	                    // '#1' becomes the text for the current rank, offset by 14 in the text
	                    // table.
	                    result += getText(getRankRow() + 14);
	                    break;
	                case '2':
	                case '3':
	                    result += rankPoints[0];
	                    break;
	                case 'A':
	                case 'B':
	                case 'C':
	                case 'D':
	                case 'E':
	                case 'F':
	                case 'G':
	                case 'H':
	                    {
	                        int icon = chars[i] - 'A';
	                        // Icons are drawn immediately as a side effect. The text gets blank
	                        // lines to leave space for them, and only one line when the escape
	                        // opens the string.
	                        result += ((1 == i) ? "\n" : "\n\n\n\n");
	                        drawSprite(25, GameConstants.order[icon], GameConstants.offsetsA[icon], GameConstants.offsetsB[icon], 0, 0,
	                                0);
	                        break;
	                    }
	                default:
	                    break;
	                }
	                start = i + 1;
	            }
	        }
	        return result + text.substring(start, i);
	    }

	    static final void releaseResources() {
	        // After this call, methods that use these fields throw until they are set up again.
	        scripts = null;
	        scriptIds = null;
	        scriptStates = null;
	        scriptStarts = null;
	        bufferBytes = null;
	        scriptUsesPlayer = null;
	        scriptWaits = null;
	        random = null;
	        graphics = null;
	        instance = null;
	        itemIds = null;
	        idList = null;
	        itemFrame = null;
	        actorDefinitions = null;
	        tileData = null;
	        collisionData = null;
	        mapCells = null;
	        if (textTable != null) {
	            for (int i = 0; i < textTable.length; ++i) {
	                textTable[i] = null;
	            }
	            textTable = null;
	        }
	        sineTable = null;
	        resourceStream = null;
	        chunkOffsets = null;
	        particleX = null;
	        particleY = null;
	        particleType = null;
	        particleLife = null;
	        particleActors = null;
	        soundPlayer = null;
	        dialogSprite = null;
	        compressedInput = null;
	        decodeBuffer = null;
	        probabilities = null;
	        cameraTarget = null;
	        heldActor = null;
	        alertText = null;
	        loadingSprite = null;
	        battle = null;
	        titleText = null;
	        backgroundImage = null;
	        backgroundImage2 = null;
	    }

	    static final void drawMessage(int id, boolean scrollable) {
	        final int X = 0;
	        final int Y = 0;
	        final int W = 0;
	        final int H = 0;
	        final Graphics g = graphics;
	        final int[] originalClip = { X, Y, W, H };
	        final int[] clip = { X, Y, W, H };
	        fillRectAlpha(graphics, 0, 240, 240, 80, -1073725344);
	        g.setColor(7829367);
	        g.drawRect(-1, 240, 242, 0);
	        drawSprite(19, 8, 199, 320, 0, 0, 0);
	        font.setPalette(0);
	        String text = null;
	        switch (id) {
	        case 36:
	        case 35:
	        case 34:
	        case 33:
	        case 32:
	        case 37:
	            text = formatText(getText(id));
	            break;
	        case 136:
	            // For slot 136, an empty slot keeps id 136 and a partly filled slot uses 137. A
	            // full slot uses 138 + (slot - 1), run through formatText.
	            final int slot = getMenuCursor();
	            if (isSlotEmpty(slot)) {
	                id = 136;
	            } else if (hasProgressHighBit(slot)) {
	                id = 138 + (slot - 1);
	                text = formatText(getText(id));
	            } else {
	                id = 137;
	            }
	            break;
	        }
	        int textHeight = 0;
	        if (id >= 0) {
	            if (null == text) {
	                text = getText(id);
	            }
	            // The clip is saved before narrowing it to the text box and restored afterwards.
	            saveClip(graphics, originalClip);
	            setClipRect(10, 250, 138, font.linesIn(58) * font.lineHeight());
	            textHeight = font.drawString(graphics, text, 10, 250 - font.lineHeight()
	                    * (textScroll), 20, 138);
	            clipTo(graphics, originalClip);
	        }
	        if (scrollable) {
	            if (isKeyHeld(65568)) {
	                // Advances one page of linesIn(58) lines and clears those key bits, so one
	                // press moves one page. Past the last page it goes back to the top.
	                if ((textScroll) + font.linesIn(58) < textHeight) {
	                    (textScroll) += font.linesIn(58);
	                    keyState = (keyState & ~0x00010020);
	                } else {
	                    textScroll = 0;
	                }
	            }
	            if (isKeyHeld(131072)) {
	                textScroll = 0;
	            }
	            drawSprite(20, 5, 148, 305, 0, 0, 0);
	        }
	    }

	    /** Inserts the sprite into the draw list, kept ordered by depth. */
	    static final void insertSortedSprite(Actor sprite) {
	        // The new sprite goes in front of the first entry with equal or greater depth, so
	        // among equal depths the newest is drawn first. drawList needs room for drawCount + 1
	        // entries.
	        int i;
	        for (i = 0; i < drawCount; ++i) {
	            if (drawList[i].depth >= sprite.depth) {
	                break;
	            }
	        }
	        for (int k = drawCount; k > i; --k) {
	            drawList[k] = drawList[k - 1];
	        }
	        drawList[i] = sprite;
	        drawCount++;
	    }

	    /** Reads a 16-byte sprite record from the map buffer. */
	    public static final void loadSpriteRecord(Actor sprite, int index) {
	        // Record layout is 16 bytes: four little-endian shorts at offsets 0, 2, 4 and 6, then
	        // ints at 8 and 12.
	        sprite.posX = readShortLE(savedActors, index * 16);
	        sprite.posY = readShortLE(savedActors, index * 16 + 2);
	        sprite.keyValue = readShortLE(savedActors, index * 16 + 4);
	        sprite.aimLevel = readShortLE(savedActors, index * 16 + 6);
	        sprite.state = readInt(savedActors, index * 16 + 8);
	        sprite.flags = readInt(savedActors, index * 16 + 12);
	    }

	    static final void clipTo(Graphics g, int[] buffer) {
	        setClip(g, buffer[0], buffer[1], buffer[2], buffer[3]);
	    }

	    static final void drawSprites(boolean clipped) {
	        setClipRect(0, 0, 240, 320);
	        for (int i = 0; i < drawCount; ++i) {
	            final Actor sprite = drawList[i];
	            // The two passes split at depth 10: true draws depth 10 and below, false draws
	            // above 10.
	            if (clipped ? !(sprite.depth > 10) : (sprite.depth > 10)) {
	                // The back attachment is advanced before its owner. Front and extra
	                // attachments are advanced after it, and only when test() passes and bit 0x80
	                // is clear.
	                if (null != sprite.attached) {
	                    sprite.attached.nextFrame();
	                }
	                sprite.nextFrame();
	                if ((null != sprite.overlay) && (sprite.overlay.isActive()) && (0 == (sprite.overlay.flags & 0x00000080))) {
	                    sprite.overlay.nextFrame();
	                }
	                if ((null != sprite.trail) && (sprite.trail.isActive()) && (0 == (sprite.trail.flags & 0x00000080))) {
	                    sprite.trail.nextFrame();
	                }
	                paintSprite(sprite);
	            }
	        }
	    }

	    static final void clearBytes(byte dst[]) {
	        fillBytes(dst, (byte) 0);
	    }

	    static final void writeBytesAt(byte[] src, byte[] dst, int offset) {
	        for (int i = 0; i < src.length; ++i) {
	            writeByte(dst, i * 1 + offset, src[i]);
	        }
	    }

	    /** Loads every sprite sheet in the list that is not loaded yet. */
	    static final void loadSprites(int[] groups) {
	        // Exceptions are swallowed. Sheets after a failing one stay null, and sheets already
	        // loaded are skipped.
	        try {
	            final int len = groups.length;
	            selectGroup(1);
	            for (int i = 0; i < len; ++i) {
	                if (null == sprites[groups[i]]) {
	                    sprites[groups[i]] = loadSprite(groups[i]);
	                }
	            }
	            resetStream();
	        } catch (Exception e) {
	        }
	    }

	    static final void writeInts(int[] src, byte[] dst, int offset) {
	        for (int i = 0; i < src.length; ++i) {
	            writeInt(dst, i * 4 + offset, src[i]);
	        }
	    }

	    static final void updateInput() {
	        // Waits until the front attachment shows a different record and has finished, then
	        // returns the player to its normal action.
	        if (awaitedType != -1 && player.overlay != null && player.overlay.posX != awaitedType
	                && player.overlay.isLastFrame()) {
	            awaitedType = -1;
	            player.resetState();
	        }
	        if (promptActive) {
	            // A negative promptMode means the timer is not decremented, so the prompt waits
	            // for the keys. Wrong keys are ignored in that mode.
	            if (promptMode >= 0) {
	                promptTimer--;
	            }
	            if (promptTimer > 0) {
	                if (hasKeyPressed()) {
	                    if (promptMode < 0) {
	                        // Success needs every prompt key held and no other key except 0x40000.
	                        if (isKeyHeld(promptKeys) && !isKeyHeld(~(promptKeys | 0x00040000))) {
	                            finishAttack(true);
	                        }
	                    } else {
	                        if (isKeyHeld(promptKeys) && !isKeyHeld(~(promptKeys | 0x00040000))) {
	                            finishAttack(true);
	                        } else if (isKeyHeld(~(promptKeys | 0x00040000))) {
	                            finishAttack(false);
	                        }
	                    }
	                }
	            } else {
	                finishAttack(false);
	            }
	        }
	    }

	    static final int readInputByte() {
	        // Past the end this returns 0xFF instead of throwing, so the decoder keeps running on
	        // padding.
	        if (outputPosition == inputPosition) {
	            return 0xFF;
	        }
	        return compressedInput[outputPosition++] & 0xFF;
	    }

	    /** Range decoder: reads the given number of bits with fixed probability. */
	    static final int decodeRange(int count) {
	        // Works on locals and writes them back at the end. Long is used so values up to 32
	        // bits stay unsigned. Each bit halves range; when range drops below 2^24, a new byte
	        // is shifted in. For example, 0x1000000 halves to 0x800000 and then becomes
	        // 0x80000000.
	        long range = rangeSize;
	        long code = rangeCode;
	        int result = 0;
	        for (; count > 0; count--) {
	            range >>= 1;
	            result <<= 1;
	            if (code >= range) {
	                code -= range;
	                result |= 1;
	            }
	            if (range < 0x1000000) {
	                range <<= 8;
	                code = (code << 8) | readInputByte();
	            }
	        }
	        rangeSize = range;
	        rangeCode = code;
	        return result;
	    }

	    /** Decodes a bit tree with the bits taken in reverse order. */
	    static final int decodeTree(int slot, int count) {
	        // Bit i lands at position i of the result, while node walks the tree as usual. For
	        // example, with count 2 and bits 1 then 0, node goes 1, 3, 6 and the result is 1.
	        int node = 1;
	        int result = 0;
	        for (int i = 0; i < count; ++i) {
	            final int bit = decodeBit(slot + node);
	            node = (node << 1) + bit;
	            result = result | (bit << i);
	        }
	        return result;
	    }

	    /** Walks vertically from y0 towards y1 and stops at the first solid tile. */
	    static final int findFirstBlockY(int y0, int y1, int x) {
	        // Same rules as findFirstBlockX on the y axis. Going downward, the result is (blkY +
	        // 1) * 24 - 1 of the last free tile; going upward, it is blkY * 24 + 1.
	        final int blkY0 = y0 / 24;
	        final int blkY1 = y1 / 24;
	        final int blkX = x / 24;
	        final int blkHeight = Math.abs(blkY1 - blkY0) + 1;
	        final int blkStepDY = (blkY1 > blkY0 ? 1 : -1);

	        int blkY = blkY0;
	        for (int i = 0; i < blkHeight; ++i) {
	            if (getTile(blkX, blkY) >= 12) {
	                // Collide
	                return y0;
	            } else {
	                // No collide
	                y0 = (blkStepDY > 0 ? (blkY + 1) * 24 - 1 : blkY * 24 + 1);
	                blkY += blkStepDY;
	            }
	        }
	        return y1;
	    }

	    static final short readShortLE(byte[] in, int offset) {
	        // The cast sign-extends, so bytes FF FF give -1.
	        int b1 = in[offset];
	        b1 &= 0xFF;
	        final int b2 = in[offset + 1];
	        return (short) (b1 | (b2 & 0xFF) << 8);
	    }

	    static final void setTransparencyMode(int mode, int period, int time, int step) {
	        switch (step) {
	        case 2:
	            switch (mode) {
	            case 0:
	                fadeAlpha = 0xa0;
	                break;
	            case 1:
	                fadeAlpha = 0x00;
	                break;
	            case 2:
	                fadeAlpha = 0x00;
	                break;
	            case 3:
	                startShake(16);
	                break;
	            }
	            break;
	        case 1:
	        default:
	            break;
	        }
	    }

	    public static final void startSlot(int slot, boolean silent) {
	        silentEvent = silent;
	        if (silentEvent) {
	        }
	        fadeAlpha = 0;
	        activateSlot(slot);
	    }

	    static final void resetSpriteState(Actor sprite) {
	        sprite.animTimer = 0;
	        sprite.state = 2;
	        switch (sprite.actorType) {
	        case 11:
	            if (6 == sprite.phase) {
	                sprite.resetState();
	            } else {
	                sprite.setAction(21);
	            }
	            break;
	        case 23:
	            sprite.setAction(79);
	            break;
	        default:
	            break;
	        }
	    }

	    static final void placeSprite(Actor sprite, int type) {
	        // Focus is dropped before the sprite is moved. Types other than 0 to 2 are placed at
	        // 0, 0.
	        if (Actor.focusActor == sprite) {
	            Actor.focusActor = null;
	        }
	        sprite.state = 2;
	        int x = 0;
	        int y = 0;
	        switch (type) {
	        case 0:
	            x = randomInt(weaponStats[0][4], weaponStats[0][5]);
	            y = randomInt(weaponStats[0][2], weaponStats[0][3]);
	            break;
	        case 1:
	            x = randomInt(shieldStats[0][4], shieldStats[0][5]);
	            y = randomInt(shieldStats[0][2], shieldStats[0][3]);
	            break;
	        case 2:
	            x = randomInt(armorStats[0][4], armorStats[0][5]);
	            y = randomInt(armorStats[0][2], armorStats[0][3]);
	            break;
	        }
	        sprite.setPosition(x, y);
	    }

	    static final void openUrl(String url) {
	        if (!hasText(url)) {
	            return;
	        }
	        try {
	            KoDHX031211_182301960.instance.platformRequest(url);
	            Thread.sleep(500);
	        } catch (Exception ex) {
	        }
	    }
    static int[] stageValues;
    static int menuScroll;
    static byte[] stageData;
    static int menuTop;
    static boolean musicOnReturn;
    static int stageProgress;
    static int defeatedCount;
    public static int enemyGauge;
    static int savedScore;
    static int[] itemList;
    static boolean soundOn;
    public static boolean cameraOffsetEnabled;
    public static boolean cameraOffsetEased;
    static int shakeAmount;
    static boolean shakeUpward;
    static SpriteAtlas menuFont;
    static SpriteAtlas splashAtlas;
    static Image splashImage;
    public static int definitionCount;
    public static boolean stageEnded;
    static String menuTitle;
    public static boolean running;
    static boolean ready;
    static int bossHealth;
    static int bossMaxHealth;
    static int ticks;
    static int[] highScores;
    static byte[] settings;
    static int[] pointX;
    static int[] pointY;

    /**
     * A pending soft-key press is handled instead of drawing, so one call either draws or runs a
     * command, never both.
     */
    static final void renderHud(boolean drawKeys) {
        boolean fromLeft;
        // The right key is acted on only while a right value is pending, where -1 means none.
        if (isKeyHeld(131072) && -1 != rightSoftKey) {
            fromLeft = false;
            flushKeys();
        } else {
            if (!isKeyHeld(327712) || -1 == leftSoftKey) {
                int cursor;
                int showKeys;
                boolean showFrame;
                int rightKey;
                choose: {
                    if (currentMenu == 0) {
                        switch (menuParam) {
                            case 108:
                            case 109:
                            case 110:
                            case 113:
                                rightKey = 1;
                                drawScene();
                                break;
                            case 143:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 240, 320);
                                rightKey = -1;
                                break;
                            case 148:
                                drawBanner(1, -1);
                                rightKey = 1;
                                break;
                            default:
                                rightKey = 1;
                                break;
                        }
                        // Message box: black band 117 pixels high from y 90, with the title
                        // centred at (120, 120) and wrapped to 220 pixels.
                        graphics.setColor(0);
                        graphics.fillRect(0, 90, 240, 117);
                        graphics.setColor(33023);
                        graphics.drawRect(-1, 90, 241, 60);
                        font.setPalette(0);
                        font.drawString(graphics, menuTitle, 120, 120, 3, 220);
                        cursor = -1;
                        showKeys = 1;
                        showFrame = true;
                    } else {
                        switch (currentMenu) {
                            case 1:
                                drawCurtain(105);
                                cursor = -1;
                                showKeys = 1;
                                showFrame = true;
                                rightKey = -1;
                                break choose;
                            case 2:
                            case 5:
                            case 6:
                                showKeys = 1;
                                showFrame = true;
                                rightKey = 1;
                                cursor = -1;
                                break choose;
                            case 3:
                            case 7:
                                drawScene();
                                sprites[20].drawCellFlipped(graphics, 4, 0, 118, 100, 0, 0, 0);
                                if (3 == currentMenu) {
                                    showKeys = 1;
                                    showFrame = true;
                                    rightKey = 1;
                                    cursor = -1;
                                    break choose;
                                }
                                break;
                            case 8:
                                drawScene();
                                cursor = -1;
                                showKeys = 1;
                                showFrame = true;
                                rightKey = -1;
                                break choose;
                            case 9:
                                // Highlights the last option, draws no frame and leaves the
                                // pending soft keys as they were.
                                cursor = menuCount - 1;
                                rightKey = -1;
                                showFrame = false;
                                showKeys = 0;
                                break choose;
                            case 10:
                                cursor = -1;
                                showKeys = 1;
                                showFrame = true;
                                rightKey = -1;
                                break choose;
                            default:
                                break;
                        }
                        cursor = -1;
                        showKeys = 1;
                        showFrame = true;
                        rightKey = -1;
                    }
                }
                handleMenuInput();
                if (drawKeys) {
                    drawItemList(graphics, true, showFrame, 0, cursor);
                }
                // The left key is always set to 0 here, and the right key is set to the value
                // chosen above.
                if (1 == showKeys) {
                    setPendingKey(0, rightKey);
                }
                return;
            }
            fromLeft = true;
            flushKeys();
        }
        // With currentMenu at 0 the command value is menuParam; otherwise it is the current menu
        // value.
        boolean isMessage = currentMenu == 0;
        handleCommand(isMessage, isMessage ? menuParam : getSelectedMenuItem(), fromLeft);
    }

    // Each script holds an id and a list of pages; each page is stored with its body offset appended.
    public static final void parseScripts(byte[] data) {
        // The script count is one signed byte, so the range is 0 to 127.
        short count = data[0];
        scripts = new byte[count][][];
        scriptIds = new short[count];
        scriptStarts = new int[count][];
        scriptUsesPlayer = new boolean[count];
        scriptWaits = new boolean[count];
        int pos = 1;
        for (int script = 0; script < count; script++) {
            scriptUsesPlayer[script] = false;
            scriptWaits[script] = false;
            scriptIds[script] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
            pos += 2;
            byte pageCount = data[pos];
            scripts[script] = new byte[pageCount][];
            scriptStarts[script] = new int[pageCount];
            // Skips the page-count byte and two more bytes that this parser does not use.
            pos = pos + 1 + 2;
            int page = 0;
            while (page < pageCount) {
                byte trigger = data[pos];
                // The page body begins after the trigger byte and one further byte; triggers 2 and
                // 3 add a 16-bit operand before the line count.
                int body = pos + 1 + 1;
                switch (trigger) {
                    case 2:
                        // The 16-bit little-endian operand is an actor id, and the script is
                        // flagged only when it resolves to player, so actors should be spawned
                        // before scripts are parsed.
                        if (findItem((data[body] & 0xff) + ((data[body + 1] & 0xff) << 8)) == player) {
                            scriptUsesPlayer[script] = true;
                        }
                        body += 2;
                        break;
                    case 3:
                        body += 2;
                        break;
                    default:
                        break;
                }
                short lineCount = (short) ((data[body] & 0xff) + ((data[body + 1] & 0xff) << 8));
                body += 2;
                int cursor = body;
                for (int line = 0; line < lineCount; line++) {
                    // Each line starts with two bytes not read here, then a one-byte command
                    // count.
                    cursor += 2;
                    byte commandCount = data[cursor];
                    cursor++;
                    for (int command = 0; command < commandCount; command++) {
                        int next = cursor + 1;
                        byte opcode = data[cursor];
                        if (opcode >= 100) {
                            // Opcodes of 100 and up get their operand length from commandLength,
                            // so cursor lands on the next opcode.
                            cursor = commandLength(opcode) + next;
                        } else {
                            // skip the operands of each opcode
                            switch (opcode) {
                                // Opcodes 11, 12, 21, 31 and 41 leave the switch and take the four
                                // operand bytes below; 11 and 12 also mark the script as one that
                                // waits.
                                case 11:
                                case 12:
                                    scriptWaits[script] = true;
                                    break;
                                case 21:
                                case 31:
                                case 41:
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    cursor = next + 1;
                                    continue;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    cursor = next + 4;
                                    continue;
                                case 34:
                                case 35:
                                case 36:
                                    // Operand bytes after the opcode are 34 → 4, 35 → 6 and 36 →
                                    // 8; (opcode - 34) % 3 + 1 gives 1, 2 or 3 pairs, plus two
                                    // bytes.
                                    cursor = ((opcode - 34) % 3 + 1 << 1) + 2 + next;
                                    continue;
                                case 37:
                                case 38:
                                case 39:
                                    // Operand bytes are 37 → 2, 38 → 4 and 39 → 6, because (opcode
                                    // - 34) % 3 wraps 37 back to 0.
                                    cursor = ((opcode - 34) % 3 + 1 << 1) + next;
                                    continue;
                                default:
                                    // Unlisted opcodes under 100 have no operands. A length here
                                    // that disagrees with the data shifts every later command,
                                    // line and page.
                                    cursor = next;
                                    continue;
                            }
                            cursor = next + 2 + 2;
                        }
                    }
                }
                // The stored page spans from the trigger byte to the end of the last command. The
                // body offset is kept in two bytes, so it must stay below 65536.
                int length = cursor - pos;
                scripts[script][page] = new byte[length + 2];
                scriptStarts[script][page] = body - pos;
                System.arraycopy(data, pos, scripts[script][page], 0, length);
                scripts[script][page][length] = (byte) (scriptStarts[script][page] & 0xff);
                scripts[script][page][length + 1] = (byte) (scriptStarts[script][page] >> 8 & 0xff);
                page++;
                // Pages are packed back to back: the next page starts exactly where this page's
                // commands ended.
                pos = cursor;
            }
        }
        // States are allocated only after every page is parsed, and resetScriptState then sets their
        // starting values.
        scriptStates = new short[count];
        resetScriptState();
    }

    static final void releaseSprites(int[] ids) {
        int length = ids.length;
        for (int index = 0; index < length; index++) {
            sprites[ids[index]] = null;
        }
    }

    // Half of the distance, limited to +/- limit.
    static final int halfClamped(int delta, int limit) {
        // Division truncates toward zero. A delta of 100 with limit 28 gives 28, a delta of -5
        // gives -2, and a delta of 1 or -1 gives 0.
        int step = delta / 2;
        if (step > limit) {
            step = limit;
        } else if (step < -limit) {
            step = -limit;
        }
        return step;
    }

    // Little-endian 32-bit value.
    static final int readInt(byte[] data, int offset) {
        // For the bytes 01 02 03 04 starting at offset, the result is 0x04030201.
        int second = offset + 1;
        int low = data[offset] & 0xff;
        int third = second + 1;
        return (data[second] & 0xff) << 8 | low | (data[third] & 0xff) << 16 | (data[third + 1] & 0xff) << 24;
    }

    public static final void changeScreen(int screen) {
        // A nested call made while the frame is drawn sees the guard at 1 and skips the extra
        // draw. The guard is cleared either way.
        if (1 != state) {
            state = 1;
            renderFrame(graphics);
        }
        state = 0;
        setPendingKey(-1, -1);
        stageEnded = false;
        // Cleanup for the screen being left runs first and reads currentScreen before it is
        // replaced at the end.
        switch (currentScreen) {
            case 10:
                releaseTitleImages();
                break;
            case 11:
                if (5 == screen && 3 == currentMenu) {
                    resetSoundChannels();
                }
                break;
            default:
                break;
        }
        screenSwitch: switch (screen) {
            case 5:
                if (1 == currentMenu) {
                    releaseGroup(0);
                    releaseGroup(1);
                    switch (currentScreen) {
                        case 7:
                            break screenSwitch;
                        case 8:
                            // previousScreen is still the screen before the current one here,
                            // because it is updated only after this switch.
                            if (5 == previousScreen) {
                                break screenSwitch;
                            }
                            break;
                        default:
                            break;
                    }
                    if (!isSoundPlaying(0)) {
                        stopChannel(1);
                        playMusic(0);
                    }
                    break;
                }
                if (3 == currentMenu && 11 == currentScreen) {
                    resetSoundChannels();
                }
                break;
            case 10:
                {
                    splashAtlas = null;
                    splashImage = null;
                    resetGame();
                    clearLevelActors();
                    // cycleIndex runs 0 to 20 and wraps, so 20 becomes 0. It is saved as a short
                    // at byte offset 53.
                    hintIndex = (hintIndex + 1) % 21;
                    writeShort(progressData, 53, (short) hintIndex);
                    resetControlState();
                    break;
                }
            case 11:
                enemyGauge = 0;
                if (currentScreen == 10) {
                    updateFrame();
                    playStageMusic();
                    Actor.sharedData = null;
                }
                if (5 == currentScreen && 3 == currentMenu) {
                    // stageEnded was cleared above, so it only turns true when the stage was
                    // cleared.
                    if (Actor.stageCleared) {
                        stageEnded = Actor.stageCleared;
                    }
                    applyResult();
                }
                break;
            case 13:
            case 14:
                stageEnded = true;
                if (11 == currentScreen) {
                    stopChannel(1);
                    playMusic(6);
                }
                break;
            case 16:
                if (11 == currentScreen) {
                    stopChannel(1);
                    playMusic(5);
                }
                break;
            default:
                break;
        }
        // previousScreen becomes the screen just left, and the tick counter restarts for the new
        // screen.
        frameCounter = 0;
        previousScreen = currentScreen;
        currentScreen = screen;
        flushKeys();
    }

    static final void setPoint(int index, int x, int y) {
        pointX[index] = x;
        pointY[index] = y;
    }

    static final void drawHealthBar(Actor actor) {
        if (actor.category == 0 && actor.linkedActor != null && actor.linkedActor.category == 14 && bossHealth > 0 && bossMaxHealth > 0) {
            Actor.drawBar(graphics, bossHealth, bossMaxHealth, 120, 294, 160, 16, 16777215, 55296);
        } else if (actor.category == 0 && actor.actorType == 176 && !isCameraUnbound() || actor.category == 23 && actor.actorType == 81 && actor.linkedActor != null) {
            Actor.drawBar(graphics, actor.gaugeValue, actor.gaugeMax, actor.posX - cameraX, actor.posY - cameraY - 57, 50, 9, 15658734, 16711680);
        } else if ((actor.category == 11 && actor.phase == 1 || actor.category == 23 && !actor.isHidden()) && actor.actorType != 24 && actor.actorType != 21 && actor.actorType != 0) {
            int[] hitbox = actor.hitbox;
            if (actor.hp > 0 && actor.actorType <= 130) {
                int barX;
                switch (actor.actorType) {
                    case 125:
                    case 130:
                        // Types 125 and 130 centre the bar on their hitbox instead of their
                        // position.
                        barX = actor.hitbox[0] + actor.hitbox[2] >> 1;
                        break;
                    default:
                        barX = actor.posX;
                        break;
                }
                int maxHp = actor.getMaxHp();
                // green above half health, otherwise blinking red and white
                int color = actor.hp > maxHp >> 1 ? 43520 : frameCounter % 2 == 0 ? 16711680 : 16777215;
                Actor.drawBar(graphics, actor.hp, maxHp, barX - cameraX, hitbox[1] - cameraY - 10, 40, 5, 15658734, color);
            }
        }
    }

    static final void openMenu(boolean restartMusic) {
        // Stored before the screen change so the new screen can read it; the music restarts after
        // the switch.
        musicOnReturn = restartMusic;
        changeScreen(4);
        if (musicOnReturn) {
            stopChannel(1);
            playMusic(0);
        }
    }

    static final boolean hasText(String text) {
        return text == null ? false : text.trim().length() != 0;
    }

    /**
     * -1 means the stage has no track, and playStageMusic then starts nothing.
     */
    public static final int stageTrack() {
        int track;
        switch (currentLevel) {
            case 0:
            case 1:
            case 4:
                track = 1;
                break;
            case 2:
            case 3:
                track = 2;
                break;
            case 5:
            case 6:
            case 7:
                track = 3;
                break;
            default:
                track = -1;
                break;
        }
        return track;
    }

    /**
     * Flag 2 snaps the camera to the player and clears the stage limits. Flag 4 keeps horizontal
     * panning while the target stands still. The steps run in this order: zone, forced position,
     * follow rules, zone clamp, pan speed, offset, movement, lock, shake, world clamp, stage
     * limits.
     */
    public static final void updateCamera(int flags) {
        if ((flags & 2) != 0) {
            player.resetState();
            cameraTarget = player;
            Actor.focusActor = null;
            heldActor = null;
            forcedY = 0;
            forcedX = 0;
        }
        if (!cameraFrozen) {
            boolean scrolling = isScrolling();
            int lockX;
            int lockY;
            if (heldActor != null && !heldActor.isInactive()) {
                switch (heldActor.zoneMode) {
                    case 0:
                        targetX = cameraTarget.posX - (heldActor.zoneBounds[2] - heldActor.posX);
                        targetY = cameraTarget.posY - (heldActor.zoneBounds[3] - heldActor.posY);
                        lockY = 1;
                        lockX = 1;
                        scrolling = true;
                        break;
                    case 2:
                        {
                            int offsetX = heldActor.zoneBounds[2] - heldActor.posX;
                            int offsetY = heldActor.zoneBounds[3] - heldActor.posY;
                            // In mode 2 each axis is handled alone: an offset of 1 holds that axis
                            // at the current target, a larger offset follows at that distance, and
                            // anything smaller leaves the axis free.
                            if (offsetX == 1) {
                                lockX = 1;
                            } else if (offsetX > 1) {
                                targetX = cameraTarget.posX - offsetX;
                                lockX = 1;
                            } else {
                                lockX = 0;
                            }
                            if (offsetY == 1) {
                                lockY = 1;
                                break;
                            }
                            if (offsetY > 1) {
                                targetY = cameraTarget.posY - offsetY;
                                lockY = 1;
                                break;
                            }
                            lockY = 0;
                            break;
                        }
                    case 4:
                        // Mode 4 pins the target where the camera already is and cancels forced
                        // moves, fast panning and the offset.
                        targetX = cameraX;
                        targetY = cameraY;
                        forcedX = 0;
                        forcedY = 0;
                        fastPan = false;
                        cameraOffsetEnabled = false;
                        lockY = 1;
                        lockX = 1;
                        scrolling = true;
                        break;
                    case 5:
                        targetX = heldActor.posX;
                        targetY = heldActor.posY;
                        lockY = 1;
                        lockX = 1;
                        scrolling = true;
                        break;
                    default:
                        lockX = 0;
                        lockY = 0;
                        break;
                }
            } else {
                lockX = 0;
                lockY = 0;
            }
            // Forced positions are used once and then reset, and 0 means "none", so a forced
            // coordinate of exactly 0 cannot be requested.
            if (forcedX != 0) {
                targetX = forcedX;
                forcedX = 0;
            } else if (lockX == 0) {
                if (Actor.focusActor != null && (3 != Actor.focusActor.category || 8 != Actor.focusActor.actorType)
                        && (Math.abs(Actor.focusActor.posX - cameraTarget.posX) < 180 || Actor.focusActor == Actor.bossActor && Math.abs(Actor.focusActor.posX - cameraTarget.posX) < 240)) {
                    // 120 is half the 240-pixel view width. With the focus at 400 and the target
                    // at 300, targetX is 230. The focus counts only within 180 pixels, or 240 for
                    // the boss.
                    targetX = (Actor.focusActor.posX + cameraTarget.posX) / 2 - 120;
                } else if (cameraTarget == player && (cameraTarget.actorType == 73 || cameraTarget.actorType == 173 || cameraTarget.actorType == 174)) {
                    targetX = cameraTarget.posX - 120;
                } else {
                    // Facing left puts the target 180 pixels from the left edge, facing right only
                    // 60, so 180 pixels of view lie ahead either way.
                    targetX = cameraTarget.facingLeft ? cameraTarget.posX - 180 : cameraTarget.posX - 60;
                }
            }
            if (forcedY != 0) {
                targetY = forcedY;
                forcedY = 0;
            } else if (lockY == 0) {
                // Target types that match neither branch below, and have no type-90 mount, keep
                // last frame's targetY, and only the 48-pixel margin moves it.
                if (Actor.lowCamera && Actor.mountActor == null || (flags & 2) != 0) {
                    targetY = cameraTarget.posY - 230;
                } else if (cameraTarget.actorType != 38 && cameraTarget.actorType != 39 && cameraTarget.actorType != 173 && cameraTarget.actorType != 174) {
                    if (Actor.mountActor != null && Actor.mountActor.category == 4 && Actor.mountActor.actorType == 90) {
                        targetY = cameraTarget.posY - 160;
                    }
                } else {
                    targetY = cameraTarget.posY - 80;
                }
                // keep the target's body at least 48 pixels inside the view
                if (cameraTarget.bodyBounds[1] < targetY + 48) {
                    targetY = cameraTarget.bodyBounds[1] - 48;
                } else if (cameraTarget.bodyBounds[3] > targetY + 320 - 48) {
                    targetY = cameraTarget.bodyBounds[3] + 48 - 320;
                }
            }
            // Mode 1 keeps the 240 by 320 view inside the zone rectangle. When one side is
            // clamped, the opposite side is not checked.
            if (heldActor != null && !heldActor.isInactive() && heldActor.zoneMode == 1) {
                int left = heldActor.zoneBounds[0];
                int top = heldActor.zoneBounds[1];
                int right = heldActor.zoneBounds[2];
                int bottom = heldActor.zoneBounds[3];
                if (targetX < left) {
                    targetX = left;
                } else if (targetX + 240 > right) {
                    targetX = right - 240;
                }
                if (targetY < top) {
                    targetY = top;
                } else if (targetY + 320 > bottom) {
                    targetY = bottom - 320;
                }
            }
            if (fastPan && lastAnchorX != cameraTarget.anchorX && (cameraTarget.anchorX < cameraX || cameraTarget.anchorX > cameraX + 240)) {
                fastPan = false;
            }
            // Pan speed is 28 while fast panning. It climbs by 1 per frame up to 28 while the
            // anchor moves, and drops back to 14 once it stops.
            if (fastPan) {
                panSpeed = 28;
            } else if (lastAnchorX != cameraTarget.anchorX) {
                if (panSpeed < 28) {
                    panSpeed++;
                }
            } else {
                panSpeed = 14;
            }
            // Stored after the comparison, so a change is detected on the next frame.
            lastAnchorX = cameraTarget.anchorX;
            // The eased offset only moves the target, so the camera glides there. The non-eased
            // form further down moves the camera itself.
            if (cameraOffsetEnabled && cameraOffsetEased) {
                targetX = cameraTarget.posX - 120 - cameraOffsetX;
                targetY = cameraTarget.posY - 160 - cameraOffsetY;
            }
            if ((flags & 2) != 0) {
                cameraX = targetX;
                cameraY = targetY;
                stepX = 0;
                stepY = 0;
                maxCameraY = 0;
                maxCameraX = 0;
                minCameraY = 0;
                minCameraX = 0;
            } else {
                // Without a moving target, flag 4, a focus, scrolling or fast panning, the camera
                // holds still horizontally instead of creeping. Vertical movement always eases, at
                // most 28 pixels per frame.
                if (cameraTarget.velocityX == 0 && (flags & 4) == 0 && Actor.focusActor == null && !scrolling && !fastPan) {
                    stepX = 0;
                } else {
                    stepX = halfClamped(targetX - cameraX, panSpeed);
                }
                stepY = halfClamped(targetY - cameraY, 28);
                cameraX += stepX;
                cameraY += stepY;
            }
        }
        // The lock runs after easing and overrides it, centring the target in the 240 by 320 view.
        if (Actor.cameraLocked && Actor.cameraLockActive) {
            cameraX = cameraTarget.posX - 120;
            cameraY = cameraTarget.posY - 160;
        }
        if (cameraOffsetEnabled && !cameraOffsetEased) {
            cameraX = cameraTarget.posX - 120 - cameraOffsetX;
            cameraY = cameraTarget.posY - 160 - cameraOffsetY;
        }
        if (shakeAmount > 0) {
            // alternate the shake direction every frame
            int shake = shakeAmount;
            // Odd counts shake up and even counts down, the other way round for a negative amount.
            // A shake of 3 adds -3, then +2, then -1 over three frames.
            if ((shakeAmount & 1) != 0) {
                shake = -shake;
            }
            if (shakeUpward) {
                cameraY = shake + cameraY;
            } else {
                cameraY = cameraY - shake;
            }
            shakeAmount--;
        }
        // The camera is kept inside the world so the view never shows past its edges.
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > worldWidth - 240) {
            cameraX = worldWidth - 240;
        }
        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > worldHeight - 320) {
            cameraY = worldHeight - 320;
        }
        // A stage limit of 0 means unset. The limits are applied after the world clamp, so they
        // win over it, and they are skipped while the camera is unbound.
        if (!isCameraUnbound()) {
            if (minCameraX > 0 && cameraX < minCameraX) {
                cameraX = minCameraX;
            } else if (maxCameraX > 0 && cameraX > maxCameraX - 240) {
                cameraX = maxCameraX - 240;
            }
            if (minCameraY > 0 && cameraY < minCameraY) {
                cameraY = minCameraY;
            } else if (maxCameraY > 0 && cameraY > maxCameraY - 320) {
                cameraY = maxCameraY - 320;
            }
        }
        // The view rectangle is stored as left, top, right, bottom.
        viewBounds[0] = cameraX;
        viewBounds[1] = cameraY;
        viewBounds[2] = cameraX + 240;
        viewBounds[3] = cameraY + 320;
    }

    static final void setPendingKey(int leftKey, int rightKey) {
        leftSoftKey = leftKey;
        rightSoftKey = rightKey;
    }

    public static final void setMapCell(int x, int y, int value) {
        // Out-of-range coordinates are ignored. Cells are stored row by row and the value is cut
        // to a byte.
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            mapCells[mapWidth * y + x] = (byte) value;
        }
    }

    public static final void recycleObject(Actor actor) {
        // -98 marks an actor with no saved-state slot; removeActor skips the flag update for it.
        actor.poolIndex = -98;
        // Freed slots are reused last-in first-out before the list grows. Once 600 entries are
        // used and no slot is free, the actor is not listed.
        if (effectCount > 0) {
            activeList[freeSlots[--effectCount]] = actor;
        } else if (activeCount < 600) {
            activeList[activeCount++] = actor;
        }
    }

    /**
     * The walk only counts records and creates one Actor per record. spawnActors must later read
     * the same data in the same order.
     */
    static final void createActors(boolean restoring) {
        short[] params = new short[20];
        definitionCount = 0;
        int next;
        for (int pos = 0; pos < actorDefinitions.length; pos = next) {
            byte[] data = actorDefinitions;
            next = pos + 1;
            byte count = data[pos];
            int index = 0;
            while (index < count) {
                byte[] source = actorDefinitions;
                int high = next + 1;
                params[index] = (short) ((source[next] & 0xff) + (actorDefinitions[high] << 8));
                index++;
                next = high + 1;
            }
            pendingActors[definitionCount++] = new Actor();
        }
    }

    static final int lookupParam(int row, int column) {
        int[][] table = {{0, priceTable[0][1], priceTable[1][1], 0, priceTable[2][1], 0, 0, priceTable[3][1]},
                {0, priceTable[0][2], priceTable[1][2], 0, priceTable[2][2], 0, 0, priceTable[3][2]}};
        // Only columns 0 and 1 are reachable. Column 0 is always 0, and column 1 gives
        // priceTable[0][row + 1]. The table still reads priceTable rows 0 to 3, so all four must
        // exist.
        return row >= 0 && row <= 1 && column >= 0 && column < 2 ? table[row][column] : 0;
    }

    // Replaces byte number index of a 24-bit value.
    static final int setByte(int value, int index, int b) {
        // setByte(0x123456, 1, 0xAB) gives 0x12AB56. The kept part is masked to bits 0 to 23, so
        // any higher bits of value are dropped.
        return ~(255 << index * 8) & 0xffffff & value | (b & 0xff) << index * 8;
    }

    public static final void playStageMusic() {
        int track = stageTrack();
        if (track >= 0) {
            playMusic(track);
        }
    }

    /**
     * The sign picks the direction and the magnitude is the number of frames. 0 gives no shake.
     */
    static final void startShake(int amount) {
        if (amount > 0) {
            shakeAmount = amount;
            shakeUpward = true;
        } else {
            shakeAmount = -amount;
            shakeUpward = false;
        }
    }

    public static final void removeActor(Actor actor) {
        if (actor != null) {
            for (int slot = 0; slot < activeCount; slot++) {
                if (activeList[slot] == actor) {
                    // Marks the actor's saved slot as removed, so restoring a saved state can skip
                    // it.
                    if (actor.poolIndex != -98) {
                        actorFlags[actor.poolIndex] = -99;
                    }
                    // Categories 11 and 23 count as defeated and reset the enemy gauge. A type-3
                    // player holding an actor is returned to action 0.
                    switch (activeList[slot].category) {
                        case 11:
                        case 23:
                            enemyGauge = 0;
                            if (player != null && 3 == player.actorType && player.grabbedActor != null) {
                                player.setAction(0);
                            }
                            defeatedCount++;
                            break;
                        default:
                            break;
                    }
                    activeList[slot].dispose();
                    activeList[slot] = null;
                    // The freed index goes to recycleObject for reuse.
                    freeSlots[effectCount++] = slot;
                    return;
                }
            }
            return;
        }
    }

    /**
     * Each record is a count byte followed by that many 16-bit values, at most 20. Every actor
     * that is not category 0 gets the next saved-state slot in record order, 16 bytes per slot, so
     * reordering records changes the save layout.
     */
    static final void spawnActors(boolean restoring) {
        short[] params = new short[20];
        Actor.resetAll();
        if (!restoring) {
            // A fresh start clears every flag; restoring keeps the saved ones.
            for (int slot = 0; slot < 600; slot++) {
                actorFlags[slot] = 0;
            }
        }
        int definition = 0;
        int saved = 0;
        int pos = 0;
        while (pos < actorDefinitions.length) {
            byte[] data = actorDefinitions;
            int next = pos + 1;
            byte count = data[pos];
            int index = 0;
            while (index < count) {
                byte[] source = actorDefinitions;
                int high = next + 1;
                // The high byte is not masked, so each parameter keeps its sign as a short.
                params[index] = (short) ((source[next] & 0xff) + (actorDefinitions[high] << 8));
                index++;
                next = high + 1;
            }
            Actor actor = pendingActors[definition];
            definition++;
            actor.readHeader(params);
            if (actor.category != 0) {
                int savedNext = saved + 1;
                actor.poolIndex = saved;
                if (!restoring) {
                    if (actor.isPersistent()) {
                        saveSprite(actor, savedNext - 1);
                        saved = savedNext;
                    } else {
                        saved = savedNext;
                    }
                } else {
                    // actors marked as removed in the saved state are not spawned again
                    if (savedActors[(savedNext - 1) * 16] == -99) {
                        saved = savedNext;
                        pos = next;
                        continue;
                    }
                    if (actor.isPersistent()) {
                        loadSpriteRecord(actor, savedNext - 1);
                    }
                    saved = savedNext;
                }
            }
            actor.applyParams(params);
            // Only the first category-0 actor becomes the player; later ones are not listed.
            if (actor.category == 0) {
                if (player == null) {
                    player = actor;
                    pos = next;
                    continue;
                }
                pos = next;
                continue;
            }
            recycleObject(actor);
            // Expects recycleObject to have appended the actor, which holds while no freed slots
            // are pending.
            activeList[activeCount - 1].poolIndex = saved - 1;
            pos = next;
        }
        // Definitions are used once; clearing them leaves the spawned actors to activeList and
        // player.
        for (int index = 0; index < definitionCount; index++) {
            pendingActors[index] = null;
        }
    }
	public static int nextScreenId;
	static boolean vibrationOn;
	static boolean autoSave;
	static int[] eventFlags;
	static int waveNumber;
	static byte[] tileAttributes;
	static int playTime;
	static int levelScore;
	static int savedLevelScore;
	static int levelCoins;
	static int savedLevelCoins;
	static byte slotProgress;
	static int bonusTotal;
	static int[] bonusValues;
	static int[] spawnTable;
	static int softKeyState;
	public static int pointerX;
	public static int pointerY;
	public static int pointerStartX;
	public static int pointerStartY;
	public static int pointerDeltaX;
	public static int pointerDeltaY;
	public static int scrollStartX;
	public static int scrollStartY;
	public static int scrollTargetX;
	public static int scrollTargetY;
	public static int scrollStepX;
	public static int scrollStepY;
	public static int pointerTime;
	public static int holdTime;
	public static boolean pointerDown;
	public static boolean dragging;
	static int visibleEntryCount;
	static int startX;
	static int startY;
	static int trailEndX;
	static int trailEndY;
	static int trailDuration;
	static int trailTime;
	public static int attackLevel;
	static int chargeLevel;
	static int chargeStep;
	static int chargeTime;
	static boolean attackHit;
	static boolean charging;
	static int reactionBase;
	static int[] spawnX;
	static int[] spawnY;
	static byte[] spawnTypes;
	static byte[] spawnStates;
	static Actor[] actorList;

	// 按类型从升级表或奖励表中取值，越界时返回 0
	static final int getTableEntry(int type, int row, int column) {
		// Types 0 to 2 read upgradeTable with the column mirrored (5 - column, 1 - column, 3 -
		// column). Type 3 reads bonusTable at row + 3. For example, type 0 with column 2 reads
		// column 3. Any out-of-range row, column or type yields 0.
		int[][][] tables = {upgradeTable, upgradeTable, upgradeTable, bonusTable};
		int[] rows = {row, row, row, type + row};
		int[] columns = {5 - column, 1 - column, 3 - column, column};
		int value;
		switch (type) {
			case 0:
			case 1:
			case 2:
			case 3:
				value = rows[type] >= 0 && rows[type] < tables[type].length && columns[type] >= 0 && columns[type] < tables[type][rows[type]].length
						? tables[type][rows[type]][columns[type]] : 0;
				break;
			default:
				value = 0;
				break;
		}
		return value;
	}

	// 按需加载标题背景图
	static final void loadTitleImage(int index) {
		// index must be 0 or 1. Loading happens only while that image is missing. A failed load is
		// ignored and leaves it null, so it is retried on the next call.
		if ((new Image[]{backgroundImage, backgroundImage2})[index] == null) {
			try {
				// The atlas is opened once and kept until releaseTitleImages.
				if (splashAtlas == null) {
					selectGroup(0);
					splashAtlas = loadSprite(2);
					resetStream();
				}
				splashAtlas.copyFrames(index, 0, -1, -1);
				switch (index) {
					case 0:
						backgroundImage = splashAtlas.frameImage(0);
						break;
					case 1:
						backgroundImage2 = splashAtlas.frameImage(1);
						break;
					default:
						break;
				}
			} catch (Exception e) {}
		}
	}

	// 绘制投射物的飞行轨迹：头部帧加上带抖动的尾迹帧
	static final void drawTrail(int offsetX, int offsetY) {
		int[] bounds = new int[4];
		if (!isFrozen()) {
			trailTime++;
			SpriteAtlas sprite = getSprite(12);
			if (sprite != null) {
				int time = trailTime;
				int fromX = startX;
				int fromY = startY;
				// The head moves linearly from start to target, e.g. start 0, target 100, duration
				// 10, time 3 gives 30. trailDuration must be nonzero.
				int headX = startX + (trailEndX - startX) * time / trailDuration;
				int headY = startY + time * (trailEndY - startY) / trailDuration;
				// Directions above 8 are mirrored, e.g. 12 becomes 4 with flip set. This lets
				// frames 0 to 8 (segment) and 31 to 39 (head) cover all 16 directions.
				int direction = (directionBetween(fromX, fromY, headX, headY) + 4) % 16;
				int flip = 0;
				if (direction > 8) {
					flip = 1;
					direction = 16 - direction;
				}
				sprite.glyphBoxFlip(bounds, direction + 31, -1, flip);
				int signY;
				if (direction < 4) {
					signY = -1;
				} else if (direction > 4) {
					signY = 1;
				} else {
					signY = 0;
				}
				int signX;
				if (direction != 0 && 8 != direction) {
					if (flip != 0) {
						signX = 1;
					} else {
						signX = -1;
					}
				} else {
					signX = 0;
				}
				int spanX = fromX - headX;
				int spanY = fromY - headY;
				int segmentFrame = direction + 0;
				sprite.glyphBoxFlip(bounds, segmentFrame, -1, flip);
				int halfWidth = Math.abs(bounds[2] - bounds[0]) >> 1;
				int halfHeight = Math.abs(bounds[3] - bounds[1]) >> 1;
				// The segment frame must have a nonzero width and height, or these divisions fail.
				int countX = Math.abs(spanX / halfWidth);
				int countY = Math.abs(spanY / halfHeight);
				int count = Math.max(countX, countY);
				// Step is incremented before its first use, so segments start at step 3. The head
				// is drawn after all segments so it sits on top.
				int step = 2;
				int drawY = headY;
				int drawX = headX;
				while (true) {
					step++;
					if (step > count) {
						sprite.drawGlyphRun(graphics, direction + 31, headX - offsetX, headY - offsetY, flip, 0, 0);
						return;
					}
					if (signX != 0) {
						if (count == 0) {
							continue;
						}
						drawX = signX * countX * step * halfWidth / count + headX;
					}
					if (signY != 0) {
						if (count == 0) {
							continue;
						}
						drawY = signY * countY * step * halfHeight / count + headY;
					}
					sprite.drawGlyphRun(graphics, segmentFrame, randomInt(-2, 2) + drawX - offsetX, randomInt(-2, 2) + drawY - offsetY, flip, 0, 0);
				}
			}
		}
	}

	public static final void queueActor(Actor actor) {
		// At most 10 actors; further ones are dropped.
		if (queuedActorCount < 10) {
			actorQueue[queuedActorCount++] = actor;
		}
	}

	// 开始关卡；resume 为 true 时尝试从存档数据恢复
	static final void startLevel(boolean resume) {
		stopSound();
		clearLevelActors();
		if (!resume) {
			clearScriptData();
			System.gc();
			try {
				loadLevel(currentLevel);
			} catch (Exception e) {}
		}
		createActors(resume);
		spawnActors(resume);
		int freshStart;
		if (resume) {
			incrementStat(1);
			int savedStat = stats[1];
			// A nonzero short at offset 15 marks saved in-level progress. Without it, resume falls
			// back to a fresh start.
			if (readShortLE(progressData, 15) != 0) {
				player.posX = readShortLE(progressData, 16);
				player.posY = readShortLE(progressData, 18);
				player.facingLeft = readShortLE(progressData, 20) == 1;
				savedScore = readShortLE(progressData, 22);
				Actor.savedState = readShortLE(progressData, 24);
				stats[0] = readShortLE(progressData, 32);
				stats[3] = readShortLE(progressData, 34);
				// Stat 2 is saved in units of 1000.
				stats[2] = readShortLE(progressData, 36) * 1000;
				stats[4] = readShortLE(progressData, 38);
				savedLevelScore = levelScore;
				savedLevelCoins = levelCoins;
				// One progress byte per save slot, starting at offset 62.
				slotProgress = byteAt(progressData, currentLevel + 62);
				if (sprites[22] != null) {
					sprites[22].setPalette(0);
				}
				if (sprites[4] != null) {
					sprites[4].setPalette(0);
				}
				if (sprites[6] != null) {
					sprites[6].setPalette(0);
				}
				if (sprites[7] != null) {
					sprites[7].setPalette(0);
				}
				freshStart = 0;
			} else {
				clearCounters();
				// clearCounters would otherwise discard the resume count just incremented.
				stats[1] = savedStat;
				savedLevelScore = 0;
				savedLevelCoins = 0;
				slotProgress = 0;
				freshStart = 1;
			}
		} else {
			clearCounters();
			// Clears the saved-progress marker so a later resume does not restore a stale
			// position.
			writeShort(progressData, 15, (short) 0);
			savedLevelScore = 0;
			savedLevelCoins = 0;
			slotProgress = 0;
			freshStart = 1;
		}
		Actor.targetSet = false;
		Actor.pathA = null;
		Actor.pathB = null;
		Actor.pathIndexA = 0;
		Actor.pathIndexB = 0;
		Actor.pathTarget = -1;
		itemCounts[8] = maxHealthBase();
		itemCounts[9] = maxEnergyCap();
		initLevelObjects();
		resetKeys();
		changeScreen(11);
		updateFrame();
		updateFrame();
		// onNewGame runs only after the world, HUD and two frame updates are in place.
		if (1 == freshStart) {
			onNewGame();
		}
	}

	// 秒数格式化为 hh:mm:ss
	static final String formatTime(int seconds) {
		String text = "";
		int[] parts = {0, 0, 0};
		parts[0] = seconds / 3600;
		parts[1] = seconds % 3600 / 60;
		parts[2] = seconds % 60;
		for (int index = 0; index < parts.length; index++) {
			// Each field is zero-padded to two digits; hours are not capped. For example, 3725
			// gives "01:02:05".
			if (parts[index] < 10) {
				text = text + "0";
			}
			text = text + parts[index] + ":";
		}
		// Drops the trailing ':'.
		return text.substring(0, text.length() - 1);
	}

	static final void drawProgressBar(int value, int max) {
		Graphics g = graphics;
		g.setColor(45264);
		if (value > 0) {
			// The width is clamped to max and scaled to the 240-pixel screen, e.g. 3 of 12 gives
			// 60. max must be positive when value is.
			g.fillRect(0, 312, (value > max ? max : value) * 240 / max, 8);
		}
	}

	// 读写存档记录；write 为 false 时读取
	public static final void accessRecordStore(boolean write) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("/kodhx_en_demo.rms", true);
			if (store.getNumRecords() <= 0) {
				if (!write) {
					store.closeRecordStore();
					return;
				}
				// There is a single 180-byte record, which becomes record 1 when first added. A
				// read from an empty store leaves saveData unchanged. saveData must hold at least
				// 180 bytes. All store errors are swallowed.
				store.addRecord(progressData, 0, 180);
			} else if (write) {
				store.setRecord(1, progressData, 0, 180);
			} else {
				store.getRecord(1, progressData, 0);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// A failed read or write still closes the store.
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception closeError) {}
		}
	}

	// 构建指定菜单的条目与布局
	static final void openMenu(int menu, int param) {
		// The previous menu and cursor are captured before the new menu replaces them.
		previousCursor = menuCursor;
		previousMenu = currentMenu;
		resetMenu();
		switch (menu) {
			case 0:
				menuParam = param;
				menuTitle = getText(menuParam);
				addMenuEntry(141);
				addMenuEntry(142);
				setSelection(1);
				break;
			case 1:
				loadTitleImage(0);
				loadTitleImage(1);
				addMenuEntry(2);
				addMenuEntry(111);
				addMenuEntry(166);
				addMenuEntry(4);
				break;
			case 2:
				addMenuEntry(133);
				for (int index = 0; index < 2; index++) {
					if (isUnlocked(index + 1)) {
						addMenuEntry(index + 134);
					}
				}
				break;
			case 3:
				addMenuEntry(107);
				addMenuEntry(108);
				addMenuEntry(109);
				addMenuEntry(110);
				addMenuItem(146, musicEnabled ? 144 : 145);
				addMenuEntry(112);
				addMenuEntry(113);
				break;
			case 5:
				addMenuEntry(59);
				addMenuEntry(60);
				break;
			case 6:
				visibleEntryCount = chapterStarts[selectedChapter + 1] - chapterStarts[selectedChapter];
				// Entries are capped by the unlocked count. For example, offsets 0 and 10 with 4
				// unlocked show 5 entries.
				visibleEntryCount = Math.min(visibleEntryCount, getPageState() - chapterStarts[selectedChapter] + 1);
				for (int index = 0; index < visibleEntryCount; index++) {
					addMenuEntry(chapterStarts[selectedChapter] + 74 + index);
				}
				break;
			case 7:
				addMenuEntry(114);
				addMenuEntry(115);
				addMenuEntry(116);
				addMenuEntry(117);
				break;
			case 8:
				addMenuEntry(124);
				addMenuEntry(125);
				addMenuEntry(116);
				addMenuEntry(126);
				break;
			case 9:
				addMenuEntry(50);
				addMenuEntry(51);
				addMenuEntry(52);
				addMenuEntry(53);
				break;
			case 10:
				addMenuEntry(0);
				break;
			case 11:
				addMenuItem(146, musicEnabled ? 144 : 145);
				addMenuEntry(147);
				addMenuEntry(112);
				addMenuEntry(3);
				break;
			default:
				break;
		}
		// Every menu id, including ones with no items, needs a row in MENU_LAYOUTS.
		setMenuLayout(0, GameConstants.levels[menu][0]);
		setMenuLayout(1, GameConstants.levels[menu][1]);
		setMenuLayout(2, GameConstants.levels[menu][2] + 0);
		setMenuLayout(3, GameConstants.levels[menu][3]);
		setMenuLayout(4, GameConstants.levels[menu][4]);
		setMenuLayout(5, GameConstants.levels[menu][5]);
		currentMenu = menu;
	}

	// 绘制图鉴页面及页码
	static final void drawPage(boolean showArrows) {
		graphics.setColor(13684944);
		graphics.drawRect(GameConstants.sizes[0], GameConstants.sizes[1], GameConstants.sizes[2], GameConstants.sizes[3]);
		sprites[0].setPalette(cursorIndex);
		drawSprite(0, 0, 147, 183, 0, 0, 0);
		if (showArrows) {
			drawSprite(20, 11, 105, 158, 0, 0, 0);
			drawSprite(20, 12, 170, 158, 0, 0, 0);
		}
		font.setPalette(showArrows ? 0 : 2);
		font.drawText(graphics, getText(53), GameConstants.levels[9][1] + GameConstants.levels[9][5], 154, 0);
		String pageText = (cursorIndex + 1) + "/" + 16;
		font.drawText(graphics, pageText, GameConstants.levels[9][1] + GameConstants.levels[9][5] + 37, 154, 0);
		// The page-selection line appears only in state 53 for unlocked pages. Soft keys change
		// only when the shown page is the active one.
		if (53 == getSelectedMenuItem() && hasStateFlag(cursorIndex)) {
			drawSprite(20, 24, 156, 126, 0, 0, 0);
			font.setPalette(5);
			if (language == cursorIndex) {
				setPendingKey(-1, 1);
				font.drawText(graphics, getText(163), 10, 224, 6);
			} else {
				font.drawText(graphics, getText(164), 10, 224, 6);
			}
		}
	}

	static final boolean isFlaggedType(int type) {
		boolean flagged;
		switch (type) {
			case 1:
			case 2:
			case 4:
			case 7:
				flagged = true;
				break;
			default:
				flagged = false;
				break;
		}
		return flagged;
	}

	// 负数视为溢出，返回最大值
	static final int toPositiveOrMax(int value) {
		// Any negative input, such as an overflowed sum, becomes Integer.MAX_VALUE.
		return value >= 0 && value <= Integer.MAX_VALUE ? value : Integer.MAX_VALUE;
	}

	// 文本界面：初始化、翻页与绘制
	static final void updateTextScreen() {
		switch (state) {
			case 0:
				setPendingKey(-1, 1);
				loadText(5);
				// Positions are offset by one page of 208: both distance and cursorIndex
				// start one page ahead. So distance / 208 is already the 1-based page
				// number.
				distance = 208;
				cursorIndex += 208;
				state = 2;
				return;
			case 1:
				alertText = null;
				return;
			case 2:
				{
					// Back returns to menu 1 when the text was opened from screen 17, otherwise to
					// state 6.
					if (isKeyHeld(131072)) {
						if (17 == previousScreen) {
							switchToMenu(1);
							return;
						}
						changeScreen(6);
						return;
					}
					int scroll;
					if (cursorIndex > 208) {
						if (isKeyHeld(4112)) {
							scroll = -208;
						} else if (isKeyHeld(8256)) {
							scroll = 208;
						} else {
							scroll = 0;
						}
					} else {
						scroll = 0;
					}
					if (scroll != 0) {
						// Paging wraps around. Stepping before the first page jumps to the last
						// page, and stepping past the end returns to the first.
						if (distance + scroll < 208) {
							distance = (cursorIndex - 1) / 208 * 208;
						} else if (distance + scroll >= cursorIndex) {
							distance = 208;
						} else {
							distance = scroll + distance;
						}
						if (distance == 0) {
							distance = 208;
						}
					}
					break;
				}
			case 3:
				break;
			default:
				return;
		}
		setClipRect(0, 0, 240, 320);
		drawBanner(1, 3);
		drawClippedText(graphics, 20, 56, 200, 208, 17, 0);
		if (cursorIndex > 208) {
			// This rounds up, e.g. 500 extra pixels give 3 pages. The arrows and counter appear
			// only for more than one page.
			int pages = (cursorIndex - 208) / 208;
			if (pages * 208 < cursorIndex - 208) {
				pages++;
			}
			if (1 < pages) {
				drawSprite(20, 11, 100, 294, 0, 0, 0);
				drawSprite(20, 12, 140, 294, 0, 0, 0);
				font.setPalette(2);
				int page = distance / 208;
				String pageText = page + "/" + pages;
				font.drawText(graphics, pageText, 120, 298, 33);
			}
		}
	}

	static final void addMenuItem(int text, int value) {
		setMenuItem(menuCount, text, value);
		menuCount++;
	}

	// 结束一次攻击；未命中时玩家受到伤害
	static final void finishAttack(boolean hit) {
		chargeLevel = 0;
		chargeTime = 0;
		charging = false;
		resetAttack();
		if (hit) {
			// A hit assumes a partner exists; only the miss branch checks for null.
			player.partner.setAction(reactionBase + 1);
			attackHit = true;
		} else {
			playEffect(17);
			// A miss costs three times the level's damage entry. Health at or below zero switches
			// the player to action 60 and sets flag 0x200.
			int damage = Actor.damageTable[attackLevel] * 3;
			itemCounts[8] -= damage;
			incrementStat(3);
			player.stunTime = 10;
			if (itemCounts[8] <= 0) {
				player.stunTime = 10;
				player.setAction(60);
				player.flags |= 0x200;
			}
			if (player.partner != null) {
				player.partner.setAction(reactionBase + 2);
			}
			attackHit = false;
		}
	}

	static final int getPrimaryValue(int index) {
		return lookupParam(0, index);
	}

	static final void resetKeys() {
		pointerY = 0;
		pointerX = 0;
		pointerStartY = 0;
		pointerStartX = 0;
		pointerDeltaY = 0;
		pointerDeltaX = 0;
		pointerDown = false;
		pointerTime = 0;
		clearKeys(2);
	}

	static final void setMenuLayout(int slot, int value) {
		switch (slot) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				// Slots outside 0 to 5 are ignored.
				menuLayout[slot] = value;
				break;
			default:
				break;
		}
	}

	static final int getSecondaryValue(int index) {
		return lookupParam(1, index);
	}

	static final void drawBackground(int x, int y) {
		// A negative x is clamped to 0.
		int left = x < 0 ? 0 : x;
		if (y < 0) {
			y -= 24;
		}
		if (y < 0) {
			y += 24;
		}
		backgroundSprite.drawFrame(graphics, 0, -left, -y, 0);
	}

	static final boolean isPlayerBusy() {
		// Only the player as the selected actor can count as busy.
		return selectedActor == player && (selectedActor.actionId == 73 || selectedActor.actionId == 173 || selectedActor.actionId == 174 || Actor.isBusy());
	}

	static final void resetControlState() {
		pointerX = 0;
		pointerY = 0;
		pointerStartX = 0;
		pointerStartY = 0;
		pointerDeltaX = 0;
		pointerDeltaY = 0;
		scrollStartX = 0;
		scrollStartY = 0;
		scrollTargetX = 0;
		scrollTargetY = 0;
		scrollStepX = 0;
		scrollStepY = 0;
		pointerTime = 0;
		holdTime = 0;
		pointerDown = false;
		dragging = false;
		selectedActor = null;
		cameraReset = false;
		cameraSnap = false;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		Actor.selection = null;
		// This comes last, after selection is cleared; a held actor of kind 1 also restores its
		// modified tiles.
		releaseHeldActor();
	}

	static final void incrementStat(int index) {
		stats[index]++;
	}

	// 绘制当前视口内的 24x24 图块
	static final void drawTileMap(int x, int y) {
		// Integer division truncates toward zero, so a negative y is shifted down one tile first
		// to round the row downward, e.g. y -10 gives row -34/24 = -1. The shift is undone before
		// pixel offsets are computed.
		if (y < 0) {
			y -= 24;
		}
		int column = x / 24;
		int firstRow = y / 24;
		int lastColumn = (x + 240 - 1) / 24;
		int lastRow = (y + 320 - 1) / 24;
		setClipRect(0, 0, 240, 320);
		if (y < 0) {
			y += 24;
		}
		int drawX = column * 24 - x;
		for (; column <= lastColumn; column++) {
			int drawY = firstRow * 24 - y + 0;
			for (int row = firstRow; row <= lastRow; row++) {
				drawTile(graphics, drawX, drawY, mapWidth * row + column);
				drawY += 24;
			}
			drawX += 24;
		}
	}

	// 越界时返回 20
	public static final int getTile(int column, int row) {
		// Every cell outside the map, on any side, reads as tile 20.
		return column >= 0 && column < mapWidth && row < mapHeight ? row < 0 ? 20 : mapCells[mapWidth * row + column] : 20;
	}

	public static final void releaseHeldActor() {
		if (heldActor != null) {
			if (heldActor.kind == 1) {
				restoreTiles();
			}
			heldActor = null;
		}
	}

	static final void drawCurtain(int height) {
		drawBanner(0, -1);
		drawSprite(20, 4, 118, 170, 0, 0, 0);
		graphics.setColor(0);
		// A black band rises from the bottom with a one-pixel line along its top edge.
		graphics.fillRect(0, 320 - height, 240, height);
		graphics.setColor(33023);
		graphics.fillRect(0, 320 - height, 240, 1);
	}

	public static final int randomInt(int min, int max) {
		if (max != min) {
			int value = random.nextInt();
			// The upper bound is exclusive, e.g. randomInt(-2, 2) gives -2 to 1. When min equals
			// max, max is returned.
			max = (value < 0 ? value * -1 : value) % (max - min) + min;
		}
		return max;
	}

	// 从撤销栈恢复被修改的图块
	static final void restoreTiles() {
		// The stack holds (value, index) pairs with tileUndoTop on the last used slot and slot 0
		// unused. Pops come index first, then value, e.g. top 2 restores mapCells[stack[2]] =
		// stack[1] and leaves top at 0.
		while (tileUndoTop > 0) {
			int index = tileUndoStack[tileUndoTop--];
			mapCells[index] = (byte) tileUndoStack[tileUndoTop--];
		}
	}

	static final void openMessage(int text) {
		menuTitle = null;
		openMenu(0, text);
	}

	// 近似距离（八边形估算）
	public static final int approxDistance(int dx, int dy) {
		int distance;
		if (dx == 0 && dy == 0) {
			distance = 0;
		} else {
			if (dx < 0) {
				dx = -dx;
			}
			if (dy < 0) {
				dy = -dy;
			}
			int shorter;
			if (dx > dy) {
				shorter = dy;
			} else {
				shorter = dx;
			}
			// This approximates max + 0.375 * min using shifts only, e.g. (30, 40) gives 70 - 15 -
			// 7 + 3 = 51 against a true 50.
			distance = dx + dy - (shorter >> 1) - (shorter >> 2) + (shorter >> 3);
		}
		return distance;
	}

	static final void drawSoftKeys() {
		Graphics g = graphics;
		// Nothing is drawn until the sprite for soft keys is loaded.
		if (graphics != null && sprites != null && sprites[20] != null) {
			SpriteAtlas sprite = sprites[20];
			// A negative soft key value hides that key.
			if (leftSoftKey >= 0) {
				sprite.drawCellFlipped(g, softKeyCells[leftSoftKey], 0, 10, 318, 0, 0, 0);
			}
			if (rightSoftKey >= 0) {
				sprite.drawCellFlipped(g, softKeyCells[rightSoftKey], 0, 230, 318, 0, 0, 0);
			}
		}
	}

	static final void showMenu(int menu) {
		openMenu(menu, -1);
	}

	// 根据斜率返回 0~6 的方向索引
	public static final int directionIndex(int dx, int dy) {
		if (dx < 0) {
			dx = -dx;
		}
		int direction;
		if (dx == 0) {
			direction = dy > 0 ? 6 : 0;
		} else if (dy == 0) {
			direction = 3;
		} else {
			// The slope is scaled by 256, with dx already made non-negative. The limits 90, 215
			// and 443 split it into bands: negative dy gives 0 to 2, positive dy gives 4 to 6, and
			// 3 is level. For example, (10, 10) gives 256, which is index 5.
			int slope = (dy << 8) / dx;
			if (slope < 0) {
				slope = -slope;
			}
			direction = slope <= 90 ? 3 : slope <= 215 ? dy > 0 ? 4 : 2 : slope <= 443 ? dy > 0 ? 5 : 1 : dy > 0 ? 6 : 0;
		}
		return direction;
	}

	// 加载界面：排队加载资源并绘制进度
	static final void updateLoading() throws Exception {
		switch (state) {
			case 0:
				resetLoadQueue();
				queueLoad(16, 0, 0, 0, 0, 0);
				queueLoad(50, 0, 0, 0, 0, 0);
				queueLoad(100, 0, 0, 0, 0, 0);
				queueLoad(0, 0, 0, 0, 0, 0);
				queueLoad(15, 0, 0, 0, 0, 0);
				queueLoad(15, 1, 0, 0, 0, 0);
				queueLoad(2, 2, 0, 0, 0, 0);
				queueLoad(1, 0, 0, 0, 0, 0);
				queueLoad(100, 0, 0, 0, 0, 0);
				queueLoad(9, 0, 0, 0, 0, 0);
				queueLoad(7, 0, 0, 0, 0, 0);
				queueLoad(0, 1, 0, 0, 0, 0);
				queueLoad(2, 16, 0, 0, 0, 0);
				queueLoad(2, 17, 0, 0, 0, 0);
				queueLoad(2, 19, 0, 0, 0, 0);
				queueLoad(100, 0, 0, 0, 0, 0);
				queueLoad(2, 20, 0, 0, 0, 0);
				queueLoad(2, 25, 0, 0, 0, 0);
				queueLoad(1, 0, 0, 0, 0, 0);
				queueLoad(0, 13, 0, 0, 0, 0);
				for (int index = 0; index < 25; index++) {
					queueLoad(12, index, 0, 0, 0, 0);
				}
				queueLoad(1, 0, 0, 0, 0, 0);
				queueLoad(4, 19, 0, 0, -1, -1);
				queueLoad(4, 19, 1, 0, 4, -1);
				queueLoad(6, 19, 0, 0, 0, 0);
				queueLoad(4, 16, 0, 0, -1, -1);
				queueLoad(6, 16, 0, 0, 0, 0);
				queueLoad(4, 20, 0, 1, -1, -1);
				queueLoad(5, 20, 0, 1, 0, 0);
				queueLoad(4, 20, 0, 0, 0, -1);
				queueLoad(100, 0, 0, 0, 0, 0);
				queueLoad(6, 20, 0, 0, 0, 0);
				queueLoad(4, 17, 0, 0, -1, -1);
				queueLoad(6, 17, 0, 0, 0, 0);
				queueLoad(14, 3, 0, 0, 0, 0);
				state = 2;
			// Step 0 falls through here with no break, so the first load step runs in the same
			// frame as queueing.
			default:
				if (!runLoadQueueStep()) {
					setClipRect(0, 0, 240, 320);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					loadingSprite.drawGlyphRun(graphics, 0, 120, 160, 0, 0, 0);
					drawProgressBar(queueStart, queueEnd);
				}
				break;
			case 1:
				// Drops loader buffers once loading is finished.
				queueOps = null;
				queueParams = null;
				queueX = null;
				queueY = null;
				queueWidth = null;
				queueHeight = null;
				loadingSprite = null;
				break;
		}
	}

	static final void switchToMenu(int menu) {
		// The menu is built before the state switch so the menu state finds it ready.
		showMenu(menu);
		changeScreen(5);
	}

	static final String getText(int table, int index) {
		return textTable[table][index];
	}

	static final void releaseTitleImages() {
		splashAtlas = null;
		backgroundImage = null;
		backgroundImage2 = null;
	}

	static final void addMenuEntry(int text) {
		// -1 marks an entry without a value.
		addMenuItem(text, -1);
	}
    boolean dirtyFlag = false;
    static int[] fieldTable;
    static int frameCounter2;
    static byte[] dataA2;

    static final void updateTitleScreen() {
        // State 0 loads the images once and moves to 2. State 1 idles, and every other state draws
        // each frame.
        switch (state) {
            case 0: {
                state = 2;
                loadTitleImage(0);
                loadTitleImage(1);
                break;
            }
            case 1: {
                break;
            }
            default: {
                setClipRect(0, 0, 240, 320);
                drawBanner(0, -1);
                drawProgress();
                if (isKeyHeld(65568)) {
                    switchToMenu(1);
                }
            }
        }
    }

    static final void setSelection(int index) {
        // Out-of-range selections are ignored and bonusLevel is kept.
        if (index < 0 || index >= menuCount) {
            return;
        }
        menuCursor = index;
    }

    static final void setFlag(int index, int bit) {
        if (0 == bit) {
            // Each index owns two bits starting at bit 4: bit 0 sets the low one and bit 1 the high
            // one. For index 2 these are bits 8 and 9. Other bit values change nothing, and bits are
            // never cleared here.
            progressFlags |= 1 << index * 2 + 4;
        } else if (1 == bit) {
            progressFlags |= 1 << index * 2 + 4 + 1;
        }
    }

    static final int adjustStat(int stat, int value) {
        int result = 0;
        // Any stat other than 0 to 2 changes nothing and returns 0.
        switch (stat) {
            case 0: {
                baseEnergyLevel = result = setByte(baseEnergyLevel, 0, value);
                break;
            }
            case 1: {
                maxHealthLevel = result = setByte(maxHealthLevel, 0, value);
                break;
            }
            case 2: {
                maxEnergyLevel = result = setByte(maxEnergyLevel, 0, value);
            }
        }
        return result;
    }

    static final void updateSoundQuestion() {
        switch (state) {
            case 0: {
                openMessage(143);
                musicEnabled = false;
                setPendingKey(0, -1);
                state = 2;
                break;
            }
            case 1: {
                break;
            }
            default: {
                enterMenu();
            }
        }
    }

    static final void drawCursor(int y) {
        // The cursor text blinks, showing only when frameCounter % 8 is 5, 6 or 7.
        if (frameCounter % 8 > 4) {
            font.setPalette(0);
            font.drawText(graphics, getText(0, 0), 120, y, 17);
        }
    }

    static final int extractByte(int value, int index) {
        // Byte 0 is the lowest. For example, 0x12345678 with index = 1 gives 0x56.
        return value >> index * 8 & 0xFF;
    }

    static final String getText(int id) {
        // The text id packs a table number above a 9-bit index. For example, 600 reads table 1,
        // entry 88.
        return getText(id / 512, id & 0x1FF);
    }

    static final void drawScene() {
        boolean ended = stageEnded;
        // stageEnded is forced on only while the game draws and is then restored, so the
        // caller's value survives.
        stageEnded = true;
        renderFrame();
        if (Actor.hasPopup()) {
            Actor.popup.draw(graphics);
        }
        stageEnded = ended;
        // The translucent fill comes last so it dims the game and the overlay alike.
        fillRectAlpha(graphics, 0, 0, 240, 320, -1610612736);
    }

    static final int getPageState() {
        // Returns 2 once the next chapter's flag is set, rank if only the current one is, and 0
        // otherwise.
        return isUnlocked(chapter + 1) ? 2 : (isUnlocked(chapter) ? rank : 0);
    }

    static final void loadText(int id) {
        int[] breaks = new int[1024];
        aimLevel = id;
        alertText = getText(aimLevel);
        cursorIndex = font.wrapLines(alertText.toCharArray(), 0, alertText.length(), 200, breaks);
        // cursorIndex ends up as the wrapped text height in pixels (line count times line height)
        // at a wrap width of 200.
        cursorIndex *= font.lineHeight();
        distance = 0;
        menuSelection = 1;
    }

    static final void playSound(int channel, int sound) {
        // Nothing is queued while sound is off, and sound is limited to 0..24 before soundTable is
        // indexed.
        if (musicEnabled && sound >= 0 && sound < 25) {
            soundPlayer.queuePlay(channel, sound, soundTable[sound][1], soundTable[sound][2], soundTable[sound][3]);
        }
    }

    static final void updateStats() {
        int level = currentLevel;
        int progress = currentLevel + 1;
        itemCounts[6] = 0;
        atkValues[0] = toPositiveOrMax(atkValues[0] + dailyGain);
        if (isFlaggedType(level)) {
            defValues[0] = toPositiveOrMax(defValues[0] + 1);
        }
        totalPlayTime[0] = toPositiveOrMax(totalPlayTime[0] + stats[2] / 1000);
        // Score is dailyGain*100 plus gold times rewardTable[0][2], minus 10 per elapsed second and
        // 2000 per counters[1], floored at 0. For example, 3*100 + 5*20 - 65*10 - 0 = -250 becomes
        // 0.
        itemCounts[7] = dailyGain * 100 + gold * rewardTable[0][2] - stats[2] / 1000 * 10 - stats[1] * 2000;
        if (itemCounts[7] < 0) {
            itemCounts[7] = 0;
        }
        money[0] = toPositiveOrMax(money[0] + itemCounts[7]);
        // For any currentLevel of 1 or more, rank is set to 1 and the stored progress value drops
        // to 0.
        if (progress >= 2) {
            rank = 1;
            progress = 0;
        } else if (3 == chapter + 1 || chapter < 3 && !isUnlocked(chapter + 1)) {
            rank = Math.max(progress, rank);
        }
        // rank never leaves this method above 1.
        if (rank >= 2) {
            rank = 1;
        }
        writeByte(progressData, 8, chapter);
        if (byteAt(progressData, 14) < progress) {
            writeByte(progressData, 14, progress);
        }
        writeShort(progressData, 40, (short)itemCounts[8]);
        writeShort(progressData, 42, (short)itemCounts[9]);
        writeShort(progressData, 32, (short)0);
        writeByte(progressData, 14, (byte)rank);
        saveSettings();
        accessRecordStore(true);
    }

    static final void loadResources(int step) throws Exception {
        if (step == 0) {
            selectGroup(11);
            fontTitle = loadSprite(levelSheets[currentLevel * 2 + 0]);
        } else if (step == 1) {
            backgroundSprite = loadSprite(levelSheets[currentLevel * 2 + 1]);
            resetStream();
        } else if (step == 2) {
            fontTitle.setPalette(0);
            fontTitle.copyFrames(0, 0, -1, -1);
            fontTitle.clearPixels();
        } else if (step == 3) {
            backgroundSprite.setPalette(0);
            backgroundSprite.copyFrames(0, 0, -1, -1);
            backgroundSprite.clearPixels();
            // Frame size is measured in 24-pixel cells. A 480x360 frame gives 20 by 15.
            backgroundColumns = backgroundSprite.frameWidth(0) / 24;
            backgroundRows = backgroundSprite.frameHeight(0) / 24;
        }
        // Loading is split into steps 0 to 3. Steps 2 and 3 need the sprites from steps 0 and 1,
        // so the order is fixed.
        System.gc();
    }

    static final void drawBanner(int image, int title) {
        Image[] images = {backgroundImage, backgroundImage2};
        // image must be 0 or 1. A missing image is replaced by a black screen, and a negative title
        // draws no title.
        if (null != images[image]) {
            graphics.drawImage(images[image], 0, 0, 0);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (title >= 0) {
            font.setPalette(5);
            font.drawText(graphics, getText(title), 120, 15, 3);
        }
    }

    static final int getPrice(int type, int row) {
        int price = -1;
        switch (type) {
            // Cases 0 to 2 fall through into case 3. The substituted row is then no longer -1, so
            // cursorIndex is only used for type == 3. Any other type returns -1.
            case 0: 
            case 1: 
            case 2: {
                if (-1 == row) {
                    row = getStatByte(type) + 1;
                }
            }
            case 3: {
                int rows = bonusTable.length - type;
                if (-1 == row) {
                    row = cursorIndex;
                }
                // Rows past bonusTable.length - type return -1 instead of reading the table.
                price = row >= rows ? -1 : getTableEntry(type, row, 0);
            }
        }
        return price;
    }

    public static final Actor findItem(int id) {
        // player is checked before the list. Null slots are skipped and the first match wins.
        if (player == null || player.id != id) {
            for (int i = 0; i < activeCount; ++i) {
                if (activeList[i] == null || activeList[i].id != id) continue;
                return activeList[i];
            }
            return null;
        }
        return player;
    }

    static final void clearCounters() {
        for (int i = 0; i < 5; ++i) {
            stats[i] = 0;
        }
    }

    public static final Actor findOverlay(int id) {
        for (int i = 0; i < queuedActorCount; ++i) {
            if (actorQueue[i] == null || actorQueue[i].id != id) continue;
            return actorQueue[i];
        }
        return null;
    }

    static final void updateSelect() {
        int page = cursorIndex;
        int[] sheets = {25};
        switch (state) {
            case 0: {
                setPendingKey(-1, 1);
                cursorIndex = 0;
                loadSprites(sheets);
                state = 2;
                break;
            }
            case 2: {
                // The confirm key leaves before drawing. Otherwise case 2 falls through into case
                // 3 and the page is drawn every frame.
                if (isKeyHeld(131072)) {
                    if (6 == previousScreen) {
                        changeScreen(6);
                        updateMessageScreen();
                        setSelection(2);
                    } else {
                        switchToMenu(3);
                    }
                    return;
                }
                if (isKeyHeld(4112)) {
                    --page;
                } else if (isKeyHeld(8256)) {
                    ++page;
                }
                if (page != cursorIndex) {
                    // wrap around the seven pages
                    page += 7;
                    page %= 7;
                    cursorIndex = page;
                }
            }
            case 3: {
                drawBanner(1, 112);
                String text = formatText(getText(149 + cursorIndex));
                font.setPalette(0);
                font.drawString(graphics, text, 120, 160, 3, 220);
                drawSprite(20, 11, 100, 294, 0, 0, 0);
                drawSprite(20, 12, 140, 294, 0, 0, 0);
                font.setPalette(2);
                // The page number shown is 1-based, so index 0 prints 1/7.
                String pageText = (page + 1) + "/" + 7;
                font.drawText(graphics, pageText, 120, 298, 33);
                break;
            }
        }
    }

    static final void startTransition(int key, int timer) {
        // Nothing happens when player.kind is 60. key must be 0 to 8 to index the key masks.
        if (60 != player.kind) {
            int[] keyMasks = {1, 2, 16388, 8, 4112, 65568, 8256, 128, 33024};
            promptTimer = timer;
            promptMode = timer;
            // A negative timer still gives a countdown of 1, while promptMode keeps the negative value.
            if (promptMode < 0) {
                promptTimer = 1;
            }
            promptKeys = keyMasks[key];
            pauseScripts();
            promptDone = true;
            promptActive = true;
            awaitedType = key * 3 + 42;
            player.setup(14, 13, awaitedType, 302);
            player.cameraTarget.moving = false;
            // 120 is half the 240-pixel screen width, so the camera centers horizontally on the
            // view.
            player.cameraTarget.x = cameraX + 120;
            player.cameraTarget.y = cameraY + 250;
        }
    }

    static final void removeInactive() {
        drawCount = 0;
        for (int i = 0; i < activeCount; ++i) {
            if (activeList[i] == null) continue;
            Actor actor = activeList[i];
            // Actors stay in the draw order if active or if flagged 0x10 or 0x100. A dropped
            // selected actor is deactivated and cleared.
            if (actor.isActive() || (actor.flags & 0x10) != 0 || (actor.flags & 0x100) != 0) {
                insertSortedSprite(actor);
                continue;
            }
            if (actor != Actor.selected) continue;
            Actor.selected.deactivate();
            Actor.selected = null;
        }
        // Queued actors are drawn only while scripts run, and those flagged 0x80 are skipped.
        if (hasActiveScripts()) {
            for (int i = 0; i < queuedActorCount; ++i) {
                if (actorQueue[i] == null) continue;
                Actor actor = actorQueue[i];
                if (!actor.isActive() || (actor.flags & 0x80) != 0) continue;
                insertSortedSprite(actor);
            }
        }
        // player is inserted last unless flagged 0x80.
        if ((player.flags & 0x80) == 0) {
            insertSortedSprite(player);
        }
    }

    static final void loadLevel(int level) throws Exception {
        selectGroup(levelGroups[level]);
        // Both chunks are read before either static is replaced. A failed read leaves the previous
        // map data in place.
        byte[] definitions = readChunkData(0);
        byte[] buffer = readChunkData(7);
        resetStream();
        actorDefinitions = definitions;
        bufferBytes = buffer;
    }

    public final String getLabel(int index) {
        return labels[index];
    }

    public final int getFlag(int index) {
        return flagTable[index];
    }

    protected final void initialize() {
        // Setup runs once. paint draws nothing until dirtyFlag is set here.
        if (!dirtyFlag) {
            resetState();
            Actor.reset();
            SpriteAtlas.resetStatics();
            paused = false;
            random = new Random(System.currentTimeMillis());
            currentScreen = 1;
            previousScreen = -1;
            frameCounter = 0;
            instance = this;
            dirtyFlag = true;
        }
    }

    @Override
    protected final void hideNotify() {
        // Repeated hide calls reset sound channels only once.
        if (!paused) {
            paused = true;
            resetSoundChannels();
        }
    }

    @Override
    protected final void keyPressed(int keyCode) {
        pressKeys(keyCodeToMask(keyCode));
    }

    @Override
    protected final void keyReleased(int keyCode) {
        releaseKeys(keyCodeToMask(keyCode));
    }

    @Override
    public final void paint(Graphics g) {
        graphics = g;
        if (dirtyFlag) {
            renderFrame(g);
        }
    }

    @Override
    public final void run() {
        initialize();
        // The loop ends only on screen 19, which shutdown selects. While paused it sleeps 1 ms per
        // pass.
        while (currentScreen != 19) {
            if (!paused) {
                repaint();
                serviceRepaints();
                long frameStart = System.currentTimeMillis();
                // Keeps the last-update stamp from lying in the future if the clock steps back, so
                // the sleep below never grows past delay.
                elapsedTime = elapsedTime < frameStart ? elapsedTime : frameStart;
                // sleep for the rest of the frame time, at least 1 ms
                try {
                    Thread.sleep(1L > delay - (frameStart - elapsedTime) ? 1L : delay - (frameStart - elapsedTime));
                }
                catch (Exception exception) {
                }
                elapsedTime = System.currentTimeMillis();
                if (currentScreen != 11 || hasActiveScripts() || System.currentTimeMillis() <= frameStart) continue;
                // Play time in milliseconds is only accumulated on screen 11 while no scripts run.
                // updateStats reads it as counters[2] / 1000 seconds, so 65000 ms counts as 65.
                stats[2] = (int)(stats[2] + (System.currentTimeMillis() - frameStart));
                continue;
            }
            elapsedTime = Math.min(elapsedTime, System.currentTimeMillis());
            try {
                Thread.sleep(1L);
            }
            catch (Exception exception) {
            }
        }
        KoDHX031211_182301960.instance.destroyApp(true);
    }

    public final void resumeGame() {
        showNotify();
    }

    public final void pauseGame() {
        hideNotify();
    }

    @Override
    protected final void showNotify() {
        if (paused) {
            paused = false;
            if (currentMenu == 0 && 2 == menuCount) {
                setSelection(1);
            }
            // Screens 2, 10 and 16 keep their frame count across a pause.
            if (currentScreen != 2 && currentScreen != 10 && currentScreen != 16) {
                frameCounter = 0;
            }
            if (currentScreen == 11) {
                switchToMenu(3);
            }
            // Restarting the stamp keeps the paused interval out of the first frame's timing and
            // out of counters[2].
            elapsedTime = System.currentTimeMillis();
            // Sound is stopped on resume except on screen 5 when currentMenu is 3, or when currentMenu
            // is 0 and previousMenu is 3.
            if (5 != currentScreen || 3 != currentMenu && (currentMenu != 0 || 3 != previousMenu)) {
                stopSound();
                if (!fetchPending) {
                    fetchPending = true;
                }
            }
            // Keys pressed during the pause are cleared so they do not act after resuming.
            flushKeys();
        }
    }

    public final void shutdown(boolean destroy) {
        changeScreen(19);
        closeAudio();
        releaseResources();
        Actor.clearAll();
    }

    // Set while sound must stay silent (SoundPlayer checks it before playing).
    static boolean muted;
    static boolean storeDirty;
    static RecordStore recordStore;

    // Saves the settings and progress on exit; opens the page chosen in startDialog.
    public final void flushState() {
        saveSettings();
        accessRecordStore(true);
        if (apps) {
            openUrl(saveName);
        }
    }

    public final void stopThread() {
        currentScreen = 19;
    }

    final boolean isOpen(RecordStore store) {
        return store != null;
    }

    final void closeStore(RecordStore store) {
        try {
            store.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    // Every sample of group 13 is a MIDI file.
    final String playerType(int sampleId) {
        return "audio/midi";
    }

    final int sampleIdFor(int sound) {
        return sound;
    }


    // handleCommand (question 143 at start-up, screen 3): the answer switches sound, then the title screen
    static final void confirmExit(boolean soundOn) {
        musicEnabled = soundOn;
        openMenu(soundOn);
    }

    // changeScreen 5 -> 11 out of the pause menu (3): the music paused by resetSoundChannels goes on
    static final void applyResult() {
        if (soundPlayer != null) {
            soundPlayer.resumeChannel(1);
        }
    }

    // updateMenu state 4 (special level): the reward count-up of state 5 starts
    static final void initPause() {
        try {
            initMenuScreen();
        } catch (Exception e) {
        }
    }

    // startLevel(boolean): scripts read again after a reload (releaseResources dropped them), else restarted
    static final void initLevelObjects() {
        if (bufferBytes != null) {
            parseScripts(bufferBytes);
            bufferBytes = null;
        } else {
            resetScriptState();
        }
    }

    // startLevel(boolean), fresh start only: the level opens from a closed curtain, as after screen 10
    static final void onNewGame() {
        letterboxHeight = 160;
        fadeAlpha = 0;
    }

    // startLevel(boolean) (twice), changeScreen: the camera snaps to the player before the first frame
    static final void updateFrame() {
        updateCamera(2);
    }

    // resetGame: the level's rain/snow and falling items start again on the next level
    static final void clearMapData() {
        particlesReady = false;
        itemIds = null;
    }

    // clearLevelActors: the draw list holds released actors until removeInactive refills it
    static final void clearAll() {
        drawCount = 0;
    }

    // renderFrame(), updateCamera: the world scrolls by itself while accumX runs
    static final boolean isScrolling() {
        return accumX != 0;
    }

    // drawHealthBar, updateCamera: after the stage has ended (or while drawn under a menu) the stage limits are off
    static final boolean isCameraUnbound() {
        return stageEnded;
    }

    // drawTrail: the world stands still once the stage has ended or while it is drawn under a menu
    static final boolean isFrozen() {
        return stageEnded;
    }

    // updateScripts: a finished record frees the object it spawned (kept in actorQueue)
    static final void removeObject(Actor actor) {
        for (int i = 0; i < queuedActorCount; i++) {
            if (actorQueue[i] == actor) {
                actor.dispose();
                actorQueue[i] = actorQueue[--queuedActorCount];
                actorQueue[queuedActorCount] = null;
                return;
            }
        }
    }

    // drawSprites(boolean): draws one listed actor (Actor.draw draws its attachments too)
    static final void paintSprite(Actor actor) {
        actor.draw(graphics);
    }

    // closeSlot: a finished script gives back the control that activateSlot took (bit 0x200)
    static final void refreshState() {
        if (player != null) {
            player.flags &= ~0x200;
        }
        for (int i = 0; i < activeCount; i++) {
            if (activeList[i] != null) {
                activeList[i].flags &= ~0x200;
            }
        }
    }

    // finishAttack: the key prompt of startTransition ends and the scripts it paused go on
    static final void resetAttack() {
        promptActive = false;
        resumeScripts();
    }

    // runScriptCommand opcode 102: starts the script with that id (none if the id is unknown)
    static final void applyAction(short id) {
        activateSlot(findSlotIndex(id));
    }

    // drawMessage (text 136, chapter menu): a chapter whose notice was never shown
    static final boolean isSlotEmpty(int slot) {
        return !hasProgressLowBit(slot);
    }

    // addMenuItem, handleCommand 146: text id and value of one menu row
    static final void setMenuItem(int index, int text, int value) {
        menuItems[index] = text;
        menuValues[index] = value;
    }

    // changeScreen to the main menu: the sheets 0 and 1 of the last level or shop page are dropped
    static final void releaseGroup(int sheet) {
        sprites[sheet] = null;
    }

    // runScriptCommand, parseScripts: operand bytes of script opcodes from 100 up
    static final int commandLength(int command) {
        int length;
        switch (command) {
            case 100:
                length = 6;
                break;
            case 106:
                length = 4;
                break;
            case 102:
            case 104:
            case 105:
                length = 2;
                break;
            default:
                length = 0;
                break;
        }
        return length;
    }

    // runLoadStep 102, renderFrame(): levels 1, 2, 4 and 7 (sheet 23, no falling items)
    static final boolean isSpecialStage() {
        return isFlaggedType(currentLevel);
    }

    // updateMenu, updateSelection, updateSoundQuestion: one frame of the current menu
    static final void enterMenu() {
        renderHud(true);
    }
}
