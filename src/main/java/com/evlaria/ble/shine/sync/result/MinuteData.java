/*
 * Pairs a minute id with a PerMinuteActivityShine holding start time, steps, points and variance
 * values; every getter except getMinuteId reads through to that object.
 */
package com.evlaria.ble.shine.sync.result;

public class MinuteData {

    private long minuteId;
    private PerMinuteActivityShine perMinuteActivityShine;

    /**
     * Leaves minuteId and every activity value at 0.
     */
    public MinuteData() {
        perMinuteActivityShine = new PerMinuteActivityShine();
    }

    public MinuteData(long startTime, long step) {
        // The id is the start time divided by 60 with truncation toward zero, e.g. 125 gives 2, so
        // all start times from 120 to 179 share one id.
        this.minuteId = startTime / 60;
        perMinuteActivityShine = new PerMinuteActivityShine(startTime, step);
    }

    public MinuteData(long startTime, long step, long point) {
        this.minuteId = startTime / 60;
        perMinuteActivityShine = new PerMinuteActivityShine(startTime, step, point);
    }

    /**
     * Takes the id as given, so it need not equal startTime / 60.
     */
    public MinuteData(long minuteId, long startTime, long step, long point) {
        this.minuteId = minuteId;
        perMinuteActivityShine = new PerMinuteActivityShine(startTime, step, point);
    }

    public MinuteData(PerMinuteActivityShine perMinuteActivityShine) {
        this.minuteId = perMinuteActivityShine.startTime / 60;
        this.perMinuteActivityShine = perMinuteActivityShine;
    }

    public long getMinuteId() {
        return minuteId;
    }

    public long getStartTime() {
        return perMinuteActivityShine.startTime;
    }

    public long getStep() {
        return perMinuteActivityShine.step;
    }

    public long getPoint() {
        return perMinuteActivityShine.point;
    }

    /**
     * No constructor here sets the variance fields, so they read 0 unless the wrapped object
     * passed in already held them.
     */
    public long getVariance() {
        return perMinuteActivityShine.variance;
    }

    public long getMaxVariance() {
        return perMinuteActivityShine.maxVariance;
    }
}
