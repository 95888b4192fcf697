// Stand-in for the MIDP API of a device: javax.microedition.lcdui.Canvas. repaint() paints the
// Canvas at once into the running emulator's display.
package javax.microedition.lcdui;

import org.pelbelix.MIDletBridge;

public abstract class Canvas extends Displayable {

	public final void repaint() {
		MIDletBridge.activity.getEmulatorContext().getDeviceDisplay().repaint(this);
	}

	public final void serviceRepaints() {
	}

	protected void keyPressed(int keyCode) {
	}

	protected void keyReleased(int keyCode) {
	}

	protected void showNotify() {
	}

	protected void hideNotify() {
	}

	public abstract void paint(Graphics g);
}
