/*
 * Minimal response header carrying only a public one-byte code.
 */
package com.evlaria.ble.obfuscated;

public class ResponseHeader {

    public byte code;
}
