package com.dorrara.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorrara.stub.StubServer;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The game's side of every test: an activity with its permissions, the stand-in server, a DorraraBase. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
	protected static final String APP_KEY = "app-key";
	protected static final String SECRET = "secret-key";
	protected StubServer server;
	protected Activity activity;
	protected DorraraBase base;

	@Before
	public void startGame() throws Exception {
		server = new StubServer(APP_KEY, SECRET);
		Session.signIn(null, null); // the Facebook stand-in's state is static
		Session.setActiveSession(null);
		DorraraBase.setSandBox(true);
		DorraraBase.setSDKUrl(server.url, server.url, "");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
		base = new DorraraBase(activity, "42", APP_KEY, SECRET, server.publicKey, Locale.ENGLISH);
	}

	@After
	public void stopServer() throws Exception {
		// the background requests end first: the server's stop can leave one waiting out its read timeout
		waitForBackground();
		server.stop();
	}

	/** Runs the main looper until no background task is running. */
	protected static void waitForBackground() throws Exception {
		waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
	}

	/** Runs the main looper until the condition holds (5 s at most). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		assertTrue("timed out", condition.call());
	}

	/** Records what a DialogListener hears. */
	protected static class Result implements DorraraBase.DialogListener {
		public Bundle values;
		public DorraraError error;
		public boolean done, cancelled;

		public void onComplete(Bundle v) { values = v; done = true; }
		public void onError(DorraraError e) { error = e; done = true; }
		public void onCancel() { cancelled = done = true; }
	}

	protected Result loginGuest() throws Exception {
		final Result r = new Result();
		base.login(2, r);
		waitFor(() -> r.done);
		return r;
	}

	/** The player follows the one link of the page that the dialog's WebView loaded. */
	protected static void followLink(Dialog dialog) {
		WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
		String page = Util.openUrl(shadowOf(web).getLastLoadedUrl(), Util.Method.get, null);
		Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
		assertTrue(page, m.find());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1).replace("&amp;", "&"));
	}

	protected static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
