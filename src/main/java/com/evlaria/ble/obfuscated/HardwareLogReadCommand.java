/*
 * Reads file handle 16 through ReadCommand and wraps the parsed header in a LogResponse that also
 * keeps the raw bytes. onData writes into the LogResponse created by parseLogResponse, so a parse
 * must have happened by then. getResponseJson adds those bytes as hex.
 */
package com.evlaria.ble.obfuscated;

import org.json.JSONException;
import org.json.JSONObject;

public class HardwareLogReadCommand extends ReadCommand {

    @Override
    public ResponseHeader getCallback() {
        // Both getters return the same LogResponse, which stays null until a response is parsed.
        return getLogResponse();
    }

    @Override
    public ReadCommand.ReadResponse getResponse() {
        return getLogResponse();
    }

    @Override
    protected ReadCommand.ReadResponse parseResponse(byte[] data) {
        return parseLogResponse(data);
    }

    public LogResponse getLogResponse() {
        return logResponse;
    }

    public HardwareLogReadCommand() {
    }

    public void buildData() {
        super.configure((short) 16, 0, 2048);
    }

    @Override
    public void onData(byte[] data) {
        super.onData(data);
        // Stores the whole received array, replacing any earlier one rather than appending.
        logResponse.data = data;
    }

    protected LogResponse parseLogResponse(byte[] data) {
        // Copies code, length and status from the parent's parse. If that returns null, the fields
        // keep their defaults.
        logResponse = new LogResponse(super.parseResponse(data));
        return logResponse;
    }

    @Override
    public JSONObject getResponseJson()
    {
        JSONObject json = super.getResponseJson();
        // Starts from an empty object when the parent gives none, so the hex data can still be
        // reported.
        if (json == null)
        {
            json = new JSONObject();
        }
        try
        {
            if(logResponse != null) {
                json.put("data", ByteUtils.toHex(logResponse.data));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public int getTimeout()
    {
        return 20000;
    }

    @Override
    public String getName()
    {
        return "fileGetHardwareLog";
    }

    private HardwareLogReadCommand.LogResponse logResponse;

    public static class LogResponse extends ReadCommand.ReadResponse
    {
        public byte[] data;

        public LogResponse(ReadCommand.ReadResponse response)
        {
            if (response != null)
            {
                code = response.code;
                length = response.length;
                status = response.status;
            }
        }
    }
}
