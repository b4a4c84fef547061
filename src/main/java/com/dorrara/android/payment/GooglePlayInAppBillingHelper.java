package com.dorrara.android.payment;

import android.content.Intent;

public class GooglePlayInAppBillingHelper {
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
	public void dispose() {}
}
