/*
 * A dialog holding a JavaScript-enabled WebView that loads the given url and watches where it
 * navigates. A navigation to the base's REDIRECT_URL has its query decoded. An error key there
 * ends the dialog with an error; otherwise it ends with the decoded values. A page-load error or a
 * cancel also ends the dialog. All three paths go through finish, so the listener hears one
 * outcome.
 */
package com.dorrara.android;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorrara.android.DorraraBase.DialogListener;

/** A dialog whose WebView loads a page of the SDK server; the page's redirect to REDIRECT_URL ends it. */
public class MDialog extends Dialog {
	private final DialogListener mListener;
	/**
	 * Set by the first finish, so a later redirect, load error or cancel is ignored.
	 */
	private boolean mDone;

	public MDialog(DorraraBase base, String url, DialogListener listener) {
		super(base.getActivity());
		mListener = listener;
		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(DorraraBase.REDIRECT_URL)) {
					// Returning false lets the WebView load every other url itself.
					return false;
				}
				Bundle values = Util.decodeUrl(Uri.parse(url).getEncodedQuery());
				String error = values.getString("error");
				// The message falls back to the error code when error_msg is absent; for example
				// ?error=denied gives both message and type denied.
				finish(error == null ? null : new DorraraError(values.getString("error_msg", error), error), values);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				finish(new DorraraError(description, String.valueOf(errorCode)), null);
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish(null, null);
			}
		});
		setContentView(webView);
		webView.loadUrl(url);
	}

	// reports once: an error, the values, or (neither) a cancel
	private void finish(DorraraError error, Bundle values) {
		if (mDone) {
			return;
		}
		mDone = true;
		dismiss();
		if (error != null) {
			mListener.onError(error);
		} else if (values != null) {
			mListener.onComplete(values);
		} else {
			mListener.onCancel();
		}
	}
}
