/*
 * Each test reaches the main menu from a fresh shell, answering No to the sound question, and
 * checks what its items do. The cursor moves through four items and wraps at both ends. Play leads
 * to the story and Options to the options menu; both come back with the right soft key. More games
 * closes the shell with a view intent. Exit asks first, and its Yes ends the game and saves
 * progress.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The main menu, reached with sound off; its cursor moves and each item does its part. */
@RunWith(MIDPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest
{
	private GameShell game;

	/**
	 * A new GameShell puts the game's statics back to their first values, so every test starts
	 * again from the first screen.
	 */
	@Before
	public void toTheMainMenu() throws Exception
	{
		game = new GameShell().start();
		game.screen(3);
		game.press(GameShell.FIRE); // No
		game.screen(4);
		game.press(GameShell.FIRE);
		menu();
	}

	private void menu()
	{
		game.waitFor("main menu", () -> GameCanvas.currentScreen == 5 && GameCanvas.currentMenu == 1 && GameCanvas.state == 3);
	}

	@After
	public void close() throws Exception
	{
		game.close();
	}

	@Test
	public void movesAndChoosesPlayAndOptionsThenMoreGamesOpensTheGamesUrlAndTheGameEnds() throws Exception
	{
		assertFalse(GameCanvas.musicEnabled);
		assertArrayEquals(new int[] { 2, 111, 166, 4 }, Arrays.copyOf(GameCanvas.menuItems, GameCanvas.menuCount));
		game.press(GameShell.UP);
		assertEquals(3, GameCanvas.menuCursor); // wraps to the last
		// DOWN wraps from the last item (3) back to 0, which is Play.
		game.press(GameShell.DOWN, GameShell.FIRE); // Play: a new game starts with its story
		game.screen(9);
		game.press(GameShell.RIGHT_SOFT, GameShell.RIGHT_SOFT);
		menu();
		game.press(GameShell.DOWN, GameShell.FIRE);
		game.screen(6);
		assertEquals(11, GameCanvas.currentMenu); // the options
		game.press(GameShell.RIGHT_SOFT);
		menu();
		assertEquals(1, GameCanvas.menuCursor); // back on Options

		// From Options (1), DOWN moves to item 2 (text 166), More games.
		game.press(GameShell.DOWN, GameShell.FIRE); // More games
		game.waitFor("shell closed", () -> game.shell.isFinishing());
		Intent url = shadowOf(game.shell).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals("http://wap.games.example", url.getDataString());
		assertEquals(19, GameCanvas.currentScreen);
	}

	@Test
	public void exitAsksFirstNoKeepsTheMenuYesDestroysTheGameAndClosesTheShell() throws Exception
	{
		// UP from Play (0) wraps to Exit (3), whose confirmation has text 148 as its title.
		game.press(GameShell.UP, GameShell.FIRE);
		assertEquals(GameCanvas.getText(148), GameCanvas.menuTitle);
		game.press(GameShell.FIRE); // No
		menu();
		assertEquals(3, GameCanvas.menuCursor);
		assertFalse(game.shell.isFinishing());

		// The confirmation opens on No (cursor 1), so UP moves to Yes (0).
		game.press(GameShell.FIRE, GameShell.UP, GameShell.FIRE); // Exit, Yes
		game.waitFor("shell closed", () -> game.shell.isFinishing());
		// Closing here waits for the game's thread to end, so the screen and the saved record are
		// final; the later @After close skips the lifecycle because the shell is already
		// destroyed.
		game.close();
		assertEquals(19, GameCanvas.currentScreen);
		// the settings and progress are saved on the way out
		RecordStore store = RecordStore.openRecordStore("/kodhx_en_demo.rms", false);
		// getRecord returns the number of bytes copied, which must fill the 180-byte buffer.
		assertEquals(180, store.getRecord(1, new byte[180], 0));
	}
}
