package jp.quatenex.android.commons.lang;

import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * string utility class
 */
@ThreadSafe
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * true for null or "". Blank text such as " " is not empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}
}
