/*
 * Fetches an ad description from the server url in the background and downloads its image there as
 * well. Once both succeed, it keeps the image and link and calls onLoaded on the main thread.
 * onLoaded shows the image in an alert dialog with a Close button. Subclasses can override
 * onLoaded to wait, and use adView to place the image in their own dialog. Any failure leaves the
 * ad unloaded and shows nothing.
 */
package com.dorrara.android.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dorrara.android.AsyncRequest;
import com.dorrara.android.DorraraBase;
import com.dorrara.android.Util;
import com.dorrara.android.Util.Method;
import com.dorrara.android.language.MText;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;

/** The SDK server's ad: fetched with its image in the background, then shown in a dialog. */
public class DorraraAd {
	private static final String TAG = "dorrara ad";
	private final Activity mActivity;
	private final String mUrl;
	private final String mAppId;
	private Bitmap mImage;
	private String mLink;

	public DorraraAd(Activity activity, DorraraBase base, String url, String appId) {
		mActivity = activity;
		mUrl = url;
		mAppId = appId;
	}

	/**
	 * Sends id and type as strings, with the game id added by fetch.
	 */
	public void show(int id, int type) {
		Bundle params = new Bundle();
		params.putString("id", String.valueOf(id));
		params.putString("type", String.valueOf(type));
		fetch(params);
	}

	// JSON {"error":false,"image":url,"link":url}; anything else, or an image that won't load, is no ad
	protected void fetch(Bundle params) {
		// Adds game_id to the caller's Bundle, so the Bundle passed in is changed.
		params.putString("game_id", mAppId);
		new AsyncRequest(mUrl, Method.get, params) {
			@Override
			protected String doInBackground(Void... v) {
				try {
					// A null body from a failed request makes the JSONObject constructor throw,
					// and the catch below turns that into no ad.
					JSONObject ad = new JSONObject(super.doInBackground(v));
					if (ad.getBoolean("error")) {
						return null;
					}
					InputStream in = new URL(ad.getString("image")).openStream();
					// mImage is written on the background thread and read on the main thread only
					// after onPostExecute, which AsyncTask runs after doInBackground completes.
					mImage = BitmapFactory.decodeStream(in);
					in.close();
					// A stream that doesn't decode to a bitmap gives null, which also counts as no
					// ad.
					return mImage == null ? null : ad.getString("link");
				} catch (Exception e) {
					Util.log(TAG, "no ad: " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String link) {
				if (link != null) {
					// mLink is set only here, on the main thread and after the image has loaded,
					// so adView's null check means no complete ad yet.
					mLink = link;
					onLoaded();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	protected void onLoaded() {
		new AlertDialog.Builder(mActivity)
		.setView(adView(mActivity))
		.setNegativeButton(MText.getText("Close"), null)
		.show();
	}

	// the ad's image, which opens its link when tapped; null while no ad has loaded
	protected ImageView adView(final Activity activity) {
		// Returns null until an ad has fully loaded.
		if (mLink == null) {
			return null;
		}
		ImageView image = new ImageView(activity);
		image.setImageBitmap(mImage);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_VIEW lets the system choose the app that handles the link.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mLink)));
			}
		});
		return image;
	}
}
