/*
 * Counts the game's entries in shared preferences and shows the rate prompt only on the entry that
 * equals enterCount.
 */
package com.dorrara.android.rating;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dorrara.android.language.MText;

/** Counts the game's entries and asks once, on the enterCount-th, to rate it in the store. */
public class RatingAlert {
	private Activity mActivity;
	private String mPackageId;
	private int mEnterCount;

	public RatingAlert(Activity activity, String packageId, int enterCount) {
		mActivity = activity;
		mPackageId = packageId;
		mEnterCount = enterCount;
	}

	public void check() {
		SharedPreferences prefs = mActivity.getSharedPreferences("DORRARA_RATING", Context.MODE_PRIVATE);
		// The count is saved before the check, so it keeps growing. With enterCount 2, the first
		// call stores 1, the second stores 2 and asks, and the third stores 3 and never asks
		// again. An enterCount of 0 or less is never reached.
		int count = prefs.getInt("enter_count", 0) + 1;
		// commit writes synchronously, so the next check reads this count.
		prefs.edit().putInt("enter_count", count).commit();
		if (count != mEnterCount) {
			return;
		}
		new AlertDialog.Builder(mActivity)
		.setMessage(MText.getText("Enjoying the game? Please rate it!"))
		.setPositiveButton(MText.getText("Rate"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Tries the store app's market scheme first; if no activity handles it, it
					// falls back to the store's web page for the same package.
					mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageId)));
				} catch (ActivityNotFoundException e) {
					mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?id=" + mPackageId)));
				}
			}
		})
		.setNegativeButton(MText.getText("No, thanks"), null)
		.show();
	}
}
