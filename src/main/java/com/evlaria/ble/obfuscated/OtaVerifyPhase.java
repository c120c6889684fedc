package com.evlaria.ble.obfuscated;

/**
 * Asks the tracker to check the uploaded image. Status 5 means it is already complete. Layout in
 * package-info.
 */
public class OtaVerifyPhase extends OtaPhase<OtaVerifyPhase.Result> {

    public static class Result extends BaseResult {
        public byte status;

        public Result() {
        }
    }

    @Override
    public byte getPhaseCode() {
        return (byte) 8;
    }

    @Override
    public void onNotify(String characteristic, byte[] value) {
        Result onNotifyResult = new Result();
        if (readStatus(onNotifyResult, value, getPhaseCode(), 3)) {
            onNotifyResult.status = value[2];
        }
        this.result = onNotifyResult;
        this.done = true;
    }

    @Override
    public String getName() {
        return "otaVerify";
    }
}
