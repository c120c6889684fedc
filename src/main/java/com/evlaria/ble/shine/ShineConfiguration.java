package com.evlaria.ble.shine;

/**
 * Settings of a tracker. -1 marks a value that was not read, or that is not to be changed.
 */
public class ShineConfiguration {
    public short mBatteryLevel = -1;
    public long mGoalValue = -1;
    public long mActivityPoint = -1;
    public int mClockState = -1;

    public ShineConfiguration() {
    }
}
