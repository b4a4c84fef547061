/*
 * Shows the payment channels as a column of buttons and hands the picked channel to
 * DorraraBase.payment. showDialog uses the channel JSON saved in shared preferences when
 * DorraraBase reports it set. Otherwise it passes this object to DorraraBase.getPaymentInfo to
 * fetch the JSON. show builds one button per entry of "channels".
 */
package com.dorrara.android.payment.chooser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorrara.android.DorraraBase;
import com.dorrara.android.DorraraBase.DialogListener;
import com.dorrara.android.DorraraError;
import com.dorrara.android.R;
import com.dorrara.android.language.MText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The payment channels as buttons; a pick opens the payment of that channel. */
public class PaymentOption {
	private Activity mActivity;
	private DorraraBase mBase;
	private String mPlayerId;
	private DialogListener mListener;
	private String mCustomProduct;
	private String mCustomData;

	public PaymentOption(Activity a, DorraraBase base, String playerId, DialogListener l, String customProduct, String customData) {
		mActivity = a;
		mBase = base;
		mPlayerId = playerId;
		mListener = l;
		mCustomProduct = customProduct;
		mCustomData = customData;
	}

	public void showDialog() {
		if (mBase.isPaymentInfoSharePrefSet(DorraraBase.PAYMENT_SHAREDPREF_KEY)) {
			show(mActivity.getSharedPreferences(DorraraBase.PAYMENT_SHAREDPREF_KEY, Context.MODE_PRIVATE).getString(DorraraBase.KEY_JSON, null));
		} else {
			mBase.getPaymentInfo(true, this);
		}
	}

	public void show(String json) {
		final Dialog dialog = new Dialog(mActivity, R.style.PaymentDialog);
		LinearLayout list = new LinearLayout(mActivity);
		list.setOrientation(LinearLayout.VERTICAL);
		try {
			// Expected shape: {"channels":[{"type":...,"name":...}, ...]}. name labels the button
			// and type is passed to payment.
			JSONArray channels = new JSONObject(json).getJSONArray("channels");
			for (int i = 0; i < channels.length(); i++) {
				// Captured per iteration, so each button pays with its own channel.
				final String type = channels.getJSONObject(i).getString("type");
				Button button = new Button(mActivity);
				button.setBackgroundResource(R.drawable.channelbtn);
				button.setText(channels.getJSONObject(i).getString("name"));
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Every channel gets the product and custom data fixed at construction;
						// the fourth argument is always empty here.
						mBase.payment(mPlayerId, type, mCustomProduct, "", mCustomData, mListener);
					}
				});
				list.addView(button);
			}
		} catch (JSONException e) {
			mListener.onError(new DorraraError(e.getMessage(), "json"));
			return;
		}
		dialog.setTitle(MText.getText("Payment Method"));
		dialog.setContentView(list);
		dialog.show();
	}
}
