package com.evlaria.ble.obfuscated;

/**
 * Pacing of the firmware upload. Each back-off halves the speed, down to a sixteenth; an accepted
 * chunk restores the full speed.
 */
public class OtaUtils {
    private static int backoffLevel = 0;

    public static synchronized void backoff() {
        if (backoffLevel < 4) {
            backoffLevel++;
        }
    }

    public static synchronized float scaleSpeed(float speed) {
        return speed / (1 << backoffLevel);
    }

    public static synchronized void markChunkAccepted() {
        backoffLevel = 0;
    }
}
