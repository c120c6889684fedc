package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/**
 * Moves the upload to an offset the tracker already holds. The request carries the CRC-32 of the
 * firmware bytes before the offset; status 3 means the held bytes do not match. Layout in
 * package-info.
 */
public class SeekPhase extends BleCommand {
    private Result result;

    public static class Result extends BaseResult {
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
        return (byte) 4;
    }

    /**
     * The checksum covers firmware[base, base + offset).
     */
    public void configure(byte[] firmware, int base, long offset, int totalLength) {
        CRC32 crc = new CRC32();
        crc.update(firmware, base, ByteUtils.toUnsignedInt(offset));
        ByteBuffer buffer = ByteBuffer.allocate(14);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) 0x0A);
        buffer.put(1, getPhaseCode());
        buffer.putInt(2, (int) offset);
        buffer.putInt(6, totalLength);
        buffer.putInt(10, (int) crc.getValue());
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
                onNotifyResult.resultCode = value[2];
            }
        }
        this.result = onNotifyResult;
        this.done = true;
    }

    @Override
    public String getName() {
        return "otaSeek";
    }

    @Override
    public String getCharacteristicUuid() {
        return "3dda0003-957f-7d4a-34a6-74696673696d";
    }
}
