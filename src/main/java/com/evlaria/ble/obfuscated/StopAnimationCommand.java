/*
 * Builds a three-byte stop-animation packet for a fixed characteristic and marks itself done on
 * any result, with a timeout of 0 instead of the base 3000.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StopAnimationCommand extends BleCommand {
    /**
     * Must run before getData, which otherwise returns null. Bytes are the constant 2, the opcode
     * and the subcommand, giving 02 F1 07.
     */
    public void buildPacket() {
        byte command = this.getOpcode();
        byte subcommand = this.getSubcommand();
        ByteBuffer byteBuffer = ByteBuffer.allocate(3);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(0, (byte) 2);
        byteBuffer.put(1, command);
        byteBuffer.put(2, subcommand);
        this.data = byteBuffer.array();
    }

    @Override
    public String getName() {
        return "stopAnimation";
    }

    @Override
    public String getCharacteristicUuid() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }

    public byte getOpcode() {
        return -15;
    }

    public byte getSubcommand() {
        return 7;
    }

    @Override
    public int getTimeout() {
        return 0;
    }

    @Override
    public void onResult(int errorCode) {
        // Marks the command done whatever errorCode arrives.
        done = true;
    }
}
