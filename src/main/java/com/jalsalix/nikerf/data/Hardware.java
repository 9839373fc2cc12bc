package com.jalsalix.nikerf.data;

/**
 * Class for hardware information.
 */
public class Hardware extends NikeData {

    /**
     * band color
     */
    public int bandColor;

    /**
     * bluetooth address, 6 bytes, index 0 is most significant byte
     */
    public byte[] address;

    /**
     * address stays null until assigned. When set, it is expected to hold 6 bytes, most
     * significant first.
     */
    public Hardware() {
        super("hardware");
    }
}
