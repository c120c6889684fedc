/*
 * Reads stored blood pressure records from an iHealth KN-550BT monitor through the iHealth SDK and
 * shows them for the user to confirm. Each step is triggered by the previous device reply:
 * connectToDevice calls getDeviceInfo, which asks for the battery; the "battery_bp" reply leads to
 * checkNumberOfMeasurements; an "offlinenum" above zero leads to startMeasure; and
 * "historicaldata_bp" fills three parallel lists. Those lists are copied into a Bundle and handed
 * with a FragmentBP550Results to updateView. The static bp550BTControl is shared by the activity
 * and the nested results fragment, and resetController clears it.
 */
package com.velraria.bepatient.bepatientdevice.devices.ihealth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.devices.ActivityDevice;
import com.velraria.bepatient.bepatientdevice.devices.FragmentResults;
import com.velraria.bepatient.bepatientdevice.util.FavoriteDeviceManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.ActivitiesLog;
import com.velraria.bepatient.logger.BPLogger;
import com.ihealth.communication.control.Bp550BTControl;
import com.ihealth.communication.manager.iHealthDevicesCallback;
import com.ihealth.communication.manager.iHealthDevicesManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Screen for one session with the monitor whose address arrives in the "mac" intent extra; the
 * nested static fragments reach back to it through getActivity casts.
 */
public class ActivityBP550BT extends ActivityIHealth {

    private static final String TAG = ActivityBP550BT.class.getSimpleName();

    /**
     * Handle returned by registerClientCallback in connectToDevice, later used by onDestroy to
     * unregister the callback.
     */
    protected int clientId;
    /**
     * Static, so it outlives any single activity instance and can be read by the static nested
     * FragmentBP550Results; resetController sets it back to null.
     */
    private static Bp550BTControl bp550BTControl;

    /**
     * The three lists are parallel: index i in each holds systolic, diastolic and pulse of the
     * same record, kept as the strings the device sent.
     */
    private ArrayList<String> mHighPressureList;
    private ArrayList<String> mLowPressureList;
    private ArrayList<String> mPulseList;

    /**
     * Lists are created up front so isDataCollected and resetMeasures can run before any data
     * arrives.
     */
    public ActivityBP550BT() {
        mHighPressureList = new ArrayList<>();
        mLowPressureList = new ArrayList<>();
        mPulseList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must come first, before changeStatusBarColor and the fragment switch
        // touch the window and fragment manager.
        super.onCreate(savedInstanceState);

        changeStatusBarColor(R.color.primary_dark_3);

        // Restored fragments stay as they are.
        if (savedInstanceState == null) {
            // The measuring animation is shown while the device is queried; later results or error
            // fragments replace it.
            Fragment fragment = new FragmentMeasuring();
            switchFragment(fragment, "MeasuringFragment");
        }

        // Set before connecting, because the battery reply saves its level under mCurrentDevice.
        mCurrentDevice = Utils.Devices.bp5;

        // A connection is made when no control exists yet, and also whenever clientId is not -1,
        // even if a control is already held.
        if (bp550BTControl == null || clientId != -1) {
            this.connectToDevice();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pending records are handed to stopMeasure only when all three lists hold values, so
        // leaving the screen after an empty read does nothing more.
        BPLogger.d(TAG, "onPause");

        if (this.isDataCollected())
            this.stopMeasure();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The callback registered in connectToDevice is removed here so it no longer receives
        // notifications after the activity is gone.
        BPLogger.v(TAG, "onDestroy - clientId is " + clientId);
        iHealthDevicesManager.getInstance().unRegisterClientCallback(clientId);
    }

    //region Internal
    private void showNoMeasuresAlert() {

        // Reached when the device reports a count of zero or less; replaces the current fragment
        // with FragmentNoMeasures.
        BPLogger.v(TAG, "showNoMeasuresAlert - User didn't take any measure!");

        Fragment fragment = new FragmentNoMeasures();

        // Skipped while finishing, since the container may be torn down; commitAllowingStateLoss
        // lets the change go through even if device callbacks arrive after state was saved.
        if (!isFinishing()) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            fragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.enter, R.anim.exit)
                    .replace(R.id.fragment_container, fragment, "DeviceErrorFragment")
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }

    }

    /**
     * Second step of the chain: asks how many records the device holds, and the reply comes back
     * as the "offlinenum" action; if inspectPermissions returns false nothing is requested and the
     * chain stops.
     */
    private void checkNumberOfMeasurements() {

        if (this.inspectPermissions()) {

            if (bp550BTControl != null)
                bp550BTControl.getOfflineNum();
            else {
                BPLogger.w(TAG, "startMeasure - Bp5Control is null!");
                switchToErrorFragment(ErrorType.CONNECTIONLOST);
            }

        }

    }

    /**
     * Called after the lists are copied into a bundle, so a later read starts empty and onPause
     * does not see old values.
     */
    private void resetMeasures() {
        BPLogger.v(TAG, "resetMeasures - Resetting all measures!");

        mHighPressureList.clear();
        mLowPressureList.clear();
        mPulseList.clear();

    }
    //endregion

    //region Abstracts
    @Override
    public void resetController() {
        BPLogger.v(TAG, "resetController");
        // Clearing the static control makes the next onCreate connect again through the first half
        // of its condition.
        bp550BTControl = null;
    }

    @Override
    public void connectToDevice() {

        // The device address comes only from the launching intent; without the extra, mac is null
        // and the lookup below is expected to give no control.
        String mac = this.getIntent().getStringExtra("mac");

        BPLogger.d(TAG, "connectToDevice - Connecting to " + mac);

        // Registration must happen before the control is used so that replies to getBattery reach
        // mIHealthDevicesCallback; the filter limits notifications to the "KN-550BT" type.
        this.clientId = iHealthDevicesManager.getInstance().registerClientCallback(mIHealthDevicesCallback);
        iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(clientId, "KN-550BT");

        // A null control is treated the same as a lost connection.
        bp550BTControl = iHealthDevicesManager.getInstance().getBp550BTControl(mac);

        if (bp550BTControl != null) {
            BPLogger.d(TAG, "connectToDevice - BP5 control is OK " + mac);

            //Save last sync
            FavoriteDeviceManager.saveLastSync(getApplicationContext(), mac, System.currentTimeMillis());

            // Starts the reply chain; nothing more happens on this screen until the battery
            // notification arrives.
            this.getDeviceInfo();
        } else { // If we couldn't get the device means that there is an error somewhere
            BPLogger.w(TAG, "connectToDevice - mBP5Control is null " + mac);
            switchToErrorFragment(ErrorType.CONNECTIONLOST);
        }

    }

    @Override
    public void disconnectDevice() {
        // Does nothing when no control is held.
        if(bp550BTControl != null)
            bp550BTControl.disconnect();
    }

    @Override
    public void startMeasure() {

        // Does not start a new reading: it asks the device for its stored records, which come back
        // as the "historicaldata_bp" action.
        if (this.inspectPermissions()) {
            if (bp550BTControl != null)
                bp550BTControl.getOfflineData();
            else {
                BPLogger.w(TAG, "startMeasure - Bp5Control is null!");
                switchToErrorFragment(ErrorType.CONNECTIONLOST);
            }
        }

    }

    /**
     * Checks one record given as {systolic, diastolic, pulse} boxed Integers; each bound is
     * exclusive, so valid ranges are 61–259, 41–198 and 41–179. For example 120/80/72 passes,
     * while 260/80/72 fails and increments the invalid-data counter.
     */
    @Override
    public boolean checkRawDataConsistency(Object... obj) {

        //obj = {systolic, diastolic, pulse}

        boolean isValid = true;

        int systolic = (Integer) obj[0];
        if (!(systolic > 60 && systolic < 260))
            isValid = false;
        int diastolic = (Integer) obj[1];
        if (!(diastolic > 40 && diastolic < 199))
            isValid = false;
        int pulse = (Integer) obj[2];
        if (!(pulse > 40 && pulse < 180))
            isValid = false;

        if (!isValid)
            ActivitiesLog.incrementRawDataNotValid();

        return isValid;
    }

    @Override
    public void getDeviceInfo() {
        // Only the battery is requested; its reply drives the next step, so with a null control
        // the chain never starts.
        if (bp550BTControl != null) {
            BPLogger.v(TAG, "getDeviceInfo - Gathering other info from device");
            bp550BTControl.getBattery();
        }
    }

    @Override
    public boolean isDataCollected() {
        // True only when all three lists are non-empty; a single filled list is not enough.
        return mHighPressureList.size() != 0 && mLowPressureList.size() != 0 && mPulseList.size() != 0;
    }

    @Override
    public Bundle createBundleOfResults() {

        // The lists are copied into the bundle before resetMeasures clears them; the keys must
        // match those read by FragmentBP550Results.
        Bundle bundle = new Bundle();

        bundle.putStringArrayList("BP5HighMeasure", new ArrayList<>(mHighPressureList));
        bundle.putStringArrayList("BP5LowMeasure", new ArrayList<>(mLowPressureList));
        bundle.putStringArrayList("BP5Pulse", new ArrayList<>(mPulseList));

        bundle.putSerializable("device", Utils.Devices.bp5);

        resetMeasures();

        return bundle;
    }
    //endregion

    private iHealthDevicesCallback mIHealthDevicesCallback = new DevicesCallback() {
        // Routes each SDK notification by its action string; actions not listed are ignored.
        @Override
        public void onDeviceNotify(String mac, String deviceType, String action, String message) {

            BPLogger.i(TAG, "onDeviceNotify - mac: " + mac + " type: " + deviceType + " action: " + action + " message: " + message);

            switch (action) {

                //region BATTERY
                case "battery_bp": {

                    try {

                        // Any parse failure is only logged, and the count check after the catch
                        // still runs, so a bad battery message does not stop the chain.
                        JSONObject object = new JSONObject(message);
                        String battery = object.getString("battery");
                        BPLogger.v(TAG, "onDeviceNotify - Device battery: " + battery);

                        //Save battery level
                        FavoriteDeviceManager.saveBatteryLevel(ActivityBP550BT.this, mCurrentDevice, battery);

                        if (battery != null)
                            inspectBatteryLevel(Integer.parseInt(battery));

                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify - Error while getting battery info " + e.toString());
                        e.printStackTrace();
                    }

                    // Check the number of measures available
                    checkNumberOfMeasurements();

                    break;
                }
                //endregion

                //region OFFLINE DATA
                // It will gather the number of data available on device
                case "offlinenum": {

                    try {
                        JSONObject object = new JSONObject(message);
                        // For example "3" leads to startMeasure, while "0" shows
                        // FragmentNoMeasures; a non-numeric value throws, is logged and ends the
                        // chain.
                        String data = object.getString("offlinenum");
                        BPLogger.v(TAG, "onDeviceNotify - Number of data " + data);

                        if (Integer.parseInt(data) > 0) {
                            startMeasure();
                        } else {
                            showNoMeasuresAlert();
                        }

                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify - Error while gathering number or data " + e.toString());
                        e.printStackTrace();
                    }

                    break;
                }
                //endregion

                //region ERRORS
                case "error_bp": {

                    try {
                        JSONObject object = new JSONObject(message);
                        // The device sends a numeric error code that ErrorType.getEnum maps to an
                        // error type, whose description is logged before switching to the error
                        // fragment.
                        String errorType = object.getString("error");
                        ErrorType error = ErrorType.getEnum(Integer.parseInt(errorType));

                        BPLogger.w(TAG, "onDeviceNotify - " + getString(error.getDescription()));

                        switchToErrorFragment(error);

                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify - Error while using BP " + e.toString());
                        e.printStackTrace();
                    }

                    break;
                }
                //endregion

                //region Historical data
                case "historicaldata_bp": {

                    try {

                        // A message without a "data" key, or with an empty array, shows a toast
                        // and goes back instead of showing results.
                        JSONObject object = new JSONObject(message);

                        if (object.has("data")) {

                            JSONArray arrayHistoricalData = object.getJSONArray("data");

                            // Each record must carry all six keys; a missing one throws, aborting
                            // the loop and leaving earlier records in the lists without building a
                            // bundle.
                            if (!(arrayHistoricalData.length() == 0)) {

                                for (int i = 0; i < arrayHistoricalData.length(); ++i) {

                                    JSONObject historicalData = arrayHistoricalData.getJSONObject(i);

                                    String time = historicalData.getString("time");
                                    String high = historicalData.getString("sys");
                                    String low = historicalData.getString("dia");
                                    String pulse = historicalData.getString("heartRate");
                                    String ahr = historicalData.getString("arrhythmia");
                                    String hsd = historicalData.getString("hsd");

                                    // The combined text is only used for logging.
                                    String measure = "Date: " + time + "\nhigh pressure: " + high + "\nlow pressure: " + low + "\npulse wave: " + pulse + "\nahr: " + ahr + "\nhsd: " + hsd;

                                    BPLogger.i(TAG, "onDeviceNotify - Online result :\n" + measure);

                                    // Every record is counted as received; the consistency check
                                    // below only feeds the invalid-data counter, and the record is
                                    // added to the lists either way.
                                    ActivitiesLog.incrementRawDataReceived();

                                    // Check if data is consistent
                                    checkRawDataConsistency(Integer.parseInt(high), Integer.parseInt(low), Integer.parseInt(pulse));

                                    // Add to a temporary list that will hold values until user decide to validate or not
                                    mHighPressureList.add(high);
                                    // All three lists are appended together to keep indices
                                    // aligned.
                                    mLowPressureList.add(low);
                                    mPulseList.add(pulse);

                                }

                            } else {
                                Toast.makeText(ActivityBP550BT.this, R.string.measure_bp_no_new_measure, Toast.LENGTH_LONG).show();
                                ActivityBP550BT.this.onBackPressed();
                                // This break leaves the switch, so no bundle or results fragment
                                // is created for an empty array.
                                break;
                            }

                            // Building the bundle also empties the lists, so the records now live
                            // only in the bundle given to the results fragment.
                            Bundle resultsBundle = createBundleOfResults();

                            FragmentBP550Results bp550Results = new FragmentBP550Results();

                            updateView(resultsBundle, bp550Results);

                        } else {
                            Toast.makeText(ActivityBP550BT.this, R.string.measure_bp_no_new_measure, Toast.LENGTH_LONG).show();
                            ActivityBP550BT.this.onBackPressed();
                        }

                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify - Error while gathering historical data " + e.toString());
                        e.printStackTrace();
                    }

                    break;
                }
                //endregion

                //region COMMUNICATION TIMEOUT
                case "communicate_timeout": {

                    // A timeout has no specific type of its own and is shown as UNKNOWN.
                    BPLogger.w(TAG, "onDeviceNotify - Communication timeout " + message);
                    switchToErrorFragment(ErrorType.UNKNOWN);

                    break;
                }
                //endregion
            }
        }
    };

    /**
     * Shown when the device holds no records; both of its buttons lead out through returnToUI on
     * the hosting ActivityDevice.
     */
    public static class FragmentNoMeasures extends Fragment implements View.OnClickListener {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_no_measures, container, false);

            view.findViewById(R.id.followGuide).setOnClickListener(this);
            view.findViewById(R.id.measureBackButton).setOnClickListener(this);

            return view;
        }

        @Override
        public void onClick(View v) {

            // Both buttons share one case, so they behave the same.
            switch (v.getId()) {

                case R.id.followGuide:
                case R.id.measureBackButton:
                    ActivityDevice activity = (ActivityDevice) getActivity();
                    if (activity != null)
                        activity.returnToUI();
                    break;

            }

        }
    }

    //region Fragments
    public static class FragmentMeasuring extends Fragment implements View.OnClickListener {

        /**
         * Shows an animated wave while the activity waits for the device; the stop button is
         * hidden.
         */
        private static final String TAG = ActivityBP550BT.TAG + "$FragmentMeasuring";

        private GifDrawable mGifDrawable;
        private GifImageView mGifImageView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            BPLogger.i(TAG, "onCreateView");

            View view = inflater.inflate(R.layout.fragment_bp_measuring, container, false);

            View mStopMeasureButton = view.findViewById(R.id.stopMeasure);
            mStopMeasureButton.setVisibility(View.INVISIBLE);

            mGifImageView = view.findViewById(R.id.centeredWave);

            // If the GIF cannot be decoded, a static icon is shown and mGifDrawable stays null, so
            // the start call below is skipped.
            try {

                mGifDrawable = new GifDrawable(getResources(), R.drawable.wave_rose);
                mGifImageView.setImageDrawable(mGifDrawable);

            } catch (IOException e) {
                BPLogger.w(TAG, "onCreateView - Can't create gif drawable");
                e.printStackTrace();
                mGifImageView.setImageResource(R.drawable.ic_wave_rose);
            }

            if (mGifDrawable != null)
                mGifDrawable.start();

            return view;
        }

        @Override
        public void onClick(View v) {

            // Stops through the activity, then pops the back stack to leave this screen.
            if (v.getId() == R.id.stopMeasure) {

                ActivityBP550BT activity = (ActivityBP550BT) getActivity();
                if (activity != null) {
                    activity.stopMeasure();
                    activity.getSupportFragmentManager().popBackStack();
                }
            }

        }
    }

    /**
     * Displays up to three records passed in its arguments and hands the shared control to
     * FragmentResults through setiHealthDevice.
     */
    public static class FragmentBP550Results extends FragmentResults {

        private static final String TAG = ActivityBP550BT.TAG + "$FragmentBP550Results";

        private Button mValidateMeasure;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_kn_validation, container, false);

            Bundle bundle = getArguments();

            // Without arguments or lists the bare layout is returned with no button listeners, so
            // validate and skip do nothing.
            if (bundle == null) {
                BPLogger.e(TAG, "onCreateView - No data was inserted on bundle!");
                return view;
            }

            ArrayList<String> highList = bundle.getStringArrayList("BP5HighMeasure");
            ArrayList<String> lowList = bundle.getStringArrayList("BP5LowMeasure");
            ArrayList<String> pulseList = bundle.getStringArrayList("BP5Pulse");

            if (highList == null || lowList == null || pulseList == null) {
                BPLogger.e(TAG, "onCreateView - Array of data are null!");
                return view;
            }

            BPLogger.i(TAG, "onCreateView - Data:\nhigh pressure " + highList + "\nlow pressure " + lowList + "\npulse " + pulseList);

            fillResultsUI(view, highList, lowList, pulseList);

            // Uses the static control from the outer class, which is null after resetController.
            this.setiHealthDevice(bp550BTControl);

            mValidateMeasure = view.findViewById(R.id.validateMeasure);
            // Clicks on validate and skip go to this fragment's onClick, handled by
            // FragmentResults.
            mValidateMeasure.setOnClickListener(this);

            view.findViewById(R.id.buttonSkip).setOnClickListener(this);

            return view;
        }

        private void fillResultsUI(View view, ArrayList<String> highList, ArrayList<String> lowList, ArrayList<String> pulseList) {

            // Rows are filled from the high list's size, with low and pulse lists assumed to be
            // the same length. Size 3 fills all rows; size 2 fills two and shows "---" in the
            // third; any other size, including more than three, fills only the first row, and an
            // empty list throws IndexOutOfBoundsException.
            if (highList.size() == 3) {

                ((TextView) view.findViewById(R.id.sys_first_text)).setText(highList.get(0));
                ((TextView) view.findViewById(R.id.dya_first_text)).setText(lowList.get(0));
                ((TextView) view.findViewById(R.id.pulse_first_text)).setText(pulseList.get(0));

                ((TextView) view.findViewById(R.id.sys_second_text)).setText(highList.get(1));
                ((TextView) view.findViewById(R.id.dya_second_text)).setText(lowList.get(1));
                ((TextView) view.findViewById(R.id.pulse_second_text)).setText(pulseList.get(1));

                ((TextView) view.findViewById(R.id.sys_third_text)).setText(highList.get(2));
                ((TextView) view.findViewById(R.id.dya_third_text)).setText(lowList.get(2));
                ((TextView) view.findViewById(R.id.pulse_third_text)).setText(pulseList.get(2));

            } else if (highList.size() == 2) {

                ((TextView) view.findViewById(R.id.sys_first_text)).setText(highList.get(0));
                ((TextView) view.findViewById(R.id.dya_first_text)).setText(lowList.get(0));
                ((TextView) view.findViewById(R.id.pulse_first_text)).setText(pulseList.get(0));

                ((TextView) view.findViewById(R.id.sys_second_text)).setText(highList.get(1));
                ((TextView) view.findViewById(R.id.dya_second_text)).setText(lowList.get(1));
                ((TextView) view.findViewById(R.id.pulse_second_text)).setText(pulseList.get(1));

                ((TextView) view.findViewById(R.id.sys_third_text)).setText("---");
                ((TextView) view.findViewById(R.id.dya_third_text)).setText("---");
                ((TextView) view.findViewById(R.id.pulse_third_text)).setText("---");

            } else {

                ((TextView) view.findViewById(R.id.sys_first_text)).setText(highList.get(0));
                ((TextView) view.findViewById(R.id.dya_first_text)).setText(lowList.get(0));
                ((TextView) view.findViewById(R.id.pulse_first_text)).setText(pulseList.get(0));

                ((TextView) view.findViewById(R.id.sys_second_text)).setText("---");
                ((TextView) view.findViewById(R.id.dya_second_text)).setText("---");
                ((TextView) view.findViewById(R.id.pulse_second_text)).setText("---");

                ((TextView) view.findViewById(R.id.sys_third_text)).setText("---");
                ((TextView) view.findViewById(R.id.dya_third_text)).setText("---");
                ((TextView) view.findViewById(R.id.pulse_third_text)).setText("---");

            }

            ScrollView LLHideMeasurement = view.findViewById(R.id.hideKNMeasurment);
            ScrollView LLResultMeasurement = view.findViewById(R.id.LLKNMeasurement);
            Utils.CheckDisplayMeasures(getContext(), LLResultMeasurement, LLHideMeasurement);

        }

        /**
         * Rebuilds the measure lists from this fragment's arguments, using empty lists for missing
         * keys; getArguments must not be null here.
         */
        @Override
        public Bundle createBundleOfMeasures() {

            ArrayList<String> highList = new ArrayList<>();
            ArrayList<String> tmpHighList = getArguments().getStringArrayList("BP5HighMeasure");
            if(tmpHighList != null)
                highList.addAll(tmpHighList);

            ArrayList<String> lowList = new ArrayList<>();
            ArrayList<String> tmpLowList = getArguments().getStringArrayList("BP5LowMeasure");
            if(tmpLowList != null)
                lowList.addAll(tmpLowList);

            ArrayList<String> pulseList = new ArrayList<>();
            ArrayList<String> tmpPulseList = getArguments().getStringArrayList("BP5Pulse");
            if(tmpPulseList != null)
                pulseList.addAll(tmpPulseList);

            BPLogger.d(TAG, "createBundleOfMeasures - Creating bundle and adding those measures :\nHigh pressure : " + highList.toString() + "\nLow pressure : " + lowList.toString() + "\nPulse : " + pulseList.toString());

            Bundle bundle = new Bundle();

            // The device is identified by its enum name string here, whereas the activity's bundle
            // stores the enum itself under "device".
            bundle.putString("deviceKey", Utils.Devices.bp5.name());

            bundle.putStringArrayList("BP5HighMeasure", highList);
            bundle.putStringArrayList("BP5LowMeasure", lowList);
            bundle.putStringArrayList("BP5Pulse", pulseList);

            ActivityBP550BT activity = (ActivityBP550BT) getActivity();
            // Clears the activity's lists once they are packed, so onPause does not treat these
            // records as pending.
            if (activity != null)
                activity.resetMeasures();

            return bundle;
        }

    }
    //endregion

}
