package com.dorrara.android.push;

import android.content.Context;

public class DorraraPush {
	public static final String PREFS_NAME = "DORRARA_PUSH";
	public static final String KEY_REG_ID = "registration_id";

	/** The push registration id stored for this app, null when there is none. */
	public static String getRegisterId(Context c) {
		return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_REG_ID, null);
	}
}
