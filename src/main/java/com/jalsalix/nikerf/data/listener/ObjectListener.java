package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.NikeData;

/**
 * Listener interface specifically for the generic Object
 */
public interface ObjectListener extends DataListener<NikeData>
{

}
