package org.pelbelix.device;

import android.view.KeyEvent;

public interface InputMethod {

	/** Hands the key to the MIDlet; false when it has no MIDP key code. */
	boolean dispatchKeyEvent(KeyEvent event);
}
