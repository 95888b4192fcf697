package org.pelbelix;

import java.io.InputStream;

import org.pelbelix.android.MicroEmulatorActivity;

/**
 * The MIDlet's way to the running emulator.
 */
public class MIDletBridge {

	/** The running emulator activity, set in its onCreate. */
	public static MicroEmulatorActivity activity;

	public static InputStream getResourceAsStream(Class origClass, String name) {
		return activity.getEmulatorContext().getResourceAsStream(origClass, name);
	}
}
