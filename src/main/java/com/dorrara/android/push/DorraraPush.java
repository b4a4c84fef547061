package com.dorrara.android.push;

import android.content.Context;

public class DorraraPush {
	public static String getRegisterId(Context c) { return null; }
}
