package com.dorrara.android.ad;

import com.dorrara.android.DorraraBase;

public class GoogleAd {
	public GoogleAd(DorraraBase base) {}
	public void setAdLoadListener(DorraraAdListener.MAdLoadListener l) {}
	public void showAd(int type, DorraraAdListener.MAdListerer l) {}
}
