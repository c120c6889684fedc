/*
 * Wraps a platform Bluetooth characteristic in the SDK's GattCharacteristic interface by
 * delegating to GattCharacteristicWrapper.
 */
package com.evlaria.ble.obfuscated;

import android.bluetooth.BluetoothGattCharacteristic;

public class CharacteristicFactory {

    public static GattCharacteristic of(BluetoothGattCharacteristic characteristic) {
        return GattCharacteristicWrapper.of(characteristic);
    }
}
