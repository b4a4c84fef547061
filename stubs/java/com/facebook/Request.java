package com.facebook;

import android.os.Bundle;
import com.facebook.model.GraphUser;
import java.util.List;

public class Request {
	public static Request newMyFriendsRequest(Session s, GraphUserListCallback c) { return null; }
	public static Request newMeRequest(Session s, GraphUserCallback c) { return null; }
	public void setParameters(Bundle b) {}
	public void executeAsync() {}
	public interface GraphUserListCallback {
		public void onCompleted(List<GraphUser> users, Response response);
	}
	public interface GraphUserCallback {
		public void onCompleted(GraphUser user, Response response);
	}
}
