/*
 * Adds a floating ball to the activity's content view: an icon whose tap toggles a hidden row of
 * image buttons, plus an optional message text. The buttons come from GameBallSrc's parallel lists
 * of view ids and images. A tap records a player action, opens the home page in a web dialog for
 * id 10 using GameBallUser's id, app id and sign, then tells the listener. showBall adds at most
 * one ball until hideBall removes it. recordAction is static, and logEnable and customData are
 * shared by every instance.
 */
package com.dorrara.gameball;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrara.android.AsyncRequest;
import com.dorrara.android.DorraraBase;
import com.dorrara.android.R;
import com.dorrara.android.Util;
import com.dorrara.android.Util.Method;

/** The floating game ball over the game's activity: a tap opens its row of buttons. */
public class GameBallController {
	/**
	 * Gate for recordAction; when false, no request is made.
	 */
	public static boolean logEnable;
	/**
	 * Sent as game_id with each recorded action.
	 */
	public static String customData;
	private Activity mActivity;
	private GameBallSrc mSrc;
	private GameBallListener mListener;
	private GameBallUser mGbuser;
	private LinearLayout mBall;

	public GameBallController(Activity activity, GameBallSrc src) {
		mActivity = activity;
		mSrc = src;
	}

	/**
	 * Requests base URL + ACTION_RECORD + action, for example ending in "GameBall10" for the home
	 * button. The reply is not used.
	 */
	public static void recordAction(String action) {
		if (logEnable) {
			Bundle params = new Bundle();
			params.putString("game_id", customData);
			// serial, so the records reach the server in order
			new AsyncRequest(DorraraBase.getBaseUrl() + DorraraBase.ACTION_RECORD + action, Method.get, params)
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}

	public void setListener(GameBallListener listener) {
		mListener = listener;
	}

	public void setGbuser(GameBallUser user) {
		mGbuser = user;
	}

	public void showBall() {
		// Keeps repeated calls from stacking a second ball.
		if (mBall != null) {
			return;
		}
		mBall = new LinearLayout(mActivity);
		final LinearLayout buttons = new LinearLayout(mActivity);
		// The row starts hidden; each tap on the ball flips it between GONE and VISIBLE.
		buttons.setVisibility(View.GONE);
		ImageView ball = new ImageView(mActivity);
		ball.setImageResource(R.drawable.gameballicon);
		ball.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buttons.setVisibility(buttons.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		mBall.addView(ball);
		// mBtnIds and mImgIds are read at the same index, so mImgIds needs at least as many
		// entries.
		for (int i = 0; i < mSrc.mBtnIds.size(); i++) {
			final int id = mSrc.mBtnIds.get(i);
			ImageButton button = new ImageButton(mActivity);
			button.setId(id);
			button.setImageResource(mSrc.mImgIds.get(i));
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					recordAction("GameBall" + id);
					// Only id 10 opens the home page, and setGbuser must have run before such a
					// tap.
					if (id == 10) {
						Bundle user = new Bundle();
						user.putString("id", mGbuser.mId);
						user.putString("app_id", mGbuser.mAppId);
						user.putString("sign", mGbuser.mSign);
						String link = mSrc.mInfo.getString("home_link");
						// Joins with "&" when home_link already has a query and "?" otherwise. For
						// example, "h?a=1" gains "&" followed by the encoded id, app_id and sign.
						showWeb(link + (link.contains("?") ? "&" : "?") + Util.encodeUrl(user));
					}
					// The listener hears every button, id 10 included, after the action is
					// recorded.
					if (mListener != null) {
						mListener.onGameBallButtonClick(id);
					}
				}
			});
			buttons.addView(button);
		}
		mBall.addView(buttons);
		String message = mSrc.mInfo.getString("message");
		// Without a "message" entry, no text view is added.
		if (message != null) {
			TextView text = new TextView(mActivity);
			text.setText(message);
			text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showWeb(mSrc.mInfo.getString("messageLink"));
				}
			});
			mBall.addView(text);
		}
		((ViewGroup) mActivity.findViewById(android.R.id.content)).addView(mBall);
	}

	public void hideBall() {
		if (mBall != null) {
			((ViewGroup) mBall.getParent()).removeView(mBall);
			mBall = null;
		}
	}

	private void showWeb(String url) {
		Dialog dialog = new Dialog(mActivity);
		dialog.setContentView(R.layout.webview_home);
		WebView web = (WebView) dialog.findViewById(R.id.webview_home);
		// JavaScript is on, and a plain WebViewClient keeps followed links inside this web view.
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(url);
		dialog.show();
		// Stretched to full screen after show.
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public interface GameBallListener {
		public void onGameBallButtonClick(int buttonId);
	}
}
