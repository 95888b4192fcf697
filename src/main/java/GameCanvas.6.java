import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable, GameConstants, Callbacks, Listener
{
	    static boolean soundEnabled;
	    static boolean animating;
	    static int[] itemIds;
	    static int[] idList;
	    static int[] itemFrame;
	    static int fallDirection;
	    static int keyState;
	    static int heldKeys;
	    static int lastHeldKeys;
	    static int holdFrames;
	    static int currentKey;
	    static int idleFrames;
	    static byte[] mapBytes;
	    static int savedValue;
	    static byte[] tileData;
	    static byte[] collisionData;
	    static SoundPlayer soundPlayer;
	    static Sprite dialogSprite;
	    public static int fadeAlpha;
	    static byte[] cacheBytes;
	    static int selection;
	    static int[] rowIds;
	    static String[][] stringTable;
	    static InputStream resourceStream;
	    static int[] chunkOffsets;
	    static boolean particlesReady;
	    static int particleCount;
	    static byte optionByte;
	    static int optionValue;
	    static byte modeByte;
	    static int storedIndex;
	    static int storedCount;
	    public static Sprite activeSprite;
	    static String alertText;
	    static SpriteSheet bodyFont;
	    static int textScroll;
	    public static int displayValue;
	    static byte[] inputBuffer;
	    static int inputLength;
	    static long rangeSize;
	    static long rangeCode;
	    static byte[] decodeBuffer;
	    static int inputPos;
	    static short[] frameSlots;
	    public static int scrollX;
	    public static boolean flagTriggered;
	    public static Sprite cameraAnchor;
	    static SpriteSheet font;
	    public static SpriteSheet[] sprites;
	    static Image backgroundImage;
	    public static Image backgroundImage2;
	    public static Sprite player;
	    public static int activeCount;
	    public static int drawCount;
	    static Sprite battleSprite;
	    public static int levelIndex;
	    static String titleText;
	    public static byte[][][] tileLayers;
	    public static short[] slotIds;
	    public static short[] slotStates;
	    public static int[][] frameTable;
	    static boolean silentEvent;
	    static byte[] bufferBytes;
	    static int promptTimer;
	    static int promptMode;
	    static int promptKeys;
	    static boolean promptDone;
	    static boolean promptActive;
	    static int awaitedType;
	    public static boolean[] visibleFlags;
	    public static boolean[] enabledFlags;
	    static Random random;
	    static Graphics graphics;
	    static GameCanvas instance;
	    static final byte[] initialFlags = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	    static final int[] itemFrames;
	    static final int[] keyCodeTable;
	    static int[] workTable;
	    static int[] particleX;
	    static int[] particleY;
	    static byte[] particleSpeedY;
	    static byte[] particleDriftX;
	    static Sprite[] particleSprites;
	    static byte[] workBytes;
	    static int[] digitValues;
	    static int[] extraTable;
	    public static Sprite[] activeList;
	    public static Sprite[] drawList;
	    public static byte[] mapBuffer;
	    static boolean fetchPending;
	    static int[][] spawnTableA;
	    static int[][] armorTable;
	    static int[][] accessoryTable;

	    public static final void activateSlot(int slot) {
	        // -1 is what findSlotIndex returns when the id is absent; in that case nothing
	        // happens.
	        if (slot != -1) {
	            if (enabledFlags[slot]) {
	                flagTriggered = true;
	            }
	            slotStates[slot] = 0;
	            if (player != null) {
	                if (visibleFlags[slot]) {
	                    player.flagsMask &= ~0x200;
	                } else {
	                    player.flagsMask |= 0x200;
	                }
	            }
	            // Bit 0x200 is always set for actor types 11, 40, 14 and 19. Types 10, 5 and 60
	            // keep their bit. All others have it cleared.
	            for (int i = 0; i < activeCount; i++) {
	                if (activeList[i] != null) {
	                    if ((activeList[i].actorType == 11) || (activeList[i].actorType == 40) || (activeList[i].actorType == 14) || (activeList[i].actorType == 19)) {
	                        activeList[i].flagsMask |= 0x200;
	                    } else if ((activeList[i].actorType != 10) && (activeList[i].actorType != 5) && (activeList[i].actorType != 60)) {
	                        activeList[i].flagsMask &= ~0x200;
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
	        currentKey = 0;
	        keyState = 0;
	    }

	    public static final void closeSlot(int slot) {
	        silentEvent = false;
	        flagTriggered = false;
	        // -2 marks a closed slot; activateSlot sets 0.
	        slotStates[slot] = -2;
	        fadeAlpha = 0;
	        refreshState();
	    }

	    public static final int findSlotIndex(int id) {
	        for (int i = 0; i < slotIds.length; i++) {
	            if (slotIds[i] == id) {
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
	        return keyCodeTable[keyCode - 100];
	    }

	    public static final void flushKeys() {
	        currentKey = 0;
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
	                        if (particleSprites[i] == null) {
	                            particleSprites[i] = new Sprite();
	                            particleSprites[i].actorType = 10234;
	                        }
	                        particleSprites[i].sheet = sprites[23];
	                        particleSprites[i].setAction(i & 1);
	                        // A percentage is scaled to the 240x320 screen, so 50 gives x 120 and
	                        // y 160.
	                        particleX[i] = randomRange(0, 100) * 240 / 100;
	                        particleY[i] = randomRange(0, 100) * 320 / 100;
	                        particleSpeedY[i] = (byte) randomRange(3, 10);
	                        particleDriftX[i] = (byte) randomRange(-4, 4);
	                    } else {
	                        particleX[i] = i * 8;
	                        particleY[i] = randomRange(0, 100) * 320 / 100;
	                        particleSpeedY[i] = (byte) (randomRange(0, 8) + 10);
	                        particleDriftX[i] = (byte) (randomRange(0, 6) + 7);
	                    }
	                }
	                particlesReady = true;
	            }
	            graphics.setColor(-2368549);
	            for (int i = 0; i < particleCount; i++) {
	                particleY[i] += particleSpeedY[i];
	                if (isParticleState()) {
	                    particleX[i] -= particleDriftX[i];
	                } else {
	                    if (fallDirection > 0) {
	                        // Drift is used as a magnitude; the sign of fallDirection picks the
	                        // direction.
	                        particleX[i] += particleDriftX[i] < 0 ? -particleDriftX[i] : (int) particleDriftX[i];
	                    } else {
	                        particleX[i] -= particleDriftX[i] < 0 ? -particleDriftX[i] : (int) particleDriftX[i];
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
	                        particleSpeedY[i] = (byte) randomRange(3, 10);
	                        particleDriftX[i] = (byte) randomRange(-4, 4);
	                        particleSprites[i].setAction(particleDriftX[i] & 0x00000001);
	                    }
	                    particleSprites[i].drawAt(particleX[i], particleY[i], 0);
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
	        return levelIndex == 2 || levelIndex == 3;
	    }

	    static final boolean isOverlayState() {
	        return (levelIndex == 5) || (levelIndex == 6) || (levelIndex == 7);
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
	                fallDirection = randomRange(300, 500);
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
	                int i = randomRange(0, 9);
	                if (itemIds[i] == -1) {
	                    if (fallDirection > 0) {
	                        // New items start 240..479 pixels off the side opposite to travel, in
	                        // world coordinates (scrollX added). idList holds the screen y, in
	                        // 240..320. The value -1 marks a free slot.
	                        itemIds[i] = -(Math.abs(nextRandom() % 240) + 240);
	                    } else {
	                        itemIds[i] = Math.abs(nextRandom() % 240) + 240;
	                    }
	                    itemIds[i] += scrollX;
	                    idList[i] = randomRange(240, 320);
	                    itemFrame[i] = itemFrames[Math.abs(nextRandom() % itemFrames.length)];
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
	                    // Items are freed once more than 480 pixels past scrollX in the direction
	                    // of travel.
	                    if (fallDirection > 0 && itemIds[i] - scrollX > 480 || fallDirection < 0
	                            && itemIds[i] - scrollX < -480) {
	                        itemIds[i] = -1;
	                        idList[i] = -1;
	                    } else {
	                        sprites[24].drawCell(graphics, itemFrame[i], 0, itemIds[i] - scrollX,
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
	                seedRandom(1);
	                queueSound(mediaID);
	            }
	        }
	    }

	    static final byte byteAt(byte abyte0[], int i) {
	        return abyte0[i];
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
	                return decodeBitsAt(slot + 2 + (length << 3), 3);
	            if(decodeBit(slot + 1) == 0)
	                return decodeBitsAt(slot + 130 + (length << 3), 3) + 8;
	            else
	                return decodeBitsAt(slot + 258, 8) + 16;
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
	     * 4 is straight up and 12 straight down. A zero vector gives 4. tmax is the width of the
	     * diagonal band. For example, dx 10, dy -10 gives 2, while dx 12, dy -10 gives 1.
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

	        if (absDy < tmax) {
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

	    /** Expands '#' escapes: level name, digit value, or an inline icon with line breaks. */
	    static final String formatText(String text) {
	        String result = new String();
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
	                    // '#1' becomes the text for the current level, offset by 14 in the text
	                    // table.
	                    result += getText(getLevelIndex() + 14);
	                    break;
	                case '2':
	                case '3':
	                    result += digitValues[0];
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
	        tileLayers = null;
	        slotIds = null;
	        slotStates = null;
	        frameTable = null;
	        bufferBytes = null;
	        visibleFlags = null;
	        enabledFlags = null;
	        random = null;
	        graphics = null;
	        instance = null;
	        itemIds = null;
	        idList = null;
	        itemFrame = null;
	        mapBytes = null;
	        tileData = null;
	        collisionData = null;
	        cacheBytes = null;
	        if (stringTable != null) {
	            for (int i = 0; i < stringTable.length; ++i) {
	                stringTable[i] = null;
	            }
	            stringTable = null;
	        }
	        rowIds = null;
	        resourceStream = null;
	        chunkOffsets = null;
	        particleX = null;
	        particleY = null;
	        particleSpeedY = null;
	        particleDriftX = null;
	        particleSprites = null;
	        soundPlayer = null;
	        dialogSprite = null;
	        inputBuffer = null;
	        decodeBuffer = null;
	        frameSlots = null;
	        cameraAnchor = null;
	        activeSprite = null;
	        alertText = null;
	        bodyFont = null;
	        battleSprite = null;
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
	        fillAlphaRect(graphics, 0, 240, 240, 80, -1073725344);
	        g.setColor(7829367);
	        g.drawRect(-1, 240, 242, 0);
	        drawSprite(19, 8, 199, 320, 0, 0, 0);
	        font.selectStyle(0);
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
	            final int slot = getCurrentIndex();
	            if (isSlotEmpty(slot)) {
	                id = 136;
	            } else if (isSlotFull(slot)) {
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
	            setClipRect(10, 250, 138, font.frameAt(58) * font.lineHeight());
	            textHeight = font.drawString(graphics, text, 10, 250 - font.lineHeight()
	                    * (textScroll), 20, 138);
	            clipTo(graphics, originalClip);
	        }
	        if (true == scrollable) {
	            if (isKeyHeld(65568)) {
	                // Advances one page of frameAt(58) lines and clears those key bits, so one
	                // press moves one page. Past the last page it goes back to the top.
	                if ((textScroll) + font.frameAt(58) < textHeight) {
	                    (textScroll) += font.frameAt(58);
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
	    static final void insertSortedSprite(Sprite sprite) {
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
	    public static final void loadSpriteRecord(Sprite sprite, int index) {
	        // Record layout is 16 bytes: four little-endian shorts at offsets 0, 2, 4 and 6, then
	        // ints at 8 and 12.
	        sprite.recordType = readShortLE(mapBuffer, index * 16);
	        sprite.subState = readShortLE(mapBuffer, index * 16 + 2);
	        sprite.animation = readShortLE(mapBuffer, index * 16 + 4);
	        sprite.animParam = readShortLE(mapBuffer, index * 16 + 6);
	        sprite.state = readInt(mapBuffer, index * 16 + 8);
	        sprite.flagsMask = readInt(mapBuffer, index * 16 + 12);
	    }

	    static final void clipTo(Graphics g, int[] buffer) {
	        applyClip(g, buffer[0], buffer[1], buffer[2], buffer[3]);
	    }

	    static final void drawSprites(boolean clipped) {
	        setClipRect(0, 0, 240, 320);
	        for (int i = 0; i < drawCount; ++i) {
	            final Sprite sprite = drawList[i];
	            // The two passes split at depth 10: true draws depth 10 and below, false draws
	            // above 10.
	            if (clipped ? !(sprite.depth > 10) : (sprite.depth > 10)) {
	                // The back attachment is advanced before its owner. Front and extra
	                // attachments are advanced after it, and only when test() passes and bit 0x80
	                // is clear.
	                if (null != sprite.attachedBack) {
	                    sprite.attachedBack.moveFrame();
	                }
	                sprite.moveFrame();
	                if ((null != sprite.attachedFront) && (sprite.attachedFront.test()) && (0 == (sprite.attachedFront.flagsMask & 0x00000080))) {
	                    sprite.attachedFront.moveFrame();
	                }
	                if ((null != sprite.attachedExtra) && (sprite.attachedExtra.test()) && (0 == (sprite.attachedExtra.flagsMask & 0x00000080))) {
	                    sprite.attachedExtra.moveFrame();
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
	            setLevel(1);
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
	        if (awaitedType != -1 && player.attachedFront != null && player.attachedFront.recordType != awaitedType
	                && player.attachedFront.isFinished()) {
	            awaitedType = -1;
	            player.resetAction();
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
	                            handleOutcome(true);
	                        }
	                    } else {
	                        if (isKeyHeld(promptKeys) && !isKeyHeld(~(promptKeys | 0x00040000))) {
	                            handleOutcome(true);
	                        } else if (isKeyHeld(~(promptKeys | 0x00040000))) {
	                            handleOutcome(false);
	                        }
	                    }
	                }
	            } else {
	                handleOutcome(false);
	            }
	        }
	    }

	    static final int readInputByte() {
	        // Past the end this returns 0xFF instead of throwing, so the decoder keeps running on
	        // padding.
	        if (inputPos == inputLength) {
	            return 0xFF;
	        }
	        return inputBuffer[inputPos++] & 0xFF;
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
	                setPaused(16);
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

	    static final void resetSpriteState(Sprite sprite) {
	        sprite.stateTimer = 0;
	        sprite.state = 2;
	        switch (sprite.actorType) {
	        case 11:
	            if (6 == sprite.variant) {
	                sprite.resetToIdle();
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

	    static final void placeSprite(Sprite sprite, int type) {
	        // Focus is dropped before the sprite is moved. Types other than 0 to 2 are placed at
	        // 0, 0.
	        if (Sprite.focused == sprite) {
	            Sprite.focused = null;
	        }
	        sprite.state = 2;
	        int x = 0;
	        int y = 0;
	        switch (type) {
	        case 0:
	            x = randomRange(spawnTableA[0][4], spawnTableA[0][5]);
	            y = randomRange(spawnTableA[0][2], spawnTableA[0][3]);
	            break;
	        case 1:
	            x = randomRange(accessoryTable[0][4], accessoryTable[0][5]);
	            y = randomRange(accessoryTable[0][2], accessoryTable[0][5]);
	            break;
	        case 2:
	            x = randomRange(armorTable[0][4], armorTable[0][5]);
	            y = randomRange(armorTable[0][2], armorTable[0][3]);
	            break;
	        }
	        sprite.setPosition(x, y);
	    }

	    static final void openUrl(String url) {
	        if (!isNotBlank(url)) {
	            return;
	        }
	        try {
	            KoDHX031211_182301960.midlet.platformRequest(url);
	            Thread.sleep(500);
	        } catch (Exception ex) {
	        }
	    }

	}
