package jp.quatenex.android.commons.util;

import android.content.Context;

import jp.quatenex.android.commons.Constants;
import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.Phase;

/**
 * <pre>
 * Crash reporter. {@link #setup(Context, String, Phase)} installs a default uncaught-exception
 * handler that logs the exception (tag {@link Constants#COMMONS_CORE_TAG}, error level) with the
 * project id, phase and package, then hands it on to the handler that was installed before, so
 * the platform still ends the process as usual.
 * </pre>
 */
@ThreadSafe
public final class ErrorReporter {

	private static final LogObject log = Constants.COMMONS_CORE_LOG_OBJECT;

	private ErrorReporter() {
	}

	/**
	 * Call once, from Application.onCreate. Each call wraps the handler installed at that moment.
	 */
	public static void setup(Context context, final String projectId, final Phase phase) {
		final String packageName = context.getPackageName();
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					log.error("uncaught exception in thread \"" + thread.getName() + "\" ( projectId = "
							+ projectId + " ), ( phase = " + phase + " ), ( package = " + packageName + " )", ex);
				} finally {
					if (previous != null) {
						previous.uncaughtException(thread, ex);
					}
				}
			}
		});
	}
}
