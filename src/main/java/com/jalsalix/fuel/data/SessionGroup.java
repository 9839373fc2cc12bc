/*
 * Holds one session_groups row: a case-insensitively unique name and three integer levels, low,
 * medium and high. It also supplies the provider URIs and column arrays used to query such rows.
 * toContentValues maps the fields onto the table's columns and leaves _id for SQLite to assign.
 */
package com.jalsalix.fuel.data;

import android.content.ContentValues;
import android.net.Uri;

public class SessionGroup {
    public static final Uri SESSION_GROUPS_URI = FuelUris.baseUri.buildUpon().appendPath("session_groups").build();
    public static final Uri SESSION_GROUP_URI = FuelUris.baseUri.buildUpon().appendPath("session_group").build();

    public static final String[] PROJECTION = new String[] {
            "_id",
            "name",
            "low",
            "medium",
            "high"
    };

    /**
     * Covers only the three level columns of PROJECTION, without _id or name.
     */
    public static final String[] LEVEL_COLUMNS = new String[] {
            "low",
            "medium",
            "high"
    };

    final String name;
    final int low;
    final int medium;
    final int high;

    SessionGroup(String name, int low, int medium, int high) {
        this.name = name;
        this.low = low;
        this.medium = medium;
        this.high = high;
    }

    /**
     * _id is left out, so an insert gets a new autoincrement id. name must be non-null because the
     * column is NOT NULL.
     */
    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("low", low);
        values.put("medium", medium);
        values.put("high", high);
        return values;
    }
}
