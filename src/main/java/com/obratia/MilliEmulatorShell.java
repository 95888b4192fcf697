package com.obratia;

import android.os.Bundle;

import org.pelbelix.android.ObratiaEmulator;

/**
 * The shell: a keypad (MilliEmulatorShellSurfaceView) around the emulator area, x 160-400 and
 * y 0-320 of a 480x320 screen, where the MIDlet named by R.string.class_name shows once started.
 */
public class MilliEmulatorShell extends ObratiaEmulator {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(new MilliEmulatorShellSurfaceView(this));
	}

	public void startGameEmulator() {
		startMIDlet(getString(R.string.class_name));
	}
}
