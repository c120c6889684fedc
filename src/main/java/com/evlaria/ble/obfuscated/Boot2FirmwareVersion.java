package com.evlaria.ble.obfuscated;

/**
 * A command that needs at least the boot2 firmware.
 */
public class Boot2FirmwareVersion extends BleCommand {
}
