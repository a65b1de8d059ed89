/*
 * Captures device, OS, locale and app identity once at construction into immutable public fields,
 * for use in headers and event payloads. Subclasses supply appId and nstatVersion; the other
 * values come from overridable defaults. The constructor calls these hooks, so an override runs
 * before the subclass's own fields are initialized and must not depend on them.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

import jp.quatenex.android.commons.Constants;
import jp.quatenex.android.commons.annotation.Immutable;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.util.Base64Utils;
import jp.quatenex.android.commons.util.MD5;

@Immutable
public abstract class Session {

	protected static final LogObject log = Constants.COMMONS_CORE_LOG_OBJECT;

	public final String osName;
	public final String deviceName;
	public final String osVer;
	public final String buildId;
	public final Locale locale;
	public final String appId;
	public final String appVer;
	public final String userId;
	public final String sessionId;
	public final int nstatVer;

	protected Session(Context context) {
		this.osName = Constants.ANDROID;
		this.deviceName = Build.MODEL;
		this.osVer = Build.VERSION.RELEASE;
		this.buildId = Build.ID;
		this.locale = context.getResources().getConfiguration().locale;
		// userId and sessionId are computed before appId, so their hooks cannot rely on appId.
		this.userId = userId(context);
		this.sessionId = sessionId(context);
		this.appId = appId(context);
		this.appVer = appVersion(context);
		this.nstatVer = nstatVersion(context);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		sb.append(Session.class.getSimpleName()).append('{')
				.append("deviceName").append('=').append(deviceName)
				.append(',').append("osName").append('=').append(osName)
				.append(',').append("osVer").append('=').append(osVer)
				.append(',').append("buildId").append('=').append(buildId)
				.append(',').append("locale").append('=').append(locale)
				.append(',').append("userId").append('=').append(userId)
				.append(',').append("sessionId").append('=').append(sessionId)
				.append(',').append("appId").append('=').append(appId)
				.append(',').append("appVer").append('=').append(appVer)
				.append(',').append("nstatVer").append('=').append(nstatVer)
				.append('}');
		return sb.toString();
	}

	protected String appVersion(Context context) {
		String appVer;
		try {
			// A missing package or other failure falls back to version "1.0" rather than failing
			// construction.
			appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			log.warn(e);
			appVer = "1.0";
		}
		return appVer;
	}

	protected String userId(Context context) {
		// Hashes the process-wide UUID, so every session in the same process shares one userId.
		return MD5.getMD5(UUIDFactory.getUUIDStr());
	}

	protected String sessionId(Context context) {
		// Each new session gets an id derived from the construction time in milliseconds, encoded
		// from its decimal string.
		return Base64Utils.encode(String.valueOf(System.currentTimeMillis()));
	}

	protected abstract int nstatVersion(Context context);

	/**
	 * A string to identify the application.
	 */
	protected abstract String appId(Context context);
}
