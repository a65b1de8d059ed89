/*
 * Stand-in for the notice library (jp.quatenex.common.android.popupnotice), written from the app's
 * calls: not the real one.
 */
package jp.quatenex.common.android.popupnotice;

import java.util.Locale;

/**
 * What {@link PopupNoticeManager#checkNotice} needs: the app's name on the notice server, the
 * notice list URL, the locale whose language the notices are asked in, and the activity that shows
 * a notice.
 */
public class PopupNoticeConfig {

	final String appName;
	final String url;
	final Locale locale;
	final Class<? extends PopupNoticeShowingActivity> showingActivity;

	public PopupNoticeConfig(String appName, String url, Locale locale,
			Class<? extends PopupNoticeShowingActivity> showingActivity) {
		this.appName = appName;
		this.url = url;
		this.locale = locale;
		this.showingActivity = showingActivity;
	}
}
