import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas
extends FullCanvas
implements Runnable, GameConstants, Callbacks, Listener {
    boolean dirtyFlag = false;
    public static boolean paused;
    static final byte[] flagTable = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static boolean soundEnabled;
    static int[] idList;
    static int[] fieldTable;
    public static long timeSinceLastUpdate;
    static int[] enemyIds;
    public static int currentScreen;
    public static int lastKey;
    public static int frameCounter;
    static int frameCounter2;
    static int[] slotOrder;
    static int currentKey;
    static int cursorMapX;
    static int cursorMapY;
    static byte[] mapBytes;
    static int mapWidth;
    static int mapHeight;
    static int keyHeld;
    static int[] itemCounts;
    static byte[] tileData;
    static byte[] dataA2;
    static int dialogCount;
    static int animFrame;
    static int animTick;
    static int menuCursor;
    static byte[] animBuffer;
    static int[] atkValues;
    static int[] defValues;
    static int[] bottomBounds;
    static int[] centerBounds;
    static int[] counters;
    static int hudOffsetX;
    static boolean soundEnabled2;
    static SoundPlayer soundPlayer;
    static int gold;
    static int coins;
    static int dailyGain;
    static byte fillColorIndex;
    static byte[] cacheBytes;
    static int cursorX;
    static int animFrame2;
    static int flagBits;
    static int aimLevel;
    static String alertText;
    static int cursorIndex;
    static int distance;
    static int menuSelection;
    public static int scrollX;
    public static int cursorY2;
    static int itemCount;
    static int bonusLevel;
    public static Actor[] activeList;
    public static Actor[] actorQueue;
    public static Actor activeItem;
    public static int activeCount;
    public static int projectileCount;
    public static int itemCount2;
    static boolean fetchPending;
    static int[][] shopTable;
    static int state;
    public static int levelIndex2;
    public static int rank;
    public static boolean cheatEnabled;
    public static int chapter;
    static int[][] enemyTable;
    static int ammoA;
    static int keyCount;
    public static byte[][][] mapLayers;
    public static short[] sourceX;
    public static short[] slotStates;
    static byte[] bufferBytes;
    static int countdown;
    static int hintY;
    static int atk;
    static boolean flagD;
    static boolean exitRequested;
    static int hoverIndex;
    public static boolean[] visibleFlags;
    public static boolean[] enabledFlags;
    static Random random;
    static Graphics graphics;
    public static int delay;
    static SpriteAtlas font;
    static SpriteAtlas fontTitle;
    static SpriteAtlas backgroundSprite;
    static Image backgroundImage;
    public static Image backgroundImage2;
    static GameCanvas instance;

    static final void updateLogo() {
        // State 0 loads the images once and moves to 2. State 1 idles, and every other state draws
        // each frame.
        switch (state) {
            case 0: {
                state = 2;
                GameCanvas.loadImage(0);
                GameCanvas.loadImage(1);
                break;
            }
            case 1: {
                break;
            }
            default: {
                GameCanvas.setViewport(0, 0, 240, 320);
                GameCanvas.drawBanner(0, -1);
                GameCanvas.drawProgress();
                if (GameCanvas.isKeyPressed(65568)) {
                    GameCanvas.showDialog(1);
                }
            }
        }
    }

    static final void setSelection(int n) {
        // Out-of-range selections are ignored and bonusLevel is kept.
        if (n < 0 || n >= itemCount) {
            return;
        }
        bonusLevel = n;
    }

    static final void setFlag(int n, int n2) {
        if (0 == n2) {
            // Each n owns two bits starting at bit 4: n2 == 0 sets the low one and n2 == 1 the
            // high one. For n = 2 these are bits 8 and 9. Other n2 values change nothing, and bits
            // are never cleared here.
            dialogCount |= 1 << n * 2 + 4;
        } else if (2 == n2 + 1) {
            dialogCount |= 1 << n * 2 + 4 + 1;
        }
    }

    static final int adjustStat(int n, int n2) {
        int n3 = 0;
        // Any n other than 0 to 2 changes nothing and returns 0.
        switch (n) {
            case 0: {
                hudOffsetX = n3 = GameCanvas.packByte(hudOffsetX, 0, n2);
                break;
            }
            case 1: {
                animTick = n3 = GameCanvas.packByte(animTick, 0, n2);
                break;
            }
            case 2: {
                menuCursor = n3 = GameCanvas.packByte(menuCursor, 0, n2);
            }
        }
        return n3;
    }

    static final void updateMenu3() {
        switch (state) {
            case 0: {
                GameCanvas.enterScene(143);
                soundEnabled2 = false;
                GameCanvas.moveCursor(0, -1);
                state = 2;
                break;
            }
            case 1: {
                break;
            }
            default: {
                GameCanvas.enterMenu();
            }
        }
    }

    static final void drawCursor(int n) {
        // The cursor text blinks, showing only when frameCounter % 8 is 5, 6 or 7.
        if (frameCounter % 8 > 4) {
            font.setFrame(0);
            font.drawText(graphics, GameCanvas.getString(0, 0), 120, n, 17);
        }
    }

    static final int extractByte(int n, int n2) {
        // Byte 0 is the lowest. For example, 0x12345678 with n2 = 1 gives 0x56.
        return n >> n2 * 8 & 0xFF;
    }

    static final String getText(int n) {
        // The text id packs a table number above a 9-bit index. For example, 600 reads table 1,
        // entry 88.
        return GameCanvas.getString(n / 512, n & 0x1FF);
    }

    static final void drawScene() {
        boolean bl = cheatEnabled;
        // cheatEnabled is forced on only while the game draws and is then restored, so the
        // caller's value survives.
        cheatEnabled = true;
        GameCanvas.drawGame();
        if (true == Actor.hasOverlay()) {
            Actor.overlay.draw(graphics);
        }
        cheatEnabled = bl;
        // The translucent fill comes last so it dims the game and the overlay alike.
        GameCanvas.fillRectAlpha(graphics, 0, 0, 240, 320, -1610612736);
    }

    static final int getPageState() {
        // Returns 2 once the next chapter's flag is set, rank if only the current one is, and 0
        // otherwise.
        return GameCanvas.isInputFlagSet(chapter + 1) ? 2 : (GameCanvas.isInputFlagSet(chapter) ? rank : 0);
    }

    static final void loadText(int n) {
        int[] nArray = new int[1024];
        GameCanvas.aimLevel = n;
        alertText = GameCanvas.getText(aimLevel);
        GameCanvas.cursorIndex = font.wrapLines(alertText.toCharArray(), 0, alertText.length(), 200, nArray);
        // cursorIndex ends up as the wrapped text height in pixels (line count times line height)
        // at a wrap width of 200.
        GameCanvas.cursorIndex *= font.lineHeight();
        GameCanvas.distance = 0;
        GameCanvas.menuSelection = 1;
    }

    static final void drawSpriteAt(int n, int n2) {
        // Nothing is queued while sound is off, and n2 is limited to 0..24 before soundTable is
        // indexed.
        if (soundEnabled2 && n2 >= 0 && n2 < 25) {
            soundPlayer.queuePlay(n, n2, soundTable[n2][1], soundTable[n2][2], soundTable[n2][3]);
        }
    }

    static final void updateStats() {
        int n = levelIndex2;
        int n2 = levelIndex2 + 1;
        byte by = 6;
        GameCanvas.slotOrder[by] = 0;
        GameCanvas.atkValues[0] = GameCanvas.clampNonNegative(GameCanvas.atkValues[0] + dailyGain);
        if (GameCanvas.isSpecialItem(n)) {
            defValues[0] = GameCanvas.clampNonNegative(defValues[0] + 1);
        }
        centerBounds[0] = GameCanvas.clampNonNegative(centerBounds[0] + counters[2] / 1000);
        // Score is dailyGain*100 plus gold times shopTable[0][2], minus 10 per elapsed second and
        // 2000 per counters[1], floored at 0. For example, 3*100 + 5*20 - 65*10 - 0 = -250 becomes
        // 0.
        GameCanvas.slotOrder[7] = dailyGain * 100 + gold * shopTable[0][2] - counters[2] / 1000 * 10 - counters[1] * 2000;
        if (GameCanvas.slotOrder[7] < 0) {
            GameCanvas.slotOrder[7] = 0;
        }
        bottomBounds[0] = GameCanvas.clampNonNegative(bottomBounds[0] + GameCanvas.slotOrder[7]);
        // For any levelIndex2 of 1 or more, rank is set to 1 and the stored progress value drops
        // to 0.
        if (n2 >= 2) {
            rank = 1;
            n2 = 0;
        } else if (3 == chapter + 1 || chapter < 3 && !GameCanvas.isInputFlagSet(chapter + 1)) {
            rank = Math.max(n2, rank);
        }
        // rank never leaves this method above 1.
        if (rank >= 2) {
            rank = 1;
        }
        GameCanvas.storeInt(animBuffer, 8, chapter);
        if (GameCanvas.byteAt(animBuffer, 14) < n2) {
            GameCanvas.storeInt(animBuffer, 14, n2);
        }
        GameCanvas.storeShort(animBuffer, 40, (short)GameCanvas.slotOrder[8]);
        GameCanvas.storeShort(animBuffer, 42, (short)GameCanvas.slotOrder[9]);
        GameCanvas.storeShort(animBuffer, 32, (short)0);
        GameCanvas.storeInt(animBuffer, 14, (byte)rank);
        GameCanvas.saveSettings();
        GameCanvas.syncSaveData(true);
    }

    static final void loadResources(int n) throws Exception {
        if (n == 0) {
            GameCanvas.setLevel(11);
            fontTitle = GameCanvas.loadSprite(tileTypes[levelIndex2 * 2 + 0]);
        } else if (n == 1) {
            backgroundSprite = GameCanvas.loadSprite(tileTypes[levelIndex2 * 2 + 1]);
            GameCanvas.resetStream();
        } else if (n == 2) {
            fontTitle.setFrame(0);
            fontTitle.copyFrames(0, 0, -1, -1);
            fontTitle.clearPixels();
        } else if (n == 3) {
            backgroundSprite.setFrame(0);
            backgroundSprite.copyFrames(0, 0, -1, -1);
            backgroundSprite.clearPixels();
            // Frame size is measured in 24-pixel cells. A 480x360 frame gives 20 by 15.
            cursorX = backgroundSprite.frameWidth(0) / 24;
            animFrame2 = backgroundSprite.frameHeight(0) / 24;
        }
        // Loading is split into steps 0 to 3. Steps 2 and 3 need the sprites from steps 0 and 1,
        // so the order is fixed.
        System.gc();
    }

    static final void drawBanner(int n, int n2) {
        Image[] imageArray = new Image[]{backgroundImage, backgroundImage2};
        // n must be 0 or 1. A missing image is replaced by a black screen, and a negative n2 draws
        // no title.
        if (null != imageArray[n]) {
            graphics.drawImage(imageArray[n], 0, 0, 0);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (n2 >= 0) {
            font.setFrame(5);
            font.drawText(graphics, GameCanvas.getText(n2), 120, 15, 3);
        }
    }

    static final int computeSlot(int n, int n2) {
        int n3 = -1;
        switch (n) {
            // Cases 0 to 2 fall through into case 3. The substituted n2 is then no longer -1, so
            // cursorIndex is only used for n == 3. Any other n returns -1.
            case 0: 
            case 1: 
            case 2: {
                if (-1 == n2) {
                    n2 = GameCanvas.tierCount(n) + 1;
                }
            }
            case 3: {
                int n4 = enemyTable.length - n;
                if (-1 == n2) {
                    n2 = cursorIndex;
                }
                // Rows past enemyTable.length - n return -1 instead of reading the table.
                n3 = n2 >= n4 ? -1 : GameCanvas.tableValue(n, n2, 0);
            }
        }
        return n3;
    }

    public static final Actor findItem(int n) {
        // activeItem is checked before the list. Null slots are skipped and the first match wins.
        if (activeItem == null || activeItem.id != n) {
            for (int i = 0; i < activeCount; ++i) {
                if (activeList[i] == null || activeList[i].id != n) continue;
                return activeList[i];
            }
            return null;
        }
        return activeItem;
    }

    static final void clearCounters() {
        for (int i = 0; i < 5; ++i) {
            GameCanvas.counters[i] = 0;
        }
    }

    public static final Actor findOverlay(int n) {
        for (int i = 0; i < itemCount2; ++i) {
            if (actorQueue[i] == null || actorQueue[i].id != n) continue;
            return actorQueue[i];
        }
        return null;
    }

    static final void updateSelect() {
        new String();
        int n = cursorIndex;
        int[] nArray = new int[]{25};
        switch (state) {
            case 0: {
                GameCanvas.moveCursor(-1, 1);
                cursorIndex = 0;
                GameCanvas.loadSprites(nArray);
                state = 2;
                break;
            }
            case 2: {
                // The confirm key leaves before drawing. Otherwise case 2 falls through into case
                // 3 and the page is drawn every frame.
                if (GameCanvas.isKeyPressed(131072)) {
                    if (6 == lastKey) {
                        GameCanvas.changeScreen(6);
                        GameCanvas.updateTitle();
                        GameCanvas.setSelection(2);
                    } else {
                        GameCanvas.showDialog(3);
                    }
                    return;
                }
                if (GameCanvas.isKeyPressed(4112)) {
                    --n;
                } else if (GameCanvas.isKeyPressed(8256)) {
                    ++n;
                }
                if (n != cursorIndex) {
                    // wrap around the seven pages
                    n += 7;
                    n %= 7;
                    cursorIndex = n;
                }
            }
            case 3: {
                GameCanvas.drawBanner(1, 112);
                String string2 = GameCanvas.formatText(GameCanvas.getText(149 + cursorIndex));
                font.setFrame(0);
                font.drawString(graphics, string2, 120, 160, 3, 220);
                GameCanvas.drawSprite(20, 11, 100, 294, 0, 0, 0);
                GameCanvas.drawSprite(20, 12, 140, 294, 0, 0, 0);
                font.setFrame(2);
                // The page number shown is 1-based, so index 0 prints 1/7.
                String string3 = new StringBuffer().append(n + 1).append("/").append(7).toString();
                font.drawText(graphics, string3, 120, 298, 33);
                break;
            }
        }
    }

    static final void startTransition(int n, int n2) {
        // Nothing happens when activeItem.kind is 60. n must be 0 to 8 to index the key masks.
        if (60 != activeItem.kind) {
            int[] nArray = new int[]{1, 2, 16388, 8, 4112, 65568, 8256, 128, 33024};
            GameCanvas.countdown = n2;
            GameCanvas.hintY = n2;
            // A negative n2 still gives a countdown of 1, while hintY keeps the negative value.
            if (GameCanvas.hintY < 0) {
                GameCanvas.countdown = 1;
            }
            GameCanvas.atk = nArray[n];
            GameCanvas.pauseScripts();
            GameCanvas.flagD = true;
            GameCanvas.exitRequested = true;
            GameCanvas.hoverIndex = n * 3 + 42;
            activeItem.setup(14, 13, GameCanvas.hoverIndex, 302);
            activeItem.cameraTarget.moving = false;
            // 120 is half the 240-pixel screen width, so the camera centers horizontally on the
            // view.
            activeItem.cameraTarget.x = scrollX + 120;
            activeItem.cameraTarget.y = GameCanvas.cursorY2 + 250;
        }
    }

    static final void removeInactive() {
        GameCanvas.projectileCount = 0;
        for (int i = 0; i < activeCount; ++i) {
            if (GameCanvas.activeList[i] == null) continue;
            Actor actor = GameCanvas.activeList[i];
            // Actors stay in the draw order if active or if flagged 0x10 or 0x100. A dropped
            // selected actor is deactivated and cleared.
            if (actor.isActive() || (actor.flags & 0x10) != 0 || (actor.flags & 0x100) != 0) {
                GameCanvas.insertSortedSprite(actor);
                continue;
            }
            if (actor != Actor.selected) continue;
            Actor.selected.deactivate();
            Actor.selected = null;
        }
        // Queued actors are drawn only while scripts run, and those flagged 0x80 are skipped.
        if (GameCanvas.hasActiveScripts()) {
            for (int i = 0; i < itemCount2; ++i) {
                if (GameCanvas.actorQueue[i] == null) continue;
                Actor actor = GameCanvas.actorQueue[i];
                if (!actor.isActive() || (actor.flags & 0x80) != 0) continue;
                GameCanvas.insertSortedSprite(actor);
            }
        }
        // activeItem is inserted last unless flagged 0x80.
        if ((GameCanvas.activeItem.flags & 0x80) == 0) {
            GameCanvas.insertSortedSprite(GameCanvas.activeItem);
        }
    }

    static final void loadLevel(int n) throws Exception {
        GameCanvas.setLevel(ids[n]);
        // Both chunks are read before either static is replaced. A failed read leaves the previous
        // map data in place.
        byte[] byArray = GameCanvas.readChunkData(0);
        byte[] byArray2 = GameCanvas.readChunkData(7);
        GameCanvas.resetStream();
        mapBytes = byArray;
        bufferBytes = byArray2;
    }

    public final String getLabel(int n) {
        return labels[n];
    }

    public final int getFlag(int n) {
        return flagTable[n];
    }

    protected final void initialize() {
        // Setup runs once. paint draws nothing until dirtyFlag is set here.
        if (!this.dirtyFlag) {
            GameCanvas.loadAssets();
            Actor.reset();
            SpriteAtlas.reset();
            paused = false;
            random = new Random(System.currentTimeMillis());
            currentScreen = 1;
            lastKey = -1;
            frameCounter = 0;
            instance = this;
            this.dirtyFlag = true;
        }
    }

    @Override
    protected final void hideNotify() {
        // Repeated hide calls reset sound channels only once.
        if (true != paused) {
            paused = true;
            GameCanvas.resetSoundChannels();
        }
    }

    @Override
    protected final void keyPressed(int n) {
        GameCanvas.onKeyDown(GameCanvas.translateKey(n));
    }

    @Override
    protected final void keyReleased(int n) {
        GameCanvas.onKeyUp(GameCanvas.translateKey(n));
    }

    @Override
    public final void paint(Graphics graphics2) {
        graphics = graphics2;
        if (this.dirtyFlag) {
            GameCanvas.renderFrame(graphics2);
        }
    }

    @Override
    public final void run() {
        this.initialize();
        // The loop ends only on screen 19, which shutdown selects. While paused it sleeps 1 ms per
        // pass.
        while (currentScreen != 19) {
            if (!paused) {
                this.repaint();
                this.serviceRepaints();
                long l = System.currentTimeMillis();
                // Keeps the last-update stamp from lying in the future if the clock steps back, so
                // the sleep below never grows past delay.
                timeSinceLastUpdate = timeSinceLastUpdate < l ? timeSinceLastUpdate : l;
                // sleep for the rest of the frame time, at least 1 ms
                try {
                    Thread.sleep(1L > (long)delay - (l - timeSinceLastUpdate) ? 1L : (long)delay - (l - timeSinceLastUpdate));
                }
                catch (Exception exception) {
                }
                timeSinceLastUpdate = System.currentTimeMillis();
                if (currentScreen != 11 || GameCanvas.hasActiveScripts() || System.currentTimeMillis() <= l) continue;
                // Play time in milliseconds is only accumulated on screen 11 while no scripts run.
                // updateStats reads it as counters[2] / 1000 seconds, so 65000 ms counts as 65.
                counters[2] = (int)((long)counters[2] + (System.currentTimeMillis() - l));
                continue;
            }
            timeSinceLastUpdate = Math.min(timeSinceLastUpdate, System.currentTimeMillis());
            try {
                Thread.sleep(1L);
            }
            catch (Exception exception) {
            }
        }
        KoDHX031211_182301960.instance.destroyApp(true);
    }

    public final void resumeGame() {
        this.showNotify();
    }

    public final void pauseGame() {
        this.hideNotify();
    }

    @Override
    protected final void showNotify() {
        if (paused) {
            paused = false;
            if (keyCount == 0 && 2 == itemCount) {
                GameCanvas.setSelection(1);
            }
            // Screens 2, 10 and 16 keep their frame count across a pause.
            if (currentScreen != 2 && currentScreen != 10 && currentScreen != 16) {
                frameCounter = 0;
            }
            if (currentScreen == 11) {
                GameCanvas.showDialog(3);
            }
            // Restarting the stamp keeps the paused interval out of the first frame's timing and
            // out of counters[2].
            timeSinceLastUpdate = System.currentTimeMillis();
            // Sound is stopped on resume except on screen 5 when keyCount is 3, or when keyCount
            // is 0 and ammoA is 3.
            if (5 != currentScreen || 3 != keyCount && (keyCount != 0 || 3 != ammoA)) {
                GameCanvas.stopSound();
                if (!fetchPending) {
                    fetchPending = true;
                }
            }
            // Keys pressed during the pause are cleared so they do not act after resuming.
            GameCanvas.clearKeyState();
        }
    }

    public final void shutdown() {
        GameCanvas.changeScreen(19);
        GameCanvas.closeAudio();
        GameCanvas.releaseResources();
        Actor.clearAll();
    }
}
