/*
 * Exercises the MIDP layer the shell provides, with TestMIDlet in place of a game. Lifecycle calls
 * follow the activity's pause, resume and destroy, and Android key events become MIDP key codes.
 * Resources come from assets, platformRequest becomes a view intent, setDialog swaps a single
 * dialog, and preferences persist. The last two tests draw through the MIDP Graphics class onto
 * small bitmaps and check single pixels. The controller and shell fields are built afresh for each
 * test, and start() must run before a MIDlet's calls are read.
 */
package org.pelbelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import com.obratia.MilliEmulatorShell;

import java.util.Arrays;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.pelbelix.MIDletBridge;
import org.pelbelix.TestMIDlet;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(MIDPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObratiaEmulatorTest {

	private final ActivityController<MilliEmulatorShell> controller = Robolectric.buildActivity(
			MilliEmulatorShell.class).setup();
	private final MilliEmulatorShell shell = controller.get();

	private TestMIDlet start() {
		shell.startMIDlet(TestMIDlet.class.getName());
		return (TestMIDlet) shell.midlet;
	}

	@Test
	public void runsTheMIDletShowsItsCanvasAndPausesResumesAndDestroysItWithTheActivity() {
		TestMIDlet midlet = start();
		Bitmap screen = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
		// Draws the device display's content at (0, 0) into a 240x320 bitmap; green in both
		// corners shows that TestMIDlet's full-screen fill reached the display.
		shell.getEmulatorContext().getDeviceDisplay().draw(new android.graphics.Canvas(screen), 0, 0);
		assertEquals(0xff00ff00, screen.getPixel(0, 0));
		assertEquals(0xff00ff00, screen.getPixel(239, 319));

		// Expected mapping: pause goes to pauseApp, resume goes to startApp again, and destroy
		// goes to destroyApp, whose notifyDestroyed leaves the shell finishing.
		controller.pause().resume().pause().stop().destroy();
		assertEquals(Arrays.asList("start", "pause", "start", "pause", "destroy"), midlet.calls);
		assertTrue(shell.isFinishing());
	}

	@Test
	public void notifyDestroyedClosesTheShellAndDestroyAppIsNotCalledAgain() {
		TestMIDlet midlet = start();
		midlet.notifyDestroyed();
		assertTrue(shell.isFinishing());
		controller.pause().stop().destroy();
		// After notifyDestroyed, the later pause still reaches pauseApp, but destroy does not call
		// destroyApp, since the MIDlet already ended itself.
		assertEquals(Arrays.asList("start", "pause"), midlet.calls);
	}

	@Test
	public void keypadKeysReachTheCanvasAsMIDPKeyCodesAndOtherKeysDoNot() {
		TestMIDlet midlet = start();
		// DPAD_LEFT is consumed and becomes -3 on both press and release; KEYCODE_A is not
		// forwarded, so the list ends with the left pair.
		assertTrue(shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
		shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		shell.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertEquals(Arrays.asList("start", "pressed -3", "released -3"), midlet.calls);
	}

	@Test
	public void resourcesAreAssetsByAbsoluteNameOrUnderTheCallersPackageAndMissingOnesNull() {
		// A leading slash names an asset from the asset root. Without one, the name is resolved
		// under the caller's package path, and a missing asset gives null rather than an
		// exception.
		assertNotNull(MIDletBridge.getResourceAsStream(getClass(), "/moregames.html"));
		// relative: asset org/pelbelix/android/moregames.html, which does not exist
		assertNull(MIDletBridge.getResourceAsStream(getClass(), "moregames.html"));
		assertNull(MIDletBridge.getResourceAsStream(getClass(), "/missing.dat"));
	}

	@Test
	public void platformRequestOpensTheUrlOrThrowsWhenNothingCan() throws Exception {
		TestMIDlet midlet = start();
		assertTrue(midlet.platformRequest("http://example.com/game"));
		Intent intent = shadowOf(shell).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/game", intent.getDataString());

		// With checkActivities on, Robolectric fails a start no declared activity can handle;
		// platformRequest is expected to turn that failure into ConnectionNotFoundException.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		try {
			midlet.platformRequest("http://example.com/game");
			fail();
		} catch (ConnectionNotFoundException expected) {
		}
	}

	@Test
	public void setDialogShowsTheDialogAndNullRemovesItSoTheNextOneIsShown() {
		Dialog first = new Dialog(shell), second = new Dialog(shell);
		shell.setDialog(first);
		assertTrue(first.isShowing());
		// After null, no dialog is held under id 0, so the next setDialog can show second and
		// register it there.
		shell.setDialog(null);
		// Robolectric's removeDialog forgets the dialog without dismissing it
		assertNull(shadowOf(shell).getDialogById(0));
		shell.setDialog(second);
		assertTrue(second.isShowing());
		assertEquals(second, shadowOf(shell).getDialogById(0));
	}

	@Test
	public void preferencesAreKeptForTheNextStart() {
		// The upper-case value is stored as given, and a newly built shell is still expected to
		// read it as true.
		shell.setPre("keyboardVisible", "TRUE");
		assertEquals("TRUE", shell.getPre("keyboardVisible"));
		assertTrue(Robolectric.buildActivity(MilliEmulatorShell.class).setup().get().keyboardVisible);
	}

	@Test
	public void drawRegionMirrorsThenRotatesClockwiseForEachTransform() {
		int a = 0xff0000, b = 0x00ff00, c = 0x0000ff, d = 0xffffff;
		// region x 1-2 of a 3x2 image, opaque though its pixels carry no alpha
		Image image = Image.createRGBImage(new int[] { 0, a, b, 0, c, d }, 3, 2, false);
		// per transform 0-7, the region's 2x2 pixels drawn: top left, top right, bottom left, bottom right
		int[][] drawn = { { a, b, c, d }, { c, d, a, b }, { b, a, d, c }, { d, c, b, a }, { a, c, b, d },
				{ c, a, d, b }, { b, d, a, c }, { d, b, c, a } };
		for (int t = 0; t < 8; t++) {
			Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
			// Source region x 1, y 0, 2x2; anchor 0 is top-left, so whatever the transform, the
			// result covers pixels 1 to 2 on both axes of the 4x4 bitmap, and the assertion adds
			// the opaque alpha.
			new Graphics(bitmap).drawRegion(image, 1, 0, 2, 2, t, 1, 1, 0);
			int[] pixels = { bitmap.getPixel(1, 1), bitmap.getPixel(2, 1), bitmap.getPixel(1, 2), bitmap.getPixel(2, 2) };
			for (int i = 0; i < 4; i++)
				assertEquals("transform " + t, 0xff000000 | drawn[t][i], pixels[i]);
		}
	}

	@Test
	public void drawRectAndDrawLineCoverBothEndPixels() {
		Bitmap bitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
		Graphics g = new Graphics(bitmap);
		g.setColor(0xff0000);
		// A 2x2 rect covers pixels 0 through 2, so (2, 2) is set and the inside (1, 1) stays
		// clear. The line sets both ends, (4, 0) and (4, 4), and (3, 3) lies outside both shapes.
		g.drawRect(0, 0, 2, 2);
		g.drawLine(4, 0, 4, 4);
		assertEquals(0xffff0000, bitmap.getPixel(2, 2));
		assertEquals(0, bitmap.getPixel(1, 1));
		assertEquals(0, bitmap.getPixel(3, 3));
		assertEquals(0xffff0000, bitmap.getPixel(4, 0));
		assertEquals(0xffff0000, bitmap.getPixel(4, 4));
	}
}
