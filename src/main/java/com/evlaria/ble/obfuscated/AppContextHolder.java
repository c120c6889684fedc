package com.evlaria.ble.obfuscated;

import android.content.Context;

/**
 * Holds the application context for the SDK classes that have none of their own. The application
 * sets it at start.
 */
public class AppContextHolder {

    private static Context sApplicationContext;

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static void setApplicationContext(Context context) {
        sApplicationContext = context;
    }
}
