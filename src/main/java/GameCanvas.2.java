import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.pelbelix.MIDletBridge;

/**
 * All game state is static and shared. Any field added here also needs a default in resetState, or
 * it will carry over between sessions.
 */
final class GameCanvas extends FullCanvas implements Runnable, GameConstants, Callbacks, Listener {
    public static int frameCounter;
    public static long elapsedTime;
    public static int currentScreen;
    public static int lastKey;
    public static boolean paused;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static int[] primaryTable;
    static int[] secondaryTable;
    static int[] tertiaryTable;
    static int layerIndex;
    static int keyState;
    static int currentKey;
    static int scrollOffset;
    static int previousKeys;
    static int keyBlockMask;
    static int repeatKeys;
    static byte[] mapBytes;
    static int mapWidth;
    static int mapHeight;
    static int mapOriginX;
    static int mapOriginY;
    static byte[] backLayer;
    static byte[] frontLayer;
    static int progressFlags;
    static int animFrame;
    static int animTick;
    static int menuCursor;
    static int hudOffsetX;
    static boolean levelActive;
    static GameApp application;
    static Actor dialogSprite;
    static int scoreValue;
    static int expValue;
    static int expMax;
    static int rankValue;
    public static int fadeAlpha;
    public static int letterboxHeight;
    static int scoreTotal;
    static int gold;
    static int experience;
    static int levelNumber;
    static byte difficulty;
    public static int bonusScore;
    static byte[] cacheBytes;
    static int dataLength;
    static int dataOffset;
    static int[] dataTable;
    static String[][] textTables;
    static InputStream resourceStream;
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
    public static Actor activeSprite;
    static int lastSpriteIndex;
    static int pendingCount;
    static boolean pendingFlag;
    static int pendingKeyValue;
    static int pendingKeyParam;
    static int pendingKeyExtra;
    static String pendingText;
    static int textScroll;
    static int distance;
    static int menuSelection;
    static SpriteAtlas bodyFont;
    static int slotCount;
    public static int bonusLevel;
    static byte[] compressedInput;
    static int inputPosition;
    static long rangeSize;
    static long rangeCode;
    static byte[] decodeBuffer;
    static int outputPosition;
    static short[] probabilities;
    public static int hitCounter;
    public static int comboCount;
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
    public static Actor cameraAnchor;
    static int statusTimer;
    static int eventIndex;
    static SpriteAtlas font;
    static SpriteAtlas fontLarge;
    static SpriteAtlas smallFont;
    static SpriteAtlas iconAtlas;
    public static SpriteAtlas[] sprites;
    static SpriteAtlas cursorAtlas;
    static Image screenImage;
    public static Image bufferImage;
    public static Actor activeItem;
    public static Actor leftEntity;
    public static Actor rightEntity;
    public static int projectileCount;
    public static int spawnCount;
    public static int effectCount;
    public static int queueCount;
    static int previousState;
    static int state;
    static int stateTimer;
    static Actor selectedActor;
    public static int levelIndex2;
    public static int stageIndex;
    public static boolean stageCleared;
    static int attackPower;
    static int defensePower;
    static int maxHealthPoints;
    static int healthPoints;
    static int playerLevel;
    static int nextLevel;
    public static int chapter;
    static int selectedSlot;
    static int selectionTimer;
    static int targetX;
    static int targetY;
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
    static Random random;
    static Graphics graphics;
    static GameCanvas instance;
    static final byte[] flagTable = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] valueTable;
    static int[] scriptFlags;
    static int[] itemCounts;
    static int[] unlockFlags;
    static int[] unlockValues;
    static byte[] shopFlags;
    static byte[] shopLevels;
    static Actor[] partyMembers;
    static byte[] questStates;
    static byte[] mapVisited;
    static int[] statBase;
    static int[] statBonus;
    static int[] statMax;
    static int[] statGrowth;
    static int[] statCurrent;
    public static int[] cameraParams;
    static int[] paletteCache;
    static int[] slotValues;
    static int[] eventFlags;
    static int[] eventValues;
    static int[] eventTimers;
    public static Actor[] activeListArr;
    public static Actor[] spawnList;
    public static int[] effectValues;
    public static Actor[] actorQueueArr;
    public static byte[] saveData;
    public static byte[] saveBackup;

    static final void runLogoScreen() throws Exception {
        switch (state) {
            case 0:
                setClipRect(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                try {
                    setLevel(0);
                    bodyFont = loadSprite(3);
                    resetStream();
                    bodyFont.copyFrames(0, 0, -1, -1);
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
                bodyFont.drawGlyphRun(graphics, 0, 120, 160, 0, 0, 0);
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
                // Index 0 reads hudOffsetX, 1 reads animTick and 2 reads menuCursor. Any other
                // index returns 0.
                value = extractByte(hudOffsetX, 0);
                break;
            case 1:
                value = extractByte(animTick, 0);
                break;
            case 2:
                value = extractByte(menuCursor, 0);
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
                loadImage(1);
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
                    if (!hasProgressLowBit(1) && true == isInputFlagSet(1) || !hasProgressLowBit(2) && true == isInputFlagSet(2)) {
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
                    font.setFrame(0);
                    font.drawCell(graphics, getText(165), 120, 160, 3, 200);
                    drawProgress();
                    setPendingKey(-1, -1);
                    if (isKeyHeld(65568)) {
                        if (!hasProgressLowBit(1) && true == isInputFlagSet(1)) {
                            setFlag(1, 0);
                        } else if (!hasProgressLowBit(2) && true == isInputFlagSet(2)) {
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
        drawProgressBar(graphics, 88, 26, 1, 0, 0, 0, 0, 13 != levelIndex2 && 14 != levelIndex2 ? itemCounts[8] : 0, getAccumX());
        drawProgressBar(graphics, 88, 26, blink != 0 ? 21 : 3, blink != 0 ? frameCounter >> 2 & 1 : 0, 2, 0, 0, itemCounts[9], getHudSeed());
        setClipRect(0, 0, 240, 320);
    }

    public static final void pressKeys(int mask) {
        // keyState holds keys that are down now. scrollOffset and currentKey keep every bit
        // pressed until it is cleared.
        keyState |= mask;
        scrollOffset |= keyState;
        currentKey |= keyState;
    }

    static final void collectGarbage() {
        System.gc();
    }

    public static final void releaseKeys(int mask) {
        // keyBlockMask only gains bits here. Every key released earlier is therefore cleared again
        // by each later release or clearKeys call until keyBlockMask is reset.
        keyBlockMask |= mask;
        currentKey &= ~keyBlockMask;
        scrollOffset &= ~keyBlockMask;
        keyState &= ~keyBlockMask;
    }

    public static final void clearActorQueue() {
        for (int i = 0; i < queueCount; i++) {
            // Entries are nulled so the queue keeps no references to old actors.
            actorQueueArr[i] = null;
        }
        queueCount = 0;
    }

    public static final boolean isKeyLatched(int mask) {
        return (scrollOffset & mask) != 0;
    }

    public static final void clearLevelActors() {
        clearActors();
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
        for (int i = 0; i < projectileCount; i++) {
            if (activeListArr[i] != null) {
                activeListArr[i].release();
                activeListArr[i] = null;
            }
        }
        projectileCount = 0;
        effectCount = 0;
        activeItem = null;
        leftEntity = null;
        activeSprite = null;
        clearAll();
    }

    public static final boolean isKeyHeld(int mask) {
        return (keyState & mask) != 0;
    }

    static final void updateScriptFlags() {
        short[] ids = new short[20];
        // Only the first 26 script flags are cleared here, so scriptFlags must hold at least 26
        // entries.
        for (int i = 0; i < 26; i++) {
            scriptFlags[i] = 0;
        }
        int n = 0;
        // mapBytes is a series of records. Each record is a count byte followed by that many
        // little-endian 16-bit ids. The count must not exceed the 20 slots of ids.
        while (n < mapBytes.length) {
            int n2 = n;
            n = n2 + 1;
            int count = mapBytes[n2];
            for (int i = 0; i < count; i++) {
                // The high byte is not masked, so it is sign-extended before the shift.
                ids[i] = (short) ((mapBytes[n + 0] & 0xFF) + (mapBytes[n + 1] << 8));
                n += 2;
            }
            // Only the first id of a record is used. Types outside typeFlagSlots, or mapped to -1,
            // set no flag.
            if (ids[0] >= Actor.typeFlagSlots.length || Actor.typeFlagSlots[ids[0]] == -1) continue;
            scriptFlags[Actor.typeFlagSlots[ids[0]]] = 1;
        }
    }

    public static final void clearKeys(int mask) {
        keyBlockMask |= mask;
        currentKey &= ~keyBlockMask;
        scrollOffset &= ~keyBlockMask;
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
                rangeCode = rangeCode << 8 | readCompressedByte();
                rangeSize <<= 8;
            }
            bit = 0;
        } else {
            rangeSize -= bound;
            rangeCode -= bound;
            // On a 1 the probability moves 1/32 toward zero. From 1024 it becomes 1024 - 32 = 992.
            probabilities[index] -= probabilities[index] >> 5;
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | readCompressedByte();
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
        int length = getCommandLength(command);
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
                        getActor(actorId).moveTo(x, y);
                        break;
                    }
                case 102:
                    applyAction((short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8)));
                    break;
                case 104:
                    setShake((short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8)));
                    break;
                case 105:
                    {
                        int effect = data[offset] & 0xff;
                        byte param = data[offset + 1];
                        // Commands 105 and 106 dereference activeItem, so it must be set before
                        // they run. Command 106 does nothing while the active item's actorType is
                        // 60.
                        activeItem.pendingValue = 0;
                        applyEffect(effect, param);
                        break;
                    }
                case 106:
                    {
                        short actorId = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                        byte newState = data[offset + 2];
                        int param = data[offset + 3] & 0xff;
                        if (60 != activeItem.actorType) {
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

    static final int writeShort(byte[] buffer, int pos, short value) {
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
        for (int i = 0; i < projectileCount; i++) {
            Actor other = activeListArr[i];
            if (other != null && source != other) {
                switch (other.kind) {
                    case 11:
                    case 23:
                        if (other.hitPoints > 0 && Actor.containsId(ids, other.groupId)) {
                            killActor(other);
                            if (source != null && 47 == source.kind) {
                                source.setAction(3);
                            }
                            hits++;
                        }
                        break;
                    case 33:
                        if (other.stateFlag == 0 && other.hitPoints > 0 && Actor.containsId(ids, other.groupId)) {
                            other.trigger();
                        }
                        break;
                    case 41:
                        if (source != null && 47 == source.kind && other.stateFlag == 0 && other.hitPoints > 0 && Actor.containsId(ids, other.groupId)) {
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
            unpack(packed);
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
        lastKey = 0;
        paused = false;
        soundEnabled = true;
        vibrationEnabled = true;
        primaryTable = null;
        secondaryTable = null;
        tertiaryTable = null;
        layerIndex = 0;
        keyState = 0;
        currentKey = 0;
        scrollOffset = 0;
        previousKeys = 0;
        keyBlockMask = 0;
        repeatKeys = 0;
        mapBytes = null;
        // These arrays are zeroed in place rather than replaced, so they must already be allocated
        // before this runs.
        for (int i = 0; i < scriptFlags.length; i++) {
            scriptFlags[i] = 0;
        }
        mapWidth = 0;
        mapHeight = 0;
        mapOriginX = 0;
        mapOriginY = 0;
        backLayer = null;
        frontLayer = null;
        cacheBytes = null;
        dataLength = 0;
        dataOffset = 0;
        dataTable = null;
        // Text tables are recreated with 9 empty slots.
        textTables = new String[9][];
        for (int i = 0; i < 9; i++) {
            textTables[i] = null;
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
        for (int i = 0; i < unlockFlags.length; i++) {
            unlockFlags[i] = 0;
        }
        for (int i = 0; i < unlockValues.length; i++) {
            unlockValues[i] = 0;
        }
        for (int i = 0; i < shopFlags.length; i++) {
            shopFlags[i] = 0;
        }
        for (int i = 0; i < shopLevels.length; i++) {
            shopLevels[i] = 0;
        }
        for (int i = 0; i < partyMembers.length; i++) {
            partyMembers[i] = null;
        }
        partyReady = false;
        partyLimit = 20;
        for (int i = 0; i < questStates.length; i++) {
            questStates[i] = 0;
        }
        questStage = 0;
        questTimer = 0;
        questStep = 0;
        questTargetX = 0;
        questTargetY = 0;
        progressFlags = 0;
        animFrame = 0;
        for (int i = 0; i < mapVisited.length; i++) {
            mapVisited[i] = 0;
        }
        for (int i = 0; i < statBase.length; i++) {
            statBase[i] = 0;
        }
        for (int i = 0; i < statBonus.length; i++) {
            statBonus[i] = 0;
        }
        for (int i = 0; i < statMax.length; i++) {
            statMax[i] = 0;
        }
        for (int i = 0; i < statGrowth.length; i++) {
            statGrowth[i] = 0;
        }
        for (int i = 0; i < statCurrent.length; i++) {
            statCurrent[i] = 0;
        }
        animTick = 0;
        menuCursor = 0;
        hudOffsetX = 0;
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
        difficulty = 0;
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
        for (int i = 0; i < cameraParams.length; i++) {
            cameraParams[i] = 0;
        }
        cameraSnap = false;
        cameraAnchor = null;
        cameraLocked = false;
        cameraFollow = false;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        activeSprite = null;
        for (int i = 0; i < paletteCache.length; i++) {
            paletteCache[i] = 0;
        }
        lastSpriteIndex = -1;
        pendingCount = 0;
        pendingFlag = false;
        // -1 marks no pending key, no selected slot and no target. An empty undo stack is also -1,
        // so setTile's pre-increment writes first at index 0.
        pendingKeyValue = -1;
        pendingKeyParam = -1;
        pendingKeyExtra = -1;
        pendingText = null;
        textScroll = 0;
        distance = 0;
        menuSelection = 0;
        bodyFont = null;
        for (int i = 0; i < slotValues.length; i++) {
            slotValues[i] = 0;
        }
        slotCount = 0;
        previousState = 0;
        state = 0;
        stateTimer = 0;
        selectedActor = null;
        levelIndex2 = 0;
        stageIndex = 0;
        stageCleared = false;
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
        for (int i = 0; i < eventFlags.length; i++) {
            eventFlags[i] = 0;
        }
        for (int i = 0; i < eventValues.length; i++) {
            eventValues[i] = 0;
        }
        eventIndex = 0;
        for (int i = 0; i < eventTimers.length; i++) {
            eventTimers[i] = 0;
        }
        font = null;
        fontLarge = null;
        smallFont = null;
        iconAtlas = null;
        sprites = null;
        cursorAtlas = null;
        screenImage = null;
        bufferImage = null;
        activeItem = null;
        leftEntity = null;
        rightEntity = null;
        for (int i = 0; i < activeListArr.length; i++) {
            activeListArr[i] = null;
        }
        projectileCount = 0;
        for (int i = 0; i < spawnList.length; i++) {
            spawnList[i] = null;
        }
        spawnCount = 0;
        for (int i = 0; i < effectValues.length; i++) {
            effectValues[i] = 0;
        }
        effectCount = 0;
        for (int i = 0; i < actorQueueArr.length; i++) {
            actorQueueArr[i] = null;
        }
        queueCount = 0;
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
        for (int i = 0; i < saveBackup.length; i++) {
            saveBackup[i] = 0;
        }
        lastPointerX = 0;
        lastPointerY = 0;
    }

    // Changes one map cell and pushes its old value and index on the undo stack.
    static final void setTile(int x, int y, int value) {
        // Cells are stored row-major. For example, mapWidth 20 with x 3 and y 2 gives index 43.
        // Only the upper bound is checked.
        int index = mapWidth * y + x;
        if (index < cacheBytes.length) {
            // Each change pushes two entries, the old byte and then the index. Undoing must
            // therefore pop the index first. lastSpriteIndex points at the last entry, so -1 means
            // the stack is empty.
            paletteCache[++lastSpriteIndex] = cacheBytes[index];
            paletteCache[++lastSpriteIndex] = index;
            cacheBytes[index] = (byte) value;
        }
    }

    static final void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }
}
