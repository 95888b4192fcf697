import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import com.obratia.MilliEmulatorShell;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Graphics;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The game as a user runs it, for the game tests (@RunWith(org.pelbelix.MIDPTestRunner.class)): the shell built by
 * Robolectric, okay pressed on its keypad, keys sent as the shell sends them (Android key codes through
 * dispatchKeyEvent). The sandbox keeps statics across tests, so the game's are set back to their first values.
 */
public class GameShell
{
	public static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
			LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, FIRE = KeyEvent.KEYCODE_DPAD_CENTER,
			LEFT_SOFT = 999, RIGHT_SOFT = 998;
	private static final Class<?>[] GAME = { GameCanvas.class, Actor.class, SpriteAtlas.class, SoundPlayer.class,
			KoDHX031211_182301960.class };
	private static Map<Field, Object> firstValues;

	public final ActivityController<MilliEmulatorShell> controller;
	public final MilliEmulatorShell shell;
	private Thread game;

	public GameShell() throws Exception
	{
		if (firstValues == null)
		{
			firstValues = new HashMap<Field, Object>();
			for (Class<?> c : GAME)
				for (Field f : c.getDeclaredFields())
					if ((f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == Modifier.STATIC)
					{
						f.setAccessible(true);
						firstValues.put(f, copy(f.get(null)));
					}
		}
		for (Map.Entry<Field, Object> e : firstValues.entrySet())
			e.getKey().set(null, copy(e.getValue()));
		controller = Robolectric.buildActivity(MilliEmulatorShell.class).setup();
		shell = controller.get();
	}

	private static Object copy(Object value)
	{
		if (value == null || !value.getClass().isArray())
			return value;
		Object copy = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
		for (int i = 0; i < Array.getLength(value); i++)
			Array.set(copy, i, copy(Array.get(value, i)));
		return copy;
	}

	/** Presses okay on the shell's keypad, which starts the game, and waits for the game's thread. */
	public GameShell start()
	{
		android.view.View keypad = ((ViewGroup) shell.findViewById(android.R.id.content)).getChildAt(0);
		keypad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 440, 230, 0));
		keypad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 440, 230, 0));
		waitFor("game thread", () -> (game = thread()) != null);
		return this;
	}

	private static Thread thread()
	{
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement e : t.getValue())
				if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run"))
					return t.getKey();
		return null;
	}

	/** Each key in turn (an Android key code, as the shell sends it) held for one frame of the game, then released. */
	public void press(int... keys)
	{
		for (int k : keys)
		{
			shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, k));
			waitFor("frame", () -> GameCanvas.keyState == 0);
			shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, k));
			frames(2); // so the display shows the frame after the key's
		}
	}

	/** Waits until the game has started n more frames (each paints with a new Graphics), or has ended. */
	public void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			Graphics g = GameCanvas.graphics;
			waitFor("frame", () -> GameCanvas.graphics != g || GameCanvas.currentScreen == 19);
		}
	}

	/** Waits until the game is on screen n (GameCanvas.currentScreen) and the display shows it, 2 frames in. */
	public void screen(int n)
	{
		waitFor("screen " + n, () -> GameCanvas.currentScreen == n && GameCanvas.state >= 2 && GameCanvas.frameCounter > 2);
	}

	/** Polls the condition every 10 ms for at most 60 s, idling the main looper. */
	public void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean())
		{
			assertTrue("waiting for " + what + " on screen " + GameCanvas.currentScreen + "/" + GameCanvas.state,
					System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(10000000);
		}
	}

	/** What the emulator area shows now, 240x320; with a name also saved to target/name.png. */
	public Bitmap screenshot(String name) throws Exception
	{
		Bitmap shot = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
		shell.getEmulatorContext().getDeviceDisplay().draw(new Canvas(shot), 0, 0);
		if (name != null)
			try (FileOutputStream out = new FileOutputStream("target/" + name + ".png"))
			{
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		return shot;
	}

	/** Closes the shell as Android does (pause, stop, destroy) and waits until the game's thread has ended. */
	public void close() throws InterruptedException
	{
		if (!shell.isDestroyed())
			controller.pause().stop().destroy();
		if (game != null)
			game.join(10000);
		assertFalse("game thread still running", game != null && game.isAlive());
	}
}
