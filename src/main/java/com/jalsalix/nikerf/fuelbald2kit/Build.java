package com.jalsalix.nikerf.fuelbald2kit;

/**
 * Constants for GalraLio2Kit build.
 *
 */
public class Build
{
    /**
     * These are compile-time constants, so callers get copies of the values when they are
     * compiled.
     */
    public static final String LIBRARY_NAME = "NikeGalraLioKit";

    /** Build version. */
    public static final String VERSION = "@VERSION@";

    /** Build timestamp. */
    public static final String BUILD_ID = "2015-02-03_11-21-03";

    /** CI build number. */
    public static final int BUILD_NUMBER = 200;

    /** The SHA of the source on which this build is based. */
    public static final String SHA = "f196a6e42731158e91944068dd2e6c843b9c352a";
}
