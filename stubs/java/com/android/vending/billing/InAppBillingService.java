// Stand-in for Google Play's billing service, which is not rebuilt here.
package com.android.vending.billing;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService {
	public static final String ITEM_ID = "ITEM_ID";
	public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static String sPurchaseData;
	private static String sSignature;

	/** A test's own call: the purchase the store returns next (none: unpaid). */
	public static void setPurchase(String purchaseData, String signature) {
		sPurchaseData = purchaseData;
		sSignature = signature;
	}

	/** The intent that opens the store's purchase screen for the product. */
	public static Intent getBuyIntent(String productId) {
		return new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra(ITEM_ID, productId);
	}

	/** What the store's screen returns for a buy intent: the purchase set for that product, once; else none. */
	public static Intent getResult(Intent buyIntent) throws JSONException {
		Intent result = new Intent();
		if (sPurchaseData != null && new JSONObject(sPurchaseData).optString("productId").equals(buyIntent.getStringExtra(ITEM_ID))) {
			result.putExtra(PURCHASE_DATA, sPurchaseData).putExtra(DATA_SIGNATURE, sSignature);
		}
		sPurchaseData = null;
		return result;
	}
}
