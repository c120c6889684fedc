package com.evlaria.ble.obfuscated;

/**
 * A command that trackers of family 5 accept whatever they answer.
 */
public class Family5Device extends BleCommand {
}
