/*
 * Plain holder for one sleep session: start time, duration, sleep and deep-sleep minutes, quality,
 * a time zone offset in seconds and the list of sleep state changes, all public and set once by
 * the constructor.
 */
package com.evlaria.ble.shine.result;

import com.evlaria.ble.shine.sync.result.SleepStateChange;

import java.util.List;

public class SleepSession {

    public long startTime;
    public long duration;
    public long sleepMinute;
    public long deepSleepMinute;
    public float sleepQuality;
    public int timezoneOffsetInSecond;
    /**
     * Stored by reference, not copied, so later changes to the caller's list show up here.
     */
    public List<SleepStateChange> sleepStateChanges;

    public SleepSession(long startTime, long duration, long sleepMinute, long deepSleepMinute,
                        float sleepQuality, int timezoneOffsetInSecond, List<SleepStateChange> sleepStateChanges) {
        this.startTime = startTime;
        this.duration = duration;
        this.sleepMinute = sleepMinute;
        this.deepSleepMinute = deepSleepMinute;
        this.sleepQuality = sleepQuality;
        this.timezoneOffsetInSecond = timezoneOffsetInSecond;
        this.sleepStateChanges = sleepStateChanges;
    }

    @Override
    public String toString() {
        // The state changes are printed by the list's own toString, which for standard lists calls
        // SleepStateChange.toString on each element; a null list prints as null.
        return "SleepSession{" +
                "startTime=" + startTime +
                ", duration=" + duration +
                ", sleepMinute=" + sleepMinute +
                ", deepSleepMinute=" + deepSleepMinute +
                ", sleepQuality=" + sleepQuality +
                ", timezoneOffsetInSecond=" + timezoneOffsetInSecond +
                ", sleepStateChanges=" + sleepStateChanges +
                '}';
    }
}
