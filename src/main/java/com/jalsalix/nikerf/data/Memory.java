package com.jalsalix.nikerf.data;

/**
 * NRF memory data.
 */
public class Memory extends NikeData {

    /**
     * Address to use for uploading / loading. This may not be set for only programming.
     */
    public int address;

    /**
     * Size of the memory field as per request.
     */
    public int size;

    /**
     * a pointer to an array of bytes
     */
    public byte[] bytes;

    /**
     * bytes stays null until assigned, and size is not checked against its length.
     */
    public Memory() {
        super("memory");
    }
}
