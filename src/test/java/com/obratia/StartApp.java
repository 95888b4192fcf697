package com.obratia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app's launcher, the first page (ChargeFlowActivity), under Robolectric and saves what it shows
 * to target/first-page.png; then presses Play, starts the game with okay, answers the sound question and
 * saves the shell with the game's title screen to target/game.png.
 * Not a test (surefire skips the name); run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(MIDPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h320dp-land-mdpi")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Activity activity = Robolectric.buildActivity(ChargeFlowActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		save(shot, "target/first-page.png");
		System.out.println("Started " + activity.getTitle() + " (" + activity.getLocalClassName()
				+ "), screenshot " + root.getWidth() + "x" + root.getHeight() + " in target/first-page.png");

		activity.findViewById(R.id.play).performClick();
		ActivityController<MilliEmulatorShell> controller = Robolectric.buildActivity(MilliEmulatorShell.class,
				shadowOf(activity).getNextStartedActivity()).setup();
		MilliEmulatorShell shell = controller.get();
		MilliEmulatorShellSurfaceView keypad = (MilliEmulatorShellSurfaceView) ((ViewGroup) shell
				.findViewById(android.R.id.content)).getChildAt(0);
		keypad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 440, 230, 0)); // okay
		keypad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 440, 230, 0));
		waitForScreen(3, 20000); // the sound question: okay answers it
		do
		{
			shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
			Thread.sleep(100);
			shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		} while (!waitForScreen(4, 2000)); // a key that comes while a frame ends is lost: again
		Field frames = Class.forName("GameCanvas").getDeclaredField("frameCounter");
		frames.setAccessible(true);
		while (frames.getInt(null) % 8 != 6) // while "press any key" blinks on
			Thread.sleep(10);
		// one frame of the shell's drawing, through a holder that hands out a 480x320 bitmap
		Bitmap frame = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		keypad.mSurfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
					keypad.mbLoop = false;
					return method.getName().equals("lockCanvas") ? new Canvas(frame) : null;
				});
		keypad.mbLoop = true;
		keypad.run();
		save(frame, "target/game.png");
		System.out.println("Started the game in " + shell.getLocalClassName()
				+ ", its title screen in target/game.png");
		controller.pause().stop().destroy();
	}

	/** Waits (at most ms) until the game (GameCanvas, default package) shows screen n; whether it does. */
	private static boolean waitForScreen(int n, int ms) throws Exception
	{
		Field screen = Class.forName("GameCanvas").getDeclaredField("currentScreen");
		Field state = Class.forName("GameCanvas").getDeclaredField("state");
		screen.setAccessible(true);
		state.setAccessible(true);
		for (int i = 0; i < ms / 10 && (screen.getInt(null) != n || state.getInt(null) < 2); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return screen.getInt(null) == n;
	}

	private static void save(Bitmap bitmap, String name) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(name))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
