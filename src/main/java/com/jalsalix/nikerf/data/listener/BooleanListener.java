package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.BooleanKeyValuePair;

/**
 * Listener interface specifically for a Boolean
 */
public interface BooleanListener extends DataListener<BooleanKeyValuePair>
{

}
