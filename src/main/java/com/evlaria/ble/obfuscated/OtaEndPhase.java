package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Last OTA phase: the tracker installs the image and restarts without answering, so the phase
 * ends when the write completes. Layout in package-info.
 */
public class OtaEndPhase extends BleCommand {

    public byte getPhaseCode() {
        return (byte) 9;
    }

    public void encodeRequest() {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(0, (byte) 0x0A);
        buffer.put(1, getPhaseCode());
        this.data = buffer.array();
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public void onResult(int result) {
        done = true;
    }

    @Override
    public String getName() {
        return "otaEnd";
    }

    @Override
    public String getCharacteristicUuid() {
        return "3dda0003-957f-7d4a-34a6-74696673696d";
    }
}
