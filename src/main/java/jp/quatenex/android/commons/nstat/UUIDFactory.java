/*
 * Lazily creates one random UUID string per process, using double-checked locking on a volatile
 * field, so it is generated once and then read without locking.
 */
package jp.quatenex.android.commons.nstat;

import java.util.UUID;

public final class UUIDFactory {

	private UUIDFactory() { }

	private static volatile String uuidStr;

	public static String getUUIDStr() {
		if (uuidStr == null) {
			synchronized (UUIDFactory.class) {
				if (uuidStr == null) {
					uuidStr = UUID.randomUUID().toString();
				}
			}
		}
		return uuidStr;
	}

}
