// Stand-in for Google Mobile Ads (an ad service, not rebuilt): a full-screen ad of one unit.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd {
	private final Context mContext;
	private String mUnitId;
	private AdListener mListener;
	private boolean mLoaded;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String unitId) {
		mUnitId = unitId;
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	// succeeds for a non-empty unit id; the listener hears on the main looper
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				mLoaded = !TextUtils.isEmpty(mUnitId);
				if (mLoaded) {
					mListener.onAdLoaded();
				} else {
					mListener.onAdFailedToLoad(1);
				}
			}
		});
	}

	// a plain dialog naming the unit; closing it reports closed
	public void show() {
		mLoaded = false;
		new AlertDialog.Builder(mContext).setMessage(mUnitId).setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				mListener.onAdClosed();
			}
		}).show();
	}
}
