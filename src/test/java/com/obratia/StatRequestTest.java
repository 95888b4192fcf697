/*
 * Runs StatClient's singleton request against StatRecorder's local server. The query must list
 * button, refappid, app, type and uploader in that order, and an unreachable server must be
 * swallowed without an exception.
 */
package com.obratia;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;

public class StatRequestTest
{
	@Rule
	public StatRecorder stats = new StatRecorder();

	@Test
	public void executeSendsButtonRefAppAndIdentityToTheConfiguredServer() throws Exception
	{
		StatRequest request = StatClient.getInstance().getRequest();
		request.addButtonID("10");
		request.addRefAppId("obratia.Init030911_022435848");
		request.execute();

		assertEquals("button=10&refappid=obratia.Init030911_022435848&app=ObraTia_KoDHX_031211_182301960"
				+ "&type=2&uploader=Uploader20110311", stats.next(5000));
	}

	@Test
	public void executeWithoutAServerFailsQuietly()
	{
		// Overrides the rule's URL with a port nothing is expected to listen on; the rule clears
		// the property afterwards.
		System.setProperty("obratia.stat.url", "http://localhost:1/stat");
		StatClient.getInstance().getRequest().execute(); // no exception
	}
}
