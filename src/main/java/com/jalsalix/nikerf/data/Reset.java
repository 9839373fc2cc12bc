/*
 * Holds a reset reason code under the fixed marker reset.
 */
package com.jalsalix.nikerf.data;

/**
 * NikeData for reset.
 */
public class Reset extends NikeData {
    public int reason;

    public Reset() {
        super("reset");
    }
}
