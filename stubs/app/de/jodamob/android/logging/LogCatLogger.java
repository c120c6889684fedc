// Stand-in for de.jodamob.android.logging.LogCatLogger (library not served here): writes each
// entry to logcat.
package de.jodamob.android.logging;

public class LogCatLogger implements Logging {

    @Override
    public void log(int priority, String tag, String msg, Throwable throwable) {
        if (throwable != null) {
            msg = msg + '\n' + android.util.Log.getStackTraceString(throwable);
        }
        android.util.Log.println(priority, tag, msg);
    }
}
