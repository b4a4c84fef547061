/*
 * A Robolectric test that plays the example game from start to end. It starts a local server with
 * the game's key and secret, signs a Facebook user in, and grants the internet, wifi-state and
 * phone-state permissions. It then launches ExampleGame with the server's url and public key in
 * its Intent. From there it taps Play as Guest, binds Facebook and logs out through the
 * confirmation dialog, printing every dialog it sees. tap reads the newest dialog, and run drains
 * the main looper between steps so background requests can finish. The server is stopped even when
 * a step throws.
 */
package com.dorrara.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorrara.stub.StubServer;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Starts the example game against the stand-in server and plays it as a player would, printing what it sees. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
	@Test
	public void play() throws Exception {
		StubServer server = new StubServer(ExampleGame.APP_KEY, ExampleGame.SECRET);
		// Turns on the gameball flag in the server's init answer before the game starts.
		server.gameInit.put("gameball_enable", true);
		Session.signIn(new GraphUser(new JSONObject("{\"id\":\"5001\",\"name\":\"Mei\",\"email\":\"mei@mail.example\"}")), null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE);
		Intent start = new Intent(RuntimeEnvironment.getApplication(), ExampleGame.class)
				.putExtra("sdk_url", server.url).putExtra("public_key", server.publicKey);
		ExampleGame game = Robolectric.buildActivity(ExampleGame.class, start).setup().get();
		try {
			tap("Play as Guest");
			run();
			// Reopens the login dialog, which the guest login dismissed; the session is now valid
			// and guest, so it offers Bind Facebook and Logout.
			game.mBase.loginDialog(new ExampleGame.Printer("login"), new ExampleGame.Printer("logout"));
			tap("Bind Facebook");
			run();
			// Reopens the dialog once more to reach Logout.
			game.mBase.loginDialog(new ExampleGame.Printer("login"), new ExampleGame.Printer("logout"));
			tap("Logout");
			// Logout asks for confirmation in an AlertDialog; the newest one is read back and its
			// positive button is pressed.
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("dialog: " + shadowOf(confirm).getTitle() + ": " + shadowOf(confirm).getMessage() + " [Confirm]");
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			run();
		} finally {
			server.stop();
		}
	}

	// the latest dialog's buttons, as the player sees them; taps the one with this text
	private static void tap(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Expects the dialog's content to hold one layout whose children are all Buttons, as
		// DorraraLoginUI builds it; any other child fails the cast.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		Button pick = null;
		StringBuilder seen = new StringBuilder("dialog:");
		for (int i = 0; i < buttons.getChildCount(); i++) {
			Button b = (Button) buttons.getChildAt(i);
			seen.append(" [").append(b.getText()).append("]");
			// If several buttons share the text, the last one wins; if none matches, pick stays
			// null and the click below throws.
			pick = text.equals(b.getText().toString()) ? b : pick;
		}
		System.out.println(seen + " -> tap " + text);
		pick.performClick();
	}

	// lets the game's background requests and dialogs run for a while
	private static void run() throws InterruptedException {
		// 150 rounds of idling the main looper, each with a 10 ms sleep, give background tasks at
		// least 1.5 seconds to post their results back.
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
