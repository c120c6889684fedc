/*
 * Android IntentService that, for each intent, builds a REST manager and its helper services from
 * the intent's extras, records the instance and account, then acts on the intent's action. For
 * "send_data" it only asks the model service to refresh its models. The measure is sent later,
 * when onModelListUpdateSuccess runs: it passes the bundle kept from the intent to a sender chosen
 * by "deviceKey". Each sender keeps the models of that device whose keys all name measure kinds
 * the device supplies. It builds Measure activities from them and hands them to the
 * ActivityService. The public on… and notify… callbacks turn results into logged broadcasts.
 */
package com.velraria.bepatient.bepatientdevice.service;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.velraria.bepatient.bepatientdevice.entities.Activity;
import com.velraria.bepatient.bepatientdevice.entities.ActivityModel;
import com.velraria.bepatient.bepatientdevice.entities.Device;
import com.velraria.bepatient.bepatientdevice.entities.Measure;
import com.velraria.bepatient.bepatientdevice.entities.ModelKey;
import com.velraria.bepatient.bepatientdevice.entities.Value;
import com.velraria.bepatient.bepatientdevice.rest.RestManager;
import com.velraria.bepatient.bepatientdevice.util.ExtraNotificationManager;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.ActivitiesLog;
import com.velraria.bepatient.logger.BPLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainService extends IntentService {

    //~ Static fields/initializers ------------------------------------------------------------------------------------

    private final static String TAG = MainService.class.getSimpleName();

    //~ Instance fields -----------------------------------------------------------------------------------------------

    private AccountService mAccountService;
    /**
     * Apart from mAccountService, every helper field below is replaced on each onHandleIntent, so
     * the getters return the instances built for the intent now being handled.
     */
    private ActivityModelService mActivityModelService;
    private InstanceService  mInstanceService;
    private RestManager      mRestManager;
    /**
     * Extras of the intent being handled. onModelListUpdateSuccess reads this later, so that
     * callback must only run after onHandleIntent has stored a non-null bundle.
     */
    private Bundle           mBundleOfData;
    private ActivityService  mActivityService;
    private DeviceService    mDeviceService;
    private EDocumentService mEDocumentService;

    //~ Constructor ---------------------------------------------------------------------------------------------------

    public MainService() {
        // IntentService uses this name for its worker thread. Intents are handled one at a time on
        // that thread.
        super("BPDeviceIntentService");
    }

    //~ Methods - public ---------------------------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        BPLogger.i(TAG, "onHandleIntent - start");

        // A null intent or an intent without extras stops the work before any helper is built, so
        // no callback can follow.
        if (intent == null) {
            BPLogger.w(TAG, "Passed intent is null, can't start send data.");
            return;
        }

        mBundleOfData = intent.getExtras();
        if (mBundleOfData == null) {
            BPLogger.w(TAG, "Passed intent has no data, can't start send data.");
            return;
        }

        // The token and user agent from the extras are given to the REST manager. A missing key
        // yields null from getString.
        mRestManager = new RestManager();
        mRestManager.init(this, mBundleOfData.getString("token"),
                          mBundleOfData.getString("userAgent"));

        // Every helper is created and initialised with this service before the action runs. A
        // getter called earlier in the intent's life returns the previous intent's instance, or
        // null on the first intent.
        mInstanceService = new InstanceService();
        mInstanceService.init(this);

        mActivityModelService = new ActivityModelService();
        mActivityModelService.init(this);

        mActivityService = new ActivityService();
        mActivityService.init(this);

        mDeviceService = new DeviceService();
        mDeviceService.init(this);

        mEDocumentService = new EDocumentService();
        mEDocumentService.init(this);

        // Instance and account data are set before the switch, so every action below runs with
        // them in place.
        getInstanceService().setInstance(mBundleOfData.getString("instanceId"),
                                         mBundleOfData.getString("instanceName"),
                                         mBundleOfData.getString("instanceURL"));

        // Unlike the other helpers, the account service is created once, lazily, and reused by
        // later intents; only its account data is reset here.
        ensureAccountService().setAccount(mBundleOfData.getString("userLogin"),
                                          mBundleOfData.getString("userID"));

        switch (intent.getAction()) {
            case "send_data": {
                // Nothing is sent here; dispatchSendMeasure runs only when
                // onModelListUpdateSuccess is called with the stored bundle.
                mActivityModelService.updateActivityModelList();
            }
            break;

            // The four document actions pass straight to the EDocumentService built above.
            case "get_user_document": {
                getEDocumentService().getUserSettings();
            }
            break;

            case "set_user_document": {
                getEDocumentService().setUserSettings();
            }
            break;

            case "get_device_document": {
                getEDocumentService().getDeviceSettings();
            }
            break;

            case "set_device_document": {
                getEDocumentService().setDeviceSettings();
            }
            break;

            // Unknown actions are only logged; no broadcast is sent.
            default: {
                BPLogger.w(TAG, "onHandleIntent - No action found!");
            }
            break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BPLogger.i(TAG, "onCreate - Creating service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BPLogger.d(TAG, "onStartCommand - Service is alive and kicking!");
        // The base class queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        BPLogger.i(TAG, "onDestroy - Service done, destroying it");
        super.onDestroy();
    }

    //~ Methods - private --------------------------------------------------------------------------------------------

    private void dispatchSendMeasure(Bundle bundle) {
        // deviceKey must be the exact name of a Utils.Devices constant. Enum valueOf throws
        // IllegalArgumentException for any other text and NullPointerException for null.
        String rawDevice = bundle.getString("deviceKey");
        BPLogger.v(TAG, "dispatchSendMeasure - rawDevice " + rawDevice + " : " +
                bundle.keySet());

        // The send start time is logged before any sender runs.
        ActivitiesLog.setStartSendDataTimestamp(System.currentTimeMillis());

        switch (Utils.Devices.valueOf(rawDevice)) {
            case hs3: {
                sendHS3Measure(bundle);
            }
            break;
            case hs4s: {
                sendHS4SMeasure(bundle);
            }
            break;
            case bp5: {
                sendBP5Measure(bundle);
            }
            break;
            // shine2 ignores the bundle: its readings come from data stored through SPManager.
            case shine2: {
                sendShineMeasure();
            }
            break;
            case po3: {
                sendPO3Measure(bundle);
            }
            break;
            // Devices without a case here send nothing and produce no broadcast from this method.
            default:
                break;
        }
    }

    private void sendPO3Measure(Bundle bundle) {

        // Bundle.getInt returns 0 when the key is absent, so a missing reading is sent as 0.
        int oxygenMeasure = bundle.getInt("PO3OxygenSaturation");
        int pulseMeasure = bundle.getInt("PO3Pulse");

        List<ActivityModel> activityModels = getActivityModelList(bundle.getString("deviceKey"));
        BPLogger.d(TAG, "Number of models available: " + activityModels.size());

        for (ActivityModel model : activityModels) {

            List<Value> values = new ArrayList<>();
            boolean isValuesFound = false;

            // A model is accepted only if all its keys are BloodOxygen or Pulse. The first other
            // key clears the flag and stops the scan. For keys [BloodOxygen, Pulse] two values are
            // built; for [BloodOxygen, Weight] the model is dropped. A model with no keys keeps
            // the flag false and is skipped.
            for (ModelKey key : model.getModelKeyList()) {
                Utils.UnitType measureType = Utils.UnitType.getEnum(key.getValue());

                if (Utils.UnitType.BloodOxygen.equals(measureType) ||
                        Utils.UnitType.Pulse.equals(measureType)) {
                    int measure;

                    // Each accepted key takes the reading of its own kind, so a model with only
                    // Pulse gets a single value.
                    if (measureType == Utils.UnitType.BloodOxygen)
                        measure = oxygenMeasure;
                    else
                        measure = pulseMeasure;
                    BPLogger.d(TAG, "Found valid measure " + measureType.getType() + " with " +
                            "value " + measure);
                    values.add(new Value(measureType.getType(), measure, measureType.getUnit()));

                    isValuesFound = true;
                } else {
                    isValuesFound = false;
                    break;
                }
            }


            if (isValuesFound) {
                BPLogger.d(TAG, "All values found for " + model.getModelAbspath() +
                        " model keys (" + values.size() + " values)");

                // Null timestamps make createMeasure stamp the activity with the current time.
                Activity activity = createMeasure(model, values, null, null);
                // Each accepted model becomes its own activity, handed over one at a time.
                getActivityService().onNewActivity(activity);
            }
        }
    }

    private void sendShineMeasure() {

        // Four lists read back from SPManager storage. The entry at one index in each list
        // describes the same stored synchronisation.
        ArrayList<Integer> steps =
                SPManager.getEvlariaIntegerData(this, "ShineTotalSteps");
        ArrayList<Float> calories = SPManager.getEvlariaFloatData(this, "ShineTotalCalories");
        ArrayList<Float> distance =
                SPManager.getEvlariaFloatData(this, "ShineTotalDistance");
        ArrayList<Long> timestamps =
                SPManager.getEvlariaLongData(this, "ShineTotalTimestamp");

        List<ActivityModel> activitiesModels = getActivityModelList(Utils.Devices.shine2.name());
        BPLogger.d(TAG, "Number of models available: " + activitiesModels.size());

        // Reused for every index: the three puts below overwrite all its entries, so no value
        // leaks from one index to the next.
        Map<Utils.UnitType, Double> evlariaData = new HashMap<>();

        // If any list is missing, nothing is sent and the stored data is left in place.
        if (steps != null && calories != null && distance != null && timestamps != null) {

            BPLogger.d(TAG, "Total activities :" + '\n' +
                    "Steps --> " + steps.size() + '\n' +
                    "Calories --> " + calories.size() + '\n' +
                    "Distance --> " + distance.size() + '\n' +
                    "Timestamp --> " + timestamps.size());

            ArrayList<ContentProviderOperation> opsArray = new ArrayList<>();

            // One measure per stored synchronisation
            for (int pos = 0; pos < steps.size(); pos++) {
                // The loop runs over steps.size(), and the other three lists are read at the same
                // index.
                evlariaData.put(Utils.UnitType.Steps, steps.get(pos).doubleValue());
                evlariaData.put(Utils.UnitType.Calorie, calories.get(pos).doubleValue());
                evlariaData.put(Utils.UnitType.Distance, distance.get(pos).doubleValue());

                for (ActivityModel model : activitiesModels) {

                    List<Value> values = new ArrayList<>();
                    boolean isValuesFound = false;

                    // Same rule as the other senders: every key must be Steps, Calorie or
                    // Distance, or the model is rejected. Example: keys [Steps, Distance] at an
                    // index with 1200 steps and 0.9 distance give two values, 1200.0 and 0.9.
                    for (ModelKey key : model.getModelKeyList()) {
                        final String modelKey = key.getValue();
                        BPLogger.v(TAG, "ModelKey " + key + " with name " + modelKey);
                        Utils.UnitType measureType = Utils.UnitType.getEnum(modelKey);

                        BPLogger.v(TAG, "Is modelKey " + modelKey + " (" + measureType.name() + ") expected ?");

                        if (Utils.UnitType.Steps.equals(measureType) ||
                                Utils.UnitType.Calorie.equals(measureType) ||
                                Utils.UnitType.Distance.equals(measureType)) {
                            // The map holds all three kinds for this index, so the lookup finds a
                            // value for every kind accepted above.
                            double measure = evlariaData.get(measureType);
                            BPLogger.d(TAG, "Found valid measure " + measureType.getType() + " with " +
                                    "value " + measure);

                            values.add(new Value(measureType.getType(),
                                    measure,
                                    measureType.getUnit()));

                            isValuesFound = true;
                        } else {
                            BPLogger.v(TAG, modelKey + " modelKey not expected - reject the measure");
                            isValuesFound = false;
                            break;
                        }
                    }

                    if (isValuesFound) {
                        BPLogger.d(TAG, "All values found for " + model.getModelAbspath() +
                                " model keys (" + values.size() + " values)");

                        // The stored timestamp becomes the start time. The null stop time is
                        // replaced with the current time.
                        Activity activity = createMeasure(model, values, timestamps.get(pos), null);

                        // Activities are not sent one by one. Each yields a
                        // ContentProviderOperation that is collected for a single batch below.
                        opsArray.add(getActivityService().onNewEvlariaActivity(activity));
                    }
                }
            }

            // Start and stop times of the batch are logged around it, then a report for this run
            // is added.
            ActivitiesLog.setStartOperations(System.currentTimeMillis());

            // Send all measures by batches
            if (opsArray.size() > 0) {
                // An empty list skips applyBatch. The stored data is still deleted and
                // sendActivitiesNow still runs.
                getActivityService().applyBatch(opsArray);
            }

            ActivitiesLog.setStopOperations(System.currentTimeMillis());
            ActivitiesLog.addShineReport();

            // Stored readings are deleted only after the batch, so a later call will not build
            // them again.
            SPManager.deleteEvlariaData(this);

            getActivityService().sendActivitiesNow();
        }
    }

    private void sendBP5Measure(Bundle bundle) {

        Map<Utils.UnitType, Integer> measures = new HashMap<>();
        // Three parallel lists of numbers as text, parsed with Integer.parseInt. The loop length
        // comes from highMeasure, and the other lists are read at the same index.
        ArrayList<String> highMeasure = bundle.getStringArrayList("BP5HighMeasure");
        ArrayList<String> lowMeasure = bundle.getStringArrayList("BP5LowMeasure");
        ArrayList<String> pulseMeasure = bundle.getStringArrayList("BP5Pulse");

        ArrayList<Activity> activities = new ArrayList<>();
        for (int pos = 0; pos < highMeasure.size(); pos++) {

            // The map is reused across readings; each pass overwrites all three entries.
            measures.put(Utils.UnitType.SYS, Integer.parseInt(highMeasure.get(pos)));
            measures.put(Utils.UnitType.DIA, Integer.parseInt(lowMeasure.get(pos)));
            measures.put(Utils.UnitType.Pulse, Integer.parseInt(pulseMeasure.get(pos)));

            // The model list is rebuilt for every reading from the service's current list.
            List<ActivityModel> activityModels = getActivityModelList(bundle.getString("deviceKey"));
            BPLogger.d(TAG, "Number of models available: " + activityModels.size());

            for (ActivityModel model : activityModels) {

                List<Value> values = new ArrayList<>();
                boolean isValuesFound = false;

                for (ModelKey key : model.getModelKeyList()) {
                    final String modelKey = key.getValue();
                    Utils.UnitType measureType = Utils.UnitType.getEnum(modelKey);

                    BPLogger.v(TAG, "Is modelKey " + modelKey + " (" + measureType.name() + ") expected ?");

                    // Every key must be SYS, DIA or Pulse. Example: keys [SYS, DIA] with readings
                    // 120/80 give two values, 120 and 80. Any other key drops the model.
                    if (Utils.UnitType.SYS.equals(measureType) ||
                            Utils.UnitType.DIA.equals(measureType) ||
                            Utils.UnitType.Pulse.equals(measureType)) {
                        int measure = measures.get(measureType);
                        BPLogger.d(TAG, "Found valid measure " + measureType.getType() + " with " +
                                "value " + measure);

                        values.add(new Value(measureType.getType(),
                                measure,
                                measureType.getUnit()));

                        isValuesFound = true;
                    } else {
                        BPLogger.v(TAG, modelKey + " modelKey not expected - reject the measure");
                        isValuesFound = false;
                        break;
                    }
                }

                if (isValuesFound) {
                    BPLogger.d(TAG, "All values found for " + model.getModelAbspath() +
                            " model keys (" + values.size() + " values)");

                    // Activities from every reading and model are collected, then handed over
                    // together in one call after the loops.
                    activities.add(createMeasure(model, values, null, null));
                }
            }
        }
        getActivityService().onNewActivity(activities);
    }

    private void sendHS4SMeasure(Bundle bundle) {

        // Bundle.getFloat returns 0 when the key is absent. The float is widened to double for the
        // Value.
        double hs4sMeasure = bundle.getFloat("HS4SMeasure");

        List<ActivityModel> activityModels = getActivityModelList(bundle.getString("deviceKey"));
        BPLogger.d(TAG, "Number of models available: " + activityModels.size());

        for (ActivityModel model : activityModels) {

            boolean isValuesFound = false, isWeightFound = false;

            // A model is used only when every key is Weight. A model with no keys leaves
            // isWeightFound false and is skipped.
            for (ModelKey key : model.getModelKeyList()) {
                Utils.UnitType measureType = Utils.UnitType.getEnum(key.getValue());

                if (Utils.UnitType.Weight.equals(measureType)) {
                    isWeightFound = true;
                } else {
                    // Any other key rejects the model
                    isWeightFound = false;
                    break;
                }
            }

            if (isWeightFound) {
                isValuesFound = true;
            }
            if (isValuesFound) {
                BPLogger.d(TAG, "All values found for " + model.getModelAbspath());

                // The one weight reading becomes the only value of the activity, wrapped in a list
                // by getValues.
                Value hs4sValue = new Value(Utils.UnitType.Weight.getType(), hs4sMeasure,
                        Utils.UnitType.Weight.getUnit());
                Activity activity = createMeasure(model, getValues(hs4sValue), null, null);
                getActivityService().onNewActivity(activity);
            }
        }
    }

    private void sendHS3Measure(Bundle bundle) {
        // Same flow as sendHS4SMeasure, reading the HS3Measure key instead.
        double hs3Measure = bundle.getFloat("HS3Measure");

        List<ActivityModel> activityModels = getActivityModelList(bundle.getString("deviceKey"));
        BPLogger.d(TAG, "Number of models available: " + activityModels.size());

        for (ActivityModel model : activityModels) {

            boolean isValuesFound = false, isWeightFound = false;

            // Every key must be Weight; the first other key drops the model.
            for (ModelKey key : model.getModelKeyList()) {
                Utils.UnitType measureType = Utils.UnitType.getEnum(key.getValue());

                if (Utils.UnitType.Weight.equals(measureType)) {
                    isWeightFound = true;
                } else {
                    // Any other key rejects the model
                    isWeightFound = false;
                    break;
                }
            }

            if (isWeightFound) {
                isValuesFound = true;
            }
            if (isValuesFound) {
                BPLogger.d(TAG, "All values found for " + model.getModelAbspath());

                Value hs3Value = new Value(Utils.UnitType.Weight.getType(), hs3Measure,
                        Utils.UnitType.Weight.getUnit());
                Activity activity = createMeasure(model, getValues(hs3Value), null, null);
                getActivityService().onNewActivity(activity);
            }
        }
    }

    private List<ActivityModel> getActivityModelList(String deviceName) {
        // Filters the model service's list down to models whose device name equals deviceName
        // exactly. Returns an empty list when none match.
        List<ActivityModel> localActivityModels = getActivityModelService().getModelList();

        BPLogger.d(TAG, "getActivityModelList - Model list size is " + localActivityModels.size());

        // Keep only the models of the given device
        List<ActivityModel> tempList = new ArrayList<>();
        for (ActivityModel model : localActivityModels) {
            if (model.getDeviceName().equals(deviceName)) {
                tempList.add(model);
            }
        }

        return tempList;
    }

    /**
     * Builds a Measure for the model's device, creating that device record if needed. A null start
     * or stop time becomes the same current time. Example: createMeasure(model, values, 1000L,
     * null) gives start 1000 and stop equal to now.
     */
    private Activity createMeasure(ActivityModel model, List<Value> valuesList,
                                   Long startTimestamp, Long stopTimestamp) {
        BPLogger.v(TAG, "Create activity for type measure " + model.getModelAbspath());

        // Find the device, or create it if unknown.
        Device device = ensureDevice(model.getDeviceName());

        // Set up the measure - if no timestamps are provided, fake it
        long now = System.currentTimeMillis();
        if (startTimestamp == null) {
            startTimestamp = now;
        }

        if (stopTimestamp == null) {
            stopTimestamp = now;
        }
        return new Measure(model, device, valuesList, startTimestamp, stopTimestamp);
    }

    private Device ensureDevice(String deviceName) {
        // Looks up the device by name. A new record is stored with setDevice, so later measures
        // for the same name get it from getDeviceService().
        Device device = getDeviceService().getDevice(deviceName);
        if (device == null) {
            device = createDevice(deviceName);
            getDeviceService().setDevice(device);
        }

        return device;
    }

    private Device createDevice(String deviceName) {
        Device device = null;
        // The name must match a Utils.Devices constant, or valueOf throws. For a constant with no
        // case here the result stays null.
        switch (Utils.Devices.valueOf(deviceName)) {
            case hs3:
            case hs4s:
            case bp5:
            case po3: {
                // The four devices in this group share the same fixed manufacturer and version
                // strings; only the name differs.
                device = new Device("iHealth", deviceName, "2.3.1", "unknown");
            }
            break;

            case shine2: {
                device = new Device("Evlaria", deviceName, "unknown", "unknown");
            }
            break;

            default:
                break;
        }
        return device;
    }

    /**
     * Wraps a single value in a new mutable list, as createMeasure expects a list.
     */
    private List<Value> getValues(Value value)
    {
        BPLogger.v(TAG, "Creating values list");

        List<Value> valuesList = new ArrayList<>();
        valuesList.add(value);

        return valuesList;
    }

    /**
     * Creates and initialises the account service on first use, then returns the same instance on
     * later calls.
     */
    public AccountService ensureAccountService() {
        if (mAccountService == null) {
            BPLogger.d(TAG, "No account service found - launch it");
            mAccountService = new AccountService();
            mAccountService.init(this);
        }

        return mAccountService;
    }

    public ActivityService getActivityService() {
        return mActivityService;
    }

    public DeviceService getDeviceService() {
        return mDeviceService;
    }

    public InstanceService getInstanceService() {
        return mInstanceService;
    }

    public RestManager getRestManager() {
        return mRestManager;
    }

    public ActivityModelService getActivityModelService() {
        return mActivityModelService;
    }

    public EDocumentService getEDocumentService() {
        return mEDocumentService;
    }

    /**
     * Logs the action and, if present, the extras at the given priority, then sends the intent. It
     * calls super because the one-argument override below calls this method; calling that override
     * here would recurse.
     */
    public void sendBroadcast(Intent intent, BPLogger.Priority priority) {
        final String action = intent.getAction();
        Bundle extras = intent.getExtras();
        StringBuilder log = new StringBuilder().append("Broadcast - ").append(action);

        if (extras != null) {
            log.append(" - ").append(extras.toString());
        }

        BPLogger.log(priority, TAG, log.toString());
        super.sendBroadcast(intent);
    }

    @Override
    public void sendBroadcast(Intent intent) {
        sendBroadcast(intent, BPLogger.Priority.info);
    }

    /**
     * Sends the measure described by the bundle kept from the last handled intent.
     */
    public void onModelListUpdateSuccess() {
        dispatchSendMeasure(mBundleOfData);
    }

    public void onMeasureSent() {
        // The notification is updated with a success flag before the result is broadcast.
        ExtraNotificationManager.updateNotification(getApplicationContext(), true);
        sendBroadcast(new Intent("measure_sent"));
    }

    public void onMeasureSentFailed() {
        // Same as onMeasureSent but with a failure flag and a failure action.
        ExtraNotificationManager.updateNotification(getApplicationContext(), false);
        sendBroadcast(new Intent("measure_sent_failed"));
    }
    /**
     * Each of these callbacks sends one broadcast with no extras. The action string is the only
     * signal to receivers.
     */
    public void onModelListUpdateError() {
        sendBroadcast(new Intent("model_list_error"));
    }

    public void onConnectionNotAvailable() {
        sendBroadcast(new Intent("no_connectivity"));
    }

    public void onGetUserSettingsSuccess() {
        sendBroadcast(new Intent("get_user_settings"));
    }

    public void onUserSettingsNotAvailable() {
        sendBroadcast(new Intent("user_settings_not_available"));
    }

    public void onGetUserSettingsError() {
        sendBroadcast(new Intent("get_user_settings_error"));
    }

    public void onGetDeviceSettingsSuccess() {
        sendBroadcast(new Intent("get_device_settings"));
    }

    public void onDeviceSettingsNotAvailable() {
        sendBroadcast(new Intent("device_settings_not_available"));
    }

    public void onGetDeviceSettingsError() {
        sendBroadcast(new Intent("get_device_settings_error"));
    }

    /**
     * Broadcasts the total count under action "nb_activities" with an int extra of the same name.
     */
    public void notifyProgressMaxVal(int maxactivities) {
        BPLogger.d(TAG, "nbmaxactivities2 : "+maxactivities);
        Intent intent = new Intent();
        intent.setAction("nb_activities");
        intent.putExtra("nb_activities", maxactivities);
        sendBroadcast(intent);
    }

    public void notifyProgressActVal(int i_activity) {
        // The action and the int extra share the key "i_activites".
        Intent intent = new Intent("i_activites");
        intent.putExtra("i_activites", i_activity);
        sendBroadcast(intent);
    }
}
