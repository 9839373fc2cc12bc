package com.jalsalix.nikerf.data;

/**
 * Class for data store.
 */
public final class DataStore extends NikeData {

    /**
     * The token related to this data.
     */
    public long token;

    /**
     * DataStore's read free status.
     * Typically, you can look at readfree status to see if data store operations can be done on the
     * NRF at all times or if they need to be limited to when NikeService is running.
     */
    public int readFree;

    /**
     * Constructs a new DataStore instance with the specified marker.
     * @param marker The marker to associate with the new set of data.
     */
    public DataStore(String marker) {
        // The marker comes from the caller and must not be blank. token and readFree stay 0 until
        // set.
        super(marker);
    }
}
