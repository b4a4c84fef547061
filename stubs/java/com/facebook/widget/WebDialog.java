package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
	public void show() {}
	public interface OnCompleteListener {
		public void onComplete(Bundle values, FacebookException error);
	}
	public static class RequestsDialogBuilder {
		public RequestsDialogBuilder(Context c, Session s, Bundle p) {}
		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener l) { return this; }
		public WebDialog build() { return null; }
	}
	public static class FeedDialogBuilder {
		public FeedDialogBuilder(Context c, Session s, Bundle p) {}
		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener l) { return this; }
		public WebDialog build() { return null; }
	}
}
