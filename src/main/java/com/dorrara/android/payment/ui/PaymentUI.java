/*
 * Builds a scrollable store dialog from channel JSON. Each channel gets a text label with its
 * name, followed by one button per product showing name and price. A tap dismisses the dialog and
 * calls DorraraBase.payment for that channel type and product id with the current player id.
 * mListener receives the payment's outcome, or a "json" error when the data doesn't parse.
 * productInfoList is static and shared by all instances; nothing in this class reads it.
 */
package com.dorrara.android.payment.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrara.android.DorraraBase;
import com.dorrara.android.DorraraBase.DialogListener;
import com.dorrara.android.DorraraError;
import com.dorrara.android.R;
import com.dorrara.android.language.MText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The game's products with their prices under each payment channel; a pick opens its payment. */
public class PaymentUI {
	/** the game's product ids, asked of channelListForUI */
	public static List<String> productInfoList = new ArrayList<String>();
	private Activity mActivity;
	private DorraraBase mBase;
	private DialogListener mListener;

	public PaymentUI(Activity activity, DorraraBase base, DialogListener listener) {
		mActivity = activity;
		mBase = base;
		mListener = listener;
	}

	public void show(String json) {
		final Dialog dialog = new Dialog(mActivity, R.style.PaymentDialog);
		LinearLayout list = new LinearLayout(mActivity);
		list.setOrientation(LinearLayout.VERTICAL);
		try {
			// Expected shape: {"channels":[{"type","name","products":[{"id","name","price"}]}]}.
			JSONArray channels = new JSONObject(json).getJSONArray("channels");
			for (int i = 0; i < channels.length(); i++) {
				final String type = channels.getJSONObject(i).getString("type");
				TextView name = new TextView(mActivity);
				name.setText(channels.getJSONObject(i).getString("name"));
				list.addView(name);
				JSONArray products = channels.getJSONObject(i).getJSONArray("products");
				for (int j = 0; j < products.length(); j++) {
					final String id = products.getJSONObject(j).getString("id");
					Button button = new Button(mActivity);
					button.setBackgroundResource(R.drawable.channelbtn);
					// For example, name "Gems" and price "0.99" give the label "Gems 0.99".
					button.setText(products.getJSONObject(j).getString("name") + " " + products.getJSONObject(j).getString("price"));
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// The player id is read at tap time, and custom data is null, unlike
							// in PaymentOption.
							mBase.payment(mBase.getPlayerId(), type, id, "", null, mListener);
						}
					});
					list.addView(button);
				}
			}
		} catch (JSONException e) {
			mListener.onError(new DorraraError(e.getMessage(), "json"));
			return;
		}
		// Wrapped in a scroll view because channels times products can make more buttons than fit
		// on screen.
		ScrollView scroll = new ScrollView(mActivity);
		scroll.addView(list);
		dialog.setTitle(MText.getText("Store"));
		dialog.setContentView(scroll);
		dialog.show();
	}
}
