/*
 * An exit-game prompt built on the ad fetcher. The ad request starts in the constructor with no id
 * or type, and onLoaded is overridden to do nothing, so a loaded ad waits for show. show builds a
 * non-cancelable dialog asking whether to exit, with the ad image if one has loaded. Exit is
 * reported as onComplete(null) and Cancel as onCancel.
 */
package com.dorrara.android.closegame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dorrara.android.DorraraBase;
import com.dorrara.android.DorraraBase.DialogListener;
import com.dorrara.android.ad.DorraraAd;
import com.dorrara.android.language.MText;

/** The exit-game question, with the SDK server's exit ad where one has loaded. */
public class CloseGameAds extends DorraraAd {
	public CloseGameAds(DorraraBase base, Activity activity, String url, String appId) {
		super(activity, base, url, appId);
		fetch(new Bundle());
	}

	@Override
	protected void onLoaded() {
		// kept for show()
	}

	public void show(Activity activity, final DialogListener listener) {
		// The dialog is not cancelable, so it closes only through one of the two buttons and the
		// listener always hears which.
		new AlertDialog.Builder(activity)
		.setMessage(MText.getText("Exit the game?"))
		.setView(adView(activity))
		.setPositiveButton(MText.getText("Exit"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onComplete(null);
			}
		})
		.setNegativeButton(MText.getText("Cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				listener.onCancel();
			}
		})
		.setCancelable(false)
		.show();
	}
}
