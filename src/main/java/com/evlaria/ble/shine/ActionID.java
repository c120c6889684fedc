package com.evlaria.ble.shine;

/**
 * The action a profile runs, reported back with its result.
 */
public enum ActionID {
    SYNC,
    OTA,
    PLAY_ANIMATION,
    GET_CONFIGURATION,
    SET_CONFIGURATION
}
