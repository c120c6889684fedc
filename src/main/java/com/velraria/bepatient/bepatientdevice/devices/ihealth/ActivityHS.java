/*
 * Runs a weighing session with an HS2 or HS4S scale through the iHealth SDK, moving the user from
 * an instructions screen to a live measuring screen and then to a results screen. onCreate shows
 * the instructions fragment and calls connectToDevice, which registers mIHealthDevicesCallback,
 * fetches the device control and asks it to measure online. Device events arrive in
 * onDeviceNotify, which uses weightAtZeroFirst, Hs_Must_GetOff_GoUp and Hs_Weight_Measure_lock to
 * require a zero reading before a weight is accepted and to lock the session once measuring
 * starts. The static mHSControl is shared with the nested fragments, and the activity and
 * fragments read each other's fields and views directly.
 */
package com.velraria.bepatient.bepatientdevice.devices.ihealth;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.devices.ActivityDevice;
import com.velraria.bepatient.bepatientdevice.devices.FragmentResults;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.FavoriteDeviceManager;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.ActivitiesLog;
import com.velraria.bepatient.logger.BPLogger;
import com.ihealth.communication.control.DeviceControl;
import com.ihealth.communication.control.Hs2Control;
import com.ihealth.communication.control.Hs4sControl;
import com.ihealth.communication.manager.iHealthDevicesManager;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ActivityHS extends ActivityIHealth {

    private static final String TAG = ActivityHS.class.getSimpleName();
    /**
     * Static so the nested static fragments can read it; it outlives any one activity instance and
     * is set to null only by resetController.
     */
    private static DeviceControl mHSControl = null;
    /**
     * Read from the "hs_type" intent extra; it picks both the control fetched in connectToDevice
     * and the cast in dispatchHSCommand, so those two switches must stay in step.
     */
    private Utils.Devices mHSType;
    /**
     * Latest weight, shown with a Kg suffix; starts at 0 and is overwritten by each live or final
     * reading and by simulateMeasurement. The measuring fragment's delayed check treats a negative
     * value as a failed measurement.
     */
    private Float mWeight = 0f;
    /**
     * Set once in live_data_hs when a positive weight follows the zero check; while it is false a
     * final online result is rejected and the step-off prompt is shown. Nothing in this class
     * clears it.
     */
    public boolean Hs_Weight_Measure_lock = false;
    /**
     * True while the instructions screen asks the user to step off and back on; while it is true
     * live_data_hs will not start measuring.
     */
    public boolean Hs_Must_GetOff_GoUp = false;
    /**
     * Id returned by registerClientCallback, needed for the type filter and for unregistering in
     * onDestroy.
     */
    protected int clientId;
    /**
     * Becomes true at the first live reading of exactly 0 and stays true; until then every live
     * reading shows the step-off prompt.
     */
    private boolean weightAtZeroFirst = false;

    /**
     * Created by each ready_measure_hs event and cancelled by each live_data_hs event, so the
     * prompt fires only if no live reading arrives within 500 ms.
     */
    private CountDownTimer countDown;

    /**
     * Receives SDK notifications for the device type filtered in connectToDevice; event names not
     * listed in the switch are ignored.
     */
    private DevicesCallback mIHealthDevicesCallback = new DevicesCallback() {

        // One JSONTokener per event; each case that needs data calls nextValue once to get the
        // top-level object.
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onDeviceNotify(String macAddress, String deviceType, String eventName, String infoJason) {
            BPLogger.i(TAG, "onDeviceNotify - mac: " + macAddress + " type: " + deviceType + " action: " + eventName + " message: " + infoJason);
            JSONTokener jsonTokener = new JSONTokener(infoJason);
            JSONObject jsonObject;
            switch (eventName) {
                case "ready_measure_hs":
                    try {
                        // A single 500 ms tick; unless live_data_hs cancels it first, onFinish
                        // shows the step-off-and-on prompt.
                        countDown = new CountDownTimer(500L, 500L) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onFinish() {
                                try {
                                    InstructionsWeightProblem(true);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        countDown.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case "online_result_hs":
                    BPLogger.d(TAG, "online result weight");
                    try {
                        // A final value counts only after live_data_hs has locked the session;
                        // otherwise the zero-then-weight sequence was not seen and the user is
                        // prompted again.
                        if (Hs_Weight_Measure_lock) {
                            jsonObject = (JSONObject) jsonTokener.nextValue();
                            mWeight = (float) jsonObject.getDouble("value");
                            // The value is discarded, but a missing "dataID" still throws
                            // JSONException, which skips the result screen.
                            jsonObject.getString("dataID");
                            ActivitiesLog.incrementRawDataReceived();

                            // The results fragment gets the weight through the bundle built from
                            // mWeight.
                            Bundle bundle = createBundleOfResults();
                            updateView(bundle, new FragmentHSResults());
                        } else {
                            InstructionsWeightProblem(true);
                        }

                    } catch (JSONException e) {
                        BPLogger.e(TAG, "onDeviceNotify - Can't take data from " + e.toString() + " " + infoJason);
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                case "live_data_hs":
                    // The timer exists only if ready_measure_hs came first; cancelling it stops
                    // the pending prompt.
                    countDown.cancel();
                    try {
                        // The test sees mWeight from the previous reading, before this event's
                        // value is parsed. Example: live readings 0, 72.5, 72.6; the first sets
                        // weightAtZeroFirst, the second stores 72.5 while mWeight was still 0, and
                        // the third sees 72.5 > 0 and locks the session, provided the instructions
                        // runnable has cleared Hs_Must_GetOff_GoUp.
                        if ((mWeight > 0) && (!Hs_Weight_Measure_lock) && (!Hs_Must_GetOff_GoUp) && weightAtZeroFirst) {
                            Hs_Weight_Measure_lock = true;
                            if (mHSControl != null) {
                                // The tag must match getFragmentMeasuring, which the lines below
                                // use to feed it live values.
                                switchFragment(new FragmentMeasuring(), "MeasuringFragment");
                            } else {
                                BPLogger.w(TAG, "startMeasure - HSControl is null!");
                                switchToErrorFragment(ErrorType.CONNECTIONLOST);
                            }
                        }

                        jsonObject = (JSONObject) jsonTokener.nextValue();
                        mWeight = (float) jsonObject.getDouble("value");
                        BPLogger.d(TAG, "onDeviceNotify - Live data weight: " + mWeight);
                        // Null until the measuring fragment has been added, so readings before the
                        // lock only update the flags below.
                        if(getFragmentMeasuring() != null) {
                            getFragmentMeasuring().setViewToShow(1, mWeight);
                            getFragmentMeasuring().updateWeightRtime(mWeight);
                        }


                        //Force weight to start at zero
                        if((mWeight == 0) && (!weightAtZeroFirst)) {
                            // Setting the flag first makes the runnable's inequality test pass, so
                            // it shows the guide animation and activation text and sets the flag
                            // back to false; if the instructions fragment is not found, the flag
                            // stays true and the session cannot lock.
                            Hs_Must_GetOff_GoUp = true;
                            InstructionsWeightProblem(false);
                            weightAtZeroFirst = true;
                        }

                        // Any reading before the first zero, e.g. 70 from a user already standing
                        // on the scale, shows the step-off-and-on prompt.
                        if(!weightAtZeroFirst) {
                            InstructionsWeightProblem(true);
                        }

                    } catch (JSONException e) {
                        BPLogger.e(TAG, "onDeviceNotify - Can't take live data from " + e.toString() + " " + infoJason);
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                // Stored records are only parsed and logged, never kept or shown; a missing key in
                // any entry throws and ends the loop at that entry.
                case "historical_data_hs":
                    try {
                        jsonObject = (JSONObject) jsonTokener.nextValue();
                        JSONArray historicArray = jsonObject.getJSONArray("history_data");

                        for (int i = 0; i < historicArray.length(); i++) {
                            JSONObject obj_i = (JSONObject) historicArray.get(i);
                            String date = obj_i.getString("measurement_date_hs");
                            String measurement_id = obj_i.getString("dataID");
                            float weight = (float) obj_i.getDouble("value");

                            BPLogger.d(TAG, "onDeviceNotify - dataId: " + measurement_id + " date: " + date + " weight: " + weight);
                        }
                    } catch (JSONException e) {
                        BPLogger.e(TAG, "onDeviceNotify - Can't take historical data from " + e.toString() + " " + infoJason);
                        e.printStackTrace();
                    }
                    break;

                // Both this case and error_hs only log.
                case "action_no_historical_data":
                    BPLogger.w(TAG, "onDeviceNotify - No history data " + infoJason);
                    break;

                case "error_hs":
                    BPLogger.w(TAG, "onDeviceNotify - Error while using balance!");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        changeStatusBarColor(R.color.primary_dark_2);

        // The tag must match getFragmentInstructions, which finds this fragment by tag. Restored
        // fragments stay as they are.
        if (savedInstanceState == null) {
            FragmentInstructions instructions = new FragmentInstructions();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, instructions, "InstructionsFragment")
                    .addToBackStack(null)
                    .commit();
        }

        mCurrentDevice = Utils.Devices.hs4s;

        // mHSControl is static and may survive from an earlier instance; the clientId test decides
        // whether to reconnect in that case.
        if (mHSControl == null || clientId != -1)
            connectToDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();

        BPLogger.d(TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        // Uses the id from connectToDevice; the static control is neither disconnected nor cleared
        // here.
        super.onDestroy();
        BPLogger.v(TAG, "onDestroy - clientId is " + clientId);
        iHealthDevicesManager.getInstance().unRegisterClientCallback(clientId);

    }


    /*--- Met à jour l'animation et le texte du fragment d'instructions selon que l'utilisateur doit descendre puis remonter sur la balance ---*/
    public void InstructionsWeightProblem(boolean WeightProblem) throws IOException {

        // Posts the change to the UI thread so callers on any thread can use it. Nothing happens
        // when the instructions fragment is absent or the requested state equals
        // Hs_Must_GetOff_GoUp, so repeated calls with the same value don't reload the animation.
        // The declared IOException is never thrown from this body, because the runnable catches
        // it, but callers must still handle it.
        try {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if ((getFragmentInstructions() != null) && (WeightProblem != Hs_Must_GetOff_GoUp)) {

                        try {
                            // If decoding fails, the previous drawable stays in the field and is
                            // set again below, while the text still changes.
                            getFragmentInstructions().mGifDrawableInstructions = new GifDrawable(getResources(), WeightProblem ? R.drawable.anim_pose_et_depose : R.drawable.anim_guide_balance);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        getFragmentInstructions().gifImageViewInstructions.setImageDrawable(getFragmentInstructions().mGifDrawableInstructions);
                        getFragmentInstructions().textViewInstructions.setText(WeightProblem ? R.string.measuring_balance_get_off_go_up : R.string.measure_activate_balance);

                        // Together with the live_data_hs branch, this is the only place the flag
                        // changes.
                        Hs_Must_GetOff_GoUp = WeightProblem;
                    }
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    @Override
    public void resetController() {
        // Clears the static control so the next onCreate reconnects; the device itself is not
        // disconnected.
        BPLogger.v(TAG, "resetController");
        mHSControl = null;
    }

    @Override
    public void connectToDevice() {
        // The launching intent must carry the "mac" and "hs_type" extras.
        Intent intent = getIntent();
        String mac = intent.getStringExtra("mac");
        mHSType = (Utils.Devices) intent.getSerializableExtra("hs_type");

        BPLogger.d(TAG, "connectToDevice - Connecting to " + mac + " HS type " + mHSType);

        // Each call registers a new client; its id is needed by the filter below.
        clientId = iHealthDevicesManager.getInstance().registerClientCallback(mIHealthDevicesCallback);
        // Any other device type leaves mHSControl at its previous value.
        switch (mHSType) {
            case hs2:
                mHSControl = iHealthDevicesManager.getInstance().getHs2Control(mac);
                iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(clientId, "HS2");
                break;
            case hs4s:
                mHSControl = iHealthDevicesManager.getInstance().getHs4sControl(mac);
                iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(clientId, "HS4S");
                break;
        }

        if (mHSControl != null) {
            BPLogger.d(TAG, "connectToDevice - HS (" + mHSType + ") control is OK " + mac);

            // The last-sync time for this MAC is saved only when a control was obtained.
            FavoriteDeviceManager.saveLastSync(getApplicationContext(), mac, System.currentTimeMillis());

            startMeasure();
        } else {
            BPLogger.w(TAG, "connectToDevice - HSControl is null " + mac);
            // In debug mode a missing control is only logged and no error screen is shown.
            if (!Constants.DEBUG)
                switchToErrorFragment(ErrorType.CONNECTIONLOST);
        }
    }

    @Override
    public void disconnectDevice() {
        if (mHSControl != null) {
            BPLogger.d(TAG, "HS disconnect");
            mHSControl.disconnect();
        }
    }

    @Override
    public void startMeasure() {
        // Debug mode skips the device entirely and shows a fixed 80 kg result.
        if (Constants.DEBUG) {
            simulateMeasurement();
        } else {
            // When inspectPermissions returns false, nothing further happens here.
            if (inspectPermissions()) {
                if (mHSControl != null) {

                    dispatchHSCommand();
                } else {
                    BPLogger.w(TAG, "startMeasure - mHSControl is null!");
                    switchToErrorFragment(ErrorType.CONNECTIONLOST);
                }
            }
        }
    }

    /**
     * Casts the shared DeviceControl to the class chosen in connectToDevice from the same mHSType;
     * both models get the same measureOnline arguments.
     */
    private void dispatchHSCommand() {
        switch(mHSType) {
            case hs2:
                ((Hs2Control) mHSControl).measureOnline(1, 123);
                break;
            case hs4s:
                ((Hs4sControl) mHSControl).measureOnline(1, 123);
                break;
        }
    }

    @Override
    public void simulateMeasurement() {
        BPLogger.v(TAG, "simulateMeasures - Here we go!");
        // Goes straight to results without the zero check or the session lock.
        mWeight = 80f;
        updateView(createBundleOfResults(), new FragmentHSResults());
    }

    @Override
    public Bundle createBundleOfResults() {
        // "HS4SMeasure" is the key FragmentHSResults reads, and the device is tagged hs4s for both
        // models.
        Bundle bundle = new Bundle();
        bundle.putFloat("HS4SMeasure", mWeight);
        bundle.putSerializable("device", Utils.Devices.hs4s);
        return bundle;
    }


    FragmentMeasuring getFragmentMeasuring() {
        // Returns null until switchFragment has added the fragment under "MeasuringFragment".
        return (FragmentMeasuring) getSupportFragmentManager().findFragmentByTag("MeasuringFragment");
    }

    public FragmentInstructions getFragmentInstructions() {
        // Returns null when the fragment is absent; InstructionsWeightProblem checks for that.
        return (FragmentInstructions) getSupportFragmentManager().findFragmentByTag("InstructionsFragment");
    }


    /**
     * Shows the final weight with validate and skip buttons, whose clicks go to the listener
     * inherited from FragmentResults, and hands the weight on through createBundleOfMeasures.
     */
    public static class FragmentHSResults extends FragmentResults {
        private static final String TAG = "ActivityHS$FragmentHSResults";
        private float mWeight;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_hs_validation, container, false);

            // Reads the key written by createBundleOfResults; Bundle.getFloat yields 0.0f when the
            // key is missing.
            mWeight = getArguments().getFloat("HS4SMeasure");


            BPLogger.i(TAG, "onCreateView - Measure taken is " + mWeight);

            TextView textView      = view.findViewById(R.id.textViewValue);

            view.findViewById(R.id.validateMeasure).setOnClickListener(this);
            view.findViewById(R.id.buttonSkip).setOnClickListener(this);


            // Gives the base class the activity's static control.
            setiHealthDevice(mHSControl);


            // String.valueOf on a float shows 80f as "80.0".
            textView.setText(String.valueOf(mWeight));

            ScrollView sv = view.findViewById(R.id.hideHSMeasurment);
            RelativeLayout LayMeasures = view.findViewById(R.id.LLHSMeasurement);
            Utils.CheckDisplayMeasures(getContext(), LayMeasures, sv);

            return view;
        }

        @Override
        public Bundle createBundleOfMeasures() {
            BPLogger.d(TAG, "createBundleOfMeasures - Sending weight " + mWeight);
            Bundle bundle = new Bundle();
            // Tags the measure as hs4s for either model, with the same weight key as the activity
            // bundle.
            bundle.putString("deviceKey", Utils.Devices.hs4s.name());
            bundle.putFloat("HS4SMeasure", mWeight);
            return bundle;
        }

    }

    /**
     * Live screen shown once the session locks; the activity pushes readings through setViewToShow
     * and updateWeightRtime, and a check 10 s after each resume reports failure if the weight is
     * negative.
     */
    public static class FragmentMeasuring extends Fragment {

        private static final String TAG = "ActivityHS$FragmentMeasuring";

        private GifImageView mGifImageView;
        private GifDrawable mGifDrawable;
        private Handler mCheckMeasureHandler;
        private LinearLayout CL_pose_depose;
        private ConstraintLayout CL_MeasuringRTime;
        private TextView textViewMeasuringRTime;
        private TextView textViewMeasuringTitle;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            BPLogger.i(TAG, "onCreateView");

            View view = inflater.inflate(R.layout.fragment_hs_measuring, container, false);

            mGifImageView = view.findViewById(R.id.centeredWave);
            try {
                mGifDrawable = new GifDrawable(getResources(), R.drawable.wave_green);
                mGifImageView.setImageDrawable(mGifDrawable);
            } catch (IOException e) {
                BPLogger.w(TAG, "onCreateView - Can't create gif drawable");
                e.printStackTrace();
                // On failure mGifDrawable stays null, so start is skipped and stopAnimation does
                // nothing.
                mGifImageView.setImageResource(R.drawable.ic_wave_olive);
            }

            if (mGifDrawable != null) {
                mGifDrawable.start();
            }

            textViewMeasuringRTime = view.findViewById(R.id.textViewMeasuringRTime);
            textViewMeasuringTitle = view.findViewById(R.id.textViewMeasuringTitle);
            CL_MeasuringRTime = view.findViewById(R.id.CL_HS_Measuring_RealTime);
            CL_pose_depose = view.findViewById(R.id.CL_HS_Measuring_pose_depose);

            return view;
        }

        public void updateWeightRtime(float weightRtime) {
            // Boolean.valueOf(String) is true only for "true", ignoring case, so a missing or
            // other preference hides the text, and this fragment never shows it again. Example:
            // 72.5 is shown as "72.5 Kg".
            if (Boolean.valueOf(SPManager.getData(getContext(), "displayMeasuresInExtra"))) {
                textViewMeasuringRTime.setText(weightRtime + " Kg");
            } else {
                textViewMeasuringRTime.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            BPLogger.d(TAG, "onResume");
            // Each resume schedules one check; onPause removes it, so the check fires only if the
            // screen stays resumed for the full 10 s.
            checkMeasure(mCheckMeasurementRunnable);
        }

        @Override
        public void onPause() {
            super.onPause();
            BPLogger.d(TAG, "onPause");
            mCheckMeasureHandler.removeCallbacks(mCheckMeasurementRunnable);
        }

        private void checkMeasure(Runnable target) {
            // Handler() binds to the calling thread's looper, here the main thread from onResume.
            mCheckMeasureHandler = new Handler();
            mCheckMeasureHandler.postDelayed(target, 10000L);
        }

        private Runnable mCheckMeasurementRunnable = new Runnable() {
            @Override
            public void run() {
                ActivityHS activity = (ActivityHS) getActivity();
                // Only a negative weight counts as failure, not 0; the activity's private field is
                // read directly.
                if (activity != null && activity.mWeight < 0) {
                    activity.switchToErrorFragment(ErrorType.MEASUREMENTFAILED);
                }
            }
        };


        public void stopAnimation() {
            if (mGifDrawable!=null){
                mGifDrawable.stop();
            }
        }

        /**
         * 1 shows the real-time panel, titled "step onto" for a weight of 0 or less and
         * "measuring" otherwise; any other value shows the pose/depose panel. The activity only
         * passes 1.
         */
        private void setViewToShow(int viewToShow, float WeightMeasures) {

            if (viewToShow == 1) {
                CL_pose_depose.setVisibility(View.GONE);
                CL_MeasuringRTime.setVisibility(View.VISIBLE);
                textViewMeasuringTitle.setText((WeightMeasures <= 0) ? R.string.measuring_balance_step_onto : R.string.measuring_balance);
            } else {
                CL_pose_depose.setVisibility(android.view.View.VISIBLE);
                CL_MeasuringRTime.setVisibility(View.GONE);
                textViewMeasuringTitle.setText(R.string.measuring_balance_get_off_go_up);

            }
        }
    }

    /**
     * First screen of the session; the activity changes its animation and text through
     * InstructionsWeightProblem, and the back button leaves the device flow.
     */
    public static class FragmentInstructions extends Fragment implements View.OnClickListener {

        private static final String TAG = "ActivityHS$FragmentInstructions";

        private Handler mInitMeasureHandler;

        /**
         * The activity reads and replaces this view, its drawable and the text view directly.
         */
        private GifImageView gifImageViewInstructions;
        GifDrawable mGifDrawableInstructions;
        private TextView textViewInstructions;


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            BPLogger.i(TAG, "onCreateView");

            View view = inflater.inflate(R.layout.fragment_hs_instructions, container, false);

            view.findViewById(R.id.measureBackButton).setOnClickListener(this);
            try {

                gifImageViewInstructions = view.findViewById(R.id.gifImageView);
                mGifDrawableInstructions = new GifDrawable(getResources(), R.drawable.anim_guide_balance);
                // Stopped so the guide animation stays still until InstructionsWeightProblem
                // replaces the drawable.
                mGifDrawableInstructions.stop();
                gifImageViewInstructions.setImageDrawable(mGifDrawableInstructions);

            } catch (IOException e) {
                e.printStackTrace();
            }

            textViewInstructions = view.findViewById(R.id.textviewInsctructions_HS);
            return view;

        }

        @Override
        public void onResume() {
            super.onResume();
            BPLogger.d(TAG, "onResume");
        }

        @Override
        public void onPause() {
            super.onPause();
            BPLogger.d(TAG, "onPause");
        }


        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.measureBackButton) {
                // The host must be an ActivityDevice; a detached fragment ignores the click.
                ActivityDevice activityDevice = (ActivityDevice) getActivity();
                if (activityDevice != null) {
                    activityDevice.returnToUI();
                }
            }
        }

        /**
         * Posts the target once after 15 s on a new Handler; nothing here removes it.
         */
        private void initMeasure(Runnable target) {
            mInitMeasureHandler = new Handler();
            mInitMeasureHandler.postDelayed(target, 15000);
        }

        private Runnable mStartMeasureRunnable = new Runnable() {
            @Override
            public void run() {
                // Opens the measuring screen when a control exists and shows the connection error
                // otherwise; when the fragment is detached, only the warning is logged.
                ActivityHS activity = (ActivityHS) getActivity();
                if (activity != null && mHSControl != null) {
                    activity.switchFragment(new FragmentMeasuring(), "MeasuringFragment");
                } else {
                    BPLogger.w(TAG, "startMeasure - HSControl is null!");
                    if (activity != null) {
                        activity.switchToErrorFragment(ErrorType.CONNECTIONLOST);
                    }
                }
            }
        };
    }
}
