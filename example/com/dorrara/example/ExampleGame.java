/*
 * Sets the SDK up the way a game would. onCreate reads the server url and public key from the
 * Intent that started it, points the SDK at that url in sandbox mode, builds the base object,
 * initialises it and opens the login dialog with listeners that print each outcome.
 * onActivityResult passes every result on to the base, so screens the SDK starts for a result can
 * report back.
 */
package com.dorrara.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorrara.android.DorraraBase;
import com.dorrara.android.DorraraBase.DialogListener;
import com.dorrara.android.DorraraError;

import java.util.Locale;

/** A game's Activity using the SDK as a game would; ExampleRun starts it against the stand-in server. */
public class ExampleGame extends Activity {
	public static final String APP_ID = "42";
	public static final String APP_KEY = "app-key";
	public static final String SECRET = "secret-key";
	DorraraBase mBase;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("sdk_url");
		DorraraBase.setSandBox(true);
		DorraraBase.setSDKUrl(url, url, "");
		mBase = new DorraraBase(this, APP_ID, APP_KEY, SECRET, getIntent().getStringExtra("public_key"), Locale.ENGLISH);
		mBase.setgameballConfig(APP_ID, null, null, true);
		mBase.initSDK();
		mBase.loginDialog(new Printer("login"), new Printer("logout"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mBase.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A listener that only prints to standard output: which dialog it belongs to and how that
	 * dialog ended. A null result prints as empty text.
	 */
	static class Printer implements DialogListener {
		private final String mName;

		Printer(String name) {
			mName = name;
		}

		public void onComplete(Bundle values) {
			System.out.println(mName + " complete: " + (values == null ? "" : values.toString()));
		}

		public void onError(DorraraError error) {
			System.out.println(mName + " error: " + error.getMessage());
		}

		public void onCancel() {
			System.out.println(mName + " cancelled");
		}
	}
}
