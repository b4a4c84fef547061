/*
 * Builds and shows the login dialog as a vertical column of buttons chosen from the base's
 * session. When no session is valid, it offers Facebook login and guest play. Otherwise it offers
 * Logout, preceded by Bind Facebook for a guest. Each button dismisses the dialog and calls the
 * base's login with its type, or the base's logout for Logout, passing the matching listener from
 * the constructor. The window can be placed in a given rectangle or re-centred.
 */
package com.dorrara.android.login;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dorrara.android.DorraraBase;
import com.dorrara.android.DorraraBase.DialogListener;
import com.dorrara.android.R;
import com.dorrara.android.language.MText;

/** The login dialog: Facebook and Guest while nobody is logged in, else (bind Facebook and) Logout. */
public class DorraraLoginUI {
	private Activity mActivity;
	private DorraraBase mBase;
	private DialogListener mLogin, mLogout;
	/**
	 * Position and size for the dialog window, or null to keep the style's default placement.
	 */
	private Rect mRect;
	private boolean mReCenter;

	public DorraraLoginUI(Activity a, DorraraBase base, DialogListener login, DialogListener logout, Rect uiRect, boolean isReCenter) {
		mActivity = a;
		mBase = base;
		mLogin = login;
		mLogout = logout;
		mRect = uiRect;
		mReCenter = isReCenter;
	}

	public void showLoginDialog() {
		Dialog dialog = new Dialog(mActivity, R.style.LoginDialog);
		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The session is read each time the dialog is shown, so reopening it after a login shows
		// the logged-in buttons.
		if (!mBase.isSessionValid()) {
			addButton(dialog, layout, R.drawable.com_facebook_button_blue, "Login with Facebook", 1);
			addButton(dialog, layout, R.drawable.dorrara_guest_button, "Play as Guest", 2);
		} else {
			if (mBase.isGuest()) {
				addButton(dialog, layout, R.drawable.com_facebook_button_blue, "Bind Facebook", 3);
			}
			addButton(dialog, layout, R.drawable.dorrara_logout, "Logout", 0);
		}
		dialog.setContentView(layout);
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();
		// With TOP|LEFT gravity, x and y are offsets from the top-left corner; for example a rect
		// (100, 50, 500, 350) gives a 400 by 300 window at x 100, y 50.
		if (mRect != null) {
			p.gravity = Gravity.TOP | Gravity.LEFT;
			p.x = mRect.left;
			p.y = mRect.top;
			p.width = mRect.width();
			p.height = mRect.height();
		}
		// Re-centring comes after the rectangle, so it overrides the position but keeps the width
		// and height.
		if (mReCenter) {
			p.gravity = Gravity.CENTER;
			p.x = p.y = 0;
		}
		dialog.getWindow().setAttributes(p);
		dialog.show();
	}

	// loginType 1 Facebook, 2 guest, 3 bind Facebook; 0 logs out
	private void addButton(final Dialog dialog, LinearLayout layout, int drawable, String text, final int loginType) {
		Button button = new Button(mActivity);
		button.setBackgroundResource(drawable);
		button.setText(MText.getText(text));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (loginType == 0) {
					mBase.logout(mLogout);
				} else {
					mBase.login(loginType, mLogin);
				}
			}
		});
		layout.addView(button);
	}
}
