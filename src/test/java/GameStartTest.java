import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
	public void explore() throws Exception
	{
		long t0 = System.currentTimeMillis();
		game = new GameShell().start();
		game.waitFor("loading", () -> GameCanvas.currentScreen == 2 && GameCanvas.loadProgress > 5);
		System.out.println("loading at " + (System.currentTimeMillis() - t0) + " " + GameCanvas.loadProgress + "/" + GameCanvas.loadTotal);
		game.screenshot("t1-loading");
		game.screen(3);
		System.out.println("question at " + (System.currentTimeMillis() - t0));
		Thread.sleep(300);
		game.screenshot("t1-question");
		game.press(GameShell.UP, GameShell.FIRE);
		game.screen(4);
		System.out.println("title at " + (System.currentTimeMillis() - t0) + " music " + GameCanvas.musicEnabled);
		Thread.sleep(300);
		game.screenshot("t1-title");
		game.press(GameShell.FIRE);
		game.screen(5);
		Thread.sleep(300);
		game.screenshot("t1-menu");
		System.out.println("menu at " + (System.currentTimeMillis() - t0) + " menu " + GameCanvas.currentMenu + " cursor " + GameCanvas.menuCursor);
	}
}
