/*
 * The device services an emulator activity provides: its keys go through the input method, and
 * MIDletBridge loads the MIDlet's resources through this context.
 */
package org.pelbelix.device;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

import org.pelbelix.DisplayComponent;

public interface EmulatorContext {

	DisplayComponent getDisplayComponent();

	InputMethod getDeviceInputMethod();

	DeviceDisplay getDeviceDisplay();

	FontManager getDeviceFontManager();

	InputStream getResourceAsStream(Class origClass, String name);

	boolean platformRequest(String url) throws ConnectionNotFoundException;
}
