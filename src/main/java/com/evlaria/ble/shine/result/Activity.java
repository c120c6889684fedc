/*
 * Plain record of one activity interval: start and end timestamps, bipedal count, points, calories
 * and distance, all assigned unchanged by the constructor and left public for direct edits.
 */
package com.evlaria.ble.shine.result;

public class Activity {
    public long mStartTimestamp;
    public long mEndTimestamp;
    public long mBipedalCount;
    public long mPoints;
    public float mCalories;
    public float mDistance;

    public Activity(
            long startTimestamp,
            long endTimestamp,
            long bipedalCount,
            long points,
            float calories,
            float distance) {
        mStartTimestamp = startTimestamp;
        mEndTimestamp = endTimestamp;
        mBipedalCount = bipedalCount;
        mPoints = points;
        mCalories = calories;
        mDistance = distance;
    }
}
