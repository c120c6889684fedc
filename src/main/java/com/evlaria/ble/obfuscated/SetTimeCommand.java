package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sets the tracker's clock: 02 04, the UTC seconds (four little-endian bytes), the milliseconds
 * and the time-zone offset in minutes (two little-endian bytes each). Answer: 03 04 status.
 */
public class SetTimeCommand extends BleCommand {
    private BaseResult result;

    public byte getCommandCode() {
        return (byte) 4;
    }

    public void configure(long timestamp, int partialSecond, short timeZoneOffset) {
        ByteBuffer buffer = ByteBuffer.allocate(10);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) 2);
        buffer.put(1, getCommandCode());
        buffer.putInt(2, (int) timestamp);
        buffer.putShort(6, (short) partialSecond);
        buffer.putShort(8, timeZoneOffset);
        this.data = buffer.array();
    }

    @Override
    public BaseResult getCallback() {
        return result;
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        BaseResult setTimeResult = new BaseResult();
        setTimeResult.resultCode = checkHeaderAndType(value, (byte) 3, getCommandCode());
        if (setTimeResult.resultCode == 0) {
            // The status byte follows the command code; a missing one counts as a failure.
            setTimeResult.resultCode = value.length < 3 ? 1 : value[2];
        }
        this.result = setTimeResult;
        this.done = true;
    }

    @Override
    public String getName() {
        return "setTime";
    }

    @Override
    public String getCharacteristicUuid() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }
}
