package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Opens the upload on the OTA file handle; the answer carries the resume offset. Layout in
 * package-info.
 */
public class OtaStartPhase extends BleCommand {
    private Result result;

    public static class Result extends BaseResult {
        public long resumeOffset;

        public Result() {
        }
    }

    @Override
    public BaseResult getCallback() {
        return getResult();
    }

    public Result getResult() {
        return this.result;
    }

    public byte getPhaseCode() {
        return (byte) 3;
    }

    public void encodeRequest() {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) 0x0A);
        buffer.put(1, getPhaseCode());
        // The OTA file handle, the same one the cancel request closes.
        buffer.putShort(2, (short) 23131);
        this.data = buffer.array();
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        Result onNotifyResult = new Result();
        onNotifyResult.resultCode = checkHeaderAndType(value, (byte) 0x8A, getPhaseCode());
        if (onNotifyResult.resultCode == 0) {
            if (value.length < 7) {
                onNotifyResult.resultCode = 1;
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(value);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                onNotifyResult.resultCode = buffer.get(2);
                onNotifyResult.resumeOffset = ByteUtils.intToUnsignedLong(buffer.getInt(3));
            }
        }
        this.result = onNotifyResult;
        this.done = true;
    }

    @Override
    public String getName() {
        return "otaStart";
    }

    @Override
    public String getCharacteristicUuid() {
        return "3dda0003-957f-7d4a-34a6-74696673696d";
    }
}
