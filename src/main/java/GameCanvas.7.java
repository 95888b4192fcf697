import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends FullCanvas implements Runnable, GameConstants, Callbacks, Listener {
    public static int screenTicks;
    public static int currentScreen;
    public static int previousScreen;
    static int[] stageValues;
    static int menuCursor;
    static int menuScroll;
    static byte[] actorDefinitions;
    static int mapWidth;
    static int mapHeight;
    static int worldWidth;
    static int worldHeight;
    static byte[] stageData;
    static int menuTop;
    static boolean musicOnReturn;
    static int stageProgress;
    static int bonusPoints;
    static int defeatedCount;
    static byte difficulty;
    public static int enemyGauge;
    static byte[] mapCells;
    static int levelIndex;
    static int savedScore;
    static String[][] stringTable;
    static int itemCount;
    static int[] itemList;
    static boolean soundOn;
    static int cycleIndex;
    static byte language;
    static int timeLeft;
    public static boolean cameraOffsetEnabled;
    public static boolean cameraOffsetEased;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static Actor cameraZone;
    static int shakeAmount;
    static boolean shakeUpward;
    static int leftIconIndex;
    static int pendingKeyValue;
    static SpriteAtlas menuFont;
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
    static int optionCount;
    static SpriteAtlas bodyFont;
    public static SpriteAtlas[] sprites;
    static SpriteAtlas splashAtlas;
    static Image splashImage;
    public static Actor player;
    public static int definitionCount;
    public static int activeCount;
    public static int freeSlotCount;
    static int repaintGuard;
    public static int stageNumber;
    public static boolean stageEnded;
    static int keyCount;
    static int healthPoints;
    static String titleText;
    public static byte[][][] scripts;
    public static short[] scriptIds;
    public static short[] scriptStates;
    public static int[][] scriptStarts;
    public static boolean running;
    static boolean ready;
    static int bossHealth;
    static int bossMaxHealth;
    static int loadStep;
    static int ticks;
    public static boolean[] scriptUsesPlayer;
    public static boolean[] scriptWaits;
    static Random random;
    static Graphics g;
    static final byte[] initialFlags = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] stageTable;
    static int[] highScores;
    static byte[] settings;
    static byte[] saveData;
    public static int[] viewBounds;
    static int[] pointX;
    static int[] pointY;
    public static Actor[] activeList;
    public static Actor[] pendingActors;
    public static int[] freeSlots;
    public static byte[] savedActors;
    public static byte[] actorFlags;
    static int[][] paramTable;

    /**
     * A pending soft-key press is handled instead of drawing, so one call either draws or runs a
     * command, never both.
     */
    static final void renderHud(boolean drawKeys) {
        boolean fromLeft;
        // The right key is acted on only while a right value is pending, where -1 means none.
        if (isKeyPressed(131072) && -1 != pendingKeyValue) {
            fromLeft = false;
            clearKeyState();
        } else {
            if (!isKeyPressed(327712) || -1 == leftIconIndex) {
                int cursor;
                int showKeys;
                boolean showFrame;
                int rightKey;
                choose: {
                    if (keyCount == 0) {
                        switch (healthPoints) {
                            case 108:
                            case 109:
                            case 110:
                            case 113:
                                rightKey = 1;
                                drawScene();
                                break;
                            case 143:
                                g.setColor(0);
                                g.fillRect(0, 0, 240, 320);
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
                        g.setColor(0);
                        g.fillRect(0, 90, 240, 117);
                        g.setColor(33023);
                        g.drawRect(-1, 90, 241, 60);
                        bodyFont.setFrame(0);
                        bodyFont.drawString(g, titleText, 120, 120, 3, 220);
                        cursor = -1;
                        showKeys = 1;
                        showFrame = true;
                    } else {
                        switch (keyCount) {
                            case 1:
                                drawBottomBar(105);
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
                                sprites[20].drawCellFlipped(g, 4, 0, 118, 100, 0, 0, 0);
                                if (3 == keyCount) {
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
                                cursor = optionCount - 1;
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
                prepareSoftKeys();
                if (true == drawKeys) {
                    drawMenu(g, true, showFrame, 0, cursor);
                }
                // The left key is always set to 0 here, and the right key is set to the value
                // chosen above.
                if (1 == showKeys) {
                    setPendingKey(0, rightKey);
                }
                return;
            }
            fromLeft = true;
            clearKeyState();
        }
        boolean isMessage;
        // With keyCount at 0 the command value is healthPoints; otherwise it is the current menu
        // value.
        if (keyCount == 0) {
            isMessage = true;
        } else {
            isMessage = false;
        }
        handleCommand(isMessage, isMessage ? healthPoints : getCurrentValue(), fromLeft);
    }

    // Each script holds an id and a list of pages; each page is stored with its body offset appended.
    public static final void parseScripts(byte[] data) {
        // The script count is one signed byte, so the range is 0 to 127.
        short count = (short) data[0];
        scripts = new byte[count][][];
        scriptIds = new short[count];
        scriptStarts = new int[count][];
        scriptUsesPlayer = new boolean[count];
        scriptWaits = new boolean[count];
        int pos = 0 + 1;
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
                        if (findActor((data[body] & 0xff) + ((data[body + 1] & 0xff) << 8)) == player) {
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
        // States are allocated only after every page is parsed, and resetScripts then sets their
        // starting values.
        scriptStates = new short[count];
        resetScripts();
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
        if (1 != repaintGuard) {
            repaintGuard = 1;
            renderFrame(g);
        }
        repaintGuard = 0;
        setPendingKey(-1, -1);
        stageEnded = false;
        // Cleanup for the screen being left runs first and reads currentScreen before it is
        // replaced at the end.
        switch (currentScreen) {
            case 10:
                exitGameScreen();
                break;
            case 11:
                if (5 == screen && 3 == keyCount) {
                    closeDialog();
                }
                break;
            default:
                break;
        }
        screenSwitch: switch (screen) {
            case 5:
                if (1 == keyCount) {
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
                    if (!isTrackPlaying(0)) {
                        stopTrack(1);
                        startTrack(0);
                    }
                    break;
                }
                if (3 == keyCount && 11 == currentScreen) {
                    closeDialog();
                }
                break;
            case 10:
                {
                    splashAtlas = null;
                    splashImage = null;
                    clearLevel();
                    resetActors();
                    // cycleIndex runs 0 to 20 and wraps, so 20 becomes 0. It is saved as a short
                    // at byte offset 53.
                    cycleIndex = ++cycleIndex % 21;
                    putShort(saveData, 53, (short) cycleIndex);
                    startLevel();
                    break;
                }
            case 11:
                enemyGauge = 0;
                if (currentScreen == 10) {
                    clearObjects();
                    playStageMusic();
                    Actor.sharedData = null;
                }
                if (5 == currentScreen && 3 == keyCount) {
                    // stageEnded was cleared above, so it only turns true when the stage was
                    // cleared.
                    if (true == Actor.stageCleared) {
                        stageEnded = Actor.stageCleared;
                    }
                    applyResult();
                }
                break;
            case 13:
            case 14:
                stageEnded = true;
                if (11 == currentScreen) {
                    stopTrack(1);
                    startTrack(6);
                }
                break;
            case 16:
                if (11 == currentScreen) {
                    stopTrack(1);
                    startTrack(5);
                }
                break;
            default:
                break;
        }
        // previousScreen becomes the screen just left, and the tick counter restarts for the new
        // screen.
        screenTicks = 0;
        previousScreen = currentScreen;
        currentScreen = screen;
        clearKeyState();
    }

    static final void setPoint(int index, int x, int y) {
        pointX[index] = x;
        pointY[index] = y;
    }

    static final void drawHealthBar(Actor actor) {
        if (actor.category == 0 && actor.linkedActor != null && actor.linkedActor.category == 14 && bossHealth > 0 && bossMaxHealth > 0) {
            Actor.drawBar(g, bossHealth, bossMaxHealth, 120, 294, 160, 16, 16777215, 55296);
        } else if (actor.category == 0 && actor.actorType == 176 && !isCameraUnbound() || actor.category == 23 && actor.actorType == 81 && actor.linkedActor != null) {
            Actor.drawBar(g, actor.gaugeValue, actor.gaugeMax, actor.posX - cameraX, actor.posY - cameraY - 57, 50, 9, 15658734, 16711680);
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
                int color = actor.hp > maxHp >> 1 ? 43520 : screenTicks % 2 == 0 ? 16711680 : 16777215;
                Actor.drawBar(g, actor.hp, maxHp, barX - cameraX, hitbox[1] - cameraY - 10, 40, 5, 15658734, color);
            }
        }
    }

    static final void openMenu(boolean restartMusic) {
        // Stored before the screen change so the new screen can read it; the music restarts after
        // the switch.
        musicOnReturn = restartMusic;
        changeScreen(4);
        if (true == musicOnReturn) {
            stopTrack(1);
            startTrack(0);
        }
    }

    static final void loadSprites(int[] ids) {
        loadSpriteGroup(ids, 0);
    }

    static final boolean hasText(String text) {
        return text == null ? false : text.trim().length() != 0;
    }

    /**
     * -1 means the stage has no track, and playStageMusic then starts nothing.
     */
    public static final int stageTrack() {
        int track;
        switch (stageNumber) {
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
            cameraZone = null;
            forcedY = 0;
            forcedX = 0;
        }
        if (!cameraFrozen) {
            boolean scrolling = isScrolling();
            int lockX;
            int lockY;
            if (cameraZone != null && !cameraZone.isInactive()) {
                switch (cameraZone.zoneMode) {
                    case 0:
                        targetX = cameraTarget.posX - (cameraZone.zoneBounds[2] - cameraZone.posX);
                        targetY = cameraTarget.posY - (cameraZone.zoneBounds[3] - cameraZone.posY);
                        lockY = 1;
                        lockX = 1;
                        scrolling = true;
                        break;
                    case 2:
                        {
                            int offsetX = cameraZone.zoneBounds[2] - cameraZone.posX;
                            int offsetY = cameraZone.zoneBounds[3] - cameraZone.posY;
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
                        targetX = cameraZone.posX;
                        targetY = cameraZone.posY;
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
            if (cameraZone != null && !cameraZone.isInactive() && cameraZone.zoneMode == 1) {
                int left = cameraZone.zoneBounds[0];
                int top = cameraZone.zoneBounds[1];
                int right = cameraZone.zoneBounds[2];
                int bottom = cameraZone.zoneBounds[3];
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
            if (fastPan && lastAnchorX != cameraTarget.anchorX && cameraTarget.anchorX < cameraX && cameraTarget.anchorX > cameraX + 240) {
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
            // Odd counts shake up and even counts down. A shake of 3 adds -3, then +2, then -1
            // over three frames.
            if ((shakeAmount & 1) != 0) {
                shake = -shake;
            }
            if (shakeUpward) {
                cameraY = shake + cameraY;
            } else {
                cameraY = shake + cameraY;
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
        leftIconIndex = leftKey;
        pendingKeyValue = rightKey;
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
        if (freeSlotCount > 0) {
            activeList[freeSlots[--freeSlotCount]] = actor;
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
        int[][] table = {{0, paramTable[0][1], paramTable[1][1], 0, paramTable[2][1], 0, 0, paramTable[3][1]},
                {0, paramTable[0][2], paramTable[1][2], 0, paramTable[2][2], 0, 0, paramTable[3][2]}};
        // Only columns 0 and 1 are reachable. Column 0 is always 0, and column 1 gives
        // paramTable[0][row + 1]. The table still reads paramTable rows 0 to 3, so all four must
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
            startTrack(track);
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
                    freeSlots[freeSlotCount++] = slot;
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
                        storeActorState(actor, savedNext - 1);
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
                        restoreActorState(actor, savedNext - 1);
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
}
