/*
 * Holds the values a configuration session carries: a ShineConfiguration plus a timestamp, partial
 * second and time zone offset, each starting at its own sentinel default.
 */
package com.evlaria.ble.shine.controller;

import com.evlaria.ble.shine.ShineConfiguration;

public abstract class ConfigurationSession {
    public static final long DEFAULT_TIMESTAMP = -1;
    public static final int DEFAULT_PARTIAL_SECOND = -1;
    public static final short DEFAULT_TIME_ZONE_OFFSET = 1024;
    public ShineConfiguration mShineConfiguration;
    public long mTimestamp = DEFAULT_TIMESTAMP;
    public int mPartialSecond = DEFAULT_PARTIAL_SECOND;
    public short mTimeZoneOffset = DEFAULT_TIME_ZONE_OFFSET;
}
