package com.dorrara.android.ad;

import android.app.Activity;
import com.dorrara.android.DorraraBase;

public class DorraraAd {
	public DorraraAd(Activity a, DorraraBase base, String url, String appId) {}
	public void show(int id, int type) {}
}
