package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * First OTA phase, for device family 5 only: reads the transfer speed. Layout in package-info.
 */
public class ReadDeviceInfoPhase extends OtaPhase<ReadDeviceInfoPhase.Result> {

    public static class Result extends BaseResult {
        /**
         * Data packets per second.
         */
        public float speed;

        public Result() {
        }
    }

    @Override
    public byte getPhaseCode() {
        return (byte) 1;
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        Result onNotifyResult = new Result();
        // Status, then the speed as an unsigned short in hundredths.
        if (readStatus(onNotifyResult, value, getPhaseCode(), 5)) {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            onNotifyResult.speed = ByteUtils.shortToUnsignedInt(buffer.getShort(3)) / 100f;
        }
        this.result = onNotifyResult;
        this.done = true;
    }

    @Override
    public String getName() {
        return "otaReadDeviceInfo";
    }
}
