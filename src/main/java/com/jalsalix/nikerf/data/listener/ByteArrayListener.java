package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.data.ByteArrayKeyValuePair;

/**
 * Listener interface specifically for a Byte Array
 */
public interface ByteArrayListener extends DataListener<ByteArrayKeyValuePair>
{

}
