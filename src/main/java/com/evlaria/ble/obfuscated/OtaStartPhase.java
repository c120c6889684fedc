package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Opens the upload on the OTA file handle; the answer carries the resume offset. Layout in
 * package-info.
 */
public class OtaStartPhase extends OtaPhase<OtaStartPhase.Result> {

    public static class Result extends BaseResult {
        public long resumeOffset;

        public Result() {
        }
    }

    @Override
    public byte getPhaseCode() {
        return (byte) 3;
    }

    @Override
    public void encodeRequest() {
        ByteBuffer buffer = buildRequest(4);
        // The OTA file handle, the same one the cancel request closes.
        buffer.putShort(2, (short) 23131);
        this.data = buffer.array();
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        Result onNotifyResult = new Result();
        if (readStatus(onNotifyResult, value, getPhaseCode(), 7)) {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            onNotifyResult.resumeOffset = ByteUtils.intToUnsignedLong(buffer.getInt(3));
        }
        this.result = onNotifyResult;
        this.done = true;
    }

    @Override
    public String getName() {
        return "otaStart";
    }
}
