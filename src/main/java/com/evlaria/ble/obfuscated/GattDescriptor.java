/*
 * Interface over a platform GATT descriptor: its native object, characteristic, UUID and value.
 */
package com.evlaria.ble.obfuscated;

/**
 * A GATT descriptor, wrapped.
 */
public interface GattDescriptor {
    Object getDescriptor();

    GattCharacteristic getCharacteristic();

    String getUuid();

    boolean setValue(byte[] value);
}
