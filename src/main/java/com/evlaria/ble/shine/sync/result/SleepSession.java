/*
 * Exposes a sleep session found by a sync through getters. The constructor hands every value to
 * the parent session class, and each getter returns the matching field inherited from that parent,
 * so this class keeps no state of its own.
 */
package com.evlaria.ble.shine.sync.result;

import java.util.List;

/**
 * A sleep session as the sync finds it, read through getters.
 */
public class SleepSession extends com.evlaria.ble.shine.result.SleepSession {

    public SleepSession(long startTime, long duration, long sleepMinute, long deepSleepMinute,
                        float sleepQuality, int timezoneOffsetInSecond, List<SleepStateChange> sleepStateChanges) {
        // The seven values go to the parent in the same order, and the getters read the fields the
        // parent holds.
        super(startTime, duration, sleepMinute, deepSleepMinute, sleepQuality, timezoneOffsetInSecond, sleepStateChanges);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public long getSleepMinute() {
        return sleepMinute;
    }

    public long getDeepSleepMinute() {
        return deepSleepMinute;
    }

    public float getSleepQuality() {
        return sleepQuality;
    }

    public int getTimezoneOffsetInSecond() {
        return timezoneOffsetInSecond;
    }

    /**
     * Returns the list reference held by the session rather than a copy, so a change made to the
     * returned list is seen by every later caller.
     */
    public List<SleepStateChange> getSleepStateChanges() {
        return sleepStateChanges;
    }
}
