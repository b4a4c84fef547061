package com.dorrara.android.login;

import android.app.Activity;
import android.graphics.Rect;
import com.dorrara.android.DorraraBase;
import com.dorrara.android.DorraraBase.DialogListener;

public class DorraraLoginUI {
	public DorraraLoginUI(Activity a, DorraraBase base, DialogListener login, DialogListener logout, Rect uiRect, boolean isReCenter) {}
	public void showLoginDialog() {}
}
