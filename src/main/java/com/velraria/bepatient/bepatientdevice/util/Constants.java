/*
 * Holds the application-wide keys and shared in-memory state: string keys for intent extras,
 * preferences, settings requests and fragment tags, integer request codes, two enums, and public
 * static fields that any class can read and write. The final strings only name entries, so a key
 * must match wherever it is written and read, and changing a value makes data stored under the old
 * key unreachable. The non-final fields act as process-wide global state that starts from the
 * values given here each time the process starts.
 */
package com.velraria.bepatient.bepatientdevice.util;

import android.content.Intent;

import com.velraria.bepatient.bepatientdevice.rest.RestEDocument;

/**
 * Constant class used for fully variable in the entire application
 */
public class Constants {

    /**
     * Not final, so it can be switched at runtime and every reader sees the new value.
     */
    public static boolean DEBUG = false;

    public static final String SERVICE_NAME = "BPDeviceIntentService";

    // For auto mode
    public static final String BEPATIENT_CUSTOM_ACTION = "com.bepatient.take_measurement";

    // For account / login
    public static final String CALLBACK_PATH = "callbackPath";
    /**
     * These values are the names under which account data is stored or passed, not the data
     * itself.
     */
    public static final String ACCOUNT_TOKEN = "token";
    public static final String ACCOUNT_USER_ID = "userID";
    public static final String ACCOUNT_USER = "userLogin";
    public static final String ACCOUNT_UUID = "uuid";
    public static final String APP_PACKAGE_NAME = "appPackageName";

    // For extra and intent data
    public static final String HS_TYPE = "hs_type";
    public static final String DEVICE = "device";

    public static final String USER_HEIGHT = "userHeight";
    public static final String USER_WEIGHT = "userWeight";
    public static final String USER_AGE = "userAge";
    public static final String USER_GENDER = "userGender";

    /**
     * Key name only; the count it labels is kept by whichever code reads and writes it.
     */
    public static final String NUMBER_SEARCH_FAILED = "numberSearchFailed";

    /**
     * Two mass units and two length units.
     */
    public enum DATA_UNIT{
        KG,
        POUND,
        CM,
        FEET
    }
    /**
     * Combined with device enum names below to build per-device storage keys.
     */
    public enum DATA_TO_SAVE{
        DEVICE_SN,
        DEVICE_BATTERY
    }



    public static final String USER_HEIGHT_UNIT = "userHeightUnit";
    public static final String USER_WEIGHT_UNIT = "userWeightUnit";

    public static final String INSTANCE_ID = "instanceId";
    public static final String INSTANCE_NAME = "instanceName";
    public static final String INSTANCE_URL = "instanceURL";
    public static final String APP_URL = "appURL";

    // Key for extra data
    public static final String MEASURE_LIST = "measureList";
    public static final String DEVICE_KEY = "deviceKey";
    public static final String ERROR_TYPE = "errorType";

    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String MAC = "mac";

    // Extra key to send json to devices
    public static final String SEND_DATA = "send_data";
    public static final String SEND_DATA_TO_PLATFORM = "online";
    public static final String HS3_MEASURE = "HS3Measure";
    public static final String HS_MEASURE = "HS4SMeasure";
    public static final String BP5_HIGH_BLOOD_PRESSURE = "BP5HighMeasure";
    public static final String BP5_LOW_BLOOD_PRESSURE = "BP5LowMeasure";
    public static final String BP5_PULSE = "BP5Pulse";
    public static final String PO3_PULSE = "PO3Pulse";
    public static final String PO3_OXYGEN_SATURATION = "PO3OxygenSaturation";

    public static final String SHINE_STEPS = "ShineSteps";
    public static final String SHINE_CALORIES = "ShineCalories";
    public static final String SHINE_DISTANCE = "ShineDistance";
    public static final String SHINE_TOTAL_STEPS = "ShineTotalSteps";
    public static final String SHINE_TOTAL_CALORIES = "ShineTotalCalories";
    public static final String SHINE_TOTAL_DISTANCE = "ShineTotalDistance";
    public static final String SHINE_TIMESTAMP = "ShineTimestamp";
    public static final String SHINE_TOTAL_TIMESTAMP = "ShineTotalTimestamp";
    public static final String SHINE_LAST_SYNC_DIFF = "ShineLastSyncDiff";
    /**
     * Built by joining enum names, for example shine2 and DEVICE_SN give "shine2DEVICE_SN";
     * renaming either enum constant changes the key and leaves values saved under the old key
     * unread.
     */
    public static final String KEY_EVLARIA_SN = Utils.Devices.shine2.name() + DATA_TO_SAVE.DEVICE_SN.name();
    public static final String KEY_EVLARIA_BATTERY_LEVEL = Utils.Devices.shine2.name() + DATA_TO_SAVE.DEVICE_BATTERY.name();
    public static final String KEY_BP5_BATTERY_LEVEL = Utils.Devices.bp5.name() + DATA_TO_SAVE.DEVICE_BATTERY.name();
    public static final String KEY_KN550_BATTERY_LEVEL = Utils.Devices.bp550bt.name() + DATA_TO_SAVE.DEVICE_BATTERY.name();
    /**
     * Same pattern for battery levels, for example "po3DEVICE_BATTERY"; each device gets its own
     * key.
     */
    public static final String KEY_PO3_BATTERY_LEVEL = Utils.Devices.po3.name() + DATA_TO_SAVE.DEVICE_BATTERY.name();
    /**
     * The field name and its value order the words differently, so search by the value when
     * tracing where this key is stored.
     */
    public static final String SHINE_LastTIMESTAMP = "LastShineTimestamp";

    // Key for intent
    public static final String USER_AGENT = "userAgent";
    public static final String FAVORITE_DEVICE = "favorite";
    public static final String FAVORITE_EVLARIA_MODEL = "evlariaModel";
    public static final String DEVICE_MAP = "deviceMap";
    public static final String INTENT_NO_CONNECTIVITY = "no_connectivity";

    public static final String INTENT_MODEL_LIST_UPDATE_ERROR = "model_list_error";

    // Settings sdklog
    public static final String GET_DEVICE_SETTINGS = "get_device_document";
    /**
     * Paired get and set names for device and user settings documents.
     */
    public static final String SET_DEVICE_SETTINGS = "set_device_document";
    public static final String GET_USER_SETTINGS = "get_user_document";
    public static final String SET_USER_SETTINGS = "set_user_document";

    public static final String I_HEALTH_USER_ID = "dev@vendor-one.example";
    public static final String EVLARIA_USER_ID = "dev@vendor-two.example";

    // Intent for main activity handler
    public static final String INTENT_I_ACTIVITIE = "i_activites";
    public static final String INTENT_NB_ACTIVITIES = "nb_activities";
    public static final String INTENT_MEASURE_SENT = "measure_sent";
    public static final String INTENT_MEASURE_SENT_FAILED = "measure_sent_failed";
    public static final String INTENT_GET_DEVICE_SETTINGS = "get_device_settings";
    public static final String INTENT_GET_DEVICE_SETTINGS_ERROR = "get_device_settings_error";
    public static final String INTENT_DEVICE_SETTINGS_NOT_AVAILABLE = "device_settings_not_available";
    public static final String INTENT_GET_USER_SETTINGS = "get_user_settings";
    public static final String INTENT_GET_USER_SETTINGS_ERROR = "get_user_settings_error";
    public static final String INTENT_USER_SETTINGS_NOT_AVAILABLE = "user_settings_not_available";

    // For instance code activity
    public static final String PREFS_INSTANCE_CODE = "instance_code";
    /**
     * Preference key names; the stored values persist across restarts, unlike the static fields
     * below.
     */
    public static final String PREFS_SHOW_BP_GUIDE = "show_guide";

    // For instance code activity
    public static final String FRAGMENT_CODE = "InstanceCodeFragment";
    public static final String FRAGMENT_LOGIN_ID = "FragmentLoginID";
    public static final String FRAGMENT_LOGIN_PASSWORD = "FragmentLoginPassword";
    public static final String FRAGMENT_LOGIN_INSTANCE = "FragmentLoginInstance";
    public static final String FRAGMENT_DEVICES_LIST = "DevicesListFragment";

    // For main activity
    public static final String FRAGMENT_POPUP = "FragmentPopup";
    public static final String FRAGMENT_TAG = "FragmentTag";
    public static final String FRAGMENT_BIND_ERROR = "BindErrorFragment";

    // Search device activity
    public static final String FRAGMENT_SEARCH_DEVICE = "SearchDeviceFragment";
    public static final String FRAGMENT_GUIDE = "GuideFragment";
    public static final String FRAGMENT_INSTRUCTIONS = "InstructionsFragment";
    public static final String FRAGMENT_FOUND_DEVICES = "FoundDeviceSFragment";
    /**
     * This value differs from the TAG field in FragmentSearchFailed, so a lookup using one will
     * not match the other.
     */
    public static final String FRAGMENT_SEARCH_FAILED = "ConnectionFailFragment";

    public static final String FRAGMENT_ACTIVATE_BLUETOOTH = "ActivateBluetoothFragment";
    public static final String FRAGMENT_ACTIVATE_GPS = "ActivateGPSFragment";
    public static final String FRAGMENT_ACTIVATE_CONNECTION = "ActivateWiFiFragment";
    public static final String FRAGMENT_DEVICE_ERROR = "DeviceErrorFragment";

    // Measure result activity
    public static final String FRAGMENT_MEASURING = "MeasuringFragment";
    public static final String FRAGMENT_RESULTS = "ResultsFragment";

    // Pick blood pressure activity
    public static final String FRAGMENT_PICK_BLOOD_PRESSURE = "PickBloodPressureFragment";

    // Intent ready for bind
    public static final String DISPLAY_MEASURES_IN_EXTRA = "displayMeasuresInExtra";

    /**
     * Kept distinct from the request codes below so a result handler can tell each case apart by
     * its number.
     */
    public static final int RELAUNCH_SEARCH_DEVICE = 44;

    // Activity request code
    public static final int REQUEST_GPS = 55;
    public static final int REQUEST_CONFIRMATION = 66;
    public static final int REQUEST_CONNECTION = 77;
    public static final int REQUEST_PICK_BLOOD_PRESSURE = 88;
    public static final int REQUEST_USER_DATA = 99;

    // Instance of REST Doc
    public static String UUID_DOC = "uuid_folder";
    /**
     * Null until some code assigns it, so readers have to handle the null case.
     */
    public static RestEDocument REST_DOC = null;
    public static boolean ENABLE_KILL_APP = true;
    /**
     * One Intent instance created when the class loads and shared by all users, so extras put on
     * it build up until they are removed.
     */
    public static Intent DataIntent = new Intent();

    /**
     * Non-final counter starting at 0, held only in memory and reset when the process restarts.
     */
    public static int N_EVLARIA_PROBLEME = 0;
    /**
     * The favorite device's address and serial number are held only in memory here, apart from any
     * stored copy.
     */
    public static String FAVORITE_EVLARIA_ADDRESS_MAC = "";
    public static String FAVORITE_EVLARIA_SERIAL_NUMBER = "";
    public static boolean DATA_DIDNT_SENT = false;
    /**
     * 1 * 60 * 1000 = 60,000, one minute in milliseconds.
     */
    public static long timeToWaitToSync = 1 * 60 * 1000;//min

    public static boolean isForTest =  false;
    public static boolean AppVersionChecked = false;

    /**
     * Defaults to true; any class can overwrite it, and the last write wins.
     */
    public static boolean LaunchFromBPApplication = true;
}
