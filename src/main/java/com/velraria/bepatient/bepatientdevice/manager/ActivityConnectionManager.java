package com.velraria.bepatient.bepatientdevice.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.ui.ActivityBase;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.logger.BPLogger;

/**
 * Activity needed in order to:
 * <ul>
 *     <li>Open the fragment enabling a connection (Internet, Bluetooth, GPS) or picking a device.</li>
 * </ul>
 *
 * Current activity will be opened by other activity usually:
 * <ul>
 *     <li>Could return some results back which has to be read by caller classes.</li>
 * </ul>
 *
 */
public class ActivityConnectionManager extends ActivityBase {

    private static final String TAG = ActivityConnectionManager.class.getSimpleName();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 55 is handled. It must match the value FragmentActivateGPS passes to
        // startResolutionForResult. Other request codes are only logged.
        BPLogger.v(TAG, "onActivityResult - request code " + requestCode + " / result code "
                + resultCode + " / data " + data);

        // 55 is the request code used when asking the user to enable GPS
        if (requestCode == Constants.REQUEST_GPS) {
            // Coming back from enabling GPS
            BPLogger.d(TAG, "onActivityResult - Coming back from enabling GPS");
            // Result codes other than OK and CANCELED leave the activity open with nothing
            // returned.
            switch (resultCode) {
                case Activity.RESULT_OK: {
                    returnToCallerActivity();
                    break;
                }

                case Activity.RESULT_CANCELED: {
                    denySearch(R.string.manager_no_gps_no_application);
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BPLogger.i(TAG, "onCreate - creating activity");
        // The layout must contain fragment_container before openFragment commits into it.
        setContentView(R.layout.activity_base);
        changeStatusBarColor(R.color.primary_dark);

        // The caller must put a "FragmentTag" extra. Without it the value is null, and switching
        // on a null String throws NullPointerException.
        String tag = getIntent().getStringExtra("FragmentTag");
        openFragment(tag);
    }

    /**
     * super is not called, so back neither pops the fragment back stack nor finishes here.
     * returnToUI handles it.
     */
    @Override
    public void onBackPressed() {
        returnToUI();
    }

    /**
     * Reports only whether a SIM is present, not whether mobile data is on. A SIM needing a PIN or
     * PUK, or network-locked, still counts as present.
     */
    protected boolean checkMobileData() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        switch (manager.getSimState()) {

            /* SIM card present. */
            case TelephonyManager.SIM_STATE_PIN_REQUIRED: { }
            case TelephonyManager.SIM_STATE_PUK_REQUIRED: { }
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED: { }
            case TelephonyManager.SIM_STATE_READY: {
                return true;
            }

            /* no SIM card or unknown state */
            case TelephonyManager.SIM_STATE_ABSENT: { }
            case TelephonyManager.SIM_STATE_UNKNOWN: { }
            default: {
                return false;
            }
        }
    }

    /**
     * False when there is no WifiManager or the call is refused. A true result only means the
     * request was accepted; the WiFi state change arrives later by broadcast.
     */
    protected boolean enableWifi() {
        /* try to enable wifi */
        WifiManager wifiManager = (WifiManager) getApplicationContext().
                    getSystemService(Context.WIFI_SERVICE);
        return wifiManager !=
                null &&
                wifiManager.setWifiEnabled(true);
    }

    /**
     * Replace current fragment with another one corresponding to {@code tag} passed in.
     *
     * @param tag Fragment tag; an unknown tag opens no fragment.
     *
     * @see com.velraria.bepatient.bepatientdevice.manager.FragmentActivateBluetooth
     * @see com.velraria.bepatient.bepatientdevice.manager.FragmentActivateConnection
     * @see com.velraria.bepatient.bepatientdevice.manager.FragmentActivateGPS
     */
    protected void openFragment(String tag) {
        // Stays null for an unknown tag, so no transaction is committed.
        Fragment fragment = null;
        BPLogger.i(TAG, "openFragment - Given tag is " + tag);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (tag) {
            case "ActivateBluetoothFragment": {
                fragment = new FragmentActivateBluetooth();
                break;
            }

            case "ActivateWiFiFragment": {
                fragment=  new FragmentActivateConnection();
                break;
            }

            case "ActivateGPSFragment": {
                fragment= new FragmentActivateGPS();
                break;
            }

            case "PickBloodPressureFragment": {
                fragment = new FragmentBPPicker();
                break;
            }

            default: {
                break;
            }
        }

        if (fragment != null) {
            // The tag is reused as the fragment's tag, so it is one of the four cases above.
            transaction.replace(R.id.fragment_container, fragment, tag);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Return results back.
     */
    public void returnToCallerActivity() {
        BPLogger.v(TAG, "returnToCallerActivity - " +
                "Return a result to caller activities telling to continue / retry scan");
        // Sends the starting intent back, so the caller gets its own extras again, "FragmentTag"
        // included.
        setResult(Activity.RESULT_OK, getIntent());
        finish(); // call to onDestroy...
    }
}
