// Stand-in for the MIDP API of a device: javax.microedition.midlet.MIDlet, run by the emulator
// activity (org.pelbelix), which plays the device's application manager.
package javax.microedition.midlet;

import javax.microedition.io.ConnectionNotFoundException;

import org.pelbelix.MIDletBridge;

public abstract class MIDlet {

	private boolean destroyed;

	protected abstract void startApp();

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional);

	/** The emulator's calls, in place of the application manager's: start or resume. */
	public final void start() {
		startApp();
	}

	public final void pause() {
		pauseApp();
	}

	/** Once the MIDlet has said it is destroyed, destroyApp is not called again. */
	public final void destroy() {
		if (!destroyed)
			destroyApp(true);
	}

	/** Closes the emulator activity. */
	public final void notifyDestroyed() {
		destroyed = true;
		MIDletBridge.activity.finish();
	}

	public final void notifyPaused() {
	}

	public final boolean platformRequest(String url) throws ConnectionNotFoundException {
		return MIDletBridge.activity.getEmulatorContext().platformRequest(url);
	}
}
