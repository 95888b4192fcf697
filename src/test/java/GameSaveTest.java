import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Progress is written to the record store and read back when the game starts again. */
@RunWith(MIDPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox with the other game tests
public class GameSaveTest {
	private GameShell game;

	@After
	public void close() throws Exception {
		game.close();
	}

	/** From the start to the first page after "play" in the main menu. */
	private void startAndPlay() throws Exception {
		game = new GameShell().start();
		game.screen(3);
		game.press(GameShell.FIRE); // no sound
		game.screen(4);
		game.press(GameShell.FIRE);
		game.waitFor("the main menu", () -> GameCanvas.currentScreen == 5 && GameCanvas.state == 3
				&& GameCanvas.leftSoftKey == 0);
		game.press(GameShell.FIRE); // play
		game.waitFor("a story page", () -> GameCanvas.currentScreen == 9 && (GameCanvas.state == 17 || GameCanvas.state == 18));
	}

	@Test
	public void theStoryReadOnceIsSkippedAfterARestart() throws Exception {
		startAndPlay();
		game.press(GameShell.RIGHT_SOFT); // past the intro text to the story pages 19..31
		for (int page = 19; page <= 31; page++)
			game.press(GameShell.FIRE);
		game.waitFor("the level choice", () -> GameCanvas.state == 16);
		game.close(); // Android closes the shell: the game saves and ends
		byte[] record = GameCanvas.progressData.clone();
		startAndPlay(); // a new game reads the record
		assertArrayEquals(record, GameCanvas.progressData);
		assertTrue("a tip page, not the story", GameCanvas.state == 17 && GameCanvas.distance >= 32);
	}
}
