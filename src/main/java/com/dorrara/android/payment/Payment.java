/*
 * Starts a purchase and reports how it ends through Callback. showPayDialog hands the "google"
 * payment type to a GooglePlayInAppBillingHelper that DorraraBase keeps. Any other type opens the
 * payment server's pay page in an MDialog, whose listener forwards to the callback.
 * showEnterCodeDialog posts a typed code to the redeem route and parses the JSON answer with
 * toBundle. Both server routes start from mPayBase, so setIsSandBox must run before either one.
 * verifyTransaction is static and takes its base URL as an argument.
 */
package com.dorrara.android.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dorrara.android.AsyncRequest;
import com.dorrara.android.DorraraBase;
import com.dorrara.android.DorraraBase.DialogListener;
import com.dorrara.android.DorraraError;
import com.dorrara.android.MDialog;
import com.dorrara.android.Util;
import com.dorrara.android.Util.Method;
import com.dorrara.android.language.MText;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** The payment server's pay page, Google Play purchases, redeem codes and payment_sig checks. */
public class Payment {
	private static final String TAG = "dorrara Payment";
	private DorraraBase mBase;
	private String mUser;
	/**
	 * Server root chosen by setIsSandBox; it stays null until that call.
	 */
	private String mPayBase;

	public Payment(DorraraBase base, String userIdentity) {
		mBase = base;
		mUser = userIdentity;
	}

	public void setIsSandBox(boolean sandBox) {
		// Each instance route appends the app id and "/payment/..." to this root.
		mPayBase = sandBox ? "https://payment-test.sdk.example/" : "https://payment.sdk.example/";
	}

	public void showPayDialog(String server, String paymentType, String productId, String serv, String customId, final Callback cb) {
		// The store type never reaches the payment server: the helper runs the purchase and
		// reports to cb. DorraraBase is given the helper before the purchase starts.
		if (paymentType.equals("google")) {
			GooglePlayInAppBillingHelper helper = new GooglePlayInAppBillingHelper(mBase.getActivity(), mBase.getBase64PublicKey(), cb);
			mBase.setGooglePlayInAppBillingHelper(helper);
			helper.purchase(productId);
			return;
		}
		Bundle params = new Bundle();
		params.putString("user", mUser);
		params.putString("server", server);
		params.putString("payment_type", paymentType);
		params.putString("product_id", productId);
		params.putString("serv", serv);
		params.putString("custom_id", customId);
		// The page URL is root + appId + "/payment/pay?" followed by the six params,
		// query-encoded.
		new MDialog(mBase, mPayBase + mBase.getAppId() + "/payment/pay?" + Util.encodeUrl(params), new DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				cb.onComplete(values);
			}

			@Override
			public void onError(DorraraError error) {
				// DorraraError's message and type become Callback's msg and desc.
				cb.onError(error.getMessage(), error.getErrorType());
			}

			@Override
			public void onCancel() {
				cb.onCancel();
			}
		}).show();
	}

	public void showEnterCodeDialog(final Callback cb) {
		final EditText code = new EditText(mBase.getActivity());
		final AlertDialog dialog = new AlertDialog.Builder(mBase.getActivity())
		.setTitle(MText.getText("Redeem Code"))
		.setView(code)
		.setPositiveButton(MText.getText("Confirm"), null)
		.setNegativeButton(MText.getText("Cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cb.onCancel();
			}
		})
		.setCancelable(false)
		.show();
		// set after show so that an empty code keeps the dialog open
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed, so a code of only spaces counts as empty and only marks the
				// field. The same trimmed text is what gets sent.
				if (code.getText().toString().trim().length() == 0) {
					code.setError(MText.getText("Please enter the code"));
					return;
				}
				dialog.dismiss();
				Bundle params = new Bundle();
				params.putString("user", mUser);
				params.putString("code", code.getText().toString().trim());
				// The request runs on the thread pool; as an AsyncTask, its onPostExecute runs on
				// the main thread, so cb is called there.
				new AsyncRequest(mPayBase + mBase.getAppId() + "/payment/redeem", Method.post, params) {
					@Override
					protected void onPostExecute(String result) {
						Bundle values = null;
						// If toBundle can't parse the answer, values stays null, and that is
						// reported as an internet error.
						try {
							values = toBundle(result);
						} catch (Exception e) {
							Util.log(TAG, "redeem: no answer");
						}
						// Success needs the string "false" under "error". toBundle stores JSON
						// false as "false". Any other answer is an error, with the server's
						// error_msg as msg and the raw answer as desc.
						if (values != null && "false".equals(values.getString("error"))) {
							cb.onComplete(values);
						} else {
							cb.onError(values == null ? MText.getText("Internet Error") : values.getString("error_msg"), result);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});
	}

	/**
	 * Decodes paymentSig with secretKey first. It posts snid and the signature to payBase + appId
	 * + "/payment/verify" only when the decoded "error" isn't "true". The response is not read.
	 */
	public static void verifyTransaction(String appId, String secretKey, String snid, String payBase, String paymentSig) {
		if ("true".equals(Util.decodeSignedRequest(paymentSig, secretKey).getString("error"))) {
			Util.log(TAG, "payment_sig does not verify, not sent");
			return;
		}
		Bundle params = new Bundle();
		params.putString("snid", snid);
		params.putString("payment_sig", paymentSig);
		new AsyncRequest(payBase + appId + "/payment/verify", Method.post, params).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Flattens the top level of a JSON object into string extras. For example,
	 * {"error":false,"n":3} gives error="false" and n="3". A nested object or array becomes its
	 * JSON text.
	 */
	static Bundle toBundle(String json) throws JSONException {
		JSONObject data = new JSONObject(json);
		Bundle values = new Bundle();
		for (Iterator<String> it = data.keys(); it.hasNext(); ) {
			String key = it.next();
			values.putString(key, data.getString(key));
		}
		return values;
	}

	/**
	 * desc is the error type for pay page errors and the raw server answer for redeem errors.
	 */
	public interface Callback {
		public void onError(String msg, String desc);
		public void onComplete(Bundle values);
		public void onCancel();
	}
}
