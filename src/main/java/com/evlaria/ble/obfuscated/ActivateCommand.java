/*
 * Describes a fixed three-byte activation write to one characteristic UUID. buildData fills the
 * inherited data field, and any result only marks the command done.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ActivateCommand extends BleCommand
{
    public byte getCommand()
    {
        return (byte)0xf1;
    }

    public void buildData()
    {
        byte command = getCommand();
        ByteBuffer bb = ByteBuffer.allocate(3);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The frame is [2, command, 0x0B]. Absolute single-byte puts ignore the little-endian
        // order set above.
        bb.put(0, (byte)2);
        bb.put(1, command);
        bb.put(2, (byte)0xb);
        data = bb.array();
    }

    @Override
    public void onResult(int result)
    {
        done = true;
    }

    @Override
    public String getName()
    {
        return "activate";
    }

    @Override
    public String getCharacteristicUuid()
    {
        return "3dda0002-957f-7d4a-34a6-74696673696d";
    }
}
