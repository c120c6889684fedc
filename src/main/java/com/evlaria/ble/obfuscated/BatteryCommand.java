/*
 * Builds a two-byte battery request and decodes the notification that answers it. encodeRequest
 * writes byte 1 and then command code 8 into data. onNotify checks the reply with
 * checkHeaderAndType against 3 and the command code, stores a BatteryResult and sets done.
 * getCallback and getResponseJson read that stored result afterwards, so before a notification
 * they give null or an empty JSON object.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryCommand extends BleCommand {
    private BatteryResult result;

    public static class BatteryResult extends BaseResult {
        public short batteryLevel;

        public BatteryResult() {
        }
    }

    @Override
    public BaseResult getCallback() {
        return getBatteryResult();
    }

    public byte getCommandCode() {
        return (byte) 8;
    }

    public BatteryResult getBatteryResult() {
        return this.result;
    }

    public void encodeRequest() {
        byte cmd = getCommandCode();
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) 1);
        buffer.put(1, cmd);
        this.data = buffer.array();
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        BatteryResult onNotifyBatteryResult = new BatteryResult();
        onNotifyBatteryResult.resultCode = checkHeaderAndType(value, (byte) 3, getCommandCode());
        if (onNotifyBatteryResult.resultCode == 0) {
            // Index 2 is read below, so any frame shorter than three bytes gets result code 1 and
            // batteryLevel stays 0.
            if (value.length < 3) {
                onNotifyBatteryResult.resultCode = 1;
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(value);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // battery level is the unsigned byte following the command code
                onNotifyBatteryResult.batteryLevel = ByteUtils.byteToUnsignedShort(buffer.get(2));
            }
        }
        // Each notification replaces the result, failed ones included, so the JSON always reports
        // the latest code.
        this.result = onNotifyBatteryResult;
        this.done = true;
    }

    @Override
    public JSONObject getResponseJson() {
        JSONObject response = new JSONObject();
        try {
            if (this.result != null) {
                response.put("result", this.result.resultCode);
                response.put("batteryLevel", this.result.batteryLevel);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public String getName() {
        return "getBattery";
    }

    @Override
    public String getCharacteristicUuid() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }
}
