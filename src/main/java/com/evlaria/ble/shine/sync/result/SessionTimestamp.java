package com.evlaria.ble.shine.sync.result;

/**
 * Bounds of the sleep sessions asked for. A new one sets none, which asks for every session.
 */
public class SessionTimestamp {

    public SessionTimestamp() {
    }
}
