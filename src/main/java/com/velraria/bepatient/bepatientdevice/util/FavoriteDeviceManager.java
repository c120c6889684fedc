/*
 * Keeps favorite devices and related values for each device type in preferences through SPManager,
 * and runs the unpair flow. Shine2 favorites are a JSON map from the current user ID to a MAC,
 * read and written through getDeviceMap. Every other type stores a bare MAC under the same key
 * pattern, "favorite" plus the type name. Battery levels, serial numbers and last-sync times sit
 * under separate keys, and some values are also copied into static Constants fields.
 * KillAppAfterDeleteDevice asks for confirmation and calls deleteFavoriteDevice. When the removed
 * type is the active one, it restarts at ActivitySplash with an intent taken from
 * Constants.DataIntent or rebuilt from saved preferences.
 */
package com.velraria.bepatient.bepatientdevice.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySearchDevice;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySettings;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySplash;
import com.velraria.bepatient.logger.BPLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evlaria.ble.obfuscated.AppContextHolder;
import com.evlaria.ble.shine.ShineDevice;

import java.lang.reflect.Type;
import java.util.HashMap;

public class FavoriteDeviceManager {

    private static final String TAG = "FavoriteDeviceManager";

    /**
     * Returns the stored MAC for the type, or null when nothing is stored, when shine2 has no
     * current user, or when any step throws. Example: stored {"u1":"AA:BB"} with current user u1
     * gives "AA:BB", while user u2 gives null.
     */
    public static String loadFavoriteDevice(Context c, Utils.Devices deviceType) {
        try {
            BPLogger.v(TAG, "loadFavoriteDevice - Loading MAC address for " + deviceType.name());
            switch (deviceType) {
                case shine2:
                    final String userId = SPManager.getCurrentUser(c);
                    String userIdsJSON = SPManager.getData(c, "favorite" + deviceType.name());
                    HashMap<String, String> map = getDeviceMap(userIdsJSON);
                    // Failing either check falls through to the break and then to the null return
                    // at the end.
                    if (userId != null && map != null) {
                        return map.get(userId);
                    }
                    break;
                default:
                    return SPManager.getData(c, "favorite" + deviceType.name());
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Any failure is swallowed, so a caller cannot tell whether the value was written.
     */
    public static void saveFavoriteDevice(Context c, String mac, Utils.Devices deviceType) {
        try {
            switch (deviceType) {
                case shine2:
                    Gson gson = new Gson();

                    // Reads, changes and writes back the whole map so that favorites of other
                    // users on this phone survive. The new MAC replaces only the current user's
                    // entry.
                    String userIdsJSON = SPManager.getData(c, "favorite" + deviceType.name());
                    HashMap<String, String> map = getDeviceMap(userIdsJSON);
                    // The first shine2 save finds no stored key, so the map starts empty.
                    if (map == null) map = new HashMap<String, String>();

                    final String userId = SPManager.getCurrentUser(c);
                    map.put(userId, mac);

                    userIdsJSON = gson.toJson(map);

                    SPManager.setData(c, "favorite" + deviceType.name(), userIdsJSON);
                    BPLogger.d(TAG, "saveFavoriteDevice - Saving device " + mac + " for current type " + deviceType
                            + " with KEY " + userId + deviceType.name());
                    break;
                default:
                    SPManager.setData(c, "favorite" + deviceType.name(), mac);
                    BPLogger.d(TAG, "saveFavoriteDevice - Saving device " + mac + " for current type " + deviceType
                            + " with KEY favorite" + deviceType.name());
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @Nullable
    private static HashMap<String, String> getDeviceMap(String userIdsJSON) {
        // A missing key yields null. loadFavoriteDevice treats that as no favorite, and
        // saveFavoriteDevice replaces it with an empty map.
        if (userIdsJSON == null) return null;
        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();
        Gson gson = new Gson();
        // Malformed JSON makes Gson throw, and both callers catch that.
        return gson.fromJson(userIdsJSON, type);
    }

    /**
     * Last-sync times are keyed by MAC rather than by device type.
     */
    public static long loadLastSync(Context c, String mac) {
        return SPManager.getDeviceLastSync(c, mac);
    }

    public static void saveLastSync(Context context, String mac, long timestamp) {
        SPManager.setDeviceLastSync(context, mac, timestamp);
    }

    /**
     * The name and serial number are persisted. The address goes only into a static field and is
     * lost when the process ends.
     */
    public static void saveEvlariaSubData(Context c, ShineDevice shineDevice) {
        SPManager.setData(c, "evlariaModel", shineDevice.getName());
        SPManager.setData(c, Constants.KEY_EVLARIA_SN, shineDevice.getSerialNumber());
        Constants.FAVORITE_EVLARIA_ADDRESS_MAC = shineDevice.getAddress();


        BPLogger.d(TAG, "saveFavoriteDevice - Saved Evlaria device\ntype " + shineDevice.getName() + "\nSN " + shineDevice.getSerialNumber());
    }

    /**
     * Only shine2, bp5 and po3 have a battery key; any other type is ignored without error.
     */
    public static void saveBatteryLevel(Context c, Utils.Devices deviceType, String batteryLevel) {
        switch (deviceType) {
            case shine2:
                SPManager.setData(c, Constants.KEY_EVLARIA_BATTERY_LEVEL, batteryLevel);
                break;
            case bp5:
                SPManager.setData(c, Constants.KEY_BP5_BATTERY_LEVEL, batteryLevel);
                break;
            case po3:
                SPManager.setData(c, Constants.KEY_PO3_BATTERY_LEVEL, batteryLevel);
                break;
            default:
                break;
        }
    }

    /**
     * Removes the favorite key and the type's cached battery level. For shine2 it also deletes the
     * REST_DOC settings document for UUID_DOC (once MainService has made that client) and the
     * stored serial number.
     */
    private static void deleteFavoriteDevice(Context c, Utils.Devices deviceType) {
        // For shine2 this key holds the whole user map, so the favorites of every user are
        // removed, not just the current user's.
        SPManager.deleteKeys(c, "favorite" + deviceType.name());

        switch (deviceType) {
            case shine2:
                if (Constants.REST_DOC != null)
                    Constants.REST_DOC.deleteSettingsDocument(Constants.UUID_DOC, false);
                BPLogger.d(TAG, "docuuid" + Constants.UUID_DOC);
                SPManager.deleteKeys(c, Constants.KEY_EVLARIA_BATTERY_LEVEL);
                SPManager.deleteKeys(c, Constants.KEY_EVLARIA_SN);

                // Also clears the in-memory serial so later reads of the static field do not see
                // the deleted device.
                Constants.FAVORITE_EVLARIA_SERIAL_NUMBER = "";
                break;
            case bp5:
                SPManager.deleteKeys(c, Constants.KEY_BP5_BATTERY_LEVEL);
                break;
            case po3:
                SPManager.deleteKeys(c, Constants.KEY_PO3_BATTERY_LEVEL);
                break;
            default:
                break;
        }
    }

    public static String loadSerialNumber(Context c, String key) {
        return SPManager.getData(c, key);
    }

    /**
     * Shows a yes/no confirmation, and nothing is deleted until the user taps yes. The activity
     * argument only decides which screen gets closed.
     */
    public static void KillAppAfterDeleteDevice(final Context c, final Utils.Devices deviceType, String message, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setTitle(R.string.dialog_title_cancel_current_action);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                FavoriteDeviceManager.deleteFavoriteDevice(c, deviceType);
                // Only when the deleted type matches the stored deviceKey does the flow leave the
                // current screen and restart. Otherwise the user stays where they are.
                if (deviceType.toString().equals(SPManager.getData(c, "deviceKey"))) {
                    if (!Constants.LaunchFromBPApplication) {
                        try {
                            // Any other kind of activity is left open, but the restart below still
                            // happens.
                            if (activity instanceof ActivitySearchDevice) {
                                ((ActivitySearchDevice) (activity)).getSupportFragmentManager().popBackStack();
                                ((ActivitySearchDevice) activity).stopScanAndClose();
                            } else if (activity instanceof ActivitySettings) {
                                ((ActivitySettings) activity).setResult(2);
                                activity.finish();
                            }
                        } catch (Exception ignored) {
                        }

                    }
                    Intent intent;
                    // When launched by the host application, its original intent is reused so its
                    // extras are kept. Otherwise the extras are rebuilt from saved preferences.
                    if (Constants.LaunchFromBPApplication) {
                        intent = Constants.DataIntent;
                    } else {
                        intent = getActivityIntent();
                    }
                    System.out.println("inntent" + intent.getExtras());
                    // setClass gives the intent an explicit component, so it opens ActivitySplash
                    // whatever its action is.
                    intent.setClass(AppContextHolder.getApplicationContext(), ActivitySplash.class);
                    c.startActivity(intent);
                    Constants.FAVORITE_EVLARIA_SERIAL_NUMBER = "";
                }
            }
        });

        // There is no handler work here: the dialog just dismisses and the favorite stays.
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * Copies a fixed set of launch values from the default preferences into extras. A missing
     * value becomes an empty string rather than being absent. The pick action is later overridden
     * by the explicit class set in KillAppAfterDeleteDevice.
     */
    public static Intent getActivityIntent() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getApplicationContext());
        Intent mainIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
        Bundle b = new Bundle();
        b.putString("deviceKey", sharedPref.getString("deviceKey", ""));
        b.putString("device", sharedPref.getString("device", ""));
        b.putString("appURL", sharedPref.getString("appURL", ""));
        b.putString("appPackageName", sharedPref.getString("appPackageName", ""));
        b.putString("instanceId", sharedPref.getString("instanceId", ""));
        b.putString("instanceURL", sharedPref.getString("instanceURL", ""));
        b.putString("userLogin", sharedPref.getString("userLogin", ""));
        b.putString("userID", sharedPref.getString("userID", ""));
        b.putString("displayMeasuresInExtra", sharedPref.getString("displayMeasuresInExtra", ""));
        b.putString("token", sharedPref.getString("token", ""));
        b.putString("uuid", sharedPref.getString("uuid", ""));
        b.putString("userAgent", sharedPref.getString("userAgent", ""));

        mainIntent.putExtras(b);
        return mainIntent;
    }


}
