package galralio;

import android.text.TextUtils;

/**
 * Immutable session record built only through Builder. The builder checks each value when it is
 * set, and checks the required ones at build.
 */
public class SessionPayload {

    public final int           calories;
    public final double        distance;
    public final int           dstOffset;
    public final long          duration;
    public final String        name;
    public final String        externalId;
    public final int           fuel;
    public final double        fuelRate;
    public final boolean       active;
    public final long          startTime;
    public final int           steps;
    public final DeviceSummary summary;
    public final int           timezoneOffset;
    public final String        type;
    public final int           level;
    public final String        label;
    public final String        note;

    public final String extra;

    private SessionPayload(int calories, double distance, int dstOffset, long duration, String name, String externalId, int
            fuel, double fuelRate, boolean active, long startTime, int steps, DeviceSummary summary, int timezoneOffset,
                     String type, int level, String label, String extra) {
        this.calories = calories;
        this.distance = distance;
        this.dstOffset = dstOffset;
        this.duration = duration;
        this.name = name;
        this.externalId = externalId;
        this.fuel = fuel;
        this.fuelRate = fuelRate;
        this.active = active;
        this.level = level;
        this.startTime = startTime;
        this.label = label;
        this.steps = steps;
        this.summary = summary;
        this.timezoneOffset = timezoneOffset;
        this.note = type;
        this.type = "SESSION";
        this.extra = extra;
    }

    /**
     * Fields start at their defaults. reset restores them so one builder can produce several
     * sessions. reset returns void and cannot be chained.
     */
    public static class Builder {
        private int           calories       = 0;
        private double        distance       = 0;
        private int           dstOffset      = 0;
        private long          duration       = 0;
        private String        name           = null;
        private String        externalId     = null;
        private int           fuel           = 0;
        private double        fuelRate       = 0;
        private boolean       active         = false;
        private int           level          = 0;
        private long          startTime      = 0;
        private String        label          = null;
        private int           steps          = 0;
        private DeviceSummary summary        = null;
        private int           timezoneOffset = 0;
        private String        type           = null;
        private String        note           = null;

        /**
         * set calories session
         *
         * @param calories - calories value for a session
         * @return Builder
         */
        public Builder setCalories(int calories) {
            // Zero is allowed; only negative values are rejected. Fuel, steps and fuel rate follow
            // the same rule.
            if (calories < 0) {
                throw new IllegalArgumentException("Calories cannot be less than 0");
            }
            this.calories = calories;
            return this;
        }

        /**
         * set distance covered in the session
         *
         * @param distance - distance covered in the session
         * @return Builder
         */
        public Builder setDistance(double distance) {
            // Zero distance is allowed; any negative value throws.
            if (distance < 0) {
                throw new IllegalArgumentException("Distance cannot be less than 0");
            }
            this.distance = distance;
            return this;
        }

        /**
         * sets the daylight saving time(DST) offset
         *
         * @param dstOffset - dstOffset value
         * @return Builder
         */
        public Builder setDstOffset(int dstOffset) {
            // Accepts 0 through 120 inclusive, so 121 or -1 throws.
            if (dstOffset < 0 || dstOffset > 120) {
                throw new IllegalArgumentException("Given DST offset of " + dstOffset + " cannot be less than 0 or " +
                        "greater than 120");
            }
            this.dstOffset = dstOffset;
            return this;
        }

        /**
         * set duration of session
         *
         * @param duration - duration value of session
         * @return Builder
         */
        public Builder setDuration(long duration) {
            // Zero passes here but build rejects it, so a positive duration must be set before
            // building.
            if (duration < 0) {
                throw new IllegalArgumentException("Duration cannot be less than 0");
            }
            this.duration = duration;
            return this;
        }

        /**
         * set name of the session
         *
         * @param name - name of the session
         * @return Builder
         */
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * set external Id of the session
         *
         * @param externalId - external id of the session
         * @return Builder
         */
        public Builder setExternalId(String externalId) {
            // TextUtils.isEmpty rejects both null and "". build checks again in case this setter
            // was never called.
            if (TextUtils.isEmpty(externalId)) {
                throw new IllegalArgumentException("External Id cannot be null or empty");
            }
            this.externalId = externalId;
            return this;
        }

        /**
         * set fuel value associated with the session
         *
         * @param fuel - fuel value associated with the session
         * @return Builder
         */
        public Builder setFuel(int fuel) {
            if (fuel < 0) {
                throw new IllegalArgumentException("Fuel cannot be less than 0");
            }
            this.fuel = fuel;
            return this;
        }

        /**
         * set fuel rate for a session
         *
         * @param fuelRate - fuelRate value for a session
         * @return Builder
         */
        public Builder setFuelRate(double fuelRate) {
            if (fuelRate < 0) {
                throw new IllegalArgumentException("FuelRate cannot be less than 0");
            }
            this.fuelRate = fuelRate;
            return this;
        }

        /**
         * indicates if you are active or not
         *
         * @param active - indicates if you are active or not
         * @return Builder
         */
        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        /**
         * set start time of the session in milliseconds
         *
         * @param startTime - start time of the session in milliseconds
         * @return Builder
         */
        public Builder setStartTime(long startTime) {
            // Any value below 1325376000000 throws, including 0 and negatives. The bound itself is
            // accepted.
            if (startTime < 1325376000000L) {
                throw new IllegalArgumentException("Given start time of " + startTime + " cannot be before " +
                        "1325376000000");
            }
            this.startTime = startTime;
            return this;
        }

        /**
         * set steps covered in the session
         *
         * @param steps - steps covered in the session
         * @return Builder
         */
        public Builder setSteps(int steps) {
            if (steps < 0) {
                throw new IllegalArgumentException("Steps cannot be less than 0");
            }
            this.steps = steps;
            return this;
        }

        /**
         * set the summary to be associated with the session
         *
         * @param summary - summary to be associated with the session
         * @return Builder
         */
        public Builder setSummary(DeviceSummary summary) {
            // Throws NullPointerException rather than IllegalArgumentException. Summary stays
            // optional, because build does not require it.
            if (summary == null) {
                throw new NullPointerException("Summary may not be null");
            }
            this.summary = summary;
            return this;
        }

        /**
         * set timezone offset
         *
         * @param timezoneOffset - timezone offset value
         * @return Builder
         */
        public Builder setTimezoneOffset(int timezoneOffset) {
            // Accepts -43200 through 50400 inclusive. The range is not symmetric around zero.
            if (timezoneOffset < -43200 || timezoneOffset > 50400) {
                throw new IllegalArgumentException("Given timezone offset of " + timezoneOffset + " cannot be less " +
                        "than -43200 or greater than +50400");
            }
            this.timezoneOffset = timezoneOffset;
            return this;
        }

        /**
         * set type of the session
         *
         * @param type - type of the session
         * @return Builder
         */
        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        /**
         * Level is not checked, so any int is accepted, including negatives.
         */
        public Builder setLevel(int level) {
            this.level = level;
            return this;
        }
        /**
         * set label of the session
         *
         * @param label - label of the session
         * @return Builder
         */
        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * Set FreeForm text to be attached to the session
         * @param note - text attached to the session
         * @return Builder
         */
        public Builder setNote(String note) {
            this.note = note;
            return this;
        }

        /**
         * reset all values to default to start a new fresh session
         */
        public void reset() {
            this.calories = 0;
            this.distance = 0;
            this.dstOffset = 0;
            this.duration = 0;
            this.name = null;
            this.externalId = null;
            this.fuel = 0;
            this.fuelRate = 0;
            this.active = false;
            this.level = 0;
            this.startTime = 0;
            this.label = null;
            this.steps = 0;
            this.summary = null;
            this.timezoneOffset = 0;
            this.type = null;
            this.note = null;
        }

        /**
         * build session object
         *
         * @return SessionPayload object
         */
        public SessionPayload build() {
            // Zero here can only mean setStartTime was never called, because the setter rejects
            // every value that low.
            if (startTime == 0) {
                throw new IllegalArgumentException("Start time cannot be zero");
            }
            // A duration left at its default of 0 fails here, even though setDuration accepts 0.
            if (duration == 0) {
                throw new IllegalArgumentException("Duration cannot be zero");
            }
            // The external id is required. Name, label, type, note and summary may stay null, and
            // the counts may stay 0.
            if (TextUtils.isEmpty(externalId)) {
                throw new IllegalArgumentException("External ID cannot be null or empty");
            }

            return new SessionPayload(calories, distance, dstOffset, duration, name, externalId, fuel,
                                      fuelRate, active, startTime, steps, summary, timezoneOffset, type,
                                      level, label, note);
        }
    }
}
