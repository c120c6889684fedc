/*
 * Stores the user's age, weight, height and gender through SPManager, and returns them together as
 * one JSON object. init must supply the Context first. saveUserData and getUserData use the same
 * four key strings, so renaming a key on only one side means that value is no longer read back.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.content.Context;
import android.os.Bundle;

import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.logger.BPLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class EDocumentDAO {

    private static final String TAG = EDocumentDAO.class.getSimpleName();

    private Context mContext;

    public EDocumentDAO() {}

    public void init(Context context) {
        BPLogger.i(TAG, "Initialize DAO for EDocumentService - start");
        this.mContext = context;
        BPLogger.d(TAG, "Initialize DAO for EDocumentService - stop");
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so a field absent from the bundle is saved as 0,
     * not skipped.
     */
    public void saveUserData(Bundle userData) {

        BPLogger.d(TAG, "saveUserData - Start saving user data on Shared Preferences");

        //Save user data
        SPManager.saveUserData(mContext, "userAge",
                userData.getInt("userAge"));
        SPManager.saveUserData(mContext, "userWeight",
                userData.getInt("userWeight"));
        SPManager.saveUserData(mContext, "userHeight",
                userData.getInt("userHeight"));
        SPManager.saveUserData(mContext, "userGender",
                userData.getInt("userGender"));
    }

    /**
     * Builds a new JSON object from the four stored values on each call. If any put throws
     * JSONException, the method returns null instead of a partial object, so callers must check
     * for null.
     */
    public JSONObject getUserData() {
        JSONObject userDataJSON = new JSONObject();

        try {
            userDataJSON.put("userAge",
                    SPManager.getUserData(mContext, "userAge"));
            userDataJSON.put("userWeight",
                    SPManager.getUserData(mContext, "userWeight"));
            userDataJSON.put("userHeight",
                    SPManager.getUserData(mContext, "userHeight"));
            userDataJSON.put("userGender",
                    SPManager.getUserData(mContext, "userGender"));
        }
        catch (JSONException e){
            BPLogger.e(TAG, "getUserData - Failed to create JSON containing user data "
            +e.toString());
            e.printStackTrace();
            return null;
        }

        BPLogger.v(TAG, "getUserData - Returning data:\n" + userDataJSON.toString());
        return userDataJSON;
    }
}
