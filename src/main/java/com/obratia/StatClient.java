/*
 * A single shared client, created on the first synchronized call, that gives each caller a new
 * StatRequest.
 */
package com.obratia;

public class StatClient
{
	private static StatClient instance;
	
	public static synchronized StatClient getInstance()
	{
		if (instance == null)
			instance = new StatClient();
		return instance;
	}
	
	public StatRequest getRequest()
	{
		return new StatRequest();
	}
}
