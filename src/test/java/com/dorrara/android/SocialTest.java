/*
 * Tests the social features: authorization through a login page, pages opened in a dialog's
 * WebView, and Facebook request, share and friends dialogs built on the static Session stub. Web
 * flows are finished with page(), which follows the single link on the latest dialog's page.
 * Native dialogs are read with shown(), which polls until the latest showing dialog contains the
 * text. Outcomes land in a Result or Friends listener, and the server's record of each path shows
 * what was sent.
 */
package com.dorrara.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.dorrara.android.push.DorraraPush;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SocialTest extends SdkTest {
	private static GraphUser user(String id, String name) throws Exception {
		// Builds a Facebook user whose picture URL is "pic" followed by the id, which the friends
		// test expects back.
		return new GraphUser(new JSONObject().put("id", id).put("name", name)
				.put("picture", new JSONObject().put("data", new JSONObject().put("url", "pic" + id))));
	}

	private static View shown(String text) throws Exception {
		ArrayList<View> out = new ArrayList<>();
		// Only a dialog that is showing is searched, and the looper keeps running until the text
		// appears or waitFor times out.
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) d.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
			return !out.isEmpty();
		});
		return out.get(0);
	}

	private static void page() {
		followLink(ShadowDialog.getLatestDialog());
	}

	@Test
	public void authorizeThroughLoginPage() throws Exception {
		var app = shadowOf(activity.getApplication());
		// Without the INTERNET permission, authorize opens no dialog at all.
		app.denyPermissions(Manifest.permission.INTERNET);
		base.authorize(new Result());
		assertNull(ShadowDialog.getLatestDialog());
		app.grantPermissions(Manifest.permission.INTERNET);
		Result r = new Result();
		base.authorize(r);
		// Back on the login page's dialog ends in onCancel.
		ShadowDialog.getLatestDialog().onBackPressed();
		waitFor(() -> r.cancelled);
		// An SDK object holding a different app key cannot verify the login answer and reports
		// "Bad login signature".
		new DorraraBase(activity, "42", "other-key", SECRET, server.publicKey, Locale.ENGLISH).authorize(r);
		page();
		assertEquals("Bad login signature", r.error.getMessage());
		base.authorize(r);
		page();
		var q = server.got.get("sns/login");
		// The path is prefixed with the locale, and the request carries game id 42 and sdk version
		// 3.
		assertEquals("en/sns/login 42 3", q.get("path") + " " + q.get("game_id") + " " + q.get("sdk_version"));
		assertEquals("1000", r.values.getString("player_id"));
		assertTrue(base.isSessionValid());
		// With no stored push registration id, authorize sends no push/bindUser.
		assertNull(server.got.get("push/bindUser"));
	}

	@Test
	public void authorizeBindsStoredPushId() throws Exception {
		// A registration id stored in the push prefs is bound to the player's access token once
		// authorization finishes.
		activity.getSharedPreferences(DorraraPush.PREFS_NAME, 0).edit().putString(DorraraPush.KEY_REG_ID, "reg-1").commit();
		Result r = new Result();
		base.authorize(r);
		page();
		var q = server.await("push/bindUser");
		assertEquals("reg-1 " + r.values.getString("access_token"), q.get("registration_id") + " " + q.get("access_token"));
	}

	@Test
	public void serverListSettingsFeedAndRequestsThroughPages() throws Exception {
		Result login = loginGuest(), r = new Result();
		// The server picked on the page is written into the values of the earlier login's Result.
		base.serverList(new Bundle());
		page();
		assertEquals("42-1", login.values.getString("server"));
		base.settings(r);
		page();
		// The settings page changes the stored user_type to "1".
		assertEquals("1", base.getSharedPref().getString("user_type", null));
		base.feedDialog(new Bundle(), r);
		page();
		assertEquals("feed", server.got.get("sns/dialogOnly").get("dialog_type"));
		// Post ids begin with the game id and an underscore; each request id is a number joined by
		// "_" to a recipient from "to".
		assertTrue(r.values.getString("post_id").startsWith("42_"));
		Bundle to = new Bundle();
		to.putString("to", "7,8");
		base.appRequestsDialog(to, r);
		page();
		assertTrue(r.values.getString("request_ids").matches("\\d+_7,\\d+_8"));
	}

	@Test
	public void requestDialogSendsToPickedFriends() throws Exception {
		// Ann is signed in with friends Bo and Cy; checking only Cy and sending gives request_ids
		// [8] and count 1.
		Session.signIn(user("1", "Ann"), Arrays.asList(user("7", "Bo"), user("8", "Cy")));
		Result r = new Result();
		base.requestDialog("Hi", r);
		((CheckBox) shown("Cy")).setChecked(true);
		shown("Send").performClick();
		assertEquals("[8] 1", r.values.getStringArrayList("request_ids") + " " + r.values.getInt("count"));
		base.requestDialog("Hi", r);
		shown("Bo");
		ShadowDialog.getLatestDialog().onBackPressed();
		// Backing out of the friend picker is reported with a "Request cancelled" toast.
		waitFor(() -> "Request cancelled".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void facebookShareStoryFromServer() throws Exception {
		Session.signIn(user("1", "Ann"), new ArrayList<>());
		Result r = new Result(), none = new Result();
		// With no story given, the share dialog shows one from the server titled with the game id,
		// and Post completes with success and a post id starting with the user id 1.
		base.facebookShare(r);
		shown("Game 42");
		shown("Post").performClick();
		assertEquals("success", r.values.getString("status"));
		assertTrue(r.values.getString("postId").startsWith("1_"));
		base.facebookShare(r);
		shown("Game 42");
		ShadowDialog.getLatestDialog().onBackPressed();
		waitFor(() -> r.cancelled);
		// With 9 as the second argument, the share ends in onCancel.
		base.facebookShare(none, 9);
		waitFor(() -> none.cancelled);
	}

	@Test
	public void shareGivenStoryOpeningSessionFirst() throws Exception {
		Session.signIn(user("1", "Ann"), new ArrayList<>());
		Bundle story = new Bundle();
		story.putString("name", "Record");
		Result r = new Result();
		// A story passed in is shown by its own name.
		base.facebookShare(r, story);
		shown("Record");
		shown("Post").performClick();
		assertEquals("success", r.values.getString("status"));
	}

	@Test
	public void facebookFriendsWhoPlayThenFromCache() throws Exception {
		Friends f = new Friends();
		// With no Facebook user signed in, the friends call fails before it returns.
		base.getFacebookFriends(f);
		assertEquals("failed", f.got);
		Session.signIn(user("1", "Ann"), Arrays.asList(user("7", "Bo")));
		// Facebook id 7 is mapped to player id 2007, so Bo is reported as player id, name and
		// picture.
		server.facebook.put("7", "2007");
		Result r = new Result();
		base.login(1, r);
		waitFor(() -> r.done);
		String bo = "[2007,Bo,pic7]";
		// The first call after login asks the server, and the second is served from the cache.
		// After Cy joins the friend list, a call that asks the server still yields only Bo, since
		// only Bo is mapped to a player id.
		assertEquals(bo, friends(f, true));
		assertEquals(bo, friends(f, false));
		Session.signIn(user("1", "Ann"), Arrays.asList(user("7", "Bo"), user("8", "Cy")));
		assertEquals(bo, friends(f, true));
	}

	private String friends(Friends f, boolean asksServer) throws Exception {
		// Clears the record of the friends request while holding the server object's lock, so the
		// check after the call shows whether this call asked the server.
		synchronized (server) {
			server.got.remove("sdk/fbFriendsPlayerId");
		}
		f.got = null;
		base.getFacebookFriends(f);
		waitFor(() -> f.got != null);
		assertEquals(asksServer, server.got.containsKey("sdk/fbFriendsPlayerId"));
		return f.got;
	}

	static class Friends implements DorraraBase.FbFriendsListener {
		String got;
		/**
		 * The list is stored in its toString form, so FbFriend's toString decides the text that is
		 * compared.
		 */
		public void onCompleted(ArrayList<DorraraBase.FbFriend> fs) { got = fs.toString(); }
		public void onFailed() { got = "failed"; }
	}
}
