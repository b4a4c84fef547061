package com.dorrara.gameball;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dorrara.android.AsyncRequest;
import com.dorrara.android.DorraraBase;
import com.dorrara.android.Util.Method;

/** The ball's player: ball user id, game ball app id and the server's sign of the id. */
public class GameBallUser {
	String mId;
	String mAppId;
	String mSign;

	public GameBallUser(String id, String appId, String sign) {
		mId = id;
		mAppId = appId;
		mSign = sign;
	}

	// tells the SDK server that this (guest) ball user is now newUser
	public void bindUser(GameBallUser newUser) {
		Bundle params = new Bundle();
		params.putString("app_id", mAppId);
		params.putString("old_id", mId);
		params.putString("old_sign", mSign);
		params.putString("new_id", newUser.mId);
		params.putString("new_sign", newUser.mSign);
		new AsyncRequest(DorraraBase.getBaseUrl() + "gameball/bindUser", Method.post, params)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
