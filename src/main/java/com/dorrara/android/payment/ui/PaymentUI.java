package com.dorrara.android.payment.ui;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;
import com.dorrara.android.DorraraBase;
import com.dorrara.android.DorraraBase.DialogListener;

public class PaymentUI {
	public static List<String> productInfoList = new ArrayList<String>();
	public PaymentUI(Activity a, DorraraBase base, DialogListener l) {}
	public void show(String json) {}
}
