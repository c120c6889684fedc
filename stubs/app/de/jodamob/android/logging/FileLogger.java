// Stand-in for de.jodamob.android.logging.FileLogger (library not served here): appends each entry
// to a log file in the app's files directory, then passes it on to the next logger.
package de.jodamob.android.logging;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger implements Logging {

    private static final String FILE_NAME = "log.txt";
    private static final String PRIORITIES = "??VDIWEA";

    private final File file;
    private final Logging next;

    public FileLogger(Context context, Logging next) {
        this.file = getLogFileContent(context);
        this.next = next;
    }

    public static File getLogFileContent(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable throwable) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, true))) {
            writer.println(time + " " + PRIORITIES.charAt(priority) + "/" + tag + ": " + msg);
            if (throwable != null) {
                throwable.printStackTrace(writer);
            }
        } catch (IOException e) {
            android.util.Log.w("FileLogger", "Cannot write " + file + ": " + e);
        }
        next.log(priority, tag, msg, throwable);
    }
}
