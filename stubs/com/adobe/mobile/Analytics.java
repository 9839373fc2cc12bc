/*
 * Stand-in for the Adobe Mobile analytics SDK, which can't be had here: the tracking identifier
 * is made once and kept in the app's preferences.
 */
package com.adobe.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class Analytics {
    public static String getTrackingIdentifier() {
        SharedPreferences prefs = Config.context.getSharedPreferences("com.adobe.mobile", Context.MODE_PRIVATE);
        String id = prefs.getString("tid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("tid", id).apply();
        }
        return id;
    }
}
