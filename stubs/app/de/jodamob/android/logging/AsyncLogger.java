// Stand-in for de.jodamob.android.logging.AsyncLogger (library not served here): hands each entry
// to the wrapped logger on one background thread, in order.
package de.jodamob.android.logging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncLogger implements Logging {

    private final Logging next;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AsyncLogger");
        thread.setDaemon(true);
        return thread;
    });

    public AsyncLogger(Logging next) {
        this.next = next;
    }

    @Override
    public void log(final int priority, final String tag, final String msg, final Throwable throwable) {
        executor.execute(() -> next.log(priority, tag, msg, throwable));
    }
}
