package org.pelbelix.android.device;

import android.view.KeyEvent;

import javax.microedition.lcdui.Display;

import org.pelbelix.device.InputMethod;

/**
 * Hands Android key events, from the shell or a keypad, to the current Canvas as MIDP key codes.
 */
public class AndroidInputMethod implements InputMethod {

	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = getMIDPKeyCode(event.getKeyCode());
		if (keyCode == 0)
			return false;
		Display.getDisplay(null).keyEvent(keyCode, event.getAction() == KeyEvent.ACTION_DOWN);
		return true;
	}

	/**
	 * DPAD up/down/left/right/center give -1..-5, the shell's green 999 and red 998 the soft keys
	 * -6 and -7; the shell sends #, * and 0-9 as their MIDP codes 35, 42 and 48-57. Others give 0.
	 */
	static int getMIDPKeyCode(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return -1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return -2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return -3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return -4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return -5;
		case 999:
			return -6;
		case 998:
			return -7;
		case 35:
		case 42:
			return keyCode;
		default:
			return keyCode >= 48 && keyCode <= 57 ? keyCode : 0;
		}
	}
}
