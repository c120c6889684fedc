/*
 * Wraps an AutoSleepStateChangeShine, reading timestamp and state through getters and handing the
 * same wrapped object out from convertToJNIProperty, so edits made to it reach this wrapper too.
 */
package com.evlaria.ble.shine.sync.result;

public class AutoSleepStateChange {
    private AutoSleepStateChangeShine autoSleepStateChangeShine;

    public AutoSleepStateChange() {
        autoSleepStateChangeShine = new AutoSleepStateChangeShine();
    }

    public AutoSleepStateChange(long timestamp, int state) {
        autoSleepStateChangeShine = new AutoSleepStateChangeShine(timestamp, state);
    }

    /**
     * Keeps the given object itself; a null here makes both getters throw NullPointerException.
     */
    public AutoSleepStateChange(AutoSleepStateChangeShine autoSleepStateChangeShine) {
        this.autoSleepStateChangeShine = autoSleepStateChangeShine;
    }

    public long getTimestamp() {
        return autoSleepStateChangeShine.timestamp;
    }

    public int getState() {
        return autoSleepStateChangeShine.state;
    }

    public AutoSleepStateChangeShine convertToJNIProperty() {
        return autoSleepStateChangeShine;
    }
}
