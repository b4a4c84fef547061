/*
 * Robolectric tests of the game ball, the support mail, sharing and the rating prompt, driven
 * through DorraraBase. start configures the ball and makes gameInit answer with ball settings and
 * an update notice. It then logs a guest in and waits for that notice as the sign that init was
 * handled. action taps a view and waits until the server holds the matching player action. The
 * ball lives in the activity's content view, so the child count there tells whether it shows.
 */
package com.dorrara.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorrara.gameball.GameBallController;
import com.dorrara.stub.BallRoutes;
import com.dorrara.sdk.Dorrara;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class BallTest extends SdkTest {
	private ViewGroup content;

	@Before
	public void resetBall() throws Exception {
		// The static flag is cleared, so log_enable from an earlier test can't leak in.
		GameBallController.logEnable = false;
		content = activity.findViewById(android.R.id.content);
	}

	// a guest plays; gameInit answers ballEnable and data, plus an update notice that shows once it is handled
	private void start(boolean enable, boolean ballEnable, String data) throws Exception {
		base.setgameballConfig("7", null, null, enable);
		server.gameInit = new JSONObject("{error:false,version_code:9,update_url:'u',gameball_enable:" + ballEnable + ",gameball_data:" + data + "}");
		// The guest logs in only once; a second start in the same test reuses the session.
		if (!base.isSessionValid()) loginGuest();
		// Reset so that the wait below sees only this init's dialog, not one from an earlier
		// start.
		ShadowAlertDialog.reset();
		base.initSDK();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	private String web() {
		WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		return shadowOf(web).getLastLoadedUrl();
	}

	private String action(View tap, String action) throws Exception {
		server.got.remove("playerAction/");
		tap.performClick();
		// Waits for a playerAction request whose path ends with the action, then returns its
		// game_id.
		waitFor(() -> server.got.containsKey("playerAction/") && server.got.get("playerAction/").get("path").endsWith(action));
		return server.got.get("playerAction/").get("game_id");
	}

	private static void tap(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void bindingFacebookBindsTheBallUser() throws Exception {
		start(true, true, "{}");
		LoginTest.signIn("{id:'9',name:'Mei'}");
		Result r = new Result();
		// Logging in with account id 9 binds the guest already playing.
		base.login(3, r);
		waitFor(() -> r.done);
		assertEquals("2", r.values.getString("user_type"));
		// The guest's ball user gb1000 is sent as old_id, and the server's ball routes record the
		// binding under that id.
		assertEquals("gb1000", server.await("gameball/bindUser").get("old_id"));
		assertEquals("gb1000", BallRoutes.bound.get("gb1000"));
	}

	@Test
	public void ballShowsOpensItsButtonsAndHidesOnLogout() throws Exception {
		start(true, true, "{home_link:'" + server.url + "gameball/home',message:'News',message_link:'" + server.url + "news',log_enable:true}");
		// Still one child after a second show, so showBall's guard held.
		base.isSessionValid(); // shows the ball again: still one
		assertEquals(1, content.getChildCount());
		View home = content.findViewById(10);
		// The home button, id 10, is hidden until the ball icon is tapped.
		assertFalse(home.isShown());
		find(content, android.widget.ImageView.class).performClick();
		for (int id : new int[] {10, 21, 30, 40}) assertTrue(content.findViewById(id).isShown());

		// The action carries game_id 42.
		assertEquals("42", action(home, "playerAction/GameBall10"));
		// Fetching the opened URL returns a page naming ball user gb1000 and app 7, so both
		// arrived in the query.
		assertEquals("<html><body>Ball user gb1000 of app 7</body></html>", Util.openUrl(web(), Util.Method.get, null));
		// Button 21 records CsEmail and starts a send-to intent.
		action(content.findViewById(21), "playerAction/CsEmail");
		assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
		TextView message = find(content, TextView.class);
		assertEquals("News", message.getText());
		message.performClick();
		// Tapping the message opens message_link in the web dialog.
		assertEquals(server.url + "news", web());

		Result out = new Result();
		base.logout(out);
		// Confirming logout completes it and removes the ball from the content view.
		tap(AlertDialog.BUTTON_POSITIVE);
		assertTrue(out.done);
		assertEquals(0, content.getChildCount());
	}

	@Test
	public void noBallWhenTheGameOrTheServerDisablesIt() throws Exception {
		// With either flag off no ball is added; a zero count after both starts covers both cases.
		start(false, true, "{}");
		start(true, false, "{}");
		assertEquals(0, content.getChildCount());
	}

	@Test
	public void sendCsEmailMailsSupport() throws Exception {
		loginGuest();
		base.sendCsEmail("stuck on level 3");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("mailto:" + Dorrara.csEmail, mail.getDataString());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body must contain the player id, the device model and the player's text.
		for (String s : new String[] {base.getPlayerId(), Build.MODEL, "stuck on level 3"}) assertTrue(body, body.contains(s));
	}

	@Test
	public void shareSendsThroughThePickedAppAndReportsIt() {
		Bundle p = new Bundle();
		p.putString("text", "Beat me");
		p.putString("link", "http://game.example/");
		Result r = new Result();
		base.mShare(p, r);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.twitter.android", sent.intent.getPackage());
		assertEquals("Beat me\nhttp://game.example/", sent.intent.getStringExtra(Intent.EXTRA_TEXT));
		// An unrelated request code is ignored; only the share's own code reports back, with the
		// channel name.
		base.handleActivityResult(10067, 0, null);
		assertFalse(r.done);
		base.handleActivityResult(sent.requestCode, 0, null);
		assertEquals("Twitter", r.values.getString(DorraraBase.SHARING_FEEDBACK_TYPE));
		// With activity checks on, starting the send finds no app, so the third channel reports
		// not installed.
		shadowOf(activity.getApplication()).checkActivities(true); // no LINE app here
		base.mShare(p, r);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("LINE is not installed.", r.error.getMessage());
	}

	@Test
	public void ratingAsksOnceOnTheNthEntry() {
		// Entry 1 of 2: no prompt.
		base.mRating("com.game", 2);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The second entry asks, and Rate opens the store's market scheme for the package.
		base.mRating("com.game", 2);
		tap(AlertDialog.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.game", shadowOf(activity).getNextStartedActivity().getDataString());
		ShadowAlertDialog.reset();
		// The third entry is past the count, so there is no prompt again.
		base.mRating("com.game", 2);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
