import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * One game: the story, the shop, the level choice and loading of a new game; then the levels' ends with
 * their results, the score counted and saved, the next level unlocked and the gold spent, up to the demo's end screen.
 */
@RunWith(MIDPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest
{
	private GameShell game;

	@After
	public void close() throws Exception
	{
		game.close();
	}

	private int[] items()
	{
		return Arrays.copyOf(GameCanvas.menuItems, GameCanvas.menuCount);
	}

	private void buy()
	{
		game.press(GameShell.FIRE, GameShell.UP, GameShell.FIRE); // "Buy this?" yes
		game.waitFor("the shop's answer", () -> GameCanvas.aimLevel != -1 && GameCanvas.currentMenu == 9);
	}

	/** Clears the level being played and waits for its results. */
	private void clear()
	{
		Levels.defeatEnemy(game);
		Levels.walkToGoal(game);
		game.frames(20);
		game.press(GameShell.FIRE); // past the animation
		game.waitFor("the results", () -> GameCanvas.state == 4 && GameCanvas.frameCounter > 6);
	}

	/** At a special level's results: the gold and score counted up, then saved, and the demo screen. */
	private void countAndSave() throws Exception
	{
		int gold = GameCanvas.money[0], target = GameCanvas.getPrimaryValue(GameCanvas.currentLevel);
		game.press(GameShell.FIRE);
		game.waitFor("counting", () -> GameCanvas.state == 5 && GameCanvas.cursorIndex > 0);
		assertTrue(GameCanvas.cursorIndex < target);
		game.waitFor("counted", () -> GameCanvas.cursorIndex == target && GameCanvas.frameCounter > 10);
		game.press(GameShell.FIRE);
		game.screen(15);
		assertEquals(gold + target, GameCanvas.money[0]);
		byte[] record = new byte[180];
		RecordStore.openRecordStore("/kodhx_en_demo.rms", false).getRecord(1, record, 0);
		assertArrayEquals(Arrays.copyOf(GameCanvas.progressData, 180), record);
		game.press(GameShell.FIRE);
	}

	@Test
	public void aNewGameToTheDemosEnd() throws Exception
	{
		game = new GameShell().start();
		game.screen(3);
		game.press(GameShell.FIRE); // no sound
		game.screen(4);
		game.press(GameShell.FIRE);
		Levels.menu(game, 5, 1);
		game.press(GameShell.FIRE); // play
		game.screen(9);
		// the story: its text scrolls until the right soft key, then fire turns its 13 pages
		assertEquals(18, GameCanvas.state);
		game.press(GameShell.RIGHT_SOFT);
		int pages = 0;
		for (; GameCanvas.state == 17; pages++)
			game.press(GameShell.FIRE);
		assertEquals(13, pages);
		assertArrayEquals(new int[] { 59, 60 }, items());

		// the shop refuses what the gold does not pay for
		game.press(GameShell.DOWN, GameShell.FIRE);
		assertArrayEquals(new int[] { 50, 51, 52, 53 }, items());
		buy();
		assertEquals(49, GameCanvas.aimLevel); // "not enough gold"
		assertEquals(0, GameCanvas.getStatByte(0));
		game.press(GameShell.FIRE, GameShell.RIGHT_SOFT, GameShell.UP, GameShell.FIRE); // back, start

		// four chapter cards, only the first open, and in it only the first level
		assertEquals(12, GameCanvas.state);
		game.press(GameShell.RIGHT, GameShell.FIRE);
		assertEquals(12, GameCanvas.state);
		assertEquals(-1, GameCanvas.leftSoftKey);
		game.press(GameShell.LEFT, GameShell.FIRE);
		assertArrayEquals(new int[] { 74 }, items());
		game.press(GameShell.FIRE);

		// loading with a hint (the next one each time) and a progress bar, then a prompt
		game.screen(10);
		assertEquals(1, GameCanvas.hintIndex);
		Bitmap shot = game.screenshot(null);
		assertEquals(0xff00b0d0, shot.getPixel(0, 316));
		assertNotEquals(0xff00b0d0, shot.getPixel(239, 316));
		game.waitFor("loaded", () -> GameCanvas.frameCounter > 108);
		assertNotEquals(0xff00b0d0, game.screenshot(null).getPixel(0, 316));
		Levels.play(game);

		// the first level ends with its results (time, bonus, gold, retries, total) and opens the second
		clear();
		assertEquals(0xff888888, game.screenshot(null).getPixel(9, 100)); // the results' frame
		assertTrue(GameCanvas.stats[2] > 1000); // the time shown
		assertArrayEquals(new int[] { 124, 125, 116, 126 }, items());
		assertEquals(1, GameCanvas.getPageState());
		game.press(GameShell.FIRE); // next level
		Levels.play(game);
		assertEquals(1, GameCanvas.currentLevel);

		// the second level, the chapter's last, counts and saves; the gold goes to the shop
		clear();
		countAndSave();
		assertEquals(12, GameCanvas.state); // the chapter cards, both levels open
		game.press(GameShell.FIRE);
		assertArrayEquals(new int[] { 74, 75 }, items());
		game.press(GameShell.RIGHT_SOFT, GameShell.RIGHT_SOFT, GameShell.DOWN, GameShell.FIRE, GameShell.DOWN); // shop
		int gold = GameCanvas.money[0], price = GameCanvas.getPrice(1);
		buy();
		assertEquals(48, GameCanvas.aimLevel); // bought
		assertEquals(gold - price, GameCanvas.money[0]);
		assertEquals(1, GameCanvas.getStatByte(1));
		game.press(GameShell.FIRE, GameShell.RIGHT_SOFT, GameShell.UP, GameShell.FIRE, GameShell.FIRE, GameShell.DOWN, GameShell.FIRE);
		Levels.play(game);
		assertEquals(1, GameCanvas.currentLevel);
		assertEquals(450, GameCanvas.itemCounts[8]); // the upgrade at work

		// played again, it ends the demo
		clear();
		countAndSave();
		game.waitFor("the end screen", () -> GameCanvas.state == 3);
		assertEquals(0xffff6666, game.screenshot(null).getPixel(92, 152)); // "DEMO ACCOMPLISHED"
		game.press(GameShell.FIRE);
		Levels.menu(game, 5, 1);
	}
}
