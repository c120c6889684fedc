package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * First OTA phase, for device family 5 only: reads the transfer speed. Layout in package-info.
 */
public class ReadDeviceInfoPhase extends BleCommand {
    private Result result;

    public static class Result extends BaseResult {
        /**
         * Data packets per second.
         */
        public float speed;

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
        return (byte) 1;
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
            // Status, then the speed as an unsigned short in hundredths.
            if (value.length < 5) {
                onNotifyResult.resultCode = 1;
            } else {
                ByteBuffer buffer = ByteBuffer.wrap(value);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                onNotifyResult.resultCode = buffer.get(2);
                onNotifyResult.speed = ByteUtils.shortToUnsignedInt(buffer.getShort(3)) / 100f;
            }
        }
        this.result = onNotifyResult;
        this.done = true;
    }

    @Override
    public String getName() {
        return "otaReadDeviceInfo";
    }

    @Override
    public String getCharacteristicUuid() {
        return "3dda0003-957f-7d4a-34a6-74696673696d";
    }
}
