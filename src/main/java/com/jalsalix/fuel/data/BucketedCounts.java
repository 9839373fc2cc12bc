package com.jalsalix.fuel.data;

import android.database.Cursor;

/**
 * Counts split into fixed-width buckets from startTime to endTime inclusive. bucketStarts[i] =
 * startTime + i * resolution.
 */
public class BucketedCounts {
    public int[] counts;
    public long[] bucketStarts;
    public long startTime = 0;
    public long endTime = 0;
    public long sampleEnd = 0;
    public long resolution = 0;

    public BucketedCounts(BucketedCounts source, long desiredResolution) {

        // Only coarsening is supported. A finer request leaves counts empty and bucketStarts null.
        if (desiredResolution < source.resolution) {
            counts = new int[0];
            return;
        }

        // Integer division happens before the rounding, and +1 covers the bucket at endTime. For
        // example, a span of 3600000 at 900000 gives 4 + 1 = 5 buckets.
        int nBuckets = Math.round((source.endTime - source.startTime) / desiredResolution + 1);
        startTime = source.startTime;
        endTime = source.endTime;
        sampleEnd = source.sampleEnd;
        resolution = desiredResolution;
        counts = new int[nBuckets];
        bucketStarts = new long[nBuckets];
        long time = startTime;

        // splice the source counts, adding items together
        int sourceIndex = 0;
        long sampleTime = source.startTime;
        for (int i = 0; i < nBuckets; i++) {
            long bucketEndTime = startTime + resolution * (i + 1);

            // Each bucket takes at least one source sample and keeps adding until the source clock
            // reaches the bucket's end. For example, 4 one-minute counts fill one 4-minute bucket.
            do {
                sampleTime += source.resolution;
                counts[i] += source.counts[sourceIndex];
                sourceIndex++;
            } while (sampleTime < bucketEndTime);

            bucketStarts[i] = time;
            time += resolution;
        }
    }


    // +++++ construct by summing input Cursor samples based on sensor resolution into available result resolution
    public BucketedCounts(Cursor samples, String sensorCountsName, String sensorTimeName, long startTime, long endTime, long sampleEnd, long bucketResolution) {

        // A null or empty cursor, or a missing counts column name, yields empty arrays.
        if (samples == null || !samples.moveToFirst() || sensorCountsName == null || sensorCountsName.isEmpty()){
            this.counts = new int[0];
            this.bucketStarts = new long[0];
            return;  // nothing to do
        }

        // Same bucket count rule as the other constructor: (end - start) / resolution + 1.
        int nBuckets = Math.round(((endTime - startTime)/bucketResolution) + 1);
        int sensorCountsIndex = samples.getColumnIndex(sensorCountsName);
        int sensorTimeIndex = samples.getColumnIndex(sensorTimeName);
        
        if (sensorCountsIndex != -1) {
            this.bucketStarts = new long[nBuckets];
            this.counts = new int[nBuckets];
            this.startTime = startTime;
            this.endTime = endTime;
            this.sampleEnd = sampleEnd;
            this.resolution = bucketResolution;

            // splice the samples counts, adding items together.
            // Enumerate all resolution buckets from start to end. Where samples fall in any
            // specific bucket, sum them up together.
            long bucketStartTime = startTime;    // lower inclusive bound of current bucket
            long sensorSampleTime = samples.getLong(sensorTimeIndex);
            boolean lastSensorSampleValid = true;

            // Samples must be in ascending time and aligned to startTime + i * bucketResolution. A
            // sample that misses its slot is never passed, so every later bucket gets 0.
            for (int i = 0; i < nBuckets; i++) {

                // locate all samples which fall within this bucket
                if (lastSensorSampleValid && (startTime + (i * bucketResolution)) == sensorSampleTime) {

                    this.counts[i] = samples.getInt(sensorCountsIndex); // there could be more samples with same time span?  assign for now

                    // next sample
                    lastSensorSampleValid = samples.moveToNext();  // more samples?
                    if (lastSensorSampleValid) {
                        sensorSampleTime = samples.getLong(sensorTimeIndex);
                    }
                } else {
                    this.counts[i] = 0;
                }

                this.bucketStarts[i] = bucketStartTime;         // assign for caller's record
                bucketStartTime += bucketResolution;            // start of next bucket
            }
        } else {
            // The counts column is absent from the cursor.
            this.counts = new int[0];
            this.bucketStarts = new long[0];
        }
    }
    // ----- construct by summing input Cursor samples based on sensor resolution into available result resolution

    public int getTotal() {
        int total = 0;
        for (int i : counts) {
            total += i;
        }
        return total;
    }

    /**
     * Total divided by the number of intervals from startTime to sampleEnd. The interval is never
     * shorter than the bucket resolution. For example, a total of 600 over 3600000 ms at 60000
     * gives 60 intervals and an average of 10.
     */
    public int getAverage(long intervalBetweenSamples) {
        if (intervalBetweenSamples < resolution) {
            intervalBetweenSamples = resolution;
        }

        int average = 0;
        if (counts == null) {
            average = 0;
        } else {
            // When sampleEnd equals startTime this is 0. The division then gives NaN or Infinity,
            // which the int cast turns into 0 or Integer.MAX_VALUE.
            float numSamples = (float) (sampleEnd - startTime) / intervalBetweenSamples;
            average = (int) (getTotal() / numSamples);
        }
        return average;
    }


}
