package com.dorrara.android.cs;

import android.app.Activity;

public class DorraraCsSystem {
	public static void sendEmail(Activity a, String playerId, String extraInfo) {}
}
