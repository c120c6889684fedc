/*
 * A mutable single-value box, letting code share and replace a value by reference.
 */
package com.evlaria.ble.obfuscated;

public class Holder<T> {
    public T value;

    public Holder(T v) {
        this.value = v;
    }
}
