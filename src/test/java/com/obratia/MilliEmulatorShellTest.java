/*
 * Tests the keypad shell that hosts a MIDlet. Shell puts TestMIDlet in place of the game and
 * counts start calls. frame() runs the surface view's drawing loop once against a proxied
 * SurfaceHolder, and shows() compares one frame pixel with the same pixel of a key bitmap. touch()
 * feeds synthetic touches straight to onTouchEvent, so the tests check both images on screen and
 * the key codes TestMIDlet records. The keyboardVisible preference takes effect in a newly built
 * shell, so tests store it and then build a fresh activity.
 */
package com.obratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.pelbelix.TestMIDlet;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MIDPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MilliEmulatorShellTest
{
	@Rule
	public StatRecorder stats = new StatRecorder();

	/** The shell, starting the test MIDlet in place of the game that R.string.class_name names. */
	public static class Shell extends MilliEmulatorShell
	{
		/**
		 * Atomic because waitFor reads the count from the test thread while the starts may be
		 * counted elsewhere.
		 */
		final AtomicInteger startCalls = new AtomicInteger();

		@Override
		public void startGameEmulator()
		{
			// Going through startMIDlet keeps the shell's own start path, while the calls the test
			// sees come from TestMIDlet.
			startMIDlet(TestMIDlet.class.getName());
			startCalls.incrementAndGet();
		}
	}

	private Shell shell = Robolectric.buildActivity(Shell.class).setup().get();

	private MilliEmulatorShellSurfaceView view()
	{
		// The surface view is expected as the first child of the content frame; the cast fails if
		// the shell places anything else there.
		return (MilliEmulatorShellSurfaceView) ((ViewGroup) shell.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** One frame of the view's drawing, through a holder that hands out a 480x320 bitmap. */
	private Bitmap frame()
	{
		MilliEmulatorShellSurfaceView view = view();
		Bitmap frame = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		// lockCanvas gets a canvas over frame. Every other call is taken as unlockCanvasAndPost
		// and clears mbLoop, so run() stops after its first post and returns on the test thread
		// with one frame drawn.
		view.mSurfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
					if (method.getName().equals("lockCanvas"))
						return new Canvas(frame);
					view.mbLoop = false; // unlockCanvasAndPost
					return null;
				});
		// Set true right before run(), so the loop runs until the proxy clears it.
		view.mbLoop = true;
		view.run();
		return frame;
	}

	/** Whether the frame shows the image at (x, y), by a pixel left of its middle. */
	private boolean shows(Bitmap frame, int image, int x, int y)
	{
		// Samples a pixel inside the key image, not its corner. For example, key 1 at (14, 10) is
		// checked at frame pixel (24, 30) against the key bitmap's pixel (10, 20).
		return frame.getPixel(x + 10, y + 20) == view().getKeyBitmap(shell, image).getPixel(10, 20);
	}

	private void touch(int action, int x, int y)
	{
		view().onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			// 500 tries of 10 ms give about five seconds before the test fails.
			assertTrue(i < 500);
			Thread.sleep(10);
		}
	}

	@Test
	public void keys1379Star0PoundAreDrawnOnlyWhileTheKeyboardVisiblePreferenceIsTrue()
	{
		Bitmap frame = frame();
		// The okay key at (410, 199) is drawn with the preference off, while key 1 at (14, 10) is
		// not.
		assertTrue(shows(frame, R.drawable.btn_okay_off, 410, 199));
		assertFalse(shows(frame, R.drawable.btn_1_off, 14, 10));

		// The preference is stored first, then a new shell is built so it starts with the keyboard
		// shown.
		shell.setPre("keyboardVisible", "true");
		shell = Robolectric.buildActivity(Shell.class).setup().get();
		frame = frame();
		int[][] keys = { { R.drawable.btn_1_off, 14, 10 }, { R.drawable.btn_3_off, 85, 10 },
				{ R.drawable.btn_7_off, 14, 67 }, { R.drawable.btn_9_off, 85, 67 }, { R.drawable.btn_star_off, 414, 12 },
				{ R.drawable.btn_0_off, 414, 69 }, { R.drawable.btn_pound_off, 414, 127 } };
		for (int[] key : keys)
			assertTrue(shows(frame, key[0], key[1], key[2]));
	}

	@Test
	public void eachKeyShowsItsPressedImageAndReachesTheGameAsItsMIDPKey()
	{
		shell.setPre("keyboardVisible", "true");
		shell = Robolectric.buildActivity(Shell.class).setup().get();
		// Started directly, so the calls list begins with "start" before any touch.
		shell.startMIDlet(TestMIDlet.class.getName());
		TestMIDlet midlet = (TestMIDlet) shell.midlet;
		// (40, 30) lies inside key 1 drawn at (14, 10); the pressed image is expected at (1, -2),
		// offset from where the released image is drawn.
		touch(MotionEvent.ACTION_DOWN, 40, 30);
		Bitmap frame = frame();
		assertTrue(shows(frame, R.drawable.btn_1_on, 1, -2));
		// Green at (160, 0) and (399, 319) puts the 240x320 game screen over x 160 to 399 of the
		// 480x320 frame, since 399 - 160 + 1 = 240.
		assertEquals(0xff00ff00, frame.getPixel(160, 0)); // the game's screen
		assertEquals(0xff00ff00, frame.getPixel(399, 319));
		touch(MotionEvent.ACTION_UP, 40, 30);
		assertTrue(shows(frame(), R.drawable.btn_1_off, 14, 10));

		// up, down, left, right, okay, green, red, 3, 7, 9, *, 0, #, each with its MIDP key code
		int[][] keys = { { 82, 150, -1 }, { 82, 270, -2 }, { 30, 209, -3 }, { 140, 209, -4 }, { 440, 230, -5 },
				{ 120, 300, -6 }, { 430, 300, -7 }, { 110, 30, 51 }, { 40, 90, 55 }, { 110, 90, 57 },
				{ 440, 30, 42 }, { 440, 90, 48 }, { 440, 150, 35 } };
		// Begins with key 1 (code 49) from the press above; each pass then appends one pressed and
		// released pair in table order, where digits and symbols carry their character codes, e.g.
		// 3 gives 51 and # gives 35.
		List<String> expected = new ArrayList<String>(Arrays.asList("start", "pressed 49", "released 49"));
		for (int[] key : keys)
		{
			touch(MotionEvent.ACTION_DOWN, key[0], key[1]);
			touch(MotionEvent.ACTION_UP, key[0], key[1]);
			expected.addAll(Arrays.asList("pressed " + key[2], "released " + key[2]));
		}
		assertEquals(expected, midlet.calls);
	}

	@Test
	public void okayOrThePanelStartTheGameOnce() throws Exception
	{
		// Two okay taps, a panel tap at (250, 200) and a lone okay press; the test waits for three
		// startGameEmulator calls, yet TestMIDlet must record "start" only once.
		touch(MotionEvent.ACTION_DOWN, 440, 230);
		touch(MotionEvent.ACTION_UP, 440, 230);
		touch(MotionEvent.ACTION_DOWN, 250, 200);
		touch(MotionEvent.ACTION_UP, 250, 200);
		touch(MotionEvent.ACTION_DOWN, 440, 230);
		waitFor(() -> shell.startCalls.get() == 3);
		assertEquals(1, Collections.frequency(((TestMIDlet) shell.midlet).calls, "start"));
	}

	@Test
	public void moreGamesOpensTheMoreGamesPageAndSendsStatisticsButton11() throws Exception
	{
		// Only a press at (30, 300); the main looper is idled on each try, so posted work runs
		// while the test waits for the started activity.
		touch(MotionEvent.ACTION_DOWN, 30, 300);
		Intent[] next = new Intent[1];
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return (next[0] = shadowOf(shell).getNextStartedActivity()) != null;
		});
		assertEquals(MoreGameActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(stats.next(5000).startsWith("button=11&refappid=&"));
	}

	@Test
	public void noFrameIsPostedAfterTheSurfaceIsDestroyed() throws Exception
	{
		MilliEmulatorShellSurfaceView view = view();
		Bitmap frame = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
		boolean[] destroyed = new boolean[1];
		AtomicInteger late = new AtomicInteger();
		// Unlike frame(), this proxy never clears mbLoop and delays lockCanvas by 30 ms, so the
		// loop started by surfaceCreated keeps drawing; any non-lockCanvas call after destroyed is
		// set counts as a late post.
		view.mSurfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
					if (method.getName().equals("lockCanvas"))
					{
						Thread.sleep(30); // the surface is slow to hand out a canvas
						return new Canvas(frame);
					}
					if (destroyed[0])
						late.incrementAndGet();
					return null;
				});
		// The 100 ms lets several frames draw. surfaceDestroyed must stop the loop before it
		// returns, because the flag is raised only afterwards and any later post fails the test.
		view.surfaceCreated(view.mSurfaceHolder);
		Thread.sleep(100);
		view.surfaceDestroyed(view.mSurfaceHolder);
		destroyed[0] = true;
		Thread.sleep(100);
		assertEquals(0, late.get());
	}
}
