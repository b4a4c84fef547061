package com.dorrara.android.ad;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

/** The promo page of the maker's other games, for the player's locale, in a web dialog. */
public class MoreApp {
	private final Activity mActivity;
	private final String mUrl;

	public MoreApp(Activity activity, String locale, String url) {
		mActivity = activity;
		mUrl = url + "?locale=" + locale;
	}

	public void show() {
		WebView webView = new WebView(mActivity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(mUrl);
		Dialog dialog = new Dialog(mActivity);
		dialog.setContentView(webView);
		dialog.show();
	}
}
