/*
 * Hex formatting and signed-to-unsigned widening helpers for byte data. Null or empty byte arrays
 * format as null rather than an empty string.
 */
package com.evlaria.ble.obfuscated;

import java.util.Locale;

public class ByteUtils {
    /**
     * Hex of the identity hash, so it stays the same whatever equals or hashCode the object
     * overrides; null gives an empty string.
     */
    public static String identityHex(Object obj) {
        if (obj == null) {
            return "";
        }
        int identityHashCode = System.identityHashCode(obj);
        return Integer.toHexString(identityHashCode);
    }

    public static String toHex(byte[] bytes) {
        return toHexWithSeparator(bytes, "");
    }

    public static String toHexWithSeparator(byte[] bytes, final String separator) {
        if (null != bytes && 0 != bytes.length) {
            final String pattern = "%02X" + separator;
            StringBuilder stringBuilder = new StringBuilder();
            int i = 0;
            // The loop stops before the last byte so no separator trails it: {0x0A, 0xFF} with ":"
            // gives "0A:FF".
            for(; i < bytes.length - 1; ++i) {
                stringBuilder.append(String.format(Locale.US, pattern, bytes[i]));
            }

            if (i == bytes.length - 1) {
                stringBuilder.append(String.format(Locale.US, "%02X", bytes[i]));
            }

            return stringBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * Emits the last byte first: {0x01, 0x02} gives "0201".
     */
    public static String toReversedHex(byte[] bytes) {
        if (null != bytes && 0 != bytes.length) {
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = bytes.length - 1; i >= 0; --i) {
                stringBuilder.append(String.format(Locale.US, "%02X", bytes[i]));
            }
            return stringBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * Negative values map to 0; others keep only their low 32 bits, so 4294967295 comes back as
     * -1.
     */
    public static int toUnsignedInt(long value) {
        if (value < 0) {
            return 0;
        } else {
            return (int) (value & 0xffffffffL);
        }
    }

    /**
     * Adds 65536 to negatives: -1 becomes 65535.
     */
    public static int shortToUnsignedInt(short value) {
        if (value < 0) {
            return 0xffff + 1 + value;
        } else {
            return value;
        }
    }

    /**
     * Adds 256 to negatives: -1 becomes 255.
     */
    public static short byteToUnsignedShort(byte value) {
        if (value < 0) {
            return (short) ((0xff + 1) + value);
        } else {
            return value;
        }
    }

    /**
     * Adds 2^32 to negatives: -1 becomes 4294967295.
     */
    public static long intToUnsignedLong(int value) {
        if (value < 0) {
            return 0xffffffffL + 1L + value;
        } else {
            return value;
        }
    }

    /**
     * Negative values map to 0; others keep their low 16 bits cast to short, so 70000 gives 4464
     * and 40000 gives -25536.
     */
    public static short intToUnsignedShort(int value) {
        if (value < 0) {
            return 0;
        } else {
            return (short) (value & 0xffff);
        }
    }
}
