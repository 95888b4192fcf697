// Stand-in for the MIDP API of a device: javax.microedition.media.Manager, in place of a device's
// audio output. Its players read their data, keep state, loop count and volume, and play nothing.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

public class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		while (stream.read() >= 0)
			;
		return new SilentPlayer();
	}

	static class SilentPlayer implements Player, VolumeControl {
		int state = UNREALIZED;
		int loopCount = 1;
		int level = 100;

		public void realize() {
			if (state < REALIZED)
				state = REALIZED;
		}

		public void prefetch() {
			if (state < PREFETCHED)
				state = PREFETCHED;
		}

		public void start() {
			state = STARTED;
		}

		public void stop() {
			if (state == STARTED)
				state = PREFETCHED;
		}

		public void deallocate() {
			if (state > REALIZED)
				state = REALIZED;
		}

		public void close() {
			state = CLOSED;
		}

		public int getState() {
			return state;
		}

		public void setLoopCount(int count) {
			loopCount = count;
		}

		public long setMediaTime(long now) {
			return 0;
		}

		public Control getControl(String controlType) {
			return "VolumeControl".equals(controlType) ? this : null;
		}

		public int setLevel(int level) {
			this.level = Math.max(0, Math.min(100, level));
			return this.level;
		}
	}
}
