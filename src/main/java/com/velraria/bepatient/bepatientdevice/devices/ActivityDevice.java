/*
 * Base activity for measuring devices: it owns fragment navigation, error screens and the hand-off
 * of finished measures, while subclasses override the empty hooks at the end, such as
 * startMeasure, stopMeasure and connectToDevice. Finished measures go through sendMeasure, which
 * either starts MainService with the stored caller app data or returns them to the caller app.
 * Broadcast actions registered in onStart and unregistered in onStop then drive the progress bar,
 * failure dialogs and the final screen. mRetakeMeasure carries a retake request from
 * onActivityResult to onResumeFragments, and errorMessage carries text from the two-argument error
 * overload into the one-argument one.
 */
package com.velraria.bepatient.bepatientdevice.devices;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velraria.bepatient.bepatientdevice.BPDeviceApp;
import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.devices.evlaria.ActivityShine;
import com.velraria.bepatient.bepatientdevice.service.MainService;
import com.velraria.bepatient.bepatientdevice.ui.ActivityBase;
import com.velraria.bepatient.bepatientdevice.ui.ActivityDataSent;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.ExtraNotificationManager;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.ActivitiesLog;
import com.velraria.bepatient.logger.BPLogger;
import com.wang.avi.AVLoadingIndicatorView;

public abstract class ActivityDevice extends ActivityBase {

    /**
     * Maps the numeric error codes a device reports to string resources for display; indexes run
     * from -1 for UNKNOWN to 17, each distinct, so the lookup map gets exactly one entry per
     * constant.
     */
    public enum ErrorType {

        UNKNOWN(-1, R.string.device_error_unknown),
        UNSTABELPRESSURE(0, R.string.device_error_unstable_pressure),
        SYSTOLICPRESSURE(1, R.string.device_error_systolic_pressure),
        DIASTOLICPRESSURE(2, R.string.device_error_diastolic),
        PNEUMATICSYSTEMBLOCKED(3, R.string.device_error_pneumatic_blocked),
        PNEUMATICSYSTEMLEAKED(4, R.string.device_error_pneumatic_leakage),
        HIGHCUFFPRESSURE(5, R.string.device_error_high_cuff),
        CUFFPRESSURTOOLONG(6, R.string.device_error_pressure_long),
        EEPROMERROR(7, R.string.device_error_eeprom),
        PARAMETERERROR(8, R.string.device_error_parameter_error),
        USERSTATUSERROR(9, R.string.device_error_user_status),
        SPANERROR(10, R.string.device_error_span),
        CONNECTIONLOST(11, R.string.device_error_connection_lost),
        COMMUNICATIONERROR(12, R.string.device_error_communication),
        LOWBATTERY(13, R.string.device_error_battery),
        MEASUREMENTFAILED(14, R.string.device_error_no_measure),
        MEASUREEXCEEDS(15, R.string.device_error_exceeds),
        MEASUREBELOW(16, R.string.device_error_below),
        ARMWRISTMOVEMENT(17, R.string.device_error_movement);

        private final int _index;
        private final int _descriptionID;
        /**
         * Declared before the static block, so it already exists when the block fills it from
         * values() during class initialisation; getEnum only reads it afterwards.
         */
        private static SparseArray<ErrorType> _map = new SparseArray<ErrorType>();

        static {
            ErrorType[] errorTypes = ErrorType.values();
            for( ErrorType errorType : errorTypes) {
                _map.put(errorType.getIndex(), errorType);
            }
        }

        ErrorType(int index, int descriptionID) {
            this._index = index;
            this._descriptionID = descriptionID;
        }

        public int getIndex() {
            return _index;
        }

        public int getDescription() {
            return _descriptionID;
        }

        /**
         * Codes with no constant fall back to UNKNOWN rather than null, e.g. getEnum(3) gives
         * PNEUMATICSYSTEMBLOCKED while getEnum(42) gives UNKNOWN.
         */
        public static ErrorType getEnum(int index) {
            ErrorType errorType = _map.get(index);
            return errorType == null ? ErrorType.UNKNOWN : errorType;
        }
    }

    private static final String TAG = ActivityDevice.class.getSimpleName();

    /**
     * Set by subclasses; compared with shine2 to change back and battery handling, and its name()
     * is sent as deviceKey or handed to the caller app.
     */
    protected Utils.Devices mCurrentDevice = null;

    protected ErrorType mCurrentError;

    /**
     * Set in onActivityResult and cleared in onResumeFragments just before startMeasure, so one
     * confirmation leads to one retake.
     */
    protected boolean mRetakeMeasure;

    /**
     * Non-empty only while the two-argument switchToErrorFragment runs, so later errors show no
     * leftover text.
     */
    protected String errorMessage = "";

    /**
     * Stays null unless sendMeasure took the service path; openFinalUI adds it as measureList only
     * when it is set.
     */
    protected Bundle mBundleOfMeasures = null;

    protected RelativeLayout mSendDataLayout;

    /**
     * Looked up in sendMeasure rather than onCreate, so the progress setters below need
     * sendMeasure to have run first.
     */
    protected ProgressBar mProgressBarSendData;

    protected AVLoadingIndicatorView mLoadingIndicatorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the shared activity_base layout and caches the send-data overlay and loading
        // indicator that sendMeasure shows and hides.
        setContentView(R.layout.activity_base);

        mSendDataLayout = findViewById(R.id.sendDataLayout);
        mLoadingIndicatorView = findViewById(R.id.loadingIndicator);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        BPLogger.v(TAG, "onActivityResult - request code " + requestCode + " / result code " + resultCode + " / data " + data);

        // A retake request only flags the measure here; onResumeFragments picks it up once
        // fragments are resumed and transactions are allowed.
        if ((requestCode == Constants.REQUEST_CONFIRMATION) && (resultCode == RESULT_OK)) {
            BPLogger.v(TAG, "onActivityResult - Retaking another measure");
            mRetakeMeasure = true;
        }

    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        BPLogger.d(TAG, "onResumeFragments");

        /**
         * If user tried another measure check that and go back to the measuring state
         */
        if(mRetakeMeasure) {
            // Reset before starting, so the next resume does not start another measure.
            mRetakeMeasure = false;
            startMeasure();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with activityPaused in onPause, so each resume is matched by a pause.
        BPDeviceApp.activityResumed();

    }

    @Override
    protected void onPause() {
        super.onPause();

        BPDeviceApp.activityPaused();

    }

    @Override
    protected void onStart() {
        super.onStart();

        BPLogger.d(TAG, "onStart");

        // The receiver only listens between onStart and onStop, so broadcasts that arrive while
        // the activity is stopped are missed. Apart from the system Bluetooth action, these are
        // the app's own action strings and must match the sender's spelling exactly, including
        // i_activites.
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        actionFilter.addAction("measure_sent");
        actionFilter.addAction("measure_sent_failed");
        actionFilter.addAction("model_list_error");
        actionFilter.addAction("no_connectivity");
        actionFilter.addAction("nb_activities");
        actionFilter.addAction("i_activites");

        registerReceiver(broadcastReceiver, actionFilter);

    }

    @Override
    protected void onStop() {
        super.onStop();

        BPLogger.d(TAG, "onStop");

        unregisterReceiver(broadcastReceiver);
        // Hides the sending overlay so it is not still showing when the activity comes back.
        if(mSendDataLayout != null) {
            mSendDataLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * From the instructions go back to the main UI; from the measuring fragment stop the
     * measure and return to the previous fragment (not for Shine); otherwise default behaviour
     */
    @Override
    public void onBackPressed() {

        FragmentManager fm = getSupportFragmentManager();

        Fragment fragmentInstructions = fm.findFragmentByTag("InstructionsFragment");
        Fragment fragmentMeasuring = fm.findFragmentByTag("MeasuringFragment");

        if(fragmentInstructions != null && fragmentInstructions.isVisible()) {
            BPLogger.d(TAG,"back to main");
            returnToUI();
        } else if(fragmentMeasuring != null && fragmentMeasuring.isVisible() && mCurrentDevice != Utils.Devices.shine2 && !isFinishing()) {
            stopMeasure();
            // Pops the transaction that showed the measuring fragment, returning to the fragment
            // shown before it.
            fm.popBackStack();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Update UI when device send results.
     */
    protected void updateView(Bundle b, Fragment fragment) {

        FragmentManager fm = getSupportFragmentManager();

        Fragment fragmentMeasuring = fm.findFragmentByTag("MeasuringFragment");

        // Results replace the screen only while the measuring fragment is visible, and are dropped
        // on any other screen. The given fragment receives b as its arguments and is tagged
        // ResultsFragment, the tag the Bluetooth-off handling looks up.
        if (fragmentMeasuring != null && fragmentMeasuring.isVisible()) {

            fragment.setArguments(b);

            switchFragment(fragment, "ResultsFragment");
        }
    }

    /**
     * Switch fragments
     */
      protected void switchFragment(Fragment widgetFragment, String tagName) {

        BPLogger.v(TAG,"switchFragment - Switching to " + widgetFragment + " giving TAG " + tagName);

        // Uses the same animations for push and pop, and addToBackStack lets popBackStack in
        // onBackPressed undo the switch. Plain commit, unlike the error path, throws if the
        // activity's state has already been saved.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.enter, R.anim.exit)
                .replace(R.id.fragment_container, widgetFragment, tagName)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Switch to error fragment in case device find error while taking measure
     *
     * @param errorType: Error type passed by device
     */
    protected void switchToErrorFragment(ErrorType errorType) {

        try {

            BPLogger.v(TAG,"switchToErrorFragment - Error occurred " + errorType.name());

            setCurrentError(errorType);

            Bundle errorTypeBundle = new Bundle();

            errorTypeBundle.putSerializable("errorType", errorType);

            FragmentDeviceError errorFragment;

            // Reuses an error fragment already found by tag. Its existing arguments are merged
            // with putAll, so the new errorType overwrites the previous one.
            if (getFragmentDeviceError() != null) {
                errorFragment = getFragmentDeviceError();
            } else {
                errorFragment = new FragmentDeviceError();
            }

            if (errorFragment.getArguments() != null) {
                errorFragment.getArguments().putAll(errorTypeBundle);
            } else {
                errorFragment.setArguments(errorTypeBundle);
            }

            if (!isFinishing()) {
                // commitAllowingStateLoss lets the error screen commit even after state was saved.
                // executePendingTransactions then runs the transaction at once, so showError is
                // called on a fragment that has already been added.
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.enter, R.anim.exit)
                        .replace(R.id.fragment_container, errorFragment, "DeviceErrorFragment")
                        .addToBackStack(null)
                        .commitAllowingStateLoss();

                getSupportFragmentManager().executePendingTransactions();

                // errorMessage is what the two-argument overload set for this error, else "".
                errorFragment.showError(ActivityDevice.this, errorType, errorMessage);
            }

        } catch (Exception e) {
            //Do Nothing
        }
    }

    /**
     * Device error thrown with some kind of message
     */
    protected void switchToErrorFragment(ErrorType errorType, String message) {
        // errorMessage is set only for the nested call and cleared right after it.
        errorMessage = message;
        switchToErrorFragment(errorType);
        errorMessage = "";

    }

    public FragmentDeviceError getFragmentDeviceError() {
        return (FragmentDeviceError) getSupportFragmentManager().findFragmentByTag("DeviceErrorFragment");
    }

    protected ErrorType getCurrentError() {
        return mCurrentError;
    }

    protected void setCurrentError(ErrorType errorType) {
        mCurrentError = errorType;
    }

    /**
     * Inspect battery level in device, if it is at most 15 percent some kind of warning will pop
     * @param batteryLevel Battery level in percentage
     */
    protected void inspectBatteryLevel(int batteryLevel) {
        BPLogger.d(TAG, "inspectBatteryLevel - Battery level is " + batteryLevel);

        // Exactly 15 counts as low, e.g. 15 warns but 16 does not. Both the toast and the warning
        // are posted with runOnUiThread, so callers on other threads can report the level.
        if (batteryLevel <= 15) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ActivityDevice.this, getString(R.string.device_error_battery), Toast.LENGTH_LONG).show();
                    showWarningBatteryLevel();
                }
            });

        }
    }

    protected void showWarningBatteryLevel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only shine2 shows the in-fragment warning, and only while its instructions
                // fragment is visible; for other devices the posted task does nothing.
                if (mCurrentDevice == Utils.Devices.shine2) {
                    ActivityShine.FragmentInstructions instructionsFragment = (ActivityShine.FragmentInstructions) getSupportFragmentManager().findFragmentByTag("InstructionsFragment");

                    if (instructionsFragment.isVisible()) {
                        instructionsFragment.displayLowBatteryWarning();
                    }
                }

            }
        });
    }

    /**
     * Before sending data check if user wants to send data to the platform or back to original app
     * Then user waits and later UI will change
     */
    public void sendMeasure(Bundle measureList, int disDel) {

        // There are three outcomes. With the platform flag set and caller data stored, measures go
        // to MainService and the overlay shows progress. With the flag set but no stored data, the
        // final screen opens at once. Without the flag, measures go back to the caller app if one
        // is recorded, otherwise to the main UI.
        boolean sendToPlatform = SPManager.getSendToPlatformFlag(getApplicationContext());

        // The progress bar lookup and its visibility change are wrapped in try/catch, so a failure
        // there is ignored and the send carries on.
        try {
            mProgressBarSendData = findViewById(R.id.progressBarSendingData);
            mProgressBarSendData.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
        }

        if (sendToPlatform) {

            Bundle callerAppData = SPManager.restoreCallerAppData(getApplicationContext());

            if (callerAppData != null) {
                Log.d(TAG, "Mesure bundle : " + callerAppData.toString());
                ExtraNotificationManager.createNotification(ActivityDevice.this);

                BPLogger.d(TAG, "sendMeasure - Starting service for send data");

                Intent myIntent = new Intent(ActivityDevice.this, MainService.class);
                // Measures are merged into the caller data, so a measure key equal to a caller key
                // replaces the caller value; deviceKey is added afterwards and overrides any
                // measure of that name.
                callerAppData.putAll(measureList);
                // keep the measures so the final UI can show them
                mBundleOfMeasures = measureList;
                callerAppData.putString("deviceKey", mCurrentDevice.name());
                myIntent.putExtras(callerAppData);
                myIntent.setAction("send_data");
                mSendDataLayout.setVisibility(View.VISIBLE);
                mLoadingIndicatorView.setVisibility(View.GONE);
                startService(myIntent);

            } else {
                BPLogger.w(TAG, "sendMeasure - Not sending, because data is null");
                // In debug builds the activity log is saved and sent as a share_report analytics
                // event before the final screen opens.
                if(Constants.DEBUG) {
                    ActivitiesLog.saveLog(this);
                    Bundle analyticsBundle = new Bundle();
                    analyticsBundle.putString("report_name", "Log");
                    analyticsBundle.putString("full_text", ActivitiesLog.getLog(this));
                    mFirebaseAnalytics.logEvent("share_report", analyticsBundle);

                }
                openFinalUI();
            }

        } else {
            // Without the platform flag, the outcome depends only on whether caller app data is
            // recorded.
            if(SPManager.checkCallerAppData(getApplicationContext())) {
                /**
                 * Reset activity log counters before returning data to the caller app
                 */
                ActivitiesLog.resetCounters();
                BPLogger.d(TAG, "onClick - Sending data back to APP caller");
                checkApplicationToLaunch(measureList, mCurrentDevice.name()); //provide its device name
            } else {
                returnToUI();
            }
        }
    }

    protected void openFinalUI() {
        // Starts ActivityDataSent and then finishes this activity, so back from the data-sent
        // screen does not return here.
        Intent dataSentIntent = new Intent(ActivityDevice.this,ActivityDataSent.class);
        dataSentIntent.putExtra("device",mCurrentDevice);
        if(mBundleOfMeasures != null)
            dataSentIntent.putExtra("measureList",mBundleOfMeasures);
        startActivity(dataSentIntent);
        finish();
    }

    protected void openDataNotSentOnPlatform() {
        // The dialog's only way out is the positive button, which calls checkApplicationToLaunch
        // with null measures and a null device name.
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setTitle(R.string.dialog_title_data_not_sent);
        builder.setMessage(R.string.dialog_data_not_sent);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                checkApplicationToLaunch(null,null);
            }
        });
        //The dialog cannot be cancelled.
        builder.setCancelable(false);
        builder.show();
    }

    public void setProgressMaxSize(int nbActivities) {
        BPLogger.v(TAG, "setProgressMaxSize - Setting max as " + nbActivities);
        // Called from the nb_activities broadcast; sets the total that later i_activites values
        // are drawn against.
        mProgressBarSendData.setMax(nbActivities);
    }

    public void setProgressVal(int progress) {
        // -1 means the send is finished: the bar jumps to its maximum, e.g. max 8 shows 8 of 8,
        // after the calling thread pauses for 500 ms.
        if(progress == -1) {
            progress = mProgressBarSendData.getMax();
            try{Thread.sleep(500);}catch (Exception e){};
        }

        BPLogger.v(TAG, "setProgress - Progress is " + progress);

        // The animated setProgress overload exists from API 24 (N); older versions set the value
        // without animation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            mProgressBarSendData.setProgress(progress,true);
        } else {
            mProgressBarSendData.setProgress(progress);
        }
    }


    /**
     * Registered without a Handler, so onReceive runs on the main thread and the fragment and
     * dialog calls below need no posting.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            BPLogger.v(TAG,"onReceive - Intent received " + intent);

            if (intent != null && intent.getAction() != null) {

                switch (intent.getAction()) {

                    case BluetoothAdapter.ACTION_STATE_CHANGED:
                        // A missing extra yields ERROR, which matches neither case and is ignored.
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                                BPLogger.v(TAG,"onReceive - BT is turned off, return back to device list");

                                FragmentResults resultsFragment = (FragmentResults) getSupportFragmentManager().findFragmentByTag("ResultsFragment");

                                // The Bluetooth-off dialog is skipped while the results fragment
                                // is visible, so a results screen is left in place.
                                if (resultsFragment == null || !resultsFragment.isVisible()) {
                                    openBTTurnedOffDialog();
                                }
                                break;
                            case BluetoothAdapter.STATE_ON:
                                break;
                        }

                        break;

                    case "measure_sent":
                        BPLogger.v(TAG,"Measure sent, proceed with continue UI");
                        openFinalUI();
                        break;

                    case "measure_sent_failed":
                        BPLogger.w(TAG,"Measure NOT sent!");

                        openDataNotSentOnPlatform();
                        break;

                    case "model_list_error":
                        BPLogger.w(TAG,"Can't update model list!");
                        openUpdateModelListErrorDialog();
                        break;

                    case "no_connectivity":
                        BPLogger.w(TAG,"No internet connection!");
                        openConnectionNotAvailableDialog();
                        break;
                    case "nb_activities":
                        // Missing counts default to 0. The try blocks drop any exception from the
                        // progress setters, so updates are ignored until sendMeasure has looked up
                        // the progress bar.
                        int n = intent.getIntExtra("nb_activities", 0);
                        BPLogger.d(TAG, "nbmaxactivities1 : " + n);
                        try {
                            setProgressMaxSize(n);
                        } catch (Exception ex) {
                        }
                        break;
                    case "i_activites":
                        int i = intent.getIntExtra("i_activites", 0);
                        BPLogger.d(TAG, "activities n : " + i);
                        try {
                            setProgressVal(i);
                        } catch (Exception ex) {
                        }
                        break;

                }
            }
        }
    };

    public void permanent_probleme_solution() {

    }

    /**
     * Default hooks for subclasses: measure, connection and sync calls do nothing, isDeviceBusy
     * reports idle, and createBundleOfResults returns null.
     */
    public void startMeasure() {}

    /**
     * Define this method if your device requires some commands before stop measure
     */
    public void stopMeasure() { /**Nothing to do*/ }

    public void openInstructionsUI() {}

    public void getDeviceInfo() {}

    public void OpenInstructionsFragment(String name) {}

    public void openGuide() {}

    public boolean isDeviceBusy() { return false; }

    public Bundle createBundleOfResults() { return null; }

    public void disconnectDevice(){ /*Nothing to do*/ }

    public void connectToDevice() { /*Nothing to do*/ }

    public void simulateMeasurement(){ /*Nothing to do*/ }

    public void EnableButtonSync() { /*Nothing to do*/ }

    @Override
    public void ApplicationExit() {
        super.ApplicationExit();
    }

    /**
     * Both data checks accept anything by default, so a subclass has to override them if its raw
     * readings need checking.
     */
    public boolean checkRawDataConsistency(Object... data) { return true; }

    public boolean isDataCollected(){ return  true; }
}
