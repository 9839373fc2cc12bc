package com.jalsalix.nikerf.data;

import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.NikeRecord;

import java.util.ArrayList;

/**
 * class for firmware.
 */
public final class Firmware extends NikeData {

    /**
     * Stays null until assigned. records also starts null, not as an empty list.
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
     * Constructs a new Firmware instance.
     */
    public Firmware() {
        // The marker is fixed, so every Firmware instance has the same marker.
        super("firmware");
    }
}
