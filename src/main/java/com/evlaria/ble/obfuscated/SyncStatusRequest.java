/*
 * Asks how much activity data is waiting and parses the packet and byte counts from the answer;
 * prepare fills the request, and onNotify ends the command on any reply.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Asks how much activity data the tracker holds: 01 00 01. Answer: 81 status, the packet count
 * (two little-endian bytes), the byte count (four little-endian bytes).
 */
public class SyncStatusRequest extends SyncRequest {
    private static final byte OPCODE = 1;

    public static class SyncStatusResult extends StatusResult {
        public short packetCount;
        public long byteCount;
    }

    private SyncStatusResult result;

    public void prepare() {
        buildRequest(OPCODE, ACTIVITY_FILE_HANDLE);
    }

    public SyncStatusResult getStatusResult() {
        return result;
    }

    @Override
    public BaseResult getCallback() {
        return getStatusResult();
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        SyncStatusResult statusResult = new SyncStatusResult();
        // Eight bytes are needed: 81, the status, the packet count in bytes 2 and 3, and the byte
        // count in bytes 4 to 7.
        readStatus(statusResult, value, OPCODE, 8);
        // On a failed check both counts stay 0, so callers must test resultCode before trusting
        // them.
        if (statusResult.resultCode == 0) {
            ByteBuffer bb = ByteBuffer.wrap(value);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            statusResult.packetCount = bb.getShort(2);
            // Read as unsigned, so a count above 2147483647 keeps its true value in the long.
            statusResult.byteCount = ByteUtils.intToUnsignedLong(bb.getInt(4));
        }
        result = statusResult;
        done = true;
    }

    @Override
    public String getName() {
        return "syncStatus";
    }
}
