package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;

/**
 * Uploads one chunk of the firmware. The tracker answers twice: "ready", after which the profile
 * streams the chunk and sets chunkSent, and the EOF acknowledgement once it holds the whole chunk.
 * Between the two the phase is pending again. Layout in package-info.
 */
public class DataChunkPhase extends OtaPhase<DataChunkPhase.Result> {
    private long chunkOffset;
    private long chunkLength;
    private boolean eofAcknowledged;

    /**
     * Set by the profile when it starts streaming the chunk.
     */
    public boolean chunkSent;

    public static class Result extends BaseResult {
        public byte status;

        public Result() {
        }
    }

    @Override
    public byte getPhaseCode() {
        return (byte) 6;
    }

    /**
     * The code of the EOF acknowledgement.
     */
    public byte getEofCode() {
        return (byte) 7;
    }

    public void configure(long offset, long length, int total) {
        chunkOffset = offset;
        chunkLength = length;
        ByteBuffer buffer = buildRequest(14);
        buffer.putInt(2, (int) offset);
        buffer.putInt(6, (int) length);
        buffer.putInt(10, total);
        this.data = buffer.array();
    }

    public long getChunkOffset() {
        return chunkOffset;
    }

    public long getChunkLength() {
        return chunkLength;
    }

    /**
     * Before the chunk is sent, done follows the ready answer; after, the EOF acknowledgement.
     */
    @Override
    public boolean isDone() {
        return chunkSent ? eofAcknowledged : done;
    }

    @Override
    public boolean isPending() {
        return !isDone();
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        Result onNotifyResult = new Result();
        // The ready answer is expected until the chunk is sent, then the EOF acknowledgement.
        if (readStatus(onNotifyResult, value, chunkSent ? getEofCode() : getPhaseCode(), 3)) {
            onNotifyResult.status = value[2];
        }
        this.result = onNotifyResult;
        if (chunkSent) {
            this.eofAcknowledged = true;
        } else {
            this.done = true;
        }
    }

    @Override
    public String getName() {
        return "otaDataChunk";
    }
}
