package com.evlaria.ble.obfuscated;

/**
 * The same context holder under the name FavoriteDeviceManager uses.
 */
public class y extends AppContextHolder {}
