package com.jalsalix.nikerf.data;

/**
 * NikeData for Version.
 */
public class Version extends NikeData {

    /**
     * stack major version
     */
    public byte majorVersion;

    /**
     * stack minor version
     */
    public byte minorVersion;

    /**
     * softdevice sub code
     */
    public byte subCode;

    /**
     * stack and bootloader mode
     */
    public byte mode;

    /**
     * build number
     */
    public int buildNumber;

    /**
     * Model string (should be a NRF Model type)
     */
    public String model;

    /**
     * git hash value
     */
    public String gitHash;

    /**
     * model and gitHash stay null until assigned. The byte fields are signed.
     */
    public Version() {
        super("version");
    }
}
