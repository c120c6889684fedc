/*
 * Resolves app-private storage through the application context from AppContextHolder and hands
 * text I/O to FileUtils. Every method returns null or false when AppContextHolder has no context
 * to give.
 */
package com.evlaria.ble.obfuscated;

import android.content.Context;

import java.io.File;

public class AppFiles {

    public static File[] listFilesInDir(final String dir) {
        Context context = AppContextHolder.getApplicationContext();
        if (null == context) {
            return null;
        } else {
            // getDir creates the private directory if it does not exist yet, so a new name lists
            // as empty rather than failing.
            return context.getDir(dir, Context.MODE_PRIVATE).listFiles();
        }
    }

    public static boolean writeCacheFile(String content, final String fileName) {
        Context context = AppContextHolder.getApplicationContext();
        if (null == context) {
            return false;
        } else {
            File cacheDir = context.getCacheDir();
            // Writing reuses the same name in the cache directory, so an earlier file with that
            // name is overwritten.
            return FileUtils.writeFile(content, new File (cacheDir, fileName));
        }
    }

    public static String readCacheFile(final String fileName) {
        Context context = AppContextHolder.getApplicationContext();
        if (null == context) {
            return null;
        } else {
            File cacheDir = context.getCacheDir();
            return FileUtils.readFile(new File(cacheDir, fileName));
        }
    }
}
