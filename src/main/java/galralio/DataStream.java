/*
 * Record of one interval-based data series, with final fields filled only through the nested
 * DataStreamBuilder because the constructor is private. The builder collects interval settings, an
 * ordered list of metric names and rows of values whose width must equal the number of metrics
 * added so far. build() checks that every part is set and then hands its own lists to the new
 * stream. SummaryJsonWriter reads the public fields to write the series as JSON.
 */
package galralio;

import java.util.ArrayList;
import java.util.List;

public class DataStream {
    /**
     * Always "dataStream"; set by the constructor and not by the builder.
     */
    public final String objType;
    public final int intervalMetric;
    public final String intervalType;
    public final String intervalUnit;
    public final List<String> metrics;
    public final long startTime;
    public final List<Object[]> values;

    /**
     * The builder may be reused after reset(); its setters return this so calls can be chained.
     */
    public static class DataStreamBuilder {
        private int intervalMetric;
        private String intervalType;
        private String intervalUnit;
        private List<String> metrics = new ArrayList();
        private long startTime;
        private List<Object[]> values = new ArrayList();

        public DataStreamBuilder setIntervalMetric(int intervalMetric) {
            this.intervalMetric = intervalMetric;
            return this;
        }

        public DataStreamBuilder setIntervalType(String intervalType) {
            if (intervalType == null) {
                throw new NullPointerException("IntervalType cannot be null");
            }
            this.intervalType = intervalType;
            return this;
        }

        public DataStreamBuilder setIntervalUnit(String intervalUnit) {
            if (intervalUnit == null) {
                throw new NullPointerException("IntervalUnit cannot be null");
            }
            this.intervalUnit = intervalUnit;
            return this;
        }

        public DataStreamBuilder addMetric(String metric) {
            if (metric == null) {
                throw new NullPointerException("MetricDescriptor cannot be null");
            }
            this.metrics.add(metric);
            return this;
        }

        public DataStreamBuilder setStartTime(long startTime) {
            // Times below the fixed lower bound are rejected, so 0, which build() reads as unset,
            // can never be stored here.
            if (startTime < 1325376000000L) {
                throw new IllegalArgumentException("Given start time of " + startTime + " cannot be less before 1325376000000");
            }
            this.startTime = startTime;
            return this;
        }

        /**
         * All metrics must be added before any row, since each row is checked against the metric
         * count at the moment it is added.
         */
        public DataStreamBuilder addValues(Object... values) {
            if (values == null) {
                throw new NullPointerException("ValueArray cannot be null");
            } else if (values.length != this.metrics.size()) {
                throw new IllegalArgumentException("ValueArray (size: " + values.length + ")has to match size of Metric Descriptor (size: " + this.metrics.size() + ")");
            } else {
                this.values.add(values);
                return this;
            }
        }

        /**
         * New lists are created instead of clearing the old ones, so a stream already built keeps
         * the lists it was given.
         */
        public void reset() {
            this.intervalMetric = 0;
            this.intervalType = null;
            this.intervalUnit = null;
            this.metrics = new ArrayList();
            this.startTime = 0;
            this.values = new ArrayList();
        }

        public DataStream build() {
            // Zero stands for unset for both intervalMetric and startTime, so a stream with either
            // value 0 cannot be built.
            if (this.intervalMetric == 0) {
                throw new IllegalArgumentException("IntervalMetric is not set");
            } else if (this.intervalType == null) {
                throw new NullPointerException("IntervalType cannot be null");
            } else if (this.intervalUnit == null) {
                throw new NullPointerException("IntervalUnit cannot be null");
            } else if (this.metrics.isEmpty()) {
                throw new IllegalArgumentException("Metrics cannot be empty");
            } else if (this.startTime == 0) {
                throw new IllegalArgumentException("Start time is not set");
            } else if (this.values.isEmpty()) {
                throw new IllegalArgumentException("Values cannot be empty");
            } else {
                // The builder's own lists are passed on, so further addMetric or addValues calls
                // without reset() also change this stream.
                return new DataStream(this.intervalMetric, this.intervalType, this.intervalUnit, this.metrics, this.startTime, this.values);
            }
        }
    }

    private DataStream(int intervalMetric, String intervalType, String intervalUnit, List<String> metrics, long startTime, List<Object[]> values) {
        this.objType = "dataStream";
        this.intervalMetric = intervalMetric;
        this.intervalType = intervalType;
        this.intervalUnit = intervalUnit;
        this.metrics = metrics;
        this.startTime = startTime;
        this.values = values;
    }
}
