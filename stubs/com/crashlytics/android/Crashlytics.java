/*
 * Stand-in for the Crashlytics crash-report kit, which can't be had here: keys set for crash
 * reports are kept in memory, and nothing is sent.
 */
package com.crashlytics.android;

import java.util.HashMap;
import java.util.Map;

public class Crashlytics {
    static final Map<String, String> keys = new HashMap<String, String>();

    public static void setString(String key, String value) {
        keys.put(key, value);
    }
}
