/*
 * Wraps a SleepStateChangeShine and exposes its state and index through getters, handing toString
 * to the wrapped object.
 */
package com.evlaria.ble.shine.sync.result;

import android.annotation.SuppressLint;

public class SleepStateChange {

    private SleepStateChangeShine sleepStateChangeShine;

    public SleepStateChange() {
        sleepStateChangeShine = new SleepStateChangeShine();
    }

    public SleepStateChange(int state, long index) {
        sleepStateChangeShine = new SleepStateChangeShine(state, index);
    }

    /**
     * Keeps the given object, not a copy; a null here makes both getters and toString throw
     * NullPointerException.
     */
    public SleepStateChange(SleepStateChangeShine sleepStateChangeShine) {
        this.sleepStateChangeShine = sleepStateChangeShine;
    }

    public int getState() {
        return sleepStateChangeShine.state;
    }

    public long getIndex() {
        return sleepStateChangeShine.index;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return sleepStateChangeShine.toString();
    }
}
