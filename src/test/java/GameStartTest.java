import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The game started from the shell shows its logo, loads with progress, asks for sound and shows the title. */
@RunWith(MIDPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartTest
{
	private GameShell game;

	@After
	public void close() throws Exception
	{
		game.close();
	}

	@Test
	public void showsTheLogoLoadsWithProgressAsksForSoundAndYesTurnsItOnForTheTitle() throws Exception
	{
		game = new GameShell().start();
		game.waitFor("loading", () -> GameCanvas.currentScreen == 2 && GameCanvas.queueStart > 20);
		synchronized (Display.getDisplay(null))
		{
			// the logo in the middle, the bar (at most a frame behind) at the bottom left, not yet at the right
			Bitmap shot = game.screenshot(null);
			assertNotEquals(0xff000000, shot.getPixel(120, 150));
			assertEquals(0xff00b0d0, shot.getPixel(0, 316));
			assertEquals(0xff000000, shot.getPixel(239, 316));
		}

		game.screen(3);
		assertEquals(GameCanvas.getText(143), GameCanvas.menuTitle);
		assertArrayEquals(new int[] { 141, 142 }, Arrays.copyOf(GameCanvas.menuItems, GameCanvas.menuCount));
		assertEquals(1, GameCanvas.menuCursor); // on No
		assertEquals(0xff0080ff, game.screenshot(null).getPixel(120, 90)); // the box's frame

		game.press(GameShell.UP, GameShell.FIRE);
		game.screen(4);
		assertTrue(GameCanvas.musicEnabled);
		Bitmap title = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
		new Graphics(title).drawImage(GameCanvas.backgroundImage, 0, 0, 0);
		assertEquals(title.getPixel(10, 10), game.screenshot("title").getPixel(10, 10));
	}
}
