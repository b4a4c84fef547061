package com.dorrara.android.push;

import android.content.Context;
import android.os.Bundle;

import com.dorrara.android.DorraraBase;
import com.dorrara.android.Util;
import com.dorrara.android.Util.Method;

public class ServerUtilities {
	static final String BIND_USER_URL = "push/bindUser";

	/** Binds the push registration id to the player's access token; call it off the main thread. */
	public static void bindUser(Context c, String accessToken) {
		Bundle params = new Bundle();
		params.putString(DorraraPush.KEY_REG_ID, DorraraPush.getRegisterId(c));
		params.putString(DorraraBase.KEY_ACCESS_TOKEN, accessToken);
		Util.log("dorrara bindUser", Util.openUrl(DorraraBase.getBaseUrl() + BIND_USER_URL, Method.post, params));
	}
}
