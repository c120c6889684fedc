/*
 * Collects what a sync produced, activities and sleep sessions, in lists that start empty rather
 * than null.
 */
package com.evlaria.ble.shine.result;

import java.util.ArrayList;
import java.util.List;

public class SyncResult {

    public List<Activity> activities;
    public List<SleepSession> sleepSessions;

    public SyncResult() {
        activities = new ArrayList<>();
        sleepSessions = new ArrayList<>();
    }

    @Override
    public String toString() {
        // Only the first activity's start is reported, falling back to 0 when there are none;
        // sleep sessions are left out.
        long startTimestamp = activities.size() > 0 ? activities.get(0).mStartTimestamp : 0;
        return String.format("nActivities = %d, startTimestamp = %d", activities.size(), startTimestamp);
    }
}
