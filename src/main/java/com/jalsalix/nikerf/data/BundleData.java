package com.jalsalix.nikerf.data;

import android.os.Bundle;

/**
 *  NikeData using a Bundle to store data.  The data is stored in a Bundle so that it can be
 *  used to store other primitive objects without the need to create new NikeData classes.
 */
public class BundleData extends NikeData {
    /**
     * This is set to a new Bundle in the constructor, but it is public and not final, so it can
     * later be replaced with null.
     */
    public Bundle data;

    /**
     * Constructs NikeData with associated data in a Bundle.
     * @param marker The marker to associate with this data.
     */
    public BundleData(String marker) {
        super(marker);
        // Every Notification inherits this, so each notification starts with an empty Bundle.
        data = new Bundle();
    }
}
