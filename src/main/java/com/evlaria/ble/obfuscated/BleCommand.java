/*
 * Base for BLE commands: subclasses supply the name, target characteristic, timeout and packet
 * bytes in data, and set done in onResult, which is what isDone and isPending report. Defaults
 * return null for the hooks, a timeout of 3000 and ignore notifications. The JSON helpers wrap the
 * name or the hex of data for reporting, and the static checks let subclasses validate a
 * response's leading bytes.
 */
package com.evlaria.ble.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

public class BleCommand {

    /**
     * What a command reports once answered. resultCode 0 means the answer was accepted.
     */
    public static class Callback {
        public int resultCode;
    }

    protected boolean done;
    protected byte[] data;

    public boolean isDone() {
        return done;
    }

    public boolean isPending() {
        return !done;
    }

    public String getName() {
        return null;
    }

    public void onResult(int result) {
    }

    public byte[] getData() {
        return data;
    }

    public String getCharacteristicUuid() {
        return null;
    }

    /**
     * Subclasses override this; StopAnimationCommand returns 0 instead.
     */
    public int getTimeout() {
        return 3000;
    }

    public JSONObject toNameJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", this.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public JSONObject getPayloadJson() {
        return null;
    }

    public JSONObject getResponseJson() {
        return null;
    }

    public BaseResult getCallback() {
        return null;
    }

    /**
     * ByteUtils.toHex gives null for null or empty data, and org.json drops a key put with a null
     * value, so the object is then empty.
     */
    public JSONObject toDataJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", ByteUtils.toHex(this.data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns 0 when the first byte equals header and 2 when the response is empty or starts with
     * another byte; for example {0x10, 0x01} with header 0x10 gives 0.
     */
    protected static byte checkHeader(byte[] response, byte header) {
        byte status = 2;

        if (response.length <= 0) {
            return status;
        }

        if (response[0] != header) {
            return status;
        }

        return 0;
    }

    protected static byte checkHeaderAndType(byte[] response, byte header, byte type) {
        byte status = checkHeader(response, header);
        if (status != 0) {
            return status;
        }

        // The header check runs first, then a second byte must equal type; a one-byte response
        // with the right header still yields 2.
        if (response.length <= 1 || response[1] != type) {
            return 2;
        }

        return 0;
    }

    public void onNotify(String characteristicUUID, byte [] value) {

    }
}
