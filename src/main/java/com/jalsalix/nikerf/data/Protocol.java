package com.jalsalix.nikerf.data;

/**
 * NRF version data.
 */
public class Protocol extends NikeData {
    /**
     * Protocol version.
     */
    public int version;

    /**
     * version starts at 0 until assigned.
     */
    public Protocol() {
        super("protocol");
    }
}
