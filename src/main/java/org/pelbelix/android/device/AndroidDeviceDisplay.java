package org.pelbelix.android.device;

import android.graphics.Bitmap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.pelbelix.device.DeviceDisplay;
import org.pelbelix.device.EmulatorContext;

/**
 * The device's screen: a Canvas paints into a back buffer, which is then copied to the screen
 * bitmap that the activity shows, so the activity never shows a half-painted frame.
 */
public class AndroidDeviceDisplay implements DeviceDisplay {

	private final Bitmap buffer, screen;
	private final android.graphics.Canvas screenCanvas;

	public AndroidDeviceDisplay(EmulatorContext context, int width, int height) {
		buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		screenCanvas = new android.graphics.Canvas(screen);
	}

	public void repaint(Canvas canvas) {
		// Keys reach the Canvas under the same lock (Display.keyEvent), as on a device's one event thread.
		synchronized (Display.getDisplay(null)) {
			canvas.paint(new Graphics(buffer));
		}
		synchronized (screen) {
			screenCanvas.drawBitmap(buffer, 0, 0, null);
		}
	}

	public void draw(android.graphics.Canvas target, int x, int y) {
		synchronized (screen) {
			target.drawBitmap(screen, x, y, null);
		}
	}
}
