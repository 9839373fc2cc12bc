package com.jalsalix.nikerf.data;

/**
 * Class for set metrics.
 */
public class SetMetrics extends NikeData {

    /**
     * How many seconds would elapse between metrics class notifications.
     */
    public int interval;

    /**
     * interval is in seconds and starts at 0 until assigned.
     */
    public SetMetrics() {
        super("setmetrics");
    }
}
