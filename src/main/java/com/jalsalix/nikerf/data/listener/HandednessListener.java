package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.data.IntegerKeyValuePair;

/**
 * Base class for handedness listeners.  Converts the integer data to a Handedness
 * and calls the onHandedness() callback.  Subclasses overriding onIntegerData()
 * must call it through super to keep receiving onHandedness() callbacks.
 */
public abstract class HandednessListener implements IntegerListener
{
    @Override
    public boolean onReceive(int status, IntegerKeyValuePair data)
    {
        // Goes through onIntegerData so that subclass overrides of it see every value.
        return onIntegerData(status, data);
    }

    /**
     * Converts the integer value to a Handedness and passes it to onHandedness().
     * A positive value means left; on error, left is passed.
     *
     * @param status - error response
     * @param data is the object containing the KeyValue data, only read if status is 0
     * @return always false
     */
    public boolean onIntegerData(int status, IntegerKeyValuePair data)
    {
        // LEFT is passed when status is non-zero; data is not read then, so it may be null.
        NikeConstants.Handedness rightOrLeft = NikeConstants.Handedness.LEFT;
        if (status == 0)
        {
            // Example: a value of 1 gives LEFT; 0 or any negative value gives RIGHT.
            if (data.value > 0)
            {
                rightOrLeft = NikeConstants.Handedness.LEFT;
            }
            else
            {
                rightOrLeft = NikeConstants.Handedness.RIGHT;
            }
        }
        onHandedness(status, rightOrLeft);
        // Returns false whatever onHandedness returns.
        return false;
    }


    /**
     * Called with the converted handedness
     * @param status - error response
     * @param rightOrLeft - side device is on....
     * @return true if the data was digested otherwise false
     */
    public abstract boolean onHandedness(int status, NikeConstants.Handedness rightOrLeft);
}
