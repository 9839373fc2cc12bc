/*
 * Pairs a string key with a byte array value, under the marker keyvaluepair.
 */
package com.jalsalix.nikerf.data;

/**
 * ByteArray key value pair.
 */
public final class ByteArrayKeyValuePair extends KeyValuePair<byte[]> {

    public ByteArrayKeyValuePair(String key, byte[] value) {
        super(key, value);
    }
}
