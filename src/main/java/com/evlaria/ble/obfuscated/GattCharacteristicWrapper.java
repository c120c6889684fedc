/*
 * Adapts an Android BluetoothGattCharacteristic to GattCharacteristic by forwarding UUID, value
 * and descriptor calls to it. Wrappers come from of(), which keeps one per native characteristic
 * in a static map, so repeated lookups return the same object. Descriptors are returned through
 * GattDescriptorWrapper.of.
 */
package com.evlaria.ble.obfuscated;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.HashMap;
import java.util.UUID;

@TargetApi(18)
public class GattCharacteristicWrapper implements GattCharacteristic {

    private BluetoothGattCharacteristic characteristic;


    private static HashMap<BluetoothGattCharacteristic, GattCharacteristicWrapper> cache =
            new HashMap<BluetoothGattCharacteristic, GattCharacteristicWrapper>();

    /**
     * Returns the cached wrapper, or creates and stores one on first request. Map lookup uses the
     * native characteristic's own equals and hashCode.
     */
    public static GattCharacteristicWrapper of(BluetoothGattCharacteristic characteristic) {
        GattCharacteristicWrapper wrapper = cache.get(characteristic);
        if(wrapper == null) {
            wrapper = new GattCharacteristicWrapper(characteristic);
            cache.put(characteristic, wrapper);
        }
        return wrapper;
    }

    /**
     * Private, so every wrapper is obtained through the cache in of().
     */
    private GattCharacteristicWrapper(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    @Override
    public Object getNative() {
        return characteristic;
    }

    @Override
    public boolean equals(Object other) {
        // Only another GattCharacteristicWrapper around an equal native characteristic counts as
        // equal.
        if (this.getClass().equals(other.getClass())) {
            GattCharacteristicWrapper that = (GattCharacteristicWrapper) other;
            return this.characteristic.equals(that.characteristic);
        }
        return false;
    }


    @Override
    public GattDescriptor getDescriptor(String uuid) {
        // UUID.fromString throws IllegalArgumentException on a malformed string. A missing
        // descriptor returns null rather than a wrapper.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(uuid));
        if(descriptor == null) {
            return null;
        }
        return GattDescriptorWrapper.of(descriptor);
    }

    @Override
    public String getUuid() {
        return characteristic.getUuid().toString();
    }

    @Override
    public boolean setValue(byte[] data) {
        return characteristic.setValue(data);
    }

    @Override
    public byte[] getValue() {
        return characteristic.getValue();
    }

    @Override
    public String getStringValue(int offset) {
        return characteristic.getStringValue(offset);
    }

}
