package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.DataStore;
import com.jalsalix.nikerf.data.DataStoreSync;
import com.jalsalix.nikerf.data.NikeData;

/**
 * Splits received data into separate callbacks for DataStore and DataStoreSync objects.
 * Data of any other type is not handled.
 */
public abstract class DataStoreListener implements DataListener<NikeData>
{
    @Override
    public final boolean onReceive(int status, NikeData data)
    {
        boolean rval = false;

        // Null data goes to onDataStore with a null argument, so the status still reaches a
        // callback.
        if ((data == null) ||
            (data instanceof DataStore))
        {
            onDataStore(status, (DataStore)data);
        }
        else if (data instanceof DataStoreSync)
        {
            onDataStoreSync(status, (DataStoreSync)data);
        }
        else
        {
            // Unknown data types are reported as not handled
            return rval;
        }

        // The callback runs whatever the status, but the data is reported as digested only when
        // status is 0.
        if (status == 0)
        {
            rval = true;
        }

        return rval;
    }

    /**
     * Called for DataStore data, or when no data was received
     * @param status - error response
     * @param dataStore - the received data store, may be null
     */
    protected abstract void onDataStore(int status, DataStore dataStore);

    /**
     * Called for DataStoreSync data
     * @param status - error response
     * @param dataStoreSync - the received data store sync
     */
    protected abstract void onDataStoreSync(int status, DataStoreSync dataStoreSync);
}
