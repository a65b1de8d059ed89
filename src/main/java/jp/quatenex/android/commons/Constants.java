package jp.quatenex.android.commons;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * common constants
 */
public final class Constants {
	
	/** log tag */
	public static final String COMMONS_CORE_TAG = "c-core";
	/** android */
	public static final String ANDROID = "Android";
	/** null */
	public static final String NULL_STR = null;
	
	// charset
	/** ISO-8859-1 문자셋 이름 */
	public static final String ISO_8859_1 = "ISO-8859-1";
	/** UTF-8 문자셋 이름*/
	public static final String UTF_8 = "UTF-8";
	/** UTF-8 문자셋 이름. @see #UTF_8 */
	@Deprecated
	public static final String CHARSET_UTF8 = "UTF-8";

	/**
	 * log object
	 */
	public static final LogObject COMMONS_CORE_LOG_OBJECT = new LogObject(Constants.COMMONS_CORE_TAG);
	
	/**
	 * Holds only constants and is never instantiated. COMMONS_CORE_LOG_OBJECT is the shared logger
	 * with the tag "c-core".
	 */
	private Constants() {
	}
}
