/*
 * Finds a Bluetooth health device of the type the caller picked, connects to it and hands off to
 * the activity for that device, using the iHealth SDK for po3, bp5, hs2, hs3, hs4s and bp550bt and
 * the Evlaria SDK for shine2. The path runs initDeviceManager (permission, connection,
 * blood-pressure model and app-version gates), then startDeviceManager (lazy SDK setup), then
 * startScan, and each found device goes into mDeviceMap through addEntryOnMap. When a scan ends,
 * inspectFoundDevices either connects to one device, shows a choice list or shows the bind error
 * fragment. For Evlaria, startSearchEvlariaDevices may first ask the platform for device and user
 * data, and broadcastReceiver re-enters it with each answer. The callbacks share mCurrentDevice,
 * the two device maps and the favorite address. startScan must clear inspectResultLock, and
 * mUserStoppedScan must be set before a scan is stopped.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.BPDeviceApp;
import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.devices.ihealth.ActivityBP5;
import com.velraria.bepatient.bepatientdevice.devices.ihealth.ActivityBP550BT;
import com.velraria.bepatient.bepatientdevice.devices.ihealth.ActivityHS;
import com.velraria.bepatient.bepatientdevice.devices.ihealth.ActivityHS3;
import com.velraria.bepatient.bepatientdevice.devices.ihealth.ActivityPO3;
import com.velraria.bepatient.bepatientdevice.devices.ihealth.FragmentKNGuide;
import com.velraria.bepatient.bepatientdevice.devices.evlaria.ActivityShine;
import com.velraria.bepatient.bepatientdevice.entities.RawBluetoothDevice;
import com.velraria.bepatient.bepatientdevice.manager.ActivityConnectionManager;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.FavoriteDeviceManager;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;
import com.ihealth.communication.manager.DiscoveryTypeEnum;
import com.ihealth.communication.manager.iHealthDevicesCallback;
import com.ihealth.communication.manager.iHealthDevicesManager;
import com.evlaria.ble.setting.SDKSetting;
import com.evlaria.ble.shine.ActionID;
import com.evlaria.ble.shine.ShineAdapter;
import com.evlaria.ble.shine.ShineDevice;
import com.evlaria.ble.shine.ShineProfile;
import com.evlaria.ble.shine.ShineProperty;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also acts as the listener for CheckAppVersion. Its answer arrives in updateResult, which
 * continues the start sequence that initDeviceManager began.
 */
public class ActivitySearchDevice extends ActivityBase implements AsyncTaskListener {

    private static final String TAG = ActivitySearchDevice.class.getSimpleName();

    /**
     * The device type every switch in this class branches on. It is set before any permission or
     * connection check, so a later resume or activity result can restart with the same type. The
     * blood-pressure picker, retryKNScan and the setter can replace it.
     */
    private Utils.Devices mCurrentDevice = null;
    /**
     * Key of the favorite device, stored as a serial number for shine2 and as a MAC address for
     * other types. isFavoriteDevice and the receiver refresh it, and initDeviceConnection
     * overwrites it with whatever device is being connected.
     */
    private String mFavoriteDeviceAddress = null;
    /**
     * Devices found in the current scan, keyed like the favorite address. A device reported twice
     * replaces its earlier entry, so it counts once in the size checks of inspectFoundDevices.
     * startScan clears it, and so does each connection attempt.
     */
    private HashMap<String, RawBluetoothDevice> mDeviceMap = new HashMap<>();
    /**
     * True when the user cancelled the scan. inspectFoundDevices then skips its decision once and
     * resets the flag.
     */
    private boolean mUserStoppedScan = false;
    /**
     * Set when the user data form returns OK. onResumeFragments consumes it once to restart the
     * scan.
     */
    private boolean mResultFromEnterUserData = false;
    /**
     * Once true, startSearchEvlariaDevices no longer asks the platform for device data. Nothing in
     * this class sets it back to false.
     */
    private boolean isFirstBindWithEvlaria=false;
    private boolean mActivityIsVisible = false;

    /**
     * Count of finished Evlaria scans, passed to the bind error screen. It goes back to 0 once a
     * Evlaria connection starts.
     */
    private int mNumberOfResearch = 0;
    /**
     * Both the iHealth scan-finish callback and the Evlaria stop runnable can call
     * inspectFoundDevices. This lock makes it act only once per scan, and startScan clears it.
     */
    boolean inspectResultLock =false;
    // Evlaria dialog
    AlertDialog.Builder builder;
    /**
     * Identify dialog shown while an Evlaria plays its animation. It is created by
     * showEvlariaAnimationDialog and closed by hideEvlariaAnimationDialog.
     */
    AlertDialog dialog;
    // display a message on Fragment
    private String mFinalMessage;

    /**
     * Timeout for the identify dialog. It is null while no timeout is pending, and checkTimerDown
     * relies on that to avoid starting a second timer.
     */
    private CountDownTimer countDownTimer;

    // --------- Base ---------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BPLogger.i(TAG, "onCreate - creating activity");
        setContentView(R.layout.activity_base);
        changeStatusBarColor(R.color.primary_dark);

        // On a recreation with saved state the fragment stack comes back from the saved state, so
        // onCreate stops here. It neither reads the intent nor starts a new search.
        if (setSearchUI(savedInstanceState)) return;

        Intent intent = getIntent();
        // The caller passes the wanted Utils.Devices value under "device". When it is absent, only
        // a warning is logged and the search fragment stays on screen without a scan.
        Utils.Devices deviceType = (Utils.Devices) intent.getSerializableExtra("device");
        System.out.println("intent data" + intent.getExtras().toString());

        if (deviceType != null) {
            BPLogger.d(TAG, "onCreate - Requested search device " + deviceType);
            initDeviceManager(deviceType);
        } else {
            BPLogger.w(TAG, "onCreate - Device not found!");
        }
    }

    @Override
    public void onBackPressed() {
        returnToUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityIsVisible = true;

        BPDeviceApp.activityResumed();
        // The dialog builder is rebuilt on each resume with this activity as its context, so
        // playanimation always finds one ready to show.
        EvlariaAnimationDialog(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityIsVisible = false;

        BPDeviceApp.activityPaused();
    }

    /**
     * Adds the search fragment only when the layout has a fragment container. Returns true only if
     * the container exists and state is being restored, which tells onCreate to stop.
     */
    private boolean setSearchUI(Bundle savedInstanceState) {
        if (findViewById(R.id.fragment_container) != null) {
            if (savedInstanceState != null) return true;
            launchFragment(new FragmentSearchDevice(), null, "SearchDeviceFragment");
        }
        return false;
    }

    /**
     * Answers to the platform lookups requested with checkDataOnline. Each answer either re-enters
     * startSearchEvlariaDevices, opens the user data form, or only logs.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            BPLogger.v(TAG, "onReceive - Intent received " + intent);
            // Each answer ends a platform lookup that startSearchEvlariaDevices started with the
            // progress bar shown, so the bar is hidden whatever the action is.
            showProgressBar(false);
            if (intent != null) {
                String action = intent.getAction();
                if (action == null) return;
                switch (action) {
                    case "get_user_settings":
                        // User settings are now available, so the Evlaria search is re-entered and
                        // moves on to its next stage.
                        startSearchEvlariaDevices();
                        break;
                    case "user_settings_not_available":
                        // User has not entered health information on the platform
                        startActivityForResult(new Intent(ActivitySearchDevice.this, ActivityForm.class), Constants.REQUEST_USER_DATA);
                        break;
                    case "get_user_settings_error":
                        // Nothing restarts here. The search stays stopped with the progress bar
                        // hidden until the user retries.
                        BPLogger.w(TAG, "onReceive - Can't get user data from platform, continuing anyway");
                        break;
                    // The three device-settings cases fall through on purpose. An error also shows
                    // a toast. Both an error and missing settings mark a first Evlaria bind, so
                    // startSearchEvlariaDevices skips the device lookup next time.
                    case "get_device_settings_error":
                        Toast.makeText(getApplicationContext(), getString(R.string.manager_error_user_data), Toast.LENGTH_LONG).show();
                        // falls through
                    case "device_settings_not_available":
                        isFirstBindWithEvlaria=true;
                        // falls through
                    case "get_device_settings":

                        // Check if user already checked
                        if (mFavoriteDeviceAddress == null) {
                            // Check favorite device, if none start searching for one
                            mFavoriteDeviceAddress = mCurrentDevice.equals(Utils.Devices.shine2) ?
                                    Constants.FAVORITE_EVLARIA_SERIAL_NUMBER :
                                    FavoriteDeviceManager.loadFavoriteDevice(ActivitySearchDevice.this, mCurrentDevice);
                        }
                        // For the two fall-through cases isFirstBindWithEvlaria is now true, so
                        // this call skips the device lookup and goes straight to the user-data
                        // check or the scan.
                        startSearchEvlariaDevices();
                        break;
                    default:
                        break;
                }
            }
        }};

    @Override
    protected void onStart() {
        super.onStart();
        BPLogger.d(TAG, "onStart");
        IntentFilter filterDataManager = new IntentFilter();
        filterDataManager.addAction("get_user_settings");
        filterDataManager.addAction("user_settings_not_available");
        filterDataManager.addAction("get_user_settings_error");
        filterDataManager.addAction("get_device_settings");
        filterDataManager.addAction("device_settings_not_available");
        filterDataManager.addAction("get_device_settings_error");
        // Registered in onStart and unregistered in onStop. Platform answers that arrive while the
        // activity is stopped are not received by it.
        registerReceiver(broadcastReceiver, filterDataManager);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BPLogger.d(TAG, "onStop");
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BPLogger.v(TAG, "onActivityResult - request code " + requestCode + " / result code " + resultCode + " / data " + data);
        switch (requestCode) {
            // Result from a device activity started by launchDeviceActivity. OK reruns the whole
            // init for the same type. A null type falls back to onBackPressed, which returns to
            // the main UI.
            case Constants.RELAUNCH_SEARCH_DEVICE:
                switch (resultCode) {
                    case RESULT_OK:
                        if (mCurrentDevice != null) {
                            BPLogger.v(TAG, "onActivityResult - Restarting search for device " + mCurrentDevice.name());
                            initDeviceManager(mCurrentDevice);
                        } else {
                            BPLogger.w(TAG, "onActivityResult - Device not found!");
                            onBackPressed();
                        }
                        break;
                    case RESULT_CANCELED:
                        BPLogger.w(TAG, "onActivityResult - No need to restart search.");
                        break;
                }
                break;
            // OK reruns initDeviceManager, which checks the connections again before scanning.
            // CANCELED only logs, so no scan starts.
            case Constants.REQUEST_CONNECTION:
                BPLogger.d(TAG, "onActivityResult - Coming back from ActivityConnectionManager, continue with scan");
                switch (resultCode) {
                    case RESULT_OK:
                        BPLogger.d(TAG, "onActivityResult - Requested to user to enter data: CANCELED");
                        if (mCurrentDevice != null) {
                            BPLogger.v(TAG, "onActivityResult - Restarting search for device " + mCurrentDevice.name());
                            initDeviceManager(mCurrentDevice);
                        } else {
                            BPLogger.w(TAG, "onActivityResult - Device not found!");
                            onBackPressed();
                        }
                        break;
                    case RESULT_CANCELED:
                        BPLogger.d(TAG, "onActivityResult - Requested to user to enable a connection: CANCELED");
                        break;
                }
                break;
            case Constants.REQUEST_PICK_BLOOD_PRESSURE:
                BPLogger.d(TAG, "onActivityResult - User picked a device");
                switch (resultCode) {
                    case RESULT_OK:
                        // The picker returns the concrete blood-pressure model, which replaces bp5
                        // so later switches use it. The version check is skipped here: the SDK is
                        // set up if no callback is registered, otherwise a scan starts at once.
                        Utils.Devices deviceName = (Utils.Devices) data.getSerializableExtra("device");
                        if (deviceName != null) {
                            mCurrentDevice = deviceName;
                            BPLogger.v(TAG, "onActivityResult - Restarting search for device " + mCurrentDevice.name());
                            if (iHealthCallbackId == -1)
                                initIHealthDeviceManager();
                            else
                                startScan(mCurrentDevice);
                        } else {
                            BPLogger.w(TAG, "onActivityResult - Device not found!");
                            onBackPressed();
                        }
                        break;
                    case RESULT_FIRST_USER:
                        // User requested to view the pairing guide
                        BPLogger.d(TAG, "onActivityResult - Requested to show guide");
                        FragmentKNGuide guideFragment = new FragmentKNGuide();
                        // The guide fragment goes on the back stack like the other fragments.
                        // State loss is allowed because this runs on return from another activity,
                        // possibly after the state has been saved.
                        if (!this.isFinishing()) {
                            getSupportFragmentManager()
                                    .beginTransaction()
                                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.enter, R.anim.exit)
                                    .replace(R.id.fragment_container, guideFragment, "GuideFragment")
                                    .addToBackStack(null)
                                    .commitAllowingStateLoss();
                        }
                        break;
                }
                break;
            case Constants.REQUEST_USER_DATA:
                BPLogger.d(TAG, "onActivityResult - Coming back from enter user data UI");
                switch (resultCode) {
                    case RESULT_OK:
                        BPLogger.d(TAG, "onActivityResult - Requested to user to enter data: OK");
                        // Only a flag is set here. The scan, which writes to the search fragment,
                        // starts once fragments are resumed in onResumeFragments.
                        mResultFromEnterUserData = true;
                        break;
                    case RESULT_CANCELED:
                        BPLogger.d(TAG, "onActivityResult - Requested to user to enter data: CANCELED");
                        break;
                }
                break;
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        BPLogger.v(TAG, "onResumeFragments");

        // A pending user-data result wins over a permission grant. The permission flag is cleared
        // before initDeviceManager so the next resume does not run init again. initDeviceManager
        // still checks the permissions itself.
        if (mResultFromEnterUserData) {
            mResultFromEnterUserData = false;
            BPLogger.d(TAG, "onResumeFragments - Restarting scan after user entered health data " + mCurrentDevice);
            startScan(mCurrentDevice);
        } else if (ALL_PERMISSION_ENABLED) {
            BPLogger.d(TAG, "onResumeFragments - All permissions where enabled, can start using " + mCurrentDevice);
            ALL_PERMISSION_ENABLED = false;
            initDeviceManager(mCurrentDevice);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            BPLogger.v(TAG, "onConfigurationChanged - Device is now in portrait");
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            BPLogger.v(TAG, "onConfigurationChanged - Device is now in landscape");
        } else {
            BPLogger.v(TAG, "onConfigurationChanged - Other: " + orientation);
        }
    }

    @Override
    protected void onDestroy() {
        // stopScan runs first so no discovery keeps running. Both iHealth registrations are then
        // released: the active one and any left by a refused login. Either id may be -1.
        super.onDestroy();
        stopScan();
        BPLogger.i(TAG, "onDestroy - Disconnecting all service");
        unRegisterClientOfIHealthDeviceManager();
        iHealthDevicesManager.getInstance().unRegisterClientCallback(mRefusedCallbackId);
    }

    // --------- API ---------

    protected void initDeviceManager(Utils.Devices deviceType) {
        // The gates run in order, and each one that fails returns and waits for a result or resume
        // to call this again. For bp5, a picker chooses the real model first. For all other types,
        // the app version is checked once per process through CheckAppVersion, whose answer
        // reaches updateResult and then startDeviceManager.
        BPLogger.d(TAG, "initDeviceManager - Device selected " + deviceType.toString());

        mCurrentDevice = deviceType;

        if (!checkPermissions()) {
            BPLogger.w(TAG, "initDeviceManager - One or more permissions are needed!");
            return;
        }
        if (!checkAllConnections(mCurrentDevice)) return;
        if (mCurrentDevice.equals(Utils.Devices.bp5)) {
            BPLogger.v(TAG, "initDeviceManager - User must select a blood pressure device");
            Intent intent = new Intent(ActivitySearchDevice.this, ActivityConnectionManager.class);
            intent.putExtra("FragmentTag", "PickBloodPressureFragment");
            startActivityForResult(intent, Constants.REQUEST_PICK_BLOOD_PRESSURE);
        } else {

            if(!Constants.AppVersionChecked) {
                // Runs asynchronously with this activity as listener, so the scan begins only when
                // updateResult is called.
                new CheckAppVersion(this).execute();
            } else{
                Log.d(TAG,"startDeviceManagerShine");
                startDeviceManager();
            }
        }
    }
    /**
     * Sets up each SDK lazily. iHealthCallbackId of -1 means no usable registration, either never
     * made or dropped after a refusal. A null mShineAdapter means the Evlaria SDK is not set up.
     * Both init paths end by calling startScan themselves, so a scan starts either way.
     */
    public void startDeviceManager(){
        BPLogger.d(TAG,"mcurrentDevice: " + mCurrentDevice + "callback: " + iHealthCallbackId);
        switch (mCurrentDevice) {
            case po3:
            case bp5:
            case hs2:
            case hs3:
            case hs4s:
            case bp550bt:
                if (iHealthCallbackId == -1)
                    initIHealthDeviceManager();
                else
                    startScan(mCurrentDevice);
                break;
            case shine2:
                if (mShineAdapter == null)
                    initEvlariaDeviceManager();
                else
                    startScan(mCurrentDevice);
                break;
        }
    }

    /**
     * Beginning the scan.
     */
    public void startScan(Utils.Devices deviceType) {
        BPLogger.d(TAG, "startScan - Device selected " + deviceType);
        // Per-scan state is reset. Clearing the lock lets inspectFoundDevices act once for this
        // scan, and clearing the message removes text left from the last connection attempt.
        mFinalMessage=null;
        inspectResultLock=false;
        // Clear the UI
        clearDeviceMap();

        BPLogger.d(TAG, "startScan - All checks are OK for " + mCurrentDevice.name() + " discovery key " + mCurrentDevice.getDiscoveryKey());
        // The switch uses mCurrentDevice, not the parameter, which is only logged. Callers
        // therefore set mCurrentDevice first.
        switch (mCurrentDevice) {
            case po3:
            case bp5:
            case hs2:
            case hs3:
            case hs4s:
            case bp550bt:
                startSearchIHealthDevices();
                break;
            case shine2:
                startSearchEvlariaDevices();
                break;
            default:
                break;
        }

        // Re-init flag
        mUserStoppedScan = false;
    }

    /**
     * Stopping the scan.
     */
    private void stopScan() {
        BPLogger.v(TAG,"stopScan - Device : "+mCurrentDevice);
        if (mCurrentDevice!=null) {
            switch (mCurrentDevice) {
                case po3:
                case bp5:
                case hs2:
                case hs3:
                case hs4s:
                case bp550bt:
                    stopSearchIHealthDevices();
                    break;
                case shine2:
                    // For Evlaria this runs the stop runnable at once, which also inspects the
                    // results.
                    stopSearchEvlariaDevices();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Init a connection to the device with special address and type
     * @param address
     * @param deviceType
     */
    private void initDeviceConnection(String address, Utils.Devices deviceType) {
        // The favorite is saved before the connection is tried, so even a failed attempt changes
        // it. For shine2, the matching ShineDevice is also stored, looked up by serial number in
        // mShineMap.
        BPLogger.d(TAG, "initDeviceConnection - Connecting to device " + deviceType + " with address " + address);
        // If an other device was desired, the address must be saved
        mFavoriteDeviceAddress = address;
        FavoriteDeviceManager.saveFavoriteDevice(this, address, mCurrentDevice);
        if(mCurrentDevice.equals(Utils.Devices.shine2)){
            FavoriteDeviceManager.saveEvlariaSubData(this,mShineMap.get(address));
        }

        switch (deviceType) {
            case po3:
            case bp5:
            case hs2:
            case hs3:
            case hs4s:
            case bp550bt:
                // Starting the connection to the device
                initIHealthDeviceConnection(address, deviceType);
                break;
            case shine2:
                // Starting the connection to the device
                initEvlariaDeviceConnection(address);
                break;
            default:
                BPLogger.w(TAG, "initDeviceConnection - No device found for given type " + deviceType + " " + address);
                break;
        }
    }

    private void launchDeviceActivity(String address, Utils.Devices deviceType) {
        BPLogger.d(TAG, "launchDeviceActivity - launching " + deviceType + " interface");
        Intent intent = new Intent();
        // iHealth activities receive the MAC address under "mac". ActivityShine receives the
        // serial under "serialNumber" and also the ShineDevice itself. hs2 and hs4s share
        // ActivityHS and are told apart by "hs_type".
        if (mCurrentDevice != Utils.Devices.shine2)
            intent.putExtra("mac", address);
        else
            intent.putExtra("serialNumber", address);

        BPLogger.d(TAG,"StopScan");

        switch (deviceType) {
            case po3:
                intent.setClass(this, ActivityPO3.class);
                break;
            case bp5:
                intent.setClass(this, ActivityBP5.class);
                break;
            case hs2:
                intent.putExtra("hs_type", Utils.Devices.hs2);
                intent.setClass(this, ActivityHS.class);
                break;
            case hs3:
                intent.setClass(this, ActivityHS3.class);
                break;
            case hs4s:
                intent.putExtra("hs_type", Utils.Devices.hs4s);
                intent.setClass(this, ActivityHS.class);
                break;
            case bp550bt:
                intent.setClass(this, ActivityBP550BT.class);
                break;
            case shine2:
                intent.putExtra("device", mShineMap.get(address));
                intent.setClass(this, ActivityShine.class);
                break;
            default:
                break;
        }
        mFinalMessage=null;
        // The device activity is started with RELAUNCH_SEARCH_DEVICE as request code, then this
        // activity finishes.
        startActivityForResult(intent, Constants.RELAUNCH_SEARCH_DEVICE);
        finish();
    }

    /**
     * Decision after a scan, guarded so that the iHealth finish callback and the Evlaria stop
     * runnable act only once per scan. Worked example for iHealth: one device connects at once;
     * two devices show the choice list; none shows the bind error. For Evlaria, one device
     * connects unless a different favorite is saved. Several devices show the list when no
     * favorite exists, connect when the favorite is among them, and otherwise show the bind error.
     */
    private void inspectFoundDevices() {
        if(!inspectResultLock) {
            inspectResultLock=true;

            if (mUserStoppedScan) {

                // User stopped the scan, do nothing
                BPLogger.i(TAG, "inspectFoundDevices - User interrupted scan");
                mUserStoppedScan = false;
            } else {

                if (mDeviceMap.size() == 1) {
                    BPLogger.d(TAG, "inspectFoundDevices - Found only 1 device");
                    // If the scan found only one device, connect to this device
                    if (mCurrentDevice != Utils.Devices.shine2) {
                        for (Map.Entry<String, RawBluetoothDevice> currentDeviceFound : mDeviceMap.entrySet())
                            initDeviceConnection(currentDeviceFound.getKey(), currentDeviceFound.getValue().getDeviceType());
                    } else { // Device is Evlaria, check if first use

                        // A favorite is saved but the single device found has another serial. The
                        // bind error then reports the search count and the serial that was found.
                        if (mFavoriteDeviceAddress != null && mFavoriteDeviceAddress != "" && !mDeviceMap.containsKey(mFavoriteDeviceAddress)) {
                            BPLogger.d(TAG, "inspectFoundDevices - A Evlaria device was already used, but not found");
                            Bundle args = new Bundle();
                            args.putInt("numberSearchFailed", mNumberOfResearch);
                            args.putString("device", mDeviceMap.entrySet().iterator().next().getKey());
                            args.putInt( "NBDeviceFound", mDeviceMap.size());
                            launchFragment(getFragmentBindError()!=null?getFragmentBindError():new FragmentBindError(), args, "BindErrorFragment");
                        }
                        else {
                            for (Map.Entry<String, RawBluetoothDevice> currentDeviceFound : mDeviceMap.entrySet())
                                initDeviceConnection(currentDeviceFound.getKey(), currentDeviceFound.getValue().getDeviceType());


                            // First successful Evlaria bind: the favorite is reported and then kept
                            // in Constants, so later searches lock onto it.
                            if (Constants.FAVORITE_EVLARIA_SERIAL_NUMBER == ""){
                                    BPLogger.d(TAG,"FAVORITE_EVLARIA_SERIAL_NUMBER : vide");
                                sendFavoriteDeviceData();
                                Constants.FAVORITE_EVLARIA_SERIAL_NUMBER = mFavoriteDeviceAddress;
                            }


                        }
                    }
                } else {
                    BPLogger.d(TAG, "inspectFoundDevices - Found multiple devices");
                    // This branch also gets an empty map, because it is taken whenever the size is
                    // not 1.
                    if (mCurrentDevice != Utils.Devices.shine2) {
                        Bundle args = new Bundle();
                        args.putSerializable("deviceMap", mDeviceMap);
                        BPLogger.d(TAG, "Fragmentfounddevices restart");
                        // An empty map shows the bind error rather than an empty list.
                        if (mDeviceMap.size() > 0)
                            launchFragment(new FragmentFoundDevices(), args, "FoundDeviceSFragment");
                        else
                            launchFragment(getFragmentBindError()!=null?getFragmentBindError():new FragmentBindError(), args, "BindErrorFragment");
                    } else {
                        // Multiple devices found
                        if ((mFavoriteDeviceAddress == null || mFavoriteDeviceAddress == "") && mDeviceMap.size() > 0) {
                            // A Evlaria with no saved favorite lets the user choose from the list.
                            // With a saved favorite, it connects only if that serial was found;
                            // otherwise it shows the bind error listing all found serials.
                            Bundle args = new Bundle();
                            args.putSerializable("deviceMap", mDeviceMap);
                            BPLogger.d(TAG, "Fragmentfounddevices restart");
                            launchFragment(new FragmentFoundDevices(), args, "FoundDeviceSFragment");
                        } else if (mDeviceMap.containsKey(mFavoriteDeviceAddress)) {
                            BPLogger.d(TAG, "inspectFoundDevices - Evlaria favorite device was found (and others devices too)");
                            initDeviceConnection(mFavoriteDeviceAddress, Utils.Devices.shine2);
                        } else {
                            BPLogger.d(TAG, getFragmentBindError()==null?"null":"not null");
                            BPLogger.d(TAG, "inspectFoundDevices - A Evlaria device was already used, but not found");
                            Bundle args = new Bundle();
                            args.putInt("numberSearchFailed",mNumberOfResearch);
                            args.putInt( "NBDeviceFound", mDeviceMap.size());
                            // The bind error gets every found serial, one per line, produced by
                            // DeviceListToString.
                            args.putString( "device", DeviceListToString());
                            launchFragment(getFragmentBindError()!=null?getFragmentBindError():new FragmentBindError(), args, "BindErrorFragment");

                        }
                    }
                }
            }
        }
    }
    /**
     * Returns the serial numbers of all found devices in map iteration order, each followed by a
     * newline. For example, two devices give "S1\nS2\n", and an empty map gives an empty string.
     */
    private String DeviceListToString(){
        String names = "";
                String serials = "";
        List<String> mac=new ArrayList(mDeviceMap.keySet());
        List<RawBluetoothDevice> devices = new ArrayList<RawBluetoothDevice>(mDeviceMap.values());
        for(int i = 0;i<mac.size();i++){
            names += mac.get(i)+"\n";
            serials +=devices.get(i).getSerialNumber()+"\n";
        }
        return serials;
    }

    /**
     * Displaying the connection state of the device.
     */
    private void setConnectionMessage(String address, String deviceType, boolean request) {
        // Reads the short MAC address from mDeviceMap, so it must run before the map is cleared.
        // If the address is not in the map, the lookup throws and the catch leaves the message and
        // the fragment unchanged. For a bp5, the text shows "BP5 / BP550BT".
        try {
            BPLogger.d(TAG, "setConnectionMessage - address " + address + " device type " + deviceType + " request " + request);
            String shortMacAddress = mDeviceMap.get(address).getShortMacAddress();
            if (!request) {
                mFinalMessage = getString(R.string.manager_invalid_device_or_not_allowed);
            } else {
                if (deviceType.equalsIgnoreCase("bp5"))
                    deviceType = "bp5 / bp550bt";
                mFinalMessage = getString(R.string.manager_connecting_to_device, deviceType.toUpperCase(Locale.getDefault()), shortMacAddress);
            }
            setMessageToFragment(mFinalMessage);
        } catch (Exception e) {
        }
    }

    private void setMessageToFragment(String message) {
        // Does nothing when no fragment with the search tag exists.
        FragmentSearchDevice fragmentDevice = (FragmentSearchDevice) getSupportFragmentManager().findFragmentByTag("SearchDeviceFragment");
        if (fragmentDevice != null) {
            BPLogger.v(TAG, "setMessageToFragment - Setting a message to Fragment");
            fragmentDevice.setTip(message);
        }
    }

    private void showProgressBar(boolean show) {
        FragmentSearchDevice fragmentDevice = (FragmentSearchDevice) getSupportFragmentManager().findFragmentByTag("SearchDeviceFragment");
        if (fragmentDevice != null) {
            BPLogger.v(TAG, "showProgressBar - Calling Fragment to show / hide progress");
            fragmentDevice.showProgressBar(show);
        }
    }

    // --------- Getter ---------

    public Utils.Devices getPickedDevice() {
        return mCurrentDevice;
    }
    public String getFinalMessage(){
        // The last connection message. It is null after a new scan starts or a device activity is
        // launched.
        return mFinalMessage;
    }
    // --------- Common ---------

    public void stopScanAndClose() {
        BPLogger.v(TAG, "stopScanAndClose - mUserStoppedScan flag is " + mUserStoppedScan);
        // Set before stopping, because stopping a Evlaria scan triggers inspectFoundDevices, which
        // must then do nothing.
        mUserStoppedScan = true;
        stopScan();
        returnToUI();
    }

    /**
     * Pops the top fragment, such as the bind error or the list, then reruns every gate of
     * initDeviceManager with the same type.
     */
    public void retryScan() {
        BPLogger.v(TAG, "retryScan");

        // If we retry, we need to go back to the search interface and use the previously used device
        getSupportFragmentManager()
                .popBackStack();
        if (mCurrentDevice != null) {
            initDeviceManager(mCurrentDevice);
        }
    }
    /**
     * Forces bp550bt and skips the permission, connection and version gates, going straight to SDK
     * setup or the scan.
     */
    public void retryKNScan(){
        mCurrentDevice=Utils.Devices.bp550bt;
        if (iHealthCallbackId == -1)
            initIHealthDeviceManager();
        else
            startScan(mCurrentDevice);
    }
    public void connectToDevice(Bundle data){

            // The device key: the serial number ("serialNumber") for shine2, the MAC address
            // ("mac") for iHealth types.
            Utils.Devices deviceName = (Utils.Devices) data.getSerializable("device");
            // When "device" is missing, the "mac" key is read but no connection is made.
            String serialNumber = data.getString(deviceName == Utils.Devices.shine2 ? "serialNumber" : "mac");
        BPLogger.d(TAG, "connectToDevice - deviceType " + deviceName + " mac " + serialNumber);
        if (deviceName != null) {
            initDeviceConnection(serialNumber, deviceName);
        }
    }
    protected boolean checkUserData() {
        return SPManager.checkUserData(this);
    }
    /**
     * Every fragment is added to the back stack, so back or popBackStack returns to the previous
     * one. Nothing happens while finishing, and state loss is allowed because SDK callbacks can
     * call this after the state is saved.
     */
    protected void launchFragment(Fragment fragment, Bundle args, String tag) {
        if (!this.isFinishing()) {
            if (args != null) fragment.setArguments(args);
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.enter, R.anim.exit)
                    .replace(R.id.fragment_container, fragment, tag)
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
    }

    private void addEntryOnMap(RawBluetoothDevice device) {
        BPLogger.v(TAG, "addEntryOnMap - Adding " + device.toString());
        // The device is stored before the favorite check, because stopping an Evlaria scan posts
        // the stop runnable that inspects this map.
        mDeviceMap.put(mCurrentDevice != Utils.Devices.shine2 ? device.getMacAddress() : device.getSerialNumber(),
                device);
        if (isFavoriteDevice(device)) {
            // Favorite device found, stop scan and connect
            stopScan();
        }
    }

    private void clearDeviceMap() {
        mDeviceMap.clear();
    }

    /**
     * Example: with favorite "A" saved for a po3 and a found MAC "A", this returns true and the
     * scan is stopped so the favorite is picked. A found "B" returns false and the scan goes on.
     */
    private boolean isFavoriteDevice(RawBluetoothDevice device) {
        boolean isFavorite = false;
        try {
            // Compares by the key the favorite is saved under: serial number for shine2, MAC
            // address otherwise. As a side effect it refreshes mFavoriteDeviceAddress from the
            // stored favorite. Any exception counts as "not favorite".
            String deviceAddress = mCurrentDevice.equals(Utils.Devices.shine2) ? device.getSerialNumber() : device.getMacAddress();
            // Save the findings
            mFavoriteDeviceAddress = mCurrentDevice.equals(Utils.Devices.shine2) ?
                    Constants.FAVORITE_EVLARIA_SERIAL_NUMBER :
                    FavoriteDeviceManager.loadFavoriteDevice(this, mCurrentDevice);
            BPLogger.v(TAG, "isFavoriteDevice - Device type "+ mCurrentDevice.equals(Utils.Devices.shine2) + " found device " + deviceAddress + " favorite saved device is " + mFavoriteDeviceAddress);
            if (mFavoriteDeviceAddress != null && mFavoriteDeviceAddress.equals(deviceAddress)) {
                isFavorite = true;
            }
            return isFavorite;
        }catch (Exception e){
            return false;
        }
    }

    // --------- iHealth ---------

    protected int iHealthCallbackId = -1;
    /** The registration a refused licence or login left in place; the next init and onDestroy drop it. */
    private int mRefusedCallbackId = -1;

    private void initIHealthDeviceManager() {
        iHealthDevicesManager.getInstance().init(getApplication(), 2, 2);
        // The returned id is kept. While it is -1, the next start runs this init again, which
        // first drops the registration a refusal left, so only one callback stays registered.
        iHealthDevicesManager.getInstance().unRegisterClientCallback(mRefusedCallbackId);
        iHealthCallbackId = iHealthDevicesManager.getInstance().registerClientCallback(miHealthDevicesCallback);
        // The licence is read from assets into a buffer sized by available() and passed to the
        // SDK. On IOException only the stack trace is printed: the callback stays registered, no
        // scan starts and no dialog appears.
        try {
            InputStream is = getAssets().open("extra_ihealth_licence.pem");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            boolean valid = iHealthDevicesManager.getInstance().sdkAuthWithLicense(buffer);
            iHealthDeviceManagerState(valid);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * On refusal, the id moves to mRefusedCallbackId and the failure dialog opens. On success,
     * startScan is posted to the UI thread because it updates fragments.
     */
    private void iHealthDeviceManagerState (boolean validSdkAuth){
        if (!validSdkAuth) {
            BPLogger.w(TAG, "Unable to login to iHealth services, please retry.");
            mRefusedCallbackId = iHealthCallbackId;
            iHealthCallbackId=-1;
            openLoginToDeviceSDKFailedDialog();
        } else {
            if (mCurrentDevice != null) {
                BPLogger.v(TAG, "login to iHealth service succeeded: " + mCurrentDevice);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startScan(mCurrentDevice);
                    }
                });
            }
        }

    }
    private iHealthDevicesCallback miHealthDevicesCallback = new iHealthDevicesCallback() {
        @Override
        public void onScanDevice(String mac, String deviceType, int rssi, Map manufactorData) {
            BPLogger.d(TAG, "onScanDevice - mac: " + mac + " - deviceType: " + deviceType + " - RSSI: " + rssi + " - manufacturer data: " + manufactorData);
            if (isDeviceEqualsToPickedOne(deviceType)) {
                RawBluetoothDevice device = new RawBluetoothDevice(mac, "---", deviceType, rssi, mCurrentDevice);
                addEntryOnMap(device);
            }
        }

        @Override
        public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorId,
                                                  Map manufactorData) {
            String YOUR_KN550BT_TYPE = "KN-550BT";
            // Only CONNECTED and DISCONNECTED act. The other states just log.
            switch (status) {
                case 0:
                    BPLogger.v(TAG, "onDeviceConnectionStateChange - CONNECTING mac: " + mac + " deviceType: " + deviceType + " status: " + status + " errorID: " + errorId + " manufacturer data: " + manufactorData);
                    break;
                case 1:
                    BPLogger.v(TAG, "onDeviceConnectionStateChange - CONNECTED mac: " + mac + " deviceType: " + deviceType + " status: " + status + " errorID: " + errorId + " manufacturer data: " + manufactorData);
                    // The SDK reports a bp550bt as "KN-550BT". Any other type is lowercased and
                    // must equal a Utils.Devices constant name, for example "PO3" becomes po3, or
                    // valueOf throws IllegalArgumentException.
                    if(deviceType.equalsIgnoreCase(YOUR_KN550BT_TYPE))
                        deviceType = "bp550bt";
                    launchDeviceActivity(mac, Utils.Devices.valueOf(deviceType.toLowerCase()));
                    break;
                case 3:
                    BPLogger.v(TAG, "onDeviceConnectionStateChange - CONNECTION FAIL mac: " + mac + " deviceType: " + deviceType + " status: " + status + " errorID: " + errorId + " manufacturer data: " + manufactorData);
                    break;
                case 2:
                    BPLogger.v(TAG, "onDeviceConnectionStateChange - DISCONNECTED mac: " + mac + " deviceType: " + deviceType + " status: " + status + " errorID: " + errorId + " manufacturer data: " + manufactorData);
                    // Call the connection failure dialog
                    if(BPDeviceApp.isActivityVisible()) {
                        launchFragment(getFragmentBindError()!=null?getFragmentBindError():new FragmentBindError(), null, "BindErrorFragment");

                    }
                    break;
                case 4:
                    BPLogger.v(TAG, "onDeviceConnectionStateChange - RECONNECTING mac: " + mac + " deviceType: " + deviceType + " status: " + status + " errorID: " + errorId + " manufacturer data: " + manufactorData);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onUserStatus(String username, int userStatus) {
            BPLogger.i(TAG,"onUserStatus - userName: " + username + " userStatus: " + userStatus);
            // A status of -1 is ignored. Values above 4 are handled like a refused licence, and 0
            // to 4 start a scan on the UI thread if a type is already picked.
            if (userStatus != -1) {
                if (userStatus > 4) {
                    BPLogger.w(TAG, "Unable to login to iHealth services, please retry.");
                    mRefusedCallbackId = iHealthCallbackId;
                    iHealthCallbackId=-1;
                    openLoginToDeviceSDKFailedDialog();
                } else if (mCurrentDevice != null) {
                    BPLogger.v(TAG, "onUserStatus - Device was picked before " + mCurrentDevice);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startScan(mCurrentDevice);
                        }
                    });
                }
            }
        }

        @Override
        public void onScanFinish() {
            BPLogger.v(TAG, "onScanFinish - Scan finished for " + mCurrentDevice + " devices");
            setMessageToFragment(getResources().getString(R.string.manager_scan_finished));
            // While the choice list is visible, no inspection runs, so the user's list is not
            // replaced by a new decision.
            if(!fragmentFoundDevicesIsVisible()) {
                BPLogger.d(TAG,"SearchDevices...2:"+ fragmentFoundDevicesIsVisible());
                inspectFoundDevices();
            }
        }

    };

    private void unRegisterClientOfIHealthDeviceManager() {
        // Exceptions are only logged, so onDestroy goes on to release the refused registration as
        // well.
        try {
            iHealthDevicesManager.getInstance().unRegisterClientCallback(iHealthCallbackId);
            BPLogger.d(TAG, "destroyIHealthService - Destroying iHealth service done");
        } catch (Exception e) {
            BPLogger.w(TAG, "destroyIHealthService - iHealth problem with AbiControlSubManager " + e.toString());
        }
    }

    /**
     * Beginning to search for devices.
     */

    private void startSearchIHealthDevices() {
        // Picks the discovery constant whose name equals the device name, ignoring case; for
        // example hs4s matches a constant named HS4S. Without a match, no discovery is started.
        for (DiscoveryTypeEnum discoveryType : DiscoveryTypeEnum.values()) {
            BPLogger.d(TAG, "device:" + mCurrentDevice + " enum:" + discoveryType);
            if (mCurrentDevice.toString().equalsIgnoreCase(discoveryType.name())) {
                iHealthDevicesManager.getInstance().startDiscovery(discoveryType);
                return;
            }
        }
    }

    private void stopSearchIHealthDevices() {
        iHealthDevicesManager.getInstance().stopDiscovery();
    }

    /**
     * Whether Fragment devices visible or not
     */
    public boolean fragmentFoundDevicesIsVisible(){
        // A missing list fragment counts as not visible.
        return  getFragmentFoundDevices()==null?false:getFragmentFoundDevices().isVisible();
    }
    public FragmentFoundDevices getFragmentFoundDevices() {
        try {

            return (FragmentFoundDevices)getSupportFragmentManager().findFragmentByTag("FoundDeviceSFragment");
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Checking the consistency of the device that is found is the same as the setting by the user
     */
    private boolean isDeviceEqualsToPickedOne(String deviceName) {
        String YOUR_KN550BT_TYPE = "KN-550BT";
        boolean output = false;
        if (deviceName.equalsIgnoreCase(YOUR_KN550BT_TYPE))
            output = true;
        if (mCurrentDevice.equals(Utils.Devices.hs4s)) {
            Pattern hs4sPattern = Pattern.compile(Pattern.quote(mCurrentDevice.name()), Pattern.CASE_INSENSITIVE);
            Matcher hs4sMatcher = hs4sPattern.matcher(deviceName);
            Pattern hs2Pattern = Pattern.compile(Pattern.quote(Utils.Devices.hs2.toString()), Pattern.CASE_INSENSITIVE);
            Matcher hs2Matcher = hs2Pattern.matcher(deviceName);
            if (hs4sMatcher.find() || hs2Matcher.find()) {
                output = true;
            }
        } else {
            Pattern pattern = Pattern.compile(Pattern.quote(mCurrentDevice.name()), Pattern.CASE_INSENSITIVE);
            Matcher matcher1 = pattern.matcher(deviceName);
            if (matcher1.find()) {
                output = true;
            }
        }
        return output;
    }

    /**
     * Beginning device pairing after selection.
     */
    private void initIHealthDeviceConnection(String mac, Utils.Devices deviceType) {
        // The SDK name is the uppercased enum name, except bp550bt, which is sent as "KN-550BT".
        // The device activity is launched later, when the connection callback reports CONNECTED.
        // The map is cleared only after setConnectionMessage has read from it.
        BPLogger.d(TAG, "initIHealthDeviceConnection - Connecting to device " + deviceType + " with address " + mac + " device " + deviceType.name().toUpperCase());
        boolean requestResult=false;
        try {
            String deviceForSDK = deviceType.name().toUpperCase();
            if(deviceType.equals(Utils.Devices.bp550bt))
                deviceForSDK = "KN-550BT";
            requestResult = iHealthDevicesManager.getInstance().connectDevice("device-user@login.example", mac, deviceForSDK);
        } catch (Exception e){
            BPLogger.w(TAG, "initIHealthDeviceConnection - Error while connecting to device.");
            e.printStackTrace();
        }
        setConnectionMessage(mac,deviceType.name(), requestResult);
        clearDeviceMap();
    }

    // --------- Evlaria ---------

    private ShineAdapter mShineAdapter;
    private ShineProfile shineProfile;

    /**
     * Evlaria devices by serial number. initDeviceConnection, launchDeviceActivity and
     * playanimation read from it, and it is refilled on each Evlaria scan.
     */
    private HashMap<String, ShineDevice> mShineMap = new HashMap<>();
    /**
     * Created with the activity on the main thread, so the stop runnable and all inspection run
     * there.
     */
    private Handler mHandler = new Handler();

    /**
     * Adding a Evlaria to our internal device list
     */
    public void addShineDevice(ShineDevice device, int rssi) {
        BPLogger.v(TAG,"addShineDevice - Adding Evlaria with name " + device.getName());
        // Devices named "ray" keep that type name; every other Evlaria is recorded as shine2.
        String deviceName = device.getName().equalsIgnoreCase("ray") ? "ray" : Utils.Devices.shine2.name();
        addEntryOnMap(new RawBluetoothDevice(device.getAddress(), device.getSerialNumber(), deviceName, rssi, mCurrentDevice));
        mShineMap.put(device.getSerialNumber(),device);
    }

    /**
     * Initialize a Evlaria device
     */
    public void initEvlariaDeviceManager() {
        // A rejected setup shows the login failure dialog and leaves mShineAdapter null, so the
        // next start tries the setup again. A null default adapter ends without a scan.
        boolean init = false;
        try {
            SDKSetting.setUp(getApplicationContext(), "device-user@solutions.example");
            BPLogger.d(TAG, "initEvlariaDeviceManager - Init Evlaria device manager");
            init = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            BPLogger.w(TAG, "Unable to login to Evlaria services, please retry.");
            openLoginToDeviceSDKFailedDialog();
        }
        if (init) {
            mShineAdapter = ShineAdapter.getDefaultAdapter(this);
            if (mShineAdapter!=null)
                startScan(Utils.Devices.shine2) ;
        }
    }

    /**
     * Beginning a Evlaria devices search
     */
    private void startSearchEvlariaDevices() {
        BPLogger.d(TAG,"*** StartSearching Evlaria ***");
        if (!hasLockedDevice()&&!isFirstBindWithEvlaria) {
            BPLogger.d(TAG, "startSearchEvlariaDevices - Searching device data on platform...");
            setMessageToFragment(getString(R.string.manager_searching_user_data));
            showProgressBar(true);
            checkDataOnline("get_device_document");
        } else {
            if (!checkUserData()) {
                BPLogger.d(TAG, "startSearchEvlariaUser - Searching user data on platform...");
                setMessageToFragment(getString(R.string.manager_searching_user_data));
                showProgressBar(true);
                checkDataOnline("get_user_document");
            } else {
                try {
                    SDKSetting.validateSettings();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    BPLogger.w(TAG, "startSearchEvlariaDevices - Start scan failed");
                    return;
                }
                if (mShineAdapter != null) {
                    // add already bond Evlaria devices to device list
                    mShineMap.clear();
                    mShineAdapter.getConnectedShines(new ShineAdapter.ShineRetrieveCallback() {
                        @Override
                        public void onConnectedShinesRetrieved(List<ShineDevice> devices) {
                            if (BPDeviceApp.isActivityVisible()) {
                                for (ShineDevice device : devices)
                                    addShineDevice(device, -1);
                            }
                        }
                    });
                    BPLogger.d(TAG, "startScanningEvlaria");
                    mShineAdapter.startScanning(mShineScanCallback);
                    // 20000 ms after start, the stop runnable ends the scan and inspects the
                    // results.
                    mHandler.postDelayed(mStopScanRunnable, 20000l);
                }
            }
        }
    }

    /**
     * Check whether a favorite Evlaria device is found
     */
    private boolean hasLockedDevice() {
        // Checks the Evlaria favorite serial held in Constants.
        FavoriteDeviceManager.loadFavoriteDevice(this, mCurrentDevice);
        BPLogger.v(TAG, "hasLockedDevice - Loaded locked Evlaria device exists for " + Constants.FAVORITE_EVLARIA_SERIAL_NUMBER);
        return Constants.FAVORITE_EVLARIA_SERIAL_NUMBER != "";
    }
    private ShineAdapter.ShineScanCallback mShineScanCallback = new ShineAdapter.ShineScanCallback() {

        @Override
        public void onScanResult(ShineDevice shineDevice, int rssi) {
            BPLogger.d(TAG, "onScanResult - mac: " + shineDevice.getAddress() + " - deviceType: " + shineDevice.getName() + " - RSSI: " + rssi);
            if (BPDeviceApp.isActivityVisible()) addShineDevice(shineDevice, rssi);
        }

        @Override
        public void onScanFailed(ShineAdapter.ScanFailedErrorCode errorCode) {
            BPDeviceApp.isActivityVisible();
        }
    };

    /**
     * Stops the BLE scan, counts one more finished search for the bind error screen, then inspects
     * the results unless the choice list is on screen.
     */
    private Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            if (mShineAdapter != null) {
                mShineAdapter.stopScanning(mShineScanCallback);
            }
            mNumberOfResearch++;
            if(!fragmentFoundDevicesIsVisible()) {
                BPLogger.d(TAG, "SearchDevices...:"+ fragmentFoundDevicesIsVisible());
                inspectFoundDevices();
            }
        }
    };

    /**
     * Ending a Evlaria devices search
     */
    private void stopSearchEvlariaDevices() {
        // The pending timed post is removed before the immediate one, so the runnable runs once
        // per scan and not a second time when the 20 s elapse.
        mHandler.removeCallbacks(mStopScanRunnable);
        mHandler.post(mStopScanRunnable);
    }

    /**
     * Init a connection with the Evlaria
     * @param address
     */
    private void initEvlariaDeviceConnection(String address) {
        // No BLE connection is opened here: a known serial resets the search count and launches
        // ActivityShine with the ShineDevice. Both maps are cleared in any case, even for an
        // unknown serial.
        ShineDevice shineDevice = mShineMap.get(address);
        if (shineDevice != null) {
            setConnectionMessage(address, Utils.Devices.shine2.name(), true);
            mNumberOfResearch=0;
            launchDeviceActivity(address, Utils.Devices.shine2);
        }
        clearDeviceMap();
        mShineMap.clear();
    }

    /**
     * Connects to the Evlaria so it plays its identify animation while a non-cancelable dialog is
     * shown. The dialog closes on the animation result, on CLOSED, or after 20 s.
     */
    void playanimation(String address){
        BPLogger.d(TAG,"PlayAnimationn");
        final ShineDevice shineDevice = mShineMap.get(address);
        // The 20 s timeout starts together with the dialog, before the profile connects, so a
        // connection that never succeeds still closes the dialog.
        showEvlariaAnimationDialog();
        shineProfile = shineDevice.connectProfile(ActivitySearchDevice.this, false, new ShineProfile.ConnectionCallback() {
            @Override
            public void onConnectionStateChanged(ShineProfile shineProfile, ShineProfile.State state) {
                BPLogger.d(TAG,"PlayAnimation state : "+state);
                if (state ==  ShineProfile.State.CONNECTED) {
                    playanim();
                }
                if (state == ShineProfile.State.CLOSED){
                    hideEvlariaAnimationDialog();

                }
            }
        });

    }
    private void playanim(){
        // The dialog is hidden whether the animation succeeded or failed, and only the log
        // differs.
        shineProfile.playAnimation(new ShineProfile.ConfigurationCallback() {
            @Override
            public void onConfigCompleted(ActionID actionID, ShineProfile.ActionResult actionResult, Hashtable<ShineProperty, Object> data) {

                if (actionResult == ShineProfile.ActionResult.SUCCEEDED) {

                    BPLogger.v(TAG, "PLAY ANIMATION SUCCEEDED");
                } else {

                    BPLogger.v(TAG, "PLAY ANIMATION FAILED");
                }
                hideEvlariaAnimationDialog();
            }
        });
    }
    private void EvlariaAnimationDialog(boolean isFirstbind){
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.device_identify);
            builder.setMessage(R.string.device_identify_flash);
        // Not cancelable, so only hideEvlariaAnimationDialog closes the dialog.
        builder.setCancelable(false);
    }
    private void showEvlariaAnimationDialog(){
        checkTimerDown();
        dialog = builder.show();

    }
    private void hideEvlariaAnimationDialog(){
        // Cancels the pending timeout so it cannot fire after this close, then closes and drops
        // the profile opened by playanimation.
        dialog.cancel();
        if(countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        shineProfile.close();
        shineProfile = null;
    }
    private void checkTimerDown(){
        // Runs for 20000 ms with 1000 ms ticks that only log. A new timer is made only when none
        // is pending.
        if(countDownTimer == null) {
            BPLogger.d(TAG, "counttimer" + (countDownTimer == null));
            countDownTimer = new CountDownTimer(20000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    BPLogger.d(TAG, "TimeOutProblem!" + millisUntilFinished);

                }

                @Override
                public void onFinish() {
                    BPLogger.d(TAG, "TimeOutProblem!");
                    hideEvlariaAnimationDialog();
                }
            };
            countDownTimer.start();
        }
    }
    // --------- Gives Assistance to the User ---------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the cancel confirmation and is still passed on to the default key
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK)
            openConfirmationCancelDialog(1);
        return super.onKeyDown(keyCode, event);
    }

    // --------- Getter / Setter ---------

    Utils.Devices getCurrentDevice() {
        return mCurrentDevice;
    }

    public void setmCurrentDevice(Utils.Devices mCurrentDevice) {
        this.mCurrentDevice = mCurrentDevice;
    }

    public Utils.Devices getmCurrentDevice() {
        return mCurrentDevice;
    }

    public int getDeviceMapSize(){
        return mDeviceMap.size();
    }
    public FragmentBindError getFragmentBindError(){
        // Returns the bind error fragment if one is already in the manager. inspectFoundDevices
        // reuses it instead of creating a new one.
        return  (FragmentBindError) getSupportFragmentManager().findFragmentByTag("BindErrorFragment");
    }

    @Override
    public void updateResult(int result) {
        // A result of -1 stops the start sequence here. AppVersionChecked is set in both cases, so
        // initDeviceManager skips the check for the rest of the process.
        if ( result != -1 ){
            startDeviceManager();
        }
        Constants.AppVersionChecked=true;
    }
}
