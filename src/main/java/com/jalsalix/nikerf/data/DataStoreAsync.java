package com.jalsalix.nikerf.data;

import com.jalsalix.nikerf.NikeConstants;

/**
 * class for asynchronous data store.
 */
public final class DataStoreAsync extends Notification {

    /**
     * bytes of the data
     */
    public byte[] byteData;

    /**
     * number of envelopes of the data
     */
    public byte numEnvelopes;

    /**
     * Constructs a new DataStoreAsync instance with the specified marker and encoding data type.
     * @param marker The marker to associate with the new set of data.
     * @param type Notification type
     */
    public DataStoreAsync(String marker, NikeConstants.NotificationType type) {
        // The type comes from the caller and must not be null. byteData stays null until assigned.
        super(marker, type);
    }

    /**
     * The token related to this data.
     */
    public long token;

    /**
     * Starts at 0 until assigned, like token.
     */
    public int readState;
}
