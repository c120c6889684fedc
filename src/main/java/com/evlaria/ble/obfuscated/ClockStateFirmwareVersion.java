package com.evlaria.ble.obfuscated;

/**
 * A command that sets the clock state; state 2 needs a newer firmware than the others.
 */
public class ClockStateFirmwareVersion extends BleCommand {
    public int mClockState;
}
