/*
 * Tests login, Facebook binding, session resume and logout against the stub server and the static
 * Facebook Session stub. The static helpers read the latest alert or dialog from Robolectric's
 * shadows, press its buttons and idle the main looper so posted work runs. login and facebookdata
 * start a call and then poll with waitFor until the Result has recorded an outcome. The login
 * types used here are 1 for Facebook, 2 for guest and 3 for binding Facebook onto the current
 * player. Pointing the SDK at port 1 on localhost forces network failures.
 */
package com.dorrara.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorrara.android.login.FacebookConnect;
import com.dorrara.stub.StubServer;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

public class LoginTest extends SdkTest {
	/**
	 * Puts a signed-in Facebook user into the static Session stub; the second argument is the
	 * friend list, left null here.
	 */
	static void signIn(String json) throws Exception {
		Session.signIn(new GraphUser(new JSONObject(json)), null);
	}

	static String alert() {
		// Concatenating with "" turns a null message into the text "null", so comparisons and
		// startsWith on the result do not throw.
		return "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	/**
	 * Clicks a button of the latest alert and idles the looper so the work its handler posts
	 * completes before the caller asserts.
	 */
	static void tap(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String pick(int button) {
		// The dialog's content holds one ViewGroup whose children are all Buttons; every label is
		// collected, each followed by ";", before the chosen one is clicked, so the caller can
		// check which choices were offered.
		ViewGroup l = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		String texts = "";
		for (int i = 0; i < l.getChildCount(); i++) {
			texts += ((Button) l.getChildAt(i)).getText() + ";";
		}
		l.getChildAt(button).performClick();
		return texts;
	}

	Result login(int type) throws Exception {
		var r = new Result();
		base.login(type, r);
		waitFor(() -> r.done);
		return r;
	}

	@Test
	public void loginDialog() throws Exception {
		var r = new Result();
		// The Rect from (10,20) to (310,220) must place the dialog at its top-left corner with
		// width 310-10=300 and height 220-20=200.
		base.loginDialog(r, new Result(), new Rect(10, 20, 310, 220));
		var p = ShadowDialog.getLatestDialog().getWindow().getAttributes();
		assertArrayEquals(new int[] {Gravity.TOP | Gravity.LEFT, 10, 20, 300, 200}, new int[] {p.gravity, p.x, p.y, p.width, p.height});
		// Index 1 is "Play as Guest" among the two choices offered when no one is logged in.
		assertEquals("Login with Facebook;Play as Guest;", pick(1));
		waitFor(() -> r.done);
		assertEquals("0", r.values.getString("user_type"));
		// Once logged in, the dialog offers binding or logout instead, and picking Logout opens
		// the logout confirmation.
		base.loginDialog(r, r);
		assertEquals("Bind Facebook;Logout;", pick(1));
		assertTrue(alert().startsWith("Are you sure"));
	}

	@Test
	public void guestLogin() throws Exception {
		var v = loginGuest().values;
		// The login request is signed with the app key; verify checks and unpacks it so that the
		// device fields the SDK sent can be asserted.
		var sent = StubServer.verify(server.got.get("login/logGuest").get("login_sig"), APP_KEY);
		for (String k : "device_id device_mac device_imei".split(" ")) assertNotNull(k, sent.get(k));
		for (String k : "player_id sig signature gameball_id gameball_sign".split(" ")) assertNotNull(k, v.getString(k));
		// With local storage cleared, a second guest login must still give back the same player
		// id.
		base.getSharedPref().edit().clear().commit();
		assertEquals(v.getString("player_id"), loginGuest().values.getString("player_id"));
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE); // the phone then refuses its ids
		// With the permission withdrawn both from the app and from the telephony service, a fresh
		// guest login must still obtain a player id.
		shadowOf(activity.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		base.getSharedPref().edit().clear().commit();
		assertNotNull(loginGuest().values.getString("player_id"));
	}

	@Test
	public void guestLoginErrors() throws Exception {
		// The route answers with a signed error, and its message is expected to reach the player
		// as an alert.
		server.routes.put("login/logGuest", q -> StubServer.signed(StubServer.error("Device banned"), APP_KEY));
		base.login(2, new Result());
		waitFor(() -> "Device banned".equals(alert()));
		// Port 1 on localhost refuses connections, so the login fails at the network level and the
		// generic connectivity alert is shown instead.
		DorraraBase.setSDKUrl("http://127.0.0.1:1/", "", "");
		base.login(2, new Result());
		waitFor(() -> "Please check your internet status.".equals(alert()));
	}

	@Test
	public void facebookLogin() throws Exception {
		// With no Facebook user signed in, a Facebook login ends in onError.
		assertNotNull(login(1).error);
		signIn("{id:'77',name:'Ann',email:'a@b.c',location:{name:'Taipei'},hometown:{name:'Tainan'}}");
		// user_type "2" marks a Facebook account, and the picture URL is built from the Facebook
		// id.
		var v = login(1).values;
		assertEquals("Ann,2,https://graph.facebook.com/files/77.png",
				v.getString("facebook_name") + "," + v.getString("user_type") + "," + v.getString("facebook_picture"));
		var sent = StubServer.verify(server.got.get("login/logFacebook").get("login_sig"), APP_KEY);
		// location and hometown are sent as their name fields, and the session's access token goes
		// along with them.
		assertEquals("77,a@b.c,Taipei,Tainan", sent.get("facebook_id") + "," + sent.get("email") + ","
				+ sent.get("user_location") + "," + sent.get("hometown"));
		assertNotNull(sent.get("access_token"));
		assertTrue(base.isSessionValid());
		// After fbLogout the session is no longer valid, and checking it tells the player to log
		// in again.
		FacebookConnect.fbLogout();
		assertFalse(base.isSessionValid());
		assertEquals("Facebook Account Expired. Please login again", alert());
	}

	@Test
	public void bindFacebook() throws Exception {
		String id = loginGuest().values.getString("player_id");
		signIn("{id:'88',name:'Bo'}");
		// Binding (type 3) keeps the guest's player id and makes it a Facebook account; a second
		// bind on the same player is refused with an alert that begins with that id.
		var v = login(3).values;
		assertEquals(id + ",2", v.getString("player_id") + "," + v.getString("user_type"));
		base.login(3, new Result());
		assertEquals(id + "Has already be bound with a facebook account.", alert());
	}

	Bundle facebookdata(int type, String fbId) throws Exception {
		var fb = new Bundle();
		fb.putString("facebook_id", fbId);
		var r = new Result();
		base.facebookdata(type, fb, r);
		waitFor(() -> r.done);
		return r.values;
	}

	@Test
	public void facebookdata() throws Exception {
		String id = loginGuest().values.getString("player_id");
		// Type 3 binds onto the current guest and also updates the stored user_type; type 1 with
		// another Facebook id logs in as a different player.
		assertEquals(id + ",2", facebookdata(3, "99").getString("player_id") + "," + base.getSharedPref().getString("user_type", null));
		String fbId = facebookdata(1, "100").getString("player_id");
		assertNotEquals(id, fbId);
		DorraraBase.setSDKUrl("http://127.0.0.1:1/", "", "");
		var r = new Result();
		// When the request fails the error is reported, and the player id stored by the last
		// successful call is kept.
		base.facebookdata(1, new Bundle(), r);
		waitFor(() -> r.done);
		assertNotNull(r.error);
		assertEquals(fbId, base.getSharedPref().getString("player_id", null));
	}

	@Test
	public void resumeSession() throws Exception {
		String id = loginGuest().values.getString("player_id");
		// A second SDK object built over the same activity resumes the saved login and reports the
		// same player id.
		var game = new DorraraBase(activity, "42", APP_KEY, SECRET, server.publicKey, Locale.ENGLISH);
		assertTrue(game.resumeSessionIfPossible());
		assertEquals(id, game.getPlayerId());
		// A stored player id that no longer matches the saved session makes isSessionValid false
		// with an error alert, and confirming that alert removes the stored player id.
		base.getSharedPref().edit().putString("player_id", id + "1").commit();
		assertFalse(base.isSessionValid());
		assertEquals("Error in data, login again", alert());
		tap(AlertDialog.BUTTON_POSITIVE);
		assertNull(base.getSharedPref().getString("player_id", null));
	}

	@Test
	public void logout() throws Exception {
		var r = new Result();
		// With no one logged in, logout shows no confirmation.
		base.logout(r);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		loginGuest();
		base.logout(r);
		assertEquals("Are you sure to logout?\nAll the data may be earse after logout!", alert());
		// The negative button cancels the logout and leaves the session valid.
		tap(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(r.cancelled && base.isSessionValid());
		var done = new Result();
		base.logout(done);
		// Confirming completes with null values and empties the SDK's shared prefs.
		tap(AlertDialog.BUTTON_POSITIVE);
		assertTrue(done.done && done.values == null && base.getSharedPref().getAll().isEmpty());
	}
}
