package com.evlaria.ble.obfuscated;

import com.evlaria.ble.shine.sync.result.MinuteData;
import com.evlaria.ble.shine.sync.result.SessionTimestamp;
import com.evlaria.ble.shine.sync.result.SleepData;
import com.evlaria.ble.shine.sync.result.SleepSession;

import java.util.ArrayList;
import java.util.List;

/**
 * What a sync read from the tracker: its minutes, in time order. The activity file holds no sleep
 * records, so every sleep query gives an empty list.
 */
public class SyncDataSet {
    private List<MinuteData> minuteData;

    public SyncDataSet(List<MinuteData> minuteData) {
        this.minuteData = minuteData;
    }

    public List<MinuteData> getMinuteData() {
        return minuteData;
    }

    /**
     * Always an empty list (see the class comment); the arguments are not used.
     */
    public SleepData getSleepData(Object userProfile, Object autoSleepStateChanges, Object sleepSettings,
                                  SessionTimestamp sessionTimestamp, Object minuteFilter) {
        return new SleepData(new ArrayList<SleepSession>());
    }

    public void cleanUp() {
        minuteData = null;
    }
}
