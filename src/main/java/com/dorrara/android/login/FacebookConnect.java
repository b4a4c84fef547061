/*
 * Opens a new Facebook session for reading as soon as it is constructed, asking for profile,
 * email, friends, birthday, location and hometown permissions, and makes it the active session.
 * Once the session opens, it requests the user's own profile. It reports the id, name, email,
 * gender, birthday, access token and place names to the listener, and also stores the name and
 * picture url on the base. A session that fails to open, or a failed profile request, goes to
 * fail. The Facebook login activity's result must reach handleActivityResult for the session to
 * complete.
 */
package com.dorrara.android.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrara.android.DorraraBase;
import com.dorrara.android.DorraraBase.DialogListener;
import com.dorrara.android.DorraraError;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Arrays;

import org.json.JSONObject;

/** Signs the player in to Facebook and hands the game the player's Facebook data. */
public class FacebookConnect {
	private Activity mActivity;
	private DialogListener mListener;

	public FacebookConnect(Activity a, final DorraraBase base, DialogListener l) {
		mActivity = a;
		mListener = l;
		Session session = new Session.Builder(a).build();
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(a)
				.setPermissions(Arrays.asList("public_profile", "email", "user_friends", "user_birthday", "user_location", "user_hometown"))
				.setCallback(new StatusCallback() {
			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				// Any state other than opened goes to fail with the exception the session reports.
				if (!state.isOpened()) {
					fail(exception);
					return;
				}
				Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user == null) {
							fail(response.getError());
							return;
						}
						JSONObject json = user.getInnerJSONObject();
						Bundle values = new Bundle();
						values.putString("facebook_id", user.getId());
						values.putString("name", user.getName());
						// optString with a null fallback keeps a missing field as null instead of
						// an empty string.
						values.putString("email", json.optString("email", null));
						values.putString("gender", json.optString("gender", null));
						values.putString("birthday", json.optString("birthday", null));
						values.putString(DorraraBase.KEY_ACCESS_TOKEN, session.getAccessToken());
						// places are {id, name}
						if (json.has("location")) {
							// Only the place's name is stored, so {id: 1, name: X} becomes X.
							values.putString("user_location", json.optJSONObject("location").optString("name"));
						}
						if (json.has("hometown")) {
							values.putString("hometown", json.optJSONObject("hometown").optString("name"));
						}
						base.mFbName = user.getName();
						// With redirect=false, the Graph API answers with JSON describing the
						// picture instead of redirecting to the image.
						base.mFbAvator = "https://graph.facebook.com/" + user.getId() + "/picture?redirect=false&type=large";
						mListener.onComplete(values);
					}
				}).executeAsync();
			}
		}));
	}

	/**
	 * A Facebook operation-cancelled exception becomes onCancel; any other failure becomes
	 * onError, with the exception's message and its class's simple name as the type.
	 */
	private void fail(Exception e) {
		if (e instanceof FacebookOperationCanceledException) {
			mListener.onCancel();
		} else {
			mListener.onError(new DorraraError(e.getMessage(), e.getClass().getSimpleName()));
		}
	}

	public static void fbLogout() {
		Session session = Session.getActiveSession();
		if (session != null) {
			// Closing with token clearing also drops the cached token, so the next login starts
			// again.
			session.closeAndClearTokenInformation();
		}
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Uses the active session that the constructor set.
		Session.getActiveSession().onActivityResult(mActivity, requestCode, resultCode, data);
	}
}
