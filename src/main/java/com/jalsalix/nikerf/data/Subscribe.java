package com.jalsalix.nikerf.data;

/**
 * Class for subscribe.
 */
public class Subscribe extends NikeData {

    /**
     * Interval that metrics notification will occur.
     * 1 => every second, 2 => every other second, 0 => none (device subscriptions are off).
     */
    public byte interval;

    /**
     * Constructs a new Subscribe instance.
     */
    public Subscribe() {
        super("subscribe");
    }
}
