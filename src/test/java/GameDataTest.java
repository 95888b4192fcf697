import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Reads each kind of game data file (src/main/assets/g*.dat) through the game's own readers. */
@RunWith(MIDPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox with the other game tests
public class GameDataTest {

	@Test
	public void theGameReadsItsSpritesTextLevelsSineTableAndSounds() throws Exception {
		new GameShell(); // the game's statics as at start; assets via the shell (MIDletBridge.activity)
		GameCanvas.selectGroup(1);
		for (int i = 0; i < 26; i++) {
			SpriteAtlas sheet = GameCanvas.loadSprite(i);
			assertTrue(sheet.frameCount > 0 && sheet.cellCount(21) == 2 && sheet.decodeFrame(0) != null);
		}
		GameCanvas.selectGroup(0);
		SpriteAtlas title = GameCanvas.loadSprite(2);
		title.copyFrames(1, 0, -1, -1);
		assertEquals(240, title.frameImage(1).getWidth());
		GameCanvas.textTable = new String[9][];
		GameCanvas.selectGroup(10);
		GameCanvas.loadStringTable(0, GameCanvas.readChunkData(0));
		assertEquals("Yes", GameCanvas.getText(0, 141));
		GameCanvas.loadTable();
		assertEquals(4096, GameCanvas.getSin(90));
		for (int level = 0; level < 8; level++) {
			GameCanvas.loadMap(level);
			assertEquals(GameCanvas.mapWidth * GameCanvas.mapHeight, GameCanvas.tileData.length);
		}
		GameCanvas.selectGroup(13);
		assertEquals('M', GameCanvas.readChunkData(24)[0]);
	}
}
