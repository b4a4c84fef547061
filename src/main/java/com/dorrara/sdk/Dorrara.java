package com.dorrara.sdk;

/** The game's settings, read by DorraraBase. */
public class Dorrara {
	public static boolean googleAdEnable = false;
	// the game's own AdMob unit ids
	public static String googleImageAd = "";
	public static String googleVideoAd = "";
	// Google's public test interstitial unit ids, used in sandbox
	public static String googleTestImageAd = "ca-app-pub-3940256099942544/1033173712";
	public static String googleTestVideoAd = "ca-app-pub-3940256099942544/8691691433";
	// where DorraraCsSystem mails to
	public static String csEmail = "support@sdk.example";
}
