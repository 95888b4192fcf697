import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import java.util.Arrays;
import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A level played with the keys, then its pause menu, opened by the left soft key or by leaving the app. */
@RunWith(MIDPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest
{
	private GameShell game;

	@After
	public void close() throws Exception
	{
		game.close();
	}

	@Test
	public void thePlayerMovesJumpsAndAttacksUnderTheCameraAndThePauseMenuResumesRestartsHelpsAndQuits() throws Exception
	{
		game = Levels.firstLevel();
		Actor player = GameCanvas.player, enemy = Levels.enemy();
		int enemyX = enemy.posX;
		assertEquals(48, player.posX);
		assertEquals(-2, GameCanvas.scriptStates[0]); // the level's script has run to its end
		// the HUD: health and energy full, the score in the digit font
		assertEquals(GameCanvas.maxHealthBase(), GameCanvas.itemCounts[8]);
		assertEquals(GameCanvas.maxEnergyCap(), GameCanvas.itemCounts[9]);
		assertEquals(0xffffcc33, game.screenshot(null).getPixel(59, 47));

		Levels.hold(game, GameShell.RIGHT, "the camera to follow", () -> GameCanvas.cameraX > 0);
		synchronized (Display.getDisplay(null))
		{
			// the player and the enemy, which walked by itself, where the camera shows them
			Bitmap shot = game.screenshot(null);
			assertEquals(Levels.PLAYER_BLUE, shot.getPixel(player.posX - GameCanvas.cameraX, player.posY - GameCanvas.cameraY - 10));
			assertNotEquals(enemyX, enemy.posX);
			assertEquals(Levels.ENEMY_RED, shot.getPixel(enemy.posX - GameCanvas.cameraX, enemy.posY - GameCanvas.cameraY - 10));
		}
		game.press(GameShell.UP);
		assertTrue(player.posY < 336);
		game.waitFor("landing", () -> player.posY == 336);
		Levels.defeatEnemy(game);
		assertNull(Levels.enemy());
		assertTrue(GameCanvas.stats[2] > 0); // play time counts

		game.press(GameShell.LEFT_SOFT);
		Levels.menu(game, 5, 3);
		assertArrayEquals(new int[] { 107, 108, 109, 110, 146, 112, 113 }, Arrays.copyOf(GameCanvas.menuItems, GameCanvas.menuCount));
		game.press(GameShell.UP, GameShell.UP, GameShell.FIRE); // help
		game.screen(7);
		game.press(GameShell.RIGHT_SOFT);
		Levels.menu(game, 5, 3);
		game.press(GameShell.DOWN, GameShell.DOWN, GameShell.FIRE, GameShell.UP, GameShell.FIRE); // restart the level, yes
		game.waitFor("the level again", () -> GameCanvas.currentScreen == 11 && Levels.enemy() != null);
		assertEquals(48, GameCanvas.player.posX);

		game.controller.pause(); // the user leaves the app while playing ...
		Thread.sleep(200); // a frame begun may end
		int frame = GameCanvas.frameCounter;
		Thread.sleep(300);
		assertEquals(frame, GameCanvas.frameCounter);
		game.controller.resume(); // ... and comes back to the pause menu
		Levels.menu(game, 5, 3);
		game.press(GameShell.FIRE); // continue
		game.screen(11);

		// game over: the enemy's next touch takes the last health
		GameCanvas.itemCounts[8] = Actor.damageTable[0];
		Levels.hold(game, GameShell.RIGHT, "game over", () -> GameCanvas.currentScreen == 16);
		game.frames(20);
		game.press(GameShell.FIRE);
		Levels.menu(game, 16, 7);
		assertArrayEquals(new int[] { 114, 115, 116, 117 }, Arrays.copyOf(GameCanvas.menuItems, GameCanvas.menuCount));
		game.press(GameShell.FIRE); // try again
		game.screen(11);
		assertEquals(GameCanvas.maxHealthBase(), GameCanvas.itemCounts[8]);
		assertEquals(1, GameCanvas.stats[1]); // one retry, which costs score at the level's end

		game.press(GameShell.LEFT_SOFT);
		Levels.menu(game, 5, 3);
		game.press(GameShell.DOWN, GameShell.DOWN, GameShell.DOWN, GameShell.FIRE, GameShell.UP, GameShell.FIRE); // quit, yes
		Levels.menu(game, 5, 1);
	}
}
