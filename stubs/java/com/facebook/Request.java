// Stand-in for the Facebook SDK 3.x (a sign-in service not rebuilt here).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.facebook.model.GraphUser;
import java.util.List;

public class Request {
	private final Session mSession;
	private final GraphUserCallback mMe;
	private final GraphUserListCallback mFriends;
	private Request(Session s, GraphUserCallback me, GraphUserListCallback friends) { mSession = s; mMe = me; mFriends = friends; }
	public static Request newMeRequest(Session s, GraphUserCallback c) { return new Request(s, c, null); }
	public static Request newMyFriendsRequest(Session s, GraphUserListCallback c) { return new Request(s, null, c); }
	// the JSON holds id, name, picture
	public void setParameters(Bundle b) {}

	/**
	 * Unlike the SDK, which calls the Graph API, this stub answers on the main looper from
	 * Session.sUser or sFriends, as set by signIn.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				boolean ok = mSession.isOpened() && Session.sUser != null;
				Response r = new Response(ok ? null : new FacebookException("Session is not open"));
				if (mMe != null) {
					mMe.onCompleted(ok ? Session.sUser : null, r);
				} else {
					mFriends.onCompleted(ok ? Session.sFriends : null, r);
				}
			}
		});
	}

	public interface GraphUserListCallback {
		public void onCompleted(List<GraphUser> users, Response response);
	}

	public interface GraphUserCallback {
		public void onCompleted(GraphUser user, Response response);
	}
}
