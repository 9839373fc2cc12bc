/*
 * Pairs an integer value with a timestamp; only the value can change.
 */
package com.jalsalix.fb.ui;

public class TimedValue {
    public final long timestamp;
    public int value;

    public TimedValue(long timestamp, int value) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
