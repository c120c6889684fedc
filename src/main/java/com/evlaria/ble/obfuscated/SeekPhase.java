package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * Moves the upload to an offset the tracker already holds. The request carries the CRC-32 of the
 * firmware bytes before the offset; status 3 means the held bytes do not match. Layout in
 * package-info.
 */
public class SeekPhase extends OtaPhase<SeekPhase.Result> {

    public static class Result extends BaseResult {
        public Result() {
        }
    }

    @Override
    public byte getPhaseCode() {
        return (byte) 4;
    }

    /**
     * The checksum covers firmware[base, base + offset).
     */
    public void configure(byte[] firmware, int base, long offset, int totalLength) {
        CRC32 crc = new CRC32();
        crc.update(firmware, base, ByteUtils.toUnsignedInt(offset));
        ByteBuffer buffer = buildRequest(14);
        buffer.putInt(2, (int) offset);
        buffer.putInt(6, totalLength);
        buffer.putInt(10, (int) crc.getValue());
        this.data = buffer.array();
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        Result onNotifyResult = new Result();
        readStatus(onNotifyResult, value, getPhaseCode(), 3);
        this.result = onNotifyResult;
        this.done = true;
    }

    @Override
    public String getName() {
        return "otaSeek";
    }
}
