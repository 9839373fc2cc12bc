package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.IntegerKeyValuePair;

/**
 * Listener interface specifically for the type Integer
 *
 */
public interface IntegerListener extends DataListener<IntegerKeyValuePair>
{
}
