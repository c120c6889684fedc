package com.evlaria.ble.obfuscated;

/**
 * Asks the tracker for its firmware version before an upload. Layout in package-info.
 */
public class ReadOtaVersionPhase extends OtaPhase<ReadOtaVersionPhase.Result> {

    public static class Result extends BaseResult {
        public Result() {
        }
    }

    @Override
    public byte getPhaseCode() {
        return (byte) 2;
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        Result onNotifyResult = new Result();
        // Status, then the two version bytes; an answer without them is short.
        readStatus(onNotifyResult, value, getPhaseCode(), 5);
        this.result = onNotifyResult;
        this.done = true;
    }

    @Override
    public String getName() {
        return "otaReadVersion";
    }
}
