/*
 * Shared base for iHealth device screens: it supplies a connection-state callback that subclasses
 * extend with their own data handling, plus a settings shortcut. On a disconnect the callback asks
 * the subclass to drop its controller through resetController and shows a connection error, unless
 * results are already on screen.
 */
package com.velraria.bepatient.bepatientdevice.devices.ihealth;

import android.content.Intent;
import android.view.View;

import com.velraria.bepatient.bepatientdevice.BPDeviceApp;
import com.velraria.bepatient.bepatientdevice.devices.ActivityDevice;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySettings;
import com.velraria.bepatient.logger.BPLogger;
import com.ihealth.communication.manager.iHealthDevicesCallback;

public abstract class ActivityIHealth extends ActivityDevice {
    private static final String TAG = "ActivityIHealth";

    // *****************************************************************************************************************
    // *                                        EXTENDED BY SUBCLASSES                                                 *
    // *****************************************************************************************************************

    public abstract void resetController();

    /**
     * Non-static inner class, so each instance is tied to the activity that creates it and can
     * call that activity's fragment manager and switchToErrorFragment directly.
     */
    class DevicesCallback extends iHealthDevicesCallback {     // internal class to handle device events


        @Override
        public void onDeviceConnectionStateChange(String mac, String deviceType, int status,
                int errorID) {
            BPLogger.d(TAG, "onDeviceConnectionStateChange :" + status);
            // Status codes other than 0 to 4 are ignored, and only 2 and 3 change the screen.
            switch (status) {
                case 0:   // connecting
                    BPLogger.v(TAG, "onDeviceConnectionStateChange - CONNECTING " + "mac: " + mac + " deviceType: "
                            + deviceType + " status: " + status + " errorID: " + errorID);
                    break;
                case 2:   // disconnected
                    BPLogger.v(TAG, "onDeviceConnectionStateChange - DISCONNECTED " + "mac: " + mac + " deviceType: "
                            + deviceType + " status: " + status + " errorID: " + errorID);
                    // When a fragment tagged ResultsFragment exists, the disconnect is ignored
                    // entirely, so a reading already shown stays on screen and the controller is
                    // kept.
                    if (getSupportFragmentManager().findFragmentByTag("ResultsFragment") != null) {
                        return;
                    }
                    resetController();     // for HS3 it is mHS3Control = null
                    // The controller is cleared even when the app is not visible, but the error
                    // screen appears only while an activity is visible.
                    if (BPDeviceApp.isActivityVisible()) {
                        switchToErrorFragment(ErrorType.CONNECTIONLOST);
                    }
                    break;
                case 1:   // connected
                    BPLogger.v(TAG, "onDeviceConnectionStateChange - CONNECTED " + "mac: " + mac + " deviceType: "
                            + deviceType + " status: " + status + " errorID: " + errorID);
                    break;
                case 4:   // reconnecting
                    BPLogger.v(TAG, "onDeviceConnectionStateChange - RECONNECTING " + "mac: " + mac + " deviceType: "
                            + deviceType + " status: " + status + " errorID: " + errorID);
                    break;
                case 3:   // connection fail
                    BPLogger.v(TAG, "onDeviceConnectionStateChange - CONNECTION FAIL " + "mac: " + mac + " deviceType: "
                            + deviceType + " status: " + status + " errorID: " + errorID);
                    // A failed connection shows the error without calling resetController, unlike
                    // a disconnect.
                    switchToErrorFragment(ErrorType.CONNECTIONLOST);
                    break;
            }
        }
    }


    // *****************************************************************************************************************
    // *                                             ACTIVITY BAR                                                      *
    // *****************************************************************************************************************


    public void OpenSettings(View view) {
        // Taking a View parameter gives this method the shape required for a layout onClick
        // attribute.
        Intent settings = new Intent(this, ActivitySettings.class);
        startActivity(settings);
    }


}
