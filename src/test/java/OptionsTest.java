import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The options (sound, reset progress), the help pages and the text screens. */
@RunWith(MIDPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest
{
	private GameShell game;

	@After
	public void close() throws Exception
	{
		game.close();
	}

	/** The band where a help page's text shows (the page's arrows below it are animated). */
	private static Bitmap text(Bitmap screen)
	{
		return Bitmap.createBitmap(screen, 0, 120, 240, 100);
	}

	@Test
	public void soundOnOffResetProgressWithConfirmationHelpPagesAndTheAboutText() throws Exception
	{
		game = new GameShell();
		// progress of an earlier game: chapters 1 and 2 unlocked (save@60), 500 gold (save@100)
		byte[] saved = new byte[180];
		saved[60] = 7;
		saved[100] = (byte) 0xf4;
		saved[101] = 1;
		RecordStore.openRecordStore("/kodhx_en_demo.rms", true).addRecord(saved, 0, 180);
		game.start().screen(3);
		game.press(GameShell.FIRE); // sound off
		game.screen(4);
		game.press(GameShell.FIRE);
		game.waitFor("main menu", () -> GameCanvas.currentMenu == 1 && GameCanvas.state == 3);
		assertEquals(500, GameCanvas.money[0]);
		game.press(GameShell.DOWN, GameShell.FIRE);
		game.screen(6);
		assertArrayEquals(new int[] { 146, 147, 112, 3 }, Arrays.copyOf(GameCanvas.menuItems, GameCanvas.menuCount));

		// sound: Off -> On -> Off
		assertEquals(145, GameCanvas.menuValues[0]);
		game.press(GameShell.FIRE);
		assertTrue(GameCanvas.musicEnabled);
		assertEquals(144, GameCanvas.menuValues[0]);
		game.press(GameShell.FIRE);
		assertFalse(GameCanvas.musicEnabled);
		assertEquals(145, GameCanvas.menuValues[0]);

		// reset progress: No keeps it, Yes deletes it (saved) and says so until a key is pressed
		game.press(GameShell.DOWN, GameShell.FIRE);
		assertEquals(GameCanvas.getText(160), GameCanvas.menuTitle);
		game.press(GameShell.FIRE);
		assertEquals(11, GameCanvas.currentMenu);
		assertEquals(1, GameCanvas.menuCursor);
		assertEquals(7, GameCanvas.progressFlags);
		game.press(GameShell.FIRE, GameShell.UP, GameShell.FIRE);
		assertEquals(1, GameCanvas.progressFlags);
		assertEquals(0, GameCanvas.money[0]);
		byte[] record = new byte[180];
		RecordStore.openRecordStore("/kodhx_en_demo.rms", false).getRecord(1, record, 0);
		assertEquals(1, record[60]);
		assertEquals(0, record[100] | record[101]);
		assertEquals(1, GameCanvas.cursorIndex); // text 161 shown
		game.press(GameShell.FIRE);
		assertEquals(0, GameCanvas.cursorIndex);
		assertEquals(11, GameCanvas.currentMenu);

		// help: seven pages, wrapping both ways; back returns to the options on Help
		game.press(GameShell.DOWN, GameShell.DOWN, GameShell.FIRE);
		game.screen(7);
		Bitmap first = text(game.screenshot(null));
		game.press(GameShell.LEFT);
		assertEquals(6, GameCanvas.cursorIndex);
		assertFalse(first.sameAs(text(game.screenshot("help-7"))));
		game.press(GameShell.RIGHT);
		assertEquals(0, GameCanvas.cursorIndex);
		assertTrue(first.sameAs(text(game.screenshot(null))));
		game.press(GameShell.RIGHT_SOFT);
		game.screen(6);
		assertEquals(2, GameCanvas.menuCursor);

		// about: text 5, back to the options
		game.press(GameShell.DOWN, GameShell.FIRE);
		game.screen(8);
		assertEquals(GameCanvas.getText(5), GameCanvas.alertText);
		game.screenshot("about");
		game.press(GameShell.RIGHT_SOFT);
		game.screen(6);
	}
}
