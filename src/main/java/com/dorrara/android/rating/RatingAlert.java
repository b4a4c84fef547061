package com.dorrara.android.rating;

import android.app.Activity;

public class RatingAlert {
	public RatingAlert(Activity a, String packageId, int enterCount) {}
	public void check() {}
}
