/*
 * Drives a PO3 pulse oximeter through the iHealth SDK, from connecting and showing instructions to
 * measuring and presenting results. onCreate shows FragmentInstructions and connects.
 * connectToDevice registers mIHealthDevicesCallback, fetches the Po3Control and requests the
 * battery level. Starting a measure resets both readings to -1 and shows FragmentMeasuring. The
 * callback then fills the readings from live and result JSON, re-arms the measuring fragment's tip
 * timer on each live sample and, on a final result, shows FragmentPO3Results with a bundle built
 * from the readings. The controller is static, so every instance and the nested results fragment
 * share it.
 */
package com.velraria.bepatient.bepatientdevice.devices.ihealth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.devices.ActivityDevice;
import com.velraria.bepatient.bepatientdevice.devices.FragmentResults;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.FavoriteDeviceManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.ActivitiesLog;
import com.velraria.bepatient.logger.BPLogger;
import com.ihealth.communication.control.Po3Control;
import com.ihealth.communication.manager.iHealthDevicesManager;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ActivityPO3 extends ActivityIHealth {
    private final static String TAG = ActivityPO3.class.getSimpleName();
    /**
     * Static so that the nested static FragmentPO3Results can hand it to setiHealthDevice;
     * resetController clears it, and onCreate reconnects when it is null.
     */
    private static Po3Control mPO3Control;
    /**
     * -1 means no reading yet; isDataCollected needs both this and mPulse to be above zero.
     */
    private int mOxygenSaturation = -1;
    private int mPulse = -1;

    /**
     * Id returned by registerClientCallback; the same id sets the PO3 filter and unregisters the
     * callback in onDestroy.
     */
    protected int clientId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        changeStatusBarColor(R.color.primary_dark_5);

        // The instructions are the first screen, unless the fragments are restored. Their
        // takeMeasure button calls startMeasure.
        if (savedInstanceState == null) {
            FragmentInstructions fragmentInstructions = new FragmentInstructions();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragmentInstructions, "InstructionsFragment")
                    .addToBackStack(null)
                    .commit();
        }


        mCurrentDevice = Utils.Devices.po3;
        // A new instance still holds the int default 0 in clientId, so the second test holds and
        // connectToDevice runs on every create.
        if (mPO3Control == null || clientId != -1) {
            connectToDevice();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BPLogger.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BPLogger.v(TAG, "onDestroy - clientId is " + clientId);
        // Unregisters using the id from the most recent connectToDevice call.
        iHealthDevicesManager.getInstance().unRegisterClientCallback(clientId);
    }

    @Override
    public void resetController() {
        BPLogger.v(TAG, "resetController");
        // The next onCreate sees null and connects again.
        mPO3Control = null;
    }

    @Override
    public void connectToDevice() {
        String mac = getIntent().getStringExtra("mac");
        BPLogger.d(TAG, "onCreate - Connecting to " + mac);

        // Registration comes before the control lookup so that the battery reply requested by
        // getDeviceInfo has a callback to reach, and the filter limits that callback to the "PO3"
        // device type.
        clientId = iHealthDevicesManager.getInstance().
                registerClientCallback(mIHealthDevicesCallback);
        iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(clientId, "PO3");

        // get control for this device
        mPO3Control = iHealthDevicesManager.getInstance().getPo3Control(mac);
        // A null control ends here with the connection-lost error and no battery request;
        // otherwise the last-sync time is stored as the current epoch milliseconds before device
        // info is requested.
        if (mPO3Control != null) {
            BPLogger.d(TAG, "connectToDevice - PO3 control is OK " + mac);
            FavoriteDeviceManager.saveLastSync(getApplicationContext(), mac, System.currentTimeMillis());
            getDeviceInfo();
        } else {
            BPLogger.w(TAG, "connectToDevice - mPO3Control is null " + mac);
            switchToErrorFragment(ErrorType.CONNECTIONLOST);
        }
    }

    @Override
    public void disconnectDevice() {
        if (mPO3Control != null) {
            mPO3Control.disconnect();
        }
    }

    @Override
    public void startMeasure() {
        // In debug builds the device is bypassed and fixed readings are shown.
        if (Constants.DEBUG) {
            simulateMeasurement();
            return;
        }

        // When inspectPermissions returns false, nothing is started here.
        if (inspectPermissions()) {
            if (mPO3Control != null) {
                // Readings are reset before starting so that values from an earlier measure cannot
                // make isDataCollected true; the fragment's tag "MeasuringFragment" is the one the
                // live-data handler looks up.
                mPulse = -1;
                mOxygenSaturation = -1;
                switchFragment(new FragmentMeasuring(), "MeasuringFragment");
                mPO3Control.startMeasure();
            } else {
                BPLogger.w(TAG, "startMeasure - mPO3Control is null!");
                switchToErrorFragment(ErrorType.CONNECTIONLOST);
            }
        }
    }

    @Override
    public boolean checkRawDataConsistency(Object... args) {
        boolean isDataValid = true;

        int oxygenSaturation = (int) args[0];
        int pulse = (int) args[1];

        if (oxygenSaturation <= 70 || oxygenSaturation > 100) {
            // too high or too low oxygen is marked as invalid data
            isDataValid = false;
        }

        if (pulse <= 30 || pulse >= 250) {
            // too high or too low pulse is marked as invalid data
            isDataValid = false;
        }

        if (!isDataValid) {
            ActivitiesLog.incrementRawDataNotValid();
        }
        return isDataValid;
    }

    @Override
    public void getDeviceInfo() {
        // Only the battery is requested; its answer arrives later as the "battery_po" action.
        if (mPO3Control != null) {
            BPLogger.v(TAG, "getDeviceInfo - Gathering other info from device");
            // After connection, request device information
            mPO3Control.getBattery();
        }
    }

    @Override
    public void simulateMeasurement() {
        BPLogger.v(TAG, "simulateMeasures - Here we go!");
        // 97 and 70 both lie inside the ranges checkRawDataConsistency accepts.
        mOxygenSaturation = 97;
        mPulse = 70;
        updateView(createBundleOfResults(), new FragmentPO3Results());
    }

    @Override
    public boolean isDataCollected() {
        // The test is strictly positive, so both -1 and 0 count as missing.
        return mOxygenSaturation > 0 && mPulse > 0;
    }

    @Override
    public Bundle createBundleOfResults() {
        // These keys must match what FragmentPO3Results reads in onCreateView.
        Bundle resultsBundle = new Bundle();
        resultsBundle.putInt("PO3OxygenSaturation", mOxygenSaturation);
        resultsBundle.putInt("PO3Pulse", mPulse);
        resultsBundle.putSerializable("device", Utils.Devices.po3);
        return resultsBundle;
    }

    /**
     * Results screen that shows the oxygen and pulse passed in its arguments and returns them as a
     * measure bundle keyed by device name.
     */
    public static class FragmentPO3Results extends FragmentResults {
        private static final String TAG = "ActivityPO3$FragmentPO3Results";

        private int mOxygenSaturation = -1;
        private int mPulse = -1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_po_validation, container, false);
            Bundle args = getArguments();
            // Bundle.getInt yields 0 when a key is absent.
            mOxygenSaturation = args.getInt("PO3OxygenSaturation");
            mPulse = args.getInt("PO3Pulse");
            BPLogger.i(TAG, "onCreateView -  Measure taken are " + mOxygenSaturation + " " + mPulse);

            rootView.findViewById(R.id.validateMeasure).setOnClickListener(this);
            rootView.findViewById(R.id.buttonSkip).setOnClickListener(this);

            // Reads the activity's static controller, which is null after resetController until
            // the next connect.
            setiHealthDevice(mPO3Control);

            TextView oxygenTextView = (TextView) rootView
                    .findViewById(R.id.textViewValue2);
            TextView pulseTextView = (TextView) rootView
                    .findViewById(R.id.textViewValue3);
            oxygenTextView.setText(String.valueOf(mOxygenSaturation));
            pulseTextView.setText(String.valueOf(mPulse));

            ScrollView scrollView = rootView.findViewById(R.id.hidePOMeasurment);
            LinearLayout linearLayout = rootView.findViewById(R.id.LLPOMeasurement);
            Utils.CheckDisplayMeasures(getContext(), linearLayout, scrollView);
            return rootView;
        }

        @Override
        public Bundle createBundleOfMeasures() {
            BPLogger.d(TAG, "createBundleOfMeasures - Sending measures :" +
                    "\nHigh pressure : " + mOxygenSaturation +
                    "\nPulse : " + mPulse);

            Bundle measureBundle = new Bundle();
            // Enum name of po3, sent alongside the same two keys that createBundleOfResults uses.
            measureBundle.putString("deviceKey", Utils.Devices.po3.name());
            measureBundle.putInt("PO3OxygenSaturation", mOxygenSaturation);
            measureBundle.putInt("PO3Pulse", mPulse);
            return measureBundle;
        }
    }

    /**
     * Shown while the device measures; a one-shot 10-second timer swaps the title between the
     * guide text and the button-prompt text, depending on whether readings have arrived.
     */
    public static class FragmentMeasuring extends Fragment implements View.OnClickListener {
        private final static String TAG = "ActivityPO3$FragmentMeasuring";
        private Timer timer;
        private GifImageView mGifImageView;
        private GifDrawable mGifDrawable;
        private TextView mTitleTextView;

        /**
         * Runs on the Timer's background thread, so the view update is posted to the UI thread.
         */
        private class TipsTimerTask extends TimerTask {

            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BPLogger.v(TAG, "run - Timer expired, checking if data has been collected");
                        ActivityPO3 activityPO3 = ((ActivityPO3) getActivity());
                        if (activityPO3 != null) {
                            // With readings present, this shows the guide text and leaves timer
                            // set, so later activateTimer calls schedule nothing until onPause
                            // clears it.
                            if (activityPO3.isDataCollected()) {
                                mTitleTextView.setText(getString(R.string.measure_guide_oximeter));
                            } else {
                                // With no readings after 10 s, this prompts the user and drops the
                                // timer so that the next live sample starts a new countdown.
                                mTitleTextView.setText(getString(R.string.measure_click_button_oximeter));
                                if (timer != null) {
                                    timer.cancel();
                                }
                                timer = null;
                            }
                        }
                    }
                });
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            BPLogger.i(TAG, "onCreateView");
            View rootView = inflater.inflate(R.layout.fragment_po_measuring, container, false);
            mTitleTextView = rootView.findViewById(R.id.textViewMeasuringTitle);
            rootView.findViewById(R.id.stopMeasure).setOnClickListener(this);
            mGifImageView = rootView.findViewById(R.id.centeredWave);
            try {
                mGifDrawable = new GifDrawable(getResources(), R.drawable.wave_nude);
                mGifImageView.setImageDrawable(mGifDrawable);
            } catch (IOException e) {
                BPLogger.w(TAG, "onCreateView - Can't create gif drawable");
                e.printStackTrace();
                // On failure mGifDrawable stays null, so the start below is skipped and the static
                // image remains.
                mGifImageView.setImageResource(R.drawable.ic_wave_nude);
            }
            if (mGifDrawable != null) {
                mGifDrawable.start();
            }
            return rootView;
        }

        @Override
        public void onStart() {
            super.onStart();
            // Paired with onPause, which cancels and nulls the timer; a cancelled java.util.Timer
            // cannot schedule again, so activateTimer must build a fresh one.
            activateTimer();
        }

        @Override
        public void onPause() {
            super.onPause();
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.stopMeasure) {
                ActivityPO3 activityPO3 = ((ActivityPO3) getActivity());
                if (activityPO3 != null) {
                    // stopMeasure is inherited from the parent activity; the pop then leaves this
                    // fragment through the back stack.
                    activityPO3.stopMeasure();
                    activityPO3.getSupportFragmentManager().popBackStack();
                }
            }
        }

        /**
         * Schedules only when no timer exists, so repeated calls from live data never stack tasks;
         * 10000 is in milliseconds.
         */
        public void activateTimer() {
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new TipsTimerTask(), 10000);
            }
        }

        public void stopAnimation() {
            if (mGifDrawable != null) {
                mGifDrawable.stop();
            }
        }
    }

    /**
     * First screen: the back button returns to the UI through ActivityDevice, and the take-measure
     * button starts measuring on the host ActivityPO3.
     */
    public static class FragmentInstructions extends Fragment implements View.OnClickListener {
        private final static String TAG = "ActivityPO3$FragmentInstructions";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            BPLogger.i(TAG, "onCreateView");
            View rootView = inflater.inflate(R.layout.fragment_po_instructions, container, false);
            rootView.findViewById(R.id.measureBackButton).setOnClickListener(this);
            rootView.findViewById(R.id.takeMeasure).setOnClickListener(this);

            return rootView;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.measureBackButton) {
                ActivityDevice activityDevice = ((ActivityDevice) getActivity());
                if (activityDevice != null) {
                    activityDevice.returnToUI();
                }
            } else if (id == R.id.takeMeasure) {
                ActivityPO3 activityPO3 = ((ActivityPO3) getActivity());
                if (activityPO3 != null) {
                    activityPO3.startMeasure();
                }
            }
        }
    }

    /**
     * Receives the PO3 notifications for this client; each handled action's message is parsed as
     * one JSON object, and any parse or cast error is only logged.
     */
    private ActivityIHealth.DevicesCallback mIHealthDevicesCallback = new ActivityIHealth.DevicesCallback() {

        @Override
        public void onDeviceNotify(String mac, String deviceType,
                                   String action, String message) {
            BPLogger.d(TAG, "onDeviceNotify - mac: " + mac + " type: " + deviceType +
                    " action: " + action + " message: " + message);
            JSONTokener jsonTokener = new JSONTokener(message);

            switch (action) {
                case "resultData_po":
                    try {
                        // nextValue is cast to JSONObject, so a message that is not an object
                        // throws and falls to the catch below.
                        JSONObject resultObject = (JSONObject) jsonTokener.nextValue();
                        String dataId = resultObject.getString("dataID");
                        mOxygenSaturation = resultObject.getInt("bloodoxygen");
                        mPulse = resultObject.getInt("heartrate");
                        float pi = ((float) resultObject.getDouble("pi"));
                        JSONArray pulseWavesJSON = resultObject.getJSONArray("pulseWave");
                        // pulseWave entries go into a three-slot array that is used only for
                        // logging.
                        int pulseWaves[] = new int[3];
                        for (int i = 0; i < pulseWavesJSON.length(); i++) {
                            pulseWaves[i] = pulseWavesJSON.getInt(i);
                        }
                        BPLogger.i(TAG, "onDeviceNotify - dataId: " +
                                dataId +
                                " oxygen: " +
                                mOxygenSaturation +
                                " pulseRate: " +
                                mPulse +
                                " Pi: " +
                                pi +
                                " wave1: " +
                                pulseWaves[0] + " wave2: " + pulseWaves[1] + " wave3: " + pulseWaves[2]);
                        ActivitiesLog.incrementRawDataReceived();
                        // Out-of-range readings only increment the not-valid counter; the results
                        // screen is shown either way.
                        checkRawDataConsistency(mOxygenSaturation, mPulse);
                        Bundle bundle = createBundleOfResults();
                        updateView(bundle, new FragmentPO3Results());
                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify - Error while getting result data " + e.toString());
                        e.printStackTrace();
                    }

                    break;
                case "liveData_po":
                    try {
                        JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                        // Live samples overwrite the readings, so isDataCollected becomes true
                        // once both are positive.
                        mOxygenSaturation = jsonObject.getInt("bloodoxygen");
                        mPulse = jsonObject.getInt("heartrate");
                        float pi = (float) jsonObject.getDouble("pi");
                        JSONArray pulseWavesJSON = jsonObject.getJSONArray("pulseWave");
                        int[] pulseWaves = new int[3];
                        for (int i = 0; i < pulseWavesJSON.length(); i++) {
                            pulseWaves[i] = pulseWavesJSON.getInt(i);
                        }

                        BPLogger.v(TAG, "onDeviceNotify - Live data:\noxygen = " + mOxygenSaturation
                                + "\npulseRate = " + mPulse
                                + "\nPi = " + pi
                                + "\nwave1 = " + pulseWaves[0]
                                + "\nwave2 = " + pulseWaves[1]
                                + "\nwave3 = " + pulseWaves[2]);

                        // Found by the tag set in startMeasure; each live sample re-arms the tip
                        // timer when none is pending.
                        Fragment currentFragment = getSupportFragmentManager()
                                .findFragmentByTag("MeasuringFragment");
                        if (currentFragment != null) {
                            ((FragmentMeasuring) currentFragment).activateTimer();
                        }
                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify - Error while getting live data " + e.toString());
                        e.printStackTrace();
                    }
                    break;
                case "offlineData_po":
                    try {
                        JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                        // Offline records are only logged; nothing is stored or displayed.
                        JSONArray offlineDatasJSON = jsonObject.getJSONArray("offlineData");
                        for (int i = 0; i < offlineDatasJSON.length(); i++) {
                            JSONObject oneStageJSON = (JSONObject) offlineDatasJSON.get(i);
                            String dataId = oneStageJSON.getString("dataID");
                            String date = oneStageJSON.getString("measureDate");
                            int bloodOxygen = oneStageJSON.getInt("bloodoxygen");
                            int heartRate = oneStageJSON.getInt("heartrate");

                            JSONArray pulseWavesJSON = oneStageJSON.getJSONArray("pulseWave");
                            int pulseWaves[] = new int[pulseWavesJSON.length()];
                            for (int j = 0; j < pulseWavesJSON.length(); j++) {
                                pulseWaves[j] = pulseWavesJSON.getInt(j);
                            }

                            BPLogger.v(TAG, "onDeviceNotify - dataId: " +
                                    dataId +
                                    " date: " +
                                    date +
                                    " oxygen: " +
                                    bloodOxygen +
                                    " pulseRate: " +
                                    heartRate +
                                    " wave1: " +
                                    pulseWaves[0] + " wave2: " + pulseWaves[1] + " wave3: " + pulseWaves[2]);
                        }
                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify - Error while getting offline data " + e.toString());
                        e.printStackTrace();
                    }
                    break;
                // No offline records, so there is nothing to do.
                case "noOfflineData_po":
                    break;
                case "battery_po":
                    try {
                        JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                        // Saved as a string against the current device, then passed to
                        // inspectBatteryLevel as an int.
                        int battery = jsonObject.getInt("battery");
                        BPLogger.d(TAG, "onDeviceNotify - Device battery: " + battery);
                        FavoriteDeviceManager.saveBatteryLevel(ActivityPO3.this, mCurrentDevice, Integer.toString(battery));
                        inspectBatteryLevel(battery);
                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify - Error while getting battery info " + e.toString());
                        e.printStackTrace();
                    }
                    break;
            }

        }
    };
}
