import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The menus' rules for the keypad: 2/8/5 as up/down/fire, the soft keys in a confirmation box. */
@RunWith(MIDPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuFlowTest
{
	private GameShell game;

	@After
	public void close() throws Exception
	{
		game.close();
	}

	@Test
	public void theSoundQuestionWantsAnAnswerAndTheRightSoftKeyDeclinesAConfirmationEvenOnYes() throws Exception
	{
		game = new GameShell().start();
		game.screen(3);
		game.press(GameShell.RIGHT_SOFT); // no way around the question
		assertEquals(3, GameCanvas.currentScreen);
		game.press('8'); // down from No, the last, wraps to Yes
		assertEquals(0, GameCanvas.menuCursor);
		game.press('5');
		game.screen(4);
		assertTrue(GameCanvas.musicEnabled);
		game.press(GameShell.LEFT); // the title waits for fire or 5
		assertEquals(4, GameCanvas.currentScreen);
		game.press(GameShell.FIRE);
		game.waitFor("main menu", () -> GameCanvas.currentMenu == 1 && GameCanvas.state == 3);

		game.press('2', GameShell.FIRE, GameShell.UP); // Exit, then Yes in "Quit the game?"
		assertEquals(0, GameCanvas.menuCursor);
		game.press(GameShell.RIGHT_SOFT);
		assertEquals(1, GameCanvas.currentMenu);
		assertEquals(3, GameCanvas.menuCursor);
	}
}
