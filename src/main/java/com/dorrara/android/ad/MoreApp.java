package com.dorrara.android.ad;

import android.app.Activity;

public class MoreApp {
	public MoreApp(Activity a, String locale, String url) {}
	public void show() {}
}
