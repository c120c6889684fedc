package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base of the sync requests on the file characteristic: the opcode, then the file handle as two
 * little-endian bytes. The tracker answers the opcode with its top bit set, then a status byte
 * (0 = OK). See package-info for the layouts.
 */
public abstract class SyncRequest extends BleCommand {
    /**
     * The activity file.
     */
    public static final short ACTIVITY_FILE_HANDLE = 0x0100;

    public static class StatusResult extends BaseResult {
        public byte status;
    }

    protected void buildRequest(byte opcode, short fileHandle) {
        ByteBuffer bb = ByteBuffer.allocate(3);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(0, opcode);
        bb.putShort(1, fileHandle);
        data = bb.array();
    }

    /**
     * Checks the answer header and reads the status. An answer with another opcode, or one too
     * short for minLength, gives a non-zero resultCode and that same code as status, so a caller
     * that only looks at the status sees the failure too.
     */
    protected static void readStatus(StatusResult result, byte[] value, byte opcode, int minLength) {
        result.resultCode = checkHeader(value, (byte) (opcode | 0x80));
        if (result.resultCode == 0 && value.length < minLength) {
            result.resultCode = 1;
        }
        result.status = result.resultCode == 0 ? value[1] : (byte) result.resultCode;
    }

    @Override
    public String getCharacteristicUuid() {
        return "3dda0003-957f-7d4a-34a6-74696673696d";
    }
}
