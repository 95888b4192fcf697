import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Game canvas that keeps all game state in static fields. It runs the frame-stepped script
 * interpreter and lays out the settings inside the save buffer.
 */
final class GameCanvas extends FullCanvas
	implements Runnable, GameConstants, Callbacks, Listener
{
	public static int frameCount;
	public static int currentScreen;
	static int[] layerOffsets;
	static int[] layerSizes;
	static int viewLeft;
	static int viewTop;
	static int loadStep;
	static int loadTotal;
	static byte[] levelData;
	static int mapWidth;
	static int mapHeight;
	static byte[] rawData;
	static byte[] gfx;
	static int tries;
	static int supers;
	static int balance;
	static int others;
	static int health;
	static boolean optionEnabled;
	static SoundPlayer soundPlayer;
	static Actor dialogSprite;
	static int bonusPoints;
	static int comboCount;
	static int hitCount;
	static int timeLeft;
	public static int menuIndex;
	public static int menuCount;
	static int pickupCount;
	static int gold;
	static int coins;
	static int crashes;
	static byte fillColorIndex;
	public static int selectedIndex;
	static byte[] pbuf;
	static int textWidth;
	static int textHeight;
	static int[] idList;
	static String[][] textTable;
	static InputStream stream;
	static int currentEntry;
	static int entryOffset;
	static int entryLength;
	static int markedEntry;
	static int markedOffset;
	static int[] entryTable;
	static byte crystals;
	static int keys;
	static byte pistol;
	static int rifle;
	static int stars;
	public static Actor activeItem;
	static int anchorX;
	static int anchorY;
	public static int scrollOffset;
	public static int cameraX;
	public static int cameraY;
	public static int shakeX;
	public static int shakeY;
	public static boolean shaking;
	public static Actor cameraAnchor;
	static SpriteAtlas font;
	static SpriteAtlas overlaySprite;
	static SpriteAtlas backgroundSprite;
	public static SpriteAtlas[] sprites;
	public static Actor player;
	static int state;
	static int levelIndex;
	public static int progress;
	public static int rank;
	public static int chapter;
	static String saveName;
	public static byte[][][] mapLayers;
	public static short[] sourceX;
	public static short[] slotStates;
	public static int[][] frameTable;
	public static boolean canvasReady;
	public static boolean skipRequested;
	static boolean skipAllowed;
	static int accumX;
	static int accumStep;
	static int accumY;
	static boolean scriptOverride;
	static boolean exitRequested;
	public static boolean[] visibleFlags;
	public static boolean[] activeFlags;
	static Random random;
	static Graphics graphics;
	static final byte[] defaultFlags = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	static final int[] levelOffsets;
	static final int[] baseTable;
	static int[] statValues;
	static int[] itemCounts;
	static int[] savedStats;
	static int[] pendingEvents;
	static byte[] cacheBytes;
	static byte[] cursorData;
	static int[] digitValues;
	static int[] atkValues;
	static int[] defValues;
	static int[] bottomBounds;
	static int[] centerBounds;
	public static Actor[] entityPool;
	static int[][] levelTable;
	static int[][] shopTable;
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
				setCameraTarget(-1, -1);
				state = 2;
				break;
			case 2:
			case 111:
				setViewport(0, 0, 240, 320);
				drawBanner(1, -1);
				drawResultsPanel(38, true);
				if (isKeyPressed(327712)) {
					// cycles between 0 (end screen) and 1 (next level)
					progress = (progress + 1) % 2;
					if (progress == 0) {
						state = 3;
						break;
					}
					changeScreen(9);
					// May be -1 when progress is below the first level offset.
					levelIndex = getLevelIndex(progress);
					state = 12;
					playSoundEffect(1);
					showHudTimer(4);
				}
				break;
			case 3:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				font.setFrame(4);
				font.drawText(graphics, "DEMO ACCOMPLISHED", 120, 150, 3);
				font.drawText(graphics, "visit http://www.games.example for more info", 120, 170, 3);
				drawProgress();
				setCameraTarget(-1, -1);
				if (isKeyPressed(327712)) {
					showDialog(1);
				}
				break;
		}
	}

	static final boolean isFightActive() {
		if (activeItem == null) {
			return false;
		}
		if (activeItem.isRemoved()) {
			return false;
		}
		return activeItem.state == 4;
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
		if (frameCount%12 == 0) {
			itemCounts[9] += energyRegen();
			if (itemCounts[9] > maxEnergyCap()) {
				itemCounts[9] = maxEnergyCap();
			}
		}
	}

	static final int maxHealthBase() {
		return levelTable[tierIndex(1)][0];
	}

	static final int maxEnergyCap() {
		return levelTable[tierIndex(2)][2];
	}

	static final int baseEnergy() {
		return levelTable[tierIndex(0)][4];
	}

	static final int energyCost() {
		return levelTable[itemCounts[4]][9];
	}

	static final int energyRegen() {
		return levelTable[itemCounts[5]][10];
	}

	/**
	 * Puts every chunk to idle (-1) and rewinds each record's read offset from its last two bytes.
	 * Call this before any chunk is started.
	 */
	public static final void resetScriptState() {
		canvasReady = false;
		for (int i = 0; i < slotStates.length; i++) {
			slotStates[i] = (short) -1;
		}
		for (int i = 0; i < sourceX.length; i++) {
			byte[][] recordList = mapLayers[i];
			for (int j = 0; j < recordList.length; j++) {
				byte[] record = recordList[j];
				frameTable[i][j] = (record[record.length - 2] & 0xff) |
					((record[record.length - 1] << 8) & 0xff);
			}
		}
		accumX = 0;
		accumY = 0;
		exitRequested = false;
	}

	public static final void clearScriptData() {
		mapLayers = null;
		sourceX = null;
		visibleFlags = null;
		activeFlags = null;
		slotStates = null;
		frameTable = null;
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
	 * Returns false after clearScriptData, because slotStates is null then.
	 */
	public static final boolean hasActiveScripts() {
		if (slotStates != null) {
			for (int i = 0; i < slotStates.length; i++) {
				if (slotStates[i] >= 0) {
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
		Actor obj, obj2;

		updateInput();
		// Input is still polled while scripts are paused; only the stepping is skipped.
		if (canvasReady) return;
		if (isKeyPressed(131072) && skipAllowed) {
			skipRequested = true;
		}
		obj2 = null; // set by opcodes 34 to 36

		for (int chunkIdx = 0; chunkIdx < sourceX.length; chunkIdx++) {
			if (slotStates[chunkIdx] < 0) continue;
			int alive = 1; // cleared while a record of this chunk still has data left
			byte[][] chunkList = mapLayers[chunkIdx];
			// Post-increment, so this frame sees 0 right after resetScriptState and the next call
			// sees one more.
			int slotState = slotStates[chunkIdx]++;
			for (int recordIdx = 0; recordIdx < chunkList.length; recordIdx++) {
				obj = null;
				int opcount, targetX = 0, targetY = 0;
				short reltime;
				byte[] chunk = chunkList[recordIdx];
				// The last two bytes of a record hold its start offset, so reading stops before
				// them and the record counts as finished.
				if (frameTable[chunkIdx][recordIdx] >= (chunk.length - 2))
					continue;
				byte opcode = chunk[0];

				switch (opcode) {
					case 3: {
						short objId = (short) ((chunk[2] & 0xff) +
							((chunk[3] & 0xff) << 8));
						// encode object id, chunk index and record index
						int key = (objId << 16) + (chunkIdx << 8) + recordIdx;
						obj = findEntity(key);
						if (obj == null) {
							// not spawned yet: let the player spawn a copy
							player.spawn(0, objId, 0, 200);
							obj = Actor.spawned;
							Actor.spawned = null;
							obj.scriptKey = key;
							obj.visible = false;
							enqueueActor(obj);
						}
						break;
					}
					case 2:
						obj = findItem((chunk[2] & 0xff) +
							((chunk[3] & 0xff) << 8));
						break;
					default:
						break;
				}

				final int opaddr = frameTable[chunkIdx][recordIdx];
				reltime = (short) ((chunk[opaddr] & 0xff) +
					((chunk[opaddr + 1] & 0xff) << 8));
				int offset = opaddr + 2;
				short targetTime = -1;

				// A signed byte, so a count of 128 or more reads as negative and runs no ops.
				opcount = chunk[offset++];
				for (int opIdx = 0; opIdx <= (opcount - 1); opIdx++) {
					byte opcode2 = chunk[offset++];

					// opcodes from 100 up return the length of their operands
					if (opcode2 >= 100) {
						offset += runScriptOp(opcode2, chunk, offset, slotState, reltime);
						continue;
					}

					switch (opcode2) {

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
								if (opcode2 == 12) {
									// centre the screen on the point
									targetX = curTargetX - 120;
									targetY = curTargetY - 160;
								}
								else {
									targetY = curTargetY;
									targetX = curTargetX;
								}
								if (opcode2 == 11 || opcode2 == 12) {
									// keep the camera inside the map
									if (targetX < 0) targetX = 0;
									else if (targetX > mapWidth - 240) targetX = mapWidth - 240;
									if (targetY < 0) targetY = 0;
									else if (targetY > mapHeight - 320) targetY = mapHeight - 320;
								}
								targetTime = reltime;
							}
							// Only spawned actors, on the chunk's first frame, at a step timed 0.
							if (opcode == 3 && slotState == 0 && reltime == 0 && obj != null) {
								// first frame: place the object directly
								obj.posX = curTargetX;
								obj.posY = curTargetY;
								if (obj.bounds != null) {
									int dx = obj.bounds[0] - curTargetX;
									int dy = obj.bounds[1] - curTargetY;
									obj.bounds[0] = curTargetX;
									obj.bounds[2] = dx + curTargetX;
									obj.bounds[1] = curTargetY;
									obj.bounds[3] = curTargetY + dy;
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
								if (scriptOverride || obj != player || itemCounts[8] > 0) {
									if (obj != null) {
										obj.setAction(x);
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
									+ (chunk[offset + 2] & 0xff) << ((chunk[offset + 3] & 0xff) << 24) + 16;

								if (obj != null) {
									// sets flag bits; bit 0 controls visibility
									obj.flags = status >> 16 |
										obj.flags;
									obj.visible =
										(obj.flags &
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
									+ (chunk[offset + 2] & 0xff) << ((chunk[offset + 3] & 0xff) << 24) + 16;

								if (obj != null) {
									// clears flag bits; bit 0 controls visibility
									obj.flags = ~(status >> 16) &
										obj.flags;
									obj.visible =
										(obj.flags & 1) != 0;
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
							obj2 = findItem(arg);
						}
						// fall through
						case 37:
						case 38:
						case 39: {
							// Example: opcode 38 gives (38 - 34) % 3 = 1, so 2 operands; 34 and 37
							// take 1, 36 and 39 take 3.
							int nparams = 1 + ((opcode2 - 34) % 3); // 1 to 3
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
							if (obj2 != null) {
								obj2 = null;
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
					frameTable[chunkIdx][recordIdx] = offset;
				}
				else if (reltime < slotState) {
					frameTable[chunkIdx][recordIdx] = offset;
				}

				// One unfinished record keeps the whole chunk alive.
				if (frameTable[chunkIdx][recordIdx] < (chunk.length - 2)) {
					alive = 0;
				}
				else if (opcode == 3) {
					// record finished: free the actor
					removeObject(obj);
				}

				// move the camera or the object towards the target
				if (targetTime >= 0) {
					// Records of type 1 move the camera instead of an actor.
					if (opcode == 1) {
						// Covers the remaining distance over the frames left. Example: 100 px away
						// with 4 frames left moves 20 now; on the target frame the divisor is 1,
						// so it lands exactly.
						cameraX += (targetX - cameraX) / (targetTime - slotState + 1);
						cameraY += (targetY - cameraY) / (targetTime - slotState + 1);
					}
					else if ((scriptOverride || obj != player || itemCounts[8] > 0) && obj != null) {
						int dx = (targetX - obj.posX) / (targetTime - slotState + 1);
						int dy = (targetY - obj.posY) / (targetTime - slotState + 1);
						// Divides the step by speedScale in 8.8 fixed point. Example: dx 10 with
						// speedScale 2 gives 2560 / 2 >> 8 = 5.
						if (Actor.slowMotion) {
							dx = (dx << 8) / Actor.speedScale >> 8;
							dy = (dy << 8) / Actor.speedScale >> 8;
						}
						obj.posX += dx;
						obj.posY += dy;
						if (obj.bounds != null) {
							obj.bounds[0] += dx;
							obj.bounds[2] += dx;
							obj.bounds[1] += dy;
							obj.bounds[3] += dy;
						}
						// Removed actors keep their hit box where it was.
						if (!obj.isRemoved()) {
							obj.hitBox[0] += dx;
							obj.hitBox[2] += dx;
							obj.hitBox[1] += dy;
							obj.hitBox[3] += dy;
						}
						obj.update();
					}
				}
			}

			// every record of this chunk has run: free the slot
			if (alive != 0) {
				resetSlot(chunkIdx);
			}
		}
	}

	/**
	 * The order of these calls is the draw order: later sprites are drawn over earlier ones.
	 */
	static final void drawSprites() {
		if (sprites[24] != null) {
			sprites[24].setLayer(0, 1);
			sprites[24].selectFrames(0, 0, -1, -1);
			sprites[24].render();
		}
		// Sprite 16 is drawn only when it has more than one frame.
		if (sprites[16] != null && sprites[16].frameCount > 1) {
			sprites[16].setLayer(0, 1);
			sprites[16].selectFrames(0, 0, -1, -1);
			sprites[16].render();
		}

		if (sprites[9] != null) {
			sprites[9].selectFrames(0, 15, -1, -1);
			sprites[9].setLayer(0, 1);
			sprites[9].selectFrames(0, 0, 14, -1);
			sprites[9].render();
		}
		if (sprites[13] != null) {
			sprites[13].selectFrames(0, 0, -1, -1);
			sprites[13].render();
		}

		if (sprites[1] != null) {
			sprites[1].drawRegion(1);
		}
		if (sprites[11] != null) {
			sprites[11].drawRegion(2);
		}
		if (sprites[10] != null) {
			sprites[10].selectFrames(0, 0, -1, -1);
			sprites[10].render();
		}

		if (sprites[3] != null) {
			sprites[3].selectFrames(0, 0, -1, -1);
			sprites[3].render();
		}

		if (sprites[2] != null) {
			sprites[2].drawRegion(1);
		}

		if (sprites[21] != null) {
			sprites[21].selectFrames(0, 0, -1, -1);
			sprites[21].render();
		}
		if (sprites[12] != null) {
			sprites[12].selectFrames(0, 0, -1, -1);
			sprites[12].render();
		}

		if (sprites[23] != null) {
			sprites[23].selectFrames(0, 0, -1, -1);
			sprites[23].render();
		}

		if (sprites[22] != null) {
			sprites[22].drawRegion(2);
		}

		if (sprites[4] != null) {
			sprites[4].drawRegion(2);
		}
		if (sprites[5] != null) {
			sprites[5].selectFrames(0, 0, -1, -1);
			sprites[5].render();
		}
		if (sprites[6] != null) {
			sprites[6].drawRegion(2);
		}
		if (sprites[7] != null) {
			sprites[7].drawRegion(2);
		}
		if (sprites[15] != null) {
			sprites[15].selectFrames(0, 0, -1, -1);
			sprites[15].render();
		}
		if (sprites[8] != null) {
			sprites[8].selectFrames(0, 0, -1, -1);
			sprites[8].render();
		}
	}

	/**
	 * Drops level data, scripts, actors and most sprites before a new screen loads.
	 */
	static final void resetGame() {
		clearMapData();
		levelData = null;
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
		// Assumes entityPool holds at least 600 entries.
		for (int i = 0; i < 600; i++) {
			if (entityPool[i] == null) continue;
			entityPool[i].sprite = null;
			entityPool[i] = null;
		}

		// Slot 0 is not cleared here.
		for (int i = 1; i < 9; i++) {
			clearSlot(i);
		}

		if (cameraAnchor != null) {
			cameraAnchor.sprite = null;
		}
		cameraAnchor = null;
		// Caches are emptied first, then given their new limits.
		SpriteAtlas.releaseCache(1);
		SpriteAtlas.releaseCache(2);
		SpriteAtlas.releaseCache(3);
		SpriteAtlas.setCacheLimit(1, 30);
		SpriteAtlas.setCacheLimit(2, 110);
		SpriteAtlas.setCacheLimit(3, 0);

		System.gc();
		for (int i = 0; i < 1000; i++) {
			Thread.yield();
		}
	}

	static final void clearBuffers() {
		rawData = null;
		gfx = null;
		pbuf = null;
	}

	static final void showHudTimer(int value) {
		drawSpriteAt(1, value);
	}

	/**
	 * Reads 256 little-endian ints (1024 bytes) from chunk 0, then closes the stream.
	 */
	static final void loadTable() throws Exception {
		setLevel(12);
		loadChunk(0);
		idList = new int[256];
		for (int i = 0; i < 256; i++) {
			idList[i] = readInt();
		}
		resetStream();
	}

	static final void showSpriteAt(int value) {
		drawSpriteAt(0, value);
	}

	static final int nextRandom() {
		return random.nextInt();
	}

	/**
	 * Does nothing when there is no sound player.
	 */
	static final void playSoundEffect(int value) {
		if (soundPlayer != null) {
			soundPlayer.stopChannel(value);
		}
	}

	static final void resetStream() throws Exception {
		if (stream != null) {
			stream.close();
			stream = null;
		}
		currentEntry = -1;
		entryOffset = 0;
		entryLength = 0;
		markedEntry = -1;
		markedOffset = -1;
		entryTable = null;
	}

	/**
	 * An exception from isPlaying counts as not playing.
	 */
	static final boolean isSlotActive(int index) {
		byte sound = tileSpawnTable[index][0];
		boolean playing = false;
		try {
			playing = soundPlayer.isPlaying(sound);
		}
		catch (Exception e) {
		}
		return soundPlayer.getCurrentSound(sound) == index && playing;
	}

	/**
	 * At end of stream this returns -1, which callers' 0xff mask turns into 255.
	 */
	static final int readByte() throws Exception {
		return stream.read();
	}

	static final int slotOf(int chunkIndex) {
		return computeSlot(chunkIndex, -1);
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
	 * levelOffsets[0] gives -1, and one at or above all of them gives 0.
	 */
	static final int getLevelIndex(int value) {
		int i;
		for (i = 0; i <= 4; i++) {
			if (value < levelOffsets[i]) {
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
		syncSaveData(true);
		progress = 0;
		rank = 0;
		chapter = 0;
		applyIndices(itemCounts);
	}

	/**
	 * Adds health from column 1 and energy from column 0, each capped at its maximum. Reward 0
	 * also counts one gold.
	 */
	static final void applyReward(int index) {
		itemCounts[8] += shopTable[index][1];
		if (itemCounts[8] > maxHealthBase()) {
			itemCounts[8] = maxHealthBase();
		}
		itemCounts[9] += shopTable[index][0];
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
		crystals = 0;
		keys = 0;
		pistol = 0;
		rifle = 1;
		stars = 1;
		tries = 1;
		supers = 0;
		pickupCount = 0;
		gold = 0;
		coins = 0;
		crashes = 0;
		fillBytes(cursorData);
		fillColorIndex = 0;
		applyIndices(digitValues);
		applyIndices(atkValues);
		applyIndices(defValues);
		applyIndices(bottomBounds);
		applyIndices(centerBounds);
		balance = 0;
		others = 0;
		health = 0;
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
		rank = Math.min(1, getByte(cacheBytes, 14));
		chapter = getByte(cacheBytes, 8);
		crystals = getByte(cacheBytes, 51);
		keys = readShortLE(cacheBytes, 53);
		pistol = getByte(cacheBytes, 54);
		rifle = readShortLE(cacheBytes, 56);
		stars = readShortLE(cacheBytes, 58);
		tries = readShortLE(cacheBytes, 60);
		supers = readShortLE(cacheBytes, 22);
		copyBytes(cursorData, cacheBytes, 62);

		readInts(digitValues, cacheBytes, 64);
		readInts(atkValues, cacheBytes, 76);
		readInts(defValues, cacheBytes, 88);
		readInts(bottomBounds, cacheBytes, 100);
		readInts(centerBounds, cacheBytes, 112);

		balance = readWord(cacheBytes, 24);
		others = readWord(cacheBytes, 26);
		health = readWord(cacheBytes, 28);
	}

	// writes the settings into the save buffer
	static final void saveSettings() {
		// Only the low 8 bits of rank are stored.
		writeByteValue(cacheBytes, 14, (int) (byte) rank);
		writeByteValue(cacheBytes, 8, chapter);
		writeByteValue(cacheBytes, 51, (int) crystals);
		writeShortValue(cacheBytes, 53, (short) keys);
		writeByteValue(cacheBytes, 54, (int) pistol);
		writeShortValue(cacheBytes, 56, (short) rifle);
		writeShortValue(cacheBytes, 58, (short) stars);
		writeShortValue(cacheBytes, 60, (short) tries);
		writeShortValue(cacheBytes, 22, (short) supers);
		writeBytesAt(cursorData, cacheBytes, 62);
		writeInts(digitValues, cacheBytes, 64);
		writeInts(atkValues, cacheBytes, 76);
		writeInts(defValues, cacheBytes, 88);
		writeInts(bottomBounds, cacheBytes, 100);
		writeInts(centerBounds, cacheBytes, 112);
		writeWordValue(cacheBytes, 24, balance);
		writeWordValue(cacheBytes, 26, others);
		writeWordValue(cacheBytes, 28, health);
	}
}
