/*
 * Runs one measurement session with a Shine-family wearable over Bluetooth LE. It connects through
 * ShineDevice.connectProfile and guards that step with a 30-second Timer task. Once connected it
 * plays an animation on the device, reads its configuration (including battery), and enables the
 * sync button on the instructions fragment. Pressing that button swaps in the measuring fragment
 * and plays the animation again, which this time triggers startMeasure. The sync callback hands
 * the activity list to InspectSyncResultTask, which sums steps, calories and distance off the UI
 * thread, stores the per-entry lists through SPManager and shows the results fragment.
 * mShineProfile is the shared connection handle that disconnectDevice, the timeout and
 * ApplicationExit close, and a bundled firmware file can be pushed by OTA, after which the app
 * restarts at the splash screen.
 */
package com.velraria.bepatient.bepatientdevice.devices.evlaria;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.BPDeviceApp;
import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.devices.ActivityDevice;
import com.velraria.bepatient.bepatientdevice.devices.FragmentDeviceError;
import com.velraria.bepatient.bepatientdevice.devices.FragmentResults;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySettings;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySplash;
import com.velraria.bepatient.bepatientdevice.ui.ActivityUserInfo;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.FavoriteDeviceManager;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.ActivitiesLog;
import com.velraria.bepatient.logger.BPLogger;
import com.evlaria.ble.shine.ActionID;
import com.evlaria.ble.shine.ShineDevice;
import com.evlaria.ble.shine.ShineProfile;
import com.evlaria.ble.shine.ShineProperty;
import com.evlaria.ble.shine.controller.ConfigurationSession;
import com.evlaria.ble.shine.result.Activity;
import com.evlaria.ble.shine.result.SyncResult;
import com.evlaria.ble.shine.sync.UserProfile;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ActivityShine extends ActivityDevice {

    private static final String TAG = ActivityShine.class.getSimpleName();
    private ShineDevice mEvlariaDevice;
    /**
     * Static, so the open profile is shared by every instance of this activity. Callers test it
     * for null before use, and disconnectDevice and a failed connection state both set it back to
     * null.
     */
    private static ShineProfile mShineProfile;

    /**
     * Milliseconds the connection may take before onConnectingTimedOut reports a communication
     * error: 30000 ms is 30 seconds.
     */
    private final static int CONNECTING_TIMEOUT = 30000;
    /**
     * One Timer thread is reused for every timeout task. onDestroy cancels it, and a cancelled
     * java.util.Timer cannot schedule again.
     */
    private Timer mConnectingTimeOutTimer = new Timer();
    /**
     * The task currently armed. onConnectingTimedOut compares against it by identity, so a stale
     * task that fires late does nothing.
     */
    private ConnectingTimedOutTimerTask mCurrentConnectingTimeOutTimerTask = null;
    /**
     * These four lists are filled by InspectSyncResultTask in the same order, so index k in each
     * list describes the same activity entry.
     */
    private ArrayList<Long> mSteps = new ArrayList<>();
    private ArrayList<Float> mCalories = new ArrayList<>();
    private ArrayList<Float> mDistance = new ArrayList<>();
    private ArrayList<Long> mTimestamp = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeStatusBarColor(R.color.primary_dark_4);

        // Marks which device kind this session handles; createBundleOfResults and the battery save
        // in getDeviceInfo use the same value.
        mCurrentDevice = Utils.Devices.shine2;

        Intent intent = getIntent();
        // The ShineDevice arrives as a Parcelable extra, and the log line below dereferences it,
        // so the launching intent must carry it.
        mEvlariaDevice = intent.getParcelableExtra("device");

        BPLogger.d(TAG, "onCreate - Connecting to " + mEvlariaDevice.getName() + " " + mEvlariaDevice.getAddress());
        // Starts the connection at once. The sync button is enabled later by the connection and
        // configuration callbacks, not here.
        connectToDevice();
        // The device name is passed here and is stored under the "deviceKey" argument. Restored
        // fragments stay as they are.
        if (savedInstanceState == null) OpenInstructionsFragment(mEvlariaDevice.getName());
        // Global values reset at each session start: a 60000 ms (one minute) wait value, and the
        // problem counter back to zero, which a good sync or OTA also does.
        Constants.timeToWaitToSync = 60000L;
        Constants.N_EVLARIA_PROBLEME = 0;
    }

    @Override
    protected void onDestroy() {
        BPLogger.v(TAG,"onDestroy");
        // The timer is cancelled before disconnecting, so a pending timeout cannot fire after the
        // activity is gone.
        mConnectingTimeOutTimer.cancel();
        disconnectDevice();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While the instructions fragment is showing, back leaves through returnToUI instead of
        // popping the back stack entry that OpenInstructionsFragment added.
        FragmentInstructions fragment = (FragmentInstructions) getSupportFragmentManager().
                findFragmentByTag("InstructionsFragment");
        if(fragment != null && fragment.isVisible()){
            returnToUI();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void connectToDevice() {
        ActivitiesLog.setStartConnectionTimestamp(System.currentTimeMillis());
        try {
            // Closing first means a retry never leaves two open profiles.
            disconnectDevice();
            if (mEvlariaDevice != null) {
                // An invalid instance cannot be reused. The method returns with only a toast,
                // without arming the timer or showing the error fragment.
                if (mEvlariaDevice.isInvalid()) {
                    BPLogger.w(TAG, "connectDevice - ShineDevice instance has become INVALID. Please scan for it again!");
                    Toast.makeText(this, "Evlaria invalid", Toast.LENGTH_LONG).show();
                    return;
                }
            }

            if (mEvlariaDevice != null) {
                // Remembered globally as the favourite device's serial number.
                Constants.FAVORITE_EVLARIA_SERIAL_NUMBER = mEvlariaDevice.getSerialNumber();
            }

            BPLogger.d(TAG, "connectDevice - Start connection to device");
            // UI work in this callback is posted with runOnUiThread, so it runs on the main thread
            // whichever thread the library calls from.
            mShineProfile = mEvlariaDevice.connectProfile(this, false, new ShineProfile.ConnectionCallback() {

                @Override
                public void onConnectionStateChanged(final ShineProfile profile, final ShineProfile.State state) {
                    // Callbacks that arrive while the activity is not visible are ignored
                    // entirely, including the timer stop, so the timeout can still fire for them;
                    // onResume covers a connection that completed meanwhile.
                    if (BPDeviceApp.isActivityVisible()) {
                        final boolean isConnected = ShineProfile.State.CONNECTED == state;
                        // Any state change, connected or not, disarms the timeout because the
                        // outcome is now known.
                        stopConnectionTimeOutTimer();
                        if (isConnected) {
                            BPLogger.d(TAG, "connectDevice - Success to connect to device");
                            // Argument 1 makes the animation callback continue with getDeviceInfo
                            // rather than startMeasure.
                            PlayAnimation(1);
                        } else {
                            // Closing and nulling here keeps later checks of mShineProfile from
                            // calling into a dropped connection.
                            if (mShineProfile != null) {
                                mShineProfile.close();
                                mShineProfile = null;
                                BPLogger.d(TAG, "mShineProfile close");
                            }
                            BPLogger.w(TAG, "connectDevice - Failed to connect to device, state is " + state);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    switchToErrorFragment(ErrorType.CONNECTIONLOST);
                                }
                            });
                        }
                    }
                }

            });
        } catch (IllegalStateException e) {
            // An IllegalStateException from the library counts as a failed connection. The profile
            // is cleared so that the null check below shows the error.
            e.printStackTrace();
            BPLogger.w(TAG, "connectDevice - Failed to connect to device " + e.toString());
            mShineProfile = null;
        }

        // The timer starts only when a profile reference exists; the connection result itself
        // still arrives through the callback.
        if (mShineProfile == null) {
            BPLogger.w(TAG, "connectDevice - Failed to connect to device, shineProfile is null");
            switchToErrorFragment(ErrorType.CONNECTIONLOST);
            return;
        }

        startConnectionTimeOutTimer();
    }

    @Override
    public void EnableButtonSync() {
        // Posted to the UI thread because it is called from library callbacks. It does nothing
        // when no fragment is registered under the InstructionsFragment tag.
        runOnUiThread(new Runnable() {
            public void run() {
                FragmentInstructions fr = (FragmentInstructions)
                        getSupportFragmentManager().findFragmentByTag("InstructionsFragment");
                if (fr != null) {
                    fr.enableSyncButton();
                }
            }
        });

    }

    @Override
    public void disconnectDevice() {
        // Does nothing without an open profile, so repeated calls after the first are no-ops. The
        // stop-connection timestamp is logged only when a profile was actually closed.
        if (mShineProfile != null) {

            BPLogger.d(TAG, "disconnectDevice - Closing ShineProfile");
            mShineProfile.close();
            mShineProfile = null;
            stopProgressAnimation();
            ActivitiesLog.setStopConnectionTimestamp(System.currentTimeMillis());
        }
    }

    @Override
    public void startMeasure() {
        // When Constants.DEBUG is set, random data replaces the device sync entirely, so no
        // connection is needed.
        if (Constants.DEBUG) {
            simulateMeasurement();
            return;
        }

        // When inspectPermissions returns false, nothing happens here.
        if (inspectPermissions()) {
            int age = SPManager.getUserData(this, "userAge");
            float height = SPManager.getUserData(this, "userHeight");
            // Divides the stored height by 100 before it goes into UserProfile, e.g. 175 becomes
            // 1.75f.
            float heightInMeters = height / 100.0f;
            int weight = SPManager.getUserData(this, "userWeight");
            int gender = SPManager.getUserData(this, "userGender");
            BPLogger.v(TAG, "startMeasure - Start collecting data with this user data:" +
                    "\nage = " + age +
                    "\nheight = " + heightInMeters +
                    "\nweight = " + weight +
                    "\ngender = " + gender + " (0 for male; 1 for female)");

            // For age, weight and gender, -1 means not set. Height is checked after conversion, so
            // any stored value of 0 or less fails. Missing data sends the user back with a toast
            // instead of syncing.
            if (age == -1 || heightInMeters <= 0.0f || weight == -1 || gender == -1) {
                Toast.makeText(this, R.string.form_user_data_error, Toast.LENGTH_LONG).show();
                returnToUI();
                return;
            }

            UserProfile profile = new UserProfile(age, heightInMeters, weight, gender);

            if (mShineProfile != null) {
                ActivitiesLog.setStartSyncTimestamp(System.currentTimeMillis());
                // The result code decides the path: SUCCEEDED parses the activities, FAILED shows
                // a measurement error, and any other code shows a communication error carrying the
                // code's name.
                mShineProfile.sync(profile, new ShineProfile.SyncCallback() {

                    @Override
                    public void onSyncCompleted(final SyncResult syncResult, final ShineProfile.ActionResult resultCode) {
                        if (BPDeviceApp.isActivityVisible()) {
                            ActivitiesLog.setStopSyncTimestamp(System.currentTimeMillis());
                            switch (resultCode) {
                                case SUCCEEDED: {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // A good sync clears the problem counter, as a good
                                            // OTA does.
                                            Constants.N_EVLARIA_PROBLEME = 0;
                                            BPLogger.v(TAG, "onSyncCompleted - Success on collecting measurements " + String.valueOf(resultCode));
                                            buildSyncResult(syncResult);

                                            // Annulation du Timer d'incident
                                            try {
                                                // When the error fragment is not present, the lookup
                                                // yields null and the resulting exception is
                                                // swallowed, so a successful sync never fails at
                                                // this step.
                                                getFragmentDeviceError().stopCountErrorSyncTimer();
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                    break;
                                }

                                case FAILED: {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            BPLogger.v(TAG, "onSyncCompleted - Failed collecting measurements " + String.valueOf(resultCode));
                                            // Stops the timed progress animation before the error
                                            // fragment replaces the measuring screen.
                                            stopProgressAnimation();
                                            switchToErrorFragment(ErrorType.MEASUREMENTFAILED);
                                        }
                                    });
                                    break;
                                }

                                default: {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            BPLogger.v(TAG, "onSyncCompleted - Result of sync is " + String.valueOf(resultCode));
                                            switchToErrorFragment(ErrorType.COMMUNICATIONERROR, resultCode.name());
                                        }
                                    });
                                }
                            }
                        }

                    }

                });
            } else {
                BPLogger.w(TAG, "startMeasure - mShineProfile is null!");
                switchToErrorFragment(ErrorType.CONNECTIONLOST);
            }
        }
    }

    @Override
    public void getDeviceInfo() {
        // Without a profile nothing happens, and the sync button stays in its initial state.
        if (mShineProfile != null) {

            BPLogger.v(TAG, "getDeviceInfo - Gathering other info from device (device family is " + mShineProfile.getDeviceFamily() + ")");

            mShineProfile.getDeviceConfiguration(new ShineProfile.ConfigurationCallback() {

                @Override
                public void onConfigCompleted(ActionID actionID, final ShineProfile.ActionResult result, Hashtable<ShineProperty, Object> table) {
                    if (BPDeviceApp.isActivityVisible()) {
                        // The configuration session is read from the result table before the
                        // result code is checked; it is only dereferenced on success.
                        ConfigurationSession data =
                                (ConfigurationSession) table.get(ShineProperty.SHINE_CONFIGURATION_SESSION);

                        if (result == ShineProfile.ActionResult.SUCCEEDED) {
                            BPLogger.v(TAG, "onConfigCompleted - Results" + buildShineConfigurationString(data));
                            // The battery level is stored as a string for this device kind, then
                            // checked by the parent's inspectBatteryLevel.
                            FavoriteDeviceManager.saveBatteryLevel(ActivityShine.this, mCurrentDevice,
                                    Short.toString(data.mShineConfiguration.mBatteryLevel));

                            inspectBatteryLevel(data.mShineConfiguration.mBatteryLevel);
                            // Sync is enabled on both branches, so a failed configuration read
                            // does not block measuring.
                            EnableButtonSync();
                        } else {
                            EnableButtonSync();
                            BPLogger.w(TAG, "onConfigCompleted - Can't find device configuration data, result code is " + result);
                        }

                    }
                }

            });
        }
    }

    @Override
    public void simulateMeasurement() {
        BPLogger.v(TAG, "simulateMeasures - Here we go!");
        // 4320 matches the number of fake entries, so the bar can reach its end.
        initProgressBar(4320);

        List<Activity> activityList = new ArrayList<>();
        Random r = new Random();
        for (int i = 0; i < 4320; i++) {
            // Timestamps step back 10 ms per entry from now, so entry 0 is the newest; each of the
            // four random fields is 0 to 9.
            long timestamp = System.currentTimeMillis() - i * 10;
            Activity a = new Activity(timestamp, timestamp,
                    r.nextInt(10),
                    r.nextInt(10),
                    r.nextInt(10),
                    r.nextInt(10));

            activityList.add(a);
        }

        // Runs the same parsing path as a real sync, so the debug flow ends at the results
        // fragment too.
        InspectSyncResultTask task = new InspectSyncResultTask(activityList);
        task.execute();
    }

    @Override
    public boolean isDataCollected() {
        return this.mSteps.isEmpty() &&
                this.mCalories.isEmpty() &&
                this.mDistance.isEmpty() &&
                this.mTimestamp.isEmpty();
    }

    @Override
    public Bundle createBundleOfResults() {
        Bundle extras_to_send = new Bundle();

        // Reads the stored last-sync value for this device's address before overwriting it with
        // the current time. The bundle therefore carries the previous sync time, put under
        // ShineLastSyncDiff exactly as loaded.
        if (mShineProfile != null) {
            long timestamp = FavoriteDeviceManager.loadLastSync(getApplicationContext(),
                    mShineProfile.getDevice().getAddress());
            extras_to_send.putLong("ShineLastSyncDiff", timestamp);

            FavoriteDeviceManager.saveLastSync(getApplicationContext(),
                    mShineProfile.getDevice().getAddress(),
                    System.currentTimeMillis());
        } else {
            BPLogger.w(TAG, "updateView - Setting 0 as last sync, because mShineProfile is null");
            extras_to_send.putLong("ShineLastSyncDiff", 0);
        }

        extras_to_send.putSerializable("device", Utils.Devices.shine2);

        return extras_to_send;
    }

    /**
     * Formats the configuration fields one per line for the log. data must be non-null, since
     * every field is read without a check.
     */
    private String buildShineConfigurationString(ConfigurationSession data) {
        StringBuilder builder = new StringBuilder();

        builder.append("\nTimeStamp: ");
        builder.append(data.mTimestamp);
        builder.append("\nPartialSecond: ");
        builder.append(data.mPartialSecond);
        builder.append("\nTimeZoneOffset: ");
        builder.append(data.mTimeZoneOffset);
        builder.append("\nActivityPoint: ");
        builder.append(data.mShineConfiguration.mActivityPoint);
        builder.append("\nGoalValue: ");
        builder.append(data.mShineConfiguration.mGoalValue);
        builder.append("\nClockState: ");
        builder.append(data.mShineConfiguration.mClockState);
        builder.append("\nBatteryLevel: ");
        builder.append(data.mShineConfiguration.mBatteryLevel);

        return builder.toString();
    }

    private void buildSyncResult(SyncResult syncResult) {
        if (syncResult != null) {
            if (syncResult.activities != null) {
                // The bar's maximum is the entry count, so each published index maps one to one
                // onto it.
                initProgressBar(syncResult.activities.size());
                InspectSyncResultTask task = new InspectSyncResultTask(syncResult.activities);
                task.execute();
            }
        } else {
            // A null result still reaches the results screen, with zero totals and both timestamps
            // set to now.
            Bundle extras = new Bundle();
            extras.putInt("ShineSteps", 0);
            extras.putFloat("ShineCalories", 0.0f);
            extras.putFloat("ShineDistance", 0.0f);
            extras.putLong("ShineTimestamp", System.currentTimeMillis());
            extras.putLong("LastShineTimestamp", System.currentTimeMillis());
            extras.putAll(createBundleOfResults());
            updateView(extras, new FragmentEvlariaResults());
        }
    }

    /**
     * setProgressMaxSize also stops the 6-second timed fill, so the bar switches from the
     * animation to real parse progress.
     */
    private void initProgressBar(int max) {
        if (getFragmentMeasuring() != null) {
            getFragmentMeasuring().setProgressMaxSize(max);
        }
    }

    private void stopProgressAnimation() {
        if (getFragmentMeasuring() != null) {
            getFragmentMeasuring().StopAnimateProgress();
        }
    }

    /**
     * Looked up by tag on each call, so it returns null whenever the measuring fragment is not in
     * the fragment manager.
     */
    FragmentMeasuring getFragmentMeasuring() {
        return (FragmentMeasuring) getSupportFragmentManager().findFragmentByTag("MeasuringFragment");
    }

    /**
     * -1 is passed through to mean fill the bar; see FragmentMeasuring.setProgress.
     */
    private void setCurrentProgress(int progress) {
        FragmentMeasuring fragment = (FragmentMeasuring) getSupportFragmentManager().findFragmentByTag("MeasuringFragment");
        if (fragment != null) {
            fragment.setProgress(progress);
        }
    }

    /**
     * Settings opens with request code 2, so its answer comes back to onActivityResult; the
     * user-info screen opens without expecting a result.
     */
    public void editInfo(View view) {
        switch (view.getId()) {
            case R.id.buttonSettingDevice: {
                Intent intent = new Intent(this, ActivitySettings.class);
                startActivityForResult(intent, 2);
            }
            break;
            case R.id.userDataButton: {
                Intent intent = new Intent(this, ActivityUserInfo.class);
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 2 from any started screen finishes this activity; other codes are
        // ignored.
        switch (resultCode) {
            case 2: {
                finish();
                break;
            }
        }
    }

    /**
     * Runs on the Timer thread. The identity check drops a task that was replaced after it was
     * dispatched. The profile is closed from this thread, and only the fragment switch is posted
     * to the UI thread.
     */
    private void onConnectingTimedOut(ConnectingTimedOutTimerTask timerTask) {
        if (timerTask == mCurrentConnectingTimeOutTimerTask) {
            mCurrentConnectingTimeOutTimerTask = null;
            disconnectDevice();
            runOnUiThread(new Runnable() {
                public void run() {
                    switchToErrorFragment(ErrorType.COMMUNICATIONERROR);
                }
            });
        }
    }

    private void startConnectionTimeOutTimer() {
        // Stopping first prevents two armed tasks. A new task is built on each call because a
        // TimerTask cannot be scheduled twice.
        stopConnectionTimeOutTimer();
        mCurrentConnectingTimeOutTimerTask = new ConnectingTimedOutTimerTask();
        mConnectingTimeOutTimer.schedule(mCurrentConnectingTimeOutTimerTask, CONNECTING_TIMEOUT);
    }

    private void stopConnectionTimeOutTimer() {
        if (mCurrentConnectingTimeOutTimerTask != null) {
            // The flag is checked in run(), which covers a task the Timer has already dispatched
            // when cancel() arrives.
            mCurrentConnectingTimeOutTimerTask.mIsCancelled = true;
            mCurrentConnectingTimeOutTimerTask.cancel();
        }
    }

    /**
     * Plays an animation on the device, then chains the next step whatever the animation's
     * outcome. withFunction 1 reads device info (used after connecting), and any other value
     * starts the sync (2 comes from the sync button). Without a profile nothing happens, so the
     * chain stops there.
     */
    public void PlayAnimation(final int withFunction) {
        if (mShineProfile != null) {
            mShineProfile.playAnimation(new ShineProfile.ConfigurationCallback() {
                @Override
                public void onConfigCompleted(ActionID actionID, final ShineProfile.ActionResult result, Hashtable<ShineProperty, Object> resultMap) {
                    if (result == ShineProfile.ActionResult.SUCCEEDED) {
                        BPLogger.v(TAG, "PLAY ANIMATION SUCCEEDED");
                    } else {
                        BPLogger.v(TAG, "PLAY ANIMATION FAILED");
                    }

                    if (withFunction == 1) {
                        getDeviceInfo();
                    } else {
                        startMeasure();
                    }
                }

            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During an OTA, isDeviceBusy shows a toast, and returning false leaves the key to default
        // handling. Otherwise back opens the cancel confirmation with argument 2, and every key is
        // reported as handled.
        if (isDeviceBusy())
            return false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openConfirmationCancelDialog(2);
        }
        return true;
    }

    @Override
    protected void onResume() {
        // If the connection completed while the activity was not visible, the callback skipped its
        // work; this re-enables sync and disarms the timeout on return.
        if (mShineProfile != null) {
            if (mShineProfile.getState().equals(ShineProfile.State.CONNECTED)) {
                EnableButtonSync();
                stopConnectionTimeOutTimer();
            }
        }

        super.onResume();
    }

    @Override
    public void OpenInstructionsFragment(String deviceName) {
        BPLogger.d(TAG, "current device:" + deviceName);

        Fragment f;
        if (getFragmentInstructions() != null) {
            f = getFragmentInstructions();
        } else {
            f = new FragmentInstructions();
        }

        Bundle args = new Bundle();
        args.putString("deviceKey", deviceName);
        f.setArguments(args);

        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, f,
                "InstructionsFragment").addToBackStack(null).commit();
        getSupportFragmentManager().executePendingTransactions();
    }

    public FragmentInstructions getFragmentInstructions() {
        return (FragmentInstructions)
                getSupportFragmentManager().findFragmentByTag("InstructionsFragment");
    }

    /**
     * mShineProfile must be non-null here. Either outcome ends in the restart dialog, each with
     * its own message.
     */
    public void startOTA(byte[] data) {
        mShineProfile.ota(data, new ShineProfile.OTACallback() {
                    @Override
                    public void onOTAProgressChanged(float progress) {
                        // Library progress is multiplied by 1000 and truncated for the error
                        // fragment, e.g. 0.2507 becomes 250.
                        BPLogger.d(TAG, "OTAFunction onOTAProgressChanged : " + (int) (progress * 1000));
                        getFragmentDeviceError().setProgressVal((int) (progress * 1000));
                    }

                    @Override
                    public void onOTACompleted(ShineProfile.ActionResult result) {
                        if (ShineProfile.ActionResult.SUCCEEDED == result) {
                            Constants.N_EVLARIA_PROBLEME = 0;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    RestartApp(getString(R.string.dialog_msg_restart_app));
                                }
                            });
                            BPLogger.d(TAG, "OTA COMPLETED - SHINE RESET");
                        } else {
                            BPLogger.d(TAG, "OTA FAILED");
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    RestartApp(getString(R.string.measure_at_ota_problem));
                                }
                            });
                        }

                    }

                }
        );

        BPLogger.d(TAG, "OTAFunction startOTA");
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks and closes it. It returns null when
     * reading fails or the stream is null; a null stream surfaces as the NullPointerException
     * caught here.
     */
    private byte[] readRawResourceFile(InputStream inputStream) {
        byte[] data = null;

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            for (int len; (len = inputStream.read(buffer)) != -1; ) {
                byteStream.write(buffer, 0, len);
            }
            byteStream.flush();
            byteStream.close();
            inputStream.close();
            data = byteStream.toByteArray();

        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException");
        } catch (IOException e) {
            Log.e(TAG, "IOException");
        } catch (NullPointerException e) {
            Log.e(TAG, "NullPointerException");
        }
        BPLogger.d(TAG, "OTAFunction readRawResourceFile");
        return data;
    }

    private void onFirmwareSelected(InputStream inputStream) {

        byte[] firmwareBinData = readRawResourceFile(inputStream);
        // Null or empty data stops before OTA, with a toast.
        if ((firmwareBinData == null) || (firmwareBinData.length <= 0)) {
            Toast.makeText(this, "Invalid data", Toast.LENGTH_SHORT).show();
        } else {
            BPLogger.d(TAG, "OTAFunction onFirmwareSelected");
            startOTA(firmwareBinData);
        }
    }

    @Override
    public void permanent_probleme_solution() {
        BPLogger.d(TAG, "OTAFunction permanent_probleme_solution");
        InputStream input = null;

        try {
            input = getAssets().open("evlaria_firmware.bin");
        } catch (IOException e) {
            e.printStackTrace();
        }
        onFirmwareSelected(input);
    }

    @Override
    public FragmentDeviceError getFragmentDeviceError() {
        return (FragmentDeviceError) getSupportFragmentManager().findFragmentByTag(
                "DeviceErrorFragment");
    }

    public void RestartApp(String msg) {
        // The dialog cannot be cancelled, so OK is the only way out. OK reuses the shared
        // Constants.DataIntent, retargets it to the splash screen, and finishes this activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_restart_app);
        builder.setMessage(msg);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = Constants.DataIntent;
                intent.setClass(getApplicationContext(), ActivitySplash.class);
                startActivity(intent);
                finish();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public boolean isDeviceBusy() {
        try {
            if (mShineProfile.getCurrentAction() != null) {
                if (mShineProfile.getCurrentAction().equals(ActionID.OTA)) {
                    BPLogger.d(TAG, "Misfitaction:" + mShineProfile.getCurrentAction().name());
                    Toast.makeText(this, R.string.dialog_evlaria_busy_app, Toast.LENGTH_LONG).show();
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void ApplicationExit() {
        // Interrupts any running action before closing, then lets the parent exit.
        if (mShineProfile != null) {
            mShineProfile.interrupt();
            BPLogger.d(TAG, "disconnectDevice - Closing ShineProfile");
            mShineProfile.close();
            ActivitiesLog.setStopConnectionTimestamp(System.currentTimeMillis());
        }
        super.ApplicationExit();
    }

    /**
     * Shows the totals from its arguments. On validation it sends or skips, depending on whether
     * stored entries exist.
     */
    public static class FragmentEvlariaResults extends FragmentResults {
        private static final String TAG = "ActivityShine$FragmentEvlariaResults";

        private boolean mNewDataToSend = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_shine_validation, container, false);

            Bundle arguments = getArguments();
            // Keys match those put in by InspectSyncResultTask and buildSyncResult; missing keys
            // read as 0.
            int steps = arguments.getInt("ShineSteps", 0);
            float calories = arguments.getFloat("ShineCalories", 0.0f);
            float distance = arguments.getFloat("ShineDistance", 0.0f);
            long timestamp = arguments.getLong("ShineTimestamp", 0);
            long lastEvlariaTimestamp = arguments.getLong("LastShineTimestamp", 0);

            BPLogger.v(TAG, "onCreateView - Total steps " + steps +
                    " total calories " + calories +
                    " total distance " + distance +
                    " first timestamp " + timestamp +
                    " last timestamp : " + lastEvlariaTimestamp);
            final TextView stepsTextView = view.findViewById(R.id.textViewValue1);
            final TextView distanceTextView = view.findViewById(R.id.textViewValue2);
            final TextView caloriesTextView = view.findViewById(R.id.textViewValue3);

            final TextView lastSyncTextView = view.findViewById(R.id.textViewLastSync);
            final ScrollView scrollView = view.findViewById(R.id.hideShineMeasurment);
            final LinearLayout layout = view.findViewById(R.id.LLShineMeasurement);
            Utils.CheckDisplayMeasures(getContext(), layout, scrollView);
            stepsTextView.setText(String.valueOf(steps));
            // Calories and distance are rounded to whole numbers, e.g. 12.6 shows as 13.
            caloriesTextView.setText(String.valueOf(Math.round(calories)));
            distanceTextView.setText(String.valueOf(Math.round(distance)));
            // The shown date comes from the first entry's timestamp; 0 means now (see
            // TimeStampToDate).
            lastSyncTextView.setText(TimeStampToDate(timestamp));

            // This global flag is set as soon as the results are shown.
            Constants.DATA_DIDNT_SENT = true;

            Button validateButton = view.findViewById(R.id.validateMeasure);
            validateButton.setOnClickListener(this);

            // Data is sent only when hasNoEvlariaMeasures returns false. Otherwise
            // sendMeasurement skips instead.
            mNewDataToSend = !SPManager.hasNoEvlariaMeasures(getActivity());
            return view;
        }

        /**
         * Formats milliseconds in the device's default time zone as day/month/year with a 12-hour
         * clock and AM/PM marker; 0 is replaced by the current time.
         */
        public String TimeStampToDate(long LastSyncTime) {
            long yourmilliseconds;
            if (LastSyncTime == 0)
                yourmilliseconds = System.currentTimeMillis();
            else
                yourmilliseconds = LastSyncTime;

            java.sql.Timestamp lastUTCTime = new java.sql.Timestamp(yourmilliseconds);
            TimeZone tz = Calendar.getInstance().getTimeZone();

            Date resultdate = new Date(lastUTCTime.getTime());

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");

            sdf.setTimeZone(tz);
            return sdf.format(resultdate);
        }

        @Override
        public void sendMeasurement() {
            if (mNewDataToSend) {
                super.sendMeasurement();
            } else {
                super.skipMeasurement();
            }
        }


        @Override
        public Bundle createBundleOfMeasures() {
            BPLogger.d(TAG, "createBundleOfMeasures");

            Bundle extras = new Bundle();
            extras.putString("deviceKey", Utils.Devices.shine2.name());
            return extras;
        }
    }

    /**
     * Shows a wave GIF and a progress bar. The bar first runs a 6-second timed fill, then tracks
     * parse progress once the activity sets a maximum.
     */
    public static class FragmentMeasuring extends Fragment {
        private static final String TAG = "ActivityShine$FragmentMeasuring";
        private ProgressBar mProgressBar;
        private GifImageView mGifImageView;
        private GifDrawable mGifDrawable;
        private CountDownTimer countDownTimer;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            BPLogger.i(TAG, "onCreateView");
            View view = inflater.inflate(R.layout.fragment_shine_measuring, container, false);
            mProgressBar = view.findViewById(R.id.progressBarResult);
            // 100 steps fit the timed fill: 6000 ms in 100 ms ticks.
            mProgressBar.setMax(100);
            InitAnimateProgress();
            mGifImageView = view.findViewById(R.id.centeredWave);
            // The timer was created just above, so this condition holds and the timed fill starts
            // with the view.
            if (countDownTimer != null) {
                PlayAnimateProgress();
            }
            try {
                mGifDrawable = new GifDrawable(getResources(), R.drawable.wave_azul);
                mGifImageView.setImageDrawable(mGifDrawable);
            } catch (IOException e) {
                BPLogger.w(TAG, "onCreateView - Can't create gif drawable");
                e.printStackTrace();
                // Falls back to a static image when the GIF cannot be decoded.
                mGifImageView.setImageResource(R.drawable.ic_wave_azul);
            }

            if (mGifDrawable != null) {
                mGifDrawable.start();
            }
            return view;
        }

        public void stopAnimation() {
            if (mGifDrawable != null) {
                mGifDrawable.stop();
            }
        }

        /**
         * Needs onCreateView to have run, since it uses mProgressBar.
         */
        public void setProgressMaxSize(int maxSize) {
            StopAnimateProgress();
            BPLogger.v(TAG, "setProgressMaxSize - Setting max as " + maxSize);
            mProgressBar.setMax(maxSize);
        }


        public void setProgress(int progress) {
            // -1 means complete: the bar jumps to its maximum after the calling thread sleeps 500
            // ms.
            if (progress == -1) {
                progress = mProgressBar.getMax();
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                    BPLogger.d(TAG, e.getMessage());
                }
            }

            BPLogger.v(TAG, "setProgress - Progress is " + progress);
            // The animated setProgress overload exists only from API 24 (N); older versions set
            // the value directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mProgressBar.setProgress(progress, true);
            } else {
                mProgressBar.setProgress(progress);
            }
        }

        public void InitAnimateProgress() {
            countDownTimer = new CountDownTimer(6000, 100) {
                public void onTick(long millisUntilFinished) {
                    // Elapsed time in tenths of a second: with 4500 ms left, (6000 - 4500) / 100 =
                    // 15.
                    int progress = (int) (6000 - (millisUntilFinished)) / 100;
                    setProgress(progress);
                }

                public void onFinish() {
                    // Nulling the field lets PlayAnimateProgress build a fresh timer next time.
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
            };
        }

        public void PlayAnimateProgress() {
            // A finished or stopped timer is left null, so it is rebuilt before starting.
            if (countDownTimer == null) {
                InitAnimateProgress();
            }
            countDownTimer.start();
        }

        public void StopAnimateProgress() {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
        }
    }

    /**
     * Shows the device-specific guide animation and a sync button that stays in its layout state
     * until the activity calls enableSyncButton.
     */
    public static class FragmentInstructions extends Fragment implements View.OnClickListener {
        private static final String TAG = "ActivityShine$FragmentInstructions";
        private Button mSyncButton;
        private LinearLayout LayoutLowBattery;
        private TextView textViewBattery;
        private TextView textViewMsgInformation;
        private AVLoadingIndicatorView loadingIndicatorConnection;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_shine_instructions, container, false);

            // Requires the deviceKey argument set by OpenInstructionsFragment. A name equal to
            // ray, ignoring case, selects the Ray guide; any other name selects the Shine guide.
            String device = getArguments().getString("deviceKey");
            BPLogger.d(TAG, "onCreateView - Creating view with device " + device);

            GifImageView imageGif = view.findViewById(R.id.gifImageView);
            GifDrawable gifFromResource = null;
            if (device.equalsIgnoreCase("ray")) {
                try {
                    gifFromResource = new GifDrawable(getResources(), R.drawable.anim_guide_ray);
                    imageGif.setImageDrawable(gifFromResource);
                } catch (Exception e) {
                    BPLogger.w(TAG, "onCreateView - Can't create gif drawable (RAY)");
                    e.printStackTrace();
                }
            } else {
                try {
                    gifFromResource = new GifDrawable(getResources(), R.drawable.anim_guide_shine);
                    imageGif.setImageDrawable(gifFromResource);
                } catch (Exception e) {
                    BPLogger.w(TAG, "onCreateView - Can't create gif drawable (SHINE)");
                    e.printStackTrace();
                }
            }

            if (gifFromResource != null) {
                gifFromResource.start();
            }

            View backButton = view.findViewById(R.id.measureBackButton);
            backButton.setOnClickListener(this);
            mSyncButton = view.findViewById(R.id.takeMeasure);
            mSyncButton.setOnClickListener(this);
            loadingIndicatorConnection = view.findViewById(R.id.loadingIndicatorConnection);
            loadingIndicatorConnection.setVisibility(View.VISIBLE);
            textViewBattery = view.findViewById(R.id.textViewEvlaria_batterie);
            textViewMsgInformation = view.findViewById(R.id.text_information);
            LayoutLowBattery = view.findViewById(R.id.LayoutLowBattery);
            // Back is blocked, with a toast only, until enableSyncButton sets this flag to true.
            Constants.ENABLE_KILL_APP = false;
            return view;
        }

        public void displayLowBatteryWarning() {
            LayoutLowBattery.setVisibility(View.VISIBLE);
            textViewBattery.setText(getString(R.string.measure_battery));
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.measureBackButton:
                    if (Constants.ENABLE_KILL_APP) {
                        ActivityDevice activity = (ActivityDevice) getActivity();
                        if (activity != null) {
                            activity.returnToUI();
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.dialog_please_wait, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.takeMeasure:
                    ActivityShine activity = (ActivityShine) getActivity();
                    if (activity != null) {
                        // The measuring fragment goes in first so that progress calls from the
                        // sync find it; PlayAnimation(2) then starts the sync after the device
                        // animation.
                        activity.switchFragment(new FragmentMeasuring(), "MeasuringFragment");
                        activity.PlayAnimation(2);
                    }
                    break;
            }

        }

        /**
         * Private, yet callable from the enclosing activity because this is a nested class. It
         * also hides the loading indicator and unblocks the back button.
         */
        private void enableSyncButton() {
            mSyncButton.setEnabled(true);
            mSyncButton.setVisibility(View.VISIBLE);
            mSyncButton.setText(R.string.measure_init_at_button);
            loadingIndicatorConnection.setVisibility(View.INVISIBLE);
            textViewMsgInformation.setText(getString(R.string.measure_activate_ready));
            Constants.ENABLE_KILL_APP = true;
        }
    }

    /**
     * An inner, non-static task, so it fills the activity's lists and calls its methods. The list
     * is parsed on a background thread, while progress and the result return on the UI thread.
     */
    private class InspectSyncResultTask extends AsyncTask<Object, Integer, Bundle> {
        private List<Activity> mActivityList;

        InspectSyncResultTask(List<Activity> activityList) {
            super();
            mActivityList = activityList;
        }

        @Override
        protected void onPreExecute() {
            ActivitiesLog.setStartElaborateDataTimestamp(System.currentTimeMillis());
        }

        @Override
        protected Bundle doInBackground(Object... params) {
            long shineTimestamp = 0;
            long ShineLastTimestamp = 0;
            long activityTimestampMicroseconds = 0;

            int totalSteps = 0;
            float totalCalories = 0;
            float totalDistance = 0;

            try {
                int size = mActivityList.size();
                int lastTimestampIndex = size - 1;
                if (size > 0) {
                    // Entry 0 and the final entry supply the two timestamps; an empty list leaves
                    // both at 0.
                    shineTimestamp = mActivityList.get(0).mEndTimestamp;
                }
                if (size > 0) {
                    ShineLastTimestamp = mActivityList.get(lastTimestampIndex).mEndTimestamp;
                }

                // An empty list skips the loop and yields zero totals with timestamps of 0, which
                // the results fragment shows as now.
                for (int i = 0; i < mActivityList.size(); i++) {
                    Activity activity = mActivityList.get(i);
                    // Totals include every entry, empty or not; only the stored lists drop empty
                    // entries.
                    totalSteps += activity.mBipedalCount;
                    totalCalories += activity.mCalories;
                    totalDistance += activity.mDistance;

                    // Multiplied by 1000 before storing, e.g. an end timestamp of 1234 is stored
                    // as 1234000.
                    activityTimestampMicroseconds = activity.mEndTimestamp * 1000L;

                    BPLogger.v(TAG, "doInBackground - Inspecting activity timestamp = " + activity.mEndTimestamp + " (microsecond = " + activityTimestampMicroseconds + ")" +
                            " steps = " + activity.mBipedalCount +
                            " calories = " + activity.mCalories +
                            " distance = " + activity.mDistance + " " + ShineLastTimestamp);

                    boolean emptyData = (activity.mBipedalCount == 0
                            && activity.mCalories == 0
                            && activity.mDistance == 0);

                    // isLastData is true only for the final entry. An
                    // all-zero entry is therefore dropped from the per-entry lists unless it is
                    // the last one. For example, counts 5,0,0 keep the first and third entries.
                    boolean isLastData = (i == lastTimestampIndex);

                    if (emptyData && !isLastData) {
                        ActivitiesLog.addNullActivity();
                    } else {
                        mSteps.add(activity.mBipedalCount);
                        mCalories.add(activity.mCalories);
                        mDistance.add(activity.mDistance);
                        mTimestamp.add(activityTimestampMicroseconds);
                    }

                    // Each index is published, so with the bar's maximum set to the list size the
                    // bar advances one step per entry.
                    publishProgress(i);
                }
            } catch (Exception e) {
                // Any exception abandons the whole parse, and returning null makes onPostExecute
                // show a communication error.
                BPLogger.w(TAG, "doInBackground - Error while parsing Evlaria activities list " + e.toString());
                e.printStackTrace();
                return null;
            }

            Bundle extras = new Bundle();
            extras.putInt("ShineSteps", totalSteps);
            extras.putFloat("ShineCalories", totalCalories);
            extras.putFloat("ShineDistance", totalDistance);
            // Both timestamps are multiplied by 1000 as well before they reach the results
            // fragment.
            extras.putLong("ShineTimestamp", shineTimestamp * 1000);
            extras.putLong("LastShineTimestamp", ShineLastTimestamp * 1000);
            // The four per-entry lists are saved from this background thread before the result is
            // returned.
            SPManager.saveEvlariaData(getApplicationContext(), "ShineTotalSteps", mSteps);
            SPManager.saveEvlariaData(getApplicationContext(), "ShineTotalCalories", mCalories);
            SPManager.saveEvlariaData(getApplicationContext(), "ShineTotalDistance", mDistance);
            SPManager.saveEvlariaData(getApplicationContext(), "ShineTotalTimestamp", mTimestamp);

            return extras;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread for each published index and counts one raw entry in the log.
            setCurrentProgress(values[0]);
            ActivitiesLog.incrementRawDataReceived();
        }

        @Override
        protected void onPostExecute(Bundle extras) {
            ActivitiesLog.setStopElaborateDataTimestamp(System.currentTimeMillis());
            if (extras != null) {
                // -1 fills the bar, after the 500 ms pause in setProgress, before the results
                // replace the screen.
                setCurrentProgress(-1);
                // Adds the last-sync and device extras; this call also saves the current time as
                // the device's last sync.
                extras.putAll(createBundleOfResults());
                updateView(extras, new FragmentEvlariaResults());
            } else {
                switchToErrorFragment(ErrorType.COMMUNICATIONERROR);
            }
        }

    }

    /**
     * A one-shot timeout task. mIsCancelled is set by stopConnectionTimeOutTimer and read in run()
     * on the Timer thread.
     */
    private class ConnectingTimedOutTimerTask extends TimerTask {
        boolean mIsCancelled;

        ConnectingTimedOutTimerTask() {
            super();
            mIsCancelled = false;
        }

        @Override
        public void run() {
            if (!mIsCancelled) {
                onConnectingTimedOut(this);
            }
        }
    }

}
