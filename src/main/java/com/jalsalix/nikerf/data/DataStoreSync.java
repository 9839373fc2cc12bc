package com.jalsalix.nikerf.data;

import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.NikeRecord;

import java.util.ArrayList;

/**
 * class for synchronous data store.
 */
public final class DataStoreSync extends NikeData {

    /**
     * Stays null until assigned. records also starts null rather than as an empty list, so readers
     * must check for null.
     */
    public NikeConstants.DataSource source;
    /**
     * The token related to this data.
     */
    public long token;

    /**
     * Whenever we sync data, there will be a sequence of human readable text on top of the syncing
     * progress.  (Such as "Syncing", "Ready", .. )  When done syncing -> "Sync Complete", done =
     * true;
     */
    public boolean done;

    /**
     * Our sync progress as an integer percentage from 0 to 100.
     */
    public int syncPct;

    /**
     *  List of activity records
     */
    public ArrayList<NikeRecord> records;

    /**
     * Constructs a new DataStoreSync instance with the specified marker.
     * @param marker The marker to associate with the new set of data.
     */
    public DataStoreSync(String marker) {
        // The marker comes from the caller and must not be blank.
        super(marker);
    }
}
