package org.pelbelix.device;

import javax.microedition.lcdui.Canvas;

public interface DeviceDisplay {

	/** Paints the canvas onto the device's screen. */
	void repaint(Canvas canvas);

	/** Draws the device's screen at (x, y) of target. */
	void draw(android.graphics.Canvas target, int x, int y);
}
