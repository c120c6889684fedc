/*
 * Holds the SDS GUID attached to an activity model and serializes it as {"sdsGuid": ...} for
 * ActivityModel's JSON output.
 */
package com.velraria.bepatient.bepatientdevice.entities;

import com.velraria.bepatient.logger.BPLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class Data {

    private static final String TAG = Data.class.getSimpleName();

    // SDS Guid
    private String sdsGuid;

    public Data() {}

    public Data(String sds_guid) {
        setSdsGuid(sds_guid);
    }

    public String getSdsGuid() {
        return sdsGuid;
    }

    public void setSdsGuid(String sdsGuid) {
        this.sdsGuid = sdsGuid;
    }

    /**
     * A null Data gives null, which makes the caller's put omit the key. A null GUID gives an
     * empty object {}. An empty GUID gives {"sdsGuid":""}.
     */
    public static JSONObject buildDataJson(Data data) {
        BPLogger.v(TAG, "Build JSON for data - start");
        if (data == null) {
            return null;
        }
        BPLogger.v(TAG, "Data: " + data.toString());
        JSONObject mainObj = new JSONObject();
        try {
            String sds_guid = data.getSdsGuid();
            if (sds_guid != null) {
                mainObj.put("sdsGuid", sds_guid);
            }
        } catch (JSONException e) {
            return null;
        }
        BPLogger.v(TAG, "JSON: " + mainObj.toString());
        BPLogger.v(TAG, "Build JSON for data - end");

        return mainObj;
    }
}
