/*
 * Interface over a platform GATT characteristic: its native object, descriptors by UUID, its UUID
 * and value.
 */
package com.evlaria.ble.obfuscated;

/**
 * A GATT characteristic, wrapped.
 */
public interface GattCharacteristic {
    Object getNative();

    GattDescriptor getDescriptor(String uuid);

    String getUuid();

    boolean setValue(byte[] data);

    byte[] getValue();

    String getStringValue(int offset);
}
