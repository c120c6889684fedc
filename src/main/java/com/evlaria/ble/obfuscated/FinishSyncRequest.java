/*
 * Sends the finish request and keeps the tracker's status answer; prepare fills the request,
 * onNotify parses the reply and ends the command, and getCallback returns the result.
 */
package com.evlaria.ble.obfuscated;

/**
 * Tells the tracker every packet was received, so it may drop them: 04 00 01. Answer: 84 status.
 */
public class FinishSyncRequest extends SyncRequest {
    private static final byte OPCODE = 4;

    private StatusResult result;

    public void prepare() {
        buildRequest(OPCODE, ACTIVITY_FILE_HANDLE);
    }

    public StatusResult getFinishResult() {
        return result;
    }

    @Override
    public BaseResult getCallback() {
        return getFinishResult();
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        StatusResult statusResult = new StatusResult();
        // A reply with another opcode or without its status byte still ends the command, with that
        // failure code placed in status as well.
        readStatus(statusResult, value, OPCODE, 2);
        result = statusResult;
        done = true;
    }

    @Override
    public String getName() {
        return "syncFinish";
    }
}
