package com.evlaria.ble.obfuscated;

/**
 * Last OTA phase: the tracker installs the image and restarts without answering, so the phase
 * ends when the write completes. Layout in package-info.
 */
public class OtaEndPhase extends OtaPhase<BaseResult> {

    @Override
    public byte getPhaseCode() {
        return (byte) 9;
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
}
