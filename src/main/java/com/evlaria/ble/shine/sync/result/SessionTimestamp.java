package com.evlaria.ble.shine.sync.result;

/**
 * Bounds of the sleep sessions asked for, in UTC seconds. The defaults, 0 to Long.MAX_VALUE,
 * ask for every session.
 */
public class SessionTimestamp {
    public long start = 0;
    public long end = Long.MAX_VALUE;

    public SessionTimestamp() {
    }
}
