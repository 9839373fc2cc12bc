package com.jalsalix.nikerf.data;

/**
 * Boolean key value pair.
 */
public final class BooleanKeyValuePair  extends KeyValuePair<Boolean> {

    /**
     * Constructs BooleanKeyValuePair with initial key and value data.
     * @param key The initial key to use in NikeData key value pair.
     * @param value The initial value to use in NikeData key value pair.
     */
    public BooleanKeyValuePair(String key, Boolean value) {
        // A null value is allowed here but throws if it is auto-unboxed to boolean.
        super(key, value);
    }

    /**
     * Constructs KeyValuePair with initial key and the value is empty.
     * @param key The initial key to use in NikeData key value pair.
     */
    public BooleanKeyValuePair(String key) {
        // value starts null and must be set before it is unboxed.
        super(key);
    }
}
