/*
 * Hosts the device list fragment and starts a search for the device the user picks. onCreate adds
 * FragmentDeviceList once per fresh start and then runs checkPermissions. launchSearch stores the
 * chosen device, returns early when checkAllConnections fails, and otherwise logs two analytics
 * events and starts ActivitySearchDevice. A REQUEST_CONNECTION result with RESULT_OK calls
 * launchSearch again with the stored device.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ActivityDeviceList extends ActivityBase {

    private static final String TAG = "ActivityDeviceList";
    /**
     * Set only by launchSearch, so it is null until a device has been picked.
     */
    private Utils.Devices mCurrentDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BPLogger.i(TAG, "onCreate - creating activity");
        setContentView(R.layout.activity_device_list);

        changeStatusBarColor(R.color.primary_dark);

        // On recreation the saved state is present, setDeviceList returns true, and
        // checkPermissions is skipped for that start.
        if (setDeviceList(savedInstanceState)) return;
        checkPermissions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BPLogger.v(TAG, "onActivityResult - request code " + requestCode + " / result code " + resultCode + " / data " + data);

        if (requestCode == Constants.REQUEST_CONNECTION) {
            BPLogger.d(TAG, "onActivityResult - Coming back from ActivityConnectionManager, continue with scan");

            switch (resultCode) {
                case Activity.RESULT_OK:
                    BPLogger.d(TAG, "onActivityResult - Requested to user to enter data: CANCELED");
                    // A RESULT_OK that arrives before any device was picked is ignored, because
                    // mCurrentDevice is still null.
                    if (mCurrentDevice != null)
                        launchSearch(mCurrentDevice);
                    break;
                case Activity.RESULT_CANCELED:
                    BPLogger.d(TAG, "onActivityResult - Requested to user to enable a connection: CANCELED");
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Create a fragment to display the list of available device in the demo.
     * This is called in onCreate to make sure no double fragment are created.
     *
     * @return true if the demo is already created.
     */
    private boolean setDeviceList(Bundle savedInstanceState) {
        // If the layout has no fragment_container, nothing is added and false is returned, so
        // checkPermissions still runs.
        if (findViewById(R.id.fragment_container) != null) {
            // When a saved state exists, no new fragment is added here, which avoids adding a
            // second fragment next to the one restored with the activity.
            if (savedInstanceState != null) {
                return true;
            }
            FragmentDeviceList deviceList = new FragmentDeviceList();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, deviceList).commit();
        }
        return false;
    }

    /**
     * Launch the search activity and start scanning for the selected device.
     *
     * @param deviceSelected Device to scan
     */
    public void launchSearch(Utils.Devices deviceSelected) {
        // The device is stored before the connection check so that a later REQUEST_CONNECTION
        // result can retry the same device.
        mCurrentDevice = deviceSelected;

        // Check that all connections are available before launching a new activity.
        if (!checkAllConnections(mCurrentDevice))
            return;

        Bundle bundle = new Bundle();
        // This is the standard SELECT_CONTENT event on mFirebaseAnalytics, with the device name as
        // item name; the custom "device_info" event below logs the same name a second time.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "pickedDevice");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mCurrentDevice.getDeviceName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("device_name", mCurrentDevice.getDeviceName());
        mFirebaseAnalytics.logEvent("device_info", analyticsBundle);

        Intent data_sent = new Intent(this, ActivitySearchDevice.class);
        // The device goes to ActivitySearchDevice as a Serializable extra under the key "device".
        data_sent.putExtra("device", deviceSelected);
        startActivity(data_sent);
    }
}
