/*
 * Opens the player's mail app addressed to the SDK's customer-service address. The player id goes
 * in the subject, and the body gives the player id, device model, Android release, the app's
 * version name and the caller's extra text.
 */
package com.dorrara.android.cs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;

import com.dorrara.android.language.MText;
import com.dorrara.sdk.Dorrara;

/** Mails customer service with what support needs to know about the player. */
public class DorraraCsSystem {
	public static void sendEmail(Activity activity, String playerId, String extraInfo) {
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// If the package can't be found, the version stays empty and the mail still opens.
			e.printStackTrace();
		}
		// ACTION_SENDTO with a mailto: uri limits the choice to apps that handle mail.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Dorrara.csEmail));
		intent.putExtra(Intent.EXTRA_SUBJECT, MText.getText("Customer Service") + " " + playerId);
		intent.putExtra(Intent.EXTRA_TEXT, "Player ID: " + playerId
				+ "\nDevice: " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ "\nApp version: " + version + "\n\n" + extraInfo);
		activity.startActivity(intent);
	}
}
