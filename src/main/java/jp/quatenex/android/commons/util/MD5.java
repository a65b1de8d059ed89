package jp.quatenex.android.commons.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.quatenex.android.commons.Constants;
import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * MD5 utility class
 */
@ThreadSafe
public final class MD5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private MD5() {
	}

	/**
	 * MD5 of the string's UTF-8 bytes as 32 lower-case hex digits.
	 */
	public static String getMD5(String str) {
		final byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5").digest(str.getBytes(Constants.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// Every Java and Android runtime provides MD5 and UTF-8.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		final StringBuilder sb = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}
}
