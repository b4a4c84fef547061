package com.dorrara.android.payment.chooser;

import android.app.Activity;
import com.dorrara.android.DorraraBase;
import com.dorrara.android.DorraraBase.DialogListener;

public class PaymentOption {
	public PaymentOption(Activity a, DorraraBase base, String playerId, DialogListener l, String customProduct, String customData) {}
	public void showDialog() {}
	public void show(String json) {}
}
