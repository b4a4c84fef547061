package com.dorrara.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.dorrara.android.push.DorraraPush;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.util.Map;

public class SocialTest extends SdkTest {
	private Dialog page(Result r) throws Exception {
		Dialog d = ShadowDialog.getLatestDialog();
		followLink(d);
		waitFor(() -> r.done);
		return d;
	}

	@Test
	public void authorizeLogsInThroughLoginPage() throws Exception {
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
		base.authorize(new Result());
		assertNull(ShadowDialog.getLatestDialog());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		Result r = new Result();
		base.authorize(r);
		ShadowDialog.getLatestDialog().onBackPressed();
		waitFor(() -> r.cancelled);
		Result bad = new Result();
		new DorraraBase(activity, "42", "other-key", SECRET, server.publicKey, Locale.ENGLISH).authorize(bad);
		assertFalse(page(bad).isShowing());
		assertEquals("Bad login signature", bad.error.getMessage());
		Result ok = new Result();
		base.authorize(ok);
		page(ok);
		Map<String, String> q = server.got.get("sns/login");
		assertEquals("en/sns/login", q.get("path"));
		assertEquals("42", q.get("game_id"));
		assertEquals("3", q.get("sdk_version"));
		assertEquals(server.guests.values().iterator().next(), ok.values.getString("player_id"));
		assertTrue(base.isSessionValid());
		assertNull(server.got.get("push/bindUser"));
	}

	@Test
	public void authorizeBindsStoredPushId() throws Exception {
		activity.getSharedPreferences(DorraraPush.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString(DorraraPush.KEY_REG_ID, "reg-1").commit();
		Result r = new Result();
		base.authorize(r);
		page(r);
		Map<String, String> q = server.await("push/bindUser");
		assertEquals("reg-1", q.get("registration_id"));
		assertEquals(r.values.getString("access_token"), q.get("access_token"));
	}

	@Test
	public void serverListSettingsFeedAndRequestsThroughPages() throws Exception {
		Result login = loginGuest();
		Bundle values = new Bundle();
		base.serverList(values);
		login.done = false;
		page(login);
		assertEquals("42-1", values.getString("server"));
		Result set = new Result();
		base.settings(set);
		page(set);
		assertEquals("1", base.getUserType());
		assertEquals("1", base.getSharedPref().getString("user_type", null));
		Result feed = new Result();
		base.feedDialog(new Bundle(), feed);
		page(feed);
		assertEquals("feed", server.got.get("sns/dialogOnly").get("dialog_type"));
		assertTrue(feed.values.getString("post_id").startsWith("42_"));
		Bundle to = new Bundle();
		to.putString("to", "7,8");
		Result req = new Result();
		base.appRequestsDialog(to, req);
		page(req);
		assertTrue(req.values.getString("request_ids").matches("\\d+_7,\\d+_8"));
	}
}
