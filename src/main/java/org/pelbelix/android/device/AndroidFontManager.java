package org.pelbelix.android.device;

import android.util.DisplayMetrics;

import org.pelbelix.device.FontManager;

/**
 * The MIDlet uses no fonts, so this holds nothing.
 */
public class AndroidFontManager implements FontManager {

	public AndroidFontManager(DisplayMetrics metrics) {
	}
}
