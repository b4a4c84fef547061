package com.dorrara.android.ad;

public class DorraraAdListener {
	public interface MAdListerer {
		public void onAdClosed();
		public void onAdFailedToShow();
	}

	public interface MAdLoadListener {
		public void onAdLoaded(int type);
	}
}
