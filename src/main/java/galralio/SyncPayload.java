/*
 * Immutable model for one MSP sync payload, plus a builder that validates it. The builder's
 * setters range-check offsets, duration and start time, and reject null details or summary.
 * build() refuses a payload without a start time, a sync type or a non-zero duration. One builder
 * can be reused: reset() returns every field to zero or null, after which the required fields must
 * be set again before build().
 */
package galralio;

import java.util.List;

/**
 * Contains the model data required by MSP APIs.
 */
public class SyncPayload {
    /**
     * Fields are public and final and are filled only through SyncPayloadBuilder, since the
     * constructor is private.
     */
    public final int index;
    public final List<DataSet> details;
    public final double weight;
    public final int dstOffset;
    public final long duration;
    public final int sampleCount;
    public final long startTime;
    public final int rate;
    public final DeviceSummary summary;
    public final int timezoneOffset;
    public final String syncType;

    private SyncPayload(int index, List<DataSet> details, double weight, int dstOffset,
                        long duration, int sampleCount, long startTime, int rate,
                        DeviceSummary summary, int timezoneOffset, String syncType){
        this.index = index;
        this.details = details;
        this.weight = weight;
        this.dstOffset = dstOffset;
        this.duration = duration;
        this.sampleCount = sampleCount;
        this.startTime = startTime;
        this.rate = rate;
        this.summary = summary;
        this.timezoneOffset = timezoneOffset;
        this.syncType = syncType;
    }

    /**
     * Setters return the builder for chaining and throw before assigning, so a rejected call
     * leaves the earlier value in place.
     */
    public static class SyncPayloadBuilder {
        private int index;
        private List<DataSet> details;
        private double weight;
        private int dstOffset;
        private long duration;
        private int sampleCount;
        private long startTime;
        private int rate;
        private DeviceSummary summary;
        private int timezoneOffset;
        private String syncType;

        /**
         * Set the period and data stream data for MSP
         * @param detail must be non-null
         */
        public SyncPayloadBuilder setDetails(List<DataSet> detail){
            if(detail == null) throw new NullPointerException("Detail may not be null");
            this.details = detail;
            return this;
        }

        /**
         * Set the dst offset for the detail's dates
         * @param dstOffset must be between 0 and 120 inclusive.
         */
        public SyncPayloadBuilder setDstOffset(int dstOffset){
            if(dstOffset < 0 || dstOffset > 120)
                throw new IllegalArgumentException("Given DST offset of " + dstOffset +
                        " cannot be less than 0 or greater than 120");
            this.dstOffset = dstOffset;
            return this;
        }

        /**
         * Set the duration of the payload in ms
         */
        public SyncPayloadBuilder setDuration(long duration) {
            // Zero passes here but build() rejects it, so callers must substitute a positive
            // duration for zero-length periods.
            if(duration < 0) throw new IllegalArgumentException(
                    "Duration cannot be less than 0");
            this.duration = duration;
            return this;
        }

        /**
         * Returns the last accepted start time, or 0 after reset() until setStartTime succeeds.
         */
        public long getStartTime() {
            return startTime;
        }

        /**
         * Set the start time of this payload.  This time should be >= 1/1/2012.
         * @param startTime must be in millisecond format
         */
        public SyncPayloadBuilder setStartTime(long startTime){
            // The 0 left by reset() is below this bound, so a zero start can never be set here;
            // build() checks for 0 to catch a start time that was never set.
            if(startTime < 1325376000000l) throw new IllegalArgumentException(
                    "Given start time of " + startTime + " cannot be less before 1325376000000");
            this.startTime = startTime;
            return this;
        }

        /**
         * Set the summary section of this payload.
         */
        public SyncPayloadBuilder setSummary(DeviceSummary summary){
            if(summary == null) throw new NullPointerException("Summary may not be null");
            this.summary = summary;
            return this;
        }

        /**
         * Set the timezone offset for the dates in the {@link #details}
         * @param timezoneOffset must be between -43200 and +50400 inclusive.
         */
        public SyncPayloadBuilder setTimezoneOffset(int timezoneOffset) {
            // The bounds are -12 and +14 hours counted in seconds: -12 * 3600 and 14 * 3600.
            if(timezoneOffset < -12 * 3600 || timezoneOffset > 14 * 3600) throw new
                    IllegalArgumentException("Given timezone offset of " + timezoneOffset +
                    " cannot be less than -43200 or greater than +50400");
            this.timezoneOffset = timezoneOffset;
            return this;
        }

        /**
         * Set the type of this payload.
         */
        public SyncPayloadBuilder setSyncType(String syncType) {
            // Not checked here; build() rejects a null type.
            this.syncType = syncType;
            return this;
        }

        /**
         * Returns every field to its default so that one builder can serve many payloads.
         */
        public void reset() {
            index = 0;
            details = null;
            weight = 0;
            dstOffset = 0;
            duration = 0;
            sampleCount = 0;
            startTime = 0;
            rate = 0;
            summary = null;
            timezoneOffset = 0;
            syncType = null;
        }

        public SyncPayload build() {
            // Example: reset(), then setSyncType("all_day") and build() throws here, because
            // startTime is still 0.
            if(startTime == 0) {
                throw new IllegalArgumentException("Start time cannot be zero");
            }
            if(syncType == null) {
                throw new IllegalArgumentException("SyncPayload type is not set");
            }
            if(duration == 0) {
                throw new IllegalArgumentException("Duration cannot be zero");
            }

            return new SyncPayload(index, details, weight, dstOffset, duration, sampleCount,
                    startTime, rate, summary, timezoneOffset, syncType);
        }
    }
}
