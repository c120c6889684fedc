/*
 * Base named event for JSON output: toJson returns an object with the name under "event", printing
 * any JSONException and returning the object without that key.
 */
package com.evlaria.ble.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonEvent {
    protected String eventName;

    public JsonEvent(String eventName) {
        this.eventName = eventName;
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("event", this.eventName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }
}
