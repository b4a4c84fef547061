/*
 * Tests the payment flows: channel lists cached as JSON in shared prefs, web payment pages shown
 * in a dialog's WebView, Google Play purchases, redeem codes and transaction verification. Web
 * pages are finished with followLink, which fetches the page the dialog loaded and hands its
 * single link to the WebView client as the player's tap would. Google Play purchases are replayed
 * by passing the started buy request's code and a result intent from InAppBillingService to
 * handleActivityResult. Each outcome lands in a Result whose values, error or cancelled flag is
 * checked, and the server's recorded parameters show what was sent.
 */
package com.dorrara.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.app.Activity.*;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.android.vending.billing.InAppBillingService;
import com.dorrara.android.payment.ui.PaymentUI;
import com.dorrara.stub.PaymentRoutes;
import com.dorrara.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.security.*;
import java.util.*;

public class PaymentTest extends SdkTest {
	// the latest dialog's view showing text
	private static View view(String text) {
		// findViewsWithText matches views whose text contains the given text, ignoring case, so
		// "500 Gems" also finds "500 Gems NT$150".
		ArrayList<View> found = new ArrayList<>();
		// With no dialog yet, the result is null, so callers can keep polling inside waitFor.
		if (ShadowDialog.getLatestDialog() != null) {
			ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		}
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	public void payStart() throws Exception {
		Result r = new Result();
		// A receive_ts of 0 makes this cached list stale, and it holds only an ATM channel, so the
		// channels that appear show whether the cache or the server's list was used.
		activity.getSharedPreferences(DorraraBase.PAYMENT_SHAREDPREF_KEY, 0).edit().putString(DorraraBase.KEY_JSON,
				"{\"receive_ts\":0,\"channels\":[{\"type\":\"atm\",\"name\":\"ATM\"}]}").commit();
		// put returns the route it replaces, which is kept so it can be restored; a route
		// returning null gives no answer.
		var channelList = server.routes.put("payment/channelList", q -> null);
		base.payStart(r, "gem100", "c9"); // stale cache, no answer: cache shown
		waitFor(() -> view("ATM") != null);
		server.routes.put("payment/channelList", channelList);
		String id = loginGuest().values.getString("player_id");
		base.payStart(r, "gem100", "c9"); // stale: asked, cached, shown; paid by the player now logged in
		// MyCard comes only from the server's list, so finding it shows the stale cache was
		// refreshed.
		waitFor(() -> view("MyCard") != null);
		view("MyCard").performClick();
		// Following the payment page's link completes the purchase, and the pay request's user
		// must be the player now logged in.
		followLink(ShadowDialog.getLatestDialog());
		assertEquals("mycard gem100 c9 " + id, r.values.getString("payment_type") + " " + r.values.getString("product_id")
				+ " " + r.values.getString("custom_id") + " " + server.got.get("payment/pay").get("user"));
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		base.payStart(r); // fresh cache: shown as it is, offline too
		assertNotNull(view("Google Play"));
	}

	@Test
	public void getPaymentInfo() throws Exception {
		boolean[] told = new boolean[1];
		// The listener fires once the payment item info has loaded, after which the payment shared
		// prefs are reported as set.
		base.setOnPaymentItemInfoLoadedListener(() -> told[0] = true);
		base.getPaymentInfo();
		waitFor(() -> told[0]);
		assertTrue(base.isPaymentInfoSharePrefSet(DorraraBase.PAYMENT_SHAREDPREF_KEY));
	}

	@Test
	public void payPage() throws Exception {
		Result r = new Result(), bad = new Result(), back = new Result();
		// The mycard page for gem500 completes with status "paid", an unknown product ends in
		// onError, and pressing back on the page dialog cancels.
		base.payment("p1", "mycard", "gem500", "", "c1", r);
		followLink(ShadowDialog.getLatestDialog());
		assertEquals("paid", r.values.getString("status"));
		base.payment("p1", "mycard", "nosuch", "", "c1", bad);
		followLink(ShadowDialog.getLatestDialog());
		assertNotNull(bad.error);
		base.payment("p1", "mycard", "gem500", "", "c1", back);
		ShadowDialog.getLatestDialog().onBackPressed();
		// Back is handled through the main looper, so the looper is idled before cancelled is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(back.cancelled);
	}

	// buys gem100; the store answers its started request with what the stand-in was given
	private Result buy(int resultCode, String data, String signature) throws Exception {
		Result r = new Result();
		base.payment("p1", "google", "gem100", "", "c1", r);
		// A payment through the google channel starts the store's purchase screen for a result,
		// and its request code ties the answer back to this purchase.
		var store = shadowOf(activity).getNextStartedActivityForResult();
		// getResult includes the purchase only when its productId matches the intent's item, and
		// clears it afterwards.
		InAppBillingService.setPurchase(data, signature);
		base.handleActivityResult(store.requestCode, resultCode, InAppBillingService.getResult(store.intent));
		return r;
	}

	@Test
	public void googlePlay() throws Exception {
		// A fresh RSA key pair signs the purchase data with SHA1withRSA, and the SDK is given the
		// public half, base64-encoded, to check it.
		var keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		base.setBase64PublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		String data = "{\"orderId\":\"GPA.1\",\"productId\":\"gem100\"}";
		var s = Signature.getInstance("SHA1withRSA");
		s.initSign(keys.getPrivate());
		s.update(data.getBytes("UTF-8"));
		String sig = Base64.getEncoder().encodeToString(s.sign());
		// Each of these must fail to record an order: no purchase data gives an error, data
		// changed after signing (GPA.2) fails the signature check, and a cancelled store result
		// cancels.
		assertNotNull(buy(RESULT_OK, null, null).error);
		assertNotNull(buy(RESULT_OK, data.replace("GPA.1", "GPA.2"), sig).error);
		assertTrue(buy(RESULT_CANCELED, data, sig).cancelled);
		assertNull(server.got.get("orders/record"));
		// A correctly signed purchase completes with its order id and is recorded on the server
		// with the exact purchase data.
		Result r = buy(RESULT_OK, data, sig);
		waitFor(() -> r.done);
		assertEquals("GPA.1", r.values.getString("orderId"));
		assertEquals(data, server.got.get("orders/record").get("purchase_data"));
		// After onDestory, a billing result that arrives later is ignored, so the earlier Result
		// is not cancelled.
		base.onDestory();
		base.handleActivityResult(DorraraBase.REQUEST_CODE_GOOGLE_BILLING, RESULT_CANCELED, null);
		assertFalse(r.cancelled);
	}

	private AlertDialog codeDialog(Result r, String code) {
		// redeemCode shows an alert with one EditText, and the code is typed into it before a
		// button is pressed.
		base.redeemCode("p1", r);
		var d = ShadowAlertDialog.getLatestAlertDialog();
		find(d.getWindow().getDecorView(), EditText.class).setText(code);
		return d;
	}

	@Test
	public void redeemCode() throws Exception {
		PaymentRoutes.codes.put("GIFT7", "gem100");
		Result r = new Result(), bad = new Result(), cancel = new Result();
		// A blank code (a single space) is refused in place: the dialog stays open and the field
		// shows an error.
		AlertDialog d = codeDialog(r, " ");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditText field = find(d.getWindow().getDecorView(), EditText.class);
		assertTrue(d.isShowing() && field.getError() != null);
		field.setText("GIFT7");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> r.done);
		// The server's answer names the item for the code and the user p1.
		assertEquals("gem100 p1", r.values.getString("item") + " " + r.values.getString("user"));
		codeDialog(bad, "NOPE").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> bad.done);
		assertNotNull(bad.error);
		// The negative button cancels even with an empty field; idling lets the cancel reach the
		// Result.
		codeDialog(cancel, "").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancel.cancelled);
	}

	@Test
	public void verifyTransaction() throws Exception {
		// A payload signed with the app secret is sent for verification. One signed with another
		// key must not reach the server, so after a pause the recorded payment_sig is still the
		// good one.
		String good = StubServer.signed(Map.of("id", "7"), SECRET);
		base.verifyTransaction("p1", good);
		assertEquals("p1", server.await("payment/verify").get("snid"));
		base.verifyTransaction("p1", StubServer.signed(Map.of("id", "8"), "other"));
		Thread.sleep(300);
		assertEquals(good, server.got.get("payment/verify").get("payment_sig"));
	}

	@Test
	public void getPaymentUIInfo() throws Exception {
		// productInfoList is static and names the products the UI lists.
		PaymentUI.productInfoList = List.of("gem100", "gem500");
		Result r = new Result();
		base.getPaymentUIInfo(new PaymentUI(activity, base, r));
		// Rows show name and price, so the click below matches the same row by the substring "500
		// Gems".
		waitFor(() -> view("500 Gems NT$150") != null);
		view("500 Gems").performClick();
		followLink(ShadowDialog.getLatestDialog());
		assertEquals("gem500", r.values.getString("product_id"));
		// no answer: the cached one is shown
		server.routes.put("payment/channelListForUI", q -> null);
		base.getPaymentUIInfo(new PaymentUI(activity, base, r));
		waitFor(() -> view("100 Gems") != null);
	}
}
