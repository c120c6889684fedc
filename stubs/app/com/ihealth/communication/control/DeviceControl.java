// Stand-in for the vendor device SDK (com.ihealth.communication): what every device control has.
// A control answers the app's commands with messages (action + JSON object) computed from the
// readings set on its simulated device.
package com.ihealth.communication.control;

import com.ihealth.communication.manager.SimulatedDevice;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DeviceControl {
    protected final SimulatedDevice device;

    protected DeviceControl(SimulatedDevice device) {
        this.device = device;
    }

    public void disconnect() {
        device.disconnect();
    }

    /** A JSON object string from key, value pairs. */
    static String json(Object... keysAndValues) {
        return object(keysAndValues).toString();
    }

    static JSONObject object(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** An id for a measurement: the MAC and the time it was taken. */
    String dataId() {
        return device.mac + Long.toHexString(System.currentTimeMillis());
    }
}
