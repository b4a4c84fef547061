/*
 * Robolectric tests of the SDK's ads, driven through DorraraBase (base) against the test server
 * from SdkTest. The Google ad tests record listener calls in a string to check their order, and
 * reset the static Dorrara settings after each test. The server ad tests wait for a route's
 * request with served, or for the ad dialog with adShown, which also checks the loaded bitmap and
 * the link its click opens. Idling the main looper runs posted callbacks between steps.
 */
package com.dorrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dorrara.android.ad.DorraraAdListener.MAdListerer;
import com.dorrara.android.ad.DorraraAdListener.MAdLoadListener;
import com.dorrara.sdk.Dorrara;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class AdTest extends SdkTest {
	// what the game hears of Google ads, in order
	static class Heard implements MAdListerer, MAdLoadListener {
		/**
		 * Each callback appends a word, so the string holds the calls in the order heard.
		 */
		String s = "";
		public void onAdClosed() { s += "closed "; }
		public void onAdFailedToShow() { s += "failed "; }
		public void onAdLoaded(int type) { s += type + " "; }
	}

	/**
	 * These settings are static, so they are put back before the next test.
	 */
	@After
	public void restore() {
		Dorrara.googleAdEnable = false;
		Dorrara.googleImageAd = "";
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void googleAdsLoadShowCloseAndReloadWithSandboxUnits() {
		Dorrara.googleAdEnable = true;
		Heard heard = new Heard();
		// Shown before anything has loaded, so it is heard as "failed".
		base.showAd(1, heard); // nothing has loaded yet
		idle();
		base.registerAdLoadListener(heard); // both types loaded before it came
		base.showAd(1, heard);
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		// In sandbox the dialog's message is the test video unit, so type 1 shows the video ad.
		assertEquals(Dorrara.googleTestVideoAd, shadowOf(ad).getMessage());
		ad.cancel();
		idle();
		// Trace: "failed" from the early show, 0 and 1 from the loads, then "closed" and a fresh 1
		// after the cancel.
		assertEquals("failed 0 1 closed 1 ", heard.s);
	}

	@Test
	public void googleAdsNeedEnableAndAUnitId() {
		Heard heard = new Heard();
		base.registerAdLoadListener(heard);
		base.showAd(0, heard);
		idle();
		// With ads disabled, nothing loads, fails or shows.
		assertEquals("", heard.s);
		assertNull(ShadowDialog.getLatestDialog());

		Dorrara.googleAdEnable = true;
		// Out of sandbox the game's own unit ids are used, and only the image unit is set.
		DorraraBase.setSandBox(false);
		Dorrara.googleImageAd = "game-image-unit";
		base.registerAdLoadListener(heard);
		idle();
		base.showAd(1, heard);
		base.showAd(0, heard);
		// Only type 0 loads, so showing type 1 fails, and type 0 shows the game's unit.
		assertEquals("0 failed ", heard.s);
		assertEquals("game-image-unit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	// waits for the route's request and the background work; delivers the result
	private void served(String route) throws Exception {
		// Removing the recorded request makes a later await wait for a new one.
		server.await(route);
		server.got.remove(route);
		waitForBackground();
		idle();
	}

	// waits for the ad dialog, taps its image, gives the dialog
	private AlertDialog adShown(String link) throws Exception {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ImageView image = (ImageView) shadowOf(dialog).getView();
		Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// A 3 by 2 bitmap shows the image was decoded from the server's file.
		assertEquals("3x2", b.getWidth() + "x" + b.getHeight()); // the server's image
		image.performClick();
		assertEquals(server.url + link, shadowOf(activity).getNextStartedActivity().getDataString());
		return dialog;
	}

	@Test
	public void popUpAdShowsTheAdAndClosesAndAFailedFetchShowsNothing() throws Exception {
		base.popUpAd(7, 1);
		AlertDialog dialog = adShown("promo/ad7?type=1");
		Map<String, String> got = server.got.remove("ad/lrec");
		// The path carries the locale "en", and the query carries ad id 7, type 1 and game id 42.
		assertEquals("en/ad/lrec 7 1 42", got.get("path") + " " + got.get("id") + " " + got.get("type") + " " + got.get("game_id"));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());

		// An unknown ad id, then an image that won't load: neither may open a new dialog.
		base.getIntertitialAd().show(8, 0); // no such ad
		served("ad/lrec");
		server.routes.put("ad/lrec", q -> "{\"error\":false,\"image\":\"" + server.url + "files/none.png\",\"link\":\"x\"}");
		base.getIntertitialAd().show(7, 0); // its image won't load
		served("ad/lrec");
		// The latest dialog is still the first one, so both failures showed nothing.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void initSdkPopsUpTheAdItIsTold() throws Exception {
		// gameInit's "ad" entry tells initSDK which ad to pop up.
		server.gameInit.put("ad", new JSONObject("{\"id\":7,\"type\":0}"));
		base.initSDK();
		adShown("promo/ad7?type=0");
	}

	@Test
	public void moreAppShowsThePromoPageForTheLocale() {
		base.setLocale("zh_TW");
		base.getMoreApp().show();
		WebView web = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
		// The locale travels as a query parameter on MORE_APP_URL.
		assertEquals(DorraraBase.MORE_APP_URL + "?locale=zh_TW", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void exitDialogWithTheAdOrThePlainQuestion() throws Exception {
		base.initCloseGameAds();
		served("ad/closeGameAd");
		Result r = new Result();
		base.exitDialogShow(activity, r);
		// The exit dialog shows the exit ad image with the exit question.
		AlertDialog dialog = adShown("promo/exit?game=42");
		assertEquals("Exit the game?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming means done and not cancelled.
		assertTrue(r.done && !r.cancelled);

		// Without the exit image the dialog has no view, only the question, and its negative
		// button cancels.
		server.files.remove("exit.png");
		base.initCloseGameAds();
		served("ad/closeGameAd");
		base.exitDialogShow(activity, r = new Result());
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNull(shadowOf(dialog).getView());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(r.cancelled);
	}
}
