package com.evlaria.ble.shine;

/**
 * Keys of the values a configuration action hands back.
 */
public enum ShineProperty {
    SHINE_CONFIGURATION_SESSION
}
