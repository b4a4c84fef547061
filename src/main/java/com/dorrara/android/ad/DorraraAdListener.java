package com.dorrara.android.ad;

/** What the game hears of Google ads: a shown ad closed or could not show; an ad of a type loaded. */
public class DorraraAdListener {
	public interface MAdListerer {
		public void onAdClosed();
		public void onAdFailedToShow();
	}

	public interface MAdLoadListener {
		public void onAdLoaded(int type);
	}
}
