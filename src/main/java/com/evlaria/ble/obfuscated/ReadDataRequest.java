package com.evlaria.ble.obfuscated;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads one packet of the activity file: 02, then the packet handle (two little-endian bytes).
 * Answer: 82 status handle(2) length(2), then notifications 8E followed by the packet bytes until
 * length bytes have come. A packet of length 0 carries no data.
 */
public class ReadDataRequest extends SyncRequest {
    private static final byte OPCODE = 2;
    private static final byte DATA = (byte) 0x8E;

    public static class ReadDataResult extends StatusResult {
        public byte[] data;
    }

    private ReadDataResult result;
    private short packetHandle;
    private int expectedLength;
    private ByteArrayOutputStream received;

    public void setPacketIndex(short packetHandle) {
        this.packetHandle = packetHandle;
        buildRequest(OPCODE, packetHandle);
    }

    public ReadDataResult getReadResult() {
        return result;
    }

    @Override
    public BaseResult getCallback() {
        return getReadResult();
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        if (received == null) {
            ReadDataResult readResult = new ReadDataResult();
            readStatus(readResult, value, OPCODE, 6);
            result = readResult;
            if (readResult.resultCode != 0 || readResult.status != 0) {
                done = true;
                return;
            }
            ByteBuffer bb = ByteBuffer.wrap(value);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            if (bb.getShort(2) != packetHandle) {
                // The answer is for another packet.
                readResult.resultCode = 2;
                readResult.status = 2;
                done = true;
                return;
            }
            expectedLength = ByteUtils.shortToUnsignedInt(bb.getShort(4));
            received = new ByteArrayOutputStream();
        } else if (value.length > 0 && value[0] == DATA) {
            received.write(value, 1, value.length - 1);
        }
        if (received.size() >= expectedLength) {
            result.data = expectedLength > 0 ? received.toByteArray() : null;
            done = true;
        }
    }

    @Override
    public String getName() {
        return "syncReadData";
    }
}
