/*
 * Stand-in for the notice library (jp.quatenex.common.android.popupnotice), written from the app's
 * calls: not the real one.
 */
package jp.quatenex.common.android.popupnotice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows each notice of the notice server once.
 * <p>
 * The notice list is asked for with
 * {@code GET <url>?app=<appName>&lang=<language>} (the language as {@link java.util.Locale#getLanguage()}
 * gives it, e.g. "en"); a 200 reply carries UTF-8 JSON:
 * <pre>
 * {"notices":[{"id":"2013-01","title":"Maintenance","body":"The service stops at ..."}, ...]}
 * </pre>
 * The first notice whose id has not been shown on this device is shown by starting the configured
 * {@link PopupNoticeShowingActivity}; its id is then remembered in the shared preferences
 * "popupNotice", so it is not shown again. Any other reply, or no reply, shows nothing.
 */
public class PopupNoticeManager {

	private static final String LOG_TAG = "PopupNotice";
	private static final String PREFERENCES_NAME = "popupNotice";
	private static final int TIMEOUT_MILLIS = 10 * 1000;

	/**
	 * Fetches the notice list off the UI thread and shows a notice not shown before, if any.
	 */
	public static void checkNotice(final Activity activity, final PopupNoticeConfig config) {
		new AsyncTask<Void, Void, JSONArray>() {

			@Override
			protected JSONArray doInBackground(Void... params) {
				try {
					return fetchNotices(config);
				} catch (IOException e) {
					Log.w(LOG_TAG, "Notice list not fetched from " + config.url, e);
				} catch (JSONException e) {
					Log.w(LOG_TAG, "Notice list not readable from " + config.url, e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(JSONArray notices) {
				if (notices != null && !activity.isFinishing()) {
					showFirstUnseen(activity, config, notices);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static JSONArray fetchNotices(PopupNoticeConfig config) throws IOException, JSONException {
		String query = "app=" + URLEncoder.encode(config.appName, "UTF-8")
				+ "&lang=" + URLEncoder.encode(config.locale.getLanguage(), "UTF-8");
		URL url = new URL(config.url + (config.url.indexOf('?') < 0 ? "?" : "&") + query);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) >= 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8")).getJSONArray("notices");
		} finally {
			connection.disconnect();
		}
	}

	private static void showFirstUnseen(Activity activity, PopupNoticeConfig config, JSONArray notices) {
		SharedPreferences shown = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		for (int i = 0; i < notices.length(); i++) {
			JSONObject notice = notices.optJSONObject(i);
			if (notice == null) {
				continue;
			}
			String key = config.appName + "." + notice.optString("id");
			if (!shown.getBoolean(key, false)) {
				shown.edit().putBoolean(key, true).commit();

				Intent intent = new Intent(activity, config.showingActivity);
				intent.putExtra(PopupNoticeShowingActivity.EXTRA_TITLE, notice.optString("title"));
				intent.putExtra(PopupNoticeShowingActivity.EXTRA_BODY, notice.optString("body"));
				activity.startActivity(intent);
				return;
			}
		}
	}
}
