/*
 * Wraps android.util.Log under a fixed tag, with one pair of methods per level. Each
 * single-argument form takes any Object: null is logged as the text "null", a Throwable is logged
 * with its message and stack trace, and anything else through toString(); the two-argument forms
 * attach an explicit Throwable. debug and verbose are gated only by AppConfig.isDebug(), while
 * error, fatal, info and warn are gated by Log.isLoggable for the tag.
 */
package jp.quatenex.android.commons.lang;

import android.util.Log;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * log utility class
 */
@ThreadSafe
public class LogObject {
	
	/**
	 * Text written in place of a null message.
	 */
	protected static final String NULL = "null";
	
	public static final String DEFAULT_LOG_TAG = "n";
	/**
	 * Shared instance using the tag "n".
	 */
	public static final LogObject DEFAULT_LOG_OBJECT = new LogObject(DEFAULT_LOG_TAG);
	
	/**
	 * The only field, final and set once in the constructor.
	 */
	protected final String tag;

	public LogObject(String tag) {
		this.tag = tag;
	}

	public void debug(Object message) {
		// Ignores Log.isLoggable, so debug output appears whenever AppConfig reports debug,
		// whatever level is configured for the tag.
		if (AppConfig.isDebug()) {
			if (message == null) {
				Log.d(tag, NULL);
			} else if (message instanceof Throwable) {
				Throwable t = (Throwable) message;
				Log.d(tag, t.getMessage(), t);
			} else {
				Log.d(tag, message.toString());
			}
		}
	}

	public void debug(Object message, Throwable t) {
		if (AppConfig.isDebug()) {
			Log.d(tag, message == null ? NULL : message.toString(), t);
		}
	}

	/** log error */
	public void error(Object message) {
		// Logged only when the tag's configured level allows ERROR.
		if (Log.isLoggable(tag, Log.ERROR)) {
			if (message == null) {
				Log.e(tag, NULL);
			} else if (message instanceof Throwable) {
				Throwable t = (Throwable) message;
				Log.e(tag, t.getMessage(), t);
			} else {
				Log.e(tag, message.toString());
			}
		}
	}

	/** log error */
	public void error(Object message, Throwable t) {
		if (Log.isLoggable(tag, Log.ERROR)) {
			Log.e(tag, message == null ? NULL : message.toString(), t);
		}
	}

	/** log fatal */
	public void fatal(Object message) {
		// fatal has no level of its own; it writes through Log.e exactly as error does.
		if (Log.isLoggable(tag, Log.ERROR)) {
			if (message == null) {
				Log.e(tag, NULL);
			} else if (message instanceof Throwable) {
				Throwable t = (Throwable) message;
				Log.e(tag, t.getMessage(), t);
			} else {
				Log.e(tag, message.toString());
			}
		}
	}

	/** log fatal */
	public void fatal(Object message, Throwable t) {
		if (Log.isLoggable(tag, Log.ERROR)) {
			Log.e(tag, message == null ? NULL : message.toString(), t);
		}
	}

	/** log info */
	public void info(Object message) {
		if (Log.isLoggable(tag, Log.INFO)) {
			if (message == null) {
				Log.i(tag, NULL);
			} else if (message instanceof Throwable) {
				Throwable t = (Throwable) message;
				Log.i(tag, t.getMessage(), t);
			} else {
				Log.i(tag, message.toString());
			}
		}
	}

	/** log info */
	public void info(Object message, Throwable t) {
		if (Log.isLoggable(tag, Log.INFO)) {
			Log.i(tag, message == null ? NULL : message.toString(), t);
		}
	}

	/** log verbose */
	public void verbose(Object message) {
		// Like debug, gated only by AppConfig.isDebug() and not by the tag's level.
		if (AppConfig.isDebug()) {
			if (message == null) {
				Log.v(tag, NULL);
			} else if (message instanceof Throwable) {
				Throwable t = (Throwable) message;
				Log.v(tag, t.getMessage(), t);
			} else {
				Log.v(tag, message.toString());
			}
		}
	}

	/** log verbose */
	public void verbose(Object message, Throwable t) {
		if (AppConfig.isDebug()) {
			Log.v(tag, message == null ? NULL : message.toString(), t);
		}
	}

	/** log warn */
	public void warn(Object message) {
		// Logged only when the tag's configured level allows WARN.
		if (Log.isLoggable(tag, Log.WARN)) {
			if (message == null) {
				Log.w(tag, NULL);
			} else if (message instanceof Throwable) {
				Throwable t = (Throwable) message;
				Log.w(tag, t.getMessage(), t);
			} else {
				Log.w(tag, message.toString());
			}
		}
	}

	/** log warn */
	public void warn(Object message, Throwable t) {
		if (Log.isLoggable(tag, Log.WARN)) {
			Log.w(tag, message == null ? NULL : message.toString(), t);
		}
	}
}
