package com.velraria.bepatient.bepatientdevice.service;

import android.os.Bundle;

import com.velraria.bepatient.bepatientdevice.database.EDocumentDAO;
import com.velraria.bepatient.bepatientdevice.rest.RestEDocument;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.FavoriteDeviceManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;

import org.json.JSONObject;

/**
 * Class to handle all eDocuments in app.
 */

public class EDocumentService {

    private static final String TAG = EDocumentService.class.getSimpleName();

    private RestEDocument mRestEDocument;
    private EDocumentDAO mEDocumentDAO;
    private MainService mMainService;

    public void init(MainService mainService) {
        BPLogger.i(TAG, "Initialize EDocumentService - start");
        mRestEDocument = new RestEDocument();
        mRestEDocument.init(this, mainService);
        mEDocumentDAO = new EDocumentDAO();
        mEDocumentDAO.init(mainService);
        mMainService = mainService;

        BPLogger.d(TAG, "Initialize EDocumentService - end");

        // Assigned last, after both init calls, so code reading Constants.REST_DOC gets a client
        // whose init has already run. A second init replaces it with the new client.
        Constants.REST_DOC = mRestEDocument;
    }

    /**
     * Get user settings from eDocument
     */

    void getUserSettings() {
        BPLogger.i(TAG, "Request user settings");
        mRestEDocument.getUserSettings();
    }

    /**
     * Put new user settings to eDoc
     */

     void setUserSettings() {
        BPLogger.i(TAG, "Sending new user settings");
        mRestEDocument.setUserSettings();
    }

    /**
     * Get device settings document
     */
    void getDeviceSettings() {
        BPLogger.i(TAG, "Request device settings");
        mRestEDocument.getDeviceSettings();
    }

    /**
     * Set/save new device settings to eDoc
     */
    void setDeviceSettings() {
        BPLogger.i(TAG, "Sending new device settings");
        mRestEDocument.setDeviceSettings();
    }

    /** get local saved user data
     * @return returns user data JSON
     */
    public JSONObject getUserData() {
        return mEDocumentDAO.getUserData();
    }

    /**
     * Set new user settings to DAO
     *
     * @param newUserSettings new user data bundle
     */
    public void setUserData(Bundle newUserSettings) {
        mEDocumentDAO.saveUserData(newUserSettings);
    }

    /**
     * get local device data
     *
     *
     * @return                   Returns device data JSON. If it can't be created, returns null.
     */
    public JSONObject getDeviceData() {
        // Get data from favorite device
        String deviceMac = Constants.FAVORITE_EVLARIA_ADDRESS_MAC;
        // The shine2 constant name with a "favorite" prefix, e.g. "favoriteshine2".
        String deviceModel = "favorite" + Utils.Devices.shine2.name();
        String serialNumber = FavoriteDeviceManager.loadSerialNumber(mMainService.getApplicationContext(), Constants.KEY_EVLARIA_SN);
        // Last sync is looked up by the Shine's MAC, the key ActivityShine saves it under.
        long lastSync = FavoriteDeviceManager.loadLastSync(mMainService.getApplicationContext(), deviceMac);

        BPLogger.v(TAG, "getDeviceData - Creating JSONObject with favorite device data\n" + deviceModel + "\n" + deviceMac);

        JSONObject result = new JSONObject();

        // With org.json, putting a null value removes the key, so a missing MAC or serial number
        // is left out rather than stored as null.
        try {
            result.put("device", deviceModel);
            result.put("mac", deviceMac);
            result.put("serialNumber", serialNumber);
            result.put("ShineTimestamp", lastSync);
        } catch (Exception e) {
            BPLogger.e(TAG, "getDeviceData - Can't create JSONObject with favorite device data " + e.toString());
            e.printStackTrace();
            // Callers must handle null here; a partly filled object is never returned.
            return null;
        }
        return result;
    }

    /**
     * Save device data from the bundle in the favorite device manager
     *
     * @param newDeviceSettings New Bundle
     */
    public void setDeviceData(Bundle newDeviceSettings) {

        // The bundle's "serialNumber" entry is what gets stored as the favourite device, and its
        // "mac" is the key for its last sync time. A missing ShineTimestamp reads as 0.
        String serialNumber = newDeviceSettings.getString("serialNumber");
        long lastSync = newDeviceSettings.getLong("ShineTimestamp");
        FavoriteDeviceManager.saveFavoriteDevice(mMainService.getApplicationContext(), serialNumber, Utils.Devices.shine2);
        FavoriteDeviceManager.saveLastSync(mMainService.getApplicationContext(), newDeviceSettings.getString("mac"), lastSync);
    }

    /**
     * The callbacks below are called from RestEDocument; each only logs and passes the result on
     * to the matching MainService handler.
     */
    public void onGetUserSettingsDocumentNotAvailable() {
        BPLogger.i(TAG, "onGetUserSettingsDocumentNotAvailable - Settings document not available");
        mMainService.onUserSettingsNotAvailable();
    }

    public void onQueryUserSettingsSuccess() {
        BPLogger.i(TAG, "onQueryUserSettingsSuccess - Success while querying for user data");
        mMainService.onGetUserSettingsSuccess();

    }

    public void onQueryUserSettingsError() {
        BPLogger.i(TAG, "onQueryUserSettingsError - Error while querying for user data");
        mMainService.onGetUserSettingsError();

    }

    public void onGetDeviceSettingsDocumentNotAvailable() {
        BPLogger.i(TAG, "onGetDeviceSettingsDocumentNotAvailable - Device settings document not available");
        mMainService.onDeviceSettingsNotAvailable();
    }

    public void onQueryDeviceSettingsSuccess() {
        BPLogger.i(TAG, "onQueryDeviceSettingsSuccess - Success while querying for device data");
        mMainService.onGetDeviceSettingsSuccess();

    }

    public void onQueryDeviceSettingsError() {
        BPLogger.i(TAG, "onQueryDeviceSettingsError - Error while querying for device data");
        mMainService.onGetDeviceSettingsError();

    }
}
