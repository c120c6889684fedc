/*
 * Stores a 16-bit file handle, encodes it as a three-byte little-endian write for its own
 * characteristic UUID, and reports it in the payload JSON. data is only built once setFileHandle
 * runs.
 */
package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class FileHandleCommand extends BleCommand
{
    private short fileHandle;

    public void setFileHandle(short fileHandle)
    {
        this.fileHandle = fileHandle;
        ByteBuffer bb = ByteBuffer.allocate(3);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The frame is [7, handle low byte, handle high byte]. For example, handle 16 gives [7,
        // 0x10, 0x00].
        bb.put(0, (byte)7);
        bb.putShort(1, fileHandle);
        data = bb.array();
    }

    @Override
    public void onResult(int result)
    {
        done = true;
    }

    @Override
    public JSONObject getPayloadJson()
    {
        JSONObject obj = new JSONObject();

        try
        {
            obj.put("fileHandle", ByteUtils.shortToUnsignedInt(fileHandle));
        }
        catch (JSONException e)
        {
            // A JSON failure is only printed, and the object is still returned, possibly without
            // fileHandle.
            e.printStackTrace();
        }

        return obj;
    }

    @Override
    public String getName()
    {
        return "fileAbort";
    }

    @Override
    public int getTimeout()
    {
        return 0;
    }

    @Override
    public String getCharacteristicUuid()
    {
        return "3dda0003-957f-7d4a-34a6-74696673696d";
    }
}
