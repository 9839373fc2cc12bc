package com.jalsalix.nikerf.data;

/**
 * Integer key value pair.
 */
public final class IntegerKeyValuePair extends KeyValuePair<Integer> {

    /**
     * Constructs IntegerKeyValuePair with initial key and value data.
     * @param key The initial Key to use in NikeData key value pair.
     * @param value The initial Value to use in NikeData key value pair.
     */
    public IntegerKeyValuePair(String key, Integer value) {
        // A null value is allowed here but throws if it is auto-unboxed to int.
        super(key, value);
    }

    /**
     * Constructs KeyValuePair with initial key and the value is empty.
     * @param key The initial Key to use in NikeData key value pair.
     */
    public IntegerKeyValuePair(String key) {
        // value starts null and must be set before it is unboxed.
        super(key);
    }
}
