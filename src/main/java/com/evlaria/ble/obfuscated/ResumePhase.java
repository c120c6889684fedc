/*
 * Sends a wished resume offset to the tracker and reads back the offset it will actually resume
 * from; configure must run before sending, and onNotify ends the phase on any reply.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Asks the tracker where it resumes, given a wished offset. Layout in package-info.
 */
public class ResumePhase extends OtaPhase<ResumePhase.Result> {

    public static class Result extends BaseResult {
        public long offset;

        public Result() {
        }
    }

    @Override
    public byte getPhaseCode() {
        return (byte) 5;
    }

    public void configure(long offset) {
        ByteBuffer buffer = buildRequest(6);
        // The request is 0A 05 and then the offset as four little-endian bytes, six bytes in all.
        buffer.putInt(2, (int) offset);
        this.data = buffer.array();
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        Result onNotifyResult = new Result();
        // Seven bytes are needed: 8A 05, the status, then the four-byte offset at bytes 3 to 6.
        if (readStatus(onNotifyResult, value, getPhaseCode(), 7)) {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // Read as unsigned, so the bytes FF FF FF FF give 4294967295 rather than -1.
            onNotifyResult.offset = ByteUtils.intToUnsignedLong(buffer.getInt(3));
        }
        this.result = onNotifyResult;
        this.done = true;
    }

    @Override
    public String getName() {
        return "otaResume";
    }
}
