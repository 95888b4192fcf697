package org.pelbelix.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import javax.microedition.midlet.MIDlet;

import org.pelbelix.MIDletBridge;
import org.pelbelix.device.EmulatorContext;
import org.pelbelix.log.Logger;

/**
 * Base of the emulator activities, the device of one MIDlet: the running one is
 * MIDletBridge.activity. It starts the MIDlet, pauses, resumes and destroys it with the activity,
 * and hands it the keys through the context's input method.
 */
public abstract class MicroEmulatorActivity extends Activity {

	protected Thread activityThread;

	/** The MIDlet, once started. */
	public volatile MIDlet midlet;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		activityThread = Thread.currentThread();
		MIDletBridge.activity = this;
	}

	public abstract EmulatorContext getEmulatorContext();

	/** Starts the MIDlet class once, however often it is called. */
	public synchronized void startMIDlet(String className) {
		if (midlet != null)
			return;
		try {
			midlet = (MIDlet) Class.forName(className).newInstance();
		} catch (Exception e) {
			Logger.debug(e);
			return;
		}
		midlet.start();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return getEmulatorContext().getDeviceInputMethod().dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (midlet != null)
			midlet.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (midlet != null)
			midlet.pause();
	}

	@Override
	protected void onDestroy() {
		if (midlet != null)
			midlet.destroy();
		super.onDestroy();
		// A MIDlet runs once per VM, as on a phone (the game keeps its state in statics): the
		// emulator has a process of its own (see the manifest), which ends with the MIDlet.
		if (midlet != null)
			android.os.Process.killProcess(android.os.Process.myPid());
	}
}
