package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.NikeData;

/**
 * Definition of the callback interface that all of the different specialized listener's must
 * implement.
 *
 */
public interface DataListener<DT extends NikeData>
{
    /**
     * Called when data is received
     * @param status - error response
     * @param data is the received data
     * @return true if the data was digested otherwise false
     */
    public boolean onReceive(int status, DT data);
}
