/*
 * Checks the more-games page. The activity loads a bundled HTML asset into a WebView with
 * JavaScript enabled. The tests call its registered JavaScript interfaces directly, as the page's
 * script would. A download interface opens its URL with an ACTION_VIEW intent and sends a
 * statistics query to StatRecorder's server; the back interface finishes the activity.
 */
package com.obratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MoreGameActivityTest
{
	@Rule
	public StatRecorder stats = new StatRecorder();

	@Test
	public void pageLinksDownloadAndGoBack() throws Exception
	{
		Activity activity = Robolectric.buildActivity(MoreGameActivity.class).setup().get();
		WebView wv = (WebView) activity.findViewById(R.id.moregames_webview);
		ShadowWebView web = shadowOf(wv);
		assertEquals("file:///android_asset/moregames.html", web.getLastLoadedUrl());
		assertTrue(wv.getSettings().getJavaScriptEnabled());
		// Reads the asset itself to check that the page calls all fourteen download interfaces,
		// JSID1 to JSID14, and the back interface, so a renamed interface fails here.
		try (InputStream in = activity.getAssets().open("moregames.html"))
		{
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			for (int i = 1; i <= 14; i++)
				assertTrue(page.contains("JSID" + i + ".goDownload()"));
			assertTrue(page.contains("JSIB.goBackToPreviousActivity()"));
		}

		((JavaScriptInterfaceDownload) web.getJavascriptInterface("JSID3")).goDownload();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://apps.example:8080/apkgames/BoulderDashRocks.apk", intent.getDataString());
		assertTrue(stats.next(5000).startsWith("button=10&refappid=obratia.com.magmic.pykegame.PykeGame030911_003108463&"));

		// Links the page starts as downloads go through the WebView's download listener, which is
		// expected to open the same URL with a view intent.
		web.getDownloadListener().onDownloadStart("https://apps.example:8080/apkgames/x.apk", "", "", "", 1);
		assertEquals("https://apps.example:8080/apkgames/x.apk", shadowOf(activity).getNextStartedActivity().getDataString());

		((JavaScriptInterfaceBack) web.getJavascriptInterface("JSIB")).goBackToPreviousActivity();
		// Only the finishing flag is checked; the controller does not take the activity further
		// through its lifecycle here.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadWithoutNetworkSendsNoStatistics() throws Exception
	{
		Activity activity = Robolectric.buildActivity(MoreGameActivity.class).setup().get();
		// The network is removed after setup, so its absence counts when the download runs. The
		// intent still opens, but no query arrives within a second.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		WebView wv = (WebView) activity.findViewById(R.id.moregames_webview);
		((JavaScriptInterfaceDownload) shadowOf(wv).getJavascriptInterface("JSID1")).goDownload();
		assertEquals("https://apps.example:8080/apkgames/AgeofJapan.apk", shadowOf(activity).getNextStartedActivity().getDataString());
		assertNull(stats.next(1000));
	}
}
