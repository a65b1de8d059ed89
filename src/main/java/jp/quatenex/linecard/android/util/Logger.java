package jp.quatenex.linecard.android.util;

import android.util.Log;

/**
 * Static logging front end. Each message carries TAG and is prefixed with the calling class and
 * line.
 */
public class Logger {
    /** The Constant LOG_FORMAT. */
    private static final String LOG_FORMAT = "%s#%s: %s";

    /** The Constant NULL_STR. */
    private static final String NULL_STR = "null";

    /** The TAG. */
    public static final String TAG = "CARD-APP-LOG";

    /** application logger worker */
    private static final LogWorker LOGGER = new LogWorker();

    /**
     * LogWorker is a wrapper of android Log class. API of LogWorker is a part
     * of android Log class.
     */
    private static class LogWorker {

        /**
         * Gets the invocation source.
         * 
         * @return the invocation source
         */
        private StackTraceElement getInvocationSource() {
            // Index 5 assumes a fixed call chain: caller, then a Logger static method, then a
            // LogWorker method, then this method. Adding or removing a wrapper layer shifts the
            // reported source.
            return Thread.currentThread().getStackTrace()[5];
        }

        /**
         * Api used by {@link Logger#d(Object)}. for Debug level.
         * 
         * @param message
         *            the message
         */
        public void debug(String message) {
            // The stack walk runs only when this level is enabled for TAG, so disabled levels cost
            // almost nothing.
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                StackTraceElement source = getInvocationSource();
                // The output looks like "com.example.Foo#42: message".
                Log.d(TAG, String.format(LOG_FORMAT, source.getClassName(), source.getLineNumber(), message));
            }
        }

        /**
         * Api used by {@link Logger#e(Object)}. for Error level.
         * 
         * @param message
         *            the message
         */
        public void error(String message) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                StackTraceElement source = getInvocationSource();
                Log.e(TAG, String.format(LOG_FORMAT, source.getClassName(), source.getLineNumber(), message));
            }
        }

        /**
         * Api used by {@link Logger#i(Object)} . for Info level.
         * 
         * @param message
         *            the message
         */
        public void info(String message) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                StackTraceElement source = getInvocationSource();
                Log.i(TAG, String.format(LOG_FORMAT, source.getClassName(), source.getLineNumber(), message));
            }
        }

        /**
         * Api used by {@link Logger#v(Object)}. for Verbose level.
         * 
         * @param message
         *            the message
         */
        public void verbose(String message) {
            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                StackTraceElement source = getInvocationSource();
                Log.v(TAG, String.format(LOG_FORMAT, source.getClassName(), source.getLineNumber(), message));
            }
        }

        /**
         * Api used by {@link Logger#w(Object)}. for Warning level.
         * 
         * @param message
         *            the message
         */
        public void warn(String message) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                StackTraceElement source = getInvocationSource();
                Log.w(TAG, String.format(LOG_FORMAT, source.getClassName(), source.getLineNumber(), message));
            }
        }

        /**
         * Api used by {@link Logger#wtf(Object)}. for What a Terrible Failure
         * level.
         * 
         * @param message
         *            the message
         */
        public void wtf(String message) {
            // This level is never filtered by isLoggable and adds no caller prefix.
            Log.wtf(TAG, message);
        }
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     * 
     * @param message
     *            the message
     * @see android.util.Log#d(String, String)
     */
    public static void d(Object message) {
        // A null message is logged as the text "null" instead of throwing.
        if (null != message) {
            LOGGER.debug(message.toString());
        } else {
            LOGGER.debug(NULL_STR);
        }
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message.
     * 
     * @param message
     *            the message
     * @see android.util.Log#e(String, String)
     */
    public static void e(Object message) {
        if (null != message) {
            LOGGER.error(message.toString());
        } else {
            LOGGER.error(NULL_STR);
        }
    }

    /**
     * Send a {@link android.util.Log#INFO} log message.
     * 
     * @param message
     *            the message
     * @see android.util.Log#i(String, String)
     */
    public static void i(Object message) {
        if (null != message) {
            LOGGER.info(message.toString());
        } else {
            LOGGER.info(NULL_STR);
        }
    }

    /**
     * Send a {@link android.util.Log#VERBOSE} log message.
     * 
     * @param message
     *            the message
     * @see android.util.Log#v(String, String)
     */
    public static void v(Object message) {
        if (null != message) {
            LOGGER.verbose(message.toString());
        } else {
            LOGGER.verbose(NULL_STR);
        }
    }

    /**
     * Send a {@link android.util.Log#WARN} log message.
     * 
     * @param message
     *            the message
     * @see android.util.Log#w(String, String)
     */
    public static void w(Object message) {
        if (null != message) {
            LOGGER.warn(message.toString());
        } else {
            LOGGER.warn(NULL_STR);
        }
    }

    /**
     * What a Terrible Failure: Report a condition that should never happen.
     * 
     * @param message
     *            the message
     */
    public static void wtf(Object message) {
        if (null != message) {
            LOGGER.wtf(message.toString());
        } else {
            LOGGER.wtf(NULL_STR);
        }
    }
}
