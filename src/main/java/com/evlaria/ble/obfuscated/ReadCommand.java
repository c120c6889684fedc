package com.evlaria.ble.obfuscated;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a part of a file on the tracker: 09, the handle (two little-endian bytes), the offset and
 * the length (four little-endian bytes each). The tracker answers 89 status length(4), then the
 * file bytes.
 */
public class ReadCommand {

    public static class ReadResponse extends ResponseHeader {
        public long length;
        public byte status;
    }

    protected byte[] data;
    protected boolean done;
    private ReadResponse response;

    public void configure(short handle, long offset, long length) {
        ByteBuffer bb = ByteBuffer.allocate(11);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.put(0, (byte) 9);
        bb.putShort(1, handle);
        bb.putInt(3, (int) offset);
        bb.putInt(7, (int) length);
        data = bb.array();
    }

    public ResponseHeader getCallback() {
        return getResponse();
    }

    public ReadResponse getResponse() {
        return response;
    }

    /**
     * Parses the header answer. A wrong header gives code 2 and no length.
     */
    protected ReadResponse parseResponse(byte[] data) {
        ReadResponse header = new ReadResponse();
        header.code = BleCommand.checkHeader(data, (byte) 0x89);
        if (header.code == 0 && data.length >= 6) {
            ByteBuffer bb = ByteBuffer.wrap(data);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            header.status = bb.get(1);
            header.length = ByteUtils.intToUnsignedLong(bb.getInt(2));
        } else if (header.code == 0) {
            header.code = 1;
        }
        response = header;
        return header;
    }

    /**
     * The file bytes that followed the header.
     */
    public void onData(byte[] data) {
        done = true;
    }

    public JSONObject getResponseJson() {
        JSONObject json = new JSONObject();
        try {
            if (response != null) {
                json.put("result", response.code);
                json.put("status", response.status);
                json.put("length", response.length);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public int getTimeout() {
        return 3000;
    }

    public String getName() {
        return "fileRead";
    }
}
