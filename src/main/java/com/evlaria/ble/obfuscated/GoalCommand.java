/*
 * Builds the same two-byte request shape with command code 5 and decodes a 24-bit goal from the
 * reply. onNotify checks the frame through checkHeaderAndType with 3 and the command code,
 * requires five bytes, and stores a GoalResult before setting done. getGoalResult, getCallback and
 * getResponseJson read that stored result, so they see null or an empty JSON object until a
 * notification arrives.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class GoalCommand extends BleCommand {
    private GoalResult result;

    public static class GoalResult extends BaseResult {
        public long goal;

        public GoalResult() {
        }
    }

    @Override
    public BaseResult getCallback() {
        return getGoalResult();
    }

    public byte getCommandCode() {
        return (byte) 5;
    }

    public GoalResult getGoalResult() {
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
        GoalResult onNotifyGoalResult = new GoalResult();
        onNotifyGoalResult.resultCode = checkHeaderAndType(value, (byte) 3, getCommandCode());
        if (onNotifyGoalResult.resultCode == 0) {
            // getInt(1) reads indices 1 through 4, so five bytes are required; shorter frames
            // report result code 1.
            if (value.length < 5) {
                onNotifyGoalResult.resultCode = 1;
            } else {
                // Example: bytes 1..4 = 05 10 27 00 give getInt 0x00271005, and the unsigned shift
                // right by 8 drops the command code, giving 0x2710 = 10000.
                ByteBuffer buffer = ByteBuffer.wrap(value);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                // goal occupies the three bytes after the command code
                onNotifyGoalResult.goal = buffer.getInt(1) >>> 8;
            }
        }
        // On any failed check the stored result keeps goal 0 with a nonzero resultCode, and done
        // is still set.
        this.result = onNotifyGoalResult;
        this.done = true;
    }

    @Override
    public JSONObject getResponseJson() {
        JSONObject response = new JSONObject();
        try {
            if (this.result != null) {
                response.put("result", this.result.resultCode);
                // The unsigned shift leaves at most 24 bits, so the goal here is never negative
                // and at most 16777215.
                response.put("goal", this.result.goal);
            }
        } catch (JSONException e) {
            // A JSONException is only printed, so the caller may receive an object with some keys
            // missing.
            e.printStackTrace();
        }
        return response;
    }

    @Override
    public String getName() {
        return "getGoal";
    }

    @Override
    public String getCharacteristicUuid() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }
}
