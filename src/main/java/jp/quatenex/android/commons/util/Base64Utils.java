package jp.quatenex.android.commons.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import jp.quatenex.android.commons.Constants;
import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * Base64 utility class
 */
@ThreadSafe
public final class Base64Utils {

	private Base64Utils() {
	}

	/**
	 * Base64 of the string's UTF-8 bytes, on one line with no line break (the result goes into
	 * request bodies and headers as it is).
	 */
	public static String encode(String str) {
		try {
			return Base64.encodeToString(str.getBytes(Constants.UTF_8), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported.
			throw new IllegalStateException(e);
		}
	}
}
