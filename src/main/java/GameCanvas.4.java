import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas implements Runnable, Callbacks, Listener, GameConstants {
    public static int frameCounter;
    public static int currentScreen;
    static int state;
    static int[] idList;
    static int[] itemFrame;
    static int keyState;
    static int currentKey;
    static int scrollOffset;
    static int cursorMapX;
    static int cursorMapY;
    static byte[] mapBytes;
    static byte[] tileData;
    static int dialogCount;
    static int animFrame;
    static boolean soundEnabled2;
    static SoundPlayer soundPlayer;
    static int gold;
    static int dailyGain;
    static int cursorX;
    static int animFrame2;
    static int[] rowIds;
    static String[][] stringTable;
    static InputStream resourceStream;
    static int lastSpriteId;
    static int lastChunkOffset;
    static int chunkLength;
    static int cursorY;
    static int cellSize;
    static byte fadeDirection;
    static byte effectTrack;
    static int flagBits;
    static int aimLevel;
    static String alertText;
    static int cursorIndex;
    static int distance;
    static byte[] inputBuffer;
    static int inputLength;
    static long rangeLow;
    static long lastTime;
    static byte[] decodeBuffer;
    static int inputPos;
    static short[] frameSlots;
    static int bonusLevel;
    static final byte[] flagTable = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static SpriteAtlas font;
    public static SpriteAtlas[] sprites;
    static final int[] priceTable;
    static int levelIndex;
    static Actor battle;
    public static int levelIndex2;
    public static int chapter;
    static final int[] levelOffsets;
    static int ammoA;
    static int ammoB;
    static final int[] fieldTable;
    static int keyCount;
    static int healthPoints;
    public static byte[][][] mapLayers;
    public static short[] sourceX;
    public static short[] slotStates;
    public static int[][] frameTable;
    public static boolean canvasReady;
    static byte[] bufferBytes;
    static int countdown;
    static int hintY;
    static int atk;
    static int[] enemyIds;
    static boolean flagD;
    static int[] slotOrder;
    static int[] itemCounts;
    static boolean exitRequested;
    static byte[] dataA;
    static byte[] animBuffer;
    static byte[] cursorData;
    static int[] digitValues;
    static int hoverIndex;
    static int[] atkValues;
    static int[] defValues;
    static int[] bottomBounds;
    static int[] centerBounds;
    static int[] counters;
    static int[] layoutSpacing;
    public static boolean[] visibleFlags;
    public static boolean[] enabledFlags;
    static Random random;
    static int[][] levelTable;
    static int[][] exitTable;
    static Graphics graphics;
    static int[][] priceTable2;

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
            if (isSpecialLevel(levelIndex2)) {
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
                if (true == Actor.hasCurrent()) {
                    Actor.current.setActive(true);
                }
                if (!quickMode) {
                    updateStats();
                }
                startAnimation(0, 0, 18, stepOffset, false, 1);
                state = 2;
                break;
            case 1:
                clearSlots(new int[]{18});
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
                            if (true == ready) {
                                // stepOffset is local and recomputed on every call. Incrementing
                                // it only picks the next sequence number; the following call sees
                                // branch 1.
                                startAnimation(0, 0, 18, ++stepOffset, false, 0);
                            }
                            break;
                        case 1:
                            if (hasKeyPressed()) {
                                // Jumping by two skips sequence 1 + offset and lands on the
                                // closing branch 2.
                                startAnimation(0, 0, 18, stepOffset += 2, false, 1);
                            } else {
                                drawSprite(18, 6, 0, 0, 0, 0, 0);
                            }
                            break;
                        case 2:
                            if (true == ready) {
                                if (3 != nextState) {
                                    frameCounter = 0;
                                }
                                battle = null;
                                setScene(nextScene);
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
                int[] sprIdx = {2, 2, 2, 2, -1, 5};
                String[] strRows = {formatTime((counters[2] / 1000)), new String(new StringBuffer().append("").append(dailyGain).toString()), new String(new StringBuffer().append("").append(gold).toString()), new String(new StringBuffer().append("").append(counters[1]).toString()), null, new String(new StringBuffer().append(getText(156)).append(slotOrder[7]).toString())};
                drawScene();
                // One row is revealed per frame. frameCounter is reset to 0 when state 4 is
                // entered from the closing branch.
                int numRows = frameCounter / 1;
                if (numRows > textRows.length) {
                    if (10 == nextScene) {
                        drawProgress();
                        if (isKeyPressed(65568)) {
                            initPause();
                            break;
                        }
                        setSoftKeys(-1, -1);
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
                    setSoftKeys(-1, -1);
                }
                if (keyCount != 0) {
                    sprites[18].drawFrame(graphics, 2, 0, 0, -40, 0, 0, 0);
                    graphics.setColor(0);
                    graphics.fillRect(9, 80, 222, 125);
                    graphics.setColor(8947848);
                    graphics.drawRect(9, 80, 222, 125);
                    int rowY = 103;
                    for (int i5 = 0, len = Math.min(numRows, textRows.length); i5 < len; i5++) {
                        // The -1 entry is a blank spacer; it still advances rowY by 16, so the
                        // rows sit at 103, 119 … 183.
                        if (textRows[i5] > 0) {
                            font.setFrame(sprIdx[i5]);
                            font.drawText(graphics, getString(0, textRows[i5]), 30, rowY, 6);
                            font.drawText(graphics, strRows[i5], 155, rowY, 6);
                        }
                        rowY += 16;
                    }
                }
                break;
            case 5:
                new String();
                drawBanner(1, -1);
                drawSprite(19, 7, 120, 30, 0, 0, 0);
                int sprFrame;
                switch (levelIndex2) {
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
                int firstTarget = getFirstStat(levelIndex2);
                int secondTarget = getSecondStat(levelIndex2);
                // Counting only advances once the animation has finished.
                if (true == isTurnReady()) {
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
                        if (isKeyPressed(65568)) {
                            // The totals are committed only on confirm and saved right away. Until
                            // then the display shows slotOrder[7] plus the running cursorIndex.
                            slotOrder[7] += firstTarget;
                            slotOrder[6] = secondTarget;
                            bottomBounds[0] = clampNonNegative(firstTarget + bottomBounds[0]);
                            digitValues[0] = clampNonNegative(digitValues[0] + slotOrder[6]);
                            saveSettings();
                            syncSaveData(true);
                            changeScreen(15);
                            break;
                        }
                    }
                    sprites[19].drawFrame(graphics, 6, sprites[19].getFrameCount(6) - 1, 120, 150, 0, 0, 0);
                    font.setFrame(5);
                    String str9 = new StringBuffer().append(getText(156)).append(slotOrder[7] + cursorIndex).toString();
                    font.drawText(graphics, getText(127), 30, 247, 20);
                    font.drawText(graphics, str9, 150, 247, 20);
                    str9 = new StringBuffer().append("").append(distance).toString();
                    font.drawText(graphics, getText(128), 30, 267, 20);
                    font.drawText(graphics, str9, 150, 267, 20);
                } else if (battle != null && battle.animation != null && 2 == battle.animationId && battle.frameIndex == 0) {
                    playSound(22);
                }
                setSoftKeys(-1, -1);
                break;
        }
    }

    /**
     * Routes menu commands. When not confirming, a false accepted means back, handled per
     * keyCount. When confirming, declining restores the menu and selection the dialog came from.
     */
    static final void handleCommand(boolean confirming, int command, boolean accepted) {
        if (!confirming) {
            if (!accepted) {
                switch (keyCount) {
                    case 2:
                        showDialog(1);
                        break;
                    case 3:
                        changeScreen(11);
                        break;
                    case 5:
                        showDialog(1);
                        break;
                    case 6:
                        battle = null;
                        state = 12;
                        break;
                    case 9:
                        setScene(5);
                        setSelection(1);
                        state = 16;
                        break;
                    case 11:
                        showDialog(1);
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
                        enterScene(148);
                        break;
                    case 50:
                    case 51:
                    case 52:
                        // Confirmation opens only while a higher row exists in levelTable.
                        if (getUpgradeLevel(command - 50) + 1 < levelTable.length)
                        {
                            enterScene(158);
                        }
                        break;
                    case 53:
                        // Slot 53 can be bought only if the entry at cursorIndex is neither owned
                        // nor disabled.
                        if (true != isFlagSet(cursorIndex) && true != isDisabled(cursorIndex)) {
                            if (getUpgradeLevel(command - 50) + 1 < levelTable.length) {
                                enterScene(158);
                            }
                        }
                        break;
                    case 59:
                    case 60:
                        if (59 == command) {
                            state = 12;
                            levelIndex = levelForProgress(getPageState());
                        } else {
                            loadSprites(new int[]{0});
                            setScene(9);
                            // The cursor starts on the active entry, and aimLevel -1 clears any
                            // leftover message.
                            cursorIndex = effectTrack;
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
                        stopSound2();
                        state = 14;
                        startAnimation(95, 130, 19, 5, false, 1);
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
                        enterScene(command);
                        break;
                    case 111:
                        changeScreen(6);
                        break;
                    case 112:
                        changeScreen(7);
                        break;
                    case 114:
                        restoreState(true);
                        break;
                    case 124:
                        resetGame();
                        levelIndex2++;
                        // Advances to the next level and opens it only while levelIndex2 stays
                        // below 2.
                        if (levelIndex2 < 2) {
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
                        soundEnabled2 = !soundEnabled2;
                        // The label switches between strings 144 and 145. A short sound plays only
                        // when sound is turned on.
                        setSlot(getCurrentIndex(), 146, soundEnabled2 ? 144 : 145);
                        stopSound2();
                        if (soundEnabled2) {
                            playSound(16);
                        }
                        break;
                    case 147:
                        enterScene(160);
                        break;
                    case 166:
                        openSubmenu(1);
                        break;
                }
            }
        } else {
            // Choosing the entry with value 142 counts as declining.
            if (true == accepted && 142 == getCurrentValue()) {
                accepted = false;
            }
            switch (command) {
                case 108:
                    if (true == accepted) {
                        restoreState(true);
                    } else {
                        setScene(3);
                        setSelection(1);
                    }
                    break;
                case 109:
                    if (true == accepted) {
                        restoreState(false);
                    } else {
                        setScene(3);
                        setSelection(2);
                    }
                    break;
                case 110:
                    if (true == accepted) {
                        resetGame();
                        showDialog(1);
                    } else {
                        setScene(3);
                        setSelection(3);
                    }
                    break;
                case 113:
                    if (true == accepted) {
                        changeScreen(18);
                    } else {
                        setScene(3);
                        setSelection(6);
                    }
                    break;
                case 115:
                case 125:
                    if (true == accepted) {
                        restoreState(false);
                    } else {
                        setScene(ammoA);
                        setSelection(1);
                    }
                    break;
                case 116:
                    if (true == accepted) {
                        resetGame();
                        if (8 == ammoA) {
                            levelIndex2++;
                            // Toggles levelIndex2 between 0 and 1.
                            levelIndex2 %= 2;
                        }
                        showDialog(1);
                    } else {
                        setScene(ammoA);
                        setSelection(2);
                    }
                    break;
                case 117:
                case 126:
                    if (true == accepted) {
                        changeScreen(18);
                    } else {
                        setScene(ammoA);
                        setSelection(3);
                    }
                    break;
                case 143:
                    confirmExit(accepted);
                    break;
                case 148:
                    if (true == accepted) {
                        changeScreen(18);
                    } else {
                        setScene(1);
                        setSelection(3);
                    }
                    break;
                case 158:
                    int item = ammoB;
                    if (true == accepted) {
                        int price = getUpgradePrice(item);
                        // The purchase goes ahead only if the whole price is covered; otherwise
                        // the balance is untouched.
                        if (bottomBounds[0] >= price) {
                            bottomBounds[0] -= price;
                            // Item 3 buys the entry at cursorIndex by setting its bit; the other
                            // items go up one level.
                            if (3 == ammoB) {
                                flagBits |= 1 << cursorIndex;
                            } else {
                                adjustStat(item, getUpgradeLevel(item) + 1);
                            }
                            // 48 and 49 are string ids for the success and shortfall messages that
                            // updateSelection state 15 shows.
                            aimLevel = 48;
                            saveSettings();
                            syncSaveData(true);
                        } else {
                            aimLevel = 49;
                        }
                    }
                    // The screen returns to the upgrade list with the item reselected, whether the
                    // purchase was accepted, declined or failed.
                    setScene(9);
                    setSelection(item);
                    break;
                case 160:
                    if (true == accepted) {
                        clearProgress();
                        cursorIndex = 1;
                    } else {
                        setScene(11);
                        setSelection(1);
                    }
                    break;
            }
        }
    }

    /**
     * Unpacks an LZMA stream with a header into decodeBuffer, sized from the header's size field.
     * It replaces decodeBuffer and leaves frameSlots and inputBuffer null.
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
        frameSlots = new short[numProbs];
        decodeLzma(numProbs * 2, lc, lp, pb, gDataC, decompSize);
        // Only decodeBuffer must outlive the call, so the probability table and the input are
        // dropped before the collection request.
        frameSlots = null;
        inputBuffer = null;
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
        inputBuffer = data;
        inputLength = length;
        inputPos = 0;
        lastTime = 0L;
        // rangeLow starts at the full unsigned 32-bit range, so it needs a long; an int would be
        // negative.
        rangeLow = 4294967295L;
        // The range decoder starts from the first five input bytes
        for (int i = 0; i < 5; i++) {
            lastTime = lastTime << 8 | readInputByte();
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

    static final void stopSound() {
        if (soundPlayer != null) {
            soundPlayer.resumeChannel(1);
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
                if (true == battle.isLastFrame() && battle.frameCount > 0) {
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
        return null == battle ? -1 : battle.sequence;
    }

    static final int getLevelIndex() {
        // Returns the last row whose threshold does not exceed digitValues[0]. This relies on
        // priceTable2 being ascending in column 0: with thresholds 0, 100 and 300, a value of 150
        // gives 1. A value below the first threshold gives -1.
        for (int i = 0; i < priceTable2.length; i++) {
            if (digitValues[0] < priceTable2[i][0]) {
                return i - 1;
            }
        }
        return priceTable2.length - 1;
    }

    static final void drawRows() {
        boolean showSlots;
        if (53 == getCurrentValue()) {
            showSlots = true;
        } else {
            showSlots = false;
        }
        int[] levels = {0, 0, 0};
        int[] columns = {4, 0, 2};
        int[] current = {0, 0, 0};
        int[] next = {0, 0, 0};
        drawBackground(graphics, true, true, 0, 3);
        int spacing = layoutSpacing[4];
        int rowY = layoutSpacing[2];
        for (int i8 = 0; i8 < 3; i8++) {
            levels[i8] = getUpgradeLevel(i8);
        }
        for (int i8 = 0; i8 < 3; i8++) {
            // Items 0, 1 and 2 read columns 4, 0 and 2 of levelTable.
            current[i8] = levelTable[levels[i8]][columns[i8]];
            if (levels[i8] + 1 < levelTable.length) {
                next[i8] = levelTable[levels[i8] + 1][columns[i8]];
            } else {
                // -1 marks an item already at the top row.
                next[i8] = -1;
            }
        }
        for (int i8 = 0; i8 < 3; i8++) {
            drawStatBar(i8, 140, rowY - 4, 200, rowY - 4, 185, rowY + 0, current[i8], next[i8]);
            rowY += spacing;
        }
        if (true == showSlots) {
            drawSprite(20, 25, layoutSpacing[1], 158, 0, 0, 0);
            drawSprite(20, 13, 12, 158, 0, 0, 0);
        }
        drawSlotPanel(showSlots);
    }

    static final void drawPanel() {
        int i1 = 190;
        int i2 = 150;
        Graphics gfx = graphics;
        drawBanner(1, 7);
        for (int i3 = 0; i3 < 4; i3++) {
            // The other three levels are drawn first and the selected one last, so it sits on top.
            // For levelIndex 2 the order is 3, 0, 1, 2. Each card moves 22 left and 3 down.
            int i4 = (levelIndex + i3 + 1 + 4) % 4;
            int i5 = getPageState() >= levelOffsets[i4] ? priceTable[i4] : 0;
            sprites[19].setFrame(3 == i3 ? 0 : 1);
            drawSprite(19, i5, i2, i1, 0, 0, 0);
            i1 += 3;
            i2 -= 22;
        }
        sprites[19].setFrame(0);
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
        setSoftKeys(0, 1);
        switch (state) {
            case 0:
                loadSprites(new int[]{19, 20});
                if (isInputFlagSet(1)) {
                    setScene(2);
                    state = 19;
                } else {
                    state = 20;
                }
                playMusic(1);
                setTransition(4);
                break;
            case 1:
                clearSlots(new int[]{0, 19});
                stopSound2();
                break;
            case 12:
                if (isKeyPressed(0x20000)) {
                    setScene(5);
                    state = 16;
                } else {
                    if (isKeyPressed(0x50020)) {
                        // A locked level ignores confirm and falls through to the normal redraw.
                        if (getPageState() >= levelOffsets[levelIndex]) {
                            setScene(6);
                            state = 13;
                            break;
                        }
                    } else if (isKeyPressed(4112)) {
                        levelIndex--;
                    } else if (isKeyPressed(8256)) {
                        levelIndex++;
                    }
                    // A step from either end wraps within the four levels. This runs only when the
                    // confirm key did not start a level.
                    if (levelIndex < 0) {
                        levelIndex = 3;
                    } else if (levelIndex >= 4) {
                        levelIndex = 0;
                    }
                    drawPanel();
                    // This reads the entry after the selected level, so levelOffsets needs at
                    // least five entries when levelIndex is 3.
                    if (getPageState() >= levelOffsets[levelIndex + 1]) {
                        font.setFrame(3);
                        font.drawText(graphics, getString(0, 82), 90, 209, 3);
                    }
                    font.setFrame(0);
                    String string = new StringBuffer().append(levelIndex + 1).append("/").append(4).toString();
                    font.drawText(graphics, string, 235, 204, 24);
                    int i1 = (getPageState() >= levelOffsets[levelIndex] ? (levelIndex) + 67 : 71);
                    font.drawString(graphics, getString(0, i1), 10, 227, 20, 220);
                    string = new StringBuffer().append(getString(0, 159)).append(exitTable[levelIndex][2]).toString();
                    i1 = 4;
                    if (getPageState() >= levelOffsets[levelIndex]) {
                        i1 = 2;
                        setSoftKeys(0, 1);
                    } else {
                        setSoftKeys(-1, 1);
                    }
                    font.setFrame(i1);
                    font.drawText(graphics, string, 120, 312, 33);
                }
                break;
            case 13:
                drawPanel();
                font.setFrame(0);
                font.drawText(graphics, getString(0, 73), 120, 227, 17);
                enterMenu();
                if (14 == state) {
                }
                break;
            case 14:
                drawPanel();
                setSoftKeys(-1, -1);
                if (true == isTurnReady()) {
                    battle = null;
                    System.gc();
                    // The level id is the chosen level's offset plus bonusLevel; the short at 15
                    // in animBuffer is cleared before the switch.
                    levelIndex2 = levelOffsets[levelIndex] + bonusLevel;
                    writeShort(animBuffer, 15, (short) 0);
                    changeScreen(10);
                } else if (battle != null && battle.animation != null && 2 == battle.animationId && battle.frameIndex == 0) {
                    playSound(22);
                }
                break;
            case 15:
                int value = -1;
                drawBanner(1, 58);
                drawClippedText(gfx, 0, 38, 240, 170, 0xC0000000);
                gfx.setColor(7829367);
                gfx.drawRect(-1, 38, 242, 170);
                setSoftKeys(0, 1);
                if (9 == keyCount) {
                    drawRows();
                    // -1 means no result message is showing. While a message shows, distance keeps
                    // the title of the item that was bought.
                    if (-1 == aimLevel) {
                        distance = getCurrentIndex();
                    }
                    drawTitle(distance + 41);
                    priceInfo: {
                        switch (getCurrentValue()) {
                            case 53:
                                if (!isFlagSet(cursorIndex)) {
                                    value = computeSlot(3, cursorIndex);
                                    break;
                                }
                                // An owned entry in slot 53 has no price, so the whole price block
                                // is skipped.
                                break priceInfo;
                        }
                        if (-1 == value) {
                            value = getUpgradePrice(getCurrentIndex());
                        }
                        font.setFrame(0);
                        if (value > 0) {
                            font.drawText(gfx, getText(78 - 24), 10, 218, 6);
                            font.drawText(gfx, getText(79 - 24), 10, 231, 6);
                            font.drawText(gfx, new StringBuffer().append(getText(156)).append(bottomBounds[0]).toString(), 100, 231, 6);
                            // Frame 3 when the balance covers the price, frame 4 when it does not.
                            int i2 = bottomBounds[0] >= value ? 3 : 4;
                            font.setFrame(i2);
                            font.drawText(gfx, new StringBuffer().append(getText(156)).append(value).toString(), 100, 218, 6);
                        } else {
                            if (53 != getCurrentValue()) {
                                font.setFrame(3);
                                font.drawText(gfx, getText(162), 10, 224, 6);
                            }
                            // A price of zero or below means nothing is left to buy, so the left
                            // soft key is removed.
                            setSoftKeys(-1, 1);
                        }
                    }
                    if (-1 != aimLevel) {
                        setSoftKeys(-1, -1);
                        gfx.setColor(0);
                        gfx.fillRect(0, 110, 240, 120);
                        gfx.setColor(0xF0F8);
                        gfx.drawRect(0, 110, 242, 120);
                        font.setFrame(2);
                        font.drawText(gfx, getString(0, aimLevel), 120, 150, 17);
                        drawCursor(195);
                        // Dismissing the message puts the cursor back on the item and clears
                        // aimLevel.
                        if (isKeyPressed(65568)) {
                            setSelection(healthPoints - 50);
                            aimLevel = -1;
                        }
                    } else {
                        if (53 == getCurrentValue()) {
                            if (isKeyPressed(4112)) {
                                // Sixteen entries, one per bit of flagBits set by purchases. The
                                // +16 keeps the left step from going negative.
                                cursorIndex = (cursorIndex - 1 + 16) % 16;
                            } else if (isKeyPressed(8256)) {
                                cursorIndex = (cursorIndex + 1) % 16;
                            }
                            // Only an owned entry that differs from the active one is applied. The
                            // choice is stored at byte 54 of animBuffer.
                            if (isFlagSet(cursorIndex) && (byte) cursorIndex != effectTrack && isKeyPressed(327712)) {
                                effectTrack = (byte) cursorIndex;
                                writeByte(animBuffer, 54, (int) effectTrack);
                            }
                        }
                        enterMenu();
                    }
                } else {
                    enterMenu();
                }
                break;
            case 16:
                if (isKeyPressed(0x20000)) {
                    showDialog(1);
                } else {
                    drawBanner(1, 7);
                    drawMenuItems(-1);
                    enterMenu();
                }
                break;
            case 17:
                setSoftKeys(-1, 1);
                drawBanner(1, 7);
                drawResultsPanel(distance, true);
                if (isKeyPressed(0x20000)) {
                    showDialog(1);
                } else if (isKeyPressed(65568)) {
                    ++distance;
                    // Going past the last page records fadeDirection at byte 51 of animBuffer, so
                    // later visits take the random-page path.
                    if (distance > cursorIndex) {
                        fadeDirection = 1;
                        writeByte(animBuffer, 51, (int) fadeDirection);
                        setScene(5);
                        state = 16;
                    }
                }
                break;
            case 18:
                if (!isKeyPressed(0x20000) && distance <= cursorIndex) {
                    drawBanner(1, -1);
                    updateTextScroll();
                    drawTextBox(gfx, Callbacks.bounds[0], Callbacks.bounds[1], Callbacks.bounds[2], Callbacks.bounds[3], 20, 0);
                    setSoftKeys(-1, 1);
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
                drawTitle(136);
                enterMenu();
                break;
            case 20:
                // A fadeDirection of zero means the intro text has not yet been finished.
                // cursorIndex is raised by the text box height, which serves as the scroll limit.
                if (fadeDirection == 0) {
                    loadText(6);
                    cursorIndex += Callbacks.bounds[3] - Callbacks.bounds[1];
                    state = 18;
                } else {
                    if (isInputFlagSet(1)) {
                        value = 37;
                    } else {
                        value = 35;
                    }
                    // After the intro, one random page is shown. cursorIndex equals distance, so a
                    // single confirm ends the sequence.
                    distance = randomRange(32, value);
                    cursorIndex = distance;
                    state = 17;
                }
                break;
        }
    }
}
