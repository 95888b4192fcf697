/*
 * Lets page script close its hosting activity by calling finish on it.
 */
package com.obratia;

import android.app.Activity;

public class JavaScriptInterfaceBack
{
	private Activity activity;
	
	JavaScriptInterfaceBack(Activity activityPointer)
	{
		activity = activityPointer;
	}
	
	public void goBackToPreviousActivity()
	{
		activity.finish();
	}
	
}
