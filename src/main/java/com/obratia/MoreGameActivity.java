/*
 * Shows a bundled HTML page listing fourteen games in a WebView and registers one Java object per
 * game so the page's script can start downloads. Each download object pairs the shared base URL
 * with one game's file name and reference id, and a back object lets the page close this screen.
 * Files the WebView itself would download are handed to the system as view intents instead. On
 * start and on resume the screen records 2 as the top activity number.
 */
package com.obratia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.DownloadListener;
import android.webkit.WebView;

public class MoreGameActivity extends Activity
{
	/**
	 * Must end with a slash, because the download bridge appends the file name directly to it.
	 */
	private final String baseurl = "https://apps.example:8080/apkgames/";
	private final String game1name = "AgeofJapan.apk";
	private final String game2name = "Ben10BreakInandBustOut.apk";
	private final String game3name = "BoulderDashRocks.apk";
	private final String game4name = "CastlevaniaOrderOfShadow.apk";
	private final String game5name = "EverybodysGolf.apk";
	private final String game6name = "Hoodies.apk";
	private final String game7name = "iSHOOT.apk";
	private final String game8name = "JewelLand.apk";
	private final String game9name = "PacManChampionship.apk";
	private final String game10name = "RockPaperScissors.apk";
	private final String game11name = "Spaceport.apk";
	private final String game12name = "StreetsOfRage.apk";
	private final String game13name = "SuperYumYum3.apk";
	private final String game14name = "TheThreeMusketeers.apk";
	
	/**
	 * Each reference id is sent as the ref app id of the statistic for the game with the same
	 * number.
	 */
	private final String game1refappid = "obratia.a030811_234101513";
	private final String game2refappid = "obratia.Main030911_001328174";
	private final String game3refappid = "obratia.com.magmic.pykegame.PykeGame030911_003108463";
	private final String game4refappid = "obratia.CastlevaniaOoS030911_00445701";
	private final String game5refappid = "obratia.GameJlet030911_012322704";
	private final String game6refappid = "obratia.MenuMIDlet030911_01323392";
	private final String game7refappid = "obratia.tinbrain.Tinlet030911_020227721";
	private final String game8refappid = "obratia.GameMain030911_021033924";
	private final String game9refappid = "obratia.App030911_021845334";
	private final String game10refappid = "obratia.Init030911_022435848";
	private final String game11refappid = "obratia.Main030911_022918211";
	private final String game12refappid = "obratia.main.Main030911_024000437";
	private final String game13refappid = "obratia.HostGame030911_02475890";
	private final String game14refappid = "obratia.a030911_025447356";
	
	@Override  
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.zzz3_more_games);
		WebView wv = (WebView) findViewById(R.id.moregames_webview);
		// Script must be enabled, or the page cannot call any of the objects registered below.
		wv.getSettings().setJavaScriptEnabled(true);  
		wv.loadUrl("file:///android_asset/moregames.html");
		// Page script reaches these objects by the registered names; for example
		// JSID3.goDownload() opens the file in game3name, and JSIB.goBackToPreviousActivity()
		// finishes this activity.
		wv.addJavascriptInterface(new JavaScriptInterfaceBack(this), "JSIB");
		wv.addJavascriptInterface(new JavaScriptInterfaceDownload(this, baseurl, game1name, game1refappid), "JSID1");
		wv.addJavascriptInterface(new JavaScriptInterfaceDownload(this, baseurl, game2name, game2refappid), "JSID2");
		wv.addJavascriptInterface(new JavaScriptInterfaceDownload(this, baseurl, game3name, game3refappid), "JSID3");
		wv.addJavascriptInterface(new JavaScriptInterfaceDownload(this, baseurl, game4name, game4refappid), "JSID4");
		wv.addJavascriptInterface(new JavaScriptInterfaceDownload(this, baseurl, game5name, game5refappid), "JSID5");
		wv.addJavascriptInterface(new JavaScriptInterfaceDownload(this, baseurl, game6name, game6refappid), "JSID6");
		wv.addJavascriptInterface(new JavaScriptInterfaceDownload(this, baseurl, game7name, game7refappid), "JSID7");
		wv.addJavascriptInterface(new JavaScriptInterfaceDownload(this, baseurl, game8name, game8refappid), "JSID8");
		wv.addJavascriptInterface(new JavaScriptInterfaceDownload(this, baseurl, game9name, game9refappid), "JSID9");
		wv.addJavascriptInterface(new JavaScriptInterfaceDownload(this, baseurl, game10name, game10refappid), "JSID10");
		wv.addJavascriptInterface(new JavaScriptInterfaceDownload(this, baseurl, game11name, game11refappid), "JSID11");
		wv.addJavascriptInterface(new JavaScriptInterfaceDownload(this, baseurl, game12name, game12refappid), "JSID12");
		wv.addJavascriptInterface(new JavaScriptInterfaceDownload(this, baseurl, game13name, game13refappid), "JSID13");
		wv.addJavascriptInterface(new JavaScriptInterfaceDownload(this, baseurl, game14name, game14refappid), "JSID14");
		// Instead of the WebView fetching the file itself, the URL is passed to whatever app
		// handles a view intent.
		wv.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
					String mimetype, long contentLength)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		}
			);
	}  
	
	@Override
	protected void onStart() {
		// Set in both onStart and onResume, so the value is 2 whenever this screen comes to the
		// front.
		Utils.setTopActivityNum(2);
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		Utils.setTopActivityNum(2);
		super.onResume();
	}
}
