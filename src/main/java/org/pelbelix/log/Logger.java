/*
 * Writes a throwable to Android's debug log under the MicroEmulator tag.
 */
package org.pelbelix.log;

import android.util.Log;

public class Logger {

	public static void debug(Throwable t) {
		Log.d("MicroEmulator", "", t);
	}
}
