package com.dorrara.android.payment;

import android.os.Bundle;
import com.dorrara.android.DorraraBase;

public class Payment {
	public Payment(DorraraBase base, String userIdentity) {}
	public void setIsSandBox(boolean sandBox) {}
	public void showPayDialog(String server, String paymentType, String productId, String serv, String customId, Callback cb) {}
	public void showEnterCodeDialog(Callback cb) {}
	public static void verifyTransaction(String appId, String secretKey, String snid, String payBase, String paymentSig) {}
	public interface Callback {
		public void onError(String msg, String desc);
		public void onComplete(Bundle values);
		public void onCancel();
	}
}
