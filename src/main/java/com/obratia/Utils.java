package com.obratia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utils
{
	/** Which activity is in front: 0 first page, 2 more games (set by each activity on resume). */
	static int topActivityNum;
	
	/** Returns 0 without a connected network, 1 with one. */
	public static int getNetStatus(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? 1 : 0;
	}
	
	public static void setTopActivityNum(int num)
	{
		topActivityNum = num;
	}
}
