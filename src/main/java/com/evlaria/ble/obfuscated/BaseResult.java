package com.evlaria.ble.obfuscated;

/**
 * Result of a command answered by the tracker. resultCode 0 means the answer was accepted.
 */
public class BaseResult extends BleCommand.Callback {

    public BaseResult() {
    }
}
