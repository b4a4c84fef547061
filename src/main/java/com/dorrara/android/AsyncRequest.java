/*
 * An AsyncTask that fetches one url off the main thread through Util.openUrl and hands the body,
 * or null on failure, to onPostExecute on the main thread. Subclasses may also override
 * doInBackground and call super to work on the body in the background, as the ad fetcher does.
 */
package com.dorrara.android;

import android.os.AsyncTask;
import android.os.Bundle;

import com.dorrara.android.Util.Method;

/** Requests a url in the background; callers override onPreExecute / onPostExecute(String). */
public class AsyncRequest extends AsyncTask<Void, Void, String> {
	private final String mUrl;
	private final Method mMethod;
	private final Bundle mParams;
	private final int mConnectTimeout;
	private final int mReadTimeout;

	/**
	 * Uses Util.TIMEOUT, 15000 ms, for both connecting and reading.
	 */
	public AsyncRequest(String url, Method method, Bundle params) {
		this(url, method, params, Util.TIMEOUT, Util.TIMEOUT);
	}

	public AsyncRequest(String url, Method method, Bundle params, int connectTimeout, int readTimeout) {
		mUrl = url;
		mMethod = method;
		mParams = params;
		mConnectTimeout = connectTimeout;
		mReadTimeout = readTimeout;
	}

	@Override
	protected String doInBackground(Void... params) {
		return Util.openUrl(mUrl, mMethod, mParams, mConnectTimeout, mReadTimeout);
	}
}
