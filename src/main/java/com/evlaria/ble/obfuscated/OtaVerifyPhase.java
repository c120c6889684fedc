package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Asks the tracker to check the uploaded image. Status 5 means it is already complete. Layout in
 * package-info.
 */
public class OtaVerifyPhase extends BleCommand {
    private Result result;

    public static class Result extends BaseResult {
        public byte status;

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
        return (byte) 8;
    }

    public void encodeRequest() {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) 0x0A);
        buffer.put(1, getPhaseCode());
        this.data = buffer.array();
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        Result onNotifyResult = new Result();
        onNotifyResult.resultCode = checkHeaderAndType(value, (byte) 0x8A, getPhaseCode());
        if (onNotifyResult.resultCode == 0) {
            if (value.length < 3) {
                onNotifyResult.resultCode = 1;
            } else {
                onNotifyResult.status = value[2];
                onNotifyResult.resultCode = value[2];
            }
        }
        this.result = onNotifyResult;
        this.done = true;
    }

    @Override
    public String getName() {
        return "otaVerify";
    }

    @Override
    public String getCharacteristicUuid() {
        return "3dda0003-957f-7d4a-34a6-74696673696d";
    }
}
