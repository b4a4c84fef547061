/*
 * Runs one Google Play purchase through the billing flow. purchase starts the buy screen for a
 * result, and the game must pass that result on to handleActivityResult. A cancelled result
 * reports onCancel. Otherwise the purchase data's SHA1withRSA signature is checked against the
 * game's Base64 public key, and a verified purchase is posted to the server's order-record url.
 * Only then does onComplete receive the parsed purchase. Missing data, a bad signature, a failed
 * post or unparsable data each report onError, with the purchase data when there is any.
 */
package com.dorrara.android.payment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.dorrara.android.AsyncRequest;
import com.dorrara.android.DorraraBase;
import com.dorrara.android.Util.Method;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;

/** Buys one product on Google Play; a purchase whose data verifies with the game's public key is recorded, then reported. */
public class GooglePlayInAppBillingHelper {
	private Activity mActivity;
	private String mBase64PublicKey;
	private Payment.Callback mCallback;

	public GooglePlayInAppBillingHelper(Activity activity, String base64PublicKey, Payment.Callback callback) {
		mActivity = activity;
		mBase64PublicKey = base64PublicKey;
		mCallback = callback;
	}

	public void purchase(String productId) {
		mActivity.startActivityForResult(InAppBillingService.getBuyIntent(productId), DorraraBase.REQUEST_CODE_GOOGLE_BILLING);
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_CANCELED counts as a cancel; any other result code goes on to read the data.
		if (resultCode == Activity.RESULT_CANCELED) {
			mCallback.onCancel();
			return;
		}
		final String purchase = data.getStringExtra(InAppBillingService.PURCHASE_DATA);
		String signature = data.getStringExtra(InAppBillingService.DATA_SIGNATURE);
		if (purchase == null) {
			mCallback.onError("Not paid", null);
		} else if (!verify(purchase, signature)) {
			mCallback.onError("Signature verification failed", purchase);
		} else {
			Bundle params = new Bundle();
			params.putString("purchase_data", purchase);
			params.putString("signature", signature);
			// Copied so the server's answer still reaches the callback after dispose clears
			// mCallback.
			final Payment.Callback cb = mCallback;
			new AsyncRequest(DorraraBase.getBaseUrl() + DorraraBase.ORDER_RECORD_URL, Method.post, params) {
				@Override
				protected void onPostExecute(String result) {
					if (result == null) {
						cb.onError("Order not recorded", purchase);
						return;
					}
					try {
						cb.onComplete(Payment.toBundle(purchase));
					} catch (JSONException e) {
						cb.onError(e.getMessage(), purchase);
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Any failure, such as a malformed key or signature or a null signature, returns false instead
	 * of throwing.
	 */
	private boolean verify(String purchase, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			// The key is decoded with default Base64 flags and read as an X.509 public-key
			// structure.
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mBase64PublicKey, 0))));
			verifier.update(purchase.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, 0));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Drops the references to the activity and callback; an order-record request already running
	 * still reports through its own copy of the callback.
	 */
	public void dispose() {
		mActivity = null;
		mCallback = null;
	}
}
