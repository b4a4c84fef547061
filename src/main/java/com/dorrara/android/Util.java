/*
 * Static helpers shared by the SDK's other classes. They cover url query encoding and decoding,
 * blocking HTTP requests that return the body or null, HMAC-SHA256 signed requests, cookie
 * clearing, a connectivity check, and a file download shown in a progress dialog. openUrl and
 * DownloadTask both stream through copy, which closes both streams when done. Logging goes through
 * log and stays silent until setDebug(true).
 */
package com.dorrara.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Util {
	/**
	 * Timeout in milliseconds (15 seconds) for connecting and for reading; openUrl uses it by
	 * default and downloads always use it.
	 */
	static final int TIMEOUT = 15000;
	/**
	 * Url-safe Base64 without line breaks or '=' padding, so encoded parts fit in a url or a
	 * dotted token; signing and checking must use the same flags.
	 */
	private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
	private static boolean debug = false;

	public enum Method { get, post }

	public interface DownloadListener {
		public void onComplete(File file);
		public void onFailed();
	}

	public static void setDebug(Boolean enable) {
		debug = enable;
	}

	public static void log(String tag, String msg) {
		if (debug) {
			// The "" + msg turns a null message into the text null instead of passing null to
			// Log.d.
			Log.d(tag, "" + msg);
		}
	}

	/**
	 * Joins non-null values as key=value pairs with '&', both sides UTF-8 url-encoded from
	 * value.toString(); null values are skipped. For example {a: 1, b: "x y"} gives a=1&b=x+y, in
	 * key-set order.
	 */
	public static String encodeUrl(Bundle params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value != null) {
					sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
							.append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this path is not expected to
			// run.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * Splits on '&', then splits each pair on its first '=' only, so values may contain '='. A key
	 * with no '=' maps to an empty string, empty keys are dropped, and a repeated key keeps its
	 * last value. For example a=1&b&=z gives a=1 and b="". A null query gives an empty Bundle.
	 */
	public static Bundle decodeUrl(String query) {
		Bundle params = new Bundle();
		if (query != null) {
			try {
				for (String pair : query.split("&")) {
					String[] kv = pair.split("=", 2);
					if (kv[0].length() > 0) {
						params.putString(URLDecoder.decode(kv[0], "UTF-8"),
								kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
					}
				}
			} catch (java.io.UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return params;
	}

	public static String openUrl(String url, Method method, Bundle params) {
		return openUrl(url, method, params, TIMEOUT, TIMEOUT);
	}

	/** The body of the answer, or null on any failure. */
	public static String openUrl(String url, Method method, Bundle params, int connectTimeout, int readTimeout) {
		HttpURLConnection conn = null;
		try {
			// A null params Bundle sends no query.
			String query = params == null ? "" : encodeUrl(params);
			if (method == Method.get && query.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + query;
			}
			log("dorrara openUrl", method + " " + url);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			if (method == Method.post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(conn.getInputStream(), body, null, -1);
			// The whole body is read into memory and decoded as UTF-8.
			return body.toString("UTF-8");
		} catch (Exception e) {
			// Any exception lands here, including an HTTP error status that makes getInputStream
			// throw, so callers see failure only as null.
			log("dorrara openUrl", "failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// copies the stream into out; a download task is told the percentage done
	private static void copy(InputStream in, OutputStream out, DownloadTask task, int length) throws java.io.IOException {
		byte[] buf = new byte[8192];
		long done = 0;
		for (int n; (n = in.read(buf)) != -1; ) {
			out.write(buf, 0, n);
			done += n;
			if (task != null && length > 0) {
				// Percent is done*100/length in long arithmetic, so 4096 of 8192 bytes gives 50;
				// nothing is reported when the length is unknown or zero.
				task.progress((int) (done * 100 / length));
			}
		}
		in.close();
		out.close();
	}

	/**
	 * The payload is url-safe Base64 of the params as a JSON object of strings. The method returns
	 * Base64(HMAC-SHA256(payload, key)) + "." + payload, which decodeSignedRequest checks with the
	 * same key.
	 */
	public static String generateSignedRequest(Bundle params, String key) {
		try {
			JSONObject json = new JSONObject();
			for (String k : params.keySet()) {
				json.put(k, params.getString(k));
			}
			String payload = Base64.encodeToString(json.toString().getBytes("UTF-8"), B64);
			return Base64.encodeToString(hmac(payload, key), B64) + "." + payload;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Splits on the first '.', recomputes the HMAC of the payload part and compares it with the
	 * decoded signature through MessageDigest.isEqual. A mismatch returns only error=true and
	 * error_msg=Bad signature. JSON nulls become null strings and other values become their
	 * toString.
	 */
	public static Bundle decodeSignedRequest(String signedRequest, String key) {
		Bundle params = new Bundle();
		try {
			String[] parts = signedRequest.split("\\.", 2);
			if (!MessageDigest.isEqual(Base64.decode(parts[0], B64), hmac(parts[1], key))) {
				params.putString("error", "true");
				params.putString("error_msg", "Bad signature");
				return params;
			}
			JSONObject json = new JSONObject(new String(Base64.decode(parts[1], B64), "UTF-8"));
			for (Iterator<String> it = json.keys(); it.hasNext(); ) {
				String k = it.next();
				params.putString(k, json.isNull(k) ? null : json.get(k).toString());
			}
		} catch (Exception e) {
			// Malformed input, such as no '.', bad Base64 or bad JSON, ends here; the Bundle is
			// cleared first so keys copied before the failure don't appear in the error result.
			params.clear();
			params.putString("error", "true");
			params.putString("error_msg", "Bad signed request");
		}
		return params;
	}

	private static byte[] hmac(String payload, String key) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
		return mac.doFinal(payload.getBytes("UTF-8"));
	}

	public static void clearCookies(Context context) {
		// Removes all WebView cookies; the null callback means the caller is not told when removal
		// finishes.
		CookieManager.getInstance().removeAllCookies(null);
	}

	public static boolean isOnline(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as offline, and so does a network that exists but isn't
		// connected.
		return info != null && info.isConnected();
	}

	public static void downloadHelper(Activity activity, String downloadUrl, String filePath, DownloadListener listener) {
		// Uses the thread-pool executor so the download runs alongside other AsyncTasks instead of
		// queuing behind them on the serial default executor.
		new DownloadTask(activity, downloadUrl, new File(filePath), listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Shows a non-cancelable progress dialog while it downloads the url into the file, publishing
	 * the percentage as it goes, and deletes the partial file on any failure. After dismissing the
	 * dialog, it calls the listener's onComplete or onFailed on the main thread.
	 */
	private static class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
		private final String mUrl;
		private final File mFile;
		private final DownloadListener mListener;
		private final Dialog mDialog;
		private final ProgressBar mProgress;
		private final TextView mInfo;

		DownloadTask(Activity activity, String url, File file, DownloadListener listener) {
			mUrl = url;
			mFile = file;
			mListener = listener;
			mDialog = new Dialog(activity);
			// The layout must contain views with ids progress and progressinfo, which
			// onProgressUpdate writes to.
			mDialog.setContentView(R.layout.progressbar);
			mDialog.setCancelable(false);
			mProgress = (ProgressBar) mDialog.findViewById(R.id.progress);
			mInfo = (TextView) mDialog.findViewById(R.id.progressinfo);
		}

		@Override
		protected void onPreExecute() {
			mDialog.show();
		}

		/**
		 * Called by copy on the background thread; publishProgress hands the value to
		 * onProgressUpdate on the main thread.
		 */
		void progress(int percent) {
			publishProgress(percent);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(mUrl).openConnection();
				conn.setConnectTimeout(TIMEOUT);
				conn.setReadTimeout(TIMEOUT);
				// getContentLength is -1 when the server sends no length, in which case copy
				// reports no progress.
				copy(conn.getInputStream(), new FileOutputStream(mFile), this, conn.getContentLength());
				return true;
			} catch (Exception e) {
				log("dorrara download", "failed: " + e);
				mFile.delete();
				return false;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgress.setProgress(values[0]);
			mInfo.setText(values[0] + "%");
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			mDialog.dismiss();
			if (ok) {
				mListener.onComplete(mFile);
			} else {
				mListener.onFailed();
			}
		}
	}
}
