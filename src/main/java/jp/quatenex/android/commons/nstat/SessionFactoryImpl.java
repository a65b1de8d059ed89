/*
 * Hands out one shared Session per app, replacing it with a new one when the current session's
 * checkAndUpdate reports it is no longer valid. getSession is synchronized, so concurrent callers
 * get the same instance. A replacement gets a fresh sessionId while keeping the factory's appId
 * and nstat version.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;

import jp.quatenex.android.commons.annotation.ThreadSafe;

@ThreadSafe
public class SessionFactoryImpl implements SessionFactory {

	public static final int DEFAULT_NSTAT_VER = 1;
	/**
	 * 30 minutes
	 */
	public static final long TIMEOUT = 30 * 60 * 1000;

	protected final Context context;
	protected final String appId;
	protected final int nStatVer;

	protected volatile TimeoutSession session;

	public SessionFactoryImpl(Context context, String appId) {
		this(context, appId, DEFAULT_NSTAT_VER);
	}

	public SessionFactoryImpl(Context context, String appId, int nstatVersion) {
		// Holds the application context, not the caller's context.
		this.context = context.getApplicationContext();
		this.appId = appId;
		this.nStatVer = nstatVersion;
	}

	public synchronized Session getSession() {
		if (session == null || !session.checkAndUpdate()) {
			session = new TimeoutSessionImpl();
		}
		return session;
	}

	private class TimeoutSessionImpl extends TimeoutSession {

		protected TimeoutSessionImpl() {
			super(SessionFactoryImpl.this.context);
		}

		/**
		 * Supplies the 30-minute TIMEOUT to the TimeoutSession base.
		 */
		protected long timeout() {
			return TIMEOUT;
		}

		@Override
		protected String appId(Context context) {
			return SessionFactoryImpl.this.appId;
		}

		@Override
		protected int nstatVersion(Context context) {
			return SessionFactoryImpl.this.nStatVer;
		}

	}

}
