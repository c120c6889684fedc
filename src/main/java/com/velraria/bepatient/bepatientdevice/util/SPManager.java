/*
 * Persists and reads back, in the app's default shared preferences, the launch data handed over by
 * a calling app, the logged-in user's session, per-user sync timestamps, user body data and units,
 * JSON-encoded measure lists, and a guide flag. saveData picks online or offline saving from the
 * bundle's "online" string. The online path first runs the offline path, then adds the instance,
 * user, token and agent fields. restoreCallerAppData mirrors this: it reads the stored "online"
 * boolean and rebuilds a bundle that is null unless every required key is present. Wherever a
 * value is logged, the token is masked as "***".
 */
package com.velraria.bepatient.bepatientdevice.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.velraria.bepatient.logger.BPLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

/**
 * Shared preferences manager.
 * Static methods used to access caller app data from shared preferences
 */
public class SPManager {
    private static final String TAG = "SPManager";


    // ---------- PUBLIC METHODS ---------- //
    /**
     * Wipe out data received from caller application from shared preferences.
     *
     * @param context Context request from.
     */
    public static void deleteReceivedData(Context context) {
        BPLogger.v(TAG, "deleteReceivedData - Deleting all shared preferences on purpose, because APP is NOT called from other HEALTHSUITE APP");
        // Removes every caller and session key written by saveData and saveLoginData, in one
        // editor commit. User body data, sync timestamps, measure lists and the guide flag are
        // kept.
        deleteKeys(context,
                "instanceId", "instanceURL", "userLogin", "userID", "token", "uuid", "deviceKey", "userAgent", "appPackageName", "appURL", "callbackPath", "online", "displayMeasuresInExtra");
    }

    /**
     * Store data received from caller app.
     *
     * @param data received data.
     * @param context Context sending callback.
     * @return Whether data was successfully saved.
     */
    public static boolean saveData(Bundle data, Context context) {
        // Bundle.getString with a default returns "true" when the key is missing or null, so an
        // absent flag means online. Boolean.valueOf is true only for "true" in any letter case, so
        // a value such as "yes" or "1" selects offline.
        boolean onlineMode = Boolean.valueOf(data.getString("online", "true"));

        BPLogger.v(TAG, "saveData - User requested " + (onlineMode ? "ONLINE mode" : "OFFLINE mode"));
        // Both paths store the offline fields, and online additionally requires the platform
        // fields. A false result can therefore still leave some keys written.
        if (onlineMode) {
            return saveDataForOnlineMode(data, context);
        } else {
            return saveDataForOfflineMode(data, context);
        }
    }

    /**
     * Get data saved from caller application.
     *
     * @param context Context request from.
     * @return data relative to caller app, null if not valid.
     */
    public static Bundle restoreCallerAppData(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // May the data be eventually sent to the cloud platform?
        if (preferences.getBoolean("online", true)) {
            return restoreOnlineModeData(preferences);
        } else {
            return restoreOfflineModeData(preferences);
        }
    }

    /**
     * Check whether mandatory data is present into shared preferences.
     *
     * @param context Context requesting method.
     * @return Whether data is valid.
     */
    public static boolean checkCallerAppData(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only presence is checked, and only for the same three keys restoreOfflineModeData
        // requires. Online-mode fields are not considered, so true here does not guarantee that
        // restoreCallerAppData returns a bundle.
        boolean valid = preferences.contains("deviceKey")
                && preferences.contains("appPackageName")
                && preferences.contains("appURL");

        if (valid) {
            BPLogger.v(TAG, "checkCallerAppData - All mandatory data is available");
        } else {
            BPLogger.w(TAG, "checkCallerAppData - Caller app data missing!");
        }
        return valid;
    }

    /**
     * Save login data.
     *
     * @param data Bundle holding the login data.
     * @param context Context requesting method.
     */
    public static void saveLoginData(Bundle data, Context context) {
        // describe masks the token in a copy, so the log never shows it and the caller's bundle is
        // unchanged.
        BPLogger.d(TAG, "saveLoginData - Saving data:\n" + describe(data));
        // Each field below is written unconditionally. SharedPreferences treats putString with a
        // null value as a removal, so a field missing from the bundle erases the stored one.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Save for future retrieval
        preferences.edit().putString("instanceId", data.getString("instanceId")).apply();
        preferences.edit().putString("instanceURL", data.getString("instanceURL")).apply();
        preferences.edit().putString("userLogin", data.getString("userLogin")).apply();
        preferences.edit().putString("userID", data.getString("userID")).apply();
        preferences.edit().putString("token", data.getString("token")).apply();
        preferences.edit().putString("uuid", data.getString("uuid")).apply();
    }

    /**
     * Stores a timestamp per user by prefixing the key with the saved login: with login "u1" and
     * key "bp5" the entry is "u1bp5". With no saved login the bare key is used, so values written
     * before and after login live under different keys.
     */
    public static void setDeviceLastSync(Context context, String key, long epoch) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String userLogin = getCurrentUser(context);
        if (userLogin != null) {
            key = userLogin + key;
        }
        BPLogger.d(TAG, "setDeviceLastSync - Key " + key + " timestamp " + epoch);
        preferences.edit().putLong(key, epoch).apply();
    }

    /**
     * Reads with the same prefixing rule as setDeviceLastSync, and returns 0 when nothing was
     * stored for that user and key.
     */
    public static long getDeviceLastSync(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String userLogin = getCurrentUser(context);
        if (userLogin != null) {
            key = userLogin + key;
        }
        long result = preferences.getLong(key, 0);
        BPLogger.d(TAG, "getDeviceLastSync - Key " + key + " timestamp " + result);
        return preferences.getLong(key, 0);
    }

    /**
     * Writes any string preference, and passing null as the value removes the key. The log masks
     * the value only for the key "token".
     */
    public static void setData(Context context, String key, String value){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        BPLogger.v(TAG, "setData - Saving " + ("token".equals(key) && value != null ? "***" : value) + " with given key " + key);
        preferences.edit().putString(key, value).apply();
    }

    /**
     * All removals go into one editor and one apply, so they are committed together. Keys that are
     * absent are simply ignored.
     */
    public static void deleteKeys(Context context, String... keys) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }
    /**
     * Returns true only when all four body keys are present. Only presence is checked, so a stored
     * -1 still counts.
     */
    public static boolean checkUserData(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean valid = preferences.contains("userAge");

        if (!preferences.contains("userHeight")) valid = false;

        if (!preferences.contains("userWeight")) valid = false;

        if (!preferences.contains("userGender")) valid = false;

        BPLogger.v(TAG, "checkUserData - Checking if user data is on memory " + valid);
        return valid;
    }

    /**
     * Body values are stored as ints under the caller's key. getUserData returns -1 for a key
     * never written, so callers can read -1 as missing.
     */
    public static void saveUserData(Context context, String key, int value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putInt(key, value).apply();
    }

    public static int getUserData(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(key, -1);
    }

    public static void deleteUserData(Context context) {
        deleteKeys(context, "userAge", "userHeight", "userWeight", "userGender");
    }

    public static void saveUserDataUnit(Context context, String key, Constants.DATA_UNIT unit) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key,unit.name());
        editor.apply();
    }

    public static Constants.DATA_UNIT getUserDataUnit(Context context, String key){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // valueOf needs an exact constant name, as written by saveUserDataUnit. With no stored
        // value it receives null and throws NullPointerException, and an unknown name throws
        // IllegalArgumentException, so a unit must be saved before it is read.
        return Constants.DATA_UNIT.valueOf(preferences.getString(key,null));
    }

    /**
     * Shared reader for the string preferences behind getCurrentUser, getCurrentUserUUID and
     * getData; it returns null when the key is absent.
     */
    private static String getStringData(Context context, String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(key, null);
    }

    /*
    * Method that returns the current user's login.
    * */
    public static String getCurrentUser(Context context) {
        // The login is also the prefix used by the sync-timestamp methods, so changing the stored
        // login changes which timestamps are seen.
        return  getStringData(context, "userLogin");
    }

    /*
    * Method that returns the current user's UUID.
    * */
    public static String getCurrentUserUUID(Context context) {
        return  getStringData(context, "uuid");
    }

    public static String getData(Context context, String key){
        String result = getStringData(context, key);
        // Follows the same masking rule as setData: only the "token" key is hidden, and a null
        // result is logged as null.
        BPLogger.v(TAG, "getData - Returning " + ("token".equals(key) && result != null ? "***" : result) + " as result with key " + key);
        return result;
    }


    /**
     * Any object is serialised with Gson's default settings. A null data becomes the string
     * "null", which the readers turn back into null.
     */
    public static void saveEvlariaData(Context context, String key, Object data) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The list is stored as JSON under the given key. Readers must use the element type
        // it was written with.
        String json = new Gson().toJson(data);
        preferences.edit().putString(key, json).apply();
    }

    public static ArrayList<Integer> getEvlariaIntegerData(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key, null);
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
        // builds Integer elements instead of its default Double for untyped numbers. A missing key
        // gives a null json, and Gson then returns a null list.
        Type type = new TypeToken<ArrayList<Integer>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    public static ArrayList<Float> getEvlariaFloatData(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key, null);
        Gson gson = new Gson();
        // Same pattern with Float elements. A list saved from integers also parses here; for
        // example, [3,5] becomes 3.0 and 5.0.
        Type type = new TypeToken<ArrayList<Float>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    public static ArrayList<Long> getEvlariaLongData(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString(key, null);
        Gson gson = new Gson();
        // Long elements hold values beyond the Integer range, such as millisecond epoch values,
        // which the Integer reader cannot parse.
        Type type = new TypeToken<ArrayList<Long>>() {
        }.getType();
        return gson.fromJson(json, type);
    }

    public static boolean hasNoEvlariaMeasures(Context context) {
        // Returns true when steps, calories and distance are all empty or absent.
        ArrayList<Integer> steps = getEvlariaIntegerData(context, "ShineTotalSteps");
        // A missing key gives a null list, which is counted as 0. The list under
        // "ShineTotalTimestamp" is not consulted. Example: steps [], calories null and distance []
        // give three zero counts, so the result is true.
        int stepsCount = steps != null ? steps.size() : 0;
        ArrayList<Float> calories = getEvlariaFloatData(context, "ShineTotalCalories");
        int caloriesCount = calories != null ? calories.size() : 0;
        ArrayList<Float> distance = getEvlariaFloatData(context, "ShineTotalDistance");
        int distanceCount = distance != null ? distance.size() : 0;

        return stepsCount == 0 && caloriesCount == 0 && distanceCount == 0;
    }

    public static void deleteEvlariaData(Context context) {
        // Removes the three measure lists and their timestamp list in one commit, so
        // hasNoEvlariaMeasures returns true afterwards.
        deleteKeys(context, "ShineTotalSteps", "ShineTotalCalories", "ShineTotalDistance", "ShineTotalTimestamp");

    }

    /*
    * Method to check if data should be sent to the cloud platform or not.
    * */
    public static boolean getSendToPlatformFlag(Context context) {
        // Uses the same default of true as restoreCallerAppData, so both agree when the flag was
        // never stored.
        boolean online = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("online", true);
        BPLogger.v(TAG, "getSendToPlatformFlag - " + (online ? "Data must be sent" : "Data can only be sent back to caller app"));
        return online;
    }

    public static void printAllDataSaved(Context context) {
        // Dumps every stored preference to the verbose log, masking only the "token" value.
        // Session fields such as uuid and userID are printed as stored.
        Map<String, ?> prefsMap = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            BPLogger.v(TAG,entry.getKey() + ": " + ("token".equals(entry.getKey()) ? "***" : entry.getValue().toString()));
        }
    }

    public static void setShouldShowGuideFlag(Context context, boolean shouldShow) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // getDisplayGuide defaults to false, so the guide is shown only after this method has
        // stored true.
        preferences.edit().putBoolean("show_guide", shouldShow).apply();
    }

    public static boolean getDisplayGuide(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean shouldShowGuide = preferences.getBoolean("show_guide", false);
        BPLogger.v(TAG,"getDisplayGuide - Flag whether to show or not guide is " + shouldShowGuide);
        return shouldShowGuide;
    }


    // ---------- PRIVATE METHODS ---------- //
    /**
     * Save data when user sent request to publish data on some cloud.
     *
     * @param data Bundle to save on shared preferences.
     * @param context Context to save into.
     * @return data whether save was successfully perfomed.
     */
    private static boolean saveDataForOnlineMode(Bundle data, Context context) {
        BPLogger.d(TAG, "saveDataForOnlineMode - Saving data:\n" + describe(data));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The offline fields are stored first and their result seeds validData. A missing device
        // key, package name or URL therefore yields false even when every online field is present.
        boolean validData = saveDataForOfflineMode(data, context);

        // Get notified with instance ID...
        if (data.getString("instanceId") != null) {
            preferences.edit().putString("instanceId", data.getString("instanceId")).apply();
        } else {
            BPLogger.w(TAG, "saveDataForOnlineMode - Missing instance ID!");
            // A missing platform field marks the result invalid but does not stop the method, so
            // the remaining fields are still stored.
            validData = false;
        }

        // ...instance URL...
        if (data.getString("instanceURL") != null) {
            preferences.edit().putString("instanceURL", data.getString("instanceURL")).apply();
        } else {
            BPLogger.w(TAG, "saveDataForOnlineMode - Missing instance URL!");
            validData = false;
        }

        // ...user account...
        if (data.getString("userLogin") != null) {
            preferences.edit().putString("userLogin", data.getString("userLogin")).apply();
        } else {
            BPLogger.w(TAG, "saveDataForOnlineMode - Missing user account!");
            validData = false;
        }

        // ...user ID...
        if (data.getString("userID") != null) {
            preferences.edit().putString("userID", data.getString("userID")).apply();
        } else {
            BPLogger.w(TAG, "saveDataForOnlineMode - Missing user ID!");
            validData = false;
        }

        // ...token...
        if (data.getString("token") != null) {
            preferences.edit().putString("token", data.getString("token")).apply();
        } else {
            BPLogger.w(TAG, "saveDataForOnlineMode - Missing token!");
            validData = false;
        }

        // ...UUID...
        if (data.getString("uuid") != null) {
            preferences.edit().putString("uuid", data.getString("uuid")).apply();
        } else {
            BPLogger.w(TAG, "saveDataForOnlineMode - Missing UUID!");
            validData = false;
        }

        // ...and eventually user agent.
        if(data.getString("userAgent") != null) {
            preferences.edit().putString("userAgent", data.getString("userAgent")).apply();
        } else {
            BPLogger.w(TAG, "saveDataForOnlineMode - Missing user agent!");
            // Unlike the fields above, a missing user agent returns at once, which leaves
            // displayMeasuresInExtra as previously stored.
            return false;
        }

        // check if measures must be shown or not
        if(data.getString("displayMeasuresInExtra") != null) {
            // The value is copied as a string. Utils reads it with Boolean.valueOf, so anything
            // other than "true" in some letter case hides the measures.
            preferences.edit().putString("displayMeasuresInExtra", data.getString("displayMeasuresInExtra")).apply();
        } else {
            // default to showing measures if missing
            preferences.edit().putString("displayMeasuresInExtra", "true").apply();
            BPLogger.w(TAG, "saveDataForOnlineMode - Missing blind test!");
        }

        return validData;
    }

    /**
     * Save data when user just asked to display data and stop.
     *
     * @param data data as Bundle to store.
     * @param context context to save data into.
     * @return true iff data is valid
     */
    private static boolean saveDataForOfflineMode(Bundle data, Context context) {
        BPLogger.d(TAG, "saveDataForOfflineMode - Saving data:\n" + describe(data));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // ... callback for caller app, if provided...
        if(data.getString("callbackPath") != null) {
            // Optional fields are written only when present, so a value from an earlier call stays
            // in place when the new bundle omits it.
            preferences.edit().putString("callbackPath", data.getString("callbackPath")).apply();
        }
        // ... request to publish data on platform...
        if(data.containsKey("online")) {
            String onlineString = data.getString("online");
            // Boolean.valueOf makes the stored flag false for any string other than "true",
            // including a null value under a present key.
            preferences.edit().putBoolean("online", Boolean.valueOf(onlineString)).apply();
        }

        // ... device key to identify caller app...
        if (data.getString("deviceKey") != null) {
            preferences.edit().putString("deviceKey", data.getString("deviceKey")).apply();
        } else {
            BPLogger.w(TAG, "saveDataForOfflineMode - Missing device key!");
            // Checks stop at the first missing required field. Fields after it are not written in
            // this call, while earlier ones already are.
            return false;
        }

        // ...app package name...
        if (data.getString("appPackageName") != null) {
            preferences.edit().putString("appPackageName", data.getString("appPackageName")).apply();
        } else {
            BPLogger.w(TAG, "saveDataForOfflineMode - Missing app package name!");
            return false;
        }

        // ...and local app URL
        if (data.getString("appURL") != null) {
            preferences.edit().putString("appURL", data.getString("appURL")).apply();
        } else {
            BPLogger.w(TAG, "saveDataForOfflineMode - Missing app URL!");
            return false;
        }


        return true;
    }

    /**
     * Fetch measures, if any, from shared preferences.
     *
     * @param preferences Preferences to fetch measures from.
     * @return Bundle containing data.
     */
    private static Bundle restoreOnlineModeData(SharedPreferences preferences) {
        // Online restore layers the platform fields onto the offline bundle, so both sets of
        // required keys must be present.
        Bundle data = restoreOfflineModeData(preferences);
        if (data == null) {
            BPLogger.w(TAG, "restoreOnlineModeData - OFFLINE data are not valid!");
            return null;
        }

        String instanceId = preferences.getString("instanceId", null);
        String instanceURL = preferences.getString("instanceURL", null);
        String userLogin = preferences.getString("userLogin", null);
        String userId = preferences.getString("userID", null);
        String userUUID = preferences.getString("uuid", null);
        String token = preferences.getString("token", null);
        String userAgent = preferences.getString("userAgent", null);
        String showMeasurement  = preferences.getString("displayMeasuresInExtra", null);

        // the token itself is never written to the log
        String errMsg = "restoreOnlineModeData - Data is not valid:"
                + "\n- instance ID = " + instanceId
                + "\n- instance URL = " + instanceURL
                + "\n- user = " + userLogin
                + "\n- user ID = " + userId
                + "\n- user UUID = " + userUUID
                + "\n- token = " + (token != null ? "***" : null)
                + "\n- userAgent = " + userAgent
                + "\n- showMeasurement = " + showMeasurement;

        // Seven strings are required. displayMeasuresInExtra is optional and may be copied in as
        // null.
        if ((instanceId != null) && (instanceURL != null) && (userLogin != null)
                && (userId != null) && (userUUID != null) && (token != null) && userAgent != null) {
            data.putString("instanceId", instanceId);
            data.putString("instanceURL", instanceURL);
            data.putString("userLogin", userLogin);
            data.putString("userID", userId);
            data.putString("uuid", userUUID);
            data.putString("token", token);
            data.putString("userAgent", userAgent);
            data.putString("displayMeasuresInExtra", showMeasurement);
        } else {
            BPLogger.w(TAG, errMsg);
            return null;
        }

        BPLogger.v(TAG, "restoreOnlineModeData - Data restored:\n" + describe(data));
        return data;
    }

    /**
     * Describe a bundle for the log, with the token masked.
     *
     * @param data Bundle to describe.
     * @return printable description of the bundle.
     */
    private static String describe(Bundle data) {
        // The copy lets the token be replaced without touching the caller's bundle. The mask is
        // applied only when a token value is present, so a missing token stays missing.
        Bundle copy = new Bundle(data);
        if (copy.get("token") != null) {
            copy.putString("token", "***");
        }
        return copy.toString();
    }

    /**
     * Fetch data, if any, saved when app was called just to display measures.
     *
     * @param preferences Preferences to fetch data from.
     * @return data as {@link Bundle}.
     */
    private static Bundle restoreOfflineModeData(SharedPreferences preferences) {
        Bundle data = new Bundle();

        String deviceKey = preferences.getString("deviceKey", null);
        String appPackageName = preferences.getString("appPackageName", null);
        String appURL = preferences.getString("appURL", null);
        // callbackPath is optional and is put into the bundle even when null, so readers see a
        // present key with a null value.
        String callbackPath = preferences.getString("callbackPath", null);

        if ((deviceKey != null) && (appPackageName != null) && (appURL != null)) {
            data.putString("deviceKey", deviceKey);
            data.putString("appPackageName", appPackageName);
            data.putString("appURL", appURL);
            data.putString("callbackPath", callbackPath);
        } else {
            BPLogger.w(TAG, "restoreOfflineModeData - Data is not valid:"
                    + "\n- device key = " + deviceKey
                    + "\n- app package name = " + appPackageName
                    + "\n- app URL = " + appURL);
            return null;
        }

        // This bundle holds no token, so it is logged directly.
        BPLogger.v(TAG, "restoreOfflineModeData - Data restored:\n" + data.toString());
        return data;
    }

}
