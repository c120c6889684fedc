/*
 * Pairs a state with an index in public fields, both zero when built empty.
 */
package com.evlaria.ble.shine.sync.result;

import java.util.Locale;

public class SleepStateChangeShine {
    public int state;
    public long index;

    public SleepStateChangeShine() {
    }

    public SleepStateChangeShine(int state, long index) {
        this.state = state;
        this.index = index;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits Western whatever the default locale, e.g. "State 2 at index
        // 15".
        return String.format(Locale.US, "State %d at index %d", state, index);
    }
}
