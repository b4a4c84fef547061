/*
 * Holds one Google interstitial for each of the two ad types, taking the unit id from
 * base.getAdKey; a type with an empty unit id stays null. Each ad starts loading at construction
 * and reports its load to the load listener. When closed, it tells the show listener and loads
 * again so it is ready for the next show. showAd shows only a loaded ad and otherwise reports
 * failure at once.
 */
package com.dorrara.android.ad;

import android.text.TextUtils;

import com.dorrara.android.DorraraBase;
import com.dorrara.android.ad.DorraraAdListener.MAdListerer;
import com.dorrara.android.ad.DorraraAdListener.MAdLoadListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/** Google interstitials of type 0 and 1 (the units of base.getAdKey); a closed one loads the next. */
public class GoogleAd {
	/**
	 * The index is the ad type, 0 or 1; a null slot means that type has no unit id.
	 */
	private final InterstitialAd[] mAds = new InterstitialAd[2];
	private MAdLoadListener mLoadListener;
	private MAdListerer mShowListener;

	public GoogleAd(DorraraBase base) {
		for (int i = 0; i < mAds.length; i++) {
			// Copied to a final local so each loop's listener keeps its own type.
			final int type = i;
			String unitId = base.getAdKey(type);
			if (TextUtils.isEmpty(unitId)) {
				continue;
			}
			mAds[type] = new InterstitialAd(base.getActivity());
			mAds[type].setAdUnitId(unitId);
			mAds[type].setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// Loads that finish before a listener is set are not lost, because
					// setAdLoadListener checks isLoaded for each type.
					if (mLoadListener != null) {
						mLoadListener.onAdLoaded(type);
					}
				}

				@Override
				public void onAdClosed() {
					mShowListener.onAdClosed();
					load(type);
				}
			});
			load(type);
		}
	}

	private void load(int type) {
		mAds[type].loadAd(new AdRequest.Builder().build());
	}

	// the listener also hears the types that loaded before it came
	public void setAdLoadListener(MAdLoadListener listener) {
		mLoadListener = listener;
		for (int i = 0; i < mAds.length; i++) {
			if (mAds[i] != null && mAds[i].isLoaded()) {
				listener.onAdLoaded(i);
			}
		}
	}

	public void showAd(int type, MAdListerer listener) {
		if (mAds[type] != null && mAds[type].isLoaded()) {
			// Kept so the ad's onAdClosed can reach it; a later showAd replaces it.
			mShowListener = listener;
			mAds[type].show();
		} else {
			listener.onAdFailedToShow();
		}
	}
}
