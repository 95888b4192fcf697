/*
 * Activity that emulates a fixed 240 by 320 device screen, kept on and fullscreen, and supplies
 * the emulator with its input method, display, fonts, resource loading from the app's assets and
 * URL opening through Android intents. onCreate restores the keyboardVisible flag from private
 * shared preferences, which setPre and getPre read and write under one file name. Dialogs go
 * through Android's managed dialog flow: setDialog stores the dialog, and the framework then asks
 * onCreateDialog for it.
 */
package org.pelbelix.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import dalvik.system.VMRuntime;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

import org.pelbelix.DisplayComponent;
import org.pelbelix.android.device.AndroidDeviceDisplay;
import org.pelbelix.android.device.AndroidFontManager;
import org.pelbelix.android.device.AndroidInputMethod;
import org.pelbelix.device.DeviceDisplay;
import org.pelbelix.device.EmulatorContext;
import org.pelbelix.device.FontManager;
import org.pelbelix.device.InputMethod;
import org.pelbelix.log.Logger;

public class ObratiaEmulator extends MicroEmulatorActivity {

	public static final int OBRATIA_HEIGHT = 320;
	public static final int OBRATIA_WIDTH = 240;
	private Dialog dialog;
	public boolean keyboardVisible = false;

	/**
	 * Use the given Dialog as the current dialog (or null) triggering the
	 * dialog flow in Android.
	 * 
	 * @param dialog
	 *            the Dialog to trigger or null to hide.
	 */
	public void setDialog(Dialog dialog) {
		// The field must be set before showDialog, because showDialog(0) makes the framework call
		// onCreateDialog, which returns this field.
		this.dialog = dialog;
		// trigger Android dialog flow.
		if (dialog != null) {
			showDialog(0);
		} else {
			removeDialog(0);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored because every dialog uses id 0; removeDialog(0) drops the cached
		// instance, so the next showDialog asks for the stored dialog again.
		return dialog;
	}

	protected EmulatorContext emulatorContext;

	/**
	 * target heap utilization passed to the VM runtime
	 */
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		VMRuntime.getRuntime().setTargetHeapUtilization(TARGET_HEAP_UTILIZATION);

		// keep the screen on and run fullscreen
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// A missing entry counts as "false", so the flag is true only when the stored value is
		// "true" in any letter case.
		String isVisible = getPre("keyboardVisible");
		if (isVisible == null)
			isVisible = "false";
		keyboardVisible = isVisible.equalsIgnoreCase("true");

		emulatorContext = new EmulatorContext() {
			private InputMethod inputMethod = new AndroidInputMethod();
			// The emulated screen size is fixed by the width and height constants, whatever the
			// real screen is.
			private DeviceDisplay deviceDisplay = new AndroidDeviceDisplay(this, OBRATIA_WIDTH, OBRATIA_HEIGHT);
			private FontManager fontManager = new AndroidFontManager(ObratiaEmulator.this.getResources()
					.getDisplayMetrics());

			public DisplayComponent getDisplayComponent() {
				System.out.println("MicroEmulator.emulatorContext::getDisplayComponent()");
				// Only logs the call; callers get null.
				return null;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(Class origClass, String name) {
				try {
					// A leading slash means the name is relative to the asset root. Otherwise the
					// caller class's package becomes the folder, so a class in package a.b asking
					// for "img.png" opens "a/b/img.png".
					if (name.startsWith("/")) {
						return ObratiaEmulator.this.getAssets().open(name.substring(1));
					} else {
						String base = origClass.getPackage() != null ? origClass.getPackage().getName().replace('.',
								'/') : "";
						if (!base.equals("")) {
							return ObratiaEmulator.this.getAssets().open(base + "/" + name);
						} else {
							// A class with no package, or with an empty package name, reads the
							// name directly from the asset root.
							return ObratiaEmulator.this.getAssets().open(name);
						}
					}
				} catch (IOException e) {
					// Failures such as a missing asset are logged at debug level and reported as
					// null rather than thrown.
					Logger.debug(e);
					return null;
				}
			}

			public boolean platformRequest(String url) throws ConnectionNotFoundException {

				try {
					ObratiaEmulator.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				} catch (ActivityNotFoundException e) {
					// When no installed activity can handle the URL, the Android error is turned
					// into the connection error that platformRequest declares.
					throw new ConnectionNotFoundException();
				}

			}

		};
	}

	public void setPre(String name, String value) {
		// The file name must match the one in getPre, or stored values will not be found again.
		SharedPreferences share = getSharedPreferences("perference", Activity.MODE_PRIVATE);
		Editor editor = share.edit();
		editor.putString(name, value);
		editor.commit();
	}

	public String getPre(String name) {
		SharedPreferences share = getSharedPreferences("perference", Activity.MODE_PRIVATE);
		// Returns null for a name that was never stored.
		return share.getString(name, null);
	}

	public EmulatorContext getEmulatorContext() {
		return emulatorContext;
	}

	public boolean isActivityThread() {
		return activityThread == Thread.currentThread();
	}

}
