/*
 * Drives the SDK object under test (base, set up by SdkTest) through its core calls against the
 * stub server and checks both what the server records and what the player sees. Each test primes a
 * server answer, route or file, calls base, and then waits before asserting. It waits either on
 * the server's record of a request (server.await) or by polling the main looper with waitFor.
 * Dialogs and started activities are read back through Robolectric's shadows.
 */
package com.dorrara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;

public class CoreTest extends SdkTest {
	@Test
	public void initSdkSendsTheDeviceAndShowsTheUpdate() throws Exception {
		// Priming version_code 5 and an update_url makes the init answer ask for an update; the
		// dialog's positive button must then open exactly that URL.
		server.gameInit.put("version_code", 5).put("update_url", "market://details?id=game");
		base.initSDK();
		// await returns the parameters of the request on this path once the server has seen it;
		// game id "42" and locale "en" come from the constructor in SdkTest.startGame.
		Map<String, String> q = server.await("sdk/gameInit");
		assertEquals("android", q.get("device_system"));
		assertEquals("en", q.get("locale"));
		assertEquals("42", q.get("game_id"));
		assertNotNull(q.get("device_model"));
		// The update dialog appears only after the init answer is handled on the main looper, so
		// it is polled for rather than read at once.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the click's posted work run, so the started activity is recorded before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=game", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void savedLoginUploadsTheDevice() throws Exception {
		// A guest login (type 2) is expected to trigger a devices/upload carrying the same player
		// id and platform "1".
		loginGuest();
		Map<String, String> q = server.await("devices/upload");
		assertEquals(base.getPlayerId(), q.get("player_id"));
		assertEquals("1", q.get("platform"));
	}

	@Test
	public void recordActionAndRequestReachTheServer() throws Exception {
		Bundle b = new Bundle();
		b.putString("level", "3");
		base.recordAction("LevelUp", b);
		// The action name is appended to the path, so the test waits on the prefix and then checks
		// the full path.
		Map<String, String> q = server.await("playerAction/");
		assertEquals("playerAction/LevelUp", q.get("path"));
		assertEquals("42", q.get("game_id"));
		// This route echoes the request's path and sdk_version, so "en/sns/me 3" shows that
		// request prefixes the locale to the path and sends version 3; a path with no route yields
		// null.
		server.routes.put("sns/me", p -> p.get("path") + " " + p.get("sdk_version"));
		assertEquals("en/sns/me 3", base.request("sns/me"));
		assertNull(base.request("sns/none"));
	}

	@Test
	public void signedRequestRoundTripsAndTamperingIsRefused() {
		Bundle b = new Bundle();
		b.putString("player_id", "7");
		// Signing and parsing with the same key "k" gives the bundle back; a different key or a
		// string that is not a signed request gives a bundle whose error is "true" instead of
		// throwing.
		String signed = Util.generateSignedRequest(b, "k");
		assertEquals("7", DorraraBase.parseSignedRequest(signed, "k").getString("player_id"));
		assertEquals("true", DorraraBase.parseSingedRequest(signed, "other").getString("error"));
		assertEquals("true", DorraraBase.parseSignedRequest("garbage", "k").getString("error"));
	}

	@Test
	public void textsFollowTheLocale() throws Exception {
		loginGuest();
		base.setLocale(Locale.TAIWAN);
		// logout opens its confirmation only when someone is logged in, which is why the guest
		// login comes first; its title follows the locale set just before.
		base.logout(new Result());
		assertEquals("注意", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		base.setLocale("en");
		base.logout(new Result());
		assertEquals("Caution", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The default locale is saved and put back so the change made here does not leak into
		// other tests in the same process.
		Locale before = Locale.getDefault();
		DorraraBase.onConfigurationChanged(new Configuration(), activity, Locale.TAIWAN);
		assertEquals(Locale.TAIWAN, activity.getResources().getConfiguration().locale);
		Locale.setDefault(before);
	}

	@Test
	public void downloadFileShowsProgressAndReportsTheResult() throws Exception {
		// 20000 bytes is large enough that the final "100%" label and the file size together show
		// the whole body was written.
		server.files.put("level.dat", new byte[20000]);
		File file = new File(activity.getFilesDir(), "level.dat");
		// One-element arrays let the anonymous listener, which can only capture effectively final
		// locals, pass its results back to the test.
		final File[] got = new File[1];
		final boolean[] failed = new boolean[1];
		Util.DownloadListener listener = new Util.DownloadListener() {
			public void onComplete(File f) { got[0] = f; }
			public void onFailed() { failed[0] = true; }
		};
		base.downloadFile(server.url + "files/level.dat", file.getPath(), listener);
		// The progress dialog is expected to be showing as soon as downloadFile returns, before
		// any bytes arrive.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> got[0] != null);
		assertEquals("100%", ((TextView) progress.findViewById(R.id.progressinfo)).getText().toString());
		assertEquals(20000, Files.size(file.toPath()));
		assertFalse(progress.isShowing());
		// A path the server has no file for must end in onFailed.
		base.downloadFile(server.url + "files/none", file.getPath(), listener);
		waitFor(() -> failed[0]);
	}

	@Test
	public void storePages() {
		base.goToPlayStore();
		// goToPlayStore opens the store page of the app's own package.
		assertEquals("market://details?id=com.dorrara.android", shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(0, base.getVersion());
	}
}
