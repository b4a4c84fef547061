/*
 * Offers the share channels of ShareListString in a list dialog and starts a plain-text send
 * intent aimed at the picked app's package. The outcome returns through the activity result,
 * tagged with the channel's request code. A missing app or the Cancel button goes to mListener
 * instead.
 */
package com.dorrara.android.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.dorrara.android.DorraraBase;
import com.dorrara.android.DorraraBase.DialogListener;
import com.dorrara.android.DorraraError;
import com.dorrara.android.language.MText;

/** Lets the player pick a share channel, then sends params' "text" and "link" through its app. */
public class ShareList {
	private Activity mActivity;
	private Bundle mParams;
	private DialogListener mListener;

	public ShareList(Activity activity, DorraraBase base, Bundle params, DialogListener listener) {
		mActivity = activity;
		mParams = params;
		mListener = listener;
	}

	public void showDialog() {
		new AlertDialog.Builder(mActivity)
		.setTitle(MText.getText("Share"))
		.setItems(ShareListString.NAMES, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which indexes NAMES, PACKAGES and CODES alike, so the three arrays must keep the
				// same length and order.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.setPackage(ShareListString.PACKAGES[which]);
				// Text and link are joined by a newline, for example "Beat me" and a link give
				// "Beat me\n" followed by the link.
				intent.putExtra(Intent.EXTRA_TEXT, mParams.getString("text") + "\n" + mParams.getString("link"));
				try {
					// DorraraBase.handleActivityResult reports the channel by this code
					mActivity.startActivityForResult(intent, ShareListString.CODES[which]);
				} catch (ActivityNotFoundException e) {
					// The message is the channel's name followed by the localized " is not
					// installed.", with error type "share".
					mListener.onError(new DorraraError(ShareListString.NAMES[which] + MText.getText(" is not installed."), "share"));
				}
			}
		})
		.setNegativeButton(MText.getText("Cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.onCancel();
			}
		})
		.show();
	}
}
