/*
 * Drives one blood-pressure reading session with an iHealth BP5 cuff. The activity registers a
 * device callback whose action switch parses each JSON notification. Every completed online
 * reading is appended to three parallel lists and shown in a fresh results fragment. The results
 * fragment counts the readings: before the third it runs a one-minute wait and then starts another
 * measurement, and from the third on it disconnects and hands the copied lists on. The guide,
 * instructions and measuring fragments are stacked in one container through the back stack, and a
 * static Bp5Control is shared by the activity and the results fragment.
 */
package com.velraria.bepatient.bepatientdevice.devices.ihealth;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.devices.ActivityDevice;
import com.velraria.bepatient.bepatientdevice.devices.FragmentResults;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.FavoriteDeviceManager;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.ActivitiesLog;
import com.velraria.bepatient.logger.BPLogger;
import com.google.android.material.tabs.TabLayout;
import com.ihealth.communication.control.Bp5Control;
import com.ihealth.communication.manager.iHealthDevicesManager;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ActivityBP5 extends ActivityIHealth {
    private static final String TAG = "ActivityBP5";

    /**
     * Static, so the control outlives a recreated activity and is visible to the static nested
     * fragments; onCreate only reconnects when it is null or clientId is not -1, and
     * resetController clears it to force the next connection.
     */
    private static Bp5Control mBP5Control;

    /**
     * Handle returned by registerClientCallback in connectToDevice; onDestroy passes it back to
     * unregister the same callback.
     */
    protected int clientId;
    /**
     * Parallel lists of readings, one entry per completed measurement, so index i in each list
     * belongs to the same reading; they grow until createBundleOfMeasures copies them and calls
     * resetMeasures.
     */
    private ArrayList<String> mHighPressureList = new ArrayList<>();
    private ArrayList<String> mLowPressureList = new ArrayList<>();
    private ArrayList<String> mPulseList = new ArrayList<>();

    /**
     * Receives every BP5 notification for this activity; the action string picks the branch and
     * message holds a JSON object whose keys depend on the action. Parse failures are caught per
     * branch and only logged, so a bad message never stops the session.
     */
    private DevicesCallback mIHealthDevicesCallback = new DevicesCallback() {

        @Override
        public void onDeviceNotify(String mac, String type, String action, String message) {
            BPLogger.i(TAG, "onDeviceNotify" + " - mac: " + mac + " type: " + type + " action: " + action + " message: " + message);
            String offlineNum;
            String offlineStatus;
            String pressure;
            String highPressure;
            String lowPressure;
            String pulse;
            String arrhythmia;
            String battery;
            switch (action) {
                case "battery_bp":
                    try {
                        JSONObject batteryObject = new JSONObject(message);
                        battery = batteryObject.getString("battery");
                        BPLogger.v(TAG, "onDeviceNotify" + " - Device battery: " + battery);
                        // The level is saved before it is parsed, so a non-numeric value is still
                        // stored even though parseInt then throws and inspectBatteryLevel is
                        // skipped.
                        FavoriteDeviceManager.saveBatteryLevel(ActivityBP5.this, mCurrentDevice, battery);
                        inspectBatteryLevel(Integer.parseInt(battery));
                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify" + " - Error while getting battery info " + e.toString());
                        e.printStackTrace();
                    }
                    break;

                case "error_bp":
                    try {
                        JSONObject errorJson = new JSONObject(message);
                        // The numeric code is mapped through ErrorType.getEnum, and the error
                        // fragment replaces whatever step is on screen.
                        int error = Integer.parseInt(errorJson.getString("error"));
                        ErrorType type_error = ErrorType.getEnum(error);
                        BPLogger.w(TAG, "onDeviceNotify" + " - " + getString(type_error.getDescription()));
                        switchToErrorFragment(type_error);
                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify" + " - Error while using BP " + e.toString());
                        e.printStackTrace();
                    }
                    break;
                case "historicaldata_bp":
                    try {
                        JSONObject resultJson = new JSONObject(message);
                        // Stored records are only logged here, never added to the lists; a record
                        // missing any key throws, so later records in the same array are not
                        // logged.
                        if (resultJson.has("data")) {
                            JSONArray resultArray = resultJson.getJSONArray("data");
                            for (int i = 0; i < resultArray.length(); i++) {
                                StringBuilder sb = new StringBuilder();
                                JSONObject obj = resultArray.getJSONObject(i);
                                sb.append("Date: ");
                                sb.append(obj.getString("time"));
                                sb.append("\nhigh pressure: ");
                                sb.append(obj.getString("sys"));
                                sb.append("\nlow pressure: ");
                                sb.append(obj.getString("dia"));
                                sb.append("\npulse wave: ");
                                sb.append(obj.getString("heartRate"));
                                sb.append("\nahr: ");
                                sb.append(obj.getString("arrhythmia"));
                                sb.append("\nhsd: ");
                                sb.append(obj.getString("hsd"));
                                BPLogger.v(TAG, "onDeviceNotify" + " - " + sb.toString());
                            }
                        }
                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify" + " - Error while gathering historical data " + e.toString());
                        e.printStackTrace();
                    }
                    break;
                case "offlinenum":
                    try {
                        JSONObject offlineNumJson = new JSONObject(message);
                        offlineNum = offlineNumJson.getString("offlinenum");
                        BPLogger.v(TAG, "onDeviceNotify" + " - Number of data " + offlineNum);
                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify" + " - Error while gathering number or data " + e.toString());
                        e.printStackTrace();
                    }
                    break;
                case "disenable_offline_bp":
                    BPLogger.v(TAG, "onDeviceNotify" + " - Disable offline operation");
                    break;
                case "is_enable_offline":
                    try {
                        JSONObject offlineJson = new JSONObject(message);
                        offlineStatus = offlineJson.getString("offlinestatus");
                        BPLogger.v(TAG, "onDeviceNotify" + " - Offline status " + offlineStatus);
                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify" + " - Error while enabling offline measure " + e.toString());
                        e.printStackTrace();
                    }
                    break;
                case "enable_offline_bp":
                    BPLogger.v(TAG, "onDeviceNotify" + " - Enable offline operation");
                    break;
                case "communicate_timeout":
                    BPLogger.w(TAG, "onDeviceNotify" + " - Communication timeout " + message);
                    // A timeout carries no error code, so it is reported as ErrorType.UNKNOWN.
                    switchToErrorFragment(ErrorType.UNKNOWN);
                    break;
                case "online_pressure_bp":
                    // get online pressure
                    try {
                        JSONObject pressureJson = new JSONObject(message);
                        pressure = pressureJson.getString("pressure");
                        BPLogger.v(TAG, "onDeviceNotify" + " - Pressure " + pressure);
                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify" + " - Error online pressure " + e.toString());
                        e.printStackTrace();
                    }
                    break;
                case "online_pulsewave_bp":
                    // get online pulse wave
                    try {
                        JSONObject waveJson = new JSONObject(message);
                        StringBuilder sb = new StringBuilder();
                        sb.append("pressure: ");
                        sb.append(waveJson.getString("pressure"));
                        sb.append("\nwave: ");
                        sb.append(waveJson.getString("wave"));
                        sb.append("\nheartbeat: ");
                        sb.append(waveJson.getString("heartbeat"));
                        BPLogger.v(TAG, "onDeviceNotify" + " - Online pulse wave :\n" + sb.toString());
                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify" + " - Error while gathering online measure " + e.toString());
                        e.printStackTrace();
                    }
                    break;
                case "online_result_bp":
                    // get online data
                    try {
                        JSONObject resultObj = new JSONObject(message);
                        highPressure = resultObj.getString("sys");
                        lowPressure = resultObj.getString("dia");
                        arrhythmia = resultObj.getString("arrhythmia");
                        pulse = resultObj.getString("heartRate");
                        StringBuilder sb =new StringBuilder();
                        sb.append("highPressure: ");
                        sb.append(highPressure);
                        sb.append("\nlowPressure: ");
                        sb.append(lowPressure);
                        sb.append("\nahr: ");
                        sb.append(arrhythmia);
                        sb.append("\npulse: ");
                        sb.append(pulse);
                        BPLogger.i(TAG, "onDeviceNotify" + " - Online result :\n" + sb.toString());

                        // The raw-data counter goes up before any parsing of the numbers, so a
                        // reading that later fails parseInt is still counted as received.
                        ActivitiesLog.incrementRawDataReceived();
                        // parseInt runs before the lists are touched, so a non-numeric value
                        // throws here and nothing is appended. The check's boolean is not used: an
                        // out-of-range reading is counted as not valid and still stored.
                        checkRawDataConsistency(Integer.parseInt(highPressure),Integer.parseInt(lowPressure),Integer.parseInt(pulse));

                        // All three lists are appended together, which keeps their sizes equal;
                        // FragmentBP5Results uses the high-pressure size as the step count.
                        mHighPressureList.add(highPressure);
                        mLowPressureList.add(lowPressure);
                        mPulseList.add(pulse);
                        // A new results fragment is built for every reading from the whole lists,
                        // so the screen always shows the latest values and the current step.
                        Bundle bundle = createBundleOfResults();
                        updateView(bundle, new FragmentBP5Results());
                    } catch (Exception e) {
                        BPLogger.w(TAG, "onDeviceNotify" + " - Error while enabling offline measure " + e.toString());
                        e.printStackTrace();
                    }
                    break;
                case "zoreing_bp":
                    BPLogger.v(TAG, "onDeviceNotify" + " - zoreing");
                    break;

                case "zoreover_bp":
                    BPLogger.v(TAG, "onDeviceNotify" + " - zoreover");
                    break;
                default:
                    BPLogger.w(TAG, "onDeviceNotify" + " - Action not identified");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeStatusBarColor(R.color.primary_dark_3);
        // When the stored flag is set the guide is skipped and instructions open directly.
        // Otherwise the guide opens first, and its buttons lead to instructions. Restored
        // fragments stay as they are.
        if (savedInstanceState == null) {
            if (SPManager.getDisplayGuide(this))
                openInstructionsUI();
            else
                openGuide();
        }
        mCurrentDevice = Utils.Devices.bp5;

        // clientId starts at 0 on a new instance, so the second test holds unless it has already
        // been set to -1; a surviving static control alone does not skip connecting.
        if (mBP5Control == null || clientId != -1) connectToDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BPLogger.d(TAG, "onPause");
        // Interrupts the cuff only when at least one full reading exists; a measurement still in
        // progress with empty lists is left running.
        if (isDataCollected()) stopMeasure();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BPLogger.v(TAG, "onDestroy" + " - clientId is " + clientId);
        // Undoes the registration made in connectToDevice so the callback no longer receives
        // notifications after the activity is gone.
        iHealthDevicesManager.getInstance().unRegisterClientCallback(clientId);
    }

    /**
     * Returns the activity's own lists, not copies, so callers see later appends and
     * resetMeasures; an unknown key gives null.
     */
    private ArrayList<String> getMeasures(String key) {
        BPLogger.v(TAG, "getMeasures" + " - Requested key " + key);
        switch (key) {
            case FragmentBP5Results.KEY_HIGH_PRESSURE:
                return mHighPressureList;
            case FragmentBP5Results.KEY_LOW_PRESSURE:
                return mLowPressureList;
            case FragmentBP5Results.KEY_PULSE:
                return mPulseList;
            default:
                return null;
        }
    }

    /**
     * Empties all three lists together so their sizes stay equal and the next results fragment
     * starts again at step 1.
     */
    private void resetMeasures() {
        BPLogger.v(TAG, "resetMeasures" + " - Resetting all measures!");
        mHighPressureList.clear();
        mLowPressureList.clear();
        mPulseList.clear();
    }

    @Override
    public void resetController() {
        BPLogger.v(TAG, "resetController");
        // Only clears the shared reference; the device is not disconnected here.
        mBP5Control = null;
    }

    @Override
    public void connectToDevice() {
        // The device address comes from the launching intent's "mac" extra; a new callback
        // registration is made on every call.
        String mac = getIntent().getStringExtra("mac");
        BPLogger.d(TAG, "connectToDevice" + " - Connecting to " + mac);
        clientId = iHealthDevicesManager.getInstance().registerClientCallback(mIHealthDevicesCallback);
        // Narrows the registered callback to BP5 notifications.
        iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(clientId, "BP5");
        mBP5Control = iHealthDevicesManager.getInstance().getBp5Control(mac);

        if (mBP5Control != null) {
            BPLogger.d(TAG, "connectToDevice" + " - BP5 control is OK " + mac);
            // Last-sync time is recorded only when a control was obtained, and the battery request
            // that follows answers through the battery_bp branch.
            FavoriteDeviceManager.saveLastSync(getApplicationContext(), mac, System.currentTimeMillis());
            getDeviceInfo();
        } else {
            BPLogger.w(TAG, "connectToDevice" + " - mBP5Control is null " + mac);
            switchToErrorFragment(ErrorType.CONNECTIONLOST);
        }
    }

    @Override
    public void disconnectDevice() {
        if (mBP5Control != null)
            mBP5Control.disconnect();
    }

    @Override
    public void startMeasure() {
        // In debug builds no cuff is used: a fixed reading is injected and permissions and the
        // control are not checked.
        if (Constants.DEBUG) {
            simulateMeasurement();
            return;
        }
        if (inspectPermissions()) {
            if (mBP5Control != null) {
                // The measuring screen is pushed before the cuff starts so it is already visible
                // when notifications begin; if permissions are refused nothing happens here.
                switchFragment(new FragmentMeasuring(), "MeasuringFragment");
                mBP5Control.startMeasure();
            } else {
                BPLogger.w(TAG, "startMeasure" + " - Bp5Control is null!");
                switchToErrorFragment(ErrorType.CONNECTIONLOST);
            }
        }
    }

    @Override
    public void stopMeasure() {
        // Asks the cuff to stop; readings already stored in the lists are kept.
        if (mBP5Control != null)
            mBP5Control.interruptMeasure();
    }

    /**
     * @param params the high pressure, low pressure and pulse values.
     * @return true if every value lies within its accepted range.
     */
    @Override
    public boolean checkRawDataConsistency(Object... params) {
        boolean result = true;
        // Bounds are exclusive on both sides: high must be 61 to 259, low 41 to 198, pulse 41 to
        // 179. For example 100, 80, 75 passes, while a high of 260 or a pulse of 40 makes it
        // false. Arguments must be Integers in that order or the cast throws.
        int highPressure = (int) params[0];
        if(highPressure <= 60 || highPressure >=260)result=false;
        int lowPressure =(int)params[1];
        if(lowPressure <= 40 || lowPressure >=199)result=false;
        int pulse =(int)params[2];
        if(pulse <= 40 || pulse>=180)result=false;

        // Only the not-valid counter records a failure; the lists are not changed.
        if(!result)ActivitiesLog.incrementRawDataNotValid();
        return result;

    }

    @Override
    public void getDeviceInfo() {
        if (mBP5Control != null) {
            BPLogger.v(TAG, "getDeviceInfo" + " - Gathering other info from device");
            // Battery is the only information requested; the reply arrives asynchronously as a
            // battery_bp notification.
            mBP5Control.getBattery();
        }
    }

    @Override
    public void simulateMeasurement() {
        BPLogger.v(TAG, "simulateMeasures" + " - Here we go!");
        // Appends 100, 80 and 75 without the consistency check or the raw-data counter, then
        // follows the same display path as a real online result.
        mHighPressureList.add("100");
        mLowPressureList.add("80");
        mPulseList.add("75");

        Bundle bundle = createBundleOfResults();
        updateView(bundle, new FragmentBP5Results());
    }

    /**
     * @return true if at least one high pressure, low pressure and pulse value has been collected.
     */
    @Override
    public boolean isDataCollected() {
        // Because onDeviceNotify and simulateMeasurement append to all three lists at once, in
        // practice this is true after the first reading.
        return mHighPressureList.size() != 0 && mLowPressureList.size() != 0 && mPulseList.size() != 0;
    }

    @Override
    public Bundle createBundleOfResults() {
        Bundle bundle = new Bundle();
        // Keys are the results fragment's constants so its onCreateView can read these lists back;
        // "device" tags the bundle with the BP5 type.
        bundle.putStringArrayList(FragmentBP5Results.KEY_HIGH_PRESSURE, mHighPressureList);
        bundle.putStringArrayList(FragmentBP5Results.KEY_LOW_PRESSURE, mLowPressureList);
        bundle.putStringArrayList(FragmentBP5Results.KEY_PULSE, mPulseList);
        bundle.putSerializable("device", Utils.Devices.bp5);
        return bundle;
    }

    /////////////////////////////////////FRAGMENT///////////////////////////////////////////////////

    @Override
    public void openGuide() {
        FragmentGuide guide = new FragmentGuide();
        FragmentManager fm = getSupportFragmentManager();
        // add, not replace, keeps earlier fragments in the container, and addToBackStack lets back
        // or popBackStack return to the previous screen.
        fm.beginTransaction()
                .add(R.id.fragment_container, guide, "GuideFragment")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void openInstructionsUI() {
        FragmentInstructions fragmentInstructions = new FragmentInstructions();
        FragmentManager fm = getSupportFragmentManager();
        // Stacked the same way as the guide, so opening instructions from the guide leaves the
        // guide underneath on the back stack.
        fm.beginTransaction()
                .add(R.id.fragment_container, fragmentInstructions, "InstructionsFragment")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Three swipeable help pages with a checkbox bound to the stored guide setting; both buttons
     * move on to the instructions.
     */
    public static class FragmentGuide extends Fragment implements View.OnClickListener, CheckBox.OnCheckedChangeListener {

        private static final String TAG = "ActivityBP5$FragmentGuide";
        private static final int NUM_PAGES = 3;
        private PagerAdapter mPagerAdapter;
        private static final String POSITION = "position";

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built once in onCreate with the child fragment manager, so the page fragments belong
            // to this fragment and are reused across view recreation.
            mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_guide, container, false);
            ViewPager viewPager = view.findViewById(R.id.viewPagerGuide);
            TabLayout tabLayout = view.findViewById(R.id.tabDots);
            // The tab dots are bound to the pager before the adapter is set; the pager's adapter
            // supplies the dot count, here three.
            tabLayout.setupWithViewPager(viewPager, true);
            viewPager.setAdapter(mPagerAdapter);

            View understoodButton = view.findViewById(R.id.understoodButton);
            understoodButton.setOnClickListener(this);
            View closeGuide = view.findViewById(R.id.closeGuideButton);
            closeGuide.setOnClickListener(this);
            CheckBox checkBoxShowGuide = view.findViewById(R.id.checkboxShowGuide);
            // The listener is attached before setChecked, so restoring a stored true fires
            // onCheckedChanged and writes the same value back.
            checkBoxShowGuide.setOnCheckedChangeListener(this);
            boolean checked = SPManager.getDisplayGuide(getActivity());
            BPLogger.v(TAG, "onCreateView" + " - Creating guide, checkbox should be selected = " + checked);
            checkBoxShowGuide.setChecked(checked);

            return view;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.closeGuideButton:
                case R.id.understoodButton:
                    // Any ActivityDevice host works here; a detached fragment gets null and the
                    // click does nothing.
                    ActivityDevice activity = (ActivityDevice) getActivity();
                    if (activity != null)
                        activity.openInstructionsUI();
                    break;
                default:
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Each toggle is saved at once, with no confirm step.
            SPManager.setShouldShowGuideFlag(getActivity(), isChecked);
        }

        private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

            ScreenSlidePagerAdapter(FragmentManager fm) {
                super(fm);
            }

            @Override
            public Fragment getItem(int position) {
                BPLogger.v(TAG, "getItem" + " - Position is " + position);
                ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
                Bundle args = new Bundle();
                args.putInt(POSITION, position);  // Our object is just an integer :-P
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return NUM_PAGES;
            }
        }

        public static class ScreenSlidePageFragment extends Fragment {
            private int mPosition;

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // A missing position falls back to 0, the first page of text.
                mPosition = getArguments().getInt(POSITION, 0);
                ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.guide, container, false);
                TextView textView = rootView.findViewById(R.id.textViewGuide);
                BPLogger.v(TAG, "onCreateView" + " - Creating ScreenSlidePageFragment on position " + mPosition);
                switch (mPosition) {
                    case 0:
                        textView.setText(R.string.measure_entry_guide);
                        break;
                    case 1:
                        textView.setText(R.string.measure_first_guide);
                        break;
                    case 2:
                        textView.setText(R.string.measure_second_guide);
                        break;
                    // Indexes beyond 2 keep the layout's default text; getCount limits the pager
                    // to 0, 1 and 2.
                    default:
                }
                return rootView;
            }
        }
    }

    /**
     * Shows the latest reading and drives the three-step cycle: steps 1 and 2 run a 60-second wait
     * before allowing the next measurement, step 3 offers to continue and send. The key constants
     * are private but the outer activity reads them, which Java allows for nested classes.
     */
    public static class FragmentBP5Results extends FragmentResults {
        private static final String TAG = "ActivityBP5$FragmentBP5Results";
        private static final String KEY_HIGH_PRESSURE = "BP5HighMeasure";
        private static final String KEY_LOW_PRESSURE = "BP5LowMeasure";
        private static final String KEY_PULSE = "BP5Pulse";

        private Button mValidateMeasure;
        private ProgressBar mProgressBar;
        private CountDownTimer mTimer;
        private RelativeLayout mProgressLayout;
        private TextView mTimerText;
        private int mStep = 0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_bp_validation, container, false);
            Bundle bundle = getArguments();
            // Without arguments the bare layout is returned with no listeners or values set.
            if (bundle == null) {
                BPLogger.e(TAG, "onCreateView" + " - No data was inserted on bundle!");
                return view;
            }
            ArrayList<String> highMeasures = bundle.getStringArrayList(KEY_HIGH_PRESSURE);
            ArrayList<String> lowMeasures = bundle.getStringArrayList(KEY_LOW_PRESSURE);
            ArrayList<String> pulseMeasures = bundle.getStringArrayList(KEY_PULSE);
            if (highMeasures != null && lowMeasures != null && pulseMeasures != null) {
                BPLogger.i(TAG, "onCreateView" + " - Data:\n" +
                        "high pressure " + highMeasures + "\n" +
                        "low pressure " + lowMeasures + "\n" +
                        "pulse " + pulseMeasures);
                // Reads the outer static control directly, since this static nested class has no
                // activity instance of its own.
                setiHealthDevice(mBP5Control);
                mValidateMeasure = view.findViewById(R.id.validateMeasure);
                mValidateMeasure.setOnClickListener(this);
                View skipMeasure = view.findViewById(R.id.buttonSkip);
                skipMeasure.setOnClickListener(this);
                TextView highMeasuresView = view.findViewById(R.id.textViewValue1);
                TextView lowMeasuresView = view.findViewById(R.id.textViewValue2);
                TextView pulseMeasuresView = view.findViewById(R.id.textViewValue3);
                mTimerText = view.findViewById(R.id.timerTextView);
                mProgressBar = view.findViewById(R.id.progressBarButton);
                mProgressLayout = view.findViewById(R.id.progressLayout);

                // The step is the number of readings collected so far; for example the second
                // online result gives step 2 and starts the timer.
                mStep = highMeasures.size();

                // Only the last element of each list is shown; earlier readings stay in the lists
                // for sending.
                highMeasuresView.setText(highMeasures.get(highMeasures.size() - 1));
                lowMeasuresView.setText(lowMeasures.get(lowMeasures.size() - 1));
                pulseMeasuresView.setText(pulseMeasures.get(pulseMeasures.size() - 1));
                ScrollView svHolber = view.findViewById(R.id.hideBPMeasurment);
                LinearLayout llHolder = view.findViewById(R.id.LLBPMeasurement);
                Utils.CheckDisplayMeasures(this.getContext(), llHolder, svHolber);
                // Steps 1 and 2 hide the validate button until the timer ends; from step 3 the
                // progress area is hidden and the button shows the continue text at once.
                if (mStep < 3) {
                    initTimer();
                } else {
                    mProgressLayout.setVisibility(View.INVISIBLE);
                    mValidateMeasure.setText(R.string.measure_continue_button);
                    mValidateMeasure.setVisibility(View.VISIBLE);
                }
            } else {
                BPLogger.e(TAG, "onCreateView" + " - Array of data are null!");
            }
            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops the countdown so onTick and onFinish no longer touch this fragment's views
            // after it is destroyed.
            if (mTimer != null) {
                mTimer.cancel();
            }
        }

        @Override
        public void sendMeasurement() {
            // From step 3 the session is finished and the data is sent. Before that, the results
            // screen is popped and a new measurement starts, which pushes the measuring screen
            // again.
            if (mStep >= 3) {
                // Being inside a static nested class, this call resolves to the fragment's own
                // inherited method, not the activity's disconnectDevice.
                disconnectDevice();
                super.sendMeasurement();
            } else {
                ActivityBP5 bp = (ActivityBP5) getActivity();
                if (bp != null) {
                    // Popping first removes this results screen so the back stack does not grow
                    // with one results fragment per reading.
                    bp.getSupportFragmentManager().popBackStack();
                    bp.startMeasure();
                }
            }
        }

        @Override
        public void skipMeasurement() {
            // Sends whatever has been collected at any step, without the step check or the
            // disconnect done by sendMeasurement.
            super.sendMeasurement();
        }

        @Override
        public Bundle createBundleOfMeasures() {
            // A detached fragment has no activity to read from, so null is returned and no lists
            // are reset.
            ActivityBP5 activity = (ActivityBP5) getActivity();
            if (activity == null)
                return null;

            // The activity's live lists are copied before resetMeasures clears them; putting the
            // originals in the bundle would leave it holding emptied lists.
            ArrayList<String> highMeasures = new ArrayList<>();
            ArrayList<String> highMeasurement = activity.getMeasures(KEY_HIGH_PRESSURE);
            if (highMeasurement != null)
                highMeasures.addAll(highMeasurement);

            ArrayList<String> lowMeasures = new ArrayList<>();
            ArrayList<String> lowMeasurement = activity.getMeasures(KEY_LOW_PRESSURE);
            if (lowMeasurement != null)
                lowMeasures.addAll(lowMeasurement);

            ArrayList<String> pulseMeasures = new ArrayList<>();
            ArrayList<String> pulseMeasurement = activity.getMeasures(KEY_PULSE);
            if (pulseMeasurement != null) {
                pulseMeasures.addAll(pulseMeasurement);
            }
            BPLogger.d(TAG, "createBundleOfMeasures" + " - Creating bundle and adding those measures :\n" +
                    "High pressure : " + highMeasures.toString() + "\n" +
                    "Low pressure : " + lowMeasures.toString() + "\n" +
                    "Pulse : " + pulseMeasures.toString());

            // The measures are here, let's prepare the bundle
            Bundle bundle = new Bundle();
            // Identifies the device by the enum constant's name string, unlike
            // createBundleOfResults which stores the enum itself.
            bundle.putString("deviceKey", Utils.Devices.bp5.name());
            bundle.putStringArrayList(KEY_HIGH_PRESSURE, highMeasures);
            bundle.putStringArrayList(KEY_LOW_PRESSURE, lowMeasures);
            bundle.putStringArrayList(KEY_PULSE, pulseMeasures);

            // Clearing here means the next results fragment after a new measurement starts again
            // at step 1.
            activity.resetMeasures();
            return bundle;
        }

        private void initTimer() {
            // Counts down 60 seconds with a tick each second; the validate button stays hidden
            // until it finishes.
            mTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division truncates, so 59,400 ms left gives 59 seconds shown.
                    int now = (int) (millisUntilFinished / 1000);
                    BPLogger.v(TAG, "onTick" + " - Seconds until finished " + now);
                    mTimerText.setText(getString(R.string.measure_step, now));
                    // Progress rises as the seconds fall: 59 seconds left gives 1, and 0 left
                    // would give 60.
                    mProgressBar.setProgress(60 - now);
                }

                @Override
                public void onFinish() {
                    BPLogger.d(TAG, "onFinish" + " - Timer finished!");
                    // Once the wait is over the button appears with the ready text; pressing it
                    // runs sendMeasurement, which at this step starts the next measurement.
                    mValidateMeasure.setText(getString(R.string.measure_ready_step));
                    mProgressLayout.setVisibility(View.INVISIBLE);
                    mValidateMeasure.setVisibility(View.VISIBLE);
                }
            }.start();
        }
    }

    /**
     * Shown while the cuff measures; an animated wave plays and a stop button cancels the
     * measurement.
     */
    public static class FragmentMeasuring extends Fragment implements View.OnClickListener {

        private static final String TAG = "ActivityBP5$FragmentMeasuring";
        private GifDrawable mGifDrawable;
        private GifImageView mGifImageView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            BPLogger.i(TAG, "onCreateView");
            View view = inflater.inflate(R.layout.fragment_bp_measuring, container, false);
            view.findViewById(R.id.stopMeasure).setOnClickListener(this);
            mGifImageView = view.findViewById(R.id.centeredWave);

            try {
                // Loading the GIF can throw IOException; the catch shows a static image instead
                // and leaves mGifDrawable null so the start below is skipped.
                mGifDrawable = new GifDrawable(getResources(), R.drawable.wave_rose);
                mGifImageView.setImageDrawable(mGifDrawable);
            } catch (IOException e) {
                BPLogger.w(TAG, "onCreateView" + " - Can't create gif drawable");
                e.printStackTrace();
                mGifImageView.setImageResource(R.drawable.ic_wave_rose);
            }
            if (mGifDrawable != null)
                mGifDrawable.start();
            return view;
        }

        @Override
        public void onClick(View v) {
            ActivityBP5 activity;
            switch (v.getId()) {
                case R.id.stopMeasure:
                    // Interrupts the cuff and then pops this screen, returning to whatever was
                    // stacked below it.
                    activity = (ActivityBP5) getActivity();
                    if (activity != null) {
                        activity.stopMeasure();
                        activity.getSupportFragmentManager().popBackStack();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Safe to call when the GIF failed to load because the drawable is checked for null first.
         */
        public void stopAnimation() {
            if (mGifDrawable != null)
                mGifDrawable.stop();
        }
    }

    /**
     * Pre-measurement screen with three actions: go back to the device UI, start a measurement, or
     * reopen the guide.
     */
    public static class FragmentInstructions extends Fragment implements View.OnClickListener {

        private static final String TAG = "ActivityBP5$FragmentInstructions";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            BPLogger.i(TAG, "onCreateView");
            View view = inflater.inflate(R.layout.fragment_bp_instructions, container, false);
            view.findViewById(R.id.measureBackButton).setOnClickListener(this);
            view.findViewById(R.id.takeMeasure).setOnClickListener(this);
            view.findViewById(R.id.measureGuideButton).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            ActivityBP5 activity = (ActivityBP5) getActivity();
            switch (v.getId()) {
                // Only ActivityDevice is needed for returnToUI, so this cast is looser than the
                // ActivityBP5 cast above.
                case R.id.measureBackButton:
                    ActivityDevice deviceUI = (ActivityDevice) getActivity();
                    if (deviceUI != null) {
                        deviceUI.returnToUI();
                    }
                    break;
                case R.id.takeMeasure:
                    if (activity != null)
                        activity.startMeasure();
                    break;
                case R.id.measureGuideButton:

                    // Reopening the guide adds it above the instructions on the back stack, and
                    // its buttons then add another instructions fragment.
                    if (activity != null)
                        activity.openGuide();
                    break;
                default:
                    break;
            }
        }
    }
}
