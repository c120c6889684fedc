// Stand-in for de.jodamob.android.logging.Log (library not served here): the static front of the
// logger chain set by initLogger.
package de.jodamob.android.logging;

public class Log {

    private static Logging logger;

    public static void initLogger(Logging logging) {
        logger = logging;
    }

    public static void v(String tag, String msg) {
        logger.log(android.util.Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        logger.log(android.util.Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        logger.log(android.util.Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        logger.log(android.util.Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        logger.log(android.util.Log.ERROR, tag, msg, throwable);
    }

    public static void e(Throwable throwable) {
        logger.log(android.util.Log.ERROR, throwable.getClass().getSimpleName(), String.valueOf(throwable.getMessage()), throwable);
    }
}
