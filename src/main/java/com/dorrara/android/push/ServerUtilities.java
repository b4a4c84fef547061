package com.dorrara.android.push;

import android.content.Context;

public class ServerUtilities {
	public static void bindUser(Context c, String accessToken) {}
}
