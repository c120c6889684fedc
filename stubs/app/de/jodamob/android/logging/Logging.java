// Stand-in for the logger interface of the de.jodamob.android.logging library (not served here).
package de.jodamob.android.logging;

/**
 * One link of a logger chain: receives every entry with its android.util.Log priority.
 */
public interface Logging {
    void log(int priority, String tag, String msg, Throwable throwable);
}
