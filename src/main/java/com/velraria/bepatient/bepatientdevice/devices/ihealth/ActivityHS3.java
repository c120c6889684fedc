/*
 * Drives an iHealth HS3 scale screen: on creation it registers a device callback filtered to HS3
 * events, looks up the scale controller for the MAC passed in the intent and asks it for offline
 * data, while an instructions screen waits 5 s before switching to a measuring animation and
 * requesting the data again. Weight readings arrive as JSON in the callback, are stored in
 * mWeight, packed into a Bundle and shown by a results fragment that can pass the weight on. The
 * controller is held in a static field so the static nested fragments can reach it; a disconnect
 * handled by the parent class clears it through resetController, and onDestroy unregisters the
 * callback by the clientId taken at connect time.
 */
package com.velraria.bepatient.bepatientdevice.devices.ihealth;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ihealth.communication.control.Hs3Control;
import com.ihealth.communication.manager.iHealthDevicesManager;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Activity for HS3 scale.
 */
public class ActivityHS3 extends ActivityIHealth {
    private static final String TAG = "ActivityHS3";
    /**
     * Handle returned by registerClientCallback in connectToDevice; onDestroy passes it back to
     * unregister the callback.
     */
    protected int clientId;
    /**
     * Last weight as the device reports it; 0.0 until a reading or simulation arrives, and
     * createBundleOfResults sends whatever it holds at that moment.
     */
    private Float mWeight = 0.0f;
    /**
     * Static so the static nested fragments can use it, which also lets it outlive a single
     * activity instance; set in connectToDevice and cleared by resetController.
     */
    private static Hs3Control mHS3Control;
    /**
     * callback for device events
     */
    private DevicesCallback mIHealthDevicesCallback = new DevicesCallback() {

        // Every action builds a tokenizer over message up front, but only the two data actions
        // read from it; actions not listed fall through the switch and are ignored.
        @Override
        public void onDeviceNotify(String mac, String deviceType, String action,
                String message) {
            BPLogger.i(TAG, "onDeviceNotify - mac: " + mac + " type: " + deviceType + " action: " + action
                    + " message: " + message);
            JSONTokener jsonTokener = new JSONTokener(message);
            switch (action) {
                case "online_result_hs":
                    try {
                        JSONObject resultOnline = (JSONObject) jsonTokener.nextValue();
                        // The value is read as a double and narrowed to float, e.g. 72.35 becomes
                        // 72.35f, and the reading then replaces the current screen with a new
                        // results fragment built from createBundleOfResults.
                        mWeight = (float) resultOnline.getDouble("value");
                        // getString throws JSONException when dataID is missing, so such a reading
                        // goes to the catch and is logged as an error instead of being shown.
                        String dataID = resultOnline.getString("dataID");
                        BPLogger.d(TAG, "onDeviceNotify - DataId: " + dataID + " weight: " + mWeight);
                        ActivitiesLog.incrementRawDataReceived();
                        Bundle bweight = createBundleOfResults();
                        updateView(bweight, new FragmentHS3Results());
                    } catch (JSONException e) {
                        BPLogger.e(TAG, "onDeviceNotify - Can't take data from " + e.toString() + " " + message);
                        e.printStackTrace();
                    }

                    break;
                case "historical_data_hs":
                    try {
                        JSONObject resultHistoric = (JSONObject) jsonTokener.nextValue();
                        JSONArray historicArray = resultHistoric.getJSONArray("history_data");
                        // Historical entries are only logged and never change mWeight or the view;
                        // a missing key in any entry ends the loop at that entry through the
                        // catch.
                        for (int i = 0; i < historicArray.length(); i++) {
                            JSONObject historicEntry = (JSONObject) historicArray.get(i);
                            String date = historicEntry.getString("measurement_date_hs");
                            String dataId = historicEntry.getString("dataID");
                            float weight = (float) historicEntry.getDouble("value");
                            BPLogger.d(TAG, "onDeviceNotify - dataId: " + dataId + " date: " + date + " weight: " + weight);
                        }

                    } catch (JSONException e) {
                        BPLogger.e(TAG, "onDeviceNotify - Can't take historical data from " + e.toString() + " " + message);
                        e.printStackTrace();
                    }

                    break;
                case "action_no_historical_data":
                    BPLogger.w(TAG, "onDeviceNotify - No history data " + message);
                    break;
                case "error_hs":
                    BPLogger.w(TAG, "onDeviceNotify - Error while using balance!");
                    // Unlike the history actions, a device-reported error replaces the screen with
                    // the failed-measurement error.
                    switchToErrorFragment(ActivityDevice.ErrorType.MEASUREMENTFAILED);
                    break;
            }
        }
    };

    // *****************************************************************************************************************
    // *                                              LOAD DATA FROM DEVICE                                            *
    // *****************************************************************************************************************


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeStatusBarColor(R.color.primary_dark_2);
        // The instructions screen comes first, unless the fragments are restored. Its onResume
        // schedules the real measurement 5 s later.
        if (savedInstanceState == null) {
            Fragment currentFragment = new FragmentInstructions();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, currentFragment, "InstructionsFragment")
                    .addToBackStack(null).commit();
        }
        mCurrentDevice = Utils.Devices.hs3;
        // The static controller may still be set from an earlier instance of this activity, in
        // which case the clientId test decides whether to connect again.
        if (mHS3Control == null || clientId != -1) {
            connectToDevice();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        BPLogger.d(TAG, "onResume");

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
        // The callback holds a reference to this activity, so without unregistering it would stay
        // registered with the device manager singleton after the activity is gone.
        iHealthDevicesManager.getInstance().unRegisterClientCallback(clientId);
    }

    @Override
    public void resetController() {
        BPLogger.v(TAG, "resetController");
        // Called from DevicesCallback on disconnect; afterwards startMeasure and the instructions
        // runnable treat the scale as lost.
        mHS3Control = null;
    }

    @Override
    public void connectToDevice() {   // called when the activity is created.
        // MAC of the scale to use, supplied by whoever started this activity; the same MAC selects
        // the controller below and keys the last-sync record.
        String mac = getIntent().getStringExtra("mac");
        BPLogger.d(TAG, "connectToDevice - Connecting to " + mac);
        // The callback is registered before any data is requested, so the readings triggered by
        // startMeasure reach mIHealthDevicesCallback; the filter limits events to HS3 devices.
        clientId = iHealthDevicesManager.getInstance().registerClientCallback(mIHealthDevicesCallback);
        iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(clientId,
                "HS3");
        // A null result means the manager holds no controller for this MAC, and that case goes
        // straight to the connection-lost error.
        mHS3Control = iHealthDevicesManager.getInstance().getHs3Control(mac);
        if (mHS3Control != null) {
            BPLogger.d(TAG, "connectToDevice - HS3 control is OK " + mac);
            // The last-sync time is recorded as soon as a controller is found, before any reading
            // arrives.
            FavoriteDeviceManager.saveLastSync(getApplicationContext(), mac, System.currentTimeMillis());
            startMeasure();
        } else {
            BPLogger.w(TAG, "connectToDevice - mHS3Control is null " + mac);
            switchToErrorFragment(ActivityDevice.ErrorType.CONNECTIONLOST);
        }
    }


    @Override
    public void disconnectDevice() {
        if (mHS3Control != null) {
            mHS3Control.disconnect();
        }
    }

    @Override
    public void startMeasure() {   // we ask for offline Data.
        // In debug builds the scale is bypassed and a fixed reading is shown.
        if (Constants.DEBUG) {
            simulateMeasurement();
        } else {
            // When inspectPermissions returns false, nothing is requested here.
            if (inspectPermissions()) {
                if (mHS3Control != null) {
                    // Results come back asynchronously through onDeviceNotify, not from this call.
                    mHS3Control.getOfflineData();
                } else {
                    BPLogger.w(TAG, "startMeasure - mHS3Control is null!");
                    switchToErrorFragment(ActivityDevice.ErrorType.CONNECTIONLOST);
                }
            }
        }
    }

    @Override
    public void simulateMeasurement() {
        BPLogger.v(TAG, "simulateMeasures - Here we go!");
        // Fixed reading, so the results fragment shows 70.0.
        mWeight = 70.0f;
        updateView(createBundleOfResults(), new FragmentHS3Results());
    }


    /**
     * *****************************************************************************************************************
     * **                                              UPDATE VIEW                                                    *
     * *****************************************************************************************************************
     */

    @Override
    public Bundle createBundleOfResults() {
        Bundle bweight = new Bundle();
        // HS3Measure is the key FragmentHS3Results reads from its arguments; device tags the
        // Bundle with the hs3 enum constant.
        bweight.putFloat("HS3Measure", mWeight);
        bweight.putSerializable("device", Utils.Devices.hs3);
        return bweight;
    }


    /**
     * *****************************************************************************************************************
     * **                                              HS3 FRAGMENTS                                                  *
     * *****************************************************************************************************************
     */


    /**
     * Sub Fragment for showing measures from HS3.
     */
    public static class FragmentHS3Results extends FragmentResults {
        private static final String TAG = "ActivityHS3$FragmentHS3Results";
        /**
         * Copy of the weight taken from the fragment arguments, so the fragment does not read the
         * activity's field.
         */
        private float mWeight;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_hs_validation, container, false);
            // Reads the weight stored under HS3Measure by createBundleOfResults; Bundle.getFloat
            // yields 0.0 if the key is absent.
            mWeight = getArguments().getFloat("HS3Measure");
            BPLogger.i(TAG, "onCreateView - Measure taken is " + mWeight);
            setiHealthDevice(mHS3Control);   // pass the ihealth device to the FragmentResults (parent)
            TextView weightText = v.findViewById(R.id.textViewValue);
            v.findViewById(R.id.validateMeasure).setOnClickListener(this);
            v.findViewById(R.id.buttonSkip).setOnClickListener(this);
            // String.valueOf shows the float unrounded, e.g. 72.35f as 72.35 and 70f as 70.0.
            weightText.setText(String.valueOf(mWeight));
            return v;
        }

        @Override
        public Bundle createBundleOfMeasures() {
            BPLogger.d(TAG, "createBundleOfMeasures - Sending weight " + mWeight);
            Bundle bweight = new Bundle();
            // name() of the hs3 enum constant gives the string hs3, so the receiver gets the
            // device as text rather than the serialized enum used in createBundleOfResults.
            bweight.putString("deviceKey", Utils.Devices.hs3.name());
            bweight.putFloat("HS3Measure", mWeight);
            return bweight;
        }

    }


    /**
     * Sub Fragment for showing ongoing work of measuring.
     */
    public static class FragmentMeasuring extends Fragment {
        private static final String TAG = "ActivityHS3$FragmentMeasuring";
        private GifImageView mGifImageView;
        private GifDrawable mGifDrawable;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            BPLogger.i(TAG, "onCreateView");
            View v = inflater.inflate(R.layout.fragment_hs_measuring, container, false);
            mGifImageView = v.findViewById(R.id.centeredWave);
            // If the GIF resource cannot be decoded, a static image takes its place and
            // mGifDrawable stays null, which the start check and stopAnimation rely on.
            try {
                mGifDrawable = new GifDrawable(getResources(), R.drawable.wave_green);
                mGifImageView.setImageDrawable(mGifDrawable);
            } catch (IOException e) {
                BPLogger.w(TAG, "onCreateView - Can't create gif drawable");
                e.printStackTrace();
                mGifImageView.setImageResource(R.drawable.ic_wave_olive);
            }
            if (mGifDrawable != null) {
                mGifDrawable.start();
            }
            return v;
        }

        /**
         * Lets the host halt the animation; it does nothing when the fallback image is shown.
         */
        public void stopAnimation() {
            if (mGifDrawable != null) {
                mGifDrawable.stop();
            }
        }

    }


    /**
     * Sub Fragment for showing instructions for measuring.
     */
    public static class FragmentInstructions extends Fragment implements View.OnClickListener {
        private static final String TAG = "ActivityHS3$FragmentInstructions";
        /**
         * Recreated on each initMeasure call; onPause uses the latest one to cancel the pending
         * start.
         */
        private Handler mInitMeasureHandler;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            BPLogger.i(TAG, "onCreateView");
            View v = inflater.inflate(R.layout.fragment_hs_instructions, container, false);
            v.findViewById(R.id.measureBackButton).setOnClickListener(this);
            return v;
        }


        @Override
        public void onResume() {
            super.onResume();
            BPLogger.d(TAG, "onResume");
            // Each resume restarts the 5 s wait, so leaving and returning to the screen delays the
            // measurement by a fresh 5 s.
            initMeasure(mStartMeasureRunnable);
        }


        @Override
        public void onPause() {
            super.onPause();
            BPLogger.d(TAG, "onPause");
            // Cancels a start that has not yet run, so the measuring screen and data request do
            // not fire while the screen is paused.
            mInitMeasureHandler.removeCallbacks(mStartMeasureRunnable);
        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.measureBackButton:
                    ActivityDevice activity = (ActivityDevice) getActivity();
                    if (activity != null) {
                        activity.returnToUI();
                    }
                    break;
            }
        }


        /**
         * Will initialize the measure to start in delay millis.
         */
        public void initMeasure(Runnable startMeasureRunnable) {
            // A Handler built without a Looper binds to the calling thread's looper; called from
            // onResume, the runnable runs on the main thread, where fragment transactions are
            // allowed.
            mInitMeasureHandler = new Handler();
            mInitMeasureHandler.postDelayed(startMeasureRunnable, 5000);
        }


        /**
         * Runs 5 s after resume and needs both a live host activity and a controller; otherwise it
         * shows the connection-lost error if there is still an activity to show it in.
         */
        private Runnable mStartMeasureRunnable = new Runnable() {
            @Override
            public void run() {
                ActivityHS3 activity = (ActivityHS3) getActivity();
                if (activity != null && mHS3Control != null) {
                    Fragment currentFragment = new FragmentMeasuring();
                    activity.switchFragment(currentFragment, "MeasuringFragment");
                    mHS3Control.getOfflineData();
                } else {
                    BPLogger.w(TAG, "startMeasure - Hs3Control is null!");
                    if (activity != null) activity.switchToErrorFragment(ActivityDevice.ErrorType.CONNECTIONLOST);
                }
            }
        };


    }


}
