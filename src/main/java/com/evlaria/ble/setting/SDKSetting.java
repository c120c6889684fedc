package com.evlaria.ble.setting;

import android.content.Context;
import android.text.TextUtils;

import com.evlaria.ble.obfuscated.AppContextHolder;
import com.evlaria.ble.obfuscated.UserIdentity;

/**
 * Library setup: the application context and the user the trackers are synced for.
 */
public class SDKSetting {
    private static UserIdentity userIdentity;

    /**
     * @throws IllegalArgumentException when the context or the user id is missing
     */
    public static void setUp(Context context, String userId) {
        if (context == null || TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("A context and a user id are required");
        }
        AppContextHolder.setApplicationContext(context.getApplicationContext());
        userIdentity = new UserIdentity(userId);
    }

    /**
     * @throws IllegalStateException when setUp has not run
     */
    public static void validateSettings() {
        if (AppContextHolder.getApplicationContext() == null || userIdentity == null) {
            throw new IllegalStateException("SDKSetting.setUp has not been called");
        }
    }

    public static UserIdentity getUserIdentity() {
        return userIdentity;
    }
}
