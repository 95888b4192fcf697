import static org.junit.Assert.assertFalse;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Music and effects go through the MIDP player while sound is on, none while off, none in a pause. */
@RunWith(MIDPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox with the other game tests
public class GameSoundTest {
	private GameShell game;

	@After
	public void close() throws Exception {
		game.close();
	}

	private static boolean playing(int channel) { // 0 effects, 1 music
		Player player = GameCanvas.soundPlayer.players[channel];
		return player != null && player.getState() == Player.STARTED;
	}

	private void mainMenu() {
		game.waitFor("the main menu", () -> GameCanvas.currentScreen == 5 && GameCanvas.state == 3
				&& GameCanvas.leftSoftKey == 0);
	}

	@Test
	public void soundPlaysWhileOnNotWhileOffAndStopsInAPause() throws Exception {
		game = new GameShell().start();
		game.screen(3);
		game.press(GameShell.FIRE); // "sound on?" no
		game.screen(4);
		game.press(GameShell.FIRE);
		mainMenu();
		game.press(GameShell.FIRE); // play, which asks for its music
		game.waitFor("the story", () -> GameCanvas.currentScreen == 9 && GameCanvas.state == 18);
		game.frames(4);
		assertFalse(playing(0) || playing(1));
		game.press(GameShell.RIGHT_SOFT, GameShell.RIGHT_SOFT); // back to the main menu
		mainMenu();
		game.press(GameShell.DOWN, GameShell.FIRE); // options, sound first
		game.screen(6);
		game.press(GameShell.FIRE); // sound on, with an effect
		game.waitFor("an effect", () -> playing(0));
		game.press(GameShell.RIGHT_SOFT); // back to the main menu, on options
		mainMenu();
		game.press(GameShell.UP, GameShell.FIRE); // play
		game.waitFor("music", () -> playing(1));
		game.controller.pause();
		game.waitFor("silence in the pause", () -> !playing(0) && !playing(1));
	}
}
