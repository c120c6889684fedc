/*
 * A request event, stamped with its creation time and serialized as an "unexpected" event whose
 * state, name, value and timestamp are nested under "requestStarted".
 */
package com.evlaria.ble.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestEvent extends JsonEvent {
    public int state;

    public String mName;

    public JSONObject value;

    public long timestamp = System.currentTimeMillis();
    
    /**
     * The varargs value is optional: only the first element is kept, and with none the value stays
     * null.
     */
    public RequestEvent(int state, String name, JSONObject... value) {
        super("unexpected");
        this.state = state;
        this.mName = name;
        if (value != null && value.length > 0) {
            this.value = value[0];
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject reqEvent = new JSONObject();
        JSONObject eventInfo = null;
        // Milliseconds become fractional seconds, so 1500 ms gives 1.5.
        double timestampInSec = timestamp * 1.0d / 1000.0d;
        try {
            reqEvent.put("event", "unexpected");
            eventInfo = new JSONObject();
            eventInfo.put("timestamp", timestampInSec);
            eventInfo.put("state", this.state);
            eventInfo.put("name", this.mName);
            eventInfo.put("value", this.value);
            reqEvent.put("requestStarted", eventInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return reqEvent;
    }
}
