/*
 * Routes application log calls to a file and logcat backend and sends warnings and errors to
 * Bugsnag. initInstance must run first: it sets up the Log backend and Bugsnag and creates the
 * single instance, and every static logging call then goes through that instance. LogData lets
 * callers attach identifying values to Bugsnag reports.
 */
package com.velraria.bepatient.logger;

import android.content.Context;

import com.bugsnag.android.Bugsnag;

import de.jodamob.android.logging.AsyncLogger;
import de.jodamob.android.logging.FileLogger;
import de.jodamob.android.logging.Log;
import de.jodamob.android.logging.LogCatLogger;

import java.io.File;

/**
 * This is a simple file/logcat and Bugsnag logger
 */

public class BPLogger
{
    public enum Priority
    {
        verbose, debug, info, warn, error
    }
    
    /**
     * Each constant names a Bugsnag metadata tab (category) and a key inside it (code). user and
     * instance_id share the key "ID" but sit in different tabs.
     */
    public enum LogData
    {
        user("User", "ID"),
        instance_id("Instance", "ID"),
        instance_url("Instance", "URL");
        private final String category;
        private final String code;
        
        LogData(String category, String code)
        {
            this.category = category;
            this.code = code;
        }
        
        public String getCode()
        {
            return code;
        }
        
        public String getCategory()
        {
            return category;
        }
    }
    
    
    private static BPLogger instance;
    private static Context _context;
    
    /**
     * Only the first call has any effect; later calls, even with a different environment or
     * version, are ignored. The Log backend is built by nesting AsyncLogger, FileLogger and
     * LogCatLogger.
     */
    public static void initInstance(Context context, String environment, String appVersion)
    {
        if (instance == null)
        {
            _context = context;
            Log.initLogger(new AsyncLogger(new FileLogger(_context, new LogCatLogger())));
            Bugsnag.init(_context);
            Bugsnag.setContext(environment);
            Bugsnag.setAppVersion(appVersion);
            instance = new BPLogger();
            // This line already relies on the instance and context set just above it.
            BPLogger.i(BPLogger.class.getSimpleName(), "Log file: " + getLogFile().getAbsolutePath());
        }
    }
    
    public static void testException()
    {
        throw new RuntimeException("Fatal");
    }
    
    /**
     * Returns null until initInstance has run, so any logging call made before then throws a
     * NullPointerException.
     */
    private static BPLogger getInstance()
    {
        return instance;
    }
    
    /**
     * Depends on the _context stored by initInstance.
     */
    public static File getLogFile()
    {
        return FileLogger.getLogFileContent(_context);
    }
    
    public static void setLogData(LogData data, Object value)
    {
        Bugsnag.addToTab(data.getCategory(), data.getCode(), value);
    }
    
    public static void log(Priority priority, String tag, String msg)
    {
        getInstance()._log(priority, tag, msg);
    }
    
    /**
     * Sends each priority to its matching private method, so log(Priority.warn, ...) behaves the
     * same as w(...).
     */
    private void _log(Priority priority, String tag, String msg)
    {
        switch (priority)
        {
            case verbose:
                getInstance()._v(tag, msg);
                break;
            
            case debug:
                getInstance()._d(tag, msg);
                break;
            
            case info:
                getInstance()._i(tag, msg);
                break;
            
            case warn:
                getInstance()._w(tag, msg);
                break;
            
            case error:
                getInstance()._e(tag, msg);
                break;
        }
    }
    
    public static void logException(Throwable e)
    {
        getInstance()._logException(e);
    }
    
    /**
     * Writes the throwable to the log backend and also reports it to Bugsnag.
     */
    private void _logException(Throwable e)
    {
        Log.e(e);
        Bugsnag.notify(e);
    }
    
    public static void v(final String tag, final String msg)
    {
        getInstance()._v(tag, msg);
    }
    
    private void _v(final String tag, final String msg)
    {
        Log.v(tag, msg);
    }
    
    public static void d(final String tag, final String msg)
    {
        getInstance()._d(tag, msg);
    }
    
    private void _d(final String tag, final String msg)
    {
        Log.d(tag, msg);
    }
    
    public static void i(final String tag, final String msg)
    {
        getInstance()._i(tag, msg);
    }
    
    private void _i(final String tag, final String msg)
    {
        Log.i(tag, msg);
    }
    
    public static void w(final String tag, final String msg)
    {
        getInstance()._w(tag, msg);
    }
    
    private void _w(final String tag, final String msg)
    {
        Log.w(tag, msg);
        // A warning also becomes a Bugsnag breadcrumb "tag: msg", so it appears alongside later
        // error reports; the verbose, debug and info levels reach only Log.
        Bugsnag.leaveBreadcrumb(String.format("%s: %s", tag, msg));
    }
    
    public static void e(final String tag, final String msg)
    {
        getInstance()._e(tag, msg);
    }
    
    private void _e(final String tag, final String msg)
    {
        // Wraps the message in a new exception so that Bugsnag receives a stack trace taken at
        // this call site, even when the caller has no throwable of its own.
        RuntimeException ex = new RuntimeException(tag + " - " + msg);
        Log.e(tag, msg, ex);
        Bugsnag.notify(ex);
    }
    
}
