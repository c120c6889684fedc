/*
 * Builds the same three-byte frame shape as the activate command, with the animation byte in the
 * last slot, and targets the same characteristic UUID. Its result code is ignored and only sets
 * done.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DisplayPairAnimationCommand extends BleCommand {

    public DisplayPairAnimationCommand() {
    }

    public byte getCommand() {
        return (byte) 0xf1;
    }

    public byte getAnimation() {
        return (byte) 5;
    }

    public void buildData() {

        byte command = getCommand();
        byte animation = getAnimation();

        ByteBuffer bb = ByteBuffer.allocate(3);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(0, (byte) 2);
        bb.put(1, command);
        // With the values returned here, the frame is [2, 0xF1, 5].
        bb.put(2, animation);
        data = bb.array();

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
        return "displayPairAnimation";

    }

    @Override
    public String getCharacteristicUuid() {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }
}
