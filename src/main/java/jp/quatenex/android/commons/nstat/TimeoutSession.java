package jp.quatenex.android.commons.nstat;

import android.content.Context;

import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * A session that expires when it goes unused for longer than {@link #timeout()}.
 */
@ThreadSafe
public abstract class TimeoutSession extends Session {

	/**
	 * Time of the last successful {@link #checkAndUpdate()}, or of construction.
	 */
	private long lastAccessTime;

	protected TimeoutSession(Context context) {
		super(context);
		lastAccessTime = System.currentTimeMillis();
	}

	/**
	 * Idle limit in ms.
	 */
	protected abstract long timeout();

	/**
	 * Returns true and renews the access time when the session was last used within timeout().
	 * Once expired it stays expired and returns false.
	 */
	public synchronized boolean checkAndUpdate() {
		final long now = System.currentTimeMillis();
		if (now - lastAccessTime < timeout()) {
			lastAccessTime = now;
			return true;
		}
		return false;
	}
}
