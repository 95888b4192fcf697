package com.obratia;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One statistics request: a GET to the address in system property "obratia.stat.url" with the
 * button id, the ref app id and the app's identity from ObratiaVar as query parameters.
 */
public class StatRequest
{
	private String buttonId = "";
	private String refAppId = "";
	
	public void addButtonID(String id)
	{
		buttonId = id;
	}
	
	public void addRefAppId(String id)
	{
		refAppId = id;
	}
	
	/** Sends the request; a failure is dropped, as the callers run this on a bare thread. */
	public void execute()
	{
		try
		{
			String query = "button=" + URLEncoder.encode(buttonId, "UTF-8")
					+ "&refappid=" + URLEncoder.encode(refAppId, "UTF-8")
					+ "&app=" + URLEncoder.encode(ObratiaVar.APP_NAME, "UTF-8")
					+ "&type=" + URLEncoder.encode(ObratiaVar.OBRATIA_APP_TYPE, "UTF-8")
					+ "&uploader=" + URLEncoder.encode(ObratiaVar.OBRATIA_UPLOADER, "UTF-8");
			URL url = new URL(System.getProperty("obratia.stat.url", "http://localhost:8099/stat") + "?" + query);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.getResponseCode();
			conn.disconnect();
		}
		catch (IOException e)
		{
		}
	}
}
