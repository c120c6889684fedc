package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Cancels the file operation under way: 06, then the cancel code as two little-endian bytes.
 * The tracker does not answer.
 */
public class CancelRequest extends BleCommand {

    public CancelRequest() {
    }

    public void configure(short code) {
        ByteBuffer bb = ByteBuffer.allocate(3);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(0, (byte) 6);
        bb.putShort(1, code);
        data = bb.array();
    }

    @Override
    public void onResult(int result) {
        done = true;
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public String getName() {
        return "fileCancel";
    }

    @Override
    public String getCharacteristicUuid() {
        return "3dda0003-957f-7d4a-34a6-74696673696d";
    }
}
