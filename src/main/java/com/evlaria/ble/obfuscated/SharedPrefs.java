/*
 * Opens app-private SharedPreferences by name through AppContextHolder's context, returning null
 * when no context is available.
 */
package com.evlaria.ble.obfuscated;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

    public static SharedPreferences getSharedPrefs(final String prefName) {
        Context context = AppContextHolder.getApplicationContext();
        if (null == context) {
            return null;
        } else {
            return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        }
    }
}
