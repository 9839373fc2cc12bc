/*
 * Holds one activity session's type, fuel, location, timing in milliseconds and idealizedTime,
 * plus its bucketed counts, which is the only field that can be replaced after construction.
 */
package com.jalsalix.fb.activity;

import com.jalsalix.fuel.data.BucketedCounts;

public class ActivitySession {
    final long idealizedTime;
    final String type;
    final int fuel;

    final long startMillis;
    final long durationMillis;
    final long endMillis;

    final String location;

    BucketedCounts sessionData;

    public ActivitySession(long idealizedTime, String type, int fuel, long startMillis, long durationMillis, long endMillis, String location, BucketedCounts sessionData) {
        this.idealizedTime = idealizedTime;

        this.type = type;
        this.fuel = fuel;

        this.startMillis = startMillis;
        this.durationMillis = durationMillis;
        this.endMillis = endMillis;

        this.location = location;

        this.sessionData = sessionData;
    }

    public void setSessionData(BucketedCounts sessionData) {
        this.sessionData = sessionData;
    }

    @Override
    public String toString() {
        // Gives type, fuel, location and duration in milliseconds only, leaving out start, end and
        // the bucket data.
        return "Session type: " + this.type + ", session fuel: " + this.fuel + ", Location: " + this.location + ", Duratin: " + this.durationMillis;
    }
}
