import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

final class GameCanvas extends FullCanvas implements Runnable, GameConstants, Callbacks, Listener
{
    /** Frame counter, advanced once per painted frame. */
    public static int tick;
    /** Current screen id. */
    public static int currentScreen;
    static boolean flagC;
    static int[] itemIds;
    static int subTick;
    static int keyTimer;
    /** Tile image index per map cell; 255 means empty. */
    static byte[] tileData;
    /** Two flip bits per map cell, four cells per byte. */
    static byte[] collisionData;
    static int loadingProgress;
    static int multiplierB;
    static int multiplierA;
    static int hudSeed;
    static int savedScoreB;
    static String[][] stringTable;
    static int turnTime;
    public static Actor activeSprite;
    static String alertText;
    static int distance;
    /** LZMA output buffer. */
    static byte[] decodeBuffer;
    /** LZMA probability model. */
    static short[] probabilities;
    static int itemCount;
    static int bonusLevel;
    static SpriteAtlas font;
    static SpriteAtlas fontTitle;
    public static SpriteAtlas[] sprites;
    public static Actor activeItem;
    static int state;
    static Actor battle;
    static int doorLeft;
    static int doorTop;
    static int doorRight;
    static int doorBottom;
    static int doorDirection;
    static int doorSetFlag;
    static int entryCount;
    public static byte[][][] mapLayers;
    public static short[] shortData;
    static int cursorX;
    static int cursorY;
    static int cursorType;
    static boolean flagD;
    static boolean flagE;
    static int touchCursor;
    static Graphics graphics;
    static final byte flags1[] = {
            1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    static final int[] constTable;
    static int[] particleX;
    static int[] particleY;
    static int[] digitValues;
    static int[] defValues;
    static int[] centerBounds;
    static int[] atkValues;
    static int[] bottomBounds;
    static int[] itemNameIds;
    static int[] itemCounts2;
    static int[] layoutSpacing;
    public static byte[] mapBuffer;
    static byte[] dataC;
    static byte[] dataD;
    static byte[] dataE;
    static byte[] dataF;
    static byte[] dataG;
    static byte[] dataH;

    static final void setBounds(int left, int top, int right, int bottom, int direction) {
        doorLeft = left;
        doorTop = top;
        doorRight = right;
        doorBottom = bottom;
        doorDirection = direction;
        doorSetFlag = 1;
    }

    static final void appendEntry(int b0, int b1, int b2, int b3, int b4, int b5) {
        // Each value is truncated to a byte and stored at the same index in six parallel arrays.
        dataC[entryCount] = (byte) b0;
        dataD[entryCount] = (byte) b1;
        dataE[entryCount] = (byte) b2;
        dataF[entryCount] = (byte) b3;
        dataG[entryCount] = (byte) b4;
        dataH[entryCount] = (byte) b5;
        entryCount++;
    }

    /**
     * Draws the current animation frame of a sprite; the frame follows the frame counter.
     */
    static final void drawSprite(int spriteIndex, int layerIndex, int x, int y, int drawOffsetX, int drawOffsetY, int transform) {
        SpriteAtlas renderer = sprites[spriteIndex];
        if (renderer != null) {
            // The frame cycles through the layer's frames as tick grows.
            renderer.drawFrame(graphics, layerIndex, tick % renderer.getFrameCount(layerIndex), x, y, drawOffsetX, drawOffsetY, transform);
        }
    }

    static final void drawScorePair(int index, int valueX, int valueY, int targetX, int targetY, int iconX, int iconY, int value, int target) {
        String string = new String();
        string = "";

        font.setStyle(2);
        string = new StringBuffer().append(string).append(value).toString();
        font.drawString(graphics, string, valueX, valueY, 0);
        // The target and its icon are shown only while it is above the value.
        if (target > value) {
            drawSprite(20, 20, iconX, iconY, 0, 0, 0);
            font.setStyle(2);
            string = "";
            string = new StringBuffer().append(string).append(target).toString();
            font.drawString(graphics, string, targetX, targetY, 0);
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
                        prevByte = decodeMatchedLiteral(literalBase, decodeBuffer[pos - rep0]) & 0xff;
                        afterMatch = 0;
                    } else {
                        prevByte = decodeLiteral(literalBase) & 0xff;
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
                    dist = decodeBits(((len < 4 ? len : 3) << 6) + 432, 6);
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
     * Turns the active item toward (refX, refY) and starts its walk or drop animation.
     *
     * @param refX : reference point x
     * @param refY : reference point y
     * @param move: true starts the walk animation set, false the drop set
     * @param pv: when true, the facing is mirrored for directions past 8
     */
    static final void alignSprite(int refX, int refY, boolean move, boolean pv) {
        Actor actor = activeItem;
        // directionBetween gives one of 16 directions from the actor's centre; adding 4 turns it a
        // quarter, and directions past 8 fold to 16 - d, leaving nine animations per set.
        int direction = (directionBetween(actor.bounds[0] + actor.bounds[2] >> 1, actor.bounds[1] + actor.bounds[3] >> 1, refX, refY) + 4) % 16;
        // When pv is false the current flip is left unchanged.
        if (true == pv) {
            actor.flipped = false;
        }
        if (direction > 8) {
            direction = 16 - direction;
            if (true == pv) {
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
        stringContents[0] = getText(getLevelIndex() + 14);
        stringContents[1] = new StringBuffer().append("").append(digitValues[0]).toString();
        stringContents[2] = new StringBuffer().append("").append(centerBounds[0]).toString();
        stringContents[3] = new StringBuffer().append("").append(defValues[0]).toString();
        stringContents[4] = new StringBuffer().append("").append(atkValues[0]).toString();
        stringContents[5] = formatTime(bottomBounds[0]);

        int itemX = 10;
        int contentX = 120;
        int itemY = 60;
        int i = 0;
        while (i < itemList.length) {
            font.setStyle(0);
            font.drawString(graphics, getString(0, itemList[i]), itemX, itemY, 4 | 16);
            int itemColor = itemColors[position][i];

            font.setStyle(itemColor);
            font.drawString(graphics, stringContents[i], contentX, itemY, 4 | 16);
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
     * Loads a table of length-prefixed UTF-8 strings into stringTable[index].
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

            stringTable[index] = new String[size];

            for (int i = 0; i < size; i++) {
                int temp = (input[(cursor + cursor * 0)] & 0xFF) << 0 | (input[(cursor + 1 + cursor * 0)] & 0xFF) << 8;

                cursor += 2;
                // A zero length leaves the entry null; a failed decode also leaves it null, but
                // the cursor still advances so later strings stay aligned.
                if (temp > 0) {
                    try {
                        stringTable[index][i] = new String(input, cursor, temp, "UTF-8");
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
        activeSprite = actor;
        if (activeSprite.mode == 1) {

            // Map tiles are 24 pixels square.
            int left = activeSprite.bounds[0] / 24;

            int top = activeSprite.bounds[1] / 24;

            int right = activeSprite.bounds[2] / 24;

            int bottom = activeSprite.bounds[3] / 24;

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
        } else if (activeSprite.mode == 4) {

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
     * Stores the actor's state in a 16-byte record of mapBuffer.
     */
    public static final void saveSprite(Actor actor, int slot) {
        // Each record is 16 bytes: posX, posY, keyValue and aimLevel as 16-bit values at 0, 2, 4
        // and 6, then pickups and flags as ints at 8 and 12; slot 3 fills bytes 48 to 63.
        writeShort(mapBuffer, slot * 16, (short) actor.posX);
        writeShort(mapBuffer, slot * 16 + 2, (short) actor.posY);
        writeShort(mapBuffer, slot * 16 + 4, (short) actor.keyValue);
        writeShort(mapBuffer, slot * 16 + 6, (short) actor.aimLevel);
        writeInt(mapBuffer, slot * 16 + 8, actor.pickups);
        writeInt(mapBuffer, slot * 16 + 12, actor.flags);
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
            tick++;
            switch (currentScreen) {
                case 1:
                    updateLoading();
                    break;
                case 2:
                    updateSplash();
                    break;
                case 3:
                    updateMenu3();
                    break;
                case 4:
                    updateLogo();
                    break;
                case 5:
                    updateIntro();
                    break;
                case 6:
                    updateTitle();
                    break;
                case 7:
                    updateSelect();
                    break;
                case 8:
                    updateMenu2();
                    break;
                case 9:
                    updateSelection();
                    break;
                case 10:
                    updateMenu();
                    break;
                case 11:
                    updateState();
                    break;
                case 13:
                    updateInGameMenu(true);
                    break;
                case 14:
                    updateInGameMenu(true);
                    break;
                case 15:
                    showDemoScreen();
                    break;
                case 16:
                    updateInGameMenu(false);
                    break;
                case 17:
                    updateCredits();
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
                    drawHudIcons();
                }
                advanceFrame();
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
            fontTitle.drawCell(g, rendererIndex, posX, posY, rendererAnchor);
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
                SpriteAtlas.drawRgb(g, rgb, 0, width, x, ty, width, (rgbHeight < y + height - ty ? rgbHeight : y + height - ty), true);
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
        font.setStyle(style);
        if ((anchor & 0x1) != 0) {
            x += (width / 2);
        }
        // Text sits distance pixels above the rectangle's bottom; with anchor bit 1 set, x moves
        // to the rectangle's middle first.
        font.drawStringInWidth(g, alertText, x, y + height - distance, anchor, width);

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

        mi.drawFrame(g, hpBarX, hpBarY, x, y, anchor, 0, 0);

        mi.getFrameBounds(hpBar, backgroundImageNum, barImageNum, -1, anchor);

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
        mi.drawFrame(g, backgroundImageNum, barImageNum, x, y, anchor, 0, 0);

        clipTo(g, hpBarbk);
    }

    static final void drawItemList(Graphics g, boolean drawOthers, boolean drawSelected, int from, int to) {
        int i = layoutSpacing[1];
        int j = layoutSpacing[2];
        int k;
        // Bit 0x10 of the anchor flags moves rows down 10 pixels, bit 0x20 up 10; bit 1 moves the
        // selection marks 50 pixels left.
        if ((layoutSpacing[0] & 0x10) != 0) {
            k = 2 * 5;
        } else if ((layoutSpacing[0] & 0x20) != 0) {
            k = -2 * 5;
        } else {
            k = 0;
        }

        int m;
        if ((layoutSpacing[0] & 0x1) != 0) {
            m = -15 - 50;
        } else {
            m = -15;
        }
        int n;
        // A negative end index means all itemCount entries.
        if (to >= 0) {
            n = to;
        } else {
            n = itemCount;
        }

        for (int i1 = from; i1 < n; i1++) {

            int i2 = i + m + 15;

            int i3 = j + k;

            int i5;
            if (bonusLevel == i1) {
                if (true == drawSelected) {

                    drawSprite(20, 25, i2, i3, 0, 0, 0);

                    drawSprite(20, 13, i + m, i3, 0, 0, 0);
                }
                i5 = 0;
            } else {
                i5 = 2;
            }
            // Item 166 uses styles 3 and 4 in place of 0 and 2.
            if (166 == itemNameIds[i1]) {
                if (bonusLevel == i1) {
                    i5 = 3;
                } else {
                    i5 = 4;
                }
            }
            if (((true == drawOthers) && (bonusLevel != i1)) || ((true == drawSelected) && (bonusLevel == i1))) {
                font.setStyle(i5);
                {
                    String str = getString(0, itemNameIds[i1]);
                    if (itemCounts2[i1] >= 0) {
                        str = new StringBuffer().append(str).append(" ").append(getString(0, itemCounts2[i1])).toString();
                    }
                    font.drawString(g, str, i + layoutSpacing[5], j, layoutSpacing[0]);
                }
            }
            // The row step applies even to rows whose text is not drawn, so positions stay fixed.
            j += layoutSpacing[4];

        }
    }

    static final void saveClip(Graphics graphics, int[] clip) {

        clip[0] = graphics.getClipX();
        clip[1] = graphics.getClipY();
        clip[2] = graphics.getClipWidth();
        clip[3] = graphics.getClipHeight();
    }


}
