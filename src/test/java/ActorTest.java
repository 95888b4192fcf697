import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;

/** The rules of the actors (Actor.java): a level record set, moved by the key masks, one frame at a time; no shell. */
@RunWith(MIDPTestRunner.class)
public class ActorTest {

	static final int RIGHT = 8256, UP = 16388;

	@Before
	public void room() {
		// 20 x 15 cells, floor in row 14 (y 336); no sheets loaded
		GameCanvas.mapWidth = 20;
		GameCanvas.mapHeight = 15;
		GameCanvas.mapCells = new byte[300];
		for (int x = 0; x < 20; x++) {
			GameCanvas.mapCells[14 * 20 + x] = 20;
		}
		GameCanvas.sprites = new SpriteAtlas[26];
		GameCanvas.currentScreen = 0;
		GameCanvas.itemCounts[8] = 400;
		GameCanvas.flushKeys();
	}

	// level chunk 0: per actor a count byte, then type, category, x, y, id, hit points / reward row
	static void level(int[]... actors) {
		byte[] data = new byte[actors.length * 13];
		for (int a = 0; a < actors.length; a++) {
			data[a * 13] = 6;
			for (int i = 0; i < 6; i++) {
				data[a * 13 + 1 + i * 2] = (byte) actors[a][i];
				data[a * 13 + 2 + i * 2] = (byte) (actors[a][i] >> 8);
			}
		}
		GameCanvas.actorDefinitions = data;
		GameCanvas.clearLevelActors();
		GameCanvas.createActors(false);
		GameCanvas.spawnActors(false);
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			GameCanvas.updateObjects();
			GameCanvas.nextFrame();
		}
	}

	@Test
	public void aSolidCellStopsThePlayer() {
		GameCanvas.mapCells[13 * 20 + 5] = 12;
		level(new int[]{0, 0, 48, 336, 1, 0});
		GameCanvas.pressKeys(RIGHT);
		frames(30);
		assertEquals(5 * 24 - 8, GameCanvas.player.posX);
	}

	@Test
	public void thePlayerJumpsOnlyFromTheGround() {
		level(new int[]{0, 0, 48, 336, 1, 0});
		GameCanvas.pressKeys(UP);
		frames(5);
		int y = GameCanvas.player.posY;
		GameCanvas.pressKeys(UP);
		frames(1);
		assertTrue(GameCanvas.player.posY > y - 8);
		frames(40);
		assertEquals(336, GameCanvas.player.posY);
	}

	@Test
	public void anEnemyHurtsOnceUntilTheStunEnds() {
		level(new int[]{0, 0, 48, 336, 1, 0}, new int[]{1, 11, 52, 336, 2, 3});
		frames(5);
		assertEquals(400 - Actor.damageTable[0], GameCanvas.itemCounts[8]);
	}

	@Test
	public void aPickupGivesItsRewardOnce() {
		GameCanvas.itemCounts[8] = 100;
		level(new int[]{0, 0, 48, 336, 1, 0}, new int[]{2, 3, 50, 336, 2, 1});
		frames(2);
		assertEquals(120, GameCanvas.itemCounts[8]);
		assertNull(GameCanvas.activeList[0]);
	}

	@Test
	public void aScriptStepSetsThenClearsFlagBitsOfItsActor() {
		level(new int[]{0, 0, 48, 336, 1, 0});
		// a record on actor 1 (type 2) whose steps start at byte 256, as its last two bytes say:
		// at time 0 op 23 sets the bits 0x0101 (operand bytes 2 and 3), at time 1 op 24 clears 0x0100
		byte[] record = new byte[256 + 16 + 2];
		record[0] = 2;
		record[2] = 1;
		byte[] steps = {0, 0, 1, 23, 0, 0, 1, 1, 1, 0, 1, 24, 0, 0, 0, 1};
		System.arraycopy(steps, 0, record, 256, steps.length);
		record[record.length - 1] = 1;
		GameCanvas.scripts = new byte[][][]{{record}};
		GameCanvas.scriptIds = new short[]{1};
		GameCanvas.scriptStates = new short[1];
		GameCanvas.scriptStarts = new int[1][1];
		GameCanvas.scriptUsesPlayer = new boolean[1];
		GameCanvas.scriptWaits = new boolean[1];
		GameCanvas.resetScriptState(); // starts the level's first script
		GameCanvas.updateScripts();
		assertEquals(0x0101, GameCanvas.player.flags & 0x0101);
		GameCanvas.updateScripts();
		assertEquals(0x0001, GameCanvas.player.flags & 0x0101);
		GameCanvas.clearScriptData();
	}

	@Test
	public void directionsAndPlacesFollowTheirTables() {
		assertEquals(0, GameCanvas.directionBetween(0, 0, 10, 0)); // straight right
		assertEquals(8, GameCanvas.directionBetween(0, 0, -10, 1)); // left
		assertEquals(4, GameCanvas.directionBetween(5, 5, 5, 5)); // no vector
		level(new int[]{0, 0, 48, 336, 1, 0});
		GameCanvas.random = new java.util.Random(1); // as the game's start sets it
		for (int i = 0; i < 40; i++) {
			GameCanvas.placeSprite(GameCanvas.player, 1); // y from column 2 up to column 3 of its row
			assertTrue(GameCanvas.player.posY < 3);
		}
	}
}
