/*
 * Boolean Holder whose getter returns a primitive boolean, so unboxing a null held value throws
 * NullPointerException.
 */
package com.evlaria.ble.util;

import com.evlaria.ble.obfuscated.Holder;

public class MutableBoolean extends Holder<Boolean> {
    public MutableBoolean(Boolean value) {
        super(value);
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
