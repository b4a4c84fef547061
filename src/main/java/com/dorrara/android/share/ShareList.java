package com.dorrara.android.share;

import android.app.Activity;
import android.os.Bundle;
import com.dorrara.android.DorraraBase;
import com.dorrara.android.DorraraBase.DialogListener;

public class ShareList {
	public ShareList(Activity a, DorraraBase base, Bundle params, DialogListener l) {}
	public void showDialog() {}
}
