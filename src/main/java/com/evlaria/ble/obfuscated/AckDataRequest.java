/*
 * Sends the sync acknowledge request and keeps the tracker's status answer; prepare fills the
 * request, onNotify parses the reply and ends the command, and getCallback returns the result.
 */
package com.evlaria.ble.obfuscated;

/**
 * Acknowledges the oldest packet read and not yet acknowledged: 03 00 01. Answer: 83 status.
 */
public class AckDataRequest extends SyncRequest {
    private static final byte OPCODE = 3;

    private StatusResult result;

    public void prepare() {
        buildRequest(OPCODE, ACTIVITY_FILE_HANDLE);
    }

    public StatusResult getAckResult() {
        return result;
    }

    @Override
    public BaseResult getCallback() {
        return getAckResult();
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        StatusResult statusResult = new StatusResult();
        // Length 2 covers the echoed opcode and status; a wrong or short reply still ends the
        // command, with the failure code copied into status.
        readStatus(statusResult, value, OPCODE, 2);
        result = statusResult;
        done = true;
    }

    @Override
    public String getName() {
        return "syncAck";
    }
}
