package org.pelbelix;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * A MIDlet for the tests in place of the game: it shows a Canvas painted green and keeps the calls
 * and keys it gets.
 */
public class TestMIDlet extends MIDlet {

	public final List<String> calls = new CopyOnWriteArrayList<String>();

	private final Canvas canvas = new Canvas() {
		public void paint(Graphics g) {
			g.setColor(0x00ff00);
			g.fillRect(0, 0, 240, 320);
		}

		protected void keyPressed(int keyCode) {
			calls.add("pressed " + keyCode);
		}

		protected void keyReleased(int keyCode) {
			calls.add("released " + keyCode);
		}
	};

	public void startApp() {
		calls.add("start");
		Display.getDisplay(this).setCurrent(canvas);
		canvas.repaint();
	}

	public void pauseApp() {
		calls.add("pause");
	}

	public void destroyApp(boolean unconditional) {
		calls.add("destroy");
		notifyDestroyed();
	}
}
