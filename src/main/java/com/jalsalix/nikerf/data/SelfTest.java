package com.jalsalix.nikerf.data;

/**
 * NikeData for Self test.
 */
public class SelfTest extends NikeData {
    /**
     * moduleStatus stays null until assigned.
     */
    public byte moduleStatus[];

    public SelfTest() {
        super("selftest");
    }
}
