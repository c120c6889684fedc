/*
 * Pairs a state with a timestamp in public fields; the empty constructor leaves both at zero.
 */
package com.evlaria.ble.shine.sync.result;

public class AutoSleepStateChangeShine {
    public long timestamp;
    public int state;

    public AutoSleepStateChangeShine() {
    }

    public AutoSleepStateChangeShine(long timestamp, int state) {
        this.timestamp = timestamp;
        this.state = state;
    }
}
