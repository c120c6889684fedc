/*
 * Groups Callback, an empty marker interface that declares no methods.
 */
package com.evlaria.ble.obfuscated;

public class ResponseCallbacks {

    public interface Callback {

    }
}
