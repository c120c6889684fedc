/*
 * Sends the end-of-session request and keeps the tracker's status answer; prepare fills the
 * request, onNotify parses the reply and ends the command.
 */
package com.evlaria.ble.obfuscated;

/**
 * Ends the sync session: 05 00 01. Answer: 85 status.
 */
public class EndSyncRequest extends SyncRequest {
    private static final byte OPCODE = 5;

    private StatusResult result;

    public void prepare() {
        buildRequest(OPCODE, ACTIVITY_FILE_HANDLE);
    }

    public StatusResult getEndResult() {
        return result;
    }

    @Override
    public BaseResult getCallback() {
        return getEndResult();
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        StatusResult statusResult = new StatusResult();
        readStatus(statusResult, value, OPCODE, 2);
        result = statusResult;
        // The command ends on any reply, good or bad, so callers must read the status from
        // getCallback, which is null until a reply arrives.
        done = true;
    }

    @Override
    public String getName() {
        return "syncEnd";
    }
}
