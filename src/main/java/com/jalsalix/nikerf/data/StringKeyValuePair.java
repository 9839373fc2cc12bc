/*
 * Pairs a string key with a string value, marked keyvaluepair.
 */
package com.jalsalix.nikerf.data;

public class StringKeyValuePair extends KeyValuePair<String> {
    public StringKeyValuePair(String key, String value) {
        super(key, value);
    }
}
