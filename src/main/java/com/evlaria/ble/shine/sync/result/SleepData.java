package com.evlaria.ble.shine.sync.result;

import java.util.List;

/**
 * Sleep sessions found in a sync. The list may be null.
 */
public class SleepData {
    public List<SleepSession> sleepSessions;

    public SleepData(List<SleepSession> sleepSessions) {
        this.sleepSessions = sleepSessions;
    }
}
