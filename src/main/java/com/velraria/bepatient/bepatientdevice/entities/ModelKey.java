/*
 * Wraps a single key string of an activity model and converts lists of keys to and from a JSON
 * array of {"value": ...} objects. buildModelKeyListJson writes the same shape that
 * getModelKeyList reads, so a list survives a round trip through a String.
 */
package com.velraria.bepatient.bepatientdevice.entities;

import com.velraria.bepatient.logger.BPLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelKey {
    private static final String TAG = ModelKey.class.getSimpleName();

    // Attribute value for the ModelKey entity
    private String value;

    public ModelKey() {
    }

    public ModelKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * With a null value the put removes the key, giving {}. A later getModelKeyList on that output
     * would then fail.
     */
    public static JSONObject buildModelKeyJson(ModelKey modelKey) {
        BPLogger.v(TAG, "Build JSON for model key - start");
        BPLogger.v(TAG, "ModelKey: " + modelKey.toString());
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("value", modelKey.getValue());
        } catch (JSONException e) {
            return null;
        }
        BPLogger.v(TAG, "JSON: " + mainObj.toString());
        BPLogger.v(TAG, "Build JSON for activity - end");
        return mainObj;
    }

    /**
     * Returns the array as text, for example "[{\"value\":\"a\"}]", ready to be stored and later
     * read back by getModelKeyList.
     */
    public static String buildModelKeyListJson(List<ModelKey> modelKeys) {
        JSONArray modelKeyArray = new JSONArray();

        for(ModelKey modelKey: modelKeys) {
            modelKeyArray.put(buildModelKeyJson(modelKey));
        }

        return modelKeyArray.toString();
    }

    /**
     * Any malformed input discards the whole result and returns null, never a partial list. For
     * example, "[{\"value\":\"a\"},{}]" fails on the second element because it lacks "value". An
     * empty array "[]" yields an empty list.
     */
    public static List<ModelKey> getModelKeyList(String valueListStr) {
        List<ModelKey> modelKeyList = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(valueListStr);
            for (int i=0 ; i<jsonArray.length(); i++) {
                ModelKey modelKey = new ModelKey();
                JSONObject obj = jsonArray.getJSONObject(i);
                String value = obj.getString("value");
                modelKey.setValue(value);
                modelKeyList.add(modelKey);
            }
        } catch (JSONException e) {
            BPLogger.w(TAG, "Error while creating list from JSONArray " + e.toString());
            return null;
        }

        return modelKeyList;
    }

}
