/*
 * Builds log tags prefixed with "mf_", shortening long names.
 */
package com.evlaria.ble.obfuscated;

public class TagUtils {

    public static String makeTag(final String prefix) {
        // A prefix over 20 characters keeps its first 19; a 25-character prefix gives a
        // 22-character tag.
        if ((prefix.length() > (23 - "mf_".length()))) {
            return "mf_" + prefix.substring(0, (23 - "mf_".length()) - 1);
        } else {
            return "mf_" + prefix;
        }
    }

    public static String makeClassTag(Class clz) {
        return makeTag(clz.getSimpleName());
    }

}
