package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.util.Date;
import java.util.List;

public class Session {
	public Session(Context c) {}
	public static Session getActiveSession() { return null; }
	public static void setActiveSession(Session s) {}
	public static Session openActiveSessionFromCache(Context c) { return null; }
	public boolean isOpened() { return false; }
	public Date getExpirationDate() { return null; }
	public SessionState getState() { return SessionState.CREATED; }
	public void openForRead(OpenRequest r) {}
	public void removeCallback(StatusCallback c) {}
	public boolean onActivityResult(Activity a, int requestCode, int resultCode, Intent data) { return false; }
	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}
	public static class Builder {
		public Builder(Context c) {}
		public Session build() { return null; }
	}
	public static class OpenRequest {
		public OpenRequest(Activity a) {}
		public OpenRequest setPermissions(List<String> p) { return this; }
		public OpenRequest setCallback(StatusCallback c) { return this; }
	}
}
