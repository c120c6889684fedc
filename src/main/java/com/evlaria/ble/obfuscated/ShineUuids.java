/*
 * Holds the one BLE service UUID both as a UUID array and as a 32-character uppercase hex string
 * without dashes.
 */
package com.evlaria.ble.obfuscated;

import java.util.Locale;
import java.util.UUID;

public class ShineUuids {
    public static final UUID[] SERVICE_UUIDS = { UUID.fromString("3dda0001-957f-7d4a-34a6-74696673696d") };
    
    public static final String SERVICE_UUID_HEX = "3dda0001-957f-7d4a-34a6-74696673696d"
            .replace("-", "").toUpperCase(Locale.US);
}
