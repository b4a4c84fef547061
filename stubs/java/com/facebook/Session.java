// Stand-in for the Facebook SDK 3.x (a sign-in service not rebuilt here).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import com.facebook.model.GraphUser;
import java.util.Date;
import java.util.List;

public class Session {
	// set by signIn only
	public static GraphUser sUser;
	public static List<GraphUser> sFriends;
	private static Session sActive;
	private final SharedPreferences mCache;
	private SessionState mState = SessionState.CREATED;
	private String mToken;
	private StatusCallback mCallback;
	public Session(Context c) { mCache = c.getSharedPreferences("com.facebook.Session", 0); }
	public static void signIn(GraphUser user, List<GraphUser> friends) { sUser = user; sFriends = friends; }
	public static Session getActiveSession() { return sActive; }
	public static void setActiveSession(Session s) { sActive = s; }

	/**
	 * Unlike the SDK, which also makes a cached session active, this stub only returns it.
	 */
	public static Session openActiveSessionFromCache(Context c) {
		Session s = new Session(c);
		s.mToken = s.mCache.getString("token", null);
		if (s.mToken == null) return null;
		s.mState = SessionState.OPENED;
		return s;
	}

	public boolean isOpened() { return mState.isOpened(); }
	public SessionState getState() { return mState; }
	public String getAccessToken() { return mToken; }
	public Date getExpirationDate() { return new Date(Long.parseLong(mToken.substring(mToken.lastIndexOf('.') + 1))); }

	public void openForRead(OpenRequest r) {
		mCallback = r.mCallback;
		// Unlike the SDK, no login screen is shown: the session opens at once if signIn set a
		// user, and fails otherwise.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mState != SessionState.CREATED) return;
				if (sUser == null) {
					finish(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Nobody signed in"));
					return;
				}
				mToken = "fb" + sUser.getId() + "." + (System.currentTimeMillis() + 5184000000L);
				mCache.edit().putString("token", mToken).commit();
				finish(SessionState.OPENED, null);
			}
		});
	}

	private void finish(SessionState s, Exception e) {
		mState = s;
		if (mCallback != null) mCallback.call(this, s, e);
	}

	public void closeAndClearTokenInformation() {
		mState = SessionState.CLOSED;
		mToken = null;
		mCache.edit().clear().commit();
	}

	public void removeCallback(StatusCallback c) { if (mCallback == c) mCallback = null; }

	// the player backed out of the login screen
	public boolean onActivityResult(Activity a, int requestCode, int resultCode, Intent data) {
		if (mState != SessionState.CREATED || resultCode != Activity.RESULT_CANCELED) return false;
		finish(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Login cancelled"));
		return true;
	}

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context mContext;
		public Builder(Context c) { mContext = c; }
		public Session build() { return new Session(mContext); }
	}

	public static class OpenRequest {
		private StatusCallback mCallback;
		public OpenRequest(Activity a) {}
		/**
		 * Permissions are ignored, unlike the SDK, which asks for them at login.
		 */
		public OpenRequest setPermissions(List<String> p) { return this; }
		public OpenRequest setCallback(StatusCallback c) { mCallback = c; return this; }
	}
}
