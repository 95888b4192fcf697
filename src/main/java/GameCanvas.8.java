import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 游戏主画布（FullCanvas），负责菜单、存档、地图绘制与加载界面等。
final class GameCanvas extends FullCanvas implements Runnable, GameConstants, Callbacks, Listener {
	public static int screenId;
	public static int nextScreenId;
	public static int previousScreen;
	public static boolean soundOn;
	static boolean vibrationOn;
	static boolean autoSave;
	static int[] eventFlags;
	static int levelCount;
	static int levelNumber;
	static int stageNumber;
	static int waveNumber;
	static int mapWidth;
	static int mapHeight;
	static byte[] tileAttributes;
	static int savedScore;
	static boolean musicEnabled;
	static int playTime;
	static int bestTime;
	static int levelScore;
	static int savedLevelScore;
	static int levelCoins;
	static int savedLevelCoins;
	static byte slotProgress;
	static byte[] tileMap;
	static int bonusTotal;
	static int[] bonusValues;
	static String[][] textTable;
	static int[] spawnTable;
	static byte activePage;
	public static boolean cameraReset;
	public static boolean cameraSnap;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	public static Actor heldActor;
	static int tileUndoTop;
	static int leftSoftKey;
	static int rightSoftKey;
	static int softKeyState;
	static String messageText;
	static int contentSize;
	static int scrollPosition;
	static SpriteAtlas loadingSprite;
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
	public static Actor selectedActor;
	static int menuItemCount;
	static int menuCursor;
	static SpriteAtlas font;
	static SpriteAtlas backgroundSprite;
	public static SpriteAtlas[] sprites;
	static SpriteAtlas imageAtlas;
	static Image backgroundImage;
	public static Image backgroundImage2;
	public static Actor player;
	public static int queuedActorCount;
	static int visibleEntryCount;
	static int screenStep;
	static int chapterIndex;
	public static int saveSlot;
	static int startX;
	static int startY;
	static int targetX;
	static int targetY;
	static int trailDuration;
	static int trailTime;
	public static int attackLevel;
	static int previousMenu;
	static int previousCursor;
	static int currentMenu;
	static int menuParam;
	static String menuTitle;
	static int loadProgress;
	static int loadTotal;
	public static byte[][][] mapLayers;
	public static short[] sourceX;
	public static short[] sourceY;
	public static int[][] frameData;
	public static boolean paused;
	public static boolean soundEnabled;
	static boolean exitRequested;
	static byte[] bufferBytes;
	static int chargeLevel;
	static int chargeStep;
	static int chargeTime;
	static boolean attackHit;
	static boolean charging;
	static int reactionBase;
	public static boolean[] visibleFlags;
	public static boolean[] enabledFlags;
	static Random random;
	static Graphics graphics;
	static final byte[] flagTable = {1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	static final int[] softKeyFrames;
	static final int[] chapterOffsets;
	static final int[] itemValues;
	static int[] hudValues;
	static int[] spawnX;
	static int[] spawnY;
	static byte[] spawnTypes;
	static byte[] spawnStates;
	static Actor[] actorList;
	static byte[] saveData;
	static int[] tileUndoStack;
	static int[] stats;
	static int[] menuLayout;
	public static Actor[] actorQueue;
	static byte[] dataC;
	static byte[] dataD;
	static byte[] dataE;
	static byte[] dataF;
	static byte[] dataG;
	static byte[] dataH;
	static int[][] upgradeTable;
	static int[][] bonusTable;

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
				if (imageAtlas == null) {
					openArchive(0);
					imageAtlas = loadAtlas(2);
					closeArchive();
				}
				imageAtlas.load(index, 0, -1, -1);
				switch (index) {
					case 0:
						backgroundImage = imageAtlas.getImage(0);
						break;
					case 1:
						backgroundImage2 = imageAtlas.getImage(1);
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
				int headX = startX + (targetX - startX) * time / trailDuration;
				int headY = startY + time * (targetY - startY) / trailDuration;
				// Directions above 8 are mirrored, e.g. 12 becomes 4 with flip set. This lets
				// frames 0 to 8 (segment) and 31 to 39 (head) cover all 16 directions.
				int direction = (angleIndex(fromX, fromY, headX, headY) + 4) % 16;
				int flip = 0;
				if (direction > 8) {
					flip = 1;
					direction = 16 - direction;
				}
				sprite.getBounds(bounds, direction + 31, -1, flip);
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
				sprite.getBounds(bounds, segmentFrame, -1, flip);
				int halfWidth = Math.abs(bounds[2] - bounds[0]) >> 1;
				int halfHeight = Math.abs(bounds[2] - bounds[0]) >> 1;
				// The segment frame must have a nonzero width, or these divisions fail.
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
						sprite.drawFrame(graphics, direction + 31, headX - offsetX, headY - offsetY, flip, 0, 0);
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
					sprite.drawFrame(graphics, segmentFrame, randomInt(-2, 2) + drawX - offsetX, randomInt(-2, 2) + drawY - offsetY, flip, 0, 0);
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
		stopAll();
		clearEffects();
		if (!resume) {
			freeMemory();
			System.gc();
			try {
				loadLevel(saveSlot);
			} catch (Exception e) {}
		}
		initWorld(resume);
		initPlayer(resume);
		int freshStart;
		if (resume) {
			incrementStat(1);
			int savedStat = stats[1];
			// A nonzero short at offset 15 marks saved in-level progress. Without it, resume falls
			// back to a fresh start.
			if (readShort(saveData, 15) != 0) {
				player.posX = readShort(saveData, 16);
				player.posY = readShort(saveData, 18);
				player.facingLeft = readShort(saveData, 20) == 1;
				savedScore = readShort(saveData, 22);
				Actor.savedState = readShort(saveData, 24);
				stats[0] = readShort(saveData, 32);
				stats[3] = readShort(saveData, 34);
				// Stat 2 is saved in units of 1000.
				stats[2] = readShort(saveData, 36) * 1000;
				stats[4] = readShort(saveData, 38);
				savedLevelScore = levelScore;
				savedLevelCoins = levelCoins;
				// One progress byte per save slot, starting at offset 62.
				slotProgress = readByte(saveData, saveSlot * 1 + 62);
				if (sprites[22] != null) {
					sprites[22].select(0);
				}
				if (sprites[4] != null) {
					sprites[4].select(0);
				}
				if (sprites[6] != null) {
					sprites[6].select(0);
				}
				if (sprites[7] != null) {
					sprites[7].select(0);
				}
				freshStart = 0;
			} else {
				resetGameData();
				// resetGameData would otherwise discard the resume count just incremented.
				stats[1] = savedStat;
				savedLevelScore = 0;
				savedLevelCoins = 0;
				slotProgress = 0;
				freshStart = 1;
			}
		} else {
			resetGameData();
			// Clears the saved-progress marker so a later resume does not restore a stale
			// position.
			writeShort(saveData, 15, (short) 0);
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
		hudValues[8] = computeMaxHealth();
		hudValues[9] = computeMaxEnergy();
		initLevelObjects();
		resetKeys();
		setState(11);
		updateFrame();
		updateFrame();
		// onNewGame runs only after the world, HUD and two frame updates are in place.
		if (1 == freshStart) {
			onNewGame();
		}
	}

	// 秒数格式化为 hh:mm:ss
	static final String formatTime(int seconds) {
		String text = new String();
		int[] parts = {0, 0, 0};
		parts[0] = seconds / 3600;
		parts[1] = seconds % 3600 / 60;
		parts[2] = seconds % 60;
		for (int index = 0; index < parts.length; index++) {
			// Each field is zero-padded to two digits; hours are not capped. For example, 3725
			// gives "01:02:05".
			if (parts[index] < 10) {
				text = new StringBuffer().append(text).append("0").toString();
			}
			text = new StringBuffer().append(text).append(parts[index]).append(":").toString();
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
		try {
			RecordStore store = RecordStore.openRecordStore("/kodhx_en_demo.rms", true);
			if (store.getNumRecords() <= 0) {
				if (!write) {
					store.closeRecordStore();
					return;
				}
				// There is a single 180-byte record, which becomes record 1 when first added. A
				// read from an empty store leaves saveData unchanged. saveData must hold at least
				// 180 bytes. All store errors are swallowed.
				store.addRecord(saveData, 0, 180);
			} else if (write) {
				store.setRecord(1, saveData, 0, 180);
			} else {
				store.getRecord(1, saveData, 0);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	// 构建指定菜单的条目与布局
	static final void openMenu(int menu, int param) {
		// The previous menu and cursor are captured before the new menu replaces them.
		previousCursor = menuCursor;
		previousMenu = currentMenu;
		clearMenuItems();
		switch (menu) {
			case 0:
				menuParam = param;
				menuTitle = getString(menuParam);
				addMenuEntry(141);
				addMenuEntry(142);
				setMenuStyle(1);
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
					if (true == hasSaveSlot(index + 1)) {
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
				visibleEntryCount = chapterOffsets[chapterIndex + 1] - chapterOffsets[chapterIndex];
				// Entries are capped by the unlocked count. For example, offsets 0 and 10 with 4
				// unlocked show 5 entries.
				visibleEntryCount = Math.min(visibleEntryCount, getUnlockedCount() - chapterOffsets[chapterIndex] + 1);
				for (int index = 0; index < visibleEntryCount; index++) {
					addMenuEntry(chapterOffsets[chapterIndex] + 74 + index);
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
		setMenuLayout(0, GameConstants.MENU_LAYOUTS[menu][0]);
		setMenuLayout(1, GameConstants.MENU_LAYOUTS[menu][1]);
		setMenuLayout(2, GameConstants.MENU_LAYOUTS[menu][2] + 0);
		setMenuLayout(3, GameConstants.MENU_LAYOUTS[menu][3]);
		setMenuLayout(4, GameConstants.MENU_LAYOUTS[menu][4]);
		setMenuLayout(5, GameConstants.MENU_LAYOUTS[menu][5]);
		currentMenu = menu;
	}

	// 绘制图鉴页面及页码
	static final void drawPage(boolean showArrows) {
		new String();
		graphics.setColor(13684944);
		graphics.drawRect(GameConstants.PAGE_FRAME[0], GameConstants.PAGE_FRAME[1], GameConstants.PAGE_FRAME[2], GameConstants.PAGE_FRAME[3]);
		sprites[0].select(contentSize);
		drawSprite(0, 0, 147, 183, 0, 0, 0);
		if (showArrows) {
			drawSprite(20, 11, 105, 158, 0, 0, 0);
			drawSprite(20, 12, 170, 158, 0, 0, 0);
		}
		font.select(showArrows ? 0 : 2);
		font.drawString(graphics, getString(53), GameConstants.MENU_LAYOUTS[9][1] + GameConstants.MENU_LAYOUTS[9][5], 154, 0);
		String pageText = new StringBuffer().append(contentSize + 1).append("/").append(16).toString();
		font.drawString(graphics, pageText, GameConstants.MENU_LAYOUTS[9][1] + GameConstants.MENU_LAYOUTS[9][5] + 37, 154, 0);
		// The page-selection line appears only in state 53 for unlocked pages. Soft keys change
		// only when the shown page is the active one.
		if (53 == getCurrentState() && isPageUnlocked(contentSize)) {
			drawSprite(20, 24, 156, 126, 0, 0, 0);
			font.select(5);
			if (activePage == contentSize) {
				setSoftKeys(-1, 1);
				font.drawString(graphics, getString(163), 10, 224, 6);
			} else {
				font.drawString(graphics, getString(164), 10, 224, 6);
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
		new String();
		switch (screenStep) {
			case 0:
				setSoftKeys(-1, 1);
				prepareText(5);
				// Positions are offset by one page of 208: both scrollPosition and contentSize
				// start one page ahead. So scrollPosition / 208 is already the 1-based page
				// number.
				scrollPosition = 208;
				contentSize += 208;
				screenStep = 2;
				return;
			case 1:
				messageText = null;
				return;
			case 2:
				{
					// Back returns to menu 1 when the text was opened from screen 17, otherwise to
					// state 6.
					if (isKeyPressed(131072)) {
						if (17 == previousScreen) {
							switchToMenu(1);
							return;
						}
						setState(6);
						return;
					}
					int scroll;
					if (contentSize > 208) {
						if (isKeyPressed(4112)) {
							scroll = -208;
						} else if (isKeyPressed(8256)) {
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
						if (scrollPosition + scroll < 208) {
							scrollPosition = (contentSize / 208 - 1) * 208;
						} else if (scrollPosition + scroll >= contentSize) {
							scrollPosition = 208;
						} else {
							scrollPosition = scroll + scrollPosition;
						}
						if (scrollPosition == 0) {
							scrollPosition = 208;
						}
					}
					break;
				}
			case 3:
				break;
			default:
				return;
		}
		setClip(0, 0, 240, 320);
		drawBackdrop(1, 3);
		drawPanel(graphics, 20, 56, 200, 208, 17, 0);
		if (contentSize > 208) {
			// This rounds up, e.g. 500 extra pixels give 3 pages. The arrows and counter appear
			// only for more than one page.
			int pages = (contentSize - 208) / 208;
			if (pages * 208 < contentSize - 208) {
				pages++;
			}
			if (1 < pages) {
				drawSprite(20, 11, 100, 294, 0, 0, 0);
				drawSprite(20, 12, 140, 294, 0, 0, 0);
				font.select(2);
				int page = scrollPosition / 208;
				String pageText = new StringBuffer().append(page).append("/").append(pages).toString();
				font.drawString(graphics, pageText, 120, 298, 33);
			}
		}
	}

	static final void addMenuItem(int text, int value) {
		setMenuItem(menuItemCount, text, value);
		menuItemCount++;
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
			playSound(17);
			// A miss costs three times the level's damage entry. Health at or below zero switches
			// the player to action 60 and sets flag 0x200.
			int damage = Actor.damageTable[attackLevel] * 3;
			hudValues[8] -= damage;
			incrementStat(3);
			player.stunTime = 10;
			if (hudValues[8] <= 0) {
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
		return getValue(0, index);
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
		setInputMode(2);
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
		return getValue(1, index);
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
		backgroundSprite.drawImage(graphics, 0, -left, -y, 0);
	}

	static final boolean isPlayerBusy() {
		// Only the player as the selected actor can count as busy.
		return selectedActor == player && (selectedActor.action == 73 || selectedActor.action == 173 || selectedActor.action == 174 || Actor.isBusy());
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
		setClip(0, 0, 240, 320);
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
		return column >= 0 && column < mapWidth && row < mapHeight ? row < 0 ? 20 : (int) tileMap[mapWidth * row + column] : 20;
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
		drawBackdrop(0, -1);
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
		// unused. Pops come index first, then value, e.g. top 2 restores tileMap[stack[2]] =
		// stack[1] and leaves top at 0.
		while (tileUndoTop > 0) {
			int index = tileUndoStack[tileUndoTop--];
			tileMap[index] = (byte) tileUndoStack[tileUndoTop--];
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
				sprite.drawFrameAt(g, softKeyFrames[leftSoftKey], 0, 10, 318, 0, 0, 0);
			}
			if (rightSoftKey >= 0) {
				sprite.drawFrameAt(g, softKeyFrames[rightSoftKey], 0, 230, 318, 0, 0, 0);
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
		switch (screenStep) {
			case 0:
				beginLoading();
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
				screenStep = 2;
			// Step 0 falls through here with no break, so the first load step runs in the same
			// frame as queueing.
			default:
				if (!runLoadStep()) {
					setClip(0, 0, 240, 320);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					loadingSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
					drawProgressBar(loadProgress, loadTotal);
				}
				break;
			case 1:
				// Drops loader buffers once loading is finished.
				dataC = null;
				dataD = null;
				dataE = null;
				dataF = null;
				dataG = null;
				dataH = null;
				loadingSprite = null;
				break;
		}
	}

	static final void switchToMenu(int menu) {
		// The menu is built before the state switch so the menu state finds it ready.
		showMenu(menu);
		setState(5);
	}

	static final String getText(int table, int index) {
		return textTable[table][index];
	}

	static final void releaseTitleImages() {
		imageAtlas = null;
		backgroundImage = null;
		backgroundImage2 = null;
	}

	static final void addMenuEntry(int text) {
		// -1 marks an entry without a value.
		addMenuItem(text, -1);
	}
}
