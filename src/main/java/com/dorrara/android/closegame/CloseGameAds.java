package com.dorrara.android.closegame;

import android.app.Activity;
import com.dorrara.android.DorraraBase;
import com.dorrara.android.DorraraBase.DialogListener;

public class CloseGameAds {
	public CloseGameAds(DorraraBase base, Activity a, String url, String appId) {}
	public void show(Activity a, DialogListener l) {}
}
