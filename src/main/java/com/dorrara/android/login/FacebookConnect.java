package com.dorrara.android.login;

import android.app.Activity;
import android.content.Intent;
import com.dorrara.android.DorraraBase;
import com.dorrara.android.DorraraBase.DialogListener;

public class FacebookConnect {
	public FacebookConnect(Activity a, DorraraBase base, DialogListener l) {}
	public static void fbLogout() {}
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {}
}
