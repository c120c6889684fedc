/*
 * Mutable per-minute activity record with public start time, steps, points and two variance
 * fields; the constructors fill only the first two or three, leaving the rest at 0.
 */
package com.evlaria.ble.shine.sync.result;

public class PerMinuteActivityShine {
    public long startTime;
    public long step;
    public long point;
    public long variance;
    public long maxVariance;

    public PerMinuteActivityShine() {
    }

    public PerMinuteActivityShine(long startTime, long step) {
        this.startTime = startTime;
        this.step = step;
    }

    public PerMinuteActivityShine(long startTime, long step, long point) {
        this.startTime = startTime;
        this.step = step;
        this.point = point;
    }

    @Override
    public String toString() {
        // Prints only start time and steps.
        return String.format("Start time: %d with %d steps", startTime, step);
    }
}
