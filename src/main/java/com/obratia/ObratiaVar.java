/*
 * Holds app-wide identity strings and mode switches as public static fields that are not final, so
 * any class can read or change them; all three mode flags start false.
 */
package com.obratia;

public class ObratiaVar
{
	public static String ZONG_AUTHORITY = "com.obratia.provider.persistence.031211_182301960";
	public static String APP_NAME = "ObraTia_KoDHX_031211_182301960";
	public static String ZONG_INTENT = "com.obratia.zong.intent.031211_182301960";
	public static String APP_DETAIL_NAME = "Devil hunter X";
	public static boolean simulationMode = false;
	public static boolean debugMode = false;
	public static boolean directPlayMode = false;
	public static String OBRATIA_APP_TYPE = "2";
	public static String OBRATIA_UPLOADER = "Uploader20110311";
}
