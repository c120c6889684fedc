/*
 * Adapts a platform BluetoothGattDescriptor to the GattDescriptor interface and delegates each
 * call to it. A static cache hands out one wrapper per descriptor, so repeated lookups of the same
 * descriptor return the same instance. The parent characteristic is wrapped through
 * CharacteristicFactory.
 */
package com.evlaria.ble.obfuscated;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GattDescriptorWrapper implements GattDescriptor {
    private static HashMap<BluetoothGattDescriptor, GattDescriptorWrapper> cache =
        new HashMap<BluetoothGattDescriptor, GattDescriptorWrapper>();

    private BluetoothGattDescriptor descriptor;
    /**
     * On first sight of a descriptor a wrapper is created and stored; later calls return that
     * stored wrapper.
     */
    public static GattDescriptorWrapper of(BluetoothGattDescriptor descriptor) {
        GattDescriptorWrapper cachedDescriptor = cache.get(descriptor);
        if (cachedDescriptor == null) {
            cachedDescriptor = new GattDescriptorWrapper(descriptor);
            cache.put(descriptor, cachedDescriptor);
        }
        return cachedDescriptor;
    }

    private GattDescriptorWrapper(BluetoothGattDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public Object getDescriptor() {
        return descriptor;
    }

    /**
     * Two wrappers are equal when the descriptors they wrap are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (getClass().equals(o.getClass())) {
            GattDescriptorWrapper wrapperObject = (GattDescriptorWrapper) o;
            return descriptor.equals(wrapperObject.descriptor);
        } else {
            return false;
        }
    }

    @Override
    public GattCharacteristic getCharacteristic() {
        // Null when the platform descriptor has no parent characteristic.
        BluetoothGattCharacteristic c = descriptor.getCharacteristic();
        if(c == null) {
            return null;
        } else {
            return CharacteristicFactory.of(c);
        }
    }

    @Override
    public String getUuid() {
        return descriptor.getUuid().toString();
    }

    @Override
    public boolean setValue(byte[] value) {
        // Returns the platform call's result unchanged.
        return descriptor.setValue(value);
    }
}
