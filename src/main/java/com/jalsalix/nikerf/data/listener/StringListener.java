package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.StringKeyValuePair;

/**
 * Listener interface specifically for a String type
 */
public interface StringListener extends DataListener<StringKeyValuePair>
{

}
