package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Asks the tracker where it resumes, given a wished offset. Layout in package-info.
 */
public class ResumePhase extends BleCommand {
    private Result result;

    public static class Result extends BaseResult {
        public long offset;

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
        return (byte) 5;
    }

    public void configure(long offset) {
        ByteBuffer buffer = ByteBuffer.allocate(6);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) 0x0A);
        buffer.put(1, getPhaseCode());
        buffer.putInt(2, (int) offset);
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
                onNotifyResult.offset = ByteUtils.intToUnsignedLong(buffer.getInt(3));
            }
        }
        this.result = onNotifyResult;
        this.done = true;
    }

    @Override
    public String getName() {
        return "otaResume";
    }

    @Override
    public String getCharacteristicUuid() {
        return "3dda0003-957f-7d4a-34a6-74696673696d";
    }
}
