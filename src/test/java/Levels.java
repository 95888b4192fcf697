import android.view.KeyEvent;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Steps the level tests share, done with keys: a new game up to its first level, a key held down, an enemy fought. */
final class Levels
{
	static final int PLAYER_BLUE = 0xff3070ff, ENEMY_RED = 0xffe03030;

	/** From the start (sound off) through the main menu, the story and the level choice until the first level is played. */
	static GameShell firstLevel() throws Exception
	{
		GameShell game = new GameShell().start();
		game.screen(3);
		game.press(GameShell.FIRE); // no sound
		game.screen(4);
		game.press(GameShell.FIRE);
		menu(game, 5, 1);
		game.press(GameShell.FIRE); // play
		game.screen(9);
		game.press(GameShell.RIGHT_SOFT); // the story's text
		while (GameCanvas.state == 17)
			game.press(GameShell.FIRE); // its pages
		game.press(GameShell.FIRE, GameShell.FIRE, GameShell.FIRE); // start, the first chapter, its first level
		play(game);
		return game;
	}

	/** Waits until the screen shows the menu, ready for a choice. */
	static void menu(GameShell game, int screen, int menu)
	{
		game.waitFor("menu " + menu, () -> GameCanvas.currentScreen == screen && GameCanvas.currentMenu == menu && GameCanvas.state == 3
				&& GameCanvas.leftSoftKey == 0);
	}

	/** Waits for the level being loaded, then starts it. */
	static void play(GameShell game)
	{
		game.screen(10);
		game.waitFor("level loaded", () -> GameCanvas.frameCounter > 107);
		game.press(GameShell.FIRE);
		game.screen(11);
		game.waitFor("the curtain open", () -> GameCanvas.letterboxHeight == 0);
		game.frames(1);
	}

	/** Holds the key down until the condition holds. */
	static void hold(GameShell game, int key, String what, BooleanSupplier until)
	{
		game.shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		game.waitFor(what, until);
		game.shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
	}

	static Actor enemy()
	{
		for (int i = 0; i < GameCanvas.activeCount; i++)
			if (GameCanvas.activeList[i] != null && GameCanvas.activeList[i].category == 11)
				return GameCanvas.activeList[i];
		return null;
	}

	/** Walks up to the level's enemy and attacks it until it is gone. */
	static void defeatEnemy(GameShell game)
	{
		Actor e = enemy();
		while (Arrays.asList(GameCanvas.activeList).subList(0, GameCanvas.activeCount).contains(e))
		{
			hold(game, GameShell.RIGHT, "in reach", () -> e.posX - GameCanvas.player.posX < 36 || e.hp <= 0);
			game.waitFor("enemy recovered", () -> e.stunTime == 0 || e.hp <= 0);
			if (e.hp > 0)
				game.press(GameShell.FIRE);
			else
				game.frames(2);
		}
	}

	/** Walks right, jumping where a step blocks the way, until the level is cleared. */
	static void walkToGoal(GameShell game)
	{
		game.shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, GameShell.RIGHT));
		while (GameCanvas.currentScreen == 11)
		{
			int x = GameCanvas.player.posX;
			game.frames(2);
			if (GameCanvas.currentScreen == 11 && GameCanvas.player.posX == x)
				game.press(GameShell.UP);
		}
		game.shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, GameShell.RIGHT));
	}
}
