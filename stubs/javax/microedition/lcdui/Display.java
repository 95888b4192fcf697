// Stand-in for the MIDP API of a device: javax.microedition.lcdui.Display, the device's one screen.
// Its current Displayable is what the emulator paints and hands the keys to.
package javax.microedition.lcdui;

import javax.microedition.midlet.MIDlet;

public class Display {

	private static final Display display = new Display();
	private Displayable current;

	public static Display getDisplay(MIDlet midlet) {
		return display;
	}

	public void setCurrent(Displayable displayable) {
		current = displayable;
	}

	/**
	 * The emulator's key hand-off: a MIDP key code pressed or released on the current Canvas.
	 * Synchronized with painting, since a device delivers keys and paints on one thread.
	 */
	public synchronized void keyEvent(int keyCode, boolean pressed) {
		if (current instanceof Canvas) {
			if (pressed)
				((Canvas) current).keyPressed(keyCode);
			else
				((Canvas) current).keyReleased(keyCode);
		}
	}
}
