package com.dorrara.android;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;

public class CoreTest extends SdkTest {
	@Test
	public void signedRequestRoundTripsAndTamperingIsRefused() {
		Bundle b = new Bundle();
		b.putString("player_id", "7");
		String signed = Util.generateSignedRequest(b, "k");
		assertEquals("7", DorraraBase.parseSignedRequest(signed, "k").getString("player_id"));
		assertEquals("true", DorraraBase.parseSingedRequest(signed, "other").getString("error"));
	}

	@Test
	public void guestLogin() throws Exception {
		Result r = loginGuest();
		assertEquals("0", r.values.getString("user_type"));
		assertEquals(true, base.isSessionValid());
	}
}
