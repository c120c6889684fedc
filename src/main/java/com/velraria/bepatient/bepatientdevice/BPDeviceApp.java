package com.velraria.bepatient.bepatientdevice;

import android.app.Application;
import android.content.pm.PackageManager;

import com.evlaria.ble.obfuscated.AppContextHolder;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.logger.BPLogger;

/**
 * Application: starts the logger, gives the BLE SDK the application context, and keeps whether a
 * device screen is in the foreground, checked before acting on device callbacks.
 */
public class BPDeviceApp extends Application {

    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContextHolder.setApplicationContext(getApplicationContext());

        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package is always installed.
        }
        BPLogger.initInstance(this, Constants.DEBUG ? "debug" : "production", versionName);
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
