/*
 * Gives page script a download action bound to one game. If the network status is nonzero, it
 * sends a statistic with this game's reference id on a background thread, then opens the base URL
 * plus the file name in whatever app handles a view intent.
 */
package com.obratia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class JavaScriptInterfaceDownload
{
	private Activity activity;
	private String baseurl;
	private String gamename;
	private String refappid;
	
	JavaScriptInterfaceDownload(Activity activityPointer, String baseurl, String gamename, String refappid)
	{
		activity = activityPointer;
		this.baseurl = baseurl;
		this.gamename = gamename;
		this.refappid = refappid;
	}
	
	public void goDownload()
	{
		final int status = Utils.getNetStatus(activity);
		
		if (status != 0) 
		{
			new Thread(new Runnable()
			{
				public void run() 
				{
					StatRequest request = StatClient.getInstance().getRequest();
					request.addButtonID("10");
					request.addRefAppId(refappid);
					
					request.execute(); 
				}
			}).start();
		}
		// The URL is plain concatenation, so baseurl must end with a slash; this intent is sent
		// whatever the network status.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseurl + gamename));  
		activity.startActivity(intent);
	}
	
}
