package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base of the OTA phases on the file characteristic: the request 0A pp, pp being the phase code,
 * then the phase's arguments; the answer 8A pp status. See package-info for the layouts.
 */
public abstract class OtaPhase<R extends BaseResult> extends BleCommand {
    protected R result;

    public abstract byte getPhaseCode();

    @Override
    public BaseResult getCallback() {
        return getResult();
    }

    public R getResult() {
        return this.result;
    }

    /**
     * The request of a phase without arguments.
     */
    public void encodeRequest() {
        this.data = buildRequest(2).array();
    }

    /**
     * A request of length bytes, 0A pp filled in; the phase puts its arguments from byte 2.
     */
    protected ByteBuffer buildRequest(int length) {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) 0x0A);
        buffer.put(1, getPhaseCode());
        return buffer;
    }

    /**
     * Checks the answer 8A code and sets resultCode: the status byte, 2 for another header or
     * code, 1 for an answer shorter than minLength. True when the answer is well formed, so its
     * other fields may be read.
     */
    protected static boolean readStatus(BaseResult result, byte[] value, byte code, int minLength) {
        result.resultCode = checkHeaderAndType(value, (byte) 0x8A, code);
        if (result.resultCode == 0 && value.length < minLength) {
            result.resultCode = 1;
        } else if (result.resultCode == 0) {
            result.resultCode = value[2];
            return true;
        }
        return false;
    }

    @Override
    public String getCharacteristicUuid() {
        return "3dda0003-957f-7d4a-34a6-74696673696d";
    }
}
